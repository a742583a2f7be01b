/*
 * Lets the user edit the JSON stored under "customData" in the "subscribe" preferences, either the
 * whole text or, when the intent carries an "index" extra, only the member under that key. init
 * loads the stored text, or the bundled asset when none is stored, and puts the part to edit into
 * currentJson. It then pretty-prints that part through showJson. onSaveClick strips '#' comment
 * lines and checks that the text parses as a JSON object or array. It then writes either the whole
 * text or a copy of the stored object with that member replaced. The refresh action puts
 * currentJson back after a confirmation dialog.
 */
package com.cyriro.hghkf.Activity;

import app.prefs.XmlPreferences;

import app.ads.AssetReader;
import app.ads.StatusBarHelper;

import app.activity.dialog.AlertDialogWrapper;

import app.startup.AppInitializer;

import DorveLix.ThemeColors;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.wbtrans.usapp.omni.R;

import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomJsonActivity extends BaseActivity implements View.OnClickListener {

    /**
     * prefs1 holds the theme choice; prefs2 holds customData, and editor writes to prefs2.
     */
    public SharedPreferences prefs1,prefs2;
    public SharedPreferences.Editor editor;
    /**
     * customJson is the full stored text as read in init; index is the member key, and stays null
     * when the whole text is edited.
     */
    public String customJson,index=null;
    public EditText editText;
    /**
     * Set only when index is given; saving parses customJson again instead of reusing this object.
     */
    public JSONObject customObject;
    /**
     * The text shown when the activity opened; a save does not update it, so the restore dialog
     * always returns to this text.
     */
    public String currentJson;
    /**
     * Index passed to ThemeColors.getTheme: element 1 tints the save button and the positive
     * dialog button, and element 2 tints the negative one.
     */
    public int theme;
    public Button save;

    public void init() {
        Intent intent = getIntent();
        // Without this extra, index stays null and the whole customData text is edited.
        if (intent.hasExtra("index")) {
            index = intent.getStringExtra("index");
        }
        LinearLayout actionbarContainer = findViewById(R.id.custom_json_actionbar_container);
        double statusBarHeight = StatusBarHelper.getStatusBarHeight(this);
        // Top padding equal to the status bar height keeps the action bar below the status bar.
        actionbarContainer.setPadding(0, (int) statusBarHeight, 0, 0);
        TextView textView = findViewById(R.id.actionbar_refresh_title);
        textView.setText("自定义数据");
        prefs1=XmlPreferences.open(this,"themes");
        theme=prefs1.getInt("theme",0);
        prefs2=XmlPreferences.open(this,"subscribe");
        editor=prefs2.edit();
        String defJson= AssetReader.readAssetText(this,"json/customData.json");
        // The stored text wins; the asset text is used only when no customData key exists yet.
        customJson=prefs2.getString("customData",defJson);
        editText=findViewById(R.id.custom_json_edit);
        if (index==null){
            currentJson=customJson;
            showJson(currentJson);
        }else {
            // A missing key, or stored text that is not a JSON object, shows a toast and finishes
            // the activity.
            try {
                customObject=new JSONObject(customJson);
                if (customObject.has(index)){
                    currentJson=customObject.getString(index);
                    showJson(currentJson);
                }else {
                    showToast("不存在此项！");
                    this.finish();
                }
            } catch (JSONException e) {
                showToast(e.getMessage());
                this.finish();
            }
        }
        save=findViewById(R.id.custom_json_save);
        save.setBackgroundTintList(ColorStateList.valueOf((Integer) ThemeColors.getTheme(theme)[1]));
        save.setOnClickListener(this::onSaveClick);
    }
    public void showToast(String text){
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }
    public void showEditDialog(){
        AlertDialogWrapper dialog=new AlertDialogWrapper.AlertDialogBuilderWrapper(this).create();
        dialog.setMessage("此次编辑的Json将被还原！");
        dialog.setButton(DialogInterface.BUTTON_POSITIVE,"继续",(d, w)->onContinueClick(d, w));
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE,"取消", CustomJsonActivity::onCancelClick);
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor((Integer) ThemeColors.getTheme(theme)[1]);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor((Integer) ThemeColors.getTheme(theme)[2]);
    }
    public static void onCancelClick(DialogInterface dialog, int which) {

    }
    /**
     * Throws away the user's edits by rendering currentJson again.
     */
    public final void onContinueClick(DialogInterface dialog, int which) {
        showJson(currentJson);
        showToast("已还原！");
    }
    public final void onSaveClick(View view) {
        String inputJson = editText.getText().toString();
        // 调试信息只拼接，不输出
        new StringBuilder().append("原始输入长度: ").append(inputJson.length());
        new StringBuilder().append("index值: ").append(index);
        new StringBuilder().append("原始输入前100字符: ").append(inputJson.length() > 100 ? inputJson.substring(0, 100) : inputJson);

        // 去除以#开头的注释行
        Pattern pattern = Pattern.compile("^\\s*#.*", Pattern.MULTILINE);
        Matcher matcher = pattern.matcher(inputJson);
        String cleanedJson = matcher.replaceAll("");

        new StringBuilder().append("去除注释后长度: ").append(cleanedJson.length());

        JSONObject jsonObject = null;
        JSONArray jsonArray = null;

        // Both parsers are tried; text that parses as an object fails the array parser and the
        // reverse, so at most one of the two ends up non-null.
        try {
            jsonObject = new JSONObject(cleanedJson);
        } catch (JSONException e) {
            new StringBuilder().append("JSON对象解析失败: ").append(e.getMessage());
            e.printStackTrace();
        }

        try {
            jsonArray = new JSONArray(cleanedJson);
        } catch (JSONException e) {
            new StringBuilder().append("JSON数组解析失败: ").append(e.getMessage());
            e.printStackTrace();
        }

        new StringBuilder().append("jsonObject是否为null: ").append(jsonObject == null);
        new StringBuilder().append("jsonArray是否为null: ").append(jsonArray == null);

        if (jsonObject == null && jsonArray == null) {
            showToast("格式不正确，请检查后重试！");
            return;
        }

        // The comparison is always with the full stored customData text, in both modes.
        if (cleanedJson.equals("") || cleanedJson.equals(customJson)) {
            showToast("未修改或数据为空！");
            return;
        }

        // Whole-text mode stores the cleaned text as typed, minus comment lines, without
        // reformatting it.
        if (index == null) {
            editor.putString("customData", cleanedJson);
            editor.apply();
            showToast("已保存！");
        } else {
            new StringBuilder().append("保存模式: 合并保存（index=").append(index).append("）");
            new StringBuilder().append("customJson内容: ").append(customJson);

            // 合并保存模式
            try {
                // The stored text is parsed again, and the new value replaces the member under
                // index, or adds it if absent; other members are kept. For example, stored
                // {"a":1,"b":[]} with index "b" and input [2] saves {"a":1,"b":[2]}.
                JSONObject existingCustomObject = new JSONObject(customJson);

                // 添加JSON数组或对象
                if (jsonArray != null) {
                    new StringBuilder().append("将jsonArray添加到customObject[").append(index).append("]");
                    existingCustomObject.putOpt(index, jsonArray);
                }
                if (jsonObject!= null) { // 只有在jsonArray为null时才可能处理jsonObject
                    new StringBuilder().append("将jsonObject添加到customObject[").append(index).append("]");
                    existingCustomObject.putOpt(index, jsonObject);
                }

                String finalJson = existingCustomObject.toString();
                new StringBuilder().append("最终JSON长度: ").append(finalJson.length());
                new StringBuilder().append("最终JSON前200字符: ")
                        .append(finalJson.length() > 200 ? finalJson.substring(0, 200) : finalJson);

                editor.putString("customData", finalJson);
                editor.apply();
                showToast("已保存！");
            } catch (JSONException e) {
                new StringBuilder().append("保存时JSON异常: ").append(e.getMessage());
                e.printStackTrace();
            }
        }
    }
    /**
     * Text that starts with optional whitespace and then '[' takes the array branch, across line
     * breaks; all other text goes through the object parser. LinkedHashMap keeps the key order in
     * the pretty output.
     */
    public void showJson(String json){
        if (json.matches("(?s)\\s*\\[.*")) {
            com.alibaba.fastjson.JSONArray jsonArray = JSON.parseArray(json);
            // WriteMapNullValue keeps members whose value is null in the pretty output instead of
            // dropping them.
            editText.setText(JSON.toJSONString(jsonArray, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue, SerializerFeature.WriteDateUseDateFormat));
        } else {
            LinkedHashMap<String, Object> categories=JSON.parseObject(json,new TypeReference<LinkedHashMap<String, Object>>(){});
            editText.setText(JSON.toJSONString(categories, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue, SerializerFeature.WriteDateUseDateFormat));
        }
    }
    @Override
    public void onClick(View v) {
        // Refresh opens the restore dialog and back finishes the activity; other ids are ignored.
        int id = v.getId();
        if (id == R.id.actionbar_refresh) {
            showEditDialog();
        } else if (id == R.id.back) {
            this.finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // SDK setup runs before super.onCreate, and init must follow setContentView because it
        // looks up views in that layout.
        AppInitializer.initSdks(this.getApplication());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_json);
        init();
    }
}
