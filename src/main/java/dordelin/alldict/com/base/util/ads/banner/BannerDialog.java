/*
 * Full-screen dialog that pages through three promo slides and a final rating page, with one
 * progress bar per page acting as a timer. Each page selection resets the bars around that page
 * and starts a 6-second linear animation on the current bar. When the animation ends the pager
 * moves to the next page, so slides advance on their own until the last one. One shared animator
 * is replaced on each selection and torn down with the view. Closing, rating or choosing later
 * dismisses the dialog.
 */
package dordelin.alldict.com.base.util.ads.banner;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ProgressBar;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.prodict.ptes.R;

import java.util.ArrayList;
import java.util.List;

public class BannerDialog extends DialogFragment implements View.OnClickListener {
    /**
     * Insets applied as padding: system bars, display cutout and keyboard.
     */
    private final int insetTypes = WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout() | WindowInsetsCompat.Type.ime();
    private ObjectAnimator progressAnimator;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Full-screen dialog without a title
        setStyle(DialogFragment.STYLE_NO_TITLE, getTheme());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_wola_banner, null);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Listeners are removed before cancel because cancel still fires onAnimationEnd, which
        // would otherwise try to move a pager whose view is gone.
        if (progressAnimator != null) {
            progressAnimator.removeAllListeners();
            progressAnimator.cancel();
            progressAnimator = null;
        }
    }

    @Override
    public int getTheme() {
        return R.style.FullScreenDialog;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.ivClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        ViewPager2 viewPager = view.findViewById(R.id.viewPager);

        ProgressBar pbBanner1 = view.findViewById(R.id.pbBanner1);
        // A max of 6000 matches the 6000 ms animation, so progress counts the milliseconds elapsed
        // on a page.
        pbBanner1.setMax(6000);
        ProgressBar pbBanner2 = view.findViewById(R.id.pbBanner2);
        pbBanner2.setMax(6000);
        ProgressBar pbBanner3 = view.findViewById(R.id.pbBanner3);
        pbBanner3.setMax(6000);
        ProgressBar pbBanner4 = view.findViewById(R.id.pbBanner4);
        pbBanner4.setMax(6000);

        // Array index equals page position, so there must be at least as many bars as items, four
        // here.
        final ProgressBar[] pbBanners = { pbBanner1, pbBanner2, pbBanner3, pbBanner4 };

        ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
            Insets i = insets.getInsets(insetTypes);

            // Only top and bottom padding is set; left and right insets are not applied.
            requireView().setPadding(0, i.top, 0, i.bottom);

            // Return CONSUMED if you don't want the window insets to keep being
            // passed down to descendant views.
            return insets;
        });

        List<BannerAdapter.BannerItem> items = new ArrayList<>();
        items.add(new BannerAdapter.BannerSlide(R.string.text_banner_1, R.drawable.img_banner_1));
        items.add(new BannerAdapter.BannerSlide(R.string.text_banner_2, R.drawable.img_banner_2));
        items.add(new BannerAdapter.BannerSlide(R.string.text_banner_3, R.drawable.img_banner_3));
        items.add(new BannerAdapter.RateItem());

        BannerAdapter adapter = new BannerAdapter(requireContext(), items);
        adapter.setOnItemClickListener(new BannerAdapter.BannerClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Tapping a slide jumps to the next page, so the last slide (position 2) leads to
                // the rating page.
                if (items.get(position) instanceof BannerAdapter.BannerSlide) {
                    viewPager.setCurrentItem(position + 1, true);
                }
            }
        });
        adapter.setOnRateListener(new BannerAdapter.BannerClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                BannerDialog.this.dismiss();
            }
        });
        adapter.setOnLaterListener(new BannerAdapter.BannerClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                BannerDialog.this.dismiss();
            }
        });

        // Keeping all four pages alive means none is recreated while swiping.
        viewPager.setOffscreenPageLimit(items.size());
        viewPager.setAdapter(adapter);

        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);

                // Example: selecting page 2 empties bar 2, fills bar 1 to 6000 and empties bar 3,
                // so swiping back from 3 to 2 resets bar 3 too. Bars further away keep their last
                // value.
                pbBanners[position].setProgress(0);
                if (position > 0) {
                    pbBanners[position-1].setProgress(6000);
                }
                // This guard keeps position+1 inside the list and the bar array on the last page.
                if ((adapter.getItemCount() > position+1)) {
                    pbBanners[position+1].setProgress(0);
                }

                advanceAfterProgress(viewPager, pbBanners, position);
            }
        });
    }

    private void advanceAfterProgress(final ViewPager2 viewPager, final ProgressBar[] pbBanners, final int position) {
        AnimatorListenerAdapter listener = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                RecyclerView.Adapter adapter = viewPager.getAdapter();
                if (adapter == null) return;
                // The pager advances only if a next page exists; on the rating page (position 3)
                // the bar just fills and the pager stays.
                if ((adapter.getItemCount() > position+1)) {
                    viewPager.setCurrentItem(position+1, true);
                }
            }
        };

        animateProgress(pbBanners[position], listener);
    }

    private void animateProgress(ProgressBar progressBar, Animator.AnimatorListener listener) {
        // The previous page's animator loses its listeners before cancel, so its end callback
        // cannot advance the pager a second time.
        if (progressAnimator != null) {
            progressAnimator.removeAllListeners();
            progressAnimator.cancel();
        }

        // Animates from the bar's current value, which onPageSelected has just set to 0, so each
        // page gets the full 6000 ms.
        progressAnimator = ObjectAnimator.ofInt(progressBar, "progress", progressBar.getProgress(), 6000);
        progressAnimator.setDuration(6000);
        // Auto-cancel also stops any other running ObjectAnimator on the same bar and property
        // when this one starts.
        progressAnimator.setAutoCancel(true);
        progressAnimator.setInterpolator(new LinearInterpolator());
        progressAnimator.addListener(listener);
        progressAnimator.start();
    }

    @Override
    public void onClick(View view) {
        dismiss();
    }
}
