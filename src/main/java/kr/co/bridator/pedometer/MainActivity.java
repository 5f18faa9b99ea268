/*
 * The launcher screen: today's steps, the tracking button, and the update status area driven by
 * AppUpdater.
 */
package kr.co.bridator.pedometer;

import app.update.AppUpdater;
import app.update.GoalStore;
import app.update.StatusTask;

import android.Manifest;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.widget.TextView;

import java.time.LocalDate;

public final class MainActivity extends Activity {
    public GoalStore store;
    public AppUpdater updater;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_main);
        store = new GoalStore(this);
        updater = new AppUpdater(this, new StatusTask(this));
        AppUpdater.instance = updater;
        findViewById(R.id.track_button).setOnClickListener(v -> startTrackingFromUser());
        findViewById(R.id.check_button).setOnClickListener(v -> updater.recheck());
        findViewById(R.id.update_action).setOnClickListener(v -> {
            Runnable action = updater.actionCallback;
            if (action != null) action.run();
        });
    }

    @Override protected void onResume() {
        super.onResume();
        ((TextView) findViewById(R.id.today_steps)).setText("오늘 " + store.stepsOn(LocalDate.now()) + "걸음");
        if (store.prefs.getBoolean("tracking_enabled", false)) StepService.startTracking(this);
        updater.statusRefresher.run();
        updater.advance(true, false);
    }

    @Override protected void onDestroy() {
        if (AppUpdater.instance == updater) AppUpdater.instance = null;
        super.onDestroy();
    }

    public void startTrackingFromUser() {
        if (!StepService.hasActivityPermission(this)) {
            String[] wanted = Build.VERSION.SDK_INT >= 33
                    ? new String[] {Manifest.permission.ACTIVITY_RECOGNITION, Manifest.permission.POST_NOTIFICATIONS}
                    : new String[] {Manifest.permission.ACTIVITY_RECOGNITION};
            requestPermissions(wanted, 1);
            return;
        }
        store.setTracking(true);
        boolean started = StepService.startTracking(this);
        ((TextView) findViewById(R.id.tracking_status)).setText(started ? "걸음 기록 중" : "걸음 기록을 시작하지 못했습니다.");
    }

    @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        if (StepService.hasActivityPermission(this)) startTrackingFromUser();
        else ((TextView) findViewById(R.id.tracking_status)).setText("걸음 기록을 시작하지 못했습니다.");
    }
}
