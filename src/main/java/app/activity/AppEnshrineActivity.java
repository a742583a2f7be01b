package app.activity;

import com.cyriro.hghkf.Activity.EnshrineActivity;

/**
 * 收藏页面
 */
public class AppEnshrineActivity extends EnshrineActivity {

}
