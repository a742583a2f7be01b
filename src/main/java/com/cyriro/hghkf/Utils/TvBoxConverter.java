/*
 * Turns TVBox configuration text into Search_config JSON in four steps. decryptConfig unwraps one
 * of several encodings and rewrites relative paths. parseTvBoxConfig filters the sites array into
 * SourceInfo records and normalizes the parses entries. buildSearchConfig groups those records by
 * jar into JarSources entries, and wrapSearchConfigWithParses prepends a JarParses entry. All
 * methods are static and share only the constant lists, so the caller passes ParseResult.sources
 * and ParseResult.parses between the steps.
 */
package com.cyriro.hghkf.Utils;

import android.text.TextUtils;
import android.util.Base64;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * TVBox 配置转换器
 * 将 TVBox 格式的配置（sites 数组）转换为 Search_config 格式
 */
public class TvBoxConverter {
    
    private static final String TAG = "TvBoxConverter";
    
    // 内置屏蔽黑名单
    private static final String[] BLOCK_KEYWORDS = {
        "公众号",
        "版本",
        "豆瓣",
        "我的",
        "本地",
        "教育",
        "课堂",
        "歌曲",
        "戏曲",
        "体育",
        "直播",
        "扫码",
        "首页",
        "预告",
        "alist",
        "小品",
        "相声",
        "听书",
        "知识",
        "音乐",
        "哔哩",
        "教学",
        "小说",
        "儿歌",
        "更新",
    };
    
    // 屏蔽的 class 关键词
    private static final String[] BLOCK_CLASS_KEYWORDS = {
        "bili",
    };
    
    // 配置中心源关键词
    private static final String[] CONFIG_CENTER_NAME_KEYWORDS = {
        "配置",
        "设置",
    };
    /**
     * Both config-center lists are matched as lowercase substrings of the name or the class, and a
     * match marks a source as non-searchable instead of dropping it.
     */
    private static final String[] CONFIG_CENTER_CLASS_KEYWORDS = {
        "config",
    };
    
    /**
     * 源信息（解析后的中间结构）
     */
    public static class SourceInfo {
        public String name;
        public String className;  // api 中 csp_ 后面的内容
        /**
         * Grouping key in buildSearchConfig: the resolved jar with everything from ;md5; onward
         * removed.
         */
        public String group;      // jar 地址（不含 md5）
        public String jar;        // jar 字段（可能含 md5）
        public Object ext;        // ext 字段
        /**
         * Set to false only for config-center sources in parseTvBoxConfig; buildSearchConfig keeps
         * a source if this flag or configCenter is set.
         */
        public boolean searchable; // 是否参与搜索
        public boolean configCenter; // 是否为配置中心源
        /**
         * Integer.MAX_VALUE means no sort was given; buildSearchConfig omits the sort key for that
         * value.
         */
        public int sort = Integer.MAX_VALUE; // 排序权重，默认 Integer.MAX_VALUE
        
        public SourceInfo(String name, String className, String group, String jar, Object ext) {
            this.name = name;
            this.className = className;
            this.group = group;
            this.jar = jar;
            this.ext = ext;
            this.searchable = true;
            this.configCenter = false;
        }
        
        public String getGroup() {
            return group;
        }
    }
    
    /**
     * 解析结果
     */
    public static class ParseResult {
        public List<SourceInfo> sources = new ArrayList<>();
        /**
         * Stays null when the config has no parses key or no object entries in it.
         */
        public JSONArray parses;  // 解析线路
        public int skipped = 0;   // 跳过的站点数
        /**
         * A non-null value marks failure, but sources gathered before a mid-loop JSON error stay
         * in the list.
         */
        public String error = null;  // 错误信息
        
        public boolean isSuccess() {
            return error == null;
        }
    }
    
    /**
     * 解密 TVBox 配置数据
     *
     * 支持以下加密格式：
     * 1. Base64 自定义格式（含 `**` 标记）
     * 2. AES-CBC 加密格式（含 `2423` 前缀）
     * 3. 纯 Base64 编码
     * 4. 明文 JSON
     *
     * @param encrypted 加密的配置数据
     * @return 解密后的 JSON 字符串，失败返回原始数据
     */
    public static String decryptConfig(String configUrl, String encrypted) {
        // Null or empty input is returned unchanged, null included.
        if (TextUtils.isEmpty(encrypted)) {
            return encrypted;
        }
        
        String trimmed = encrypted.trim();
        
        // 已经是 JSON 明文，直接返回
        if (trimmed.startsWith("{") || trimmed.startsWith("[")) {
            // Plain JSON skips decoding but still has its relative paths rewritten.
            return fixRelativePaths(configUrl, trimmed);
        }
        
        // Decoders run in order: the marker format, then the hex AES format, then plain Base64. A
        // result counts only if it begins with { or [, so a decoder that yields garbage text just
        // passes to the next one.
        try {
            // 检测并解密 Base64 自定义格式
            if (trimmed.contains("**")) {
                String decoded = decryptBase64WithPrefix(trimmed);
                if (!TextUtils.isEmpty(decoded) && (decoded.startsWith("{") || decoded.startsWith("["))) {
                    return fixRelativePaths(configUrl, decoded);
                }
            }
            
            // 检测并解密 AES-CBC 格式
            if (trimmed.startsWith("2423")) {
                String decoded = decryptAesCbc(trimmed);
                if (!TextUtils.isEmpty(decoded) && (decoded.startsWith("{") || decoded.startsWith("["))) {
                    return fixRelativePaths(configUrl, decoded);
                }
            }
            
            // 尝试纯 Base64 解码
            String base64Decoded = tryBase64Decode(trimmed);
            if (!TextUtils.isEmpty(base64Decoded) && (base64Decoded.startsWith("{") || base64Decoded.startsWith("["))) {
                return fixRelativePaths(configUrl, base64Decoded);
            }
        } catch (Exception e) {
        }
        
        // 解密失败，返回原始数据
        return fixRelativePaths(configUrl, trimmed);
    }
    
    /**
     * 修复配置中的相对路径
     * 将 "./" 和 "../" 转换为基于 configUrl 的绝对路径
     */
    private static String fixRelativePaths(String configUrl, String json) {
        // Without a configUrl or any text there is nothing to resolve against, so the text is
        // returned as it is.
        if (TextUtils.isEmpty(configUrl) || TextUtils.isEmpty(json)) {
            return json;
        }
        
        // 获取基础 URL（协议 + 域名 + 路径）
        String baseUrl = getBaseUrl(configUrl);
        if (TextUtils.isEmpty(baseUrl)) {
            return json;
        }
        
        // 替换 "./ 开头的相对路径
        if (json.contains("\"./")) {
            // Replaces every quote followed by ./ anywhere in the text, so any string value
            // starting with ./ is rewritten, not only URL fields. For a configUrl whose path is
            // /p/q/c.json, "./a.jar" becomes the base ending in /p/q/ followed by a.jar.
            json = json.replace("\"./", "\"" + baseUrl);
        }
        
        // 替换 "../ 开头的相对路径（转为基于父目录的路径）
        if (json.contains("\"../")) {
            String parentBaseUrl = baseUrl;
            if (parentBaseUrl.endsWith("/")) {
                parentBaseUrl = parentBaseUrl.substring(0, parentBaseUrl.length() - 1);
            }
            // 向上退一级：移除最后一个路径段
            int lastSlash = parentBaseUrl.lastIndexOf('/');
            // Any slash at index 8 or below is treated as part of the scheme's double slash and is
            // not cut. A base ending in /p/q/ gives a parent ending in /p/.
            if (lastSlash > 8) { // 确保不删除协议部分 https://
                parentBaseUrl = parentBaseUrl.substring(0, lastSlash + 1);
            }
            
            // Only a single leading ../ is replaced in each string.
            json = json.replace("\"../", "\"" + parentBaseUrl);
        }
        
        return json;
    }
    
    /**
     * 获取 URL 的基础部分（协议 + 域名 + 路径目录）
     * 例如：https://example.com/path/config.json -> https://example.com/path/
     */
    public static String getBaseUrl(String url) {
        // Null or empty input yields an empty string, which fixRelativePaths treats as having no
        // base.
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        
        // 找到最后一个 / 的位置
        int lastSlash = url.lastIndexOf('/');
        // Keeps everything through the last slash, so a path /a/b/c.json gives a base ending in
        // /a/b/.
        if (lastSlash > 8) { // 确保不删除协议部分 https://
            return url.substring(0, lastSlash + 1);
        }
        
        // 如果没有找到合适的 /，说明是域名根目录
        return url.endsWith("/") ? url : url + "/";
    }
    
    /**
     * 解密 Base64 自定义格式
     * 格式：前缀 + "**" + Base64数据
     */
    private static String decryptBase64WithPrefix(String encrypted) {
        try {
            // 提取真正的 Base64 数据
            Pattern pattern = Pattern.compile("[A-Za-z0-9]{8}\\*\\*");
            Matcher matcher = pattern.matcher(encrypted);
            if (matcher.find()) {
                // indexOf of the matched text finds the same leftmost position the matcher found,
                // and adding 10 skips the eight-character prefix and both asterisks.
                int start = encrypted.indexOf(matcher.group()) + 10;
                String base64Data = encrypted.substring(start);
                byte[] decoded = Base64.decode(base64Data, Base64.DEFAULT);
                return new String(decoded, StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
        }
        // No marker or a failed decode yields null, which decryptConfig treats as not this format.
        return null;
    }
    
    /**
     * 解密 AES-CBC 格式
     * 格式：以 2423 开头的十六进制串，密钥位于 $# 与 #$ 之间，密文位于 "2324" 之后
     */
    private static String decryptAesCbc(String encrypted) {
        // The whole input is hex-decoded to bytes and read as lowercased text in the platform
        // default charset, to find the key markers and the IV.
        try {
            // 将 hex 转为字符串
            String hexDecoded = new String(hex2byte(encrypted)).toLowerCase();
            
            // 提取密钥（$# 到 #$ 之间的内容）
            int keyStart = hexDecoded.indexOf("$#");
            int keyEnd = hexDecoded.indexOf("#$");
            
            // Both markers must exist, with the end marker after the start; otherwise the method
            // returns null.
            if (keyStart >= 0 && keyEnd >= 0 && keyEnd > keyStart) {
                String key = hexDecoded.substring(keyStart + 2, keyEnd);
                // Truncated or zero-padded to 16 characters, which gives a 16-byte AES-128 key
                // when every character is a single byte.
                key = padEnd(key);
                
                // 提取 IV（最后13个字符）
                String iv = hexDecoded.substring(hexDecoded.length() - 13);
                // The last 13 decoded characters, padded with three zeros to 16, form the IV;
                // decoded text shorter than 13 characters throws and ends as null.
                iv = padEnd(iv);
                
                // 提取真正的密文（2324 后到倒数26位之前）
                int cipherStart = encrypted.indexOf("2324");
                // The ciphertext marker is searched in the original hex input, not in the decoded
                // text.
                if (cipherStart < 0) {
                    return null;
                }
                // Skips the four marker digits and drops the last 26 hex digits, which are the 13
                // bytes already read as the IV.
                String cipherHex = encrypted.substring(cipherStart + 4, encrypted.length() - 26);
                byte[] cipherData = hex2byte(cipherHex);
                
                // AES 解密
                SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES");
                IvParameterSpec ivSpec = new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8));
                
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
                // Padding or key errors throw here and are caught, which yields null.
                byte[] decrypted = cipher.doFinal(cipherData);
                
                return new String(decrypted, StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
        }
        return null;
    }
    
    /**
     * 尝试纯 Base64 解码
     */
    private static String tryBase64Decode(String data) {
        try {
            // All whitespace is removed first so that line-wrapped Base64 decodes. Invalid input
            // makes Base64.decode throw, and the method returns null.
            byte[] decoded = Base64.decode(data.replaceAll("\\s", ""), Base64.DEFAULT);
            return new String(decoded, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * 十六进制字符串转字节数组
     */
    private static byte[] hex2byte(String hex) {
        // A string of odd length drops its last digit, and a non-hex pair throws
        // NumberFormatException. byteValue wraps values above 127, so "ff" becomes -1.
        int len = hex.length() / 2;
        byte[] result = new byte[len];
        for (int i = 0; i < len; i++) {
            result[i] = Integer.valueOf(hex.substring(2 * i, 2 * i + 2), 16).byteValue();
        }
        return result;
    }
    
    /**
     * 将字符串截断或用 0 补齐到 16 位（用于AES密钥）
     */
    private static String padEnd(String key) {
        if (key.length() >= 16) {
            return key.substring(0, 16);
        }
        // Example: "abc" gets the last 13 characters of the zero string appended, giving 16
        // characters.
        return key + "0000000000000000".substring(key.length());
    }
    
    /**
     * 检查是否为 TVBox 格式的配置
     *
     * @param json JSON 字符串
     * @return 是否包含 TVBox 的 sites 字段
     */
    public static boolean isTvBoxFormat(String json) {
        try {
            // True only for a top-level JSON object with a sites key; arrays and unparsable text
            // give false.
            JSONObject config = new JSONObject(json);
            return config.has("sites");
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * 检查是否应该屏蔽该源
     */
    private static boolean shouldBlockSource(String name, Object ext) {
        // ext is searched through toString, so an object or array ext is matched on its JSON text.
        // Any block keyword found as a substring of either lowercased string blocks the source.
        String lowerName = name != null ? name.toLowerCase() : "";
        String lowerExt = ext != null ? ext.toString().toLowerCase() : "";
        
        for (String keyword : BLOCK_KEYWORDS) {
            if (lowerName.contains(keyword) || lowerExt.contains(keyword)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * 检查 className 是否应该屏蔽
     */
    private static boolean shouldBlockByClassName(String className) {
        if (className == null) return false;
        String lowerClass = className.toLowerCase();
        for (String keyword : BLOCK_CLASS_KEYWORDS) {
            if (lowerClass.contains(keyword)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * 检查是否为配置中心源
     */
    private static boolean isConfigCenterSource(String name, String className) {
        // A null name or class is treated as empty and matches nothing.
        String lowerName = name != null ? name.toLowerCase() : "";
        String lowerClass = className != null ? className.toLowerCase() : "";
        for (String keyword : CONFIG_CENTER_NAME_KEYWORDS) {
            if (lowerName.contains(keyword)) return true;
        }
        for (String keyword : CONFIG_CENTER_CLASS_KEYWORDS) {
            if (lowerClass.contains(keyword)) return true;
        }
        return false;
    }
    
    /**
     * 解析 TVBox 配置
     * 
     * @param tvBoxConfig TVBox 格式的配置 JSON 字符串
     * @param configUrl 配置的原始 URL，用于补全相对路径
     * @return ParseResult 包含解析后的源列表、解析线路和统计信息
     */
    public static ParseResult parseTvBoxConfig(String tvBoxConfig, String configUrl) {
        ParseResult result = new ParseResult();
        
        try {
            // Input that is not a JSON object throws JSONException, which sets error and returns
            // the empty result.
            JSONObject config = new JSONObject(tvBoxConfig);
            
            // 检查是否有 sites 字段
            if (!config.has("sites")) {
                result.error = "未找到 sites 字段，不是有效的 TVBox 配置";
                return result;
            }
            
            JSONArray sites = config.getJSONArray("sites");
            // Global spider jar for sites that have no jar of their own. The root sort read next
            // is likewise the fallback for sites without a sort, and stays MAX_VALUE when absent.
            String globalJar = config.optString("spider", "");
            
            // 读取根级别的 sort 配置作为默认值
            int defaultSort = config.optInt("sort", Integer.MAX_VALUE);
            
            // 提取解析线路
            result.parses = extractParses(config, configUrl);
            
            // Parses were extracted before this loop, so a malformed parses field aborts the parse
            // before any site is read.
            for (int i = 0; i < sites.length(); i++) {
                JSONObject site = sites.getJSONObject(i);
                
                // 只处理 type=3 且 api 以 csp_ 开头的源
                int type = site.optInt("type", 0);
                String api = site.optString("api", "");
                
                // Any site other than type 3 with a csp_ api is counted as skipped, not reported
                // as an error.
                if (type != 3 || !api.startsWith("csp_")) {
                    result.skipped++;
                    continue;
                }
                
                // 获取 jar 字段（优先使用 site 自己的，否则用全局的）
                String jar = site.optString("jar", "");
                if (TextUtils.isEmpty(jar)) {
                    jar = globalJar;
                }
                
                // A site with neither its own jar nor a global spider has nothing to group by and
                // is skipped.
                if (TextUtils.isEmpty(jar)) {
                    result.skipped++;
                    continue;
                }
                
                // 补全相对路径
                jar = resolveUrl(jar, configUrl);
                
                // 提取 group（去掉 md5 部分）
                String group = jar;
                // Example: a jar of base;md5;abc gives the group base, so sites that share a base
                // and differ only in md5 land in one group.
                if (group.contains(";md5;")) {
                    group = group.substring(0, group.indexOf(";md5;"));
                }
                
                // 提取 className（csp_ 后面的内容）
                String className = api.substring(4);  // 去掉 "csp_" 前缀
                
                String name = site.optString("name", "未命名");
                
                // 获取 ext 字段并补全相对路径
                Object extObj = null;
                if (site.has("ext")) {
                    Object ext = site.get("ext");
                    // Only string ext values starting with ./, ../ or a single / are resolved;
                    // protocol-relative // values and object or array ext values stay unchanged.
                    if (ext instanceof String) {
                        String extStr = (String) ext;
                        // 处理 ext 中的相对路径
                        if (extStr.startsWith("./") || extStr.startsWith("../") || 
                            (extStr.startsWith("/") && !extStr.startsWith("//"))) {
                            extStr = resolveUrl(extStr, configUrl);
                        }
                        extObj = extStr;
                    } else {
                        extObj = ext;
                    }
                }
                
                // 读取单个 site 的 sort，否则使用根级别 sort
                int siteSort = site.optInt("sort", defaultSort);
                
                // 检查是否为配置中心源（标记为不参与搜索，而不是完全排除）
                if (isConfigCenterSource(name, className)) {
                    // Config-center detection runs before blocking, so these sources are kept even
                    // when a block keyword matches, and they do not count as skipped.
                    SourceInfo source = new SourceInfo(name, className, group, jar, extObj);
                    source.configCenter = true;
                    source.searchable = false;
                    source.sort = siteSort;
                    result.sources.add(source);
                    continue;
                }
                
                // 检查是否应该屏蔽
                if (shouldBlockSource(name, extObj) || shouldBlockByClassName(className)) {
                    // Blocked sources are counted as skipped.
                    result.skipped++;
                    continue;
                }
                
                // 创建源信息
                SourceInfo source = new SourceInfo(name, className, group, jar, extObj);
                source.sort = siteSort;
                result.sources.add(source);
            }
            
        } catch (JSONException e) {
            // A sites value that is not an array, or a sites entry that is not an object, lands
            // here.
            result.error = "JSON 解析失败：" + e.getMessage();
        }
        
        return result;
    }
    
    /**
     * 解析相对路径，转换为绝对路径
     * 
     * @param url 可能是相对路径的 URL
     * @param configUrl 配置的原始 URL 或 jar 的 URL
     * @return 绝对路径的 URL
     */
    public static String resolveUrl(String url, String configUrl) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        
        // 已经是绝对路径
        if (url.startsWith("http://") || url.startsWith("https://")) {
            return url;
        }
        
        // With no configUrl, a relative path is returned unchanged.
        if (TextUtils.isEmpty(configUrl)) {
            return url;
        }

        // 相对路径：./ 开头 - 去掉 ./ 后直接拼接在 configUrl 之后
        if (url.startsWith("./")) {
            return configUrl + url.substring(2);
        }
        
        // 相对路径：../ 开头 - 需要向上退一级目录
        if (url.startsWith("../")) {
            // Each leading ../ drops one path segment from baseDir. For a configUrl path /a/b/ and
            // ../../x.jar, the first pass leaves /a/, the second leaves /, and x.jar is appended.
            String baseDir = configUrl;
            
            // 移除开头的 ../ 部分
            while (url.startsWith("../")) {
                url = url.substring(3);
                
                // 向上退一级目录
                if (baseDir.endsWith("/")) {
                    baseDir = baseDir.substring(0, baseDir.length() - 1);
                }
                
                // 找到最后一个 / 并截断
                int lastSlash = baseDir.lastIndexOf('/');
                if (lastSlash > 8) { // 确保不删除协议部分 https://
                    baseDir = baseDir.substring(0, lastSlash + 1);
                }
            }
            
            return baseDir + url;
        }
        
        // 绝对路径：/ 开头 - 相对于域名根目录
        if (url.startsWith("/")) {
            try {
                URL parsedUrl = new URL(configUrl);
                // Rebuilds the scheme, host and any explicit port (getPort is -1 when absent),
                // then appends the rooted path; a malformed configUrl leaves url unchanged.
                return parsedUrl.getProtocol() + "://" + parsedUrl.getHost() + 
                       (parsedUrl.getPort() > 0 ? ":" + parsedUrl.getPort() : "") + url;
            } catch (Exception e) {
                return url;
            }
        }
        
        // 其他情况，直接拼接在 configUrl 之后
        return configUrl + url;
    }
    
    /**
     * 提取解析线路（parses 字段）并补全相对路径
     * 
     * @param config 完整的 TVBox 配置
     * @param configUrl 配置的原始 URL，用于补全相对路径
     * @return 解析线路数组，如果没有则返回 null
     */
    public static JSONArray extractParses(JSONObject config, String configUrl) throws JSONException {
        // No parses key gives null; a parses value that is not an array throws to the caller.
        if (!config.has("parses")) {
            return null;
        }
        
        JSONArray sourceParses = config.getJSONArray("parses");
        JSONArray result = new JSONArray();
        
        for (int i = 0; i < sourceParses.length(); i++) {
            // Entries that are not objects are dropped.
            JSONObject parse = sourceParses.optJSONObject(i);
            if (parse != null) {
                // 克隆解析配置，并修复 URL 中的相对路径
                JSONObject normalizedParse = new JSONObject(parse.toString());
                String url = normalizedParse.optString("url", "");
                if (!TextUtils.isEmpty(url)) {
                    normalizedParse.put("url", resolveUrl(url, configUrl));
                }
                result.put(normalizedParse);
            }
        }
        
        // An array with no usable entries is reported as null, the same as a missing key.
        return result.length() > 0 ? result : null;
    }
    
    /**
     * 构建 Search_config JSON 数组
     * 按 group 分组，并支持搜索源的 sort 权重
     * 
     * @param sources 源信息列表
     * @param baseName 配置名基础前缀
     * @return JSONArray 格式的 Search_config
     */
    public static JSONArray buildSearchConfig(List<SourceInfo> sources, String baseName) throws JSONException {
        // 按 group 分组
        Map<String, List<SourceInfo>> groupedSources = new LinkedHashMap<>();
        
        for (SourceInfo source : sources) {
            // 跳过既不参与搜索也不是配置中心的源
            if (!source.searchable && !source.configCenter) continue;
            
            // LinkedHashMap keeps the groups in the order their first source appears, which fixes
            // the letter each group gets.
            if (!groupedSources.containsKey(source.getGroup())) {
                groupedSources.put(source.getGroup(), new ArrayList<>());
            }
            groupedSources.get(source.getGroup()).add(source);
        }
        
        JSONArray searchConfig = new JSONArray();
        // Letters start at A and advance once per emitted group, so the third group is named
        // baseName plus C.
        int configIndex = 'A';
        
        for (Map.Entry<String, List<SourceInfo>> entry : groupedSources.entrySet()) {
            List<SourceInfo> groupList = entry.getValue();
            
            if (groupList.isEmpty()) continue;
            
            // The first source's jar stands for the whole group; md5 values on later sources are
            // not used.
            String jar = groupList.get(0).jar;
            
            // 从 jar 字段拆分出 md5 部分
            // 格式：baseUrl;md5;md5Value
            String md5 = "";
            String group;
            if (jar.contains(";md5;")) {
                // split drops trailing empty strings, so a jar ending in ;md5; with nothing after
                // it yields one part and no md5 key.
                String[] parts = jar.split(";md5;");
                group = parts[0];
                if (parts.length > 1) {
                    md5 = parts[1];
                }
            } else {
                group = jar;
            }
            
            // 使用 JSONObject 构建配置对象
            JSONObject configObj = new JSONObject();
            configObj.put("configType", "JarSources");
            configObj.put("configName", baseName + (char)(configIndex++));
            configObj.put("jar", group);
            if (!md5.isEmpty()) {
                configObj.put("md5", md5);
            }
            
            // 读取所有源中最小的 sort 作为配置的排序值
            int minSort = Integer.MAX_VALUE;
            // The group's sort is its smallest source sort; when every source is unset it stays
            // MAX_VALUE and the key is omitted.
            for (SourceInfo source : groupList) {
                if (source.sort < minSort) minSort = source.sort;
            }
            if (minSort != Integer.MAX_VALUE) configObj.put("sort", minSort);
            
            // 构建 sources 数组
            JSONArray sourcesArray = new JSONArray();
            for (SourceInfo source : groupList) {
                JSONObject sourceObj = new JSONObject();
                sourceObj.put("name", source.name);
                sourceObj.put("class", source.className);
                // 保留 ext 字段（如果有）
                if (source.ext != null) {
                    // ext is put exactly as read from the site, either a resolved string or the
                    // original JSON value.
                    sourceObj.put("ext", source.ext);
                }
                // 保留源的 sort 权重（如果有）
                if (source.sort != Integer.MAX_VALUE) {
                    sourceObj.put("sort", source.sort);
                }
                sourcesArray.put(sourceObj);
            }
            configObj.put("sources", sourcesArray);
            
            searchConfig.put(configObj);
        }
        
        return searchConfig;
    }
    
    /**
     * 将解析线路添加到 Search_config 中
     * 创建一个 JarParses 类型的配置并放在数组最前面
     * 
     * @param searchConfig 原始的 Search_config 数组
     * @param parses 解析线路数组
     * @return 新的 Search_config 数组（包含解析线路）
     */
    public static JSONArray wrapSearchConfigWithParses(JSONArray searchConfig, JSONArray parses) throws JSONException {
        // With no parses, the same searchConfig instance is returned, even when it is null.
        if (parses == null || parses.length() == 0) {
            return searchConfig;
        }
        
        JSONArray newConfig = new JSONArray();
        
        // The JarParses entry always comes first in the new array.
        JSONObject parseObj = new JSONObject();
        parseObj.put("configType", "JarParses");
        parseObj.put("configName", "JarParses");
        parseObj.put("parses", parses);
        newConfig.put(parseObj);
        
        // 将原有的配置追加到 parses 配置之后
        if (searchConfig != null) {
            // A null searchConfig yields an array holding only the parses entry.
            for (int i = 0; i < searchConfig.length(); i++) {
                newConfig.put(searchConfig.get(i));
            }
        }
        
        return newConfig;
    }
}
