/*
 * Runs one settings-list command against the server on a background thread, then hands the parsed
 * result and the collected response text to a BaseActivity. Callers set the url and request
 * parameters with setUrl and sendCommand before executing. Text passed to reportInfo is appended
 * to response, and an empty response counts as success. The activity can be detached and
 * reattached, and results reach it only while attached.
 */
package com.solvalix.StrelkaGPS;

import android.os.AsyncTask;
import android.widget.Toast;

public class SettingsSyncTask extends AsyncTask implements ProgressListener {

    String command = "";
    String url;
    String response = "";
    BaseActivity activity;
    Object result = null;
    DbSyncClient connection;

    SettingsSyncTask(BaseActivity act, String comm) {
        activity = act;
        command = comm;
        connection = new DbSyncClient(this, act.getBaseContext());
    }

    protected Void runRequest(Void... arg0) {


        if (connection != null) {
            if (activity != null)
                activity.onConfirm();

            // retry on the next mirror while the server returned an error text
            response = "-";
            // response is seeded with "-" so the loop runs at least once. It ends on an empty
            // response or when attemptCount reaches mirrorCount.
            while (response.length() > 0 && connection.attemptCount < DbSyncClient.mirrorCount) {
                response = connection.requestFromServer(url, command);
                if (response.length() < 1 && !isCancelled()) {
                    // slist, slsave and sldel produce a file list, and slload produces the
                    // collected lines. Any other command leaves result null, as does cancellation.
                    if (command.equals("slist") || command.equals("slsave") || command.equals("sldel")) {
                        result = connection.parseFileList();
                    }
                    if (command.equals("slload")) {
                        result = connection.collectHtmlLines();
                    }
                }
            }
        }
        return null;
    }

    void detach() {
        activity = null;
    }

    @Override
    public void setItemCount(int count) {
    }

    protected void handleResult(Void v) {
        if (activity != null)
            activity.onResult(result, response);
    }

    @Override
    public void reportInfo(String info) {
        response += info;
    }

    @Override
    protected Object doInBackground(Object... arg0) {
        return runRequest();
    }

    @Override
    protected void onPostExecute(Object result) {
        handleResult((Void) result);
    }

    @Override
    public void reportProgress(int el, int items, int percent) {

    }

    @Override
    protected void onCancelled() {
        // Cancellation still notifies the activity, with a null result and whatever response text
        // had built up.
        result = null;
        if (activity != null) {
            activity.onResult(result, response);
        }
    }


    void sendCommand(String command, String parameter) {
        if (connection != null)
            connection.appendKeyValue(command, parameter);
    }

    void setUrl(String u) {
        url = u;
    }


    void attach(BaseActivity act) {

        activity = act;
    }


    @Override
    public void reportError(final String message) {
        if (activity == null)
            return;
        // Posted to the UI thread so the toast can be shown even when this is called from the
        // worker. A failure is logged with codes 1006 and 3002.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    AppLogger.showToast(activity, R.drawable.infod, activity.getString(R.string.maintitle), message, Toast.LENGTH_LONG);
                } catch (Exception ex) {
                    AppLogger.logError(ex, 1006, 3002);
                }
            }
        });
    }


}
