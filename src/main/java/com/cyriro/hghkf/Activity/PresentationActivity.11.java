package com.cyriro.hghkf.Activity;

import ZalteVik.CodeCallback;
import ZalteVik.FilterGroup;
import search.FinishListener;
import ZalteVik.SearchManager;
import search.SourceCallback;
import search.SourceSite;

import app.ads.ActivityChecker;
import util.NetworkUtil;

import app.dns.ErrorInfo;
import app.dns.ResultInfo;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyriro.hghkf.APPApplication;
import com.cyriro.hghkf.Widget.NormalScrollView;
import com.cyriro.hghkf.Widget.SwipeView.SwipeRefreshLayout;
import com.cyriro.hghkf.Widget.ThunderServer.ThunderLinkChecker;
import com.wang.avi.AVLoadingIndicatorView;
import com.wbtrans.usapp.omni.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import check.SourceSupportChecker;
import app.activity.dialog.AlertDialogWrapper;
import events.EventHandler;
import events.EventHub;
import find.FindItem;
import panel.PanelController;
import player.PlayerEventSource;
import app.activity.AppSearchActivity;
import ui.SystemBarUtil;

import org.greenrobot.eventbus.ThreadMode;

public class PresentationActivity extends BaseActivity implements SourceCallback, View.OnClickListener,
        View.OnLongClickListener, FinishListener {
    public com.nostra13.universalimageloader.core.oOOoou15foOOooucb5u15f imageLoader;
    public TextView titleView;
    public View headerView;
    public LinearLayout labelContainer;
    public LinearLayout tagContainer;
    public boolean loaded;
    public boolean isLoading;
    public SwipeRefreshLayout refreshLayout;
    public SharedPreferences prefs2;
    public LinearLayout episodeLayout;
    public NormalScrollView scrollView;
    public ImageView coverView;
    public LinearLayout actionBarContainer;
    public View contentView2;
    public ImageView actionIcon1;
    public ImageView actionIcon2;
    public ImageView actionIcon3;
    public TextView actionBarName;
    public TextView nameView;
    public ImageView actionIcon4;
    public AVLoadingIndicatorView loadingView;
    public String detailUrl;
    public LinkedHashMap sourceMap;
    public TextView hintView;
    public String keyword;
    public String imageUrl;
    public String episodeId;
    public FilterGroup sourceProvider;
    public FindItem currentSource;
    public SourceSite currentSite;
    public View selectedView;
    public boolean canGoBack;
    public PlayerEventSource playerEventSource;
    public TextView labelView;
    public String sourceKey;
    public PanelController panelController;
    public boolean hasSelection;
    public SearchManager searchManager;
    public boolean cacheEnabled;
    public View footerView;
    public String sourceTag;
    public boolean useSniffer = false;
    public boolean nameHidden = true;
    // Identifies this screen in events sent back by the player
    public String instanceId = String.valueOf(System.currentTimeMillis());
    public Boolean analysisApiLoaded = null;

    @EventHandler(threadMode = ThreadMode.MAIN)
    @SuppressLint("MissingPermission")
    public void onExitPIPModel(PlayerActivity.ExitPipEvent event) {
        // Only the screen whose instanceId launched the player reacts. The flag 2 is
        // ActivityManager.MOVE_TASK_NO_USER_ACTION.
        if (!TextUtils.equals(event.mode, instanceId)) return;
        // Bring this screen's task back to the front
        ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).moveTaskToFront(getTaskId(), 2);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Tells the player this screen has resumed.
        PlayerActivity.playbackState.mode = "resume";
        EventHub.getDefault().post(PlayerActivity.playbackState);
        if (headerView != null && APPApplication.hideOnResume)
            headerView.setVisibility(View.GONE);
    }

    @EventHandler(threadMode = ThreadMode.MAIN)
    public void onGetWebCodeFailure(ErrorInfo error) {
        // Fetch results are broadcast to every subscriber; only those tagged with this activity
        // are handled.
        if (error.getTag() != this) return;
        if (!NetworkUtil.isNetworkAvailable(this)) {
            Toast.makeText(this, "请检查网络后重试！", Toast.LENGTH_SHORT).show();
        } else {
            // Without an episode id, the search screen opens with the current keyword.
            if (TextUtils.isEmpty(episodeId)) {
                Toast.makeText(this, "获取失败，为您开启搜来源功能！", Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(this, AppSearchActivity.class);
                intent.putExtra("searchName", keyword);
                intent.putExtra("firstSearchSource", true);
                startActivity(intent);
            } else Toast.makeText(this, "获取失败，请稍后重试！", Toast.LENGTH_SHORT).show();
        }
        // Loading state is reset on every failure path, whether or not the search screen was
        // opened.
        loadingView.setVisibility(View.GONE);
        refreshLayout.setRefreshing(false);
        isLoading = false;
    }

    @EventHandler(threadMode = ThreadMode.MAIN)
    public void onGetWebCodeSuccess(ResultInfo result) {
        // Only results tagged with this activity are handled. Result codes other than 0, 1 and 2
        // are ignored.
        if (result.getTag() != this) return;
        switch (result.getCode()) {
            case 0 -> handleWebCodeSuccess(result);
            case 1 -> {
                String html = result.getHtml();
                String url;
                // A script redirect page: follow its target instead
                if (html.contains("window.location.replace('")) {
                    // 25 is the length of "window.location.replace('", so start lands on the first
                    // character of the target and end on its closing quote. For
                    // "window.location.replace('/v/9')" the result is "/v/9".
                    int start = html.indexOf("window.location.replace('") + 25;
                    int end = html.indexOf("'", start);
                    url = html.substring(start, end);
                } else url = result.getUrl();
                openUrl(url);
            }
            case 2 -> handleSniffResult(result);
        }
    }

    @Override
    public void onFinish() {
        // Runs when the source search ends with nothing listed. If the sniffer preference is
        // already on, only the empty tip is shown.
        if (episodeLayout.getChildCount() == 0) {
            if (prefs2.getBoolean("useSniffer", false)) {
                showEmptyTip();
                return;
            }
            // Sniff mode is always entered here; the toast appears only when the analysis API is
            // loaded or caching is off.
            if (analysisApiLoaded || !cacheEnabled)
                Toast.makeText(this, "切换为解析嗅探模式", Toast.LENGTH_SHORT).show();
            switchToSniffMode();
        }
        refreshLayout.setRefreshing(false);
        isLoading = false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the inner panel only when a player exists, is not busy and canGoBack is set.
        // Otherwise normal back handling applies.
        if (keyCode == KeyEvent.KEYCODE_BACK && playerEventSource != null
                && !playerEventSource.isBusy() && canGoBack) {
            closeInnerPanel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void onSourceLongClickEvent(View view) {
        TextView textView = view.findViewById(R.id.item_source_name);
        String key = textView.getText().toString();
        // Without a search manager, or with no matching result, the source name itself is used as
        // the URL.
        SourceSite site = searchManager != null ? searchManager.findResult(key)
                : null; // 根据关键字到搜素结果中匹配链接
        String url;
        if (site == null) {
            url = key;
        } else {
            url = site.getSiteUrl();
        }

        FindItem item = (FindItem) sourceMap.get(key);
        String name = (item != null ? item.getFindName() : "\u93c8\ue046\u7161");

        // The first item becomes choice 0 and the second choice 1 in handleSourceChoice.
        String[] items = new String[]{"“" + key + "” 的 《" + name + "》 匹配错了", "此视频不使用 “" + url + "”"};
        var builder = new AlertDialogWrapper.Builder(this);
        builder.setBuilderTitle("调整匹配来源：");
        String finalUrl = url;
        builder.setItems(items, (dia, i) -> handleSourceChoice(key, view, finalUrl, dia, i));
        builder.create().show();
    }

    @Override
    public boolean onLongClick(View view) {
        switch (view.getId()) {
            case R.id.item_source_linearlayout:
                // Long-pressing a source does nothing in sniffer mode.
                if (!useSniffer) onSourceLongClickEvent(view);
                break;
            case R.id.item_label:
                String key = (String) view.getTag();
                FilterGroup providerClass = sourceProvider;
                // Waits until the provider options and the current source have both loaded.
                if (providerClass == null || providerClass.getOptions() == null || currentSource == null) {
                    Toast.makeText(this, "数据加载中，请稍候", Toast.LENGTH_SHORT).show();
                } else {
                    String url = (String) sourceProvider.getOptions().get(key);
                    selectLabel(key);
                    searchManager.search(currentSource, sourceProvider, url, new CodeCallback() {
                        @Override
                        public void onSuccess(String url, Object rule) {
                            // Search-engine query links are resolved by fetching the page instead
                            // of being opened directly.
                            if (url.contains("query=") && url.contains("sogou.com")) {
                                getWebCodeGetter(PresentationActivity.this).getWebCodeWithData(1, url, key);
                                Toast.makeText(PresentationActivity.this, "获取真实连接！", Toast.LENGTH_LONG).show();
                                return;
                            }
                            String ruleKey = convertToKey(PresentationActivity.this, rule);
                            // Jumping to a URL is allowed only for sniff-type sources; other
                            // sources get a toast instead.
                            if ((!getPlayInfo(PresentationActivity.this).getGroupTag().equals("unknown")
                                    && !"unknown".equals(ruleKey))
                                    || ThunderLinkChecker.isThunderLink(url) || SourceSupportChecker.isSupported(getHintView(PresentationActivity.this)))
                                Toast.makeText(PresentationActivity.this, "非嗅探类型无法设置跳转！", Toast.LENGTH_LONG).show();
                            else
                                PresentationActivity.this.openUrl(url);
                        }

                        @Override
                        public void onFailure(Exception e) {
                            Toast.makeText(PresentationActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                }
                break;
            case R.id.presentation_actionbar_title:
            case R.id.presentation_actionbar_name:
                onTitleClick();
                break;
            case R.id.presentation_picture:
                try {
                    if (ActivityChecker.isAlive(this)) {
                        String enUrl = imageUrl.substring(imageUrl.lastIndexOf("http"));
                        String deUrl = URLDecoder.decode(enUrl, "utf-8");
                        copyToClipboard(deUrl);
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                break;
        }
        return true;
    }

    public final void handleSourceChoice(String key, View view, String finalUrl, DialogInterface dia, int i) {
        switch (i) {
            case 0: // 减除规则
                // Rules are keyed by keyword@sourceKey@episodeId. "minus" drops this source, and
                // its row is removed before the list is refetched.
                saveCustomData("searchManager", keyword + "@" + sourceKey + "@" + episodeId, "minus", key, false);
                episodeLayout.removeView(view);
                CheckToReGetItem(view);
                fallbackToSniff();
                break;
            case 1:
                // "hide" keeps the match but stops this video from using the URL.
                saveCustomData("searchManager", keyword + "@" + sourceKey + "@" + episodeId, "hide", key, false);
                saveSourceChoice(finalUrl, null);
        }
    }

    public final void saveSearchRule(EditText editText, CheckBox checkboxOneKeyword, CheckBox checkboxTwo1, String key, CheckBox checkboxTwo2, boolean reset, DialogInterface dialogInterface, int i) {
        String selectKeyword = editText.getText().toString();
        // The text needs three @-separated parts. The first group is greedy, so "a@b@c@d" splits
        // as "a@b", "c" and "d".
        Matcher matcher = Pattern.compile("(.+)@(.+)@(.+)").matcher(selectKeyword);
        if (matcher.find()) {
            selectKeyword = buildRuleText(matcher, checkboxOneKeyword, checkboxTwo1);
            // Counts as unchanged only if the text equals the old key and the checkbox matches its
            // previous state.
            if (selectKeyword.equals(key) && checkboxTwo2.isChecked() == reset) {
                Toast.makeText(getApplication(), "未修改！", Toast.LENGTH_SHORT).show();
            } else {
                saveCustomData("searchManager", keyword + "@" + sourceKey + "@" + episodeId,
                        checkboxTwo2.isChecked() ? "replace" : "final", selectKeyword, true);
                fallbackToSniff();
            }
        } else {
            Toast.makeText(getApplication(), "格式不正确！", Toast.LENGTH_SHORT).show();
        }
    }

    public final void openLinkFromText(String text, DialogInterface dialogInterface, int i) {
        try {
            // Strips the 5-character "POST:" prefix. The Header cut also drops the one character
            // before the marker, and the Body cut drops the five characters before its marker.
            text = text.startsWith("POST:") ? text.substring(5) : text;
            text = text.contains("Header={") ? text.substring(0, text.indexOf("Header={") - 1) : text;
            text = text.contains("Body={") ? text.substring(0, text.indexOf("Body={") - 5) : text;

            Intent intent = new Intent();
            // The link opens in a separate task from this screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(text));
            startActivity(intent);
        } catch (Throwable e) {
        }
    }

    public final void scrollToTop() {
        // selectedView must be set; it is scrolled to the top of the view.
        scrollView.smoothScrollTo(0, selectedView.getTop());
    }

    public final void releaseAndFinish(DialogInterface dialogInterface, int i) {
        // The player is released before the screen closes.
        playerEventSource.release();
        finish();
    }

    // Fades the action bar in and recolors its icons as the page scrolls
    public final void applyHeaderAlpha(int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        // scrollY is clamped to 0..255. For example, 300 becomes 255 and -10 becomes 0.
        int alpha = scrollY > 255 ? 255 : Math.max(scrollY, 0);
        actionBarContainer.getBackground().setAlpha(alpha);
        nameView.setAlpha((float) (alpha));
        contentView2.setAlpha((float) (alpha));
        // The action bar title fades out as the bar fades in.
        actionBarName.setAlpha(255 - alpha);

        actionBarContainer.getBackground().setAlpha(alpha);
        nameView.setAlpha((float) (alpha));
        contentView2.setAlpha((float) (alpha));
        actionBarName.setAlpha(255 - alpha);
        if (!hasSelection) {
            // Past 70 px the status bar turns dark and the name shows. This is skipped while a
            // selection is active.
            if (scrollY < 70) {
                SystemBarUtil.setLightStatusBar(this);
                nameHidden = true;
                nameView.setVisibility(View.INVISIBLE);
            } else {
                SystemBarUtil.setDarkStatusBar(this);
                nameHidden = false;
                nameView.setVisibility(View.VISIBLE);
            }
            // The icon grey runs opposite to the bar alpha. At alpha 0, "ff" becomes "ffffff"
            // (white). At alpha 100, 155 is "9b", giving "9b9b9b". At alpha 255, "0" becomes "000"
            // and is doubled to "000000" (black).
            String light = Integer.toHexString(255 - alpha);
            String dark = light + light + light;
            if (dark.length() == 3) dark += dark;
            ColorStateList stateList = ColorStateList.valueOf(Color.parseColor("#" + dark));
            actionIcon1.setBackgroundTintList(stateList);
            actionIcon2.setBackgroundTintList(stateList);
            actionIcon4.setBackgroundTintList(stateList);
            actionIcon3.setBackgroundTintList(stateList);
            nameView.setTextColor(Color.parseColor("#" + dark));
        }
    }
}
