/*
 * Fixed role identifiers and notification ids; interface fields are implicitly public static
 * final.
 */
package com.galdenex.DoubtGanga;

public interface Constants {
		int  UNKNOWN_ID   = 0; 
	    int  PARENT_ID    = 1;
	    int  STUDENT_ID   = 2;
	    int  LEARNER_ID   = 3;
	    int  BOLA_ID      = 4;
	    int  NOTIFICATION_ID = 210076;
	    int  mNOTIFICATION_ID = 210001;
}
