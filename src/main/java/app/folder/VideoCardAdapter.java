/*
 * Shows video cards built from five parallel string lists that share one index. Cover URL, title
 * and info fill each card. A tap sends the URL, title, cover and year to the detail screen, and a
 * long press opens the search screen with the card's title. Each bound row keeps its position as
 * its view tag, and the two shared listeners read that tag back to find the entry. An optional
 * type set through setType is forwarded only when it is non-empty.
 */
package app.folder;

import app.image.ImageDisplayOptions;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.wbtrans.usapp.omni.R;

import java.util.List;

import app.activity.AppPresentationActivity;
import app.activity.AppSearchActivity;

public class VideoCardAdapter extends RecyclerView.Adapter {

    public ImageLoader imageLoader;

    /**
     * Entry i of each list describes the same card. Because the row count comes from urls alone,
     * every other list must have at least as many entries as urls.
     */
    public List<String> titles, urls, sources, infos, years;

    public String type;

    public VideoCardAdapter(Context context, List<String> titles, List<String> urls, List<String> sources, List<String> infos, List<String> years) {
        // The context is used only to build the loader configuration; the listeners take their
        // context from the tapped view.
        setData(titles, urls, sources, infos, years);

        ImageLoaderConfiguration displayOptions = ImageDisplayOptions.createConfig(context);
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(displayOptions);
    }

    /**
     * One listener instance serves every row. It finds its entry through the position tag set in
     * onBindItem, so that position reflects the row's last bind.
     */
    public final View.OnClickListener clickListener = view -> {
        Integer index = (Integer) view.getTag();
        Context context = view.getContext();

        Intent intent = new Intent(context, AppPresentationActivity.class);
        intent.putExtra("url", urls.get(index));
        intent.putExtra("title", titles.get(index));
        intent.putExtra("src", sources.get(index));
        intent.putExtra("year", years.get(index));
        // TextUtils.isEmpty is true for both null and a zero-length type, so either adds no "type"
        // extra.
        if(!TextUtils.isEmpty(type)) {
            intent.putExtra("type", type);
        }

        context.startActivity(intent);
    };

    public final View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            Integer index = (Integer) view.getTag();
            Context context = view.getContext();

            Intent intent = new Intent(context, AppSearchActivity.class);
            intent.putExtra("searchName", titles.get(index));
            intent.putExtra("firstSearchSource", true);

            context.startActivity(intent);
            // Returning true consumes the long press, so the click listener does not also fire for
            // it.
            return true;
        }
    };

    /**
     * Only the references are swapped; the caller must notify the adapter afterwards for visible
     * rows to show the new data.
     */
    public void setData(List<String> titles, List<String> urls, List<String> sources, List<String> infos, List<String> years) {
        this.titles = titles;
        this.urls = urls;
        this.sources = sources;
        this.infos = infos;
        this.years = years;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public int getItemCount() {
        return urls.size();
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_video_card, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        onBindItem((ItemViewHolder) holder, position);
    }

    public void onBindItem(ItemViewHolder holder, int position) {
        imageLoader.displayImage(sources.get(position), holder.sourceImage, ImageDisplayOptions.createOptions(ImageDisplayOptions.Orientation.VERTICAL , 5));
        holder.nameText.setText(titles.get(position));
        holder.nameText.setEllipsize(TextUtils.TruncateAt.END);
        holder.infoText.setText(infos.get(position));

        // Resetting the tag on every bind keeps a recycled view from carrying the index of the
        // entry it showed before.
        holder.itemView.setTag(position);
        holder.itemView.setOnClickListener(clickListener);
        holder.itemView.setOnLongClickListener(longClickListener);
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder {
        public ImageView sourceImage;
        public TextView nameText, infoText;

        public View itemView;

        public ItemViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;

            sourceImage = itemView.findViewById(R.id.video_card_src);
            nameText = itemView.findViewById(R.id.video_card_name);
            infoText = itemView.findViewById(R.id.video_card_info);
        }
    }
}
