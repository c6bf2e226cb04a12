/*
 * Keeps an offline SQLite copy (database "ezt") of user logins, packages, delivered and failed
 * packages, and the organizations assigned to a user, and exposes static helpers to read and write
 * them. Every helper reaches the database through getDB, which lazily opens one static connection
 * mDb through DatabaseHelper using the static context mCtx. Most queries are scoped to the current
 * user and the selected organization, both read from Splash's user settings, with dots stripped
 * from the organization name. Packages whose is_logged_out column is 1 count as resolved and are
 * skipped by every lookup. Delivered and failed rows stay until the matching delete is called
 * after a server sync.
 */
package com.ixtatro.mobile.android.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import com.ixtatro.mobile.android.dto.EZTDeliveredPackage;
import com.ixtatro.mobile.android.dto.EZTPackage;
import com.ixtatro.mobile.android.dto.OrganizationModel;
import com.ixtatro.mobile.android.ui.activities.Splash;
import com.ixtatro.mobile.android.utils.Helper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

/**
 * To manage IxtaTro DB Queries.
 */
public class IxtaTroOfflineDB {
	/**************************************************************************************************************/
	/**
	 * All the user details like, username, encrypted/hash pwd and response
	 * (which is important for the further processing)
	 **/
	public static final String EZT_USER_TABLE = "ezt_user";
	public static final String ID = "_id";
	public static final String USER = "username";
	/**
	 * Compared by exact string equality in validateUser, so the hash stored through addAUser and
	 * the hash passed at login must be produced the same way.
	 */
	public static final String USER_PWD_HASH = "username_pwd_hash";
	/**
	 * Returned verbatim by validateUser when the hash matches, so this column holds the data a
	 * login needs when offline.
	 */
	public static final String USER_LOGIN_RESPONSE = "response";
	/**************************************************************************************************************/
	/**
	 * All the packages associated to an user. Packages are looked up by
	 * their barcode.
	 */
	public static final String EZT_PACKAGE_TABLE = "ezt_packages";
	/**
	 * Together with ORG_ID this forms the package table's primary key, so the same store id may
	 * appear once per organization; its value becomes EZTPackage's packageID and the positive
	 * result of the barcode checks.
	 */
	public static final String STORE_ID = "store_id";
	public static final String PACKAGE_NO = "package_no";
	/**************************************************************************************************************/
	/**
	 * Delivered packages table.
	 */
	public static final String EZT_DELIVERY_PACKAGE_TABLE = "ezt_delivered_packages";
	public static final String NOTES = "notes";
	/**************************************************************************************************************/
	/**
	 * Failed packages table.
	 */
	public static final String EZT_FAILED_PACKAGE_TABLE = "ezt_failed_packages";
	/**
	 * In the failed table this column, not package_no, identifies a row: deleteFailedDataAfterSync
	 * matches on it and getDeliveredOrFailedPackages reads it back as the package number.
	 */
	public static final String FAILED_BARCODE_IMAGE = "failed_barcode_image";
	/**************************************************************************************************************/
	/**
	 * Organizations assigned to a user.
	 */
	public static final String EZT_ASSIGNED_ORGANIZATION_TABLE = "ezt_assigned_org";
	public static final String ORG_NAME = "org_name";
	public static final String ORG_LABEL = "org_label";
	public static final String ORG_ID = "org_id";
	/**************************************************************************************************************/
	/**
	 * Additional fields for various purpose
	 */
	public static final String TIMESTAMP = "timestamp";
	/**
	 * A value of 1 marks a package as resolved; every lookup in this class treats any other value
	 * as still active.
	 */
	public static final String IS_LOGGED_OUT = "is_logged_out";
	public static final String SIGNATURE = "signature";
	/**************************************************************************************************************/
	public static final int NO_SUCH_PACKET = -1;
	public static final int DUPLICATE_PACKAGE = -2;
	
	public static final int PACKAGE_EXIST_FOR_OTHER_ORG = -3;
	
	/**
	 * Also used by getDBBackup to build the path of the database file it copies.
	 */
	private static final String DATABASE_NAME = "ezt";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on devices that already hold an older
	 * database.
	 */
	public static final int DB_VERSION = 2;
	/**
	 * Static, so every instance and every static helper shares one connection once it is opened.
	 */
	private static SQLiteDatabase mDb;
	/**
	 * Static context used by all static helpers through getDB(mCtx); it is set by this class's
	 * constructor and by DatabaseHelper's constructor.
	 */
	private static Context mCtx;
	private DatabaseHelper mIxtaTroDB;

	/**
	 * Result holder that getAllPackageByOrg replaces on every call; it keeps the last result until
	 * the next call.
	 */
	public static ArrayList<ArrayList<EZTPackage>> allPackages;
	
	/**
	 * Constructing an instance sets mCtx, which the static helpers need before they can open the
	 * database.
	 */
	public IxtaTroOfflineDB(Context ctx) {
		mCtx = ctx;
		this.mIxtaTroDB = new DatabaseHelper(mCtx);
	}

	/**
	 * Opens the shared connection only once; later calls, from any instance, reuse the existing
	 * mDb.
	 */
	public void open() throws SQLException {
		if (mDb == null) {
			mDb = mIxtaTroDB.getWritableDatabase();
		}
	}

	/**
	 * DatabaseHelper.close is overridden with an empty body, so this call leaves the shared mDb
	 * open and usable.
	 */
	public void close() {
		mIxtaTroDB.close();
	}

	/**
	 * To get SQLiteDatabase db instance
	 * 
	 * @param context
	 * @return
	 */
	public static SQLiteDatabase getDB(Context context) {
		// DatabaseHelper.open stores the connection in the static mDb; any exception it throws is
		// swallowed, so the caller can receive null, and every helper would then fail on its first
		// query.
		if (mDb == null) {
			try {
				new DatabaseHelper(context).open();
			} catch (Exception e) {
			}

			if (mCtx == null) {
				mCtx = context;
			}
		}
		return mDb;
	}

	/**
	 * To add a user in the DB
	 * 
	 * @param contentValues
	 * @return
	 */
	public static long addAUser(ContentValues contentValues) {
		// Deletes any existing row for the same username before inserting, because username is the
		// user table's primary key; a second login thus replaces the stored hash and response
		// instead of failing the insert.
		if (Helper
				.checkString(contentValues.getAsString(IxtaTroOfflineDB.USER)))
			getDB(mCtx).delete(
					EZT_USER_TABLE,
					IxtaTroOfflineDB.USER + "=?",
					new String[] { String.valueOf(contentValues
							.getAsString(IxtaTroOfflineDB.USER)) });
		return getDB(mCtx).insert(IxtaTroOfflineDB.EZT_USER_TABLE, null,
				contentValues);
	}

	/**
	 * To validate a user query the user name and
	 * its associated user name pwd(hash).
	 * 
	 * @param username
	 * @param hash
	 * @return
	 */
	public static String validateUser(String username, String hash) {
		// Returns the stored response when the hash matches, "-2" when the user exists with a
		// different hash, and "-1" when the user is unknown or the query throws; a null username
		// is passed as the literal text "null" by String.valueOf.
		try {
			Cursor cursor = getDB(mCtx).query(
					EZT_USER_TABLE,
					null,
					IxtaTroOfflineDB.USER + "=?",
					new String[] { String.valueOf(username) },
					null,
					null,
					null);

			int count = cursor.getCount();
			if (count > 0) {
				cursor.moveToFirst();
				String pwdHash = cursor
						.getString(cursor
								.getColumnIndex(USER_PWD_HASH));
				String response = cursor
						.getString(cursor
								.getColumnIndex(USER_LOGIN_RESPONSE));
				cursor.close();
				// Only the first row is checked, which is enough because username is the primary
				// key.
				if (pwdHash.equals(hash))
					return response;
				else
					return DUPLICATE_PACKAGE + "";// Invalid user like
				// incorrect pwd entered.
			} else {
				cursor.close();
			}
		} catch (Exception e) {
			Helper.printStackTrace(e);
		}
		return NO_SUCH_PACKET + "";
	}

	/**
	 * To add a new package to the system(either global list or
	 * user specific list)
	 * 
	 * @param contentValues
	 * @return
	 */
	public static long addANewPackage(ContentValues contentValues) {
		// SQLiteDatabase.insert returns -1 instead of throwing when a row with the same store_id
		// and org_id already exists.
		return getDB(mCtx).insert(EZT_PACKAGE_TABLE, null, contentValues);
	}
	
	/**
	 * org_id is this table's primary key, so inserting an organization already stored, even for
	 * another user, returns -1.
	 */
	public static long addAssignedOrganization(ContentValues contentValues) {
		return getDB(mCtx).insert(EZT_ASSIGNED_ORGANIZATION_TABLE, null,
				contentValues);
	}

	/**
	 * To update a package by its storeId, package no and the selected
	 * organization.
	 * 
	 * @param contentValues
	 */
	public static int updateAPackage(ContentValues contentValues) {
		// The where values come from the same ContentValues that hold the new data, so store_id
		// and package_no must be present in it; a missing key becomes the text "null" and updates
		// nothing. The result is the number of rows changed.
		return getDB(mCtx)
				.update(EZT_PACKAGE_TABLE,
						contentValues,
						IxtaTroOfflineDB.STORE_ID
								+ "=? and "
								+ IxtaTroOfflineDB.PACKAGE_NO
								+ "=? and "
								+ IxtaTroOfflineDB.ORG_NAME
								+ "=?",
						new String[] {
								String.valueOf(contentValues
										.getAsString(IxtaTroOfflineDB.STORE_ID)),
								String.valueOf(contentValues.getAsString(PACKAGE_NO)),
								Splash.getUserSettings().getString(
									"select_org", "").replace(".", "") });
	}

	/**
	 * To add a new package to the system for the derived user list
	 * 
	 * @param contentValues
	 * @return
	 */
	public static long addANewDeliveredPackage(ContentValues contentValues) {
		return getDB(mCtx).insert(EZT_DELIVERY_PACKAGE_TABLE, null,
				contentValues);
	}

	/**
	 * To add a new failed package to the system for the derived user list
	 * 
	 * @param contentValues
	 * @return
	 */
	public static long addANewFailedPackage(ContentValues contentValues) {
		return getDB(mCtx).insert(EZT_FAILED_PACKAGE_TABLE, null,
				contentValues);
	}

	/**
	 * To check if a barcode is populated by the admin or not (ezt_packages)
	 * intially the record will be inserted by barcde so onwards we can query
	 * the store_id by this package_no Types of rtn: store_id is returned if
	 * successfull, NO_SUCH_PACKET on exception
	 * 
	 * In this method while showing error("duplicate") here we need to consider
	 * that the packet is assigned to another organization.
	 * 
	 * @param packageNo
	 * @return
	 */
	public static int checkBarcodeInDB(String packageNo) {
		// Matches package_no exactly within the selected organization; the case-insensitive ORDER
		// BY only decides which of several matching rows is read first.
		try {
			Cursor cursor = getDB(mCtx)
					.query(IxtaTroOfflineDB.EZT_PACKAGE_TABLE,
							null,
							IxtaTroOfflineDB.PACKAGE_NO
									+ "=? and "
									+ IxtaTroOfflineDB.ORG_NAME
									+ "=?",
							new String[] {
									String.valueOf(packageNo),
									Splash.getUserSettings().getString(
											"select_org", "")
											.replace(".", "") }, null,
							null, PACKAGE_NO + " COLLATE NOCASE");
			int count = cursor.getCount();
			if (count > 0) {
				cursor.moveToFirst();
				int isLoggedOut = cursor.getInt(cursor
						.getColumnIndex(IxtaTroOfflineDB.IS_LOGGED_OUT));
				int storeId = cursor.getInt(cursor
						.getColumnIndex(IxtaTroOfflineDB.STORE_ID));
				cursor.close();
				// An active row yields its store id; a resolved row yields DUPLICATE_PACKAGE (-2),
				// so scanning an already handled package is reported separately from an unknown
				// one.
				if (isLoggedOut != 1) {
					return storeId;
				}
				return DUPLICATE_PACKAGE;
			} else {
				cursor.close();
				// Only the PACKAGE_EXIST_FOR_OTHER_ORG answer is passed on; if the only matches in
				// other organizations are resolved, the caller still receives NO_SUCH_PACKET.
				if (checkInDBForOtherOrg(packageNo) == PACKAGE_EXIST_FOR_OTHER_ORG) {
					return PACKAGE_EXIST_FOR_OTHER_ORG;
				}
			}
		} catch (Exception e) {
			Helper.printStackTrace(e);
		}
		return NO_SUCH_PACKET;
	}

	/**
	 * These method scans the whole database for racking number
	 * 
	 * @param barcode
	 * @return
	 */
	private static int checkInDBForOtherOrg(String barcode) {
		// Searches every organization, without the selected-organization filter; a barcode active
		// anywhere gives -3, resolved rows give -2, and no match gives -1. Because the caller has
		// already found no row in the selected organization, a hit here means the package belongs
		// to another organization.
		try {
			Cursor cursor = getDB(mCtx).query(
					IxtaTroOfflineDB.EZT_PACKAGE_TABLE, null,
					IxtaTroOfflineDB.PACKAGE_NO + "=? ",
					new String[] { String.valueOf(barcode) }, null, null,
					PACKAGE_NO + " COLLATE NOCASE");
			int count = cursor.getCount();
			if (count > 0) {
				cursor.moveToFirst();
				int isLoggedOut = cursor.getInt(cursor
						.getColumnIndex(IxtaTroOfflineDB.IS_LOGGED_OUT));
				if (isLoggedOut != 1) {
					cursor.close();
					return PACKAGE_EXIST_FOR_OTHER_ORG;
				}
				cursor.close();
				return DUPLICATE_PACKAGE;
			} else {
				cursor.close();
			}
		} catch (Exception e) {
			Helper.printStackTrace(e);
		}
		return NO_SUCH_PACKET;
	}

	/**
	 * To check if a barcode is populated by the admin or not (ezt_packages)
	 * intially the record will be inserted by barcde so onwards we can query
	 * the store_id by this package_no
	 * 
	 * @param barcode
	 * @return
	 */
	public static EZTPackage getPackageByBarcode(String barcode) {
		// Same query as checkBarcodeInDB, but it builds an EZTPackage from the first row, or
		// returns null when that row is resolved, when there is no row, or when the query fails.
		try {
			Cursor cursor = getDB(mCtx)
					.query(IxtaTroOfflineDB.EZT_PACKAGE_TABLE,
							null,
							IxtaTroOfflineDB.PACKAGE_NO
									+ "=? and "
									+ IxtaTroOfflineDB.ORG_NAME
									+ "=?",
							new String[] {
									String.valueOf(barcode),
									Splash.getUserSettings().getString(
											"select_org", "")
											.replace(".", "") }, null,
							null, PACKAGE_NO + " COLLATE NOCASE");

			int count = cursor.getCount();
			if (count > 0) {
				cursor.moveToFirst();
				int isLoggedOut = cursor.getInt(cursor
						.getColumnIndex(IxtaTroOfflineDB.IS_LOGGED_OUT));
				if (isLoggedOut != 1) {
					EZTPackage eztPackage = new EZTPackage();
					eztPackage.setPackageID(cursor.getInt(cursor
							.getColumnIndex(IxtaTroOfflineDB.STORE_ID)));
					eztPackage.setOrgId(cursor.getString(cursor
							.getColumnIndex(IxtaTroOfflineDB.ORG_ID)));
					eztPackage.setPackageNo(cursor.getString(cursor
							.getColumnIndex(IxtaTroOfflineDB.PACKAGE_NO)));
					eztPackage.setOrgName(cursor.getString(cursor
							.getColumnIndex(IxtaTroOfflineDB.ORG_NAME)));
					// The timestamp is the time of the lookup, not a stored value.
					eztPackage.setTimestamp(System.currentTimeMillis());
					cursor.close();
					return eztPackage;
				}
				cursor.close();

			} else {
				cursor.close();
			}
		} catch (Exception e) {
			Helper.printStackTrace(e);
		}
		return null;
	}

	/**
	 * To check if a barcode is populated by the admin or not (ezt_packages)
	 * intially the record will be inserted by barcde so onwards we can query
	 * the store_id by this package_no
	 * 
	 * @param barcode
	 * @return
	 */
	public static int checkBarcodeInDBFor4(String barcode) {
		// Unlike checkBarcodeInDB, this matches on the end of the package number,
		// case-insensitively: barcode "12ab" matches stored "X-0012AB". Rows are walked in
		// case-insensitive package order and the first suffix match decides the result.
		try {
			Cursor cursor = getDB(mCtx)
					.query(IxtaTroOfflineDB.EZT_PACKAGE_TABLE,
							null,
							IxtaTroOfflineDB.ORG_NAME + "=?",
							new String[] { Splash.getUserSettings().getString(
											"select_org", "")
											.replace(".", "") },
							null, null, PACKAGE_NO + " COLLATE NOCASE");

			while (cursor.moveToNext()) {
				String fetchedPackageNo = cursor.getString(cursor
						.getColumnIndex(IxtaTroOfflineDB.PACKAGE_NO));

				// A row with a null package_no throws here; the exception is caught below and the
				// method returns NO_SUCH_PACKET.
				if (fetchedPackageNo.toLowerCase().endsWith(
						barcode.toLowerCase())) {
					int isLoggedOut = cursor.getInt(cursor
							.getColumnIndex(IxtaTroOfflineDB.IS_LOGGED_OUT));
					int storeId = cursor.getInt(cursor
							.getColumnIndex(IxtaTroOfflineDB.STORE_ID));
					cursor.close();
					if (isLoggedOut != 1) {
						return storeId;
					}
					return DUPLICATE_PACKAGE;
				}
			}
			cursor.close();
			// Reached only when no row of the selected organization ends with the barcode.
			if (checkInDBForOtherOrgFor4(barcode) == PACKAGE_EXIST_FOR_OTHER_ORG) {
				return PACKAGE_EXIST_FOR_OTHER_ORG;
			}
		} catch (Exception e) {
			Helper.printStackTrace(e);
		}
		return NO_SUCH_PACKET;
	}

	/**
	 * These method 4 scans the whole database for racking number
	 * 
	 * @param barcode
	 * @return
	 */
	private static int checkInDBForOtherOrgFor4(String barcode) {
		// Suffix-matching counterpart of checkInDBForOtherOrg; it loads the whole package table
		// and walks it row by row, so its cost grows with the table.
		try {
			Cursor cursor = getDB(mCtx).query(
					IxtaTroOfflineDB.EZT_PACKAGE_TABLE, null, null, null,
					null, null, PACKAGE_NO + " COLLATE NOCASE");

			while (cursor.moveToNext()) {
				String fetchedPackageNo = cursor.getString(cursor
						.getColumnIndex(IxtaTroOfflineDB.PACKAGE_NO));

				if (fetchedPackageNo.toLowerCase().endsWith(
						barcode.toLowerCase())) {
					int isLoggedOut = cursor.getInt(cursor
							.getColumnIndex(IxtaTroOfflineDB.IS_LOGGED_OUT));
					if (isLoggedOut != 1) {
						cursor.close();
						return PACKAGE_EXIST_FOR_OTHER_ORG;
					}
					cursor.close();
					return DUPLICATE_PACKAGE;
				}
			}
			cursor.close();
		} catch (Exception e) {
			Helper.printStackTrace(e);
		}
		return NO_SUCH_PACKET;
	}

	/**
	 * Looks up an assigned organization by its name.
	 * 
	 * @param orgName
	 * @return
	 */
	public static OrganizationModel getOrganizationLabel(String orgName) {
		// Returns the first row for the name, or null when there is none or the query fails; the
		// name passed in is reused in the model instead of being read back.
		try {
			Cursor cursor = getDB(mCtx).query(
					IxtaTroOfflineDB.EZT_ASSIGNED_ORGANIZATION_TABLE, null,
					IxtaTroOfflineDB.ORG_NAME + "=?",
					new String[] { String.valueOf(orgName) },
					null, null, null);

			while (cursor.moveToNext()) {
				String orgLabel = cursor.getString(cursor
						.getColumnIndex(IxtaTroOfflineDB.ORG_LABEL));
				String orgId = cursor.getString(cursor
						.getColumnIndex(IxtaTroOfflineDB.ORG_ID));
				cursor.close();
				return new OrganizationModel(orgId, orgName, orgLabel);
			}
			cursor.close();
		} catch (Exception e) {
			Helper.printStackTrace(e);
		}
		return null;
	}

	/**
	 * These method 4 scans the whole database for racking number
	 * 
	 * @param barcode
	 * @return
	 */
	public static ArrayList<EZTPackage> getEZTPackegeFor4(String barcode) {
		// The list is created before the query, so an exception returns the rows collected up to
		// that point, and no match returns an empty list rather than null.
		ArrayList<EZTPackage> eztPackegeList = null;
		try {
			eztPackegeList = new ArrayList<EZTPackage>();

			Cursor cursor = getDB(mCtx)
					.query(IxtaTroOfflineDB.EZT_PACKAGE_TABLE,
							null,
							IxtaTroOfflineDB.ORG_NAME
									+ "=?",
							new String[] { Splash.getUserSettings().getString(
											"select_org", "")
											.replace(".", "") },
							null, null, PACKAGE_NO + " COLLATE NOCASE");

			while (cursor.moveToNext()) {
				String fetchedPackageNo = cursor.getString(cursor
						.getColumnIndex(IxtaTroOfflineDB.PACKAGE_NO));

				// Collects every active package in the selected organization whose number ends
				// with the barcode, ignoring case, unlike checkBarcodeInDBFor4, which stops at the
				// first match.
				if (fetchedPackageNo.toLowerCase().endsWith(
						barcode.toLowerCase())) {
					int isLoggedOut = cursor.getInt(cursor
							.getColumnIndex(IxtaTroOfflineDB.IS_LOGGED_OUT));

					// If the package is not already resolved
					if (isLoggedOut != 1) {
						EZTPackage eztPackage = new EZTPackage();
						eztPackage.setPackageID(cursor.getInt(cursor
								.getColumnIndex(IxtaTroOfflineDB.STORE_ID)));
						eztPackage.setPackageNo(cursor.getString(cursor
								.getColumnIndex(IxtaTroOfflineDB.PACKAGE_NO)));
						eztPackage.setOrgId(cursor.getString(cursor
								.getColumnIndex(IxtaTroOfflineDB.ORG_ID)));
						eztPackage.setOrgName(cursor.getString(cursor
								.getColumnIndex(IxtaTroOfflineDB.ORG_NAME)));
						eztPackage.setTimestamp(System.currentTimeMillis());
						eztPackegeList.add(eztPackage);
					}
				}
			}
			cursor.close();
		} catch (Exception e) {
			Helper.printStackTrace(e);
		}
		return eztPackegeList;
	}

	/**
	 * Filters by the current user instead of the selected organization, and its suffix test is
	 * case-sensitive; it returns the organization name of the first active match or null.
	 */
	public static String getOrgNameUsingBarcode(String barCode) {
		try {
			Cursor cursor = getDB(mCtx).query(
					IxtaTroOfflineDB.EZT_PACKAGE_TABLE,
					null,
					IxtaTroOfflineDB.USER + "=?",
					new String[] { Splash.getUserSettings().getString("UserName", "") },
					null, null,
					null);
			while (cursor.moveToNext()) {
				String fetchedPackageNo = cursor.getString(cursor
						.getColumnIndex(IxtaTroOfflineDB.PACKAGE_NO));
				if (fetchedPackageNo.endsWith(barCode)) {
					int isLoggedOut = cursor.getInt(cursor
							.getColumnIndex(IxtaTroOfflineDB.IS_LOGGED_OUT));

					// If the package is not already resolved
					if (isLoggedOut != 1) {
						String orgName = cursor.getString(cursor
								.getColumnIndex(IxtaTroOfflineDB.ORG_NAME));
						cursor.close();
						return orgName;
					}
				}
			}
			cursor.close();
		} catch (Exception e) {
			Helper.printStackTrace(e);
		}
		return null;
	}

	/**
	 * Checks whether failed or delivered packages of the current user are
	 * still waiting to be synced with the server.
	 * 
	 * @return
	 */
	public static boolean checkSyncStatus() {
		// Returns true as soon as the failed table has a row for the current user; the delivered
		// table is queried only when the failed one is empty.
		try {
			Cursor cursor = getDB(mCtx).query(
					IxtaTroOfflineDB.EZT_FAILED_PACKAGE_TABLE,
					null,
					IxtaTroOfflineDB.USER + "=?",
					new String[] { Splash.getUserSettings().getString("UserName", "") },
					null, null,
					null);

			int count = cursor.getCount();
			if (count > 0) {
				cursor.close();
				return true;
			} else {
				cursor.close();
			}
			cursor = getDB(mCtx).query(
					IxtaTroOfflineDB.EZT_DELIVERY_PACKAGE_TABLE,
					null,
					IxtaTroOfflineDB.USER + "=?",
					new String[] { Splash.getUserSettings().getString("UserName", "") },
					null, null,
					null);
			count = cursor.getCount();
			cursor.close();

			if (count > 0) {
				return true;
			}
		} catch (Exception e) {
			Helper.printStackTrace(e);
		}
		return false;
	}

	/**
	 * Checks if offline data is available to load into the package container
	 * 
	 * @return
	 */
	public static boolean needPackageStatus() {
		// Returns false when the current user already has package rows; it returns true when there
		// are none, and also when the query throws.
		try {
			Cursor cursor = getDB(mCtx).query(
					IxtaTroOfflineDB.EZT_PACKAGE_TABLE,
					null,
					IxtaTroOfflineDB.USER + "=?",
					new String[] { Splash.getUserSettings().getString("UserName", "") },
					null, null,
					null);

			int count = cursor.getCount();
			if (count > 0) {
				cursor.close();
				return false;
			} else {
				cursor.close();
			}
		} catch (Exception e) {
			Helper.printStackTrace(e);
		}
		return true;
	}

	/**
	 * To get a list of organizations assigned to the requested user name.
	 * 
	 * @param username
	 */
	public static ArrayList<OrganizationModel> getAssignedOrgList(
			String username) {
		// Returns an empty list, never null, when the user has no organizations or the query
		// fails.
		ArrayList<OrganizationModel> organizationList = new ArrayList<OrganizationModel>();
		try {
			Cursor cursor = getDB(mCtx).query(
					EZT_ASSIGNED_ORGANIZATION_TABLE,
					null,
					IxtaTroOfflineDB.USER + "=?",
					new String[] { String.valueOf(username) },
					null, null,
					null);

			while (cursor.moveToNext()) {
				OrganizationModel organization = new OrganizationModel();
				organization.setId(cursor.getString(cursor
						.getColumnIndex(IxtaTroOfflineDB.ORG_ID)));
				// The org_name column is stored in the model as its sub-domain name.
				organization.setSubDomainName(cursor.getString(cursor
						.getColumnIndex(IxtaTroOfflineDB.ORG_NAME)));
				organization.setOrgLabel(cursor.getString(cursor
						.getColumnIndex(IxtaTroOfflineDB.ORG_LABEL)));

				organizationList.add(organization);
			}
			cursor.close();
		} catch (Exception e) {
			Helper.printStackTrace(e);
		}
		return organizationList;
	}

	/**
	 * To remove all the organization which are assigned to the current user.
	 */
	public static void deleteAllOrganizations() {
		// Scoped to the current user from settings; the deleted row count is only logged.
		int count = getDB(mCtx).delete(
				EZT_ASSIGNED_ORGANIZATION_TABLE,
				IxtaTroOfflineDB.USER + "=?",
				new String[] { Splash.getUserSettings().getString("UserName", "") });
		Helper.printLogD("Deleted " + count + "rows from "
				+ EZT_ASSIGNED_ORGANIZATION_TABLE);
	}

	/**
	 * To perform deletion of data for a specific data for the requested user
	 * from the requested user table . For delivered package after sync with
	 * server.
	 * 
	 * @param packageId
	 */
	public static void deleteDelieverdDataAfterSync(String packageId) {
		// Deletes every delivered row of the current user with this package number, so a package
		// delivered twice is removed in one call.
		int count = getDB(mCtx).delete(
				EZT_DELIVERY_PACKAGE_TABLE,
				IxtaTroOfflineDB.PACKAGE_NO + "=? and "
						+ IxtaTroOfflineDB.USER + "=?",
				new String[] { String.valueOf(packageId),
						Splash.getUserSettings().getString("UserName", "") });
		Helper.printLogD("Deleted " + count + "rows from "
				+ EZT_DELIVERY_PACKAGE_TABLE);
	}

	/**
	 * To perform deletion of data for a specific data for the requested user
	 * from the requested user table . For failed package after sync with
	 * server.
	 * 
	 * @param packageId
	 */
	public static void deleteFailedDataAfterSync(String packageId) {
		// The argument is matched against failed_barcode_image, the value
		// getDeliveredOrFailedPackages returns as packageNo for failed rows.
		int count = getDB(mCtx).delete(
				EZT_FAILED_PACKAGE_TABLE,
				IxtaTroOfflineDB.FAILED_BARCODE_IMAGE + "=? and "
						+ IxtaTroOfflineDB.USER + "=?",
				new String[] { String.valueOf(packageId),
						Splash.getUserSettings().getString("UserName", "") });
		Helper.printLogD("Deleted " + count + "rows from "
				+ EZT_FAILED_PACKAGE_TABLE);
	}

	/**
	 * To perform deletion of a package of the requested user and
	 * organization from the package table after sync with server.
	 * 
	 * @param packageId
	 * @param orgId
	 */
	public static void deletePackageAfterSync(String packageId, String orgId) {
		// Matches the (store_id, org_id) primary key plus the current user, so at most one row is
		// removed.
		int count = getDB(mCtx).delete(
				EZT_PACKAGE_TABLE,
				IxtaTroOfflineDB.STORE_ID + "=? and "
						+ IxtaTroOfflineDB.USER + "=? and "
						+ IxtaTroOfflineDB.ORG_ID + "=?",
				new String[] { String.valueOf(packageId),
						Splash.getUserSettings().getString("UserName", ""),
						String.valueOf(orgId) });

		Helper.printLogD("Deleted " + count + "rows from " + EZT_PACKAGE_TABLE);
	}

	/**
	 * To get a list of delivered or failed packages for the current user.
	 * 
	 * @param getFailed
	 */
	public static List getDeliveredOrFailedPackages(boolean getFailed) {
		// The flag chooses the table; failed rows fill both packageNo and failedPackageNo, and
		// delivered rows fill only packageNo.
		List deliveredPackegeList = new ArrayList();
		try {
			String tableName = IxtaTroOfflineDB.EZT_DELIVERY_PACKAGE_TABLE;
			if (getFailed)
				tableName = IxtaTroOfflineDB.EZT_FAILED_PACKAGE_TABLE;
			Cursor cursor = getDB(mCtx).query(
					tableName,
					null,
					IxtaTroOfflineDB.USER + "=?",
					new String[] { Splash.getUserSettings().getString("UserName", "") },
					null, null,
					null);

			int count = cursor.getCount();

			if (count > 0) {
				cursor.moveToFirst();
				// Walks exactly getCount() rows, advancing the cursor at the end of each pass
				// after moveToFirst.
				for (int i = 0; i < count; i++) {
					EZTDeliveredPackage eztDeliveredPackage = new EZTDeliveredPackage();
					eztDeliveredPackage.setNotes(cursor.getString(cursor
							.getColumnIndex(IxtaTroOfflineDB.NOTES)));

					if (getFailed) {
						eztDeliveredPackage
								.setPackageNo(cursor
										.getString(cursor
												.getColumnIndex(IxtaTroOfflineDB.FAILED_BARCODE_IMAGE)));
						eztDeliveredPackage
								.setFailedPackageNo(cursor
										.getString(cursor
												.getColumnIndex(IxtaTroOfflineDB.PACKAGE_NO)));
					} else {
						eztDeliveredPackage
								.setPackageNo(cursor.getString(cursor
										.getColumnIndex(IxtaTroOfflineDB.PACKAGE_NO)));
					}

					eztDeliveredPackage
							.setSignature(cursor.getString(cursor
									.getColumnIndex(IxtaTroOfflineDB.SIGNATURE)));

					eztDeliveredPackage
							.setOrgName(cursor.getString(cursor
									.getColumnIndex(IxtaTroOfflineDB.ORG_NAME)));

					// The timestamp column is VARCHAR; a null or non-numeric value makes
					// Long.parseLong throw, and the catch below then returns only the rows built
					// before it.
					eztDeliveredPackage
							.setTimestamp(Long.parseLong(cursor.getString(cursor
									.getColumnIndex(IxtaTroOfflineDB.TIMESTAMP))));

					deliveredPackegeList.add(eztDeliveredPackage);

					cursor.moveToNext();
				}
			}
			cursor.close();
		} catch (Exception e) {
			Helper.printStackTrace(e);
		}
		return deliveredPackegeList;
	}

	/**
	 * Backup method to move data to hard disk to a specific directory
	 * 
	 * @param mContext
	 */
	public static void getDBBackup(Context mContext) {
		try {
			// The backup goes to a directory private to the app, created by getDir if it is
			// missing.
			File sd = mContext.getDir("EZT DataBase", Context.MODE_PRIVATE);
			File data = Environment.getDataDirectory();
			if (sd.canWrite()) {
				// Built from the data directory plus the package name; it points at the same file
				// SQLiteOpenHelper created under the name "ezt".
				String currentDBPath = data + "/data/"
						+ mContext.getPackageName() + "/databases/" + DATABASE_NAME;
				// Each backup gets a new name, for example "ezt123.db" when the clock reads 123,
				// so earlier backups are kept.
				String backupDBPath = DATABASE_NAME + System.currentTimeMillis()
						+ ".db";
				File currentDB = new File(currentDBPath);
				File backupDB = new File(sd, backupDBPath);

				// When the database file does not exist yet, nothing is copied and no error is
				// reported.
				if (currentDB.exists()) {
					FileChannel src = new FileInputStream(currentDB).getChannel();
					FileChannel dst = new FileOutputStream(backupDB).getChannel();
					dst.transferFrom(src, 0, src.size());
					src.close();
					dst.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Gets the album directory to create
	 * 
	 * @param albumName
	 * @return
	 */
	public static File getAlbumStorageDir(String albumName) {
		File file = new File(Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_DCIM), albumName);
		// mkdirs also returns false when the directory already exists, so the message is logged on
		// every later call; the File is returned either way.
		if (!file.mkdirs()) {
			Helper.printLogE("Directory not created");
		}
		return file;
	}

	/**
	 * To get all the package added for the assigned organization, in chunks
	 * of 500
	 * @return
	 */
	public static ArrayList<ArrayList<EZTPackage>> getAllPackageByOrg() {
		// Only active packages of the current user in the selected organization are collected,
		// sorted by package number ignoring case.
		try {
			ArrayList<EZTPackage> eztPackegeList = new ArrayList<EZTPackage>();
			allPackages = new ArrayList<ArrayList<EZTPackage>>();
			Cursor cursor = getDB(mCtx).query(
					IxtaTroOfflineDB.EZT_PACKAGE_TABLE,
					null,
					IxtaTroOfflineDB.USER
							+ "=? and "
							+ IxtaTroOfflineDB.ORG_NAME
							+ "=?",
					new String[] {
							Splash.getUserSettings().getString("UserName",
									""),
							Splash.getUserSettings().getString(
									"select_org", "")
									.replace(".", "") }, null, null,
					IxtaTroOfflineDB.PACKAGE_NO + " COLLATE NOCASE");

			int count = cursor.getCount();

			if (count > 0) {
				while (cursor.moveToNext()) {
					int isLoggedOut = cursor.getInt(cursor
							.getColumnIndex(IxtaTroOfflineDB.IS_LOGGED_OUT));

					// If the package is not already resolved
					if (isLoggedOut != 1) {
						EZTPackage eztPackage = new EZTPackage();
						eztPackage.setPackageID(cursor.getInt(cursor
								.getColumnIndex(IxtaTroOfflineDB.STORE_ID)));
						eztPackage.setOrgId(cursor.getString(cursor
								.getColumnIndex(IxtaTroOfflineDB.ORG_ID)));
						eztPackage.setPackageNo(cursor.getString(cursor
								.getColumnIndex(IxtaTroOfflineDB.PACKAGE_NO)));
						eztPackage.setOrgName(cursor.getString(cursor
								.getColumnIndex(IxtaTroOfflineDB.ORG_NAME)));
						eztPackage.setTimestamp(System.currentTimeMillis());
						eztPackegeList.add(eztPackage);
						// Splits the result into chunks of 500: for example 1201 active rows give
						// lists of 500, 500 and 201.
						if (eztPackegeList.size() == 500) {
							allPackages.add(eztPackegeList);
							eztPackegeList = new ArrayList<EZTPackage>();
						}
					}
				}
				// Adds the last, shorter chunk; with no active rows allPackages stays an empty
				// outer list.
				if (!eztPackegeList.isEmpty()) {
					allPackages.add(eztPackegeList);
				}
			}
			cursor.close();
		} catch (Exception e) {
			Helper.printStackTrace(e);
		}
		return allPackages;
	}

	/**
	 * Creates and upgrades the schema, and is also the only code that assigns the static mDb.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		/**
		 * Constructor :Takes the context to allow the database to be
		 * opened/created
		 *
		 * @param context
		 *            the Context within which to work
		 */
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DB_VERSION);
			// Sets the shared mCtx as well, so creating a helper in getDB also supplies the
			// context the static helpers use.
			mCtx = context;
		}

		/**
		 * Each table is dropped before it is created, which lets onUpgrade call this method to
		 * rebuild the schema.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			// User login details like user name and its associated hash pwd and
			// response.
			db.execSQL("DROP TABLE IF EXISTS '" + EZT_USER_TABLE + "';");
			db.execSQL("CREATE TABLE '"
					+ EZT_USER_TABLE
					+ "' ('"
					+ USER
					+ "' VARCHAR PRIMARY KEY NOT NULL , '"
					+ USER_PWD_HASH
					+ "' VARCHAR NOT NULL, '"
					+ USER_LOGIN_RESPONSE
					+ "' VARCHAR NOT NULL);");

			// User list of package numbers are saved. Resolved packages have
			// "is_logged_out" = 1 and they are no longer considered for
			// barcode scan purpose.
			db.execSQL("DROP TABLE IF EXISTS '" + EZT_PACKAGE_TABLE + "';");
			// The composite primary key lets the same store_id exist once per organization;
			// package_no has no constraint and may repeat or be null.
			db.execSQL("CREATE TABLE '"
					+ EZT_PACKAGE_TABLE
					+ "' ('"
					+ STORE_ID
					+ "' INTEGER  NOT NULL ,'"
					+ ORG_ID
					+ "' VARCHAR  NOT NULL , '"
					+ USER
					+ "' VARCHAR NOT NULL , '"
					+ PACKAGE_NO
					+ "' VARCHAR, '"
					+ IS_LOGGED_OUT
					+ "' INTEGER, '"
					+ ORG_NAME
					+ "' VARCHAR, '"
					+ ORG_LABEL + "' VARCHAR, " + "PRIMARY KEY('" + STORE_ID
					+ "', '" + ORG_ID + "')" + " );");

			// Delivered packages of the user which are kept until they are
			// synced with the server.
			db.execSQL("DROP TABLE IF EXISTS '"
					+ EZT_DELIVERY_PACKAGE_TABLE
					+ "';");
			db.execSQL("CREATE TABLE '"
					+ EZT_DELIVERY_PACKAGE_TABLE
					+ "' ('"
					+ USER
					+ "' VARCHAR NOT NULL , '"
					+ PACKAGE_NO
					+ "' VARCHAR, '"
					+ NOTES
					+ "' VARCHAR, '"
					+ SIGNATURE
					+ "' VARCHAR, '"
					+ TIMESTAMP
					+ "' VARCHAR, '" + ORG_NAME + "' VARCHAR );");

			// Failed packages of the user which are kept until they are
			// synced with the server.
			db.execSQL("DROP TABLE IF EXISTS '"
					+ EZT_FAILED_PACKAGE_TABLE
					+ "';");
			db.execSQL("CREATE TABLE '"
					+ EZT_FAILED_PACKAGE_TABLE
					+ "' ('"
					+ USER
					+ "' VARCHAR NOT NULL , '"
					+ PACKAGE_NO
					+ "' VARCHAR, '"
					+ FAILED_BARCODE_IMAGE
					+ "' VARCHAR, '"
					+ NOTES
					+ "' VARCHAR, '"
					+ SIGNATURE
					+ "' VARCHAR, '"
					+ TIMESTAMP
					+ "' VARCHAR,'" + ORG_NAME + "' VARCHAR);");

			// To store the organizations assigned to the user.
			db.execSQL("DROP TABLE IF EXISTS '"
					+ EZT_ASSIGNED_ORGANIZATION_TABLE + "';");
			// org_id alone is the primary key, so one organization can be stored for only one user
			// at a time.
			db.execSQL("CREATE TABLE '" + EZT_ASSIGNED_ORGANIZATION_TABLE
					+ "' ('" + ORG_ID + "' VARCHAR PRIMARY KEY NOT NULL , '"
					+ USER + "' VARCHAR NOT NULL, '" + ORG_NAME
					+ "' VARCHAR, '" + ORG_LABEL + "' VARCHAR);");
		}

		/**
		 * Copies the delivered and failed tables into temporary tables, rebuilds every table, and
		 * then copies those rows back; users, packages and assigned organizations are discarded.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Delivered and failed packages that still wait for the sync are
			// kept.
			String[] kept = { EZT_DELIVERY_PACKAGE_TABLE, EZT_FAILED_PACKAGE_TABLE };
			for (String table : kept)
				db.execSQL("CREATE TEMP TABLE 'kept_" + table + "' AS SELECT * FROM '" + table + "';");
			onCreate(db);
			for (String table : kept) {
				// INSERT with SELECT * relies on the column order of the rebuilt tables matching
				// the saved copies, so changing these two tables in onCreate requires changing
				// this step too.
				db.execSQL("INSERT INTO '" + table + "' SELECT * FROM 'kept_" + table + "';");
				db.execSQL("DROP TABLE 'kept_" + table + "';");
			}
		}

		/**
		 * Opens the writable database only when mDb is null and returns the helper so calls can be
		 * chained.
		 */
		public DatabaseHelper open() throws SQLException {
			if (mDb == null) {
				mDb = getWritableDatabase();
			}
			return this;
		}

		/**
		 * Left empty, so closing through IxtaTroOfflineDB.close never closes the shared
		 * connection.
		 */
		@Override
		public void close() {

		}
	}

}
