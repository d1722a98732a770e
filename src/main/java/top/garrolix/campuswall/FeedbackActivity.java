package top.garrolix.campuswall;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The feedback form: the text and an optional contact go to the server, with the session when
 * there is one. Success closes the screen; a failure keeps what was typed.
 */
public class FeedbackActivity extends BaseActivity {
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private EditText contentInput;
    private EditText contactInput;
    private TextView submit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackground(ThemeManager.pageBackground(this));
        LinearLayout header = UiKit.backHeader(this, 14);
        header.addView(text("意见反馈", 20, ThemeManager.ink(this), true), new LinearLayout.LayoutParams(0, dp(48), 1));
        page.addView(header);

        ScrollView scroll = new ScrollView(this);
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(dp(16), dp(16), dp(16), dp(20));
        scroll.addView(form);
        page.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        form.addView(text("遇到问题或有好点子？写下来，管理员会在后台看到。", 12, ThemeManager.muted(this), false));
        contentInput = input("写下你的反馈…");
        contentInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        contentInput.setMinLines(6);
        contentInput.setGravity(Gravity.TOP | Gravity.START);
        form.addView(contentInput, fieldParams());
        contactInput = input("联系方式（选填，QQ / 微信 / 邮箱）");
        contactInput.setSingleLine(true);
        form.addView(contactInput, fieldParams());

        submit = text("提交反馈", 15, Color.WHITE, true);
        submit.setGravity(Gravity.CENTER);
        submit.setBackground(UiKit.rounded(this, ThemeManager.brand(this), 16));
        submit.setOnClickListener(view -> send());
        LinearLayout.LayoutParams submitParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48));
        submitParams.setMargins(0, dp(18), 0, 0);
        form.addView(submit, submitParams);
        setContentView(page);
        SystemBarInsets.apply(page);
    }

    @Override
    protected void onDestroy() {
        executor.shutdownNow();
        super.onDestroy();
    }

    private void send() {
        String content = contentInput.getText().toString().trim();
        if (content.isEmpty()) {
            Toast.makeText(this, "请先写下反馈内容", Toast.LENGTH_SHORT).show();
            return;
        }
        Map<String, String> fields = new HashMap<>();
        fields.put("content", content);
        fields.put("contact", contactInput.getText().toString().trim());
        // The button stays disabled while the request runs, so one tap sends one feedback.
        submit.setEnabled(false);
        submit.setText("正在提交…");
        executor.execute(() -> {
            try {
                ApiClient.postForm("/api/v1/feedback", fields, SessionStore.token(this));
                mainHandler.post(() -> {
                    Toast.makeText(this, "感谢反馈，我们会尽快处理", Toast.LENGTH_SHORT).show();
                    finish();
                });
            } catch (Exception error) {
                mainHandler.post(() -> {
                    submit.setEnabled(true);
                    submit.setText("提交反馈");
                    Toast.makeText(this, "提交失败：" + error.getMessage(), Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    private EditText input(String hint) {
        EditText input = new EditText(this);
        input.setHint(hint);
        input.setTextSize(14);
        input.setTextColor(ThemeManager.ink(this));
        input.setHintTextColor(ThemeManager.muted(this));
        input.setPadding(dp(14), dp(12), dp(14), dp(12));
        input.setBackground(UiKit.bordered(this, ThemeManager.surface(this), 14, ThemeManager.line(this)));
        return input;
    }

    private LinearLayout.LayoutParams fieldParams() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, dp(12), 0, 0);
        return params;
    }

    private TextView text(String value, int sp, int color, boolean bold) {
        return UiKit.text(this, value, sp, color, bold);
    }

    private int dp(int value) {
        return UiKit.dp(this, value);
    }
}
