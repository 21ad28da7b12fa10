/*
 * Lists the sending, delivery, download and failure states of messages.
 */
package com.ib.chat;

public enum Status {

    SENT,DELIVERED,PENDING,PENDINGATTACHMENT,FAILED,SENDING,DOWNLOADING
}
