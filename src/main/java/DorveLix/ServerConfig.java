/*
 * Holds the app's server and page addresses as static state. It keeps a built-in table of name/URL
 * pairs, the active table, a danmaku address, a CARMI base address and fixed links for feedback,
 * survey, error, privacy, share and support pages. fetchServers passes an embedded string to
 * ConfigCodec.decode, parses the result with parseServers and installs it in activeServers. It
 * falls back to a fresh copy of the built-in table when decoding throws or parsing yields nothing.
 * getActiveServerUrl then reads the row picked by APPApplication.serverIndex.
 */
package DorveLix;

import app.ads.ActivityChecker;
import app.ads.ConfigCodec;

import android.content.Context;

import com.cyriro.hghkf.APPApplication;

public class ServerConfig {

    /** 内置服务器列表 */
    public static final String[][] defaultServers = {
        { "\u9ed8\u8ba4\u670d", "https://www.appsite.example/json/Config.json" },
        { "\u5907\u7528\u670d", "https://backup.storage.example/New_Config.json" },
        { "\u6d4b\u8bd5\u670d", "https://test.storage.example/New_Config.json" },
    };

    /** 当前使用的服务器列表 */
    public static String[][] activeServers = copyDefaultServers();

    /** 弹幕服务地址 */
    public static String danmuUrl = "http://server.danmaku.example/danmu";

    /** 复制一份内置服务器列表 */
    public static String[][] copyDefaultServers() {
        // Each row is a new array, so later writes to rows of activeServers never reach
        // defaultServers.
        String[][] copy = new String[defaultServers.length][2];
        for (int i = 0; i < defaultServers.length; i++) {
            copy[i][0] = defaultServers[i][0];
            copy[i][1] = defaultServers[i][1];
        }
        return copy;
    }

    /** 解析服务器字符串（名称@地址，以 # 分隔），格式错误时返回空数组 */
    public static String[][] parseServers(String input) {
        // A null or blank input yields a zero-length table, which fetchServers treats as a failed
        // parse.
        if (input == null || input.trim().isEmpty()) return new String[0][0];
        String[] entries = input.split("#");
        String[][] result = new String[entries.length][2];
        for (int i = 0; i < entries.length; i++) {
            // The limit of 2 splits on the first '@' only, so "A@x@y" gives name "A" and URL
            // "x@y"; "A@u1#B@u2" gives two rows.
            String[] parts = entries[i].split("@", 2);
            // One malformed entry rejects the whole input rather than being skipped, so "A@u1#B"
            // returns an empty table.
            if (parts.length < 2 || parts[0].isEmpty() || parts[1].isEmpty()) {
                return new String[0][0];
            }
            result[i][0] = parts[0];
            result[i][1] = parts[1];
        }
        return result;
    }

    /**
     * 解码内嵌的服务器列表
     * 解码成功且结果非空时使用解码结果，否则使用代码里的内置列表
     */
    public static void fetchServers() {
        try {
            String encoded = "wRkOwAwavfoDG6XqT71pEYylTtTtBcLXStbhBcDZBsfpRsulGszkPcbdBcfpRsuZvQI7vvIevfoDG6XqT71pEYylPMjXRYqnCZKpE3KsC3amBcDlSovXOsDbR6LoONHbBcrvSMDiRtLaBcDlRIzEPNTVGszkPcbdBcfpRsuZvhMBwA+LvfoDG6XqT71pEYylPMjXRYvlStCjOMDZPMnbSc5qPIvXR6bvTMvZSovZRsqlJcLtNqDlRcPfPovgSszk";
            String decoded = ConfigCodec.decode(encoded);
            String[][] result = parseServers(decoded);
            // Only a non-empty parse replaces the table; otherwise control falls through to the
            // built-in copy below.
            if (result.length > 0) {
                activeServers = result;
                return;
            }
        } catch (Throwable t) {
            new StringBuilder().append("serverDecode failed, using built-in servers: ").append(t.getClass().getSimpleName());
        }
        // Reached after an empty parse or any Throwable from decoding or parsing; a fresh copy is
        // installed rather than defaultServers itself.
        activeServers = copyDefaultServers();
    }

    /** 反馈页面地址 */
    public static String getFeedbackUrl() {
        return "https://www.wjx.cn/vm/FEEDBACK_FORM_ID.aspx";
    }

    /** 问卷调查地址 */
    public static String getSurveyUrl() {
        return "https://www.wjx.cn/vm/SURVEY_FORM_ID.aspx";
    }

    /** 获取当前选中服务器地址 */
    public static String getActiveServerUrl() {
        // serverIndex must be below activeServers.length; a decoded table shorter than the index
        // throws ArrayIndexOutOfBoundsException.
        return activeServers[APPApplication.serverIndex][1];
    }

    public static String getChannel(Context context) {
        return ActivityChecker.getChannel(context);
    }

    /** CARMI 服务地址; the system property carmi.url points it elsewhere (tests, tries). */
    public static String carmiBaseUrl = System.getProperty("carmi.url", "http://carmi.appsite.example/carmi/");

    public static String getCarmiBaseUrl() {
        return carmiBaseUrl;
    }

    /** 服务器错误页面 */
    public static String getServerErrorUrl() {
        return "https://www.appsite.example/serverError.html";
    }

    /** 隐私政策页面 */
    public static String getPrivacyPolicyUrl() {
        return "https://www.appsite.example/%E9%9A%90%E7%A7%81%E6%94%BF%E7%AD%96.html";
    }

    /** 分享页面 */
    public static String getShareUrl() {
        return "https://www.appsite.example/share.html";
    }

    /** 支持页面 */
    public static String getSupportUrl() {
        return "https://support.qq.com/product/PRODUCT_ID";
    }
}
