/*
 * Shows the updater's status message, progress and action button on the main screen.
 */
package app.update;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import kr.co.bridator.pedometer.MainActivity;
import kr.co.bridator.pedometer.R;

public final class StatusTask implements Runnable {
    public final MainActivity activity;

    public StatusTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override public void run() {
        String message = AppUpdater.statusMessage;
        TextView status = activity.findViewById(R.id.update_status);
        ProgressBar bar = activity.findViewById(R.id.update_progress);
        Button action = activity.findViewById(R.id.update_action);
        status.setText(message == null ? "" : message);
        bar.setVisibility(message == null ? View.GONE : View.VISIBLE);
        bar.setIndeterminate(AppUpdater.statusProgress < 0);
        if (AppUpdater.statusProgress >= 0) bar.setProgress(AppUpdater.statusProgress);
        AppUpdater u = AppUpdater.instance;
        String label = u == null ? null : u.actionLabel;
        action.setText(label == null ? "" : label);
        action.setVisibility(label == null ? View.GONE : View.VISIBLE);
    }
}
