/*
 * Lets the user choose which family member a home-screen map widget should follow. onCreate sets a
 * cancelled result first, and onServiceConnected fills the list through the inherited
 * lifeInterface once the service is bound. Picking a row does three things in order: it saves that
 * member's user id in preferences kept for that one widget, returns RESULT_OK with the widget id,
 * and starts the GET_FAMILY service with a broadcast for it to send back. The ids field links the
 * list filling to the click handler.
 */
package com.miritec.android;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseActivity;
import com.miritec.android.utils.Log;

import java.util.List;

public class LifeWidgetMapConfigure extends BaseActivity {
    private static final String LOG_TAG = "LifeWidgetMapConfigure";

    /**
     * User ids in the same order as the list rows, so a clicked row's position indexes the id to
     * store; null until onServiceConnected runs.
     */
    private List<String> ids;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.lifewidget_map_configure);

        // cancel the widget setup unless a family member gets picked
        setResult(RESULT_CANCELED);
    }

    @Override
    public void onServiceConnected() {
        ArrayAdapter<String> listAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);

        try {
            // Names are added in the order of ids, keeping adapter position and ids index aligned;
            // a RemoteException from either call leaves the list without an adapter.
            ids = lifeInterface.getFamilyUserIDs();
            for (String id : ids) {
                FamilyMember m = lifeInterface.getFamilyMember(id);
                listAdapter.add(m.getFullName());
            }

            ListView l = ((ListView)findViewById(R.id.list_family));
            l.setAdapter(listAdapter);
            l.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // A launch without the extra gives INVALID_APPWIDGET_ID, and the activity
                    // finishes with the RESULT_CANCELED set in onCreate.
                    int appWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
                    Log.e(LOG_TAG, "app id: " + appWidgetId);

                    if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
                        finish();
                    } else {
                        // Each widget gets its own preferences file, e.g. widget id 7 uses
                        // "com.miritec.widget.map.7", so two widgets can follow different members;
                        // commit writes before the service is started.
                        SharedPreferences prefs = getSharedPreferences("com.miritec.widget.map." + appWidgetId, MODE_PRIVATE);
                        SharedPreferences.Editor ed = prefs.edit();
                        ed.putString("com.miritec.ui.USER_ID", ids.get(position));
                        ed.commit();

                        Log.e(LOG_TAG, "prefs saved:");

                        Intent intent = new Intent();
                        // The widget host expects the configured widget id back in the result
                        // intent.
                        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                        setResult(RESULT_OK, intent);

                        // Request code 0 with FLAG_UPDATE_CURRENT reuses any existing broadcast
                        // PendingIntent for this action rather than creating a second one.
                        PendingIntent pendingIntent = PendingIntent.getBroadcast(LifeWidgetMapConfigure.this, 0, new Intent("com.miritec.widget.UPDATE_FAMILY"), PendingIntent.FLAG_UPDATE_CURRENT);
                        // The action is built from the package name, e.g. package "a.b" gives
                        // "a.b.service.GET_FAMILY".
                        intent = new Intent(getPackageName() + ".service.GET_FAMILY");
                        intent.putExtra("com.miritec.service.LISTENER_INTENT", pendingIntent);
                        startService(intent);

                        Log.e(LOG_TAG, "finishing");
                        finish();
                    }
                }
            });
        }
        catch (RemoteException e) {
            Log.e(LOG_TAG, "Could not load family members", e);
        }
    }
}
