/*
 * reset clears the app's statics and installs a paused task executor, and runTasks then drains
 * that executor and the main looper in turn, so reset must come first. login, dialogMessage and
 * started drive Login and read what a screen showed or opened.
 */
package com.ixtatro.mobile.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.ixtatro.mobile.android.db.IxtaTroOfflineDB;
import com.ixtatro.mobile.android.ui.activities.Login;
import com.ixtatro.mobile.android.utils.Helper;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Helpers of the tests: the app's state reset, the app's tasks run to their end, logging in.
 */
public final class TestSupport {

	/** The executor of the app's tasks. */
	private static PausedExecutorService executor;

	/**
	 * Resets the app's static state that outlives a test, and opens its database.
	 *
	 * @throws Exception when the state can't be reset
	 */
	public static void reset() throws Exception {
		Field db = IxtaTroOfflineDB.class.getDeclaredField("mDb");
		db.setAccessible(true);
		// mDb is static and keeps its value from one test to the next, so it is cleared before
		// open to drop a handle from an earlier test.
		db.set(null, null);
		Application app = RuntimeEnvironment.getApplication();
		new IxtaTroOfflineDB(app).open();
		Helper.initPreferences(app);
		executor = new PausedExecutorService();
		// From here on, AsyncTasks wait on this executor and run only when runTasks calls runAll.
		ShadowPausedAsyncTask.overrideExecutor(executor);
	}

	/**
	 * Runs the started tasks, and what they leave to the main looper, to their end.
	 */
	public static void runTasks() {
		do {
			// For a login, the first round queues nothing on the looper and runs doInBackground;
			// the second runs onPostExecute and finds no background work, so the loop stops.
			shadowOf(Looper.getMainLooper()).idle();
		} while (executor.runAll() > 0);
	}

	/**
	 * Logs in through Login.
	 *
	 * @param username the username
	 * @param password the password
	 * @return the Login screen, its task run
	 */
	public static Login login(String username, String password) {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		((EditText) login.findViewById(R.id.username)).setText(username);
		((EditText) login.findViewById(R.id.password)).setText(password);
		login.login(null);
		runTasks();
		return login;
	}

	/**
	 * Gets the message of the latest dialog.
	 *
	 * @return the message
	 */
	public static String dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/**
	 * Gets the class name of the screen that an activity started last.
	 *
	 * @param activity the activity
	 * @return the class name, or null
	 */
	public static String started(android.app.Activity activity) {
		Intent next = shadowOf(activity).getNextStartedActivity();
		// getNextStartedActivity also removes the intent it returns, so a second call sees the
		// next one or null.
		return next == null ? null : next.getComponent().getClassName();
	}
}
