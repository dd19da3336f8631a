package com.dramemex.dbhelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.dramemex.MageApplication;
import com.dramemex.interfaces.APPConstants;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * <p>Database class</p>
 *
 */
public class DBAdapter extends SQLiteOpenHelper implements DBConstants, APPConstants {
	private static String DB_PATH = "";
	private SQLiteDatabase mDB;
	private static int DB_VERSION = 1;
	private Context appContext;
	
	/**
	 * @param context
	 */
	public DBAdapter(Context context) {
		super(context.getApplicationContext(), DB_NAME, null, DB_VERSION);
		// The context's database directory; every later open, check and copy uses this path, so
		// it must be set before createDataBase runs.
		DB_PATH = context.getDatabasePath(DB_NAME).getParent() + "/";
		
		this.appContext = context;
		// Copy first, then open: openDataBase expects the file copied from assets to already be at
		// DB_PATH + DB_NAME.
		createDataBase();
		openDataBase();
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		mDB = db;
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}
	
	/**
	 * <p>Creates the database by copying it from the assets folder of application, if it doesn't exist yet</p>
	 */
	public void createDataBase() {
		try {
			boolean dbExist = checkDataBase();
			
			if (!dbExist) {
				// Lets the helper create the databases directory and an empty file, which
				// copyDataBase then overwrites with the asset.
				this.getReadableDatabase();
				try {
					copyDataBase();
				} catch (IOException e) {
					// This Error is not an Exception, so the catch below does not swallow it and a
					// failed copy ends the constructor.
					throw new Error("Error copying database");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * <p>Check the database is already exist or not</p>
	 * @return
	 */
	private boolean checkDataBase() {
		boolean checkDB = false;
		
		try {
			String myPath = DB_PATH + DB_NAME;
			mDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);
		} catch (SQLiteException e) {
			
			// database doesn't exist yet.
		}
		
		if (mDB != null) {
			mDB.close();
		}
		
		// The result rests on whether openDatabase returned a handle; the handle is closed above,
		// so mDB must be reopened before use.
		checkDB = mDB != null ? true : false;
		return checkDB;
	}
	
	/**
	 * <p>Copy database from assets to memory</p>
	 * @throws IOException
	 */
	private void copyDataBase() throws IOException {
		// Open your local db as the input stream
		InputStream myInput = appContext.getAssets().open(DB_NAME);
		
		// Path to the just created empty db
		String outFileName = DB_PATH + DB_NAME;
		
		// Open the empty db as the output stream
		OutputStream myOutput = new FileOutputStream(outFileName);
		
		// transfer bytes from the inputfile to the outputfile
		byte[] buffer = new byte[1024];
		int length;
		// Reads at most 1024 bytes per pass and stops when read returns 0 or -1.
		while ((length = myInput.read(buffer)) > 0) {
			myOutput.write(buffer, 0, length);
		}
		
		// Close the streams
		myOutput.flush();
		myOutput.close();
		myInput.close();
	}
	
	/**
	 * <p>To Open the database on memory to execute the query</p>
	 */
	public void openDataBase() {
		try {
			String myPath = DB_PATH + DB_NAME;
			mDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);
		} catch (Exception ex) {
			System.out.println("Open Database failed...");
			ex.printStackTrace();
		}
	}
	
	public synchronized void close() {
		if (mDB != null) {
			mDB.close();
		}
		super.close();
	}
	
	/**
	 * <p>Insert the data into the database.</p>
	 * @param table_name
	 * @param initialValues
	 * @return
	 */
	public int insertData(String table_name, ContentValues initialValues) {
		// insert returns -1 on failure, so only a positive row id counts as success.
		int record = (int) mDB.insert(table_name, null, initialValues);
		
		if (table_name.equals(TAB_RECENTLY_VIEWED_PRODUCT) && record > 0) {
			// Only a successful insert into the recently viewed table notifies the dashboard.
			MageApplication.updateDashboardData.updateData(1);
		}
		
		return record;
	}
	
	/**
	 * <p>Delete the data from the database</p>
	 * @param tableName
	 * @param where
	 * @return
	 */
	public int deleteData(String tableName, String where) {
		return mDB.delete(tableName, where, null);
	}
	
	/**
	 * <p>Update the data in the database</p>
	 * @param table_name
	 * @param initialValues
	 * @param where
	 * @return
	 */
	public int updateData(String table_name, ContentValues initialValues, String where) {
		return mDB.update(table_name, initialValues, where, null);
	}
	
	/**
	 * <p>To Execute the raw query and return the cursor</p>
	 * @param query
	 * @return
	 */
	public Cursor executeRawQuery(String query) {
		return mDB.rawQuery(query, null);
	}
}
