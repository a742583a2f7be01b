package app.activity;

import com.cyriro.hghkf.Activity.ThemeActivity;

/**
 * 皮肤选择页面
 */
public class AppThemeActivity extends ThemeActivity {

}
