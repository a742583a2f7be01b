package app.activity;

import com.cyriro.hghkf.Activity.SuggestActivity;

/**
 * 推荐搜索界面
 */
public class AppSuggestActivity extends SuggestActivity {

}
