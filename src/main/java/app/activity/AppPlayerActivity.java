package app.activity;

import com.cyriro.hghkf.Activity.PlayerActivity;

/**
 * 播放器页面
 */
public class AppPlayerActivity extends PlayerActivity {

}
