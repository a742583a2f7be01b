/*
 * Shows search results as rows, each with a cover image, a title and three info lines, and opens a
 * detail screen when a row is tapped. The constructor initializes the shared image loader.
 * onCreateViewHolder inflates a row and caches its child views, and onBindItem fills those views
 * from items and attaches the tap handler. Each info line goes through colorize before display. A
 * tap sends the item's id, title, cover URL and year to the detail activity as intent extras.
 */
package app.folder;

import PelsaNia.SearchFragment;

import app.image.ImageDisplayOptions;

import DorveLix.ThemeColors;

import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.wbtrans.usapp.omni.R;

import java.util.ArrayList;

import app.activity.AppPresentationActivity;

/**
 * Binds search results into rows. themeIndex selects the theme whose color highlights each info
 * line's label.
 */
public class SearchResultAdapter extends RecyclerView.Adapter {

    public int themeIndex;
    public Context context;
    public ArrayList<SearchFragment.SearchItem> items;
    public ImageLoader imageLoader;

    public class SearchItemViewHolder extends RecyclerView.ViewHolder {
        public ImageView sourceImage;
        public TextView titleText;
        public TextView firstInfoText;
        public TextView secondInfoText;
        public TextView thirdInfoText;

        public View itemView;

        public SearchItemViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;

            sourceImage = itemView.findViewById(R.id.item_search_video_src);
            titleText = itemView.findViewById(R.id.item_search_video_name);
            firstInfoText = itemView.findViewById(R.id.item_search_video_info_a);
            secondInfoText = itemView.findViewById(R.id.item_search_video_info_b);
            thirdInfoText = itemView.findViewById(R.id.item_search_video_info_c);
        }
    }

    public SearchResultAdapter(Context context, ArrayList<SearchFragment.SearchItem> items, int themeIndex) {
        this.context = context;
        this.items = items;
        this.themeIndex = themeIndex;

        // ImageLoader.getInstance returns one shared instance, and displayImage requires that
        // instance to be initialized, which is why init runs here before any row is bound.
        ImageLoaderConfiguration displayOptions = ImageDisplayOptions.createConfig(context);
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(displayOptions);
    }

    public void onBindItem(SearchItemViewHolder holder, int position) {
        final SearchFragment.SearchItem item = items.get(position);

        imageLoader.displayImage(item.getCoverUrl(), holder.sourceImage, ImageDisplayOptions.createOptions(ImageDisplayOptions.Orientation.VERTICAL, 5));
        holder.titleText.setText(item.getTitle());
        holder.firstInfoText.setText(colorize(item.getScore()));
        holder.secondInfoText.setText(colorize(item.getTags()));
        holder.thirdInfoText.setText(colorize(item.getDirector()));

        // The lambda captures this bind's item, so a tap opens the item the row was last bound to;
        // each rebind replaces the listener.
        holder.itemView.setOnClickListener(view -> openDetail(item, view));
    }

    public final void openDetail(SearchFragment.SearchItem item, View view) {
        Intent intent = new Intent(context, AppPresentationActivity.class);
        // The item id travels under the "url" key, the same key VideoCardAdapter uses for its URL
        // list.
        intent.putExtra("url", item.getId());
        intent.putExtra("title", item.getTitle());
        intent.putExtra("src", item.getCoverUrl());
        intent.putExtra("year", item.getYear());
        context.startActivity(intent);
    }

    // Colors the label part of the text, up to and including the full-width colon
    public SpannableString colorize(String text) {
        SpannableString spannableString = new SpannableString(text);
        // Element 1 of the entry ThemeColors returns for themeIndex is cast to Integer and used as
        // the span color.
        int themeColor = (Integer) ThemeColors.getTheme(themeIndex)[1];

        ForegroundColorSpan color = new ForegroundColorSpan(themeColor);
        // For "Score：8.5" the colon is at index 5, so the span runs from 0 to 6 and covers the
        // label and colon. With no full-width colon, indexOf gives -1, the end becomes 0, and no
        // character falls inside the span.
        spannableString.setSpan(color, 0, text.indexOf("：") + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    @Override
    public SearchItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_search_video, parent, false);
        return new SearchItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder creates only SearchItemViewHolder, whatever
        // the view type.
        onBindItem((SearchItemViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        // The row count reads items directly, so after changing that list the caller must notify
        // the adapter.
        return items.size();
    }
}
