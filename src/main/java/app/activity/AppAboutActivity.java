package app.activity;

import com.cyriro.hghkf.Activity.AboutActivity;

/**
 * 关于页面
 */
public class AppAboutActivity extends AboutActivity {

}
