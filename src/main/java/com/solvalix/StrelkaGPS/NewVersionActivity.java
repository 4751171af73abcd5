package com.solvalix.StrelkaGPS;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;

/**
 * Update screen: downloads the new package with UpdateDownloadTask (the beta box picks the beta
 * build) and hands it to the system installer. Opened by AutoDBTask's "new version" notice. The
 * download address is the "newver_Url" preference, else the built-in one.
 */
public class NewVersionActivity extends android.support.v4.app.FragmentActivity {

	CheckBox betaCheckBox;
	File apkFile;
	ProgressBar progressBar;
	TextView statusText;
	Button downloadButton;
	UpdateDownloadTask downloadTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newversion);
		setTitle(getString(R.string.newver_Title));
		betaCheckBox = (CheckBox) findViewById(R.id.check);
		progressBar = (ProgressBar) findViewById(R.id.pBar);
		statusText = (TextView) findViewById(R.id.label);
		downloadButton = (Button) findViewById(R.id.btnLoad);
		if (getIntent() != null && getIntent().hasExtra("toastMessage"))
			statusText.setText(getIntent().getStringExtra("toastMessage"));

		// a download started before the screen was recreated goes on here
		downloadTask = (UpdateDownloadTask) getLastCustomNonConfigurationInstance();
		if (downloadTask != null) {
			downloadTask.attach(this);
			downloadButton.setEnabled(false);
		}
		downloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				downloadButton.setEnabled(false);
				downloadTask = new UpdateDownloadTask();
				downloadTask.baseUrl = PreferenceManager.getDefaultSharedPreferences(NewVersionActivity.this).getString("newver_Url", downloadTask.baseUrl);
				downloadTask.attach(NewVersionActivity.this);
				downloadTask.execute();
			}
		});
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		if (downloadTask != null) downloadTask.detach();
		return downloadTask;
	}

	/** Opens the system installer for the downloaded package. */
	void installApk() {
		Uri uri = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
				? FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", apkFile)
				: Uri.fromFile(apkFile);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		startActivity(intent);
	}

	/** result 1: the installer was opened; 0: the download failed or was cancelled. */
	void onDownloadFinished(int result) {
		downloadTask = null;
		downloadButton.setEnabled(true);
		if (result != 1) {
			progressBar.setProgress(0);
			statusText.setText(R.string.newver_Err);
		}
	}
}
