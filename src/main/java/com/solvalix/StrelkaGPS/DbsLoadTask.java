/*
 * Runs one server request in the background through DbSyncClient and shows a spinner dialog on the
 * calling activity while it works. The request is retried until it succeeds or the client's mirror
 * attempts run out. The constructor builds and shows the dialog, setFileName supplies the request
 * argument before execute, and taskType chooses both the server command and the follow-up
 * handling. DbSyncClient reports back through the ProgressListener methods; these publish progress
 * so that updateProgress can retitle the dialog, set its message or show a toast on the UI thread.
 * A static running flag, checked together with AutoDBTask.isRunning, keeps two loads from
 * overlapping.
 */
package com.solvalix.StrelkaGPS;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import java.util.ArrayList;

class DbsLoadTask extends AsyncTask<Void, Integer, Void> implements ProgressListener {

    /**
     * Shared by all instances; claimed only by the instance that gets past onPreExecute, which
     * records this in ownsRunning.
     */
    static boolean running;

    ProgressDialog progressDialog;

    Context context;

    BaseActivity activity;

    String dbPath;
    String fileName;
    int taskType;
    /**
     * Empty means success; runLoop seeds it with a non-empty value so the retry loop runs at least
     * once, and any non-empty value left at the end is shown as an error toast.
     */
    String errorMessage = "";
    String statusMessage = "";
    /**
     * Text for the step-3 toasts raised by reportError and reportInfo.
     */
    String infoMessage = "";

    /**
     * Filled only for taskType 5, with the parsed file list.
     */
    ArrayList<DbSource> entries = null;

    boolean finished = false;
    boolean ownsRunning = false;

    DbSyncClient helper;

    /**
     * Total set by the client; when it is positive, the step-2 messages show progress against it.
     */
    int itemCount;

    /**
     * Also drops the activity, so later progress and finish callbacks skip all dialog and activity
     * work.
     */
    void dismissDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = null;
        activity = null;
    }

    @Override
    public void setItemCount(int ic) {
        itemCount = ic;
    }

    /**
     * Called from the background thread; publishProgress hands the three numbers to updateProgress
     * on the UI thread.
     */
    @Override
    public void reportProgress(int powerLevel, int step, int subStep) {
        this.publishProgress(powerLevel, step, subStep);
    }

    public DbsLoadTask(BaseActivity act, String dbUrl, int type) {
        super();
        activity = act;
        dbPath = dbUrl;
        // The application context is used for strings and toasts, which keeps working after
        // dismissDialog has cleared activity.
        context = activity.getApplicationContext();

        showDialog(activity);

        helper = new DbSyncClient(this, context);
        taskType = type;
    }

    /**
     * Can attach the task to another activity by building a fresh dialog on it, showing the last
     * statusMessage.
     */
    public void showDialog(BaseActivity a) {
        activity = a;
        if (activity != null) {
            progressDialog = new ProgressDialog((activity));
            if (progressDialog != null) {
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setTitle(R.string.maintitle);
                progressDialog.setIcon(R.drawable.db);
                // The stop button resets the activity and cancels the task, so onCancelled runs
                // instead of onPostExecute.
                progressDialog.setButton(ProgressDialog.BUTTON_POSITIVE, activity.getString(R.string.db_StopLoading),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (activity != null) {
                                    activity.onReset();
                                }
                                DbsLoadTask.this.cancel(true);
                            }
                        });
                if (statusMessage.length() < 1) {
                    statusMessage = context.getString(R.string.db_LoadStatus0) + "...";
                }
                progressDialog.setMessage(statusMessage);
                // Back presses and outside taps do not close the dialog, so the stop button is how
                // the user ends the load from it.
                progressDialog.setCancelable(false);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        if (activity != null) {
                            activity.onReset();
                        }
                        DbsLoadTask.this.cancel(true);
                    }
                });

                progressDialog.show();
            }
        }
    }

    /**
     * powerLevel -1 with step 3 becomes a toast with the default info icon.
     */
    @Override
    public void reportError(String msg) {
        infoMessage = msg;
        publishProgress(-1, 3, 0);
    }

    /**
     * Example with taskType 0: a failed request leaves errorMessage non-empty and the loop tries
     * again, while a successful one runs loadDatabase, whose result decides whether it tries
     * again.
     */
    protected Void runLoop(Void... v) {
        errorMessage = "-";

        // Stops once errorMessage is empty or helper.attemptCount reaches
        // DbSyncClient.mirrorCount; when the attempts run out, the last error stays in
        // errorMessage.
        while (errorMessage.length() > 0 && helper.attemptCount < DbSyncClient.mirrorCount) {
            if (taskType == 99) {
                errorMessage = helper.requestFromServer(fileName, "loadup");
            } else if (taskType == 5) {
                errorMessage = helper.requestFromServer(fileName, "slist");
            } else if (taskType == 3) {
                errorMessage = helper.requestFromServer(fileName, "r");
            } else if (taskType == 2) {
                errorMessage = helper.requestFromServer(fileName, "setpwd");
            } else if (taskType == 1) {
                errorMessage = helper.requestFromServer(fileName, "getpwd");
            } else {
                errorMessage = helper.requestFromServer(fileName, "getdb");
            }

            if (errorMessage.length() < 1) {
                // A cancelled task skips the follow-up work and returns at once.
                if (isCancelled()) return null;

                // Types 5, 3 and 2 keep the empty error after their follow-up, which ends the
                // loop; types 1, 99 and all others load the response and retry if that load fails.
                if (taskType == 5) {
                    entries = helper.parseFileList();
                } else if (taskType == 3) {
                    helper.notifyMessages();
                } else if (taskType == 2) {
                    helper.notifyLines();
                } else {
                    errorMessage = helper.loadDatabase();
                }

            }
        }
        return null;
    }

    /**
     * runLoop passes fileName, not dbPath, to the server request, so this must be called before
     * execute.
     */
    protected void setFileName(String url) {
        fileName = url;
    }

    @Override
    protected Void doInBackground(Void... v) {
        return runLoop(v);
    }

    /**
     * Cancelling here makes onCancelled run instead of onPostExecute, and that method toasts the
     * in-progress message stored below.
     */
    @Override
    protected void onPreExecute() {
         /* do not execute any parallel task */
        if (AutoDBTask.isRunning || running) {
            cancel(true);
        }

        if (AutoDBTask.isRunning || running) {
            errorMessage = context.getString(R.string.db_inProcError);
        } else {
            // Only this branch claims the flag; ownsRunning keeps a rejected task from clearing
            // another task's claim in onCancelled.
            running = ownsRunning = true;
        }
    }

    /**
     * Clears the flag, closes the dialog and notifies the activity while holding its lock, then
     * toasts any error that remains, such as the last failure after all attempts.
     */
    protected void finishTask(Void v) {
        running = false;
        if (activity != null) {
            synchronized (activity) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                activity.onReset();
                activity.onCancel();
            }
        }
        if (errorMessage != null && errorMessage.length() > 0) {
            AppLogger.showToast(context, R.drawable.erricon, context.getString(R.string.st_Error), errorMessage, Toast.LENGTH_LONG);
        }
    }

    @Override
    protected void onCancelled() {
        if (ownsRunning) running = false;
        if (activity != null) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            activity.onReset();
            activity.onCancel();
        }
        if (errorMessage != null && errorMessage.length() > 0) {
            AppLogger.showToast(context, R.drawable.erricon, context.getString(R.string.st_Error), errorMessage, Toast.LENGTH_LONG);
        }

    }

    /**
     * The three values are powerLevel, step and subStep, as passed by reportProgress, reportError
     * or reportInfo.
     */
    protected void updateProgress(Integer... values) {

        int powerLevel = values[0];
        int step = values[1];
        int subStep = values[2];

        if (activity != null && progressDialog != null) {
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }

            // Password and message requests (types 1 to 3) keep a generic title; load tasks pick
            // theirs from subStep.
            if (taskType == 1 || taskType == 2 || taskType == 3) {
                progressDialog.setTitle(R.string.st_Process);
            } else if (values.length > 1 && subStep == 1) {
                progressDialog.setTitle(R.string.db_LoadStatusS);
            } else if (values.length > 1 && subStep == 2) {
                progressDialog.setTitle(R.string.db_LoadStatusU);
            } else {
                progressDialog.setTitle(R.string.db_LoadStatus);
            }
        }

        // Step 0 picks a status string from powerLevel, with subStep 20, 30, 40 or 50 refining
        // level 1; unknown levels fall back to the level-0 text.
        if (step == 0) {
            switch (powerLevel) {
                case 0:
                default:
                    statusMessage = context.getString(R.string.db_LoadStatus0);
                    break;
                case 1:
                    statusMessage = context.getString(R.string.db_LoadStatus1);
                    if (subStep == 20) {
                        statusMessage = context.getString(R.string.db_LoadStatus20);
                    }
                    if (subStep == 30) {
                        statusMessage = context.getString(R.string.db_LoadStatus30);
                    }
                    if (subStep == 40) {
                        statusMessage = context.getString(R.string.db_LoadStatus40);
                    }
                    if (subStep == 50) {
                        statusMessage = context.getString(R.string.db_LoadStatus50);
                    }
                    break;
                case 2:
                    statusMessage = context.getString(R.string.db_LoadStatus2);
                    break;
            }
        } else if (step == 1) {
            if (taskType == 1 || taskType == 2 || taskType == 3) {
                statusMessage = context.getString(R.string.st_Process);
            } else {
                // Example: reportProgress(512, 1, 0) on a load task formats db_LoadBytes with 512.
                statusMessage = String.format(context.getString(R.string.db_LoadBytes), powerLevel);
            }
        } else if (step == 2) {
            if (taskType == 1 || taskType == 2 || taskType == 3) {
                statusMessage = context.getString(R.string.st_Process);
            } else if (subStep == 2) {
                if (itemCount <= 0) {
                    statusMessage = String.format(context.getString(R.string.db_LoadStatusNU), powerLevel);
                } else {
                    statusMessage = String.format(context.getString(R.string.db_LoadStatusNUc), powerLevel, itemCount);

                }
            } else {
                if (itemCount <= 0) {
                    statusMessage = String.format(context.getString(R.string.db_LoadStatusN), powerLevel);
                } else {
                    statusMessage = String.format(context.getString(R.string.db_LoadStatusNc), powerLevel, itemCount);
                }
            }

        } else if (step == 3) {
            // Step 3 shows a toast rather than a dialog message: powerLevel -2 from reportInfo
            // gets the rs204 icon, and -1 from reportError gets infod.
            AppLogger.showToast(context, powerLevel == -2 ? R.drawable.rs204 : R.drawable.infod, context.getString(R.string.maintitle), infoMessage, Toast.LENGTH_LONG);
        }
        // Step values of 100 or more leave the dialog message unchanged.
        if (activity != null && progressDialog != null && step < 100)
            progressDialog.setMessage(statusMessage);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        updateProgress(values);
    }

    @Override
    public void reportInfo(String msg) {
        infoMessage = msg;
        publishProgress(-2, 3, 0);
    }

    @Override
    protected void onPostExecute(Void v) {
        finishTask(v);
    }
}
