package app.ui2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.BaseBundle;

import java.util.HashMap;

import org.calnolin.printplugin.R;

import b0.k_2;
import b0.l_2;
import b0.m_2;
import b0.q_2;
import c0.a.b_2;
import timber.log.Timber;

/**
 * Helper class to handle notifications
 */

public final class NotificationHelper {
  public static void cancelNotification(Context context, int id) {
    q_2 notificationManager = new q_2(context);
    notificationManager.b.cancel(null, id);
  }

  public static void cancelAllNotifications(Context context) {
    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    // Only these fixed ids are cleared. Notifications posted under any other id stay visible.
    notificationManager.cancel(1001);
    notificationManager.cancel(1002);
    notificationManager.cancel(1005);
    notificationManager.cancel(1003);
    notificationManager.cancel(1007);
    notificationManager.cancel(1008);
    notificationManager.cancel(1009);
  }

  public static void showNotification(Context context, NotificationParams params) {
    q_2 notificationManager = new q_2(context);
    // When this check fails, nothing is posted and no channel is created.
    if (!q_2.a.a(notificationManager.b)) {
      return;
    }
    Context appContext = context.getApplicationContext();
    q_2 appNotificationManager = new q_2(appContext);
    m_2 builder = new m_2(context, params.channelId);
    builder.p.icon = R.drawable.ic_notification;
    builder.m = b_2.a(context, R.color.calnolin_notification_action_text_icon_color);
    builder.e = m_2.b(params.title);
    builder.f = m_2.b(params.text);
    l_2 style = new l_2();
    style.b = m_2.b(params.text);
    if (builder.j != style) {
      builder.j = style;
      style.c(builder);
    }
    builder.c(2, params.ongoing);
    builder.c(16, params.autoCancel);
    if (params.contentIntent != null) {
      builder.g = params.contentIntent;
    }
    if (params.deleteIntent != null) {
      builder.p.deleteIntent = params.deleteIntent;
    }

    // Null entries in the action list are skipped rather than added.
    if (params.actions != null && params.actions.size() > 0) {
      for (k_2 action : params.actions) {
        if (action != null) {
          builder.b.add(action);
        }
      }
    }
    NotificationManager systemNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    // channelId must be a key in both maps. A missing key makes get return null, and unboxing it
    // throws NullPointerException.
    NotificationChannel notificationChannel = new NotificationChannel(params.channelId, context.getString(channelNames.get(params.channelId)), channelImportance.get(params.channelId));
    systemNotificationManager.createNotificationChannel(notificationChannel);

    // Only SecurityException is caught. Any other failure from building or posting propagates to
    // the caller.
    try {
      int id = params.id;
      Notification notification = builder.a();
      BaseBundle extras = notification.extras;
      boolean useSideChannel = extras != null && extras.getBoolean("android.support.useSideChannel");
      NotificationManager manager = appNotificationManager.b;
      // Post through the side channel when requested, otherwise notify directly.
      if (useSideChannel) {
        q_2.b_2 task = new q_2.b_2(appNotificationManager.a_4.getPackageName(), id, notification);
        // The lock makes concurrent callers create q_2.g at most once and then share it.
        synchronized (q_2.f) {
          if (q_2.g == null) {
            q_2.g = new q_2.d_2(appNotificationManager.a_4.getApplicationContext());
          }
          q_2.g.b.obtainMessage(0, task).sendToTarget();
        }
        // On this path, any notification posted directly under the same id is cancelled after the
        // task is queued.
        manager.cancel(null, id);
      } else {
        manager.notify(null, id, notification);
      }
    } catch (SecurityException e) {
      Timber.e(e, "Failed to send the notification");
    }
  }

  /**
   * Keys here must match ChannelImportanceMap exactly, since showNotification looks up both.
   */
  static class ChannelNameMap extends HashMap<String, Integer> {
    { put("channel_id_default", R.string.channel_name_default);
      put("channel_id_high", R.string.channel_name_high);
      put("channel_id_printing", R.string.channel_name_printing);
      put("channel_id_connectivity", R.string.channel_name_connectivity);
      put("channel_id_security", R.string.channel_name_security); }
  }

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
