/*
 * Keeps the app's local message tables in step with a remote server over short TCP sessions. Most
 * methods open their own TCPClient to NetworkSettings' host and port. They send a PacketFactory
 * packet tagged with a numeric code and a ';'-separated payload drawn from UserInfo and
 * DeviceInfo, then read the reply up to the "</se1fie>" marker and strip it. The list syncs first
 * ask for a comma-separated id list. For each id they fetch an '&'-separated record, pull any
 * attachment over the same socket with downloadFile or downloadIClass, write rows through App.sdm,
 * and send an acknowledgement, reading each reply before the next request. Results reach the rest
 * of the app through return values, static flags on App, and the syncingbcast guard.
 */
package com.ib.net;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.ib.chat.ConvMessage;
import com.ib.chat.DoubtMessage;
import com.ib.chat.MessageType;
import com.ib.chat.Status;
import com.ib.chat.UserType;
import com.ib.utils.FileUtils;
import com.galdenex.DoubtGanga.App;
import com.galdenex.DoubtGanga.DeviceInfo;
import com.galdenex.DoubtGanga.PacketFactory;
import com.galdenex.DoubtGanga.UserInfo;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * Holds only static members; the public constructor creates no state, so callers use the methods
 * directly on the class.
 */
public class dataSync
{

    /**
     * Guard for syncBCastSolns: set to true before it connects and back to false when it finishes,
     * so a call made while one is running returns 0 without contacting the server.
     */
    public static boolean syncingbcast = false;

    public dataSync()
    {
    }

    public static String syncContacts()
    {
        // Stays empty when the connection cannot be made or any step throws, because the catch
        // below discards the exception.
        String userno_category = "";
        TCPClient tcpclient = new TCPClient();
        try
        {
            // A fresh TCPClient is checked before connecting, so connect runs every time; the
            // second check decides whether the request is sent at all.
            if(!tcpclient.isConnected())
                tcpclient.connect(NetworkSettings.getHost(), NetworkSettings.getPort());
            if(tcpclient.isConnected())
            {
                // Payload is mobile number, a fixed 1 and country code, separated by semicolons;
                // the reply is read up to the terminator marker and returned with the marker
                // removed.
                String msg = UserInfo.MobileNo + ";1;" + UserInfo.CountryCode;
                byte data[] = PacketFactory.createPacket(103L, msg);
                tcpclient.sendBytes(data, data.length);
                userno_category = tcpclient.receive("</se1fie>");
                userno_category = userno_category.replace("</se1fie>", "");
                tcpclient.disconnect();
            }
        }
        catch(Exception e) { }
        return userno_category;
    }

    public static String verifyDGApp(int verify_code)
    {
        // Three kinds of result reach the caller: the server's reply, "cnfailed!" when no
        // connection could be made, or "exception!" when anything throws; all are trimmed on
        // return.
        String result = "";
        TCPClient tcpclient = new TCPClient();
        try
        {
            if(!tcpclient.isConnected())
                tcpclient.connect(NetworkSettings.getHost(), NetworkSettings.getPort());
            if(tcpclient.isConnected())
            {
                // Sends mobile number, user id, Android id, the given code and country code; the
                // code is written as its decimal text, e.g. 4821 appears as ";4821;".
                String msg = UserInfo.MobileNo + ";" + UserInfo.UserID + ";" + DeviceInfo.AndroidID + ";" + verify_code + ";" + UserInfo.CountryCode;
                byte data[] = PacketFactory.createPacket(134L, msg);
                tcpclient.sendBytes(data, data.length);
                result = tcpclient.receive("</se1fie>");
                result = result.replace("</se1fie>", "");
                tcpclient.disconnect();
            } else
            {
                result = "cnfailed!";
            }
        }
        catch(Exception e)
        {
            result = "exception!";
        }
        // trim strips whitespace around the server reply; the two fixed results have none to
        // strip.
        return result.trim();
    }

    public static String syncDataMismatch()
    {
        // Returns a summary string, not a count: "Pending=n", "SetCleared=x" plus a newline and
        // "AlreadyCleared=y", "no data", "Failed to connect!", or the text of any exception.
        String result = "";
        TCPClient tcpclient = new TCPClient();
        try
        {
            String array = "";
            String separator = "";
            // Collects local doubts whose daction is 0, 1 or 3 and that already have a server
            // number; this runs before connecting, so the list is built even when the server turns
            // out to be unreachable.
            Cursor dgdcursor = App.sdm.readRawQueryToCursor("select * from dgdoubts where daction in (0,1,3) and doubtno>0");
            if(dgdcursor != null)
            {
                if(dgdcursor.getCount() > 0)
                {
                    dgdcursor.moveToFirst();
                    while(!dgdcursor.isAfterLast())
                    {
                        // Column 1 holds the doubt number and column 4 the sender id, read by
                        // position from a select-all result, so a change in dgdoubts column order
                        // changes what is read here.
                        int doubtno = dgdcursor.getInt(1);
                        String fromid = dgdcursor.getString(4);
                        String reg = "";
                        // A '*' marks a sender missing from App.Users_hm, but only when that map
                        // is non-null and non-empty; with no map every number goes unmarked.
                        // Example: rows 12 (known sender) and 15 (unknown) give "12,15*".
                        if(App.Users_hm != null && App.Users_hm.size() > 0 && !App.Users_hm.containsKey(fromid))
                            reg = "*";
                        // separator is empty for the first item and "," afterwards, so no leading
                        // comma appears; with no rows the payload has an empty middle field,
                        // mobile number then ";;" then country code.
                        array = array + separator + doubtno + reg;
                        separator = ",";
                        dgdcursor.moveToNext();
                    }
                }
                // The cursor is closed before any network work; everything needed from it is
                // already in array.
                dgdcursor.close();
            }
            if(!tcpclient.isConnected())
                tcpclient.connect(NetworkSettings.getHost(), NetworkSettings.getPort());
            if(tcpclient.isConnected())
            {
                String msg = UserInfo.MobileNo + ";" + array + ";" + UserInfo.CountryCode;
                byte data[] = PacketFactory.createPacket(132L, msg);
                tcpclient.sendBytes(data, data.length);
                // This reply is read with receiveString instead of waiting for the terminator, and
                // the marker is removed afterwards if present.
                result = tcpclient.receiveString();
                result = result.replace("</se1fie>", "");
                // A reply without any '-' is treated as nothing to reconcile. Otherwise each comma
                // token is read as number-flag, e.g. "12-2,15-0".
                if(result.indexOf("-") > -1)
                {
                    StringTokenizer tok = new StringTokenizer(result.trim(), ",");
                    int set_cleared_sync = 0;
                    int set_cleared_count = 0;
                    int already_cleared = 0;
                    do
                    {
                        if(!tok.hasMoreTokens())
                            break;
                        String val = tok.nextToken();
                        if(val.indexOf("-") > -1)
                        {
                            // The number part is parsed and re-rendered, so " 015" becomes "15"
                            // before it goes into SQL. A token whose number or flag is not an
                            // integer throws NumberFormatException, which ends the whole method
                            // through the outer catch and returns that exception's text.
                            String doubtno = String.valueOf(Integer.parseInt(val.substring(0, val.indexOf("-")).trim()));
                            int set_cleared = Integer.parseInt(val.substring(val.trim().indexOf("-") + 1));
                            // Flags 1 and 2 are handled alike: the local row gets daction 2 and
                            // counts toward SetCleared. Flags other than 0, 1 and 2 are skipped
                            // without being counted.
                            if(set_cleared == 2)
                            {
                                set_cleared_count++;
                                App.sdm.updateQuery("update dgdoubts set daction=2 where doubtno=" + doubtno);
                            } else
                            if(set_cleared == 1)
                            {
                                set_cleared_count++;
                                App.sdm.updateQuery("update dgdoubts set daction=2 where doubtno=" + doubtno);
                            } else
                            if(set_cleared == 0)
                            {
                                // Flag 0: if the doubt exists locally it counts as AlreadyCleared
                                // and its first conversation row decides the follow-up; if it is
                                // missing, or the cursor is null, it counts as pending.
                                String selQuery = "select * from dgdoubts where doubtno=" + doubtno;
                                Cursor scursor = App.sdm.readRawQueryToCursor(selQuery);
                                if(scursor != null)
                                {
                                    if(scursor.getCount() > 0)
                                    {
                                        scursor.moveToFirst();
                                        already_cleared++;
                                        int act = scursor.getInt(12);
                                        selQuery = "select * from conversations where doubtno=" + doubtno;
                                        Cursor convcursor = App.sdm.readRawQueryToCursor(selQuery);
                                        if(convcursor != null)
                                        {
                                            if(convcursor.getCount() > 0)
                                            {
                                                convcursor.moveToFirst();
                                                // From the conversations row, column 0 is the local
                                                // id, column 6 the type and column 9 the status, all
                                                // read by position; only the first matching row is
                                                // looked at.
                                                int convid = convcursor.getInt(0);
                                                int cstatus = convcursor.getInt(9);
                                                int ctype = convcursor.getInt(6);
                                                // For type 0 with status 2, the conversation is set
                                                // to Status.FAILED and App.canSyncMessages and
                                                // App.canSendFailedMessages become true. Any other
                                                // type resets the doubt's daction to 0.
                                                if(ctype == 0)
                                                {
                                                    if(cstatus == 2)
                                                    {
                                                        ContentValues updateCV = new ContentValues();
                                                        updateCV.put("status", "" + Status.FAILED.ordinal());
                                                        App.sdm.updateConversations("" + convid, updateCV);
                                                        App.canSyncMessages = true;
                                                        App.canSendFailedMessages = true;
                                                    }
                                                } else
                                                {
                                                    App.sdm.updateQuery("update dgdoubts set daction=0 where doubtno=" + doubtno);
                                                }
                                            } else
                                            {
                                                // A doubt with no conversation row changes nothing
                                                // locally but has already been counted as already
                                                // cleared.
                                                System.out.println("no conv: ");
                                            }
                                            convcursor.close();
                                        } else
                                        {
                                            System.out.println("no conv: ");
                                        }
                                    } else
                                    {
                                        set_cleared_sync++;
                                    }
                                    scursor.close();
                                } else
                                {
                                    set_cleared_sync++;
                                }
                            }
                        }
                    } while(true);
                    // Any pending token overrides the cleared counts. Example: reply
                    // "12-2,15-0,20-0" with 15 stored locally and 20 missing gives
                    // set_cleared_count 1, already_cleared 1 and set_cleared_sync 1, so the result
                    // is "Pending=1".
                    if(set_cleared_sync > 0)
                    {
                        result = "Pending=" + set_cleared_sync;
                    } else
                    {
                        result = "SetCleared=" + set_cleared_count;
                        result = result + "\nAlreadyCleared=" + already_cleared;
                    }
                } else
                    result = "no data";
                // Disconnect happens only after every token has been handled, because the database
                // work runs while the socket is still open.
                tcpclient.disconnect();
            } else
            {
                result = "Failed to connect!";
            }
        }
        catch(Exception e)
        {
            // Concatenating the exception uses its toString, so the caller receives the class name
            // and message.
            result = "" + e;
        }
        return result;
    }

    public static String checkSoftwareUpdate(int device)
    {
        // Returns the downloaded APK name only when a download completes; every other path,
        // including a failed connection, returns an empty string.
        String apkname = "";
        TCPClient tcpclient;
        System.out.println("checkSoftwareUpdate");
        // Removes "ver" and then every 'v' from App.appVersion before trimming, so "ver 2.3" and
        // "v2.3" both send "2.3".
        String version = App.appVersion.replace("ver", "").replace("v", "");
        String msg = UserInfo.MobileNo + ";" + version.trim() + ";" + device + ";" + UserInfo.UserID + ";" + DeviceInfo.AndroidID + ";" + UserInfo.CountryCode;
        // The request packet is built before connecting; its payload carries mobile number,
        // version, the device argument, user id, Android id and country code.
        byte send_data[] = PacketFactory.createPacket(128L, msg);
        tcpclient = new TCPClient();
        try
        {
            if(!tcpclient.isConnected())
                tcpclient.connect(NetworkSettings.getHost(), NetworkSettings.getPort());
            if(tcpclient.isConnected())
            {
                tcpclient.sendBytes(send_data, send_data.length);
                String result = tcpclient.receive("</se1fie>");
                result = result.replace("</se1fie>", "");
                // Either of these two fixed replies means there is nothing to install, and the
                // name stays empty.
                if(result.trim().equals("n0AlpdKqNeXt") || result.trim().equals("n0TlpdKtCetve"))
                {
                    apkname = "";
                } else
                {
                    String apkSize = "";
                    // Expected shape is status|name*size, e.g. "1|app.apk*524288" gives name
                    // "app.apk" and size 524288. Without '|' or '*' no download is attempted and
                    // the name stays empty.
                    if(result.indexOf("|") > -1)
                    {
                        String status = result.substring(0, result.indexOf("|"));
                        apkSize = result.substring(result.indexOf("|") + 1);
                    }
                    if(apkSize.indexOf("*") > -1)
                    {
                        Log.i("fileSize", "" + apkSize);
                        // Long.parseLong throws on a non-numeric size, and the outer catch then
                        // turns the result into an empty name.
                        long filesize = Long.parseLong(apkSize.substring(apkSize.indexOf("*") + 1));
                        apkname = apkSize.substring(0, apkSize.indexOf("*"));
                        // App.downloadingApk stays true for the length of the transfer; it is
                        // cleared on both branches and again after the catch, so an exception
                        // cannot leave it set.
                        App.downloadingApk = true;
                        // The download reuses this open connection, so it has to finish before the
                        // disconnect below; the file is requested from the "swupds" folder on the
                        // server.
                        if(downloadApk("swupds", apkname, filesize, true, tcpclient))
                        {
                            App.downloadingApk = false;
                        } else
                        {
                            App.downloadingApk = false;
                            apkname = "";
                        }
                    }
                }
                tcpclient.disconnect();
            }
        }
        catch(Exception e)
        {
            apkname = "";
            e.printStackTrace();
        }
        App.downloadingApk = false;
        return apkname;
    }

    public static boolean downloadApk(String folderPath, String file, long fileSize, boolean overwrite, TCPClient tcpc)
    {
        // False unless at least fileSize bytes were written; a fileSize of zero or less returns
        // false without sending anything.
        boolean res = false;
        try
        {
            if(fileSize > 0L)
            {
                Log.i("fileSize", "" + fileSize);
                // Requests folderPath/file with spaces trimmed from file, e.g. "swupds/app.apk";
                // the code then reads the file as raw bytes straight from the socket stream, with
                // no terminator.
                byte send_data[] = PacketFactory.createPacket(6L, UserInfo.MobileNo + ";" + folderPath + "/" + file.trim() + ";" + UserInfo.CountryCode);
                tcpc.sendBytes(send_data);
                // The wrapper is not closed here: closing it would close the socket's input
                // stream, and the socket belongs to the caller, which disconnects it.
                DataInputStream dis = new DataInputStream(tcpc.socket.getInputStream());
                FileOutputStream fos = null;
                try
                {
                    // Writes to a fixed file in the app's private storage; MODE_PRIVATE replaces
                    // earlier contents, so each call starts from an empty file.
                    fos = App.appContext.openFileOutput("dwdgx0st.bsd", Context.MODE_PRIVATE);
                    byte buf[] = new byte[1024];
                    int bytesRead = 0;
                    long totalRead = 0L;
                    // Reads 1 KB at a time and stops on end of stream, once totalRead reaches
                    // fileSize, or when a write throws. The last chunk is written whole: for
                    // fileSize 2500 the reads are 1024, 1024 and then whatever arrives next, which
                    // may exceed the remaining 452 bytes.
                    do
                    {
                        if((bytesRead = dis.read(buf)) == -1)
                            break;
                        try{
                            fos.write(buf, 0, bytesRead);
                            totalRead += bytesRead;
                            if(totalRead < fileSize)
                                continue;
                        }catch (Exception e){ }
                        break;
                    } while(true);
                    // A stream that ends early, or a failed write, leaves totalRead below
                    // fileSize, so the result stays false.
                    if(totalRead >= fileSize)
                        res = true;
                }
                catch(Exception e)
                {
                    Log.i("Error dwfile", " " + file + ": " + e);
                }
                finally
                {
                    // close is in finally so the file handle is released on success and failure
                    // alike; an exception from close itself is caught by the outer handler.
                    if(fos != null)
                        fos.close();
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return res;
    }

    public static int syncDoubts(int what)
    {
        // Counts records stored or updated from the server; '*' deletions are not counted, and a
        // positive count sets App.showPendingNotification.
        int count = 0;
        TCPClient tcpclient = new TCPClient();
        try
        {
            if(!tcpclient.isConnected())
                tcpclient.connect(NetworkSettings.getHost(), NetworkSettings.getPort());
            if(tcpclient.isConnected())
            {
                // what is sent to select the list and echoed in each acknowledgement; when it is
                // 5, the record's to= field is used as the sender and also stored in the muser
                // column.
                String msg = UserInfo.MobileNo + ";" + what + ";" + UserInfo.CountryCode;
                byte data[] = PacketFactory.createPacket(117L, msg);
                tcpclient.sendBytes(data, data.length);
                String result = tcpclient.receive("</se1fie>");
                result = result.replace("</se1fie>", "");
                // The list is processed only when the reply contains a comma, so a reply holding
                // one id without a comma is skipped. split drops trailing empty strings, so
                // "12,15*," yields "12" and "15*".
                if(result.indexOf(",") > -1)
                {
                    String doubt_list[] = result.split(",");
                    int len = doubt_list.length;
                    int i = 0;
                    do
                    {
                        if(i >= len)
                            break;
                        // doubtno keeps the raw token text, spaces included; it is trimmed only
                        // where it is parsed, and the untrimmed text is echoed in
                        // acknowledgements.
                        String doubtno = doubt_list[i];
                        // ids marked with '*' are removed locally and acknowledged
                        if(doubtno.indexOf("*") > -1)
                        {
                            try
                            {
                                doubtno = doubtno.replace("*", "");
                                // Deletion and acknowledgement share one try, so a number that
                                // fails to parse stops both for that id while the loop moves on to
                                // the next.
                                App.sdm.updateQuery("delete from dgdoubts where doubtno=" + Integer.parseInt(doubtno.trim()));
                                // This acknowledgement carries id, mobile number and what, but not
                                // the country code that the acknowledgement for stored records
                                // carries.
                                byte data2[] = PacketFactory.createPacket(120L, doubtno + ";" + UserInfo.MobileNo + ";" + what);
                                tcpclient.sendBytes(data2, data2.length);
                                String result2 = tcpclient.receive("</se1fie>");
                            }
                            catch(Exception e) { }
                        } else
                        {
                            // Each id gets its own request, and its reply is read before the next
                            // request, because every exchange shares one socket.
                            byte data2[] = PacketFactory.createPacket(118L, doubtno);
                            tcpclient.sendBytes(data2, data2.length);
                            String result2 = tcpclient.receive("</se1fie>");
                            result2 = result2.replace("</se1fie>", "");
                            // A reply without '&' is only logged; the id is neither stored nor
                            // acknowledged.
                            if(result2.indexOf("&") > -1)
                            {
                                try
                                {
                                    // Fields are positional: 0 msg, 1 url, 2 usr, 3 typ, 4 len, 5
                                    // rmid, 6 qnc, 7 sbj, 8 to, 9 dt, 10 sts. "[amp]" is turned
                                    // back into '&' because '&' separates the fields. Fields 0 to
                                    // 4 are required; a shorter reply throws and the id is skipped
                                    // without acknowledgement.
                                    String val[] = result2.split("&");
                                    String message = val[0].replace("msg=", "").replace("[amp]", "&");
                                    String murl = val[1].replace("url=", "").replace("[amp]", "&");
                                    String from = val[2].replace("usr=", "");
                                    int mtyp = Integer.parseInt(val[3].replace("typ=", "").trim());
                                    int qncode = 0;
                                    int subcode = 0;
                                    int daction = 1;
                                    int mstatus = Status.PENDING.ordinal();
                                    String muser = "";
                                    long fsize = Long.parseLong(val[4].replace("len=", "").trim());
                                    java.util.Date date = new java.util.Date();
                                    // Optional fields are parsed in order inside one try, so the
                                    // first bad or missing one keeps defaults for itself and all
                                    // later ones. For example, with only nine fields, qncode,
                                    // subcode and muser are set but daction stays 1. A status of 0
                                    // is stored as 1.
                                    try
                                    {
                                        int rmid = Integer.parseInt(val[5].replace("rmid=", "").trim());
                                        qncode = Integer.parseInt(val[6].replace("qnc=", "").trim());
                                        subcode = Integer.parseInt(val[7].replace("sbj=", "").trim());
                                        muser = val[8].replace("to=", "").trim();
                                        daction = Integer.parseInt(val[10].replace("sts=", "").trim());
                                        if(daction == 0)
                                            daction = 1;
                                    }
                                    catch(Exception e) { }
                                    try
                                    {
                                        // dt is milliseconds since the epoch; zero, negative,
                                        // missing or unparsable values fall back to the current
                                        // time.
                                        long dt = Long.parseLong(val[9].replace("dt=", "").trim());
                                        if(dt > 0L)
                                            date = new java.util.Date(dt);
                                    }
                                    catch(Exception e)
                                    {
                                        date = new java.util.Date();
                                        e.printStackTrace();
                                    }
                                    MessageType dmtyp = MessageType.TEXT;
                                    if(mtyp == 1)
                                        dmtyp = MessageType.IMAGE;
                                    else
                                    if(mtyp == 2)
                                        dmtyp = MessageType.AUDIO;
                                    if(mtyp == 3)
                                        dmtyp = MessageType.VIDEO;
                                    File file = null;
                                    String mfilepath = "";
                                    String fName = "";
                                    String fpath = "";
                                    // An empty url means no attachment: file stays null and the
                                    // stored path is empty.
                                    if(!murl.isEmpty())
                                    {
                                        file = new File(murl);
                                        fName = file.getName();
                                        if(fName.indexOf("\\") > -1)
                                            fName = fName.replace("\\", "/");
                                        if(fName.indexOf("/") > -1)
                                            fName = fName.substring(fName.lastIndexOf("/") + 1);
                                        // Type 1 goes under photos/, 2 under audios/, 3 under
                                        // videos/ and anything else under docs/, all below
                                        // App.ibPath; e.g. type 1 with "a.jpg" gives App.ibPath +
                                        // "photos/a.jpg".
                                        if(mtyp == 1)
                                            fpath = App.ibPath + "photos/";
                                        else
                                        if(mtyp == 2)
                                            fpath = App.ibPath + "audios/";
                                        else
                                        if(mtyp == 3)
                                            fpath = App.ibPath + "videos/";
                                        else
                                            fpath = App.ibPath + "docs/";
                                        mfilepath = fpath + fName;
                                    }
                                    // Looks up the local row for this number; column 0 is its id,
                                    // and an id above 0 turns the write into an update instead of
                                    // an insert, so a repeated sync rewrites the same doubt.
                                    long id = 0L;
                                    try
                                    {
                                        String selQuery = "select * from dgdoubts where doubtno=" + Integer.parseInt(doubtno.trim());
                                        Cursor rs = App.sdm.readRawQueryToCursor(selQuery);
                                        if(rs != null)
                                        {
                                            if(rs.getCount() > 0)
                                            {
                                                rs.moveToFirst();
                                                id = rs.getInt(0);
                                            }
                                            rs.close();
                                        }
                                    }
                                    catch(Exception e) { }
                                    if(what == 5)
                                        from = muser;
                                    Status status = Status.SENT;
                                    // The attachment is fetched over the same connection before
                                    // the row is written; a size of 0 or less counts as success
                                    // without a transfer.
                                    if(file != null)
                                        if(downloadFile(murl, fpath, fName, fsize, tcpclient))
                                            status = Status.SENT;
                                        else
                                            status = Status.FAILED;
                                    // The update writes status as Status.PENDING's ordinal, mstate
                                    // "0" and mydoubt 0, and writes muser only when what is 5.
                                    if(id > 0L)
                                    {
                                        String where = "" + id;
                                        ContentValues cv = new ContentValues();
                                        cv.put("qncode", Integer.valueOf(qncode));
                                        cv.put("subcode", Integer.valueOf(subcode));
                                        cv.put("msgtext", message);
                                        cv.put("attachfile", mfilepath);
                                        cv.put("filesize", Long.valueOf(fsize));
                                        cv.put("msgtype", Integer.valueOf(mtyp));
                                        cv.put("status", Integer.valueOf(mstatus));
                                        cv.put("mstate", "0");
                                        cv.put("msgdate", Long.valueOf(date.getTime()));
                                        cv.put("mydoubt", Integer.valueOf(0));
                                        if(what == 5)
                                            cv.put("muser", muser);
                                        cv.put("daction", "" + daction);
                                        App.sdm.updateDGDoubts(where, cv);
                                    } else
                                    {
                                        // New rows get the same values through insertDGDoubts,
                                        // with the server number parsed from the trimmed id.
                                        App.sdm.insertDGDoubts(message, mfilepath, fsize, from, mtyp, date.getTime(), mstatus, 0, Integer.parseInt(doubtno.trim()), qncode, subcode, daction, "", 0);
                                    }
                                    // count rises only after the row is written; the id is then
                                    // acknowledged with mobile number, what and country code. An
                                    // exception before this point leaves the id unacknowledged.
                                    count++;
                                    String msg2 = doubtno + ";" + UserInfo.MobileNo + ";" + what + ";" + UserInfo.CountryCode;
                                    byte data2b[] = PacketFactory.createPacket(120L, msg2);
                                    tcpclient.sendBytes(data2b, data2b.length);
                                    String result3 = tcpclient.receive("</se1fie>");
                                }
                                catch(Exception e)
                                {
                                    e.printStackTrace();
                                }
                            } else
                            {
                                Log.i("NewMessageRecieved", result2);
                            }
                        }
                        i++;
                    } while(true);
                }
                tcpclient.disconnect();
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        if(count > 0)
            App.showPendingNotification = true;
        return count;
    }

    public static DoubtMessage getDoubt(String doubtno)
    {
        // Returns null when the connection fails, the reply has no '&', or any step throws; the
        // reply follows the same positional layout as the records in syncDoubts.
        DoubtMessage dMsg = null;
        TCPClient tcpclient = new TCPClient();
        try
        {
            // connect runs without the isConnected guard used in the sync methods; the check after
            // it returns null before anything is sent.
            tcpclient.connect(NetworkSettings.getHost(), NetworkSettings.getPort());

            if(!tcpclient.isConnected())
                return null;
            byte data2[] = PacketFactory.createPacket(118L, doubtno);
            tcpclient.sendBytes(data2, data2.length);
            String result2 = tcpclient.receive("</se1fie>");
            result2 = result2.replace("</se1fie>", "");
            if(result2.indexOf("&") <= -1)
                Log.i("NewMessageRecieved", result2);
            else
            {
                String val[] = result2.split("&");
                String message = val[0].replace("msg=", "").replace("[amp]", "&");
                String murl = val[1].replace("url=", "").replace("[amp]", "&");
                String from = val[2].replace("usr=", "");
                int mtyp = Integer.parseInt(val[3].replace("typ=", "").trim());
                int qncode = 0;
                int mstatus = Status.PENDING.ordinal();
                // mstate defaults to 1 and takes the sts= value when present, with 0 mapped to 1.
                int mstate = 1;
                long fsize = Long.parseLong(val[4].replace("len=", "").trim());
                java.util.Date date = new java.util.Date();
                try
                {
                    // The rmid, sbj and to values are discarded, but they are parsed first, so a
                    // bad rmid ends the block before qncode and mstate are read, leaving 0 and 1.
                    Integer.parseInt(val[5].replace("rmid=", "").trim());
                    qncode = Integer.parseInt(val[6].replace("qnc=", "").trim());
                    Integer.parseInt(val[7].replace("sbj=", "").trim());
                    val[8].replace("to=", "").trim();
                    mstate = Integer.parseInt(val[10].replace("sts=", "").trim());
                    if(mstate == 0)
                        mstate = 1;
                }
                catch(Exception e) { }
                try
                {
                    long dt = Long.parseLong(val[9].replace("dt=", "").trim());
                    if(dt > 0L)
                        date = new java.util.Date(dt);
                }
                catch(Exception e)
                {
                    date = new java.util.Date();
                    e.printStackTrace();
                }
                MessageType dmtyp = MessageType.TEXT;
                if(mtyp == 1)
                    dmtyp = MessageType.IMAGE;
                else
                    if(mtyp == 2)
                        dmtyp = MessageType.AUDIO;
                if(mtyp == 3)
                    dmtyp = MessageType.VIDEO;
                File file = null;
                String mfilepath = "";
                String fName = "";
                String fpath = "";
                if(!murl.isEmpty())
                {
                    file = new File(murl);
                    fName = file.getName();
                    if(fName.indexOf("\\") > -1)
                        fName = fName.replace("\\", "/");
                    if(fName.indexOf("/") > -1)
                        fName = fName.substring(fName.lastIndexOf("/") + 1);
                    if(mtyp == 1)
                        fpath = App.ibPath + "photos/";
                    else
                        if(mtyp == 2)
                            fpath = App.ibPath + "audios/";
                        else
                            if(mtyp == 3)
                                fpath = App.ibPath + "videos/";
                            else
                                fpath = App.ibPath + "docs/";
                    mfilepath = fpath + fName;
                }
                // Status reflects the attachment: SENT when there is none or downloadFile
                // succeeds, FAILED otherwise.
                Status status = Status.SENT;
                if(file != null)
                    if(downloadFile(murl, fpath, fName, fsize, tcpclient))
                        status = Status.SENT;
                    else
                        status = Status.FAILED;
                // The message text is trimmed and the doubt number comes from the argument; a
                // non-numeric argument throws here, so the method returns null.
                dMsg = new DoubtMessage(message.trim(), mfilepath, status, dmtyp, 0L, date.getTime(), 0L, from, Integer.parseInt(doubtno.trim()), qncode, mstate, "");
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        // Disconnect sits in its own try after the main block, so it is attempted on every path
        // except the early return for a failed connection.
        try
        {
            tcpclient.disconnect();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return dMsg;
    }

    public static ConvMessage getSingleFact(int fsid)
    {
        // Fetches one item by fsid and builds a ConvMessage from the reply; returns null on a
        // failed connection, a reply without '&', or any exception.
        ConvMessage dMsg = null;
        TCPClient tcpclient = new TCPClient();
        try
        {
            tcpclient.connect(NetworkSettings.getHost(), NetworkSettings.getPort());

            if(!tcpclient.isConnected())
                return null;
            // Payload is mobile number, fsid and country code.
            String data = UserInfo.MobileNo + ";" + fsid + ";" + UserInfo.CountryCode;
            byte data2[] = PacketFactory.createPacket(177L, data);
            tcpclient.sendBytes(data2, data2.length);
            String result2 = tcpclient.receive("</se1fie>");
            result2 = result2.replace("</se1fie>", "");
            if(result2.indexOf("&") <= -1)
                Log.i("NewMessageRecieved", result2);
            else
            {
                String val[] = result2.split("&");
                String message = val[0].replace("msg=", "").replace("[amp]", "&");
                String murl = val[1].replace("url=", "").replace("[amp]", "&");
                String from = val[2].replace("usr=", "");
                int mtyp = Integer.parseInt(val[3].replace("typ=", "").trim());
                int mstatus = Status.PENDING.ordinal();
                long fsize = Long.parseLong(val[4].replace("len=", "").trim());
                // Unlike the doubt parsers, type 4 maps to MessageType.ICLASS here, and its files
                // go under videos/.
                MessageType dmtyp = MessageType.TEXT;
                if(mtyp == 1)
                    dmtyp = MessageType.IMAGE;
                else
                if(mtyp == 2)
                    dmtyp = MessageType.AUDIO;
                else
                if(mtyp == 3)
                    dmtyp = MessageType.VIDEO;
                else
                if(mtyp == 4)
                    dmtyp = MessageType.ICLASS;
                // fromType is always OTHER, and the date is the current time because no dt field
                // is read.
                UserType fromType = UserType.OTHER;
                java.util.Date date = new java.util.Date();
                File file = null;
                String mfilepath = "";
                String fName = "";
                String fpath = "";
                if(!murl.isEmpty())
                {
                    file = new File(murl);
                    fName = file.getName();
                    if(fName.indexOf("\\") > -1)
                        fName = fName.replace("\\", "/");
                    if(fName.indexOf("/") > -1)
                        fName = fName.substring(fName.lastIndexOf("/") + 1);
                    if(mtyp == 1)
                        fpath = App.ibPath + "photos/";
                    else
                    if(mtyp == 2)
                        fpath = App.ibPath + "audios/";
                    else
                    if(mtyp == 3)
                        fpath = App.ibPath + "videos/";
                    else
                    if(mtyp == 4)
                        fpath = App.ibPath + "videos/";
                    else
                        fpath = App.ibPath + "docs/";
                    mfilepath = fpath + fName;
                }
                // Fields 5 to 7 are rmid, act and slnid, read in order inside one try, so a
                // missing rmid leaves all three at 0.
                int replyFrom = 0;
                int act = 0;
                int slnid = 0;
                try
                {
                    replyFrom = Integer.parseInt(val[5].replace("rmid=", "").trim());
                    act = Integer.parseInt(val[6].replace("act=", "").trim());
                    slnid = Integer.parseInt(val[7].replace("slnid=", "").trim());
                }
                catch(Exception e) { }
                Status status = Status.SENT;
                if(file != null)
                {
                    boolean downloaded = true;
                    // Type 4 attachments are fetched with downloadIClass, which pulls a list of
                    // files into a folder named after fName; other types use a single
                    // downloadFile.
                    if(mtyp == 4)
                        downloaded = downloadIClass(fpath, fName, mtyp, tcpclient);
                    else
                        downloaded = downloadFile(murl, fpath, fName, fsize, tcpclient);
                    if(downloaded)
                        status = Status.SENT;
                    else
                        status = Status.FAILED;
                }
                // replyFrom and slnid from the reply are passed into the ConvMessage; its local id
                // is 0 because nothing is stored.
                dMsg = new ConvMessage(message.trim(), mfilepath, fromType, status, dmtyp, 0L, date.getTime(), 0L, from, replyFrom, slnid, "");
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        try
        {
            tcpclient.disconnect();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return dMsg;
    }

    public static DoubtMessage getSingleDoubt(int doubtid)
    {
        // Returns a DoubtMessage for one doubt id, or null; here field 8 carries the doubt number
        // as dno=, not the to= field that syncDoubts reads at that position.
        DoubtMessage dMsg = null;
        TCPClient tcpclient = new TCPClient();
        try
        {
            if(!tcpclient.isConnected())
                tcpclient.connect(NetworkSettings.getHost(), NetworkSettings.getPort());
            if(!tcpclient.isConnected())
                return null;
            // Payload is mobile number, doubt id and country code.
            String Data = UserInfo.MobileNo + ";" + doubtid + ";" + UserInfo.CountryCode;
            byte send_data[] = PacketFactory.createPacket(175L, Data);
            tcpclient.sendBytes(send_data, send_data.length);
            String gSingleDoubt = tcpclient.receive("</se1fie>");
            gSingleDoubt = gSingleDoubt.replace("</se1fie>", "");
            // The raw reply is also printed to standard output.
            System.out.println(gSingleDoubt);
            if(gSingleDoubt.indexOf("&") <= -1)
                Log.i("NewMessageRecieved", gSingleDoubt);
            else
            {
                String val[] = gSingleDoubt.split("&");
                String message = val[0].replace("msg=", "").replace("[amp]", "&");
                String murl = val[1].replace("url=", "").replace("[amp]", "&");
                String from = val[2].replace("usr=", "");
                int mtyp = Integer.parseInt(val[3].replace("typ=", "").trim());
                int mstatus = Status.PENDING.ordinal();
                long fsize = Long.parseLong(val[4].replace("len=", "").trim());
                int qncode = 0;
                int daction = 0;
                int mstate = 1;
                // doubtno defaults to "0", so a reply that stops before field 8, or has a bad
                // value in field 5, 6 or 7, gives a message with doubt number 0.
                String doubtno = "0";
                try
                {
                    Integer.parseInt(val[5].replace("rmid=", "").trim());
                    qncode = Integer.parseInt(val[6].replace("qnc=", "").trim());
                    daction = Integer.parseInt(val[7].replace("sbj=", "").trim());
                    doubtno = val[8].replace("dno=", "").trim();
                    mstate = Integer.parseInt(val[10].replace("sts=", "").trim());
                    if(mstate == 0)
                        mstate = 1;
                }
                catch(Exception e) { }
                java.util.Date date = new java.util.Date();
                try
                {
                    long dt = Long.parseLong(val[9].replace("dt=", "").trim());
                    if(dt > 0L)
                        date = new java.util.Date(dt);
                }
                catch(Exception e)
                {
                    date = new java.util.Date();
                    e.printStackTrace();
                }
                MessageType dmtyp = MessageType.TEXT;
                if(mtyp == 1)
                    dmtyp = MessageType.IMAGE;
                else
                if(mtyp == 2)
                    dmtyp = MessageType.AUDIO;
                if(mtyp == 3)
                    dmtyp = MessageType.VIDEO;
                File file = null;
                String mfilepath = "";
                String fName = "";
                String fpath = "";
                if(!murl.isEmpty())
                {
                    file = new File(murl);
                    fName = file.getName();
                    if(fName.indexOf("\\") > -1)
                        fName = fName.replace("\\", "/");
                    if(fName.indexOf("/") > -1)
                        fName = fName.substring(fName.lastIndexOf("/") + 1);
                    if(mtyp == 1)
                        fpath = App.ibPath + "photos/";
                    else
                    if(mtyp == 2)
                        fpath = App.ibPath + "audios/";
                    else
                    if(mtyp == 3)
                        fpath = App.ibPath + "videos/";
                    else
                        fpath = App.ibPath + "docs/";
                    mfilepath = fpath + fName;
                }
                Status status = Status.SENT;
                if(file != null)
                    if(downloadFile(murl, fpath, fName, fsize, tcpclient))
                        status = Status.SENT;
                    else
                        status = Status.FAILED;
                // A dno= value that is not an integer throws here, and the method returns null.
                dMsg = new DoubtMessage(message.trim(), mfilepath, status, dmtyp, 0L, date.getTime(), 0L, from, Integer.parseInt(doubtno.trim()), qncode, mstate, "");
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        try
        {
            tcpclient.disconnect();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return dMsg;
    }

    public static int syncConversations(int what)
    {
        // Counts conversation items handled; a positive count sets App.showPendingNotification.
        int count = 0;
        TCPClient tcpclient = new TCPClient();
        try
        {
            if(!tcpclient.isConnected())
                tcpclient.connect(NetworkSettings.getHost(), NetworkSettings.getPort());
            if(tcpclient.isConnected())
            {
                // Payload is mobile number, user id, Android id, what and country code; the reply
                // is a comma-separated id list, processed only if it contains a comma.
                String msg = UserInfo.MobileNo + ";" + UserInfo.UserID + ";" + DeviceInfo.AndroidID + ";" + what + ";" + UserInfo.CountryCode;
                byte data[] = PacketFactory.createPacket(122L, msg);
                tcpclient.sendBytes(data, data.length);
                String result = tcpclient.receive("</se1fie>");
                result = result.replace("</se1fie>", "");
                if(result.indexOf(",") > -1)
                {
                    String conv_list[] = result.split(",");
                    int len = conv_list.length;
                    int i = 0;
                    do
                    {
                        if(i >= len)
                            break;
                        String doubtno = conv_list[i];
                        // Per-id request; fields 0 to 4 of the reply use the same '&' layout as
                        // the doubt records and are required.
                        byte data2[] = PacketFactory.createPacket(123L, doubtno);
                        tcpclient.sendBytes(data2, data2.length);
                        String result2 = tcpclient.receive("</se1fie>");
                        result2 = result2.replace("</se1fie>", "");
                        if(result2.indexOf("&") > -1)
                        {
                            try
                            {
                                String val[] = result2.split("&");
                                String message = val[0].replace("msg=", "").replace("[amp]", "&");
                                String murl = val[1].replace("url=", "").replace("[amp]", "&");
                                String from = val[2].replace("usr=", "");
                                int mtyp = Integer.parseInt(val[3].replace("typ=", "").trim());
                                int mstatus = Status.PENDING.ordinal();
                                int mstate = 0;
                                long fsize = Long.parseLong(val[4].replace("len=", "").trim());
                                java.util.Date date = new java.util.Date();
                                MessageType dmtyp = MessageType.TEXT;
                                if(mtyp == 1)
                                    dmtyp = MessageType.IMAGE;
                                else
                                if(mtyp == 2)
                                    dmtyp = MessageType.AUDIO;
                                else
                                if(mtyp == 3)
                                    dmtyp = MessageType.VIDEO;
                                else
                                if(mtyp == 4)
                                    dmtyp = MessageType.ICLASS;
                                UserType frmtype = UserType.OTHER;
                                String mfilepath = "";
                                String fName = "";
                                String fpath = "";
                                File file = null;
                                if(!murl.isEmpty())
                                {
                                    file = new File(murl);
                                    fName = file.getName();
                                    if(fName.indexOf("\\") > -1)
                                        fName = fName.replace("\\", "/");
                                    if(fName.indexOf("/") > -1)
                                        fName = fName.substring(fName.lastIndexOf("/") + 1);
                                    if(mtyp == 1)
                                        fpath = App.ibPath + "photos/";
                                    else
                                    if(mtyp == 2)
                                        fpath = App.ibPath + "audios/";
                                    else
                                    if(mtyp == 3)
                                        fpath = App.ibPath + "videos/";
                                    else
                                    if(mtyp == 4)
                                        fpath = App.ibPath + "videos/";
                                    else
                                        fpath = App.ibPath + "docs/";
                                    mfilepath = fpath + fName;
                                }
                                // Field 5 is rmid and field 6 act; act stays -1 when either is
                                // missing or unparsable.
                                int replyFrom = 0;
                                int act = -1;
                                try
                                {
                                    replyFrom = Integer.parseInt(val[5].replace("rmid=", "").trim());
                                    act = Integer.parseInt(val[6].replace("act=", "").trim());
                                }
                                catch(Exception e) { }
                                Status status = Status.SENT;
                                // Type 4 attachments go through downloadIClass and other types
                                // through downloadFile, both on the open socket.
                                if(file != null)
                                {
                                    boolean downloaded = true;
                                    if(mtyp == 4)
                                        downloaded = downloadIClass(fpath, fName, mtyp, tcpclient);
                                    else
                                        downloaded = downloadFile(murl, fpath, fName, fsize, tcpclient);
                                    if(downloaded)
                                        status = Status.SENT;
                                    else
                                        status = Status.FAILED;
                                }
                                int mydoubt = 1;
                                // count rises before the insert, so an item whose insert,
                                // acknowledgement or later steps throw is still counted.
                                count++;
                                // Rows are inserted with PENDING status, mstate 0 and mydoubt 1;
                                // unlike syncDoubts, no existing row is looked up first.
                                long id = App.sdm.insertConversations(message, mfilepath, fsize, from, mtyp, date.getTime(), mstatus, mstate, mydoubt, replyFrom, Integer.parseInt(doubtno.trim()));
                                // Acknowledges the id right after the insert and reads that reply
                                // before the next request.
                                byte data3[] = PacketFactory.createPacket(125L, doubtno);
                                tcpclient.sendBytes(data3, data3.length);
                                String result3 = tcpclient.receive("</se1fie>");
                                String fromUser = "???";
                                // Senders missing from App.Users_hm are shown as "???"; a null map
                                // throws here, after the row is already stored and acknowledged.
                                if(App.Users_hm.containsKey(from))
                                    fromUser = App.Users_hm.get(from);
                                ConvMessage dMsg = new ConvMessage(message.trim(), mfilepath, frmtype, status, dmtyp, id, date.getTime(), 0L, from, replyFrom, Integer.parseInt(doubtno), fromUser);
                                // An act of 2 or more is copied to the dgdoubts row numbered by
                                // this item's rmid; e.g. act 2 and rmid 45 run "update dgdoubts
                                // set daction=2 where doubtno=45".
                                if(act >= 2)
                                    try
                                    {
                                        App.sdm.updateQuery("update dgdoubts set daction=" + act + " where doubtno=" + replyFrom);
                                    }
                                    catch(Exception e) { }
                            }
                            catch(Exception e)
                            {
                                e.printStackTrace();
                            }
                        } else
                        {
                            Log.i("NewMessageRecieved", result2);
                        }
                        i++;
                    } while(true);
                }
                tcpclient.disconnect();
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        if(count > 0)
            App.showPendingNotification = true;
        return count;
    }

    public static int syncMVideos()
    {
        // Counts every well-formed item, including those that end up not stored.
        int count = 0;
        TCPClient tcpclient = new TCPClient();
        try
        {
            if(!tcpclient.isConnected())
                tcpclient.connect(NetworkSettings.getHost(), NetworkSettings.getPort());
            if(tcpclient.isConnected())
            {
                // Payload is mobile number, user id, Android id and country code, with no what
                // argument.
                String msg = UserInfo.MobileNo + ";" + UserInfo.UserID + ";" + DeviceInfo.AndroidID + ";" + UserInfo.CountryCode;
                byte data[] = PacketFactory.createPacket(139L, msg);
                tcpclient.sendBytes(data, data.length);
                String result = tcpclient.receive("</se1fie>");
                result = result.replace("</se1fie>", "");
                if(result.indexOf(",") > -1)
                {
                    String conv_list[] = result.split(",");
                    int len = conv_list.length;
                    int i = 0;
                    do
                    {
                        if(i >= len)
                            break;
                        String doubtno = conv_list[i];
                        byte data2[] = PacketFactory.createPacket(140L, doubtno);
                        tcpclient.sendBytes(data2, data2.length);
                        String result2 = tcpclient.receive("</se1fie>");
                        result2 = result2.replace("</se1fie>", "");
                        if(result2.indexOf("&") > -1)
                        {
                            try
                            {
                                String val[] = result2.split("&");
                                String message = val[0].replace("msg=", "").replace("[amp]", "&");
                                String murl = val[1].replace("url=", "").replace("[amp]", "&");
                                String from = val[2].replace("usr=", "");
                                int mtyp = Integer.parseInt(val[3].replace("typ=", "").trim());
                                int mstatus = Status.PENDING.ordinal();
                                int mstate = 0;
                                long fsize = Long.parseLong(val[4].replace("len=", "").trim());
                                java.util.Date date = new java.util.Date();
                                MessageType dmtyp = MessageType.TEXT;
                                if(mtyp == 1)
                                    dmtyp = MessageType.IMAGE;
                                else
                                if(mtyp == 2)
                                    dmtyp = MessageType.AUDIO;
                                if(mtyp == 3)
                                    dmtyp = MessageType.VIDEO;
                                File file = null;
                                String mfilepath = "";
                                String fName = "";
                                String fpath = "";
                                if(!murl.isEmpty())
                                {
                                    file = new File(murl);
                                    fName = file.getName();
                                    if(fName.indexOf("\\") > -1)
                                        fName = fName.replace("\\", "/");
                                    if(fName.indexOf("/") > -1)
                                        fName = fName.substring(fName.lastIndexOf("/") + 1);
                                    if(mtyp == 1)
                                        fpath = App.ibPath + "photos/";
                                    else
                                    if(mtyp == 2)
                                        fpath = App.ibPath + "audios/";
                                    else
                                    if(mtyp == 3)
                                        fpath = App.ibPath + "videos/";
                                    else
                                        fpath = App.ibPath + "docs/";
                                    mfilepath = fpath + fName;
                                }
                                int replyFrom = 0;
                                int act = -1;
                                try
                                {
                                    replyFrom = Integer.parseInt(val[5].replace("rmid=", "").trim());
                                    act = Integer.parseInt(val[6].replace("act=", "").trim());
                                }
                                catch(Exception e) { }
                                // count rises before the attachment check, so it includes items
                                // with no attachment or a failed download.
                                count++;
                                // A row is inserted and the id acknowledged only when there is an
                                // attachment and downloadFile succeeds; other items are left
                                // unacknowledged.
                                if(file != null)
                                    if(downloadFile(murl, fpath, fName, fsize, tcpclient))
                                    {
                                        int mydoubt = 1;
                                        App.sdm.insertMVideos(message, mfilepath, fsize, from, mtyp, date.getTime(), mstatus, mstate, mydoubt, replyFrom, Integer.parseInt(doubtno.trim()));
                                        byte data3[] = PacketFactory.createPacket(141L, doubtno);
                                        tcpclient.sendBytes(data3, data3.length);
                                        String result3 = tcpclient.receive("</se1fie>");
                                    }
                            }
                            catch(Exception e)
                            {
                                e.printStackTrace();
                            }
                        } else
                        {
                            Log.i("NewMessageRecieved", result2);
                        }
                        i++;
                    } while(true);
                }
                tcpclient.disconnect();
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        // Unlike the doubt and conversation syncs, a positive count here does not set
        // App.showPendingNotification.
        return count;
    }

    public static int syncBCastSolns()
    {
        // Returns the number of stored items, or 0 at once when App.BCASTChannelUsr is false or
        // another call is already running.
        int count = 0;
        if(!App.BCASTChannelUsr)
            return 0;
        if(syncingbcast)
            return 0;
        // Set before connecting and cleared at the end; any Exception thrown in between is caught
        // below, so the reset still runs.
        syncingbcast = true;
        TCPClient tcpclient = new TCPClient();
        try
        {
            if(!tcpclient.isConnected())
                tcpclient.connect(NetworkSettings.getHost(), NetworkSettings.getPort());
            if(tcpclient.isConnected())
            {
                String msg = UserInfo.MobileNo + ";" + UserInfo.UserID + ";" + DeviceInfo.AndroidID + ";" + UserInfo.CountryCode;
                byte data[] = PacketFactory.createPacket(170L, msg);
                tcpclient.sendBytes(data, data.length);
                String result = tcpclient.receive("</se1fie>");
                result = result.replace("</se1fie>", "");
                System.out.println("soln ids=" + result);
                if(result.indexOf(",") > -1)
                {
                    String conv_list[] = result.split(",");
                    int len = conv_list.length;
                    int i = 0;
                    do
                    {
                        if(i >= len)
                            break;
                        String doubtno = conv_list[i];
                        System.out.println("updating soln ids=" + doubtno);
                        // Per-id request carries the id, mobile number and country code.
                        String msg2 = doubtno + ";" + UserInfo.MobileNo + ";" + UserInfo.CountryCode;
                        byte data2[] = PacketFactory.createPacket(171L, msg2);
                        tcpclient.sendBytes(data2, data2.length);
                        String result2 = tcpclient.receive("</se1fie>");
                        result2 = result2.replace("</se1fie>", "");
                        System.out.println("soln data=" + result2);
                        if(result2.indexOf("&") > -1)
                        {
                            try
                            {
                                String val[] = result2.split("&");
                                String message = val[0].replace("msg=", "").replace("[amp]", "&");
                                String murl = val[1].replace("url=", "").replace("[amp]", "&");
                                String from = val[2].replace("usr=", "");
                                int mtyp = Integer.parseInt(val[3].replace("typ=", "").trim());
                                long fsize = Long.parseLong(val[4].replace("len=", "").trim());
                                java.util.Date date = new java.util.Date();
                                MessageType dmtyp = MessageType.TEXT;
                                if(mtyp == 1)
                                    dmtyp = MessageType.IMAGE;
                                else
                                if(mtyp == 2)
                                    dmtyp = MessageType.AUDIO;
                                else
                                if(mtyp == 3)
                                    dmtyp = MessageType.VIDEO;
                                else
                                if(mtyp == 4)
                                    dmtyp = MessageType.ICLASS;
                                File file = null;
                                String mfilepath = "";
                                String fName = "";
                                String fpath = "";
                                if(!murl.isEmpty())
                                {
                                    file = new File(murl);
                                    fName = file.getName();
                                    if(fName.indexOf("\\") > -1)
                                        fName = fName.replace("\\", "/");
                                    if(fName.indexOf("/") > -1)
                                        fName = fName.substring(fName.lastIndexOf("/") + 1);
                                    if(mtyp == 1)
                                        fpath = App.ibPath + "photos/";
                                    else
                                    if(mtyp == 2)
                                        fpath = App.ibPath + "audios/";
                                    else
                                    if(mtyp == 3)
                                        fpath = App.ibPath + "videos/";
                                    else
                                    if(mtyp == 4)
                                        fpath = App.ibPath + "videos/";
                                    else
                                        fpath = App.ibPath + "docs/";
                                    mfilepath = fpath + fName;
                                }
                                // Field 5 gives the linked doubt number, 0 if absent or
                                // unparsable; field 6 is not read.
                                int doubtno_ = 0;
                                try
                                {
                                    doubtno_ = Integer.parseInt(val[5].replace("rmid=", "").trim());
                                }
                                catch(Exception e) { }
                                String category;
                                // dt and gp share one try: if dt parses but gp is missing, the
                                // catch resets the date to now and the category to empty.
                                try
                                {
                                    long dt = Long.parseLong(val[7].replace("dt=", "").trim());
                                    if(dt > 0L)
                                        date = new java.util.Date(dt);
                                    category = val[8].replace("gp=", "").trim();
                                }
                                catch(Exception e)
                                {
                                    date = new java.util.Date();
                                    category = "";
                                }
                                // without a group, the first characters of the message are used
                                if(category.isEmpty() && message.length() > 10)
                                    category += message.substring(0, 10);
                                // The download result is ignored, so the row is inserted and
                                // acknowledged even when the attachment failed.
                                if(file != null)
                                {
                                    if(mtyp == 4)
                                        downloadIClass(fpath, fName, mtyp, tcpclient);
                                    else
                                        downloadFile(murl, fpath, fName, fsize, tcpclient);
                                }
                                // Inserts with the linked doubt number, the item id parsed from
                                // the list and the category; the item id is then acknowledged with
                                // id and mobile number only.
                                long id = App.sdm.insertBCASTSolns(message, mfilepath, fsize, from, mtyp, date.getTime(), 0, doubtno_, Integer.parseInt(doubtno.trim()), category);
                                count++;
                                System.out.println("soln updated" + id);
                                String msg3 = doubtno + ";" + UserInfo.MobileNo;
                                byte data3[] = PacketFactory.createPacket(172L, msg3);
                                tcpclient.sendBytes(data3, data3.length);
                                String result3 = tcpclient.receive("</se1fie>");
                            }
                            catch(Exception e)
                            {
                                e.printStackTrace();
                            }
                        } else
                        {
                            Log.i("NewMessageRecieved", result2);
                        }
                        i++;
                    } while(true);
                }
                tcpclient.disconnect();
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        // Runs after the try, so the flag is cleared after success as well as after any caught
        // exception.
        syncingbcast = false;
        return count;
    }

    public static boolean downloadIClass(String filePath, String fName, int fType, TCPClient tcpc)
    {
        // True only when every counted entry was downloaded and at least one entry was counted.
        boolean res = false;
        try
        {
            // Files go into a subfolder named after fName below filePath, e.g. App.ibPath +
            // "videos/" + name + "/".
            String fpath = filePath + fName + "/";
            // Connects the caller's client if needed; the caller still owns it and disconnects it
            // afterwards.
            if(!tcpc.isConnected())
                tcpc.connect(NetworkSettings.getHost(), NetworkSettings.getPort());
            if(tcpc.isConnected())
            {
                // Asks for the file list of fName with its type; the reply is '|'-separated
                // entries of the form url&size.
                String msg = fName + ";" + fType;
                byte send_data[] = PacketFactory.createPacket(163L, msg);
                tcpc.sendBytes(send_data, send_data.length);
                String zip_icsl_filelist = tcpc.receive("</se1fie>");
                zip_icsl_filelist = zip_icsl_filelist.replace("</se1fie>", "");
                StringTokenizer st = new StringTokenizer(zip_icsl_filelist, "|");
                int filecount = 0;
                int dwfilescount = 0;
                do
                {
                    if(!st.hasMoreTokens())
                        break;
                    String data = st.nextToken();
                    // Entries without '&' are ignored and not counted; empty entries never appear
                    // because StringTokenizer skips them.
                    if(data.indexOf("&") > -1)
                    {
                        // filecount rises before parsing, so an entry with a bad size counts as a
                        // failure and makes the result false.
                        filecount++;
                        try
                        {
                            String val[] = data.split("&");
                            String murl = val[0].trim();
                            long fsize = Long.parseLong(val[1].trim());
                            File file = new File(murl);
                            String fName_ = file.getName();
                            if(fName_.indexOf("\\") > -1)
                                fName_ = fName_.replace("\\", "/");
                            if(fName_.indexOf("/") > -1)
                                fName_ = fName_.substring(fName_.lastIndexOf("/") + 1);
                            // Each file gets the same name cleanup as the sync parsers and goes
                            // through downloadFile on the same socket; a size of 0 counts as
                            // downloaded without a transfer.
                            if(downloadFile(murl, fpath, fName_, fsize, tcpc))
                                dwfilescount++;
                        }
                        catch(Exception e) { }
                    }
                } while(true);
                // Example: "a/x.png&100|a/y.png&0|junk" gives filecount 2; y counts at once, so
                // the result depends on x arriving in full.
                if(filecount == dwfilescount && dwfilescount > 0)
                    res = true;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return res;
    }

    // reports success when there is nothing to fetch or all fSize bytes came; transfer errors are logged
    public static boolean downloadFile(String fileURL, String filePath, String fName, long fSize, TCPClient tcpc)
    {
        boolean res = true;
        // The target directory is created before the size check, so it exists even when nothing is
        // fetched.
        File file = new File(filePath);
        if(!file.exists())
            file.mkdirs();
        if(fSize > 0L)
        {
            // A null client with a positive size returns false.
            if(tcpc == null)
                res = false;
            else
                try
                {
                    // res is reset before the request, so any exception during the transfer
                    // returns false.
                    res = false;
                    // The request names the server-side path, trimmed of spaces, followed by fixed
                    // fields; the file bytes are then read raw from the socket with no terminator.
                    String msg = "ibdwd;" + fileURL.trim() + ";0;0";
                    Log.i("downloadFile", " downloading file " + fileURL);
                    byte send_data[] = PacketFactory.createPacket(6L, msg);
                    tcpc.sendBytes(send_data);
                    // As in downloadApk, the wrapper stays open, because closing it would close
                    // the caller's socket.
                    DataInputStream dis = new DataInputStream(tcpc.socket.getInputStream());
                    FileOutputStream fos = null;
                    try
                    {
                        // Writes to filePath + fName with fName trimmed, replacing any file of
                        // that name.
                        fos = new FileOutputStream(filePath + fName.trim());
                        byte buf[] = new byte[1024];
                        int bytesRead = 0;
                        long totalRead = 0L;
                        // Same loop as downloadApk: stops at end of stream, at fSize bytes, or on
                        // a failed write, and the last chunk is written whole.
                        do
                        {
                            if((bytesRead = dis.read(buf)) == -1)
                                break;
                            try{
                                fos.write(buf, 0, bytesRead);
                                totalRead += bytesRead;
                                if(totalRead < fSize)
                                    continue;
                            }catch (Exception e){ }
                            break;
                        } while(true);
                        if(totalRead >= fSize)
                            res = true;
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                    finally
                    {
                        if(fos != null)
                            fos.close();
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
        }
        return res;
    }

    public static void syncFailedConvsToServer()
    {
        // Collects rows first and closes the cursor before any network work, then sends the
        // collected messages one by one.
        ArrayList failedMsgs = new ArrayList<ConvMessage>();
        try
        {
            // Selects conversations whose doubt number is above 1500 and whose status is 2 or 4.
            String selQuery = "select * from conversations where doubtno>1500 and (status=2 or status=4)";
            Cursor cursor = App.sdm.readRawQueryToCursor(selQuery);
            if(cursor != null)
            {
                if(cursor.getCount() > 0)
                {
                    cursor.moveToFirst();
                    do
                    {
                        if(cursor.isAfterLast())
                            break;
                        // Columns are read by position: 0 local id, 1 doubt number, 2 user id, 3
                        // text, 4 attachment path, 5 size, 6 sender flag, 7 date, 8 type, 12
                        // reply-to.
                        int convid = cursor.getInt(0);
                        int doubtNo = cursor.getInt(1);
                        String userid = cursor.getString(2);
                        String messageText = cursor.getString(3);
                        String imagefile = cursor.getString(4);
                        long fileSize = cursor.getLong(5);
                        int msgother = cursor.getInt(6);
                        long dt = cursor.getLong(7);
                        int msgtype = cursor.getInt(8);
                        String mvalue = cursor.getString(9);
                        int mstate = cursor.getInt(10);
                        int replyFrom = cursor.getInt(12);
                        MessageType mesType = MessageType.TEXT;
                        // Type 5 maps to MessageType.DOCUMENT here, in addition to the 1 to 4
                        // mapping used by the sync parsers.
                        if(msgtype == 1)
                            mesType = MessageType.IMAGE;
                        else
                        if(msgtype == 2)
                            mesType = MessageType.AUDIO;
                        else
                        if(msgtype == 3)
                            mesType = MessageType.VIDEO;
                        else
                        if(msgtype == 4)
                            mesType = MessageType.ICLASS;
                        else
                        if(msgtype == 5)
                            mesType = MessageType.DOCUMENT;
                        UserType fromType = UserType.SELF;
                        // Only rows whose sender flag is not 1 are queued for resending; rows
                        // flagged 1 are skipped.
                        if(msgother == 1)
                            fromType = UserType.OTHER;
                        else
                            failedMsgs.add(new ConvMessage(messageText, imagefile, fromType, Status.FAILED, mesType, convid, dt, fileSize, "" + userid, doubtNo, replyFrom, ""));
                        cursor.moveToNext();
                    } while(true);
                }
                cursor.close();
            }
        }
        catch(Exception e) { }
        // The whole send loop sits in one try, so an exception on one message stops the remaining
        // ones for this call.
        try
        {
            if(failedMsgs.size() > 0)
            {
                for(Iterator it = failedMsgs.iterator(); it.hasNext();)
                {
                    ConvMessage dMsg = (ConvMessage)it.next();
                    String fileId = "";
                    // The attachment is uploaded first and its returned id becomes the url field;
                    // if the upload fails the id is empty and the message is still sent.
                    if(!dMsg.imageUrl.isEmpty())
                        fileId = uploadFile(dMsg.imageUrl, "" + dMsg.getMessageType().ordinal());
                    String result = sendConvToServer(dMsg.getMessageText(), dMsg.getMessageType().ordinal(), fileId, dMsg.messageID, "" + dMsg.DoubtNO, dMsg.UserID);
                    // Only a reply containing "convid=" marks the row SENT, stores the server id
                    // in its convid column, and adds the local id to App.cid_deliveredStatus;
                    // other replies leave the row for a later run.
                    if(result.indexOf("convid=") > -1)
                    {
                        String convservid = result.replace("convid=", "").trim();
                        ContentValues cv = new ContentValues();
                        cv.put("status", "" + Status.SENT.ordinal());
                        cv.put("convid", convservid);
                        App.sdm.updateConversations("" + dMsg.messageID, cv);
                        App.cid_deliveredStatus.add("" + dMsg.messageID);
                    }
                }

            }
        }
        catch(Exception e) { }
    }

    public static String uploadFile(String path, String typ)
    {
        // Returns the server's file id, or an empty string when the file is missing, unreadable,
        // refused or not confirmed.
        String result = "";
        File ufile = new File(path);
        if(!ufile.exists())
            return "";
        byte filedata[] = FileUtils.ReadFile(ufile);
        if(filedata == null)
            return "";
        TCPClient tcpclient = new TCPClient();
        // Uploads use the port from NetworkSettings.getFileUploadPort, not the main sync port.
        if(tcpclient.connect(NetworkSettings.getHost(), NetworkSettings.getFileUploadPort()))
        {
            // The header is a '&'-separated line with name, byte length, type and a fixed user
            // value, ended by a fixed marker; the file bytes follow only after the server accepts
            // it.
            String data_to_send = "file=" + ufile.getName() + "&size=" + filedata.length + "&type=" + typ + "&user=usr</id0stl1teF1le>";
            if(tcpclient.sendBytes(data_to_send.getBytes()))
            {
                String res = tcpclient.receiveString();
                // A reply without the "</e0f>" end marker is discarded.
                if(res.indexOf("</e0f>") == -1)
                    res = "";
                // An accepting reply such as "HOK&file=abc</e0f>" yields the id "abc" once the
                // prefix and marker are removed.
                if(res.indexOf("HOK&file=") > -1 || res.equals("HOK"))
                {
                    result = res.replace("HOK&file=", "").replace("</e0f>", "");
                    // An empty id leaves nothing to attach, so the file bytes are not sent.
                    if(result.trim().isEmpty())
                        result = "";
                    else
                    {
                        tcpclient.sendBytes(filedata);
                        res = tcpclient.receiveString();
                        // After the bytes are sent, the reply must be exactly "HDONE"; anything
                        // else clears the id.
                        if(!res.equals("HDONE"))
                            result = "";
                    }
                } else
                {
                    result = "";
                }
                tcpclient.disconnect();
            }
        } else
        {
            System.out.println("Connection Problem!");
        }
        return result.trim();
    }

    private static String sendConvToServer(String messageText, int mtype, String fileId, long id, String doubtNo, String userid)
    {
        // Returns "not valid" or "not active" before any network work when the doubt number or the
        // mobile number is empty, and an empty string when connecting or sending fails.
        if(doubtNo.isEmpty())
            return "not valid";
        if(UserInfo.MobileNo.isEmpty())
            return "not active";
        TCPClient tcpclient = new TCPClient();
        String result;
        try
        {
            if(!tcpclient.isConnected())
                tcpclient.connect(NetworkSettings.getHost(), NetworkSettings.getPort());
            if(!tcpclient.isConnected())
                return "";
            // Fields are key=value pairs joined by '&', so '&' inside the file id and text is
            // written as "[amp]", the form the sync parsers turn back into '&'. Example: text
            // "a&b" is sent as "msg=a[amp]b".
            String msg = "from=" + UserInfo.MobileNo + "&to=" + userid + "&url=" + fileId.replace("&", "[amp]") + "&type=" + mtype + "&msg=" + messageText.replace("&", "[amp]") + "&mid=" + id + "&did=" + doubtNo + "&cc=" + UserInfo.CountryCode;
            byte send_data[] = PacketFactory.createPacket(121L, msg);
            tcpclient.sendBytes(send_data, send_data.length);
            // The caller looks for "convid=" in this reply to decide whether the message was
            // accepted.
            result = tcpclient.receive("</se1fie>");
            result = result.replace("</se1fie>", "");
        }
        catch(Exception e)
        {
            return "";
        }
        // Disconnect failures are ignored, so the reply is still returned.
        try
        {
            tcpclient.disconnect();
        }
        catch(Exception e) { }
        return result;
    }

}
