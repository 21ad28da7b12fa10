/*
 * Enumerates the two user kinds, OTHER and SELF; UsersItem stores its own user type as a plain int
 * instead.
 */
package com.ib.chat;

public enum UserType {OTHER, SELF}
