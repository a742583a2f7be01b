/*
 * An Android screen of text tools built on two edit fields: an input line and an output box. Each
 * button label in TOOL_NAMES is also the command that onToolSelected switches on; it runs codecs,
 * a regex tester, a JSON formatter or subscription encryption on the text, or starts network
 * fetches whose results come back through the EventBus handlers, which accept only events tagged
 * with this activity. TVBox conversion fetches or takes JSON, decodes it and rewrites relative
 * paths, and fills the shared sources list. A bottom sheet lets the user pick entries, and the
 * chosen ones are merged into the stored "customData" subscription under searchConfig.
 * currentBaseUrl must be set before parseTvboxSites runs, because that method resolves paths
 * against it.
 */
package com.cyriro.hghkf.Activity;

import app.startup.AppInitializer;

import DorveLix.ServerConfig;
import DorveLix.ThemeColors;

import app.ads.ActivityChecker;
import app.ads.HtmlCodec;
import app.ads.JsCodec;
import app.ads.StatusBarHelper;
import app.ads.UnicodeUtils;

import ZalteVik.ExtractRule;
import app.searcher.AppBootstrap;

import app.dns.ErrorInfo;
import app.dns.WebCodeLoader;
import app.dns.ResultInfo;
import app.dns.WebCodeGetter;

import app.prefs.XmlPreferences;
import app.util.Base64Codec;
import app.json.SubscribeManager;
import app.activity.dialog.AlertDialogWrapper;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.NestedScrollView;

import com.cyriro.hghkf.APPApplication;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.google.android.flexbox.FlexboxLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.wbtrans.usapp.omni.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.xml.sax.InputSource;

public class ToolActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Each label is both the button text and the key matched by the switch in onToolSelected, so
     * renaming an entry means changing its case there too. Array order gives button order.
     */
    public static final String[] TOOL_NAMES = new String[]{
            "WebPage1获取代码", "WebPage2获取代码", "Unicode解密", "Unicode加密", "Json格式化", "Base64解密", "Base64加密",
            "测试表达式", "UrlCode解密", "UrlCode加密", "订阅加密", "JS加密", "Html加密", "Html解密", "String工具测试",
            "TVBox订阅转换"};
    public FlexboxLayout buttonLayout;
    public EditText outputEdit, inputEdit;
    /**
     * colorIndex moves one step through itemColors for each button built. themeIndex selects the
     * ThemeColors palette that supplies single-colour backgrounds and accent colours.
     */
    public int colorIndex, themeIndex;
    /**
     * Read from the "colorful" preference with a default of true. It chooses between the
     * itemColors gradients and the theme's two colours.
     */
    public boolean colorful;
    /**
     * Random starting palette index in [0, itemColors.length). For example, Math.random() = 0.37
     * gives 3.7, which truncates to 3, so the first button uses itemColors[3].
     */
    public int initialColorIndex;
    /**
     * A single getter shared by the page fetch, the cfe/cfd requests and the TVBox subscription
     * fetch. Its results come back as ErrorInfo or ResultInfo events.
     */
    public WebCodeGetter netRequester;
    /**
     * Each pair is read in reverse by setItemBackground: index 1 is the start colour and index 0
     * the end colour of the gradient.
     */
    public String[][] itemColors = {{"#3578ff", "#6195ff"}, {"#00d651", "#34f47d"}, {"#da8a00", "#ffaa16"}, {"#ff6196", "#ff85ae"}, {"#1ddca8", "#3ef2c1"}, {"#a910e8", "#c44af6"}, {"#7dd81c", "#97ec3d"}, {"#ff4967", "#ff7289"}, {"#0aa6c7", "#2ec3e3"}, {"#ed1fed", "#ff4eff"}};
    /**
     * Directory of the subscription URL currently being converted, or "" when pasted JSON is
     * converted. resolveUrl uses it while parsing sites.
     */
    public String currentBaseUrl = "";
    /**
     * Shared state of the conversion flow. parseTvboxSites clears and refills it, dialog
     * checkboxes change each entry's selected flag, and buildJarSourcesJson reads it when
     * importing.
     */
    public List<JarSource> sources = new ArrayList<>();
    public SharedPreferences themePrefs;

    /**
     * 格式化HTML内容，去掉html和body标签，只保留中间的内容
     */
    public static String normalizeHtml(String html) {
        // parseBodyFragment places the text inside a body, so body().html() returns only the
        // fragment. What comes back is jsoup's re-serialization, so whitespace and markup may
        // differ from the input. On any exception the input is returned unchanged.
        try {
            org.jsoup.nodes.Document doc = Jsoup.parseBodyFragment(html);
            return doc.body().html();
        } catch (Exception e) {
            e.printStackTrace();
            return html;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, so it happens ahead of any setup in BaseActivity.
        AppInitializer.initSdks(getApplication());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tool);
        ((LinearLayout) findViewById(R.id.theme_actionbar_container)).setPadding(0, (int) (StatusBarHelper.getStatusBarHeight(this)), 0, 0);
        ((TextView) findViewById(R.id.actionbar_refresh_title)).setText("辅助工具");
        // Registration is what lets the two @Subscribe handlers receive results. onDestroy
        // unregisters so the finished activity stops receiving events.
        EventBus.getDefault().register(this);
        // Results carry a tag that both handlers compare to this, so events meant for other
        // screens are ignored.
        netRequester = new WebCodeGetter(this, this);
        buttonLayout = findViewById(R.id.activity_tool_button_layout);
        outputEdit = findViewById(R.id.activity_tool_edit_text);
        inputEdit = findViewById(R.id.activity_tool_input);
        // post() waits until layout, when getHeight() is the real height. Called directly here,
        // the height would still be 0 and the corners would not be rounded.
        inputEdit.post(() -> roundInputCorners());
        final ImageView cleanInputView = findViewById(R.id.activity_tool_clean_input);
        cleanInputView.post(() -> roundCorners(cleanInputView));
        themePrefs = XmlPreferences.open(this, "themes");
        themeIndex = themePrefs.getInt("theme", 0);
        colorful = themePrefs.getBoolean("colorful", true);
        initialColorIndex = (int) (Math.random() * itemColors.length);
        colorIndex = initialColorIndex;
        // Must come after colorful, themeIndex and colorIndex are set, because every button's
        // background reads them.
        initToolButtons();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetWebCodeFailure(ErrorInfo result) {
        // Reference comparison: only requests this instance started are shown here.
        if (result.getTag() != this) return;
        outputEdit.setText(normalizeHtml(result.getError().toString()));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetWebCodeSuccess(ResultInfo result) {
        if (result.getTag() != this) return;
        // "tvbox_convert" is the data value given by convertTvboxSubscription. The message is
        // passed on as the URL that relative paths in the body are resolved against.
        if ("tvbox_convert".equals(result.getData())) {
            // TVBox订阅转换结果
            String content = result.getSource();
            // 检查是否需要解码
            content = decodeSubscriptionInput(result.getMessage(), content);
            parseTvboxSites(content);
            return;
        }
        // Replies from the active server URL are the cfe/cfd commands of 订阅加密. The command comes
        // back in the data field.
        if (TextUtils.equals(result.getMessage(), ServerConfig.getActiveServerUrl())) {
            String type = (String) result.getData();
            if (TextUtils.equals(type, "cfe")) {
                // A "{" in the body is taken to mean plain JSON. cfe encrypts that with JsCodec
                // and shows anything else unchanged; cfd below does the reverse, decrypting only
                // bodies without "{".
                if (result.getSource().contains("{")) {
                    outputEdit.setText(JsCodec.encrypt(result.getSource()));
                } else {
                    outputEdit.setText(result.getSource());
                }
            } else if (TextUtils.equals(type, "cfd")) {
                if (result.getSource().contains("{")) {
                    outputEdit.setText(result.getSource());
                } else {
                    outputEdit.setText(JsCodec.decrypt(result.getSource()));
                }
            }
        } else {
            // Any other successful fetch, such as WebPage1, shows the page after normalizeHtml.
            outputEdit.setText(normalizeHtml(result.getSource()));
        }
    }


    public void initToolButtons() {
        for (int i = 0; i < TOOL_NAMES.length; i++) {
            addToolButton(TOOL_NAMES[i]);
        }
        // The extra "JS解密" button is added only when ActivityChecker allows it, and onToolSelected
        // checks the flag again before decrypting.
        if (ActivityChecker.isEnabled(this)) {
            addToolButton("JS解密");
        }
    }

    public void setItemBackground(View view) {
        // Wraps before use so the index stays in range. With 10 palettes and a start of 8, buttons
        // get 8, 9, then 10 resets to 0.
        if (colorIndex >= itemColors.length) colorIndex = 0;
        int[] colors;
        int alpha;
        if (!colorful) {
            // Single-colour mode: theme entries [2] and [1] are cast to Integer and drawn fully
            // opaque.
            colors = new int[]{(Integer) ThemeColors.getTheme(themeIndex)[2], (Integer) ThemeColors.getTheme(themeIndex)[1]};
            alpha = 255;
        } else {
            // Colourful mode: alpha 200 of 255 lets the background show through slightly.
            colors = new int[]{Color.parseColor(itemColors[colorIndex][1]), Color.parseColor(itemColors[colorIndex][0])};
            alpha = 200;
        }
        // TR_BL puts the first colour at the top-right corner and the last at the bottom-left.
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TR_BL, colors);
        gd.setCornerRadius(15);
        gd.setAlpha(alpha);
        view.setBackground(gd);
        // Advanced after use, so consecutive buttons get consecutive palettes.
        colorIndex++;
    }

    public final void addToolButton(String text) {
        // Inflating with the parent but attachToRoot false gives the view the Flexbox layout
        // params. It is then added explicitly below.
        View view = getLayoutInflater().inflate(R.layout.item_flow, buttonLayout, false);
        final TextView item = view.findViewById(R.id.item_flow_name);
        item.setText(text);
        // Each button uses up one palette step, so colours depend on creation order.
        setItemBackground(item);
        buttonLayout.addView(view);
    }

    public void onToolSelected(String name) {
        String input = inputEdit.getText().toString();
        String result = outputEdit.getText().toString();
        // The tool runs when either field has text. Most tools below prefer the input and fall
        // back to the output text, so a tool can be chained onto the previous result.
        if (TextUtils.isEmpty(input) && TextUtils.isEmpty(result)) {
            Toast.makeText(this, "请先输入数据！", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            switch (name) {
                case "WebPage1获取代码":
                    fetchWebPage(false, input);
                    break;
                case "WebPage2获取代码":
                    fetchWebPage(true, input);
                    break;
                case "测试表达式":
                    // The input is the pattern and the output box is the text searched.
                    runRegexTest(input, result);
                    break;
                case "Unicode解密":
                    outputEdit.setText(UnicodeUtils.unescapeUnicode(TextUtils.isEmpty(input) ? result : input));
                    break;
                case "Unicode加密":
                    outputEdit.setText(UnicodeUtils.escapeUnicode(TextUtils.isEmpty(input) ? result : input));
                    break;
                case "Base64解密":
                    // Tries the input first, then the output text. The toast appears only when
                    // both are empty or both fail to decode.
                    if (tryDecodeBase64(input)) return;
                    if (tryDecodeBase64(result)) return;
                    Toast.makeText(this, "不能再解密咯！", Toast.LENGTH_SHORT).show();
                    break;
                case "Base64加密":
                    outputEdit.setText(Base64Codec.encode(TextUtils.isEmpty(input) ? result : input));
                    break;
                case "UrlCode解密":
                    try {
                        outputEdit.setText(URLDecoder.decode(TextUtils.isEmpty(input) ? result : input, "utf-8"));
                    } catch (UnsupportedEncodingException e) {
                        outputEdit.setText(e.toString());
                    }
                    break;
                case "UrlCode加密":
                    try {
                        outputEdit.setText(URLEncoder.encode(TextUtils.isEmpty(input) ? result : input, "utf-8"));
                    } catch (UnsupportedEncodingException e) {
                        outputEdit.setText(e.toString());
                    }
                    break;
                case "Json格式化":
                    formatJson(TextUtils.isEmpty(input) ? result : input);
                    break;
                case "JS加密":
                    // Works only on the output box; the input is ignored.
                    outputEdit.setText(JsCodec.encrypt(outputEdit.getText().toString()));
                    break;
                case "JS解密":
                    // Checked again even though the button is added only when enabled.
                    if (!ActivityChecker.isEnabled(this)) {
                        return;
                    }
                    outputEdit.setText(JsCodec.decrypt(outputEdit.getText().toString()));
                    break;
                case "Html解密":
                    outputEdit.setText(HtmlCodec.decode(TextUtils.isEmpty(input) ? result : input));
                    break;
                case "Html加密":
                    outputEdit.setText(HtmlCodec.encode(TextUtils.isEmpty(input) ? result : input));
                    break;
                case "订阅加密":
                    // For this tool, certain exact input texts act as commands. Any other input,
                    // or the output when the input is empty, is treated as JSON to encrypt.
                    if (input.equals("外置数据解密")) {
                        decodeXmlConfig(outputEdit.getText().toString());
                        return;
                    } else if (input.equals("活动加密")) {
                        outputEdit.setText(JsCodec.encryptActivity(outputEdit.getText().toString()));
                        return;
                    } else if (input.equals("cfe")) {
                        // Asynchronous: the reply reaches onGetWebCodeSuccess with data "cfe" (or
                        // "cfd" below) and is handled in its active-server branch.
                        netRequester.getWebCodeWithPolicyAndData(ServerConfig.getActiveServerUrl(), WebCodeGetter.FetchPolicy.NetReturn, "cfe");
                        return;
                    } else if (input.equals("cfd")) {
                        netRequester.getWebCodeWithPolicyAndData(ServerConfig.getActiveServerUrl(), WebCodeGetter.FetchPolicy.NetReturn, "cfd");
                        return;
                    } else if (input.startsWith("EkanPlus://")) {
                        // substring(11) skips the 11-character prefix checked above and decrypts
                        // the rest.
                        outputEdit.setText(JsCodec.decrypt(input.substring(11)));
                        return;
                    } else if (!TextUtils.isEmpty(input) && !TextUtils.isEmpty(result) && input.startsWith("特殊功能：")) {
                        // Keeps the text after the first full-width colon. For example,
                        // "特殊功能：加密abc" becomes "加密abc".
                        input = input.substring(input.indexOf("：") + 1);
                        try {
                            if (input.contains("加密")) {
                                // The remaining input is passed as the first argument and the
                                // output text as the second, the same order encryptConfig uses for
                                // key and value. Input without "加密" leaves the output untouched.
                                outputEdit.setText(JsCodec.encryptWithKey(input, result));
                            }
                        } catch (Exception ex) {
                            outputEdit.setText(ex.getMessage());
                        }
                        return;
                    }
                    // Set when any top-level value is handled as a module or an object. If none
                    // is, the whole object is encrypted as one config below.
                    boolean isOutUrl = false;
                    try {
                        if (TextUtils.isEmpty(input)) {
                            input = result;
                        }
                        // Accepts optional leading whitespace and trailing commas or whitespace
                        // after the closing brace, so an entry copied out of a larger document
                        // still qualifies.
                        if (input.matches("\\s*\\{[\\w\\W]*\\}[,\\s]*")) {
                            // Module-wise encryption is used unless the text contains both the
                            // "name" and "default" keys as literal text. In that case the whole
                            // text is JsCodec-encrypted and given the prefix.
                            if (!input.contains("\"name\"")
                                    || !input.contains("\"default\"")) {
                                JSONObject resultEncryptedJson = new JSONObject();
                                JSONObject subJson = new JSONObject(input);
                                Iterator<String> inputItr = (Iterator<String>) subJson.keys();
                                while (inputItr.hasNext()) {
                                    String firstLevelKey = inputItr.next();
                                    switch (firstLevelKey) {
                                        case "televisionList":
                                        case "searchConfig":
                                        case "fastVideoList":
                                            // Array modules go through encryptArray. Each element
                                            // must be a JSON object, or getJSONObject throws.
                                            resultEncryptedJson.put(firstLevelKey, encryptArray(subJson.getJSONArray(firstLevelKey)));
                                            isOutUrl = true;
                                            break;
                                        case "videoManager":
                                        case "analysisApi":
                                            // Map modules hold named configs, and each one is
                                            // encrypted by encryptSubConfigs.
                                            resultEncryptedJson.put(firstLevelKey, encryptSubConfigs(subJson.getJSONObject(firstLevelKey)));
                                            isOutUrl = true;
                                            break;
                                        default:
                                            // Object values that look like configs are encrypted,
                                            // and other objects are copied as they are. A
                                            // non-object value makes getJSONObject throw, so it is
                                            // copied unchanged and isOutUrl is not set.
                                            try {
                                                JSONObject subConfig = subJson.getJSONObject(firstLevelKey);
                                                if (isTvboxConfig(subConfig)) {
                                                    resultEncryptedJson.put(firstLevelKey, encryptConfig(subConfig));
                                                } else {
                                                    resultEncryptedJson.put(firstLevelKey, subConfig);
                                                }
                                                isOutUrl = true;
                                            } catch (JSONException e) {
                                                resultEncryptedJson.put(firstLevelKey, subJson.get(firstLevelKey));
                                                break;
                                            }
                                            break;
                                    }
                                }
                                if (isOutUrl) {
                                    formatJson(resultEncryptedJson.toString());
                                } else {
                                    // No top-level key was treated as a module, so the input is
                                    // one config. encryptConfig wraps it under a warning key if it
                                    // has none of the config keys.
                                    formatJson(encryptConfig(subJson).toString());
                                }
                            } else {
                                outputEdit.setText("EkanPlus://" + JsCodec.encrypt(input));
                                return;
                            }
                        } else if (input.matches("\\s*\\[[\\w\\W]*\\][,\\s]*")) {
                            // A top-level array is treated as a module's list of configs.
                            formatJson(encryptArray(new JSONArray(input)).toString());
                        } else {
                            outputEdit.setText("仅支持整个订阅、订阅模块的值、订阅模块的子项值！");
                        }
                    } catch (JSONException e) {
                        outputEdit.setText(e.toString());
                    }
                    break;
                case "String工具测试":
                    if (TextUtils.isEmpty(input)) input = result;
                    // Three forms are accepted. The pattern then gives group 1 the method name,
                    // group 2 the bracket arguments and group 3 the text. Group 3 is lazy, so the
                    // text ends at the first ")".
                    if (input.matches("String.replaceAll\\[.*\\]\\(.*\\)") || input.matches("String.replace\\[.*\\]\\(.*\\)") || input.matches("String.substring\\[.*\\]\\(.*\\)")) {
                        Pattern p = Pattern.compile("String.(.*?)\\[(.*?)\\]\\((.*?)\\)");
                        Matcher matcher = p.matcher(input);
                        if (matcher.find()) {
                            String name1 = matcher.group(1);
                            String para1 = matcher.group(2);
                            String text = matcher.group(3);
                            if (para1 == null) para1 = "";
                            if (text == null) text = "";
                            // Parameters are separated by "@". The code below reads params[0], and
                            // params[1] only when exactly two parts come back.
                            String[] params = AppBootstrap.splitIfContains(para1, "@");
                            int num;
                            if (TextUtils.equals(name1, "substring")) {
                                // A result of -1 from parseIndex means "not found". It becomes 0
                                // for the start index, and text.length() for the end index, so the
                                // cut runs to the end.
                                num = ExtractRule.parseIndex(params[0], text);
                                if (num == -1) num = 0;
                                if (params.length == 2) {
                                    int num2 = ExtractRule.parseIndex(params[1], text);
                                    if (num2 == -1) num2 = text.length();
                                    text = text.substring(num, num2);
                                } else {
                                    text = text.substring(num);
                                }
                            } else if (TextUtils.equals(name1, "replaceAll")) {
                                if (params.length == 2) {
                                    // replaceAll treats params[0] as a regex and replace treats it
                                    // as literal text. In both, params[0] is what is searched for
                                    // and params[1] (or "" when absent) replaces it.
                                    text = text.replaceAll(params[0], params[1]);
                                } else {
                                    text = text.replaceAll(params[0], "");
                                }
                            } else if (TextUtils.equals(name1, "replace")) {
                                if (params.length == 2) {
                                    text = text.replace(params[0], params[1]);
                                } else {
                                    text = text.replace(params[0], "");
                                }
                            }
                            outputEdit.setText(text);
                        }
                    } else {
                        outputEdit.setText("未匹配到String工具，功能如下：\n\n截取：\nString.substring[beginIndex@endIndex](一段文字)\n查找并截取：\nString.substring[{indexOf}@{indexOf}](一段文字)\n替换：\nString.replace[newString@oldString](一段文字)\n替换全部：\nString.replaceAll[regex@replacement](一段文字)\n\n中括号[]第二个参数可省略，省略后截取到末尾、替换为空");
                    }
                    break;
                case "TVBox订阅转换":
                    // When the input is not an http link, the output text is used as the JSON to
                    // convert.
                    convertTvboxSubscription(input, outputEdit.getText().toString());
                    break;
            }
        } catch (Exception e) {
            // Any exception from a tool, including JSON, regex or cast errors, ends up here and
            // its message is shown in the output.
            outputEdit.setText(e.getMessage());
        }
    }

    public boolean isTvboxConfig(JSONObject config) {
        // True when any one of these six keys is present. This decides whether an object counts as
        // an encryptable config.
        return config.has("configType") || config.has("apiUrl") || config.has("api") || config.has("skipUrl") || config.has("fvUrl") || config.has("tvUrl");
    }

    public JSONObject encryptConfig(JSONObject config) throws JSONException {
        JSONObject resultConfig = new JSONObject();
        // Anything without a config key is returned under a warning key instead of failing.
        if (!isTvboxConfig(config)) {
            resultConfig.put("此内容不支持加密", config);
            return resultConfig;
        }
        Iterator<String> itr = (Iterator<String>) config.keys();
        while (itr.hasNext()) {
            String jsonKey = itr.next();
            Object value = config.get(jsonKey);
            //判断是否为内容或地址
            if (jsonKey.endsWith("Regex") || jsonKey.endsWith("Url") || jsonKey.equals("api")) {
                value = JsCodec.encryptWithKey(APPApplication.key, (String) value);
            }
            resultConfig.put(jsonKey, value);
        }
        resultConfig.putOpt("encrypted", true);
        return resultConfig;
    }

    public JSONObject encryptSubConfigs(JSONObject subConfigs) throws JSONException {
        JSONObject resultConfig = new JSONObject();
        Iterator<String> subItr = (Iterator<String>) subConfigs.keys();
        while (subItr.hasNext()) {
            String subKey = subItr.next();
            // Every value must be a JSON object, or getJSONObject throws JSONException.
            resultConfig.put(subKey, encryptConfig(subConfigs.getJSONObject(subKey)));
        }
        return resultConfig;
    }

    public JSONArray encryptArray(JSONArray jsonArray) throws JSONException {
        JSONArray subJsonArray = new JSONArray();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject1 = jsonArray.getJSONObject(i);
            // Group entries holding "tvList" are not encrypted themselves. Their nested list is
            // encrypted recursively and written back into the same object. Every other element is
            // encrypted as a config.
            if (jsonObject1.has("tvList")) {
                jsonObject1.putOpt("tvList", encryptArray(jsonObject1.getJSONArray("tvList")));
                subJsonArray.put(jsonObject1);
            } else {
                subJsonArray.put(encryptConfig(jsonObject1));
            }
        }
        return subJsonArray;
    }

    public void formatJson(String result) {
        try {
            // The object pattern allows no trailing comma, unlike the one in 订阅加密, so "{...}," is
            // reported as non-JSON here.
            if (result.matches("\\s*\\{[\\w\\W]*\\}\\s*")) {
                // Parsing into a LinkedHashMap keeps the input's key order. WriteMapNullValue
                // keeps keys whose value is null in the output.
                LinkedHashMap<String, Object> map = JSON.parseObject(result, new TypeReference<LinkedHashMap<String, Object>>() {
                });
                result = JSON.toJSONString(map, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue, SerializerFeature.WriteDateUseDateFormat);
                outputEdit.setText(result);
            } else if (result.matches("\\s*\\[[\\w\\W]*\\]\\s*")) {
                com.alibaba.fastjson.JSONArray jsonArray = com.alibaba.fastjson.JSON.parseArray(result);
                result = com.alibaba.fastjson.JSON.toJSONString(jsonArray, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue, SerializerFeature.WriteDateUseDateFormat);
                outputEdit.setText(result);
            } else {
                outputEdit.setText("非Json数据无法使用此工具格式化！");
            }
        } catch (Exception e) {
            outputEdit.setText(e.toString());
        }
    }

    /**
     * Invalid patterns are shown in the dialog instead of being thrown. An empty match list gives
     * a toast and no dialog.
     */
    public void runRegexTest(String regex, String source) {
        if (TextUtils.isEmpty(source)) {
            Toast.makeText(this, "请先获取或输入源码！", Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(regex)) {
            Toast.makeText(this, "请输入规则表达式！", Toast.LENGTH_SHORT).show();
            return;
        }
        StringBuilder matchedData = new StringBuilder();
        try {
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(source);
            while (matcher.find()) {
                int count = matcher.groupCount();
                // With no groups, each whole match is followed by a blank line. With groups, each
                // group goes on its own line and a blank line follows the last one. A group that
                // did not take part is appended as "null".
                if (count == 0) {
                    matchedData.append(matcher.group() + "\n\n");
                } else {
                    for (int i = 1; i <= count; i++) {
                        matchedData.append(matcher.group(i) + "\n");
                        if (i == count) matchedData.append("\n");
                    }
                }
            }
            if (matchedData.length() == 0) {
                Toast.makeText(this, "未匹配到数据！", Toast.LENGTH_SHORT).show();
                return;
            } else {
                // Every match adds "\n\n" at the end, so dropping two characters removes only the
                // final separator. For example, "(a)(b)" on "abab" gives "a\nb\n\na\nb".
                matchedData.delete(matchedData.length() - 2, matchedData.length());
            }
        } catch (PatternSyntaxException e) {
            matchedData.append(e.toString());
        }
        AlertDialogWrapper dialog = new AlertDialogWrapper.AlertDialogBuilderWrapper(this).create();
        dialog.setMessage(matchedData.toString());
        // The copy button puts the same text shown in the dialog onto the clipboard.
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "复制全部", (di, which) -> {
            ClipboardManager cm = (ClipboardManager) ((Context) this).getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData mClipData = ClipData.newPlainText("复制结果", matchedData.toString());
            cm.setPrimaryClip(mClipData);
            Toast.makeText(ToolActivity.this, "已复制！", Toast.LENGTH_SHORT).show();
        });
        dialog.show();
        // Colours the copy button with the theme accent (entry [1]); this call follows show().
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor((Integer) ThemeColors.getTheme(themeIndex)[1]);
    }

    /**
     * "http" also covers "https". "POST:" input is passed on as it is. WebPage2 goes through
     * WebCodeLoader instead of the shared getter.
     */
    public void fetchWebPage(boolean requestExecutor, String url) {
        if (!url.startsWith("http") && !url.startsWith("POST:")) {
            Toast.makeText(this, "请输入htt或POST开头的链接！", Toast.LENGTH_SHORT).show();
            return;
        }
        // Placeholder text, later replaced by one of the EventBus handlers.
        outputEdit.setText("获取中...");
        if (requestExecutor) {
            // Placeholders are filled in before either path, so the request always goes to an
            // expanded URL.
            new WebCodeLoader(this, this, 0, replaceSearchPlaceholders(url), null, 0);
        } else {
            netRequester.getWebCodeFromUrl(replaceSearchPlaceholders(url));
        }
    }

    public String replaceSearchPlaceholders(String content) {
        try {
            // A fixed sample keyword is put into URL templates. For {SearchWord} it is UTF-8
            // percent-encoded (three %XX per Chinese character), for the GB2312 and GBK forms two
            // per character, and {SearchWordNoEncryption} gets it raw. expandPlaceholders then
            // handles any remaining placeholders.
            return AppBootstrap.expandPlaceholders(this, content.replace("{SearchWord}", URLEncoder.encode("斗罗大陆", "utf-8"))
                    .replace("{SearchWordGB2312}", URLEncoder.encode("斗罗大陆", "gb2312"))
                    .replace("{SearchWordGBK}", URLEncoder.encode("斗罗大陆", "gbk"))
                    .replace("{SearchWordNoEncryption}", "斗罗大陆"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // If a charset is unsupported, the content comes back with no replacement at all, not
            // even the expandPlaceholders step.
            return content;
        }
    }

    public boolean tryDecodeBase64(String encoded) {
        // Returning false for empty text lets the caller move on to the output box.
        if (TextUtils.isEmpty(encoded)) {
            return false;
        }
        try {
            // Only a RuntimeException from decoding counts as failure. Any successful decode
            // replaces the output, even when the result is not readable text.
            outputEdit.setText(Base64Codec.decode(encoded));
            return true;
        } catch (RuntimeException e) {
        }
        return false;
    }

    public void decodeXmlConfig(String encoded) {
        try {
            SAXReader reader = new SAXReader();
            // 不加载外部实体
            reader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            Document configDoc = reader.read(new StringReader(encoded));
            Element rootEle = configDoc.getRootElement();
            // A root attribute encode="false" means the document is shown unchanged.
            if (TextUtils.equals(rootEle.attributeValue("encode"), "false")) {
                outputEdit.setText(encoded);
                return;
            }
            for (Iterator<Element> rootItr = rootEle.elementIterator(); rootItr.hasNext(); ) {
                Element typeEle = rootItr.next();
                String typeName = typeEle.getName();
                // Each direct child of the root has its name attribute decrypted. Then the element
                // type decides what else is decrypted: "set" children's text, a "string" element's
                // text, or any other element's value attribute.
                typeEle.addAttribute("name", JsCodec.decrypt(typeEle.attributeValue("name")));
                if (typeName.equals("set")) {
                    for (Iterator<Element> childItr = typeEle.elementIterator(); childItr.hasNext(); ) {
                        Element childEle = childItr.next();
                        childEle.setText(JsCodec.decrypt(childEle.getText()));
                    }
                } else {
                    if (typeName.equals("string")) {
                        typeEle.setText(JsCodec.decrypt(typeEle.getText()));
                    } else {
                        typeEle.addAttribute("value", JsCodec.decrypt(typeEle.attributeValue("value")));
                    }
                }
            }
            ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
            //格式化，每一级前的空格
            OutputFormat format = OutputFormat.createPrettyPrint();
            format.setEncoding("UTF-8");
            // Pretty-printed UTF-8 output with no blank line after the XML declaration.
            format.setNewLineAfterDeclaration(false);
            XMLWriter xmlWriter = new XMLWriter(byteOutput, format);
            xmlWriter.write(configDoc);
            xmlWriter.flush();
            // toString() uses the platform default charset. On Android that is UTF-8, which
            // matches the encoding set on the format.
            encoded = byteOutput.toString();
            outputEdit.setText(encoded);
            byteOutput.close();
        } catch (DocumentException | IOException e) {
            e.printStackTrace();
            outputEdit.setText(e.toString());
        }
    }

    public final String decryptAesPayload(String encryptedData) {
        try {
            String mutablePayload;
            String iv;
            // The whole hex string is decoded to bytes and read as text, lowercased. The key is
            // found in this text, between the first "$#" and the first "#$".
            mutablePayload = new String(hexToBytes(encryptedData)).toLowerCase();
            int startIndex = mutablePayload.indexOf("$#");
            int endIndex = mutablePayload.indexOf("#$");
            // Without both markers in that order there is no key, so null is returned.
            if (startIndex < 0 || endIndex < 0 || endIndex <= startIndex) {
                return null;
            }

            // Every key and IV goes through padKey16, so each is 16 characters long: 16 bytes when
            // ASCII, which means AES-128.
            String key = padKey16(mutablePayload.substring(startIndex + 2, endIndex));
            // The IV comes from the last 13 characters, padded with three '0' characters to 16.
            iv = padKey16(mutablePayload.substring(mutablePayload.length() - 13));

            // The marker is searched for in the original hex string, not in the decoded text. The
            // +4 below skips its four hex digits.
            int markerStart = encryptedData.indexOf("2324");
            if (markerStart < 0) {
                return null;
            }

            // The last 26 hex digits (13 bytes, the same span the IV came from) are excluded from
            // the ciphertext.
            String ciphertext = encryptedData.substring(
                    markerStart + 4,
                    encryptedData.length() - 26
            );

            SecretKeySpec keySpec = new SecretKeySpec(
                    key.getBytes(StandardCharsets.UTF_8),
                    "AES"
            );

            IvParameterSpec ivSpec = new IvParameterSpec(
                    iv.getBytes(StandardCharsets.UTF_8)
            );

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
            // A wrong key or bad padding throws. The catch below turns that into null, which
            // callers treat as "not decoded".
            byte[] decrypted = cipher.doFinal(hexToBytes(ciphertext));

            return new String(decrypted, StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public final byte[] hexToBytes(String hex) {
        // Odd-length input silently drops its last digit. Non-hex pairs throw
        // NumberFormatException. "ff" parses to 255, and byteValue() gives -1.
        int len = hex.length() / 2;
        byte[] bytes = new byte[len];

        for (int i = 0; i < len; i++) {
            bytes[i] = Integer.valueOf(hex.substring(i * 2, i * 2 + 2), 16).byteValue();
        }

        return bytes;
    }

    public final String padKey16(String key) {
        // Longer keys are cut to 16 characters and shorter ones are padded with '0'. For example,
        // "abcde" gets substring(5) of sixteen zeros, 11 of them, making 16.
        if (key.length() >= 16) {
            return key.substring(0, 16);
        }
        return key + "0000000000000000".substring(key.length());
    }

    /**
     * One CSP site found in a TVBox subscription. selected starts true, so every source is checked
     * when the dialog opens.
     */
    public static class JarSource {
        public String name, api, jar;
        /**
         * The raw JSON value of the site's ext, which may be a string, object or array. Relative
         * path strings are already resolved.
         */
        public Object ext;
        public boolean selected;

        public JarSource(String name, String api, String jar, Object ext) {
            this.name = name;
            this.api = api;
            this.jar = jar;
            this.ext = ext;
            this.selected = true;
        }
    }

    public final void convertTvboxSubscription(String subUrl, String jsonStr) {
        // Without an http link, the input text (or the output text when the input is empty) is
        // parsed as JSON directly. This path does not run decodeSubscriptionInput.
        if (TextUtils.isEmpty(subUrl) || !subUrl.startsWith("http")) {
            // Cleared so paths in pasted JSON are not resolved against an earlier subscription's
            // URL.
            currentBaseUrl = "";
            String json = TextUtils.isEmpty(subUrl) ? jsonStr : subUrl;
            if (TextUtils.isEmpty(json)) {
                outputEdit.setText("请输入 TVBox 订阅链接或 JSON 内容！\n\n" + "使用方法：\n" + "1. 在上方输入框填入订阅链接，点击此按钮自动获取并转换\n" + "2. 或在下方编辑框粘贴 JSON 内容，点击此按钮转换\n\n" + "支持转换的内容：\n" + "- sites (CSP JAR源) → JarSources 格式\n\n" + "注意：只转换 csp_ 开头的源，其他类型源会被过滤");
                return;
            }
            parseTvboxSites(json);
        } else {
            // Must be set before the request, because parseTvboxSites runs later in the EventBus
            // handler and resolves paths against this field.
            currentBaseUrl = baseDirectory(subUrl);
            outputEdit.setText("正在获取订阅内容...");
            netRequester.getWebCodeWithPolicyAndData(subUrl, WebCodeGetter.FetchPolicy.NetReturn, "tvbox_convert");
        }
    }

    /**
     * Tries, in order: plain JSON; Base64 after an 8-character "**" marker; a hex AES payload
     * starting with the literal prefix; then plain Base64. The first result starting with "{" or
     * "[" wins. When none works, the trimmed text is used. Each result has its relative paths
     * rewritten against url.
     */
    public final String decodeSubscriptionInput(String url, String body) {
        if (TextUtils.isEmpty(body)) return body;
        String trimmed = body.trim();
        if (trimmed.startsWith("{") || trimmed.startsWith("[")) {
            return resolveRelativeUrls(url, trimmed);
        }
        try {
            // Exceptions in any decoder are caught below, and the method falls back to the trimmed
            // text.
            if (trimmed.contains("**")) {
                String decoded = extractEmbeddedBase64(trimmed);
                if (!TextUtils.isEmpty(decoded) && (decoded.startsWith("{") || decoded.startsWith("["))) {
                    return resolveRelativeUrls(url, decoded);
                }
            }
            if (trimmed.startsWith("2423")) {
                String decoded = decryptAesPayload(trimmed);
                if (!TextUtils.isEmpty(decoded) && (decoded.startsWith("{") || decoded.startsWith("["))) {
                    return resolveRelativeUrls(url, decoded);
                }
            }
            String decoded = decodeBase64Raw(trimmed);
            if (!TextUtils.isEmpty(decoded) && (decoded.startsWith("{") || decoded.startsWith("["))) {
                return resolveRelativeUrls(url, decoded);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resolveRelativeUrls(url, trimmed);
    }

    public final String decodeBase64Raw(String encoded) {
        try {
            // Whitespace is removed first so line-wrapped Base64 decodes. Invalid input throws and
            // returns null. Non-Base64 text may decode to junk, which the caller's brace check
            // rejects.
            String compact = encoded.replaceAll("\\s", "");
            byte[] bytes = Base64.decode(compact, Base64.DEFAULT);
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    public final String extractEmbeddedBase64(String text) {
        try {
            // Looks for 8 letters or digits followed by "**". indexOf of the matched text gives
            // the same position as the match start. The +10 skips those 10 characters. For
            // example, "abcd1234**eyJ..." decodes from index 10.
            java.util.regex.Matcher matcher = Pattern.compile("[A-Za-z0-9]{8}\\*\\*").matcher(text);
            if (matcher.find()) {
                int start = text.indexOf(matcher.group()) + 10;
                byte[] bytes = Base64.decode(text.substring(start), Base64.DEFAULT);
                return new String(bytes, StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public final void parseTvboxSites(String jsonStr) {
        try {
            JSONObject json = new JSONObject(jsonStr);
            if (!json.has("sites")) {
                outputEdit.setText("未找到 sites 字段！\n\n" + "请确保输入的是有效的 TVBox 订阅格式。");
                return;
            }
            JSONArray sites = json.getJSONArray("sites");
            String topLevelSpider = json.optString("spider", "");
            // Cleared on every parse, so selections from an earlier dialog are discarded.
            sources.clear();
            int skipped = 0;
            for (int i = 0; i < sites.length(); i++) {
                JSONObject site = sites.getJSONObject(i);
                int type = site.optInt("type", 0);
                String api = site.optString("api", "");
                // Only type 3 sites whose api starts with "csp_" are kept. The skipped counter
                // also counts sites dropped below for having no jar.
                if (type != 3 || !api.startsWith("csp_")) {
                    skipped++;
                    continue;
                }
                String jar = site.optString("jar", "");
                // A site without its own jar falls back to the top-level "spider" value. If both
                // are empty, the site is skipped.
                if (TextUtils.isEmpty(jar)) jar = topLevelSpider;
                if (TextUtils.isEmpty(jar)) {
                    skipped++;
                    continue;
                }
                String resolvedJar = resolveUrl(jar, currentBaseUrl);
                if (resolvedJar.contains(";md5;")) {
                    // Everything from ";md5;" onward is dropped, so sites whose jar differs only
                    // in this suffix end up in the same jar group.
                    resolvedJar = resolvedJar.substring(0, resolvedJar.indexOf(";md5;"));
                }
                // Removes the 4-character "csp_" prefix: "csp_Abc" becomes "Abc", which is stored
                // as the class name.
                String apiName = api.substring(4);
                String siteName = site.optString("name", "未命名");
                Object ext = null;
                if (site.has("ext")) {
                    ext = site.get("ext");
                    if (ext instanceof String) {
                        String extStr = (String) ext;
                        // Only relative ext paths ("./", "../", or a single leading "/") are
                        // resolved. "//"-prefixed and other strings stay as they are.
                        if (extStr.startsWith("./") || extStr.startsWith("../") || (extStr.startsWith("/") && !extStr.startsWith("//"))) {
                            ext = resolveUrl(extStr, currentBaseUrl);
                        }
                    }
                }
                sources.add(new JarSource(siteName, apiName, resolvedJar, ext));
            }
            if (sources.isEmpty()) {
                // Example: 10 sites, 3 not CSP and 1 without a jar, gives 6 sources and skipped =
                // 4. The dialog opens only when at least one source remains.
                outputEdit.setText("未找到可用的 CSP 源！\n\n总源数：" + sites.length() + "\n已跳过（非CSP源）：" + skipped + "\n\n请确保订阅包含 csp_ 类型的 JAR 源。");
                return;
            }
            showImportDialog(skipped);
        } catch (JSONException e) {
            outputEdit.setText("JSON 解析失败：" + e.getMessage() + "\n\n请检查输入内容是否为有效的 TVBox 订阅格式。");
        }
    }

    public final String resolveUrl(String path, String baseUrl) {
        if (TextUtils.isEmpty(path)) return "";
        // Absolute http(s) paths, and any path when no base is known, are returned unchanged.
        if (path.startsWith("http://") || path.startsWith("https://")) return path;
        if (TextUtils.isEmpty(baseUrl)) return path;
        if (path.startsWith("./")) return baseUrl + path.substring(2);
        if (path.startsWith("../")) {
            String remaining = path;
            String currentBase = baseUrl;
            while (remaining.startsWith("../")) {
                remaining = remaining.substring(3);
                if (currentBase.endsWith("/")) currentBase = currentBase.substring(0, currentBase.length() - 1);
                int lastSlash = currentBase.lastIndexOf('/');
                if (lastSlash > 8) {
                    currentBase = currentBase.substring(0, lastSlash + 1);
                }
            }
            return currentBase + remaining;
        }
        // A root-relative path keeps the base's scheme, host and port. getPort() is -1 when the
        // URL has no port, so no ":port" is added then.
        if (path.startsWith("/")) {
            try {
                URL url = new URL(baseUrl);
                return url.getProtocol() + "://" + url.getHost() + (url.getPort() > 0 ? ":" + url.getPort() : "") + path;
            } catch (Exception e) {
                return path;
            }
        }
        // Any other relative path is appended to the base directory.
        return baseUrl + path;
    }

    public final String resolveRelativeUrls(String url, String json) {
        // Rewrites text, not parsed JSON. Only string values starting with a quote followed by
        // "./" or "../" change. The "\"./" rewrite cannot touch "../" values, because those have a
        // second dot where it needs "/".
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(json)) return json;
        String baseUrl = baseDirectory(url);
        if (TextUtils.isEmpty(baseUrl)) return json;
        if (json.contains("\"./")) json = json.replace("\"./", "\"" + baseUrl);
        if (json.contains("\"../")) {
            String base = baseUrl;
            if (base.endsWith("/")) base = base.substring(0, base.length() - 1);
            int lastSlash = base.lastIndexOf('/');
            if (lastSlash > 8) {
                base = base.substring(0, lastSlash + 1);
            }
            json = json.replace("\"../", "\"" + base);
        }
        return json;
    }

    public final String baseDirectory(String url) {
        if (TextUtils.isEmpty(url)) return "";
        int lastSlash = url.lastIndexOf('/');
        if (lastSlash > 8) {
            return url.substring(0, lastSlash + 1);
        }
        return url.endsWith("/") ? url : url + "/";
    }

    public final void showImportDialog(int skipped) {
        BottomSheetDialog dialog = new BottomSheetDialog(this, R.style.BottomSheetDialogTheme);
        View sheetView = getLayoutInflater().inflate(R.layout.dialog_tvbox_import, null);
        dialog.setContentView(sheetView);
        // The sheet's container comes from a library R class and may be missing, so the expand
        // settings are applied only when it is found.
        View bottomSheet = dialog.findViewById(com.meishu.sdk.R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            BottomSheetBehavior<View> behavior = BottomSheetBehavior.from(bottomSheet);
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            behavior.setSkipCollapsed(true);
            behavior.setDraggable(true);
        }
        TextView info = sheetView.findViewById(R.id.tvbox_import_info);
        TextView selectAll = sheetView.findViewById(R.id.btn_select_all);
        NestedScrollView scrollView = sheetView.findViewById(R.id.tvbox_source_scroll);
        LinearLayout container = sheetView.findViewById(R.id.tvbox_source_container);
        Button importBtn = sheetView.findViewById(R.id.btn_import);

        // 动态颜色
        int accentColor = (Integer) ThemeColors.getTheme(themeIndex)[1];

        // btn_import 动态背景
        GradientDrawable btnBg = new GradientDrawable();
        btnBg.setColor(accentColor);
        btnBg.setCornerRadius(dp(8));
        importBtn.setBackground(btnBg);

        // btn_select_all 描边背景
        selectAll.setTextColor(accentColor);
        GradientDrawable selectAllBg = new GradientDrawable();
        selectAllBg.setColor(Color.TRANSPARENT);
        selectAllBg.setStroke(dp(1), accentColor);
        selectAllBg.setCornerRadius(dp(16));
        selectAll.setBackground(selectAllBg);

        // 控制滑动区域最大高度
        final int maxHeight = (int) (getResources().getDisplayMetrics().heightPixels * 0.45);
        // Posted so the scroll view has been measured. clampHeight only ever shrinks it.
        scrollView.post(() -> clampHeight(scrollView, maxHeight));

        info.setText("找到 " + sources.size() + " 个可用源，跳过 " + skipped + " 个非CSP源");

        // 按 JAR 分组
        java.util.LinkedHashMap<String, List<Integer>> jarGroups = new java.util.LinkedHashMap<>();
        for (int i = 0; i < sources.size(); i++) {
            JarSource source = sources.get(i);
            if (!jarGroups.containsKey(source.jar)) jarGroups.put(source.jar, new ArrayList<>());
            jarGroups.get(source.jar).add(i);
        }

        List<CheckBox> checkBoxes = new ArrayList<>();

        // 动态 CheckBox 颜色
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_checked},
                new int[]{}
        };
        int[] colors = new int[]{
                accentColor,
                Color.parseColor("#CCCCCC")
        };
        ColorStateList checkBoxColorList = new ColorStateList(states, colors);

        for (java.util.Map.Entry<String, List<Integer>> entry : jarGroups.entrySet()) {
            String jarName = entry.getKey();
            List<Integer> indices = entry.getValue();
            TextView jarLabel = new TextView(this);
            String displayJarName = jarName;
            // Only the last path segment of the jar URL is shown in the group header.
            if (jarName.contains("/")) {
                displayJarName = jarName.substring(jarName.lastIndexOf('/') + 1);
            }
            jarLabel.setText("📦 " + displayJarName + " (" + indices.size() + "个)");
            jarLabel.setTextColor(Color.parseColor("#666666"));
            jarLabel.setTextSize(13);
            jarLabel.setTypeface(null, android.graphics.Typeface.BOLD);
            jarLabel.setPadding(dp(4), dp(12), 0, dp(6));
            container.addView(jarLabel);

            for (int idx : indices) {
                JarSource source = sources.get(idx);
                CheckBox cb = new CheckBox(this);
                cb.setText(source.name + " (" + source.api + ")");
                cb.setChecked(source.selected);
                cb.setTextColor(Color.parseColor("#333333"));
                cb.setTextSize(14);
                cb.setPadding(dp(8), dp(4), dp(8), dp(4));
                cb.setButtonTintList(checkBoxColorList);
                // Each box writes its state back into sources[idx].selected and then refreshes the
                // select-all label.
                cb.setOnCheckedChangeListener((b, checked) -> onItemChecked(idx, selectAll, checkBoxes, b, checked));
                container.addView(cb);
                checkBoxes.add(cb);
            }
        }

        // Held in a one-element array so the click lambda can set it. Each tap first reads the
        // boxes, so the action always matches the current label.
        final boolean[] selectAllState = {true};
        // One tap checks every box unless all are already checked, in which case it unchecks them
        // all.
        selectAll.setOnClickListener(v -> toggleAll(selectAllState, checkBoxes, selectAll, v));
        // Every source starts selected, so the first label reads "取消全选".
        updateSelectAllLabel(selectAll, checkBoxes);
        // Imports before dismissing, so the result message appears in the output box.
        importBtn.setOnClickListener(v -> onImportClicked(dialog, v));
        dialog.show();
    }

    public final int dp(int dp) {
        // Multiplies by the display density and truncates. For example, 8 dp at density 2.75 gives
        // 22 px.
        return (int) (dp * getResources().getDisplayMetrics().density);
    }

    public static void toggleAll(boolean[] selectAllState, List<CheckBox> checkBoxes, TextView selectAll, View v) {
        // The state is worked out again from the boxes on each tap, so the shared array only
        // stores the outcome.
        boolean allChecked = true;
        for (CheckBox cb : checkBoxes) {
            if (!cb.isChecked()) {
                allChecked = false;
                break;
            }
        }
        selectAllState[0] = !allChecked;
        for (CheckBox cb : checkBoxes) {
            // Each setChecked call fires onItemChecked, which updates sources and the label. The
            // setText below then sets the final label once more.
            cb.setChecked(selectAllState[0]);
        }
        selectAll.setText(selectAllState[0] ? "取消全选" : "全选");
    }

    public final void onItemChecked(int idx, TextView selectAll, List<CheckBox> checkBoxes, CompoundButton b, boolean checked) {
        sources.get(idx).selected = checked;
        updateSelectAllLabel(selectAll, checkBoxes);
    }

    public final void onImportClicked(BottomSheetDialog dialog, View v) {
        importSelectedSources();
        dialog.dismiss();
    }

    public final void updateSelectAllLabel(TextView selectAll, List<CheckBox> checkBoxes) {
        boolean allChecked = true;
        // An empty list counts as all checked.
        for (CheckBox cb : checkBoxes) {
            if (!cb.isChecked()) {
                allChecked = false;
                break;
            }
        }
        selectAll.setText(allChecked ? "取消全选" : "全选");
    }

    public final JSONArray buildJarSourcesJson() throws JSONException {
        // Groups selected sources by jar, in first-seen order. Each item carries name, the class
        // taken from api, and ext only when it is not null.
        java.util.LinkedHashMap<String, JSONArray> jarMap = new java.util.LinkedHashMap<>();
        for (JarSource source : sources) {
            if (!source.selected) continue;
            if (!jarMap.containsKey(source.jar)) jarMap.put(source.jar, new JSONArray());
            JSONObject item = new JSONObject();
            item.put("name", source.name);
            item.put("class", source.api);
            if (source.ext != null) item.put("ext", source.ext);
            jarMap.get(source.jar).put(item);
        }
        JSONArray arr = new JSONArray();
        char label = 'A';
        for (java.util.Map.Entry<String, JSONArray> entry : jarMap.entrySet()) {
            JSONObject group = new JSONObject();
            group.put("configType", "JarSources");
            // Group names run A, B, C and so on by char arithmetic. After 'Z', the next char is
            // '['.
            group.put("configName", "TVBOX导入" + label++);
            group.put("jar", entry.getKey());
            group.put("sources", entry.getValue());
            arr.put(group);
        }
        return arr;
    }

    public static void clampHeight(NestedScrollView scrollView, int maxHeight) {
        // Only shrinks the view; a shorter list keeps its natural height.
        if (scrollView.getHeight() > maxHeight) {
            scrollView.getLayoutParams().height = maxHeight;
            scrollView.requestLayout();
        }
    }

    public final void importSelectedSources() {
        int selectedCount = 0;
        // Nothing is written unless at least one source is selected.
        for (JarSource s : sources) if (s.selected) selectedCount++;
        if (selectedCount == 0) {
            Toast.makeText(this, "请至少选择一个源！", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            JSONArray newJarSources = buildJarSourcesJson();
            SharedPreferences prefs = XmlPreferences.open(this, "subscribe");
            // The stored subscription defaults to "{}". Invalid stored JSON throws JSONException,
            // which is reported below, and nothing is saved.
            String customData = prefs.getString("customData", "{}");
            JSONObject jsonObj = new JSONObject(customData);
            JSONArray searchConfig = jsonObj.optJSONArray("searchConfig");
            if (searchConfig == null)
                searchConfig = new JSONArray();
            int importedCount = 0;
            int updatedCount = 0;
            for (int i = 0; i < newJarSources.length(); i++) {
                JSONObject newJarObj = newJarSources.getJSONObject(i);
                String newJarUrl = newJarObj.optString("jar", "");
                int existingIdx = -1;
                for (int j = 0; j < searchConfig.length(); j++) {
                    JSONObject existingObj = searchConfig.getJSONObject(j);
                    String existingType = existingObj.optString("configType");
                    String existingJar = existingObj.optString("jar");
                    // A new group merges into the first stored entry whose configType is
                    // "JarSources" and whose jar is the same. The stored entry keeps its own
                    // configName.
                    if ("JarSources".equals(existingType) && newJarUrl.equals(existingJar)) {
                        existingIdx = j;
                        break;
                    }
                }
                if (existingIdx >= 0) {
                    JSONObject existingObj = searchConfig.getJSONObject(existingIdx);
                    JSONArray existingSources = existingObj.optJSONArray("sources");
                    JSONArray newSources = newJarObj.optJSONArray("sources");
                    if (existingSources == null) existingSources = new JSONArray();
                    if (newSources != null) {
                        for (int k = 0; k < newSources.length(); k++) {
                            JSONObject newSource = newSources.getJSONObject(k);
                            String newClass = newSource.optString("class");
                            boolean exists = false;
                            for (int m = 0; m < existingSources.length(); m++) {
                                JSONObject es = existingSources.getJSONObject(m);
                                // Sources are matched by class. A match is replaced in place and
                                // counted as updated; otherwise the source is appended and counted
                                // as new. Example: stored {A,B} plus new {B,C} gives {A,B',C},
                                // with 1 updated and 1 new.
                                if (newClass.equals(es.optString("class"))) {
                                    existingSources.put(m, newSource);
                                    updatedCount++;
                                    exists = true;
                                    break;
                                }
                            }
                            if (!exists) {
                                existingSources.put(newSource);
                                importedCount++;
                            }
                        }
                    }
                    existingObj.put("sources", existingSources);
                } else {
                    // Groups with no matching jar are appended whole, and all their sources count
                    // as new.
                    searchConfig.put(newJarObj);
                    // This local variable hides the sources field inside this block.
                    JSONArray sources = newJarObj.optJSONArray("sources");
                    importedCount += sources != null ? sources.length() : 0;
                }
            }
            jsonObj.put("searchConfig", searchConfig);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("customData", jsonObj.toString());
            editor.apply();
            // Reinitializes the subscription manager after saving so the imported sources take
            // effect.
            reloadConfig();
            StringBuilder msg = new StringBuilder();
            msg.append("导入成功！\n\n");
            if (importedCount > 0) msg.append("新增 ").append(importedCount).append(" 个源\n");
            if (updatedCount > 0) msg.append("更新 ").append(updatedCount).append(" 个源\n");
            msg.append("\n已生效！");
            Toast.makeText(this, "导入成功！新增 " + importedCount + " 个，更新 " + updatedCount + " 个", Toast.LENGTH_LONG).show();
            outputEdit.setText(msg.toString());
        } catch (JSONException e) {
            Toast.makeText(this, "导入失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
            outputEdit.setText("导入失败：" + e.getMessage());
        }
    }

    public final void reloadConfig() {
        try {
            // Errors are only logged, so the success message is still shown.
            SubscribeManager.getInstance(this).reinitialize(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void roundCorners(final ImageView view) {
        GradientDrawable drawable = new GradientDrawable();
        // A radius of half the height gives fully rounded ends. Callers post this so the height is
        // already measured.
        drawable.setCornerRadius(view.getHeight() / 2);
        drawable.setColor(getResources().getColor(R.color.backgroundShallowColor));
        view.setBackground(drawable);
    }

    public final void roundInputCorners() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(inputEdit.getHeight() / 2);
        drawable.setColor(getResources().getColor(R.color.backgroundShallowColor));
        inputEdit.setBackground(drawable);
    }

    @Override
    public void onClick(View v) {
        // Handles clicks for the action bar, back, clear buttons and tool buttons. A tool button's
        // text is the command name.
        switch (v.getId()) {
            case R.id.actionbar_refresh:
                outputEdit.setText("");
                inputEdit.setText("");
                break;
            case R.id.back:
                finish();
                break;
            case R.id.item_flow_name:
                // The label text of the tapped button is passed as the tool name.
                onToolSelected(((TextView) v).getText().toString());
                break;
            case R.id.activity_tool_clean_input:
                inputEdit.setText("");
                break;
        }
    }
}
