/*
 * Builds a tabbed pager screen whose tabs come from remote config. initViews styles the header,
 * then fetches the "inform" array into ads; success or failure, it then calls loadPages. loadPages
 * fetches the "home" page list, falls back to four built-in pages when that list is missing or
 * unusable, and calls itself again. On the second pass it builds one tab button and one
 * MoreFragment per page. Tab clicks, page swipes and the sliding indicator line stay in step
 * through currentIndex and pageCount.
 */
package PelsaNia;

import app.folder.TabPagerAdapter;

import DorveLix.ThemeColors;

import app.remote.ConfigManager;

import app.prefs.XmlPreferences;

import app.ads.DensityUtil;

import app.ads.ScreenUtils;

import app.ads.StatusBarHelper;

import app.config.ArrayCallback;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.wbtrans.usapp.omni.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class PagesFragment extends LazyLoadFragment {
    public ViewPager viewPager;
    public LinearLayout tabBar;
    public View tableLine;
    /**
     * Each element is a String[] of {title, url} or {title, url, spare url}; the list is raw, so
     * reads cast back to String[].
     */
    public final ArrayList pages = new ArrayList<>();
    /**
     * Index of the last selected page, used as the base position of the indicator while scrolling.
     */
    public int currentIndex;
    public int pageCount;
    /**
     * Theme index read from the "themes" preferences and used to pick the indicator colour from
     * ThemeColors.
     */
    public int theme;
    public SharedPreferences prefs;
    /**
     * Set before loadPages first runs, because both callbacks below assign it before calling
     * loadPages; the tab-building pass reads its length.
     */
    public JSONArray ads;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_main;
    }

    @Override
    public void initViews(View view) {
        viewPager = view.findViewById(R.id.fragment_main_viewpager);
        tabBar = view.findViewById(R.id.fragment_main_pages_bar);
        prefs = XmlPreferences.open(getContext(), "themes");
        theme = prefs.getInt("theme", 0);
        View statusBarPlaceholder = view.findViewById(R.id.fragment_main_container);
        // Top padding equal to the status bar height keeps the content below the status bar.
        statusBarPlaceholder.setPadding(0, (int) StatusBarHelper.getStatusBarHeight(getContext()), 0, 0);
        tableLine = view.findViewById(R.id.fragment_main_table_line);
        View tableLineImg = tableLine.findViewById(R.id.fragment_main_table_line_image);
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setCornerRadius(DensityUtil.dpToPx(requireContext(), 3.0F));
        // Slot 1 of the selected theme's colour array tints the indicator bar.
        gradientDrawable.setColor((int) ThemeColors.getTheme(theme)[1]);
        tableLineImg.setBackground(gradientDrawable);
        View searchBar = view.findViewById(R.id.actionbar_search_bar);
        GradientDrawable drawable = new GradientDrawable();
        // A corner radius of half the view's height turns the search bar background into a pill
        // shape.
        drawable.setCornerRadius(searchBar.getLayoutParams().height / 2);
        drawable.setColor(getResources().getColor(R.color.backgroundShallowColor));
        searchBar.setBackground(drawable);
        configManager = ConfigManager.getInstance(getContext());
        configManager.loadConfig("inform", true, new ArrayCallback() {
            public void handleArray(JSONArray data) {
                ads = data;
                loadPages();
            }

            @Override
            public void onFailure(String error) {
                // An empty array means no page receives an adObject, but the pages still load.
                ads = new JSONArray();
                loadPages();
            }

            @Override
            public void onSuccess(Object o) {
                // The result is assumed to be a JSONArray; any other type fails the cast here.
                handleArray((JSONArray) o);
            }
        });
    }

    public ConfigManager configManager;

    /**
     * Two-pass method: while pages is empty it only fetches or fills the list and then re-enters;
     * once pages has entries it builds the tabs.
     */
    public void loadPages() {
        if (pages.isEmpty()) {
            configManager.loadConfig("home", true, new ArrayCallback() {
                public void handleArray(JSONArray array) {
                    // An empty remote list is treated like a failed fetch, so the built-in pages
                    // are used.
                    if (array.length() <= 0) {
                        onFailure("homeLink is empty");
                        return;
                    }
                    for (int i = 0; i < array.length(); i++) {
                        JSONArray item = array.optJSONArray(i);
                        if (item != null) {
                            // Three-item entries are reordered to {title, item[2], item[1]}, so
                            // item[2] becomes the main url and item[1] the spare. For example,
                            // ["A","x","y"] is stored as {"A","y","x"}. Entries of any other
                            // length keep only items 0 and 1. Elements that are not arrays are
                            // skipped.
                            String[] entry = item.length() == 3 ? new String[]{
                                    item.optString(0), item.optString(2), item.optString(1)
                            } : new String[]{
                                    item.optString(0), item.optString(1)
                            };
                            pages.add(entry);
                        }
                    }
                    // Calling back in is safe only if pages is now non-empty, so a list with no
                    // usable items falls through to the built-in pages.
                    if (pages.isEmpty()) {
                        onFailure("homeLink has no pages");
                        return;
                    }
                    loadPages();
                }

                @Override
                public void onFailure(String error) {
                    // Built-in pages used when the remote page list is unavailable
                    String web = System.getProperty("websearch.prefix", "https://");
                    pages.add(new String[]{"剧集",web + "wapv.sogou.com/list?abtest=3&spver=0&order=time&listTab=teleplay&filter=&start=0&len=15&emcee=&fee=%E6%AD%A3%E7%89%87",web + "m.douban.com/rexxar/api/v2/tv/recommend?refresh=0&start=0&count=20&selected_categories=%7B%22%E7%B1%BB%E5%9E%8B%22:%22%22,%22%E5%BD%A2%E5%BC%8F%22:%22%E7%94%B5%E8%A7%86%E5%89%A7%22%7D&uncollect=false&score_range=0,10&tags=%E7%94%B5%E8%A7%86%E5%89%A7&sort=U&playable=true"
                    });
                    pages.add(new String[]{"电影",web + "wapv.sogou.com/list?abtest=3&spver=0&order=time&listTab=film&filter=&start=0&len=15&emcee=&fee=%E6%AD%A3%E7%89%87",web + "m.douban.com/rexxar/api/v2/movie/recommend?refresh=0&start=0&count=20&selected_categories=%7B%22%E7%B1%BB%E5%9E%8B%22:%22%22%7D&uncollect=false&score_range=0,10&tags=&sort=U"                    });
                    pages.add(new String[]{"动漫",web + "wapv.sogou.com/list?abtest=3&spver=0&order=time&listTab=cartoon&filter=&start=0&len=15&emcee=&fee=%E4%BB%98%E8%B4%B9%E6%AD%A3%E7%89%87",web + "m.douban.com/rexxar/api/v2/tv/recommend?refresh=0&start=0&count=20&selected_categories=%7B%22%E7%B1%BB%E5%9E%8B%22:%22%E5%8A%A8%E7%94%BB%22,%22%E5%BD%A2%E5%BC%8F%22:%22%E7%94%B5%E8%A7%86%E5%89%A7%22%7D&uncollect=false&score_range=0,10&tags=%E5%8A%A8%E7%94%BB&sort=U&playable=true" });
                    pages.add(new String[]{"综艺",web + "wapv.sogou.com/list?abtest=3&spver=0&order=time&listTab=tvshow&filter=&start=0&len=15&emcee=&style=%E7%9C%9F%E4%BA%BA%E7%A7%80",web + "m.douban.com/rexxar/api/v2/tv/recommend?refresh=0&start=0&count=20&selected_categories=%7B%22%E7%B1%BB%E5%9E%8B%22:%22%22,%22%E5%BD%A2%E5%BC%8F%22:%22%E7%BB%BC%E8%89%BA%22%7D&uncollect=false&score_range=0,10&tags=%E7%BB%BC%E8%89%BA&sort=U&playable=true" });
                    // pages now has four entries, so this call takes the tab-building branch.
                    loadPages();
                }

                @Override
                public void onSuccess(Object o) {
                    handleArray((JSONArray) o);
                }
            });
        } else {
            // Posted so the width is computed after tabBar has been laid out; before layout
            // getWidth would be 0.
            tabBar.post(this::updateIndicatorWidth);
            List<Fragment> fragments = new ArrayList<>();
            for (int i = 0; i < pages.size(); i++) {
                final String[] entry = (String[]) pages.get(i);
                final View overBar = getLayoutInflater().inflate(R.layout.item_pages_button, tabBar, false);
                final Button tabButton = overBar.findViewById(R.id.tips_button);
                tabButton.setText(entry[0]);
                tabButton.setTextColor(Color.GRAY);
                tabButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                tabButton.setOnClickListener(this::selectTab);
                tabBar.addView(overBar);
                // The first tab starts in the selected style to match the pager's initial page.
                if (i == 0) {
                    tabButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                    tabButton.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                    tabButton.setTextColor(requireContext().getResources().getColor(R.color.textDefaultColor));
                }
                Fragment fragment = new MoreFragment();
                Bundle bundle = new Bundle();
                bundle.putString("type", entry[0]);
                bundle.putString("url", entry[1]);
                // Only three-element entries carry a spare url; MoreFragment gets no urlSpare key
                // for two-element entries.
                if (entry.length == 3) {
                    bundle.putString("urlSpare", entry[2]);
                }
                bundle.putInt("pageIndex", i);
                try {
                    // Ads are matched to pages by index. Pages beyond the end of ads get no
                    // adObject. A non-object element throws JSONException, which is caught, so
                    // that page is still added without an ad.
                    if (ads.length() > i) {
                        bundle.putString("adObject", ads.getJSONObject(i).toString());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                fragment.setArguments(bundle);
                fragments.add(fragment);
            }
            FragmentManager fragmentManager = getChildFragmentManager();
            TabPagerAdapter adapter = new TabPagerAdapter(fragmentManager, fragments);
            viewPager.setAdapter(adapter);
            // Tab count used below to divide the screen width into one slot per tab.
            pageCount = fragments.size();
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)  tableLine.getLayoutParams();
                    // The indicator margin is the base slot (currentIndex × slot width) moved by
                    // the swipe fraction. Take a screen width of 1080 and 4 pages, so each slot is
                    // 270. Swiping forward from page 1 with offset 0.5 gives 0.5×270 + 270 = 405.
                    // Swiping back to position 0 with offset 0.25 gives −0.75×270 + 270 = 67.5,
                    // truncated to 67.
                    if (currentIndex > position) {
                        params.leftMargin = (int) (-(1 - positionOffset) * (ScreenUtils.getScreenWidth(getActivity()) * 1.0 / pageCount) + currentIndex * (ScreenUtils.getScreenWidth(getActivity()) / pageCount));
                    } else {
                        params.leftMargin = (int) (positionOffset * (ScreenUtils.getScreenWidth(getActivity()) * 1.0 / pageCount) + currentIndex * (ScreenUtils.getScreenWidth(getActivity()) / pageCount));
                    }
                     tableLine.setLayoutParams(params);
                }

                @Override
                public void onPageSelected(int position) {
                    // Restyles every tab, making the selected one bold at 16dp and the rest gray
                    // at 13dp. This keeps the tabs right after swipes as well as clicks.
                    for (int i = 0; i < tabBar.getChildCount(); i++) {
                        View overBar = tabBar.getChildAt(i);
                        TextView tv =  overBar.findViewById(R.id.tips_button);
                        if (i == position) {
                            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                            tv.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                            tv.setTextColor(requireContext().getResources().getColor(R.color.textDefaultColor));
                        } else {
                            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                            tv.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                            tv.setTextColor(Color.GRAY);
                        }
                        // Recording the new page here gives onPageScrolled the base for its next
                        // margin calculation.
                        currentIndex = position;
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });

        }
    }

    /**
     * Makes the indicator one tab wide, for example a 1080px bar with 4 pages gives 270. It is
     * only posted from the tab-building branch, where pages is non-empty, so the division never
     * uses zero.
     */
    public final void updateIndicatorWidth() {
        ViewGroup.LayoutParams params = tableLine.getLayoutParams();
        params.width = tabBar.getWidth() / pages.size();
        tableLine.setLayoutParams(params);
    }

    /**
     * Finds the clicked button by identity and switches the pager to its index. Buttons before it
     * are reset to the unselected style. The loop returns at the match, so later buttons are
     * restyled only by onPageSelected when the page changes.
     */
    public final void selectTab(View view) {
        for (int i = 0; i < tabBar.getChildCount(); i++) {
            View overBar = tabBar.getChildAt(i);
            Button button = overBar.findViewById(R.id.tips_button);
            if (button == view) {
                button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                button.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                button.setTextColor(requireContext().getResources().getColor(R.color.textDefaultColor));
                viewPager.setCurrentItem(i);
                return;
            } else {
                button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                button.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                button.setTextColor(Color.GRAY);
            }
        }
    }

    /**
     * Left empty: all loading starts from initViews through the config callbacks.
     */
    @Override
    public void loadData() {

    }
}
