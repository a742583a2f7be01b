package app.activity;

import com.cyriro.hghkf.Activity.SubscribeActivity;

/**
 * 订阅源界面
 */
public class AppSubscribeActivity extends SubscribeActivity {

}
