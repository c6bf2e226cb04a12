/*
 * Holds static helpers shared by the screens and tasks. It sets up the user settings, shows
 * dialogs, checks input and connectivity, formats timestamps, hashes passwords, and reads the
 * portal's JSON answers. getMessage builds on parseAnswer and checkString to turn any answer into
 * text for a dialog. All logging goes through the one TAG.
 */
package com.ixtatro.mobile.android.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.util.Log;
import android.view.View;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixtatro.mobile.android.R;
import com.ixtatro.mobile.android.ui.activities.Splash;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The Class Helper, common methods of the screens and tasks.
 *
 */
public class Helper {

	/** The log tag. */
	public static final String TAG = "IxtaTro";

	/** The name of the user settings. */
	public static final String USER_SETTINGS = "user_settings";

	/**
	 * Sets Splash's user settings, also when the process starts on another screen.
	 *
	 * @param context the context
	 */
	public static void initPreferences(Context context) {
		// Screens call this at the start of onCreate so that Splash.getUserSettings() is never
		// read before it is set.
		Splash.setUserSettings(context.getSharedPreferences(USER_SETTINGS, Context.MODE_PRIVATE));
	}

	/**
	 * Removes the padding beside the logo of the action bar.
	 *
	 * @param activity the activity
	 */
	public static void removeLogoPadding(Activity activity) {
		View home = activity.findViewById(android.R.id.home);
		// The view may not exist, for example when the action bar provides no home view, so the
		// padding is only changed when it is found.
		if (home != null)
			home.setPadding(0, 0, 0, 0);
	}

	/**
	 * Shows a dialog with one button; title and message are given as a string, or else as a string id.
	 *
	 * @param activity the activity
	 * @param title the title, or null
	 * @param message the message, or null
	 * @param titleId the title id, used when title is null
	 * @param messageId the message id, used when message is null
	 * @param listener the button's listener
	 * @param buttonTextId the button's text id
	 * @param cancelListener the cancel listener
	 * @param cancelable whether the dialog can be cancelled
	 * @return the dialog
	 */
	public static AlertDialog showDialog(Activity activity, String title, String message, int titleId, int messageId, DialogInterface.OnClickListener listener, int buttonTextId, DialogInterface.OnCancelListener cancelListener, boolean cancelable) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// A non-null string wins over the ID, so callers pass 0 for the ID they do not use.
		builder.setTitle(title != null ? title : activity.getString(titleId));
		builder.setMessage(message != null ? message : activity.getString(messageId));
		builder.setPositiveButton(buttonTextId, listener);
		builder.setOnCancelListener(cancelListener);
		builder.setCancelable(cancelable);
		return builder.show();
	}

	/**
	 * Shows a dialog with two options.
	 *
	 * @param activity the activity
	 * @param title the title
	 * @param message the message
	 * @param positive the positive button's text
	 * @param negative the negative button's text
	 * @param listener the positive button's listener
	 * @param cancelable whether the dialog can be cancelled
	 * @return the dialog
	 */
	public static AlertDialog showOptionAlertDialog(Activity activity, String title, String message, String positive, String negative, DialogInterface.OnClickListener listener, boolean cancelable) {
		return new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setPositiveButton(positive, listener)
				.setNegativeButton(negative, null).setCancelable(cancelable).show();
	}

	/**
	 * Checks the internet connection.
	 *
	 * @param context the context
	 * @return true, if connected
	 */
	public static boolean checkInternetConnection(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when there is no active network, which counts as not
		// connected.
		return info != null && info.isConnected();
	}

	/**
	 * Checks that a string holds text.
	 *
	 * @param str the string
	 * @return true, if it is neither null nor blank
	 */
	public static boolean checkString(String str) {
		// For example, null, "" and "   " all give false, while " a " gives true.
		return str != null && str.trim().length() > 0;
	}

	/**
	 * Gets the device id.
	 *
	 * @param context the context
	 * @return the device id
	 */
	public static String getDeviceId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * Converts milliseconds to a formatted date.
	 *
	 * @param milliSeconds the milliseconds, as text
	 * @return the formatted date
	 */
	public static String ConvertMilliSecondsToFormattedDate(String milliSeconds) {
		// The text must be a whole number of milliseconds, or Long.parseLong throws
		// NumberFormatException; the result uses the device's default time zone.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(Long.parseLong(milliSeconds)));
	}

	/**
	 * Gets the hash of a user's password, as the user table keeps it.
	 *
	 * @param username the username
	 * @param password the password
	 * @return the hash, in hex
	 */
	public static String getPasswordHash(String username, String password) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			// Hashes "username:password" as UTF-8 with SHA-256. Signum 1 makes the digest read as
			// a positive number, and %064x pads it with leading zeros, so the result is always 64
			// hex characters even when the first byte is 0.
			return String.format("%064x", new BigInteger(1, digest.digest((username + ":" + password).getBytes("UTF-8"))));
		} catch (Exception e) {
			// Java guarantees that SHA-256 and UTF-8 are available, so this only wraps checked
			// exceptions that do not occur in practice.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Reads a portal's answer as a JSON object.
	 *
	 * @param answer the answer, or null when none came
	 * @return the object, empty when the answer is none
	 */
	public static JsonObject parseAnswer(String answer) {
		try {
			// Any failure, including a null answer, non-JSON text, or JSON that is not an object,
			// gives an empty object, so callers can use has() without null checks.
			return JsonParser.parseString(answer).getAsJsonObject();
		} catch (Exception e) {
			return new JsonObject();
		}
	}

	/**
	 * Gets the message of a portal's answer: its "message", or the answer itself.
	 *
	 * @param activity the activity
	 * @param answer the answer, or null when none came
	 * @return the message
	 */
	public static String getMessage(Activity activity, String answer) {
		JsonObject json = parseAnswer(answer);
		// For example, {"message":"Bad token"} gives "Bad token", plain text "oops" is returned as
		// it is, and a null or blank answer gives the no_answer string.
		if (json.has("message"))
			return json.get("message").getAsString();
		return checkString(answer) ? answer : activity.getString(R.string.no_answer);
	}

	/**
	 * Prints the stack trace.
	 *
	 * @param e the exception
	 */
	public static void printStackTrace(Exception e) {
		Log.e(TAG, e.getMessage(), e);
	}

	/**
	 * Prints a verbose log.
	 *
	 * @param msg the message
	 */
	public static void printLogV(String msg) {
		Log.v(TAG, msg);
	}

	/**
	 * Prints a debug log.
	 *
	 * @param msg the message
	 */
	public static void printLogD(String msg) {
		Log.d(TAG, msg);
	}

	/**
	 * Prints an error log.
	 *
	 * @param msg the message
	 */
	public static void printLogE(String msg) {
		Log.e(TAG, msg);
	}
}
