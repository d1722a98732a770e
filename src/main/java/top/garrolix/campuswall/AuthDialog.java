/*
 * Builds a bottom-anchored login and registration sheet entirely in code, and on success stores
 * the returned session before running the caller's callback. show assembles the views and keeps
 * the login or register mode in a one-element array, which the mode buttons flip and refreshMode
 * redraws. It posts the form to ApiClient on a single-thread executor owned by the dialog, and
 * results come back to the UI thread through runOnUiThread. A 403 failure whose message carries
 * the ban keyword reveals an appeal button that opens showAppealDialog with the typed credentials.
 * The small helpers build styled views and convert dp to pixels.
 */
package top.garrolix.campuswall;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** Bottom-sheet login and registration dialog. */
public final class AuthDialog {
	private AuthDialog() {
	}

	/**
	 * Must be called on the UI thread because it creates and shows views; onSuccess runs on the UI
	 * thread only after the session has been saved and the sheet dismissed.
	 */
	public static void show(Activity activity, Runnable onSuccess) {
		Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// One worker per sheet, so queued tasks run one at a time rather than in parallel; the
		// dismiss listener shuts it down.
		ExecutorService executor = Executors.newSingleThreadExecutor();
		LinearLayout root = new LinearLayout(activity);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setPadding(dp(activity, 22), dp(activity, 20), dp(activity, 22), dp(activity, 22));
		GradientDrawable bg = new GradientDrawable();
		bg.setColor(Color.WHITE);
		// Radii come in x/y pairs per corner, starting top-left and going clockwise, so only the
		// two top corners are rounded and the bottom edge sits flat against the screen.
		bg.setCornerRadii(new float[]{dp(activity, 26), dp(activity, 26), dp(activity, 26), dp(activity, 26), 0, 0, 0, 0});
		root.setBackground(bg);
		TextView eyebrow = text(activity, "晨光校园墙", 12, BRAND, true);
		eyebrow.setLetterSpacing(0.08f);
		root.addView(eyebrow);
		TextView title = text(activity, "登录后，加入校园现场", 22, INK, true);
		title.setPadding(0, dp(activity, 4), 0, dp(activity, 4));
		root.addView(title);
		TextView hint = text(activity, "账号与网页版互通，发帖、点赞和评论会同步。", 12, MUTED, false);
		hint.setPadding(0, 0, 0, dp(activity, 14));
		root.addView(hint);
		LinearLayout modeRow = new LinearLayout(activity);
		modeRow.setOrientation(LinearLayout.HORIZONTAL);
		Button loginMode = modeButton(activity, "登录", true);
		Button registerMode = modeButton(activity, "注册", false);
		LinearLayout.LayoutParams loginModeParams = new LinearLayout.LayoutParams(0, dp(activity, 40), 1);
		loginMode.setLayoutParams(loginModeParams);
		LinearLayout.LayoutParams registerModeParams = new LinearLayout.LayoutParams(0, dp(activity, 40), 1);
		registerModeParams.setMargins(dp(activity, 6), 0, 0, 0);
		registerMode.setLayoutParams(registerModeParams);
		modeRow.addView(loginMode);
		modeRow.addView(registerMode);
		root.addView(modeRow);
		EditText username = input(activity, "用户名（4-20 位字母、数字或下划线）");
		// The visible-password variation keeps the username readable while keyboards treat the
		// field as a password entry, which typically turns off suggestions and autocorrect.
		username.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		root.addView(username, inputParams(activity, 10));
		EditText nickname = input(activity, "昵称（注册时填写）");
		nickname.setVisibility(View.GONE);
		root.addView(nickname, inputParams(activity, 10));
		Spinner section = new Spinner(activity);
		// Item order must match the values array in the submit handler, which maps positions 0, 1
		// and 2 to primary, middle and high.
		ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, new String[]{"小学部", "初中部", "高中部"});
		section.setAdapter(adapter);
		section.setVisibility(View.GONE);
		LinearLayout.LayoutParams sectionParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 48));
		sectionParams.setMargins(0, dp(activity, 10), 0, 0);
		root.addView(section, sectionParams);
		EditText password = input(activity, "密码（至少 8 位）");
		password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		root.addView(password, inputParams(activity, 10));
		// This one line shows validation errors, the in-progress notice and server failures alike.
		TextView error = text(activity, "", 12, Color.rgb(190, 55, 55), false);
		error.setPadding(dp(activity, 4), dp(activity, 8), dp(activity, 4), 0);
		root.addView(error);
		Button appeal = new Button(activity);
		appeal.setText("申诉封禁");
		appeal.setAllCaps(false);
		appeal.setTextSize(13);
		appeal.setTextColor(BRAND);
		appeal.setBackground(rounded(Color.rgb(235, 245, 239), 12));
		appeal.setVisibility(View.GONE);
		LinearLayout.LayoutParams appealParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 44));
		appealParams.setMargins(0, dp(activity, 9), 0, 0);
		root.addView(appeal, appealParams);
		Button submit = new Button(activity);
		submit.setText("登录");
		submit.setAllCaps(false);
		submit.setTextColor(Color.WHITE);
		submit.setTextSize(15);
		submit.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		submit.setBackground(rounded(BRAND, 14));
		LinearLayout.LayoutParams submitParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 52));
		submitParams.setMargins(0, dp(activity, 14), 0, 0);
		root.addView(submit, submitParams);
		// A one-element array lets the click lambdas change the mode, since captured locals must
		// be effectively final.
		boolean[] registering = new boolean[]{false};
		// Redraws everything that depends on the mode: the register-only fields appear only while
		// registering, and any earlier error text and appeal button are cleared on each switch.
		Runnable refreshMode = () -> {
			loginMode.setBackground(rounded(registering[0] ? Color.rgb(238, 244, 239) : BRAND, 12));
			loginMode.setTextColor(registering[0] ? MUTED : Color.WHITE);
			registerMode.setBackground(rounded(registering[0] ? BRAND : Color.rgb(238, 244, 239), 12));
			registerMode.setTextColor(registering[0] ? Color.WHITE : MUTED);
			nickname.setVisibility(registering[0] ? View.VISIBLE : View.GONE);
			section.setVisibility(registering[0] ? View.VISIBLE : View.GONE);
			submit.setText(registering[0] ? "创建账号" : "登录");
			error.setText("");
			appeal.setVisibility(View.GONE);
		};
		loginMode.setOnClickListener(v -> {
			registering[0] = false;
			refreshMode.run();
		});
		registerMode.setOnClickListener(v -> {
			registering[0] = true;
			refreshMode.run();
		});
		submit.setOnClickListener(v -> {
			String user = username.getText().toString().trim();
			String pass = password.getText().toString();
			String nick = nickname.getText().toString().trim();
			// The username is trimmed, but the password is sent exactly as typed, so leading or
			// trailing spaces count as part of it.
			if (user.isEmpty() || pass.isEmpty()) {
				error.setText("请填写用户名和密码");
				return;
			}
			if (registering[0] && nick.isEmpty()) {
				error.setText("请填写昵称");
				return;
			}
			// The button stays disabled until the request fails, so a second tap cannot queue a
			// duplicate request; on success the sheet closes instead.
			submit.setEnabled(false);
			error.setText("正在连接校园墙…");
			Map<String, String> fields = new HashMap<>();
			fields.put("username", user);
			fields.put("password", pass);
			if (registering[0]) {
				fields.put("nickname", nick);
				// Example: choosing the second spinner entry gives position 1 and sends
				// section=middle.
				String[] values = new String[]{"primary", "middle", "high"};
				fields.put("section", values[section.getSelectedItemPosition()]);
			}
			executor.execute(() -> {
				try {
					String path = registering[0] ? "/api/v1/auth/register" : "/api/v1/auth/login";
					// Any failure ends in the catch below: a network error, an ApiException, or a
					// JSONException thrown when data, user or token is missing.
					JSONObject response = new JSONObject(ApiClient.postForm(path, fields));
					JSONObject data = response.getJSONObject("data");
					JSONObject account = data.getJSONObject("user");
					// Optional account fields fall back to defaults. The admin level uses
					// admin_level when present, otherwise 80 when is_admin is true and 0 when it
					// is false or absent.
					SessionStore.save(activity, data.getString("token"), account.optInt("id"), account.optString("nickname"), account.optString("section", "middle"), account.optString("avatar", ""), account.optInt("admin_level", account.optBoolean("is_admin") ? 80 : 0), account.optString("bio", ""), account.optString("role_name", ""));
					// -1 is stored when the response carries no public_id.
					SessionStore.setPublicId(activity, account.optInt("public_id", -1));
					SessionStore.setCover(activity, account.optString("cover", ""));
					activity.runOnUiThread(() -> {
						dialog.dismiss();
						onSuccess.run();
					});
				} catch (Exception exception) {
					activity.runOnUiThread(() -> {
						submit.setEnabled(true);
						// An exception without a message falls back to a generic retry notice.
						String message = exception.getMessage() == null ? "连接失败，请稍后重试" : exception.getMessage();
						error.setText(message);
						// The appeal button appears only for an ApiClient.ApiException with status
						// 403 whose message contains the ban keyword; a plain 403 or any other
						// failure hides it.
						appeal.setVisibility(exception instanceof ApiClient.ApiException && ((ApiClient.ApiException) exception).status == 403 && message.contains("封禁") ? View.VISIBLE : View.GONE);
					});
				}
			});
		});
		// Credentials are read when the appeal button is tapped, so whatever is in the fields at
		// that moment is what the appeal sends.
		appeal.setOnClickListener(v -> showAppealDialog(activity, username.getText().toString().trim(), password.getText().toString()));
		dialog.setContentView(root);
		// shutdownNow interrupts a request that is still running when the sheet closes and lets
		// the worker thread end.
		dialog.setOnDismissListener(d -> executor.shutdownNow());
		Window window = dialog.getWindow();
		if (window != null) {
			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			window.setGravity(Gravity.BOTTOM);
			window.setDimAmount(0.42f);
			window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		dialog.show();
		ThemeManager.applyDialog(dialog);
		Window shown = dialog.getWindow();
		// Width and height are set again after show and theming, so the sheet ends up full width
		// with content height.
		if (shown != null) shown.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	/**
	 * These starting colours match what refreshMode applies, so the row looks right before the
	 * first toggle.
	 */
	private static Button modeButton(Activity activity, String label, boolean active) {
		Button button = new Button(activity);
		button.setText(label);
		button.setAllCaps(false);
		button.setTextSize(14);
		button.setTextColor(active ? Color.WHITE : MUTED);
		button.setBackground(rounded(active ? BRAND : Color.rgb(238, 244, 239), 12));
		return button;
	}

	/**
	 * A single-line field with horizontal padding only; its height comes from inputParams.
	 */
	private static EditText input(Activity activity, String hint) {
		EditText input = new EditText(activity);
		input.setHint(hint);
		input.setTextSize(14);
		input.setSingleLine(true);
		input.setPadding(dp(activity, 14), 0, dp(activity, 14), 0);
		input.setBackground(rounded(Color.rgb(247, 249, 247), 12));
		return input;
	}

	/**
	 * The appeal carries the username and password from the sheet rather than a saved session
	 * token, and it is posted as a form to the appeal endpoint.
	 */
	private static void showAppealDialog(Activity activity, String username, String password) {
		Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LinearLayout root = new LinearLayout(activity);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setPadding(dp(activity, 20), dp(activity, 18), dp(activity, 20), dp(activity, 20));
		root.setBackground(rounded(Color.WHITE, 22));
		root.addView(text(activity, "账号封禁申诉", 20, INK, true));
		TextView hint = text(activity, "请说明事情经过和希望管理员复核的内容。提交后会进入管理员消息信箱。", 12, MUTED, false);
		hint.setPadding(0, dp(activity, 5), 0, dp(activity, 10));
		root.addView(hint);
		EditText content = new EditText(activity);
		content.setHint("申诉说明（至少 5 个字）");
		content.setTextSize(14);
		content.setMinLines(4);
		content.setGravity(Gravity.TOP);
		content.setPadding(dp(activity, 12), dp(activity, 10), dp(activity, 12), dp(activity, 10));
		content.setBackground(rounded(Color.rgb(247, 249, 247), 12));
		root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 130)));
		TextView status = text(activity, "", 11, Color.rgb(190, 55, 55), false);
		status.setPadding(0, dp(activity, 7), 0, 0);
		root.addView(status);
		Button submit = new Button(activity);
		submit.setText("提交申诉");
		submit.setAllCaps(false);
		submit.setTextColor(Color.WHITE);
		submit.setBackground(rounded(BRAND, 13));
		root.addView(submit, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 48)));
		// Uses its own executor, separate from the login sheet's, which is shut down when this
		// dialog is dismissed.
		ExecutorService executor = Executors.newSingleThreadExecutor();
		submit.setOnClickListener(v -> {
			String body = content.getText().toString().trim();
			// Length is counted on the trimmed text in UTF-16 units; for example, five Chinese
			// characters pass and four do not.
			if (body.length() < 5) {
				status.setText("请至少写 5 个字");
				return;
			}
			submit.setEnabled(false);
			// The status line turns muted while the request is in progress and back to red on
			// failure.
			status.setTextColor(MUTED);
			status.setText("正在提交…");
			Map<String, String> fields = new HashMap<>();
			fields.put("username", username);
			fields.put("password", password);
			fields.put("content", body);
			executor.execute(() -> {
				try {
					JSONObject response = new JSONObject(ApiClient.postForm("/api/v1/account/appeal", fields));
					// A response without ok=true becomes an exception carrying the server's
					// message, so it takes the same error path as network failures.
					if (!response.optBoolean("ok")) throw new IllegalStateException(response.optString("message", "提交失败"));
					activity.runOnUiThread(() -> {
						Toast.makeText(activity, "申诉已提交", Toast.LENGTH_LONG).show();
						dialog.dismiss();
					});
				} catch (Exception exception) {
					activity.runOnUiThread(() -> {
						submit.setEnabled(true);
						status.setTextColor(Color.rgb(190, 55, 55));
						status.setText(exception.getMessage() == null ? "提交失败，请稍后重试" : exception.getMessage());
					});
				}
			});
		});
		dialog.setContentView(root);
		dialog.setOnDismissListener(d -> executor.shutdownNow());
		dialog.show();
		ThemeManager.applyDialog(dialog);
		Window window = dialog.getWindow();
		if (window != null) window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Builds a full-width field 50dp high, with the given top margin converted from dp.
	 */
	private static LinearLayout.LayoutParams inputParams(Activity activity, int top) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 50));
		params.setMargins(0, dp(activity, top), 0, 0);
		return params;
	}

	private static TextView text(Activity activity, String value, int size, int color, boolean bold) {
		TextView view = new TextView(activity);
		view.setText(value);
		view.setTextSize(size);
		view.setTextColor(color);
		if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		return view;
	}

	/**
	 * The radius goes straight to setCornerRadius, which takes pixels; callers pass plain numbers
	 * here rather than dp values.
	 */
	private static GradientDrawable rounded(int color, int radius) {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setColor(color);
		drawable.setCornerRadius(radius);
		return drawable;
	}

	/**
	 * Rounds to the nearest pixel; for example, 22dp at density 2.75 gives 60.5, which rounds to
	 * 61.
	 */
	private static int dp(Activity activity, int value) {
		return Math.round(value * activity.getResources().getDisplayMetrics().density);
	}

	/**
	 * Shared palette: BRAND for primary actions and the active mode, INK for headings, MUTED for
	 * secondary text and the inactive mode.
	 */
	private static final int BRAND = Color.rgb(31, 122, 90);
	private static final int INK = Color.rgb(23, 53, 43);
	private static final int MUTED = Color.rgb(112, 132, 122);
}
