/*
 * Starts the app from its launcher intent and lets Splash's delay pass until Login opens. It then
 * logs the sample user in to reach Home with that user's single organization selected.
 */
package com.ixtatro.mobile.android.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.ixtatro.mobile.android.PortalTestCase;
import com.ixtatro.mobile.android.TestSupport;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as the launcher does, in Robolectric, and logs the stand-in's sample user in.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashTest extends PortalTestCase {

	/**
	 * The launcher opens Splash, Splash opens Login, and the sample user reaches Home.
	 */
	@Test
	public void launcherStartsLoginAndSampleUserReachesHome() {
		Application app = RuntimeEnvironment.getApplication();
		// The intent is resolved from the manifest, so this also checks that Splash is the
		// launcher activity.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Splash splash = Robolectric.buildActivity(Splash.class, launch).setup().get();
		// The looper is paused, so its clock is moved on by SPLASH_TIME to run the delayed start
		// of Login.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Splash.SPLASH_TIME));
		assertEquals(Login.class.getName(), TestSupport.started(splash));
		assertTrue(splash.isFinishing());
		Login login = TestSupport.login("driver", "secret");
		assertEquals(Home.class.getName(), TestSupport.started(login));
		// The user's only organization is selected without a choice dialog.
		assertEquals("northdepot", Splash.getUserSettings().getString("select_org", ""));
	}
}
