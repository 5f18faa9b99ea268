/*
 * Starts the app in its host, Robolectric, as Android would: the device's part (permissions, step
 * sensors, the installed app's signer) is set up, stubs/updateserver/UpdateServer serves version
 * 1.0.1, MainActivity is created, and the screen's visible texts are printed once the automatic
 * update check has run. Run with `mvn -q test-compile exec:exec` (README).
 */
package kr.co.bridator.pedometer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.SigningInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.update.AppUpdater;

import java.io.File;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

import updateserver.UpdateServer;

public final class PedometerLauncher {
    public static final File UPDATE_APK = new File(System.getProperty("stub.dir"), "pedometer-1.0.1.apk");

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The device's part: granted permissions, both step sensors, the installed app signed like the update, installs from this app not yet allowed. */
    public static Application prepareDevice() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION, Manifest.permission.POST_NOTIFICATIONS);
        SensorManager sensors = app.getSystemService(SensorManager.class);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_DETECTOR));
        PackageManager pm = app.getPackageManager();
        PackageInfo update = pm.getPackageArchiveInfo(UPDATE_APK.getPath(), PackageManager.GET_SIGNING_CERTIFICATES);
        SigningInfo installed = new SigningInfo();
        shadowOf(installed).setSignatures(update.signingInfo.getApkContentsSigners());
        shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName()).signingInfo = installed;
        shadowOf(pm).setCanRequestPackageInstalls(false);
        return app;
    }

    /** Waits for the updater's worker, then runs what it posted to the main thread. */
    public static void settle() throws Exception {
        for (int i = 0; i < 3; i++) {
            AppUpdater.worker.submit(() -> { }).get();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Start {
        @Test public void start() throws Exception {
            UpdateServer server = new UpdateServer(UPDATE_APK, "1.0.1");
            try {
                prepareDevice();
                MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
                settle();
                for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PedometerUpdate")) System.out.println("[update] " + item.msg + (item.throwable == null ? "" : ": " + item.throwable));
                printTexts(activity.getWindow().getDecorView());
            } finally {
                server.stop();
            }
        }
    }
}
