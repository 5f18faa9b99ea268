/*
 * The step totals and tracking flag, kept in one preference file shared by the service and the
 * main screen.
 */
package app.update;

import android.content.Context;
import android.content.SharedPreferences;

import java.time.LocalDate;

public final class GoalStore {
    public final SharedPreferences prefs;

    public GoalStore(Context context) {
        prefs = context.getSharedPreferences("pedometer", Context.MODE_PRIVATE);
    }

    public void setTracking(boolean enabled) {
        prefs.edit().putBoolean("tracking_enabled", enabled).apply();
    }

    public long stepsOn(LocalDate date) {
        return prefs.getLong("steps_" + date, 0L);
    }
}
