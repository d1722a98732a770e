package top.garrolix.campuswall;

public class SceneryDetailActivity extends BaseActivity {
}
