package app.activity;

import com.cyriro.hghkf.Activity.CustomJsonActivity;

/**
 * 自定义json的页面
 */
public class AppCustomJsonActivity extends CustomJsonActivity {

}
