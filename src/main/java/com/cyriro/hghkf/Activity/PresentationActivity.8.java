package com.cyriro.hghkf.Activity;

import app.ads.DensityUtil;
import app.history.EnshrineDao;
import app.history.EnshrineFolderDao;
import player.SourceTab;
import app.dns.ResultInfo;
import match.SearchTask;
import search.SniffResultEvent;
import DorveLix.ThemeColors;
import search.ParseListener;
import search.ItemListener;
import search.LoadResult;
import ZalteVik.SearchManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.cyriro.hghkf.Widget.NormalScrollView;
import com.wbtrans.usapp.omni.R;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PresentationActivity extends BaseActivity implements ParseListener, View.OnClickListener, View.OnLongClickListener, ItemListener {

    public static volatile LoadResult currentSourceInfo;
    public String requestId = String.valueOf(System.currentTimeMillis());

    public boolean collected;                                                         // 是否已收藏
    public int themeIndex;
    public NormalScrollView scrollView;
    public String keyword;                                                                 // 关键字
    public ImageView collectIcon;                                                           // 收藏按钮
    public Boolean hasSearchConfig = null;
    public TextView titleView;
    public TextView emptyView;
    public GridLayout episodeGrid;
    public LinearLayout backToTopView;
    public LinearLayout roleLayout;
    public String castInfo;
    public String subjectId;
    public LinearLayout episodeLayout;
    public View selectedView;                                                                  // 当前选中的项
    public SourceTab currentTab;
    public SniffResultEvent currentSource2;
    public boolean hasSelection;
    public EnshrineFolderDao enshrineFolderDao;                                            // 文件夹相关逻辑
    public EnshrineDao collectionManager;                                            // 收藏管理器
    public SearchManager searchManager;
    public SearchTask currentSource;
    public Intent launchIntent;
    public Handler mainHandler;
    public boolean cacheEnabled;

    public LinkedHashMap sourceMap;
    public ArrayList historyList;

    public String sourceName;

    /**
     * 收藏当前页面
     */
    public final void collectPage(int folderId, String folderName) {

        collected = true;

        // 更新UI
        collectIcon.setBackgroundResource(R.drawable.action_bar_enshirned);

        // 更新浏览历史
        saveRecordToPrimaryStore(null);

        // 更新指定收藏文件夹
        if (folderId > 0) {
            Integer collectionId = collectionManager.findIdByName(keyword);
            // The folder link is skipped when no collection id is found for keyword.
            if (collectionId != null) {
                enshrineFolderDao.addIfAbsent(collectionId, folderId);
            }
        }

        Toast.makeText(this, "已收藏到「" + folderName + "」", Toast.LENGTH_SHORT).show();
    }
    /**
     * Rebuilds the source buttons inside container as copies of the rows in episodeLayout, three
     * per row, and highlights the one whose name equals the current source's shown name.
     */
    public final void layoutSourceItems(LinearLayout container) {
        if (container == null) return;

        container.removeAllViews();

        String currentName = null;

        if (currentSource != null) {
            currentName = currentSource.getShowSourceName();


        }

        int itemHeight = DensityUtil.dpToPx(this, 32.0F);
        int margin = DensityUtil.dpToPx(this, 8.0F);
        int paddingH = DensityUtil.dpToPx(this, 10.0F);
        int radius = DensityUtil.dpToPx(this, 16.0F);
        // Index 1 of the theme array holds the accent colour as an Integer.
        int themeColor = (Integer) ThemeColors.getTheme(themeIndex)[1];

        LinearLayout rowLayout = null;

        int childCount = episodeLayout.getChildCount();

        for (int i = 0; i < childCount; i++) {

            View v = episodeLayout.getChildAt(i);
            if (v == null) continue;

            TextView nameView = v.findViewById(R.id.item_source_name);
            if (nameView == null) continue;

            String name = nameView.getText().toString();

            // 3个一行
            if (rowLayout == null || rowLayout.getChildCount() == 3) {

                rowLayout = new LinearLayout(this);
                rowLayout.setOrientation(LinearLayout.HORIZONTAL);

                LinearLayout.LayoutParams rowParams =
                        new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT
                        );
                rowParams.bottomMargin = margin;
                rowLayout.setLayoutParams(rowParams);

                container.addView(rowLayout);
            }

            // ===== 创建复刻按钮 =====
            TextView tv = new TextView(this);

            LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(
                            0,
                            itemHeight,
                            1
                    );

            // Only cells after the first in a row get a left margin, so the gap sits between cells
            // and not at the row's edge.
            if (rowLayout.getChildCount() > 0) {
                params.leftMargin = margin;
            }

            tv.setLayoutParams(params);
            tv.setGravity(Gravity.CENTER);
            tv.setPadding(paddingH, 0, paddingH, 0);
            tv.setText(name);
            tv.setTextSize(12);
            tv.setSingleLine(true);
            tv.setEllipsize(TextUtils.TruncateAt.END);

            // 背景
            GradientDrawable bg = new GradientDrawable();
            bg.setCornerRadius(radius);

            // When currentSource is null, currentName stays null and no button is highlighted.
            if (name.equals(currentName)) {
                bg.setColor(themeColor);
                tv.setTextColor(Color.WHITE);
                tv.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            } else {
                bg.setColor(getResources().getColor(R.color.backgroundLabelColor));
                tv.setTextColor(getResources().getColor(R.color.textDefaultColor));
                tv.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            }

            tv.setBackground(bg);

            // 点击模拟
            tv.setOnClickListener(v1 -> onSourceItemClicked(v, v1));

            rowLayout.addView(tv);
        }

        // ===== 补齐空位（保证三列对齐）=====
        if (rowLayout != null) {
            while (rowLayout.getChildCount() < 3) {
                View empty = new View(this);

                LinearLayout.LayoutParams params =
                        new LinearLayout.LayoutParams(
                                0,
                                itemHeight,
                                1
                        );
                params.leftMargin = margin;

                empty.setLayoutParams(params);
                rowLayout.addView(empty);
            }
        }
    }

    /**
     * Matches on the label's tag, not its text. Every other label is reset, and selectedView ends
     * on the last match.
     */
    public void selectLabel(String chromeTitle) {
        for (int i = 0; i < episodeGrid.getChildCount(); i++) {
            View item = episodeGrid.getChildAt(i);
            if (item == null) continue;

            TextView label = item.findViewById(R.id.item_label);
            if (label == null) continue;

            // 直接判断 Tag
            Object tag = label.getTag();

            if (tag != null && tag.equals(chromeTitle)) {

                label.setTextColor((Integer) ThemeColors.getTheme(themeIndex)[1]);
                label.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                selectedView = item;
                label.setSelected(true);

            } else {

                label.setTextColor(getResources().getColor(R.color.textShallowColor));
                label.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                label.setSelected(false);
            }
        }
    }

    /**
     * Returns view when it matches sourceName, otherwise keeps selected. A "源…-" prefix is dropped
     * up to the first dash before normalising, so "源1-abc" compares as "abc". A null sourceName
     * always returns selected.
     */
    public final View resolveSourceView(View view, String tileName, String value, View selected) {

        if (sourceName != null) {

            boolean hasDashCurrent = sourceName.startsWith("源")&&sourceName.contains("-");
            boolean hasDashTarget = tileName.startsWith("源")&&tileName.contains("-");

            String cur = hasDashCurrent ? sourceName.substring(sourceName.indexOf("-") + 1) : sourceName;
            String target = hasDashTarget ? tileName.substring(tileName.indexOf("-") + 1) : tileName;

            // 规范化
            String curNorm = PlayerActivity.normalizeSourceName(cur);
            String targetNorm = PlayerActivity.normalizeSourceName(target);

            // 1️⃣ 归一化后匹配
            if (TextUtils.equals(curNorm, targetNorm) && selected == null) {
                return view;
            }

            // 2️⃣ 带前缀的完整匹配
            if (hasDashCurrent && hasDashTarget && TextUtils.equals(sourceName, tileName)) {
                return view;
            }
        }

        return selected;
    }

    /**
     * Any missing field throws JSONException and stops the loop. Roles added before that stay in
     * the layout.
     */
    public void populateRoles(ResultInfo source) {

        String raw = source.getData();

        try {
            JSONObject json = new JSONObject(raw);
            JSONArray items = json.getJSONArray("items");

            // The old children are only removed when there are new items. An empty list just hides
            // the layout.
            if (items.length() > 0) {
                roleLayout.setVisibility(View.VISIBLE);
                roleLayout.removeAllViews();
            } else {
                roleLayout.setVisibility(View.GONE);
            }

            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);

                String name = item.getString("name");
                String role = item.getString("simple_character");

                JSONObject avatar = item.getJSONObject("avatar");
                String imgUrl = avatar.getString("normal");

                View v = createRoleView(imgUrl, name, role);
                roleLayout.addView(v);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void copyToClipboard(String text) {

        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("易看Pro", text);
        clipboard.setPrimaryClip(clip);

        Toast.makeText(this, "复制成功！", Toast.LENGTH_LONG).show();
    }

    /**
     * A null view keeps the previous selectedView, and the scroll below still goes to it.
     */
    public final void selectItem(String tileName, View view, int scrollY) {

        if (view != null) {

            TextView label = view.findViewById(R.id.item_label);

            label.setTextColor((Integer) ThemeColors.getTheme(themeIndex)[1]);
            label.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            label.setSelected(true);

            selectedView = view;
        }

        // The hint is only shown when both the task and currentSource2 exist. Otherwise emptyView
        // keeps its earlier state.
        SearchTask source1 = (SearchTask) sourceMap.get(tileName);

        if (source1 != null && currentSource2 != null) {
            String c = source1.getFindName();

            emptyView.setVisibility(View.VISIBLE);
            emptyView.setText("前往《" + (currentSource2.getSiteUrl() + "-" + c) + "》页面");

        }

        // 👉 控制“回到顶部”按钮显示
        if (scrollY > 80) {
            backToTopView.setVisibility(View.VISIBLE);
        } else {
            backToTopView.setVisibility(View.GONE);
        }

        // 👉 滚动到选中项
        View finalView = selectedView;
        // Posted so the scroll runs after the pending layout pass has placed the views.
        scrollView.post(() -> scrollToView(finalView));
    }

    /**
     * Non-String input gives "". The cut needs a bar after the first character, so "a|b" gives "a"
     * while "|b" is returned whole.
     */
    public final String trimAfterBar(Object obj) {

        if (!(obj instanceof String)) return "";

        String s = (String) obj;

        int idx = s.indexOf("|");

        if (idx > 0) {
            return s.substring(0, idx);
        }
        return s;
    }

    /**
     * When both labels parse as integers, the larger number wins and a tie returns v2, so "3"
     * against "12" returns v2. If either fails to parse, both are compared as strings.
     */
    public View pickSmallerLabel(View v1, View v2) {

        TextView label1 = v1.findViewById(R.id.item_label);
        TextView label2 = v2.findViewById(R.id.item_label);

        // 👉 兜底防 null
        if (label1 == null) return v2;
        if (label2 == null) return v1;

        String value1 = label1.getText().toString();
        String value2 = label2.getText().toString();

        try {
            // 👉 尝试按数字比较
            int num1 = Integer.parseInt(value1);
            int num2 = Integer.parseInt(value2);

            return num1 > num2 ? v1 : v2;

        } catch (NumberFormatException e) {
            // 👉 非数字 → 字符串比较
            if (value1.compareTo(value2) < 0) {
                if (value2.length() >= value1.length()) {
                    return v2;
                }
                return v1;
            } else {
                return v1;
            }
        }
    }

    /**
     * Adds a Header JSON to the url with "&", so the url should already carry a query string.
     */
    public final String appendRequestHeaders(String url) {
        // Checked before the general douban case, so a credits url gets the subject Referer. A
        // null subjectId is written as "null".
        if (url.contains("credits")) {
            url += "&Header={\"Accept\":\"*/*\",\"Accept-Encoding\":\"gzip, deflate, br, zstd\",\"Accept-Language\":\"zh-CN,zh;q=0.9,en;q=0.8,en-GB;q=0.7,en-US;q=0.6\",\"Priority\":\"u=1, i\",\"Referer\":\"https://m.douban.com/movie/subject/" + subjectId + "/\",\"Sec-Ch-Ua\":\"\\\"Not(A:Brand\\\";v=\\\"8\\\", \\\"Chromium\\\";v=\\\"144\\\", \\\"Microsoft Edge\\\";v=\\\"144\\\"\",\"Sec-Ch-Ua-Mobile\":\"?1\",\"Sec-Ch-Ua-Platform\":\"\\\"Android\\\"\",\"Sec-Fetch-Dest\":\"empty\",\"Sec-Fetch-Mode\":\"cors\",\"Sec-Fetch-Site\":\"same-origin\",\"User-Agent\":\"Mozilla/5.0 (Linux; Android 6.0; Nexus 5 Build/MRA58N) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/144.0.0.0 Mobile Safari/537.36 Edg/144.0.0.0\"}";
        } else if (url.contains("douban.com")) {
            url += "&Header={\"Accept\":\"text/html,application/xhtml+xml,application/xml;q=0.9,image/avif,image/webp,image/apng,*/*;q=0.8,application/signed-exchange;v=b3;q=0.7\",\"Accept-Encoding\":\"gzip, deflate, br, zstd\",\"Accept-Language\":\"zh-CN,zh;q=0.9,en;q=0.8,en-GB;q=0.7,en-US;q=0.6\",\"Priority\":\"u=0, i\",\"Referer\":\"https://m.douban.com/tv/\",\"Sec-Ch-Ua\":\"\\\"Not(A:Brand\\\";v=\\\"8\\\", \\\"Chromium\\\";v=\\\"144\\\", \\\"Microsoft Edge\\\";v=\\\"144\\\"\",\"Sec-Ch-Ua-Mobile\":\"?1\",\"Sec-Ch-Ua-Platform\":\"\\\"Android\\\"\",\"Sec-Fetch-Dest\":\"empty\",\"Sec-Fetch-Mode\":\"navigate\",\"Sec-Fetch-Site\":\"same-origin\",\"Upgrade-Insecure-Requests\":\"1\",\"User-Agent\":\"Mozilla/5.0 (Linux; Android 6.0; Nexus 5 Build/MRA58N) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/144.0.0.0 Mobile Safari/537.36 Edg/144.0.0.0\"}";
        }
        return url;
    }
}
