package top.garrolix.campuswall;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Sends the presence heartbeat, as the session or as the guest, and hands the reply's data
 * ({total, guests, can_view_directory}) to every listener on the main thread.
 */
public final class PresenceHeartbeat {
    public interface Listener {
        void onPresence(JSONObject data);
    }

    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final List<Listener> LISTENERS = new CopyOnWriteArrayList<>();

    private PresenceHeartbeat() {}

    public static void addListener(Listener listener) { if (!LISTENERS.contains(listener)) LISTENERS.add(listener); }

    public static void removeListener(Listener listener) { LISTENERS.remove(listener); }

    public static void touch(Context context) {
        String token = SessionStore.token(context);
        String guestId = SessionStore.guestId(context);
        EXECUTOR.execute(() -> {
            try {
                HashMap<String, String> fields = new HashMap<>();
                fields.put("guest_id", guestId);
                JSONObject data = new JSONObject(ApiClient.postForm("/api/v1/presence/heartbeat", fields, token)).getJSONObject("data");
                MAIN.post(() -> { for (Listener listener : LISTENERS) listener.onPresence(data); });
            } catch (Exception ignored) {
                // A missed beat is sent again with the next one.
            }
        });
    }
}
