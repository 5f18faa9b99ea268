/*
 * API 31+: the install session asks for no user action where Android allows it.
 */
package app.update;

import android.content.pm.PackageInstaller;

public final class SessionParamsCompat {
    public static void configure(PackageInstaller.SessionParams params) {
        params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
    }
}
