/*
 * On date, time, time-zone and screen-on broadcasts, refreshes the step notification and
 * re-schedules the midnight task, keeping one midnight post queued.
 */
package app.update;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import kr.co.bridator.pedometer.StepService;

public final class DateChangeReceiver extends BroadcastReceiver {
    public final StepService service;

    public DateChangeReceiver(StepService service) {
        this.service = service;
    }

    @Override public void onReceive(Context context, Intent intent) {
        service.handler.removeCallbacks(service.midnightTask);
        service.midnightTask.run();
    }
}
