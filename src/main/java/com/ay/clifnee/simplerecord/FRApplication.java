/*
 * Sets up app-wide state before any activity runs. It creates the HSPreference singleton, picks
 * the recording folder, stores that path in Preferences under sr_work_dir and creates the folder.
 * makeMp3Path and getPath then resolve names against that folder.
 */
package com.ay.clifnee.simplerecord;

import android.app.Application;
import android.os.Environment;

import com.ay.clifnee.utils.Glog;

import java.io.File;

public class FRApplication extends Application {
    private static final String TAG = "FRApplication";
    private String mWorkDir;

    @Override
    public void onCreate() {
        HSPreference.Create(this);

        String sdcardState = Environment.getExternalStorageState();
        // Uses shared external storage only when it is mounted; otherwise it falls back to a
        // folder under the app's own data directory.
        if (sdcardState.compareTo(Environment.MEDIA_MOUNTED) == 0) {
            mWorkDir = Environment.getExternalStorageDirectory().toString() + "/SimpleRecorder";
        } else {
            mWorkDir = "/data/data/" + this.getApplicationInfo().packageName + "/SimpleRecorder";
        }

        Preferences.saveData(this, "sr_work_dir", mWorkDir);
        mkDir(mWorkDir);

        super.onCreate();
    }

    // Helper functions to create a folder
    private void mkDir(String path) {
        // mkdir creates only the last path level, so the parent directory must already exist.
        File file = new File(path);
        if (!file.exists())
            if (!file.mkdir())
                Glog.i(TAG, "Resource Folder not created:" + path);
            else
                Glog.i(TAG, "Resource Folder created:" + path);
    }

    /**
     * Always prefixes the work folder and adds .mp3 when it is missing. For example, take1 becomes
     * the work folder plus /take1.mp3, and a leading slash is kept rather than doubled. A null
     * name yields null.
     */
    public String makeMp3Path(String fileName) {
        String full;
        if(fileName != null) {
            if(fileName.startsWith("/")) {
                full = fileName;
            } else {
                full = "/" + fileName;
            }

            if(!fileName.endsWith(".mp3")) {
                full += ".mp3";
            }

            return  mWorkDir + full;
        }

        return null;
    }

    public String getPath() {
        return mWorkDir;
    }
}
