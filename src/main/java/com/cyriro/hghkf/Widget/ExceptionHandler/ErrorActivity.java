/*
 * Crash screen that shows the error log CrashHelper extracts from the launching intent, with
 * restart, feedback, data clearing, reinstall advice, closing and log sharing. onCreate builds the
 * layout and wires each button to one of the public handlers. The handlers read the log from
 * getIntent() each time rather than caching it.
 */
package com.cyriro.hghkf.Widget.ExceptionHandler;

import DorveLix.ServerConfig;

import app.fragment.UserFragment;

import app.ads.StatusBarHelper;

import app.activity.dialog.AlertDialogWrapper;

import crash.CrashHelper;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyriro.hghkf.Activity.BaseActivity;
import com.wbtrans.usapp.omni.R;

public class ErrorActivity extends BaseActivity {

    /**
     * Puts the full log on the clipboard under the label "Error information" and shows a toast;
     * reportError and shareLog both call this first.
     */
    public final void copyLog() {
        String errorLog = CrashHelper.getErrorLog(this, getIntent());
        ((ClipboardManager) getSystemService("clipboard")).setPrimaryClip(ClipData.newPlainText("Error information", errorLog));
        Toast.makeText(this, "已复制日志！", Toast.LENGTH_LONG).show();
    }

    public final void restartApp(View view) {
        // Restarts into the activity class carried by the intent when there is one, otherwise
        // restarts the whole application.
        Class cls = CrashHelper.getRestartActivity(getIntent());
        if (cls != null) {
            CrashHelper.restartToActivity(this, new Intent(this, (Class<?>) cls));
        } else {
            CrashHelper.restartApplication(this);
        }
    }

    public final void reportError(View view) {
        copyLog();
        // The log is already copied before the browser opens, so if no app can handle the feedback
        // URL the exception is dropped and the log is still on the clipboard.
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse(ServerConfig.getFeedbackUrl()));
            startActivity(intent);
        } catch (ActivityNotFoundException ignored) {

        }
    }

    public final void clearAppData(View view) {
        UserFragment.showClearAllDataDialog(this);
    }

    /**
     * Only informs: the message recommends a manual uninstall and reinstall, and no action is
     * taken here.
     */
    public final void showUninstallDialog(View view) {
        AlertDialogWrapper create = new AlertDialogWrapper.AlertDialogBuilderWrapper(this).create();
        create.setTitle("提醒");
        create.setMessage("需要您手动卸载重装哦\n卸载重装能解决大部分bug\n无效的话可考虑清除外置数据");
        create.show();
    }

    public final void closeActivity(View view) {
        finish();
    }

    public final void shareLog(View view) {
        copyLog();
        String log = CrashHelper.getErrorLog(this, getIntent());
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, log);
        // createChooser makes the system ask each time which app receives the plain-text log.
        startActivity(Intent.createChooser(intent, "发送错误日志"));
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The no-title feature must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_error);
        // actionbar 顶部留出状态栏高度的内边距
        ((LinearLayout) findViewById(R.id.error_actionbar_container)).setPadding(0, (int) StatusBarHelper.getStatusBarHeight(this), 0, 0);
        ((TextView) findViewById(com.kwad.sdk.R.id.action_bar_title)).setText("运行出错");
        ((TextView) findViewById(R.id.activity_error_info)).setText(CrashHelper.getErrorLog(this, getIntent()));
        findViewById(R.id.error_activity_restart).setOnClickListener(view -> this.restartApp(view));
        findViewById(R.id.error_activity_report).setOnClickListener(view -> this.reportError(view));
        findViewById(R.id.error_activity_clear_sddata).setOnClickListener(view -> this.clearAppData(view));
        findViewById(R.id.error_activity_uninstall).setOnClickListener(view -> this.showUninstallDialog(view));
        // The back button only finishes this screen; it restarts nothing.
        findViewById(R.id.back).setOnClickListener(view -> this.closeActivity(view));
        findViewById(R.id.action_bar_shared).setOnClickListener(view -> this.shareLog(view));
    }
}
