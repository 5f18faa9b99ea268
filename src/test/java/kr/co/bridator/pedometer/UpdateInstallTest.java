package kr.co.bridator.pedometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.provider.Settings;

import app.update.AppUpdater;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import updateserver.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateInstallTest {
    Application app;
    UpdateServer server;
    ActivityController<MainActivity> screen;

    @Before public void reset() throws Exception {
        app = UpdateCheckTest.resetUpdater();
        server = new UpdateServer(PedometerLauncher.UPDATE_APK, "1.0.1");
    }

    @After public void stop() {
        server.stop();
    }

    /** Downloads the update, opens the settings when asked, then commits the install session. */
    MainActivity installSession() throws Exception {
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = screen.get();
        PedometerLauncher.settle();
        activity.findViewById(R.id.update_action).performClick();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).getNextStartedActivity().getAction());
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        activity.updater.advance(false, false);
        PedometerLauncher.settle();
        assertEquals("Android에서 업데이트 설치 중", UpdateCheckTest.text(activity, R.id.update_status));
        return activity;
    }

    Intent result(int status) {
        int session = AppUpdater.prefs(app).getInt("session", -1);
        return new Intent(app, PedometerInstallResultActivity.class).setAction("kr.co.bridator.pedometer.UPDATE_RESULT")
                .putExtra("pedometer_session", session).putExtra(PackageInstaller.EXTRA_SESSION_ID, session)
                .putExtra(PackageInstaller.EXTRA_STATUS, status);
    }

    void deliver(int status) {
        Robolectric.buildActivity(PedometerInstallResultActivity.class, result(status)).setup();
    }

    @Test public void installedUpdateIsAnnouncedOnSuccess() throws Exception {
        MainActivity activity = installSession();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).setLongVersionCode(10001);
        deliver(PackageInstaller.STATUS_SUCCESS);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        screen.pause().resume();
        assertEquals("만보기가 업데이트됐습니다.", UpdateCheckTest.text(activity, R.id.update_status));
        assertEquals(10001, AppUpdater.prefs(app).getLong("updated_version", 0));
    }

    @Test public void confirmationIsShownOncePerSession() throws Exception {
        MainActivity activity = installSession();
        while (shadowOf(app).getNextStartedActivity() != null) { } // the host's own answer to the commit
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        Robolectric.buildActivity(PedometerInstallResultActivity.class,
                result(PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm)).setup();
        screen.pause().resume();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(confirm.getAction(), shadowOf(activity).getNextStartedActivity().getAction());
        screen.pause().resume();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("Android 설치 확인 대기 중", UpdateCheckTest.text(activity, R.id.update_status));
    }

    @Test public void aFailureGivesItsReasonAndRetry() throws Exception {
        MainActivity activity = installSession();
        deliver(PackageInstaller.STATUS_FAILURE_STORAGE);
        assertEquals("저장 공간이 부족해 업데이트를 설치하지 못했습니다.", UpdateCheckTest.text(activity, R.id.update_status));
        assertEquals("다시 시도", UpdateCheckTest.text(activity, R.id.update_action));
    }

    @Test public void aLostSessionIsAbandonedOnRetryAndCheckedAgain() throws Exception {
        AppUpdater.prefs(app).edit().putInt("session", 42).putLong("target", 10001).commit();
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = screen.get();
        assertEquals("Android 설치 결과 확인 중", UpdateCheckTest.text(activity, R.id.update_status));
        activity.findViewById(R.id.update_action).performClick();
        PedometerLauncher.settle();
        assertEquals(-1, AppUpdater.prefs(app).getInt("session", -1));
        assertEquals("Android에서 앱 설치 허용이 필요합니다.", UpdateCheckTest.text(activity, R.id.update_status));
    }

    @Test public void aStagedUpdateExpiresAfterFiveMinutes() throws Exception {
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = screen.get();
        PedometerLauncher.settle();
        assertEquals("설정 열기", UpdateCheckTest.text(activity, R.id.update_action));
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        activity.updater.advance(false, false);
        assertEquals("준비된 업데이트가 만료됐습니다. 다시 확인해 주세요.", UpdateCheckTest.text(activity, R.id.update_status));
    }

    @Test public void replacedAppReopensOncePerVersionThenNotifies() {
        AppUpdater.prefs(app).edit().putInt("session", 7).putLong("target", 10001).commit();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).setLongVersionCode(10001);
        Intent replaced = new Intent(Intent.ACTION_MY_PACKAGE_REPLACED);
        app.sendBroadcast(replaced);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(102) != null);
        AppUpdater.prefs(app).edit().putInt("session", 7).commit();
        app.sendBroadcast(replaced);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
