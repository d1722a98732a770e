package top.garrolix.campuswall;

public class FeedbackActivity extends BaseActivity {
}
