/*
 * Login screen. It opens the offline database, underlines the forgot-password text, and pre-fills
 * the username and password saved in Splash.getUserSettings(). It ticks remember-me when a
 * password was saved and shows the keyboard only when no username is known. login hides the
 * keyboard, trims both fields, starts ValidateLoginTask when both pass Helper.checkString, and
 * then always calls IxtaTroOfflineDB.getDBBackup.
 */
package com.ixtatro.mobile.android.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.ixtatro.mobile.android.R;
import com.ixtatro.mobile.android.db.IxtaTroOfflineDB;
import com.ixtatro.mobile.android.utils.Helper;
import com.ixtatro.mobile.android.utils.asynctasks.ValidateLoginTask;

/**
 * The Class Login.
 *
 */
public class Login extends SherlockActivity {
	
	/** The count. */
	private int count = 0;
	
	/** The password edit text. */
	private EditText passwordEditText;
	
	/** The username edit text. */
	private EditText usernameEditText;

	/* (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockActivity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Helper.initPreferences(this);
		setContentView(R.layout.activity_login);
		// The IxtaTroOfflineDB instance is not kept; it is opened here, before any login task can
		// run.
		new IxtaTroOfflineDB(this).open();
		Helper.removeLogoPadding(this);
		TextView forgotPassword = (TextView) findViewById(R.id.forget_pwd);
		// The cast requires the layout's text to be spannable, or it throws ClassCastException;
		// the underline spans the whole text, from 0 to its length.
		Spannable spannable = (Spannable) forgotPassword.getText();
		spannable.setSpan(new UnderlineSpan(), 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		usernameEditText = (EditText) findViewById(R.id.username);
		passwordEditText = (EditText) findViewById(R.id.password);
		String tempUsername = Splash.getUserSettings().getString("UserName", "");
		// With a saved username the keyboard starts hidden; with none it starts visible so the
		// user can type at once.
		if (Helper.checkString(tempUsername)) {
			usernameEditText.setText(tempUsername);
			getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		} else {
			getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		}
		CheckBox rememberMe = (CheckBox) findViewById(R.id.remember_me);
		String tempPassword = Splash.getUserSettings().getString("Password", "");
		// Only a saved password ticks remember-me; otherwise the box keeps its layout default.
		if (Helper.checkString(tempPassword)) {
			rememberMe.setChecked(true);
			passwordEditText.setText(tempPassword);
		}
	}

	/**
	 * Forgot password.
	 *
	 * @param v the v
	 */
	public void forgotPassword(View v) {
		// Opened by whichever app handles ACTION_VIEW for this URL.
		String url = "http://tracking-portal.example/forgot-password";
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		startActivity(i);
	}

	/**
	 * Backup db.
	 *
	 * @param v the v
	 */
	public void backupDB(View v) {
	}

	/**
	 * Login.
	 *
	 * @param v the v
	 */
	public void login(View v) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(passwordEditText.getWindowToken(), 0);
		// Both fields are trimmed, so leading or trailing spaces never reach the check or the
		// task.
		validateInputFields(usernameEditText.getText().toString().trim(), passwordEditText.getText().toString().trim());
		// Runs on every login tap, even when validation has just shown an error dialog.
		IxtaTroOfflineDB.getDBBackup(this);
	}

	/**
	 * Validate input fields.
	 *
	 * @param username the username
	 * @param password the password
	 */
	private void validateInputFields(String username, String password) {
		// The username is checked first, so when both fields are empty only the username error is
		// shown.
		if (Helper.checkString(username)) {
			if (Helper.checkString(password)) {
				new ValidateLoginTask(this, username, password).execute("");
			} else {
				Helper.showDialog(this, null, null, R.string.error, R.string.empty_password, null, android.R.string.ok, null, true);
			}
		} else {
			Helper.showDialog(this, null, null, R.string.error, R.string.empty_yourname, null, android.R.string.ok, null, true);
		}
	}
}
