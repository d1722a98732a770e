package top.garrolix.campuswall;

public class AdminActivity extends BaseActivity {
}
