/*
 * Keeps app settings as text key/value rows and, per product id, a list of SMS receiver line
 * numbers in a local SQLite file. A private SQLiteOpenHelper creates both tables the first time
 * the file is opened. Each public method opens the database, runs its statements and closes it in
 * a finally block, so no connection stays open between calls. Settings are replaced by a delete
 * followed by an insert. Receiver rows are added, removed and read back as a list; receiver writes
 * rethrow errors, while the other methods log them and return a default.
 */
package com.ixlero.common;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Locale;

public class LocalDatabase {
	/**
	 * An existing file with a lower version makes the helper call onUpgrade, which only logs, so
	 * changing the table definitions here leaves existing tables as they are.
	 */
	final int DatabaseVersion = 102;
	final String DatabaseFileName = "pretty.db";
	/**
	 * The unique index keeps one row per KEY, and ON CONFLICT IGNORE makes an insert with a null
	 * KEY skip silently instead of failing.
	 */
	final String createEnvironmentTable = "CREATE TABLE [ENVIRONMENT] "
			+ "([KEY] TEXT(32) NOT NULL ON CONFLICT IGNORE,"
			+ "[VALUE] TEXT(256));"
			+ "CREATE UNIQUE INDEX [KEY_UNIQUE] ON "
			+ "[ENVIRONMENT] ([KEY]);";
	final String createNonMemberSosReceiverTable = "CREATE TABLE [NON_MEMBER_SOS_RECEIVER] "
			+ "([PRODUCT_ID] BIGINT," + "[LINE_NUMBER] TEXT(32)," + "[SMS_TEXT] TEXT(80));";

	public static final String KEY_ENV_SELECT_PRODUCT_ID = "NEYO_PRODUCT_ID";
	public static final String KEY_ENV_BT_MAC = "BT_ADDR";

	DbOpenHelper helper;
	Context context;

	public LocalDatabase(Context context) {
		this.context = context;

		// The helper does not open the file here; it opens, and creates the tables if needed, on
		// the first get*Database call.
		String DatabasePath = context.getDatabasePath(DatabaseFileName).getPath();
		helper = new DbOpenHelper(context, DatabasePath, null, DatabaseVersion);

	}

	/**
	 * onCreate runs only when the file does not exist yet.
	 */
	private class DbOpenHelper extends SQLiteOpenHelper {
		public DbOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			Create(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.e("", "Upgrading Database.... oldVersion " + oldVersion + " newVersion " + newVersion);
		}

		void Create(SQLiteDatabase db) {
			// execSQL runs one statement, and the table's string holds two
			for (String statement : createEnvironmentTable.split(";"))
				db.execSQL(statement);
			db.execSQL(createNonMemberSosReceiverTable);
		}
	}

	/**
	 * Returns the VALUE of the last matching row, or "" when the key is absent or the query
	 * throws. A null key is searched as the text "null" because of String.valueOf.
	 */
	public String GetEnvironmentValue(String key) {
		int nIndex = 0;
		Cursor cs = null;
		SQLiteDatabase db = null;
		String value = "";

		try {
			db = helper.getReadableDatabase();
			cs = db.rawQuery("SELECT VALUE FROM ENVIRONMENT WHERE KEY = ?;", new String[] { String.valueOf(key) });

			while (cs != null && cs.moveToNext()) {
				nIndex = 0;
				value = cs.getString(nIndex++);
			}
			if (cs != null)
				cs.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				db.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return value;
	}

	/**
	 * The delete and insert run outside a transaction, so if the insert throws after the delete,
	 * the key is gone and false is returned. A null value is stored as the text "null".
	 */
	public boolean SetEnvironmentValue(String key, String value) {
		SQLiteDatabase db = null;
		boolean success = true;

		Log.d("DB", "[SetEnvironmentValue] KEY:" + key + "/VALUE:" + value);

		try {
			db = helper.getWritableDatabase();

			db.execSQL("DELETE FROM ENVIRONMENT WHERE KEY = ?;", new Object[] { String.valueOf(key) });
			db.execSQL("INSERT INTO ENVIRONMENT (KEY,VALUE) VALUES (?,?);",
					new Object[] { String.valueOf(key), String.valueOf(value) });
		} catch (Exception e) {
			success = false;
			e.printStackTrace();
		} finally {
			try {
				db.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return success;
	}

	/**
	 * Reads the first column as KEY and the second as VALUE, following the column order of the
	 * table definition.
	 */
	public void DebugEnvironmentValues() {
		int nIndex = 0;
		Cursor cs = null;

		SQLiteDatabase db = null;

		Log.d("DB", "[DebugEnvironmentValues]");
		try {
			db = helper.getReadableDatabase();

			cs = db.rawQuery(String.format(Locale.KOREA, "SELECT * FROM ENVIRONMENT;"), null);

			while (cs != null && cs.moveToNext()) {
				nIndex = 0;
				Log.d("DB", "[KEY:" + cs.getString(nIndex++) + "][VALUE:" + cs.getString(nIndex++) + "]");
			}
			Log.d("DB", "[DebugEnvironmentValues End]");
			if (cs != null)
				cs.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				db.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Every call inserts a new row, even for a pair already stored. SMS_TEXT is stored as an empty
	 * string. Returns this so calls can be chained; a failed insert throws.
	 */
	public LocalDatabase UpdateNeyoNonMemberSosReceivers(long productUid, String receiverLineNumber) {
		SQLiteDatabase db = null;

		try {
			db = helper.getWritableDatabase();
			// The product id is formatted into the SQL with %d, while the line number and the
			// empty text are bound as parameters.
			db.execSQL(String.format(Locale.KOREA,
					"INSERT INTO NON_MEMBER_SOS_RECEIVER (PRODUCT_ID, LINE_NUMBER, SMS_TEXT) VALUES (%d, ?, ?)",
					productUid), new Object[] { String.valueOf(receiverLineNumber), "" });

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				db.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return this;
	}

	/**
	 * Removes every row matching both product and line, including duplicates left by repeated
	 * inserts.
	 */
	public LocalDatabase DeleteNeyoNonMemberSosReceivers(long productUid, String receiverLineNumber) {
		SQLiteDatabase db = null;
		try {
			db = helper.getWritableDatabase();
			db.execSQL(String.format(Locale.KOREA,
					"DELETE FROM NON_MEMBER_SOS_RECEIVER WHERE PRODUCT_ID = %d AND LINE_NUMBER = ?", productUid),
					new Object[] { String.valueOf(receiverLineNumber) });

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				db.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return this;
	}

	/**
	 * Removes all receivers stored for the product, whatever their line number.
	 */
	public LocalDatabase DeleteNeyoNonMemberSosReceivers(long productUid) {
		SQLiteDatabase db = null;
		try {
			db = helper.getWritableDatabase();
			db.execSQL(
					String.format(Locale.KOREA, "DELETE FROM NON_MEMBER_SOS_RECEIVER WHERE PRODUCT_ID = %d ", productUid));

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				db.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return this;
	}

	/**
	 * Returns line numbers in cursor order with duplicates kept. If an error occurs, it returns
	 * what was collected before the failure, which may be an empty list.
	 */
	public ArrayList<String> NeyoNonMemberSosReceivers(long productUid) {
		ArrayList<String> receivers = new ArrayList<String>();
		int nIndex = 0;
		Cursor cs = null;
		SQLiteDatabase db = null;

		try {
			db = helper.getWritableDatabase();
			cs = db.rawQuery(
					String.format(Locale.KOREA, "SELECT LINE_NUMBER FROM NON_MEMBER_SOS_RECEIVER WHERE PRODUCT_ID = %d ",
							productUid),
					null);

			while (cs != null && cs.moveToNext()) {
				nIndex = 0;
				String lineNumber = cs.getString(nIndex++);
				receivers.add(lineNumber);
			}
			if (cs != null)
				cs.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				db.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return receivers;
	}

}
