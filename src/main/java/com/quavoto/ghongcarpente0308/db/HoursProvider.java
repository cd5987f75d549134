/*
 * Serves the "hours" SQLite table as a ContentProvider, with ".../hours" addressing the whole
 * table and ".../hours/#" addressing one row by _ID. onCreate opens the writable database once and
 * keeps it in a field, and every other method uses that handle. Queries hide rows whose deleted
 * flag is 1 unless the selection starts with the GET_ALL prefix. A single-row delete flags the row
 * as deleted, clears the sensor records tied to its punch token, and removes the row itself only
 * when given the PERM_DELETE marker. Successful deletes and updates notify observers and schedule
 * a sync service run about five seconds later.
 */
package com.quavoto.ghongcarpente0308.db;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.jalnotra.android.utils.CrashUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.quavoto.ghongcarpente0308.cloud.SleepBotSessionStore;
import com.quavoto.ghongcarpente0308.services.SyncService;
import com.quavoto.ghongcarpente0308.utils.DayLightFix;

public class HoursProvider extends ContentProvider {

    public final static String	AUTHORITY	= "com.quavoto.HoursProvider";
	public static final int	UNKNOWN		= -1;
	public static final int	HOURS		= 1;
	public static final int	HOURS_ID	= 2;
	public static final String	HOURS_TABLE = "hours";
	public final static Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/hours");
	public static final String	VD_DIR		= "vnd.android.cursor.dir/vnd.lslk.ghongcarpente0308.hours";
	public static final String	VD_ITEM		= "vnd.android.cursor.item/vnd.lslk.ghongcarpente0308.hours";
	/**
	 * Built once in the static block; URIs that match neither pattern return UNKNOWN (-1), which
	 * every method except query rejects.
	 */
	private static final UriMatcher uriMatcher;
	
	private SQLiteDatabase		hoursDB;
	private DBHelper			dbHelper;
	private DatabaseHelper		databaseHelper;
	/**
	 * Assigned in onCreate only after the database opens, so it stays null when onCreate returns
	 * false early.
	 */
	private AlarmManager		am;

	
    static {
        uriMatcher = new UriMatcher(UNKNOWN);
        uriMatcher.addURI(AUTHORITY, "hours", HOURS);
        // "#" matches only a numeric segment, and the methods read that id as path segment 1,
        // after "hours".
        uriMatcher.addURI(AUTHORITY, "hours/#", HOURS_ID);
    }
	
	@Override
	public boolean onCreate() {
		dbHelper = new DBHelper(getContext());
		try {
			hoursDB = dbHelper.getWritableDatabase();	
		}catch (Exception e){
			// Reports failure to the platform and skips getting the AlarmManager, which
			// triggerSync needs.
			return false;
		}
		am = (AlarmManager) getContext().getSystemService(
				Context.ALARM_SERVICE);
		return (hoursDB == null) ? false : true;
		
	}

	@Override
	public int delete(Uri uri, String where, String[] selectionArgs) {
		int count = 0;
		
		switch (uriMatcher.match(uri)) {
			case HOURS:
				// Whole-table deletes remove matching rows outright, with no deleted flag and no
				// sensor cleanup.
				count = hoursDB.delete(HOURS_TABLE, where, selectionArgs);
				break;
			case HOURS_ID:
				String id = uri.getPathSegments().get(1);
				// The marker asks for a permanent delete and is no SQL condition.
				boolean permanent = "PERM_DELETE".equals(where);
				// Cleared so the marker is never appended to the SQL below.
				if (permanent)
					where = null;
				// The row's sleep, awake and punch token are read before it changes so its sensor
				// records can be found later; if no row matches, all three stay 0.
				Cursor c = hoursDB.query(HOURS_TABLE, HoursColumn.PROJECTION,
						HoursColumn._ID + "=" + id, null, null, null,null);
				long sleep = 0;
				long awake = 0;
				long token = 0;
				if(c.moveToFirst())
				{
					sleep = c.getLong(HoursColumn.SLEEP_COLUMN);
					awake = c.getLong(HoursColumn.AWAKE_COLUMN);
					token = c.getLong(HoursColumn.PUNCH_TOKEN_COLUMN); 
				}
				c.close();
				
				// The soft delete sets deleted=1 and refreshes modified, so the row drops out of
				// the default query filter.
				ContentValues val = new ContentValues();  
				val.put(HoursColumn.DELETED, 1);
				val.put(HoursColumn.MODIFIED, System.currentTimeMillis());
				count = hoursDB.update(HOURS_TABLE,
						val,
						HoursColumn._ID
								+ "="
								+ id
								+ (!TextUtils.isEmpty(where) ? " AND (" + where
										+ ')' : ""), selectionArgs);
				// Sensor cleanup runs only when the flag update actually hit a row.
				if(count >0)
					deleteSensorsData(token, sleep, awake, false);
				if(permanent){
					// The returned count becomes the number of rows physically removed, replacing
					// the flag-update count.
					count = hoursDB.delete(HOURS_TABLE,
							HoursColumn._ID
									+ "="
									+ id
									+ (!TextUtils.isEmpty(where) ? " AND (" + where
											+ ')' : ""), selectionArgs);
					if(count > 0)
						deleteSensorsData(token, sleep, awake, true);
				}
				break;
			default:
				throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
		getContext().getContentResolver().notifyChange(uri, null);
		triggerSync();
		return count;
	}
	/**
	 * Gets the ORMLite helper lazily and keeps it until shutdown releases it. Sound records are
	 * matched from sleep until one minute after awake; for example, awake = 1,000,000 gives an
	 * upper bound of 1,060,000.
	 */
	private void deleteSensorsData(long token, long sleep, long awake, boolean deletePermanent) {
		if (databaseHelper == null) {
			databaseHelper = OpenHelperManager.getHelper(getContext(),
					DatabaseHelper.class);
		}
		databaseHelper.deleteAccelRecords(token);
		databaseHelper.deleteSoundRecords(token, sleep, awake + 60000);		
	}
 
	@Override
	public void shutdown() {
		// Releases only a helper that deleteSensorsData obtained, and nulls it so the next delete
		// gets it again.
		if (databaseHelper != null) {
			OpenHelperManager.releaseHelper();
			databaseHelper = null;
		}
	}	
	/**
	 * Gives every call the same request code and intent and uses FLAG_CANCEL_CURRENT, then cancels
	 * and re-arms the alarm. A burst of changes therefore yields one sync run, five seconds after
	 * the last change. An RTC alarm does not wake a sleeping device.
	 */
	private void triggerSync(){
		Intent serviceIntent = new Intent(getContext(),SyncService.class);
		serviceIntent
								.putExtra("flurry_isAuto", false)
								.putExtra("flurry_isWidget", false)
								.putExtra("sync_cloud", true)
								.putExtra("simple_mode", true)
								.putExtra("debug_source", "Database")
								.putExtra("limit_check", false)
								.putExtra("flurry_isApi", false)
								.putExtra("mode", 3)
								.putExtra("update_widgets", false)
								.putExtra("change_behavior", false);
		int requestID = 12345;
		PendingIntent serviceAlarmIntent = PendingIntent.getService(
				getContext(), 
				requestID, 
				serviceIntent,
				PendingIntent.FLAG_CANCEL_CURRENT);

		am.cancel(serviceAlarmIntent);
		am.set(AlarmManager.RTC, System.currentTimeMillis() + 5000L, serviceAlarmIntent);		
	}
	
	@Override
	public String getType(Uri uri) {
		// Returns the directory MIME type for the table URI and the item MIME type for a row URI.
		String type = null;
		
		switch(uriMatcher.match(uri)) {
		case HOURS :
			type = VD_DIR;
			break;
			
		case HOURS_ID :
			type = VD_ITEM;
			break;
			
		default: 
			
			throw new IllegalArgumentException("Unsupported URI: " + uri);
			
		}
		return type;
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		 // Validate the requested uri
        if (uriMatcher.match(uri) != HOURS) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
 
        ContentValues values;
        if (initialValues != null) {
            // Copies the caller's values so the defaults below are not written into them.
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }
        
        // Get the current time
        Long now = System.currentTimeMillis();
        
        // Make sure that the fields are all set 
        if (values.containsKey(HoursColumn.CREATED) == false) {
            values.put(HoursColumn.CREATED, now);
        }

        if (values.containsKey(HoursColumn.MODIFIED) == false) {
        	values.put(HoursColumn.MODIFIED, now);
        }
 
        if (values.containsKey(HoursColumn.AWAKE) == false) {
        	values.put(HoursColumn.AWAKE, now);
        }

        if (values.containsKey(HoursColumn.SLEEP) == false) {
        	values.put(HoursColumn.SLEEP, now);
        }
        
        if (values.containsKey(HoursColumn.USER) == false) {
        	int curUser  = 0; 
			try {
				// Any failure reading the current session id stores user 0.
				curUser = SleepBotSessionStore.getCurrentID(getContext());
			} catch (Exception e) {
				curUser = 0;
			}
        	values.put(HoursColumn.USER, curUser);
        }
        
        if (values.containsKey(HoursColumn.NOTE) == false) {
        	values.put(HoursColumn.NOTE, "");
        }
        
        if (values.containsKey(HoursColumn.CAL_ID) == false) {
        	values.put(HoursColumn.CAL_ID, -1);
        }

        if (values.containsKey(HoursColumn.MOVE_ID) == false) {        		
        	values.put(HoursColumn.MOVE_ID, -1);
        }

        if (values.containsKey(HoursColumn.VOICE_ID) == false) {
        	values.put(HoursColumn.VOICE_ID, -1);
        }

        if (values.containsKey(HoursColumn.RATING) == false) {
        	values.put(HoursColumn.RATING, -1);	// initialize as unrated
        }
        
        if (values.containsKey(HoursColumn.AID) == false) {
        	values.put(HoursColumn.AID, "");		// Should ensure it's a String.
        }
        
        if (values.containsKey(HoursColumn.DELETED) == false) {
        	values.put(HoursColumn.DELETED, "0");		// Should ensure it's a String.
        }
        
        // Runs after the awake default, so the offset is computed for the stored awake time. It
        // converts milliseconds to seconds; for example, -18,000,000 ms is stored as -18000.
        if(values.containsKey(HoursColumn.UTC_OFFSET) == false){
        	values.put(HoursColumn.UTC_OFFSET, 
        			DayLightFix.getOffset(values.getAsLong(HoursColumn.AWAKE))/1000L);
        }
        
        // delete uses this token later to find the row's accelerometer and sound records.
        if(values.containsKey(HoursColumn.PUNCH_TOKEN) == false){
        	values.put(HoursColumn.PUNCH_TOKEN, now);
        }
        	
				
		
        long rowId = hoursDB.insert(HOURS_TABLE, null, values);

        // SQLiteDatabase.insert returns -1 on failure, which falls through to the exception.
        if (rowId > 0) {
            Uri hoursUri = ContentUris.withAppendedId(CONTENT_URI, rowId);
            getContext().getContentResolver().notifyChange(hoursUri, null);
            return hoursUri;
        }
 
        throw new SQLException("Failed to insert row into " + uri);
    
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(HOURS_TABLE);
 
        switch (uriMatcher.match(uri)) {
        case HOURS_ID:
            // Only a row URI adds a condition; any other URI, including an unmatched one, queries
            // the whole table.
            qb.appendWhere(HoursColumn._ID + "=" + uri.getPathSegments().get(1));
            break;
        }
		
		String orderBy;
 
        if (TextUtils.isEmpty(sortOrder)) {
            orderBy = HoursColumn._ID;
        } else {
            orderBy = sortOrder;
        }       

        // Treats a NULL deleted flag as not deleted.
        String check_delete = String.format("(%1$s!=1 OR %1$s IS NULL)", HoursColumn.DELETED);
		if(!TextUtils.isEmpty(selection)){
			// With "GET_ALL" + "user=3", only "user=3" is used and deleted rows are included. A
			// plain "user=3" becomes "user=3 AND (deleted!=1 OR deleted IS NULL)".
			int length = "GET_ALL".length();
			if(selection.length() >= length){
				if(selection.substring(0, length).equals("GET_ALL"))
					check_delete = selection.substring(length);	
				else
					check_delete = selection + " AND " + check_delete;
			}else {
				check_delete = selection+ " AND " + check_delete;
			}
		}
		// Retries opening the database when onCreate could not, and returns a null cursor if it
		// fails again.
		if(hoursDB == null){
			try{
			hoursDB = dbHelper.getWritableDatabase();	
			} catch(SQLiteException e){
				CrashUtils.logException("Failed to get hoursDB.", e);
				return  null;
			}		
		}
        Cursor c = qb.query(hoursDB, projection, check_delete, selectionArgs, null, null, orderBy);
        
        if(c != null){
        	// Register the contexts ContentResolver to be notified if
            // the cursor result set changes. 
        	c.setNotificationUri(getContext().getContentResolver(), uri);
        }
		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where,
			String[] selectionArgs) {
		int count = 0;
		// Check to see if the values to update has the MODIFIED column
		// and if not, set the field with the current time.
        if (values.containsKey(HoursColumn.MODIFIED) == false) {
        	values.put(HoursColumn.MODIFIED, System.currentTimeMillis());
        }
 
        switch (uriMatcher.match(uri)) {
	        case HOURS:
	        		// Updates every row matching where, with no implicit _ID condition.
	        		count = hoursDB.update(HOURS_TABLE, values, where, selectionArgs);
	        		break;
 
	        case HOURS_ID:
	            String id = uri.getPathSegments().get(1);
	            // The caller's where is wrapped in parentheses so an OR inside it cannot escape
	            // the _ID match.
	            count = hoursDB.update(
	            		HOURS_TABLE,
                        values,
                        HoursColumn._ID
                                + "="
                                + id
                                + (!TextUtils.isEmpty(where) ? " AND (" + where
                                        + ')' : ""), selectionArgs);
	            break;
	            
	        default:
	            throw new IllegalArgumentException( "Unsupported URI: " + uri);
        }
        
        getContext().getContentResolver().notifyChange(uri, null);
        triggerSync();
        return count;
	}


	/**
	 * The column names and PROJECTION. Each *_COLUMN constant is the index of its name in
	 * PROJECTION, and delete reads cursors by these indexes, so reordering one list means
	 * reordering the other.
	 */
	public static class HoursColumn implements BaseColumns {

		public static final String	SLEEP		= "sleep";
		public static final String	AWAKE		= "awake";
		public static final String	NOTE		= "note";
		public static final String	USER		= "user";
		public static final String	CREATED		= "createdDate";
		public static final String	MODIFIED	= "modifiedDate";
		public static final String CAL_ID		= "calendar_id";
		public static final String MOVE_ID		= "movement_id";
		public static final String VOICE_ID		= "voice_id";
		public static final String RATING		= "rating";
		public static final String AID			= "aid";
		public static final String CAL_NAME		= "calendar_name";
		public static final String UTC_OFFSET   = "utc_offset";
		public static final String DELETED = "deleted";
		public static final String PUNCH_TOKEN = "punch_token";
		
		public final static int _ID_COLUMN = 0;
		public final static int SLEEP_COLUMN = 1;
		public final static int AWAKE_COLUMN = 2;
		public final static int NOTE_COLUMN = 3;
		public final static int USER_COLUMN = 4;
		public final static int CREATED_COLUMN = 5;
		public final static int MODIFIED_COLUMN = 6;
		public final static int CALID_COLUMN = 7;
		public final static int MOVEMENT_COLUMN = 8;
		public final static int VOICE_COLUMN = 9;
		public final static int RATING_COLUMN = 10;
		public final static int AID_COLUMN = 11;
		public final static int CALNAME_COLUMN = 12;
		public static final int UTC_OFFSET_COLUMN = 13;
		public static final int DELETED_COLUMN = 14;
		public static final int PUNCH_TOKEN_COLUMN = 15;

		
		public final static String[]	PROJECTION	= new String[] { _ID, SLEEP,
				AWAKE, NOTE, USER, CREATED, MODIFIED, CAL_ID, MOVE_ID, VOICE_ID, RATING, AID, CAL_NAME, UTC_OFFSET, DELETED, PUNCH_TOKEN };
	} 
	

}
