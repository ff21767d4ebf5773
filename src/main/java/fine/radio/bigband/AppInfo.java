package fine.radio.bigband;

import android.content.Context;

/** The app's name from its manifest label. */
public final class AppInfo {

    private AppInfo() {
    }

    /** The string resource id of the application label, or 0 when the label is plain text. */
    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The app name from the label resource nameResId, or the label itself when nameResId is 0. */
    public static String getAppName(Context context, int nameResId) {
        if (nameResId != 0) {
            return context.getString(nameResId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
