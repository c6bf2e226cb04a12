/*
 * Home screen shown after login. On creation it checks the offline database: if there is unsynced
 * data it only warns the user. Otherwise, if package data is needed, it runs SyncDataTask when
 * online or warns when offline. onResume colours the sync button red while unsynced data remains
 * and green otherwise. The button handlers open LogoutPackage in one-package or many-package mode,
 * or start the sync, logout and fail-safe tasks. The Up arrow closes the screen at once, while the
 * back key asks for confirmation first.
 */
package com.ixtatro.mobile.android.ui.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.ixtatro.mobile.android.R;
import com.ixtatro.mobile.android.db.IxtaTroOfflineDB;
import com.ixtatro.mobile.android.utils.Helper;
import com.ixtatro.mobile.android.utils.asynctasks.CreateFailSafeDataTask;
import com.ixtatro.mobile.android.utils.asynctasks.LogoutTask;
import com.ixtatro.mobile.android.utils.asynctasks.SyncDataTask;

/**
 * The Class Home.
 *
 */
public class Home extends SherlockActivity {
	
	/** The has sync data. */
	private boolean hasSyncData;

	/* (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockActivity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Helper.initPreferences(this);
		setContentView(R.layout.activity_home);
		// hasSyncData is read again in setStatusOfSyncButton on every resume; this first value
		// only decides which start-up path runs.
		hasSyncData = IxtaTroOfflineDB.checkSyncStatus();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		Helper.removeLogoPadding(this);
		// Pending local data takes priority, so no package refresh is attempted on this launch
		// while unsynced data exists.
		if (hasSyncData) {
			Helper.showDialog(this, null, null, R.string.sync_data, R.string.sync_data_alert_msg, null, android.R.string.ok, null, true);
		} else {
			boolean needSyncForPackages = IxtaTroOfflineDB.needPackageStatus();
			if (needSyncForPackages) {
				// The same SyncDataTask as syncData, but with its flag set to true and the
				// packages progress message.
				if (Helper.checkInternetConnection(this))
					new SyncDataTask(this, getString(R.string.sync_packages_progress_msg), true).execute("");
				else
					Helper.showDialog(this, null, null, R.string.no_package_data, R.string.sync_packages_alert_msg, null, android.R.string.ok, null, true);
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		setStatusOfSyncButton();
	}

	/**
	 * Sets the status of sync button.
	 */
	public void setStatusOfSyncButton() {
		// The status is re-queried on every resume, so the colour reflects syncs finished while
		// another screen was in front.
		hasSyncData = IxtaTroOfflineDB.checkSyncStatus();
		Button syncButton = (Button) findViewById(R.id.sync_data_btn);
		if (!hasSyncData)
			syncButton.setBackgroundResource(R.drawable.green_btn_bg);
		else
			syncButton.setBackgroundResource(R.drawable.red_btn_bg);
	}

	/**
	 * One package per signature.
	 *
	 * @param v the v
	 */
	public void onePackagePerSignature(View v) {
		// The "onePackageOnly" extra is the only difference between this handler and
		// manyPackagesPerSignature.
		Intent i = new Intent(this, LogoutPackage.class);
		i.putExtra("onePackageOnly", true);
		startActivity(i);
	}

	/**
	 * Many packages per signature.
	 *
	 * @param v the v
	 */
	public void manyPackagesPerSignature(View v) {
		Intent i = new Intent(this, LogoutPackage.class);
		i.putExtra("onePackageOnly", false);
		startActivity(i);
	}

	/**
	 * Sync data.
	 *
	 * @param v the v
	 */
	public void syncData(View v) {
		// Connectivity is checked first; when offline, a dialog is shown and no task starts.
		if (Helper.checkInternetConnection(this))
			new SyncDataTask(this, getString(R.string.sync_data_progress_msg), false).execute("");
		else
			Helper.showDialog(this, null, null, R.string.no_internet, R.string.no_internet_msg, null, android.R.string.ok, null, true);
	}

	/**
	 * Logout.
	 *
	 * @param v the v
	 */
	public void logout(View v) {
		if (Helper.checkInternetConnection(this))
			new LogoutTask(this, getString(R.string.logout_progress_msg)).execute("");
		else
			Helper.showDialog(this, null, null, R.string.no_internet, R.string.no_internet_msg, null, android.R.string.ok, null, true);
	}

	/**
	 * Fail safe.
	 *
	 * @param v the v
	 */
	public void failSafe(View v) {
		// Unlike syncData and logout, this starts its task without a connectivity check.
		new CreateFailSafeDataTask(this).execute("");
	}

	/* (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockActivity#onOptionsItemSelected(com.actionbarsherlock.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The Up arrow finishes without the confirmation that onBackPressed asks for.
		boolean handled = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		// Only the "Yes" listener is passed, and it finishes the activity.
		Helper.showOptionAlertDialog(this, "Please confirm", "Do you want to leave this screen?", "Yes\t", "No", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Home.this.finish();
			}
		}, true);
	}

}
