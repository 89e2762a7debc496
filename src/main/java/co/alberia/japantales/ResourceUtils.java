package co.alberia.japantales;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

final class ResourceUtils {

    private ResourceUtils() {
    }

    private static ActivityInfo[] getActivities(Context context) {
        try {
            return context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** The activity's position among the app's screens, or -1 when it is not listed. */
    static int getThemeIndex(Activity activity) {
        ActivityInfo[] activities = getActivities(activity);
        if (activities != null) {
            for (int i = 0; i < activities.length; ++i) {
                if (activity.getClass().getName().equals(activities[i].name)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** The label of the screen at the index, or the app's label for an index out of range. */
    static CharSequence getLabel(Context context, int index) {
        PackageManager pm = context.getPackageManager();
        ActivityInfo[] activities = getActivities(context);
        if (activities != null && index >= 0 && index < activities.length) {
            return activities[index].loadLabel(pm);
        }
        return context.getApplicationInfo().loadLabel(pm);
    }
}
