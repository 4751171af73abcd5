/*
 * Lists the downloadable voice packets, plays a demo clip for each and downloads every file of the
 * chosen packet into the voices directory. onCreate reads the saved selection, the cached index
 * and the server base from preferences, then calls loadVoiceList. That call fetches the index with
 * VoiceListTask, or uses the cached copy, and parseVoiceList turns it into voiceNames and adapter
 * rows. Ticking a row calls selectVoice, which starts a VoiceDownloadTask that fetches each name
 * in voiceNames for selectedPacket. The task saves "voicePacket" only if every file arrived. The
 * inner tasks share selectedPacket, voiceNames, prefs and filesUrl with the activity.
 */
package com.solvalix.StrelkaGPS;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class VoicePacketActivity extends android.support.v4.app.FragmentActivity {
    /**
     * Player for the current demo clip; each play click releases the previous one, and onDestroy
     * releases it too.
     */
    private MediaPlayer mediaPlayer;
    @SuppressLint("StaticFieldLeak")
	private VoiceDownloadTask downloadTask;
    ListView listView;
    VoiceAdapter adapter;
    SharedPreferences prefs = null;
    /**
     * selectedPacket is the folder of the ticked packet, with an empty string meaning the default
     * item; cachedList is the last index text saved under "voiceCash".
     */
    String selectedPacket = "",cachedList="";
    // The voice-packet site; the "files_Url" preference points the app at another host.
    String filesUrl = "https://www.app-site.example/files/";
    /**
     * File names every packet is expected to hold, taken from the index header; selectVoice
     * compares its size with a folder's file count to decide whether to download.
     */
    ArrayList<String> voiceNames;
    @SuppressLint("StaticFieldLeak")
	private AsyncTask loadTask;

    /**
     * Both paths are made canonical first, so ".." segments and links are resolved before the
     * prefix test; for example, with base /v, "/v/../x" becomes /x and is rejected. Appending the
     * separator keeps a sibling such as /v2 from matching /v, and the base itself is accepted. An
     * IOException counts as outside.
     */
    private static boolean isInVoicesDir(File f) {
        try {
            String base = new File(String.valueOf(StrelkaApplication.getVoicesDir())).getCanonicalPath();
            String path = f.getCanonicalPath();
            return path.equals(base) || path.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Errors from release are printed and swallowed so the play click and onDestroy carry on.
     */
    private void releasePlayer() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Carries the download task across a configuration change:
     * onRetainCustomNonConfigurationInstance returns it and onCreate reads it back.
     */
    private class RetainedState {
        VoiceDownloadTask task;

        RetainedState(VoiceDownloadTask task) {
            this.task = task;
        }
    }

    /**
     * Downloads every name in voiceNames for selectedPacket off the UI thread; activity and
     * progressDialog are null while detached, and the UI callbacks check for that.
     */
    private class VoiceDownloadTask extends AsyncTask {
        android.support.v4.app.FragmentActivity activity;
        ProgressDialog progressDialog = null;
        int progress;
        /**
         * Set by any per-file error and never reset during a run, so one bad file keeps the whole
         * packet from being saved as selected.
         */
        boolean failed = false;

        /**
         * Closes the dialog owned by the old activity instance while the background work keeps
         * running.
         */
        void detach() {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            progressDialog = null;
            activity = null;
        }

        /**
         * Builds a fresh spinner dialog on the new activity; its stop button calls cancel(true),
         * so the task ends in onCancelled instead of finishDownload.
         */
        public void attach(android.support.v4.app.FragmentActivity activity2) {
            activity = activity2;
            if (activity != null) {
                progressDialog = new ProgressDialog(activity);
                if (progressDialog != null) {
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setTitle(R.string.maintitle);
                    progressDialog.setIcon(R.drawable.db);
                    progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.db_StopLoading), new DialogInterface.OnClickListener() {
                        public void onClick(
                                DialogInterface dialog,
                                int which) {
                            cancel(true);
                        }
                    });

                    progressDialog.setMessage(getString(R.string.st_Loading));
                    progressDialog.setCancelable(false);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            cancel(true);
                        }

                    });
                    progressDialog.show();
                }
            }
        }

        /**
         * Runs on the UI thread through onProgressUpdate and reads the progress field written by
         * the background loop, showing the dialog again if it is hidden.
         */
        protected void showProgress(Void... result) {
            if (activity != null && progressDialog != null) {
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
                progressDialog.setTitle(R.string.st_Process);
                progressDialog.setMessage(getString(R.string.st_Loading) + ": " + progress + "%");
            }
            super.onProgressUpdate();
        }

        /**
         * Fetches filesUrl + "voices/" + packet + "/" + file into a ".part" file and renames it
         * onto the target, so an interrupted transfer never overwrites a complete file. The packet
         * folder must already exist; VoiceItem creates it.
         */
        private void downloadVoiceFile(String file) {
            URL url;
            try {
                url = new URL(filesUrl + "voices/" + selectedPacket + "/" + file);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                // A read that stalls longer than 5000 ms throws and marks the run failed.
                connection.setReadTimeout(5000);
                connection.connect();
                InputStream in = connection.getInputStream();
                FileOutputStream out = null;
                File tmp = null;
                try {
                    File outputFile = new File(StrelkaApplication.getVoicesDir() + File.separator + selectedPacket + File.separatorChar + file);
                    // A name that resolves outside the voices directory is skipped without writing
                    // and without setting failed.
                    if (!isInVoicesDir(outputFile)) {
                        return;
                    }
                    tmp = new File(outputFile.getPath() + ".part");
                    out = new FileOutputStream(tmp);
                    byte[] buffer = new byte[1024];
                    int size = 0;
                    while ((size = in.read(buffer)) != -1) {
                        out.write(buffer, 0, size);
                    }
                    out.close();
                    out = null;
                    // The old file is removed first so the rename has no existing target in its
                    // way.
                    if (outputFile.exists()) {
                        outputFile.delete();
                    }
                    if (!tmp.renameTo(outputFile)) {
                        throw new IOException();
                    }

                } catch (Exception e) {
                    // The temporary file is deleted so no ".part" remains after an error.
                    failed = true;
                    if (tmp != null) {
                        tmp.delete();
                    }
                } finally {
                    if (out != null) {
                        try {
                            out.close();
                        } catch (Exception e) {
                        }
                    }
                }

                in.close();
            } catch (Exception e) {
                failed = true;
            }
        }

        /**
         * Cancellation is only checked between files. The percentage multiplies before dividing so
         * integer division does not drop it to 0: with 80 names, after the third file (3*100)/80 =
         * 3.
         */
        protected Void downloadAll(Void... unused) {
            if (voiceNames != null) {
                int i = 0;
                for (String file : voiceNames) {
                    if (isCancelled()) break;
                    downloadVoiceFile(file);
                    i++;
                    progress = (i * 100) / voiceNames.size();
                    publishProgress();
                }
            }
            return (null);
        }

        /**
         * On success selectedPacket is stored as "voicePacket"; on failure it is read back from
         * preferences so the ticked box returns to the last saved packet. notifyDataSetChanged
         * then redraws the check boxes.
         */
        protected void finishDownload(Void unused) {
            if (activity != null && progressDialog != null) {
                progressDialog.dismiss();
            }
            setProgressBarIndeterminateVisibility(false);
            if (!failed) {
                prefs.edit().putString("voicePacket", selectedPacket).apply();
            } else {
                selectedPacket = prefs.getString("voicePacket", "");
                AppLogger.showToast(VoicePacketActivity.this, R.drawable.erricon, getString(R.string.st_Error),
                        getString(R.string.st_NoConnectionError), Toast.LENGTH_LONG);
            }
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            super.onPostExecute(unused);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return downloadAll((Void[]) params);
        }

        /**
         * Only the dialog is closed here; no preference is written and finishDownload does not
         * run.
         */
        @Override
        protected void onCancelled() {
            if (activity != null && progressDialog != null) {
                progressDialog.dismiss();
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            finishDownload((Void) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            setProgressBarIndeterminateVisibility(true);
            // Reset so a retained or reused dialog does not show a stale percentage.
            progress = 0;
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            showProgress();
        }
    }

    /**
     * Fetches the packet index; loaded stays null on any error or empty reply, which makes
     * finishLoading fall back.
     */
    private class VoiceListTask extends AsyncTask {
        String loaded = null;

        /**
         * Falls back in order: the fresh download, then the cached text, then an error toast.
         */
        protected void finishLoading(Void unused) {
            setProgressBarIndeterminateVisibility(false);
            if (loaded != null) {
                parseVoiceList(loaded);
            } else if (cachedList != null && cachedList.length() > 0) {
                parseVoiceList(cachedList);
            } else {
                AppLogger.showToast(VoicePacketActivity.this, R.drawable.erricon, getString(R.string.st_Error),
                        getString(R.string.st_NoConnectionError), Toast.LENGTH_LONG);
            }
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            super.onPostExecute(unused);
        }

        /**
         * Each line gets its "\n" back so parseVoiceList can split on it. A non-empty reply is
         * also stored under "voiceCash" for offline use, and exceptions leave loaded null.
         */
        protected Void fetchVoiceList(Void... unused) {
            URL url;
            BufferedReader reader = null;
            StringBuilder builder = null;
            try {
                url = new URL(filesUrl + "voices/voices.txt");
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setReadTimeout(5000);
                connection.connect();
                reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                builder = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    builder.append(line + "\n");
                }
                if (builder.length() > 0) {
                    loaded = builder.toString();
                    if (prefs != null) {
                        prefs.edit().putString("voiceCash", builder.toString()).apply();
                    }
                }

            } catch (Exception e) {
            } finally {
                try {
                    reader.close();
                } catch (Exception e) {
                }
            }
            return (null);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchVoiceList((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            finishLoading((Void) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            setProgressBarIndeterminateVisibility(true);
        }

    }

    /**
     * fileCount is the number of entries already in the packet's folder, which is created here if
     * missing. For the default item the empty folder resolves to the voices directory itself,
     * which passes isInVoicesDir.
     */
    class VoiceItem {
        String folder;
        String title;
        String summary;
        int fileCount;

        VoiceItem(String folder, String title, String summary) {
            this.folder = folder;
            this.title = title;
            this.summary = summary;
            File voiceDir = new File(StrelkaApplication.getVoicesDir(), File.separatorChar + folder);
            if (isInVoicesDir(voiceDir)) {
                if (!voiceDir.exists()) {
                    voiceDir.mkdirs();
                }
                File[] files = voiceDir.listFiles();
                fileCount = files != null ? files.length : 0;
            }
        }
    }

    /**
     * One row per VoiceItem, in insertion order, with the position used as the row id.
     */
    class VoiceAdapter extends BaseAdapter {
        Context context;
        ArrayList<VoiceItem> items;
        LayoutInflater inflater;

        VoiceAdapter(Context context) {
            this.context = context;
            items = new ArrayList(10);
            inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void clearItems() {
            if (items != null) {
                items.clear();
            }
        }

        public void addItem(String folder, String title, String summary) {
            if (items != null && folder != null && title != null) {
                items.add(new VoiceItem(folder, title, summary));
            }
        }

        @Override
        public int getCount() {
            return (this.items.size());
        }

        @Override
        public Object getItem(int position) {
            return (this.items.get(position));
        }

        @Override
        public long getItemId(int position) {
            return (position);
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int i, View view, ViewGroup parent) {
            View row;
            if (view == null) {
                row = inflater.inflate(R.layout.voiceitem, parent, false);
            } else {
                row = view;
            }
            VoiceItem item = (VoiceItem) getItem(i);
            TextView tv = (TextView) row.findViewById(R.id.voiName);
            tv.setText(item.title);
            tv = (TextView) row.findViewById(R.id.voiSummary);
            if (item.summary != null && item.summary.length() > 0) {
                tv.setText(item.summary);
                tv.setVisibility(View.VISIBLE);
            } else {
                tv.setVisibility(View.GONE);
            }
            ImageButton btn = (ImageButton) row.findViewById(R.id.voiPlay);
            btn.setTag(item.folder);
            btn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    String vPacket = (String) v.getTag();
                    if (vPacket != null && vPacket.length() > 0) {
                        // Only one demo plays at a time, because the previous player is released
                        // first.
                        releasePlayer();
                        if (StrelkaApplication.isNetworkAvailable(true)) {
                            try {
                                mediaPlayer = new MediaPlayer();
                                String url = filesUrl + "voices/" + vPacket + "/demo.wav";
                                mediaPlayer.setDataSource(url);
                                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                    public void onPrepared(MediaPlayer mp) {
                                        mp.start();
                                    }
                                });
                                mediaPlayer.prepareAsync();
                            } catch (Exception e) {
                            }

                        }
                    }

                }
            });
            // The default item has no folder and so no demo.
            if (item.folder == null || item.folder.length() < 1) {
                btn.setVisibility(View.GONE);
            }
            CheckBox chk = (CheckBox) row.findViewById(R.id.voicheck);
            chk.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    VoiceItem item = (VoiceItem) v.getTag();
                    if (item!=null) {
                    selectVoice(item);
                    }
                }
            });
            chk.setTag(item);
            // The default item is ticked when selectedPacket is empty, because its folder is "".
            chk.setChecked(selectedPacket.equals(item.folder));
            return (row);
        }
    }

    /**
     * An empty folder (the default item) is stored at once. Otherwise fileCount is compared with
     * voiceNames: with 80 names, a folder holding 12 files downloads straight away, while one
     * holding 80 first asks whether to download again. Any running download is cancelled before a
     * new one starts, and none starts without a network.
     */
    protected void selectVoice(VoiceItem item) {
        selectedPacket=item.folder;
        if (selectedPacket!=null &&selectedPacket.length()<1) {
        	prefs.edit().putString("voicePacket", selectedPacket).apply();
             if (adapter!=null) {
                 adapter.notifyDataSetChanged();
             }
        } else {
        if (item.fileCount != voiceNames.size()) {
            if (downloadTask!=null) {
            downloadTask.cancel(true);
            }
            downloadTask = null;
            if (StrelkaApplication.isNetworkAvailable(true)) {
                downloadTask = new VoiceDownloadTask();
                downloadTask.attach(VoicePacketActivity.this);
                downloadTask.execute(new Void[0]);
            }
        } else {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(R.string.st_Info);
            alert.setMessage(R.string.settings_VoiceDialogText);
            alert.setIcon(R.drawable.voi0);
            alert.setPositiveButton(R.string.st_OK, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    if (downloadTask!=null) {
                       downloadTask.cancel(true);
                       }
                       downloadTask = null;
                    if (StrelkaApplication.isNetworkAvailable(true)) {
                        downloadTask = new VoiceDownloadTask();
                        downloadTask.attach(VoicePacketActivity.this);
                        downloadTask.execute(new Void[0]);
                    }                    
                }
            });
            // Keeps the files already on disk and just stores the selection.
            alert.setNegativeButton(R.string.st_Cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    if (prefs!=null) {
                    prefs.edit().putString("voicePacket", selectedPacket).apply();
                    }
                    if (adapter!=null) {
                        adapter.notifyDataSetChanged();
                    }
                    dialog.cancel();
                }
            });
            final AlertDialog alertDialog = alert.create();             
            alertDialog.show();

        }}

    }

    
    /**
     * The task is detached before the old instance goes away. A RetainedState is returned even
     * when the task is null, and onCreate checks for that.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
      if (downloadTask != null) {
        downloadTask.detach();
      }
      return (new RetainedState(downloadTask));
    }
    
    /**
     * Without a network the cached index is parsed directly and no task is started.
     */
    protected void loadVoiceList() {
       if (loadTask!=null) {
           loadTask.cancel(true);
       }
       if (StrelkaApplication.isNetworkAvailable(false)) {
        loadTask = new VoiceListTask().execute(new Void[0]);
       } else {
           if (cachedList!=null && cachedList.length()>0) {
               parseVoiceList(cachedList);
           } else {
    		 AppLogger.showToast(VoicePacketActivity.this, R.drawable.erricon, getString(R.string.st_Error),
          		 getString(R.string.st_NoConnectionError), Toast.LENGTH_LONG);
           }
       }
    	
    }

    // The first line holds the voice file names from the tenth column on,
    // every further line describes a packet as folder;title;summary.
    private void parseVoiceList(String data) {
        // Text of 100 characters or fewer is ignored. A header with 70 or fewer fields hits
        // continue, which skips i++, so the next line is tried as the header.
        String[] splitData;
        int i=0;
        if (data!=null && data.length()>100) {
        for (String line:data.split("\n")) {
            if (i == 0) {
                splitData = line.split(";",-1);
                if (splitData.length <= 70) {
                    continue;
                }
                int j=0;
                for (String voice : splitData) {
                    if (j>9 && voiceNames!=null) {
                        if (voice != null) {
                           voice = voice.trim();
                        }
                        if (voice != null) {
                            // Anything but ASCII letters, digits and dots is removed, so " a_1.wav
                            // " becomes "a1.wav", and names left empty are dropped.
                            voice = voice.replaceAll("[^A-Za-z0-9.]", ""); 
                        }
                        if (voice!=null && voice.length()>0) {
                          voiceNames.add(voice);
                        }
                    }
                    j++;
                }
                // The rows are rebuilt only once a header is accepted, with the default item
                // first.
                if (adapter != null) {
                    adapter.clearItems();
                    adapter.addItem("", getString(R.string.settings_Default), "");
                }
            } else {
                splitData = line.split(";",-1);
                // A line such as "x;Title;Sum" adds folder "x"; extra fields are ignored and
                // shorter lines are skipped.
                if (splitData.length > 2) {
                    if (adapter != null) {
                        adapter.addItem(splitData[0], splitData[1], splitData[2]);
                    }
                }
            }
            i++;
        }}
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The feature request must come before setContentView, or the window rejects it.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.voices);
        setTitle(getString(R.string.settings_Voices));
        if (Build.VERSION.SDK_INT > 14) {
        	try {
        		getActionBar().setIcon(R.drawable.voi0);
                getActionBar().setHomeButtonEnabled(true);
                getActionBar().setDisplayHomeAsUpEnabled(true);
        	} catch (Exception e) {}
        }
        setProgressBarIndeterminateVisibility(false);
        // Preferences are read before the adapter and tasks are created, because those read
        // selectedPacket, cachedList and filesUrl.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        selectedPacket = prefs.getString("voicePacket", "");
        cachedList = prefs.getString("voiceCash", "");
        filesUrl = prefs.getString("files_Url", filesUrl);
        listView = (ListView) findViewById(R.id.list);
        // voiceNames must exist before loadVoiceList, since parseVoiceList only appends when it is
        // non-null.
        voiceNames = new ArrayList(80);
        adapter = new VoiceAdapter(this);
        listView.setAdapter(adapter);
        RetainedState retained = (RetainedState) getLastCustomNonConfigurationInstance();
        // Reattaching shows the progress dialog again for a download that outlived the previous
        // instance.
        if (retained != null && retained.task != null) {
            downloadTask = retained.task;
            downloadTask.attach(this);
        }
        loadVoiceList();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.helpmenu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {

        // The task is detached, not cancelled, so a download keeps going across a rotation.
        if (downloadTask != null) {
            downloadTask.detach();
        }
        releasePlayer();
        super.onDestroy();
    }

    /**
     * Home behaves like back, and the help item opens the help page in a browser.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            super.onBackPressed();
            return true;
        case R.id.item1: {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://app-site.example/a118.htm"));
            startActivity(i);
            return true;
        }
        default:
            return super.onOptionsItemSelected(item);
        }
    }
}
