package com.cyriro.hghkf.Activity;

import app.activity.dialog.AlertDialogWrapper;
import app.history.HistoryDao;
import app.history.HistoryItem;
import image.ImageOptions;
import link.SourceSupportChecker;
import loader.DetailLoader;
import ZalteVik.BookInfo;
import ZalteVik.CodeCallback;
import search.ParseListener;
import search.PlayInfo;
import search.SearchListener;
import ZalteVik.SearchManager;
import sniff.SniffParams;
import app.download.item.SniffResponse;
import app.download.item.SnifferCallback;
import app.download.item.SourceLoader;
import source.SourceItem;
import DorveLix.ThemeColors;
import app.ads.FileUtils;
import app.ads.ScreenUtils;

import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import com.cyriro.hghkf.Widget.NormalScrollView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.wang.avi.AVLoadingIndicatorView;
import com.wbtrans.usapp.omni.R;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.regex.Matcher;
import org.json.JSONObject;

public class PresentationActivity extends BaseActivity
        implements SearchListener, View.OnClickListener, View.OnLongClickListener, ParseListener {

    public static volatile LinkedHashMap sharedRecords;

    public ImageLoader imageLoader;
    public TextView emptyView;
    public TextView statusText;
    public View rewardButton;
    public boolean rewardLoading;
    public LinearLayout tagLayout;
    public LinearLayout sourceLayout;
    public LinearLayout roleLayout;
    public boolean detailLoaded;
    public boolean collected;
    public HistoryDao dataHelper;
    public int themeIndex;
    public GridLayout episodeGrid;
    public GridLayout recommendGrid;
    public LinearLayout episodeLayout;
    public DetailLoader detailLoader;
    public NormalScrollView scrollView;
    public View contentView;
    public ImageView backdropView;
    public ImageView coverView;
    public AVLoadingIndicatorView loadingView;
    public String keyword;
    public JSONObject detailJson;
    public String year;
    public String sourceName;
    public String currentUrl;
    public PlayInfo headerSource;
    public SourceItem currentSource;
    public BookInfo currentSource2;
    public String defaultTag;
    public SearchManager searchManager;
    public LinearLayout commentLayout;
    public Handler mainHandler;
    public boolean expanded;
    public View headerView;
    public LinkedList pendingTasks;
    public Runnable pendingRunnable;
    public String sourceName2;
    public final HashMap cacheMap = new HashMap();
    public Boolean sourceAvailable = null;
    public ArrayList commentViews = new ArrayList();
    public final Handler uiHandler = new Handler(Looper.getMainLooper());

    /**
     * A downloaded copy of the episode wins: it plays straight away and no source search runs.
     * Otherwise history is written first with a null url and rewritten with the real one once a
     * play url arrives, so a failed lookup still leaves a history entry.
     */
    public void startPlay(String s, String str, PlayerActivity player) {
        this.sourceName = s;
        String localPlayUrl = FileUtils.findLocalVideoUrl(this, this.keyword, this.sourceName2, s);

        if (localPlayUrl != null) {
            // The suffix keeps its dot, so "/x/ep1.mp4" gives ".mp4". It is passed as both format
            // arguments to the player.
            String downloadSuffix = localPlayUrl.substring(localPlayUrl.lastIndexOf("."));
            player.loadVideo(this.sourceName, localPlayUrl, localPlayUrl, null, downloadSuffix, downloadSuffix);
            saveRecordToHistoryStore(localPlayUrl);
            // Only collected items are also written to the primary store; the history store is
            // always updated.
            if (this.collected) {
                saveRecordToPrimaryStore(localPlayUrl);
                return;
            }
            return;
        }

        saveRecordToHistoryStore(null);
        if (this.collected) {
            saveRecordToPrimaryStore(null);
        }

        this.searchManager.searchSource(this.currentSource, this.headerSource, str, new CodeCallback() {
            @Override
            public void onFailure(Exception exc) {
                Toast.makeText(PresentationActivity.this, "获取失败，请重试！", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(String url, Object obj) {
                String strConvertToKey = PresentationActivity.convertToKey(PresentationActivity.this, obj);
                String toastMsg;
                // A url loads directly when both the group tag and the converted key are known, or
                // when it is a thunder link, or when the url is recognised as supported. Any other
                // url is sniffed for a real media address.
                if (!PresentationActivity.getPlayInfo(PresentationActivity.this).getGroupTag().equals("unknown")
                        && !"unknown".equals(strConvertToKey)
                        || com.cyriro.hghkf.Widget.ThunderServer.ThunderLinkChecker.isThunderLink(url)
                        || SourceSupportChecker.isSupported(url)) {
                    Map mapInvokeParseMap = PresentationActivity.invokeParseMap(PresentationActivity.this, obj);
                    player.loadVideo(s, str, url, mapInvokeParseMap,
                            PresentationActivity.this.resolveSource(url, obj),
                            PresentationActivity.this.resolveSource(url, obj));
                    PresentationActivity.setBusy(PresentationActivity.this, false);
                    PresentationActivity.this.saveRecordToHistoryStore(url);
                    if (PresentationActivity.isSecondLayer(PresentationActivity.this)) {
                        PresentationActivity.this.saveRecordToPrimaryStore(url);
                    }
                    toastMsg = "视频获取中！";
                } else {
                    // The loader gets a fresh LinearLayout that is never attached, so the sniffing
                    // page is not shown in this screen.
                    final SourceLoader webViewLoader = new SourceLoader(PresentationActivity.this, PresentationActivity.this, new LinearLayout(PresentationActivity.this));
                    webViewLoader.setSnifferCallback(new SnifferCallback() {
                        @Override
                        public void onResponse(SniffResponse sniffResponse) {
                            // The player's format argument is the literal "unknown" here, because
                            // the sniffed address carries no known suffix.
                            player.loadVideo(sniffResponse.getMethod(), sniffResponse.getContentType(),
                                    sniffResponse.getContentDisposition(), sniffResponse.getHeaders(),
                                    "unknown", PresentationActivity.this.resolveSource(sniffResponse.getContentDisposition(), obj));
                            // Sniffing stops at the first response, so the player is loaded once
                            // per sniff.
                            webViewLoader.stopSniffing();
                            PresentationActivity.setBusy(PresentationActivity.this, false);
                            PresentationActivity.this.saveRecordToHistoryStore(sniffResponse.getContentDisposition());
                            if (PresentationActivity.isSecondLayer(PresentationActivity.this)) {
                                PresentationActivity.this.saveRecordToPrimaryStore(sniffResponse.getContentDisposition());
                            }
                        }

                        @Override
                        public void onError(String str2) {
                            webViewLoader.stopSniffing();
                            PresentationActivity.setBusy(PresentationActivity.this, false);
                            Toast.makeText(PresentationActivity.this, str2, Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onComplete() {
                        }
                    });
                    // A first load sniffs without referer, cookie, user agent, mime type or extra.
                    // Later loads reuse those values from the detail listener.
                    if (PresentationActivity.isFirstLoad(PresentationActivity.this)) {
                        webViewLoader.load(new SniffParams(PresentationActivity.getLoadingView(PresentationActivity.this), PresentationActivity.getCoverView(PresentationActivity.this), s, url, null, null, null, null, null, waitSecondsFor("sniffWait")));
                    } else {
                        webViewLoader.load(new SniffParams(PresentationActivity.getLoadingView(PresentationActivity.this), PresentationActivity.getCoverView(PresentationActivity.this), s, url, PresentationActivity.getDetailListener(PresentationActivity.this).getReferer(), PresentationActivity.getDetailListener(PresentationActivity.this).getCookie(), PresentationActivity.getDetailListener(PresentationActivity.this).getUserAgent(), PresentationActivity.getDetailListener(PresentationActivity.this).getMimeType(), PresentationActivity.getDetailListener(PresentationActivity.this).getExtra(), waitSecondsFor("sniffWait")));
                    }
                    toastMsg = "视频嗅探中！";
                }
                Toast.makeText(PresentationActivity.this, toastMsg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public final View createCardView(String url, String title, String remoteImgLink, String episode) {
        // Each card takes an equal share of the screen width, e.g. 1080 px over 3 columns gives
        // 360 px.
        int cardWidth = ScreenUtils.getScreenWidth(this) / this.recommendGrid.getColumnCount();
        View cardView = getLayoutInflater().inflate(R.layout.item_video_card, this.recommendGrid, false);
        cardView.setLayoutParams(new ViewGroup.LayoutParams(cardWidth, ViewGroup.LayoutParams.MATCH_PARENT));
        ImageView img = cardView.findViewById(R.id.video_card_src);
        TextView title2 = cardView.findViewById(R.id.video_card_name);
        TextView episode2 = cardView.findViewById(R.id.video_card_info);
        this.imageLoader.displayImage(remoteImgLink, img, ImageOptions.create(ImageOptions.Style.VERTICAL, 5));
        title2.setText(title);
        episode2.setText(episode);
        final String inTitle = title;
        final String link = url;
        final String imgLink = remoteImgLink;
        cardView.setOnClickListener(v -> {
            onCardClick(link, inTitle, imgLink, v);
        });
        cardView.setOnLongClickListener(v -> {
            return onCardLongClick(inTitle, v);
        });
        return cardView;
    }

    /**
     * Builds one cast entry with a circular portrait; the view is not attached to roleLayout.
     */
    public View createRoleView(String roleImgLink, String roleName, String portray) {
        View roleView = getLayoutInflater().inflate(R.layout.item_role, this.roleLayout, false);
        ImageView roleImg = roleView.findViewById(R.id.item_role_image);
        TextView nameView = roleView.findViewById(R.id.item_role_name);
        TextView portrayView = roleView.findViewById(R.id.item_role_portray);
        this.imageLoader.displayImage(roleImgLink, roleImg, ImageOptions.createDefault(ImageOptions.Style.CIRCLE));
        nameView.setText(roleName);
        portrayView.setText(portray);
        return roleView;
    }

    /**
     * Colours the label up to and including the full-width colon with theme colour 1. For "导演：X"
     * the colon is at 2, so characters 0 to 2 are coloured. Without a colon the end index is 0 and
     * nothing is coloured. 33 is SPAN_EXCLUSIVE_EXCLUSIVE.
     */
    public SpannableString colorPrefix(String s) {
        int separaterIndex = s.indexOf("：") + 1;
        SpannableString span = new SpannableString(s);
        span.setSpan(new ForegroundColorSpan(((Integer) ThemeColors.getTheme(this.themeIndex)[1])), 0, separaterIndex, 33);
        return span;
    }

    /**
     * With no BookInfo set, every wait is 0 seconds.
     */
    public int waitSecondsFor(String waitType) {
        BookInfo bookInfo = this.currentSource2;
        if (bookInfo == null) {
            return 0;
        }
        return bookInfo.getWaitSeconds(waitType);
    }

    // Joins name, tag and year with "@"; a checked but blank part takes its default, an unchecked one becomes a space.
    public final String buildRuleText(Matcher matcher, CheckBox tagBox, CheckBox yearBox) {
        // The matcher must already have matched. Groups 2 and 3 are trimmed when their box is
        // checked, so they must not be null then.
        String name = matcher.group(1);
        String tag = matcher.group(2);
        String yearText = matcher.group(3);
        if (tagBox.isChecked()) {
            if (tag.trim().isEmpty()) {
                tag = this.defaultTag;
            }
        } else {
            tag = " ";
        }
        if (yearBox.isChecked()) {
            if (yearText.trim().isEmpty()) {
                yearText = this.year;
            }
        } else {
            yearText = " ";
        }
        return name + "@" + tag + "@" + yearText;
    }

    // Warns before opening the source page in a browser.
    public void showBrowserWarning(String url) {
        AlertDialogWrapper.Builder builder = new AlertDialogWrapper.Builder(this);
        builder.setTitle("\u5371\u9669\u8b66\u544a\uff01");
        builder.setMessage("\u6b64\u64cd\u4f5c\u5c06\u8df3\u8f6c\u5230\u6d4f\u89c8\u5668\u5e76\u6253\u5f00\u5f53\u524d\u89c6\u9891\u5bf9\u5e94\u7684\u6765\u6e90\u9875\u9762\uff0c\u9875\u9762\u4e2d\u53ef\u80fd\u5b58\u5728\u8d4c\u535a\u4e0e\u8272\u60c5\u7b49\u65b9\u9762\u7684\u5185\u5bb9\uff0c\u8df3\u8f6c\u540e\uff0c\u60a8\u53ef\u80fd\u4f1a\u9762\u4e34\u9690\u79c1\u6cc4\u9732\u548c\u7f51\u7edc\u8bc8\u9a97\u7b49\u95ee\u9898\uff0c\u60a8\u7684\u5b89\u5168\u5c06\u5f97\u4e0d\u5230\u4fdd\u969c\u3002\n\n\u6ce8\u610f\uff1a\u8df3\u8f6c\u7684\u94fe\u63a5\u672a\u8fdb\u884c\u4efb\u4f55\u6280\u672f\u5904\u7406\uff0c\u4f46\u7531\u4e8e\u6d4f\u89c8\u5668\u4e0d\u652f\u6301Post\u3001Header\u3001Body\uff0c\u56e0\u6b64\u4e0d\u4e00\u5b9a\u80fd\u6b63\u5e38\u8bbf\u95ee\uff0c\u5982\u6709\u7591\u95ee\u8bf7\u524d\u5f80\u9996\u9875\u5e76\u4f9d\u6b21\u70b9\u51fb\uff1a\u201c\u6211\u7684\u201d\uff0c\u201c\u8ba2\u9605\u7ba1\u7406\u201d\uff0c\u8054\u7cfb\u6b64\u89c6\u9891\u6e90\u5bf9\u5e94\u7684\u7684\u8ba2\u9605\u4f5c\u8005\u3002");
        builder.setPositiveButton("\u575a\u6301\u8df3\u8f6c", (dialogInterface, which) -> onBrowserWarningConfirmed(url, dialogInterface, which));
        builder.setNegativeButton("\u53d6\u6d88", (dialogInterface, which) -> onBrowserWarningCancelled(dialogInterface, which));
        AlertDialogWrapper dialog = builder.create();
        dialog.show();
        // -1 and -2 are the positive and negative button ids. They are looked up only after
        // show(), as AlertDialog buttons are created then. -65536 is opaque red (0xFFFF0000); the
        // cancel button takes theme colour 2.
        dialog.getButton(-1).setTextColor(-65536);
        dialog.getButton(-2).setTextColor(((Integer) ThemeColors.getTheme(this.themeIndex)[2]));
    }

    /**
     * Old episode views and cached entries are dropped before restoring. The last played item and
     * source for this keyword come from history. Without a history row, sourceName and currentUrl
     * keep their current values.
     */
    public void restoreSavedState() {
        this.episodeLayout.removeAllViews();
        this.episodeGrid.removeAllViews();
        this.cacheMap.clear();
        HistoryItem historyItem = this.dataHelper.findByName(this.keyword);
        if (historyItem != null) {
            this.sourceName = historyItem.getItem();
            this.currentUrl = historyItem.getSource();
        }
    }

    // Shows the reward button's normal state again once loading is over.
    public final void finishRewardLoading() {
        View view = this.rewardButton;
        // With no reward button, rewardLoading is left as it was.
        if (view == null) {
            return;
        }
        this.rewardLoading = false;
        view.setClickable(true);
        // The spinner is hidden and the play icon and label are shown again, mirroring the loading
        // state.
        this.rewardButton.findViewById(R.id.reward_loading).setVisibility(View.GONE);
        this.rewardButton.findViewById(R.id.reward_play).setVisibility(View.VISIBLE);
        this.rewardButton.findViewById(R.id.reward_btn_text).setVisibility(View.VISIBLE);
    }

    public final void scrollToHeader(ScrollView scrollView) {
        // getTop() is the header's offset inside the scroll content, so this brings the header to
        // the top edge.
        scrollView.smoothScrollTo(0, this.headerView.getTop());
    }

}
