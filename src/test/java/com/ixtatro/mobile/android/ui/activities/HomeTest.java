/*
 * Drives Home against PortalServer, starting each test logged in with the packages downloaded in
 * setUp. The tests then sync, log out, write the fail-safe copy or reopen the database. They check
 * the rows, the settings, the server's recorded state and the last dialog. logOut writes the rows
 * that a LogoutPackage save would leave, so work waits for the sync without going through that
 * screen.
 */
package com.ixtatro.mobile.android.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;

import com.ixtatro.mobile.android.PortalTestCase;
import com.ixtatro.mobile.android.R;
import com.ixtatro.mobile.android.TestSupport;
import com.ixtatro.mobile.android.db.IxtaTroOfflineDB;
import com.ixtatro.mobile.android.dto.EZTDeliveredPackage;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Home's tasks against the portal stand-in: the first download, the sync, logging out and the fail-safe copy.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest extends PortalTestCase {

	/** The home screen, its first download done. */
	private Home home;

	/**
	 * Logs the driver in and opens Home, which downloads the packages.
	 *
	 * @throws Exception on a failed start
	 */
	@Before
	public void setUp() throws Exception {
		// This user has one organization, so the login opens Home with no choice dialog and with
		// select_org set.
		TestSupport.login("driver", "secret");
		home = Robolectric.buildActivity(Home.class).setup().get();
		// Runs the download that Home starts when it opens, and its result on the looper.
		TestSupport.runTasks();
	}

	/**
	 * Stores a delivered or failed package as LogoutPackage does.
	 *
	 * @param packageNo the package no
	 * @param orgName the org name
	 * @param image the image path of a failed package, or null
	 */
	private static void logOut(String packageNo, String orgName, String image) {
		ContentValues values = new ContentValues();
		values.put(IxtaTroOfflineDB.USER, "driver");
		values.put(IxtaTroOfflineDB.PACKAGE_NO, packageNo);
		values.put(IxtaTroOfflineDB.NOTES, "Ann");
		values.put(IxtaTroOfflineDB.SIGNATURE, "c2lnbg==");
		values.put(IxtaTroOfflineDB.TIMESTAMP, "1700000000000");
		values.put(IxtaTroOfflineDB.ORG_NAME, orgName);
		// A null image makes a delivered row and any image a failed one;
		// getDeliveredOrFailedPackages reads them back with false and true.
		if (image == null) {
			IxtaTroOfflineDB.addANewDeliveredPackage(values);
		} else {
			values.put(IxtaTroOfflineDB.FAILED_BARCODE_IMAGE, image);
			IxtaTroOfflineDB.addANewFailedPackage(values);
		}
	}

	/**
	 * Gets the resource that the sync button's background was made from.
	 *
	 * @return the resource id
	 */
	private int syncButtonBackground() {
		return shadowOf(home.findViewById(R.id.sync_data_btn).getBackground()).getCreatedFromResId();
	}

	/**
	 * The first opening fills the packages table, in one chunk of three, and the sync button is green.
	 */
	@Test
	public void firstOpeningDownloadsThePackages() {
		assertEquals(1, IxtaTroOfflineDB.getAllPackageByOrg().size());
		// Three packages of the user's organization, all in one group.
		assertEquals(3, IxtaTroOfflineDB.getAllPackageByOrg().get(0).size());
		// Green while nothing waits for a sync; the logOut rows below turn it red.
		assertEquals(R.drawable.green_btn_bg, syncButtonBackground());
	}

	/**
	 * The sync sends a delivered and a failed package, whose rows go, and keeps a refused one's row.
	 *
	 * @throws Exception when the image can't be written
	 */
	@Test
	public void syncSendsDeliveredAndFailedPackages() throws Exception {
		// The file is three bytes long; PortalServer records a file part as its size, so the
		// failed record holds "3".
		File image = new File(IxtaTroOfflineDB.getAlbumStorageDir("EZT Images"), "label.jpg");
		Files.write(image.toPath(), new byte[] { 1, 2, 3 });
		logOut("TRK10001234", "northdepot", null);
		// The user is not assigned southdepot, so PortalServer finds no parcel for this number and
		// answers 404. The row stays, and the dialog shows that message.
		logOut("TRK30009999", "southdepot", null);
		logOut("TRK77770000", "northdepot", image.getPath());
		// The rows were added behind Home's back, so the button's colour is worked out again here.
		home.setStatusOfSyncButton();
		assertEquals(R.drawable.red_btn_bg, syncButtonBackground());
		home.syncData(null);
		TestSupport.runTasks();
		List<?> left = IxtaTroOfflineDB.getDeliveredOrFailedPackages(false);
		assertEquals(1, left.size());
		assertEquals("TRK30009999", ((EZTDeliveredPackage) left.get(0)).getPackageNo());
		assertTrue(IxtaTroOfflineDB.getDeliveredOrFailedPackages(true).isEmpty());
		// The delivered package must be the first parcel of the data file, and the recipient name
		// reaches the server as the notes.
		assertEquals("Ann", portal.packages.get(0).deliveredTo);
		assertEquals("TRK77770000", portal.failed.get(0).get("trackingCode"));
		assertEquals("3", portal.failed.get(0).get("tempImageContent"));
		assertTrue(TestSupport.dialogMessage().contains("No such package"));
	}

	/**
	 * An update to a new database version keeps the delivered and failed packages that wait for the sync.
	 *
	 * @throws Exception when the database can't be opened again
	 */
	@Test
	public void updateKeepsPackagesToSync() throws Exception {
		logOut("TRK10001234", "northdepot", null);
		// No file is written for this image; the test reads only the rows.
		logOut("TRK77770000", "northdepot", "label.jpg");
		SQLiteDatabase db = IxtaTroOfflineDB.getDB(RuntimeEnvironment.getApplication());
		// With the stored version one below DB_VERSION, the open in reset meets an older database.
		db.setVersion(IxtaTroOfflineDB.DB_VERSION - 1);
		db.close();
		TestSupport.reset();
		assertEquals(1, IxtaTroOfflineDB.getDeliveredOrFailedPackages(false).size());
		assertEquals(1, IxtaTroOfflineDB.getDeliveredOrFailedPackages(true).size());
	}

	/**
	 * Logging out drops the token and opens Login.
	 */
	@Test
	public void logoutReturnsToLogin() {
		home.logout(null);
		TestSupport.runTasks();
		assertFalse(Splash.getUserSettings().contains("access_token"));
		// started also consumes the intent, and the finishing flag shows that Home closed itself.
		assertEquals(Login.class.getName(), TestSupport.started(home));
		assertTrue(home.isFinishing());
	}

	/**
	 * Without a network, sync and logout each say so.
	 */
	@Test
	public void withoutNetworkSyncAndLogoutSaySo() {
		Context app = RuntimeEnvironment.getApplication();
		// getActiveNetworkInfo then gives null, which is what the network check sees.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		home.syncData(null);
		// syncData shows this dialog before any task runs, while logout needs runTasks to reach
		// its dialog.
		assertEquals(app.getString(R.string.no_internet_msg), TestSupport.dialogMessage());
		home.logout(null);
		TestSupport.runTasks();
		assertEquals(app.getString(R.string.no_internet_msg), TestSupport.dialogMessage());
		// The token stays because the logout never reached the server.
		assertTrue(Splash.getUserSettings().contains("access_token"));
	}

	/**
	 * The fail-safe copy writes a file that holds the outstanding packages.
	 *
	 * @throws Exception when the file can't be read
	 */
	@Test
	public void failSafeWritesThePackages() throws Exception {
		home.failSafe(null);
		TestSupport.runTasks();
		File[] files = IxtaTroOfflineDB.getAlbumStorageDir("EZT FailSafe").listFiles();
		assertEquals(1, files.length);
		String json = new String(Files.readAllBytes(files[0].toPath()), "UTF-8");
		// The copy holds the package number and the organization's label.
		assertTrue(json.contains("TRK10005678") && json.contains("North Depot"));
		// Three, the packages downloaded in setUp.
		assertTrue(TestSupport.dialogMessage().startsWith("3 packages"));
	}
}
