/*
 * Shifts a Date by minutes; the long 60000L keeps large counts from overflowing int.
 */
package com.ib.utils;

import java.util.Date;

public class dateUtils {

    public static Date addMinutes(Date date, int minutes) {
        return new Date(date.getTime() + minutes * 60000L);
    }
}
