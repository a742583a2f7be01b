package app.activity;

import com.cyriro.hghkf.Activity.SearchActivity;

/**
 * 搜索界面
 */
public class AppSearchActivity extends SearchActivity {

}
