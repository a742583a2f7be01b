/*
 * Robolectric tests for the tool screen, which turns the text in inputEdit into outputEdit using
 * the tool whose button label is clicked. The run helper clears the output, clicks the button with
 * the matching label and idles the main looper, so posted results are in place before they are
 * read. The tests cover each text codec's round trip and errors reported through the output box, a
 * toast or a dialog. They also cover the subscription conversion, which shows a sheet and, on
 * import, writes JarSources entries into the "subscribe" preferences.
 */
package com.cyriro.hghkf.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import app.activity.AppToolActivity;
import app.prefs.XmlPreferences;

import com.wbtrans.usapp.omni.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ToolActivityTest {

    /** Types the input, taps the tool's button and returns the output box. */
    static String run(ToolActivity a, String tool, String input) {
        // Clearing first means a tool that only shows a toast returns an empty result instead of
        // the previous output.
        a.outputEdit.setText("");
        a.inputEdit.setText(input);
        // Every child whose label equals tool is clicked; if no label matches, nothing runs and
        // the empty output is returned.
        for (int i = 0; i < a.buttonLayout.getChildCount(); i++) {
            TextView b = (TextView) a.buttonLayout.getChildAt(i);
            if (b.getText().toString().equals(tool)) b.performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        return a.outputEdit.getText().toString();
    }

    @Test
    public void eachTextToolTurnsTheInputIntoItsOutput() {
        ToolActivity a = Robolectric.buildActivity(AppToolActivity.class).setup().get();
        // The Base64 output may end with a line break, hence the trim; decoding gives back the
        // exact text.
        assertEquals("5Lit5paHIGFi", run(a, "Base64加密", "中文 ab").trim());
        assertEquals("中文 ab", run(a, "Base64解密", "5Lit5paHIGFi"));
        // This is form URL encoding: the space becomes +, and the reserved characters and the
        // UTF-8 bytes of the Chinese character become percent escapes.
        assertEquals("a+b%26c%3D%E4%B8%AD", run(a, "UrlCode加密", "a b&c=中"));
        assertEquals("a b&c=中", run(a, "UrlCode解密", "a+b%26c%3D%E4%B8%AD"));
        assertEquals("&lt;a&gt;&amp;&lt;/a&gt;", run(a, "Html加密", "<a>&</a>"));
        assertEquals("<b>&</b>", run(a, "Html解密", "&lt;b&gt;&amp;&lt;/b&gt;"));
        assertEquals("\\u4e2d\\u0041", run(a, "Unicode加密", "中A"));
        assertEquals("中A", run(a, "Unicode解密", "\\u4e2d\\u0041"));
        // The formatter keeps the keys in input order, indents with a tab and keeps null.
        assertEquals("{\n\t\"b\":1,\n\t\"a\":null\n}", run(a, "Json格式化", "{\"b\":1,\"a\":null}"));
        // The brackets hold the two arguments separated by @, and the parentheses hold the target,
        // so x_y becomes x-y.
        assertEquals("x-y", run(a, "String工具测试", "String.replace[_@-](x_y)"));
    }

    @Test
    public void badInputGetsTheToolsError() {
        ToolActivity a = Robolectric.buildActivity(AppToolActivity.class).setup().get();
        assertEquals("非Json数据无法使用此工具格式化！", run(a, "Json格式化", "not json"));
        // Text that looks like JSON but is malformed returns the parser's exception text instead
        // of the fixed message above.
        assertTrue(run(a, "Json格式化", "{\"a\":}").startsWith("com.alibaba.fastjson.JSONException"));
        // A single character is not valid Base64, so the tool reports through a toast rather than
        // the output box.
        run(a, "Base64解密", "a");
        assertEquals("不能再解密咯！", ShadowToast.getTextOfLatestToast());
        run(a, "WebPage1获取代码", "ftp://x");
        assertEquals("请输入htt或POST开头的链接！", ShadowToast.getTextOfLatestToast());
        a.outputEdit.setText("abc");
        a.inputEdit.setText("(");
        // The expression tool is called directly; the lone parenthesis fails to compile as a
        // regex, and the exception text is shown in a dialog.
        a.onToolSelected("测试表达式");
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString().startsWith("java.util.regex.PatternSyntaxException"));
        assertEquals("未找到 sites 字段！\n\n请确保输入的是有效的 TVBox 订阅格式。", run(a, "TVBox订阅转换", "{\"x\":1}"));
    }

    @Test
    public void tvboxSitesAreConvertedAndImportedIntoTheSearchConfig() throws Exception {
        ToolActivity a = Robolectric.buildActivity(AppToolActivity.class).setup().get();
        // There are two type 3 sites with csp_ APIs, one relying on the top-level spider jar and
        // one with its own jar, plus one type 1 site that is skipped.
        run(a, "TVBox订阅转换", "{\"spider\":\"http://127.0.0.1:9/s.jar;md5;ab\",\"sites\":["
                + "{\"type\":3,\"api\":\"csp_Alpha\",\"name\":\"A\",\"ext\":\"e\"},"
                + "{\"type\":3,\"api\":\"csp_Beta\",\"name\":\"B\",\"jar\":\"http://127.0.0.1:9/b.jar\"},"
                + "{\"type\":1,\"api\":\"http://127.0.0.1:9/api\",\"name\":\"C\"}]}");
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertEquals("找到 2 个可用源，跳过 1 个非CSP源", ((TextView) sheet.findViewById(R.id.tvbox_import_info)).getText().toString());
        sheet.findViewById(R.id.btn_import).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // customData is stored as a JSON string, and its searchConfig array holds one entry per
        // imported site.
        JSONArray config = new JSONObject(XmlPreferences.open(a, "subscribe").getString("customData", "{}")).getJSONArray("searchConfig");
        assertEquals(2, config.length());
        JSONObject first = config.getJSONObject(0);
        assertEquals("JarSources", first.getString("configType"));
        // The spider's ;md5;ab suffix is cut off, leaving the bare jar URL.
        assertEquals("http://127.0.0.1:9/s.jar", first.getString("jar"));
        // The class is the api value with its csp_ prefix removed.
        assertEquals("Alpha", first.getJSONArray("sources").getJSONObject(0).getString("class"));
        // A site's own jar takes the place of the spider jar.
        assertEquals("http://127.0.0.1:9/b.jar", config.getJSONObject(1).getString("jar"));
    }
}
