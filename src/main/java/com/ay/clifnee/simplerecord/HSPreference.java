/*
 * Keeps a process-wide cached copy of two stored settings, a flag and a time string, held in the
 * default SharedPreferences. Create must run first because it stores the Context that
 * getStaticInstance needs; until then getStaticInstance returns null. Construction reads each
 * value with a default and writes both back, so both keys exist afterwards. The setters commit to
 * storage before updating the cached copies that the getters return.
 */
package com.ay.clifnee.simplerecord;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ay.clifnee.utils.GUtils;
import com.ay.clifnee.utils.Glog;

public class HSPreference {
    private final static String TAG = "HSPreference";
    public final static String SP_ADMOB_VIEW_FLAG = "sp_admob_view_flag";
    public final static String SP_ADMOB_VIEW_TIME = "sp_admob_view_time";

    private SharedPreferences mSharedPreference;

    private boolean mAdmobViewFlag;
    private String mAdmobViewTime;

    private static Context mContext;
    private static HSPreference msInstance;

    /**
     * Replaces the stored Context on every call but reuses any existing instance, so a later call
     * with another Context keeps the first instance's preferences.
     */
    public static HSPreference Create(Context context) {
        mContext = context;
        msInstance = HSPreference.getStaticInstance();
        msInstance.create();
        return msInstance;
    }

    // Destroy
    public static void Destroy() {
        // Only the instance is cleared. mContext stays set, so the next getStaticInstance call
        // builds a fresh instance from storage.
        if (msInstance != null)
            msInstance.destroy();
        msInstance = null;
    }

    // Get singleton instance
    public static HSPreference getStaticInstance() {
        if (mContext != null) {
            if (msInstance == null)
                msInstance = new HSPreference(mContext);
            return msInstance;
        }
        return null;
    }

    // Get default shared preference
    public static SharedPreferences getPreferenceInstance(Context context) {
        // With no instance, it repeats the constructor's defaulting and write-back on the given
        // Context's default preferences. Any exception is logged and null is returned.
        try {
            if (msInstance != null)
                return msInstance.getSharedPreference();

            SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(context);
            boolean adViewFlag = setting.getBoolean(SP_ADMOB_VIEW_FLAG, false);
            String adViewTime = setting.getString(SP_ADMOB_VIEW_TIME, GUtils.currentTime());

            SharedPreferences.Editor editor = setting.edit();
            editor.putBoolean(SP_ADMOB_VIEW_FLAG, adViewFlag);
            editor.putString(SP_ADMOB_VIEW_TIME, adViewTime);
            editor.commit();

            return setting;
        } catch (Exception e) {
            Glog.e(TAG, e.toString());
            return null;
        }
    }

    private HSPreference(Context context) {
        mSharedPreference = PreferenceManager.getDefaultSharedPreferences(context);

        mAdmobViewFlag = mSharedPreference.getBoolean(SP_ADMOB_VIEW_FLAG, false);
        // The default time comes from GUtils.currentTime() and applies only when the key is
        // absent.
        mAdmobViewTime = mSharedPreference.getString(SP_ADMOB_VIEW_TIME, GUtils.currentTime());

        SharedPreferences.Editor editor = mSharedPreference.edit();
        editor.putBoolean(SP_ADMOB_VIEW_FLAG, mAdmobViewFlag);
        editor.putString(SP_ADMOB_VIEW_TIME, mAdmobViewTime);
        // commit writes synchronously, so the values are stored before the constructor returns.
        editor.commit();
    }

    private SharedPreferences getSharedPreference() {
        return mSharedPreference;
    }

    /********************* default setting *****************************/
    public final String getAdmobViewTime(){
        return mAdmobViewTime;
    }

    public void setAdmobViewTime(String atime) {
        SharedPreferences.Editor editor = getSharedPreference().edit();
        editor.putString(SP_ADMOB_VIEW_TIME, atime);
        // The cache changes only after commit, and the getters never reread storage, so edits made
        // through another editor are not seen here.
        editor.commit();
        mAdmobViewTime = atime;
    }

    public final boolean isAdmobViewFlag() {
        return mAdmobViewFlag;
    }

    public void setAdmobViewFlag(boolean flag){
        SharedPreferences.Editor editor = getSharedPreference().edit();
        editor.putBoolean(SP_ADMOB_VIEW_FLAG, flag);
        editor.commit();
        mAdmobViewFlag = flag;
    }

    private void create() {

    }

    private void destroy() {

    }
}
