package com.cyriro.hghkf.Activity;

import DorveLix.ThemeColors;

import app.activity.AppPlayerActivity;
import app.activity.AppPresentationActivity;
import app.activity.AppSearchActivity;
import app.activity.AppHomeActivity;
import app.activity.dialog.AlertDialogWrapper;
import app.ads.ActivityChecker;
import app.ads.StatusBarHelper;
import app.folder.FolderAdapter;
import app.history.EnshrineFolderDao;
import app.history.EnshrineDao;
import app.history.FolderDao;
import app.history.FolderInfo;
import app.history.PageResult;
import app.image.ImageDisplayOptions;
import app.prefs.DatabasePathContext;
import app.prefs.XmlPreferences;
import app.startup.AppInitializer;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyriro.hghkf.Widget.SwipeView.SwipeRefreshLayout;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.wbtrans.usapp.omni.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements View.OnClickListener so that one onClick switch can serve the action bar, the list
 * covers and the manage-mode bottom bar, told apart by view id.
 */
public class EnshrineActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Uncategorized favorites for the current filter, replaced with a new list on every
     * reloadItems. The adapter reads this field on each call, so assigning a new list and then
     * calling notifyDataSetChanged is enough to show it.
     */
    public ArrayList items;
    /**
     * Links favorite ids to folder ids. A favorite with any link is hidden from the uncategorized
     * list and counted under its folders instead.
     */
    public EnshrineFolderDao folderMembership;
    /**
     * Favorites table. Ids are the values FolderInfo.getCount returns, and importers assign new
     * ids here as getMaxId() + 1.
     */
    public EnshrineDao favoriteRepository;
    /**
     * Fixed when the instance is created and sent to the player as "from". onExitPIPModel ignores
     * any event whose mode differs, so each instance reacts only to playback it started itself.
     */
    public final String sourceTag = String.valueOf(System.currentTimeMillis());
    public SwipeRefreshLayout swipeRefresh;
    public ListView listView;
    public BaseAdapter itemAdapter;
    /**
     * True while checkboxes and the bottom bar are shown. Taps then toggle selection instead of
     * opening the item.
     */
    public boolean manageMode = false;
    public SharedPreferences themePrefs;
    public int themeIndex;
    public TextView allCheckButton;
    /**
     * Mirrors the select-all button label: true while it reads "全不选" (deselect all). The
     * select-all handler sets it, and each single toggle recomputes it.
     */
    public boolean allChecked = false;
    public ImageLoader imageLoader;
    /**
     * Maps a position in items to that favorite's id. Keys are positions, so they go stale once
     * items is rebuilt. The filter change, resume, delete and add-to-folder paths leave manage
     * mode first, which clears the map.
     */
    public HashMap selectedItems;
    /**
     * Kept as a field so that the file-picker result, which arrives later in onActivityResult, and
     * the link input can both dismiss the dialog that started them.
     */
    public BottomSheetDialog importDialog;
    public LinearLayout manageBottomBar;
    public View deleteButton, addToFolderButton, cancelManageButton;

    public RecyclerView folderRecycler;
    public FolderDao folderManager;
    public FolderAdapter folderAdapter;
    /**
     * Folder records, each with its member count and cover URLs. The same instance is handed to
     * FolderAdapter and also read by the add-to-folder dialog. reloadFolders clears and refills it
     * in place and never reassigns it.
     */
    public ArrayList folders;
    public LinearLayout folderSection;
    public TextView folderSectionTitle;
    public TextView uncategorizedTitle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // SDK setup runs before super.onCreate and before the layout is set.
        AppInitializer.initSdks(getApplication());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store);
        XmlPreferences.open(this, "setting");
        // Order matters: init creates the DAOs and finds the folder views, setupFilters adds the
        // tabs, and reloadAll needs both. The deep link is handled last, so an import's own
        // reloadAll runs on a fully built screen.
        init();
        setupFilters();
        reloadAll();// 初始加载收藏夹和收藏列表
        handleDeepLink(getIntent());
    }

    public final void handleDeepLink(Intent intent) {
        if (intent == null) return;
        Uri data = intent.getData();
        if (data != null && "eksc".equals(data.getScheme())) {
            String deepUrl = data.toString();
            if (deepUrl.startsWith("eksc://")) {
                String base64Part = deepUrl.substring("eksc://".length());
                if (!TextUtils.isEmpty(base64Part)) {
                    // 用户确认后交给链接导入处理
                    confirmLinkImport("eksc://" + base64Part);
                }
            }
        }
    }

    /**
     * The positive button passes the link to importFromLink. Cancel closes the dialog and drops
     * the link without changing any data.
     */
    private void confirmLinkImport(String link) {
        new AlertDialog.Builder(this)
                .setMessage("是否导入该链接中的收藏？")
                .setPositiveButton("导入", (d, w) -> importFromLink(link))
                .setNegativeButton("取消", null)
                .show();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleDeepLink(intent);      // 也处理新 Intent
    }

    /**
     * Builds everything the later calls rely on: theme lookup, action bar, DAOs, the image loader,
     * the list, the folder strip and the manage bar. It must run before the first reloadAll.
     */
    public void init() {
        themePrefs = XmlPreferences.open(this, "themes");
        // Index into ThemeColors.getTheme. It defaults to 0 when no theme was saved, and entries 1
        // and 2 of the returned array colour most of the controls below.
        themeIndex = themePrefs.getInt("theme", 0);

        allCheckButton = findViewById(R.id.store_all_check);
        allCheckButton.setOnClickListener(this);
        // mutate() gives this view its own copy of the drawable state, so tinting the select-all
        // background does not recolour other views that share the same drawable resource.
        Drawable background = allCheckButton.getBackground().mutate();
        background.setTintList(ColorStateList.valueOf((Integer) ThemeColors.getTheme(themeIndex)[1]));
        allCheckButton.setBackground(background);

        LinearLayout container = findViewById(R.id.store_actionbar_container);
        // Top padding equal to the status bar height pushes the action bar content below the
        // status bar area.
        container.setPadding(0, (int) StatusBarHelper.getStatusBarHeight(this), 0, 0);
        ((TextView) container.findViewById(R.id.store_actionbar_name)).setText("我的收藏");
        ImageView removeButton = container.findViewById(R.id.store_remove);
        // The store_remove view is reused as an overflow "more" button that opens showMoreMenu.
        removeButton.setImageResource(R.drawable.ic_more_vert);
        removeButton.setOnClickListener(v -> onMoreClicked(v));

        // One path context is shared by all three DAOs, so favorites, folders and links all use
        // the same database location.
        DatabasePathContext pathContext = new DatabasePathContext(this);
        favoriteRepository = new EnshrineDao(pathContext);
        folderManager = new FolderDao(pathContext);
        folderMembership = new EnshrineFolderDao(pathContext);

        ImageLoaderConfiguration config = ImageDisplayOptions.createConfig(this);
        imageLoader = ImageLoader.getInstance();
        // Sets up the shared ImageLoader singleton with this screen's configuration. The same
        // instance draws list covers and, through FolderAdapter, folder covers.
        imageLoader.init(config);

        selectedItems = new HashMap<>();
        listView = findViewById(R.id.store_listview);
        swipeRefresh = findViewById(R.id.store_swipe);
        swipeRefresh.setMode(SwipeRefreshLayout.Mode.PULL_FROM_START);
        swipeRefresh.setColorSchemeColors(
                (Integer) ThemeColors.getTheme(themeIndex)[2],
                (Integer) ThemeColors.getTheme(themeIndex)[1],
                (Integer) ThemeColors.getTheme(themeIndex)[2],
                (Integer) ThemeColors.getTheme(themeIndex)[1]);
        // Pull-to-refresh reloads synchronously through onRefresh, which then stops the spinner.
        swipeRefresh.setOnRefreshListener(() -> onRefresh());

        // --- 初始化文件夹 UI ---
        folderSection = findViewById(R.id.folder_section);
        folderSectionTitle = findViewById(R.id.folder_section_title);
        uncategorizedTitle = findViewById(R.id.uncategorized_title);
        folderRecycler = findViewById(R.id.folder_recyclerview);
        // Horizontal, non-reversed layout gives the scrolling folder strip above the list.
        folderRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        folders = new ArrayList();

        folderAdapter = new FolderAdapter(this, folders, imageLoader);
        folderAdapter.setOnFolderClickListener(new FolderAdapter.OnFolderClickListener() {
            @Override
            public void onFolderClick(PageResult folder) {
                // Leaves manage mode before navigating, so a selection keyed by position does not
                // outlive the screen it belongs to.
                if (manageMode) exitManageMode();
                Intent intent = new Intent(EnshrineActivity.this, EnshrineFolderActivity.class);
                // A PageResult acts as a folder record here: getId is the folder id, getUrl the
                // name, getTitle the description, getPageSize the member count and the items list
                // the cover URLs. createFolder and reloadFolders fill it the same way.
                intent.putExtra("folderId", folder.getId());
                intent.putExtra("folderName", folder.getUrl());
                intent.putExtra("folderDescription", folder.getTitle());
                startActivity(intent);
            }

            @Override
            public void onFolderLongClick(PageResult folder, View anchor) {
                if (manageMode) exitManageMode();
                // A long press on a folder opens the edit, export and delete menu anchored to that
                // folder's view.
                showFolderMenu(folder, anchor);
            }
        });
        folderRecycler.setAdapter(folderAdapter);

        manageBottomBar = findViewById(R.id.manage_bottom_bar);
        deleteButton = findViewById(R.id.btn_delete);
        addToFolderButton = findViewById(R.id.btn_add_to_folder);
        cancelManageButton = findViewById(R.id.btn_cancel_manage);
        deleteButton.setOnClickListener(this);
        addToFolderButton.setOnClickListener(this);
        cancelManageButton.setOnClickListener(this);

        // The delete and cancel backgrounds are only mutated. Only the add-to-folder button gets
        // the theme tint.
        Drawable deleteBg = deleteButton.getBackground().mutate();
        deleteButton.setBackground(deleteBg);
        Drawable addBg = addToFolderButton.getBackground().mutate();
        addBg.setTintList(ColorStateList.valueOf((Integer) ThemeColors.getTheme(themeIndex)[1]));
        addToFolderButton.setBackground(addBg);
        Drawable cancelBg = cancelManageButton.getBackground().mutate();
        cancelManageButton.setBackground(cancelBg);

    }

    /**
     * Clears the selection and hides the bottom bar. The redraw is needed because getView hides
     * the checkboxes only when it runs again with manageMode false.
     */
    private void exitManageMode() {
        manageMode = false;
        selectedItems.clear();
        allChecked = false;
        manageBottomBar.setVisibility(View.GONE);
        if (itemAdapter != null) itemAdapter.notifyDataSetChanged();
    }

    /**
     * Builds a new bottom sheet on every call and stores it in importDialog. The three buttons
     * route to the file picker, dismissal, or link import from the text field.
     */
    public final void showImportDialog() {
        importDialog = new BottomSheetDialog(this);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_import_favorites, null);
        importDialog.setContentView(dialogView);

        EditText linkEditText = dialogView.findViewById(R.id.dialog_import_link);
        View cancelButton = dialogView.findViewById(R.id.dialog_import_cancel);
        View confirmButton = dialogView.findViewById(R.id.dialog_import_confirm);
        View localImportButton = dialogView.findViewById(R.id.btn_import_local);

        Drawable confirmBg = getResources().getDrawable(R.drawable.bg_button_confirm_round).mutate();
        confirmBg.setTintList(ColorStateList.valueOf((Integer) ThemeColors.getTheme(themeIndex)[1]));
        confirmButton.setBackground(confirmBg);

        linkEditText.setHint("支持 eksc:// 或分享链接格式");

        localImportButton.setOnClickListener(v -> pickJsonFile(v));
        cancelButton.setOnClickListener(v -> cancelImport(v));
        confirmButton.setOnClickListener(v -> importFromInput(linkEditText, v));

        // Looks up the bottom sheet's own container by its design id and makes it transparent so
        // the inflated layout's shape shows through. If the id is not found, the sheet keeps its
        // default background.
        View bottomSheet = importDialog.findViewById(com.meishu.sdk.R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            bottomSheet.setBackgroundResource(android.R.color.transparent);
        }

        importDialog.show();
    }

    /**
     * 打开 JSON 文件选择器
     */
    public final void pickJsonFile(View view) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("application/json");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            startActivityForResult(Intent.createChooser(intent, "选择JSON文件"), 1001);
        } catch (Exception e) {
            Toast.makeText(this, "无法打开文件选择器", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 处理文件选择回调
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1001 && resultCode == RESULT_OK && data != null) {
            Uri uri = data.getData();
            if (uri != null) {
                importFromFile(uri);
            }
        }
    }

    /**
     * 从文件读取并导入
     */
    public final void importFromFile(Uri uri) {
        // Reads the whole file as UTF-8 into one string, then hands it to importEnshrine, which
        // decides between favorites and folder import. A read error or a null stream ends in a
        // toast, and the import dialog stays open.
        try {
            java.io.InputStream is = getContentResolver().openInputStream(uri);
            if (is == null) {
                Toast.makeText(this, "无法读取文件", Toast.LENGTH_SHORT).show();
                return;
            }
            java.io.BufferedReader reader = new java.io.BufferedReader(
                    new java.io.InputStreamReader(is, "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            // Lines are joined without separators. In valid JSON, line breaks are only whitespace
            // between tokens, so dropping them does not change what the text parses to.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            reader.close();
            is.close();

            String jsonString = sb.toString();
            // The dialog may already be gone, because the user could dismiss the sheet while the
            // picker was open. The isShowing check avoids dismissing it twice.
            if (importDialog != null && importDialog.isShowing()) {
                importDialog.dismiss();
            }
            importEnshrine(jsonString);

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "读取文件失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    public final void cancelImport(View view) {
        importDialog.dismiss();
    }

    public final void importFromInput(EditText linkEditText, View view) {
        String input = linkEditText.getText().toString().trim();
        if (TextUtils.isEmpty(input)) {
            Toast.makeText(this, "请输入收藏链接", Toast.LENGTH_SHORT).show();
            return;
        }
        // 从输入中截取以 eksc:// 开头的部分
        if (input.contains("eksc://")) {
            String eksc = input.substring(input.indexOf("eksc://"));
            importDialog.dismiss();
            importFromLink(eksc);
        } else {
            Toast.makeText(this, "无效的收藏链接", Toast.LENGTH_SHORT).show();
        }
    }

    public final void onMoreClicked(View view) {
        showMoreMenu(view);
    }

    /**
     * The reload finishes before the spinner is stopped, so the indicator hides only after the new
     * data is shown.
     */
    public final void onRefresh() {
        reloadAll();
        swipeRefresh.setRefreshing(false);
    }

    /**
     * Adds one tab per label. The label text doubles as the filter key sent to listByType. Only
     * "全部" (all) starts highlighted, matching the initial value of currentFilter.
     */
    public final void setupFilters() {
        LinearLayout filterLayout = findViewById(R.id.store_filter_layout);
        String[] tabNames = {"全部", "剧集", "电影", "动漫", "综艺", "未知"};
        for (int i = 0; i < tabNames.length; i++) {
            String tabName = tabNames[i];
            View tabView = getLayoutInflater().inflate(R.layout.item_source, filterLayout, false);
            tabView.setOnClickListener(filterClickListener);
            filterLayout.addView(tabView);

            TextView tabTextView = tabView.findViewById(R.id.item_source_name);
            tabTextView.setText(tabName);
            if (TextUtils.equals(tabName, "全部")) {
                setFilterSelected(tabTextView);
            } else {
                setFilterNormal(tabTextView);
            }
        }
    }

    /**
     * Holds the selected tab's label. It is passed unchanged to favoriteRepository.listByType, so
     * tab labels and DAO type values must match.
     */
    public String currentFilter = "全部";

    /**
     * A tap on the tab that is already active does nothing. Otherwise manage mode is left, because
     * item positions are about to change. Only items are reloaded, since folders do not depend on
     * the filter. Then every tab is reset to normal and the tapped one is highlighted.
     */
    public final View.OnClickListener filterClickListener = v -> {
        TextView tabTextView = v.findViewById(R.id.item_source_name);
        if (TextUtils.equals(tabTextView.getText().toString(), currentFilter)) return;
        currentFilter = tabTextView.getText().toString();
        if (manageMode) exitManageMode();
        reloadItems();
        LinearLayout filterLayout = findViewById(R.id.store_filter_layout);
        for (int i = 0; i < filterLayout.getChildCount(); i++) {
            View tabView = filterLayout.getChildAt(i);
            TextView textView = tabView.findViewById(R.id.item_source_name);
            setFilterNormal(textView);
        }
        setFilterSelected(tabTextView);
    };

    /**
     * Guard for the bottom-bar button: with nothing selected, a toast is shown and no folder
     * dialog opens.
     */
    public final void addToFolder() {
        if (selectedItems.isEmpty()) {
            Toast.makeText(this, "请先选择视频", Toast.LENGTH_SHORT).show();
            return;
        }
        showAddToFolderDialog();
    }

    /**
     * Resolves every favorite id linked to the folder, skipping ids with no stored favorite. It
     * then builds a "folder_backup" JSON, saves it to a file and copies a share link. An empty
     * folder gets a toast and nothing is written. Any exception along the way ends in a failure
     * toast.
     */
    public final void exportFolder(PageResult folder) {
        try {
            // 获取文件夹中的收藏ID
            ArrayList enshrineIds = folderMembership.getEnshrineIdsByFolder(folder.getId());
            if (enshrineIds.isEmpty()) {
                Toast.makeText(EnshrineActivity.this, "文件夹为空，无法导出", Toast.LENGTH_SHORT).show();
                return;
            }

            // 获取收藏详情
            ArrayList favorites = new ArrayList();
            for (Integer id : (ArrayList<Integer>) enshrineIds) {
                FolderInfo info = favoriteRepository.findById(id);
                if (info != null) {
                    favorites.add(info);
                }
            }

            // 构建导出JSON
            org.json.JSONObject exportJson = new org.json.JSONObject();
            exportJson.put("type", "folder_backup");
            exportJson.put("version", 1);
            exportJson.put("folderName", folder.getUrl());
            exportJson.put("folderDescription", folder.getTitle() != null ? folder.getTitle() : "");
            // count is the number of favorites actually resolved, which can be lower than the
            // number of stored links when some ids no longer have a favorite.
            exportJson.put("count", favorites.size());

            org.json.JSONArray itemsArray = new org.json.JSONArray();
            for (FolderInfo info : (ArrayList<FolderInfo>) favorites) {
                org.json.JSONObject itemJson = new org.json.JSONObject();
                // These key-to-getter pairs (name, href, src, year, source, item, playUrl, header)
                // are read back by importFolder and importEnshrine into the matching setters. Both
                // sides must change together.
                itemJson.put("name", info.getName());
                itemJson.put("href", info.getContent());
                itemJson.put("src", info.getInfo());
                itemJson.put("year", info.getAlias());
                itemJson.put("source", info.getTitle());
                itemJson.put("item", info.getSubtitle());
                itemJson.put("playUrl", info.getSummary());
                itemJson.put("header", info.getLabel());
                itemsArray.put(itemJson);
            }
            exportJson.put("items", itemsArray);

            // 保存文件
            String jsonString = exportJson.toString(2);
            // Replaces each of \ / : * ? " < > | in the folder name with an underscore. For
            // example, "A/B:C" becomes "A_B_C.json". Exporting the same folder again overwrites
            // the earlier file.
            String fileName = folder.getUrl().replaceAll("[\\\\/:*?\"<>|]", "_") + ".json";

            File file;
            String savePath;

            // Below Android Q without write permission, the file goes to the app's own external
            // "Export" directory, and the toast shows its absolute path. Otherwise it goes to the
            // public Downloads directory, shown as "Downloads/<name>".
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q
                    && ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                File exportDir = new File(getExternalFilesDir(null), "Export");
                if (!exportDir.exists()) exportDir.mkdirs();
                file = new File(exportDir, fileName);
                savePath = file.getAbsolutePath();
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                if (!dir.exists()) dir.mkdirs();
                file = new File(dir, fileName);
                savePath = "Downloads/" + fileName;
            }

            FileOutputStream fos = new FileOutputStream(file);
            OutputStreamWriter out = new OutputStreamWriter(fos, "UTF-8");
            out.write(jsonString);
            out.close();
            fos.close();

            // 生成分享链接
            String eksc = "eksc://" + Base64.encodeToString(
                    exportJson.toString().getBytes("UTF-8"), Base64.NO_WRAP);
            String shareLink = "https://favshare.example/collection.html?" + eksc;
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText("文件夹链接", shareLink));

            Toast.makeText(EnshrineActivity.this,
                    "导出成功！共 " + favorites.size() + " 条收藏\n" +
                            "分享链接已复制到剪贴板\n文件保存至: " + savePath,
                    Toast.LENGTH_LONG).show();

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(EnshrineActivity.this, "导出失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same flow as exportFolder, but over every favorite from listByType("全部"), with type
     * "enshrine_backup" and no folder fields. An empty store gets a toast and writes nothing.
     */
    public final void exportAllFavorites() {
        try {
            // 获取所有收藏
            int maxId = favoriteRepository.getMaxId();
            ArrayList favorites = favoriteRepository.listByType("全部");

            if (favorites.isEmpty()) {
                Toast.makeText(EnshrineActivity.this, "没有收藏可导出", Toast.LENGTH_SHORT).show();
                return;
            }

            // 构建导出JSON
            org.json.JSONObject exportJson = new org.json.JSONObject();
            exportJson.put("type", "enshrine_backup");
            exportJson.put("version", 1);
            exportJson.put("count", favorites.size());

            org.json.JSONArray itemsArray = new org.json.JSONArray();
            for (FolderInfo info : (ArrayList<FolderInfo>) favorites) {
                org.json.JSONObject itemJson = new org.json.JSONObject();
                itemJson.put("name", info.getName());
                itemJson.put("href", info.getContent());
                itemJson.put("src", info.getInfo());
                itemJson.put("year", info.getAlias());
                itemJson.put("source", info.getTitle());
                itemJson.put("item", info.getSubtitle());
                itemJson.put("playUrl", info.getSummary());
                itemJson.put("header", info.getLabel());
                itemsArray.put(itemJson);
            }
            exportJson.put("items", itemsArray);

            // 保存文件
            String jsonString = exportJson.toString(2);
            File file;
            String savePath;

            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q
                    && ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                File exportDir = new File(getExternalFilesDir(null), "Export");
                if (!exportDir.exists()) exportDir.mkdirs();
                // A fixed file name means each full export replaces the previous backup in that
                // directory.
                file = new File(exportDir, "收藏备份.json");
                savePath = file.getAbsolutePath();
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                if (!dir.exists()) dir.mkdirs();
                file = new File(dir, "收藏备份.json");
                savePath = "Downloads/" + "收藏备份.json";
            }

            FileOutputStream fos = new FileOutputStream(file);
            OutputStreamWriter out = new OutputStreamWriter(fos, "UTF-8");
            out.write(jsonString);
            out.close();
            fos.close();

            // 同时生成分享链接
            String eksc = "eksc://" + Base64.encodeToString(
                    exportJson.toString().getBytes("UTF-8"), Base64.NO_WRAP);
            String shareLink = "https://favshare.example/collection.html?" + eksc;
            // 复制到剪贴板
            ClipboardManager clipboard = (ClipboardManager)
                    getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText("收藏链接", shareLink));

            Toast.makeText(EnshrineActivity.this,
                    "导出成功！共 " + favorites.size() + " 条收藏\n" +
                            "分享链接已复制到剪贴板\n文件保存至: " + savePath,
                    Toast.LENGTH_LONG).show();

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(EnshrineActivity.this, "导出失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    public final void importFromLink(String deepLink) {
        try {
            String base64Part = deepLink.substring("eksc://".length());
            byte[] decodedBytes = Base64.decode(base64Part, Base64.NO_WRAP);
            String jsonString = new String(decodedBytes, "UTF-8");

            importEnshrine(jsonString);

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "导入失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Creates a new folder and links every named item to it. Favorites that already exist, matched
     * by name, are reused instead of duplicated. Nothing is imported when a folder with the same
     * name and description exists. Nothing here rolls back, so an exception partway through keeps
     * the folder and the items already handled.
     */
    public final void importFolder(org.json.JSONObject root) {
        try {
            // optString falls back to a default folder name when the key is missing. A missing
            // "items" array, however, throws and ends in the failure toast before anything is
            // created.
            String folderName = root.optString("folderName", "导入的文件夹");
            String folderDescription = root.optString("folderDescription", "");
            org.json.JSONArray items = root.getJSONArray("items");

            // 检查文件夹是否已存在
            if (folderManager.existsFolder(folderName, folderDescription)) {
                Toast.makeText(this, "导入失败：已存在相同名称和描述的文件夹",
                        Toast.LENGTH_LONG).show();
                return;
            }

            // 创建文件夹
            PageResult newFolder = new PageResult();
            newFolder.setUrl(folderName);
            newFolder.setTitle(folderDescription);
            newFolder.setTime(System.currentTimeMillis());
            // The id returned by insertFolder is narrowed from long to int, because the link DAO
            // takes int folder ids.
            int folderId = (int) folderManager.insertFolder(newFolder);

            // 导入收藏
            int importCount = 0;
            int skipCount = 0;

            for (int i = 0; i < items.length(); i++) {
                org.json.JSONObject item = items.getJSONObject(i);
                String name = item.optString("name", "");
                // An item without a name is skipped completely: it creates no favorite, adds no
                // link and is not counted as skipped.
                if (TextUtils.isEmpty(name)) continue;

                // 检查收藏是否已存在
                Integer existingId = favoriteRepository.findIdByName(name);
                int enshrineId;

                if (existingId != null) {
                    // 收藏已存在，只添加文件夹关系
                    enshrineId = existingId;
                    // An existing favorite still gets linked to the new folder below. It is only
                    // counted as "already existing" in the message.
                    skipCount++;
                } else {
                    // 创建新收藏
                    enshrineId = favoriteRepository.getMaxId() + 1;

                    FolderInfo info = new FolderInfo();
                    // setCount stores the favorite's id. reloadItems, selection and folder links
                    // all read it back through getCount.
                    info.setCount(enshrineId);
                    info.setName(name);
                    info.setContent(item.optString("href", ""));
                    info.setInfo(item.optString("src", ""));
                    info.setAlias(item.optString("year", ""));
                    info.setTitle(item.optString("source", ""));
                    info.setSubtitle(item.optString("item", ""));
                    info.setSummary(item.optString("playUrl", ""));
                    info.setLabel(item.optString("header", ""));
                    favoriteRepository.insert(info);
                    importCount++;
                }

                // 分类到导入的文件夹
                folderMembership.addIfAbsent(enshrineId, folderId);
            }

            reloadAll();

            String message = "文件夹导入完成！\n" +
                    "新增文件夹: " + folderName + "\n" +
                    "新增收藏: " + importCount + " 条";
            if (skipCount > 0) {
                message += "\n已存在: " + skipCount + " 条";
            }
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "导入文件夹失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Parses the JSON and accepts only "enshrine_backup" or "folder_backup". Folder backups go to
     * importFolder. Favorite backups insert each named item whose name is not stored yet, without
     * any folder link. Malformed JSON or a missing "items" array ends in a failure toast.
     */
    public final void importEnshrine(String jsonString) {
        try {
            org.json.JSONObject root = new org.json.JSONObject(jsonString);

            // 验证是否是我们导出的格式
            String type = root.optString("type", "");
            if (!"enshrine_backup".equals(type) && !"folder_backup".equals(type)) {
                Toast.makeText(this, "无效的收藏数据", Toast.LENGTH_SHORT).show();
                return;
            }

            if ("folder_backup".equals(type)) {
                importFolder(root);
                return;
            }

            org.json.JSONArray items = root.getJSONArray("items");
            int importCount = 0;
            int skipCount = 0;

            // Example: items ["A" (already stored), "" , "B"] give one new favorite (B) and one
            // skip (A). The nameless entry is ignored and not counted.
            for (int i = 0; i < items.length(); i++) {
                org.json.JSONObject item = items.getJSONObject(i);
                String name = item.optString("name", "");
                if (TextUtils.isEmpty(name)) continue;

                // 检查是否已存在（按名称去重）
                Integer existingId = favoriteRepository.findIdByName(name);
                if (existingId != null) {
                    skipCount++;
                    continue;
                }

                // 创建新的收藏
                int id = favoriteRepository.getMaxId() + 1;
                FolderInfo info = new FolderInfo();
                info.setCount(id);
                info.setName(name);
                info.setContent(item.optString("href", ""));
                info.setInfo(item.optString("src", ""));
                info.setAlias(item.optString("year", ""));
                info.setTitle(item.optString("source", ""));
                info.setSubtitle(item.optString("item", ""));
                info.setSummary(item.optString("playUrl", ""));
                info.setLabel(item.optString("header", ""));

                // 插入数据库
                favoriteRepository.insert(info);
                importCount++;
            }

            // 刷新列表
            reloadAll();

            String message = "导入完成！新增 " + importCount + " 条";
            if (skipCount > 0) {
                message += "，跳过 " + skipCount + " 条（已存在）";
            }
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "导入失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Item ids 1 to 4 are the codes that onMainMenuItem switches on. Adding an entry needs a
     * matching case there.
     */
    public final void showMoreMenu(View anchor) {
        PopupMenu popup = new PopupMenu(this, anchor);
        popup.getMenu().add(0, 1, 0, "管理视频");
        popup.getMenu().add(0, 2, 0, "创建文件夹");
        popup.getMenu().add(0, 3, 0, "导出收藏");
        popup.getMenu().add(0, 4, 0, "导入收藏");
        popup.setOnMenuItemClickListener(item -> onMainMenuItem(item));
        popup.show();
    }

    /**
     * Returns true for every id, so the click counts as handled. An id without a case does
     * nothing.
     */
    public final boolean onMainMenuItem(MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                enterManageMode();
                break;
            case 2:
                showCreateFolderDialog();
                break;
            case 3:
                exportAllFavorites();
                break;
            case 4:
                showImportDialog();
                break;
        }
        return true;
    }

    /**
     * A new GradientDrawable on each call keeps the tabs from sharing state. The corner radius is
     * half the tab's layout height, which gives a pill shape when item_source sets a fixed pixel
     * height.
     */
    public void setFilterNormal(TextView textView) {
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(textView.getLayoutParams().height / 2);
        background.setColor(getResources().getColor(R.color.backgroundLabelColor));

        int textColor = Color.GRAY;

        textView.setTextColor(textColor);
        textView.setBackground(background);
    }

    /**
     * Same pill shape as setFilterNormal, but filled with theme entry 1 and with white text to
     * mark the active tab.
     */
    public void setFilterSelected(TextView textView) {
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(textView.getLayoutParams().height / 2);
        background.setColor((Integer) ThemeColors.getTheme(themeIndex)[1]);

        textView.setTextColor(Color.WHITE);
        textView.setBackground(background);
    }

    public static void cancelCreateFolder(BottomSheetDialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * The name is required. Uniqueness is checked on the name and description together, so "Films"
     * with two different descriptions is allowed. On a validation error the dialog stays open with
     * the input kept. On success the folder is saved with the current time and the strip is
     * reloaded.
     */
    public final void createFolder(EditText nameEditText, EditText descriptionEditText, BottomSheetDialog dialog, View view) {
        String name = nameEditText.getText().toString().trim();
        String description = descriptionEditText.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            Toast.makeText(this, "名称不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        if (folderManager.existsFolder(name, description)) {
            Toast.makeText(this, "已存在相同名称和描述的文件夹", Toast.LENGTH_SHORT).show();
            return;
        }
        PageResult folder = new PageResult();
        folder.setUrl(name);
        folder.setTitle(description);
        folder.setTime(System.currentTimeMillis());
        folderManager.insertFolder(folder);
        dialog.dismiss();
        reloadAll();
        Toast.makeText(this, "创建成功", Toast.LENGTH_SHORT).show();
    }

    public static void cancelDeleteDialog(BottomSheetDialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * Links are removed before the folder itself, so no link points at a folder that no longer
     * exists. The favorites stay, and after reloadAll any of them without another folder shows up
     * in the uncategorized list.
     */
    public final void deleteFolder(PageResult folder, BottomSheetDialog dialog, View view) {
        folderMembership.deleteByFolder(folder.getId());
        folderManager.deleteFolder(folder.getId());
        dialog.dismiss();
        reloadAll();
        Toast.makeText(this, "文件夹已删除", Toast.LENGTH_SHORT).show();
    }

    /**
     * Only the confirm button deletes. The dialog object is passed to deleteFolder so that it
     * closes only after the data is removed.
     */
    public final void showDeleteFolderDialog(PageResult folder) {
        BottomSheetDialog dialog = new BottomSheetDialog(this);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_confirm_delete, null);
        dialog.setContentView(dialogView);

        TextView messageView = dialogView.findViewById(R.id.dialog_confirm_message);
        View cancelButton = dialogView.findViewById(R.id.dialog_confirm_cancel);
        TextView confirmButton = dialogView.findViewById(R.id.dialog_confirm_confirm);

        // 删除文件夹不删除收藏
        messageView.setText("删除文件夹后，里面的收藏会移回未归类。确定删除？");
        confirmButton.setText("删除");

        cancelButton.setOnClickListener(v -> cancelDeleteDialog(dialog, v));
        confirmButton.setOnClickListener(v -> deleteFolder(folder, dialog, v));

        View bottomSheet = dialog.findViewById(com.meishu.sdk.R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            bottomSheet.setBackgroundResource(android.R.color.transparent);
        }
        dialog.show();
    }

    public static void cancelEditDialog(BottomSheetDialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * The duplicate check skips this folder's own id, so saving with the name and description
     * unchanged succeeds. Only name and description change. Links and creation time stay as they
     * were.
     */
    public final void saveFolderEdit(EditText nameEditText, EditText descriptionEditText, PageResult folder, BottomSheetDialog dialog, View view) {
        String name = nameEditText.getText().toString().trim();
        String description = descriptionEditText.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            Toast.makeText(this, "名称不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        if (folderManager.existsFolderExcludingId(name, description, folder.getId())) {
            Toast.makeText(this, "已存在相同名称和描述的文件夹", Toast.LENGTH_SHORT).show();
            return;
        }
        folderManager.updateFolder(folder.getId(), name, description);
        dialog.dismiss();
        reloadAll();
        Toast.makeText(this, "保存成功", Toast.LENGTH_SHORT).show();
    }

    /**
     * Fills the fields from the folder's current name and description and places the cursor at the
     * end of the name. A null or empty description leaves that field at its layout default.
     */
    public final void showEditFolderDialog(PageResult folder) {
        BottomSheetDialog dialog = new BottomSheetDialog(this);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_edit_folder, null);
        dialog.setContentView(dialogView);

        EditText nameInput = dialogView.findViewById(R.id.dialog_edit_name);
        EditText descInput = dialogView.findViewById(R.id.dialog_edit_description);
        View cancelButton = dialogView.findViewById(R.id.dialog_edit_cancel);
        View confirmButton = dialogView.findViewById(R.id.dialog_edit_confirm);

        nameInput.setText(folder.getUrl());
        nameInput.setSelection(nameInput.getText().length());
        if (!TextUtils.isEmpty(folder.getTitle())) {
            descInput.setText(folder.getTitle());
        }

        Drawable confirmBg = getResources().getDrawable(R.drawable.bg_button_confirm_round).mutate();
        confirmBg.setTintList(ColorStateList.valueOf((Integer) ThemeColors.getTheme(themeIndex)[1]));
        confirmButton.setBackground(confirmBg);

        cancelButton.setOnClickListener(v -> cancelEditDialog(dialog, v));
        confirmButton.setOnClickListener(v -> saveFolderEdit(nameInput, descInput, folder, dialog, v));

        View bottomSheet = dialog.findViewById(com.meishu.sdk.R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            bottomSheet.setBackgroundResource(android.R.color.transparent);
        }
        dialog.show();
    }

    /**
     * Ids match those added in showFolderMenu: 1 edits, 2 exports, 3 asks before deleting.
     */
    public final boolean onFolderMenuItem(PageResult folder, MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                showEditFolderDialog(folder);
                break;
            case 2:
                exportFolder(folder);
                break;
            case 3:  // 删除
                showDeleteFolderDialog(folder);
                break;
        }
        return true;
    }

    public final void showFolderMenu(PageResult folder, View anchor) {
        PopupMenu popup = new PopupMenu(this, anchor);
        popup.getMenu().add(0, 1, 0, "编辑");
        popup.getMenu().add(0, 2, 0, "导出文件夹");
        popup.getMenu().add(0, 3, 0, "删除文件夹");
        popup.setOnMenuItemClickListener(item -> onFolderMenuItem(folder, item));
        popup.show();
    }

    /**
     * Can also be opened from the add-to-folder dialog through onCreateFolderClick. That dialog is
     * dismissed first and is not reopened after the folder is created.
     */
    public final void showCreateFolderDialog() {
        BottomSheetDialog dialog = new BottomSheetDialog(this);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_create_folder, null);
        dialog.setContentView(dialogView);

        EditText nameEditText = dialogView.findViewById(R.id.dialog_folder_name);
        EditText descriptionEditText = dialogView.findViewById(R.id.dialog_folder_description);
        View cancelButton = dialogView.findViewById(R.id.dialog_folder_cancel);
        View confirmButton = dialogView.findViewById(R.id.dialog_folder_confirm);

        Drawable confirmBg = getResources().getDrawable(R.drawable.bg_button_confirm_round).mutate();
        confirmBg.setTintList(ColorStateList.valueOf((Integer) ThemeColors.getTheme(themeIndex)[1]));
        confirmButton.setBackground(confirmBg);

        cancelButton.setOnClickListener((v) -> cancelCreateFolder(dialog, v));
        confirmButton.setOnClickListener((v) -> createFolder(nameEditText, descriptionEditText, dialog, v));

        View bottomSheet = dialog.findViewById(com.meishu.sdk.R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            bottomSheet.setBackgroundResource(android.R.color.transparent);
        }
        dialog.show();
    }

    /**
     * Copies the selected favorite ids and links all of them to each chosen folder. Leaving manage
     * mode before reloadAll clears the position-keyed selection before items is rebuilt. The newly
     * filed favorites then drop out of the uncategorized list.
     */
    public final void confirmAddToFolder(ArrayList selectedFolderIds, BottomSheetDialog dialog, View view) {
        if (selectedFolderIds.isEmpty()) {
            Toast.makeText(this, "请选择文件夹", Toast.LENGTH_SHORT).show();
            return;
        }
        ArrayList enshrineIds = new ArrayList(selectedItems.values());
        for (Integer folderId : (ArrayList<Integer>) selectedFolderIds) {
            folderMembership.addAllToFolder(enshrineIds, folderId);
        }
        dialog.dismiss();
        exitManageMode();  // 分类成功后退出管理模式
        reloadAll();
        Toast.makeText(this, "已添加到选中的文件夹", Toast.LENGTH_SHORT).show();
    }

    public final void onCreateFolderClick(BottomSheetDialog parentDialog, View v) {
        parentDialog.dismiss();
        showCreateFolderDialog();
    }

    /**
     * The list holds Integer objects. remove(Integer.valueOf(id)) removes by value, whereas
     * remove(int) would treat the id as an index. For example, with [5] and id 5, remove(5) would
     * look for index 5 and throw.
     */
    public static void toggleFolderSelection(ArrayList selectedFolderIds, int folderId, ImageView check, View fv) {
        if (selectedFolderIds.contains(folderId)) {
            selectedFolderIds.remove(Integer.valueOf(folderId));
            check.setVisibility(View.GONE);
        } else {
            selectedFolderIds.add(folderId);
            check.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Lists the folders from the last reloadFolders, with the member count stored in pageSize.
     * selectedFolderIds is a new list for each dialog and is shared only by the row and confirm
     * lambdas. With no folders, the confirm button is hidden, leaving create and cancel.
     */
    public final void showAddToFolderDialog() {
        BottomSheetDialog dialog = new BottomSheetDialog(this);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_add_to_folder, null);
        dialog.setContentView(dialogView);

        LinearLayout folderContainer = dialogView.findViewById(R.id.folder_list_container);
        View scrollView = dialogView.findViewById(R.id.folder_scroll_view);
        View btnCreateNewFolder = dialogView.findViewById(R.id.btn_create_new_folder);
        View btnConfirm = dialogView.findViewById(R.id.btn_confirm);
        View btnCancel = dialogView.findViewById(R.id.btn_cancel);

        Drawable confirmBg = getResources().getDrawable(R.drawable.bg_button_confirm_round).mutate();
        confirmBg.setTintList(ColorStateList.valueOf((Integer) ThemeColors.getTheme(themeIndex)[1]));
        btnConfirm.setBackground(confirmBg);

        btnCancel.setOnClickListener(v -> cancelDialog(dialog, v));
        btnCreateNewFolder.setOnClickListener(v -> onCreateFolderClick(dialog, v));

        ArrayList selectedFolderIds = new ArrayList();
        for (PageResult folder : (ArrayList<PageResult>) folders) {
            View folderView = getLayoutInflater().inflate(R.layout.item_folder_select, null);
            TextView nameView = folderView.findViewById(R.id.folder_item_name);
            TextView countView = folderView.findViewById(R.id.folder_item_count);
            ImageView checkView = folderView.findViewById(R.id.folder_item_check);

            nameView.setText(folder.getUrl());
            countView.setText(folder.getPageSize() + "部视频");
            checkView.setColorFilter((Integer) ThemeColors.getTheme(themeIndex)[1]);

            final int folderId = folder.getId();
            folderView.setOnClickListener(v -> toggleFolderSelection(selectedFolderIds, folderId, checkView, v));
            folderContainer.addView(folderView);
        }

        // More than three folders caps the scroll area at 220dp, converted with the display
        // density. For example, at density 3.0 that is 660 pixels.
        if (folders.size() > 3) {
            ViewGroup.LayoutParams params = scrollView.getLayoutParams();
            params.height = (int) (220 * getResources().getDisplayMetrics().density);
            scrollView.setLayoutParams(params);
        }

        if (folders.isEmpty()) {
            btnConfirm.setVisibility(View.GONE);
        }

        btnConfirm.setOnClickListener(v -> confirmAddToFolder(selectedFolderIds, dialog, v));

        View bottomSheet = dialog.findViewById(com.meishu.sdk.R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            bottomSheet.setBackgroundResource(android.R.color.transparent);
        }
        dialog.show();
    }

    public static void cancelDialog(BottomSheetDialog dialog, View v) {
        dialog.dismiss();
    }

    /**
     * Leaves manage mode and reloads everything, so data changed while this screen was hidden is
     * shown and old positions are not reused. It then sets the shared PlayerActivity.playbackState
     * mode to "resume" and posts it on the default EventBus.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (manageMode) exitManageMode();
        reloadAll();
        PlayerActivity.playbackState.mode = "resume";
        EventBus.getDefault().post(PlayerActivity.playbackState);
    }

    /**
     * Folders come first because reloadItems reads folders to decide whether to show the
     * uncategorized heading.
     */
    public final void reloadAll() {
        reloadFolders();
        reloadItems();
    }

    /**
     * For each stored folder, records its member count and collects the cover URL (getInfo) of
     * each member. Members that cannot be found or have no URL are skipped. The whole section is
     * hidden when no folders exist. All queries run one after another on the calling thread.
     */
    public final void reloadFolders() {
        folders.clear();
        ArrayList allPages = folderManager.listFolders();
        for (PageResult folder : (ArrayList<PageResult>) allPages) {
            int count = folderMembership.countByFolder(folder.getId());
            folder.setPageSize(count);
            ArrayList enshrineIds = folderMembership.getEnshrineIdsByFolder(folder.getId());
            ArrayList covers = new ArrayList();
            for (int i = 0; i < enshrineIds.size(); i++) {
                Integer id = (Integer) enshrineIds.get(i);
                FolderInfo item = favoriteRepository.findById(id);
                if (item != null && !TextUtils.isEmpty(item.getInfo())) {
                    covers.add(item.getInfo());
                }
            }
            folder.setItems(covers);
            folders.add(folder);
        }

        if (folders.isEmpty()) {
            folderSection.setVisibility(View.GONE);
        } else {
            folderSection.setVisibility(View.VISIBLE);
            folderSectionTitle.setText("收藏夹 (" + folders.size() + ")");
        }
        folderAdapter.notifyDataSetChanged();
    }

    /**
     * Uses the DAO's order for the current filter, reversed, and keeps only favorites with no
     * folder link. The heading with the count appears only when folders exist. Without folders the
     * list needs no "uncategorized" label.
     */
    public void reloadItems() {
        ArrayList list = favoriteRepository.listByType(currentFilter);
        Collections.reverse(list);
        items = new ArrayList();
        for (FolderInfo item : (ArrayList<FolderInfo>) list) {
            if (!folderMembership.isEnshrined(item.getCount())) {
                items.add(item);
            }
        }
        if (folders != null && !folders.isEmpty()) {
            uncategorizedTitle.setVisibility(View.VISIBLE);
            uncategorizedTitle.setText("未归类收藏 (" + items.size() + ")");
        } else {
            uncategorizedTitle.setVisibility(View.GONE);
        }
        updateItemList();
    }

    /**
     * Starting with an empty selection means a long press selects only the pressed item. The
     * redraw shows the checkboxes.
     */
    public void enterManageMode() {
        manageMode = true;
        selectedItems.clear();
        manageBottomBar.setVisibility(View.VISIBLE);
        manageBottomBar.setAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
        if (itemAdapter != null) itemAdapter.notifyDataSetChanged();
    }

    /**
     * Each selected id is looked up first, because deletion goes by the stored name. Its folder
     * links are then removed as well. Ids with no stored favorite are skipped. Manage mode is left
     * before reloading, so the position keys do not survive the rebuild.
     */
    public void deleteSelectedItems() {
        if (selectedItems.isEmpty()) {
            Toast.makeText(this, "请先选择视频", Toast.LENGTH_SHORT).show();
            return;
        }
        for (Integer id : (Collection<Integer>) selectedItems.values()) {
            FolderInfo info = favoriteRepository.findById(id);
            if (info != null) {
                favoriteRepository.deleteByName(info.getName());
                folderMembership.deleteByEnshrine(id);
            }
        }
        exitManageMode();
        reloadAll();
        Toast.makeText(this, "已删除", Toast.LENGTH_SHORT).show();
    }

    /**
     * The adapter is created and attached only once. Later calls just notify, since getCount and
     * getView read the items field each time.
     */
    public void updateItemList() {
        if (itemAdapter == null) {
            itemAdapter = new BaseAdapter() {
                @Override
                public int getCount() {
                    return items.size();
                }

                @Override
                public Object getItem(int position) {
                    return position;
                }

                @Override
                public long getItemId(int position) {
                    return position;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // A recycled row is reused as is. Every view state below (colours, texts,
                    // tags, checkbox visibility and listeners) is set again on each call, so
                    // nothing from the row's earlier position remains.
                    if (convertView == null) convertView = getLayoutInflater().inflate(R.layout.item_store, null);
                    FolderInfo item = (FolderInfo) items.get(position);
                    TextView name = convertView.findViewById(R.id.item_data_name);
                    TextView source = convertView.findViewById(R.id.item_data_source);
                    TextView before = convertView.findViewById(R.id.item_data_before);
                    ImageView cover = convertView.findViewById(R.id.item_data_src);
                    LinearLayout href = convertView.findViewById(R.id.item_data_href);
                    CheckBox checkbox = convertView.findViewById(R.id.item_data_checkbox);
                    ImageView icon = convertView.findViewById(R.id.item_data_play);
                    ((TextView) convertView.findViewById(R.id.item_data_textview_1))
                            .setTextColor((Integer) ThemeColors.getTheme(themeIndex)[1]);
                    ((TextView) convertView.findViewById(R.id.item_data_textview_2))
                            .setTextColor((Integer) ThemeColors.getTheme(themeIndex)[1]);
                    checkbox.setButtonTintList(ColorStateList.valueOf((Integer) ThemeColors.getTheme(themeIndex)[1]));
                    name.setText(item.getName());
                    String src = item.getTitle();
                    // A null or empty source or episode text shows "暂无" (none) instead of a blank.
                    source.setText(src == null || src.equals("") ? "暂无" : src);
                    String to = item.getSubtitle();
                    before.setText(to == null || to.equals("") ? "暂无" : to);
                    // Both tags hold the row position. onItemClick reads the row's tag, and
                    // onClick reads the cover's tag for quick replay, both as indexes into items.
                    href.setTag(position);
                    icon.setVisibility(View.VISIBLE);
                    cover.setTag(position);
                    cover.setOnClickListener(EnshrineActivity.this);
                    imageLoader.displayImage(item.getInfo(), cover,
                            ImageDisplayOptions.createOptions(
                                    ImageDisplayOptions.Orientation.VERTICAL));
                    if (manageMode) {
                        checkbox.setVisibility(View.VISIBLE);
                    } else {
                        checkbox.setVisibility(View.GONE);
                    }
                    // The old listener is removed before setChecked. Otherwise the recycled
                    // checkbox would fire the listener bound to its previous position and change
                    // selectedItems while the row is being redrawn.
                    checkbox.setOnCheckedChangeListener(null);
                    if (selectedItems.containsKey(position)) {
                        checkbox.setChecked(true);
                    } else {
                        checkbox.setChecked(false);
                    }
                    bindItemCheck(checkbox, position, item);
                    bindItemClicks(href, checkbox, item);
                    return convertView;
                }
            };
            listView.setAdapter(itemAdapter);
        } else {
            itemAdapter.notifyDataSetChanged();
        }
    }

    public void bindItemCheck(CheckBox checkbox, int position, FolderInfo item) {
        checkbox.setOnCheckedChangeListener((buttonView, isChecked) -> onItemChecked(position, item, buttonView, isChecked));
    }

    /**
     * Adds or removes the position, then syncs the select-all label. For example, with 3 items and
     * all 3 checked, the label becomes "全不选" and allChecked is true. The size check keeps an empty
     * list from counting as fully selected, since 0 equals 0.
     */
    public final void onItemChecked(int position, FolderInfo item, CompoundButton buttonView, boolean isChecked) {
        if (isChecked) selectedItems.put(position, item.getCount());
        else selectedItems.remove(position);
        if (selectedItems.size() == items.size() && items.size() > 0) {
            allCheckButton.setText("全不选");
            allChecked = true;
        } else {
            allCheckButton.setText("全选");
            allChecked = false;
        }
    }

    /**
     * The whole row body handles both taps. The cover has its own listener set in getView.
     */
    public void bindItemClicks(LinearLayout href, CheckBox checkbox, FolderInfo item) {
        href.setOnLongClickListener((v) -> onItemLongClick(item, v));
        href.setOnClickListener((v) -> onItemClick(item, v));
    }

    /**
     * The position comes from the view's tag rather than from the item. In manage mode a tap
     * toggles that position, redraws so the checkbox follows, and syncs the select-all label the
     * same way onItemChecked does.
     */
    public final void onItemClick(FolderInfo item, View v) {
        int position = (int) v.getTag();
        if (manageMode) {
            if (selectedItems.containsKey(position)) selectedItems.remove(position);
            else selectedItems.put(position, item.getCount());
            itemAdapter.notifyDataSetChanged();
            if (selectedItems.size() == items.size() && items.size() > 0) {
                allCheckButton.setText("全不选");
                allChecked = true;
            } else {
                allCheckButton.setText("全选");
                allChecked = false;
            }
        } else {
            openItem(position);
        }
    }

    /**
     * Entering manage mode clears any earlier selection, so only the pressed item ends up
     * selected. Returning true consumes the long press, so no ordinary click follows it.
     */
    public final boolean onItemLongClick(FolderInfo item, View v) {
        if (!manageMode) enterManageMode();
        int position = (int) v.getTag();
        selectedItems.put(position, item.getCount());
        itemAdapter.notifyDataSetChanged();
        return true;
    }

    /**
     * An item with empty content (href) opens a search for its name. Otherwise it opens the detail
     * screen with its url, title, cover and year, under request code 69905, which onActivityResult
     * passes only to super.
     */
    public void openItem(int position) {
        FolderInfo item = (FolderInfo) items.get(position);
        String content = item.getContent();
        if (content.isEmpty()) {
            Intent intent = new Intent(this, AppSearchActivity.class);
            intent.putExtra("searchName", item.getName());
            intent.putExtra("firstSearchSource", true);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, AppPresentationActivity.class);
            intent.putExtra("url", content);
            intent.putExtra("title", item.getName());
            intent.putExtra("src", item.getInfo());
            intent.putExtra("year", item.getAlias());
            startActivityForResult(intent, 69905);
        }
    }

    /**
     * All view ids routed here share one switch. Any id not listed is ignored.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                if (manageMode) exitManageMode();
                // Before finishing, the home screen is started only when ActivityChecker reports
                // that the activity named by this string is not running.
                if (!ActivityChecker.isActivityRunning(this, "p096OOoO0OOoO0.f")) {
                    startActivity(new Intent(this, AppHomeActivity.class));
                }
                finish();
                break;
            case R.id.item_data_src:
                if (manageMode) exitManageMode();
                // A first-time guide dialog is shown unless the "quicklyBackToSeeGuide" flag in
                // the "dialog" preferences is false. Both buttons go on to quick replay, and
                // "不再提示" (don't show again) also stores the flag.
                if (XmlPreferences.open(this, "dialog")
                        .getBoolean("quicklyBackToSeeGuide", true)) {
                    AlertDialogWrapper.AlertDialogBuilderWrapper builder = new AlertDialogWrapper.AlertDialogBuilderWrapper(this);
                    AlertDialogWrapper dialog = builder.create();
                    dialog.setMessage("快速回看仅适合临时使用，存储的链接一旦超时将无法播放。");
                    dialog.setButton(AlertDialog.BUTTON_POSITIVE, "好的", (d, w) -> onGuideConfirm(view, d, w));
                    dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "不再提示", (d, w) -> onGuideNeverShow(view, d, w));
                    dialog.show();
                    // Button colours are set after show(), because an AlertDialog creates its
                    // buttons only once it is shown.
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor((Integer) ThemeColors.getTheme(themeIndex)[1]);
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor((Integer) ThemeColors.getTheme(themeIndex)[2]);
                } else {
                    openQuickReplay((Integer) view.getTag());
                }
                break;
            case R.id.store_all_check:
                // The select-all button always clears first. It then either fills every position
                // with its id or leaves the selection empty, based on allChecked before the tap.
                selectedItems.clear();
                if (!allChecked) {
                    for (int i = 0; i < items.size(); i++)
                        selectedItems.put(i, ((FolderInfo) items.get(i)).getCount());
                    allCheckButton.setText("全不选");
                    allChecked = true;
                } else {
                    allCheckButton.setText("全选");
                    allChecked = false;
                }
                itemAdapter.notifyDataSetChanged();
                break;
            case R.id.btn_delete:
                deleteSelectedItems();
                break;
            case R.id.btn_add_to_folder:
                addToFolder();
                break;
            case R.id.btn_cancel_manage:
                exitManageMode();
                break;
        }
    }

    public final void onGuideConfirm(View view, DialogInterface dialog, int which) {
        openQuickReplay((Integer) view.getTag());
    }

    /**
     * commit() writes the flag synchronously, so the guide stays hidden even if the app stops
     * right after this.
     */
    public final void onGuideNeverShow(View view, DialogInterface dialog, int which) {
        SharedPreferences.Editor editor = XmlPreferences.open(this, "dialog").edit();
        editor.putBoolean("quicklyBackToSeeGuide", false);
        editor.commit();
        openQuickReplay((Integer) view.getTag());
    }

    /**
     * Plays the stored quick-replay URL (getSummary) in the player, with its next and menu
     * controls turned off. An empty URL shows a toast and starts nothing. The "from" extra carries
     * sourceTag so the picture-in-picture exit event can find this instance.
     */
    public void openQuickReplay(int position) {
        Intent intent = new Intent(this, AppPlayerActivity.class);
        intent.putExtra("closeNextButton", true);
        FolderInfo item = (FolderInfo) items.get(position);
        String url = item.getSummary();
        if (TextUtils.isEmpty(url)) {
            Toast.makeText(this, "暂无快速回看记录！", Toast.LENGTH_SHORT).show();
            return;
        }
        // Only ".m3u8" and ".M3U8" count as m3u8. Other letter cases, such as ".M3u8", are treated
        // as mp4, as is every other URL.
        String type = (url.contains(".m3u8") || url.contains(".M3U8")) ? "m3u8" : "mp4";
        intent.putExtra("playType", type);
        intent.putExtra("name", ((FolderInfo) items.get(position)).getName());
        intent.putExtra("url", url);
        intent.putExtra("source", ((FolderInfo) items.get(position)).getTitle());
        intent.putExtra("item", ((FolderInfo) items.get(position)).getSubtitle());
        intent.putExtra("header", item.getLabel());
        intent.putExtra("closeNextButtonAndItemMenu", true);
        intent.putExtra("from", sourceTag);
        startActivity(intent);
    }

    /**
     * Runs on the main thread through EventBus. It ignores events whose mode is not this
     * instance's sourceTag, and otherwise brings this activity's task to the front without
     * treating it as a user action.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    @SuppressLint("MissingPermission")
    public void onExitPIPModel(PlayerActivity.ExitPipEvent event) {
        if (!TextUtils.equals(event.mode, sourceTag)) return;
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        activityManager.moveTaskToFront(getTaskId(), ActivityManager.MOVE_TASK_NO_USER_ACTION);
    }

    /**
     * Back first leaves manage mode and consumes the key. With manage mode already off, it matches
     * the on-screen back button: it starts home when the named activity is not running, then
     * finishes. Other keys go to super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK) return super.onKeyDown(keyCode, event);
        if (manageMode) {
            exitManageMode();
            return true;
        }
        if (!ActivityChecker.isActivityRunning(this, "p096OOoO0OOoO0.f")) {
            startActivity(new Intent(this, AppHomeActivity.class));
        }
        finish();
        return true;
    }

}
