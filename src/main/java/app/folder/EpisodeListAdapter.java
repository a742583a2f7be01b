/*
 * Backs a RecyclerView of search results, one row per VideoTask; a row can expand into a grid of
 * episode labels built from one FilterGroup's option map. Per-row UI state lives in mStates, keyed
 * by adapter position. selectedPosition, filterGroup, selectedItem and sniffConfig describe the
 * single expanded row that episode clicks, tab clicks and next-episode requests act on. Playing
 * resolves an episode's URL through the fragment's search engine, then opens the player activity
 * or loads into an existing player, and records history. Download mode collects DownloadItems per
 * row, resolves or sniffs their URLs, starts a download service and hands results over in
 * onDownloadServiceReady. Favorite and folder writes run on background threads, and the row
 * refreshes on the UI thread.
 */
package app.folder;

import app.ads.DensityUtil;
import app.ads.FileUtils;
import app.ads.FolderDialog;
import app.ads.ScreenUtils;
import app.activity.AppPlayerActivity;
import ZenneLio.VideoTypeDetector;
import app.download.item.SnifferCallback;
import app.download.item.DownloadItem;
import app.download.item.SniffResponse;
import app.download.item.MatchCallback;
import app.history.EnshrineFolderDao;
import app.history.FolderInfo;
import app.history.FolderDao;
import app.history.HistoryDao;
import app.history.HistoryItem;
import app.history.EnshrineDao;
import app.image.ImageDisplayOptions;
import app.player.model.PlayerContext;
import app.player.model.TabContext;
import app.prefs.DatabasePathContext;
import app.prefs.XmlPreferences;
import PelsaNia.SearchSourceFragment;
import app.service.AppDownloadService;
import ZalteVik.BookInfo;
import ZalteVik.CodeCallback;
import ZalteVik.FilterGroup;
import app.support.SourceSupportChecker;
import DorveLix.ThemeColors;
import video.match.VideoTask;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.cyriro.hghkf.Activity.PlayerActivity;
import com.cyriro.hghkf.Activity.PresentationActivity;
import com.cyriro.hghkf.Service.DownloadService;
import com.cyriro.hghkf.Widget.ThunderServer.ThunderLinkChecker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.wbtrans.usapp.omni.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class EpisodeListAdapter extends RecyclerView.Adapter<EpisodeListAdapter.SourceViewHolder> {
    // 搜索源数据
    public ArrayList<VideoTask> items = new ArrayList<>();
    // 当前展开的位置
    public int selectedPosition = -1;
    /**
     * Per-row state keyed by adapter position. setItems clears it, and bindSourceItem creates an
     * entry the first time a position is bound, so handlers treat a missing entry as "not loaded
     * yet" and return early.
     */
    public final Map<Integer, SourceState> mStates = new HashMap<>();
    /**
     * Resolved or sniffed links waiting for the download service. The sniff listeners and
     * startPendingDownloads fill it, and onDownloadServiceReady drains it once it has passed the
     * links to the binder.
     */
    public final ArrayList<SniffResponse> mDownloadLinks = new ArrayList<>();
    public SearchSourceFragment fragment;
    public final HistoryDao historyStore;
    public EnshrineDao favoriteStore;
    public FolderDao folderStore;
    public EnshrineFolderDao folderLinkStore;
    public int themeIndex;
    public BookInfo sniffConfig;
    public FilterGroup filterGroup;
    public final ImageLoader imageLoader;
    public final LinearLayout container;
    /**
     * Sniffer used for batch downloads. Its pendingTaskCount decides when the download service is
     * started; startPendingDownloads replaces it for each batch, and release nulls it.
     */
    public MatchCallback downloadTask;
    /**
     * Intent for the download service, tagged with a startId extra that onDownloadServiceReady
     * compares with the binder's id. After release nulls it, startDownloadService does nothing.
     */
    public Intent serviceIntent;
    /**
     * True from openDownloadDialog until onDownloadServiceReady has handed the batch over.
     */
    public boolean downloadPending = false;
    /**
     * Count of resolveMatchInternal calls from startPendingDownloads that have not yet reported
     * back. While it is above zero, onDownloadServiceReady keeps the sniffer alive.
     */
    private int pendingResolves;
    /**
     * downloadSource, downloadItem and pendingDownloads are snapshots taken in openDownloadDialog,
     * so collapsing or expanding another row does not change a batch already in flight.
     */
    public FilterGroup downloadSource;
    public VideoTask downloadItem;
    public ArrayList<DownloadItem> pendingDownloads;
    public VideoTask selectedItem;
    /**
     * savedName and savedSource pick the row to highlight when its state is first created.
     * pendingRestore additionally marks that row favorited once, and it gates the favorite rewrite
     * in openPlayer.
     */
    public String savedName;
    public String savedSource;
    public boolean pendingRestore;
    //开关变量，避免重复请求下一集
    public boolean busy;
    /**
     * Tab whose grid showSourceGrid last built; onTabClick plays into that tab's activity, so it
     * must be set before any tab label is clicked.
     */
    public TabContext currentDetail;
    /**
     * Option key of the episode played last. bindEpisodes, showSourceGrid and bindSourceItem use
     * it to pick the label to highlight.
     */
    public String selectedEpisodeTag;
    /**
     * Label view in the tab grid that matched selectedEpisodeTag; scrollToTab reads its position.
     */
    public View highlightedLabel;

    /**
     * Per-row state. A row counts as expanded when source is non-null or labelViews is non-empty.
     * downloading switches episode taps into pick mode, and downloadSelection holds the picks.
     */
    public static class SourceState {
        public FilterGroup source;
        public boolean favorited, highlighted;
        /**
         * Episode label views inflated once by bindEpisodes and re-attached on later binds. Their
         * order follows the option map's iteration order, which playNextEpisode relies on to find
         * neighbours.
         */
        public LinkedList<View> labelViews = new LinkedList<>();
        public boolean downloading = false;
        public ArrayList<DownloadItem> downloadSelection = new ArrayList<>();

        public SourceState() {}
    }

    // 构造方法，初始化数据仓库和图片加载器
    public EpisodeListAdapter(SearchSourceFragment fragment) {
        this.fragment = fragment;
        // 初始化数据
        DatabasePathContext config = new DatabasePathContext(fragment.getContext());
        historyStore = new HistoryDao(config);
        favoriteStore = new EnshrineDao(config);
        folderStore = new FolderDao(config);
        folderLinkStore = new EnshrineFolderDao(config);
        themeIndex = XmlPreferences.open(fragment.getContext(), "themes").getInt("theme", 0);
        ImageLoaderConfiguration configuration = ImageDisplayOptions.createConfig(fragment.getContext());
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(configuration);
        // A LinearLayout that this class never adds to any layout; it is passed to each
        // MatchCallback as the container it requires.
        container = new LinearLayout(fragment.getContext());
        downloadTask = new MatchCallback(fragment.getActivity(), fragment.getContext(), container);
        // Each sniffed response joins the download queue. Errors also call onDownloadQueueChanged,
        // so a failed item does not keep the service from starting once the rest have drained.
        downloadTask.setSniffListener(new SnifferCallback() {
            @Override
            public void onResponse(SniffResponse response) {
                mDownloadLinks.add(response);
                onDownloadQueueChanged();
            }

            @Override
            public void onComplete() {
            }

            @Override
            public void onError(String error) {
                Toast.makeText(fragment.getContext(), error, Toast.LENGTH_SHORT).show();
                onDownloadQueueChanged();
            }
        });
        serviceIntent = new Intent(fragment.getContext(), AppDownloadService.class);
        // onDownloadServiceReady only acts on binders that report this same startId.
        serviceIntent.putExtra("startId", 6637140);
    }
    // 创建ViewHolder的方法
    @Override
    public SourceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_search_source, parent, false);
        SourceViewHolder viewHolder = new SourceViewHolder(itemView);
        // The row root's tag is set to its position in bindSourceItem, which is how
        // onSourceClicked finds the row.
        viewHolder.root.setOnClickListener(onSourceClick);
        return viewHolder;
    }
    // 绑定数据到ViewHolder
    @Override
    public void onBindViewHolder(@NonNull SourceViewHolder holder, int position) {
        bindSourceItem(holder, position);
    }
    // 获取项目数量
    @Override
    public int getItemCount() {
        return items.size();
    }
    // 添加搜索源数据的方法
    public void setItems(ArrayList<VideoTask> items) {
        this.selectedPosition = -1;
        this.mStates.clear();
        this.items = items;
        notifyDataSetChanged();
    }
    // 定义 ViewHolder 类，用于绑定每个搜索源项目的视图
    public static class SourceViewHolder extends RecyclerView.ViewHolder {
        public View root;
        public ImageView sourceImage;
        public TextView name;
        public TextView infoA;
        public TextView infoB;
        public TextView infoC;
        public TextView infoD;
        public GridLayout episodeGrid;
        public LinearLayout enshrineLayout;
        public ImageView enshrineIcon;
        public TextView enshrineText;
        public LinearLayout downloadLayout;
        public ImageView downloadIcon;
        public TextView downloadText;

        public SourceViewHolder(View itemView) {
            super(itemView);
            root = itemView;
            sourceImage = itemView.findViewById(R.id.item_search_source_src);
            name = itemView.findViewById(R.id.item_search_source_name);
            infoA = itemView.findViewById(R.id.item_search_source_info_a);
            infoB = itemView.findViewById(R.id.item_search_source_info_b);
            infoC = itemView.findViewById(R.id.item_search_source_info_c);
            infoD = itemView.findViewById(R.id.item_search_source_info_d);
            episodeGrid = itemView.findViewById(R.id.item_search_source_grid);
            downloadLayout = itemView.findViewById(R.id.item_search_source_download_layout);
            downloadIcon = itemView.findViewById(R.id.item_search_source_download_icon);
            downloadText = itemView.findViewById(R.id.item_search_source_download_text);
            enshrineLayout = itemView.findViewById(R.id.item_search_source_enshrine_layout);
            enshrineIcon = itemView.findViewById(R.id.item_search_source_enshrine_icon);
            enshrineText = itemView.findViewById(R.id.item_search_source_enshrine_text);
        }
    }

    /**
     * The listeners are created once per adapter, so every bind attaches the same instances
     * instead of allocating new ones.
     */
    public final View.OnLongClickListener onFavoriteLongClick = this::handleFavoriteLongClick;

    public final View.OnClickListener onSourceClick = this::onSourceClicked;

    public final View.OnLongClickListener onEpisodeLongClick = this::handleEpisodeLongClick;
    public final View.OnClickListener onEpisodeClick = this::handleEpisodeClick;
    /**
     * Handles taps on labels in a tab grid built by showSourceGrid. It restyles the expanded row's
     * episode labels so that the one whose tag equals the tapped key is highlighted, then plays
     * that key.
     */
    public final View.OnClickListener onTabClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String tag = (String) v.getTag();
            SourceState state = mStates.get(selectedPosition);
            // With no expanded row there is nothing to restyle or play.
            if (state == null) {
                return;
            }
            for (View view : state.labelViews) {
                TextView label = view.findViewById(R.id.item_label);
                if (label == null) {
                    continue;
                }
                if (label.getTag().equals(tag)) {
                    label.setTextColor((Integer) ThemeColors.getTheme(themeIndex)[1]);
                    label.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                    label.setSelected(true);
                } else {
                    label.setTextColor(Color.GRAY);
                    label.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                    label.setSelected(false);
                }
            }
            // Needs filterGroup and currentDetail; currentDetail is only set by showSourceGrid.
            EpisodeListAdapter.this.playEpisode(tag, (String) filterGroup.getOptions().get(tag), currentDetail.getActivity());
            // Recorded after playEpisode starts, so later grid builds highlight this key.
            selectedEpisodeTag = tag;
        }
    };
    public final View.OnClickListener onDownloadClick = this::handleDownloadClick;
    public final View.OnLongClickListener onDownloadLongClick = this::cancelDownload;

    public final View.OnClickListener onFavoriteClick = this::handleFavoriteClick;

    /**
     * Tears down the sniffer and every queued piece of download work. Nulling serviceIntent turns
     * later startDownloadService calls into no-ops, and nulling the snapshots detaches the adapter
     * from any batch still resolving.
     */
    public void release() {
        if (downloadTask != null) {
            downloadTask.destroy();
            downloadTask = null;
        }
        if (pendingDownloads != null) {
            pendingDownloads.clear();
            pendingDownloads = null;
        }
        if (mDownloadLinks != null) {
            mDownloadLinks.clear();
        }
        if (mStates != null) {
            // Clears each row's view and selection lists before dropping the map, so no cached
            // label views outlive the adapter's state.
            for (SourceState state : mStates.values()) {
                if (state.labelViews != null) {
                    state.labelViews.clear();
                }
                if (state.downloadSelection != null) {
                    state.downloadSelection.clear();
                }
            }
            mStates.clear();
        }
        serviceIntent = null;
        downloadSource = null;
        downloadItem = null;
    }

    public final void onDownloadAdded() {
        // Clears the pending flag and confirms to the user; onDownloadServiceReady calls it once
        // the batch has been given to the binder.
        downloadPending = false;
        Toast.makeText(fragment.getContext(), "已添加到下载列表！", Toast.LENGTH_SHORT).show();
    }

    // 下载服务就绪后，把解析好的任务交给服务
    public void onDownloadServiceReady(DownloadService.DownloadBinder binder) {
        // The service can be started by other components with other start ids; only binders
        // carrying this adapter's id are handled.
        if (binder.getStartId() != 6637140) {
            return;
        }
        // The batch belongs to the expanded row. handleDownloadClick sets selectedPosition to the
        // row before starting, and if that state is gone the links stay queued.
        if (mStates.get(selectedPosition) == null) {
            return;
        }
        FilterGroup group = downloadSource;
        // For the "unknown" group tag, the links were already sniffed by startPendingDownloads and
        // sit in mDownloadLinks. Each link is checked before it is given to the binder.
        if (group != null && group.getGroupTag().equals("unknown")) {
            for (SniffResponse response : mDownloadLinks) {
                // Thunder links and links for which SourceSupportChecker.isSupported returns true
                // are skipped with a toast instead of being added.
                if (ThunderLinkChecker.isThunderLink(response.getPlayUrl())) {
                    Toast.makeText(fragment.getContext(), "请在《播放页》下载！", Toast.LENGTH_SHORT).show();
                    continue;
                }
                if (SourceSupportChecker.isSupported(response.getPlayUrl())) {
                    Toast.makeText(fragment.getContext(), "暂不支持此来源视频下载！", Toast.LENGTH_SHORT).show();
                    continue;
                }
                // The task uses the sniffed extension, headers and response; the episode name has
                // its source prefix stripped.
                binder.addTask(response.getExtension(), false, response.getName(), response.getSource(),
                        PresentationActivity.stripSourcePrefix(response.getEpisode()), response.getPlayUrl(),
                        response.getHeaders(), response.getResponse());
            }
            // Cleared right after the hand-over, so a later service-ready call in the same batch
            // does not add these links twice.
            mDownloadLinks.clear();
            binder.startAllTasks();
            // Requests still resolving or queued add more links: the sniffer stays and the download
            // stays pending, so the next service-ready call hands them over.
            if (pendingResolves > 0 || (downloadTask != null && downloadTask.pendingTaskCount() > 0)) {
                return;
            }
            // The sniffer is destroyed only once nothing is resolving or queued.
            if (downloadTask != null) {
                downloadTask.destroy();
            }
        } else {
            // For known group tags nothing was resolved up front; each pending item is resolved
            // here and added to the binder from its callback, so tasks arrive after this method
            // has returned.
            if (pendingDownloads != null) {
                for (DownloadItem request : pendingDownloads) {
                    fragment.getSearchEngine().resolveMatchInternal(downloadItem, downloadSource, request.getUrl(), new CodeCallback() {
                        @Override
                        public void onFailure(Exception e) {
                            Toast.makeText(fragment.getContext(), "添加失败", Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onSuccess(String url, Object codeType) {
                            if (ThunderLinkChecker.isThunderLink(url)) {
                                Toast.makeText(fragment.getContext(), "请在《播放页》下载！", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            if (SourceSupportChecker.isSupported(url)) {
                                Toast.makeText(fragment.getContext(), "暂不支持此来源视频下载！", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // Format falls back in order: the detector's result, then the snapshot
                            // group's tag, then "undetermined". For example, a null detector
                            // result with a group tag of "mp4" gives "mp4".
                            String format = VideoTypeDetector.getVideoFormat(url);
                            if (format == null) {
                                if (downloadSource != null) {
                                    format = downloadSource.getGroupTag();
                                } else {
                                    format = "undetermined";
                                }
                            }
                            binder.addTask(format, true, request.getName(), request.getSource(),
                                    PresentationActivity.stripSourcePrefix(request.getEpisode()), url, null, null);
                        }
                    }, false);
                }
            }
        }
        // For known tags this runs before the asynchronous resolves finish, so the confirmation
        // toast shows before their tasks are added.
        downloadPending = false;
        onDownloadAdded();
    }

    /**
     * Resolves every picked episode for an "unknown"-tag group. Direct links go straight to
     * mDownloadLinks, and the rest are sniffed. Each callback calls onDownloadQueueChanged, which
     * starts the service once the sniffer has nothing pending. The service may therefore start
     * several times, and each start hands over the links gathered so far.
     */
    public void startPendingDownloads() {
        // Links left over from an earlier batch are dropped so they are not handed over again.
        mDownloadLinks.clear();
        if (pendingDownloads == null || pendingDownloads.isEmpty()) {
            Toast.makeText(fragment.getContext(), "没有需要下载的任务", Toast.LENGTH_SHORT).show();
            return;
        }
        // A fresh sniffer per batch keeps the previous batch's queued work from counting toward
        // pendingTaskCount.
        if (downloadTask != null) {
            downloadTask.destroy();
        }
        downloadTask = new MatchCallback(fragment.getActivity(), fragment.getContext(), container);
        downloadTask.setSniffListener(new SnifferCallback() {
            @Override
            public void onResponse(SniffResponse response) {
                mDownloadLinks.add(response);
                onDownloadQueueChanged();
            }

            @Override
            public void onComplete() {
            }

            @Override
            public void onError(String error) {
                Toast.makeText(fragment.getContext(), error, Toast.LENGTH_SHORT).show();
                onDownloadQueueChanged();
            }
        });
        int size = pendingDownloads.size();
        // Set before any request starts, so the count is complete before the first callback can
        // decrement it.
        pendingResolves = size;
        if (size != 0) {
            for (DownloadItem request : pendingDownloads) {
                fragment.getSearchEngine().resolveMatchInternal(downloadItem, downloadSource, request.getUrl(), new CodeCallback() {
                    @Override
                    public void onSuccess(String url, Object codeType) {
                        pendingResolves--;
                        String playType = resolvePlayType(url, codeType);
                        // A known play type, a thunder link or a link that passes the isSupported
                        // check is queued as-is, with the URL used for both page and play URL.
                        // Anything else goes to the sniffer with the resolved URL as its page.
                        if (!playType.equals("unknown") || ThunderLinkChecker.isThunderLink(url) || SourceSupportChecker.isSupported(url)) {
                            SniffResponse response = new SniffResponse(request.getName(), request.getSource(), request.getEpisode(), url, null, playType, url, null, null);
                            mDownloadLinks.add(response);
                        } else {
                            request.setUrl(url);
                            downloadTask.enqueue(request);
                        }
                        onDownloadQueueChanged();
                    }

                    @Override
                    public void onFailure(Exception e) {
                        pendingResolves--;
                        Toast.makeText(fragment.getContext(), request.getEpisode() + "失败！", Toast.LENGTH_SHORT).show();
                        onDownloadQueueChanged();
                    }
                }, false);
            }
        }
    }

    /**
     * Takes the row's current picks as the batch and leaves pick mode. "Unknown"-tag groups are
     * resolved and sniffed first; other groups go straight to the service, and the resolving
     * happens in onDownloadServiceReady.
     */
    public void openDownloadDialog(int index) {
        SourceState state = mStates.get(index);
        if (state == null) {
            Toast.makeText(fragment.getContext(), "视频信息丢失，请重新展开选集", Toast.LENGTH_SHORT).show();
            return;
        }
        if (filterGroup == null) {
            Toast.makeText(fragment.getContext(), "视频信息丢失，请重新展开选集", Toast.LENGTH_SHORT).show();
            return;
        }
        downloadPending = true;
        downloadSource = filterGroup;
        downloadItem = selectedItem;
        // A copy, because downloadSelection is cleared just below and would otherwise empty the
        // batch.
        pendingDownloads = new ArrayList<>(state.downloadSelection);
        if (downloadSource.getGroupTag().equals("unknown")) {
            state.downloading = false;
            state.downloadSelection.clear();
            // Hides every pick checkmark, because the row is leaving pick mode.
            for (View view : state.labelViews) {
                View iconView = view.findViewById(R.id.item_label_select);
                iconView.setVisibility(View.GONE);
            }
            refreshDownloadButton(index);
            Toast.makeText(fragment.getContext(), "正在嗅探视频地址，请稍候...", Toast.LENGTH_SHORT).show();
            startPendingDownloads();
        } else {
            state.downloading = false;
            state.downloadSelection.clear();
            for (View view : state.labelViews) {
                View iconView = view.findViewById(R.id.item_label_select);
                iconView.setVisibility(View.GONE);
            }
            refreshDownloadButton(index);
            Toast.makeText(fragment.getContext(), "正在添加下载任务...", Toast.LENGTH_SHORT).show();
            startDownloadService();
        }
    }

    /**
     * 根据视频地址和类型后缀，判断视频播放类型
     * @param url 视频地址
     * @param codeType 视频类型后缀
     * @return 播放类型
     */
    public String resolvePlayType(String url, Object codeType) {
        if (codeType instanceof String) {
            String type = (String) codeType;
            int index = type.indexOf("|");
            if (index > 0) {
                type = type.substring(0, index);
            }
            if (type.equals("unknown")) {
                return "unknown";
            }
            if (type.equals("m3u8") || type.equals("hls")) {
                return "m3u8";
            }
            if (type.equals("mp4")) {
                return "mp4";
            }
        }
        String tag = filterGroup.getGroupTag();
        if (tag.equals("undetermined")) {
            String ext = VideoTypeDetector.getVideoFormat(url);
            if (ext != null) {
                return ext;
            }
        }
        return tag;
    }

    /**
     * Returns the label highlighted by the last bindEpisodes call; playNextEpisode's local
     * variable of the same name does not update it.
     */
    public View getSelectedView() {
        return selectedView;
    }
    /**
     * 播放指定选集：本地有缓存时直接播放本地文件，否则先解析播放地址再播放
     * @param item 选集名称
     * @param source 选集数据
     */
    public void playEpisode(String item, String source, PlayerActivity player) {
        final String item2 = item, source2 = source;
        String localPath = FileUtils.findLocalVideoUrl(fragment.getContext(), selectedItem.getFindName(), filterGroup.getGroupValue(), PresentationActivity.stripSourcePrefix(item));
        if (localPath != null) {
            // The extension keeps its dot, so "/v/ep1.mp4" gives ".mp4", and it is passed as both
            // play types.
            String ext = localPath.substring(localPath.lastIndexOf("."));
            String playType = ext;
            player.loadVideo(item, localPath, localPath, null, playType, playType);
            //收藏视频信息
            saveHistory(selectedItem.getFindName(), selectedItem.getShowSourceName(), item, null, selectedItem.getFindPicture(), selectedItem.getFindYear());
            saveFavorite(false, selectedItem.getFindName(), selectedItem.getShowSourceName(), item, null, selectedItem.getFindPicture(), selectedItem.getFindYear());
            busy = false;
            return;
        }
        fragment.getSearchEngine().resolveMatch(selectedItem, filterGroup, source2, new CodeCallback() {
            @Override
            public void onSuccess(String url, Object codeType) {
                String toastMsg;
                // A URL from an "unknown"-tag group still needs sniffing unless it is a thunder
                // link or passes the isSupported check.
                if (filterGroup.getGroupTag().equals("unknown") && !ThunderLinkChecker.isThunderLink(url) && !SourceSupportChecker.isSupported(url)) {
                    // A one-off sniffer on its own LinearLayout, so it does not disturb the
                    // download sniffer's queue. It is destroyed after its first response or error.
                    final MatchCallback loader = new MatchCallback(fragment.getActivity(), fragment.getContext(), new LinearLayout(fragment.getContext()));
                    loader.setSniffListener(new SnifferCallback() {
                        @Override
                        public void onResponse(SniffResponse response) {
                            //收藏视频信息
                            saveHistory(response.getName(), response.getSource(), response.getEpisode(), response.getPlayUrl(), selectedItem.getFindPicture(), selectedItem.getFindYear());
                            saveFavorite(false, response.getName(), response.getSource(), response.getEpisode(), response.getPlayUrl(), selectedItem.getFindPicture(), selectedItem.getFindYear());
                            // The page is passed with type "unknown", and the second type comes
                            // from resolvePlayType on the sniffed URL.
                            player.loadVideo(response.getEpisode(), response.getPageUrl(), response.getPlayUrl(), response.getHeaders(), "unknown", resolvePlayType(response.getPlayUrl(), codeType));
                            loader.destroy();
                            busy = false;
                        }

                        @Override
                        public void onComplete() {
                        }

                        @Override
                        public void onError(String error) {
                            loader.destroy();
                            busy = false;
                            Toast.makeText(fragment.getContext(), error, Toast.LENGTH_SHORT).show();
                        }
                    });
                    // The sniff settings come from the site config; without one they are empty
                    // strings with a wait time of 0.
                    DownloadItem request = new DownloadItem(
                            selectedItem.getFindName(),
                            filterGroup.getGroupValue(),
                            item2,
                            url,
                            sniffConfig != null ? sniffConfig.getSummary() : "",
                            sniffConfig != null ? sniffConfig.getChapterUrl() : "",
                            sniffConfig != null ? sniffConfig.getIntro() : "",
                            sniffConfig != null ? sniffConfig.getStatus() : "",
                            sniffConfig != null ? sniffConfig.getCategory() : "",
                            sniffConfig != null ? getSniffWaitTime("sniffWait") : 0);
                    loader.enqueue(request);
                    toastMsg = "视频嗅探中！";
                } else {
                    //收藏视频信息
                    saveHistory(selectedItem.getFindName(), filterGroup.getGroupValue(), item, url, selectedItem.getFindPicture(), selectedItem.getFindYear());
                    saveFavorite(false, selectedItem.getFindName(), filterGroup.getGroupValue(), item, url, selectedItem.getFindPicture(), selectedItem.getFindYear());
                    player.loadVideo(item, source2, url, null, resolvePlayType(url, codeType), resolvePlayType(url, codeType));
                    busy = false;
                    toastMsg = "视频获取中！";
                }
                // Both branches report through the same toast: sniffing started, or video loading.
                Toast.makeText(fragment.getContext(), toastMsg, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(Exception e) {
                Toast.makeText(fragment.getContext(), "获取失败，请重试！", Toast.LENGTH_SHORT).show();
                busy = false;
            }
        });

    }

    /**
     * Fills a player tab's grid with the expanded row's episodes, but only for the tab named
     * preselectedSource plus the row's source name. A first pass counts keys per group in
     * insertion order. The second pass adds labels, and a header with its count (plus a divider
     * before every header after the first) only when more than one group exists. For example,
     * groups A with 3 keys and B with 2 give header A（3）, three labels, a divider, header B（2）,
     * two labels.
     */
    public void showSourceGrid(TabContext tab) {
        //只处理当前源对应的面板
        if (selectedItem == null || filterGroup == null || !tab.getTabName().equals(fragment.preselectedSource + selectedItem.getShowSourceName())) {
            return;
        }
        currentDetail = tab;
        GridLayout grid = tab.getGridLayout();
        grid.removeAllViews();
        LinkedHashMap<String, Integer> groupCounts = new LinkedHashMap<>();
        Map<String, String> sources = filterGroup.getOptions();
        for (Map.Entry<String, String> entry : sources.entrySet()) {
            String key = entry.getKey();
            String groupName = PresentationActivity.getSourceGroup(key);
            if (groupName != null) {
                // Keys whose group is null are not counted; in the second pass they fall under the
                // group of the key before them.
                groupCounts.put(groupName, countKey(groupCounts, groupName) + 1);
            }
        }
        boolean needGroup = groupCounts.size() > 1;
        highlightedLabel = null;
        String currentGroup = "", lastGroup = "";
        for (Map.Entry<String, String> entry : sources.entrySet()) {
            String key = entry.getKey();
            String group = PresentationActivity.getSourceGroup(key);
            if (group != null) {
                currentGroup = group;
            }
            if (!TextUtils.equals(currentGroup, lastGroup)) {
                if (needGroup && !TextUtils.isEmpty(lastGroup)) {
                    View divider = new View(fragment.requireContext());
                    GridLayout.LayoutParams lpDiv = new GridLayout.LayoutParams();
                    // Dividers and headers span every column, so each group starts on a new grid
                    // row.
                    lpDiv.columnSpec = GridLayout.spec(0, grid.getColumnCount());
                    lpDiv.height = DensityUtil.dpToPx(fragment.requireContext(), 12);
                    lpDiv.width = GridLayout.LayoutParams.MATCH_PARENT;
                    divider.setLayoutParams(lpDiv);
                    grid.addView(divider);
                }
                if (needGroup && !TextUtils.isEmpty(currentGroup)) {
                    String title = PresentationActivity.getSourceBracketName(currentGroup);
                    if (!TextUtils.isEmpty(title)) {
                        int count = countKey(groupCounts, currentGroup);
                        TextView tvGroup = new TextView(fragment.requireContext());
                        tvGroup.setText(title + "（" + count + "）");
                        tvGroup.setTextSize(14f);
                        tvGroup.setTextColor(Color.WHITE);
                        tvGroup.setTypeface(tvGroup.getTypeface(), Typeface.BOLD);
                        tvGroup.setPadding(DensityUtil.dpToPx(fragment.requireContext(), 12), DensityUtil.dpToPx(fragment.requireContext(), 10), 0, DensityUtil.dpToPx(fragment.requireContext(), 6));
                        GridLayout.LayoutParams lpTitle = new GridLayout.LayoutParams();
                        lpTitle.columnSpec = GridLayout.spec(0, grid.getColumnCount());
                        lpTitle.width = GridLayout.LayoutParams.MATCH_PARENT;
                        tvGroup.setLayoutParams(lpTitle);
                        grid.addView(tvGroup);
                    }
                }
                lastGroup = currentGroup;
            }
            View labelView = LayoutInflater.from(fragment.getContext()).inflate(R.layout.item_menu_label, grid, false);
            TextView label = labelView.findViewById(R.id.item_menu_label);
            label.setText(PresentationActivity.stripSourcePrefix(key));
            // The full key is the tag; the displayed text has its source prefix stripped.
            label.setTag(key);
            label.setOnClickListener(onTabClick);
            if (key.equals(selectedEpisodeTag)) {
                highlightedLabel = labelView;
                label.setBackgroundTintList(ColorStateList.valueOf((Integer) ThemeColors.getTheme(themeIndex)[1]));
                label.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                label.setSelected(true);
            } else {
                label.setBackgroundTintList(ColorStateList.valueOf(Color.GRAY).withAlpha(80));
                label.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                label.setSelected(false);
            }
            grid.addView(labelView);
        }
        //最初高亮显示
        if (highlightedLabel != null) {
            // The grid's tag remembers the highlighted label. The scroll is posted so it runs
            // after layout, once the label's getTop is meaningful; the grid's parent must be a
            // ScrollView.
            grid.setTag(highlightedLabel);
            ScrollView scroll = (ScrollView) grid.getParent();
            scroll.post(() -> scrollToTab(scroll));
        }
    }

    /**
     * Returns 0 for a group not yet in the map, which lets the counting loop start at 1.
     */
    public static int countKey(LinkedHashMap<String, Integer> sourceCount, String groupName) {
        Integer cnt = sourceCount.get(groupName);
        return cnt != null ? cnt : 0;
    }

    /**
     * Sets the row and episode that later binds should highlight; null arguments are stored as
     * empty strings.
     */
    public void saveFolderInfo2(String name, String type, String item, boolean restore) {
        savedName = name == null ? "" : name;
        savedSource = type == null ? "" : type;
        selectedEpisodeTag = item == null ? "" : item;
        pendingRestore = restore;
    }
    // 显示或隐藏剧集
    public final void onSourceClicked(View view) {
        Integer intentIndex = (Integer) view.getTag();
        SourceState intentState = mStates.get(intentIndex);
        if (intentState == null) {
            return;
        }
        // 显示或者隐藏剧集列表
        if (intentState.source != null) {
            // 隐藏剧集
            selectedPosition = -1;
            intentState.downloading = false;
            intentState.downloadSelection.clear();
            intentState.source = null;
            intentState.labelViews.clear();
            notifyItemChanged(intentIndex);
        } else {
            Toast.makeText(fragment.getContext(), "获取选集中...", Toast.LENGTH_SHORT).show();
            // 显示剧集
            if (selectedPosition != -1) {
                // 收起之前展开的源
                SourceState lastState = mStates.get(selectedPosition);
                if (lastState == null) {
                    return;
                }
                lastState.downloading = false;
                lastState.downloadSelection.clear();
                lastState.source = null;
                lastState.labelViews.clear();
                notifyItemChanged(selectedPosition);
                // 再设置当前源为展开状态
                selectedPosition = intentIndex;
            }
            VideoTask intentItem = items.get(intentIndex);
            savedName = intentItem.getFindName();
            savedSource = intentItem.getShowSourceName();
            // The load result comes back through EpisodeLoadCallback, which receives this adapter
            // and the tapped position.
            fragment.getSearchEngine().startMatch(intentItem, new EpisodeLoadCallback(this, intentIndex));
        }
    }
    // 处理收藏按钮长按事件
    public final boolean handleFavoriteLongClick(View view) {
        Integer favIndex = (Integer) view.getTag();
        SourceState favState = mStates.get(favIndex);
        if (favState == null) {
            Toast.makeText(fragment.getContext(), "加载中，请稍候", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!favState.favorited) {
            // 点击收藏
            favState.favorited = true;
            favState.highlighted = true;
            VideoTask item = items.get(favIndex);
            String name = item.getFindName();
            String site = item.getShowSourceName();
            String src = item.getFindPicture();
            String year = item.getFindYear();
            // 异步写入文件夹目录表
            new Thread(() -> {
                onFavoriteAdded(name, site, src, year, favIndex);
            }).start();
        } else {
            // 取消收藏
            favState.favorited = false;
            favState.highlighted = false;
            // The name to remove is read from the pressed view's title text rather than from
            // items, and the title is greyed at once.
            TextView txt = view.findViewById(R.id.item_search_source_name);
            String name = txt.getText().toString();
            txt.setTextColor(Color.GRAY);
            new Thread(() -> {
                removeFavoriteAsync(name, favIndex);
            }).start();
        }
        return true;
    }
    // 处理收藏按钮点击：已收藏则取消，否则选择收藏夹
    public final void handleFavoriteClick(View view) {
        Integer tag = (Integer) view.getTag();
        int index = tag;
        SourceState state = mStates.get(tag);
        if (state == null) {
            Toast.makeText(fragment.getContext(), "加载中，请稍候", Toast.LENGTH_SHORT).show();
            return;
        }
        VideoTask item = items.get(index);
        if (state.favorited) {
            state.favorited = false;
            state.highlighted = false;
            String name = item.getFindName();
            new Thread(() -> removeFolderAsync(name, index)).start();
        } else {
            openFolderDialog(index, item);
        }
    }

    /**
     * Choosing an existing folder and creating a new one both route to addToFolder. Without a
     * context nothing opens.
     */
    public final void openFolderDialog(int position, VideoTask item) {
        Context context = fragment.getContext();
        if (context == null) {
            return;
        }
        FolderDialog dialog = new FolderDialog(context, folderStore, folderLinkStore);
        dialog.setListener(new FolderDialog.FolderSelectListener() {
            @Override
            public void onFolderSelected(int folderId, String folderName) {
                addToFolder(position, item, folderId, folderName);
            }

            @Override
            public void onFolderCreated(int folderId, String folderName) {
                addToFolder(position, item, folderId, folderName);
            }
        });
        dialog.showSelectFolderDialog();
    }

    /**
     * The row state is looked up when the folder is chosen; if it has gone, the selection is
     * dropped.
     */
    public final void addToFolder(int position, VideoTask item, int folderId, String folderName) {
        SourceState state = mStates.get(position);
        if (state == null) {
            return;
        }
        String name = item.getFindName();
        String site = item.getShowSourceName();
        String src = item.getFindPicture();
        String year = item.getFindYear();
        new Thread(() -> saveToFolder(name, site, src, year, folderId, state, folderName, position)).start();
    }

    /**
     * Runs on a background thread. saveFavorite with true replaces any same-name record. The id
     * stored for that name is then looked up again and linked to the folder, but only for positive
     * folder ids. UI changes are posted back to the main thread.
     */
    public final void saveToFolder(String name, String site, String src, String year, int folderId,
            SourceState state, String folderName, int position) {
        saveFavorite(true, name, site, null, null, src, year);
        if (folderId > 0) {
            Integer recordId = favoriteStore.findIdByName(name);
            if (recordId != null) {
                folderLinkStore.addIfAbsent(recordId, folderId);
            }
        }
        if (fragment.getActivity() != null) {
            fragment.getActivity().runOnUiThread(() -> onFolderSaved(state, folderName, position));
        }
    }

    /**
     * The flags are set before notifyItemChanged, so the rebind shows the filled icon and "已收藏".
     */
    public final void onFolderSaved(SourceState state, String folderName, int position) {
        state.favorited = true;
        state.highlighted = true;
        Toast.makeText(fragment.getContext(), "已收藏到「" + folderName + "」", Toast.LENGTH_SHORT).show();
        notifyItemChanged(position);
    }
    // 分离收藏添加逻辑
    public final void onFavoriteAdded(String name, String site, String src, String year, int favIndex) {
        saveFavorite(true, name, site, null, null, src, year);
        if (fragment.getActivity() != null) {
            fragment.getActivity().runOnUiThread(() -> onFavoriteAddedUi(favIndex));
        }
    }

    public final void onFavoriteAddedUi(int favIndex) {
        notifyItemChanged(favIndex);
        Toast.makeText(fragment.getContext(), "已收藏！", Toast.LENGTH_SHORT).show();
    }
    // 处理选集点击
    public final void handleEpisodeClick(View view) {
        selectEpisode(view, false);
    }
    // 处理选集长按
    public final boolean handleEpisodeLongClick(View view) {
        selectEpisode(view, true);
        // Returning true consumes the long press, so the same touch does not also fire the click.
        return true;
    }

    /**
     * 点击选集：下载选择模式下切换选中状态，否则解析并播放该集
     */
    public void selectEpisode(View view, boolean longClick) {
        SourceState state = mStates.get(selectedPosition);
        if (state == null) {
            Toast.makeText(fragment.getContext(), "请稍候再试", Toast.LENGTH_SHORT).show();
            return;
        }
        TextView episodeLabel = (TextView) view;
        final String episodeName = (String) episodeLabel.getTag();
        // 处理下载状态选择集数的逻辑
        if (state.downloading) {
            toggleEpisodeSelected(view);
            return;
        }
        // 选集播放
        for (View labelView : state.labelViews) {
            TextView tv = labelView.findViewById(R.id.item_label);
            if (tv == null) {
                continue;
            }
            tv.setTextColor(Color.GRAY);
            tv.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            tv.setSelected(false);
        }
        episodeLabel.setTextColor((Integer) ThemeColors.getTheme(themeIndex)[1]);
        episodeLabel.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        episodeLabel.setSelected(true);
        selectedEpisodeTag = episodeName;
        // 获取当前选集的数据
        final String episodeData = (String) filterGroup.getOptions().get(episodeName);
        fragment.getSearchEngine().resolveMatch(selectedItem, filterGroup, episodeData, new CodeCallback() {
            @Override
            public void onSuccess(String url, Object codeType) {
                openPlayer(selectedItem, episodeName, url, episodeData, codeType);
                // After opening the player, the fragment also runs a search for the video's name.
                fragment.search(selectedItem.getFindName());
            }

            @Override
            public void onFailure(Exception e) {
                Toast.makeText(fragment.getContext(), "获取失败！", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Returns whichever of two labels reads as the later episode. All-digit texts compare as
     * numbers, so "9" vs "10" gives "10" and a tie gives v2. Other texts give v2 only if label1
     * sorts before label2 and label2 is not shorter: "E1" vs "E2" gives v2, but "EP9" vs "EP10"
     * gives v1. A view without an item_label child loses to the other.
     */
    public View pickLaterLabel(View v1, View v2) {
        TextView tv1 = v1.findViewById(R.id.item_label);
        TextView tv2 = v2.findViewById(R.id.item_label);
        if (tv1 == null) {
            return v2;
        }
        if (tv2 == null) {
            return v1;
        }
        String label1 = tv1.getText().toString();
        String label2 = tv2.getText().toString();
        try {
            int num1 = Integer.parseInt(label1);
            int num2 = Integer.parseInt(label2);
            return num1 > num2 ? v1 : v2;
        } catch (NumberFormatException e) {
            if (label1.compareTo(label2) < 0 && label2.length() >= label1.length()) {
                return v2;
            } else {
                return v1;
            }
        }
    }
    // 处理下载按钮单点动作（进入选择/开始下载/取消）
    public final void handleDownloadClick(View view) {
        Integer index = (Integer) view.getTag();
        SourceState state = mStates.get(index);
        if (state == null) {
            Toast.makeText(fragment.getContext(), "数据未就绪", Toast.LENGTH_SHORT).show();
            return;
        }
        if (state.downloading) {
            // 处于下载状态，开始批量下载
            if (state.downloadSelection.size() == 0) {
                // 无选择时点击则提示取消
                state.downloading = false;
                Toast.makeText(fragment.getContext(), "已取消下载", Toast.LENGTH_SHORT).show();
                refreshDownloadButton(index);
            } else {
                // onDownloadServiceReady looks up the row through selectedPosition, so it is
                // pointed at this row before the batch starts.
                selectedPosition = index;
                openDownloadDialog(index);
            }
        } else {
            // 进入选择模式
            state.downloading = true;
            state.downloadSelection.clear();
            Toast.makeText(fragment.getContext(), "请选择需要下载的视频", Toast.LENGTH_SHORT).show();
            refreshDownloadButton(index);
        }
    }
    // 处理长按取消批量下载
    public final boolean cancelDownload(View view) {
        Integer clickIndex = (Integer) view.getTag();
        SourceState clickState = mStates.get(clickIndex);
        if (clickState == null) {
            return false;
        }
        if (clickState.downloading) {
            clickState.downloading = false;
            clickState.downloadSelection.clear();
            for (View v : clickState.labelViews) {
                View iconView = v.findViewById(R.id.item_label_select);
                iconView.setVisibility(View.GONE);
            }
            Toast.makeText(fragment.getContext(), "已取消下载", Toast.LENGTH_SHORT).show();
            refreshDownloadButton(clickIndex);
            return true;
        }
        return false;
    }
    // 分离移除收藏逻辑
    public final void removeFavoriteAsync(String name, int index) {
        // Favorites shown in the row live in favoriteStore, so removal deletes from there by name,
        // with its folder links (the next favourite may get the same id).
        removeFolderLinks(name);
        // Runs after removeFolderLinks because the links are found through this record's id, which
        // is gone once the record is deleted.
        favoriteStore.deleteByName(name);
        if (fragment.getActivity() != null) {
            fragment.getActivity().runOnUiThread(() -> onFavoriteRemovedUi(index));
        }
    }

    public final void onFavoriteRemovedUi(int index) {
        notifyItemChanged(index);
        Toast.makeText(fragment.getContext(), "已取消收藏！", Toast.LENGTH_SHORT).show();
    }

    /**
     * Runs on a background thread with the same order as removeFavoriteAsync: links first, then
     * the record, then the UI refresh.
     */
    public final void removeFolderAsync(String name, int index) {
        removeFolderLinks(name);
        favoriteStore.deleteByName(name);
        if (fragment.getActivity() != null) {
            fragment.getActivity().runOnUiThread(() -> onFolderRemovedUi(index));
        }
    }

    /**
     * A name with no record has no links, so nothing is deleted.
     */
    public final void removeFolderLinks(String name) {
        Integer id = favoriteStore.findIdByName(name);
        if (id != null) folderLinkStore.deleteByEnshrine(id);
    }

    public final void onFolderRemovedUi(int index) {
        Toast.makeText(fragment.getContext(), "已取消收藏！", Toast.LENGTH_SHORT).show();
        notifyItemChanged(index);
    }
    // 绑定搜索源数据到视图
    public void bindSourceItem(SourceViewHolder holder, int position) {
        holder.root.setTag(position);
        VideoTask item = items.get(position);
        SourceState state;
        if (mStates.containsKey(position)) {
            state = mStates.get(position);
        } else {
            state = new SourceState();
            // pendingRestore is consumed by the first matching row, so a later rebind cannot
            // favorite it again.
            if (TextUtils.equals(savedName, item.getFindName()) && TextUtils.equals(savedSource, item.getShowSourceName())) {
                if (pendingRestore) {
                    state.favorited = true;
                    pendingRestore = false;
                }
                state.highlighted = true;
            }
            mStates.put(position, state);
        }
        if (state == null) {
            return;
        }
        imageLoader.displayImage(item.getFindPicture(), holder.sourceImage, ImageDisplayOptions.createOptions(ImageDisplayOptions.Orientation.VERTICAL, 5));
        setInfoLine("来源", item.getShowSourceName(), holder.infoA);
        setInfoLine("类型", item.getFindType(), holder.infoB);
        setInfoLine("年份", item.getFindYear(), holder.infoC);
        setInfoLine("状态", item.getFindState(), holder.infoD);
        holder.name.setText(item.getFindName());
        if (state.highlighted) {
            holder.name.setTextColor((Integer) ThemeColors.themes[themeIndex][1]);
        } else {
            holder.name.setTextColor(Color.GRAY);
        }
        holder.enshrineLayout.setTag(position);
        holder.enshrineLayout.setOnClickListener(onFavoriteClick);
        bindFavoriteButton(holder, state);
        holder.episodeGrid.removeAllViews();
        // A row that has a source but no labels yet builds them through bindEpisodes; a row that
        // already has labels reuses them.
        if (state.source != null || !state.labelViews.isEmpty()) {
            if (state.labelViews.isEmpty()) {
                bindEpisodes(holder, state.source, position);
            } else {
                int screenWidth = ScreenUtils.getScreenWidth(fragment.getActivity());
                // 子项标签的宽度和间距
                int itemLabelWidth = DensityUtil.dpToPx(fragment.getActivity(), 76);
                int itemLabelMargin = DensityUtil.dpToPx(fragment.getActivity(), 5) * 2;
                // 计算总可用宽度
                int totalAvailableWidth = (int) (screenWidth * 0.95);
                // 计算列数
                int spanCount = Math.max(1, (totalAvailableWidth) / (itemLabelWidth + itemLabelMargin));
                holder.episodeGrid.setColumnCount(spanCount);
                if (state.labelViews.isEmpty()) {
                    return;
                }
                View firstLabel = state.labelViews.get(0);
                // A view can only have one parent, and the stored labels may still sit in a
                // recycled holder's grid. All labels share that grid, so clearing the first one's
                // parent frees them all.
                ViewGroup oldParent = (ViewGroup) firstLabel.getParent();
                if (oldParent != null) {
                    oldParent.removeAllViews();
                }
                for (View label : state.labelViews) {
                    int i = totalAvailableWidth / holder.episodeGrid.getColumnCount();
                    ViewGroup.LayoutParams layoutParamsWidth = label.getLayoutParams();
                    if (layoutParamsWidth == null) {
                        // 如果 LayoutParams 为 null，创建一个新的并设置宽度
                        layoutParamsWidth = new ViewGroup.LayoutParams(i, ViewGroup.LayoutParams.WRAP_CONTENT);
                    } else {
                        // 如果 LayoutParams 不为 null，直接修改宽度
                        layoutParamsWidth.width = i;
                    }
                    label.setLayoutParams(layoutParamsWidth);
                    TextView episodeLabel = label.findViewById(R.id.item_label);
                    // 如果之前保存过播放信息则设置为高亮
                    episodeLabel.setTextColor(Color.GRAY);
                    // Only the highlighted row shows its last-played episode in the theme colour.
                    if (state.highlighted && TextUtils.equals((String) episodeLabel.getTag(), selectedEpisodeTag)) {
                        episodeLabel.setTextColor((Integer) ThemeColors.themes[themeIndex][1]);
                    }
                    ImageView selectIcon = label.findViewById(R.id.item_label_select);
                    // In pick mode, a label's checkmark shows when downloadSelection holds an item
                    // with that episode key.
                    if (state.downloading) {
                        String check = (String) episodeLabel.getTag();
                        boolean selected = false;
                        for (DownloadItem bean : state.downloadSelection) {
                            if (bean.getEpisode().equals(check)) {
                                selected = true;
                                break;
                            }
                        }
                        selectIcon.setVisibility(selected ? View.VISIBLE : View.GONE);
                    } else {
                        selectIcon.setVisibility(View.GONE);
                    }
                    holder.episodeGrid.addView(label);
                }
            }
            holder.episodeGrid.setVisibility(View.VISIBLE);
            holder.downloadLayout.setVisibility(View.VISIBLE);
            holder.downloadLayout.setTag(position);
            holder.downloadLayout.setOnClickListener(onDownloadClick);
            holder.downloadLayout.setOnLongClickListener(onDownloadLongClick);
            // The label reads "下载(n)" with n picks, or "取消" when pick mode has no picks yet.
            if (state.downloading) {
                holder.downloadIcon.setImageResource(R.drawable.action_bar_download_on);
                if (state.downloadSelection.size() > 0) {
                    holder.downloadText.setText("下载(" + state.downloadSelection.size() + ")");
                } else {
                    holder.downloadText.setText("取消");
                }
                holder.downloadText.setTextColor((Integer) ThemeColors.themes[themeIndex][1]);
            } else {
                holder.downloadIcon.setImageResource(R.drawable.action_bar_download_off);
                holder.downloadText.setText("下载");
                holder.downloadText.setTextColor(Color.parseColor("#666666"));
            }
        } else {
            // 隐藏剧集
            holder.episodeGrid.setVisibility(View.GONE);
            holder.downloadLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 没有待嗅探的任务时启动下载服务
     */
    public void onDownloadQueueChanged() {
        if (downloadTask == null) {
            startDownloadService();
            return;
        }
        if (downloadTask.pendingTaskCount() == 0) {
            startDownloadService();
        }
    }
    // 启动下载服务
    public void startDownloadService() {
        if (serviceIntent == null) {
            return;
        }
        if (fragment.getActivity() != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                fragment.getActivity().startForegroundService(serviceIntent);
            } else {
                fragment.getActivity().startService(serviceIntent);
            }
        }
    }

    @Override
    public void onBindViewHolder(@NonNull SourceViewHolder holder, int position, @NonNull List<Object> payloads) {
        bindPayloads(holder, position, payloads);
    }
    // 局部刷新：只更新下载按钮状态
    public void bindPayloads(@NonNull SourceViewHolder holder, int position, @NonNull List<Object> payloads) {
        if (payloads.isEmpty()) {
            bindSourceItem(holder, position);
        } else {
            for (Object payload : payloads) {
                if ("download_button".equals(payload)) {
                    SourceState state = mStates.get(position);
                    if (state == null || (state.source == null && state.labelViews.isEmpty())) {
                        continue;
                    }
                    if (state.downloading) {
                        holder.downloadIcon.setImageResource(R.drawable.action_bar_download_on);
                        if (state.downloadSelection.size() > 0) {
                            holder.downloadText.setText("下载(" + state.downloadSelection.size() + ")");
                        } else {
                            holder.downloadText.setText("取消");
                        }
                        holder.downloadText.setTextColor((Integer) ThemeColors.themes[themeIndex][1]);
                    } else {
                        holder.downloadIcon.setImageResource(R.drawable.action_bar_download_off);
                        holder.downloadText.setText("下载");
                        holder.downloadText.setTextColor(Color.parseColor("#666666"));
                    }
                }
            }
        }
    }
    // 统一刷新下载按钮
    public final void refreshDownloadButton(int index) {
        notifyItemChanged(index, "download_button");
    }
    // 绑定收藏按钮状态
    public final void bindFavoriteButton(@NonNull SourceViewHolder holder, SourceState state) {
        if (state.favorited) {
            holder.enshrineIcon.setImageResource(R.drawable.action_bar_enshirned);
            holder.enshrineText.setText("已收藏");
            holder.enshrineText.setTextColor((Integer) ThemeColors.themes[themeIndex][1]);
        } else {
            holder.enshrineIcon.setImageResource(R.drawable.action_bar_enshirne);
            holder.enshrineText.setText("收藏");
            holder.enshrineText.setTextColor(Color.parseColor("#666666"));
        }
    }

    /**
     * Replaces a same-name record with a new one numbered one past the current max. With isAdd
     * false it only refreshes an existing record and never creates one. Null episode, data, poster
     * and year are stored as empty strings.
     */
    public void saveFavorite(boolean isAdd, String name, String source, String episode, String episodeData, String posterUrl, String year) {
        Integer folderId = favoriteStore.findIdByName(name);
        if (folderId != null) {
            // 已存在时先删除旧记录，再写入新记录
            favoriteStore.deleteByIds(new Integer[]{folderId});
        } else if (!isAdd) {
            // 不存在且不是新增时不写入
            return;
        }
        FolderInfo folder = new FolderInfo();
        folder.setCount(favoriteStore.getMaxId() + 1);
        folder.setName(name);
        folder.setContent("");
        folder.setAlias(year == null ? "" : year);
        folder.setInfo(posterUrl == null ? "" : posterUrl);
        folder.setTitle(source);
        folder.setSubtitle(episode == null ? "" : episode);
        folder.setSummary(episodeData == null ? "" : episodeData);
        folder.setLabel("");
        favoriteStore.insert(folder);
    }

    /**
     * Always writes a history entry, first removing any entry with the same name, so each video
     * keeps one entry holding its latest episode.
     */
    public void saveHistory(String name, String source, String episode, String episodeData, String posterUrl, String year) {
        Integer existId = historyStore.findIdByName(name);
        if (existId != null) {
            historyStore.deleteByIds(new Integer[]{existId});
        }
        HistoryItem fav = new HistoryItem();
        fav.setId(historyStore.getMaxId() + 1);
        fav.setName(name);
        fav.setHref("");
        fav.setYear(year == null ? "" : year);
        fav.setSrc(posterUrl == null ? "" : posterUrl);
        fav.setSource(source);
        fav.setItem(episode);
        fav.setPlayUrl(episodeData == null ? "" : episodeData);
        fav.setHeader("");
        historyStore.insert(fav);
    }

    // 设置标签和值
    public void setInfoLine(String labelText, String valueText, TextView label) {
        // Empty values and the literal text "null" both show as "未知".
        if (TextUtils.isEmpty(valueText) || valueText.equals("null")) {
            valueText = "未知";
        }
        String line = labelText + "：" + valueText;
        SpannableString displayText = buildColoredLabel(line);
        label.setText(displayText);
    }

    // 构建带颜色的文本
    public SpannableString buildColoredLabel(String text) {
        SpannableString spannableString = new SpannableString(text);
        int color = (Integer) ThemeColors.themes[themeIndex][1];
        int colonIndex = text.indexOf("：");
        spannableString.setSpan(new ForegroundColorSpan(color), 0, colonIndex + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }
    //嗅探等待时间
    public int getSniffWaitTime(String key) {
        return sniffConfig.getWaitSeconds(key);
    }

    /**
     * 把高亮的选集标签滚动到可见区域顶部。
     *
     * @param scroll 包含选集列表的ScrollView对象。
     */
    public final void scrollToTab(ScrollView scroll) {
        int offset = highlightedLabel.getTop();
        scroll.smoothScrollTo(0, offset);
    }

    /**
     * The tapped label's grandparent holds its checkmark, and the checkmark's visibility is the
     * pick flag. A visible mark is hidden and the first selection item with this episode key is
     * removed. A hidden mark is shown and a new DownloadItem is added. If the tree or tag is
     * missing, the method returns silently.
     */
    public void toggleEpisodeSelected(View view) {
        SourceState state = mStates.get(selectedPosition);
        if (state == null) {
            Toast.makeText(fragment.getContext(), "请重新打开选集", Toast.LENGTH_SHORT).show();
            return;
        }
        ViewGroup parent;
        try {
            parent = (ViewGroup) view.getParent().getParent();
        } catch (Exception e) {
            return;
        }
        ImageView selectIcon = parent.findViewById(R.id.item_label_select);
        if (selectIcon == null) {
            return;
        }
        String episodeName = (String) view.getTag();
        if (episodeName == null) {
            return;
        }
        FilterGroup source = filterGroup;
        String episodeData = (String) source.getOptions().get(episodeName);
        if (selectIcon.getVisibility() == View.VISIBLE) {
            selectIcon.setVisibility(View.GONE);
            for (Iterator<DownloadItem> iterator = state.downloadSelection.iterator(); iterator.hasNext(); ) {
                DownloadItem bean = iterator.next();
                if (bean.getEpisode().equals(episodeName)) {
                    iterator.remove();
                    break;
                }
            }
        } else {
            selectIcon.setVisibility(View.VISIBLE);
            DownloadItem bean = new DownloadItem(selectedItem.getFindName(), source.getGroupValue(), episodeName, episodeData, sniffConfig != null ? sniffConfig.getSummary() : "", sniffConfig != null ? sniffConfig.getChapterUrl() : "", sniffConfig != null ? sniffConfig.getIntro() : "", sniffConfig != null ? sniffConfig.getStatus() : "", sniffConfig != null ? sniffConfig.getCategory() : "", sniffConfig != null ? getSniffWaitTime("sniffWait") : 0);
            state.downloadSelection.add(bean);
        }
        // Refreshes the button so its count matches the selection.
        refreshDownloadButton(selectedPosition);
    }
    /**
     * 记录视频信息并跳转到播放页面，附带嗅探配置和播放类型。
     *
     * @param item         当前视频。
     * @param episodeName  当前选择的选集名称。
     * @param url          视频播放链接。
     * @param episodeData  选集数据。
     * @param codeType     视频类型信息。
     */
    public void openPlayer(VideoTask item, String episodeName, String url, String episodeData, Object codeType) {
        //收藏视频信息
        saveHistory(item.getFindName(), item.getShowSourceName(), episodeName, null, item.getFindPicture(), item.getFindYear());
        // The folder record is rewritten only when a restore is pending. saveFavorite with false
        // never creates a new one.
        if (pendingRestore) {
            saveFavorite(false, item.getFindName(), item.getShowSourceName(), episodeName, null, item.getFindPicture(), item.getFindYear());
        }
        // 配置新的源映射
        if (filterGroup != null && filterGroup.getOptions() != null) {
            PresentationActivity.sSourceMap = new LinkedHashMap<>(filterGroup.getOptions());
        }
        PresentationActivity.sCallback = fragment.getSearchEngine();
        // 更新缓存数据
        PresentationActivity.cachedSource = selectedItem;
        PresentationActivity.sPresentationData = filterGroup;
        // 跳转播放器
        Intent intent = new Intent(fragment.getContext(), AppPlayerActivity.class);
        intent.putExtra("name", item.getFindName());
        intent.putExtra("item", episodeName);
        intent.putExtra("url", url);
        intent.putExtra("episodePlayUrl", episodeData);
        intent.putExtra("source", item.getShowSourceName());
        intent.putExtra("actionbarIsWhite", false);
        // "from" uses the same preselectedSource plus source-name form that showSourceGrid and
        // playNextEpisode compare against.
        intent.putExtra("from", fragment.preselectedSource + selectedItem.getShowSourceName());
        if (sniffConfig != null) {
            intent.putExtra("sniffTargetRegex", sniffConfig.getSummary());
            intent.putExtra("sniffTargetExtensions", sniffConfig.getChapterUrl());
            intent.putExtra("sniffExcludeRegex", sniffConfig.getIntro());
            intent.putExtra("sniffJavaScript", sniffConfig.getStatus());
            intent.putExtra("sniffPlayUrl", sniffConfig.getCategory());
            intent.putExtra("playerBoot", sniffConfig.getChapterName());
            intent.putExtra("playPosition", sniffConfig.getUpdateTime());
            intent.putExtra("snifferWaitTime", getSniffWaitTime("sniffWait"));
        }
        intent.putExtra("playType", resolvePlayType(url, codeType));
        Activity activity = fragment.getActivity();
        if (activity != null) {
            activity.startActivity(intent);
        }
    }

    /**
     * Brings this app's task to the front without user action. Only events whose mode starts with
     * this fragment's preselectedSource are handled.
     */
    public void onMoveTaskToFront(PlayerActivity.ExitPipEvent holder) {
        // 只处理来自当前实例的请求
        if (!holder.mode.startsWith(fragment.preselectedSource)) {
            return;
        }
        FragmentActivity activity = fragment.getActivity();
        if (activity != null) {
            ((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).moveTaskToFront(activity.getTaskId(), ActivityManager.MOVE_TASK_NO_USER_ACTION);
        }
    }

    /**
     * Handles next-episode requests for the context named preselectedSource plus the row's source
     * name. busy is set before any async work, and playEpisode's callbacks clear it again. Every
     * early exit resets busy, so a missed match cannot block later requests.
     */
    public void playNextEpisode(PlayerContext currentContext) {
        if (selectedItem == null || filterGroup == null || !currentContext.getName().equals(fragment.preselectedSource + selectedItem.getShowSourceName())) {
            return;
        }
        if (busy) {
            Toast.makeText(fragment.getContext(), "任务未完成，请稍后重试！", Toast.LENGTH_SHORT).show();
            return;
        }
        busy = true;
        SourceState state = mStates.get(selectedPosition);
        if (state == null) {
            busy = false;
            return;
        }
        int count = state.labelViews.size(), index = 0;
        View selectedView = null;
        // Resets every label and finds the one whose tag equals the episode now playing.
        for (int i = 0; i < state.labelViews.size(); i++) {
            View episodeView = state.labelViews.get(i);
            TextView episodeLabel = episodeView.findViewById(R.id.item_label);
            if (episodeLabel != null) {
                episodeLabel.setTextColor(Color.GRAY);
                episodeLabel.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                episodeLabel.setSelected(false);
                if (episodeLabel.getTag().equals(currentContext.getValue())) {
                    index = i;
                    selectedView = episodeView;
                }
            }
        }
        if (selectedView == null) {
            busy = false;
            return;
        }
        // Worked example with labels "1","2","3" and "2" current: previous "1" vs "2" keeps "2",
        // then next "3" vs "2" picks "3". With "3" current there is no next, so "3" stays and the
        // "no next episode" toast shows.
        View previousView = index - 1 >= 0 ? state.labelViews.get(index - 1) : null;
        View nextView = index + 1 < count ? state.labelViews.get(index + 1) : null;
        if (previousView != null) {
            selectedView = pickLaterLabel(previousView, selectedView);
        }
        if (nextView != null) {
            selectedView = pickLaterLabel(nextView, selectedView);
        }
        TextView episodeLabel = selectedView.findViewById(R.id.item_label);
        episodeLabel.setTextColor((Integer) ThemeColors.getTheme(themeIndex)[1]);
        episodeLabel.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        episodeLabel.setSelected(true);
        if (episodeLabel.getTag().equals(currentContext.getValue())) {
            Toast.makeText(fragment.getContext(), "没有下一集了！", Toast.LENGTH_SHORT).show();
            busy = false;
        } else {
            String episodeName = (String) episodeLabel.getTag();
            playEpisode(episodeName, (String) filterGroup.getOptions().get(episodeName), currentContext.getActivity());
            // The new label is restyled and recorded as the last-played key; the player itself is
            // loaded from playEpisode's callbacks.
            episodeLabel.setTextColor((Integer) ThemeColors.themes[themeIndex][1]);
            selectedEpisodeTag = episodeName;
        }
    }

    /**
     * Makes this position the expanded row. It sets filterGroup, selectedItem and sniffConfig,
     * publishes the option map and engine through PresentationActivity's static fields, then
     * builds the grid the same way showSourceGrid does, storing each label in the row's
     * labelViews. It then highlights the label matching selectedEpisodeTag.
     */
    public void bindEpisodes(SourceViewHolder holder, FilterGroup source, int position) {
        this.filterGroup = source;
        this.selectedItem = items.get(position);
        this.sniffConfig = fragment.getSearchEngine().findSite(filterGroup.getGroupValue());
        // 配置源映射
        if (source != null && source.getOptions() != null) {
            PresentationActivity.sSourceMap = new LinkedHashMap<>(source.getOptions());
        }
        PresentationActivity.sCallback = fragment.getSearchEngine();
        // 更新缓存数据
        PresentationActivity.cachedSource = selectedItem;
        PresentationActivity.sPresentationData = source;
        selectedPosition = position;
        SourceState state = mStates.get(position);
        if (state == null) {
            Toast.makeText(fragment.getContext(), "数据加载中", Toast.LENGTH_SHORT).show();
            return;
        }
        holder.episodeGrid.setVisibility(View.VISIBLE);
        int screenWidth = ScreenUtils.getScreenWidth(fragment.getActivity());
        // 子项标签的宽度和间距
        int itemLabelWidth = DensityUtil.dpToPx(fragment.getActivity(), 76);
        int itemLabelMargin = DensityUtil.dpToPx(fragment.getActivity(), 5) * 2;
        // 计算总可用宽度
        int totalAvailableWidth = (int) (screenWidth * 0.95);
        // 计算列数
        int spanCount = Math.max(1, (totalAvailableWidth) / (itemLabelWidth + itemLabelMargin));
        holder.episodeGrid.setColumnCount(spanCount);
        LinkedHashMap<String, Integer> groupCounts = new LinkedHashMap<>();
        Map<String, String> sources = source.getOptions();
        for (Map.Entry<String, String> entry : sources.entrySet()) {
            String key = entry.getKey();
            String groupName = PresentationActivity.getSourceGroup(key);
            if (groupName != null) {
                groupCounts.put(groupName, countKey(groupCounts, groupName) + 1);
            }
        }
        boolean needGroup = groupCounts.size() > 1;
        String currentGroup = "", lastGroup = "";
        View activeLabel = null;
        for (Map.Entry<String, String> entry : sources.entrySet()) {
            String key = entry.getKey();
            String group = PresentationActivity.getSourceGroup(key);
            if (group != null) {
                currentGroup = group;
            }
            if (!TextUtils.equals(currentGroup, lastGroup)) {
                if (needGroup && !TextUtils.isEmpty(lastGroup)) {
                    View divider = new View(fragment.requireContext());
                    GridLayout.LayoutParams lpDiv = new GridLayout.LayoutParams();
                    lpDiv.columnSpec = GridLayout.spec(0, holder.episodeGrid.getColumnCount());
                    lpDiv.height = DensityUtil.dpToPx(fragment.requireContext(), 12);
                    lpDiv.width = holder.episodeGrid.getMeasuredWidth();
                    divider.setLayoutParams(lpDiv);
                    holder.episodeGrid.addView(divider);
                }
                if (needGroup && !TextUtils.isEmpty(currentGroup)) {
                    String title = PresentationActivity.getSourceBracketName(currentGroup);
                    if (!TextUtils.isEmpty(title)) {
                        int count = countKey(groupCounts, currentGroup);
                        TextView tvGroup = new TextView(fragment.requireContext());
                        tvGroup.setText(title + "（" + count + "）");
                        tvGroup.setTextSize(14f);
                        tvGroup.setTextColor(Color.parseColor("#666666"));
                        tvGroup.setTypeface(tvGroup.getTypeface(), Typeface.BOLD);
                        tvGroup.setPadding(DensityUtil.dpToPx(fragment.requireContext(), 12), DensityUtil.dpToPx(fragment.requireContext(), 10), 0, DensityUtil.dpToPx(fragment.requireContext(), 6));
                        GridLayout.LayoutParams lpTitle = new GridLayout.LayoutParams();
                        lpTitle.columnSpec = GridLayout.spec(0, holder.episodeGrid.getColumnCount());
                        lpTitle.width = GridLayout.LayoutParams.MATCH_PARENT;
                        tvGroup.setLayoutParams(lpTitle);
                        holder.episodeGrid.addView(tvGroup);
                    }
                }
                lastGroup = currentGroup;
            }
            // 创建 item_label 标签
            View label = LayoutInflater.from(fragment.getContext()).inflate(R.layout.item_video_label, holder.episodeGrid, false);
            int i = totalAvailableWidth / holder.episodeGrid.getColumnCount();
            ViewGroup.LayoutParams layoutParamsWidth = label.getLayoutParams();
            // Inflating with the grid as parent (not attached) gives the label layout params, so
            // only the width needs setting.
            layoutParamsWidth.width = i;
            label.setLayoutParams(layoutParamsWidth);
            TextView episodeLabel = label.findViewById(R.id.item_label);
            episodeLabel.setText(PresentationActivity.stripSourcePrefix(key));
            episodeLabel.setTag(key);
            episodeLabel.setOnClickListener(onEpisodeClick);
            episodeLabel.setOnLongClickListener(onEpisodeLongClick);
            // 添加到 episode_grid
            holder.episodeGrid.addView(label);
            state.labelViews.add(label);
            if (selectedEpisodeTag != null) {
                // Keys starting with "源" are compared without everything up to their first "-",
                // after normalizeKey. The first such match wins unless an exact match of two "源"
                // keys comes later. For example, selected "源2-第3集" with keys "源1-第3集" and "源2-第3集"
                // first matches the former, and the exact match then moves the highlight to the
                // latter.
                boolean foundSelected = selectedEpisodeTag.startsWith("源");
                boolean curIsSrc = key.startsWith("源");
                String tagCmp = selectedEpisodeTag;
                if (foundSelected) {
                    tagCmp = selectedEpisodeTag.substring(selectedEpisodeTag.indexOf("-") + 1);
                }
                String curCmp = key;
                if (curIsSrc) {
                    curCmp = key.substring(key.indexOf("-") + 1);
                }
                if (TextUtils.equals(PlayerActivity.normalizeKey(tagCmp), PlayerActivity.normalizeKey(curCmp))) {
                    if (activeLabel == null) {
                        activeLabel = label;
                    }
                }
                if (foundSelected && curIsSrc && TextUtils.equals(selectedEpisodeTag, key)) {
                    activeLabel = label;
                }
            }
        }
        // 高亮最近播放
        if (activeLabel != null) {
            TextView activeEpisodeLabel = activeLabel.findViewById(R.id.item_label);
            activeEpisodeLabel.setTextColor((Integer) ThemeColors.getTheme(themeIndex)[1]);
            activeEpisodeLabel.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            activeEpisodeLabel.setSelected(true);
            selectedView = activeLabel;
        }
        // The grid's tag keeps the group its labels were built from.
        holder.episodeGrid.setTag(source);
        //获取视频和源
        filterGroup = source;
        selectedItem = items.get(position);
        sniffConfig = fragment.getSearchEngine().findSite(filterGroup.getGroupValue());
    }

    /**
     * Set by bindEpisodes to the label it highlighted, and returned by getSelectedView.
     */
    public View selectedView;

}
