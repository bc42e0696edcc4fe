/*
 * Mutable bag of values for one notification whose public fields are set directly. The copy
 * constructor copies each of the nine fields one to one, so a copy's fields can be reassigned
 * without touching the source.
 */
package app.ui2;

import android.app.PendingIntent;

import androidx.core.app.NotificationCompat;

import java.util.List;

public final class NotificationParams {

    public PendingIntent contentIntent;
    /**
     * A new instance is dismissed when tapped.
     */
    public boolean autoCancel = true;
    public int id;
    public String title;
    public String text;
    public List<NotificationCompat.Action> actions;
    public String channelId;
    public PendingIntent deleteIntent;
    public boolean ongoing;

    public NotificationParams() {}

    /**
     * The actions list is shared, not duplicated.
     */
    public NotificationParams(NotificationParams src) {
        id = src.id;
        contentIntent = src.contentIntent;
        title = src.title;
        text = src.text;
        actions = src.actions;
        channelId = src.channelId;
        deleteIntent = src.deleteIntent;
        ongoing = src.ongoing;
        autoCancel = src.autoCancel;
    }
}
