package com.ay.clifnee.utils;

public class GUtils {
    // The current time in whole minutes since the epoch, as text that Integer.parseInt reads.
    public static String currentTime() {
        // Integer division by 60000: 120000 ms gives "2". Minutes since the epoch stay within int
        // for about 4000 years.
        return String.valueOf(System.currentTimeMillis() / 60000);
    }
}
