/*
 * Runs a foreground service that, while the user is logged in and has notifications enabled, polls
 * the notifications endpoint about every 30 seconds. It posts a system notification for each item
 * whose id is above the highest id stored in SharedPreferences. Other components start and stop it
 * through the static helpers. resetCursor clears the stored id, so the next poll records a new
 * baseline without alerting. After each poll that parses, it sends ACTION_NOTIFICATIONS_CHANGED
 * within the app's own package, and NotificationsActivity reloads when it receives it.
 */
package top.garrolix.campuswall;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationService extends Service {
    /**
     * When the scheduler already exists, a start with this action runs one extra poll. On a first
     * start, the scheduled first run one second later covers it.
     */
    public static final String ACTION_CHECK_NOW = "top.garrolix.campuswall.action.CHECK_NOTIFICATIONS";
    public static final String ACTION_NOTIFICATIONS_CHANGED = "top.garrolix.campuswall.action.NOTIFICATIONS_CHANGED";

    /**
     * The only key kept here is "last_id", the highest notification id seen so far; a missing key
     * reads as -1, meaning no baseline yet.
     */
    private static final String PREFS = "sfyc_notification_runtime";
    private static final String CHANNEL_SERVICE = "sfyc_service";
    private static final String CHANNEL_MESSAGES = "sfyc_messages";
    /**
     * Used both as the foreground notification id and as the request code of its PendingIntent;
     * message notifications use 20,000 and up instead.
     */
    private static final int SERVICE_NOTIFICATION_ID = 8800;
    private static final long POLL_SECONDS = 30;

    private ScheduledExecutorService scheduler;
    /**
     * Set while a poll runs; poll returns at once if it is already set.
     */
    private volatile boolean polling;

    /**
     * If the context is null, the user is logged out or notifications are disabled, this stops the
     * service instead of starting it. Any exception from starting is swallowed, so callers get no
     * failure signal.
     */
    public static void ensureRunning(Context context) {
        if (context == null || !SessionStore.isLoggedIn(context) || !SessionStore.notificationsEnabled(context)) {
            stop(context);
            return;
        }
        try {
            Intent intent = new Intent(context, NotificationService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ContextCompat.startForegroundService(context, intent);
            } else {
                context.startService(intent);
            }
        } catch (Exception ignored) {
        }
    }

    public static void stop(Context context) {
        if (context == null) return;
        try {
            context.stopService(new Intent(context, NotificationService.class));
        } catch (Exception ignored) {
        }
    }

    /**
     * Clearing the file removes "last_id", so the next poll sees -1 and only records the current
     * maximum instead of showing old items.
     */
    public static void resetCursor(Context context) {
        if (context == null) return;
        context.getSharedPreferences(PREFS, MODE_PRIVATE).edit().clear().apply();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        createChannels();
        // The service is promoted to the foreground as soon as it is created, which a
        // startForegroundService call requires of the started service.
        startForeground(SERVICE_NOTIFICATION_ID, serviceNotification());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Checked again on every start; START_NOT_STICKY keeps the system from recreating a
        // service that stopped itself.
        if (!SessionStore.isLoggedIn(this) || !SessionStore.notificationsEnabled(this)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // Only the first start creates the scheduler. The first poll runs after 1 second, and each
        // later one runs 30 seconds after the previous one finishes. Later starts without
        // ACTION_CHECK_NOW change nothing.
        if (scheduler == null || scheduler.isShutdown()) {
            scheduler = Executors.newSingleThreadScheduledExecutor();
            scheduler.scheduleWithFixedDelay(this::poll, 1, POLL_SECONDS, TimeUnit.SECONDS);
        } else if (intent != null && ACTION_CHECK_NOW.equals(intent.getAction())) {
            scheduler.execute(this::poll);
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (scheduler != null) {
            // shutdownNow interrupts a poll in progress; the field is nulled so a later
            // onStartCommand builds a new scheduler.
            scheduler.shutdownNow();
            scheduler = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Channels exist only on Android 8.0 and later. Creating an existing channel again leaves the
     * user's changed settings in place.
     */
    private void createChannels() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager == null) return;
        NotificationChannel service = new NotificationChannel(
                CHANNEL_SERVICE,
                "校园墙消息服务",
                NotificationManager.IMPORTANCE_LOW
        );
        service.setDescription("保持校园墙消息接收");
        service.setShowBadge(false);
        manager.createNotificationChannel(service);

        NotificationChannel messages = new NotificationChannel(
                CHANNEL_MESSAGES,
                "校园墙消息提醒",
                NotificationManager.IMPORTANCE_DEFAULT
        );
        messages.setDescription("点赞、回复和审核结果");
        messages.enableVibration(true);
        manager.createNotificationChannel(messages);
    }

    private Notification serviceNotification() {
        Intent openIntent = new Intent(this, MainActivity.class);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pendingIntent = PendingIntent.getActivity(this, SERVICE_NOTIFICATION_ID, openIntent, flags);
        return new NotificationCompat.Builder(this, CHANNEL_SERVICE)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("沈抚育才校园墙")
                .setContentText("消息服务运行中，点赞和回复会及时提醒")
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();
    }

    private void poll() {
        if (polling || !SessionStore.isLoggedIn(this)) return;
        polling = true;
        try {
            String token = SessionStore.token(this);
            JSONObject root = new JSONObject(ApiClient.get("/api/v1/notifications?limit=30", token));
            JSONArray items = root.optJSONArray("data");
            if (items == null) return;

            SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
            // Worked example: stored 40, items with ids 45, 43, 41 gives newMax 45, and
            // notifications for 41, 43 and 45. An item without an id counts as 0.
            long oldMax = prefs.getLong("last_id", -1L);
            long newMax = oldMax;
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item == null) continue;
                newMax = Math.max(newMax, item.optLong("id", 0));
            }
            // On the first poll, or after resetCursor, the current maximum is only recorded, so
            // existing items never produce a notification flood.
            if (oldMax < 0) {
                prefs.edit().putLong("last_id", newMax).apply();
            } else if (newMax > oldMax) {
                // Items are walked from the last index to the first, so the last item in the
                // response is posted first.
                for (int i = items.length() - 1; i >= 0; i--) {
                    JSONObject item = items.optJSONObject(i);
                    if (item != null && item.optLong("id", 0) > oldMax) showMessage(item);
                }
                prefs.edit().putLong("last_id", newMax).apply();
            }
            // Sent after every poll that parses, even with nothing new; setPackage keeps the
            // broadcast inside this app.
            sendBroadcast(new Intent(ACTION_NOTIFICATIONS_CHANGED).setPackage(getPackageName()));
        } catch (Exception ignored) {
        } finally {
            // Runs on every exit, including the early return when "data" is missing, so a failed
            // poll never blocks later ones.
            polling = false;
        }
    }

    private void showMessage(JSONObject item) {
        long messageId = item.optLong("id", 0);
        String title = item.optString("title", "校园墙新消息");
        String body = item.optString("body", "");
        Intent intent = new Intent(this, NotificationsActivity.class);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // The same value serves as the request code and the notification id, e.g. id 12345 gives
        // 20000 + 2345 = 22345. Ids that differ by a multiple of 10,000 share a slot, so the later
        // notification replaces the earlier one.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) (20_000 + (messageId % 10_000)), intent, flags);
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_MESSAGES)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .build();
        try {
            NotificationManagerCompat.from(this).notify((int) (20_000 + (messageId % 10_000)), notification);
        } catch (SecurityException ignored) {
            // Notification permission denied; the message remains in the app center.
        }
    }
}
