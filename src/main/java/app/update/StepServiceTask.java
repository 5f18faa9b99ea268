/*
 * Runnable that refreshes the step service's notification: mode 0 first clears the scheduled-flush
 * flag, and any other mode also reschedules the midnight update.
 */
package app.update;

import kr.co.bridator.pedometer.StepService;

public final class StepServiceTask implements Runnable {
    public final StepService service;
    public final int mode;

    public StepServiceTask(StepService s, int mode) {
        this.mode = mode;
        this.service = s;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                service.flushScheduled = false;
                service.updateNotification();
                break;
            default:
                service.updateNotification();
                service.scheduleMidnightUpdate();
                break;
        }
    }
}
