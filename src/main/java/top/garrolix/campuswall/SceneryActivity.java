package top.garrolix.campuswall;

public class SceneryActivity extends BaseActivity {
}
