/*
 * Holds one message of a conversation as a mutable record: text, media path or URL, sender ID and
 * name, user type, delivery status, message type, time, sizes, and the numbers DoubtNO and ConvID.
 * Read state is two booleans packed into a bit mask by getUnreadFlags and unpacked by
 * setUnreadFlags, with a set bit meaning read. ConvListAdapter reads the user type, type, text,
 * imageUrl, UserName, messageID, time and status to draw a row. It changes status, ConvID and read
 * flags through the setters.
 */
package com.ib.chat;

public class ConvMessage {
    private String messageText;
    public String UserID="",UserName="";
    private UserType userType;
    private Status messageStatus;
    private MessageType messageType;
    private long messageTime;
    private long fileSize = 0;
    /**
     * Backs getProgresscSize and setProgressSize, starting at 0.
     */
    private long mSize = 0;
    public boolean unread;
    /**
     * Defaults to 0, equal to MESSAGE_SEND_STATE_SENT, so isSent() is true until the field is
     * changed.
     */
    public int send_state;
    /**
     * Stored as int, while getConvID and getDoubtNO widen them to long.
     */
    public int DoubtNO,ConvID;

    public static final int MESSAGE_SEND_STATE_SENT = 0;
    public static final int MESSAGE_SEND_STATE_SENDING = 1;
    public static final int MESSAGE_SEND_STATE_SEND_ERROR = 2;

    public long messageID;
    public boolean mediaExists, attachPathExists;
    public String imageUrl;
    /**
     * Second read flag, reported as bit 0x02 of the unread mask.
     */
    public boolean media_unread;

    /**
     * Stores the arguments without checks. unread and media_unread start false, so getUnreadFlags
     * returns 3 until flags are changed.
     */
    public ConvMessage(String message, String imageUrl, UserType userType,
                       Status messageStatus, MessageType messageType, long msgID,
                       long messageTime,long FileSize,String userID,int DoubtNO,int ConvID,String userName) {
        super();
        this.messageText = message;
        this.messageID = msgID;
        this.imageUrl = imageUrl;
        this.messageTime = messageTime;
        this.fileSize=FileSize;
        this.userType = userType;
        this.messageStatus = messageStatus;
        this.messageType = messageType;
        this.UserID=userID;
        this.DoubtNO=DoubtNO;
        this.ConvID=ConvID;
        this.UserName=userName;
    }

    public long getConvID() {
        return ConvID;
    }
    public void setConvID(int ConvID) {
        this.ConvID = ConvID;
    }

    public long getDoubtNO() {
        return DoubtNO;
    }
    public void setDoubtNo(int DoubtNo) {
        this.DoubtNO = DoubtNo;
    }

    public long getFileSize() {
        return fileSize;
    }
    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public long getProgresscSize() {
        return mSize;
    }
    public void setProgressSize(long prSize) {
        this.mSize = prSize;
    }

    public long getMessageTime() {
        return messageTime;
    }

    public void setMessageTime(long messageTime) {
        this.messageTime = messageTime;
    }

    public void setMessageText(String message) {
        this.messageText = message;
    }

    public void setUserType(UserType userType) {
        this.userType = userType;
    }

    public void setMessageType(MessageType messageType) {
        this.messageType = messageType;
    }

    public void setMessageStatus(Status messageState) {
        this.messageStatus = messageState;
    }

    public String getMessageText() {
        return messageText;
    }

    public UserType getUserType() {
        return userType;
    }

    public Status getMessageStatus() {
        return messageStatus;
    }

    public MessageType getMessageType() {
        return messageType;
    }

    public boolean isOwner() {
        return getUserType()==UserType.SELF;
    }

    public boolean isStateRead() {
        return !unread;
    }

    public boolean isContentUnread() {
        return media_unread;
    }

    public void setIsRead() {
        unread = false;
    }

    /**
     * With unread=true and media_unread=false this gives 2, meaning only the content is read.
     */
    public int getUnreadFlags() {
        int unreadFlags=0;
        if(!unread) unreadFlags|=0x01;
        if(!media_unread) unreadFlags|=0x02;
        return unreadFlags;
    }

    public void setContentIsRead() {
        media_unread = false;
    }

    /**
     * A clear bit marks the item unread. Flags 1 gives unread=false and media_unread=true, and
     * bits above 0x02 are ignored.
     */
    public void setUnreadFlags(int flags) {
        unread=((flags&0x01)==0);
        media_unread=((flags&0x02)==0);
    }

    public boolean isSending() {
        return send_state == MESSAGE_SEND_STATE_SENDING;
    }

    public boolean isSendError() {
        return send_state == MESSAGE_SEND_STATE_SEND_ERROR;
    }

    public boolean isSent() {
        return send_state == MESSAGE_SEND_STATE_SENT;
    }

    public boolean isGroup() {
        return false;
    }

}
