package com.galdenex.DoubtGanga;

/** Information of student who is asking question */
public class UserInfo {
	
	/** User\Student login id */
	public static String UserID="";
	
	/** User\Student name */
	public static String UserName="";
	
	/** User\Student registered mobile number */
	public static String MobileNo="";
	
	/** User\Student country code */
	public static String CountryCode="91";
	
	/** User\Student registered email id */
	public static String EmailID="";
	
	/** User\Student registration number */
	public static String RegistrationNo="0";

}
