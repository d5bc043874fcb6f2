package com.miritec.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.miritec.android.safetymap.R;
import com.miritec.android.ui.alerts.MiniProfileWindow;
import com.miritec.android.ui.history.HistoryActivity;

/**
 * View for the drop down menu from clicking on one of the user names to the right of the widget. The menu allows
 * the user to update now / request checkin, view history, or view on map.
 */
public class WidgetActionActivity extends BaseFamilyMemberActivity {

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle, R.layout.lifewidget_user_action);
        setTitle(getFirstName());

        ListView listActions = (ListView) findViewById(R.id.list_actions);
        // Labels are hard-coded in English, not taken from resources.
        String[] actions = {"Update now", "Request checkin", "History", "View on map"};
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, actions);
        listActions.setAdapter(adapter);
        
        listActions.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions follow the order of the actions array, so reordering that array
                // changes which branch each row runs.
                switch(position) {
                case 0: {
                    // instant update
                    finish();
                    // The activity is already finishing here, but this instance is still a valid
                    // context for the call that follows.
                    MiniProfileWindow.updateAction(WidgetActionActivity.this, getService(), getUid());
                    break;
                }
                case 1: {
                    // request checkin
                    finish();
                    
                    // let the service handle it
                    Intent intent = new Intent(getPackageName() + ".service.REQUEST_CHECKIN");
                    // The service reads the member id under this extra key; the package keeps the
                    // intent, and the id, within this app's service.
                    intent.setPackage(getPackageName());
                    intent.putExtra("com.miritec.service.USER_ID", getUid());
                    startService(intent);
                    break;
                }
                case 2: {
                    // history
                    finish();
                    Intent histIntent = new Intent(WidgetActionActivity.this, HistoryActivity.class);
                    // HistoryActivity and MainActivity each read the member id under their own
                    // extra key, so each key has to match its receiver.
                    histIntent.putExtra("com.miritec.ui.USER_ID", getUid());
                    startActivity(histIntent);
                    break;
                }
                case 3: {
                    // view on map
                    finish();
                    Intent mapIntent = new Intent(WidgetActionActivity.this, MainActivity.class);
                    mapIntent.putExtra("com.miritec.push.USER_ID", getUid());
                    startActivity(mapIntent);
                    break;
                }
                }
                
                
            }
        });
    }

}
