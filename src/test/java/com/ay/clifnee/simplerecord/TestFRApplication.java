package com.ay.clifnee.simplerecord;

import android.os.Environment;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

// Robolectric starts this in place of FRApplication: it plays the phone (a mounted SD card with
// free space) and keeps the app's own start. Each test is a new process, so the preference
// singleton of the one before is dropped.
public class TestFRApplication extends FRApplication {
    @Override
    public void onCreate() {
        // Dropped before super.onCreate, so the app's start builds the singleton again over this
        // test's preferences.
        HSPreference.Destroy();
        // Mounted before super.onCreate, so the app's start can make the records folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A quarter of the card is available, enough that launch shows no storage warning.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 18, 1 << 18);
        super.onCreate();
    }
}
