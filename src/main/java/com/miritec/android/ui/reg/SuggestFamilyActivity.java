/*
 * Shows suggested contacts as a multiple-choice list, built from two parallel intent extras:
 * display names and lookup IDs. Continue maps the checked rows back to lookup IDs and sends them
 * to the service in a background task, then opens MembersAddedActivity with the names the service
 * returns. Skip, or Continue with nothing checked, goes straight to MainActivity. The send task
 * runs once, and a failure replaces it so the user can try again.
 */
package com.miritec.android.ui.reg;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BaseActivity;
import com.miritec.android.ui.MainActivity;
import com.miritec.android.utils.Log;
import com.miritec.android.utils.Metrics;

import java.util.ArrayList;
import java.util.List;

public class SuggestFamilyActivity extends BaseActivity {

    public static final String EXTRA_LOOKUP_IDS = "com.miritec.ui.LOOKUP_IDS";
    public static final String EXTRA_SUGGEST_NAMES = "com.miritec.ui.SUGGEST_NAMES";

    private static final String LOG_TAG = "SuggestFamilyActivity";

    /**
     * Parallel to the names list: entry i is the lookup ID for list row i.
     */
    private List<String> contactIds = new ArrayList<String>();
    /**
     * An AsyncTask can execute only once, so the PENDING check in the Continue handler ignores
     * taps while a send is running or after it has succeeded.
     */
    private SendMembersTask sendMembersTask = new SendMembersTask();

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle, R.layout.reg_suggestions);

        // Must have the same length and order as the names extra, because checked row positions
        // are used directly as indexes into this list.
        contactIds = getIntent().getStringArrayListExtra(EXTRA_LOOKUP_IDS);
        final List<String> names = getIntent().getStringArrayListExtra(EXTRA_SUGGEST_NAMES);
        final ArrayAdapter<String> arrayAdapter =
            new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice);

        final ListView listView = (ListView)findViewById(R.id.list_suggestions);
        final View footer = getLayoutInflater().inflate(R.layout.reg_suggestion_footer, null);
        listView.setFooterDividersEnabled(true);
        // The footer is added as not selectable, so it can't be checked. It sits after the adapter
        // rows, so row positions still match contactIds indexes.
        listView.addFooterView(footer, null, false);
        listView.setAdapter(arrayAdapter);
        for (String name : names) {
            arrayAdapter.add(name);
        }

        findViewById(R.id.btn_skip).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setResult(RESULT_OK);
                finish();
                Intent intent = createIntent(MainActivity.class);
                startActivity(intent);
                // Closes the "Login" metrics event, so the login flow is counted as ended
                // whichever way the user leaves this screen.
                Metrics.endEvent("Login");
            }
        });

        findViewById(R.id.btn_continue).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final ListView list = (ListView)findViewById(R.id.list_suggestions);

                // ArrayAdapter reports each item's position as its id, so these are row indexes.
                // For example, checking rows 0 and 2 gives {0, 2}, which selects contactIds.get(0)
                // and contactIds.get(2).
                final long[] ids = list.getCheckItemIds();

                if (ids.length == 0) {
                    setResult(RESULT_OK);
                    finish();
                    Intent intent = new Intent(SuggestFamilyActivity.this, MainActivity.class);
                    startActivity(intent);
                    Metrics.endEvent("Login");
                }
                else {
                    String[] selectedIds = new String[ids.length];
                    for (int i = 0; i < ids.length; i++) {
                        selectedIds[i] = contactIds.get((int)ids[i]);
                    }

                    // Send the contacts
                    if (sendMembersTask.getStatus() == AsyncTask.Status.PENDING) {
                        sendMembersTask.execute(selectedIds);
                    }
                }
            }
        });
    }

    private class SendMembersTask extends AsyncTask<String, Void, Exception> {

        private ProgressDialog progressDialog;

        /**
         * Names returned by the service for the members it added. They are written on the worker
         * thread and passed on as an extra after a successful send.
         */
        private String[] membersAdded;

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(SuggestFamilyActivity.this);
            progressDialog.setMessage("Adding members...");
            progressDialog.show();
        }

        @Override
        protected Exception doInBackground(String... ids) {
            try {
                // lifeInterface is the service handle inherited from the base activity.
                membersAdded = lifeInterface.sendAddMembers(ids);
            }
            catch (Exception e) {
                com.miritec.android.utils.Log.e(LOG_TAG, "Could not send members");
                // The exception is returned rather than thrown, so onPostExecute can show its
                // message on the UI thread.
                return e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Exception e) {
            progressDialog.dismiss();
            // A null result means the send succeeded.
            if (e == null) {
                setResult(RESULT_OK);
                finish();
                Intent i = createIntent(MembersAddedActivity.class);
                i.putExtra("com.miritec.ui.ADDED_NAMES", membersAdded);
                startActivityForResult(i, 100);
            } else {
                Toast toast = Toast.makeText(SuggestFamilyActivity.this, e.getMessage(),
                        Toast.LENGTH_LONG);
                toast.show();

                // Set a new send members task
                sendMembersTask = new SendMembersTask();
            }
        }
    }

    /**
     * Request 100 is the MembersAddedActivity launch. When it returns RESULT_OK, this screen also
     * finishes with RESULT_OK, so success is passed back to whoever started it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }
}
