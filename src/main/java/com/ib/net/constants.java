/*
 * Holds app-wide numeric IDs for user roles and notifications, plus charset, cipher-name and
 * phrase constants.
 */
package com.ib.net;

public class constants {

    public static final int mNOTIFICATION_ID = 210001;
    public static final int UNKNOWN_ID      = 0;
    public static final int PARENT_ID       = 1;
    public static final int STUDENT_ID      = 2;
    public static final int LEARNER_ID      = 3;
    public static final int BOLA_ID         = 4;
    public static final String CHARSET = "UTF8";
    public static final String ALGORITHM = "DES";
    
    /**
     * Not final, so any code can reassign it at runtime.
     */
    public static String SECRET_PHRASE = "BOOKS 2060 HUM HONGE KAMIYAB";

    /* Notification Id */
    public static final int NOTIFICATION_ID = 210076;

}
