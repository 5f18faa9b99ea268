package kr.co.bridator.pedometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import app.update.AppUpdater;

import java.time.Duration;
import java.time.LocalDate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class StepTrackingTest {
    Application app;
    MainActivity activity;

    @Before public void reset() {
        StepService.tracking = false;
        StepService.serviceStarted = false;
        AppUpdater.installing = false;
        // The automatic update check is throttled away: these tests are about steps.
        AppUpdater.lastCheckTime = SystemClock.elapsedRealtime();
        app = RuntimeEnvironment.getApplication();
    }

    String pressTrack() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.track_button).performClick();
        return ((TextView) activity.findViewById(R.id.tracking_status)).getText().toString();
    }

    StepService startService() {
        Intent started = shadowOf(app).getNextStartedService();
        return Robolectric.buildService(StepService.class, started).create().startCommand(0, 1).get();
    }

    static void send(StepService service, int type, float value, long timestamp) {
        Sensor sensor = service.sensorManager.getDefaultSensor(type);
        shadowOf(service.sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] {value}).setTimestamp(timestamp).build());
    }

    String notificationText() {
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(2040);
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test public void startFromTheScreenCountsCounterStepsIntoTodaysNotification() {
        PedometerLauncher.prepareDevice();
        assertEquals("걸음 기록 중", pressTrack());
        StepService service = startService();
        assertTrue(StepService.tracking);
        send(service, Sensor.TYPE_STEP_COUNTER, 1200, SystemClock.elapsedRealtimeNanos());
        send(service, Sensor.TYPE_STEP_COUNTER, 1215, SystemClock.elapsedRealtimeNanos());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(15, service.store.stepsOn(LocalDate.now()));
        assertEquals("오늘 15걸음", notificationText());
    }

    @Test public void counterDropGoalAndFirstDayRules() {
        PedometerLauncher.prepareDevice();
        pressTrack();
        StepService service = startService();
        SharedPreferences prefs = service.store.prefs;
        String today = LocalDate.now().toString();
        prefs.edit().putInt("goal", 8000).putString("first_day", LocalDate.now().plusDays(1).toString()).commit();
        for (float value : new float[] {1215, 1000, 1010}) send(service, Sensor.TYPE_STEP_COUNTER, value, SystemClock.elapsedRealtimeNanos());
        assertEquals(10, service.store.stepsOn(LocalDate.now()));
        assertEquals(8000, prefs.getInt("goal_" + today, 0));
        assertEquals(today, prefs.getString("first_day", null));
        prefs.edit().putInt("goal", 9000).putString("first_day", LocalDate.now().minusDays(3).toString()).commit();
        send(service, Sensor.TYPE_STEP_COUNTER, 1012, SystemClock.elapsedRealtimeNanos());
        assertEquals(12, service.store.stepsOn(LocalDate.now()));
        assertEquals(8000, prefs.getInt("goal_" + today, 0));
        assertEquals(LocalDate.now().minusDays(3).toString(), prefs.getString("first_day", null));
    }

    @Test public void detectorCountsOnlyStepsAfterTheStart() {
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION, Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(app.getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_DETECTOR));
        pressTrack();
        StepService service = startService();
        send(service, Sensor.TYPE_STEP_DETECTOR, 1, service.startTimestamp - 1);
        assertEquals(0, service.store.stepsOn(LocalDate.now()));
        send(service, Sensor.TYPE_STEP_DETECTOR, 1, service.startTimestamp + 1);
        assertEquals(1, service.store.stepsOn(LocalDate.now()));
    }

    @Test public void pauseActionStopsTrackingAndNewDayRefreshesTheText() throws Exception {
        PedometerLauncher.prepareDevice();
        pressTrack();
        StepService service = startService();
        service.store.prefs.edit().putLong("steps_" + LocalDate.now(), 42).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_DATE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("오늘 42걸음", notificationText());

        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(2040);
        assertEquals("일시정지", n.actions[0].title.toString());
        n.actions[0].actionIntent.send();
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        assertFalse(service.store.prefs.getBoolean("tracking_enabled", true));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test public void startIsRefusedWithoutPermissionOrStepSensor() {
        pressTrack();
        assertEquals(Manifest.permission.ACTIVITY_RECOGNITION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertEquals("걸음 기록을 시작하지 못했습니다.", ((TextView) activity.findViewById(R.id.tracking_status)).getText().toString());
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        assertEquals("걸음 기록을 시작하지 못했습니다.", pressTrack());
    }
}
