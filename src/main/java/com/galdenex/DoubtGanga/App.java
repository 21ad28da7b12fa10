/*
 * Application subclass that, when the process starts, builds the shared SQLite store and the
 * in-memory queues, loads saved settings from shared preferences, and restores device activation
 * and expiry from an encrypted activation file and a key-value settings table; it then starts the
 * push notification service. Nearly all state lives in public static fields that other classes
 * read directly, so those fields are only populated after onCreate has run. getSettings and
 * setValueSettings form a small key-value layer over the dgconfig table: the update* methods write
 * through it and the get* methods restore from it on the next start.
 */
package com.galdenex.DoubtGanga;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;

import com.ib.Player.AudioPlayer;
import com.ib.sqlite.SqliteDataManager;
import com.ib.utils.DeviceUtils;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class App extends Application{
	 /* Variables */
    
	private static App Instance;
	public static Context appContext;
    
    /**
     * Names of the two activation files in the app's private files directory. The second,
     * key-encrypted file is preferred, and checkDeviceIsActive migrates the first into it.
     */
    public static final String actvfile1 = "adactinf0.bsd";
	public static final String actvfile2 = "dgactibqx2.bsd";
	public static SqliteDataManager sdm;
	public static AudioPlayer audioPlayer;
	/**
	 * Shared format for the validupto2 setting. updateValidUpto writes with it and checkAppExpire
	 * parses with it, so changing the pattern makes stored values unreadable.
	 */
	public static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	/**
	 * Bound to the main looper in onCreate and null until then.
	 */
	public static volatile Handler applicationHandler = null;
	public static String ibPath = "";
	
	/**
	 * Each of these work lists is created empty in initApplication, so every one is null until
	 * onCreate has run.
	 */
	public static ArrayList<String> mid_deliveredStatus;
	public static ArrayList<String> deliveredMessages; // chat messages to be marked as delivered
	
	public static ArrayList<String> did_deliveredStatus; // doubt messages to be marked as delivered
	public static ArrayList<String> deliveredDoubts; // doubt messages to be marked as delivered
	
	public static ArrayList<String> cid_deliveredStatus;
	public static ArrayList<String> deliveredConvs;
	
	public static ArrayList<String> errorMessagesToSync;
	public static ArrayList<String> updateClearedActions_al;
	public static ArrayList<String> updateNotClearedActions_al;
	
	/**
	 * Queued file transfers, each entry an array of strings.
	 */
	public static ArrayList<String[]> fileDownloadQueue;
	public static ArrayList<String[]> fileUploadQueue;
	
	/**
	 * Keys in the settingprefers shared preferences read by initApplication. Mode, sync time,
	 * sound flag and valid-upto are stored as strings; the other keys are stored as ints.
	 */
	public static final String prefmode = "mode";
	public static final String prefsyntime = "synctime";
	public static final String prefsndnoti = "sndnoti";
	public static final String prefDGGuru = "dgguru";
	public static final String prefDGGuruLvl = "dggurulvl";
	public static final String prefUserType = "dgusertype";
	public static final String prefDGServerStatus = "dgserverstatus";
	public static final String prefDGMaxDoubts = "dgmaxdoubts";
	public static final String prefDGValidUpto = "dgvalidupto";
	public static final String prefDGAds = "dgshowads";
	public static final String prefDGAppPrimary = "dgprimaryapp";
	public static final String prefDGBalance = "dgbalance";
	public static final String settingpreferance = "settingprefers";
	public static SharedPreferences settingsharepreferance;
	public static int NOTIFICATION_ID = 121201;
	
	public static String appVersion = "5.0004";
	public static long dgID = 0;
	public static int instID = 0;
	public static String StudentCourse = "";
	public static String instLogo = "";
	public static int DefaultSubjectView = 0;
	public static int DefaultFilter = 2;
	
	public static boolean canSyncContacts = true;
	public static boolean canSyncMessages = true; 
	public static boolean canSendFailedMessages = true; 
	public static boolean dataSyncing = false; 
	public static boolean showPendingNotification = false; 
	
	public static boolean AvailableNewUpdate = false;  
	public static boolean checkForNewUpdate = true;  
	public static boolean downloadingApk = false;  
	
	public static boolean IsStudentApp = true;  
	public static boolean isBannerAdsshown = false;
	public static boolean networkAvailable = false;
	public static boolean ServiceStarted = false;
	public static boolean MessengerStarted = false;
	public static boolean BCASTChannelUsr = false;
	public static boolean DoubtGangaOpened = false;
	
	public static HashMap<String, String> Users_hm = new HashMap<String, String>();
	public static HashMap<Integer, ArrayList<String>> rollno_hm = new HashMap<Integer, ArrayList<String>>();
    /* Public Methods */
    
    public App() { super();	}
    
    public static App getInstance() { return Instance; }
    
    @Override
    public void onCreate() {
    	// Order matters here. Instance is set before the handler is built through getInstance.
    	// initApplication opens the database before InitDeviceActivation queries settings. The
    	// service is started last, once user state is known.
    	super.onCreate();
    	Instance = this;
    	appContext = this;
    	applicationHandler = new Handler(getInstance().getMainLooper());
        initApplication();
        InitDeviceActivation();
		// This runs after the stored preferences are read and InitDeviceActivation has loaded the
		// mobile number, so for other numbers networkMode and syncTime are overridden regardless
		// of what was saved.
		if(UserInfo.MobileNo.equals("5550000003") || UserInfo.MobileNo.equals("5550000004")  || UserInfo.MobileNo.equals("5550000001")) {
			dgSettings.studentGuru = 1;
		} else {
			dgSettings.networkMode = 1;
			dgSettings.syncTime = 0;
		}
        startService();
    }
    
    /**
     * Restores the expiry time from the validupto2 setting, and starts a new period through
     * updateValidUpto when none is stored. A value that fails to parse is ignored, leaving
     * validUpto as it was, which is null at startup and so not disabled.
     */
    public void checkAppExpire() {
		try {
			String[] itm = getSettings("validupto2");
			if(itm == null) {
				updateValidUpto();
			} else {
				String sdt = itm[1];
				Date dt = sdf.parse(sdt.trim());
				System.out.println("Valid Upto " + sdt);
				DeviceInfo.setValidUpto(dt);
			}
		} catch(Exception e) {}
	}
    
    /**
     * Keeps the static field and the dgid setting in step, so that getDGID restores the value on
     * the next start.
     */
    public static void updateDGID(Long dgid) {
    	dgID = dgid;
    	setValueSettings("dgid", "" + dgid,"");
    }
    
    public static void updateInstID(int inid) {
    	instID = inid;
    	// The logo address is derived from the id, so it is rebuilt both here and in getInstID.
    	instLogo = "http://www.schoolhost.example/images/logos/inst" + instID + ".png";
    	setValueSettings("instid", "" + instID,"");
    }
    
    public static void updateStudentCourse(String course) {
    	// Question marks are stripped before both the field and the stcrs setting are written.
    	StudentCourse = course.replace("?", "");
    	setValueSettings("stcrs", StudentCourse,"");
    }
    
    /**
     * Chooses the 1024-based unit from the base-1024 logarithm. For 1536 the logarithm is about
     * 1.058, truncated to 1, so 1536/1024 formats as "1.5 KB"; for 1023 it is 0, giving "1,023 B".
     * Sizes of zero or below return "0" before the logarithm is taken.
     */
    public static String getReadableFileSize(long size) {
        if(size <= 0) return "0";
        final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
        int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }
    
    @SuppressLint("NewApi")
	public static float megabytesAvailable(File f) {
        StatFs stat = new StatFs(f.getPath());
        long bytesAvailable = 0;
        // Uses the long-returning StatFs getters from API 18 on. On older versions the int getters
        // are widened to long before multiplying, so large volumes cannot overflow.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            bytesAvailable = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();    
        } else {
            bytesAvailable = (long)stat.getBlockSize() * (long)stat.getAvailableBlocks();    
        }
        // Example: 2560 free blocks of 4096 bytes are 10485760 bytes, which is 10.0 megabytes.
        return bytesAvailable / (1024.f * 1024.f);
    }
    
    /**
     * Starts a new validity period counted from now and stores it in DeviceInfo and, formatted
     * with sdf, in the validupto2 setting.
     */
    public static void updateValidUpto() {
    	Date today = new Date();
    	Calendar cal = Calendar.getInstance();
		cal.setTime(today);
		
		// One hard-coded mobile number gets a two-minute period instead of one day. MobileNo must
		// already be loaded from the activation file for this comparison to match.
		if(UserInfo.MobileNo.equals("5550000001")) cal.add(Calendar.MINUTE, 2);
    	else cal.add(Calendar.DATE, 1);
		
		Date faceupto = cal.getTime();
		
    	DeviceInfo.setValidUpto(faceupto);
    	
    	System.out.println("Valid Upto " + sdf.format(faceupto));
    	setValueSettings("validupto2", "" + sdf.format(faceupto),"");
    }
    
    /**
     * UserID is set to the Android ID before the activation check, because checkDeviceIsActive
     * compares the stored device id with it. checkAppExpire comes after that check because
     * updateValidUpto relies on the MobileNo the check loads.
     */
    public void InitDeviceActivation() {
    	DeviceInfo.AndroidID = DeviceUtils.getAndroidID(this);
    	DeviceInfo.IMEINO = DeviceUtils.getIMEINo(this);
    	DeviceInfo.MacID = DeviceUtils.getMacAddress(this);
    	UserInfo.UserID = DeviceInfo.AndroidID;
		
    	DeviceInfo.setIsDeviceActivated(checkDeviceIsActive());
    	checkAppExpire();
    	
    	getStudCrs();
    	getDGID();
    	getInstID();
    	
    	BCASTChannelUsr = isBCASTChannelUser();
    }
    
    public void getStudCrs() {
    	try {
	    	String[] dgid = getSettings("stcrs");
	    	if(dgid != null) StudentCourse = dgid[1];
    	} catch(Exception e) {}
    }
    
    public void getDGID() {
    	try {
	    	String[] dgid = getSettings("dgid");
	    	// A value that does not parse as an int is swallowed, leaving dgID unchanged.
	    	if(dgid != null) dgID = Integer.parseInt(dgid[1]);
    	} catch(Exception e) {}
    }
    
    @SuppressWarnings("resource")
	private boolean isBCASTChannelUser() {
    	boolean isuser = false;
    	Cursor cur = null;
		try {
			cur = sdm.readRawQueryToCursor("select * from subscribe");
			if(cur != null) {
				int count = cur.getCount();
				if(cur.getCount() > 0) { 
					isuser= true;
					cur.close();
				}
			}
		} catch(Exception e) {
			
		}
		return isuser;
    }
    
    public void getInstID() {
    	try {
	    	String[] instid = getSettings("instid");
	    	if(instid != null)  {
	    		instID = Integer.parseInt(instid[1]); 
	    		instLogo = "http://www.schoolhost.example/images/logos/inst" + instID + ".png";
	    	}
    	} catch(Exception e) {}
    }
    
    /**
     * Reads activation data from the encrypted file if it exists, otherwise from the legacy file.
     * Returns true only when the stored device id equals UserInfo.UserID, and on a match fills
     * UserInfo and sets IsStudentApp. A missing did entry, or any other error in the outer block,
     * returns false.
     */
    public boolean checkDeviceIsActive() {
    	try {
			File fl1 = getFileStreamPath(actvfile1);
			File fl2 = getFileStreamPath(actvfile2);
			HashMap<String, Object> data = null;
			if(fl2.exists()) {
				data = new HashMap<String, Object>();
				// Opened with a key, unlike the legacy file.
				data = (HashMap<String, Object>)clsSecurity.OpenEncryptedBSD(fl2.getAbsolutePath(), "<activation-key>");
				if (data == null) {
					System.out.println("Unable to read!");
					return false;
				}
				String did = data.get("did").toString();
				if(did.trim().equals(UserInfo.UserID)) {
					try {
						UserInfo.UserName = data.get("uname").toString();
						UserInfo.MobileNo = data.get("mob").toString();
						UserInfo.RegistrationNo = data.get("idost").toString();
						
						if(data.containsKey("country"))
							UserInfo.CountryCode = data.get("country").toString();
						
						// A leading plus is dropped, so "+44" is stored as "44".
						if(UserInfo.CountryCode.length() > 0 && UserInfo.CountryCode.startsWith("+"))
							UserInfo.CountryCode = UserInfo.CountryCode.substring(1);
						
						// A registration number of at least five characters after trimming marks a
						// student, which also sets DefaultFilter to 0.
						if(UserInfo.RegistrationNo != null && UserInfo.RegistrationNo.trim().length() >= 5) {
							if(UserInfo.MobileNo.equals("5550000002")) {
								IsStudentApp = false; // this number always gets the staff app
							} else {	
								IsStudentApp = true;
								DefaultFilter = 0;
							}
						}
						else IsStudentApp = false;
					} catch(Exception e) {
						e.printStackTrace();
					}
					// Failures while reading fields are only printed; once the id has matched, the
					// device still counts as active.
					return true;
				} else
					System.out.println("Userid not match!" + did + "," + UserInfo.UserID);
				    return false;
			} else if(fl1.exists() && ! fl2.exists()) {
				data = new HashMap<String, Object>();
				data = (HashMap<String, Object>)clsSecurity.OpenEncryptedBSD(fl1.getAbsolutePath());
				if (data == null) {
					System.out.println("Unable to read!");
					return false;
				}
				String did = data.get("did").toString();
				if(did.trim().equals(UserInfo.UserID)) {
					try {
						UserInfo.UserName = data.get("uname").toString();
						UserInfo.MobileNo = data.get("mob").toString();
						UserInfo.RegistrationNo = data.get("idost").toString();
						
						if(data.containsKey("country"))
							UserInfo.CountryCode = data.get("country").toString();
						
						if(UserInfo.CountryCode.length() > 0 && UserInfo.CountryCode.startsWith("+"))
							UserInfo.CountryCode = UserInfo.CountryCode.substring(1);
						
						if(UserInfo.RegistrationNo != null && UserInfo.RegistrationNo.trim().length() >= 5) {
							IsStudentApp = true;
							DefaultFilter = 0;
						} else IsStudentApp = false;
					} catch(Exception e) {
						e.printStackTrace();
						// On a field read failure the data is not migrated, but the device still
						// counts as active.
						return true;
					}
					
					// store the old activation data in the new encrypted file
					try {
						// Migration failures are ignored, so the legacy file is read again on the
						// next start.
						clsSecurity.SaveEncryptedBSD(fl2.getAbsolutePath(), data, "<activation-key>");
					} catch(Exception e) {}
					return true;
				} else {
					System.out.println("Userid not match!" + did + "," + UserInfo.UserID);
				    return  false;
				}
			} else {
				System.out.println("Actvtn file not found!");
				 return false;
			}
		} catch(Exception e) {
			e.printStackTrace();
			return false;
		}
    }
    
    /**
     * Returns {id, value, desc} for the first dgconfig row whose varname matches the trimmed name.
     * Returns null when sdm is not yet set, no row matches, or the query throws. Single quotes are
     * doubled inside the SQL literal, so it's becomes it''s. The table is created first so that a
     * fresh database does not make the query fail.
     */
    public static String[] getSettings(String name) {
    	String[] out = null; 
    	if(sdm != null) {
		    try {
		    	sdm.createDGSettingsTable();
				String q = "SELECT * from dgconfig where varname='" + name.trim().replace("'", "''") + "'";
				Cursor cur = sdm.readRawQueryToCursor(q);
				if(cur != null) {
					int count = cur.getCount();
					System.out.println("Tot recs=" + count);
					if(count > 0) {
						cur.moveToFirst();
						out = new String[3];
						out[0] = cur.getString(cur.getColumnIndex("id"));
						out[1] = cur.getString(cur.getColumnIndex("value"));
						out[2] = cur.getString(cur.getColumnIndex("desc"));
					}
					cur.close();
				}
			} catch (Exception e) { }
		}
    	return out;
    }
    
    /**
     * Updates the value of an existing row, or inserts a new row when getSettings finds none. On
     * update, an empty desc leaves the stored description untouched. Any exception, including one
     * from sdm being null, is swallowed.
     */
    public static boolean setValueSettings(String name, String value, String desc) {
    	try {
            sdm.createDGSettingsTable();
            String[] item = getSettings(name);
            if(item != null) {
            	String dgsettingid = item[0];
				
                ContentValues rec = new ContentValues();
                rec.put("value", "" + value);
                if(!desc.isEmpty())
                	rec.put("desc", desc);
                sdm.updateDGSettings(dgsettingid, rec);
            } else 
            	sdm.insertDGSettings(name, value, desc);
    	} catch(Exception e) {}
    	return false;
    }
    
    /**
     * Starts the push service with an explicit action and package unless ServiceStarted is already
     * set. Any failure to start is swallowed.
     */
    private void startService() {
		try {
			if(App.ServiceStarted == false) {
				Intent intent = new Intent();
				intent.setAction("com.galdenex.DoubtGanga.PushNotificationService");
				intent.setPackage("com.galdenex.DoubtGanga");
				
				startService(intent);
			}
		} catch(Exception e) {
		}
	}

    
    /* Private Methods */
    
    private void initApplication() {
    	mid_deliveredStatus  = new ArrayList<String>();
    	deliveredMessages  = new ArrayList<String>();
    	
    	did_deliveredStatus  = new ArrayList<String>();
    	deliveredDoubts  = new ArrayList<String>();
    	
    	cid_deliveredStatus  = new ArrayList<String>();
    	deliveredConvs  = new ArrayList<String>();
    	
    	errorMessagesToSync  = new ArrayList<String>();
    	
    	updateClearedActions_al  = new ArrayList<String>();
    	updateNotClearedActions_al  = new ArrayList<String>();
    	
    	fileDownloadQueue = new ArrayList<String[]>();
    	fileUploadQueue = new ArrayList<String[]>();
    	
    	// Builds the path only; no directory is created here.
    	ibPath = Environment.getExternalStorageDirectory() + "/ibooks/messenger/";
    	// The database must exist before any setting or activation data is read.
    	initDb();
	    audioPlayer = new AudioPlayer(this);
	    
	    settingsharepreferance = getSharedPreferences(settingpreferance, MODE_PRIVATE);
		
		// Keys absent from the preferences leave the dgSettings defaults in place. String-stored
		// values are trimmed and parsed as ints.
		if(settingsharepreferance.contains(prefmode)) {
			String mode = settingsharepreferance.getString(prefmode, "");
			if (mode != null) dgSettings.networkMode = Integer.parseInt(mode.trim());
		}
		if(settingsharepreferance.contains(prefsyntime)) {
			String t = settingsharepreferance.getString(prefsyntime, "");
			if (t != null) dgSettings.syncTime = Integer.parseInt(t.trim());
		}
		if(settingsharepreferance.contains(prefsndnoti)) {
			String m = settingsharepreferance.getString(prefsndnoti, "0");
			if (m != null) dgSettings.soundNotification = Integer.parseInt(m.trim());
		}
		
		if(settingsharepreferance.contains(prefDGGuru))
			dgSettings.studentGuru = settingsharepreferance.getInt(prefDGGuru, 0);
		if(settingsharepreferance.contains(prefDGGuruLvl))
			dgSettings.studentGuruLevelCleared = settingsharepreferance.getInt(prefDGGuruLvl, 0);
		if(settingsharepreferance.contains(prefUserType)) {
			int st = settingsharepreferance.getInt(prefUserType, 0);
			// Only a stored user type of 1 is applied; any other value keeps the default.
			if(st == 1) dgSettings.UserType = st;
		}
		if(settingsharepreferance.contains(prefDGServerStatus))
			dgSettings.AppServerStatus = settingsharepreferance.getInt(prefDGServerStatus, 0);
		if(settingsharepreferance.contains(prefDGMaxDoubts))
			dgSettings.AppMaxDoubtsCanAsk = settingsharepreferance.getInt(prefDGMaxDoubts, 0);
		if(settingsharepreferance.contains(prefDGValidUpto)) {
			String mode = settingsharepreferance.getString(prefDGValidUpto, "");
			if(mode != null) dgSettings.AppExpireDate = mode;
		}
		if(settingsharepreferance.contains(prefDGAds))
			dgSettings.AppShowAds = settingsharepreferance.getInt(prefDGAds, 0);
		if(settingsharepreferance.contains(prefDGAppPrimary))
			dgSettings.mIsThisAppPrimary = settingsharepreferance.getInt(prefDGAppPrimary, 0);
    }
    
    private void initDb() {
    	// Every table is created up front, so later queries, including getSettings on first
    	// launch, find them.
    	sdm = new SqliteDataManager(this);
    	sdm.openDatabase();
    	sdm.createTableUsers();
    	sdm.createMessagesTable();
    	sdm.createDGDoubtsTable();
    	sdm.createDGConversationsTable();
    	sdm.createDGSettingsTable();
    	sdm.createMVideosTable();
    	sdm.createMVideosWatchTable();
    	sdm.createDGFeedbacksTable();
    	sdm.createDG_ProfileTable();
    	
    	sdm.createBCASTSolnsTable();
    	sdm.createChannelSubscritionTable();
    }
}
