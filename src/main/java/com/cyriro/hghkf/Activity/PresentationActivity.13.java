package com.cyriro.hghkf.Activity;

import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.wbtrans.usapp.omni.R;
import app.activity.dialog.AlertDialogWrapper;
import download.DownloadItem;
import imagecache.BlurConfig;
import imageload.ImageLoadListener;
import imageoptions.ImageDisplayOptions;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import loadfailure.LoadFailure;
import org.json.JSONException;
import org.json.JSONObject;
import app.prefs.XmlPreferences;
import DorveLix.ThemeColors;
import videomatch.ParseListener;
import videomatch.ResultListener;
import com.cyriro.hghkf.Activity.SourceConfig;
import com.cyriro.hghkf.Activity.SourceRegistry;
import app.dns.WebCodeGetter;

public class PresentationActivity extends BaseActivity implements ParseListener, View.OnClickListener, View.OnLongClickListener, ResultListener {
    public WebCodeGetter adapter;
    public String subjectId;
    public TextView titleText;
    public ImageView posterView;
    public LinearLayout episodeLayout;
    public final HashMap cacheMap = new HashMap<>();
    public SharedPreferences prefs2;
    public LinkedHashMap sourceUrls;
    public ImageLoader imageLoader;

    public String sourceName2;
    public String keyword;
    public String channel;
    public String year;
    public boolean fromLocal;
    public boolean requestFlag;
    public boolean configFlag;
    public boolean useSniffer = false;

    public TextView statusView;
    public TextView emptyHintView;

    public SourceConfig sniffConfig;
    public int themeIndex;
    public ArrayList selectedItems;
    public SourceRegistry sourceProvider;
    public LinearLayout adContainer;

    public final void loadSourceUrl() {
        String url = this.subjectId;
        // Only an id made entirely of digits and not containing "sogou.com" is expanded into a
        // mobile subject page URL; any other id is loaded as the URL itself.
        if (!this.subjectId.contains("sogou.com") && this.subjectId.matches("\\d*")) {
            url = "https://m.douban.com/movie/subject/" + this.subjectId + "/?refer=home";
        }
        
        if (useSniffer) {
            adapter.loadWebCode(0, appendRequestHeaders(url), WebCodeGetter.LoadMode.NetReturn_LocalSave_FailLocalReturn);
        } else {
            WebCodeGetter.LoadMode mode;
            // Loading from local, or turning off "webCodeUseCache", makes the network go first
            // with the saved copy as fallback. Otherwise a stored copy is returned and the network
            // is fetched only the first time.
            if (fromLocal || !prefs2.getBoolean("webCodeUseCache", true)) {
                mode = WebCodeGetter.LoadMode.NetReturn_LocalSave_FailLocalReturn;
            } else {
                mode = WebCodeGetter.LoadMode.LocalReturn_NetSaveWhenFirst;
            }
            adapter.loadWebCode(0, appendRequestHeaders(url), mode);
            
            // With a year set, the sniff fallback starts right after the request is issued,
            // without waiting for its result.
            if (!TextUtils.isEmpty(year)) {
                fallbackToSniff();
            }
        }
    }

    public void saveSourceChoice(String source, String excludeSource) {
        // Matches are collected first and removed afterwards, because removing children inside the
        // index loop would shift later children and skip some.
        List toRemove = new LinkedList<>();
        for (int i = 0; i < episodeLayout.getChildCount(); i++) {
            View child = episodeLayout.getChildAt(i);
            if (child != null) {
                TextView tv = (TextView) child.findViewById(R.id.item_source_name);
                if (tv != null) {
                    String sourceText = tv.getText().toString();
                    // This is substring matching, so every item whose name contains the source is
                    // removed. The one exception is a name exactly equal to excludeSource; a null
                    // excludeSource excludes nothing.
                    if (sourceText.contains(source) && (excludeSource == null || !sourceText.equals(excludeSource))) {
                        toRemove.add(child);
                    }
                }
            }
        }
        for (View view : (List<View>) toRemove) {
            TextView sourceNameView = (TextView) view.findViewById(R.id.item_source_name);
            if (sourceNameView != null) {
                cacheMap.remove(sourceNameView.getText().toString());
            }
            episodeLayout.removeView(view);
            CheckToReGetItem(view);
        }
    }

    public final void removeSourceAndSwitchNext(String sourceName, String reason) {
        try {
            new StringBuilder().append("removeSourceAndSwitchNext: ").append(sourceName).append(", reason: ").append(reason).append(", sourceCount: ").append(episodeLayout.getChildCount());
            View failedView = null;
            // Every label is reset here, not only the failed one, so only the source chosen below
            // ends up highlighted. If several names are equal, the last one found is removed.
            for (int i = 0; i < episodeLayout.getChildCount(); i++) {
                View child = episodeLayout.getChildAt(i);
                if (child != null) {
                    TextView tv = (TextView) child.findViewById(R.id.item_source_name);
                    if (tv != null) {
                        String name = tv.getText().toString();
                        if (name.equals(sourceName)) {
                            failedView = child;
                        }
                        resetSourceView(tv);
                    }
                }
            }
            // The URL and cache entries are dropped only when a matching view was found.
            if (failedView != null) {
                episodeLayout.removeView(failedView);
                sourceUrls.remove(sourceName);
                cacheMap.remove(sourceName);
                new StringBuilder().append("removed source: ").append(sourceName).append(", remaining: ").append(episodeLayout.getChildCount());
            }
            // The replacement is always the first remaining item. With none left, a hint is shown
            // instead.
            if (episodeLayout.getChildCount() > 0) {
                View nextView = episodeLayout.getChildAt(0);
                if (nextView != null) {
                    TextView nextTv = (TextView) nextView.findViewById(R.id.item_source_name);
                    if (nextTv != null) {
                        String nextSource = nextTv.getText().toString();
                        new StringBuilder().append("switching to: ").append(nextSource);
                        showToast(sourceName + " " + reason + "，正在切换...");
                        highlightSourceView(nextTv);
                        playSource(nextSource);
                    }
                }
            } else {
                showToast("所有来源均无法获取选集");
                emptyHintView.setText("暂无可用来源，请返回重试或切换其他影片");
            }
        } catch (Throwable e) {
            new StringBuilder().append("removeSourceAndSwitchNext crashed: ").append(e.getMessage());
            showToast("切换来源异常");
        }
    }

    public void resetSourceView(TextView sourceNameView) {
        sourceNameView.setTextColor(getResources().getColor(R.color.textDefaultColor));
        sourceNameView.setBackground(null);
    }

    public final void showToast(String message) {
        try {
            // No toast is shown once the activity is finishing, and toast errors are ignored.
            if (!isFinishing()) {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    public void loadPoster(final ImageView imageView, String imageUrl) {
        // These BlurConfig settings are static, so they are set on every call before the blur
        // starts.
        BlurConfig.halfHeight = false;
        BlurConfig.horizontalRadius = 5.0f;
        BlurConfig.verticalRadius = 5.0f;
        BlurConfig.passCount = 8;
        this.imageLoader.loadImage(imageUrl, ImageDisplayOptions.defaultOptions(), new ImageLoadListener() { 

            @Override 
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override 
            public void onLoadingFailed(String imageUri, View view, LoadFailure failReason) {
            }

            @Override 
            public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                if (bitmap != null) {
                    // The blurred drawable arrives as msg.obj. The source bitmap is recycled only
                    // after the drawable is set, so it must not be used after this message.
                    final Handler delayHandler = new Handler(){

                        @Override
                        public void handleMessage(Message msg) {
                            super.handleMessage(msg);
                            Drawable blurredDrawable = (Drawable) msg.obj;
                            imageView.setImageDrawable(blurredDrawable);
                            bitmap.recycle();
                        }
                    };
                    // The handler is added to the activity's handler list.
                    PresentationActivity.handlerList(PresentationActivity.this).add(delayHandler);
                    BlurConfig.blurInBackground(bitmap, delayHandler);
                }
            }

            @Override 
            public void onLoadingCancelled(String imageUri, View view) {
            }
        });
    }

    public void loadSearchRule() {
        SharedPreferences sharedPreferences = XmlPreferences.open(this, "subscribe");
        try {
            // A missing "customData" gives "{}". getJSONObject then throws for the missing
            // "searchManager" key, the exception is swallowed, and no dialog is shown.
            JSONObject customData = new JSONObject(sharedPreferences.getString("customData", "{}"));
            JSONObject searchRule = customData.getJSONObject("searchManager");
            // Rules are stored under "name@channel@year"
            String keyword = PresentationActivity.this.keyword + "@" + PresentationActivity.this.channel + "@" + PresentationActivity.this.year;
            boolean needReplace = true;
            boolean matchYear = true;
            boolean matchName = true;
            String data = keyword;
            // Rules are keyed by the full "name@channel@year" string. "final" wins over "replace"
            // and clears the name-split box. With no rule, the key itself is edited and all three
            // boxes start checked.
            if (searchRule.has(keyword)) {
                JSONObject jsonData = searchRule.getJSONObject(keyword);
                if (jsonData.has("final")) {
                    data = jsonData.getString("final");
                    needReplace = false;
                } else if (jsonData.has("replace")) {
                    data = jsonData.getString("replace");
                }
                // Each group needs at least one character, so "Film@@2019" does not match and both
                // match flags stay set. "Film@ @2019" matches with a blank channel, which clears
                // matchName.
                Matcher matcher = Pattern.compile("(.+)@(.+)@(.+)").matcher(data);
                if (matcher.find()) {
                    String matchType = matcher.group(2);
                    if (matchType == null || matchType.trim().isEmpty()) {
                        matchName = false;
                    }
                    String matchYearStr = matcher.group(3);
                    if (matchYearStr == null || matchYearStr.trim().isEmpty()) {
                        matchYear = false;
                    }
                }
            }
            View v = getLayoutInflater().inflate(R.layout.item_presentation_search_edit, null);
            final EditText editText = v.findViewById(R.id.item_presentation_search_edit_view);
            editText.setText((CharSequence)data);
            final CheckBox radioButton = v.findViewById(R.id.search_manager_name_split);
            // Element 1 of the theme array is cast to Integer and used as the accent color for
            // tints, highlights and the button.
            radioButton.setButtonTintList(ColorStateList.valueOf((int)((Integer) ThemeColors.getTheme(themeIndex)[1])));
            radioButton.setChecked(needReplace);
            final CheckBox radioButton2 = v.findViewById(R.id.search_manager_matche_type);
            radioButton2.setButtonTintList(ColorStateList.valueOf((int)((Integer)ThemeColors.getTheme(themeIndex)[1])));
            radioButton2.setChecked(matchName);
            final CheckBox radioButton3 = v.findViewById(R.id.search_manager_matche_year);
            radioButton3.setButtonTintList(ColorStateList.valueOf((int)((Integer)ThemeColors.getTheme(themeIndex)[1])));
            radioButton3.setChecked(matchYear);
            final AlertDialogWrapper.AlertDialogBuilderWrapper builder = new AlertDialogWrapper.AlertDialogBuilderWrapper(this);
            builder.setBuilderTitle("调整匹配数据：");
            builder.setBuilderView(v);
            // The starting values are kept so saveSearchRule can compare them with the user's
            // edits.
            final boolean oldIsReplace = needReplace;
            final String oldData = data;
            builder.setPositiveButton("确定", (dialog1, which) -> saveSearchRule(editText, radioButton2, radioButton3, oldData, radioButton, oldIsReplace, dialog1, which));
            final AlertDialogWrapper dialog = builder.create();
            dialog.show();
            // -1 is the value of DialogInterface.BUTTON_POSITIVE.
            dialog.getButton(-1).setTextColor(((Integer)ThemeColors.getTheme(themeIndex)[1]).intValue());
        } catch (JSONException e) {
        }
    }

    public void highlightSourceView(TextView textView) {
        GradientDrawable drawable = new GradientDrawable();
        // Half the layout height gives rounded ends; a height of 61 gives a radius of 30 because
        // of integer division.
        drawable.setCornerRadius(textView.getLayoutParams().height / 2);
        drawable.setColor(((Integer)ThemeColors.getTheme(themeIndex)[1]).intValue());
        textView.setTextColor(Color.WHITE);
        textView.setBackground(drawable);
    }

    public void selectItemForDownloadEvent(View v) {
        // Items need the source map, and outside sniffer mode they also need sniffConfig, whose
        // fields fill the download item.
        if (sourceProvider == null || sourceProvider.getSourceMap() == null) {
            Toast.makeText(this, "选集数据加载中，请稍候", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!useSniffer && sniffConfig == null) {
            Toast.makeText(this, "来源配置加载中，请稍候", Toast.LENGTH_SHORT).show();
            return;
        }
        ViewGroup parentView;
        try {
            // The select icon sits in the clicked view's grandparent. A missing parent, icon or
            // tag just ignores the click.
            parentView = (ViewGroup) v.getParent().getParent();
        } catch (Exception e) {
            return;
        }
        ImageView selectIcon = (ImageView) parentView.findViewById(R.id.item_label_select);
        if (selectIcon == null) {
            return;
        }
        String sourceName = (String) v.getTag();
        if (sourceName == null) {
            return;
        }
        String sourceContent = (String) sourceProvider.getSourceMap().get(sourceName);
        
        // The icon's visibility is the selection state. Deselecting removes only the first item
        // whose page URL equals the tag.
        if (selectIcon.getVisibility() == View.VISIBLE) {
            selectIcon.setVisibility(View.GONE);
            Iterator it = selectedItems.iterator();
            while (it.hasNext()) {
                DownloadItem item = (DownloadItem) it.next();
                if (item.getPageUrl().equals(sourceName)) {
                    it.remove();
                    break;
                }
            }
        } else {
            selectIcon.setVisibility(View.VISIBLE);
            DownloadItem downloadItem;
            if (useSniffer) {
                // In sniffer mode the chapter, intro, page and summary fields are left null.
                downloadItem = new DownloadItem(keyword, sourceName2, sourceName, sourceContent, null, null, null, null, null, readIntSetting("sniffWait"));
            } else {
                downloadItem = new DownloadItem(keyword, sourceName2, sourceName, sourceContent, sniffConfig.getLastChapter(), sniffConfig.getChapterUrl(), sniffConfig.getIntro(), sniffConfig.getPageUrl(), sniffConfig.getSummary(), readIntSetting("sniffWait"));
            }
            selectedItems.add(downloadItem);
        }
    }
}
