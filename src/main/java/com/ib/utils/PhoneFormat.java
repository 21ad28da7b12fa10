/*
 * Small checks and cleanup for phone numbers and emails entered by the user.
 */
package com.ib.utils;

import android.util.Patterns;

public class PhoneFormat {

    public static String stripExceptNumbers(String text) {
        // Keeps only digits: "(12) 345-678" becomes "12345678".
        return text.replaceAll("[^0-9]", "");
    }

    public static boolean isValidEmail(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * A number without its country code: 6 to 15 digits.
     */
    public static boolean isPhoneNumberValid(String number) {
        // "+" or spaces fail the check, so strip them before checking.
        return number.matches("[0-9]{6,15}");
    }
}
