/*
 * Shows the favourites filed in one folder, whose id, name and description arrive as intent
 * extras. It draws a cover-collage header and a list, and lets the user open, play, select,
 * remove, move, export and add favourites, or edit and delete the folder. loadItems is the hub: it
 * rebuilds items from the membership and favourite DAOs, then calls renderHeader and renderList,
 * and each database-changing action calls it again afterwards. Selection state lives in
 * selectMode, selectedPositions and allSelected, which the adapter rows, the bottom bar and the
 * move dialog all share. Cover loading walks coverUrls with loadedCoverIndexes, so a failed image
 * falls back to an unused URL before its card is hidden.
 */
package com.cyriro.hghkf.Activity;

import app.history.EnshrineFolderDao;
import app.history.EnshrineDao;
import app.history.FolderDao;
import app.history.PageResult;
import app.history.FolderInfo;

import app.prefs.DatabasePathContext;
import app.prefs.XmlPreferences;

import app.ads.Blur;
import app.ads.StatusBarHelper;

import app.activity.AppPlayerActivity;
import app.activity.AppPresentationActivity;
import app.activity.AppSearchActivity;

import com.nostra13.universalimageloader.core.assist.FailReason;
import app.image.ImageDisplayOptions;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import DorveLix.ThemeColors;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.cyriro.hghkf.Widget.SwipeView.SwipeRefreshLayout;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.wbtrans.usapp.omni.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity handles clicks for the fixed header, bottom-bar and empty-state buttons in onClick;
 * row, dialog and menu actions use lambdas instead.
 */
public class EnshrineFolderActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Id of the shown folder, read from the "folderId" extra; -1 means the extra was missing, and
     * onCreate then finishes.
     */
    public int folderId;
    /**
     * Shown in the header and the placeholder and used as the export file name; saveFolderEdit
     * replaces it in place.
     */
    public String folderName;
    /**
     * May be null or empty, in which case the header description is hidden and export writes an
     * empty string.
     */
    public String folderDescription;
    public FolderDao folderRepository;
    public EnshrineDao favoriteRepository;
    /**
     * Access to the folder-to-favourite links: supplies the ids in this folder and performs add,
     * remove, move and delete-by-folder.
     */
    public EnshrineFolderDao folderMembership;

    /**
     * FolderInfo rows in folder order, replaced by a new list on every loadItems; the adapter
     * reads this field on each call, so it sees the new list after notifyDataSetChanged.
     */
    public ArrayList items;
    public BaseAdapter itemAdapter;
    public ImageLoader imageLoader;
    /**
     * Index into ThemeColors, read once in init; elements 1 and 2 of the returned array are cast
     * to Integer and used as tint colours throughout.
     */
    public int themeIndex;

    public ListView listView;
    public SwipeRefreshLayout swipeRefresh;

    public View statusBarView;
    public ImageView backButton;
    public ImageView moreButton;

    public ImageView headerCover1;
    public ImageView headerCover2;
    public ImageView headerCover3;
    public ImageView singleCover;
    public ImageView headerBackground;
    public View headerOverlay;
    public View coverCard1;
    public View coverCard2;
    public View coverCard3;
    public View singleCoverCard;
    public View placeholderCard;
    public TextView headerName;
    public TextView headerCount;
    public TextView headerDescription;
    public LinearLayout headerPlaceholder;
    public TextView headerPlaceholderName;

    /**
     * True while rows show checkboxes; in this mode a tap toggles selection instead of opening the
     * item.
     */
    public boolean selectMode;
    /**
     * Keys index into items, so paths that rebuild items after a change (deleteSelectedItems,
     * confirmMove) clear this map first.
     */
    public HashMap selectedPositions; // 位置 -> favoriteId
    /**
     * Mirrors the select-all label; toggleSelectAll reads it to decide between selecting every row
     * and clearing all.
     */
    public boolean allSelected;

    public LinearLayout manageBottomBar;
    public View deleteButton;
    public View moveButton;
    public View cancelButton;

    public TextView allCheckButton;

    public TextView emptySearchButton;
    public TextView emptyAddButton;

    /**
     * Non-empty getInfo values of the current items, in list order; the cover cards and the
     * blurred background draw from it.
     */
    public ArrayList<String> coverUrls = new ArrayList<String>();
    /**
     * Indexes of coverUrls already handed to a card, failed ones included, so loadNextCover never
     * retries a URL within one renderHeader pass.
     */
    public Set<Integer> loadedCoverIndexes = new HashSet<Integer>();

    // 异步任务 Handler 列表（用于 Activity 销毁时清理）
    public final List<Handler> pendingHandlers = new ArrayList<Handler>();

    /**
     * Without a folder id or name there is nothing to query, so the activity closes before init;
     * onDestroy still runs and relies on pendingHandlers being created at declaration.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enshrine_folder);

        folderId = getIntent().getIntExtra("folderId", -1);
        folderName = getIntent().getStringExtra("folderName");
        folderDescription = getIntent().getStringExtra("folderDescription");

        if (folderId == -1 || folderName == null) {
            finish();
            return;
        }

        // init must run first because loadItems uses the DAOs, the image loader and the views it
        // sets up.
        init();
        loadItems();
    }

    /**
     * Drops messages still queued on every handler created for header blurs, so a queued blur
     * result is not applied to a view of this destroyed activity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        for (Handler h : pendingHandlers) {
            h.removeCallbacksAndMessages(null);
        }
        pendingHandlers.clear();
    }

    /**
     * Reads the theme, opens the three DAOs on one DatabasePathContext, initialises the shared
     * ImageLoader, binds every view and tints buttons with the theme colour.
     */
    private void init() {
        themeIndex = XmlPreferences.open(this, "themes").getInt("theme", 0);

        DatabasePathContext context = new DatabasePathContext(this);
        favoriteRepository = new EnshrineDao(context);
        folderRepository = new FolderDao(context);
        folderMembership = new EnshrineFolderDao(context);

        ImageLoaderConfiguration displayImageOptions = ImageDisplayOptions.createConfig(this);
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(displayImageOptions);

        selectedPositions = new HashMap();

        // With a translucent status bar the layout draws beneath it, so the spacer view is sized
        // to the status bar height to push the header down.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        statusBarView = findViewById(R.id.folder_status_bar);
        ViewGroup.LayoutParams layoutParams = statusBarView.getLayoutParams();
        layoutParams.height = (int) StatusBarHelper.getStatusBarHeight(this);
        statusBarView.setLayoutParams(layoutParams);

        backButton = findViewById(R.id.folder_back);
        backButton.setOnClickListener(this);

        moreButton = findViewById(R.id.folder_more);
        moreButton.setOnClickListener(this);

        headerCover1 = findViewById(R.id.folder_header_cover);
        headerCover2 = findViewById(R.id.folder_header_cover2);
        headerCover3 = findViewById(R.id.folder_header_cover3);
        singleCover = findViewById(R.id.folder_header_cover_single);
        headerBackground = findViewById(R.id.folder_header_bg);
        headerOverlay = findViewById(R.id.folder_header_overlay);
        coverCard1 = findViewById(R.id.folder_cover_card1);
        coverCard2 = findViewById(R.id.folder_cover_card2);
        coverCard3 = findViewById(R.id.folder_cover_card3);
        singleCoverCard = findViewById(R.id.folder_cover_single_card);

        placeholderCard = findViewById(R.id.folder_placeholder_card);
        headerName = findViewById(R.id.folder_header_name);
        headerCount = findViewById(R.id.folder_header_count);
        headerDescription = findViewById(R.id.folder_header_description);
        headerPlaceholder = findViewById(R.id.folder_header_placeholder);
        headerPlaceholderName = findViewById(R.id.folder_header_placeholder_name);

        listView = findViewById(R.id.folder_listview);
        swipeRefresh = findViewById(R.id.folder_swipe);
        // Only pull-from-start refresh is enabled; refreshFolder reloads synchronously and then
        // stops the spinner.
        swipeRefresh.setMode(com.cyriro.hghkf.Widget.SwipeView.SwipeRefreshLayout.Mode.PULL_FROM_START);
        swipeRefresh.setColorSchemeColors((Integer) ThemeColors.getTheme(themeIndex)[2],
                (Integer) ThemeColors.getTheme(themeIndex)[1],
                (Integer) ThemeColors.getTheme(themeIndex)[2],
                (Integer) ThemeColors.getTheme(themeIndex)[1]);
        swipeRefresh.setOnRefreshListener(() -> refreshFolder());

        allCheckButton = findViewById(R.id.folder_all_check);
        allCheckButton.setOnClickListener(this);
        // mutate gives this view its own drawable state, so the tint does not spread to other
        // views sharing the same background resource.
        Drawable allCheckDrawable = allCheckButton.getBackground().mutate();
        allCheckDrawable.setTintList(ColorStateList.valueOf((Integer) ThemeColors.getTheme(themeIndex)[1]));
        allCheckButton.setBackground(allCheckDrawable);

        manageBottomBar = findViewById(R.id.folder_manage_bottom_bar);
        deleteButton = findViewById(R.id.folder_btn_delete);
        moveButton = findViewById(R.id.folder_btn_move);
        cancelButton = findViewById(R.id.folder_btn_cancel);
        deleteButton.setOnClickListener(this);
        moveButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        Drawable deleteDrawable = deleteButton.getBackground().mutate();
        deleteButton.setBackground(deleteDrawable);

        Drawable moveDrawable = moveButton.getBackground().mutate();
        moveDrawable.setTintList(ColorStateList.valueOf((Integer) ThemeColors.getTheme(themeIndex)[1]));
        moveButton.setBackground(moveDrawable);

        Drawable cancelDrawable = cancelButton.getBackground().mutate();
        cancelButton.setBackground(cancelDrawable);

        // 空状态按钮
        emptySearchButton = findViewById(R.id.btn_empty_search);
        emptyAddButton = findViewById(R.id.btn_empty_add);
        emptySearchButton.setOnClickListener(this);
        emptyAddButton.setOnClickListener(this);
        Drawable emptyAddDrawable = emptyAddButton.getBackground().mutate();
        emptyAddDrawable.setTintList(ColorStateList.valueOf((Integer) ThemeColors.getTheme(themeIndex)[1]));
        emptyAddButton.setBackground(emptyAddDrawable);
    }

    /**
     * loadItems runs on the calling thread, so the list and header are already rebuilt by the time
     * setRefreshing(false) runs.
     */
    private void refreshFolder() {
        loadItems();
        swipeRefresh.setRefreshing(false);
    }

    /**
     * Ids come from the membership DAO in its order; each one is looked up in the favourite DAO,
     * and ids with no favourite row are skipped. As a result the header count and the list only
     * show existing favourites. Example: ids [4, 9, 12] where 9 has no row gives two items and "共
     * 2 部".
     */
    private void loadItems() {
        ArrayList favoriteIds = folderMembership.getEnshrineIdsByFolder(folderId);
        items = new ArrayList();
        for (Integer favoriteId : (ArrayList<Integer>) favoriteIds) {
            FolderInfo playItem = favoriteRepository.findById(favoriteId.intValue());
            if (playItem != null) {
                items.add(playItem);
            }
        }
        // The header goes first so coverUrls match the new items; then the list, which also
        // toggles the empty-state view.
        renderHeader();
        renderList();
    }

    /**
     * Loads the bitmap without a target view and passes it to Blur.blurInBackground with a handler
     * created here. That handler's message carries the Drawable in msg.obj and sets it on
     * imageView.
     */
    private void loadHeaderImage(ImageView imageView, String url) {
        // These static fields are set on every call, so the header always blurs with these values
        // whatever was set before.
        Blur.halfHeight = false;
        Blur.horizontalRadius = 10.0f;
        Blur.verticalRadius = 10.0f;
        Blur.passCount = 8;

        imageLoader.loadImage(url, ImageDisplayOptions.createOptions(), new ImageLoadingListener() {
            // Failures and cancellations leave the background empty; unlike the cover cards, there
            // is no fallback URL here.
            @Override
            public void onLoadingFailed(String imageUri, android.view.View view, FailReason failReason) {
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
            }

            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingComplete(String imageUri, android.view.View view, Bitmap bitmap) {
                if (bitmap != null) {
                    // A Handler built without a looper argument uses the current thread's looper;
                    // it is remembered in pendingHandlers so onDestroy can clear it.
                    Handler handler = new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            super.handleMessage(msg);
                            Drawable drawable = (Drawable) msg.obj;
                            imageView.setImageDrawable(drawable);
                        }
                    };
                    pendingHandlers.add(handler);
                    Blur.blurInBackground(bitmap, handler);
                }
            }
        });
    }

    /**
     * Hides every cover card, rebuilds coverUrls from the items, then picks a layout by cover
     * count: three or more fills three cards, two fills two, one fills the single card, and none
     * shows the placeholder with the folder name. A count of one or more also shows the blurred
     * background from the first URL with a white header tint.
     */
    public final void renderHeader() {
        headerName.setText(folderName);
        // Counts all items, including those without a cover URL.
        headerCount.setText("共 " + items.size() + " 部");

        if (!TextUtils.isEmpty(folderDescription)) {
            headerDescription.setText(folderDescription);
            headerDescription.setVisibility(View.VISIBLE);
        } else {
            headerDescription.setVisibility(View.GONE);
        }

        // Hiding all cards first means a later checkEmptyState sees only the cards this pass
        // turned on.
        coverCard1.setVisibility(View.GONE);
        coverCard2.setVisibility(View.GONE);
        coverCard3.setVisibility(View.GONE);
        singleCoverCard.setVisibility(View.GONE);
        placeholderCard.setVisibility(View.GONE);

        // Clearing both collections restarts the fallback walk; indexes left over from the last
        // render would otherwise make loadNextCover skip URLs.
        coverUrls.clear();
        loadedCoverIndexes.clear();
        for (FolderInfo item : (ArrayList<FolderInfo>) items) {
            if (!TextUtils.isEmpty(item.getInfo())) {
                coverUrls.add(item.getInfo());
            }
        }

        // Example: five items, two with an empty getInfo, give three URLs and the three-card
        // layout; URLs past index 2 stay in reserve for loadNextCover.
        int coverCount = coverUrls.size();
        if (coverCount >= 3) {
            coverCard1.setVisibility(View.VISIBLE);
            coverCard2.setVisibility(View.VISIBLE);
            coverCard3.setVisibility(View.VISIBLE);
            loadCover(0, headerCover1, coverCard1);
            loadCover(1, headerCover2, coverCard2);
            loadCover(2, headerCover3, coverCard3);
            headerBackground.setVisibility(View.VISIBLE);
            headerOverlay.setVisibility(View.VISIBLE);
            // The background always uses URL 0, even if card 1 later falls back to another URL.
            loadHeaderImage(headerBackground, coverUrls.get(0));
            applyHeaderTint(true);
        } else if (coverCount == 2) {
            coverCard1.setVisibility(View.VISIBLE);
            coverCard2.setVisibility(View.VISIBLE);
            loadCover(0, headerCover1, coverCard1);
            loadCover(1, headerCover2, coverCard2);
            headerBackground.setVisibility(View.VISIBLE);
            headerOverlay.setVisibility(View.VISIBLE);
            loadHeaderImage(headerBackground, coverUrls.get(0));
            applyHeaderTint(true);
        } else if (coverCount == 1) {
            singleCoverCard.setVisibility(View.VISIBLE);
            loadCover(0, singleCover, singleCoverCard);
            headerBackground.setVisibility(View.VISIBLE);
            headerOverlay.setVisibility(View.VISIBLE);
            loadHeaderImage(headerBackground, coverUrls.get(0));
            applyHeaderTint(true);
        } else {
            placeholderCard.setVisibility(View.VISIBLE);
            headerPlaceholderName.setText(folderName);
            headerBackground.setVisibility(View.GONE);
            headerOverlay.setVisibility(View.GONE);
            applyHeaderTint(false);
        }
    }

    /**
     * Marks index as used before anything else, so a failing load's fallback search never returns
     * the same index. An out-of-range index hides the card directly. Otherwise the image is
     * displayed into imageView, and any failure, cancellation, or null or zero-sized bitmap hands
     * over to loadNextCover with the same card.
     */
    public final void loadCover(final int index, final ImageView imageView, final View cardView) {
        loadedCoverIndexes.add(index);
        if (index >= coverUrls.size()) {
            cardView.setVisibility(View.GONE);
            checkEmptyState();
            return;
        }
        String url = coverUrls.get(index);
        imageLoader.displayImage(url, imageView, ImageDisplayOptions.createOptions(ImageDisplayOptions.Orientation.VERTICAL), new ImageLoadingListener() {
            @Override
            public void onLoadingFailed(String imageUri, android.view.View view, FailReason failReason) {
                loadNextCover(imageView, cardView);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                loadNextCover(imageView, cardView);
            }

            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingComplete(String imageUri, android.view.View view, Bitmap bitmap) {
                // A success callback without a usable bitmap is treated like a failure.
                if (bitmap == null || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
                    loadNextCover(imageView, cardView);
                }
            }
        });
    }

    /**
     * Picks the lowest index not yet in loadedCoverIndexes. Example: four URLs in the three-card
     * layout, where card 2 (index 1) fails: the used set is {0,1,2}, so index 3 is tried. If that
     * also fails nothing is left, so card 2 is hidden and checkEmptyState runs. With exactly two
     * URLs a failure finds no spare and hides the card at once.
     */
    public final void loadNextCover(ImageView imageView, View cardView) {
        int nextIndex = -1;
        for (int i = 0; i < coverUrls.size(); i++) {
            if (!loadedCoverIndexes.contains(i)) {
                nextIndex = i;
                break;
            }
        }
        if (nextIndex >= 0) {
            loadCover(nextIndex, imageView, cardView);
        } else {
            cardView.setVisibility(View.GONE);
            checkEmptyState();
        }
    }

    /**
     * Only when every cover card and the placeholder are gone, meaning every load failed, does it
     * switch to the placeholder layout without a background; one surviving card keeps the image
     * layout.
     */
    public final void checkEmptyState() {
        if (coverCard1.getVisibility() == View.GONE
            && coverCard2.getVisibility() == View.GONE
            && coverCard3.getVisibility() == View.GONE
            && singleCoverCard.getVisibility() == View.GONE
            && placeholderCard.getVisibility() == View.GONE) {
            placeholderCard.setVisibility(View.VISIBLE);
            headerPlaceholderName.setText(folderName);
            headerBackground.setVisibility(View.GONE);
            headerOverlay.setVisibility(View.GONE);
            applyHeaderTint(false);
        }
    }

    /**
     * White icons and text when a blurred image sits behind the header; otherwise fixed opaque
     * colours, with the name and icons in one colour and the description and count in another.
     */
    public final void applyHeaderTint(boolean hasBackground) {
        if (hasBackground) {
            backButton.setImageTintList(ColorStateList.valueOf(Color.WHITE));
            moreButton.setImageTintList(ColorStateList.valueOf(Color.WHITE));
            headerName.setTextColor(Color.WHITE);
            headerDescription.setTextColor(Color.WHITE);
            headerCount.setTextColor(Color.WHITE);
        } else {
            int darkMonochrome = 0xFF333333;
            backButton.setImageTintList(ColorStateList.valueOf(darkMonochrome));
            moreButton.setImageTintList(ColorStateList.valueOf(darkMonochrome));
            headerName.setTextColor(darkMonochrome);
            headerDescription.setTextColor(0xFF666666);
            headerCount.setTextColor(0xFF666666);
        }
    }

    /**
     * Switches between the empty-state view and the list by item count. It creates the adapter on
     * the first call and later only notifies it, because the adapter reads items and the selection
     * fields live.
     */
    private void renderList() {
        if (items.size() <= 0) {
            findViewById(R.id.folder_have_not).setVisibility(View.VISIBLE);
            swipeRefresh.setVisibility(View.GONE);
        } else {
            findViewById(R.id.folder_have_not).setVisibility(View.GONE);
            swipeRefresh.setVisibility(View.VISIBLE);
        }

        if (itemAdapter == null) {
            itemAdapter = new BaseAdapter() {
                @Override
                public long getItemId(int position) {
                    // The row id and item are the position itself; getView looks rows up in items
                    // by position.
                    return position;
                }

                @Override
                public Object getItem(int position) {
                    return Integer.valueOf(position);
                }

                @Override
                public int getCount() {
                    return items.size();
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    if (convertView == null) {
                        // Recycled rows are reused when offered; every field below is reset, so a
                        // recycled row never shows the previous item's data.
                        convertView = getLayoutInflater().inflate(R.layout.item_store, (ViewGroup) null);
                    }
                    final FolderInfo playItem = (FolderInfo) items.get(position);
                    TextView nameTextView = convertView.findViewById(R.id.item_data_name);
                    TextView infoTextView = convertView.findViewById(R.id.item_data_source);
                    TextView infoTextView2 = convertView.findViewById(R.id.item_data_before);
                    ImageView infoImageView = convertView.findViewById(R.id.item_data_src);
                    LinearLayout hrefLayout = convertView.findViewById(R.id.item_data_href);
                    CheckBox checkBox = convertView.findViewById(R.id.item_data_checkbox);
                    ImageView playIcon = convertView.findViewById(R.id.item_data_play);
                    TextView sourceLabel = convertView.findViewById(R.id.item_data_textview_1);
                    sourceLabel.setTextColor((Integer) ThemeColors.getTheme(themeIndex)[1]);
                    TextView beforeLabel = convertView.findViewById(R.id.item_data_textview_2);
                    beforeLabel.setTextColor((Integer) ThemeColors.getTheme(themeIndex)[1]);
                    checkBox.setButtonTintList(ColorStateList.valueOf((Integer) ThemeColors.getTheme(themeIndex)[1]));
                    nameTextView.setText(playItem.getName());
                    String title = playItem.getTitle();
                    // An empty title or subtitle shows "暂无" rather than leaving the field blank.
                    infoTextView.setText(TextUtils.isEmpty(title) ? "暂无" : title);
                    String subtitle = playItem.getSubtitle();
                    infoTextView2.setText(TextUtils.isEmpty(subtitle) ? "暂无" : subtitle);
                    hrefLayout.setTag(Integer.valueOf(position));
                    playIcon.setVisibility(View.VISIBLE);
                    infoImageView.setTag(Integer.valueOf(position));
                    // getInfo serves as the poster URL here, as it does for the header covers.
                    imageLoader.displayImage(playItem.getInfo(), infoImageView, ImageDisplayOptions.createOptions(ImageDisplayOptions.Orientation.VERTICAL));
                    checkBox.setVisibility(selectMode ? View.VISIBLE : View.GONE);
                    // 先移除监听，避免复用视图时 setChecked 触发回调
                    checkBox.setOnCheckedChangeListener(null);
                    // The checked state comes from the map, not from whatever the recycled view
                    // held.
                    checkBox.setChecked(selectedPositions.containsKey(Integer.valueOf(position)));
                    // The listener captures this bind's position and item, so a recycled row
                    // updates the right key. The stored value is the item's getCount, which delete
                    // and move pass to the membership DAO as the favourite id.
                    checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                        boolean checked = isChecked;
                        if (checked) {
                            selectedPositions.put(Integer.valueOf(position), Integer.valueOf(playItem.getCount()));
                        } else {
                            selectedPositions.remove(Integer.valueOf(position));
                        }
                        updateSelectAllState();
                    });
                    // In select mode a row tap toggles its key and redraws every row, so the
                    // checkbox follows the map; outside select mode it opens the item.
                    hrefLayout.setOnClickListener(view -> {
                        if (selectMode) {
                            if (selectedPositions.containsKey(Integer.valueOf(position))) {
                                selectedPositions.remove(Integer.valueOf(position));
                            } else {
                                selectedPositions.put(Integer.valueOf(position), Integer.valueOf(playItem.getCount()));
                            }
                            itemAdapter.notifyDataSetChanged();
                            updateSelectAllState();
                        } else {
                            openItem(position);
                        }
                    });
                    // Outside select mode, a long press enters select mode (which clears the
                    // selection) and then selects this row, starting a fresh one-row selection.
                    // Inside select mode it only adds the row. Returning true consumes the press
                    // so no click follows.
                    hrefLayout.setOnLongClickListener(view -> {
                        if (!selectMode) {
                            enterSelectMode();
                        }
                        selectedPositions.put(Integer.valueOf(position), Integer.valueOf(playItem.getCount()));
                        itemAdapter.notifyDataSetChanged();
                        updateSelectAllState();
                        return true;
                    });
                    // The poster is a separate tap target that plays the item instead of opening
                    // its details.
                    infoImageView.setOnClickListener(view -> playItem(position));
                    return convertView;
                }
            };
            listView.setAdapter(itemAdapter);
        } else {
            itemAdapter.notifyDataSetChanged();
        }
    }

    /**
     * With no getContent link there is no page to show, so it searches by name with
     * firstSearchSource set. Otherwise it opens the detail page with the link, name, poster and
     * getAlias as "year".
     */
    private void openItem(int position) {
        FolderInfo playItem = (FolderInfo) items.get(position);
        String href = playItem.getContent();
        Intent intent;
        if (TextUtils.isEmpty(href)) {
            intent = new Intent(this, AppSearchActivity.class);
            intent.putExtra("searchName", playItem.getName());
            intent.putExtra("firstSearchSource", true);
        } else {
            intent = new Intent(this, AppPresentationActivity.class);
            intent.putExtra("url", href);
            intent.putExtra("title", playItem.getName());
            intent.putExtra("src", playItem.getInfo());
            intent.putExtra("year", playItem.getAlias());
        }
        startActivity(intent);
    }

    /**
     * getSummary holds the saved play URL; when it is empty only a toast appears. The player gets
     * the URL, title, subtitle and label, with the next button and item menu turned off.
     */
    private void playItem(int position) {
        FolderInfo playItem = (FolderInfo) items.get(position);
        String playHref = playItem.getSummary();
        if (TextUtils.isEmpty(playHref)) {
            Toast.makeText(this, "暂无快速回看记录！", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(this, AppPlayerActivity.class);
        intent.putExtra("closeNextButton", true);
        String playType = "mp4";
        // Only the all-lower and all-upper ".m3u8" spellings match; any other URL, for example one
        // ending ".M3u8", is sent as mp4.
        if (playHref.contains(".m3u8") || playHref.contains(".M3U8")) {
            playType = "m3u8";
        }
        intent.putExtra("playType", playType);
        intent.putExtra("name", playItem.getName());
        intent.putExtra("url", playHref);
        intent.putExtra("source", playItem.getTitle());
        intent.putExtra("item", playItem.getSubtitle());
        intent.putExtra("header", playItem.getLabel());
        intent.putExtra("closeNextButtonAndItemMenu", true);
        startActivity(intent);
    }

    /**
     * Starts from an empty selection, shows the bottom bar with a fade-in and redraws rows so
     * their checkboxes appear.
     */
    public final void enterSelectMode() {
        selectMode = true;
        selectedPositions.clear();
        manageBottomBar.setVisibility(View.VISIBLE);
        manageBottomBar.setAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
        if (itemAdapter != null) {
            itemAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns to normal mode and resets the select-all label and flag; callers that rebuild items
     * call this first so position keys do not outlive the list.
     */
    private void clearSelection() {
        selectMode = false;
        selectedPositions.clear();
        allSelected = false;
        allCheckButton.setText("全选");
        manageBottomBar.setVisibility(View.GONE);
        if (itemAdapter != null) {
            itemAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The label and flag flip only when every row is selected and there is at least one row.
     * Example: 3 items with 3 keys gives "全不选", while 0 items with 0 keys stays "全选".
     */
    public final void updateSelectAllState() {
        if (selectedPositions.size() == items.size() && items.size() > 0) {
            allCheckButton.setText("全不选");
            allSelected = true;
        } else {
            allCheckButton.setText("全选");
            allSelected = false;
        }
    }

    /**
     * Clears first, then, depending on allSelected, either selects every position with its
     * getCount id or leaves the map empty, and redraws the rows.
     */
    public final void toggleSelectAll() {
        selectedPositions.clear();
        if (!allSelected) {
            for (int i = 0; i < items.size(); i++) {
                FolderInfo playItem = (FolderInfo) items.get(i);
                selectedPositions.put(Integer.valueOf(i), Integer.valueOf(playItem.getCount()));
            }
            allCheckButton.setText("全不选");
            allSelected = true;
        } else {
            allCheckButton.setText("全选");
            allSelected = false;
        }
        itemAdapter.notifyDataSetChanged();
    }

    /**
     * Removes only this folder's links for the selected ids, not the favourites; clearSelection
     * runs before loadItems so stale position keys are gone before the list changes.
     */
    public final void deleteSelectedItems() {
        if (selectedPositions.isEmpty()) {
            Toast.makeText(this, "请先选择视频", Toast.LENGTH_SHORT).show();
            return;
        }
        for (Integer favoriteId : (Collection<Integer>) selectedPositions.values()) {
            folderMembership.deleteRelation(favoriteId.intValue(), folderId);
        }
        clearSelection();
        loadItems();
        Toast.makeText(this, "已从文件夹移除", Toast.LENGTH_SHORT).show();
    }

    /**
     * A non-empty selection is required because confirmMove moves exactly the map's values.
     */
    public final void moveSelectedItems() {
        if (selectedPositions.isEmpty()) {
            Toast.makeText(this, "请先选择视频", Toast.LENGTH_SHORT).show();
            return;
        }
        showMoveDialog();
    }

    /**
     * Lists every other folder with its item count as a single-choice list in a bottom sheet. A
     * tap hides the previous row's check and records the tapped folder's id in a one-element
     * array, which confirmMove reads.
     */
    public final void showMoveDialog() {
        ArrayList folderList = folderRepository.listFolders();
        // 移除当前文件夹
        for (int i = folderList.size() - 1; i >= 0; i--) {
            // Walking backwards keeps the indexes valid across remove; the loop stops at the first
            // match.
            if (((PageResult) folderList.get(i)).getId() == folderId) {
                folderList.remove(i);
                break;
            }
        }

        BottomSheetDialog dialog = new BottomSheetDialog(this);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_move_to_folder, (ViewGroup) null);
        dialog.setContentView(dialogView);

        ViewGroup folderListContainer = dialogView.findViewById(R.id.folder_list_container);
        View folderScrollView = dialogView.findViewById(R.id.folder_scroll_view);
        View createNewFolderButton = dialogView.findViewById(R.id.btn_create_new_folder);
        View confirmButton = dialogView.findViewById(R.id.btn_confirm);
        View cancelButton = dialogView.findViewById(R.id.btn_cancel);

        Drawable confirmDrawable = getResources().getDrawable(R.drawable.bg_button_confirm_round).mutate();
        confirmDrawable.setTintList(ColorStateList.valueOf((Integer) ThemeColors.getTheme(themeIndex)[1]));
        confirmButton.setBackground(confirmDrawable);

        cancelButton.setOnClickListener(v -> dismissMoveDialog(dialog, v));
        createNewFolderButton.setOnClickListener(v -> openCreateFolderFromMove(dialog, v));

        // 选中的目标文件夹 id（-1 表示未选）及其条目视图
        final int[] selectedIndex = {-1};
        final View[] selectedView = {null};

        for (PageResult folder : (ArrayList<PageResult>) folderList) {
            View itemView = this.getLayoutInflater().inflate(R.layout.item_folder_select, (ViewGroup) null);
            TextView nameText = itemView.findViewById(R.id.folder_item_name);
            TextView countText = itemView.findViewById(R.id.folder_item_count);
            ImageView checkIcon = itemView.findViewById(R.id.folder_item_check);

            // One count query per folder, run while the sheet is built.
            int videoCount = folderMembership.countByFolder(folder.getId());

            // getUrl holds the folder name, since createFolder stores the name with setUrl.
            nameText.setText(folder.getUrl());
            countText.setText(videoCount + "部视频");
            checkIcon.setColorFilter((Integer) ThemeColors.getTheme(themeIndex)[1]);

            // The value recorded on tap is the folder's id.
            int folderIndex = folder.getId();
            itemView.setOnClickListener(v -> {
                if (selectedView[0] != null) {
                    selectedView[0].findViewById(R.id.folder_item_check).setVisibility(View.GONE);
                }
                selectedIndex[0] = folderIndex;
                selectedView[0] = v;
                checkIcon.setVisibility(View.VISIBLE);
            });

            folderListContainer.addView(itemView);
        }

        // More than three folders cap the scroll area at 220 dp; at density 2.0 that is 440 px.
        if (folderList.size() > 3) {
            ViewGroup.LayoutParams scrollLayoutParams = folderScrollView.getLayoutParams();
            scrollLayoutParams.height = (int) (220 * getResources().getDisplayMetrics().density);
            folderScrollView.setLayoutParams(scrollLayoutParams);
        }

        // With no other folder the confirm button is hidden, leaving only creating a new folder or
        // cancelling.
        if (folderList.isEmpty()) {
            confirmButton.setVisibility(View.GONE);
        }

        confirmButton.setOnClickListener(v -> confirmMove(selectedIndex, dialog, v));

        // The sheet container is made transparent so the dialog layout's own background shows; if
        // the view is not found, the default stays.
        View bottomSheet = dialog.findViewById(com.meishu.sdk.R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            bottomSheet.setBackgroundResource(android.R.color.transparent);
        }
        dialog.show();
    }

    /**
     * -1 means no row was tapped. Each selected id goes to replaceFolders with the target id, and
     * the selection is cleared before reloading because moved items leave this folder's list. The
     * toast looks the target up again and shows an empty name if it is not found.
     */
    public final void confirmMove(int[] selectedFolderIndex, BottomSheetDialog dialog, View confirmButton) {
        if (selectedFolderIndex[0] == -1) {
            Toast.makeText(this, "请选择目标文件夹", Toast.LENGTH_SHORT).show();
            return;
        }
        for (Integer favoriteId : (Collection<Integer>) selectedPositions.values()) {
            folderMembership.replaceFolders(favoriteId.intValue(), selectedFolderIndex[0]);
        }
        dialog.dismiss();
        clearSelection();
        loadItems();
        PageResult targetFolder = folderRepository.getFolder(selectedFolderIndex[0]);
        Toast.makeText(this, "已移动到 " + (targetFolder != null ? targetFolder.getUrl() : ""), Toast.LENGTH_SHORT).show();
    }

    public static void dismissMoveDialog(BottomSheetDialog dialog, View cancelButton) {
        dialog.dismiss();
    }

    /**
     * The selection is kept here so createFolder can reopen the move dialog with the new folder
     * listed.
     */
    public final void openCreateFolderFromMove(BottomSheetDialog dialog, View createNewFolderButton) {
        dialog.dismiss();
        showCreateFolderDialog();
    }

    /**
     * Bottom sheet with name and description fields; confirm goes to createFolder, which leaves
     * the sheet open on invalid input.
     */
    private void showCreateFolderDialog() {
        BottomSheetDialog dialog = new BottomSheetDialog(this);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_create_folder, null);
        dialog.setContentView(dialogView);

        EditText folderNameEdit = dialogView.findViewById(R.id.dialog_folder_name);
        EditText folderDescEdit = dialogView.findViewById(R.id.dialog_folder_description);
        View cancelButton = dialogView.findViewById(R.id.dialog_folder_cancel);
        View confirmButton = dialogView.findViewById(R.id.dialog_folder_confirm);

        Drawable confirmDrawable = getResources().getDrawable(R.drawable.bg_button_confirm_round).mutate();
        confirmDrawable.setTintList(ColorStateList.valueOf((Integer) ThemeColors.getTheme(themeIndex)[1]));
        confirmButton.setBackground(confirmDrawable);

        cancelButton.setOnClickListener(v -> dismissCreateDialog(dialog, v));
        confirmButton.setOnClickListener(v -> createFolder(folderNameEdit, folderDescEdit, dialog, v));

        View bottomSheet = dialog.findViewById(com.meishu.sdk.R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            bottomSheet.setBackgroundResource(android.R.color.transparent);
        }
        dialog.show();
    }

    /**
     * The trimmed name must be non-empty, and the name plus description pair must not already
     * exist; on rejection a toast shows and the dialog stays open. The new row stores the name via
     * setUrl, the description via setTitle and the creation time in milliseconds.
     */
    public final void createFolder(EditText nameEdit, EditText descEdit, BottomSheetDialog dialog, View confirmButton) {
        String name = nameEdit.getText().toString().trim();
        String desc = descEdit.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            Toast.makeText(this, "名称不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        if (folderRepository.existsFolder(name, desc)) {
            Toast.makeText(this, "已存在相同名称和描述的文件夹", Toast.LENGTH_SHORT).show();
            return;
        }

        PageResult newFolderResult = new PageResult();
        newFolderResult.setUrl(name);
        newFolderResult.setTitle(desc);
        newFolderResult.setTime(System.currentTimeMillis());
        folderRepository.insertFolder(newFolderResult);

        dialog.dismiss();
        Toast.makeText(this, "创建成功", Toast.LENGTH_SHORT).show();

        // When a selection is waiting, this returns to the move dialog, which rebuilds the folder
        // list and now includes the new folder.
        if (!selectedPositions.isEmpty()) {
            showMoveDialog();
        }
    }

    public static void dismissCreateDialog(BottomSheetDialog dialog, View cancelButton) {
        dialog.dismiss();
    }

    /**
     * Menu item ids 1 to 4 must match the cases in onMenuItemSelected.
     */
    private void showMoreMenu(View anchorView) {
        PopupMenu popupMenu = new PopupMenu(this, anchorView);
        popupMenu.getMenu().add(0, 1, 0, "管理视频");
        popupMenu.getMenu().add(0, 2, 0, "编辑");
        popupMenu.getMenu().add(0, 3, 0, "导出文件夹");
        popupMenu.getMenu().add(0, 4, 0, "删除文件夹");
        popupMenu.setOnMenuItemClickListener(item -> onMenuItemSelected(item));
        popupMenu.show();
    }

    /**
     * Always returns true, so the click counts as handled, unknown ids included.
     */
    public final boolean onMenuItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case 1:
                enterSelectMode();
                break;
            case 2:
                showEditDialog();
                break;
            case 3:
                exportFolder();
                break;
            case 4:
                showDeleteConfirmDialog();
                break;
        }
        return true;
    }

    /**
     * Prefills the current name with the cursor at its end, and fills the description only when it
     * has text.
     */
    public final void showEditDialog() {
        BottomSheetDialog dialog = new BottomSheetDialog(this);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_edit_folder, (ViewGroup) null);
        dialog.setContentView(dialogView);

        EditText nameEdit = dialogView.findViewById(R.id.dialog_edit_name);
        EditText descEdit = dialogView.findViewById(R.id.dialog_edit_description);
        View cancelButton = dialogView.findViewById(R.id.dialog_edit_cancel);
        View confirmButton = dialogView.findViewById(R.id.dialog_edit_confirm);

        nameEdit.setText(folderName);
        nameEdit.setSelection(nameEdit.getText().length());
        if (!TextUtils.isEmpty(folderDescription)) {
            descEdit.setText(folderDescription);
        }

        Drawable confirmDrawable = getResources().getDrawable(R.drawable.bg_button_confirm_round).mutate();
        confirmDrawable.setTintList(ColorStateList.valueOf((Integer) ThemeColors.getTheme(themeIndex)[1]));
        confirmButton.setBackground(confirmDrawable);

        cancelButton.setOnClickListener(v -> dismissEditDialog(dialog, v));
        confirmButton.setOnClickListener(v -> saveFolderEdit(nameEdit, descEdit, dialog, v));

        View bottomSheet = dialog.findViewById(com.meishu.sdk.R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            bottomSheet.setBackgroundResource(android.R.color.transparent);
        }
        dialog.show();
    }

    public static void dismissEditDialog(BottomSheetDialog dialog, View cancelButton) {
        dialog.dismiss();
    }

    /**
     * Same validation as createFolder, but the duplicate check excludes this folder's own row, so
     * saving unchanged values passes. The header is updated directly instead of through loadItems,
     * because the items and covers do not change.
     */
    public final void saveFolderEdit(EditText nameEdit, EditText descEdit, BottomSheetDialog dialog, View confirmButton) {
        String name = nameEdit.getText().toString().trim();
        String desc = descEdit.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            Toast.makeText(this, "名称不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        if (folderRepository.existsFolderExcludingId(name, desc, folderId)) {
            Toast.makeText(this, "已存在相同名称和描述的文件夹", Toast.LENGTH_SHORT).show();
            return;
        }

        folderRepository.updateFolder(folderId, name, desc);
        folderName = name;
        folderDescription = desc;
        headerName.setText(folderName);
        headerPlaceholderName.setText(folderName);
        if (!TextUtils.isEmpty(folderDescription)) {
            headerDescription.setText(folderDescription);
            headerDescription.setVisibility(View.VISIBLE);
        } else {
            headerDescription.setVisibility(View.GONE);
        }

        dialog.dismiss();
        Toast.makeText(this, "保存成功", Toast.LENGTH_SHORT).show();
    }

    /**
     * Reuses a generic confirm layout, setting its message and button label here.
     */
    public final void showDeleteConfirmDialog() {
        BottomSheetDialog dialog = new BottomSheetDialog(this);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_confirm_delete, (ViewGroup) null);
        dialog.setContentView(dialogView);

        TextView messageText = dialogView.findViewById(R.id.dialog_confirm_message);
        View cancelButton = dialogView.findViewById(R.id.dialog_confirm_cancel);
        TextView confirmButton = dialogView.findViewById(R.id.dialog_confirm_confirm);

        messageText.setText("删除文件夹后，里面的收藏会移回未归类。确定删除？");
        confirmButton.setText("删除");

        cancelButton.setOnClickListener(v -> dismissConfirmDialog(dialog, v));
        confirmButton.setOnClickListener(v -> confirmDeleteFolder(dialog, v));

        View bottomSheet = dialog.findViewById(com.meishu.sdk.R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            bottomSheet.setBackgroundResource(android.R.color.transparent);
        }
        dialog.show();
    }

    public static void dismissConfirmDialog(BottomSheetDialog dialog, View cancelButton) {
        dialog.dismiss();
    }

    /**
     * Links are deleted before the folder row, leaving the favourites themselves in place with no
     * folder; the activity then closes because its folder is gone.
     */
    public final void confirmDeleteFolder(BottomSheetDialog dialog, View confirmButton) {
        folderMembership.deleteByFolder(folderId);
        folderRepository.deleteFolder(folderId);
        dialog.dismiss();
        Toast.makeText(this, "文件夹已删除", Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * Builds one JSON object holding the type, version, folder fields and an items array with each
     * favourite's stored fields. It writes that object indented to a file and copies a compact
     * Base64 form, inside a share link, to the clipboard. Any exception, from JSON building or
     * file writing, ends in a failure toast with its message.
     */
    public final void exportFolder() {
        try {
            if (items.isEmpty()) {
                Toast.makeText(this, "文件夹为空，无法导出", Toast.LENGTH_SHORT).show();
                return;
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", "folder_backup");
            jsonObject.put("version", 1);
            jsonObject.put("folderName", folderName);
            jsonObject.put("folderDescription", folderDescription != null ? folderDescription : "");
            jsonObject.put("count", items.size());

            JSONArray jsonArray = new JSONArray();
            for (FolderInfo item : (ArrayList<FolderInfo>) items) {
                JSONObject itemObject = new JSONObject();
                itemObject.put("name", item.getName());
                itemObject.put("href", item.getContent());
                itemObject.put("src", item.getInfo());
                itemObject.put("year", item.getAlias());
                itemObject.put("source", item.getTitle());
                itemObject.put("item", item.getSubtitle());
                itemObject.put("playUrl", item.getSummary());
                itemObject.put("header", item.getLabel());
                jsonArray.put(itemObject);
            }
            jsonObject.put("items", jsonArray);

            // Two-space indentation is for the file; the share link uses the compact toString
            // further down.
            String jsonString = jsonObject.toString(2);
            // Characters not allowed in file names become underscores; example: name "A/B:C" gives
            // "A_B_C.json". FileOutputStream replaces an existing file of the same name.
            String fileName = folderName.replaceAll("[\\\\/:*?\"<>|]", "_") + ".json";

            File file;
            String savePath;
            // Public Downloads is used on API 29 and later, or when write permission is granted.
            // Otherwise the app-specific external "Export" folder is used, and the toast shows its
            // absolute path.
            if (Build.VERSION.SDK_INT >= 29
                || ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                if (!downloadDir.exists()) {
                    downloadDir.mkdirs();
                }
                file = new File(downloadDir, fileName);
                savePath = "Downloads/" + fileName;
            } else {
                File externalDir = new File(getExternalFilesDir(null), "Export");
                if (!externalDir.exists()) {
                    externalDir.mkdirs();
                }
                file = new File(externalDir, fileName);
                savePath = file.getAbsolutePath();
            }

            FileOutputStream fos = new FileOutputStream(file);
            OutputStreamWriter writer = new OutputStreamWriter(fos, "UTF-8");
            // Closing the writer flushes its buffered UTF-8 text into the file.
            writer.write(jsonString);
            writer.close();
            fos.close();

            // The compact JSON is encoded as UTF-8 bytes before Base64, so non-ASCII names
            // survive.
            String backupData = jsonObject.toString();
            String encodedData = Base64.encodeToString(backupData.getBytes("UTF-8"), 2);
            String shareLink = "https://collections.example/collection.html?eksc://" + encodedData;

            ClipboardManager clipboardManager = (ClipboardManager) this.getSystemService("clipboard");
            ClipData clip = ClipData.newPlainText("文件夹链接", shareLink);
            clipboardManager.setPrimaryClip(clip);

            Toast.makeText(this, "导出成功！共 " + items.size() + " 条收藏\n分享链接已复制到剪贴板\n文件保存至: " + savePath, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "导出失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Offers the favourites for which folderMembership.isEnshrined returns false as a multi-select
     * list. Picked ids accumulate in selectedFavoriteIds, and addFavoritesToFolder links them to
     * this folder.
     */
    public final void showAddFromFavoritesDialog() {
        favoriteRepository.getMaxId();
        ArrayList allFavorites = favoriteRepository.listByType("全部");
        // Reversing shows the list in the opposite of the DAO's order.
        Collections.reverse(allFavorites);

        ArrayList uncategorizedFavorites = new ArrayList();
        for (FolderInfo item : (ArrayList<FolderInfo>) allFavorites) {
            if (!folderMembership.isEnshrined(item.getCount())) {
                uncategorizedFavorites.add(item);
            }
        }

        // With nothing to offer, a toast replaces the dialog.
        if (uncategorizedFavorites.isEmpty()) {
            Toast.makeText(this, "没有未归类的收藏", Toast.LENGTH_SHORT).show();
            return;
        }

        BottomSheetDialog dialog = new BottomSheetDialog(this);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_add_from_favorites, (ViewGroup) null);
        dialog.setContentView(dialogView);

        ViewGroup listContainer = dialogView.findViewById(R.id.favorites_list_container);
        View scrollView = dialogView.findViewById(R.id.favorites_scroll_view);
        View confirmButton = dialogView.findViewById(R.id.btn_confirm);
        View cancelButton = dialogView.findViewById(R.id.btn_cancel);

        Drawable confirmDrawable = getResources().getDrawable(R.drawable.bg_button_confirm_round).mutate();
        confirmDrawable.setTintList(ColorStateList.valueOf((Integer) ThemeColors.getTheme(themeIndex)[1]));
        confirmButton.setBackground(confirmDrawable);

        cancelButton.setOnClickListener(v -> dismissAddDialog(dialog, v));

        final ArrayList selectedFavoriteIds = new ArrayList();
        for (FolderInfo favoriteItem : (ArrayList<FolderInfo>) uncategorizedFavorites) {
            View itemView = getLayoutInflater().inflate(R.layout.item_folder_select, (ViewGroup) null);
            TextView nameText = itemView.findViewById(R.id.folder_item_name);
            TextView sourceText = itemView.findViewById(R.id.folder_item_count);
            ImageView checkIcon = itemView.findViewById(R.id.folder_item_check);

            nameText.setText(favoriteItem.getName());

            String subtitle = favoriteItem.getTitle();
            sourceText.setText(TextUtils.isEmpty(subtitle) ? "暂无来源" : subtitle);

            checkIcon.setColorFilter((Integer) ThemeColors.getTheme(themeIndex)[1]);

            // getCount is the id used for membership links, matching the values kept in
            // selectedPositions.
            int favoriteId = favoriteItem.getCount();
            itemView.setOnClickListener(v -> toggleSelection(selectedFavoriteIds, favoriteId, checkIcon, v));

            listContainer.addView(itemView);
        }

        // More than five entries cap the scroll area at 300 dp.
        if (uncategorizedFavorites.size() > 5) {
            ViewGroup.LayoutParams scrollLayoutParams = scrollView.getLayoutParams();
            scrollLayoutParams.height = (int) (300 * getResources().getDisplayMetrics().density);
            scrollView.setLayoutParams(scrollLayoutParams);
        }

        confirmButton.setOnClickListener(v -> addFavoritesToFolder(selectedFavoriteIds, dialog, v));

        View bottomSheet = dialog.findViewById(com.meishu.sdk.R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            bottomSheet.setBackgroundResource(android.R.color.transparent);
        }
        dialog.show();
    }

    public static void dismissAddDialog(BottomSheetDialog dialog, View cancelButton) {
        dialog.dismiss();
    }

    /**
     * Each tap flips the id's presence in the list and the check icon together. Integer.valueOf
     * makes remove resolve to remove(Object); passing the bare int would call remove(int) and
     * delete by index.
     */
    public static void toggleSelection(ArrayList selectedIds, int favoriteId, ImageView checkIcon, View itemView) {
        if (selectedIds.contains(Integer.valueOf(favoriteId))) {
            selectedIds.remove(Integer.valueOf(favoriteId));
            checkIcon.setVisibility(View.GONE);
        } else {
            selectedIds.add(Integer.valueOf(favoriteId));
            checkIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Links each id with addIfAbsent; the toast counts all selected ids, including any that were
     * already linked.
     */
    public final void addFavoritesToFolder(ArrayList selectedIds, BottomSheetDialog dialog, View confirmButton) {
        if (selectedIds.isEmpty()) {
            Toast.makeText(this, "请选择要添加的收藏", Toast.LENGTH_SHORT).show();
            return;
        }
        for (Integer favoriteId : (ArrayList<Integer>) selectedIds) {
            folderMembership.addIfAbsent(favoriteId.intValue(), folderId);
        }
        dialog.dismiss();
        loadItems();
        Toast.makeText(this, "已添加 " + selectedIds.size() + " 部到文件夹", Toast.LENGTH_SHORT).show();
    }

    /**
     * Back leaves select mode first; only a second press leaves the activity.
     */
    @Override
    public void onBackPressed() {
        if (selectMode) {
            clearSelection();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The empty-state search button opens search with no extras, unlike openItem, which passes a
     * name.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.folder_back:
                finish();
                break;
            case R.id.folder_more:
                showMoreMenu(view);
                break;
            case R.id.folder_all_check:
                toggleSelectAll();
                break;
            case R.id.folder_btn_delete:
                deleteSelectedItems();
                break;
            case R.id.folder_btn_move:
                moveSelectedItems();
                break;
            case R.id.folder_btn_cancel:
                clearSelection();
                break;
            case R.id.btn_empty_search:
                startActivity(new Intent(this, AppSearchActivity.class));
                break;
            case R.id.btn_empty_add:
                showAddFromFavoritesDialog();
                break;
        }
    }
}
