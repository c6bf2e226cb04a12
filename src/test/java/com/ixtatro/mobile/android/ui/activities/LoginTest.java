/*
 * Checks Login and ValidateLoginTask through TestSupport.login in three ways. Empty fields are
 * caught before any task runs. The online path against PortalServer stores the user, the
 * organizations and the settings. The offline path lets only the stored user with the right
 * password through.
 */
package com.ixtatro.mobile.android.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.ixtatro.mobile.android.PortalTestCase;
import com.ixtatro.mobile.android.R;
import com.ixtatro.mobile.android.TestSupport;
import com.ixtatro.mobile.android.db.IxtaTroOfflineDB;
import com.ixtatro.mobile.android.utils.Helper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Logging in: the fields' checks, online at the portal stand-in, and offline.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends PortalTestCase {

	/**
	 * An empty username, or an empty password, shows its dialog.
	 */
	@Test
	public void emptyFieldsShowTheirDialogs() {
		Context app = RuntimeEnvironment.getApplication();
		// A username of a single space is expected to count as empty.
		TestSupport.login(" ", "secret");
		assertEquals(app.getString(R.string.empty_yourname), TestSupport.dialogMessage());
		TestSupport.login("driver", "");
		assertEquals(app.getString(R.string.empty_password), TestSupport.dialogMessage());
	}

	/**
	 * Online, a user of two organizations takes one, and the user, the organizations and the setting are stored.
	 */
	@Test
	public void onlineLoginStoresUserAndOrganizationsAfterTheChoice() {
		Login login = TestSupport.login("dispatcher", "secret");
		// Both organizations are already stored while the choice dialog waits, since
		// doInBackground wrote them.
		assertEquals(2, IxtaTroOfflineDB.getAssignedOrgList("dispatcher").size());
		// Item 1 is the second organization in getAssignedOrgList order, expected to be
		// southdepot.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(Home.class.getName(), TestSupport.started(login));
		assertEquals("southdepot", Splash.getUserSettings().getString("select_org", ""));
		assertTrue(Splash.getUserSettings().getString("access_token", "").length() > 0);
		// The stored login response comes back for the right hash, which is what a later offline
		// login passes to storeUserSettings.
		assertTrue(IxtaTroOfflineDB.validateUser("dispatcher", Helper.getPasswordHash("dispatcher", "secret")).contains("access_token"));
	}

	/**
	 * Offline, a wrong password and an unknown user are refused, and the stored user reaches Home.
	 */
	@Test
	public void offlineLoginChecksTheStoredUser() {
		Context app = RuntimeEnvironment.getApplication();
		// The online login first stores the user, the hash and the organization for the offline
		// attempts below.
		TestSupport.login("driver", "secret");
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		TestSupport.login("driver", "wrong");
		// A wrong password gives a hash that validateUser answers with DUPLICATE_PACKAGE, shown as
		// wrong_password.
		assertEquals(app.getString(R.string.wrong_password), TestSupport.dialogMessage());
		TestSupport.login("nobody", "secret");
		// An unknown user gives NO_SUCH_PACKET, shown as login_online_first.
		assertEquals(app.getString(R.string.login_online_first), TestSupport.dialogMessage());
		// The single stored organization leads straight to Home.
		assertEquals(Home.class.getName(), TestSupport.started(TestSupport.login("driver", "secret")));
	}
}
