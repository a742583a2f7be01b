package app.activity;

import com.cyriro.hghkf.Activity.DownloadActivity;

/**
 * 下载页面
 */
public class AppDownloadActivity extends DownloadActivity {

}
