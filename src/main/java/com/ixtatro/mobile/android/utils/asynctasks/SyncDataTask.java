/*
 * Syncs with the portal in a background task. It first uploads every delivered package as JSON and
 * every failed package with its photo, deleting each local row the portal accepts. If any upload
 * failed, it stops there and reports how many were sent along with the last error. Otherwise it
 * downloads the packages of the selected organization and replaces the matching local rows.
 * onPostExecute refreshes Home's sync button when the caller is Home and shows the result. With
 * packagesOnly, the uploads are skipped.
 */
package com.ixtatro.mobile.android.utils.asynctasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.ixtatro.mobile.android.R;
import com.ixtatro.mobile.android.db.IxtaTroOfflineDB;
import com.ixtatro.mobile.android.dto.EZTDeliveredPackage;
import com.ixtatro.mobile.android.dto.EZTPackage;
import com.ixtatro.mobile.android.dto.EZTPackageList;
import com.ixtatro.mobile.android.dto.OrganizationModel;
import com.ixtatro.mobile.android.io.NetworkConnection;
import com.ixtatro.mobile.android.ui.activities.Home;
import com.ixtatro.mobile.android.ui.activities.Splash;
import com.ixtatro.mobile.android.utils.Helper;

/**
 * The Class SyncDataTask: sends the delivered and failed packages to the portal, then downloads the packages
 * of the selected organization.
 *
 */
public class SyncDataTask extends AsyncTask<String, Void, String> {

	/** The activity. */
	private final Activity activity;

	/** The progress message. */
	private final String progressMessage;

	/** Whether only the packages are downloaded. */
	private final boolean packagesOnly;

	/** The progress dialog. */
	private ProgressDialog progressDialog;

	/**
	 * Instantiates a new sync data task.
	 *
	 * @param activity the activity
	 * @param progressMessage the progress message
	 * @param packagesOnly whether only the packages are downloaded
	 */
	public SyncDataTask(Activity activity, String progressMessage, boolean packagesOnly) {
		this.activity = activity;
		this.progressMessage = progressMessage;
		this.packagesOnly = packagesOnly;
	}

	/* (non-Javadoc)
	 * @see android.os.AsyncTask#onPreExecute()
	 */
	@Override
	protected void onPreExecute() {
		progressDialog = ProgressDialog.show(activity, null, progressMessage, true);
	}

	/* (non-Javadoc)
	 * @see android.os.AsyncTask#doInBackground(java.lang.Object[])
	 */
	@Override
	protected String doInBackground(String... params) {
		String serverUrl = activity.getString(R.string.server_url);
		NetworkConnection connection = new NetworkConnection();
		int sent = 0;
		String error = null;
		if (!packagesOnly) {
			// The database returns plain Objects, so each one is cast; false selects delivered
			// rows and true selects failed rows.
			for (Object item : IxtaTroOfflineDB.getDeliveredOrFailedPackages(false)) {
				EZTDeliveredPackage delivered = (EZTDeliveredPackage) item;
				JsonObject body = new JsonObject();
				body.addProperty("recipientName", delivered.getNotes());
				body.addProperty("signature", delivered.getSignature());
				body.addProperty("capturedAt", Helper.ConvertMilliSecondsToFormattedDate(String.valueOf(delivered.getTimestamp())));
				body.addProperty("organization", delivered.getOrgName());
				String answer = connection.getStringFromInputStream(connection.openHttpPostConnection(activity,
						serverUrl + "packages/" + delivered.getPackageNo(), body.toString(), true, true));
				// A delivered row counts as sent only on the exact answer "1"; otherwise its row
				// is kept for the next sync and the loop goes on, so only the last error is kept.
				if ("1".equals(answer)) {
					IxtaTroOfflineDB.deleteDelieverdDataAfterSync(delivered.getPackageNo());
					sent++;
				} else {
					error = Helper.getMessage(activity, answer);
				}
			}
			for (Object item : IxtaTroOfflineDB.getDeliveredOrFailedPackages(true)) {
				EZTDeliveredPackage failed = (EZTDeliveredPackage) item;
				// The stored image path is the file that is uploaded, and the barcode goes with
				// it.
				String answer = connection.uploadImage(activity, failed.getPackageNo(), serverUrl + "failed-packages",
						failed.getNotes(), failed.getSignature(), String.valueOf(failed.getTimestamp()), failed.getFailedPackageNo());
				// This check is looser than for deliveries: any answer starting with "1" counts as
				// success.
				if (answer != null && answer.startsWith("1")) {
					IxtaTroOfflineDB.deleteFailedDataAfterSync(failed.getPackageNo());
					sent++;
				} else {
					error = Helper.getMessage(activity, answer);
				}
			}
		}
		// A failed upload stops the download, so local packages are not replaced while uploads are
		// still pending; for example, 3 sent and 1 rejected reports 3 and that rejection's
		// message.
		if (error != null)
			return activity.getString(R.string.sync_error, sent, error);
		String answer = connection.getStringFromInputStream(connection.openHttpGetConnection(activity,
				serverUrl + "packages?org=" + Splash.getUserSettings().getString("select_org", ""), true));
		JsonObject json = Helper.parseAnswer(answer);
		// An answer without a "packages" key, including no answer at all, is reported as an error
		// together with the number already sent.
		if (!json.has("packages"))
			return activity.getString(R.string.sync_error, sent, Helper.getMessage(activity, answer));
		EZTPackageList packages = new Gson().fromJson(json, EZTPackageList.class);
		for (EZTPackage eztPackage : packages.getPackages()) {
			// Deleting by package ID and org ID before the insert means a package downloaded again
			// replaces its row instead of adding a second one.
			IxtaTroOfflineDB.deletePackageAfterSync(String.valueOf(eztPackage.getPackageID()), eztPackage.getOrgId());
			OrganizationModel organization = IxtaTroOfflineDB.getOrganizationLabel(eztPackage.getOrgName());
			ContentValues values = new ContentValues();
			values.put(IxtaTroOfflineDB.STORE_ID, eztPackage.getPackageID());
			values.put(IxtaTroOfflineDB.ORG_ID, eztPackage.getOrgId());
			values.put(IxtaTroOfflineDB.USER, Splash.getUserSettings().getString("UserName", ""));
			values.put(IxtaTroOfflineDB.PACKAGE_NO, eztPackage.getPackageNo());
			// Every downloaded package starts out as not logged out, even if its old local row was
			// marked logged out.
			values.put(IxtaTroOfflineDB.IS_LOGGED_OUT, 0);
			// Dots are removed from the organization name, the same way LogoutPackage stores the
			// organization of failed packages.
			values.put(IxtaTroOfflineDB.ORG_NAME, eztPackage.getOrgName().replace(".", ""));
			values.put(IxtaTroOfflineDB.ORG_LABEL, organization == null ? null : organization.getOrgLabel());
			IxtaTroOfflineDB.addANewPackage(values);
		}
		// Reports how many uploads were sent and how many packages were downloaded.
		return activity.getString(R.string.sync_done, sent, packages.size());
	}

	/* (non-Javadoc)
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
	protected void onPostExecute(String result) {
		progressDialog.dismiss();
		// Only Home has a sync button to refresh; other screens just get the dialog.
		if (activity instanceof Home)
			((Home) activity).setStatusOfSyncButton();
		Helper.showDialog(activity, null, result, R.string.sync_data, 0, null, android.R.string.ok, null, true);
	}
}
