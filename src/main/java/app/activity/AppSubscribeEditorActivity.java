package app.activity;

import com.cyriro.hghkf.Activity.SubscribeEditorActivity;

/**
 * 订阅源编辑页面
 */
public class AppSubscribeEditorActivity extends SubscribeEditorActivity {

}
