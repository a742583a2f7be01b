package com.cyriro.hghkf.Activity;

import app.history.EnshrineFolderDao;
import app.history.HistoryDao;
import history.CollectionDao;
import history.FolderDao;
import app.history.FolderInfo;

import app.remote.ConfigManager;

import app.ads.DensityUtil;
import app.ads.ScreenUtils;
import ads.UrlParams;
import app.ads.StatusBarHelper;
import ads.AdManager;

import loader.LoadCallback;
import loader.ViewCallback;
import ZalteVik.SearchManager;

import com.cyriro.hghkf.Activity.WebCodeLoader;

import app.prefs.DatabasePathContext;
import app.prefs.XmlPreferences;

import gateway.SourceGateway;
import events.EventCenter;
import imageload.ImageDisplayOptions;
import DorveLix.ThemeColors;
import statusbar.SystemBarUtil;

import android.animation.LayoutTransition;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyriro.hghkf.APPApplication;
import com.cyriro.hghkf.Widget.NormalScrollView;
import com.cyriro.hghkf.Widget.SwipeView.SwipeRefreshLayout;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.wang.avi.AVLoadingIndicatorView;
import com.wbtrans.usapp.omni.R;
import java.util.LinkedHashMap;

public class PresentationActivity extends BaseActivity implements LoadCallback, View.OnClickListener, View.OnLongClickListener, ViewCallback{
    public WebCodeLoader webCodeLoader;
    public AVLoadingIndicatorView avLoadingIndicatorView;
    public NormalScrollView normalScrollView;
    public SwipeRefreshLayout swipeRefreshLayout;
    public GridLayout gridLayoutRecommend;
    public TextView textViewName,textViewTitle,textViewNavigation,textViewStoryLine;
    public LinearLayout linearLayoutActionBar,linearLayoutEpitode;
    public ImageView imageViewAction1,imageViewAction2,imageViewAction3,imageViewAction4;
    public String flagAddress, flagName,flagUrl;
    public EnshrineFolderDao folderDao;
    public String year;
    public LinearLayout linearLayoutFlag;
    public LinearLayout linearLayoutCommentBox,linearLayoutRole,linearLayoutToTop;
    public boolean mHasSelection;
    public TextView textViewTips;
    public ImageView imageViewExpandRecommend,imageViewPlayView;
    public TextView textViewRoleMore;
    public GridLayout gridLayoutEpitode;
    public boolean useSniffer = false;
    public int theme;

    public boolean isCache;
    public Boolean searchPreConfig = null;
    public SharedPreferences sharedPreferences,shareThemeConfig;
    public HistoryDao historyDao;
    public ImageLoader imageLoader;
    public Boolean analysisPreConfig = null;
    public LinkedHashMap sourceOrderMap;
    public boolean init,collect;
    public String url,type;
    public CollectionDao dbManager;
    public FolderDao folderDao2;
    public LinearLayout linearLayoutAdviewparent;
    public View viewREward;
    public SearchManager searchManager;
    public String flagSubtitle;
    public ImageView imageViewBlur;
    public View viewGap;
    public TextView textViewDownloadTips;
    public boolean sourcesLoaded;

    public void init(){
        // 搜索配置或解析接口尚未就绪时，先请求配置并结束本次初始化
        if (searchPreConfig==null){
            SourceGateway.SharedGateway(this).loadConfig("searchConfig", sourceResultCallback);
            return ;
        }else {
            if (analysisPreConfig == null){
                SourceGateway.SharedGateway(this).loadConfig("analysisApi", analysisApiCallback);
                return ;
            }
        }
        // Registration happens only after both configs are present, so a call that returns early
        // registers nothing.
        EventCenter.getDefault().register(this);
        //初始化部分配置信息
        ConfigManager.getInstance(getApplicationContext());
        //获取传递过来的信息
        Intent intent = getIntent();
        // Without this extra, year stays null and is passed to SearchManager that way.
        if (intent.hasExtra("year")){
            year = intent.getStringExtra("year");
        }
        // The url extra is required: it is dereferenced with contains() below, so a missing extra
        // throws there.
        url = intent.getStringExtra("url");
        flagAddress = intent.getStringExtra("src");
        flagName = intent.getStringExtra("title");
        if (intent.hasExtra("type")){
            type = intent.getStringExtra("type");
        }else {
            // When the intent gives no type, it is derived from the url instead.
            type = UrlParams.resolveCategory(url);
        }
        webCodeLoader = new WebCodeLoader(this,this);
        searchManager = new SearchManager(this,flagName,type,year,true,this);
        DatabasePathContext bookContext = new DatabasePathContext(this);
        historyDao = new HistoryDao(bookContext);
        dbManager = new CollectionDao(bookContext);
        folderDao2= new FolderDao(bookContext);
        folderDao = new EnshrineFolderDao(bookContext);
        // 新建一个imageLoard
        ImageLoaderConfiguration configuration = ImageDisplayOptions.createConfiguration(this);
        imageLoader = ImageLoader.getInstance();
        // ImageLoader is a process-wide singleton, so this configuration takes effect only on the
        // first init in the process.
        imageLoader.init(configuration);

        sharedPreferences = XmlPreferences.open(this,"themes");
        shareThemeConfig = XmlPreferences.open(this,"setting");
        //配置好主题色
        theme = sharedPreferences.getInt("theme",0);
        useSniffer = shareThemeConfig.getBoolean("useSniffer",false);
        //插屏广告
        if (!APPApplication.adFree)
        if (shareThemeConfig.getBoolean("insert",true))
            AdManager.showInterstitialAd(this);
        ((TextView)findViewById(R.id.presentation_intro_more)).setTextColor((int)ThemeColors.getTheme(theme)[1]);
        // A LinkedHashMap keeps insertion order, so sources stay in the order they were added.
        sourceOrderMap = new LinkedHashMap<>();
        ImageView picture = (ImageView)findViewById(R.id.presentation_picture);
        imageLoader.displayImage(flagAddress,picture, ImageDisplayOptions.createOptions(ImageDisplayOptions.Orientation.VERTICAL,5));
        textViewNavigation = (TextView) findViewById(R.id.presentation_actionbar_name);
        textViewNavigation.setText(flagName);
        picture.setOnLongClickListener(this);
        textViewNavigation.setOnLongClickListener(this);
        textViewTips = (TextView) findViewById(R.id.presentation_intro_text);
        // Sogou entries show up to three intro lines; all others show one.
        textViewTips.setMaxLines(url.contains("sogou.com")?3:1);
        textViewTips.setEllipsize(TextUtils.TruncateAt.END);
        linearLayoutEpitode = (LinearLayout) findViewById(R.id.presentation_source_layout);
        ImageView sourceSwitch = findViewById(R.id.presentation_source_switch);
        if (sourceSwitch != null) {
            GradientDrawable d = new GradientDrawable();
            d.setCornerRadius(DensityUtil.dp2px(this, 10));
            d.setColor(getResources().getColor(R.color.backgroundLabelColor));
            sourceSwitch.setBackground(d);
            sourceSwitch.setColorFilter((int) ThemeColors.getTheme(theme)[1]);
        }
        LayoutTransition transition = new LayoutTransition();
        transition.setDuration(150L);
        transition.enableTransitionType(LayoutTransition.CHANGING);
        linearLayoutEpitode.setLayoutTransition(transition);
        textViewTitle = (TextView) findViewById(R.id.video_search_info);
        linearLayoutFlag = (LinearLayout) findViewById(R.id.presentation_flag_Layout);
        linearLayoutRole = (LinearLayout) findViewById(R.id.presentation_role_layout);
        linearLayoutToTop = (LinearLayout) findViewById(R.id.presentation_jump_bar);
        avLoadingIndicatorView = (AVLoadingIndicatorView) findViewById(R.id.presentation_indicator);
        avLoadingIndicatorView.setIndicatorColor((int)ThemeColors.getTheme(theme)[1]);
        textViewStoryLine = (TextView) findViewById(R.id.presentation_org_link);
        // A url that is not a Sogou link is treated as a subject id and wrapped in a Douban
        // subject page address for the source line.
        textViewStoryLine.setText(formatSourceText("来源：" + (url.contains("sogou.com") ? (url) : ("https://movie.douban.com/subject/" + url + "/"))));
        imageViewExpandRecommend = (ImageView) findViewById(R.id.presentation_recommend_top_view);
        imageViewPlayView = (ImageView) findViewById(R.id.presentation_info_bottom_view);
        linearLayoutAdviewparent = findViewById(R.id.activity_presentation_item_view_parent);
        textViewRoleMore = findViewById(R.id.presentation_intro_more);
        textViewRoleMore.setTextColor((int)ThemeColors.getTheme(theme)[1]);
        viewREward = findViewById(R.id.presentation_reward_card);
        viewREward.setVisibility(APPApplication.adFree? View.GONE:View.VISIBLE);
        styleRewardButton();
        linearLayoutCommentBox = findViewById(R.id.comment_layout);
        // This value overwrites the one read earlier from the same key.
        isCache = shareThemeConfig.getBoolean("previewMode", true);
        useSniffer=shareThemeConfig.getBoolean("useSniffer", false);
        // In preview mode, if the analysis config is false, the sniffer is forced off. The change
        // is saved so later reads of the setting also get false.
        if (isCache && !analysisPreConfig && useSniffer){
        useSniffer = false;
        SharedPreferences.Editor editor = shareThemeConfig.edit();
        editor.putBoolean("useSniffer",false);
        editor.apply();
        }
        // The "more" link and the source tips bar appear unless preview mode is on and both
        // configs are false.
        if (isCache && (!searchPreConfig) && (!analysisPreConfig)){
        }else {
            textViewRoleMore.setVisibility(View.VISIBLE);
            findViewById(R.id.presentation_source_tips_bar).setVisibility(View.VISIBLE);
        }
        // The status bar is translucent, so the content below is padded by its height to stay out
        // from under it.
        SystemBarUtil.setTranslucentStatus(this);
        SystemBarUtil.setStatusBarDarkFont(this);
        float statusHeight = StatusBarHelper.getStatusBarHeight(this);
        int padding = DensityUtil.dp2px(this,10);
        linearLayoutActionBar = (LinearLayout) findViewById(R.id.presentation_actionbar_container);
        linearLayoutActionBar.setPadding(0, (int) statusHeight,0,0);
        findViewById(R.id.presentation_info_layout).setPadding(padding,
                (int) statusHeight + DensityUtil.dp2px(this,60), padding, padding);
        linearLayoutActionBar.setBackgroundResource(R.drawable.bg_card_center);
        // The header background, title and gap all start fully transparent.
        linearLayoutActionBar.getBackground().setAlpha(0);
        imageViewAction1 = (ImageView) findViewById(R.id.back);
        // -1 is 0xFFFFFFFF, which is opaque white.
        imageViewAction1.setBackgroundTintList(ColorStateList.valueOf(-1));
        imageViewAction4 = (ImageView)findViewById(R.id.presentation_download);
        imageViewAction4.setBackgroundTintList(ColorStateList.valueOf(-1));
        imageViewAction2 = (ImageView)findViewById(R.id.presentation_enshirne);
        imageViewAction2.setBackgroundTintList(ColorStateList.valueOf(-1));
        imageViewAction3 = (ImageView)findViewById(R.id.presentation_source_error);
        imageViewAction3.setBackgroundTintList(ColorStateList.valueOf(-1));
        textViewName = findViewById(R.id.presentation_actionbar_title);
        textViewName.setSelected(true);
        textViewName.setTextColor(-1);
        textViewName.setText(flagName);
        textViewName.setAlpha(0);
        textViewName.setOnLongClickListener(this);
        viewGap = findViewById(R.id.presentation_gap);
        viewGap.setAlpha(0);
        textViewDownloadTips = (TextView) findViewById(R.id.presentation_download_tips);
        textViewDownloadTips.setBackgroundTintList(ColorStateList.valueOf((int)ThemeColors.getTheme(theme)[1]));
        //初始化数据
        FolderInfo info = dbManager.findByName(flagName);
        ImageView imageView;
        if (info!=null){
            collect=true;
            flagUrl = info.getTitle();
            flagSubtitle = info.getSubtitle();
            imageView = imageViewAction2;
            imageView.setBackgroundResource(R.drawable.action_bar_enshirned);
        }
        imageViewBlur = (ImageView) findViewById(R.id.presentation_blur);
        loadBlurBackground(imageViewBlur, flagAddress);
        gridLayoutEpitode = (GridLayout) findViewById(R.id.presentation_grid);
        // Integer division gives one column per 88dp. For example, a 1080px-wide screen at density
        // 3 makes 88dp equal 264px, which gives 4 columns.
        gridLayoutEpitode.setColumnCount(ScreenUtils.getScreenWidth(this)/ DensityUtil.dp2px(this,88));
        gridLayoutRecommend = (GridLayout) findViewById(R.id.presentation_recommend);
        // The same rule with 116dp cells: 1080 / 348 gives 3 columns.
        gridLayoutRecommend.setColumnCount(ScreenUtils.getScreenWidth(this)/ DensityUtil.dp2px(this,116));
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.presentation_swipe_layout);
        swipeRefreshLayout.setMode(SwipeRefreshLayout.Mode.PULL_FROM_START);
        swipeRefreshLayout.setColorSchemeColors((int)ThemeColors.getTheme(theme)[2],(int)ThemeColors.getTheme(theme)[1],
                (int)ThemeColors.getTheme(theme)[2],(int)ThemeColors.getTheme(theme)[1]);
        swipeRefreshLayout.setOnRefreshListener(()->onRefreshRequested());
        normalScrollView = (NormalScrollView)findViewById(R.id.presentation_scroll);
        normalScrollView.setOnScrollChanged((x,y,oldX,oldY)-> applyHeaderAlpha(x,y,oldX,oldY));
        // The recommend and play indicators are considered only when preview mode is off or either
        // config is true.
        if (!isCache || analysisPreConfig || searchPreConfig){
            if (linearLayoutAdviewparent.getVisibility() != View.GONE){
                // The expand arrow is shown only if the recommend grid already holds children at
                // this point.
                if (gridLayoutRecommend.getChildCount() != 0)
                    imageViewExpandRecommend.setVisibility(View.VISIBLE);
                imageViewPlayView.setVisibility(View.VISIBLE);
            }
        }
        // Night mode is detected by masking uiMode, not by comparing the whole value.
        mHasSelection = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        // The refresh spinner is shown and init is set before loading begins.
        swipeRefreshLayout.setRefreshing(true);
        init = true;
        loadData();
    }

}
