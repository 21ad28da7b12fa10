/*
 * Holds one chat message as a mutable record: its text, media path or URL, sender type, delivery
 * status, message type, time, file size and progress size, plus public fields for read state, send
 * state and reply links. Read state lives in two booleans. getUnreadFlags packs them into a bit
 * mask and setUnreadFlags unpacks it, with a set bit meaning read, so the two round-trip. Send
 * state is an int that the isSending, isSendError and isSent checks compare against the three
 * MESSAGE_SEND_STATE constants. The predicates from isSticker to isMask return fixed values and
 * keep no per-message state.
 */
package com.ib.chat;

public class ChatMessage {
    private String messageText;
    public String groupUserName = "";
    private UserType userType;
    private Status messageStatus;
    private MessageType messageType;
    private long messageTime;
    private long fileSize = 0;
    /**
     * Backs getProgresscSize and setProgressSize. It is kept apart from fileSize, and both start
     * at 0 when the constructor is not given other values.
     */
    private long mSize = 0;
    /**
     * Both default to false. unread changes only through setIsRead and setUnreadFlags, and mDone
     * through setIsDone.
     */
    public boolean unread, mDone;
    /**
     * Defaults to 0, which equals MESSAGE_SEND_STATE_SENT, so a new message reports isSent() as
     * true until the field is changed.
     */
    public int send_state;
    /**
     * The constructor sets refID and replyToID to -1. replyMID keeps the Java default of 0. Only
     * replyToID feeds isReply.
     */
    public long refID,replyToID,replyMID;
    public boolean isDoubt;

    /**
     * Each send-state check compares send_state with one of these values, so any other int makes
     * all three checks false.
     */
    public static final int MESSAGE_SEND_STATE_SENT = 0;
    public static final int MESSAGE_SEND_STATE_SENDING = 1;
    public static final int MESSAGE_SEND_STATE_SEND_ERROR = 2;

    public long messageID;
    public boolean mediaExists, attachPathExists;
    public String imageUrl;
    /**
     * Second read flag, reported as bit 0x02 in the unread mask.
     */
    public boolean media_unread;

    /**
     * Stores the arguments as given, with no checks. unread and media_unread start false, so
     * getUnreadFlags returns 3 for a fresh message.
     */
    public ChatMessage(String message, String imageUrl, UserType userType,
                       Status messageStatus, MessageType messageType, long msgID,
                       long messageTime,long FileSize,String groupName,boolean doubtMsg) {
        super();
        this.messageText = message;
        this.messageID = msgID;
        this.imageUrl = imageUrl;
        this.messageTime = messageTime;
        this.fileSize=FileSize;
        this.userType = userType;
        this.messageStatus = messageStatus;
        this.messageType = messageType;
        this.groupUserName = groupName;
        this.replyToID = -1;// for no reference
        this.refID = -1 ; // for no reference
        this.isDoubt=doubtMsg;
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
    public void setProgressSize(long progressSize) {
        this.mSize = progressSize;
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

    public void setMessageStatus(Status messageStatus) {
        this.messageStatus = messageStatus;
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
        return getUserType() == UserType.SELF;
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

    public void setIsDone(boolean mDoneVal) {
        mDone = mDoneVal;
    }

    public boolean IsDone() {
        return mDone;
    }

    /**
     * Bit 0x01 means the message is read and bit 0x02 means its content is read. For example,
     * unread=false with media_unread=true gives 1.
     */
    public int getUnreadFlags() {
        int unreadFlags = 0;
        if (!unread) unreadFlags |= 0x01;
        if (!media_unread) unreadFlags |= 0x02;
        return unreadFlags;
    }

    public void setContentIsRead() {
        media_unread = false;
    }

    /**
     * Inverse of getUnreadFlags, where a clear bit marks the item unread and higher bits are
     * ignored. Flags 2 gives unread=true and media_unread=false. Flags 0 marks both unread, and 3
     * marks both read.
     */
    public void setUnreadFlags(int flags) {
        unread = ((flags & 0x01) == 0);
        media_unread = ((flags & 0x02) == 0);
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


    public long getRefID() { return refID;
    }

    public void setRefID(long refId) { this.refID = refId;
    }

    public long getReplyToRefID() {
        return replyToID;
    }

    public void setReplyToRefID(long replyID) {
        this.replyToID = replyID;
    }


    public long getReplyOfID() {
        return replyMID;
    }
    public void setReplyOfID(long replyID) {
        this.replyMID = replyID;
    }

    /**
     * Only a positive replyToID counts as a reply, so the default -1 and the value 0 both mean
     * there is none.
     */
    public boolean isReply() {
        return replyToID>0;
    }


    /**
     * Resets mediaExists and attachPathExists to false for every message type.
     */
    public void checkMediaExistance(){
        mediaExists =false;
        attachPathExists=false;
        if (getMessageType()==MessageType.IMAGE||getMessageType()==MessageType.VIDEO||
                getMessageType()==MessageType.AUDIO);
    }

    /**
     * These return the same constant for every message, whatever its messageType: false, 0 or an
     * empty string.
     */
    public boolean isSticker() {return false;}
    public boolean isGif() {return false;}
    public boolean isNewGif() {return false;}
    public boolean isVoice() {return false;}
    public boolean isVideo() {return false;}
    public boolean isWebpageDocument() {return false;}
    public int getDuration() {return 0;}
    public boolean isMusic() {return false;}
    public boolean isMediaEmpty() {return false;}
    public boolean isGroup() {return false;}
    public boolean hasPhotoStickers() {return false;}
    public boolean isGame() {return false;}
    public String getMusicAuthor() {return "";}
    public String getMusicTitle() {return "";}
    public boolean isForwarded() {return false;}
    public boolean isMask() {return false;}

}
