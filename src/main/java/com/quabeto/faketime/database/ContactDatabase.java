/*
 * Stores contacts as JSON rows in an SQLite contact table and keeps app settings in default shared
 * preferences. onCreate also creates a call log table. An instance can only be built from the main
 * activity or application; any other context throws. Asset contacts are written by
 * insertDefaultContacts, checked by isAssetSeeded and given their bundled media again by
 * resetAssetContacts. saveContact clears the active flag on every other row when it saves an
 * active contact. getVideoDir caches one external storage folder for media files, and
 * deleteUnusedFiles prunes that folder against the paths that saved contacts reference.
 */
package com.quabeto.faketime.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.quabeto.faketime.MainActivity;
import com.quabeto.faketime.MainApplication;
import com.quabeto.faketime.R;
import com.quabeto.faketime.contact.Contact;
import com.quabeto.faketime.contact.Photo;
import com.quabeto.faketime.contact.Video;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class ContactDatabase extends ContextSQLiteHelper {

	public static int getPhotoResource(Context context, Photo photo) {
		return photo.resolveRaw(context);
	}

	/**
	 * Each constant's name doubles as its table name through toString in every query.
	 */
	static enum Table {
		contact, calllog
	}

	/**
	 * Static cache that all instances share; getVideoDir fills it.
	 */
	static String videoDir;

	final int maxRecords = 30;

	/**
	 * Name and version come from string resources, so the version string must parse as an int or
	 * NumberFormatException is thrown; checkCaller runs only after the helper is built.
	 */
	public ContactDatabase(Context context) {
		super(context, context.getString(R.string.app_db_name),
				Integer.parseInt(context.getString(R.string.app_db_version)));
		checkCaller(context);
	}

	public static final String getVideoDir(Context context) {
		// The path is computed once per process, so the release and package name seen on the first
		// call decide it for every later call.
		if (videoDir == null) {
			try {
				// The release is matched by substring, so any release text containing 4.4 takes
				// the app-specific folder.
				if (("" + Build.VERSION.RELEASE).toLowerCase()
						.contains("4.4")) {
					videoDir = Environment.getExternalStorageDirectory()
							+ File.separator + "/Android/data/"
							+ context.getPackageName() + File.separator
							+ ".videocall";
				} else {
					videoDir = Environment.getExternalStorageDirectory()
							+ File.separator + ".videocall";
				}

				File f = new File(videoDir);
				if (!f.exists()) {
					f.mkdirs();
				}
			} catch (Exception e) {
				Log.e("FAKETIME", "write dirs failed", e);
			}
		}

		return videoDir;
	}

	public static void setPlayTime(Context context, int milis) {
		// Clamps to 0..1800000 ms (30 minutes) before storing; e.g. -5 stores 0 and 2000000 stores
		// 1800000.
		if (milis < 0) {
			milis = 0;
		} else if (milis > 1800000) {
			milis = 1800000;
		}
		// commit writes synchronously, so the caller blocks until the value is stored.
		PreferenceManager
				.getDefaultSharedPreferences(context).edit()
				.putInt("pref_time", milis).commit();
	}

	public static void setLastUpdateCheck(Context context, long time) {
		PreferenceManager
				.getDefaultSharedPreferences(context)
				.edit()
				.putLong("pref_checkupdate_period", time).commit();
	}

	public static void setWalkEnabled(Context context, boolean enable) {
		PreferenceManager
				.getDefaultSharedPreferences(context)
				.edit()
				.putBoolean("pref_walk", enable).commit();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// uid is the text primary key; contact holds the JSON from Contact.toJson, and active is 1
		// or 0 as written by saveContact.
		String createContactTable = "create table if not exists "
				+ Table.contact.toString()
				+ "(uid TEXT PRIMARY KEY NOT NULL, "
				+ "contact TEXT, source TEXT, active INTEGER, created_date DATETIME, updated_date DATETIME)";

		String createCallLogTable = "create table if not exists "
				+ Table.calllog.toString()
				+ "(id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, cid INTEGER, cname TEXT, "
				+ "cnumber TEXT, type TEXT, created_date DATETIME)";

		// A failed statement is logged with both SQL strings and swallowed, so onCreate returns
		// normally even if a table was not made.
		try {
			db.execSQL(createContactTable);
			db.execSQL(createCallLogTable);

			Log.d("DatabaseHelper", "create table success");

		} catch (Exception ex) {
			Log.e("DatabaseHelper", "create db using " + createContactTable
					+ "\n and " + createCallLogTable, ex);
		}

	}

	public enum ContactSource {
		drm, asset, user
	}

	public enum CallKind {
		voice, video
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Replaces the contact's photo and video lists with one bundled drawable and one raw video
	 * picked by which; only 1 to 4 are accepted, and any other value throws
	 * IllegalArgumentException.
	 */
	private void setAssetMedia(Contact generatedContact, int which) {
		switch (which) {
		case 1:
			Photo photo = new Photo();

			photo.setUid("1");
			photo.setRaw(R.drawable.contact_1);
			generatedContact.clearPhotos();
			generatedContact.addPhoto(photo);

			Video video = new Video();
			video.setUid("12");
			video.setRaw(R.raw.vid_1_2);

			generatedContact.clearVideos();
			generatedContact.addVideo(video);

			break;
		case 2:
			photo = new Photo();
			photo.setUid("2");
			photo.setRaw(R.drawable.contact_2);
			generatedContact.clearPhotos();
			generatedContact.addPhoto(photo);

			video = new Video();
			video.setUid("2");
			video.setRaw(R.raw.vid_2_minah);
			generatedContact.clearVideos();
			generatedContact.addVideo(video);

			break;
		case 3:
			photo = new Photo();
			photo.setUid("3");
			photo.setRaw(R.drawable.contact_3);
			generatedContact.clearPhotos();
			generatedContact.addPhoto(photo);

			video = new Video();
			video.setUid("3");
			video.setRaw(R.raw.vid_3_horror);
			generatedContact.clearVideos();
			generatedContact.addVideo(video);
			break;
		case 4:
			photo = new Photo();
			photo.setUid("4");
			photo.setRaw(R.drawable.contact_3);
			generatedContact.clearPhotos();
			generatedContact.addPhoto(photo);

			video = new Video();
			video.setUid("4");
			video.setRaw(R.raw.vid_4_maki);
			generatedContact.clearVideos();
			generatedContact.addVideo(video);
			break;
		default:
			throw new IllegalArgumentException("not support asset " + which);
		}
	}

	/**
	 * The source filter is bound as a parameter, but orderBy is appended verbatim, so callers pass
	 * the whole clause including "order by", or null for none. A query or parse failure is logged,
	 * and the rows read so far are returned. With no filter and no active row, the first contact
	 * is flagged active in the returned list only; nothing is written back.
	 */
	public List<Contact> queryContacts(ContactSource source, String orderBy) {
		Cursor cursor = null;
		List<Contact> list = new ArrayList<Contact>();
		SQLiteDatabase db = getReadableDatabase();
		String query = "select * from " + Table.contact.toString();
		query += source != null ? " where source=? " : "";
		try {
			cursor = db.rawQuery(query + (orderBy != null ? orderBy : ""),
					source != null ? new String[] { source.toString() } : null);
			while (cursor.moveToNext()) {
				Contact contact = new Contact(cursor);
				list.add(contact);
			}
		} catch (Exception ex) {
			Log.e("FAKETIME:DB", "get all contact: cursor=" + cursor
					+ " order=" + orderBy, ex);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		boolean hasActive = false;
		for (Contact c : list) {
			if (c.isActive()) {
				hasActive = true;
				break;
			}
		}

		if (!hasActive && list.size() > 0 && source == null) {
			Contact contact = list.get(0);
			contact.setActive(true);
		}

		return list;
	}

	public List<Contact> queryContactsOrdered(String orderBy) {
		return queryContacts(null, orderBy);
	}

	/**
	 * Upserts by uid: a lookup chooses between insert, which stamps both dates, and update, which
	 * keeps created_date and stamps updated_date. Returns the new row id from insert (-1 on
	 * failure) or the count of rows updated. source must not be null. Synchronized, so two saves
	 * on the same instance cannot both see a uid as missing.
	 */
	public synchronized long saveContact(Contact contact, ContactSource source) {
		long result = -1;
		SQLiteDatabase db = getWritableDatabase();
		String query = "select * "
				+ " from " + Table.contact.toString() + " where uid=?";
		boolean exists = false;
		Cursor cursor = db.rawQuery(query, new String[] { contact.getUid() });
		ContentValues values = new ContentValues();
		while (cursor.moveToNext()) {
			exists = true;
		}
		cursor.close();
		values.put("uid", contact.getUid());
		values.put("contact", contact.toJson().toString());
		values.put("source", source.toString());
		values.put("active", contact.isActive() ? 1 : 0);

		long time = System.currentTimeMillis();
		if (!exists) {
			values.put("created_date", time);
			values.put("updated_date", time);
			result = db.insert(Table.contact.toString(), null, values);
			Log.i("FAKETIME:DB", "insert " + result);
		} else {
			values.put("updated_date", time);
			result = db.update(Table.contact.toString(), values, "uid=?",
					new String[] { contact.getUid() });
			Log.i("FAKETIME:DB", "update " + result);
		}
		Log.i("FAKETIME:DB", contact.toJson().toString());

		// Only an active save touches other rows: it sets active to 0 on every row with a
		// different uid. An inactive save leaves the other rows as they are.
		values.clear();
		values.put("active", 0);
		if (contact.isActive()) {
			int updated = db.update(Table.contact.toString(), values,
					"uid!=?", new String[] { contact.getUid() });

			Log.i("FAKETIME:DB", updated + " row updated to inactive");
		}

		return result;
	}

	/**
	 * Returns the number of rows deleted, 0 when the uid is absent; media files are left for
	 * deleteUnusedFiles to remove.
	 */
	public int deleteContact(Contact contact) {
		int result = -1;
		SQLiteDatabase db = getWritableDatabase();
		result = db.delete(Table.contact.toString(), "uid=?",
				new String[] { contact.getUid() });
		return result;
	}

	/**
	 * Uses the context stored by the base helper rather than a parameter.
	 */
	public void setLearnSwitch(boolean learn) {
		PreferenceManager
				.getDefaultSharedPreferences(context)
				.edit()
				.putBoolean("pref_is_learn_switch_apptheme", learn).commit();
	}

	/**
	 * Returns 5 when no value has been saved.
	 */
	public static int getPlayTime(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt(
				"pref_time", 5);
	}

	public static boolean isWalkEnabled(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean("pref_walk", false);
	}

	public static long getLastUpdateCheck(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getLong(
				"pref_checkupdate_period", 0);
	}

	/**
	 * group by source yields at most one row, so count stays 0 when there are no asset rows. The
	 * result is true only for exactly 4 asset rows; e.g. 3 or 5 give false. Errors are logged, and
	 * the method still falls through to the count test.
	 */
	public boolean isAssetSeeded() {
		Cursor cursor = null;
		String query = "";
		int count = 0;
		try {
			query = "select count(uid) as count "
					+ " from " + Table.contact.toString()
					+ " where source=? " + " group by source";
			SQLiteDatabase db = getReadableDatabase();
			cursor = db.rawQuery(query,
					new String[] { ContactSource.asset.toString() });
			while (cursor.moveToNext()) {
				count = cursor.getInt(cursor.getColumnIndex("count"));
			}
		} catch (Exception ex) {
			Log.e("FAKETIME:DB", "count asset error using " + query, ex);

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		if (count != 4) {
			return false;
		}
		return true;
	}

	/**
	 * A negative stored value is reset to 0, and the absolute value of count is added, so the
	 * total never drops; e.g. stored 3 and count -2 give 5.
	 */
	public static int addAdsCount(Context context, int count) {
		int adscount = getAdsCount(context);
		if (adscount < 0) {
			adscount = 0;
		}
		adscount += Math.abs(count);
		PreferenceManager
				.getDefaultSharedPreferences(context)
				.edit()
				.putInt("pref_ads_count", adscount)
				.commit();

		return adscount;
	}

	public static int getAdsCount(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt(
				"pref_ads_count", 0);
	}

	/**
	 * If several rows are flagged active, the last one read wins. With none, it falls back to the
	 * first contact of the unfiltered query, flagged active in memory only; that fallback throws
	 * IndexOutOfBoundsException when the table is empty.
	 */
	public Contact getActiveContact() {
		Cursor cursor = null;
		SQLiteDatabase db = getReadableDatabase();
		Contact contact = null;

		try {
			cursor = db.rawQuery("select * from " + Table.contact.toString()
					+ " where active=?", new String[] { "1" });
			while (cursor.moveToNext()) {
				contact = new Contact(cursor);
			}

		} catch (Exception ex) {
			Log.e("FAKETIME:DB", "get active contact", ex);

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		if (contact == null) {
			contact = queryContactsOrdered(null).get(0);
		}

		return contact;
	}

	/**
	 * Throws IllegalAccessError unless the context is the main activity or the main application;
	 * the constructor and both asset-seeding methods call it.
	 */
	void checkCaller(Context context) {
		if (!(context instanceof MainActivity)
				& !(context instanceof MainApplication)) {
			Log.e("DatabaseHelper", "Not call from Main " + context.toString());
			throw new IllegalAccessError("");
		}
	}

	/**
	 * Collects every photo, thumbnail and video path that saved contacts reference, on the calling
	 * thread. A background thread then deletes each regular file in the video folder whose
	 * absolute path is not in that set, and subfolders are kept. Paths match only as exact
	 * strings, so stored paths must have the same absolute form that File.getAbsolutePath gives.
	 * The method returns before deletion finishes.
	 */
	public void deleteUnusedFiles() {
		// delete unused files
		final HashSet<String> usedPaths = new HashSet<String>();

		for (Contact contact : queryContactsOrdered(null)) {

			for (Photo photo : contact.getPhotos()) {
				String path = photo.getFilePath();
				if (path != null) {
					usedPaths.add(path);
				}
				path = photo.getFileThumbPath();
				if (path != null) {
					usedPaths.add(path);
				}
			}

			for (Video video : contact.getVideos()) {
				String videoPath = video.getFilePath();
				if (videoPath != null) {
					usedPaths.add(videoPath);
				}

				Photo photo = video.getPhoto();
				if (photo != null) {
					String path = photo.getFilePath();
					if (path != null) {
						usedPaths.add(path);
					}
					path = photo.getFileThumbPath();
					if (path != null) {
						usedPaths.add(path);
					}

				}
			}

		}

		// The set is complete before the thread starts and is only read after that.
		new Thread() {
			@Override
			public void run() {
				File folder = new File(getVideoDir(context));
				if (folder.exists()) {
					File[] files = folder.listFiles();
					// listFiles returns null on an I/O error or when the path is not a directory.
					if (files != null) {
						for (File file : files) {
							if (!usedPaths.contains(file.getAbsolutePath())) {
								if (file.isFile()) {
									file.delete();
									Log.d("FAKETIME:DB",
											"deleted " + file.getAbsolutePath());
								}
							}
						}
					}
				}
			}
		}.start();
	}

	/**
	 * Gives each stored asset contact its bundled media again and saves it, keeping its name,
	 * number and active flag.
	 */
	public void resetAssetContacts(Context context) {

		checkCaller(context);

		for (Contact generatedContact : queryContacts(ContactSource.asset,
				null)) {

			// Asset uids must parse as 1 to 4, or parseInt or setAssetMedia throws.
			setAssetMedia(generatedContact,
					Integer.parseInt(generatedContact.getUid()));
			saveContact(generatedContact, ContactSource.asset);
		}

	}

	/**
	 * Writes the four bundled contacts with uids 1 to 4, the first one active. Saving uid 1 as
	 * active clears the flag on any other stored rows. saveContact updates rows that already
	 * exist, so running this again overwrites them rather than adding duplicates.
	 */
	public void insertDefaultContacts(Context context) {

		checkCaller(context);
		Contact generatedContact = new Contact();

		generatedContact.setUid("1");
		generatedContact.setSource(ContactSource.asset);
		generatedContact.setActive(true);
		generatedContact.setName("Mririan");
		generatedContact.setNumber("+0-000-0000-01");
		setAssetMedia(generatedContact, 1);
		saveContact(generatedContact, ContactSource.asset);

		generatedContact = new Contact();
		generatedContact.setUid("2");
		generatedContact.setSource(ContactSource.asset);
		generatedContact.setActive(false);
		generatedContact.setName("Minah");
		generatedContact.setNumber("");
		setAssetMedia(generatedContact, 2);
		saveContact(generatedContact, ContactSource.asset);

		generatedContact = new Contact();
		generatedContact.setUid("3");
		generatedContact.setSource(ContactSource.asset);
		generatedContact.setActive(false);
		generatedContact.setName("Unknown");
		generatedContact.setNumber("6969696969");
		setAssetMedia(generatedContact, 3);
		saveContact(generatedContact, ContactSource.asset);

		generatedContact = new Contact();
		generatedContact.setUid("4");
		generatedContact.setSource(ContactSource.asset);
		generatedContact.setActive(false);
		generatedContact.setName("Maki");
		generatedContact.setNumber("");
		setAssetMedia(generatedContact, 4);
		saveContact(generatedContact, ContactSource.asset);

		Log.d("FAKETIME:DB",
				"inserted asset contact= "
						+ queryContacts(ContactSource.asset, null).size());
	}
}
