/*
 * Exercises LogoutPackage without any server. setUp writes the rows that a login and a download
 * would leave, and open starts the screen with or without onePackageOnly. add types a barcode and
 * adds it, and signAndSave fills in the recipient, draws a stroke and saves. The tests then read
 * the delivered and failed tables, the package states and the last dialog.
 */
package com.ixtatro.mobile.android.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.ixtatro.mobile.android.R;
import com.ixtatro.mobile.android.TestSupport;
import com.ixtatro.mobile.android.db.IxtaTroOfflineDB;
import com.ixtatro.mobile.android.dto.EZTDeliveredPackage;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Logging packages out to a recipient against a signature, from the packages that a sync stored.
 */
@RunWith(RobolectricTestRunner.class)
public class LogoutPackageTest {

	/**
	 * Stores the driver's packages and organizations as a login and a sync do.
	 *
	 * @throws Exception when the app can't be reset
	 */
	@Before
	public void setUp() throws Exception {
		// No PortalServer is started; nothing here reaches the network.
		TestSupport.reset();
		// The user name and the selected subdomain that a login would have stored.
		Splash.getUserSettings().edit().putString("UserName", "driver").putString("select_org", "northdepot").commit();
		String[][] orgs = { { "1", "northdepot", "North Depot" }, { "2", "southdepot", "South Depot" } };
		for (String[] org : orgs) {
			ContentValues values = new ContentValues();
			values.put(IxtaTroOfflineDB.ORG_ID, org[0]);
			values.put(IxtaTroOfflineDB.USER, "driver");
			values.put(IxtaTroOfflineDB.ORG_NAME, org[1]);
			values.put(IxtaTroOfflineDB.ORG_LABEL, org[2]);
			IxtaTroOfflineDB.addAssignedOrganization(values);
		}
		// The last column is IS_LOGGED_OUT, so only TRK40004444 starts logged out; TRK30009999
		// belongs to the second organization.
		String[][] packages = { { "101", "1", "TRK10001234", "0" }, { "102", "1", "TRK10005678", "0" }, { "103", "1", "TRK20005678", "0" },
				{ "104", "1", "TRK40004444", "1" }, { "201", "2", "TRK30009999", "0" } };
		for (String[] eztPackage : packages) {
			ContentValues values = new ContentValues();
			values.put(IxtaTroOfflineDB.STORE_ID, eztPackage[0]);
			values.put(IxtaTroOfflineDB.ORG_ID, eztPackage[1]);
			values.put(IxtaTroOfflineDB.USER, "driver");
			values.put(IxtaTroOfflineDB.PACKAGE_NO, eztPackage[2]);
			values.put(IxtaTroOfflineDB.IS_LOGGED_OUT, eztPackage[3]);
			// The org id picks its subdomain from orgs: id "2" gives orgs[1][1], southdepot.
			values.put(IxtaTroOfflineDB.ORG_NAME, orgs[Integer.parseInt(eztPackage[1]) - 1][1]);
			IxtaTroOfflineDB.addANewPackage(values);
		}
	}

	/**
	 * Opens the screen.
	 *
	 * @param onePackageOnly whether one package only is taken
	 * @return the screen
	 */
	private static LogoutPackage open(boolean onePackageOnly) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LogoutPackage.class).putExtra("onePackageOnly", onePackageOnly);
		return Robolectric.buildActivity(LogoutPackage.class, intent).setup().get();
	}

	/**
	 * Types a barcode and adds it.
	 *
	 * @param screen the screen
	 * @param barcode the barcode
	 */
	private static void add(LogoutPackage screen, String barcode) {
		((EditText) screen.findViewById(R.id.barcode)).setText(barcode);
		screen.addPackage(null);
	}

	/**
	 * Lets the recipient give a name and sign, then saves.
	 *
	 * @param screen the screen
	 * @param recipient the recipient's name
	 */
	private static void signAndSave(LogoutPackage screen, String recipient) {
		((EditText) screen.findViewById(R.id.recipient)).setText(recipient);
		long now = SystemClock.uptimeMillis();
		// ACTION_DOWN, ACTION_UP and ACTION_MOVE are 0, 1 and 2, so x runs 10, 50, 30 at y 30, a
		// short stroke that leaves a signature.
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP })
			screen.findViewById(R.id.signature).dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10 + action * 20, 30, 0));
		screen.save(null);
	}

	/**
	 * One package per signature: one delivered row, the package logged out, and no second package taken.
	 */
	@Test
	public void onePackagePerSignature() {
		LogoutPackage screen = open(true);
		add(screen, "TRK10001234");
		// Each line shows the number and the organization's label.
		assertEquals("TRK10001234 - North Depot", ((TextView) screen.findViewById(R.id.packages)).getText().toString());
		// With onePackageOnly, the first package disables adding another.
		assertFalse(screen.findViewById(R.id.add_package).isEnabled());
		signAndSave(screen, "Ann");
		List<?> delivered = IxtaTroOfflineDB.getDeliveredOrFailedPackages(false);
		assertEquals(1, delivered.size());
		assertEquals("Ann", ((EZTDeliveredPackage) delivered.get(0)).getNotes());
		assertFalse(((EZTDeliveredPackage) delivered.get(0)).getSignature().isEmpty());
		// checkBarcodeInDB answers DUPLICATE_PACKAGE for a number already logged out, which shows
		// that the save marked it.
		assertEquals(IxtaTroOfflineDB.DUPLICATE_PACKAGE, IxtaTroOfflineDB.checkBarcodeInDB("TRK10001234"));
		assertTrue(screen.isFinishing());
	}

	/**
	 * Many packages per signature, by a full number and by 4 characters that match two packages.
	 */
	@Test
	public void manyPackagesPerSignature() {
		LogoutPackage screen = open(false);
		add(screen, "TRK10001234");
		// These four characters end both TRK10005678 and TRK20005678, so a choice dialog opens,
		// and item 1 picks TRK20005678.
		add(screen, "5678");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// A number already in the list is not added again, as the expected text has only two
		// lines.
		add(screen, "TRK10001234");
		assertEquals("TRK10001234 - North Depot\nTRK20005678 - North Depot", ((TextView) screen.findViewById(R.id.packages)).getText().toString());
		signAndSave(screen, "Bob");
		assertEquals(2, IxtaTroOfflineDB.getDeliveredOrFailedPackages(false).size());
		assertEquals(IxtaTroOfflineDB.DUPLICATE_PACKAGE, IxtaTroOfflineDB.checkBarcodeInDB("TRK20005678"));
	}

	/**
	 * A logged-out number, another organization's and an unknown one each take their branch; the unknown one
	 * is logged as failed with the camera's photo, once the recipient is given.
	 */
	@Test
	public void barcodesOfOtherBranches() {
		Context app = RuntimeEnvironment.getApplication();
		LogoutPackage screen = open(false);
		// 4444 matches only TRK40004444, which is logged out.
		add(screen, "4444");
		assertEquals(app.getString(R.string.already_logged_out), TestSupport.dialogMessage());
		// The package belongs to southdepot while select_org is northdepot, so the dialog names
		// that organization's label.
		add(screen, "TRK30009999");
		assertEquals(app.getString(R.string.other_org_package, "South Depot"), TestSupport.dialogMessage());
		// An unknown number opens a dialog whose positive button starts the camera.
		add(screen, "TRK99999999");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs what the click posted to the main looper before the started activity is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent camera = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// Without EXTRA_OUTPUT, ACTION_IMAGE_CAPTURE returns its picture as a Bitmap in the data
		// extra, so the result is built the same way.
		Intent photo = new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
		shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, photo);
		// An empty recipient is refused for a failed package too.
		signAndSave(screen, "");
		assertEquals(app.getString(R.string.empty_recipient), TestSupport.dialogMessage());
		signAndSave(screen, "Cy");
		List<?> failed = IxtaTroOfflineDB.getDeliveredOrFailedPackages(true);
		assertEquals(1, failed.size());
		// In a failed row, getFailedPackageNo holds the barcode and getPackageNo the path of the
		// saved photo, which must be a non-empty file.
		assertEquals("TRK99999999", ((EZTDeliveredPackage) failed.get(0)).getFailedPackageNo());
		assertTrue(new File(((EZTDeliveredPackage) failed.get(0)).getPackageNo()).length() > 0);
		// A failed package leaves no delivered row.
		assertTrue(IxtaTroOfflineDB.getDeliveredOrFailedPackages(false).isEmpty());
	}
}
