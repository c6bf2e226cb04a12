/*
 * Collects packages by barcode, then saves them all as handed to one recipient under one drawn
 * signature. addPackage looks each barcode up in IxtaTroOfflineDB and adds known packages through
 * addToList. An unknown barcode can instead be photographed: the camera result comes back in
 * onActivityResult and is kept as a failed package. showPackages redraws the list after every
 * change. save checks the inputs, writes a delivered row for each package and a failed row for
 * each photo, marks the packages logged out, and closes the screen.
 */
package com.ixtatro.mobile.android.ui.activities;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.ixtatro.mobile.android.R;
import com.ixtatro.mobile.android.db.IxtaTroOfflineDB;
import com.ixtatro.mobile.android.dto.EZTDeliveredPackage;
import com.ixtatro.mobile.android.dto.EZTPackage;
import com.ixtatro.mobile.android.dto.EZTPackageList;
import com.ixtatro.mobile.android.dto.OrganizationModel;
import com.ixtatro.mobile.android.ui.views.SignatureView;
import com.ixtatro.mobile.android.utils.Helper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * The Class LogoutPackage: logs packages out to a recipient against one signature.
 *
 */
public class LogoutPackage extends SherlockActivity {

	/** The request code of the camera. */
	public static final int CAMERA_REQUEST = 1;

	/** Whether one package only is logged out per signature. */
	private boolean onePackageOnly;

	/** The barcode edit text. */
	private EditText barcodeEditText;

	/** The add button. */
	private Button addButton;

	/** The packages text view. */
	private TextView packagesTextView;

	/** The recipient edit text. */
	private EditText recipientEditText;

	/** The signature view. */
	private SignatureView signatureView;

	/** The packages added. */
	private final EZTPackageList packages = new EZTPackageList();

	/** The failed packages added: package no is the image path. */
	private final ArrayList<EZTDeliveredPackage> failedPackages = new ArrayList<EZTDeliveredPackage>();

	/** The barcode that the camera photographs. */
	private String failedBarcode;

	/* (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockActivity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Makes sure Splash.getUserSettings() is set before save reads the user name, even if the
		// process was started on this screen.
		Helper.initPreferences(this);
		setContentView(R.layout.activity_logout_package);
		// Defaults to false; when true, showPackages disables the barcode field and add button as
		// soon as the first package or photo is in the list.
		onePackageOnly = getIntent().getBooleanExtra("onePackageOnly", false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		Helper.removeLogoPadding(this);
		barcodeEditText = (EditText) findViewById(R.id.barcode);
		addButton = (Button) findViewById(R.id.add_package);
		packagesTextView = (TextView) findViewById(R.id.packages);
		recipientEditText = (EditText) findViewById(R.id.recipient);
		signatureView = (SignatureView) findViewById(R.id.signature);
	}

	/**
	 * Adds the package of the scanned or typed barcode; 4 characters are the end of a tracking number.
	 *
	 * @param v the v
	 */
	public void addPackage(View v) {
		String barcode = barcodeEditText.getText().toString().trim();
		if (!Helper.checkString(barcode)) {
			Helper.showDialog(this, null, null, R.string.error, R.string.empty_barcode, null, android.R.string.ok, null, true);
			return;
		}
		// A barcode of exactly four characters, such as "1234", is matched against the end of
		// stored tracking numbers rather than the whole number.
		boolean lastFour = barcode.length() == 4;
		int result = lastFour ? IxtaTroOfflineDB.checkBarcodeInDBFor4(barcode) : IxtaTroOfflineDB.checkBarcodeInDB(barcode);
		if (result == IxtaTroOfflineDB.DUPLICATE_PACKAGE) {
			Helper.showDialog(this, null, null, R.string.error, R.string.already_logged_out, null, android.R.string.ok, null, true);
		} else if (result == IxtaTroOfflineDB.PACKAGE_EXIST_FOR_OTHER_ORG) {
			// The other organization's label is shown when one is stored; otherwise the raw
			// organization name is shown.
			String orgName = IxtaTroOfflineDB.getOrgNameUsingBarcode(barcode);
			OrganizationModel organization = IxtaTroOfflineDB.getOrganizationLabel(orgName);
			Helper.showDialog(this, null, getString(R.string.other_org_package, organization == null ? orgName : organization.getOrgLabel()),
					R.string.error, 0, null, android.R.string.ok, null, true);
		} else if (result == IxtaTroOfflineDB.NO_SUCH_PACKET) {
			// Kept in a field because the photo arrives later in onActivityResult; a second
			// unknown barcode entered before then replaces it.
			failedBarcode = barcode;
			Helper.showOptionAlertDialog(this, getString(R.string.no_such_package), getString(R.string.log_failed_package_msg),
					getString(R.string.yes), getString(R.string.no), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Without an output file, the camera returns only a small bitmap in
							// the "data" extra, which onActivityResult reads.
							startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), CAMERA_REQUEST);
						}
					}, true);
		} else if (lastFour) {
			final ArrayList<EZTPackage> matches = IxtaTroOfflineDB.getEZTPackegeFor4(barcode);
			// A single match is added at once; with several matches, the user picks one from a
			// list of full package numbers.
			if (matches.size() == 1) {
				addToList(matches.get(0));
				return;
			}
			String[] numbers = new String[matches.size()];
			for (int i = 0; i < numbers.length; i++)
				numbers[i] = matches.get(i).getPackageNo();
			new AlertDialog.Builder(this).setTitle(R.string.select_package).setItems(numbers, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					addToList(matches.get(which));
				}
			}).show();
		} else {
			// Only a full barcode that passed every check above reaches this lookup.
			addToList(IxtaTroOfflineDB.getPackageByBarcode(barcode));
		}
	}

	/**
	 * Adds a package to the list, once only, with the label of its organization.
	 *
	 * @param eztPackage the package
	 */
	private void addToList(EZTPackage eztPackage) {
		// The same package ID may exist under different organizations, so a package is a duplicate
		// only when both ID and org ID match; a duplicate is silently ignored.
		for (EZTPackage added : packages.getPackages()) {
			if (added.getPackageID() == eztPackage.getPackageID() && added.getOrgId().equals(eztPackage.getOrgId()))
				return;
		}
		OrganizationModel organization = IxtaTroOfflineDB.getOrganizationLabel(eztPackage.getOrgName());
		// Falls back to the raw organization name when no label is stored.
		eztPackage.setOrgLabel(organization == null ? eztPackage.getOrgName() : organization.getOrgLabel());
		packages.add(eztPackage);
		showPackages();
	}

	/**
	 * Shows the packages added and, with one package per signature, takes no other once one is in.
	 */
	private void showPackages() {
		// The whole list is rebuilt on each call, known packages first and then failed ones; trim
		// drops the trailing newline.
		StringBuilder text = new StringBuilder();
		for (EZTPackage eztPackage : packages.getPackages())
			text.append(eztPackage.getPackageNo()).append(" - ").append(eztPackage.getOrgLabel()).append('\n');
		for (EZTDeliveredPackage failed : failedPackages)
			text.append(failed.getFailedPackageNo()).append(" - ").append(getString(R.string.failed)).append('\n');
		packagesTextView.setText(text.toString().trim());
		// Clears the field for the next scan.
		barcodeEditText.setText("");
		if (onePackageOnly) {
			barcodeEditText.setEnabled(false);
			addButton.setEnabled(false);
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Ignores other request codes, a cancelled camera, and results that carry no extras.
		if (requestCode != CAMERA_REQUEST || resultCode != RESULT_OK || data == null || data.getExtras() == null)
			return;
		// The current time in milliseconds keeps file names apart, for example failed_123.jpg,
		// unless two photos are taken in the same millisecond.
		File image = new File(IxtaTroOfflineDB.getAlbumStorageDir("EZT Images"), "failed_" + System.currentTimeMillis() + ".jpg");
		try {
			FileOutputStream out = new FileOutputStream(image);
			((Bitmap) data.getExtras().get("data")).compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		} catch (Exception e) {
			// If writing fails, nothing is added, so the barcode must be entered and photographed
			// again.
			Helper.printStackTrace(e);
			return;
		}
		EZTDeliveredPackage failed = new EZTDeliveredPackage();
		// As the DTO expects, packageNo holds the image path and failedPackageNo holds the scanned
		// barcode.
		failed.setPackageNo(image.getAbsolutePath());
		failed.setFailedPackageNo(failedBarcode);
		failed.setTimestamp(System.currentTimeMillis());
		failedPackages.add(failed);
		showPackages();
	}

	/**
	 * Saves the packages as delivered or failed to the recipient against the signature.
	 *
	 * @param v the v
	 */
	public void save(View v) {
		String recipient = recipientEditText.getText().toString().trim();
		int error = 0;
		// Only the first failing check is reported; for example, with no packages and no
		// recipient, only no_package_added is shown.
		if (packages.size() == 0 && failedPackages.isEmpty())
			error = R.string.no_package_added;
		else if (!Helper.checkString(recipient))
			error = R.string.empty_recipient;
		else if (!signatureView.hasSignature())
			error = R.string.empty_signature;
		if (error != 0) {
			Helper.showDialog(this, null, null, R.string.error, error, null, android.R.string.ok, null, true);
			return;
		}
		String username = Splash.getUserSettings().getString("UserName", "");
		// The signature is encoded once and the same Base64 text is stored with every row.
		String signature = signatureView.getSignature();
		for (EZTPackage eztPackage : packages.getPackages()) {
			ContentValues delivered = new ContentValues();
			delivered.put(IxtaTroOfflineDB.USER, username);
			delivered.put(IxtaTroOfflineDB.PACKAGE_NO, eztPackage.getPackageNo());
			delivered.put(IxtaTroOfflineDB.NOTES, recipient);
			delivered.put(IxtaTroOfflineDB.SIGNATURE, signature);
			// Uses the package's stored timestamp, not the time of saving.
			delivered.put(IxtaTroOfflineDB.TIMESTAMP, String.valueOf(eztPackage.getTimestamp()));
			delivered.put(IxtaTroOfflineDB.ORG_NAME, eztPackage.getOrgName());
			IxtaTroOfflineDB.addANewDeliveredPackage(delivered);
			// Marks the stored package row, keyed by its store ID and number, as logged out.
			ContentValues loggedOut = new ContentValues();
			loggedOut.put(IxtaTroOfflineDB.STORE_ID, eztPackage.getPackageID());
			loggedOut.put(IxtaTroOfflineDB.PACKAGE_NO, eztPackage.getPackageNo());
			loggedOut.put(IxtaTroOfflineDB.IS_LOGGED_OUT, 1);
			IxtaTroOfflineDB.updateAPackage(loggedOut);
		}
		for (EZTDeliveredPackage failedPackage : failedPackages) {
			ContentValues failed = new ContentValues();
			failed.put(IxtaTroOfflineDB.USER, username);
			failed.put(IxtaTroOfflineDB.PACKAGE_NO, failedPackage.getFailedPackageNo());
			failed.put(IxtaTroOfflineDB.FAILED_BARCODE_IMAGE, failedPackage.getPackageNo());
			failed.put(IxtaTroOfflineDB.NOTES, recipient);
			failed.put(IxtaTroOfflineDB.SIGNATURE, signature);
			failed.put(IxtaTroOfflineDB.TIMESTAMP, String.valueOf(failedPackage.getTimestamp()));
			// The selected organization is stored with its dots removed, the same way SyncDataTask
			// stores organization names.
			failed.put(IxtaTroOfflineDB.ORG_NAME, Splash.getUserSettings().getString("select_org", "").replace(".", ""));
			IxtaTroOfflineDB.addANewFailedPackage(failed);
		}
		// Closes the screen only after every row has been written.
		finish();
	}

	/* (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockActivity#onOptionsItemSelected(com.actionbarsherlock.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action bar's up button closes the screen without saving.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
