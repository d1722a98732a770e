package top.garrolix.campuswall;

public class ChatActivity extends BaseActivity {
}
