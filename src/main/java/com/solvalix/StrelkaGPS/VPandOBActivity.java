/*
 * Shows a list of either voice packets or downloadable setting sets, chosen by the "func" intent
 * extra, and downloads the one the user picks. ListLoadTask fetches a semicolon-separated index
 * from filesUrl, keeps the raw text in preferences as an offline cache, and hands it to parseData,
 * which fills VoiceListAdapter with VoiceItem rows. In voice mode the index header also supplies
 * the file names that VoiceDownloadTask fetches one by one into a per-packet folder under the
 * voices directory. In set mode the task fetches one XML file and passes it to VoiceSetLoader. The
 * chosen id lives in voicePacket and is saved to the "voicePacket" preference when the default is
 * picked, when a download ends without error, or when the user declines re-downloading a complete
 * folder.
 */
package com.solvalix.StrelkaGPS;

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
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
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

import android.support.v4.app.FragmentActivity;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;

public class VPandOBActivity extends FragmentActivity {
	
	/**
	 * Voice file names taken from the index header, in order; VoiceDownloadTask downloads each
	 * one, and selectVoice compares a packet folder's file count with this list's size to judge
	 * whether the folder is complete.
	 */
	ArrayList<String>			voiceNames;
	
	ListView					listView;
	VoiceListAdapter 			adapter;
	/**
	 * Values of the "func" intent extra; mode picks the index file, the row layouts and what a
	 * download does.
	 */
	static public int			MODE_VOICES=1;
	static public int			MODE_OBLOCKS=2;
	int							mode=MODE_VOICES;
	
	/**
	 * At most one download is kept, since every place that starts one cancels the previous one
	 * first; TaskHolder carries it across configuration changes.
	 */
	private VoiceDownloadTask 	downloadTask;
	private MediaPlayer 		mediaPlayer;
	SharedPreferences			prefs=null;

    /**
     * Current index download; loadData cancels it before starting another.
     */
    private AsyncTask			loadTask;

    /**
     * Selected voice packet id, empty for the default voice; it is set before a download starts
     * and restored from preferences if that download fails.
     */
    String						voicePacket="";
    /**
     * Last index text saved by ListLoadTask for voice mode and, below, for set mode; loadData and
     * ListLoadTask fall back to them when the network is unavailable or the fetch fails.
     */
    String						voiceCash="";
    String						obCash="";
    // The voice-packet site; the "files_Url" preference points the app at another host.
    String						filesUrl="https://www.app-site.example/files/";

	/**
	 * Compares canonical paths, so ".." segments and links are resolved before the check. The
	 * prefix carries a trailing separator so that, with base /x/voices, a path such as
	 * /x/voices2/a does not pass. allowSelf decides whether the directory itself counts: VoiceItem
	 * allows it for the default row with an empty id, while downloads need a file strictly inside.
	 * A path that cannot be resolved counts as outside.
	 */
	private static boolean isWithinVoicesDir(File file, boolean allowSelf) {
		try {
			String base = new File(StrelkaApplication.getVoicesDir(), "").getCanonicalPath();
			String path = file.getCanonicalPath();
			if (path.equals(base)) return allowSelf;
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return path.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Called before each new demo starts and when the activity is destroyed; the field keeps the
	 * released object, and each play creates a new MediaPlayer.
	 */
	private void releasePlayer() {
		if (mediaPlayer!=null)
		{
	        try {        	
		        	mediaPlayer.release();
	        	}
	        catch (Exception e)
	        	{
	        	e.printStackTrace();
	        	}
	    }
	}

    /**
     * Rows are split on newlines. Text of 100 characters or less is ignored. The first qualifying
     * row is a header; later rows with at least two fields become list items. A row that fails the
     * header test leaves rowCount at 0, so the next row is tested as a header instead.
     */
    private void parseData (String data)
    {
		if (data !=null)
		{
			if (data.length()>100)
			{
			int rowCount=0;
			String[] rows = data.split("\n");

			for (String s:rows)
			{
				if (s != null)
				{
					String[] list;
					// The -1 limit keeps trailing empty fields, so the field count reflects the
					// whole row even when the last columns are blank.
					list = s.split(";",-1);
					if (rowCount==0) // Первая строка с именами голосов!
					{
						if (mode==MODE_VOICES)
						if (list.length>70)
						{
						// A voice header needs more than 70 fields; fields 0 to 9 are skipped and
						// every later non-empty field becomes a file name. For example, a header
						// with 85 fields yields up to 75 names.
						int count=0;
						for (String str:list)
						{
						if (count>9 && voiceNames!=null)
						{
						if (str!=null)str=str.trim();
						// Removing slashes and every other character outside letters, digits and
						// dots keeps a name from adding path segments to the download URL or
						// target file.
						if (str!=null)str=str.replaceAll("[^A-Za-z0-9.]", "");
						if (str!=null)
						if (str.length()>0){
						voiceNames.add(str);
						}
						
						}
						count++;
						}
						
						// The list is rebuilt from the header on; its first row, with an empty id,
						// stands for the default voice.
						if (adapter != null){
						adapter.clearItems();
						adapter.addItem("", getString(R.string.settings_Default), "");}
						rowCount++;
						}
						
						// A set-mode header of more than five fields is only skipped; its contents
						// are not used.
						if (mode==MODE_OBLOCKS)
						if (list.length>5)
						{
						rowCount++;
						}
					} else
					{
					if (list.length>1)
					{
						// Columns are id;name;summary;description, the last two optional.
						if (adapter != null)adapter.addItemFromParts(list);
						rowCount++;
					}// list length
					
				
					} // rowCount==0
					}// s != null
				
				}// data split
			
		
			
			
			}
		}
    }
    
	/**
	 * Online, ListLoadTask fetches the index and parses it in onPostExecute; offline, the cached
	 * index of the current mode is parsed at once, and an empty cache only shows a connection
	 * error.
	 */
	protected void loadData() {
		if (loadTask != null) {
			loadTask.cancel(true);
		}
		
			if (StrelkaApplication.isNetworkAvailable(false))
			{
			loadTask = new ListLoadTask().execute();
			} 
			else 
			{
            String data="";
            boolean needshow=true;
            if (mode==MODE_VOICES)
            	{
            	if (voiceCash!=null&&voiceCash.length()>0){data=voiceCash;needshow=false;}
            	}
			if (mode==MODE_OBLOCKS)
			{
        	if (obCash!=null&&obCash.length()>0){data=obCash;needshow=false;}
			}
			if (needshow)
             {
            	AppLogger.showToast(VPandOBActivity.this, R.drawable.erricon, getString(R.string.st_Error), getString(R.string.st_NoConnectionError), Toast.LENGTH_LONG);
            	return;
             }
			parseData(data);
			}
		}

	/**
	 * Asks before applying a set. Id "1" calls applyLoadedSet without downloading; id "0" does
	 * nothing; any other id downloads <id>.xml from the oblocks folder through VoiceDownloadTask.
	 * Items with a null or empty id get no dialog.
	 */
	protected void showSetDialog(final VoiceItem set)
	{
		if (set!=null&&set.packetId!=null&&set.packetId.length()>0)
		{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.setdialog_Title);
		builder.setMessage(Html.fromHtml(
				getString(R.string.setdialog_MessageSet)+":"+"<br>"+"<font color=#FFFF10>"+set.name+"</font> ?"));
		builder.setIcon(R.drawable.setlist);
			builder.setPositiveButton(R.string.st_Yes, new DialogInterface.OnClickListener() 
			{
			public void onClick(DialogInterface dialog, int which) 
				{
				// A running download is cancelled first, so fileName and the progress dialog
				// belong to a single task.
				if (downloadTask!=null)downloadTask.cancel(true);
				downloadTask=null;
				if (set.packetId.equals("1"))
				{
					applyLoadedSet();
				}
				else
				{				
					if (!set.packetId.equals("0"))
					{
						if (StrelkaApplication.isNetworkAvailable(true))
						{
							downloadTask = new VoiceDownloadTask();
							downloadTask.attach(VPandOBActivity.this);
							downloadTask.fileName=set.packetId+".xml";
							downloadTask.execute();
						}						
					}
				}
				}
			});
			builder.setNegativeButton(R.string.st_Cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			    dialog.cancel();
			}
			});
			AlertDialog alert = builder.create();
			alert.show();
			}
	}

    /**
     * voicePacket is set first because VoiceDownloadTask builds its URLs and target folder from
     * that field. An empty id is the default voice and is saved at once. Otherwise a folder whose
     * file count differs from the number of header names is downloaded in full, while a complete
     * folder brings up a dialog whose OK downloads again and whose Cancel saves the choice without
     * downloading.
     */
    protected void selectVoice (final VoiceItem v)
    {
        voicePacket = v.packetId;
 
        if (voicePacket != null)
        {
        if (voicePacket.length()<1)
        {
        prefs.edit().putString("voicePacket", voicePacket).apply();
        if (adapter != null)adapter.notifyDataSetChanged();
        return;
        }
        }        
        if (v.fileCount!=voiceNames.size()) // Нет нужного количества файлов голоса
        {
        if (downloadTask!=null)downloadTask.cancel(true);
        downloadTask=null;
    	if (StrelkaApplication.isNetworkAvailable(true))
    	{
		downloadTask = new VoiceDownloadTask();
    	downloadTask.attach(VPandOBActivity.this);
		downloadTask.execute();
    	}                  
        } else
        {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.st_Info);
			builder.setMessage(R.string.settings_VoiceDialogText);
			builder.setIcon(R.drawable.voi0);
			builder.setPositiveButton(R.string.st_OK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) 
				{
				if (downloadTask!=null)downloadTask.cancel(true);
				downloadTask=null;
				if (StrelkaApplication.isNetworkAvailable(true))
				{
					downloadTask = new VoiceDownloadTask();
	    	    	downloadTask.attach(VPandOBActivity.this);
					downloadTask.execute();
				}                  
				}
			});
			builder.setNegativeButton(R.string.st_Cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
		    	if (prefs!=null)prefs.edit().putString("voicePacket", voicePacket).apply();
		        if (adapter != null)adapter.notifyDataSetChanged();
		    	dialog.cancel();
			}
			});
			AlertDialog alert = builder.create();
			alert.show();
        }
        
    }
    
	
	/**
	 * One list row. fileCount is read once, at construction: in voice mode it is the number of
	 * entries in the packet folder, created first if missing, so a new folder counts 0; in set
	 * mode, outside the voices directory, or when listing fails it is 0.
	 */
	class VoiceItem
	{
		String packetId;
		String name;
		String summary;
		String description;
		int fileCount;
		
		VoiceItem(String s, String n, String d)
		{
		this.packetId=s;
		this.name=n;
		this.summary=d;
		this.description="";
		if (mode==MODE_VOICES)
		{
		// The leading separator does not make the child absolute; it still resolves under the
		// voices directory, and an empty id resolves to the directory itself.
		File file = new File(StrelkaApplication.getVoicesDir(), File.separatorChar + packetId);
		if (isWithinVoicesDir(file, true))
		{
		if (!file.exists())
			file.mkdirs();
		File[] files = file.listFiles();
		fileCount = files != null ? files.length : 0;
		}
		else
		{
			this.fileCount=0;
		}
		}
		if (mode==MODE_OBLOCKS)
		{
			this.fileCount=0;
		}
		}
	}
	
	/**
	 * Holds the rows for both modes. getView ignores convertView and inflates a fresh layout on
	 * every call; which layout depends on mode and, in set mode, on whether the id is "0".
	 */
	class VoiceListAdapter extends BaseAdapter 
	{
		Context ctx;
		LayoutInflater lInflater;
		ArrayList<VoiceItem> items;

		
		VoiceListAdapter(Context context) {
		ctx = context;
		items = new ArrayList<VoiceItem>(16);
		lInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
	    public void addItem(String pid, String name, String summary) 
	    {
	        // Rows with a null id or name are dropped; an empty summary is allowed.
	        if (items!=null&&pid != null&&name != null)
	        	items.add(new VoiceItem(pid, name, summary));
	    }
	    
	    public void addItemFromParts(String[] parts) 
	    {
	    	if (items!=null&&parts!=null&&parts.length>1)
	    	{
	    		String pid="";
	    		String n="";
	    		String s="";
	    		pid=parts[0];
	    		n=parts[1];
	    		if (parts.length>2)s=parts[2];
	    		VoiceItem v = new VoiceItem(pid, n, s);
	    		if (parts.length>3)v.description=parts[3];
	    	items.add(v);
	    	}
	    }
	    
	    public void clearItems() {
	    	if (items!=null)items.clear();
	    }
		
		public int getCount() {
		return items.size();
		}

		public Object getItem(int position) {
		return items.get(position);
		}

		public long getItemId(int position) {
		return position;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
			final VoiceItem item = (VoiceItem)getItem(position);
			if (item == null) {
			return view;
			}
			
			// Voice rows and set rows share the ids voiName and voiSummary, so the code below
			// fills them the same way in both modes.
			if (mode==MODE_VOICES)
			view = lInflater.inflate(R.layout.voiceitem, parent,false);
			if (mode==MODE_OBLOCKS)
			{
			if (item.packetId!=null&&item.packetId.equals("0")) view = lInflater.inflate(R.layout.oblockgroup, parent,false);
			else view = lInflater.inflate(R.layout.oblockitem, parent,false);
			}
			TextView name = (TextView) view.findViewById(R.id.voiName);
			name.setText(item.name);
			
			TextView summary = (TextView) view.findViewById(R.id.voiSummary);
			if (summary != null)
				if (item.summary != null && item.summary.length() > 0) {
					summary.setText(Html.fromHtml(item.summary));
					summary.setVisibility(View.VISIBLE);
				} else summary.setVisibility(View.GONE);
			
			if (mode==MODE_VOICES)
			{
			ImageButton play = (ImageButton) view.findViewById(R.id.voiPlay);
			CheckBox check = (CheckBox) view.findViewById(R.id.voicheck);
			
			// The id travels in the button tag so the listener knows which packet's demo to
			// stream.
			play.setTag(item.packetId);
			
			play.setOnClickListener(new View.OnClickListener() 
			{
			public void onClick(View view) 
				{ 
				String data=(String) view.getTag();
				if (data!=null && data.length()>0)
				{
				releasePlayer();
				// The demo streams from <filesUrl>voices/<id>/demo.wav; preparation is
				// asynchronous, playback starts in onPrepared, and any setup error leaves it
				// silent.
				String url=filesUrl+"voices/"+data+"/demo.wav";
				if (StrelkaApplication.isNetworkAvailable(true))
				{
				try {
					mediaPlayer = new MediaPlayer(); 
					
					mediaPlayer.setDataSource(url); 
					mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
						public void onPrepared(MediaPlayer mp) {
							mp.start();
						}
					});
					mediaPlayer.prepareAsync();
				} catch (Exception e) 
				{}
				}
				}
				}
			});
			
			// The default row has no demo, so its play button is hidden.
			if (item.packetId==null||item.packetId.length()<1)
			{
			play.setVisibility(View.GONE);
			}
			
			check.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) 
				{
					VoiceItem data=(VoiceItem) view.getTag();
					if (data!=null){
						selectVoice(data);
					}
				}
			});
			
			check.setTag(item);
			
			// Only the row whose id equals voicePacket is checked; the default row matches when
			// voicePacket is empty.
			check.setChecked(voicePacket.equals(item.packetId));
			}
			
			if (mode==MODE_OBLOCKS)
			{
			
			TextView summary2 = (TextView) view.findViewById(R.id.voiSummary2);
			if (summary2 != null)
				if (item.description != null && item.description.length() > 0) {
					summary2.setText(Html.fromHtml(item.description));
					summary2.setVisibility(View.VISIBLE);
				} else summary2.setVisibility(View.GONE);
			
			// Group headings (id "0") and rows without an id do not respond to taps.
			if (item.packetId!=null&&item.packetId.length()>0&&!item.packetId.equals("0"))
			{
				view.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) 
						{
						showSetDialog(item);
						}
					});
				}
			
			}
		
		return view;
		}
		
	}

	/**
	 * mode must be read from the intent before the title, layouts and index depend on it, and
	 * prefs must be loaded before loadData reads the caches and filesUrl.
	 */
	public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        // Must come before setContentView; it enables the title-bar spinner both tasks toggle.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.voices);   
        
        Intent intent=getIntent();
        if (intent!=null)
        if (intent.hasExtra("func"))
        {
        	mode=intent.getIntExtra("func", mode);
        }
        if (mode==MODE_VOICES)setTitle(R.string.settings_Voices);
        if (mode==MODE_OBLOCKS)setTitle(R.string.settings_SetList);
        // Action bar calls run only on newer releases, and any failure there is ignored.
        if (Build.VERSION.SDK_INT>14)
        try {
        	if (mode==MODE_VOICES)getActionBar().setIcon(R.drawable.voi0);
        	if (mode==MODE_OBLOCKS)getActionBar().setIcon(R.drawable.other1);
        	getActionBar().setHomeButtonEnabled(true);
        	getActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception e1) {}
        
    	TextView textSummary = (TextView) findViewById(R.id.twSummary);
    	if (textSummary!=null)
    	{
    		if (mode==MODE_VOICES)textSummary.setVisibility(View.GONE);
    		if (mode==MODE_OBLOCKS)textSummary.setVisibility(View.VISIBLE);
    	}
        
        setProgressBarIndeterminateVisibility(false);
        
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        
        voiceNames = new ArrayList<String>(80);

        voicePacket=prefs.getString("voicePacket", "");
        voiceCash=prefs.getString("voiceCash", "");
        obCash=prefs.getString("obCash", "");
        // A stored files_Url replaces the built-in host for every index, demo and download URL.
        filesUrl=prefs.getString("files_Url", filesUrl);

        listView = (ListView) findViewById(R.id.list);
		adapter = new VoiceListAdapter(this);

		listView.setAdapter(adapter);

		// A download still running from before a configuration change is taken back, and attach
		// gives it a new progress dialog.
		TaskHolder data = (TaskHolder) getLastCustomNonConfigurationInstance();
		if (data!=null && data.downloadTask!=null)
		{
			downloadTask = data.downloadTask;
			downloadTask.attach(this);
		}

		loadData();

        
    }
	

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.helpmenu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Only the progress dialog is closed; the download itself is not cancelled here.
	 */
	@Override
	protected void onDestroy() {
		if (downloadTask != null) {
			downloadTask.dismissDialog();
		}
		releasePlayer();
		super.onDestroy();
	}
	
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) 
		{
		case android.R.id.home:
			super.onBackPressed();
			return true;
		// The help page opened depends on mode.
		case R.id.item1:
		if (mode==MODE_OBLOCKS)
		{
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://app-site.example/a153.htm")));		
		}
		if (mode==MODE_VOICES)
		{
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://app-site.example/a118.htm")));
		}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
    
	/**
	 * dismissDialog also clears the task's activity, so progress updates stay silent until the
	 * next activity calls attach.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		if (downloadTask != null) 
			downloadTask.dismissDialog();
		
		return(new TaskHolder(downloadTask));
	}
	
	/**
	 * Carries the running download, possibly null, across a configuration change.
	 */
	private class TaskHolder 
	{
		VoiceDownloadTask downloadTask;
		
		TaskHolder(VoiceDownloadTask downloadTask) 
		{
			this.downloadTask=downloadTask;
		}
		
	}
	
	/**
	 * Fetches the index for the current mode. On success the raw text goes into loaded and into
	 * the matching cache preference; any failure leaves loaded null, and onPostExecute then falls
	 * back to the cache.
	 */
	private class ListLoadTask extends AsyncTask<Void, Void, Void> {
		String loaded=null;

		@Override
		protected Void doInBackground(Void... params) {
			BufferedReader in = null;			
			try
			{
			String url=filesUrl;
            String cashName="voiceCash";
			if (mode==MODE_VOICES){
				url = url+"voices/voices.txt";
                cashName="voiceCash";
            }
			else if (mode==MODE_OBLOCKS){
				url = url+"oblocks/oblocks.txt";
                cashName="obCash";
            }

			HttpURLConnection connection = null;
			URL url1 = new URL(url);
				connection = (HttpURLConnection)  url1.openConnection();
				connection.setRequestMethod("GET");
				connection.setReadTimeout(5000);
				connection.connect();
			
			in = new BufferedReader(new InputStreamReader(
					connection.getInputStream()));
			
			String l = "";
			StringBuilder file= new StringBuilder();
			
			// readLine drops line ends, so each line gets "\n" back for parseData to split on.
			while ((l = in.readLine()) != null)
				file.append(l + "\n");
			
				if (file.length()>0)
				{
				loaded=file.toString();
                SharedPreferences prefs = VPandOBActivity.this.prefs;
                if (prefs!=null)
                {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(cashName, file.toString());
                editor.apply();
                }
				}
			
			} catch (Exception e)
				{
					
				} finally 
					{
					try {
						in.close();
					} catch (Exception e) {}
					}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			VPandOBActivity.this.setProgressBarIndeterminateVisibility(false);
			if (loaded!=null) parseData(loaded);
			else
			{
			String cash=(mode==MODE_OBLOCKS)?obCash:voiceCash;
			if (cash!=null&&cash.length()>0) parseData(cash);
			else AppLogger.showToast(VPandOBActivity.this, R.drawable.erricon, getString(R.string.st_Error), getString(R.string.st_NoConnectionError), Toast.LENGTH_LONG);
			}
			if (adapter != null)
    		adapter.notifyDataSetChanged();
			super.onPostExecute(result);
		}
		
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			VPandOBActivity.this.setProgressBarIndeterminateVisibility(true);
		}

	}
	
	
	/**
	 * Calls VoiceSetLoader.apply on the calling thread, then shows the success toast.
	 */
	void applyLoadedSet()
	{
		new VoiceSetLoader(VPandOBActivity.this).apply();
    	AppLogger.showToast(VPandOBActivity.this, R.drawable.infod, "", getString(R.string.settings_LoadAllOK), Toast.LENGTH_LONG);
	}
	
	/**
	 * In voice mode downloads every header name into the selected packet's folder, setting failed
	 * on any error but carrying on with the rest; in set mode downloads fileName and hands it to
	 * VoiceSetLoader. attach shows the progress dialog, whose stop button cancels the task.
	 */
	private class VoiceDownloadTask extends AsyncTask<Void, Void, Void> 
	{
		ProgressDialog progressDialog;
		FragmentActivity activity;
		int progress;
		String fileName=null;
		boolean failed=false;
		
		public void attach(FragmentActivity activity) 
		{
			this.activity = activity;
			
			if (activity != null) {
				progressDialog = new ProgressDialog(activity);
				
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setTitle(R.string.maintitle);
				progressDialog.setIcon(R.drawable.db);
				
				progressDialog.setButton(
						ProgressDialog.BUTTON_POSITIVE,
						activity.getString(R.string.db_StopLoading),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) 
							{
								VoiceDownloadTask.this.cancel(true);
							}
						});
				
				progressDialog.setMessage(VPandOBActivity.this.getString(R.string.st_Loading));
				progressDialog.setCancelable(false);
				progressDialog
						.setOnCancelListener(new DialogInterface.OnCancelListener() 
						{
							public void onCancel(DialogInterface dialog) 
							{
							VoiceDownloadTask.this.cancel(true);
							}
						});
				
				progressDialog.show();
			}
		}
		
		/**
		 * Detaches the task from its activity without stopping it; a second call changes nothing
		 * more.
		 */
		void dismissDialog() {
			if (progressDialog!=null){
			progressDialog.dismiss(); progressDialog=null;}
			activity=null;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			if (mode==MODE_VOICES)
			if (voiceNames!=null)
			{
			int count=0;
			for (String n:voiceNames)
			{
			if (isCancelled()) break;
			downloadVoiceFile(n);
			count++;
			// Percentage after each file: with 80 names, the 20th file gives 20*100/80 = 25.
			// Cancellation is checked only between files.
			progress=(count* 100) / voiceNames.size();
            publishProgress();
			}
			}
			if (mode==MODE_OBLOCKS)
			{
				downloadOblock(fileName);
			}
			return null;
		}
		
		private void downloadVoiceFile(String filename) {
			String url = filesUrl
					+ "voices/" + voicePacket + "/" + filename;
			
			InputStream in = null;
			FileOutputStream out = null;
			File tmp = null;
			try
			{
			File file = new File(StrelkaApplication.getVoicesDir() + File.separator
					+ voicePacket + File.separatorChar + filename);

			// A target outside the voices directory, or the directory itself, is skipped without
			// setting failed.
			if (!isWithinVoicesDir(file, false))
				return;

			HttpURLConnection connection = null;
			URL url1 = new URL(url);
			connection = (HttpURLConnection) url1.openConnection();
			connection.setRequestMethod("GET");
			connection.setReadTimeout(5000);
			connection.connect();
			
			in = connection.getInputStream();

			// Writing to a .part file first means an existing voice file is replaced only after
			// the new one has fully arrived; the old file is deleted just before the rename, and a
			// failed rename counts as an error.
			tmp = new File(file.getPath() + ".part");
			
			out = new FileOutputStream(tmp);
			
			byte[] buffer = new byte[1024];
			int count;
			while ((count = in.read(buffer)) != -1)
				out.write(buffer, 0, count);
			out.close();
			out = null;
			if (file.exists())
				file.delete();
			if (!tmp.renameTo(file))
				throw new IOException();
			} catch (Exception e)
				{
				// The partial file is removed, since a leftover .part would also be counted in the
				// folder's file count.
				failed=true;
				if (tmp != null)
					tmp.delete();
				} finally
					{
					if (out != null) 
					try	{out.close();} catch (Exception e) {}			
					if (in != null)
						try	{	in.close();} catch (Exception e) {}
					}
		}

		/**
		 * Reads the whole <filesUrl>oblocks/<filename> body into memory, decodes it as UTF-8 and
		 * loads it through VoiceSetLoader on this background thread; only the success toast is
		 * posted to the UI thread. A body of one byte or less, or any error, ends it without a
		 * message.
		 */
		private void downloadOblock(String filename) {
			if (filename==null||filename.length()<1)return;
			InputStream in = null;
			ByteArrayOutputStream out = null;
			try
			{
			HttpURLConnection connection = null;
			URL url1 = new URL(filesUrl+"oblocks/"+filename);
			connection = (HttpURLConnection) url1.openConnection();
			connection.setRequestMethod("GET");
			connection.setReadTimeout(5000);
			connection.connect();
			
			in = connection.getInputStream();
			
			out = new ByteArrayOutputStream();
			
			byte[] buffer = new byte[1024*8];
			int count;
			while ((count = in.read(buffer)) != -1)
				out.write(buffer, 0, count);
			connection.disconnect();
			if (out.size()>1)
			{
			String content=new String (out.toByteArray(), Charset.forName("UTF-8"));
			if (content.length()>0)
			{
			VoiceSetLoader loader=new VoiceSetLoader(VPandOBActivity.this);
			loader.load(VPandOBActivity.this, content);
			runOnUiThread(new Runnable() {
				public void run() {
	    	AppLogger.showToast(VPandOBActivity.this, R.drawable.infod, "", getString(R.string.settings_LoadAllOK), Toast.LENGTH_LONG);
				}
			});
			}
			}
			
			} catch (Exception e)
				{
					
				} finally
					{
					if (out != null) 
					try	{out.close();} catch (Exception e) {}
					if (in != null)
						try	{	in.close();} catch (Exception e) {}
					}
		}
		
		/**
		 * Runs on the UI thread after a download that was not cancelled. In voice mode a run
		 * without errors saves voicePacket; any failed file restores the previously saved id and
		 * shows a connection error, so a partly downloaded packet is not selected.
		 */
		@Override
		protected void onPostExecute(Void result) {
			if (activity != null && progressDialog != null)
				progressDialog.dismiss();
			VPandOBActivity.this.setProgressBarIndeterminateVisibility(false);
            if (mode==MODE_VOICES)
    		{
			if (!failed)
			prefs.edit().putString("voicePacket", voicePacket).apply();
			else
			{
			voicePacket=prefs.getString("voicePacket", "");
			AppLogger.showToast(VPandOBActivity.this, R.drawable.erricon, getString(R.string.st_Error), getString(R.string.st_NoConnectionError), Toast.LENGTH_LONG);
			}
    		}
            if (mode==MODE_OBLOCKS)
    		{
    		
    		}
			if (adapter != null)
				adapter.notifyDataSetChanged();
			super.onPostExecute(result);
		}

		/**
		 * Reopens the dialog if it was hidden and, in voice mode, shows the percentage.
		 */
		@Override
		protected void onProgressUpdate(Void... values) {
			if (activity != null && progressDialog != null) {
				if (!progressDialog.isShowing())
					progressDialog.show();
				progressDialog.setTitle(R.string.st_Process);
				if (mode==MODE_VOICES)
					progressDialog.setMessage(VPandOBActivity.this.getString(R.string.st_Loading)+": "+ progress+"%");
				if (mode==MODE_OBLOCKS)
					progressDialog.setMessage(VPandOBActivity.this.getString(R.string.st_Loading));
			}
			super.onProgressUpdate();
		}
		
		/**
		 * onPostExecute does not run after cancellation, so the "voicePacket" preference keeps its
		 * old value.
		 */
		@Override
		protected void onCancelled() {
			if (activity != null && progressDialog != null) {
				progressDialog.dismiss();
			}
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			VPandOBActivity.this.setProgressBarIndeterminateVisibility(true);
			// Starts the percentage at 0 before any file is fetched.
			progress = 0;
		}
		
	}

}
