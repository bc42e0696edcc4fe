/*
 * Builds and posts notifications on a fixed set of named channels, and cancels them by id.
 * showNotification takes every setting from a NotificationParams object. It registers the channel
 * given by params.channelId, using the two static maps for the channel's name resource and
 * importance, then posts through the application context's manager.
 */
package app.ui2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import java.util.HashMap;

import org.calnolin.printplugin.R;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import timber.log.Timber;

/**
 * Helper class to handle notifications
 */

public final class NotificationHelper {
  /**
   * Cancels only the untagged notification with this id, which matches the null tag that
   * showNotification posts under.
   */
  public static void cancelNotification(Context context, int id) {
    NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
    notificationManager.cancel(null, id);
  }

  public static void cancelAllNotifications(Context context) {
    // Only these seven ids are cleared; a notification posted under any other id stays.
    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    notificationManager.cancel(1001);
    notificationManager.cancel(1002);
    notificationManager.cancel(1005);
    notificationManager.cancel(1003);
    notificationManager.cancel(1007);
    notificationManager.cancel(1008);
    notificationManager.cancel(1009);
  }

  public static void showNotification(Context context, NotificationParams params) {
    NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
    // If the user has turned notifications off for the app, nothing is built and no channel is
    // created.
    if (!notificationManager.areNotificationsEnabled()) {
      return;
    }
    Context appContext = context.getApplicationContext();
    NotificationManagerCompat appNotificationManager = NotificationManagerCompat.from(appContext);
    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, params.channelId);
    builder.setSmallIcon(R.drawable.ic_notification);
    builder.setColor(ContextCompat.getColor(context, R.color.calnolin_notification_action_text_icon_color));
    builder.setContentTitle(params.title);
    builder.setContentText(params.text);
    NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
    // The same text goes into a BigTextStyle so the expanded notification shows all of it rather
    // than one truncated line.
    style.bigText(params.text);
    builder.setStyle(style);
    builder.setOngoing(params.ongoing);
    builder.setAutoCancel(params.autoCancel);
    if (params.contentIntent != null) {
      builder.setContentIntent(params.contentIntent);
    }
    if (params.deleteIntent != null) {
      builder.setDeleteIntent(params.deleteIntent);
    }

    // A null or empty list adds no actions, and null entries inside the list are skipped.
    if (params.actions != null && params.actions.size() > 0) {
      for (NotificationCompat.Action action : params.actions) {
        if (action != null) {
          builder.addAction(action);
        }
      }
    }
    NotificationManager systemNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    // channelId must be a key of both maps: for any other id, get returns null, and unboxing that
    // null for getString or the importance argument throws NullPointerException.
    NotificationChannel notificationChannel = new NotificationChannel(params.channelId, context.getString(channelNames.get(params.channelId)), channelImportance.get(params.channelId));
    systemNotificationManager.createNotificationChannel(notificationChannel);

    try {
      int id = params.id;
      Notification notification = builder.build();
      appNotificationManager.notify(null, id, notification);
    } catch (SecurityException e) {
      Timber.e(e, "Failed to send the notification");
    }
  }

  static class ChannelNameMap extends HashMap<String, Integer> {
    { put("channel_id_default", R.string.channel_name_default);
      put("channel_id_high", R.string.channel_name_high);
      put("channel_id_printing", R.string.channel_name_printing);
      put("channel_id_connectivity", R.string.channel_name_connectivity);
      put("channel_id_security", R.string.channel_name_security); }
  }

  /**
   * The printing, high and security channels get high importance, and the other two get default
   * importance; the key set is the same as in channelNames.
   */
  static class ChannelImportanceMap extends HashMap<String, Integer> {
    { put("channel_id_default", NotificationManager.IMPORTANCE_DEFAULT);
      put("channel_id_high", NotificationManager.IMPORTANCE_HIGH);
      put("channel_id_printing", NotificationManager.IMPORTANCE_HIGH);
      put("channel_id_connectivity", NotificationManager.IMPORTANCE_DEFAULT);
      put("channel_id_security", NotificationManager.IMPORTANCE_HIGH); }
  }

  public static final ChannelNameMap channelNames = new ChannelNameMap();
  public static final ChannelImportanceMap channelImportance = new ChannelImportanceMap();
}
