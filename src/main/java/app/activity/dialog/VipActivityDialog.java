/*
 * Shows a promotion dialog where the user enters a code to earn VIP days. The constructor
 * registers with EventBus, inflates the layout, wires the link and confirm handlers, and loads the
 * "activity" config to fill in the key, day count, random flag, link and notice, then shows the
 * dialog. A code equal to the configured key is rewarded locally, and any other code goes to the
 * server through WebCodeGetter, whose results arrive as EventBus events. Both reward paths add to
 * "activityVip" in the "setting" preferences, and dismissing the dialog unregisters from EventBus.
 */
package app.activity.dialog;

import app.activity.AppSimpleWebViewActivity;
import DorveLix.ServerConfig;
import DorveLix.ThemeColors;
import app.config.ObjectCallback;
import app.dns.ErrorInfo;
import app.dns.ResultInfo;
import app.dns.WebCodeGetter;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import app.prefs.XmlPreferences;
import app.remote.ConfigManager;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.wbtrans.usapp.omni.R;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class VipActivityDialog {
    public boolean openInApp;
    public boolean randomReward;
    public String url;
    public int days;
    public String key;
    public final Context context;
    public final AlertDialogWrapper dialog;

    public VipActivityDialog(Context context, int n) {
        this.context = context;
        // The only unregister call is in onDialogDismissed, so the dialog must be dismissed to
        // remove this object from the bus.
        EventBus.getDefault().register(this);
        // Receives this instance, and the event handlers below accept only results whose tag is
        // this instance.
        WebCodeGetter webCodeGetter = new WebCodeGetter(this);

        View view = LayoutInflater.from(context).inflate(R.layout.dialog_activity, null);
        // Built from an empty builder, with content supplied by setView and the buttons being the
        // layout's own views rather than dialog buttons.
        dialog = new AlertDialogWrapper.AlertDialogBuilderWrapper(context).create();
        dialog.setOnDismissListener(di -> this.onDialogDismissed(di));
        dialog.setView(view);

        TextView notice = view.findViewById(R.id.dialog_activity_notice);
        EditText text = view.findViewById(R.id.dialog_activity_key);
        TextView view2 = view.findViewById(R.id.enter_view);
        // getTheme(n) returns an array whose index 1 holds an Integer color for the link text and
        // whose index 2 holds one for the confirm button.
        view2.setTextColor(((Integer) ThemeColors.getTheme(n)[1]).intValue());
        view2.setOnClickListener(v -> this.onEnterClicked(context, v));

        Button button = view.findViewById(R.id.dialog_activity_sure);
        button.setTextColor(((Integer) ThemeColors.getTheme(n)[2]).intValue());
        button.setOnClickListener(v -> onSureClicked(text, context, webCodeGetter, v));

        // Until this callback runs, key and url stay null and days stays 0, so tapping the link
        // does nothing and any non-empty code goes to the server, because no text equals a null
        // key.
        ConfigManager.getInstance(context).loadConfig("activity", new ObjectCallback() {
            public void applyData(JSONObject json) {
                setKey(VipActivityDialog.this, json.optString("key"));
                setDays(VipActivityDialog.this, json.optInt("days", 0));
                // When a field is absent, the defaults are 0 days, random reward on and in-app
                // opening on.
                setRandomReward(VipActivityDialog.this, json.optBoolean("random", true));
                setUrl(VipActivityDialog.this, json.optString("url"));
                setOpenInApp(VipActivityDialog.this, json.optBoolean("openInApp", true));

                // The notice may contain HTML markup, which Html.fromHtml renders, and without a
                // notice field the default text is shown instead.
                String msg = json.optString("notice", "活动未开放！");
                notice.setText(Html.fromHtml(msg));
            }

            @Override
            public void onFailure(String message) {
                notice.setText("活动内容获取失败！\n" + message);
            }

            @Override
            public void onSuccess(Object o) {
                applyData((JSONObject) o);
            }
        });
        dialog.show();
    }

    public static void setKey(VipActivityDialog activityDialog, String key) {
        activityDialog.key = key;
    }

    public static void setOpenInApp(VipActivityDialog activityDialog, boolean openInApp) {
        activityDialog.openInApp = openInApp;
    }

    public static void setRandomReward(VipActivityDialog activityDialog, boolean randomReward) {
        activityDialog.randomReward = randomReward;
    }

    public static void setUrl(VipActivityDialog activityDialog, String url) {
        activityDialog.url = url;
    }

    public static void setDays(VipActivityDialog activityDialog, int days) {
        activityDialog.days = days;
    }

    /**
     * The isRegistered check avoids a second unregister, and the catch keeps any failure from
     * escaping the dismiss listener.
     */
    public final void onDialogDismissed(DialogInterface dialogInterface) {
        try {
            if (EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().unregister(this);
            }
        } catch (Throwable th) {
        }
    }

    /**
     * When openInApp is false it first tries an external ACTION_VIEW and returns on success. If no
     * activity handles the intent, it falls through to the in-app web view, which is also the
     * direct path when openInApp is true.
     */
    public final void onEnterClicked(Context context, View view) {
        if (this.url == null) {
            return;
        }
        if (!this.openInApp) {
            try {
                Intent browser = new Intent();
                browser.setAction("android.intent.action.VIEW");
                browser.setData(Uri.parse(this.url));
                context.startActivity(browser);
                return;
            } catch (ActivityNotFoundException e) {
            }
        }

        Intent intent = new Intent(context, AppSimpleWebViewActivity.class);
        intent.putExtra("url", this.url);
        context.startActivity(intent);
    }

    /**
     * There are three outcomes: empty input shows a prompt, input equal to the configured key
     * grants days locally, and any other text is appended to the carmi base URL and fetched.
     */
    public final void onSureClicked(EditText text, Context context, WebCodeGetter webCodeGetter, View it) {
        String str = text.getText().toString();
        if (TextUtils.isEmpty(str)) {
            Toast.makeText(context, "请输入活动口令！", 0).show();
        } else if (TextUtils.equals(str, this.key)) {
            SharedPreferences preferences = XmlPreferences.open(context, "setting");
            String participate = preferences.getString("participate", "");
            // Only the last claimed key is stored, so the once-only check applies per key, and a
            // new key in the config can be claimed again.
            if (TextUtils.equals(str, participate)) {
                Toast.makeText(context, "您已参与过此活动！", 0).show();
                return;
            }
            int days = this.days;
            // Picks from 1 to days: with days 5, random() * 5 lies in [0,5), truncates to 0..4,
            // and adding 1 gives 1..5. With days 0 it always gives 1, while non-random mode gives
            // 0.
            if (randomReward) {
                days = (int) (java.lang.Math.random() * (double) days) + 1;
            }
            int tmp = days;

            SharedPreferences.Editor editor = XmlPreferences.open(context, "setting").edit();
            // Adds to the stored total, so rewards accumulate across activities, and apply()
            // writes in the background.
            int vipDays = preferences.getInt("activityVip", 0);
            editor.putInt("activityVip", vipDays + tmp);
            editor.putString("participate", this.key);
            editor.apply();

            Toast.makeText(context, "恭喜您获得 " + tmp + " 天VIP！", 1).show();
            dialog.dismiss();
        } else {
            webCodeGetter.getWebCodeFromUrl(ServerConfig.getCarmiBaseUrl() + str);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetWebCodeFailure(ErrorInfo carmiRes) {
        // EventBus delivers each ErrorInfo to every registered dialog, so this tag check drops
        // results meant for other instances.
        if (carmiRes.getTag() != this) {
            return;
        }

        Toast.makeText(context, "失败，请检查网络环境！", 1).show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetWebCodeSuccess(ResultInfo carmiRes) {
        if (carmiRes.getTag() != this) {
            return;
        }

        // Expects a JSON object whose reward field parses as an integer. Invalid JSON or a
        // non-numeric reward reaches the catch, which shows the exception message.
        try {
            JSONObject json = new JSONObject(carmiRes.getSource());
            if (json.has("reward")) {
                int reward = Integer.parseInt(json.getString("reward"));

                SharedPreferences preferences = XmlPreferences.open(context, "setting");
                SharedPreferences.Editor editor = XmlPreferences.open(context, "setting").edit();
                int vipDays = preferences.getInt("activityVip", 0);
                editor.putInt("activityVip", vipDays + reward);
                editor.putString("participate", this.key);
                editor.apply();

                Toast.makeText(context, "恭喜您获得 " + reward + " 天VIP！", 1).show();
                dialog.dismiss();
            } else {
                Toast.makeText(context, json.optString("message", "活动获取失败！"), 1).show();
            }
        } catch (Exception e) {
            Toast.makeText(context, "口令出错：" + e.getMessage(), 1).show();
        }
    }
}
