/*
 * Downloads the app package for a NewVersionActivity and reports progress and the outcome back to
 * it. onPreExecute resets the progress display and copies the beta checkbox state, and the worker
 * picks the file id from that copy. The download is streamed into activity.apkFile with progress
 * published after each buffer. A file over 5,000,000 bytes triggers installApk and returns 1.
 * Anything else shows an error toast and returns 0. With no activity attached, no file is written
 * and the result is 0.
 */
package com.solvalix.StrelkaGPS;

import android.os.AsyncTask;
import android.os.Build;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class UpdateDownloadTask extends AsyncTask<Void, Integer, Integer> {


    private NewVersionActivity activity;

    /**
     * Set from the checkbox in onPreExecute on the UI thread. The worker reads this copy instead
     * of the view.
     */
    boolean betaChecked;
    String baseUrl = "https://downloads.example/getfile.php";

    public void detach() {
        activity = null;
    }

    public void attach(NewVersionActivity act) {
        activity = act;
    }


    protected Integer downloadApk(Void... arg0) {
        int result = 0;
        HttpURLConnection urlConnection = null;
        try {

            // fid=1 is the default file. fid=2 is requested only when the beta checkbox exists and
            // was checked.
            URL url = new URL(baseUrl + "?fid=1");

            String u = baseUrl + "?fid=2";
            if (activity != null && activity.betaCheckBox != null && betaChecked) url = new URL(u);


            urlConnection = (HttpURLConnection) url.openConnection();

            urlConnection.setRequestMethod("GET");
            urlConnection.setDoOutput(true);

            // On Android 7.0 (N) and later the file goes to internal app storage, and on earlier
            // versions to app-specific external storage. Any earlier copy is then deleted.
            if (activity != null)
                activity.apkFile = new File((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ? activity.getFilesDir() : activity.getExternalFilesDir(null), "StrelkaGPS.apk");
            if (activity != null) {
                if (activity.apkFile.exists())
                    activity.apkFile.delete();

            }
            int totalLen = 0;
            if (activity != null) {
                FileOutputStream fos = new FileOutputStream(activity.apkFile);
                InputStream is = null;
                try {
                    is = urlConnection.getInputStream();
                    byte[] buffer = new byte[1024];
                    int len = 0;
                    // The size from the response header, sent with every progress update as the
                    // divisor for the percentage.
                    int fileSize = urlConnection.getContentLength();
                    while ((len = is.read(buffer)) != -1) {
                        fos.write(buffer, 0, len);
                        totalLen += len;
                        // スレッドから通知する
                        publishProgress(totalLen, fileSize);

                    }
                } finally {
                    fos.close();
                    if (is != null) is.close();
                }
                urlConnection.disconnect();
            }
            if (activity != null) {
                // a download this small is an error reply, not the package
                if (totalLen > 5000000) {
                    activity.installApk();
                    result = 1;
                } else if (activity.betaCheckBox != null) {
                    if (activity != null)
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                String msg = activity.getString(R.string.newver_Err);
                                String head = activity.getString(R.string.st_Error);
                                if (activity.betaCheckBox.isChecked()) {
                                    msg = activity.getString(R.string.newver_ErrNoBeta);
                                    head = activity.getString(R.string.st_Error);
                                }
                                AppLogger.showToast(activity, R.drawable.erricon, head, msg, Toast.LENGTH_LONG);

                            }
                        });
                } else if (activity != null)
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            AppLogger.showToast(activity, R.drawable.erricon, activity.getString(R.string.st_Error), activity.getString(R.string.newver_Err), Toast.LENGTH_LONG);
                        }
                    });
            }

        } catch (Exception ex) {

            // Any failure is logged with its stack trace and reported by a toast, and result stays
            // 0.
            AppLogger.logException(ex);

            if (activity != null) activity.runOnUiThread(new Runnable() {
                public void run() {
                    if (activity != null)
                        AppLogger.showToast(activity, R.drawable.erricon, activity.getString(R.string.st_Error), activity.getString(R.string.newver_Err), Toast.LENGTH_LONG);
                }
            });

        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();
        }

        return result;
    }

    @Override
    protected void onPreExecute() {
        if (activity != null && activity.progressBar != null)
            activity.progressBar.setProgress(0);
        if (activity != null && activity.statusText != null)
            activity.statusText.setText(R.string.st_Loading);
        if (activity != null && activity.betaCheckBox != null)
            betaChecked = activity.betaCheckBox.isChecked();
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        if (activity != null) {
            if (activity.progressBar != null) {

                // For example, 2,621,440 of 5,242,880 bytes gives 0.5 × 100 = 50.
                activity.progressBar.setProgress((int) (((float) progress[0] / progress[1]) * 100));

            }
            if (activity.statusText != null) {

                // Bytes are shown in mebibytes with one decimal, so 2,621,440 bytes shows as 2.5.
                activity.statusText.setText(activity.getString(R.string.newver_DownloadingProgress) + " " + String.format("%.1f", ((float) progress[0] / 1048576f)) + activity.getString(R.string.st_mb));
            }
        }
    }

    @Override
    protected void onPostExecute(Integer result) {
        // 1 means installation was started, and 0 means the download failed.
        if (activity != null)
            activity.onDownloadFinished((int) result);
    }

    @Override
    protected Integer doInBackground(Void... arg0) {

        return downloadApk(arg0);
    }
    @Override
    protected void onCancelled() {
        // A cancelled download is reported to the activity the same way as a failed one.
        if (activity != null)
            activity.onDownloadFinished(0);
    }
}
