/*
 * Holds the fields of one doubt message and, when raw image bytes are given, decodes them into a
 * Bitmap at once so the image is ready to display. The constructor starts the text fields as empty
 * strings.
 */
package com.ib.chat;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class DoubtObject
{
	String TAG="DoubtObject 789456";
	byte[] bytes;
	String date="";
	String filename;
	String doubtno="";
	String textmessage="";
	String msgtype="";
	String frommobile;
	Bitmap bmp=null;
	
	
	DoubtObject()
	{
		msgtype = "";
		textmessage="";
		doubtno="";
		date = "";
	}
	
	public void setValues(byte[] bytes, String date, String doubtno, String textmessage, String msgtype, String filename, String frommobile)
	{
		this.bytes=bytes;
		// Null bytes leave bmp as it was.
		if(bytes!=null)
		bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		this.date = date;
		this.doubtno = doubtno;
		this.textmessage = textmessage;
		this.msgtype = msgtype;
		this.filename=filename;
		this.frommobile=frommobile;
	}
	
	public void setBmp(byte[] bytes)
	{
		bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}
	
}
