/*
 * Feeds a paged promo banner made of slides, each with a text and an image resource, and a final
 * rating page. The item's class decides the view type (slide 0, rate 1), which in turn picks the
 * layout and the holder; only slides get data bound. Clicks go out through three listeners set by
 * the owner: slide tap, rate and later. The rate and later buttons also store the next time the
 * banner may appear, in seconds, through TimestampPrefs.
 */
package dordelin.alldict.com.base.util.ads.banner;

import dordelin.alldict.com.base.util.TimestampPrefs;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.prodict.ptes.R;

import java.util.List;

public class BannerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<BannerItem> items;
    private LayoutInflater inflater;
    private BannerClickListener clickListener;
    private BannerClickListener rateListener;
    private BannerClickListener laterListener;
    private Context context;

    /**
     * Marker type for the item list; getItemViewType recognizes only BannerSlide and RateItem.
     */
    public interface BannerItem {
    }

    public static class BannerSlide implements BannerItem {
        int imageResId;
        int textResId;

        public BannerSlide(int textResId, int imageResId) {
            this.textResId = textResId;
            this.imageResId = imageResId;
        }
    }

    public static class RateItem implements BannerItem {
    }

    BannerAdapter(Context context, List<BannerItem> items) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;

        this.context = context;
    }


    public class SimpleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        SimpleViewHolder(View itemView) {
            super(itemView);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The tap listener is optional; without one, slide taps do nothing.
            if (clickListener != null)
                clickListener.onItemClick(view, getAdapterPosition());
        }
    }

    public class FinalViewHolder extends RecyclerView.ViewHolder {
        FinalViewHolder(View itemView) {
            super(itemView);

            itemView.findViewById(R.id.ivGoogle).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Rate pushes the next banner ten days out, opens the store page, then
                    // notifies the owner. The rate and later listeners are called without a null
                    // check, so both must be set before the page can be clicked.
                    scheduleNextPromptInTenDays();
                    openStorePage();
                    rateListener.onItemClick(v, FinalViewHolder.this.getAdapterPosition());
                }
            });

            itemView.findViewById(R.id.btnLater).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Later notifies the owner first, then pushes the next banner one day out.
                    laterListener.onItemClick(v, FinalViewHolder.this.getAdapterPosition());
                    scheduleNextPromptInOneDay();
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // An unrecognized BannerItem gets the base class's type 0 from getItemViewType, so it
        // receives the slide layout but no bound data.
        if ( viewType == 0 ) {
            View view = inflater.inflate(R.layout.item_banner_simple, parent, false);

            return new SimpleViewHolder(view);
        } else if(viewType == 1) {
            View view = inflater.inflate(R.layout.item_banner_final, parent, false);

            return new FinalViewHolder(view);
        }

        throw new RuntimeException("Not implemented");
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        BannerItem item = items.get(position);

        // Only slides carry data; the rating page's content comes entirely from its layout.
        if ( item instanceof BannerSlide) {
            TextView tvTitle = holder.itemView.findViewById(R.id.tvTitle);
            ImageView ivBackground = holder.itemView.findViewById(R.id.ivBackground);

            tvTitle.setText(((BannerSlide) item).textResId);
            ivBackground.setImageResource(((BannerSlide) item).imageResId);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        if( items.get(position) instanceof BannerSlide) {
            return 0;
        } else if( items.get(position) instanceof RateItem) {
            return 1;
        }

        return super.getItemViewType(position);
    }

    void setOnItemClickListener(BannerClickListener clickListener) {
        this.clickListener = clickListener;
    }

    void setOnRateListener(BannerClickListener clickListener) {
        this.rateListener = clickListener;
    }


    void setOnLaterListener(BannerClickListener clickListener) {
        this.laterListener = clickListener;
    }

    public interface BannerClickListener {
        void onItemClick(View view, int position);
    }

    private void scheduleNextPromptInOneDay() {
        // Times are in seconds, not milliseconds: now plus 60*60*24 = 86,400 s, so at 1,000,000 s
        // the stored next time becomes 1,086,400.
        long timestampInOneDay = System.currentTimeMillis() / 1000 + 60 * 60 * 24;
        TimestampPrefs.getInstance(context).setNextBannerTime(timestampInOneDay);
    }

    private void scheduleNextPromptInTenDays() {
        // Ten days is 864,000 s added to the current time in seconds.
        long timestampInTenDays = System.currentTimeMillis() / 1000 + 60 * 60 * 24 * 10;
        TimestampPrefs.getInstance(context).setNextBannerTime(timestampInTenDays);
    }

    private void openStorePage() {
        // Tries the store app's URI first; if no activity can handle it, falls back to the web
        // page, and any failure there is swallowed.
        try {
            Intent storeIntent = new Intent(android.content.Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=com.example.promo"));
            context.startActivity(storeIntent);
        } catch (ActivityNotFoundException anfe) {
            try {
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=com.example.promo"));
                context.startActivity(intent);
            } catch (Exception e){
                // doNothing
            }
        }
    }

}
