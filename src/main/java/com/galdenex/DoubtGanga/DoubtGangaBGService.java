/*
 * Runs one background sync pass per intent between the local database and the server, and while
 * App.DoubtGangaOpened is set it schedules itself again 30 seconds later through an alarm.
 * onHandleIntent holds a partial wake lock, picks up the reply Messenger from the intent and calls
 * sync, which reports progress to the screen as Message codes with text through sendToActivity.
 * sync drives the dataSync steps for contacts, doubts, conversations and resources, then uploads
 * pending video-watch, feedback and profile rows, each over its own TCPClient connection. A row is
 * marked msync=1 only once the server's reply is accepted, so other rows are retried on later
 * passes. verifydg runs on some passes and applies the server's account status to App, dgSettings
 * and shared preferences, and it can deactivate the device and erase local data.
 */
package com.galdenex.DoubtGanga;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.SystemClock;

import com.ib.net.NetworkSettings;
import com.ib.net.TCPClient;
import com.ib.net.dataSync;

import java.io.File;
import java.util.Date;
import java.util.HashMap;

public class DoubtGangaBGService extends IntentService {

    /**
     * Delay in milliseconds between the end of one pass and the next alarm-driven pass (30000 ms
     * is 30 s).
     */
    private static final int DELAY = 30000;
    /**
     * Counts full-check passes within this service instance and wraps back to 0 at 5, so verifydg
     * runs on the first of every five full checks. It is an instance field, so it starts again at
     * 0 whenever a new instance is created.
     */
    int intervalcnt = 0;
    /**
     * Shared by every pass and by createIntent, which puts it into the rescheduled intent so the
     * next pass reports to the same receiver.
     */
    static Messenger messenger;
    public DoubtGangaBGService() {
        super(DoubtGangaBGService.class.getName());
    }
    /**
     * Static flag flipped on every call to sync. It starts true, so the first pass runs the full
     * check.
     */
    private static boolean checkall = true;
    @Override
    protected void onHandleIntent(Intent intent) {

        // The partial wake lock keeps the CPU running while the pass works after an alarm wakes
        // the device. The finally block releases it on every path, including exceptions.
        PowerManager.WakeLock wl;
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DoubtGangaBGService");
        wl.acquire();

        try {
            int syncType = 0;
            // messenger is static and is replaced by the one each intent carries, so a reopened
            // main screen gets the reports.
            if(intent.hasExtra("MESSENGER")) {
                Bundle extra = intent.getExtras();
                if(extra != null) {
                    messenger = (Messenger) extra.get("MESSENGER");
                    // The SYNC extra is read only when a MESSENGER extra is present. Otherwise
                    // syncType stays 0.
                    syncType = (int)extra.get("SYNC");
                }
            }

            // While App.dataSyncing is set, the whole pass is skipped, but the finally block still
            // reschedules the next one.
            if(!App.dataSyncing) {
                sendToActivity(4, "Sync Started!", messenger);
                sync(messenger, syncType);
                sendToActivity(5, "Sync End!", messenger);
            }
        } catch (Exception e) {

            // Any exception thrown out of sync is reported with code 7, followed by the exception
            // text.
            if(messenger != null)
                sendToActivity(7, "Sync Failed!\n" + e, messenger);
        } finally {
            wl.release();
            if (App.DoubtGangaOpened) {
                // reschedule the service
                AlarmManager manager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                // Cancelling first means only one pending alarm remains. createIntent rebuilds the
                // same PendingIntent (same request code and component), and FLAG_UPDATE_CURRENT
                // refreshes its extras.
                manager.cancel(createIntent(this));
                manager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + DELAY, createIntent(this));
                System.out.println("Service reshedule");
            }
            else {
                System.out.println("stopSelf");
                stopSelf();
            }
        }
    }
    /**
     * Builds the PendingIntent used by the alarm. It carries the current static messenger and sync
     * mode 0.
     */
    public static PendingIntent createIntent(Context ctx) {

        Intent i = new Intent(ctx, DoubtGangaBGService.class);
        i.putExtra("MESSENGER", messenger);
        i.putExtra("SYNC", 0);
        return PendingIntent.getService(ctx, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
    }
    /**
     * PendingIntent matching ignores extras, so this plain intent finds the one made by
     * createIntent. FLAG_NO_CREATE returns null instead of creating one, which makes the result a
     * pure existence check.
     */
    public static boolean hasAlarm(Context ctx) {

        Intent i = new Intent(ctx, DoubtGangaBGService.class);
        return PendingIntent.getService(ctx, 0, i, PendingIntent.FLAG_NO_CREATE) != null;
    }
    private void sync(Messenger messenger, int mode ) {


        // An inactive device returns without sending any report. A deactivation made by verifydg
        // therefore takes effect from the next pass.
        if(DeviceInfo.getIsDeviceActivated())
        {}
        else
        {return;}
        String errstr = "";

        if(!App.networkAvailable) {
            sendToActivity(7, "Sync Failed!\nNo network available", messenger);
            return;
        }

        // the full check (verification and contacts) runs on every other pass
        if(checkall) {
            checkall = false;
            if (intervalcnt == 0)
                verifydg();
            intervalcnt++;
            if (intervalcnt >= 5)
                intervalcnt = 0;

            // On each full-check pass, the StudentguruActivity screen is brought up while
            // studentGuru is 5 and studentGuruLevelCleared is below 3. NEW_TASK is needed because
            // the start comes from a service.
            if ((dgSettings.studentGuru == 5) && dgSettings.studentGuruLevelCleared < 3) {
                startActivity(new Intent(this, com.ib.chat.StudentguruActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            }

            System.out.println("sync contacts");
            // A non-empty result from syncContacts is passed to the screen as code 11.
            errstr = dataSync.syncContacts();
            if (errstr.length() > 0)
                sendToActivity(11, errstr, messenger);
            else
                System.out.println("no contacts");
        } else checkall = true;

        System.out.println("checking data to sync");
        errstr = dataSync.syncDataMismatch();

        // Doubts are downloaded when the mismatch check reports "Pending=" or when this pass
        // skipped the full check. For example, on pass 1 checkall goes from true to false, so
        // doubts are fetched only if pending. On pass 2 checkall goes back to true, so they are
        // fetched regardless.
        if(errstr.indexOf("Pending=") > -1 || checkall) {

            int answercount = 0;
            System.out.println("downloading pending doubts");
            if(!App.IsStudentApp)
                answercount = dataSync.syncDoubts(6);
            else
                answercount = dataSync.syncDoubts(5);
            if(answercount > 0)
                sendToActivity(6, "new doubts!", messenger);

        } else if(errstr.equals("Failed to connect!")) {
            sendToActivity(7, "Sync Failed!\nFailed to connect DoubtGanga Server.", messenger);
        }

        System.out.println("checking convs");
        dataSync.syncConversations(0);
        System.out.println("syncFailedConvsToServer");
        dataSync.syncFailedConvsToServer();
        System.out.println("done");
        dataSync.syncBCastSolns();

        System.out.println("checking res");
        // A positive count of new resources is reported with code 6, the same code used for new
        // doubts.
        int resourcecount = dataSync.syncMVideos();

        if(resourcecount > 0)
            sendToActivity(6, "new resource!", messenger);

        // The three upload steps below run on every pass, and each one catches its own exceptions,
        // so a failure in one does not stop the others.
        syncVdoWatch();
        syncRateAndFdbk();
        syncProfile();
    }
    /**
     * Uploads unsynced rows from mvideoswatch. The connection is opened before any rows are read,
     * and it is closed only when it was established.
     */
    private void syncVdoWatch()
    {
        try {

            Cursor vcur;
            TCPClient cltc = new TCPClient();
            cltc.connect(NetworkSettings.getHost(), NetworkSettings.getPort());
            if(cltc.isConnected()){
                byte[] msg;
                String res;
                HashMap<Integer,String> videonames = new HashMap<Integer, String>();
                // First builds a map from each mvideos id (column 0) to the file name of its path
                // (column 4). For example, "/sdcard/v/lesson1.mp4" maps to "lesson1.mp4". If this
                // step fails, the inner catch leaves the map partly filled and the upload still
                // runs.
                try {
                    vcur = App.sdm.readRawQueryToCursor("select * from mvideos");
                    if (vcur != null) {
                        if(vcur.getCount() > 0) {
                            vcur.moveToFirst();
                            while (!vcur.isAfterLast()) {

                                int vi = vcur.getInt(0);
                                String vu = vcur.getString(4);

                                File video = new File(vu);
                                videonames.put(vi,video.getName());

                                vcur.moveToNext();
                            }
                        }
                        vcur.close();
                    }
                } catch (Exception ex) {
                }
                vcur = App.sdm.readRawQueryToCursor("select * from mvideoswatch where msync=0");
                if (vcur != null) {
                    if(vcur.getCount() > 0) {
                        vcur.moveToFirst();
                        while(!vcur.isAfterLast()){

                            int vwid = vcur.getInt(0);
                            int mvid = vcur.getInt(1);
                            String fdate = vcur.getString(2);
                            String tdate = vcur.getString(3);
                            String vname = "";
                            if(videonames.containsKey(mvid))
                                vname = videonames.get(mvid);
                            // When a watched video has no known file name, its numeric id is sent
                            // as text instead.
                            if(vname == null || vname.isEmpty())
                                vname = "" + mvid;

                            // The payload is the video name, mobile number, from date and to date,
                            // separated by semicolons.
                            msg = PacketFactory.createPacket(0x0000008E, vname + ";" + UserInfo.MobileNo + ";" + fdate + ";" + tdate);
                            cltc.sendBytes(msg, msg.length);
                            // The reply is read up to the "</se1fie>" marker, which is then
                            // stripped. Any non-empty reply other than "Failed!" or "-1" counts as
                            // accepted.
                            res = cltc.receive("</se1fie>").replace("</se1fie>", "");
                            if (!res.isEmpty() && !res.equals("Failed!") && !res.equals("-1")) {
                                ContentValues csave = new ContentValues();
                                csave.put("msync", "1");
                                App.sdm.updateMVideosWatch("" + vwid, csave);
                            }
                            vcur.moveToNext();
                        }
                    }
                    vcur.close();
                }
                cltc.disconnect();
            }
        } catch (Exception ex) {
        }
    }
    /**
     * Uploads unsynced dgfeedbacks rows. The connection is opened only when at least one such row
     * exists.
     */
    private void syncRateAndFdbk()
    {
        try {
            Cursor c;

            String qry = "select * from dgfeedbacks where msync=0";
            c = App.sdm.readRawQueryToCursor(qry);
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();

                TCPClient cltc = new TCPClient();
                cltc.connect(NetworkSettings.getHost(), NetworkSettings.getPort());
                if (cltc.isConnected()) {
                    while (!c.isAfterLast()) {
                        // Columns are read by position: 0 is the row id, then doubt number, user
                        // type, options, comment, and a float rating at index 5.
                        int rid = c.getInt(0);
                        String mb = UserInfo.MobileNo;
                        String uid = UserInfo.UserID;
                        int dno = c.getInt(1);
                        String ut = c.getString(2);
                        String opt = c.getString(3);
                        String cmt = c.getString(4);
                        float rt = c.getFloat(5);
                        // Values are joined as key=value pairs separated by "&" and inserted as
                        // they are, with no encoding.
                        byte[] msg = PacketFactory.createPacket(0x00000099, "mob=" + mb + "&uid=" + uid + "&utyp=" + ut + "&dno=" + dno + "&rt=" + rt + "&opts=" + opt + "&cmt=" + cmt);
                        cltc.sendBytes(msg, msg.length);

                        String res = cltc.receive("</se1fie>").replace("</se1fie>", "");
                        // A row counts as synced when the reply contains "success" anywhere.
                        if (res.indexOf("success") > -1) {
                            App.sdm.updateQuery("update dgfeedbacks set msync=1 where id=" + rid);
                        }

                        c.moveToNext();
                    }
                    cltc.disconnect();
                } else {

                }
            }
            if (c != null) c.close();
        } catch (Exception ex) {
        }
    }
    /**
     * Uploads the unsynced dgprofile rows belonging to the current mobile number, reading columns
     * by name rather than by position.
     */
    private void syncProfile()
    {
        try {
            Cursor c;

            String qry = "select * from dgprofile where msync=0 and mmobile='" + UserInfo.MobileNo + "'";
            c = App.sdm.readRawQueryToCursor(qry);
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();

                TCPClient cltc = new TCPClient();
                cltc.connect(NetworkSettings.getHost(), NetworkSettings.getPort());
                if (cltc.isConnected()) {
                    while (!c.isAfterLast()) {
                        int rid = c.getInt(c.getColumnIndex("id"));
                        int cl = c.getInt(c.getColumnIndex("mclass"));
                        String ct = c.getString(c.getColumnIndex("mcity"));
                        String st = c.getString(c.getColumnIndex("mstate"));
                        String pn = c.getString(c.getColumnIndex("mpincod"));
                        byte[] msg = PacketFactory.createPacket(0x0000009E, "m=" + UserInfo.MobileNo + "&cl=" + cl + "&ct=" + ct + "&st=" + st + "&pn=" + pn);
                        cltc.sendBytes(msg, msg.length);

                        String res = cltc.receive("</se1fie>").replace("</se1fie>", "");
                        // A row counts as synced when the reply contains "done" anywhere.
                        if (res.indexOf("done") > -1) {
                            App.sdm.updateQuery("update dgprofile set msync=1 where id=" + rid);
                        }

                        c.moveToNext();
                    }
                    cltc.disconnect();
                }
            }
            if (c != null) c.close();
        } catch (Exception ex) {
        }
    }
    /**
     * Applies the server's verification reply. The reply is comma-separated: index 1 is dgid, 2 is
     * instid, 3 is course, 4 is guru, then "st=", "tt=", "td=", "ut=" and an optional "ad=" at
     * index 9. Each value is saved only when it differs from the current one. A field that fails
     * to parse ends processing there, and values saved before it stay saved.
     */
    private void verifydg(){

        String res = "";

        try {
            res = dataSync.verifyDGApp(2);
            if(res.indexOf("dgactive") > -1) {
                App.updateValidUpto();
                if (res.indexOf(",") > -1) {
                    String dgid = "";
                    String instid = "";
                    String course = "";
                    int guru = 0;
                    String[] result = res.split(",");
                    dgid = result[1].trim();
                    instid = result[2].trim();

                    // An id is adopted only when it is positive and different from the current
                    // one, so 0 in the reply keeps the existing id.
                    if(Long.parseLong(dgid) > 0 && App.dgID != Long.parseLong(dgid))
                        App.updateDGID(Long.parseLong(dgid));
                    if(Integer.parseInt(instid) > 0 && App.instID != Integer.parseInt(instid))
                        App.updateInstID(Integer.parseInt(instid));
                    course = result[3].trim();
                    // A course of one character or less is ignored.
                    if(course.trim().length() > 1 && !App.StudentCourse.equalsIgnoreCase(course.trim()))
                        App.updateStudentCourse(course.trim());

                    guru = Integer.parseInt(result[4].trim());
                    if (dgSettings.studentGuru != guru) {

                        dgSettings.studentGuru = guru;
                        SavePrefDGGuru(dgSettings.studentGuru);
                    }

                    // Each prefix is stripped before parsing. For example, "st=1" becomes 1 and
                    // "td=..." keeps the text after the prefix.
                    String servstatus = result[5].replace("st=", "").trim();
                    String maxqs = result[6].replace("tt=", "").trim();
                    String expdate = result[7].replace("td=", "").trim();
                    String usertype = result[8].replace("ut=", "").trim();
                    // The three status values are compared together and rewritten together
                    // whenever any one of them differs.
                    if (dgSettings.AppServerStatus != Integer.parseInt(servstatus) ||
                            dgSettings.AppMaxDoubtsCanAsk != Integer.parseInt(maxqs) ||
                            !dgSettings.AppExpireDate.equals(expdate)) {
                        dgSettings.AppServerStatus = Integer.parseInt(servstatus);
                        dgSettings.AppMaxDoubtsCanAsk = Integer.parseInt(maxqs);
                        dgSettings.AppExpireDate = expdate;
                        SavePrefDGAppStat(dgSettings.AppServerStatus, dgSettings.AppMaxDoubtsCanAsk, dgSettings.AppExpireDate);
                    }
                    if(dgSettings.UserType != Integer.parseInt(usertype)){

                        dgSettings.UserType = Integer.parseInt(usertype);
                        SavePrefUType(dgSettings.UserType);
                    }

                    // The ad flag is read only when "ad=" appears somewhere in the reply, and it
                    // is always taken from index 9.
                    if(res.indexOf("ad=") > -1)
                    {
                        String showads = result[9].replace("ad=", "").trim();
                        if(dgSettings.AppShowAds != Integer.parseInt(showads)){

                            dgSettings.AppShowAds = Integer.parseInt(showads);
                            SavePrefAds(dgSettings.AppShowAds);
                        }
                    }
                }
            } else {
                boolean deactivate = false;
                boolean clearalldata = false;
                // "dgdeactivate2" must be tested before "dgdeactivate", because the shorter text
                // is contained in the longer one and would otherwise match first.
                if(res.indexOf("dgdeactivate2") > -1){
                    deactivate = true;
                    clearalldata = true;
                } else if(res.indexOf("dgdeactivate") > -1){
                    deactivate = true;
                } else if(res.indexOf("dgdisabled") > -1){
                    // "dgdisabled" sets the validity date to now without deactivating the device
                    // or deleting anything.
                    Date d = new Date();
                    deactivate = false;
                    DeviceInfo.setValidUpto(d);
                    System.out.println("Valid Upto " + App.sdf.format(d));
                    App.setValueSettings("validupto2", "" + App.sdf.format(d), "");
                } else if(res.indexOf("dg2disabled") > -1){
                    Date d = new Date();
                    deactivate = true;
                    clearalldata = true;
                    DeviceInfo.setValidUpto(d);
                    System.out.println("Valid Upto " + App.sdf.format(d));
                    App.setValueSettings("validupto2", "" + App.sdf.format(d), "");

                } else  deactivate = false;
                if(deactivate){
                    DeviceInfo.setIsDeviceActivated(false);
                    // Deactivation also deletes these two files from the app's private files
                    // directory.
                    getFileStreamPath("adactinf0.bsd").delete();
                    getFileStreamPath("dgactibqx2.bsd").delete();
                }
                if(clearalldata){

                    try {
                        // A failure while clearing the tables is ignored, so the attachment
                        // folders are still emptied.
                        App.sdm.deleteAll("dgdoubts");
                        App.sdm.deleteAll("conversations");
                        App.sdm.deleteAll("users");
                    } catch (Exception ex){}

                    // delete attachments
                    String attpath = App.ibPath + "photos/";
                    File outdir = new File(attpath);
                    if(outdir.exists()) {
                        File[] files = outdir.listFiles();
                        // Only the entries directly inside each folder are deleted, and the folder
                        // itself is kept.
                        for (File f : files)
                        {
                            f.delete();
                        }
                    }

                    attpath = App.ibPath + "audios/";
                    outdir = new File(attpath);
                    if(outdir.exists()) {
                        File[] files = outdir.listFiles();
                        for (File f : files)
                        {
                            f.delete();
                        }
                    }

                    attpath = App.ibPath + "audio/";
                    outdir = new File(attpath);
                    if(outdir.exists()) {
                        File[] files = outdir.listFiles();
                        for (File f : files)
                        {
                            f.delete();
                        }
                    }

                }
            }
        } catch(Exception ex) {

        }
    }
    /**
     * Reports are dropped without any error when the screen is not marked open or no messenger is
     * known. A failed send is also ignored.
     */
    private void sendToActivity(int what, String data, Messenger messenger) {
        if(!App.DoubtGangaOpened)
            return;

        if(messenger != null) {
            try {
                Message msg = Message.obtain();
                msg.what = what;
                msg.obj = data;
                messenger.send(msg);
            } catch (Exception e) {

            }
        }
    }

    /**
     * Like the other SavePref methods, this writes through commit, which saves synchronously on
     * the calling background thread.
     */
    public static void SavePrefAds(int showAds)
    {
        SharedPreferences.Editor editor = App.settingsharepreferance.edit();
        editor.putInt("dgshowads", showAds);
        editor.commit();
    }
    public static void SavePrefDGGuru(int guru)
    {
        SharedPreferences.Editor editor = App.settingsharepreferance.edit();
        editor.putInt("dgguru", guru);
        editor.commit();
    }

    public static void SavePrefUType(int userType)
    {
        SharedPreferences.Editor editor = App.settingsharepreferance.edit();
        editor.putInt("dgusertype", userType);
        editor.commit();
    }

    /**
     * Saves server status, maximum doubts and expiry date in one commit, so the three values are
     * written together. Any failure is ignored.
     */
    public static void SavePrefDGAppStat(int src, int d1, String d2)
    {
        try {
            SharedPreferences.Editor editor = App.settingsharepreferance.edit();
            editor.putInt("dgserverstatus", src);
            editor.putInt("dgmaxdoubts", d1);
            editor.putString("dgvalidupto", d2);
            editor.commit();
        } catch (Exception ex) {
        }

    }
}
