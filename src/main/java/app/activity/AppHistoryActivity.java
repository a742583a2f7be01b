package app.activity;

import com.cyriro.hghkf.Activity.HistoryActivity;

/**
 * 历史记录页面
 */
public class AppHistoryActivity extends HistoryActivity {

}
