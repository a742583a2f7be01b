/*
 * Shows an agreement screen whose HTML text comes from an asset file, recolored to the current
 * theme, and records the user's answer in the "setting" preferences as showAbout. onCreate reads
 * the flag and theme, then passes loadAboutText's result to Html.fromHtml for display. Agreeing
 * stores false and closes the screen. Disagreeing stores true, opens the home screen and ends the
 * process. The theme is read only when showAbout is already false, so themeId otherwise stays 0
 * for every color lookup here.
 */
package com.cyriro.hghkf.Activity;

import DorveLix.ThemeColors;

import app.prefs.XmlPreferences;

import app.ads.StatusBarHelper;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Process;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyriro.hghkf.APPApplication;
import com.wbtrans.usapp.omni.R;

import java.io.IOException;
import java.io.InputStream;

public class AboutActivity extends BaseActivity implements View.OnClickListener {
    public SharedPreferences prefs;
    public int themeId;

    /**
     * Resolves the default home activity and pins the intent to it when one is found; otherwise
     * the bare HOME intent is sent. The process is then killed, so nothing after this call runs.
     */
    public static void restartToLauncher(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        final ResolveInfo res = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (res != null && res.activityInfo != null) {
            intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
        }
        context.startActivity(intent);
        Process.killProcess(Process.myPid());
        System.exit(0);
    }

    public String loadAboutText() {
        final Configuration configuration = this.getResources().getConfiguration();
        boolean isNightMode = (configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        String path = "other/about.txt";
        // APPApplication.useAlternateAbout swaps which asset file is shown.
        if (APPApplication.useAlternateAbout) {
            path = "other/yunlanAbout.txt";
        }
        InputStream inputStream = null;
        try {
            inputStream = getAssets().open(path);
            byte[] data = new byte[inputStream.available()];
            inputStream.read(data);
            String result = new String(data);
            // Every "#00a8f3" in the text becomes the decimal string of the theme's entry [1], so
            // the inserted value can be negative, such as "-123". The intValue unboxing assumes
            // that entry is an Integer.
            result = result.replaceAll("#00a8f3", String.valueOf(((Integer) ThemeColors.getTheme(themeId)[1]).intValue()));
            if (isNightMode) {
                // In night mode the black font wrapper is stripped from h4 headings so they take
                // the default text color.
                result = result.replaceAll("<h4><font color=#000>", "<h4>").replaceAll("</font></h4>", "</h4>");
            }
            return result;
        } catch (IOException e) {
            e.printStackTrace();
            // On a read failure the stack trace is printed and null is returned.
            return null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
        }
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_about_agree:
                // Clearing showAbout records that the agreement was accepted. apply writes in the
                // background.
                @SuppressLint("CommitPrefEdits") SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean("showAbout", false);
                edit.apply();
                finish();
                break;
            case R.id.activity_about_disagree:
                @SuppressLint("CommitPrefEdits") SharedPreferences.Editor edit1 = prefs.edit();
                // Keeping showAbout true means the agreement counts as not accepted.
                edit1.putBoolean("showAbout", true);
                edit1.apply();
                restartToLauncher(this);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        prefs = getSharedPreferences("setting", MODE_PRIVATE);
        // themeId is loaded from the "themes" store only after a prior acceptance; on first show
        // it stays 0.
        if (!prefs.getBoolean("showAbout", true)) {
            SharedPreferences theme = XmlPreferences.open(this, "themes");
            themeId = theme.getInt("theme", 0);
        }
        LinearLayout actionBar = findViewById(R.id.fragment_suggest_actionbar_container);
        actionBar.setPadding(0, (int) StatusBarHelper.getStatusBarHeight(this), 0, 0);
        TextView titleView = actionBar.findViewById(R.id.normal_actionbar_name);
        TextView textView = findViewById(R.id.about_textview);
        textView.setText(Html.fromHtml(loadAboutText()));
        titleView.setText("软件许可及服务协议");
        Button agree = findViewById(R.id.activity_about_agree);
        // Tints the agree button with the same theme entry [1] that loadAboutText puts into the
        // text.
        agree.setBackgroundTintList(ColorStateList.valueOf((int) ThemeColors.getTheme(themeId)[1]));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // ESCAPE closes the screen, but BaseActivity.finish may ignore the request while finishing
        // is blocked.
        if (keyCode == KeyEvent.KEYCODE_ESCAPE) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
