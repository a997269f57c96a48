package com.ay.clifnee.simplerecord;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The start (README): launches the app from its manifest as the phone's launcher would and prints
// what the main screen shows. Run with: mvn -q test -Dtest=Start
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The same launcher lookup a phone's home screen uses.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class);
        // setup() runs create, start and resume.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        // The superclass is printed because Robolectric runs TestFRApplication in place of the
        // manifest's application.
        System.out.println("application: " + app.getClass().getSuperclass().getName());
        System.out.println("activity: " + activity.getClass().getName());
        System.out.println("records folder: " + ((FRApplication) app).getPath());
        System.out.println("timer: " + ((TextView) activity.findViewById(R.id.tvRecTime)).getText());
    }
}
