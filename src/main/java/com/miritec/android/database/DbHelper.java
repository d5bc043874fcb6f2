/*
 * Opens the local SQLite database and defines its contact and user tables. onCreate builds the
 * contacts table. onUpgrade, for any older version, rebuilds contacts empty and migrates the user
 * table by renaming it, creating the new schema, and copying over only the columns both schemas
 * share. getColumns and upgradeTable support that copy, and recordExists is a shared existence
 * check for other classes.
 */
package com.miritec.android.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.miritec.android.utils.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class DbHelper extends SQLiteOpenHelper
{
    private static final String LOG_TAG = "DBHelper";
    
    private static final String DATABASE_NAME = "Life360.db";
    /**
     * The upgrade path below tests against 25, so raising this needs a matching branch there.
     */
    private static final int DATABASE_VERSION = 25;

    public static final String T_CONTACTS = "core_contacts";
    public static final String T_USER = "core_user";
    
    private static final String CREATE_CONTACTS =
    	"CREATE TABLE IF NOT EXISTS " + T_CONTACTS + " (" +
    		"uid TEXT PRIMARY KEY," +
    		"l_name TEXT," +
    		"f_name TEXT," +
    		"admin INTENT," +
    		"pin TEXT," +
    		"account_id TEXT," +
    		"email TEXT," +
    		"email_is_login INTEGER," +
    		"phone TEXT," +
    		"map_offenders INTEGER," +
    		"map_hospitals INTEGER," +
    		"map_police INTEGER," +
    		"map_fire INTEGER," +
    		"contact_status TEXT," +
    		"contact_status_time INTEGER," +
    		"contact_address1 TEXT," +
    		"contact_address2 TEXT," +
    		"contact_location_time INTEGER," +
    		"contact_med_condition TEXT," +
    		"contact_med_alergies TEXT," +
    		"contact_med_medications TEXT," +
    		"contact_med_doctors_hdr TEXT," +
    		"contact_med_doctors TEXT," +
    		"contact_data TEXT," +
    		"contact_type TEXT," +
    		"contact_channel TEXT," +
    		"contact_img_link TEXT," +
    		"primary_device_type INTEGER," +
    		"odl INTEGER," +
    		"device_enabled INTEGER," +
    		"accuracy INTEGER," +
    		"lat INTEGER DEFAULT '-1'," +
    		"lon INTEGER DEFAULT '-1')";	

    private static final String CREATE_USER =
    	"CREATE TABLE IF NOT EXISTS " + T_USER + " (" +
    		"uid TEXT PRIMARY KEY," +
    		"oauth_token TEXT," +
    		"oauth_secret TEXT)";
    
    public DbHelper(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }    
	
    @Override
    public void onCreate(SQLiteDatabase db)
    {
    	try
        {
            db.execSQL(CREATE_CONTACTS);
        }
        catch (Exception e)
        {
        	Log.e(LOG_TAG, "Unable to create db", e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    	Log.v(LOG_TAG, "Upgrading database from version "+oldVersion+" to "+newVersion);

    	final String T_USER_TMP = "core_user_tmp";
    	final String T_CONTACTS_TMP = "core_contacts_tmp";

    	if ( oldVersion < 25 ){
    		db.execSQL("DROP TABLE IF EXISTS " + T_USER_TMP);
    		db.execSQL("DROP TABLE IF EXISTS " + T_CONTACTS_TMP);
    		// Contacts are dropped and recreated empty rather than migrated, so cached contact
    		// rows do not survive the upgrade.
    		db.execSQL("DROP TABLE IF EXISTS " + T_CONTACTS);
    		
    		// Create columns for version 25
    		db.execSQL(CREATE_CONTACTS);

    		try{
    			// The rename runs outside the transaction; if it throws, for example because there
    			// is no user table, the error is logged and table creation and copying are
    			// skipped.
    			db.execSQL("ALTER table " + T_USER + " RENAME TO " + T_USER_TMP);
    			try
    			{
    				db.beginTransaction();
    				db.execSQL(CREATE_USER);

    				// Fill in columns for version 25
    				List<String> columnNames = getColumns(db, T_USER_TMP);
    				upgradeTable(db, columnNames, T_USER, T_USER_TMP);

    				db.setTransactionSuccessful();
    			} 
    			catch ( Exception ex )
    			{
    				Log.v(LOG_TAG, "onUpgrade exception", ex);
    			}
    			finally 
    			{
    				// Without setTransactionSuccessful having run, this rolls back the new table
    				// and any copied rows.
    				db.endTransaction();
    			}
    		} 
    		catch ( SQLException ex )
    		{
    			Log.v(LOG_TAG, "onUpgrade exception", ex);
    		}			
    	}
    }

    public static boolean recordExists(SQLiteDatabase db, String table, String where, String[] params)
	{
    	// The where clause may hold ? placeholders, which are bound from params in order.
    	Cursor cur = db.rawQuery(String.format("SELECT 1 FROM %s WHERE %s", table, where), params);
		boolean ret = cur.getCount() > 0;
		cur.close();
		return ret;
	}
	
    private static List<String> getColumns(SQLiteDatabase db, String table)
    {
        List<String> ar = null;
        // Column names come from the cursor even when the table has no rows, so limit 1 only
        // bounds the work.
        Cursor c = db.rawQuery("select * from " + table + " limit 1", null);
        if ( c != null )
        {
            // Copied into an ArrayList because the list returned by Arrays.asList is fixed-size,
            // and upgradeTable removes from it with retainAll.
            ar = new ArrayList<String>(Arrays.asList(c.getColumnNames()));
        }
        if ( c != null )
        {
            c.close();
        }
        return ar;
    }

    private static void upgradeTable(SQLiteDatabase db, List<String> columnNames, String to, String from)
    {
        // For example, old columns uid, oauth_token, oauth_secret, email against a new table of
        // uid, oauth_token, oauth_secret leave the first three, and email is dropped.
        columnNames.retainAll(getColumns(db, to)); //keep only those columns which are available in destination table
        final String columns = TextUtils.join(",", columnNames);
        
        // Copies every row using the same column list on both sides, so each value lands in the
        // column of the same name.
        db.execSQL(String.format("INSERT INTO %s (%s) SELECT %s from %s", to, columns, columns, from));
        // The source table is dropped only after the copy, inside the caller's transaction.
        db.execSQL("DROP TABLE IF EXISTS " + from);
    }
}
