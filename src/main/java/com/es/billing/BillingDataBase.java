/*
 * Keeps pending purchases in a local SQLite table, one row per order, so they can be sent again
 * for verification later. The constructor opens a writable database through the nested helper. The
 * helper creates the table on first use and drops and recreates it when the version changes. Every
 * public method returns a neutral value (-1, null or false) once close() has nulled the handle.
 * Rows map to BillingRecord by column position, so the column order in the create statement must
 * match cursorToRecord.
 */
package com.es.billing;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class BillingDataBase {
	public BillingDataBase(Context context){
		mDatabaseHelper = new DatabaseHelper(context);
        _purchaseDB = mDatabaseHelper.getWritableDatabase();
	}
	
	private ContentValues recordToValues(BillingRecord record) {
        ContentValues values = new ContentValues();
        values.put(USER_ID, record.userId);
        values.put(PURCHASE, record.purchaseData);
        values.put(SIGNATURE, record.signature);
        values.put(ORDERID, record.orderId);
        values.put(KEY_STATE, record.state);
        return values;
    }

	/**
	 * Column 0 is the autoincrement ID and is skipped; indices 1 to 5 follow the create order:
	 * userId, purchaseData, signature, orderid, state.
	 */
	private BillingRecord cursorToRecord(Cursor cursor) {
		BillingRecord record = new BillingRecord(
				cursor.getString(1),
				cursor.getString(2),
    			cursor.getString(3),
    			cursor.getString(4),
    			cursor.getInt(5));
		return record;
	}

	public long insertData(String userId, String purchaseData, String signature, String orderid, int state){
		return insertData(new BillingRecord(userId, purchaseData, signature, orderid, state));
	}
	
	/**
	 * Deduplicates by order id. If a row already exists, this returns 0 without writing. Otherwise
	 * it returns the new row id, or -1 when the handle is closed or the insert fails.
	 */
	public long insertData(BillingRecord record){
		if(_purchaseDB == null)
			return -1;
		BillingRecord findRecord = queryOrder(record.orderId);
		if(findRecord != null)
			return 0;
		ContentValues values = recordToValues(record);
		return _purchaseDB.insert(DB_TABLE, null, values);
	}
	
    // returns at most 10 unverified records (state 0) of the user
    public ArrayList<BillingRecord> getUnVerifiedPurchase(String userId){
        if(_purchaseDB == null)
            return null;
        ArrayList<BillingRecord> list = new ArrayList<BillingRecord>();
        // Reads every row and filters by user and state in Java. For example, with 25 unverified
        // rows for one user, only the first 10 in cursor order are returned, though counter still
        // reaches 25.
        Cursor cursor = _purchaseDB.rawQuery("select * from " + DB_TABLE, null);
        if (cursor != null){
            int counter = 0;
            while(cursor.moveToNext()){
                // userId must be non-null here, or equals throws.
                if(!userId.equals(cursor.getString(1)))
                    continue;
                int state = cursor.getInt(5);
                if(state == 0){
                    if(counter < 10){
                        list.add(cursorToRecord(cursor));
                    }
                    counter++;
                }
            }
            cursor.close();
        }
        return list;
    }
    
	public BillingRecord queryOrder(String orderId){
		if(_purchaseDB == null)
			return null;
	
		// The where clause already filters by order id; the loop checks column 4 again and returns
		// the first match, closing the cursor before it returns.
		Cursor cursor = _purchaseDB.rawQuery("select * from " + DB_TABLE + " where orderid = ?", new String[]{String.valueOf(orderId)});
		if(cursor != null){
			while(cursor.moveToNext()){
				if(orderId.equals(cursor.getString(4))) {
					BillingRecord record = cursorToRecord(cursor);
					cursor.close();
					return record;
				}
			}
			cursor.close();
		}
		return null;
	}
	
	public boolean updateOrder(BillingRecord record) {
		if(_purchaseDB == null)
			return false;
		ContentValues values = recordToValues(record);
		// Overwrites all five columns of every row whose orderid matches, and is true only when at
		// least one row changed.
		return (_purchaseDB.update(DB_TABLE, values, ORDERID + "=?", new String[]{String.valueOf(record.orderId)}) > 0);
	}
	
	public boolean deleteOrder(String orderId){
		if(_purchaseDB == null)
			return false;
		// Returns true whenever the handle is open, even if no row matched.
		_purchaseDB.delete(DB_TABLE, ORDERID + "=?", new String[]{orderId});
		return true;
	}
	
	/**
	 * Closes the database before its helper and nulls both, so later calls do nothing and the
	 * other methods fall back to their neutral results.
	 */
	public void close(){
		if(_purchaseDB != null){
			_purchaseDB.close();
			_purchaseDB = null;
		}
		if(mDatabaseHelper != null){
			mDatabaseHelper.close();
			mDatabaseHelper = null;
		}
	}
	
	/**
	 * One Purchase row without its ID. State 0 marks a purchase not yet verified, and it is the
	 * only state getUnVerifiedPurchase returns.
	 */
	public class BillingRecord{
		public BillingRecord(String userId, String purchaseData, String signature, String orderId, int state){
			this.userId = userId;
			this.purchaseData = purchaseData;
			this.signature = signature;
			this.orderId = orderId;
			this.state = state;
		}
		public String userId;
		public String purchaseData;
		public String signature;
		public String orderId;
		public int state;
	}
	
	private static final String DB_NAME = "BillingDB";
	private static final int DB_VERSION = 1;
	private static final String DB_TABLE = "Purchase";
	private static final String KEY_ID = "ID";
	private static final String USER_ID = "userId";
	private static final String PURCHASE = "purchaseData";
	private static final String SIGNATURE = "signature";
	private static final String ORDERID = "orderid";
	private static final String KEY_STATE = "state";
	
	private SQLiteDatabase _purchaseDB;
	private DatabaseHelper mDatabaseHelper;
	
	private static class DatabaseHelper extends SQLiteOpenHelper{
		private static final String DB_CREAT =  
				"CREATE TABLE IF NOT EXISTS " + DB_TABLE + " (" + 
			    KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
			    USER_ID + " TEXT," +
			    PURCHASE + " TEXT," +
				SIGNATURE + " TEXT," +
			    ORDERID + " TEXT," +
			    KEY_STATE + " INTEGER" +
			    ")";
		
		public DatabaseHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DB_CREAT);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// An upgrade discards all stored purchases instead of migrating them.
			db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE);
			onCreate(db);
		}
		
	}
	
	public static BillingDataBase _instance = null;
}
