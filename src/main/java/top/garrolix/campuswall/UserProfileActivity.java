package top.garrolix.campuswall;

public class UserProfileActivity extends BaseActivity {
}
