package app.activity;

import com.cyriro.hghkf.Activity.HomeActivity;

/**
 * 主页
 */
public class AppHomeActivity extends HomeActivity {

}
