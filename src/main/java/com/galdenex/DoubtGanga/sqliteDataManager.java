/*
 * Wraps one SQLite database for the app. The constructor only stores a Context, and openDatabase
 * must run before any other call because every method uses the db field it sets; close releases
 * it. Call-history rows are inserted with sync 0 and an empty call amount, then later updated by
 * row id with times, duration and amount. Generic helpers count, delete and query any named table,
 * and return Cursors that the caller must close. Failures in most table and row methods are logged
 * or swallowed, so callers may get a null cursor or a zero count instead of an exception.
 */
package com.galdenex.DoubtGanga;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.Locale;

public class sqliteDataManager {
	/**
	 * Used only to open or create the database file.
	 */
	Context sqContext;
	/**
	 * Null until openDatabase runs, which is the case isOpened reports as false.
	 */
	SQLiteDatabase db;
	String LOGTAG="iBooksDoubtStation";
	public sqliteDataManager(Context context)
	{
		sqContext=context;
	}

	public void openDatabase(String dbName)
	{
		db = sqContext.openOrCreateDatabase(dbName, SQLiteDatabase.CREATE_IF_NECESSARY, null);
		// Stamps version 1 on every open, whatever version the file held before.
		db.setVersion(1);
		db.setLocale(Locale.getDefault());
		db.setLockingEnabled(true);
	}

	public boolean isOpened()
	{
		if (db == null)
			return false;
		else
			return db.isOpen();
	}

	/**
	 * Can run on every start, because IF NOT EXISTS leaves an existing table and its rows
	 * untouched.
	 */
	public void createCallHistoryTable()
	{
		try
		{
			db.execSQL("CREATE TABLE if not exists ecdccallhistory (" +
					   "id INTEGER PRIMARY KEY AUTOINCREMENT,"	+
					   "reqcode TEXT," +
					   "studmob TEXT,"+
				   	   "studid TEXT,"  +
				   	   "starttime TEXT," +
				   	   "endtime TEXT,"	+
				   	   "remark TEXT," +
				   	   "slide TEXT," +
				   	   "duration INTEGER,"+
				   	   "sync INTEGER," +
				   	   "callamt TEXT" +
				   	   ");");
		}
		catch(Exception e)
		{
			Log.i(LOGTAG,"Create ecdccallhistory Table Error: " + e);
		}
	}
	
	/**
	 * The id comes from AUTOINCREMENT. duration arrives as text, and SQLite's INTEGER affinity
	 * stores numeric text such as "42" as the integer 42.
	 */
	public void insertIntoCallHistory(String ReqCode, String StudentMobile, String StudentId, String StartTime,String EndTime, String remark, String slideNo, String duration)
	{
		ContentValues cv;

		cv=new ContentValues();

		cv.put("reqcode", ReqCode);
		cv.put("studmob", StudentMobile);
		cv.put("studid", StudentId);
		cv.put("starttime", StartTime);
		cv.put("endtime", EndTime);
		cv.put("remark", remark);
		cv.put("slide", slideNo);
		cv.put("duration", duration);
		cv.put("sync", "0");
		cv.put("callamt", "");
		
		try 
		{
			db.insertOrThrow("ecdccallhistory", null, cv);
		} 
		catch (Exception e) 
		{
			Log.i(LOGTAG,"Fail to insert ibcallhistory Table Error: " +e);
		}
	}

	/**
	 * callID is the row id as text, bound as an argument; if no row matches, nothing changes and
	 * nothing is logged.
	 */
	public void updateCallHistory(String ReqCode,String callID, String StartTime,String EndTime, String duration)
	{
	
		ContentValues cv;

		cv=new ContentValues();

		cv.put("starttime", StartTime);
		cv.put("endtime", EndTime);
		cv.put("duration", duration);
		try 
		{
			db.update("ecdccallhistory", cv,"id=?",new String[] { callID });
		} 
		catch (Exception e) 
		{
			Log.i(LOGTAG,"Fail to insert ecdccallhistory Table Error: " +e);
		}
			
	
	}

	/**
	 * Sets only callamt on the row whose id equals callID, leaving the other columns as they are.
	 */
	public void updateCallAmount(String ReqCode,String callID, String callAmount)
	{
	
		ContentValues cv;

		cv=new ContentValues();

		cv.put("callamt", callAmount );
		
		try 
		{
			db.update("ecdccallhistory", cv,"id=?",new String[] { callID });
		} 
		catch (Exception e) 
		{
			Log.i(LOGTAG,"Fail to insert ecdccallhistory Table Error: " +e);
		}
			
	
	}
	
	public void deleteAll(String tablename)
	{
		db.delete(tablename, null, null);
	}
	public void deleteFor(String tablename, String whereClause)
	{
		// whereClause is a bare WHERE clause with no bound arguments; null deletes every row, like
		// deleteAll.
		db.delete(tablename, whereClause, null);
		
	}

	/**
	 * Loads every row into a cursor just to read getCount, and returns 0 both for an empty table
	 * and when the query fails.
	 */
	public int RecordCount(String tbname)
	{
		Cursor resulset;
		int count;
		count=0;
		try
		{

			resulset=db.query(tbname, null, null, null, null, null, null);
			count=resulset.getCount();
			resulset.close();
		}catch (Exception e) {
			Log.i(LOGTAG,"Read " + tbname + " Table Error: " + e);
		}
		return count;
	}

	
	/**
	 * whereClause and orderby go into the SQL as given, with no bound arguments, and null means no
	 * filter or the default order. Returns null if the query throws, so check for null before
	 * reading the row count.
	 */
	public Cursor SearchRecord(String whereClause,String tbname,String orderby)
	{
		Cursor rs=null;
		try
		{
			rs=db.query(tbname, null, whereClause, null, null, null, orderby);
			
		}catch (Exception e) {
			
		}
		return rs; //check with row count, if 0 then data not found.
			
	}
	public Cursor readDataToCursor(String tbname)
	{
		Cursor resulset = null;
		
		try { 
					
			resulset = db.query(tbname, null, null, null, null, null, null);
			return resulset;
			
			
		} catch (Exception e) {
			Log.i(LOGTAG,"Read Table to cursor Error: " + e);
		}
		
		return resulset;
	}
	/**
	 * sqlString is a WHERE clause without the WHERE keyword, for example "sync=0".
	 */
	public Cursor readDataToCursor(String tbname, String sqlString)
	{
		Cursor resulset = null;
		
		try { 
					
			resulset = db.query(tbname, null, sqlString, null, null, null, null);
			return resulset;
			
			
		} catch (Exception e) {
			Log.i(LOGTAG,"Read Table to cursor Error: " + e);
		}
		
		return resulset;
	}
	/**
	 * Runs a complete SQL statement with no bound arguments and returns null, without logging, if
	 * it fails.
	 */
	public Cursor readRawQueryToCursor(String sqlString)
	{
		Cursor resulset = null;
		
		try { 
			resulset = db.rawQuery(sqlString, null);
			return resulset;

		} catch (Exception e) {
			
		}
		
		return resulset;
	}
	
		
	/**
	 * Closes only if the database is still open, so a second call after a successful close does
	 * nothing.
	 */
	public void close()
	{
		if (db.isOpen())
			db.close();
	}
}
