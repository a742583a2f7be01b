package com.cyriro.hghkf.Activity;

import engine.AppBootstrap;
import ZalteVik.CodeCallback;
import engine.LoadResult;
import engine.ParseListener;
import engine.SearchListener;
import engine.SearchTaskHost;

import ZalteVik.BookInfo;
import media.PlayerEventSource;
import app.download.item.SniffResponse;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.cyriro.hghkf.Service.DownloadService;
import com.cyriro.hghkf.Widget.NormalScrollView;
import com.cyriro.hghkf.Widget.SwipeView.SwipeRefreshLayout;
import com.cyriro.hghkf.Widget.ThunderServer.ThunderLinkChecker;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.snackbar.Snackbar;
import com.wbtrans.usapp.omni.R;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import support.SourceSupportChecker;
import ZenneLio.VideoTypeDetector;

public class PresentationActivity extends BaseActivity implements SearchListener, View.OnClickListener, View.OnLongClickListener, ParseListener {
    public com.nostra13.universalimageloader.core.oOOoou15foOOooucb5u15f imageLoader;
    public TextView infoText;
    public TextView typeText;
    public TextView areaText;
    public View headerView;
    public boolean initialized;
    public boolean favorited;
    public SwipeRefreshLayout refreshLayout;
    public BottomSheetDialog bottomSheetDialog;
    public NormalScrollView scrollView;
    public TextView summaryText;
    public String pageUrl;
    public LoadResult headerSource;
    public SearchTaskHost.Task currentSource;
    public boolean canGoBack;
    public PlayerEventSource playerEventSource;
    public ArrayList historyList;
    public TextView titleView;
    public AppBootstrap appBootstrap;
    public LinearLayout commentContainer;
    public LinkedList sniffResponses;
    public ArrayList commentViews = new ArrayList<>();
    public final List items = new ArrayList<>();

    /**
     * Clears the container before re-adding, since addView rejects a view that still has a parent.
     * Views are added in commentViews order, and only the first item's label loses its height
     * limit.
     */
    public final void refreshCommentViews() {
        commentContainer.removeAllViews();
        for (int i = 0; i < commentViews.size(); i++) {
            View item = (View) commentViews.get(i);
            if (i == 0) {
                TextView commentLabel = item.findViewById(R.id.item_comment_label);
                commentLabel.setMaxHeight(Integer.MAX_VALUE);
            }
            commentContainer.addView(item);
        }
    }

    /**
     * Runs on the main thread because it shows toasts and snackbars and changes views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void downloadServiceBinderToThisMethod(DownloadService.DownloadBinder binder) {
        // Only handle binders delivered for this screen's request.
        if (binder.getStartId() != 1192227) {
            return;
        }
        // A known source type is resolved per episode; an unknown one falls back to the sniffed links.
        if (!headerSource.getSourceType().equals("unknown")) {
            for (final BookInfo bookInfo : (ArrayList<BookInfo>) historyList) {
                // One request per history entry, each with its own callback, so a failure shows
                // one toast per entry and does not stop the others.
                appBootstrap.addTask(currentSource, headerSource, bookInfo.getUrl(), new CodeCallback() {
                    @Override
                    public void onFailure(Exception e) {
                        Toast.makeText(PresentationActivity.this, "添加失败", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onSuccess(String url, Object response) {
                        // Thunder links and unsupported sources skip only this entry.
                        if (ThunderLinkChecker.isThunderLink(url)) {
                            Snackbar.make(PresentationActivity.this, getRefreshLayout(PresentationActivity.this), "请在《播放页》下载！", Snackbar.LENGTH_SHORT).show();
                            return;
                        }
                        if (SourceSupportChecker.isUnsupported(url)) {
                            Snackbar.make(PresentationActivity.this, getRefreshLayout(PresentationActivity.this), "暂不支持此来源视频下载！", Snackbar.LENGTH_SHORT).show();
                            return;
                        }
                        String mimType = VideoTypeDetector.getVideoFormat(url);
                        // If no format is detected from the url, the play info's source type is
                        // used instead.
                        binder.addTask(mimType == null ? getPlayInfo(PresentationActivity.this).getSourceType() : mimType, true, bookInfo.getName(), bookInfo.getType(), stripSourcePrefix(bookInfo.getPageUrl()), url, null, null);
                    }
                }, false);
            }
        } else {
            // Each rejected response shows its own snackbar, and the loop still queues the rest.
            for (SniffResponse sniffResponse : (LinkedList<SniffResponse>) sniffResponses) {
                if (ThunderLinkChecker.isThunderLink(sniffResponse.getContentDisposition())) {
                    Snackbar.make(this, refreshLayout, "请在《播放页》下载！", Snackbar.LENGTH_SHORT).show();
                } else if (SourceSupportChecker.isUnsupported(sniffResponse.getContentDisposition())) {
                    Snackbar.make(this, refreshLayout, "暂不支持此来源视频下载！", Snackbar.LENGTH_SHORT).show();
                } else {
                    binder.addTask(sniffResponse.getMimeType(), false, sniffResponse.getUrl(), sniffResponse.getReferer(), stripSourcePrefix(sniffResponse.getMethod()), sniffResponse.getContentDisposition(), sniffResponse.getHeaders(), sniffResponse.getResponse());
                }
            }
            // Clearing after queuing keeps a later binder delivery from adding the same responses
            // again. startAllTasks is called only in this branch.
            sniffResponses.clear();
            titleView.setVisibility(View.GONE);
            binder.startAllTasks();
            playerEventSource.load();
        }
        // Reset in both branches, even when nothing was queued.
        canGoBack = false;
    }
}
