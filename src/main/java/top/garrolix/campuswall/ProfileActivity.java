package top.garrolix.campuswall;

public class ProfileActivity extends BaseActivity {
}
