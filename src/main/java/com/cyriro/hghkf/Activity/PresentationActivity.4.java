package com.cyriro.hghkf.Activity;
import event.ItemMenuEvent;
import app.player.model.PlayerContext;

import app.ads.DensityUtil;
import app.ads.ScreenUtils;

import search.LoadResult;
import search.LoadListener;
import search.SearchListener;
import ZalteVik.SearchManager;

import app.activity.dialog.AlertDialogWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyriro.hghkf.APPApplication;
import com.cyriro.hghkf.Widget.SwipeView.SwipeRefreshLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.wbtrans.usapp.omni.R;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import bus.Subscribe;
import DorveLix.ThemeColors;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/* 详情页面 */
public class PresentationActivity extends BaseActivity implements SearchListener, View.OnClickListener, View.OnLongClickListener, LoadListener {
  public static volatile LinkedHashMap sharedCache;
  public boolean useSniffer = false;
  public JSONObject episodeJson;
  public String sourceName;
  public Intent launchIntent;
  public LoadResult headerSource;
  public View headerView;
  /**
   * Millisecond timestamp that identifies this screen. The event handlers below ignore events
   * whose name or tab name differs, so events meant for another instance of this screen are
   * dropped.
   */
  public String currentTag = String.valueOf(System.currentTimeMillis());
  public com.nostra13.universalimageloader.core.oOOoou15foOOooucb5u15f imageLoader;
  public SwipeRefreshLayout refreshLayout;
  public View selectedView;
  public boolean loading, busy, isChecked, fromLocal, cacheEnabled;
  public ItemMenuEvent detailInfo;
  public SearchManager searchManager;
  public LinearLayout episodeLayout;
  public int themeIndex;
  public Boolean hasSearchConfig = null;
  public Boolean analysisApiLoaded = null;
  public SharedPreferences prefs2;
  public TextView titleText, bracketView;
  public ImageView expandView, coverView;
  public LinearLayout sourceContainer;
  public LinearLayout adContainer;
  public GridLayout episodeGrid, recommendGrid;
  public BottomSheetDialog bottomSheet;
  public Runnable pendingTabSelect;
  public final List itemList = new ArrayList<>();

  /* 弹出嗅探跳转输入框 */
  public void openUrl(final String str) {
    final EditText editText = new EditText(this);
    editText.setLines(1);
    editText.setBackgroundResource(R.drawable.bg_ellipse);
    editText.setInputType(InputType.TYPE_CLASS_TEXT);
    editText.setTextSize(14.0f);
    editText.setHint("请输入跳转链接！");
    AlertDialogWrapper.AlertDialogBuilderWrapper builder = new AlertDialogWrapper.AlertDialogBuilderWrapper(this);
    builder.setBuilderTitle("嗅探跳转：");
    builder.setBuilderView(editText);
    builder.setPositiveButton("确定", (dialogInterface, i) -> onJumpConfirm(editText, str, dialogInterface, i));
    AlertDialogWrapper dialog = builder.create();
    dialog.show();
    // The positive button is coloured only after show(), once the dialog has created its buttons.
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(((Integer) ThemeColors.getTheme(this.themeIndex)[1]).intValue());
    // -1 means MATCH_PARENT in both directions. The 25dp margin insets the field on every side.
    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(-1, -1);
    int dip2px = DensityUtil.dpToPx(this, 25.0f);
    layoutParams.setMargins(dip2px, dip2px, dip2px, dip2px);
    editText.setLayoutParams(layoutParams);
    int dip2px2 = DensityUtil.dpToPx(this, 10.0f);
    editText.setPadding(dip2px2, dip2px2, dip2px2, dip2px2);
  }

  public void loadContent() {
    // The pending tab selection is flushed before the refresh state is set and the search starts.
    flushPendingTab();
    this.useSniffer = true;  
    this.loading = true;
    this.refreshLayout.setRefreshing(true);
    this.searchManager.loadSearch();
    // Without episode JSON, the search has already been started, but nothing below runs.
    if (this.episodeJson == null) {
      return;
    }
    try {
      // analysisApiLoaded and hasSearchConfig are Boolean objects that are unboxed in this block,
      // so both must be assigned before this method runs.
      if (this.cacheEnabled && !this.analysisApiLoaded) {
        this.adContainer.setVisibility(View.GONE);
        this.expandView.setVisibility(View.GONE);
        this.coverView.setVisibility(View.GONE);
        
        if (this.recommendGrid.getVisibility() == View.GONE) {
          this.bracketView.setVisibility(View.GONE);
          this.titleText.setMaxHeight(Integer.MAX_VALUE);
          this.refreshCommentViews();
          this.isChecked = true;
        } else {
          this.bracketView.setVisibility(View.VISIBLE);
        }
        if (this.hasSearchConfig) {
          this.onConfigurationChanged(getResources().getConfiguration());
        }
      } else {
        renderEpisodes(this.episodeJson);
      }
      // The tip is shown only while the addConfigTips preference is on and quietMode is off. The
      // text depends on hasSearchConfig.
      if (this.prefs2.getBoolean("addConfigTips", true) && !this.analysisApiLoaded) {
        String str = this.hasSearchConfig ? "请添加 解析接口 或 订阅！" : "请添加 自定义 或 订阅！";
        if (!APPApplication.quietMode)
          Toast.makeText(this, str, Toast.LENGTH_LONG).show();
      }
    } catch (JSONException e) {
      // A JSON error changes the screen only when no source row has been added yet. The useSniffer
      // preference then chooses between the empty tip and the sniff search.
      if (this.episodeLayout.getChildCount() == 0) {
        if (!this.prefs2.getBoolean("useSniffer", false)) {
          showEmptyTip();
          return;
        }
        Toast.makeText(this, "切换为搜索匹配模式", Toast.LENGTH_SHORT).show();
        this.fallbackToSniff();
      }
    }
    this.refreshLayout.setRefreshing(false);
    this.loading = false;
  }

  public void fallbackToSniff() {
    flushPendingTab();
    // This sets useSniffer the opposite way from loadContent and starts sniffSearch instead of
    // loadSearch.
    this.useSniffer = false;
    this.loading = true;
    this.refreshLayout.setRefreshing(true);
    this.searchManager.sniffSearch();
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void OnPlayNextVideo(PlayerContext playerContext) {
    if (playerContext.getName().equals(this.currentTag)) {
      // busy rejects a second next-episode request while one is being handled. Every exit path
      // below sets it back to false.
      if (this.busy) {
        Toast.makeText(this, "任务未完成，请稍后重试！", Toast.LENGTH_SHORT).show();
        return;
      }
      this.busy = true;
      int childCount = this.episodeGrid.getChildCount();
      int selectedIndex = -1;
      View current = null;
      // This first pass resets every label to the unselected look and remembers the label whose
      // tag equals the playing key.
      for (int i = 0; i < childCount; i++) {
        View childAt = this.episodeGrid.getChildAt(i);
        if (childAt != null) {
          TextView textView = (TextView) childAt.findViewById(R.id.item_label);
          if (textView != null) {
            textView.setTextColor(getResources().getColor(R.color.textShallowColor));
            textView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            textView.setSelected(false);
            Object tag = textView.getTag();
            if (tag != null && tag.equals(playerContext.getValue())) {
              current = childAt;
              selectedIndex = i;
            }
          }
        }
      }
      // If the playing key is not in the grid, nothing stays highlighted, because every label was
      // just reset.
      if (current == null) {
        this.busy = false;
        return;
      }
      // Only the immediate neighbours are compared. At the first or last position the missing side
      // is skipped.
      int i2 = selectedIndex - 1;
      View prev = i2 >= 0 ? this.episodeGrid.getChildAt(i2) : null;
      int i3 = selectedIndex + 1;
      
      View next = i3 < childCount ? this.episodeGrid.getChildAt(i3) : null;
      if (prev != null) {
        current = pickSmallerLabel(prev, current);
      }
      if (next != null) {
        current = pickSmallerLabel(next, current);
      }
      
      TextView textView2 = (TextView) current.findViewById(R.id.item_label);
      if (textView2 == null) {
        this.busy = false;
        return;
      }
      textView2.setTextColor(((Integer) ThemeColors.getTheme(this.themeIndex)[1]).intValue());
      textView2.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
      textView2.setSelected(true);
      selectedView = textView2;
      Object tag2 = textView2.getTag();
      // If the chosen label is still the playing one, there is no neighbour to move to.
      if (tag2 == null || !tag2.equals(playerContext.getValue())) {
        if (this.headerSource == null || this.headerSource.getSources() == null) {
          Toast.makeText(this, "选集数据异常，请返回重试", Toast.LENGTH_SHORT).show();
          this.busy = false;
          return;
        } else {
          // The tag holds the raw source key set in OnSetItemMenu, and that key looks up the
          // address.
          String str = (String) textView2.getTag();
          String str2 = (String) this.headerSource.getSources().get(str);
          if (str2 == null) {
            Toast.makeText(this, "选集地址为空", Toast.LENGTH_SHORT).show();
            this.busy = false;
            return;
          } else {
            openSource(str, str2, playerContext.getActivity());
          }
        }
      } else {
        Toast.makeText(this, "没有下一集了！", Toast.LENGTH_SHORT).show();
      }
      this.busy = false;
    }
  }
  /*显示选集*/
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void OnSetItemMenu(ItemMenuEvent detailInfo) {
    if (detailInfo.getTabName().equals(this.currentTag)) {
      this.detailInfo = detailInfo;
      GridLayout grid = detailInfo.getGridLayout();
      grid.removeAllViews();
      headerView = null;
      if (this.headerSource != null && this.headerSource.getSources() != null) {
        int cols = grid.getColumnCount();
        int grWidth = grid.getWidth();
        // Width per cell: for example, 1080px over 4 columns gives 270px. Before the grid is
        // measured the value is -1, and labels keep their inflated width.
        int cellWidthPx = (cols > 0 && grWidth > 0) ? (grWidth / cols) : -1;
        // ====== 收集所有来源的分组前缀 ======
        java.util.LinkedHashMap<String, Integer> prefixCount = new java.util.LinkedHashMap<>();
        // Counts the keys under each group prefix. Keys with no group are not counted.
        for (Map.Entry e : (Set<Map.Entry>) headerSource.getSources().entrySet()) {
          String p = getSourceGroup((String) e.getKey());
          if (p != null) {
            Integer c = prefixCount.get(p);
            prefixCount.put(p, c == null ? 1 : c + 1);
          }
        }
        // Group headers and gaps appear only when there are at least two distinct groups.
        boolean needGroup = prefixCount.size() > 1;
        // ============================================
        String curGroup = "";
        String prevGroup = "";
        for (Map.Entry entry2 : (Set<Map.Entry>) headerSource.getSources().entrySet()) {
          String name = (String) entry2.getKey();
          String grp = getSourceGroup(name);
          // A key with no group inherits the previous key's group, so it is listed under that
          // group's header.
          if (grp != null) curGroup = grp;
          
          // ====== 来源组分隔标记 ======
          if (needGroup && !TextUtils.equals(curGroup, prevGroup)) {
            // No gap is added before the first group.
            if (!TextUtils.isEmpty(prevGroup)) {
              // 占一整行横跨全列的空间
              View gap = new View(this);
              GridLayout.LayoutParams p = new GridLayout.LayoutParams();
              p.columnSpec = GridLayout.spec(0, grid.getColumnCount());
              p.height = DensityUtil.dpToPx(this, 12f);
              p.width = GridLayout.LayoutParams.MATCH_PARENT;
              gap.setLayoutParams(p);
              grid.addView(gap);
            }
            if (!TextUtils.isEmpty(curGroup)) {
              String bname = getSourceBracketName(curGroup);
              if (!TextUtils.isEmpty(bname)) {
                // 分组名（来源名）单独一行左对齐: 白色加粗
                int cnt0 = prefixCount.get(curGroup) != null ? prefixCount.get(curGroup) : 0;
                TextView gh = new TextView(this);
                gh.setText(bname + "（" + cnt0 + "）");
                gh.setTextSize(14f);
                gh.setTextColor(Color.WHITE);
                gh.setTypeface(gh.getTypeface(), android.graphics.Typeface.BOLD);
                gh.setPadding(DensityUtil.dpToPx(this, 12f), DensityUtil.dpToPx(this, 10f), 
                  0, DensityUtil.dpToPx(this, 6f));
                GridLayout.LayoutParams gp = new GridLayout.LayoutParams();
                gp.columnSpec = GridLayout.spec(0, grid.getColumnCount());
                gp.width = GridLayout.LayoutParams.MATCH_PARENT;
                gh.setLayoutParams(gp);
                grid.addView(gh);
              }
            }
            // This is updated even when no header text was found, so the header is not attempted
            // again for the same group.
            prevGroup = curGroup;
          }
          // ====== 分隔标记结束 ======

          // 创建集数按钮
          View label = getLayoutInflater().inflate(R.layout.item_menu_label, grid, false);
          if (cellWidthPx > 0) { // 显式宽度：全局统一
            ViewGroup.LayoutParams lp = label.getLayoutParams();
            // Each label is 10dp narrower than its cell. For example, a 270px cell minus 10dp.
            lp.width = cellWidthPx - DensityUtil.dpToPx(this, 10f);
            label.setLayoutParams(lp);
          }
          TextView tvItem = label.findViewById(R.id.item_menu_label);
          tvItem.setText(stripSourcePrefix(name)); // 去掉来源前缀
          tvItem.setTag(name); // 保留原始 key，点击用于加载源
          tvItem.setOnClickListener(this);
          
          // The entry matching sourceName is highlighted and remembered as headerView, which is
          // used for scrolling.
          if (name.equals(this.sourceName)) {
            headerView = label;
            tvItem.setBackgroundTintList(ColorStateList.valueOf((Integer) ThemeColors.getTheme(this.themeIndex)[1]));
            tvItem.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            tvItem.setSelected(true);
          } else {
            tvItem.setBackgroundTintList(ColorStateList.valueOf(Color.GRAY).withAlpha(80));
            tvItem.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            tvItem.setSelected(false);
          }
          grid.addView(label);
        }
        
        if (headerView != null) {
          // 滚动到当前选中项
          grid.setTag(headerView);
          ScrollView sv = (ScrollView) grid.getParent();
          // The scroll is posted so it runs after the new children are laid out. The grid's parent
          // has to be a ScrollView for the cast to succeed.
          sv.post(() -> scrollToSelected(sv));
        }
      }
    }
  }

  /*
   * 构建并显示来源选择 BottomSheetDialog
   */
  public final void showSourceSelectDialog() {
    // No dialog is built for a finishing or destroyed activity.
    if (isFinishing() || isDestroyed()) return;
    // An empty or absent source list shows a toast instead of an empty sheet.
    if (episodeLayout == null || episodeLayout.getChildCount() == 0) {
      Toast.makeText(this, "暂无来源", Toast.LENGTH_SHORT).show();
      return;
    }
    // Prevents stacking a second sheet while one is already showing.
    if (bottomSheet != null && bottomSheet.isShowing()) return;

    bottomSheet = new BottomSheetDialog(this, R.style.BottomSheetDialogTheme);
    View root = getLayoutInflater().inflate(R.layout.dialog_source_select, null);
    final LinearLayout grid = root.findViewById(R.id.dialog_source_grid);
    final TextView countView = root.findViewById(R.id.dialog_source_count);
    final View scroll = root.findViewById(R.id.dialog_source_scroll);

    // 显示来源数。
    countView.setText("共 " + episodeLayout.getChildCount() + " 个来源");

    // 高度为屏幕高度的 60%。
    int maxH = (int) (ScreenUtils.getScreenHeight(this) * 0.60f);
    // For example, a 2000px screen gives maxH of 1200px. The scroll area is fixed at that height.
    android.view.ViewGroup.LayoutParams sl = scroll.getLayoutParams();
    sl.height = maxH;
    scroll.setLayoutParams(sl);

    // 把来源列表写到这个网格
    layoutSourceItems(grid);

    bottomSheet.setContentView(root);
    // 直接展开并跳过折叠状态（skipCollapsed）。
    View bsView = bottomSheet.findViewById(com.meishu.sdk.R.id.design_bottom_sheet);
    // If the sheet view is not found, the sheet opens in its default state.
    if (bsView != null) {
      BottomSheetBehavior<View> beh = BottomSheetBehavior.from(bsView);
      beh.setState(BottomSheetBehavior.STATE_EXPANDED);
      beh.setSkipCollapsed(true);
    }
    bottomSheet.setOnDismissListener(dialog -> onBottomSheetDismiss(dialog));
    bottomSheet.show();
  }
}
