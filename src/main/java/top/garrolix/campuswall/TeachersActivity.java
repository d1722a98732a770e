package top.garrolix.campuswall;

public class TeachersActivity extends BaseActivity {
}
