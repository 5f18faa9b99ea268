/*
 * A foreground service that counts steps from the step-counter sensor, or from the step-detector
 * sensor when no counter can be registered. It stores daily totals in GoalStore preferences keyed
 * by date. Callers enter through startTracking. onStartCommand checks the stored tracking flag and
 * the permission, shows the ongoing notification and registers the sensor. Each sensor event adds
 * steps to the event's own day and posts a delayed flush task. A midnight task and a receiver for
 * date, time, time-zone and screen-on broadcasts are also set up. The static flags prevent
 * duplicate starts.
 */
package kr.co.bridator.pedometer;

import app.update.DateChangeReceiver;
import app.update.GoalStore;
import app.update.NotificationHelper;
import app.update.StepServiceTask;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.text.NumberFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Locale;

public final class StepService extends Service implements SensorEventListener {
    private static final String CHANNEL = "step_tracking";
    private static final String ACTION_PAUSE = "kr.co.bridator.pedometer.PAUSE";
    private static final int NOTIFICATION_ID = 2040;
    private static final int REQUEST_PAUSE = 1;
    private static final long FLUSH_DELAY_MILLIS = 1500;

    /**
     * True only while a sensor listener is registered; it is set in onStartCommand and cleared in
     * onDestroy.
     */
    public static boolean tracking;
    /**
     * Set once startForegroundService succeeds and cleared when onStartCommand runs, so repeated
     * startTracking calls in between do not start the service twice.
     */
    public static boolean serviceStarted;

    public final Handler handler = new Handler(Looper.getMainLooper());
    public final NumberFormat numberFormat = NumberFormat.getIntegerInstance(Locale.KOREA);
    /**
     * Both tasks use StepServiceTask, and the int selects the job: 0 for the flush posted after
     * steps, 1 for the midnight post.
     */
    public final StepServiceTask flushTask = new StepServiceTask(this, 0);
    public final StepServiceTask midnightTask = new StepServiceTask(this, 1);
    public final DateChangeReceiver dateReceiver = new DateChangeReceiver(this);

    public SensorManager sensorManager;
    public GoalStore store;
    public long startTimestamp;
    public boolean foregroundStarted;
    /**
     * Set when a flush is posted, so further steps skip posting while it is set.
     */
    public boolean flushScheduled;
    /**
     * The last raw counter reading; -1 means none yet, so the first counter event adds nothing.
     */
    public long lastSensorValue = -1;
    public String lastText;

    /**
     * Returns true when tracking is running or a start is pending. Returns false when the
     * permission is missing, both step sensors are missing, or the start is refused.
     */
    public static boolean startTracking(Context context) {
        if (tracking || serviceStarted) return true;
        if (!hasActivityPermission(context)) return false;
        /* Either pedometer sensor is enough. */
        SensorManager manager = context.getSystemService(SensorManager.class);
        if (manager == null || (manager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER) == null
                && manager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR) == null)) return false;
        try {
            context.startForegroundService(new Intent(context, StepService.class));
            serviceStarted = true;
            return true;
        } catch (IllegalStateException | SecurityException e) {
            /* Starting the foreground service can be refused; tracking then
             * stays off instead of crashing. */
            Log.w("StepService", "Could not start step tracking", e);
            return false;
        }
    }

    public static boolean hasActivityPermission(Context context) {
        // ACTIVITY_RECOGNITION is a runtime permission only from API 29, so older devices always
        // pass.
        return Build.VERSION.SDK_INT < 29
                || context.checkSelfPermission(Manifest.permission.ACTIVITY_RECOGNITION)
                        == PackageManager.PERMISSION_GRANTED;
    }

    @Override public void onCreate() {
        super.onCreate();
        sensorManager = getSystemService(SensorManager.class);
        store = new GoalStore(this);
        NotificationChannel channel = new NotificationChannel(CHANNEL,
                "걸음 수 기록", NotificationManager.IMPORTANCE_LOW);
        channel.setShowBadge(false);
        getSystemService(NotificationManager.class).createNotificationChannel(channel);
        IntentFilter filter = new IntentFilter(Intent.ACTION_DATE_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        // From API 33 a runtime receiver needs an export flag; system broadcasts such as these
        // still reach a not-exported receiver.
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(dateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(dateReceiver, filter);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        /* Clear the pending-start flag before any return path. */
        serviceStarted = false;
        // The notification's pause action turns tracking off in the store before stopping, and it
        // returns before the enabled check below.
        if (intent != null && ACTION_PAUSE.equals(intent.getAction())) {
            store.setTracking(false);
            stopSelf();
            return START_NOT_STICKY;
        }
        if (!store.prefs.getBoolean("tracking_enabled", false)
                || !hasActivityPermission(this)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // A second start while already tracking keeps the existing registration and notification.
        if (tracking) return START_STICKY;
        try {
            lastText = todayText();
            if (Build.VERSION.SDK_INT >= 34) NotificationHelper.showForeground(this, buildNotification(lastText));
            else startForeground(NOTIFICATION_ID, buildNotification(lastText));
            foregroundStarted = true;
            // Recorded on the elapsed-realtime clock so it can be compared with event timestamps
            // in onSensorChanged.
            startTimestamp = SystemClock.elapsedRealtimeNanos();
            Sensor counter = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
            boolean registered = counter != null
                    && sensorManager.registerListener(this, counter,
                            SensorManager.SENSOR_DELAY_NORMAL);
            // The detector is a fallback only when the counter is absent or refuses the listener.
            if (!registered) {
                Sensor detector = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR);
                registered = detector != null
                        && sensorManager.registerListener(this, detector,
                                SensorManager.SENSOR_DELAY_NORMAL);
            }
            tracking = registered;
        } catch (IllegalStateException | SecurityException e) {
            Log.w("StepService", "Step sensor registration failed", e);
        }
        // Also reached when the try block threw, because tracking then stays false.
        if (!tracking) {
            stopSelf();
            return START_NOT_STICKY;
        }
        scheduleMidnightUpdate();
        return START_STICKY;
    }

    @Override public void onSensorChanged(SensorEvent event) {
        if (!tracking || !store.prefs.getBoolean("tracking_enabled", false)) return;
        /* Detector events from before the service started are not counted. */
        long increment;
        if (event.sensor.getType() == Sensor.TYPE_STEP_COUNTER) {
            long counter = (long) event.values[0];
            // The counter is cumulative, so only the difference counts; for example, readings of
            // 1200 then 1215 add 15. A drop adds 0, and the lower value becomes the new baseline.
            increment = lastSensorValue < 0 ? 0 : Math.max(0, counter - lastSensorValue);
            lastSensorValue = counter;
        } else {
            increment = event.timestamp >= startTimestamp ? 1 : 0;
        }
        // The event's age on the elapsed clock is subtracted from wall time, so an event delivered
        // 2000 ms late is dated 2 s earlier; a timestamp ahead of now is clamped to age 0.
        long ageMillis = Math.max(0,
                (SystemClock.elapsedRealtimeNanos() - event.timestamp) / 1_000_000);
        long eventMillis = System.currentTimeMillis() - ageMillis;
        /* Adds the steps to the event's day and fills in that day's goal and
         * the first tracked day. */
        if (increment > 0) {
            // A step taken just before midnight but delivered after it is still credited to the
            // earlier day.
            LocalDate date = Instant.ofEpochMilli(eventMillis).atZone(ZoneId.systemDefault()).toLocalDate();
            String goalKey = "goal_" + date;
            SharedPreferences prefs = store.prefs;
            SharedPreferences.Editor editor = prefs.edit()
                    .putLong("steps_" + date, store.stepsOn(date) + increment);
            // A day's goal is fixed when it first gets steps, copied from the current "goal" (6000
            // if unset), so later goal changes leave past days alone.
            if (!prefs.contains(goalKey)) {
                editor.putInt(goalKey, prefs.getInt("goal", 6000));
            }
            // first_day only ever moves earlier; a stored null is compared against today.
            if (prefs.contains("first_day")) {
                String firstDay = prefs.getString("first_day", null);
                if (date.isBefore(firstDay == null ? LocalDate.now() : LocalDate.parse(firstDay))) {
                    editor.putString("first_day", date.toString());
                }
            } else {
                editor.putString("first_day", date.toString());
            }
            // A single apply() writes the steps, goal and first day together.
            editor.apply();
        }
        if (increment > 0 && !flushScheduled) {
            flushScheduled = true;
            handler.postDelayed(flushTask, FLUSH_DELAY_MILLIS);
        }
    }

    @Override public void onAccuracyChanged(Sensor sensor, int accuracy) { }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public void onDestroy() {
        tracking = false;
        serviceStarted = false;
        handler.removeCallbacks(flushTask);
        handler.removeCallbacks(midnightTask);
        unregisterReceiver(dateReceiver);
        sensorManager.unregisterListener(this);
        // stopForeground runs only if a foreground start got through in onStartCommand.
        if (foregroundStarted) stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    public final Notification buildNotification(String text) {
        // SINGLE_TOP reuses a MainActivity already on top instead of stacking another.
        Intent open = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent content = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // Request code REQUEST_PAUSE keeps this PendingIntent apart from others for the same
        // service.
        PendingIntent pause = PendingIntent.getService(this, REQUEST_PAUSE,
                new Intent(this, StepService.class).setAction(ACTION_PAUSE),
                PendingIntent.FLAG_IMMUTABLE);
        Notification.Action action = new Notification.Action.Builder(null, "일시정지", pause).build();
        // VISIBILITY_PRIVATE hides the content text on a secure lock screen, and setOnlyAlertOnce
        // keeps updates silent.
        return new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_walk)
                .setContentTitle("걸음 기록 중")
                .setContentText(text)
                .setContentIntent(content)
                .addAction(action)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .build();
    }

    public final String todayText() {
        long steps = store.stepsOn(LocalDate.now());
        return "오늘 " + numberFormat.format(steps) + "걸음";
    }

    public final void updateNotification() {
        String text = todayText();
        // The notification is posted only when the formatted text changed, so repeated equal
        // counts skip the system call.
        if (!text.equals(lastText)) {
            getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, buildNotification(text));
            lastText = text;
        }
    }

    public final void scheduleMidnightUpdate() {
        // The delay runs to the next local midnight plus 100 ms, with a floor of 1 s; at
        // 23:59:59.500 the raw delay is 600 ms, so it becomes 1000.
        long next = LocalDate.now().plusDays(1).atStartOfDay(ZoneId.systemDefault())
                .toInstant().toEpochMilli();
        handler.postDelayed(midnightTask, Math.max(1000,
                next - System.currentTimeMillis() + 100));
    }
}
