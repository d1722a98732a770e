package top.garrolix.campuswall;

public class NewsDetailActivity extends BaseActivity {
}
