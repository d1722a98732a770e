package top.garrolix.campuswall;

public class ChatThreadActivity extends BaseActivity {
}
