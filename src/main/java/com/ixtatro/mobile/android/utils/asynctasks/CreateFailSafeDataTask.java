/*
 * Exports the outstanding packages as JSON files that can be read without the app. It shows a
 * progress dialog, then on a background thread takes the package chunks from IxtaTroOfflineDB,
 * labels each package with its organization, and writes one file per chunk to the "EZT FailSafe"
 * folder. A summary, or an error, goes back to onPostExecute, which replaces the progress dialog
 * with a message dialog.
 */
package com.ixtatro.mobile.android.utils.asynctasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.ixtatro.mobile.android.R;
import com.ixtatro.mobile.android.db.IxtaTroOfflineDB;
import com.ixtatro.mobile.android.dto.EZTPackage;
import com.ixtatro.mobile.android.dto.EZTPackageList;
import com.ixtatro.mobile.android.dto.OrganizationModel;
import com.ixtatro.mobile.android.utils.Helper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;

/**
 * The Class CreateFailSafeDataTask: writes the outstanding packages of the selected organization into
 * fail-safe files, one JSON file for each chunk of 500, so that they can be read without the app.
 *
 */
public class CreateFailSafeDataTask extends AsyncTask<String, Void, String> {

	/** The activity. */
	private final Activity activity;

	/** The progress dialog. */
	private ProgressDialog progressDialog;

	/**
	 * Instantiates a new create fail safe data task.
	 *
	 * @param activity the activity
	 */
	public CreateFailSafeDataTask(Activity activity) {
		this.activity = activity;
	}

	/* (non-Javadoc)
	 * @see android.os.AsyncTask#onPreExecute()
	 */
	@Override
	protected void onPreExecute() {
		// The dialog is indeterminate, with no progress count.
		progressDialog = ProgressDialog.show(activity, null, activity.getString(R.string.fail_safe_progress_msg), true);
	}

	/* (non-Javadoc)
	 * @see android.os.AsyncTask#doInBackground(java.lang.Object[])
	 */
	@Override
	protected String doInBackground(String... params) {
		File folder = IxtaTroOfflineDB.getAlbumStorageDir("EZT FailSafe");
		// All files of one run share this time, for example failsafe_<time>_1.json and
		// failsafe_<time>_2.json, so they sort together.
		String time = String.valueOf(System.currentTimeMillis());
		ArrayList<ArrayList<EZTPackage>> chunks = IxtaTroOfflineDB.getAllPackageByOrg();
		int count = 0;
		try {
			for (int i = 0; i < chunks.size(); i++) {
				EZTPackageList packages = new EZTPackageList();
				for (EZTPackage eztPackage : chunks.get(i)) {
					OrganizationModel organization = IxtaTroOfflineDB.getOrganizationLabel(eztPackage.getOrgName());
					// Unlike LogoutPackage, the label is left null when no organization is stored,
					// and Gson then leaves it out of the JSON.
					eztPackage.setOrgLabel(organization == null ? null : organization.getOrgLabel());
					packages.add(eztPackage);
				}
				// File numbers start at 1, in the same order as the chunks.
				Writer writer = new OutputStreamWriter(new FileOutputStream(new File(folder, "failsafe_" + time + "_" + (i + 1) + ".json")), "UTF-8");
				new Gson().toJson(packages, writer);
				writer.close();
				// Counts packages across all files for the summary.
				count += packages.size();
			}
		} catch (Exception e) {
			// The first exception stops the export, but files already written stay in the folder.
			Helper.printStackTrace(e);
			return activity.getString(R.string.fail_safe_error, e.getMessage());
		}
		// Having no chunks, or only empty ones, gives the "none" message instead of a count.
		if (count == 0)
			return activity.getString(R.string.fail_safe_none);
		return activity.getString(R.string.fail_safe_done, count, folder.getAbsolutePath());
	}

	/* (non-Javadoc)
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
	protected void onPostExecute(String result) {
		// Runs on the UI thread after doInBackground, so the dialogs can be changed safely here.
		progressDialog.dismiss();
		Helper.showDialog(activity, null, result, R.string.fail_safe, 0, null, android.R.string.ok, null, true);
	}
}
