/*
 * Runs a login off the main thread, then picks the organization to work in. doInBackground hashes
 * the password. Without a connection it checks the user against the offline database. With one, it
 * posts the credentials to the server's login call, then stores the user with the hash and raw
 * answer and replaces the assigned organizations. Both paths write the token, the name and, if it
 * is remembered, the password to Splash's settings through storeUserSettings. A non-null result is
 * an error message that onPostExecute shows; null makes it read the stored organizations and open
 * Home, at once for one or through a single-choice dialog for several.
 */
package com.ixtatro.mobile.android.utils.asynctasks;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.ixtatro.mobile.android.R;
import com.ixtatro.mobile.android.db.IxtaTroOfflineDB;
import com.ixtatro.mobile.android.dto.OrganizationModel;
import com.ixtatro.mobile.android.io.NetworkConnection;
import com.ixtatro.mobile.android.ui.activities.Home;
import com.ixtatro.mobile.android.ui.activities.Splash;
import com.ixtatro.mobile.android.utils.Helper;

import java.util.ArrayList;

/**
 * The Class ValidateLoginTask: logs a user in, online at the portal or offline against the stored user, then
 * lets the user take one of the assigned organizations and opens Home.
 *
 */
public class ValidateLoginTask extends AsyncTask<String, Void, String> {

	/** The activity. */
	private final Activity activity;

	/** The username. */
	private final String username;

	/** The password. */
	private final String password;

	/** Whether the password is remembered. */
	private final boolean rememberMe;

	/** The progress dialog. */
	private ProgressDialog progressDialog;

	/**
	 * Instantiates a new validate login task.
	 *
	 * @param activity the activity
	 * @param username the username
	 * @param password the password
	 */
	public ValidateLoginTask(Activity activity, String username, String password) {
		this.activity = activity;
		this.username = username;
		this.password = password;
		// The checkbox is read here, on the calling thread, so the choice is fixed when the task
		// is built; the activity's layout must hold remember_me, or findViewById gives null and
		// this line throws.
		this.rememberMe = ((CheckBox) activity.findViewById(R.id.remember_me)).isChecked();
	}

	/* (non-Javadoc)
	 * @see android.os.AsyncTask#onPreExecute()
	 */
	@Override
	protected void onPreExecute() {
		// This overload makes the dialog indeterminate and not cancelable, so it stays up until
		// onPostExecute dismisses it.
		progressDialog = ProgressDialog.show(activity, null, activity.getString(R.string.login_progress_msg), true);
	}

	/* (non-Javadoc)
	 * @see android.os.AsyncTask#doInBackground(java.lang.Object[])
	 */
	@Override
	protected String doInBackground(String... params) {
		// The hash is needed on both paths: offline it is checked against the stored user, online
		// it is saved for later offline logins.
		String hash = Helper.getPasswordHash(username, password);
		if (!Helper.checkInternetConnection(activity)) {
			String response = IxtaTroOfflineDB.validateUser(username, hash);
			// validateUser's answer is compared as a string: NO_SUCH_PACKET is reported as
			// login_online_first, DUPLICATE_PACKAGE as wrong_password, and any other answer is
			// taken as the stored login response.
			if (response.equals(String.valueOf(IxtaTroOfflineDB.NO_SUCH_PACKET)))
				return activity.getString(R.string.login_online_first);
			if (response.equals(String.valueOf(IxtaTroOfflineDB.DUPLICATE_PACKAGE)))
				return activity.getString(R.string.wrong_password);
			// Offline, the token of the last online login is put back in the settings, and the
			// organizations stay as that login stored them.
			storeUserSettings(Helper.parseAnswer(response));
			return null;
		}
		JsonObject body = new JsonObject();
		body.addProperty("username", username);
		// The body carries the plain password; only the hash goes to the database.
		body.addProperty("password", password);
		NetworkConnection connection = new NetworkConnection();
		String response = connection.getStringFromInputStream(connection.openHttpPostConnection(activity,
				activity.getString(R.string.server_url) + "login", body.toString(), false, false));
		JsonObject answer = Helper.parseAnswer(response);
		// An answer without access_token counts as a refusal, and the text shown is taken from the
		// raw response by Helper.getMessage.
		if (!answer.has("access_token"))
			return Helper.getMessage(activity, response);
		storeUserSettings(answer);
		ContentValues user = new ContentValues();
		user.put(IxtaTroOfflineDB.USER, username);
		user.put(IxtaTroOfflineDB.USER_PWD_HASH, hash);
		// The raw response is kept with the hash, so that a later offline login gets it back from
		// validateUser and passes it to storeUserSettings.
		user.put(IxtaTroOfflineDB.USER_LOGIN_RESPONSE, response);
		IxtaTroOfflineDB.addAUser(user);
		// The old rows are deleted before the new list is added, so an organization missing from
		// this answer does not survive.
		IxtaTroOfflineDB.deleteAllOrganizations();
		// An empty organizations array adds nothing, and onPostExecute then shows no_organization.
		for (OrganizationModel org : new Gson().fromJson(answer.get("organizations"), OrganizationModel[].class)) {
			ContentValues values = new ContentValues();
			values.put(IxtaTroOfflineDB.ORG_ID, org.getId());
			values.put(IxtaTroOfflineDB.USER, username);
			values.put(IxtaTroOfflineDB.ORG_NAME, org.getSubDomainName());
			values.put(IxtaTroOfflineDB.ORG_LABEL, org.getOrgLabel());
			IxtaTroOfflineDB.addAssignedOrganization(values);
		}
		return null;
	}

	/**
	 * Stores the token, the user name and, when it is to be remembered, the password in the user settings.
	 *
	 * @param answer the portal's answer, or the stored one
	 */
	private void storeUserSettings(JsonObject answer) {
		SharedPreferences.Editor editor = Splash.getUserSettings().edit();
		// access_token must be present: the online path checks it first, and the offline path
		// relies on the stored response holding it.
		editor.putString("access_token", answer.get("access_token").getAsString());
		editor.putString("UserName", username);
		// Unticking remember_me also removes a password kept by an earlier login.
		if (rememberMe)
			editor.putString("Password", password);
		else
			editor.remove("Password");
		// commit writes synchronously; both callers run this on the background thread.
		editor.commit();
	}

	/* (non-Javadoc)
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
	protected void onPostExecute(String error) {
		// The progress dialog goes first on both outcomes, so it never stays over the error or the
		// choice dialog.
		progressDialog.dismiss();
		if (error != null) {
			Helper.showDialog(activity, null, error, R.string.error, 0, null, android.R.string.ok, null, true);
			return;
		}
		// The list comes from the database, not from the answer, so an offline login sees what the
		// last online login stored.
		ArrayList<OrganizationModel> organizations = IxtaTroOfflineDB.getAssignedOrgList(username);
		if (organizations.isEmpty()) {
			Helper.showDialog(activity, null, null, R.string.error, R.string.no_organization, null, android.R.string.ok, null, true);
		} else if (organizations.size() == 1) {
			openHome(organizations.get(0));
		} else {
			// ArrayAdapter shows each item's toString, so the texts come from OrganizationModel.
			final ArrayAdapter<OrganizationModel> adapter = new ArrayAdapter<OrganizationModel>(activity, android.R.layout.select_dialog_singlechoice, organizations);
			// With -1 no item is preselected; closing the dialog with back selects nothing and
			// leaves the login screen open.
			new AlertDialog.Builder(activity).setTitle(R.string.select_organization).setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The dialog is dismissed before openHome finishes the activity that owns it.
					dialog.dismiss();
					openHome(adapter.getItem(which));
				}
			}).show();
		}
	}

	/**
	 * Selects the organization and opens Home.
	 *
	 * @param organization the organization
	 */
	private void openHome(OrganizationModel organization) {
		// select_org is written before Home starts, so Home finds the chosen subdomain.
		Splash.getUserSettings().edit().putString("select_org", organization.getSubDomainName()).commit();
		activity.startActivity(new Intent(activity, Home.class));
		// Finishing takes the login screen off the back stack, so back from Home does not return
		// to it.
		activity.finish();
	}
}
