/*
 * Starts the step service in the foreground with the health type that API 34 requires.
 */
package app.update;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

public final class NotificationHelper {
    public static void showForeground(Service service, Notification notification) {
        // Same id as StepService's notification, so updateNotification replaces it.
        service.startForeground(2040, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_HEALTH);
    }
}
