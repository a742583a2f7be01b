/*
 * Shows a screen for choosing the app's color theme, two fill options and the day/night mode, all
 * kept in the "themes" preferences. onCreate sets the layout and calls init, which opens the
 * preferences, loads them into fields through loadThemeSettings, builds the theme list and records
 * the starting values. onClick routes taps to toggleColorfulSetting, the reset and UI mode
 * dialogs, or a direct theme pick; each change is written to the preferences and needRestart is
 * refreshed through updateChangedFlag. If needRestart is set when the activity is destroyed, it
 * starts the home activity and ends the process.
 */
package com.cyriro.hghkf.Activity;

import app.startup.AppInitializer;

import app.prefs.XmlPreferences;

import app.ads.StatusBarHelper;

import app.activity.dialog.AlertDialogWrapper;

import DorveLix.ThemeColors;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;

import com.cyriro.hghkf.Widget.SwipeView.SwipeRefreshLayout;
import com.wbtrans.usapp.omni.R;

import app.activity.AppHomeActivity;

// 主题活动
public class ThemeActivity extends BaseActivity{
    //首选项缓存对象及其编辑器
    public SharedPreferences prefs;
    /**
     * Created once in init from prefs and shared by every write in this class.
     */
    public SharedPreferences.Editor editor;

    //主题
    public int theme;
    public int originalTheme; //初始的主题（用以判断是否要重新启动）
    public boolean colorful; //填充色
    public boolean colorfulUserIc; //“我的”是否使用彩色图标
    public boolean originalColorful; //初始的填充色
    public boolean originalColorfulUserIc; //初始的“我的”是否使用彩色图标


    //线性布局管理器
    public LinearLayout themeListLayout;

    //文本视图
    public TextView colorfulTextView;
    public TextView colorfulUserIcView;

    // 表示界面模式的字符串
    public String uiMode;

    //下拉刷新布局对象
    public SwipeRefreshLayout swipeLayout;

    //是否需要重新启动
    public boolean needRestart;

    // 获取 SharedPreferences.Editor 对象，用于写入SharedPreferences
    public static SharedPreferences.Editor getEditor(ThemeActivity that) {
        return that.editor;
    }

    //获取下拉刷新布局对象
    public static SwipeRefreshLayout getSwipeLayout(ThemeActivity that) {
        return that.swipeLayout;
    }

    //循环设置应用UI模式
    public final void cycleUiMode(TextView itemThemeUiMode, DialogInterface dialogInterface, int btn) {

        // Moves the label one step along light, follow system, dark, back to light; text matching
        // none of the three leaves mode empty, which is still saved and shown but sets no night
        // mode.
        String mode = "";
        switch(itemThemeUiMode.getText().toString()) {
            case "浅色模式":
                mode = "跟随系统";
                break;
            case "深色模式":
                mode = "浅色模式";
                break;
            case "跟随系统":
                mode = "深色模式";
                break;
            default:
                break;
        }
        // apply() writes asynchronously, unlike the commit() calls elsewhere in this class.
        editor.putString("uiMode", mode).apply();
        itemThemeUiMode.setText(mode);
        // Each mode maps to an AppCompatDelegate night mode: follow the system, force night, force
        // day.
        switch(mode) {
            case "跟随系统":
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                break;
            case "深色模式":
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                break;
            case "浅色模式":
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                break;
            default:
                break;
        }
    }

    //忽略dialog事件
    public static void ignoreDialogClick(DialogInterface dialogInterface, int btn) {

    }

    //切换选项
    public void toggleColorfulSetting(TextView v, String key) {
        //切换按键
        boolean isChecked = prefs.getBoolean(key, true);
        // A missing key reads as true, so the first toggle stores false; the write is committed
        // before the key is checked below.
        editor.putBoolean(key, !isChecked).commit();

        //确定提示框变量
        String onMsg = "", offMsg = "";
        // Only the two keys are accepted, and the matching field takes the new value so
        // updateChangedFlag compares the current state; any other key throws
        // IllegalStateException.
        switch (key) {
            case "colorful":
                colorful = !isChecked;
                onMsg = "使用纯色填充";
                offMsg = "使用彩色填充";
                break;
            case "colorfulUserIc":
                colorfulUserIc = !isChecked;
                onMsg = "“我的”使用纯色图标";
                offMsg = "“我的”使用彩色图标";
                break;
            default:
                throw new IllegalStateException("Unexpected value: " + key);
        }
        updateChangedFlag();

        //重新设置选项
        if (!isChecked) {
            v.setText(onMsg);
            Toast.makeText(ThemeActivity.this, offMsg, Toast.LENGTH_SHORT).show();
        } else {
            v.setText(offMsg);
            Toast.makeText(ThemeActivity.this, onMsg, Toast.LENGTH_SHORT).show();
        }
    }

    //还原主题：显示Dialog
    public void showResetThemeDialog() {
        AlertDialogWrapper dialog = new AlertDialogWrapper.AlertDialogBuilderWrapper(this).create();
        dialog.setMessage("主题将还原！");
        //设置按钮
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "继续", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int bt) {
                //清除首选项
                getEditor(ThemeActivity.this).clear();
                getEditor(ThemeActivity.this).commit();
                //重新加载首选项
                loadThemeSettings();
                // Compared against the starting values, so a reset that lands back on them clears
                // needRestart again.
                updateChangedFlag();
                //显示Toast提示框
                Toast.makeText(ThemeActivity.this, "主题已还原", Toast.LENGTH_SHORT).show();
            }
        });
        //设置按钮
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialogInterface, int i) {}
        });
        //显示提示框
        dialog.show();
        //设置按钮文本颜色
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor((int) ThemeColors.getTheme(theme)[1]);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor((int) ThemeColors.getTheme(theme)[2]);
    }

    //加载首选项
    public void loadThemeSettings() {
        // Defaults are theme 0 and both fill flags true when a key is absent.
        theme = prefs.getInt("theme", 0);
        colorful = prefs.getBoolean("colorful", true);
        colorfulUserIc = prefs.getBoolean("colorfulUserIc", true);
        // Rebuilding the list moves the check mark to the newly loaded theme.
        buildThemeList();
    }

    //加载主题列表
    public void buildThemeList() {
        //移除布局的所有子视图:
        themeListLayout.removeAllViews();

        //需要显示的颜色及其名称
        for (int i = 0; i < ThemeColors.themes.length; i++) {
            //加载主题条目布局
            View child = getLayoutInflater().inflate(R.layout.item_theme, null);

            //识别子视图
            TextView themeName = child.findViewById(R.id.item_theme_color_name);
            TextView themeIntro = child.findViewById(R.id.item_theme_color_info);
            ImageView themeGradient = child.findViewById(R.id.item_theme_show_color);
            LinearLayout onClickView = child.findViewById(R.id.item_theme_linearlayout_onclick);
            ImageView themeCheckIc = child.findViewById(R.id.item_theme_selected);

            //设置子视图的文本和颜色
            themeName.setText((String) ThemeColors.themes[i][0]);
            themeIntro.setText((String) ThemeColors.themes[i][3]);
            //多色渐变方式
            int[] colors = new int[] {(int)  ThemeColors.themes[i][1], (int) ThemeColors.themes[i][2]};
            GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,colors);
            // Half the view height gives rounded ends; a height of 40 gives radius 20, and integer
            // division drops the half for odd heights.
            gd.setCornerRadius(themeGradient.getLayoutParams().height / 2);
            themeGradient.setBackground(gd);
            // The index stored here is read back as the theme in onClick.
            onClickView.setTag(i);

            //设置选中图标
            themeCheckIc.setBackgroundTintList(ColorStateList.valueOf((int) ThemeColors.getTheme(theme)[1]));
            if (i == theme) themeCheckIc.setVisibility(View.VISIBLE);
            else themeCheckIc.setVisibility(View.GONE);

            //加入布局
            themeListLayout.addView(child);
        }
    }

    //更改首选项改变标志位
    public void updateChangedFlag() {
        //判断是否改变
        needRestart = theme != originalTheme || originalColorful != colorful || originalColorfulUserIc != colorfulUserIc;
    }

    //显示UI模式更改对话框
    public void showUiModeWarning(TextView itemThemeUiMode) {
        AlertDialogWrapper dialog = new AlertDialogWrapper.AlertDialogBuilderWrapper(this).create();
        dialog.setTitle("温馨提示");
        dialog.setMessage("非跟随系统，可能会导致重新启动时白屏，无法使用APP。这个bug发生在：手机深色模式进app浅色模式，或者手机浅色模式进app深色模式的情况下。此bug仅部分手机会出现，原因不详，无法修复。如果白屏，请将手机调成一样的颜色模式再进。");
        // Only the positive button cycles the mode; the negative one does nothing.
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "继续", (dialogInterface, btn) -> {cycleUiMode(itemThemeUiMode, dialogInterface, btn);});
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", (dialogInterface, btn) -> {ignoreDialogClick(dialogInterface, btn);});
        dialog.show();
        //设置按钮文本颜色
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor((int) ThemeColors.getTheme(theme)[1]);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor((int) ThemeColors.getTheme(theme)[2]);
    }

    public void init(){

        //沉浸式状态栏适配
        LinearLayout navigationLayout = findViewById(R.id.theme_actionbar_container);
        // Top padding equals the status bar height, so the action bar starts below it.
        navigationLayout.setPadding(0, (int) StatusBarHelper.getStatusBarHeight(this), 0, 0);

        //获得相关对象
        themeListLayout = findViewById(R.id.activity_theme_layout);
        TextView titleTextView = findViewById(R.id.actionbar_refresh_title);
        titleTextView.setText("主题风格");

        //获取首选项
        prefs = XmlPreferences.open(this, "themes");
        //获取首选项编辑器对象
        editor = prefs.edit();

        //加载首选项
        loadThemeSettings();

        //记录初始值
        originalTheme = theme;
        originalColorful = colorful;
        originalColorfulUserIc = colorfulUserIc;

        colorfulTextView = findViewById(R.id.item_colorful_textview);
        // These labels are set from the loaded flags only here; after that only
        // toggleColorfulSetting changes them.
        if (colorful) colorfulTextView.setText("使用纯色填充");
        else colorfulTextView.setText("使用彩色填充");
        colorfulUserIcView = findViewById(R.id.item_colorful_user_ic);
        if (colorfulUserIc) colorfulUserIcView.setText("“我的”使用纯色图标");
        else colorfulUserIcView.setText("“我的”使用彩色图标");

        //设置选项
        uiMode = prefs.getString("uiMode", "跟随系统");
        TextView itemThemeUiMode = findViewById(R.id.item_theme_ui_mode);
        itemThemeUiMode.setText(uiMode);

        swipeLayout = findViewById(R.id.activity_theme_swipe);
        //设置下拉滑动模式
        swipeLayout.setMode(SwipeRefreshLayout.Mode.PULL_FROM_START);
        //设置颜色
        swipeLayout.setColorSchemeColors((int) ThemeColors.getTheme(theme)[2], (int) ThemeColors.getTheme(theme)[1], (int) ThemeColors.getTheme(theme)[2], (int) ThemeColors.getTheme(theme)[1]);
        //实现滑动监听器
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                //重新加载首选项
                loadThemeSettings();
                //读取完毕，滑动停止
                swipeLayout.setRefreshing(false);
            }
        });
    }

    public void onClick(View v) {
        // 对不同的视图id进行分类处理
        switch (v.getId()) {
            case R.id.item_colorful_textview:
                toggleColorfulSetting((TextView) v, "colorful");
                break;
            case R.id.item_colorful_user_ic:
                toggleColorfulSetting((TextView) v, "colorfulUserIc");
                break;
            case R.id.actionbar_refresh:
                // The dialog is shown and loadThemeSettings runs at once, before any button is
                // pressed; the reset itself happens only on the continue button.
                showResetThemeDialog();
                loadThemeSettings(); //重置
                break;
            case R.id.item_theme_ui_mode:
                //显示UI模式修改警告框
                showUiModeWarning((TextView) v);
                break;
            case R.id.item_theme_linearlayout_onclick:
                // The tag is the row index set in buildThemeList; it is committed at once.
                theme = (int) v.getTag();
                editor.putInt("theme", theme).commit();
                updateChangedFlag();

                //设置选中图标
                for (int i = 0; i < themeListLayout.getChildCount(); i++) {
                    View child = themeListLayout.getChildAt(i);
                    if (i == theme) {
                        ImageView themeCheckIc = child.findViewById(R.id.item_theme_selected);
                        themeCheckIc.setVisibility(View.VISIBLE);
                        themeCheckIc.setBackgroundTintList(ColorStateList.valueOf((int) ThemeColors.getTheme(theme)[1]));
                    } else child.findViewById(R.id.item_theme_selected).setVisibility(View.INVISIBLE);
                }
                break;
            case R.id.back:
                finish();
                break;
        }
    }

    // 主题活动的创建阶段调用此方法
    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppInitializer.initSdks(getApplication());
        super.onCreate(savedInstanceState);
        // The layout must be set before init, which looks up its views.
        setContentView(R.layout.activity_theme);

        init();
    }

    //活动销毁时，如有改变则重新启动应用
    @Override
    public void onDestroy() {
        super.onDestroy();
        //如果有改变
        if (needRestart) {
            // 重新启动
            startActivity(new Intent(this, AppHomeActivity.class));
            System.exit(0);
        }
    }
}
