/*
 * Shows one subscription's sections as a grid of cards, each with a switch, and lets the user
 * edit, copy or share that subscription. onCreate reads the intent extras and sets up the views,
 * then calls onConfigurationChanged, which sizes the grid and posts reload. reload calls
 * loadSubscribeData, which fills subscribeData either from the "customData" preference or from the
 * cached content of the subscription's URLs, and then buildIndexGrid turns matching keys into
 * cards. Toggling a switch rewrites the "unit" list in infoObject and saves it back under
 * dataIndex. Clicking a card opens the editor for that section.
 */
package com.cyriro.hghkf.Activity;

import app.startup.AppInitializer;

import DorveLix.ThemeColors;
import DorveLix.ServerConfig;

import app.ads.DensityUtil;
import app.ads.ScreenUtils;
import app.ads.StatusBarHelper;

import app.dns.WebCodeGetter;

import app.prefs.XmlPreferences;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.wbtrans.usapp.omni.R;

import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.activity.AppCustomJsonActivity;
import app.activity.AppSubscribeEditorActivity;
import app.activity.AppSimpleWebViewActivity;

/**
 * The activity itself listens for clicks on the report link and on every card, and for long
 * presses on every card.
 */
public class SubscribeIndexActivity extends BaseActivity implements View.OnClickListener, View.OnLongClickListener {
    /**
     * True when the intent carries no "subscribeLinkObject" extra; the data then comes from the
     * "customData" preference instead of a cached download.
     */
    public boolean isCustom;// 是否自定义源
    /**
     * Parsed from the "info" extra, its "unit" array lists the section keys whose switches are on;
     * it stays null if that extra is not valid JSON.
     */
    public JSONObject infoObject;
    public JSONObject subscribeData;
    /**
     * subscribeLink is a JSON text holding "default" and "spare" URLs; dataIndex is the preference
     * key under which infoObject is saved, nested under subscribeName.
     */
    public String subscribeName, subscribeLink, infoText, dataIndex, displayName;
    public int themeIndex;
    public LayoutInflater inflater;
    public GridLayout grid;
    public SharedPreferences themePrefs, prefs;
    // key, title, description, icon
    public Object[][] items = new Object[][]{
            new Object[]{"searchConfig", "搜索配置", "搜索匹配模式的视频源", R.drawable.ic_subscribe_search_config},
            new Object[]{"analysisApi", "解析接口", "解析嗅探模式的视频源", R.drawable.ic_subscribe_api},
            new Object[]{"searchManager", "匹配管理", "搜索匹配模式的拓展", R.drawable.ic_subscribe_search_manager},
            new Object[]{"videoManager", "视频管理", "视频跳转和去广告片段", R.drawable.ic_subscribe_skip},
            new Object[]{"televisionList", "电视直播", "直播页面全部数据", R.drawable.ic_subscribe_tv},
            new Object[]{"fastVideoList", "速看轮播", "速看页面部分数据", R.drawable.ic_subscribe_sv},
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // SDK setup runs before super.onCreate so it is in place before the base activity starts.
        AppInitializer.initSdks(this.getApplication());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscribe_index);

        Intent intent = this.getIntent();
        subscribeName = intent.getStringExtra("name");
        if (intent.hasExtra("subscribeLinkObject")) {
            isCustom = false;
            subscribeLink = intent.getStringExtra("subscribeLinkObject");
        } else {
            isCustom = true;
        }
        infoText = intent.getStringExtra("info");
        dataIndex = intent.getStringExtra("dataIndex");
        displayName = isCustom ? "自定义数据" : subscribeName;

        try {
            infoObject = new JSONObject(infoText);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        themePrefs = XmlPreferences.open(this, "themes");
        themeIndex = themePrefs.getInt("theme", 0);
        prefs = XmlPreferences.open(this, "subscribe");
        inflater = getLayoutInflater();


        LinearLayout actionbar_container = findViewById(R.id.subscribe_index_actionbar_container);
        // Top padding equal to the status bar height keeps the action bar content below the status
        // bar.
        actionbar_container.setPadding(0, (int) StatusBarHelper.getStatusBarHeight(this), 0, 0);
        TextView actionbar_title = actionbar_container.findViewById(R.id.action_bar_title);
        actionbar_title.setText(displayName);

        TextView report = findViewById(R.id.activity_subscribe_index_report);
        if (isCustom) {
            // The report link only applies to downloaded subscriptions, so custom data hides it.
            report.setVisibility(View.GONE);
        } else {
            report.setOnClickListener(this);
        }

        grid = findViewById(R.id.activity_subscribe_index_grid);
        // Calling the configuration handler directly builds the first grid with the same sizing
        // code used after rotation.
        onConfigurationChanged(getResources().getConfiguration());
    }

    public final void reload() {
        loadSubscribeData();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Column count is screen width divided by 180dp, rounded down; for example 1080px at
        // density 3 gives 1080 / 540 = 2 columns.
        int all = ScreenUtils.getScreenWidth(this);
        int each = DensityUtil.dpToPx(this, 180.0F);
        // Clearing first stops a rebuild after rotation from adding a second set of cards.
        grid.removeAllViews();
        grid.setColumnCount(all / each);
        // Posting defers loading until the grid has been laid out, so grid.getWidth() in
        // buildIndexGrid is no longer zero.
        grid.post(this::reload);
        super.onConfigurationChanged(newConfig);
    }

    // 监听硬件按键事件
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_ESCAPE) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void loadSubscribeData() {
        try {
            if (isCustom) {
                // An absent preference yields "{}", which produces no cards, and the "author"
                // lookup in buildIndexGrid then throws and is caught there.
                subscribeData = new JSONObject(prefs.getString("customData", "{}"));
            } else {
                JSONObject obj = new JSONObject(subscribeLink);
                // The "spare" URL's cache is tried only when the "default" one is empty or
                // unparsable; if both fail, subscribeData stays null and buildIndexGrid shows the
                // toast.
                subscribeData = loadJsonObject(obj.optString("default"));
                if (subscribeData == null) {
                    subscribeData = loadJsonObject(obj.optString("spare"));
                }
            }
            buildIndexGrid();
        } catch (JSONException e) {
            // This toast is reached when "customData" or subscribeLink is not valid JSON.
            Toast.makeText(this, "本地数据不存在，请确保订阅开启，并重新启动获取！", Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    public JSONObject loadJsonObject(String url) {
        // Only cached content is read here, with no network request; an empty cache or invalid
        // JSON both return null.
        String content = WebCodeGetter.readCache(this, url);
        if (TextUtils.isEmpty(content)) {
            return null;
        } else {
            try {
                return new JSONObject(content);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    public void buildIndexGrid() {
        if (subscribeData == null) {
            Toast.makeText(this, "本地数据不存在，请确保订阅开启，并重新启动获取！", Toast.LENGTH_LONG).show();
            return;
        }
        try {
            Iterator<String> keys = subscribeData.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // A card is made only for keys that also appear in items, so unknown keys are
                // ignored and cards appear in the order subscribeData yields its keys.
                for (Object[] item : items) {
                    String index = (String) item[0];
                    if (key.equals(index)) {
                        View view = inflater.inflate(R.layout.item_subscribe_index, grid, false);
                        ViewGroup.LayoutParams p = view.getLayoutParams();
                        // Each card gets an equal share of the grid width; for example a 1080px
                        // grid with 2 columns gives 540px cards.
                        p.width = grid.getWidth() / grid.getColumnCount();
                        view.setLayoutParams(p);

                        TextView name = view.findViewById(R.id.item_subscribe_index_name);
                        name.setText((String) item[1]);
                        TextView info = view.findViewById(R.id.item_subscribe_index_info);
                        info.setText((String) item[2]);
                        ImageView image = view.findViewById(R.id.item_subscribe_index_logo);
                        image.setImageResource((Integer) item[3]);
                        SwitchCompat switchCompat = view.findViewById(R.id.item_subscribe_index_switch);
                        // The checked state is set before the listener is attached, so building
                        // the grid does not write to preferences.
                        switchCompat.setChecked(hasUnit(index));
                        // The tag carries the section key that onSwitchChanged, onClick and
                        // onLongClick read back from the card.
                        switchCompat.setTag(index);
                        switchCompat.setOnCheckedChangeListener((switchButton, isChecked) -> onSwitchChanged(switchCompat, switchButton, isChecked));
                        // The thumb uses theme colour slot 2, while the track uses a fixed
                        // translucent black.
                        switchCompat.setThumbTintList(ColorStateList.valueOf((Integer) ThemeColors.getTheme(themeIndex)[2]));
                        switchCompat.setTrackTintList(ColorStateList.valueOf(Color.parseColor("#33000000")));

                        view.setOnClickListener(this);
                        view.setOnLongClickListener(this);
                        grid.addView(view);
                    }
                }
            }

            TextView textView = findViewById(R.id.activity_subscribe_index_detail);
            // targetVersion falls back to 1, but author, contact and message use getString, so a
            // missing one throws and leaves the later lines unwritten while the cards stay in
            // place.
            textView.setText(this.colorLabel("支持版本：" + subscribeData.optInt("targetVersion", 1) + "\n"));
            textView.append(this.colorLabel("订阅作者：" + subscribeData.getString("author") + "\n"));
            textView.append(this.colorLabel("联系方式：" + subscribeData.getString("contact") + "\n"));
            textView.append(this.colorLabel("说明简介：" + subscribeData.getString("message")));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public SpannableString colorLabel(String string) {
        SpannableString spannableString = new SpannableString(string);
        // Only the text up to and including the full-width colon is coloured, with theme slot 1;
        // for "订阅作者：X" the span covers the first five characters, and every caller passes a label
        // containing that colon.
        spannableString.setSpan(new ForegroundColorSpan((Integer) ThemeColors.getTheme(themeIndex)[1]), 0, string.indexOf("：") + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    public final void onSwitchChanged(SwitchCompat switchCompat, CompoundButton switchButton, boolean isChecked) {
        // The key comes from the tag set in buildIndexGrid rather than from the view passed in.
        this.setUnitEnabled((String) switchCompat.getTag(), isChecked);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.activity_subscribe_index_report: {
                Intent intent = new Intent(this, AppSimpleWebViewActivity.class);
                intent.putExtra("title", "订阅举报");
                intent.putExtra("url", ServerConfig.getSurveyUrl());
                startActivity(intent);
                break;
            }
            case R.id.action_bar_shared: {
                // Missing "editable" counts as true; only an explicit false blocks copying and
                // sharing.
                if (!subscribeData.optBoolean("editable", true)) {
                    Toast.makeText(this, "订阅作者开启了禁止编辑！", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Round-tripping through a LinkedHashMap pretty-prints the JSON in the parsed key
                // order and keeps null-valued entries.
                String string = JSON.toJSONString(JSON.parseObject(subscribeData.toString(), new TypeReference<LinkedHashMap<String, Object>>() {
                }), SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue, SerializerFeature.WriteDateUseDateFormat);
                // The text is copied before the share sheet opens, so it stays on the clipboard
                // even if no app can receive the share.
                ClipboardManager manager = (ClipboardManager) this.getSystemService(Context.CLIPBOARD_SERVICE);
                manager.setPrimaryClip(ClipData.newPlainText("订阅内容分享", string));
                Toast.makeText(this, "已复制！", Toast.LENGTH_SHORT).show();
                try {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, string);
                    startActivity(Intent.createChooser(intent, "订阅内容分享"));
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                break;
            }
            case R.id.subscribe_index_view:
                // The click arrives on the card root, so the switch is looked up inside it to get
                // the section key.
                SwitchCompat switchCompat = view.findViewById(R.id.item_subscribe_index_switch);
                String index = (String) switchCompat.getTag();
                try {
                    this.openItem(index);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    public boolean hasUnit(String name) {
        try {
            // A missing "unit" array throws, is caught, and yields false, so the switch starts
            // off.
            JSONArray unitArray = this.infoObject.getJSONArray("unit");
            for (int i = 0; i < unitArray.length(); i++) {
                if (name.equals(unitArray.getString(i))) {
                    return true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    public void setUnitEnabled(String name, boolean isEnabled) {
        try {
            // Every copy of the name is taken out of the array, and when enabled the name is put
            // back once at the end, so it is never listed twice.
            JSONArray unitArray = this.infoObject.getJSONArray("unit");
            for (int i = 0; i < unitArray.length(); i++) {
                if (name.equals(unitArray.getString(i))) {
                    unitArray.remove(i);
                }
            }
            if (isEnabled) {
                unitArray.put(name);
            }
            this.infoObject.putOpt("unit", unitArray);
            // The stored JSON under dataIndex falls back to infoText when nothing is stored yet;
            // the updated infoObject replaces the entry for subscribeName and the whole object is
            // saved asynchronously with apply.
            JSONObject object = new JSONObject(prefs.getString(dataIndex, infoText));
            object.putOpt(subscribeName, infoObject);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(dataIndex, object.toString());
            editor.apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void openItem(String index) throws JSONException {
        // Opening a section for editing is blocked by the same "editable" flag that guards
        // sharing.
        if (!subscribeData.optBoolean("editable", true)) {
            Toast.makeText(this, "订阅作者开启了禁止编辑！", Toast.LENGTH_SHORT).show();
            return;
        }
        if (subscribeData.has(index)) {
            if (isCustom) {
                // Custom data is read again from preferences, so the editor receives the latest
                // saved text rather than the copy loaded when the grid was built.
                String code = prefs.getString("customData", null);
                subscribeData = new JSONObject(code);
            }
            // The section is passed to the editor as its JSON text under "code", with isCustom
            // telling the editor where the data came from.
            String code = subscribeData.getString(index);
            Intent intent = new Intent(this, AppSubscribeEditorActivity.class);
            intent.putExtra("name", displayName);
            intent.putExtra("index", index);
            intent.putExtra("code", code);
            intent.putExtra("isCustom", isCustom);
            startActivity(intent);
        } else {
            Toast.makeText(this, "订阅连接不包含此项！", Toast.LENGTH_SHORT).show();
        }
    }

    public void openCustomJson(String index) {
        // Only the section key is passed to the custom JSON screen.
        Intent intent = new Intent(this, AppCustomJsonActivity.class);
        intent.putExtra("index", index);
        startActivity(intent);
    }

    @Override
    public boolean onLongClick(View view) {
        switch (view.getId()) {
            case R.id.subscribe_index_view:
                // For downloaded subscriptions the long press is not consumed; custom sources open
                // the raw JSON screen for that card's key instead.
                if (!isCustom) {
                    return false;
                } else {
                    SwitchCompat switchCompat = view.findViewById(R.id.item_subscribe_index_switch);
                    String index = (String) switchCompat.getTag();
                    this.openCustomJson(index);
                    return true;
                }
        }
        return false;
    }
}
