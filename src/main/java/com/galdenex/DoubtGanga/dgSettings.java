/*
 * App-wide settings held in static fields. getAppStatus combines the server status, expiry date
 * and doubt balance into one code, and getStatusMessage turns a code into text for the user.
 * networkMode, soundNotification and syncTime are the fields SettingsActivity edits.
 */
package com.galdenex.DoubtGanga;

import java.text.SimpleDateFormat;
import java.util.Date;

public class dgSettings {

	public static String AppExpireDate = "";// it should be validate date like "2016-10-23 23:59:59"
	public static int AppMaxDoubtsCanAsk = 0;
	public static int AppServerStatus = 0;// 1-active
	
	
	/**
	 * With no expiry date, status 0 becomes 99 and any other status is returned as is. With a date
	 * and server status 1, a time past expiry gives -1, otherwise a balance of 0 or less gives 2,
	 * else 1. A server status other than 1 is returned unchanged, and an unparseable date leaves
	 * 1.
	 */
	public static int getAppStatus(){
		String endDate = AppExpireDate;
		int status = AppServerStatus;
		
		if (!endDate.isEmpty()) 
		{
			if (AppServerStatus == 1) 
			{
				try 
				{
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
					Date endTime = (Date) sdf.parse(endDate);
					Date day = new Date();
		
					if (day.compareTo(endTime) > 0) 
					{
						status=-1;
					}
					else
					{
						if (AppMaxDoubtsCanAsk <= 0) {
							status=2;
						}
						
						
					}
					
				} catch (Exception ex) {
					
				}
			}
		}
		else
		{
			if(status==0){
				status=99;
			}
		}
		
		return status;
	}	

	public static String getStatusMessage(int status){
		// Unlisted codes fall through to this text with the code appended, so 7 yields "Please
		// contact/visit our branch!7".
		String Status = "Please contact/visit our branch!"+status;
		
		switch (status) {
			case 0:
					Status = "No sufficient balance!\nPlease contact/visit our branch!"+ "\nYou can send text messages to our TechSupport team.";
					break;
			case 9:
					Status = "Service is blocked.\nPlease contact/visit our branch!";
					break;
			case 3:
					Status = "Service is disabled.\nPlease contact/visit our branch!";
					break;
			case 4:
					Status = "Service is stoped.\nPlease contact/visit our branch!";
					break;
			case 5:
					Status = "Service is not available.\nPlease contact/visit our branch!";
					break;
			case 1:
					Status = "Active";
					break;
			case 2:
					Status = "You don't have sufficient balance to ask doubt!\nPlease contact/visit our branch!"+ "\nYou can send text messages to our TechSupport team.";
					break;
			case -1:
					Status = "Service is expired.\nPlease contact/visit our branch!";
					break;
			case 99:
					Status="Required server connection!";
					break;
		}
		
		
		return Status;
	}	
	
	public static int UserType=0;
	
	public static boolean dgNewFormat=true;
	
	public static int studentGuru=0;
	public static int studentGuruLevelCleared=0;
	
	public static int mIsThisAppPrimary=0;
	
	public static int AppShowAds=0;
	
	public static int networkMode=1;//0-offline ,1-online(default 1)	
	public static int soundNotification=1;//0=sound off   1=sound on   
	
	/**
	 * SettingsActivity only stores 0, 10, 30, 60 or -1 here; the field starts at 0 until assigned.
	 */
	public static int syncTime;// minutes; 0=auto sync, -1=manual sync
	
}
