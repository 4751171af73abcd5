package com.solvalix.d;

import android.content.Context;
import android.os.AsyncTask;

import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.WriteMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Settings files on the user's Dropbox (the app folder's root), off the UI thread. Actions:
 * "a" lists the remote files whose extension is arg1 and returns their names without it;
 * "s" uploads File arg1 (a trailing ".temp" is dropped from the remote name) and returns the
 * remote path; "l" downloads remote name arg1 to local path arg2 and returns [arg2].
 * A failure returns an empty list. The result goes to the listener on the UI thread.
 */
public class SettingsTask extends AsyncTask<Void, Void, ArrayList<String>> {

    public interface Listener {
        void onTaskResult(String action, ArrayList<String> result);
    }

    String action;
    Object arg1, arg2;
    DbxClientV2 client;
    Listener listener;

    public SettingsTask(Context context, String action, Object arg1, Object arg2, DbxClientV2 client, Listener listener) {
        this.action = action;
        this.arg1 = arg1;
        this.arg2 = arg2;
        this.client = client;
        this.listener = listener;
    }

    @Override
    protected ArrayList<String> doInBackground(Void... params) {
        ArrayList<String> res = new ArrayList<String>();
        try {
            if (action.equals("a")) {
                String ext = "." + arg1;
                ListFolderResult list = client.files().listFolder("");
                while (true) {
                    for (Metadata m : list.getEntries()) {
                        String name = m.getName();
                        if (name.toLowerCase().endsWith(ext.toLowerCase()))
                            res.add(name.substring(0, name.length() - ext.length()));
                    }
                    if (!list.getHasMore()) break;
                    list = client.files().listFolderContinue(list.getCursor());
                }
            } else if (action.equals("s")) {
                File file = (File) arg1;
                String name = file.getName();
                if (name.endsWith(".temp")) name = name.substring(0, name.length() - 5);
                InputStream in = new FileInputStream(file);
                try {
                    res.add(client.files().uploadBuilder("/" + name).withMode(WriteMode.OVERWRITE)
                            .uploadAndFinish(in).getPathDisplay());
                } finally {
                    in.close();
                }
                file.delete();
            } else if (action.equals("l")) {
                OutputStream out = new FileOutputStream((String) arg2);
                try {
                    client.files().download("/" + arg1).download(out);
                } finally {
                    out.close();
                }
                res.add((String) arg2);
            }
        } catch (Exception e) {
            e.printStackTrace();
            res.clear();
        }
        return res;
    }

    @Override
    protected void onPostExecute(ArrayList<String> result) {
        if (listener != null) listener.onTaskResult(action, result);
    }
}
