/*
 * Shows the stored watch history in a filterable list, lets the user select rows to delete or copy
 * into favorites, and starts playback or lookup for a tapped row. onCreate calls init to build
 * views, DAOs and the image loader, then initFilterTabs, then loadRecords, which reads the rows
 * for currentType from historyDao, reverses them and hands them to a BaseAdapter that is created
 * only once. Manage mode is shared state: manageMode, allSelected and selectedItems (list position
 * to record id) decide checkbox visibility, the select-all label and what the delete and favorite
 * actions act on. enterManageMode and exitManageMode both reload the list so every row is redrawn.
 * sessionId goes to the player as "from" and is matched against the picture-in-picture exit event
 * to bring this task back to the front.
 */
package com.cyriro.hghkf.Activity;

import DorveLix.ThemeColors;

import app.activity.dialog.AlertDialogWrapper;
import app.history.EnshrineFolderDao;
import app.history.EnshrineDao;
import app.history.FolderInfo;
import app.history.FolderDao;
import app.history.HistoryDao;
import app.history.HistoryItem;
import app.activity.AppPresentationActivity;
import app.activity.AppSearchActivity;
import app.activity.AppPlayerActivity;
import app.activity.AppHomeActivity;
import app.prefs.DatabasePathContext;
import app.prefs.XmlPreferences;
import app.startup.AppInitializer;
import app.ads.ActivityChecker;
import app.ads.FolderDialog;
import app.ads.StatusBarHelper;

import app.image.ImageDisplayOptions;

import com.cyriro.hghkf.Widget.SwipeView.SwipeRefreshLayout;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.wbtrans.usapp.omni.R;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * One onClick handles the header buttons, the manage-bar buttons and the row thumbnails by view
 * id. Row bodies get their own lambdas instead.
 */
public class HistoryActivity extends BaseActivity implements View.OnClickListener{

    public HistoryDao historyDao;
    public FolderDao folderDao;
    public EnshrineFolderDao enshrineFolderDao;
    public EnshrineDao favoriteStore;

    public ImageLoader imageLoader;                      // 异步加载图片
    /**
     * Raw list of HistoryItem in the reversed DAO order. Positions in it are the keys of
     * selectedItems and the tags on row views, so they only hold until the next loadRecords.
     */
    public ArrayList records;
    public SharedPreferences prefs;
    public int themeIndex;

    public BaseAdapter adapter;
    public boolean manageMode;                           // 是否进入管理模式
    /**
     * True when selectedItems has as many entries as records. It decides whether the select-all
     * button clears or fills the selection.
     */
    public boolean allSelected;
    /**
     * Maps a list position (Integer) to that row's HistoryItem id. Keys drive
     * addSelectedToFavorites and values drive deleteSelected. The map is replaced with a new one
     * rather than cleared.
     */
    public HashMap selectedItems;

    public SwipeRefreshLayout refreshLayout;
    public ListView listView;
    public TextView selectAllView,cancelButton,deleteButton, addToFolderButton;
    public final String sessionId = String.valueOf(System.currentTimeMillis()); // 生成唯一的ID，用来判断是否为同一个会话

    /**
     * A single listener instance shared by every filter tab.
     */
    public final View.OnClickListener filterClickListener = this::onFilterSelected;
    /**
     * Filter key passed to historyDao.findByType. It is also compared with a tapped tab's text so
     * that re-tapping the active tab does nothing.
     */
    public String currentType = "全部";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and before any view is inflated.
        AppInitializer.initSdks(getApplication());

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store);

        XmlPreferences.open(this, "setting");
        // Order matters: init sets themeIndex, which the tab styling needs, and it creates
        // historyDao, listView and imageLoader, which loadRecords needs.
        init();
        initFilterTabs();
        loadRecords();
    }

    /**
     * Inflates one item_source view per label into the filter row. All tabs share
     * filterClickListener, and only the "全部" tab starts in the selected style.
     */
    private void initFilterTabs() {
        LinearLayout container = findViewById(R.id.store_filter_layout);
        // The labels double as the filter key passed to historyDao.findByType. "全部" must match
        // currentType's initial value so the first tab starts highlighted.
        String[] tabs = {"全部", "剧集", "电影", "动漫", "综艺", "未知"};

        for (String label : tabs) {
            View tabView = getLayoutInflater().inflate(R.layout.item_source, container, false);
            tabView.setOnClickListener(filterClickListener);
            container.addView(tabView);

            TextView name = tabView.findViewById(R.id.item_source_name);
            name.setText(label);

            if (TextUtils.equals(label, "全部")) {
                styleSelectedTab(name);
            } else {
                styleUnselectedTab(name);
            }
        }
    }


    /**
     * 初始化
     */
    public void init() {

        // 初始化数据
        prefs = XmlPreferences.open(this, "themes");
        // Picks the palette from ThemeColors.getTheme. Index 1 is the accent used for tabs,
        // checkboxes and the positive dialog button, and index 2 is used for the refresh spinner
        // and negative buttons. It falls back to 0 when nothing is saved.
        themeIndex = prefs.getInt("theme", 0);

        // 全选
        selectAllView = findViewById(R.id.store_all_check);
        selectAllView.setOnClickListener(this);

        Drawable drawable = selectAllView.getBackground();
        // Tints the button's existing background with the accent colour instead of replacing the
        // drawable.
        drawable.setTintList(ColorStateList.valueOf((Integer) ThemeColors.getTheme(themeIndex)[1])); // 使用 setTintList 设置颜色
        selectAllView.setBackground(drawable);


        // 按钮
        cancelButton = findViewById(R.id.btn_cancel_manage);
        deleteButton = findViewById(R.id.btn_delete);
        addToFolderButton = findViewById(R.id.btn_add_to_folder);
        cancelButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        addToFolderButton.setOnClickListener(this);
        // The shared bottom-bar button is relabelled because here it copies history rows into
        // favorites.
        addToFolderButton.setText("收藏");


        // 标题栏
        LinearLayout titleBar = findViewById(R.id.store_actionbar_container);
        // Pads the title bar by the status bar height, cast to int, so its content starts below
        // the status bar.
        titleBar.setPadding(0, (int) StatusBarHelper.getStatusBarHeight(this), 0, 0);
        TextView favoritesTitle = titleBar.findViewById(R.id.store_actionbar_name);

        favoritesTitle.setText("历史记录");


        // 初始化数据库
        historyDao = new HistoryDao(new DatabasePathContext(this));
        // Each DAO gets its own DatabasePathContext wrapping this activity.
        favoriteStore = new EnshrineDao(new DatabasePathContext(this));
        folderDao = new FolderDao(new DatabasePathContext(this));
        enshrineFolderDao = new EnshrineFolderDao(new DatabasePathContext(this));

        // 图片缓存
        ImageLoaderConfiguration config = ImageDisplayOptions.createConfig(this);
        imageLoader = ImageLoader.getInstance();
        // Universal Image Loader ignores a second init on its singleton once it is already
        // configured, so recreating this activity keeps the first configuration.
        imageLoader.init(config);

        // 列表
        selectedItems = new HashMap();
        listView = findViewById(R.id.store_listview);

        // 下拉刷新
        refreshLayout = findViewById(R.id.store_swipe);
        // Refresh is triggered only by pulling down from the top of the list.
        refreshLayout.setMode(SwipeRefreshLayout.Mode.PULL_FROM_START);
        refreshLayout.setColorSchemeColors(
                (Integer) ThemeColors.getTheme(themeIndex)[2], (Integer) ThemeColors.getTheme(themeIndex)[1],
                (Integer) ThemeColors.getTheme(themeIndex)[2], (Integer) ThemeColors.getTheme(themeIndex)[1]
        ); // 进度条颜色
        refreshLayout.setOnRefreshListener(this::onRefresh);
    }

    /**
     * loadRecords runs synchronously on the main thread, so the spinner can be stopped right after
     * it returns.
     */
    private void onRefresh() {
        loadRecords();
        refreshLayout.setRefreshing(false);
    }

    /**
     * Runs on the main thread for each ExitPipEvent. Only events whose mode equals this instance's
     * sessionId, the value quickPlay sent as "from", move the task forward. The lint annotation
     * covers the task-reorder permission check on moveTaskToFront.
     */
    @SuppressLint("MissingPermission")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onExitPIPModel(PlayerActivity.ExitPipEvent event) {
        if (!TextUtils.equals(event.mode, sessionId)) return; // 不是同一个会话

        // 当画中画模式退出时，将Activity移到前台
        ActivityManager activityManager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.moveTaskToFront(getTaskId(), ActivityManager.MOVE_TASK_NO_USER_ACTION); // 将Activity移到前台
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every return to the foreground sets the shared static playbackState's mode to "resume"
        // and posts that same object on the default EventBus.
        PlayerActivity.playbackState.mode = "resume";
        EventBus.getDefault().post(PlayerActivity.playbackState);
    }

    /**
     * Reads the tapped tab's label. For example, tapping "电影" while on "全部" sets currentType to
     * "电影", reloads through findByType("电影"), then greys every tab and highlights only the tapped
     * one.
     */
    private void onFilterSelected(View view) {
        TextView textView = view.findViewById(R.id.item_source_name);
        if (TextUtils.equals(textView.getText().toString(), currentType)) {
            return;
        }

        currentType = textView.getText().toString();
        // Old positions would point at different rows in the new list, so the selection is dropped
        // before reloading.
        selectedItems = new HashMap();
        loadRecords();
        // With an empty selection and a non-empty list this shows "全选". With an empty list, 0
        // equals 0, so it shows "全不选" and sets allSelected.
        updateSelectAllState();

        LinearLayout container = findViewById(R.id.store_filter_layout);
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            TextView name = child.findViewById(R.id.item_source_name);
            styleUnselectedTab(name);
        }
        styleSelectedTab(textView);
    }


    public final void onQuickPlayConfirmed(View view, DialogInterface dialogInterface, int which) {
        // The thumbnail's tag holds the row position set in getView.
        quickPlay((Integer) view.getTag());
    }

    public final void onQuickPlayNeverShow(View view, DialogInterface dialogInterface, int which) {
        SharedPreferences prefs = XmlPreferences.open(this, "dialog");
        SharedPreferences.Editor editor = prefs.edit();
        // Storing false makes onClick skip the warning dialog and play at once on later thumbnail
        // taps.
        editor.putBoolean("quicklyBackToSeeGuide", false);
        editor.apply();

        quickPlay((Integer) view.getTag());
    }

    // 计算选择的集合
    public final void onItemCheckedChanged(int position, HistoryItem history, CompoundButton buttonView, boolean isChecked) {
        // Also fires while getView rebinds a row, because the listener is attached before
        // setChecked. That call mirrors what is already in selectedItems, so put or remove leaves
        // the map unchanged.
        if (isChecked) {
            selectedItems.put(position, history.getId());
        } else {
            selectedItems.remove(position);
        }

        // For example, with 3 records and all 3 checked, the button reads "全不选" and a tap on it
        // will clear the selection.
        if (selectedItems.size() == records.size()) {
            selectAllView.setText("全不选");
            allSelected = true;
        } else {
            selectAllView.setText("全选");
            allSelected = false;
        }
    }

    /**
     * itemHref点击事件
     */
    public final void onItemClicked(int position, HistoryItem history, View v) {
        // In manage mode a tap on the row body toggles its selection and redraws all rows so its
        // checkbox follows. Outside manage mode it opens the record.
        if (manageMode) {
            if (selectedItems.containsKey(position)) {
                selectedItems.remove(position);
            } else {
                selectedItems.put(position, history.getId());
            }
            adapter.notifyDataSetChanged();
            updateSelectAllState();
        } else {
            openRecord(position);
        }
    }

    /**
     * itemHref长点击事件
     */
    public final boolean onItemLongClick(int position, HistoryItem history, View v) {
        if (!manageMode) {
            // enterManageMode reloads through the same query, so position still refers to this row
            // when it is preselected.
            enterManageMode();
            // 选中这一条开始长按的收藏
            selectedItems.put(position, history.getId());
            adapter.notifyDataSetChanged();
            updateSelectAllState(); // 根据选中状态更新“全选”按钮文字
        }

        // Returning true consumes the long press, so no ordinary click follows it.
        return true;
    }

    /**
     * Positive delete button. The empty cancel handler lets the dialog just dismiss.
     */
    public final void onDeleteConfirmed(DialogInterface dialogInterface, int which) {deleteSelected();}
    public static void onDialogCancel(DialogInterface dialogInterface, int which) {}

    /**
     * Same rule as in onItemCheckedChanged, used after selection changes that do not go through a
     * checkbox.
     */
    private void updateSelectAllState() {
        if (selectedItems.size() == records.size()) {
            selectAllView.setText("全不选");
            allSelected = true;
        } else {
            selectAllView.setText("全选");
            allSelected = false;
        }
    }

    /**
     * For each selected position still inside records, it skips the row if favoriteStore already
     * has an entry with the same name. Otherwise it inserts a FolderInfo whose count is the next
     * id: name, src into info, href into content, year into alias, source into title. It links
     * that id to folderId when folderId is positive. Example: maxId 10 and two new names give ids
     * 11 and 12, and the toast reads "已收藏 2 部视频".
     */
    public final void addSelectedToFavorites(int folderId) {
        int maxId = favoriteStore.getMaxId();
        int successCount = 0; // 统计成功收藏的数量

        for (Object keyObj : selectedItems.keySet()) {
            int index = (Integer) keyObj;
            // Guards against positions that do not index the current records list.
            if (index >= 0 && index < records.size()) {
                HistoryItem record = (HistoryItem) records.get(index);

                // 根据标题判断是否已收藏
                FolderInfo existing = favoriteStore.findByName(record.getName());

                if (existing == null) { // 如果没有找到相同标题的收藏，才进行插入
                    maxId++;
                    FolderInfo info = new FolderInfo();
                    info.setCount(maxId);
                    info.setName(record.getName());
                    info.setInfo(record.getSrc());
                    info.setContent(record.getHref());
                    info.setAlias(record.getYear());
                    info.setTitle(record.getSource());

                    favoriteStore.insert(info);

                    // 如果选择了文件夹，就加入文件夹
                    if (folderId > 0) {
                        enshrineFolderDao.addIfAbsent(maxId, folderId);
                    }

                    successCount++;
                }
            }
        }

        // 显示 Toast 提示结果
        if (successCount > 0) {
            Toast.makeText(this, "已收藏 " + successCount + " 部视频", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "选中的视频已全部收藏过", Toast.LENGTH_SHORT).show();
        }

        // 退出管理模式
        exitManageMode();
    }


    /**
     * 刷新适配器
     */
    public void refreshAdapter() {
        // The adapter is built and attached on the first call only. Later calls just notify it,
        // and because it reads the records field on every callback, a list reassigned by
        // loadRecords is picked up.
        if (adapter == null) {
            adapter = new BaseAdapter() {
                @Override
                public int getCount() {
                    return records.size();
                }

                @Override
                public Object getItem(int position) {
                    // Returns the position itself rather than the record. Rows look records up
                    // directly.
                    return position;
                }

                @Override
                public long getItemId(int position) {
                    return position;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // Views are recycled, so every text, tag, listener and check state below is
                    // rebound on each call rather than only on inflation.
                    if (convertView == null)
                        convertView = getLayoutInflater().inflate(R.layout.item_store, null);
                    HistoryItem record = (HistoryItem) records.get(position);

                    TextView itemName = convertView.findViewById(R.id.item_data_name),
                            itemChannel = convertView.findViewById(R.id.item_data_source),
                            itemBefore = convertView.findViewById(R.id.item_data_before);
                    ImageView itemSrc = convertView.findViewById(R.id.item_data_src);
                    LinearLayout itemHref = convertView.findViewById(R.id.item_data_href);
                    CheckBox itemCheckBox = convertView.findViewById(R.id.item_data_checkbox);
                    ImageView itemPlay = convertView.findViewById(R.id.item_data_play);

                    TextView itemTextView1 = convertView.findViewById(R.id.item_data_textview_1);
                    TextView itemTextView2 = convertView.findViewById(R.id.item_data_textview_2);
                    itemTextView1.setTextColor((Integer) ThemeColors.getTheme(themeIndex)[1]);
                    itemTextView2.setTextColor((Integer) ThemeColors.getTheme(themeIndex)[1]);
                    itemCheckBox.setButtonTintList(ColorStateList.valueOf((Integer) ThemeColors.getTheme(themeIndex)[1]));

                    itemName.setText(record.getName());
                    itemChannel.setText(record.getSource());
                    itemBefore.setText(record.getItem());
                    // bindItemClicks reads this tag back to capture the position for its lambdas.
                    itemHref.setTag(position);

                    itemPlay.setVisibility(View.VISIBLE);

                    itemSrc.setTag(position);
                    // Thumbnail taps go to onClick's item_data_src branch, which uses this tag for
                    // quick play.
                    itemSrc.setOnClickListener(HistoryActivity.this);
                    imageLoader.displayImage(
                            record.getSrc(), itemSrc, ImageDisplayOptions.createOptions(ImageDisplayOptions.Orientation.VERTICAL)
                    );

                    if (manageMode) {
                        itemCheckBox.setVisibility(View.VISIBLE);
                    } else {
                        itemCheckBox.setVisibility(View.GONE);
                    }
                    // Attached before setChecked so a recycled checkbox's old listener cannot
                    // update the map for another row.
                    bindCheckListener(itemCheckBox, position, record);

                    if (selectedItems.containsKey(position)) {
                        itemCheckBox.setChecked(true);
                    } else {
                        itemCheckBox.setChecked(false);
                    }

                    bindItemClicks(itemHref, itemCheckBox, record);
                    return convertView;
                }
            };
            listView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    public void styleSelectedTab(TextView tab) {
        GradientDrawable layout = new GradientDrawable();
        // Half the layout height gives pill-shaped ends, for example a height of 80 px gives
        // radius 40. It depends on the tab's layout params having a fixed height.
        int cornerRadius = tab.getLayoutParams().height / 2;
        layout.setCornerRadius(cornerRadius);
        layout.setColor((Integer) ThemeColors.getTheme(themeIndex)[1]);
        tab.setTextColor(Color.WHITE);
        tab.setBackground(layout);
    }

    //设置未选中的状态
    public void styleUnselectedTab(TextView tab) {
        GradientDrawable layout = new GradientDrawable();
        int cornerRadius = tab.getLayoutParams().height / 2;
        layout.setCornerRadius(cornerRadius);
        // Same pill shape as the selected style, with the label background colour and grey text.
        layout.setColor(getResources().getColor(R.color.backgroundLabelColor));
        tab.setTextColor(Color.GRAY);
        tab.setBackground(layout);
    }


    /**
     * 填充listView
     */
    public void loadRecords() {
        // The records for the active filter, reversed in place so that position 0 is the last
        // entry the DAO returned.
        records = historyDao.findByType(currentType);
        Collections.reverse(records); // 反转得到结果刷新
        refreshAdapter();
    }

    /**
     * 绑定checkBox的点击事件
     */
    public void bindCheckListener(CheckBox itemCheckBox, int position, HistoryItem history) {
        // Captures position and record at bind time, so the lambda always reports the row it was
        // bound for.
        itemCheckBox.setOnCheckedChangeListener((buttonView, isChecked) ->
                HistoryActivity.this.onItemCheckedChanged(position, history, buttonView, isChecked)
        );
    }

    /**
     * 绑定itemHref的点击和长按事件
     */
    public void bindItemClicks(LinearLayout itemHref, CheckBox itemCheckBox, HistoryItem history) {
        // Reads the position that getView stored just before calling this.
        int position = (int) itemHref.getTag(); // 获取 position
        itemHref.setOnClickListener(v ->
                HistoryActivity.this.onItemClicked(position, history, v)
        );
        itemHref.setOnLongClickListener(v ->
                HistoryActivity.this.onItemLongClick(position, history, v)
        );
    }


    /**
     * 快速回看
     */
    public void quickPlay(int position) {
        // Plays the saved play URL directly. An empty URL shows a toast and starts nothing.
        // playType is "m3u8" when the URL contains ".m3u8" or ".M3U8" and "mp4" for anything else,
        // so a URL ending in index.M3U8 gives m3u8 and one ending in .flv gives mp4.
        Intent intent = new Intent(this, AppPlayerActivity.class);
        intent.putExtra("closeNextButton", true);
        HistoryItem record = (HistoryItem) records.get(position);
        String url = record.getPlayUrl();

        if (TextUtils.isEmpty(url)) {
            Toast.makeText(this, "暂无快速回看记录！", Toast.LENGTH_SHORT).show();
            return;
        }

        intent.putExtra("playType", (url.contains(".m3u8") || url.contains(".M3U8")) ? "m3u8" : "mp4");
        intent.putExtra("name", ((HistoryItem) records.get(position)).getName());
        intent.putExtra("url", url);
        intent.putExtra("source", ((HistoryItem) records.get(position)).getSource());
        intent.putExtra("item", ((HistoryItem) records.get(position)).getItem());
        intent.putExtra("header", record.getHeader());
        intent.putExtra("closeNextButtonAndItemMenu", true);
        // Lets the picture-in-picture exit event be matched back to this screen in onExitPIPModel.
        intent.putExtra("from", sessionId);

        startActivity(intent);
    }

    /**
     * 打开原始网址
     */
    public void openRecord(int position) {
        // An empty href sends the title to the search screen. Otherwise the page is opened in the
        // presentation screen, started for a result with a fixed request code.
        HistoryItem record = (HistoryItem) records.get(position);
        String url = record.getHref();

        if (url.isEmpty()) {
            // 跳转至搜索结果页
            Intent intent = new Intent(this, AppSearchActivity.class);
            intent.putExtra("searchName", record.getName());
            intent.putExtra("firstSearchSource", true);
            startActivity(intent);
        } else {
            // 解析视频
            Intent intent = new Intent(this, AppPresentationActivity.class);
            intent.putExtra("url", url);
            intent.putExtra("title", record.getName());
            intent.putExtra("src", record.getSrc());
            intent.putExtra("year", record.getYear());
            startActivityForResult(intent, 69905);
        }
    }


    /**
     * 删除选中
     */
    public void deleteSelected() {
        // Values are record ids, copied into an Integer[] for deleteByIds. The toast count is read
        // before exitManageMode replaces the map, and exitManageMode's reload removes the deleted
        // rows from the list.
        Collection set = selectedItems.values(); // int
        Integer[] ids = (Integer[]) set.toArray(new Integer[set.size()]);

        historyDao.deleteByIds(ids);
        Toast.makeText(this, "已删除 " + selectedItems.size() + " 条记录", Toast.LENGTH_SHORT).show();
        exitManageMode();
    }

    /**
     * 退出管理模式
     */
    public void exitManageMode() {
        // Resets all selection state, hides the bottom bar and restores the edit icon. It then
        // reloads, so rows are rebound with hidden, unchecked checkboxes.
        selectedItems = new HashMap();
        manageMode = false;
        allSelected = false;
        selectAllView.setText("全选");
        LinearLayout manageBottomBar = findViewById(R.id.manage_bottom_bar);
        manageBottomBar.setVisibility(View.GONE);

        ImageView storeRemoveView = findViewById(R.id.store_remove);
        storeRemoveView.setImageResource(R.drawable.ic_edit); // 恢复为编辑图标

        loadRecords();
    }

    /**
     * 进入管理模式
     */
    public void enterManageMode() {
        // Set before the reload below so that getView shows every row's checkbox.
        manageMode = true;

        LinearLayout manageBottomBar = findViewById(R.id.manage_bottom_bar);
        manageBottomBar.setVisibility(View.VISIBLE);

        // 显示所有控件
        cancelButton.setVisibility(View.VISIBLE);
        deleteButton.setVisibility(View.VISIBLE);
        addToFolderButton.setVisibility(View.VISIBLE);
        selectAllView.setVisibility(View.VISIBLE);

        // 添加进入动画
        Animation fadeIn = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        // Attaches the fade-in to the bar that was just made visible.
        manageBottomBar.setAnimation(fadeIn);

        ImageView storeRemoveView = findViewById(R.id.store_remove);
        storeRemoveView.setImageResource(R.drawable.ic_check_circle); // 更改为确认图标

        loadRecords();
    }

    /**
     * 显示添加到文件夹的对话框
     */
    public final void showAddToFolderDialog() {
        // Creating a new folder and picking an existing one both lead to addSelectedToFavorites
        // with that folder's id.
        FolderDialog dialog = new FolderDialog(this, folderDao, enshrineFolderDao);
        dialog.setListener(new FolderDialog.FolderSelectListener() {
            @Override
            public void onFolderCreated(int folderId, String folderName) {
                addSelectedToFavorites(folderId);
            }

            @Override
            public void onFolderSelected(int folderId, String folderName) {
                addSelectedToFavorites(folderId);
            }
        });
        dialog.showSelectFolderDialog();
    }

    /**
     * 显示删除确认对话框
     */
    public final void showDeleteDialog() {
        // Button colours are set after show because an AlertDialog only returns its buttons from
        // getButton once it has been shown.
        AlertDialogWrapper dialog = new AlertDialogWrapper.AlertDialogBuilderWrapper(this).create();
        dialog.setMessage("确认删除选中的 " + selectedItems.size() + " 条记录？");
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "删除", (di, which) -> onDeleteConfirmed(di, which));
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", (di, which) -> onDialogCancel(di, which));
        dialog.show();

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor((Integer) ThemeColors.getTheme(themeIndex)[1]);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor((Integer) ThemeColors.getTheme(themeIndex)[2]);
    }


    /**
     * 点击事件
     */
    @Override
    public void onClick(View v) {
        // Each branch handles one view id and returns.
        int viewId = v.getId();

        if (viewId == R.id.back) {
            // Starts AppHomeActivity first when the checker reports the named activity as not
            // running. The screen finishes in either case.
            if (!ActivityChecker.isActivityRunning(this, "p096OOoO0OOoO0.f")) {
                startActivity(new Intent(this, AppHomeActivity.class));
            }
            finish();
            return;
        }

        if (viewId == R.id.store_remove) {
            // 切换到管理模式或者退出管理模式
            if (manageMode) {
                exitManageMode(); // 如果已经在管理模式中，再次点击则退出
            } else {
                enterManageMode(); // 否则进入管理模式
            }
            return;
        }

        if (viewId == R.id.btn_cancel_manage) {
            exitManageMode(); // 退出管理模式
            return;
        }

        if (viewId == R.id.btn_delete) {
            // 检查是否有选中项
            if (selectedItems.isEmpty()) {
                Toast.makeText(this, "请先选择要删除的记录", Toast.LENGTH_SHORT).show();
                return;
            }

            showDeleteDialog();
            return;
        }

        if (viewId == R.id.btn_add_to_folder) {
            // 检查是否有选中项
            if (selectedItems.isEmpty()) {
                Toast.makeText(this, "请先选择要收藏的视频", Toast.LENGTH_SHORT).show();
                return;
            }

            showAddToFolderDialog();
            return;
        }

        if (viewId == R.id.store_all_check) {
            // The map is always replaced. For example, with 5 records and not all selected, it
            // fills keys 0 to 4 with their ids and shows "全不选". If all were selected, it leaves
            // the map empty and shows "全选".
            selectedItems = new HashMap();
            if (allSelected) {
                // 如果当前是所有选项被选中的状态，那么全部取消勾选
                selectAllView.setText("全选");
                allSelected = false;
            } else {
                // 将数据集合中的所有数据设置为选中
                for (int i = 0; i < records.size(); i++) {
                    selectedItems.put(i, ((HistoryItem) records.get(i)).getId());
                }
                selectAllView.setText("全不选");
                allSelected = true;
            }
            // 通知适配器数据集已经更改，以便更新UI
            adapter.notifyDataSetChanged();
            return;
        }

        if (viewId == R.id.item_data_href) {
            openRecord((Integer) v.getTag());
            return;
        }

        if (viewId == R.id.item_data_src) {
            SharedPreferences prefs = XmlPreferences.open(this, "dialog");

            // The warning dialog appears until the user picks "不再提示", which stores false under
            // this key.
            if (prefs.getBoolean("quicklyBackToSeeGuide", true)) {
                AlertDialogWrapper dialog = new AlertDialogWrapper.AlertDialogBuilderWrapper(this).create();
                dialog.setMessage("快速回看仅适合临时使用，存储的链接一旦超时将无法播放。");
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, "好的", (di, which) -> onQuickPlayConfirmed(v, di, which));
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "不再提示", (di, which) -> onQuickPlayNeverShow(v, di, which));
                dialog.show();

                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor((Integer) ThemeColors.getTheme(themeIndex)[1]);
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor((Integer) ThemeColors.getTheme(themeIndex)[2]);
            } else {
                quickPlay((Integer) v.getTag());
            }
            return;
        }
    }

    /**
     * 拦截返回键事件，以处理管理模式下的返回逻辑
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // In manage mode, back only leaves the mode. Otherwise it behaves like the header back
        // button, and both paths consume the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (manageMode) {
                exitManageMode(); // 如果在管理模式下，退出管理模式
                return true; // 表示事件已处理，不再继续传播
            } else {
                if (!ActivityChecker.isActivityRunning(this, "p096OOoO0OOoO0.f")) {
                    startActivity(new Intent(this, AppHomeActivity.class));
                }
                finish();
                return true; // 表示事件已处理，不再继续传播
            }
        }
        return super.onKeyDown(keyCode, event); // 其他按键交给父类处理
    }
}
