/*
 * Sends a logout request to the portal on a background thread while a progress dialog is shown. On
 * the answer "1", it removes the saved access token and restarts at Login in a fresh task; any
 * other answer is shown as an error and the user stays on the current screen.
 */
package com.ixtatro.mobile.android.utils.asynctasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;

import com.ixtatro.mobile.android.R;
import com.ixtatro.mobile.android.io.NetworkConnection;
import com.ixtatro.mobile.android.ui.activities.Login;
import com.ixtatro.mobile.android.ui.activities.Splash;
import com.ixtatro.mobile.android.utils.Helper;

/**
 * The Class LogoutTask: logs the user out of the portal and returns to Login.
 *
 */
public class LogoutTask extends AsyncTask<String, Void, String> {

	/** The activity. */
	private final Activity activity;

	/** The progress message. */
	private final String progressMessage;

	/** The progress dialog. */
	private ProgressDialog progressDialog;

	/**
	 * Instantiates a new logout task.
	 *
	 * @param activity the activity
	 * @param progressMessage the progress message
	 */
	public LogoutTask(Activity activity, String progressMessage) {
		this.activity = activity;
		this.progressMessage = progressMessage;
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
		NetworkConnection connection = new NetworkConnection();
		// Posts an empty JSON object to server_url plus "logout" and reads the whole response as
		// text.
		return connection.getStringFromInputStream(connection.openHttpPostConnection(activity,
				activity.getString(R.string.server_url) + "logout", "{}", true, false));
	}

	/* (non-Javadoc)
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
	protected void onPostExecute(String answer) {
		progressDialog.dismiss();
		// Only the exact text "1" counts as success; null or any other answer is turned into a
		// message by Helper.getMessage.
		if (!"1".equals(answer)) {
			Helper.showDialog(activity, null, Helper.getMessage(activity, answer), R.string.error, 0, null, android.R.string.ok, null, true);
			return;
		}
		// commit() writes at once, so the token is gone before Login starts.
		Splash.getUserSettings().edit().remove("access_token").commit();
		Intent intent = new Intent(activity, Login.class);
		// NEW_TASK together with CLEAR_TASK empties the back stack, so the back button cannot
		// return to screens of the logged-out session.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		activity.startActivity(intent);
		activity.finish();
	}
}
