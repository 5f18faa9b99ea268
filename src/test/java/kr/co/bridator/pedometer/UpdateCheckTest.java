package kr.co.bridator.pedometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;
import android.widget.TextView;

import app.update.AppUpdater;
import app.update.UpdateMetadata;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import updateserver.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    static final String URL = "https://downloads.example/downloads/autoclick/pedometer/example-pedometer-1.0.1-android.apk";
    static final String SHA = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";
    Application app;
    UpdateServer server;

    /** Clears the updater's state that outlives a test, then does the device's part. */
    static Application resetUpdater() {
        AppUpdater.instance = null;
        AppUpdater.installing = false;
        AppUpdater.downloadedUpdate = null;
        AppUpdater.pendingMessage = null;
        AppUpdater.statusMessage = null;
        AppUpdater.confirmationIntent = null;
        AppUpdater.lastCheckTime = -60_000L;
        return PedometerLauncher.prepareDevice();
    }

    @Before public void reset() throws Exception {
        app = resetUpdater();
        server = new UpdateServer(PedometerLauncher.UPDATE_APK, "1.0.1");
    }

    @After public void stop() {
        server.stop();
    }

    static MainActivity open() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        PedometerLauncher.settle();
        return activity;
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test public void automaticCheckDownloadsVerifiesAndStagesTheUpdate() throws Exception {
        File leftover = new File(app.getCacheDir(), "pedometer-update-old.apk");
        assertTrue(leftover.createNewFile());
        MainActivity activity = open();
        assertFalse(leftover.exists());
        assertTrue(ShadowLog.getLogsForTag("PedometerUpdate").stream().anyMatch(l -> l.msg.equals("업데이트 다운로드 완료")));
        assertEquals(10001, AppUpdater.downloadedUpdate.metadata.versionCode);
        assertTrue(AppUpdater.downloadedUpdate.file.exists());
        assertEquals("설정 열기", text(activity, R.id.update_action));
    }

    @Test public void manualCheckAgainstTheSameVersionSaysUpToDate() throws Exception {
        server.versionName = "1.0.0";
        MainActivity activity = open();
        activity.findViewById(R.id.check_button).performClick();
        PedometerLauncher.settle();
        assertEquals("최신 버전을 사용하고 있습니다.", text(activity, R.id.update_status));
    }

    @Test public void failureOffersARetryThatChecksAgain() throws Exception {
        server.stop();
        MainActivity activity = open();
        assertEquals("업데이트를 확인하지 못했습니다.", text(activity, R.id.update_status));
        assertEquals("다시 시도", text(activity, R.id.update_action));
        server = new UpdateServer(PedometerLauncher.UPDATE_APK, "1.0.1");
        activity.findViewById(R.id.update_action).performClick();
        PedometerLauncher.settle();
        assertEquals(10001, AppUpdater.downloadedUpdate.metadata.versionCode);
    }

    static void assertRejected(String reason, UpdateMetadata m, Application app) throws Exception {
        try {
            AppUpdater.downloadApk(app, m);
            fail(reason);
        } catch (IOException e) {
            assertEquals(reason, e.getMessage());
        }
        assertEquals(0, app.getCacheDir().list().length);
    }

    @Test public void downloadRejectsWrongHashSizeVersionOrSigner() throws Exception {
        UpdateMetadata good = AppUpdater.fetchLatestInfo();
        assertRejected("APK checksum mismatch", new UpdateMetadata(10001, "1.0.1", good.size, SHA, URL), app);
        assertRejected("Update response exceeded its limit", new UpdateMetadata(10001, "1.0.1", good.size - 1, good.sha256, URL), app);
        assertRejected("Incomplete APK", new UpdateMetadata(10001, "1.0.1", good.size + 1, good.sha256, URL), app);
        server.versionName = "1.0.2";
        assertRejected("Unexpected APK package or version", AppUpdater.fetchLatestInfo(), app);
        server.versionName = "1.0.1";
        SigningInfo other = new SigningInfo();
        shadowOf(other).setSignatures(new Signature[] {new Signature("0102")});
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signingInfo = other;
        assertRejected("Unexpected APK signer", good, app);
    }

    @Test public void metadataOutsideTheRulesIsRejected() throws Exception {
        assertEquals(10203, new UpdateMetadata(10203, "1.2.3", 1, SHA, URL.replace("1.0.1", "1.2.3")).versionCode);
        Object[][] bad = {
            {10001L, "01.0.1", 1L, SHA, URL.replace("1.0.1", "01.0.1")},
            {10001L, "1.0.1", 1L, SHA, URL.replace("https", "http")},
            {10001L, "1.0.1", 1L, "xyz", URL},
            {10001L, "1.0.1", 0L, SHA, URL},
            {10001L, "1.0.1", 33_554_433L, SHA, URL},
            {10002L, "1.0.1", 1L, SHA, URL},
        };
        for (Object[] b : bad) {
            try {
                new UpdateMetadata((Long) b[0], (String) b[1], (Long) b[2], (String) b[3], (String) b[4]);
                fail(b[1] + " " + b[2] + " " + b[3]);
            } catch (IOException expected) {
            }
        }
    }

    @Test public void automaticChecksRunAtMostOnceAMinute() throws Exception {
        server.versionName = "1.0.0";
        MainActivity activity = open();
        long first = AppUpdater.lastCheckTime;
        activity.updater.advance(true, false);
        assertFalse(AppUpdater.installing);
        assertEquals(first, AppUpdater.lastCheckTime);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        activity.updater.advance(true, false);
        assertTrue(AppUpdater.installing);
        PedometerLauncher.settle();
    }
}
