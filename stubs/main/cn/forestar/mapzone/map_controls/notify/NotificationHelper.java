// Stand-in for the maker's map controls notification helper (map controls library, not rebuilt): the app's
// notification channel and small icon.
package main.cn.forestar.mapzone.map_controls.notify;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

public class NotificationHelper {

    public static final String CHANNEL_ID = "mapzone_notify";

    private static NotificationHelper instance;

    private int smallIcon = android.R.drawable.stat_notify_more;

    public static synchronized NotificationHelper getInstance() {
        if (instance == null) {
            instance = new NotificationHelper();
        }
        return instance;
    }

    /** Keeps the small icon and creates the channel. */
    public void init(Context context, int smallIcon) {
        this.smallIcon = smallIcon;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "通知",
                        NotificationManager.IMPORTANCE_DEFAULT));
            }
        }
    }

    public int getSmallIcon() {
        return smallIcon;
    }
}
