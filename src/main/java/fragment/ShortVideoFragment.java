/*
 * Shows a pull-to-refresh screen with two parts: a list of video cards scraped from a queued
 * detail page, and a wrap layout of labels built from a subscribed JSON array, each opening the
 * player activity on click. fetchFastVideos pops the last link from the "linksArray" preference
 * and fetches it; when the queue is empty it loads the "fast" remote config, fetches a search
 * page, extracts new links with a regex rule and stores them. Fetch results arrive as EventBus
 * events, filtered by tag and dispatched by request code, so the subscriber must be registered
 * before any request. The loading flag, the swipe spinner and setLoadingDone coordinate both parts
 * so that refreshing ends only once each part has content or is switched off.
 */
package fragment;

import app.remote.ConfigManager;

import app.json.SubscribeManager;

import utils.UrlDecryptor;

import ZalteVik.ExtractRule;
import app.searcher.AppBootstrap;

import app.dns.WebCodeGetter;
import app.dns.WebCodeLoader;
import app.dns.ResultInfo;
import app.dns.ErrorInfo;

import app.config.ObjectCallback;
import app.config.ArrayCallback;

import app.ads.StatusBarHelper;

import DorveLix.ThemeColors;

import app.prefs.XmlPreferences;
import app.prefs.StorageDirs;

import app.image.ImageDisplayOptions;

import app.activity.AppPlayerActivity;
import PelsaNia.LazyLoadFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.cyriro.hghkf.Activity.PlayerActivity;
import com.cyriro.hghkf.Widget.SwipeView.SwipeRefreshLayout;
import com.google.android.flexbox.FlexboxLayout;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.wbtrans.usapp.omni.R;

import java.io.File;
import java.util.LinkedList;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * 速看轮播界面
 */
public class ShortVideoFragment extends LazyLoadFragment implements View.OnClickListener {

/* 构造区 */

	public final String sessionId = String.valueOf(System.currentTimeMillis());


/* 配置文件区 */

	// 用户是否设置关闭了百度经验
	public boolean jingyanClosed;


/* 功能模块区 */

	// 显示速看轮播链接列表和根据影片轮播列表的界面元素
	public LinearLayout listLayout;
	public FlexboxLayout flowLayout;
	// 用于主页模块的背景，有多种效果
	public boolean colorful;
	// 主题颜色序号
	public int theme;

	// 网址获取器
	public WebCodeGetter webCodeGetter;
	/**
	 * Views built by buildFlowItems, kept so that refreshFlowViews can reattach the same instances
	 * when an unchanged array arrives, without reinflating them or advancing the colours.
	 */
	public final LinkedList flowViews = new LinkedList();
	
	/**
	 * Inflated once in initViews and re-added to listLayout on each load; showErrorTips checks
	 * errorView's parent, so the tip appears at most once until the list is cleared.
	 */
	public View headerView, footerView, errorView;
	public ImageLoader imageLoader;
	public LinearLayout parentLayout;

	/**
	 * The "fvLinks" preference file holds the pending link queue ("linksArray"), the sequential
	 * page counter ("pageIndex") and the okhttp switch.
	 */
	public SharedPreferences linksPrefs;

	/**
	 * Last array delivered by the subscription; onVideoList compares against it to skip
	 * rebuilding, and setLoadingDone reads it to decide whether the flow part still has to appear.
	 */
	public JSONArray cachedList;
	/**
	 * Allows one immediate re-search when a search page yields no links; nothing shown resets it,
	 * so later empty results go straight to processLinks and the error tip.
	 */
	public boolean firstAttempt = true;
	public SwipeRefreshLayout swipeLayout;
	/**
	 * Set by showLoading and cleared by setLoadingDone; fetchFastVideos and refreshContent return
	 * early while it is true, so requests do not overlap.
	 */
	public boolean loading;
	/**
	 * Permits one refetch of the same page when a response lacks the item list; it is cleared by
	 * that retry and set again once any card is added.
	 */
	public boolean canRetry = true;
	// 判断是否是用户看的页面
	public boolean userVisible = false;

	/**
	 * Selects WebCodeGetter (true) or WebCodeLoader (false) for detail pages; it is read only in
	 * initViews, so a value that onFastVideoConfig writes takes effect on the next initViews.
	 */
	public boolean jingyanUseOkhttp = true;



	// 记录起始轮播颜色的位置
	public int startIndex;
	// 记录当前轮播到哪个颜色了
	public int gradientIndex;
	// 主页模块背景的颜色数组
	public final String[][] gradientColors = new String[][] {
			{"#3578ff", "#6195ff"},
			{"#00d651", "#34f47d"},
			{"#da8a00", "#ffaa16"},
			{"#ff6196", "#ff85ae"},
			{"#1ddca8", "#3ef2c1"},
			{"#a910e8", "#c44af6"},
			{"#7dd81c", "#97ec3d"},
			{"#ff4967", "#ff7289"},
			{"#0aa6c7", "#2ec3e3"},
			{"#ed1fed", "#ff4eff"},
	};


	/**
	 * 规范化HTML片段
	 * @param html 要规范化的HTML
	 * @return 规范化后的HTML，解析失败时返回原文
	 */
	public static String normalizeHtml(String html) {
		// Re-serialising through jsoup gives the search regex a consistent markup form; if parsing
		// throws, the original text is returned unchanged.
		String res = html;
		try {
			res = Jsoup.parseBodyFragment(html).body().html();
		} catch(Exception e) {
			e.printStackTrace();
		}
		return res;
	}


	@Override
	public int getLayoutId() {
		return R.layout.fragment_fv;
	}

	@Override
	public void initViews(View view) {
		// Registering comes before any request so that this fragment's fetch events are delivered;
		// onDestroy unregisters.
		EventBus.getDefault().register(this);

		// Handlers below accept an event only when its tag is this fragment instance.
		webCodeGetter = new WebCodeGetter(this, requireContext());

		SharedPreferences themesPreferences = XmlPreferences.open(getActivity(), "themes");
		SharedPreferences settingPreferences = XmlPreferences.open(getActivity(), "setting");

		this.theme = themesPreferences.getInt("theme", 0);			// 读取主题颜色
		this.colorful = themesPreferences.getBoolean("colorful", true);

		linksPrefs = XmlPreferences.open(getActivity(), "fvLinks");
		this.jingyanUseOkhttp = linksPrefs.getBoolean("jingyanUseOkhttp", true);

		ImageLoaderConfiguration loaderConfig = ImageDisplayOptions.createConfig(getContext());
		this.imageLoader = ImageLoader.getInstance();
		// ImageLoader is a process-wide singleton; it is configured here for the display calls in
		// handleVideoPage and bindHeaderCard.
		this.imageLoader.init(loaderConfig);

		View actionbarContainer = view.findViewById(R.id.fragment_short_video_actionbar_container);   // 获取actionbar容器
		// Pads the action bar container by the status bar height so the title sits below the
		// status bar.
		actionbarContainer.setPadding(0, (int) StatusBarHelper.getStatusBarHeight(requireContext()), 0, 0);  // 顶部添加状态栏height

		TextView actionbarName = actionbarContainer.findViewById(R.id.normal_actionbar_name);		// actionbar标题
		actionbarName.setText("速看轮播");

		this.parentLayout = view.findViewById(R.id.fragment_fv_parent);
		this.listLayout = view.findViewById(R.id.fragment_fv_linear_layout);
		this.flowLayout = view.findViewById(R.id.fragment_fv_flow_layout);

		jingyanClosed = settingPreferences.getBoolean("closeJingyanSv", false);
		// When the user has switched the detail-page list off, it stays hidden and fetchFastVideos
		// only runs the completion check.
		if(jingyanClosed) listLayout.setVisibility(View.GONE);
		footerView = LayoutInflater.from(getActivity()).inflate(R.layout.item_short_video_footer, this.listLayout, false);			// 获取Jingyan界面[底部布局]
		footerView.setOnClickListener(this);
		((ImageView) footerView.findViewById(R.id.item_short_video_footer_image)).setColorFilter((int) ThemeColors.getTheme(theme)[1]);
		headerView = LayoutInflater.from(getActivity()).inflate(R.layout.item_short_video_jingyan, this.listLayout, false);

		errorView = LayoutInflater.from(requireActivity()).inflate(R.layout.item_error_tips, this.listLayout, false);


		swipeLayout = view.findViewById(R.id.fragment_short_video_swipe_layout);
		swipeLayout.setMode(SwipeRefreshLayout.Mode.PULL_FROM_START);
		swipeLayout.setColorSchemeColors((int) ThemeColors.getTheme(theme)[2], (int) ThemeColors.getTheme(theme)[1], (int) ThemeColors.getTheme(theme)[2], (int) ThemeColors.getTheme(theme)[1]);
		// Pulling down runs refreshContent, which ignores the gesture while a load is in progress.
		swipeLayout.setOnRefreshListener(() -> refreshContent());

		// 计算随机起始轮播颜色值
		startIndex = (int) (Math.random() * gradientColors.length);

		// fvLinks配置文件已存在时直接加载速看列表
		File fvLinksFile = new File(StorageDirs.getSharedPrefsDir(requireContext()), "fvLinks.xml");

		// Starts the list right away only when the preference file exists; otherwise the first
		// load waits for loadData.
		if(fvLinksFile.exists()) {
			fetchFastVideos();
		}
	}

	@Override
	public void loadData() {
		// 请求数据
		fetchFastVideos();
		// If fetchFastVideos is still loading from initViews, its loading check makes the call
		// above return at once; the flow list is fetched either way.
		fetchVideoList();
	}

	@SuppressLint("NonConstantResourceId")
	@Override
	public void onClick(View v) {
		switch(v.getId()) {

			// A card's tag is the play URL set in handleVideoPage; sessionId goes out as "from" so
			// that onExitPIPModel can recognise events coming from this screen.
			case R.id.fragment_sv_card: {
				String name = ((TextView) v.findViewById(R.id.item_short_video_item_name)).getText().toString();
				String url = (String) v.getTag();
				Intent intent = new Intent(getContext(), AppPlayerActivity.class);
				intent.putExtra("name", name);
				intent.putExtra("item", "");
				intent.putExtra("source", "");
				intent.putExtra("url", url);
				intent.putExtra("closeNextButtonAndItemMenu", true);
				intent.putExtra("actionbarIsWhite", false);
				intent.putExtra("playType", "mp4");
				intent.putExtra("from", sessionId);
				startActivity(intent);
				break;
			}

			case R.id.item_flow_name:
				// A label's tag is the JSONObject from buildFlowItems; its toString is parsed back
				// into a fresh object.
				String tag = v.getTag().toString();

			try {
				JSONObject videoItem = new JSONObject(tag);
				
				// "fvUrl" goes through UrlDecryptor only when the item sets "encrypted" to true.
				String fvUrl = videoItem.optBoolean("encrypted", false)
						? UrlDecryptor.decrypt(videoItem.getString("fvUrl"))
						: videoItem.getString("fvUrl");

				Intent intent = new Intent(getActivity(), AppPlayerActivity.class);
				
				intent.putExtra("name", videoItem.getString("fvName"));
				intent.putExtra("item", "");
				intent.putExtra("source", "");
				intent.putExtra("url", fvUrl);
				// Items without "extensions" are launched with playType "unknown".
				intent.putExtra("playType", videoItem.optString("extensions", "unknown"));
				intent.putExtra("isLive", videoItem.optBoolean("isLive"));
				
				// Each optional sniff setting is forwarded, through AppBootstrap.optDecodedString,
				// only when its key is present.
				if (videoItem.has("sniffExcludeRegex")) {
					intent.putExtra("sniffExcludeRegex", 
						AppBootstrap.optDecodedString(videoItem, "sniffExcludeRegex"));
				}
				if (videoItem.has("sniffTargetRegex")) {
					intent.putExtra("sniffTargetRegex", 
						AppBootstrap.optDecodedString(videoItem, "sniffTargetRegex"));
				}
				if (videoItem.has("sniffTargetExtensions")) {
					intent.putExtra("sniffTargetExtensions", 
						AppBootstrap.optDecodedString(videoItem, "sniffTargetExtensions"));
				}
				if (videoItem.has("sniffJavaScript")) {
					intent.putExtra("sniffJavaScript", 
						AppBootstrap.optDecodedString(videoItem, "sniffJavaScript"));
				}
				if (videoItem.has("sniffPlayUrl")) {
					intent.putExtra("sniffPlayUrl", 
						AppBootstrap.optDecodedString(videoItem, "sniffPlayUrl"));
				}
				
				intent.putExtra("closeNextButtonAndItemMenu", true);
				intent.putExtra("actionbarIsWhite", false);

				startActivity(intent);

			} catch(JSONException e) {
				e.printStackTrace();
			}
			break;

			case R.id.item_short_video_header_goto:
				try {
					Intent i = new Intent();
					i.setAction("android.intent.action.VIEW");
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// pageUrl is the detail page that produced the current cards, opened in an
					// external app.
					i.setData(Uri.parse(pageUrl));
					startActivity(i);
				} catch(ActivityNotFoundException ignored) {
					// 可能未安装系统浏览器
				}
				break;

			case R.id.item_short_video_footer_exchange:
				// Pops the next queued link and replaces the current cards.
				fetchFastVideos();
				break;

			default:
				break;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the register call in initViews so events stop reaching a destroyed fragment.
		EventBus.getDefault().unregister(this);
	}

	@SuppressLint("MissingPermission")
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onExitPIPModel(PlayerActivity.ExitPipEvent exitEvent) {
		// Only events whose mode equals this instance's sessionId bring this activity's task back
		// to the front.
		if (!TextUtils.equals(exitEvent.mode, sessionId)) {
			// 不是同一个来源不作处理
			return;
		}
		FragmentActivity activity = getActivity();
		// The fragment may already be detached when the event arrives.
		if (activity == null) {
			return;
		}
		// 将taskId所在的任务栈移动到前台（第二个参数： ActivityManager.MOVE_TASK_NO_USER_ACTION）
		((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE))
				.moveTaskToFront(activity.getTaskId(), ActivityManager.MOVE_TASK_NO_USER_ACTION);
	}

	/**
	 * Request code tagging detail-page fetches; onGetWebCodeSuccess dispatches on it.
	 */
	private final int JINGYAN = 571548177;

	/**
	 * Set only when a detail page yields at least one card; refreshContent reloads it, and the
	 * header link opens it.
	 */
	public String pageUrl;

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onGetWebCodeFailure(ErrorInfo errorInfo) {
		// EventBus delivers to every registered subscriber, so events from other fetchers are
		// ignored.
		if (errorInfo.getTag() != this) {
			return;
		}

		// 显示错误信息，并结束刷新状态
		showErrorTips();
		// Adding the error tip first makes listLayout non-empty, which lets setLoadingDone(true)
		// pass its list check.
		setLoadingDone(true);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onGetWebCodeSuccess(ResultInfo result) {
		if (result.getTag() != this) {
			return;
		}

		// Codes other than JINGYAN and SV are ignored.
		switch(result.getCode()) {
			case JINGYAN:
				handleVideoPage(result);
				break;
			case SV:
				parseSearchResults(result);
				break;
			default:
				break;
		}
	}

	/**
	 * 请求链接数组中的最后一个经验页面，并把剩余链接写回配置；
	 * 数组为空时显示错误提示
	 * @param links 缓存的经验页面链接数组
	 */
	public void processLinks(JSONArray links) {
		// When the page is not visible, nothing is fetched and the queue is left untouched; only
		// the spinner and loading flag are reset so that a later call can start.
		if(!userVisible) {
			setLoadingDone(false);
			return;
		}
		if(links.length() != 0) {
				// Links are taken from the end, like a stack: for ["a","b","c"] the fetch goes to
				// "c" and ["a","b"] is stored back.
				String item = links.optString(links.length()-1);
				// 正常情况应该包含域名，也有可能只保留地址，这里补上域名
				if(!item.contains("jingyan.baidu.com/showlist/detail")) {
					// 以 / 开头 只补齐域名，否则补齐域名以及地址路径
					if(item.startsWith("/")) {
						item = System.getProperty("websearch.prefix", "https://") + "jingyan.baidu.com/showlist" + "/detail" + item;
					} else {
						item = System.getProperty("websearch.prefix", "https://") + "jingyan.baidu.com/showlist" + "/detail/" + item;
					}
				}

			if(jingyanUseOkhttp) {
				webCodeGetter.getWebCodeWithPolicy(JINGYAN, item, WebCodeGetter.FetchPolicy.LocalReturn_NetSaveWhenFirst);

			} else {
				new WebCodeLoader(requireActivity(), this, JINGYAN, item, null, 0);
			}
			// The link is dropped and saved right after the request is issued, so each link is
			// requested once even if its response fails; the result arrives later through
			// onGetWebCodeSuccess.
			links.remove(links.length() - 1);
			SharedPreferences.Editor editor = linksPrefs.edit();
			editor.putString("linksArray", links.toString());
			editor.apply();

		} else {
			// An empty queue shows the error tip; when the stored queue is empty, fetchFastVideos
			// loads the config instead of coming here.
			showErrorTips();
			setLoadingDone(true);
		}

	}

	public void handleVideoPage(ResultInfo response) {
		try {
			Document document = Jsoup.parse(response.getSource());
			// 页面包含item-wrap结构时解析视频列表
			if(document.toString().contains("item-wrap")) {
				Elements imgUser = document.getElementsByClass("ident-info-nickname ident-over");
				Elements imgUrl = document.getElementsByClass("ident-img");
				// 缺少作者信息时不处理
				if(imgUser.isEmpty() || imgUrl.isEmpty()) {
					showErrorTips();
					setLoadingDone(true);
					return;
				}

				String user = imgUser.get(0).ownText();
				String url = imgUrl.get(0).attr("style");
				int urlS = url.indexOf("http"), urlE = url.lastIndexOf(")");

				if(urlS >= 0 && urlE > urlS) {
					url = url.substring(urlS, urlE);
					bindHeaderCard(user, url, response.getMessage());
					// The header goes in before any card, and the footer after them.
					listLayout.addView(headerView);

					// 遍历并添加视频条目
					Elements elements = document.getElementsByClass("item-wrap");
					for(Element element : elements) {
						// Entries carrying the lost-video notice are skipped.
						if(element.toString().contains("该视频已失联")) continue;
						Elements linkElements = element.getElementsByTag("div");
						// The play URL is the data-url of the second div in the entry, so entries
						// with fewer than two divs are skipped.
						if (linkElements.size() < 2) {
							continue;
						}

						String itemUrl = linkElements.get(1).attr("data-url");

						// 名称
						Elements names = element.getElementsByClass("video-abstract spec-desc-elem");
						if(!names.isEmpty()) {
							String originName = names.get(0).ownText();
							String videoName = null;
							// Name rules run in order and the first match wins, e.g. "Clip 《Stars》
							// part" gives "Stars".
							if(originName.contains("《") && originName.contains("》")) {
								videoName = originName.substring(originName.indexOf("《") + 1, originName.indexOf("》"));
							}
							if(videoName == null && originName.contains("<") && originName.contains(">")) {
								videoName = originName.substring(originName.indexOf("<") + 1, originName.indexOf(">"));
							}
							// A bracketed number ends the name, e.g. "Stars(3)" gives "Stars";
							// both half-width and full-width brackets are checked.
							if(videoName == null && originName.matches(".*?[(（]\\d*[)）].*?")) {
								// 括号可能是半角或全角
								int bracket = originName.indexOf("(");
								if(bracket == -1) bracket = originName.indexOf("（");
								videoName = originName.substring(0, bracket);
							}

							// 封面
							Elements imgElements = element.getElementsByTag("img ");
							if(imgElements.isEmpty()) imgElements = element.getElementsByTag("img");
							// Entries with no image get no card.
							if(imgElements.isEmpty()) continue;
							Element img = imgElements.get(0);
							// Falls back to "_src" when the img has no src attribute.
							String itemImage = img.hasAttr("src") ? img.attr("src") : img.attr("_src");

							Elements durations = element.getElementsByClass("duration");
							String videoDuration = durations.isEmpty() ? "" : durations.get(0).ownText();
							String fromB = "";

							// 来源
							Elements from = element.getElementsByClass("item-source-left line-clamp-1");
							if(!from.isEmpty()) fromB = from.get(0).ownText();
							// 如果名称为空，则尝试从来源中提取
							if(videoName == null && fromB.contains("《") && fromB.contains("》")) {
								videoName = fromB.substring(fromB.indexOf("《") + 1, fromB.indexOf("》"));
							}
							if(videoName == null && fromB.contains("<") && fromB.contains(">")) {
								videoName = fromB.substring(fromB.indexOf("<") + 1, fromB.indexOf(">"));
							}
							// Takes the text from the hyphen to the next space, e.g. "Site-Stars
							// clip" gives "Stars".
							if(videoName == null && fromB.contains("-") && fromB.indexOf(" ", fromB.indexOf("-")) != -1) {
								videoName = fromB.substring(fromB.indexOf("-") + 1, fromB.indexOf(" ", fromB.indexOf("-")));
							}
							if(videoName == null && fromB.contains("-") && fromB.contains(":")) {
								videoName = fromB.substring(fromB.indexOf("-") + 1, fromB.indexOf(":"));
							}
							if(videoName == null && fromB.contains("「") && fromB.contains("」")) {
								videoName = fromB.substring(fromB.indexOf("「") + 1, fromB.indexOf("」"));
							}
							if(videoName == null && fromB.contains("【") && fromB.contains("】")) {
								videoName = fromB.substring(fromB.indexOf("【") + 1, fromB.indexOf("】"));
							}

							// Colon and semicolon rules keep the text before the mark, e.g.
							// "Stars:part one" gives "Stars".
							if (videoName == null && originName.contains(":") ) {
								videoName = originName.substring(0, originName.indexOf(":"));
							}

							if (videoName == null && originName.contains("：") ) {
								videoName = originName.substring(0, originName.indexOf("："));
							}
							if (videoName == null && originName.contains(";") ) {
								videoName = originName.substring(0, originName.indexOf(";"));
							}
							if (videoName == null && originName.contains("；") ) {
								videoName = originName.substring(0, originName.indexOf("；"));
							}
							if (videoName == null && fromB.contains("-") && fromB.indexOf("：", fromB.indexOf("-")) != -1) {
								videoName = fromB.substring(fromB.indexOf("-") + 1, fromB.indexOf("：", fromB.indexOf("-")));
							}
							// 取第一个-之后到下一个-之间的内容作为名称
							int s1 = fromB.indexOf("-") + 1;
							int s2 = fromB.indexOf("-", s1);
							if(videoName == null && s1 != 0) {
								if(s2 != -1) {
									videoName = fromB.substring(s1, s2);
								} else {
									videoName = fromB.substring(s1);
								}
							}

							// 来源只保留-之前、：之后的部分
							if(fromB.contains("-")) fromB = fromB.substring(0, fromB.indexOf("-"));
							if(fromB.contains("：")) fromB = fromB.substring(fromB.indexOf("：") + 1);

							View listItem = LayoutInflater.from(getActivity()).inflate(R.layout.item_short_video_card, this.listLayout, false);
							listItem.setOnClickListener(this);

							ImageView imgPlayIcon = listItem.findViewById(R.id.item_short_video_item_image);
							TextView tvName = listItem.findViewById(R.id.item_short_video_item_name);
							TextView tvDuration = listItem.findViewById(R.id.item_short_video_item_duration);
							TextView tvSource = listItem.findViewById(R.id.item_short_video_item_source);

							imageLoader.displayImage(itemImage, imgPlayIcon, ImageDisplayOptions.createOptions(ImageDisplayOptions.Orientation.HORIZONTAL, 5));

							tvName.setText(videoName);
							tvName.setEllipsize(TextUtils.TruncateAt.END);

							// onClick reads this tag as the play URL.
							listItem.setTag(itemUrl);
							tvDuration.setText("时间：" + videoDuration);
							tvSource.setText("来源：" + fromB);
							// The response message is also reused as the request URL by the retry
							// path below.
							this.pageUrl = response.getMessage();
							listLayout.addView(listItem);

							// Any parsed card restores the one-time retry for later pages.
							this.canRetry = true;
						}
					}

					listLayout.addView(footerView);
					setLoadingDone(true);
				} else {
					showErrorTips();
					setLoadingDone(true);
				}

			} else {
				// 未找到列表时重试一次
				if(canRetry) {
					if(jingyanUseOkhttp) {
						webCodeGetter.getWebCodeWithPolicy(JINGYAN, response.getMessage(), WebCodeGetter.FetchPolicy.LocalReturn_NetSaveWhenFirst);
					} else {
						new WebCodeLoader(requireActivity(), this, JINGYAN, response.getMessage(), null, 0);
					}

					canRetry = false;

				} else {
					showErrorTips();
					setLoadingDone(true);
					if(userVisible) {
						Toast.makeText(getContext(), "访问太快，稍后再来！", Toast.LENGTH_SHORT).show();
					}
				}
			}
		} catch(Exception e) {
			showErrorTips();
			setLoadingDone(true);
		}
	}

	public void setLoadingDone(boolean finishListViewCheck) {
		// false forcibly stops refreshing; true stops only when both parts are done.
		if(!finishListViewCheck) {
			swipeLayout.setRefreshing(false);
			loading = false;
			return;
		}

		// 速看列表和经验列表都已加载完时才结束刷新
		if(cachedList == null || cachedList.length() == 0 || flowLayout.getChildCount() != 0) {
			if (jingyanClosed || listLayout.getChildCount() != 0) {
				swipeLayout.setRefreshing(false);
				loading = false;
			}
		}
	}

	/**
	 * Request code tagging search-page fetches.
	 */
	private final int SV = 209715;

	public void fetchFastVideos() {
		// Returns while a load is running, so repeated taps and refreshes are ignored.
		if (loading) {
			return;
		}

		if(jingyanClosed) {
			setLoadingDone(true);
			return;
		}

		// Clears the header, cards, footer and error tip so they can be added again.
		listLayout.removeAllViews();
		showLoading();
		try {
			// Missing preference counts as an empty queue.
			JSONArray linksArray = new JSONArray(linksPrefs.getString("linksArray", "[]"));
			
			// An empty queue triggers a fresh search from the remote config.
			if(linksArray.length() == 0) {
				ConfigManager.getInstance(getContext()).loadConfig("fast", new ObjectCallback() {
					@Override
					public void onSuccess(Object result) {
						onFastVideoConfig((JSONObject) result);
					}

					@Override
					public void onFailure(String msg) {
						showErrorTips();
						setLoadingDone(true);
						if(userVisible) {
							Toast.makeText(getContext(), "速看搜索失败！", Toast.LENGTH_SHORT).show();
						}
					}
				});

			} else {
				// A non-empty queue is consumed directly without a search.
				processLinks(linksArray);
			}

		} catch(JSONException e) {
			e.printStackTrace();
			showErrorTips();
			setLoadingDone(true);
			Toast.makeText(getContext(), "速看列表读取异常！", Toast.LENGTH_SHORT).show();
		}
	}

	public void showLoading() {
		swipeLayout.setRefreshing(true);
		loading = true;
	}

	private void onFastVideoConfig(JSONObject result) {
		// 读取速看配置
		int pageMaxCount = result.optInt("pageMaxCount", 1);
		boolean pageRandom = result.optBoolean("randomPage", false);
		int page = 1;
		
		// 生成随机页面
		if(pageRandom) {
			Random random = new Random();
			// With pageMaxCount 5, nextInt gives 0 to 4 and 0 is mapped to 1, so pages 1 to 4 are
			// used.
			int randomNum = random.nextInt(pageMaxCount);
			page = (randomNum == 0) ? 1 : randomNum;
		} else {
			// The counter starts from a stored 1, so with pageMaxCount 5 the pages run 2, 3, 4, 1,
			// 2 and so on.
			page = linksPrefs.getInt("pageIndex", 1) + 1;
			if(page >= pageMaxCount) page = 1;
			SharedPreferences.Editor editor = linksPrefs.edit();
			editor.putInt("pageIndex", page);
			editor.apply();
		}
		
		String v2S = result.optString("searchUrl");
		// "{Page}" is filled in first; AppBootstrap.expandPlaceholders then handles any other
		// placeholders.
		v2S = v2S.replaceAll("\\{Page\\}", String.valueOf(page));
		v2S = AppBootstrap.expandPlaceholders(getContext(), v2S);
		
		boolean useOkhttp = result.optBoolean("searchUseOkhttp", false);
		boolean jiuyanOk = result.optBoolean("jingyanUseOkhttp", true);
		
		// Only the stored value changes; the field keeps its current value in this instance.
		if(jiuyanOk != jingyanUseOkhttp) {
			SharedPreferences.Editor editor = linksPrefs.edit();
			editor.putBoolean("jingyanUseOkhttp", jiuyanOk);
			editor.apply();
		}
		
		if (useOkhttp) {
			// The "searchRegex" rule goes along with the request; parseSearchResults parses the
			// result's data as an ExtractRule.
			webCodeGetter.fetch(SV, v2S, WebCodeGetter.FetchPolicy.LocalReturn_NetSaveWhenFirst, 
			                                   result.optString("searchRegex"), 0);
		} else {
			new WebCodeLoader(requireActivity(), this, SV, v2S, result.optString("searchRegex"), 0);
		}
	}

	public void parseSearchResults(ResultInfo result) {
		String links = normalizeHtml(result.getSource());
		
		ExtractRule extractRule = ExtractRule.parse((String) result.getData());

		Pattern pattern = Pattern.compile(extractRule.getPattern());
		Matcher matcher = pattern.matcher(links);
		
		JSONArray linksArray = new JSONArray();
		
		// Uses the last capture group of each match, e.g. group 2 for a two-group pattern, or the
		// whole match when the pattern has no groups.
		while (matcher.find()) {
			String pageLink = matcher.group(matcher.groupCount());
			pageLink = ExtractRule.applySteps(pageLink, extractRule.getSteps());
			linksArray.put(pageLink);
		}
		
		// The new queue replaces whatever was stored.
		SharedPreferences.Editor editor = linksPrefs.edit();
		editor.putString("linksArray", linksArray.toString());
		editor.apply();
		
		if(firstAttempt && linksArray.length() == 0) {
			firstAttempt = false;
			// Clearing loading first keeps the guard in fetchFastVideos from blocking the
			// re-search.
			setLoadingDone(false);
			fetchFastVideos();
			
		} else {
			processLinks(linksArray);
		}
	}

	private void refreshContent() {
		if (loading) {
			return;
		}

		// The flow list is refreshed on every pull.
		fetchVideoList();
		// A page that already produced cards is reloaded in place; otherwise the next queued link
		// is used.
		if (pageUrl != null) {
			listLayout.removeAllViews();
			if (jingyanUseOkhttp) {
				webCodeGetter.getWebCode(JINGYAN, pageUrl);
			} else {
				new WebCodeLoader(requireActivity(), this, JINGYAN, pageUrl, null, 0);
			}
		} else {
			fetchFastVideos();
		}
	}

	public void buildFlowItems(JSONArray payArray) {
		flowLayout.removeAllViews();
		flowViews.clear();
		// Restarting at startIndex gives a rebuild the same colours.
		gradientIndex = startIndex;
		for(int i = 0; i < payArray.length(); i++) {
			try {
				JSONObject content = payArray.getJSONObject(i);
				View item = LayoutInflater.from(getActivity()).inflate(R.layout.item_flow, flowLayout, false);
				TextView label = item.findViewById(R.id.item_flow_name);
				label.setText(content.getString("fvName"));

				// 循环使用背景
				applyGradientBackground(label);

				// onClick turns this JSONObject back into the launch parameters.
				label.setTag(content);
				label.setOnClickListener(this);
				
				flowLayout.addView(item);
				flowViews.add(item);
				
			} catch(JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public final void refreshFlowViews() {
		flowLayout.removeAllViews();
		for (Object viewObj : flowViews) {
			View view = (View) viewObj;
			// removeAllViews above detached these views, so they can be added again.
			flowLayout.addView(view);
		}
	}

	public void fetchVideoList() {
		SubscribeManager.getInstance(getActivity()).subscribe("fastVideoList", new ArrayCallback() {
			@Override
			public void onSuccess(Object result) {
				onVideoList((JSONArray) result);
			}

			@Override
			public void onFailure(String reason) {
				// If the subscription fails, the flow part is hidden.
				flowLayout.setVisibility(View.GONE);
			}
		});
	}

	private void onVideoList(JSONArray array) {
		// An array equal to the cached one reattaches the existing views instead of rebuilding
		// them.
		if (cachedList != null && cachedList.equals(array)) {
			refreshFlowViews();
		} else {
			cachedList = array;
			
			// An empty array hides the flow part, which setLoadingDone then treats as done.
			if(cachedList.length() == 0) {
				flowLayout.setVisibility(View.GONE);
			} else {
				flowLayout.setVisibility(View.VISIBLE);
				buildFlowItems(array);
			}
		}
	}

	public void bindHeaderCard(String user, String coverUrl, String vUrl) {
		TextView userName = headerView.findViewById(R.id.item_short_video_header_user_name);
		TextView userSummary = headerView.findViewById(R.id.item_short_video_header_goto);
		ImageView userAvatar = headerView.findViewById(R.id.item_short_video_header_img);
		ImageView userNext = headerView.findViewById(R.id.item_short_video_go);

		// 设置JingyanCard显示的用户名
		userName.setText(user);
		userName.setTextColor((int) ThemeColors.getTheme(theme)[1]);
		// This label is the click target that onClick uses to open pageUrl.
		userSummary.setText("去源网");
		userSummary.setOnClickListener(this);

		imageLoader.displayImage(coverUrl, userAvatar, ImageDisplayOptions.createOptions());
		// Places a theme gradient circle behind the avatar image.
		applyCircleBackground(userAvatar);

		userNext.setColorFilter((int) ThemeColors.getTheme(theme)[1]);
	}

	/**
	 * 循环使用背景，有多种效果
	 * @param view 需要设置背景色的控件
	 */
	public void applyGradientBackground(View view) {
		// Wraps around the 10 palette pairs, e.g. with startIndex 7 the labels get pairs 7, 8, 9,
		// 0, 1 and so on.
		if (gradientIndex >= gradientColors.length) {
			gradientIndex = 0;
		}
		// 循环使用背景
		int color[], alpha;
		// Plain mode uses the theme colours at full opacity; colourful mode uses the palette pair
		// in reverse order at alpha 200.
		if(!colorful) {
			color = new int[] { (int) ThemeColors.getTheme(theme)[2], (int) ThemeColors.getTheme(theme)[1] };
			alpha = 255;

		} else {
			color = new int[] { Color.parseColor(gradientColors[gradientIndex][1]), Color.parseColor(gradientColors[gradientIndex][0]) };
			alpha = 200;
		}

		GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TR_BL, color);
		drawable.setCornerRadius(15);
		drawable.setAlpha(alpha);

		view.setBackground(drawable);
		// Advances even in plain mode, so switching modes keeps the order of positions.
		gradientIndex++;
	}

	public void showErrorTips() {
		// A parent means the tip is already shown.
		if (errorView.getParent() == null) {
			listLayout.addView(errorView);
		}
	}

	public void applyCircleBackground(View view) {
		GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TR_BL, new int[] { (int) ThemeColors.getTheme(theme)[2], (int) ThemeColors.getTheme(theme)[1] });
		// Half the layout height as radius gives a circle when width equals height.
		drawable.setCornerRadius(view.getLayoutParams().height / 2);

		view.setBackground(drawable);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		// Stored before the base call, so processLinks and the toasts see the current visibility.
		this.userVisible = isVisibleToUser;

		// The flow view exists only after the view is created; landscape shows every line (-1),
		// portrait at most 2.
		if(isVisibleToUser && viewCreated) {
			if(requireActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				flowLayout.setMaxLine(-1); // 设置最大显示行数
			} else {
				flowLayout.setMaxLine(2); // 设置最大显示行数
			}
		}

		super.setUserVisibleHint(isVisibleToUser);
		
		// Once data has loaded, becoming visible re-dispatches the current configuration.
		if(isVisibleToUser && viewCreated && dataLoaded) {
			onConfigurationChanged(requireActivity().getResources().getConfiguration());	// 横竖屏切换要动态设置
		}
	}
}
