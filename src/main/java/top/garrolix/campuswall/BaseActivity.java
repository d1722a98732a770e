/*
 * Base for the app's screens. It applies theming, entrance motion and press feedback whenever
 * content is set, and swaps in custom push and pop transitions. While a screen is in the
 * foreground it sends a presence heartbeat: onResume touches once at once, then a main-thread
 * Handler repeats the touch every 25 seconds until onPause.
 */
package top.garrolix.campuswall;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

public class BaseActivity extends Activity {
	private final Handler presenceHandler = new Handler(Looper.getMainLooper());
	/**
	 * Re-posts itself after each touch, forming a chain that only removeCallbacks breaks.
	 */
	private final Runnable presenceRunnable = new Runnable() {
		@Override
		public void run() {
			PresenceHeartbeat.touch(BaseActivity.this);
			presenceHandler.postDelayed(this, 25000L);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeManager.applyActivity(this);
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		decorateContent();
	}

	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		decorateContent();
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		super.setContentView(view, params);
		decorateContent();
	}

	/**
	 * Runs after every setContentView overload. Press feedback is posted through the root's queue
	 * 120 ms later rather than installed at once.
	 */
	private void decorateContent() {
		ThemeManager.applyActivity(this);
		Motion.pageIn(this);
		View root = findViewById(android.R.id.content);
		if (root != null) {
			Motion.polishScrolling(root);
			root.postDelayed(() -> Motion.installPressFeedback(root), 120L);
		}
	}

	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
		// The override must come right after the start call to replace the default animation;
		// finish follows the same pattern.
		overridePendingTransition(R.anim.ios_push_in, R.anim.ios_push_out);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		super.startActivityForResult(intent, requestCode);
		overridePendingTransition(R.anim.ios_push_in, R.anim.ios_push_out);
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.ios_pop_in, R.anim.ios_pop_out);
	}

	@Override
	protected void onResume() {
		super.onResume();
		ApiClient.setGuestId(SessionStore.guestId(this));
		PresenceHeartbeat.touch(this);
		// Removing first keeps a resume from starting a second chain alongside one that is still
		// pending.
		presenceHandler.removeCallbacks(presenceRunnable);
		presenceHandler.postDelayed(presenceRunnable, 25000L);
	}

	@Override
	protected void onPause() {
		presenceHandler.removeCallbacks(presenceRunnable);
		super.onPause();
	}
}
