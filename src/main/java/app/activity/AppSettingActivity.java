package app.activity;

import com.cyriro.hghkf.Activity.SettingActivity;

/**
 * 设置页面
 */
public class AppSettingActivity extends SettingActivity {

}
