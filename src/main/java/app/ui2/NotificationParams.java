package app.ui2;

import android.app.PendingIntent;

import androidx.core.app.NotificationCompat;

import java.util.List;

public final class NotificationParams {

    public PendingIntent contentIntent;
    /**
     * A new instance starts enabled.
     */
    public boolean enabled = true;
    public int flags;
    public String title;
    public String text;
    public List<NotificationCompat.Action> actions;
    public String subtitle;
    public PendingIntent deleteIntent;
    public boolean ongoing;

    public NotificationParams() {}

    /**
     * contentIntent is not copied and stays null. The actions list is shared, not duplicated.
     */
    public NotificationParams(NotificationParams src) {
        flags = src.flags;
        title = src.title;
        text = src.text;
        actions = src.actions;
        subtitle = src.subtitle;
        deleteIntent = src.deleteIntent;
        ongoing = src.ongoing;
        enabled = src.enabled;
    }
}
