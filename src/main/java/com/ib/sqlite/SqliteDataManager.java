package com.ib.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.Locale;

public class SqliteDataManager {
	
	/**
	 * Used only by openDatabase to open or create the file, so it must be non-null by then.
	 */
	Context sqContext;
	/**
	 * Shared handle that every table helper works through; it stays null until openDatabase runs.
	 */
	SQLiteDatabase db;
	 /**
	  * A plain file name, so openOrCreateDatabase resolves it inside the database directory that
	  * belongs to the Context's app.
	  */
	 final String DBNAME = "idostlite.db";

	/**
	 * Only stores the Context; no database work happens until openDatabase.
	 */
	public SqliteDataManager(Context c) {
		sqContext = c;
			
	}

	public void openDatabase() {
		// CREATE_IF_NECESSARY makes a first call create an empty file, and later calls open the
		// existing one with its tables intact.
		db = sqContext.openOrCreateDatabase(DBNAME, SQLiteDatabase.CREATE_IF_NECESSARY, null);
    	// This sets the file's user_version to 1 on every open, so no upgrade logic keys on it;
    	// schema growth is handled by the column scans in the create methods instead.
    	db.setVersion(1);
    	// The default locale controls the LOCALIZED collation that SQLite uses for this handle.
    	db.setLocale(Locale.getDefault());
    	db.setLockingEnabled(true);
   
	}

	public boolean isOpened() {
		// Returns false before openDatabase has run, and also after close, because db stays
		// non-null but no longer reports itself open.
		if (db == null)
			return false;
		else
			return db.isOpen();
	}

	/**
	 * Updates rows of any table whose id column equals id, bound as a ? argument so the value
	 * needs no quoting. The table name is placed into the SQL as given. Zero matching rows is not
	 * an error, so "data updated" is printed even when nothing changed.
	 */
	public void updateTable(String tableName, ContentValues cv, String id) {
		try {
			db.update(tableName, cv, "id=?",
					new String[] { id });
			System.out.println("data updated");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void createTableUsers(){
		try {
			// Holds the full current column list; on an existing table this is a no-op, and that
			// table is brought up to date by the scan below. Errors are ignored so the scan still
			// runs.
			db.execSQL("CREATE TABLE if not exists users (id INTEGER PRIMARY KEY AUTOINCREMENT,phone TEXT,fullname TEXT,email TEXT,avatar TEXT,status INTEGER,type INTEGER,lastlogin LONG,branch TEXT,crsmode TEXT,rollno INTEGER,mcatid INTEGER,subcode INTEGER);");
		}catch(Exception e){	
		}
		// One flag per column that the scan must confirm; each starts false and becomes true when
		// table_info lists that name.
		boolean bbranch = false;
		boolean bcrsmode = false;
		boolean brollno = false;
		boolean bmcatid = false;
		boolean bsubcode = false;
		try {
			Cursor c = db.rawQuery("PRAGMA table_info(users)", null);
			if (c.moveToFirst()) {
				do {
					String name = c.getString(1);
					if (name.equals("branch")) {
						bbranch = true;
					}
					if (name.equals("crsmode")) {
						bcrsmode = true;
					}
					if (name.equals("rollno")) {
						brollno = true;
					}
					if (name.equals("mcatid")) {
						bmcatid = true;
					}
					if (name.equals("subcode")) {
						bsubcode = true;
					}
				} while (c.moveToNext());
			}
			c.close();
			// Each missing column needs its own ALTER, because SQLite adds one column per
			// statement, and existing rows get NULL in it. Example: a users table with only the
			// first eight columns leaves all five flags false, so five ALTERs run and it reaches
			// the same 13 columns as a new table. If one ALTER throws, the later ones in this
			// block are skipped and only logged.
			if (!bbranch) {
				db.execSQL("ALTER TABLE users ADD COLUMN branch TEXT");
			}
			if (!bcrsmode) {
				db.execSQL("ALTER TABLE users ADD COLUMN crsmode TEXT");
			}
			if (!brollno) {
				db.execSQL("ALTER TABLE users ADD COLUMN rollno INTEGER");
			}
			if (!bmcatid) {
				db.execSQL("ALTER TABLE users ADD COLUMN mcatid INTEGER");
			}
			if (!bsubcode) {
				db.execSQL("ALTER TABLE users ADD COLUMN subcode INTEGER");
			}
		} catch (Exception e) {
			Log.i("createTableUsers","Create users Table Error: " + e);
		}
	}

	/**
	 * Builds one users row and lets AUTOINCREMENT assign id; catid goes into column mcatid. status
	 * and type arrive as Strings, but the columns have INTEGER affinity, so numeric text such as
	 * "2" is stored as the integer 2. The new row id is discarded and failures are only logged.
	 */
	public void insertUsers(String phone, String fullname, String email, String avatar, String status, String type, String branch, String crsmode, int rollno, int catid, int subcode){
		ContentValues values = new ContentValues();
		values.put("phone", phone);
		values.put("fullname", fullname);
		values.put("email", email);
		values.put("avatar", avatar);
		values.put("branch", branch);
		values.put("rollno", rollno);
		values.put("crsmode", crsmode);
		values.put("status", status);
		values.put("type", type);
		// lastlogin's declared type LONG gives NUMERIC affinity, so the text "0" is stored as the
		// integer 0.
		values.put("lastlogin", "0");
		values.put("mcatid", catid);
		values.put("subcode", subcode);
		try {
			db.insertOrThrow("users", null, values);
		} catch (Exception e){
			Log.i("insertUsers","Fail to insert users Table Error: " + e);
		}
	}

	public void updateUsers(String index, ContentValues values){
		try {
			// index is the row id as text, bound to id=?, and only the columns present in values
			// change.
			db.update("users", values, "id=?", new String[] { index });
		} catch(Exception e){
			Log.i("updateUsers","Fail to update users Table Error: " + e);
		}
	}

	// create dgprofile
	public void createDG_ProfileTable() {
		try {

			// A new table already includes nregdno; the scan below adds it to an existing table
			// that lacks it.
			db.execSQL("CREATE TABLE if not exists dgprofile (id INTEGER PRIMARY KEY AUTOINCREMENT,mmobile TEXT,mclass INTEGER,ddob TEXT,mcity TEXT,mstate TEXT,mcountry TEXT,mpincod TEXT,msync INTEGER,nregdno INTEGER)");
				System.out.println("SqliteDataManager Create DG_Profile table");
		} catch (Exception e) {
			System.out.println("SqliteDataManager Create DG_Profile Table Error: " + e);
		}
		// Only nregdno is checked, so this is the only column the scan can add to dgprofile.
		boolean bnregdno = false;
		try {

			Cursor c = db.rawQuery("PRAGMA table_info(dgprofile)", null);
			if (c.moveToFirst()) {
				do {
					String name = c.getString(1);

					if (name.equals("nregdno")) {
						bnregdno = true;
					}

				} while (c.moveToNext());

			}
			c.close();


			if (!bnregdno) {
				db.execSQL("ALTER TABLE dgprofile ADD COLUMN nregdno INTEGER");
			}

		} catch (Exception e) {
			Log.i("createTableUsers","Create users Table Error: " + e);
		}

	}

	public long insertDG_ProfileTable(String mmobile, int mclass, String mcity,String mstate, String mpincod, String nregdno){
		// Starts at 0, so a failed insert returns 0, which AUTOINCREMENT never assigns because its
		// ids start at 1.
		long rId = 0;
		try {
			ContentValues values = new ContentValues();
			values.put("mmobile", mmobile);
			values.put("mclass", mclass);
			values.put("mcity", mcity);
			values.put("mstate", mstate);
			values.put("mpincod",mpincod);
			// ddob starts empty, mcountry takes a fixed value and msync starts at 0; only the
			// other fields come from the caller.
			values.put("ddob","");
			values.put("mcountry", "India");
			values.put("msync", "0");
			// nregdno arrives as a String into an INTEGER column, so numeric text is stored as an
			// integer and other text stays text.
			values.put("nregdno", nregdno);
			rId = db.insertOrThrow("dgprofile", null, values);
			System.out.println("SqliteDataManager inserted in DG_Profile");
		} catch (Exception e) {
			System.out.println("SqliteDataManager Fail to insert DG_Profile Error: " + e);
		}
		return rId;
	}
	
	public void updateDG_Profile(String index, ContentValues values){
		try {
			// Same id=? update as updateUsers, against dgprofile.
			db.update("dgprofile", values, "id=?", new String[] { index });
		} catch(Exception e){
			Log.i("updateUsers","Fail to update users Table Error: " + e);
		}
	}

	// create messages
	public void createMessagesTable() {
		try {
			// The CREATE lists the full schema; the four flags below cover the columns the scan
			// may have to add to an existing messages table.
			db.execSQL("CREATE TABLE if not exists messages (id INTEGER PRIMARY KEY AUTOINCREMENT,msgtext TEXT,attachfile TEXT,filesize LONG,muser TEXT,msgtype INTEGER,msgdate LONG,status INTEGER,mstate INTEGER,msgother INTEGER,refid INTEGER,replyid INTEGER,mdoubt INTEGER,mdone INTEGER);");

		} catch (Exception e) {
			
		}
		boolean brefid = false;
		boolean breplyid = false;
		boolean bmdone = false;
		boolean bmdoubt = false;
		try {

			Cursor c = db.rawQuery("PRAGMA table_info(messages)", null);
			if (c.moveToFirst()) {
				do {
					String name = c.getString(1);

					if (name.equals("refid")) {
						brefid = true;
					}
					if (name.equals("replyid")) {
						breplyid = true;
					}
					if (name.equals("mdone")) {
						bmdone = true;
					}
					if (name.equals("mdoubt")) {
						bmdoubt = true;
					}


				} while (c.moveToNext());

			}
			c.close();

			
				// Each absent column is added separately; one failure skips the remaining ALTERs
				// and is logged.
				if (!brefid) {
					db.execSQL("ALTER TABLE messages ADD COLUMN refid INTEGER");
				}
				if (!breplyid) {
					db.execSQL("ALTER TABLE messages ADD COLUMN replyid INTEGER");
				}
				if (!bmdone) {
					db.execSQL("ALTER TABLE messages ADD COLUMN mdone INTEGER");
				}
				if (!bmdoubt) {
					db.execSQL("ALTER TABLE messages ADD COLUMN mdoubt INTEGER");
				}
			
		} catch (Exception e) {
			Log.i("createMessagesTable","Create messages Table Error: " + e);
		}

	}

	public long insertMessages(String msgtext, String attachfile, long filesize, String muser, int msgtype, long msgdate, int status,int mstate, int msgother, int refid, int replyid, int mdoubt) {
		// Unlike dgprofile, the caller passes nearly every column; only mdone is fixed.
		ContentValues values = new ContentValues();
		values.put("msgtext", msgtext);
		values.put("attachfile", attachfile);
		values.put("filesize", filesize);
		values.put("muser", muser);
		values.put("msgtype", msgtype);
		values.put("msgdate", msgdate);
		values.put("status", status);
		values.put("mstate", mstate);
		values.put("msgother", msgother);
		values.put("refid", refid);
		values.put("replyid", replyid);
		// mdone always starts as "0", stored as integer 0 under INTEGER affinity.
		values.put("mdone", "0");
		values.put("mdoubt", mdoubt);
		// Returns -1 on failure here, while the dgprofile, exam and book inserts return 0.
		long rId = -1;
		try {
			rId = db.insertOrThrow("messages", null, values);
		}catch(Exception e){
		}
		return rId;
	}

	public void updateMessages(String id, ContentValues values){
		try {
			// Only the columns present in values change, in the row whose id matches.
			db.update("messages", values, "id=?", new String[] { id });
		} catch(Exception e){
			Log.i("updateMessages","Fail to update messages Table Error: " + e);
		}
	}

	// create dgdoubts 
	public void createDGDoubtsTable(){
		try {
			// Exceptions are ignored so the column scan below still runs.
			db.execSQL("CREATE TABLE if not exists dgdoubts (id INTEGER PRIMARY KEY AUTOINCREMENT,doubtno INTEGER,qncode INTEGER,subcode INTEGER,muser TEXT,msgtext TEXT,attachfile TEXT,filesize LONG,msgdate LONG,msgtype INTEGER,status INTEGER,mstate INTEGER,daction INTEGER,mactive INTEGER,mref TEXT,mydoubt INTEGER);");

		} catch (Exception e) {
			
		}
		boolean bmref = false;
		boolean bmydoubt = false;
		try {

			// Looks only for mref and mydoubt, the columns this scan can add to an existing
			// dgdoubts table.
			Cursor c = db.rawQuery("PRAGMA table_info(dgdoubts)", null);
			if (c.moveToFirst()) {
				do {
					String name = c.getString(1);

					if (name.equals("mref")) {
						bmref = true;
					}
					if (name.equals("mydoubt")) {
						bmydoubt = true;
					}

				} while (c.moveToNext());

			}
			c.close();

				// Both ALTERs share one try block whose catch is empty, so a failure here leaves
				// no trace.
				if (!bmref) {
					db.execSQL("ALTER TABLE dgdoubts ADD COLUMN mref TEXT");
				}
				if (!bmydoubt) {
					db.execSQL("ALTER TABLE dgdoubts ADD COLUMN mydoubt INTEGER");
				}
			
		} catch (Exception e) {
		}

	}

	// insert dgdoubt
	public long insertDGDoubts(String msgtext, String attachfile, long filesize,String muser, int msgtype, long msgdate, int status,int mstate, int doubtno, int qncode, int subcode, int daction, String mref, int mydoubt){
		// The dgdoubts row mixes caller data with fixed defaults: mactive always starts at "1".
		ContentValues values = new ContentValues();
		values.put("doubtno", doubtno);
		values.put("qncode", qncode);
		values.put("subcode", subcode);
		values.put("msgtext", msgtext);
		values.put("attachfile", attachfile);
		values.put("filesize", filesize);
		values.put("muser", muser);
		values.put("msgtype", msgtype);
		values.put("msgdate", msgdate);
		values.put("status", status);
		values.put("mstate", mstate);
		// Concatenation turns daction into text, and INTEGER affinity stores it back as an
		// integer.
		values.put("daction", ""+daction);	
		values.put("mactive", "1");
		// Concatenation turns a null mref into the four-letter text null rather than SQL NULL.
		values.put("mref", ""+mref);
		values.put("mydoubt", mydoubt);	
		// Stays -1 when insertOrThrow throws; the exception is dropped without logging.
		long rId = -1;
		try {
			rId = db.insertOrThrow("dgdoubts", null, values);
		}catch(Exception e){
		}
		return rId;
	}

	// update dgdoubt
	public void updateDGDoubts(String id, ContentValues values){
		try {
			// Exceptions are dropped, so the caller cannot tell a failed update from one that
			// matched no row.
			db.update("dgdoubts", values, "id=?", new String[] { id });
		} catch(Exception e){
		}
	}

	// create bcastsolns
	public void createBCASTSolnsTable() {
		try {
			// A new bcastsolns table has mtitle already; the scan below adds it to an existing
			// table that lacks it.
			db.execSQL("CREATE TABLE if not exists bcastsolns (id INTEGER PRIMARY KEY AUTOINCREMENT,doubtno INTEGER,muser TEXT,msgtext TEXT,attachfile TEXT,filesize LONG,msgdate LONG,msgtype INTEGER,mstate INTEGER,mactive INTEGER,convid INTEGER,mtitle TEXT);");

		} catch (Exception e) {
			
		}
        // mtitle is the only column this scan checks or adds.
        boolean bmtitle =false;
		try {

			Cursor c = db.rawQuery("PRAGMA table_info(bcastsolns)", null);
			if (c.moveToFirst()) {
				do {
					String name = c.getString(1);

					if (name.equals("mtitle")) {
						bmtitle = true;
					}
				} while (c.moveToNext());

			}
			c.close();
             if(!bmtitle){
				db.execSQL("ALTER TABLE bcastsolns ADD COLUMN mtitle TEXT");
			}
		} catch (Exception e) {
		}

	}

	// insert bcastsoln
	public long insertBCASTSolns(String msgtext, String attachfile, long filesize,String muser, int msgtype, long msgdate, int mstate, int doubtno, int convid, String mtitle){
		ContentValues values = new ContentValues();
		values.put("msgtext", msgtext);
		values.put("attachfile", attachfile);
		values.put("filesize", filesize);
		values.put("muser", muser);
		values.put("msgtype", msgtype);
		values.put("msgdate", msgdate);
		values.put("mstate", mstate);
		values.put("doubtno", doubtno);
		values.put("convid", convid);
		// Every new broadcast solution row starts with mactive set to 1.
		values.put("mactive", "1");
		// As with mref in dgdoubts, a null mtitle is stored as the text null.
		values.put("mtitle", ""+mtitle);
		// Stays -1 when the insert throws; nothing is logged.
		long rId = -1;
		try {
			rId = db.insertOrThrow("bcastsolns", null, values);
		}catch(Exception e){
		}
		return rId;
	}

	// update bcastsoln
	public void updateBCASTSolns(String id, ContentValues values){
		try {
			// Silent on failure, like the other dgdoubts-family updates.
			db.update("bcastsolns", values, "id=?", new String[] { id });
		} catch(Exception e){
		}
	}

	// create dgconversations
	public void createDGConversationsTable(){
		try {
			// The table created here is named conversations, which is the name every conversation
			// insert and update uses.
			db.execSQL("CREATE TABLE if not exists conversations (id INTEGER PRIMARY KEY AUTOINCREMENT,doubtno INTEGER,muser TEXT,msgtext TEXT,attachfile TEXT,filesize LONG,msgother INTEGER,msgdate LONG,msgtype INTEGER,status INTEGER,mstate INTEGER,mactive INTEGER,convid INTEGER);");

		} catch (Exception e) {
			
		}
		// Only convid is checked, so it is the only column added to an existing conversations
		// table.
		boolean bconvid = false;
		try {

			Cursor c = db.rawQuery("PRAGMA table_info(conversations)", null);
			if (c.moveToFirst()) {
				do {
					String name = c.getString(1);

					if (name.equals("convid")) {
						bconvid = true;
					}
				} while (c.moveToNext());

			}
			c.close();
			
				if (!bconvid) {
					db.execSQL("ALTER TABLE conversations ADD COLUMN convid INTEGER");
				}
			
		} catch (Exception e) {
		}

	}

	// insert conversation
	public long insertConversations(String msgtext, String attachfile, long filesize,String muser, int msgtype, long msgdate, int status,int mstate, int msgother, int doubtno, int convid){
		// Row shape matches conversations; mactive always starts at "1", and the rest comes from
		// the caller.
		ContentValues values = new ContentValues();
		values.put("msgtext", msgtext);
		values.put("attachfile", attachfile);
		values.put("filesize", filesize);
		values.put("muser", muser);
		values.put("msgtype", msgtype);
		values.put("msgdate", msgdate);
		values.put("status", status);
		values.put("mstate", mstate);
		values.put("msgother", msgother);
		values.put("doubtno", doubtno);
		values.put("convid", convid);
		values.put("mactive", "1");
		// Returns the new row id, or -1 when the insert throws.
		long rId = -1;
		try {
			rId = db.insertOrThrow("conversations", null, values);
		}catch(Exception e){
		}
		return rId;
	}

	// update conversation
	public void updateConversations(String id, ContentValues values){
		try {
			// Exceptions are dropped.
			db.update("conversations", values, "id=?", new String[] { id });
		} catch(Exception e){
		}
	}


	// create mvideos
	public void createMVideosTable(){
		try {
			// Same columns as conversations, but there is no column scan, so an existing mvideos
			// table is never altered.
			db.execSQL("CREATE TABLE if not exists mvideos (id INTEGER PRIMARY KEY AUTOINCREMENT,doubtno INTEGER,muser TEXT,msgtext TEXT,attachfile TEXT,filesize LONG,msgother INTEGER,msgdate LONG,msgtype INTEGER,status INTEGER,mstate INTEGER,mactive INTEGER,convid INTEGER);");

		} catch (Exception e) {
			
		}

	}

	// insert mvideo
	public long insertMVideos(String msgtext, String attachfile, long filesize,String muser, int msgtype, long msgdate, int status,int mstate, int msgother, int doubtno, int convid){
		// Fills the same fields as insertConversations, against mvideos; mactive starts at "1".
		ContentValues values = new ContentValues();
		values.put("msgtext", msgtext);
		values.put("attachfile", attachfile);
		values.put("filesize", filesize);
		values.put("muser", muser);
		values.put("msgtype", msgtype);
		values.put("msgdate", msgdate);
		values.put("status", status);
		values.put("mstate", mstate);
		values.put("msgother", msgother);
		values.put("doubtno", doubtno);
		values.put("convid", convid);
		values.put("mactive", "1");
		// -1 signals a failed insert.
		long rId = -1;
		try {
			rId = db.insertOrThrow("mvideos", null, values);
		}catch(Exception e){
		}
		return rId;
	}

	// update mvideo
	public void updateMVideos(String id, ContentValues values){
		try {
			// Exceptions are dropped.
			db.update("mvideos", values, "id=?", new String[] { id });
		} catch(Exception e){
		}
	}
	
	// create mvideoswatch
	public void createMVideosWatchTable(){
		try {
			// No column scan follows, so this schema applies only when the table is first created.
			db.execSQL("CREATE TABLE if not exists mvideoswatch (id INTEGER PRIMARY KEY AUTOINCREMENT,vdoid INTEGER,mdate TEXT,mperc INTEGER,msync INTEGER);");

		} catch (Exception e) {
			
		}

	}

	// insert mvideowatch
	public long insertMVideosWatch(int vdoid, String mdate, String mperc, String msync){
		// mperc and msync arrive as Strings into INTEGER columns, so numeric text like "75" is
		// stored as the integer 75.
		ContentValues values = new ContentValues();
		values.put("vdoid", vdoid);
		values.put("mdate", mdate);
		values.put("mperc", mperc);
		values.put("msync", msync);
		long rId = -1;
		try {
			rId = db.insertOrThrow("mvideoswatch", null, values);
		}catch(Exception e){
		}
		return rId;
	}

	// update mvideowatch
	public void updateMVideosWatch(String id, ContentValues values){
		try {
			// Exceptions are dropped.
			db.update("mvideoswatch", values, "id=?", new String[] { id });
		} catch(Exception e){
		}
	}

	// create dgfeedbacks
	public void createDGFeedbacksTable(){
		try {
			// mrate's DOUBLE type gives REAL affinity, so the text "4.5" passed by
			// insertDGFeedbacks is stored as the real number 4.5.
			db.execSQL("CREATE TABLE if not exists dgfeedbacks (id INTEGER PRIMARY KEY AUTOINCREMENT,doubtno INTEGER,mUtype TEXT,mOptions TEXT,mcomment TEXT,mrate DOUBLE,msync INTEGER);");

		} catch (Exception e) {
			
		}

	}

	//insert dgfeedbacks
	public long insertDGFeedbacks(int doubtno, String mUtype, String mOptions, String mcomment, String mrate, String msync){
		// All fields come from the caller; the row id is -1 when the insert throws.
		ContentValues values = new ContentValues();
		values.put("doubtno", doubtno);
		values.put("mUtype", mUtype);
		values.put("mOptions", mOptions);
		values.put("mcomment", mcomment);
		values.put("mrate", mrate);			
		values.put("msync", msync);			
		long rId  =-1;
		try {
			rId = db.insertOrThrow("dgfeedbacks", null, values);
		}catch(Exception e){
		}
		return rId;
	}

	// update dgfeedbacks
	public void updateDGFeedbacks(String id, ContentValues values){
		try {
			// Exceptions are dropped.
			db.update("dgfeedbacks", values, "id=?", new String[] { id });
		} catch(Exception e){
		}
	}

	// create dgsettings
	public void createDGSettingsTable(){
		try {
			// The table created here is named dgconfig, the name the settings insert and update
			// use.
			db.execSQL("CREATE TABLE if not exists dgconfig (id INTEGER PRIMARY KEY AUTOINCREMENT,varname TEXT,value TEXT,desc TEXT);");

		} catch (Exception e) {
			
		}
	}

	//insert dgsettings
	public void insertDGSettings(String varname, String value, String desc){
		// varname has no UNIQUE constraint, so inserting the same varname twice creates two rows;
		// updates go by id, not by name.
		ContentValues values = new ContentValues();
		values.put("varname", varname);
		values.put("value", value);
		values.put("desc", desc);
		try {
			db.insertOrThrow("dgconfig", null, values);
		}catch(Exception e){	
		}
	}

	//update dgsettings
	public void updateDGSettings(String id, ContentValues values){
		try {
			// Exceptions are dropped.
			db.update("dgconfig", values, "id=?", new String[] { id });
		} catch(Exception e){
		}
	}

	// create subscribe
	public void createChannelSubscritionTable(){
		try {
			// No column scan follows, so this schema applies only when the table is first created.
			db.execSQL("CREATE TABLE if not exists subscribe (id INTEGER PRIMARY KEY AUTOINCREMENT,channelid TEXT,channelname TEXT,expdate LONG,mdone INTEGER);");

		} catch (Exception e) {
			
		}

	}

	// subscribe
	public long insertChannelSubscrition(String channelid, String channelname, long expdate){
		// mdone always starts at 1 here, while messages start their mdone at 0.
		ContentValues values = new ContentValues();
		values.put("channelid", channelid);
		values.put("channelname", channelname);
		values.put("expdate", expdate);
		values.put("mdone", 1);	
		// -1 signals a failed insert.
		long rId = -1;
		try {
			rId = db.insertOrThrow("subscribe", null, values);
		}catch(Exception e){
		}
		return rId;
	}

	// update subscribe
	public void updateChannelSubscrition(String id, ContentValues values){
		try {
			// Exceptions are dropped.
			db.update("subscribe", values, "id=?", new String[] { id });
		} catch(Exception e){
		}
	}

	// create examresponse
	public void createExamAnsweringTable(){
		try {

			// Failures are printed instead of logged, and there is no column scan.
			db.execSQL("CREATE TABLE if not exists examresponse (id INTEGER PRIMARY KEY AUTOINCREMENT,testid TEXT,qstno INTEGER,mactualans TEXT,mstudans TEXT,mmark INTEGER,attempts INTEGER,ncorrect INTEGER,nreview INTEGER,mdesc TEXT);");
			System.out.println("SqliteDataManager Create examresponse table");
		} catch (Exception e) {
			System.out.println("SqliteDataManager Create examresponse Table Error: " + e);
		}
	}

	public long insertExamAnswering(String testid,int qstno,String mactualans,String mstudans,int mmark,int ncorrect,int nreview){
		// Starts at 0, so a failed insert returns 0.
		long rId = 0;
		try {
			ContentValues values = new ContentValues();
			values.put("testid", testid);
			values.put("qstno", qstno);
			values.put("mactualans", mactualans);
			values.put("mstudans", mstudans);
			values.put("mmark", mmark);
			// attempts always starts at 1 and mdesc starts empty; the caller sets the other values
			// and can change these later through updateExamAnswering.
			values.put("attempts","1");
			values.put("ncorrect", ncorrect);
			values.put("nreview", nreview);
			values.put("mdesc", "");
			rId = db.insertOrThrow("examresponse", null, values);
			System.out.println("SqliteDataManager inserted in examresponse");
		} catch (Exception e) {
			System.out.println("SqliteDataManager Fail to insert examresponse Error: " + e);
		}
		return rId;
	}

	public void updateExamAnswering(String index, ContentValues values){
		try {
			// Exceptions are dropped.
			db.update("examresponse", values, "id=?", new String[] { index });
		} catch(Exception e){

		}
	}
	
	//create bookDetails
	
	public void createbooksTable(){
		try {

			// Failures are printed, and there is no column scan.
			db.execSQL("CREATE TABLE if not exists bookdetails (id INTEGER PRIMARY KEY AUTOINCREMENT,bookname TEXT,authname TEXT,subject INTEGER,mtype INTEGER,desc TEXT);");
			System.out.println("SqliteDataManager Create book table");
		} catch (Exception e) {
			System.out.println("SqliteDataManager Create book Table Error: " + e);
		}
	}
	
	
	public long insertbookTable(String bookname, String authname, int subject,int mtype) {
		// Starts at 0, so a failed insert returns 0; desc always starts empty.
		long rId = 0;
		try {
			ContentValues values = new ContentValues();
			values.put("bookname", bookname);
			values.put("authname", authname);
			values.put("subject", subject);
			values.put("mtype", mtype);			
			values.put("desc", "");
			rId = db.insertOrThrow("bookdetails", null, values);
			System.out.println("SqliteDataManager inserted in BOOKS");
		} catch (Exception e) {
			System.out.println("SqliteDataManager Fail to insert book Error: " + e);
		}
		return rId;
	}
	



	/**
	 * Runs any single SQL statement; true means only that it did not throw, not that any row
	 * changed.
	 */
	public boolean updateQuery(String query) {
		boolean b = false;
		try {
			db.execSQL(query);
			b = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return b;
	}
    
    /**
     * Each ? in query binds to the next element of args. A failure returns null, so callers must
     * check for null and close any cursor they get.
     */
    public Cursor readRawQueryToCursor(String query, String... args){
    	Cursor c = null;
    	try {
    		c = db.rawQuery(query, args);
    	}catch (Exception e){
    		e.printStackTrace();
    	}
    	return c;
    }
    
    /**
     * A null where clause removes every row but keeps the table; the AUTOINCREMENT counter is kept
     * too, so new ids continue after the previous maximum.
     */
    public void deleteAllRows(String table) {
    	try {
    		db.delete(table, null, null);   
    		System.out.println("all row deleted");
    	}catch (Exception e){
    		e.printStackTrace();
    	}
    }
    
    public void droptable(String table) {
    	try {
    		// No IF EXISTS, so dropping a missing table throws and only prints a stack trace; the
    		// matching create method rebuilds the table.
    		String DROP_TABLE = "drop table " + table+";";
    		db.execSQL(DROP_TABLE);
    		System.out.println("table deleted");
    	}catch (Exception e){
    		e.printStackTrace();
    	}
    }
    
    /**
     * Deletes every row like deleteAllRows, but any exception reaches the caller.
     */
    public void deleteAll(String tbname){
		db.delete(tbname, null, null);
	}
	/**
	 * whereClause is used without bound arguments. A null whereClause deletes every row.
	 */
	public void deleteConditionalRows(String tbname, String whereClause){
		try{
			// The count of deleted rows that delete returns is discarded.
			db.delete(tbname, whereClause, null);
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	
	public void close(){
		// The isOpen check makes a repeated close a no-op; openDatabase can reopen the file
		// afterwards.
		if(db.isOpen()){
			db.close();
		}
	}

}
