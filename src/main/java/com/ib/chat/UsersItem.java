/*
 * Value holder for one contact row: name, mobile number, message counts, course details, avatar
 * URL and subject code, all set once by the constructor. Only the unread count and the 24-hour
 * flag can change afterwards, and getTotalDoubts derives the outstanding count from the totals.
 */
package com.ib.chat;

public class UsersItem {

    private String UserName = "";
    private String MobileNo = "";
    private String shortMessage;
    private String UserTitle = "";
    private int UnreadCount;
    private int TotalCount;
    private int TotalCleared;
    private int lastMsgID;
    private String AvatarImageUrl;
    private int UserType;
    private boolean only24hours;
    private String Branch = "";
    private String CRSMODE = "";
    private int RollNo;
    private int Subjcode;

    /**
     * The mobile number comes before the user name here, the reverse of the field order. Null
     * arguments replace the "" field defaults.
     */
    public UsersItem(String MobileNo, String UserName, String shortMessage, String UserTitle,
                     int UnreadCount, int TotCount, int TotCleared, int lastMsgID, String Branch, String CRSMODE,
                     String AvatarImageUrl, int UserType, boolean only24hours, int RollNo, int subjc) {
        this.MobileNo = MobileNo;
        this.UserName = UserName;
        this.shortMessage = shortMessage;
        this.UserTitle = UserTitle;
        this.UnreadCount = UnreadCount;
        this.TotalCount = TotCount;
        this.TotalCleared = TotCleared;
        this.lastMsgID = lastMsgID;
        this.Branch = Branch;
        this.CRSMODE = CRSMODE;
        this.AvatarImageUrl = AvatarImageUrl;
        this.UserType = UserType;
        this.only24hours = only24hours;
        this.RollNo = RollNo;
        this.Subjcode = subjc;
    }

    public int getSubjectCode(){
        return this.Subjcode;
    }

    public int getRollNo(){
        return this.RollNo;
    }

    /**
     * Returns the only24hours flag as passed in, despite the method name.
     */
    public boolean isBeyond24hours(){
        return this.only24hours;
    }

    public void setBeyond24hours(boolean val){
        this.only24hours = val;
    }

    public String getBranch(){return Branch;}

    public String getCourse(){return CRSMODE;}

    public int getUserType(){return UserType;}

    public int getLastMsgID(){return lastMsgID;}

    public String getUserName() {
        return UserName;
    }

    public String getMobileNo() {
        return MobileNo;
    }

    public String getShortMessage() {
        return shortMessage;
    }

    public String getUserTitle() {
        return UserTitle;
    }

    public String getAvatarImageUrl() {
        return AvatarImageUrl;
    }

    public int getTotalUnread() {
        return UnreadCount;
    }

    /**
     * The argument sets the unread count, not TotalCount.
     */
    public void setTotalUnread(int totalCount) {
        this.UnreadCount = totalCount;
    }

    public int getTotalCount(){return TotalCount;}

    /**
     * Example: 10 total and 3 cleared gives 7; 2 total and 5 cleared would give -3 and is clamped
     * to 0.
     */
    public int getTotalDoubts(){
        int n = TotalCount - TotalCleared;
        return (n < 0) ? 0 :n;
    }

    public int getCleared(){return TotalCleared;}

}
