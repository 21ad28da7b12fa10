/*
 * Lists the kinds of content a chat message can carry.
 */
package com.ib.chat;

public enum MessageType {
    TEXT, IMAGE,AUDIO,VIDEO,ICLASS,DOCUMENT
}
