/*
 * Shows the launch screen for SPLASH_TIME milliseconds, then starts Login and finishes. It also
 * holds the app-wide SharedPreferences in a static field that Helper.initPreferences fills and
 * other screens and tasks read.
 */
package com.ixtatro.mobile.android.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.ixtatro.mobile.android.R;
import com.ixtatro.mobile.android.utils.Helper;

/**
 * The Class Splash, the launcher: it shows the app's name, then opens Login.
 *
 */
public class Splash extends Activity {

	/** How long the splash screen stays, in milliseconds. */
	public static final long SPLASH_TIME = 1000;

	/** The user settings. */
	private static SharedPreferences userSettings;

	/**
	 * Gets the user settings.
	 *
	 * @return the user settings
	 */
	public static SharedPreferences getUserSettings() {
		// Returns null until setUserSettings has been called, so every screen calls
		// Helper.initPreferences first.
		return userSettings;
	}

	/**
	 * Sets the user settings.
	 *
	 * @param settings the new user settings
	 */
	public static void setUserSettings(SharedPreferences settings) {
		userSettings = settings;
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Helper.initPreferences(this);
		setContentView(R.layout.activity_splash);
		// Posts to the main looper so that Login starts on the UI thread after a one-second delay.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				startActivity(new Intent(Splash.this, Login.class));
				// Finishing here keeps the back button from returning to the splash screen.
				finish();
			}
		}, SPLASH_TIME);
	}
}
