/*
 * Base activity that, on creation, runs SDK initialization for every subclass except three, sets
 * up the status bar and applies light or dark system bars by night mode. The same bar update runs
 * again on each configuration change. finish is skipped whenever APPApplication reports that
 * finishing is blocked.
 */
package com.cyriro.hghkf.Activity;

import app.startup.AppInitializer;

import app.ads.StatusBarHelper;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.cyriro.hghkf.APPApplication;
import com.wbtrans.usapp.omni.R;

public class BaseActivity extends AppCompatActivity  {
//改变状态栏颜色，日夜间模式
    public void changeSystemBarStatus() {
        final Configuration configuration = this.getResources().getConfiguration();
        final boolean isNightMode = (configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        // Night mode gets a dark status bar and day mode a light one; both set the navigation bar
        // from the same color resource.
        if (isNightMode) {
            StatusBarHelper.setDarkStatusBar(this);
            Window window = getWindow();
            window.setNavigationBarColor(getResources().getColor(R.color.backgroundActivityColor));
        } else {
            StatusBarHelper.setLightStatusBar(this);
            Window window = getWindow();
            window.setNavigationBarColor(getResources().getColor(R.color.backgroundActivityColor));
        }

    }

    @Override
    public void finish() {
        // While finishing is blocked, calls to finish, including those from subclasses, have no
        // effect.
        if (APPApplication.isFinishBlocked()) {
            return;
        }
        super.finish();
    }


    @Override
    public void onConfigurationChanged(@NonNull final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        changeSystemBarStatus();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FirstActivity, AboutActivity and SimpleWebViewActivity skip SDK initialization here. For
        // the others, any Throwable is caught so that a failed initialization does not stop the
        // activity from being created.
        if(this instanceof FirstActivity){

        }else if(this instanceof AboutActivity){

        }else if(this instanceof SimpleWebViewActivity){

        }else {
            try {
                AppInitializer.initSdks(getApplication());
            }catch (Throwable e){
                e.printStackTrace();
            }
        }




        StatusBarHelper.initStatusBar(this);
        changeSystemBarStatus();

    }
}
