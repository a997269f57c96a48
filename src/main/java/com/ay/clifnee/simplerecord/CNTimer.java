/*
 * Tracks an elapsed time in whole seconds and formats it, along with a fixed target time, as MM:SS
 * or HH:MM:SS strings. init(int,int) sets both from milliseconds. After that, each count() call
 * copies the counter into the hour, minute and second fields and then moves it on by one.
 */
package com.ay.clifnee.simplerecord;

public class CNTimer {
    private static final String FORMAT_MS = "%02d:%02d";
    private static final String FORMAT_HMS = "%02d:%02d:%02d";
    private static final String[] FORMATS = {FORMAT_MS, FORMAT_HMS};

    private String tTargetFormTime;
    private int hour, minuite, second;
    private int tHour, tMinuite, tSecond;
    private int form;

    private int count = 0;

    public CNTimer() {
        init(0, 0, 0, 0, 0 ,0);
    }

    /**
     * Both arguments are milliseconds split by integer division. For example, 3725000 gives 3725
     * seconds, so 1 hour, 2 minutes and 5 seconds, and count starts at 3725.
     */
    public void init(int time, int targetTime) {
        int min;
        int h,m,s;
        int th, tm, ts;
        int total;

        // current time
        s = time / 1000;
        min = s / 60;
        s = s % 60;
        h = min / 60;
        m = min % 60;

        // target time
        total = targetTime / 1000;
        min = total / 60;
        ts = total % 60;
        th = min / 60;
        tm = min % 60;

        count = time/1000;
        init(h, m, s, th, tm, ts);
    }

    private void init(int h, int m, int s, int th, int tm, int ts) {
        hour = h;
        minuite = m;
        second = s;

        tHour = th;
        tMinuite = tm;
        tSecond = ts;

        // Only the target hour picks the layout: a nonzero target hour switches both the target
        // and current strings to HH:MM:SS.
        form = 0;
        if(tHour > 0) {
            form = 1;
        }

        if(form == 0) {
            tTargetFormTime = String.format(FORMATS[form], tMinuite, tSecond);
        } else {
            tTargetFormTime = String.format(FORMATS[form], tHour, tMinuite, tSecond);
        }
    }

    /**
     * The fields are set before the increment, so the first call after init shows the starting
     * time and each later call moves it on one second.
     */
    public void count() {
        minuite = count/60;
        second = count%60;

        hour = minuite/60;
        minuite = minuite%60;
        count++;
    }

    public String getTargetFormTime() {
        return tTargetFormTime;
    }

    public String getCurrentFormTime() {
        if(form == 0) {
            return String.format(FORMATS[form], minuite, second);
        } else {
            return String.format(FORMATS[form], hour, minuite, second);
        }
    }

    // always hh
    public String getCurrentTimeForm() {
        return String.format(FORMAT_HMS, hour, minuite, second);
    }
}
