/*
 * Holds one doubt entry as a mutable record: text, an optional media path, status, type, time,
 * size, a target user name, DoubtNo and QnCode, an action code, a reference string, and three
 * counters. Unlike the two chat message classes it keeps a single read flag, so its unread mask
 * uses only bit 0x01. isAttachFileExists checks the media path against the local file system.
 * isOwner and isGroup return fixed values.
 */
package com.ib.chat;

import java.io.File;

public class DoubtMessage {
    private String messageText;
    public String SendToUser ="";
    private MessageType messageType;
    private Status messageStatus;
    private long messageTime;
    private long fileSize = 0;
    public boolean unread;
    public int send_state;
    public long messageID;
    public String imageUrl;
    /**
     * The constructor sets the three counters to 0 regardless of its arguments. Only their setters
     * change them afterwards.
     */
    public int DoubtNo,QnCode,RepliesCount,ConvCount,OtherRepliesCount;
    public int mAction;
    public String dbtReference;

    /**
     * Stores the arguments without checks. unread starts false, so the entry counts as read until
     * setUnreadFlags clears bit 0x01.
     */
    public DoubtMessage(String message, String imageUrl, Status messageStatus, MessageType messageType,
                        long msgID,long messageTime,long FileSize,String SendToUser,int DoubtNumber,int QnCode, int action, String doubtReference) {
        super();
        this.messageText = message;
        this.messageID = msgID;
        this.imageUrl = imageUrl;
        this.messageTime = messageTime;
        this.fileSize=FileSize;
        this.messageStatus = messageStatus;
        this.messageType = messageType;
        this.SendToUser=SendToUser;
        this.DoubtNo =DoubtNumber;
        this.QnCode=QnCode;
        this.RepliesCount=0;
        this.ConvCount=0;
        this.OtherRepliesCount=0;
        this.mAction=action;
        this.dbtReference=doubtReference;
    }

    public String getDoubtReference() {
        return dbtReference;
    }
    public int getDoubtAction() {
        return mAction;
    }
    public void setDoubtAction(int action) {
        this.mAction = action;
    }
    public long getFileSize() {
        return fileSize;
    }
    public void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }
    public int getTotalConversations() {
        return ConvCount;
    }
    public void setConversationsCount(int ConvCount) {
        this.ConvCount = ConvCount;
    }
    public int getMyTotalReplies() {
        return RepliesCount;
    }
    public void setMyRepliesCount(int RepliesCount) {
        this.RepliesCount = RepliesCount;
    }
    public int getTotalOtherReplies() {
        return OtherRepliesCount;
    }
    public void setOtherRepliesCount(int RepliesCount) {
        this.OtherRepliesCount = RepliesCount;
    }

    public long getMessageTime() {
        return messageTime;
    }
    public void setMessageTime(long messageTime) {
        this.messageTime = messageTime;
    }

    public String getMessageText() {
        return messageText;
    }
    public void setMessageText(String message) {
        this.messageText = message;
    }
    public MessageType getMessageType() {
        return messageType;
    }
    public void setMessageType(MessageType messageType) {
        this.messageType = messageType;
    }
    public Status getMessageStatus() {
        return messageStatus;
    }
    public void setMessageStatus(Status messageState) {
        this.messageStatus = messageState;
    }

    /**
     * Both accessors work on imageUrl, the same public field the constructor fills.
     */
    public String getMediaFile() {
        return imageUrl;
    }
    public void setMediaFile(String imagePath) {
        this.imageUrl=imagePath;
    }
    /**
     * A null or empty path returns false without touching the file system. Otherwise File.exists
     * decides, and a relative path resolves against the process working directory.
     */
    public boolean isAttachFileExists(){
        if(imageUrl!=null && !imageUrl.isEmpty()){
           return (new File(imageUrl)).exists();
        }
        return false;
    }
    public boolean isStateRead() {
        return !unread;
    }
    public void setIsRead() {
        unread = false;
    }

    /**
     * Returns 1 when read and 0 when unread, which matches bit 0x01 of the chat classes' mask. Bit
     * 0x02 is never set.
     */
    public int getUnreadFlags() {
        if(!unread) return 1;
        return 0;
    }
    /**
     * Only bit 0x01 is read. Flags 2 marks the entry unread, and flags 3 marks it read.
     */
    public void setUnreadFlags(int flags) {
        unread=((flags&0x01)==0);
    }

    public int getDoubtNo() {
        return DoubtNo;
    }
    public void setDoubtNo(int DoubtNo) {
        this.DoubtNo = DoubtNo;
    }
    public int getQnCode() {
        return QnCode;
    }
    public void setQnCode(int QnCode) {
        this.QnCode = QnCode;
    }

    /**
     * Returns true for every entry, whatever its content or target user.
     */
    public boolean isOwner() {
        return true;
    }

    public boolean isGroup() {
        return false;
    }

}
