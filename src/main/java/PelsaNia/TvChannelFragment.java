/*
 * Shows a TV channel list fetched through a subscription, in two forms: "Normal" entries become
 * rows with a logo, source count, definition and an expandable programme guide, and "NotEPG"
 * entries become gradient chips in a flex layout. Tapping a row or chip opens a player activity
 * with that channel's JSON. The guide button requests a dated EPG URL through the web loader, and
 * the EventBus result, filtered by tag, fills that row's container. Pull-to-refresh reloads the
 * list, guarded by the loading flag, and restarts the chip colour rotation from the same index.
 */
package PelsaNia;

import DorveLix.ThemeColors;

import app.config.ArrayCallback;
import app.json.SubscribeManager;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import app.image.ImageDisplayOptions;
import app.activity.AppPlayerActivity;
import app.prefs.XmlPreferences;
import app.ads.StatusBarHelper;
import app.dns.ErrorInfo;
import app.dns.ResultInfo;
import app.dns.WebCodeGetter;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.cyriro.hghkf.Activity.PlayerActivity;
import com.cyriro.hghkf.Widget.SwipeView.SwipeRefreshLayout;
import com.google.android.flexbox.FlexboxLayout;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.wbtrans.usapp.omni.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TvChannelFragment extends LazyLoadFragment implements View.OnClickListener {

  public LinearLayout normalChannelLayout;
  public FlexboxLayout flowLayout;
  public LinearLayout errorTipsLayout;
  public SwipeRefreshLayout swipeRefreshLayout;
  /**
   * Set by refreshData and cleared by both callbacks; the first load, which comes from lazyLoad,
   * does not set it.
   */
  public boolean loading;
  public TextView actionbarName;
  public ImageLoader imageLoader;
  public LinearLayout actionbarContainer;
  public WebCodeGetter epgLoader;
  public SharedPreferences themePrefs, settingPrefs;
  public int themeIndex;
  public boolean colorful;
  /**
   * Creation time in milliseconds, sent to the player as "from" and compared with exit events to
   * pick out this instance.
   */
  public final String instanceTag = String.valueOf(System.currentTimeMillis());

  @Override
  public int getLayoutId() {

    return R.layout.fragment_tv;
  }

  @Override
  public void initViews(View rootView) {

    // Registered here and unregistered in onDestroy; initViews runs only once per view, so
    // registration happens once.
    EventBus.getDefault().register(this);
    normalChannelLayout = rootView.findViewById(R.id.fragment_tv_linear_layout);
    flowLayout = rootView.findViewById(R.id.fragment_tv_flow_layout);
    errorTipsLayout = rootView.findViewById(R.id.fragment_tv_error_tips);
    epgLoader = new WebCodeGetter(this, getContext());
    themePrefs = XmlPreferences.open(getActivity(), "themes");
    settingPrefs = XmlPreferences.open(getActivity(), "setting");
    themeIndex = themePrefs.getInt("theme", 0);
    colorful = themePrefs.getBoolean("colorful", true);
    ImageLoaderConfiguration config = ImageDisplayOptions.createConfig(getContext());
    imageLoader = ImageLoader.getInstance();
    imageLoader.init(config);
    actionbarContainer = rootView.findViewById(R.id.fragment_tv_actionbar_container);
    // Top padding equal to the status bar height keeps the action bar below the status bar.
    actionbarContainer.setPadding(0, (int) StatusBarHelper.getStatusBarHeight(getContext()), 0, 0);
    actionbarName = actionbarContainer.findViewById(R.id.normal_actionbar_name);
    actionbarName.setText("电视直播");
    swipeRefreshLayout = rootView.findViewById(R.id.fragment_tv_swipe_layout);
    swipeRefreshLayout.setMode(SwipeRefreshLayout.Mode.PULL_FROM_START);
    // The spinner alternates between theme entries 2 and 1, the same pair used for non-colourful
    // chips.
    swipeRefreshLayout.setColorSchemeColors(
      (int) ThemeColors.getTheme(themeIndex)[2],
      (int) ThemeColors.getTheme(themeIndex)[1],
      (int) ThemeColors.getTheme(themeIndex)[2],
      (int) ThemeColors.getTheme(themeIndex)[1]
    );
    swipeRefreshLayout.setOnRefreshListener(this::refreshData);
    // Math.random() is below 1, so with ten colour pairs the start index is 0 to 9; refreshData
    // restores this same value.
    initialColorIndex = colorIndex = (int) (Math.random() * gradientColors.length);
  }

  @Override
  public void loadData() {

    Context context = getContext();
    // With no context the fragment is detached, so it returns before touching any views.
    if (context == null) return;
    swipeRefreshLayout.setRefreshing(true);
    errorTipsLayout.setVisibility(View.GONE);
    SubscribeManager.getInstance(context.getApplicationContext()).subscribe("televisionList", new ArrayCallback<JSONArray>() {
      @Override
      public void onSuccess(JSONArray response) {

        // A list that arrives after the fragment left its activity is not drawn.
        if (getContext() != null) renderChannels(response);
        swipeRefreshLayout.setRefreshing(false);
        loading = false;
      }

      @Override
      public void onFailure(String error) {

        // The error tips that loadData hid are shown again; channel views from an earlier load
        // stay in place.
        swipeRefreshLayout.setRefreshing(false);
        loading = false;
        errorTipsLayout.setVisibility(View.VISIBLE);
      }
    });
  }

  private void refreshData() {

    if (loading) return;
    loading = true;
    // Restarting from the saved index gives the chips the same colours on every refresh.
    colorIndex = initialColorIndex;
    loadData();
  }

  /**
   * Each pair is a hex colour; applyGradientBackground uses index 1 as the start colour and index
   * 0 as the end colour.
   */
  public String[][] gradientColors = new String[][]{
    {"#3578ff", "#6195ff"},
    {"#00d651", "#34f47d"},
    {"#da8a00", "#ffaa16"},
    {"#ff6196", "#ff85ae"},
    {"#1ddca8", "#3ef2c1"},
    {"#a910e8", "#c44af6"},
    {"#7dd81c", "#97ec3d"},
    {"#ff4967", "#ff7289"},
    {"#0aa6c7", "#2ec3e3"},
    {"#ed1fed", "#ff4eff"}
  };

  public int initialColorIndex;
  public int colorIndex;

  public void applyGradientBackground(View target) {

    // Wraps around the table: with a start of 8, the chips get pairs 8, 9, 0, 1 and so on.
    if (colorIndex >= gradientColors.length) colorIndex = 0;
    int start;
    int end;
    int alpha;
    // Theme mode draws the theme colours fully opaque, and colourful mode uses alpha 200 of 255;
    // colorIndex advances in both modes.
    if (!colorful) {
      start = (int) ThemeColors.getTheme(themeIndex)[2];
      end = (int) ThemeColors.getTheme(themeIndex)[1];
      alpha = 255;
    } else {
      start = Color.parseColor(gradientColors[colorIndex][1]);
      end = Color.parseColor(gradientColors[colorIndex][0]);
      alpha = 200;
    }
    GradientDrawable gradientDrawable = new GradientDrawable(
      GradientDrawable.Orientation.TR_BL,
      new int[]{start, end}
    );
    gradientDrawable.setCornerRadius(15);
    gradientDrawable.setAlpha(alpha);
    target.setBackground(gradientDrawable);
    colorIndex++;
  }

  public void applyRoundBackground(ImageView target) {

    GradientDrawable shape = new GradientDrawable();
    // Half the layout height gives fully rounded ends, using integer division (a height of 45
    // gives 22). This needs layout params with a fixed height.
    shape.setCornerRadius(target.getLayoutParams().height / 2);
    shape.setColor(getResources().getColor(R.color.backgroundShallowColor));
    target.setBackground(shape);
  }

  public void renderEpg(ResultInfo info) {

    // The data is the row's guide container that onClick passed to getWebCodeWithData.
    final LinearLayout epgLayout = (LinearLayout) info.getData();
    // Old entries are cleared so that reopening the guide does not duplicate them.
    epgLayout.removeAllViews();
    epgLayout.setVisibility(View.VISIBLE);
    String response = info.getSource();
    try {
      long today = new Date().getTime();
      JSONObject epgObject = new JSONObject(response);
      JSONArray array = epgObject.getJSONArray("EPG");
      for (int epgIndex = 0; epgIndex < array.length(); epgIndex++) {
        JSONObject main = array.getJSONObject(epgIndex);
        // times come in seconds; append "000" to get milliseconds
        long low = Long.parseLong(main.getString("startTime") + "000");
        long high = Long.parseLong(main.getString("endTime") + "000");
        View epgView = getLayoutInflater().inflate(R.layout.item_tv_epg, epgLayout, false);
        TextView epgTime = epgView.findViewById(R.id.item_epg_time);
        TextView epgName = epgView.findViewById(R.id.item_epg_name);
        Date date = new Date(low);
        epgTime.setText(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(date));
        epgName.setText(main.getString("title"));
        epgLayout.addView(epgView);
        // The programme airing now, with inclusive bounds, is shown in bold at 13dp.
        if (low <= today && today <= high) {
          epgTime.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
          epgTime.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
          epgName.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
          epgName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void renderChannels(JSONArray array) {

    // Both containers are cleared so that a refresh replaces the list instead of appending to it.
    normalChannelLayout.removeAllViews();
    flowLayout.removeAllViews();
    try {
      for (int json = 0; json < array.length(); json++) {
        JSONObject main = array.getJSONObject(json);
        String uiType = main.getString("uiType");
        int id = -1;
        // Any other uiType leaves id at -1, and the entry is skipped.
        switch (uiType) {
          case "Normal": {
            id = 0;
            break;
          }
          case "NotEPG": {
            id = 1;
            break;
          }
        }
        if (id == 0) {
          View normalView = getLayoutInflater().inflate(R.layout.item_tv_normal, normalChannelLayout, false);
          ImageView img = normalView.findViewById(R.id.item_tv_normal_image);
          applyRoundBackground(img);
          String tvLogo = main.getString("tvLogo");
          // A logo value without an http prefix is treated as a file name on the logo host.
          if (!tvLogo.startsWith("http"))
            tvLogo = "http://tvlogo.example/tvLogo/" + tvLogo;

          imageLoader.displayImage(tvLogo, img, ImageDisplayOptions.createOptions(ImageDisplayOptions.Orientation.CIRCLE));
          TextView normalName = normalView.findViewById(R.id.item_tv_normal_name);
          normalName.setText(main.getString("tvName"));
          // The whole channel JSON is stored as text, and the row click reads it back to open the
          // player.
          normalName.setTag(main.toString());
          TextView tvSources = normalView.findViewById(R.id.item_tv_normal_source_info);
          tvSources.setText("来源：" + main.getJSONArray("tvList").length());
          TextView tvDefinition = normalView.findViewById(R.id.item_tv_definition_info);
          // Only the first tvList entry is read; an empty tvList throws JSONException, which stops
          // rendering of the remaining channels.
          tvDefinition.setText("清晰度：" + main.getJSONArray("tvList").getJSONObject(0).getString("tvUrlTips"));
          LinearLayout epgLayout = normalView.findViewById(R.id.item_tv_normal_epg_container);
          // epgIndex becomes the channel path segment of the EPG URL built in onClick.
          epgLayout.setTag(main.getString("epgIndex"));
          Button normalButton = normalView.findViewById(R.id.item_tv_normal_button);
          // The button carries its own row's container, so onClick can find it without a lookup.
          normalButton.setTag(epgLayout);
          normalButton.setOnClickListener(this);
          normalButton.setTextColor((int) ThemeColors.getTheme(themeIndex)[1]);
          normalView.findViewById(R.id.item_tv_normal_parent).setOnClickListener(this);
          normalChannelLayout.addView(normalView);
        } else if (id == 1) {
          final View flowView = getLayoutInflater().inflate(R.layout.item_flow, flowLayout, false);
          TextView flowName = flowView.findViewById(R.id.item_flow_name);
          flowName.setText(main.getString("tvName"));
          applyGradientBackground(flowName);
          // The tag is the JSONObject itself; onClick calls toString on it to get the JSON text.
          flowName.setTag(main);
          flowName.setOnClickListener(this);
          flowLayout.addView(flowView);
        }
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  public void openPlayer(String json) {

    Intent intent = new Intent(getActivity(), AppPlayerActivity.class);
    intent.putExtra("playType", "unknown");
    intent.putExtra("json", json);
    intent.putExtra("actionbarIsWhite", false);
    intent.putExtra("isTv", true);
    // The player returns this value in exit events, so only the fragment that opened it reacts.
    intent.putExtra("from", instanceTag);
    startActivity(intent);
    getActivity().overridePendingTransition(R.anim.entry, R.anim.exit);
  }

  @Override
  public void onClick(View v) {

    switch (v.getId()) {
      case R.id.item_tv_normal_parent: {
        // A tap on the row uses the JSON tag set on the name view in renderChannels.
        View viewNormalName = v.findViewById(R.id.item_tv_normal_name);
        if (viewNormalName != null && viewNormalName.getTag() != null) {
          openPlayer(viewNormalName.getTag().toString());
        }
        return;
      }
      case R.id.item_flow_name: {
        Object tag = v.getTag();
        if (tag != null) openPlayer(v.getTag().toString());
        return;
      }
      case R.id.item_tv_normal_button: {
        // A button whose tag is not a container does nothing.
        if (!(v.getTag() instanceof LinearLayout)) break;
        LinearLayout epgLayout = (LinearLayout) v.getTag();
        Button epgButton = (Button) v;
        // The button text holds the state: "︿" means expanded, so this branch collapses the guide
        // and clears it.
        if (epgButton.getText().toString().equals("︿")) {
          epgLayout.removeAllViews();
          epgLayout.setVisibility(View.GONE);
          epgButton.setText("﹀");
        } else {
          // Every row's guide is collapsed first, so only the clicked guide is open afterwards.
          for (int normalIndex = 0; normalIndex < normalChannelLayout.getChildCount(); normalIndex++) {
            View normalView = normalChannelLayout.getChildAt(normalIndex);
            ((Button) normalView.findViewById(R.id.item_tv_normal_button)).setText("﹀");
            normalView.findViewById(R.id.item_tv_normal_epg_container).setVisibility(View.GONE);
          }
          String url = System.getProperty("websearch.prefix", "http://") + "iepg.app.cctv.com/api/getEPG/" + (String) epgLayout.getTag() + new SimpleDateFormat("/yyyy/MM/dd", Locale.getDefault()).format(new Date());
          // The container passed as data comes back through ResultInfo.getData in renderEpg.
          epgLoader.getWebCodeWithData(2302753, url, epgLayout);
          // The button shows the expanded state before the guide arrives; if the request fails,
          // the container stays hidden.
          epgButton.setText("︿");
        }
      }
    }
  }

  @Override
  public void onDestroy() {

    super.onDestroy();
    EventBus.getDefault().unregister(this);
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onGetWebCodeSuccess(ResultInfo result) {

    // Results tagged with anything other than this fragment are ignored.
    if (result.getTag() != this) return;
    renderEpg(result);
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onGetWebCodeFailure(ErrorInfo info) {

    info.getTag();
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  @SuppressLint("MissingPermission")
  public void onExitPIPModel(PlayerActivity.ExitPipEvent holder) {

    // Only events whose mode matches this instance's tag are handled.
    if (!TextUtils.equals(holder.mode, instanceTag)) return;
    FragmentActivity activity = getActivity();
    if (activity != null) {
      ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
      // This brings the fragment's task back to the foreground after the player leaves
      // picture-in-picture.
      am.moveTaskToFront(activity.getTaskId(), ActivityManager.MOVE_TASK_NO_USER_ACTION);
    }
  }
}
