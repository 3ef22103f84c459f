// Stands in for com.bigkoo.convenientbanner.ConvenientBanner: a pager of pages made by a
// CBViewHolderCreator from a data list, with page dots and timed turning.
package com.bigkoo.convenientbanner;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bigkoo.convenientbanner.holder.CBViewHolderCreator;
import com.bigkoo.convenientbanner.holder.Holder;

import java.util.ArrayList;
import java.util.List;

public class ConvenientBanner<T> extends FrameLayout {
    private final ViewPager pager;
    private final LinearLayout dots;
    private CBViewHolderCreator creator;
    private List<T> datas;
    /** The pages shown: a copy of datas taken when told, so changes to datas wait for notifyDataSetChanged. */
    private final List<T> shown = new ArrayList<>();
    private long interval;
    private boolean turning;

    /**
     * Touching the banner does not pause turning in this stub, whereas the library's
     * ConvenientBanner stops turning when a touch goes down and starts it again when the touch
     * ends.
     */
    private final Runnable turn = new Runnable() {
        @Override public void run() {
            int n = adapter.getCount();
            // Turning wraps from the last page back to the first through setCurrentItem, so the
            // pager scrolls back across every page; the library's banner, which loops by default,
            // moves on to the first page instead.
            if (n > 1) pager.setCurrentItem((pager.getCurrentItem() + 1) % n);
            postDelayed(this, interval);
        }
    };

    private final PagerAdapter adapter = new PagerAdapter() {
        @Override public int getCount() { return shown.size(); }

        @Override public boolean isViewFromObject(@NonNull View v, @NonNull Object o) { return v == o; }

        @SuppressWarnings("unchecked")
        @NonNull @Override public Object instantiateItem(@NonNull ViewGroup parent, int pos) {
            View v = LayoutInflater.from(getContext()).inflate(creator.getLayoutId(), parent, false);
            Holder<T> h = (Holder<T>) creator.createHolder(v);
            h.initView(v);
            h.updateUI(shown.get(pos));
            parent.addView(v);
            return v;
        }

        @Override public void destroyItem(@NonNull ViewGroup parent, int pos, @NonNull Object o) {
            parent.removeView((View) o);
        }

        @Override public int getItemPosition(@NonNull Object o) { return POSITION_NONE; }
    };

    public ConvenientBanner(Context context) { this(context, null); }

    public ConvenientBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        pager = new ViewPager(context);
        pager.setId(View.generateViewId());
        addView(pager, -1, -1);
        dots = new LinearLayout(context);
        dots.setVisibility(GONE);
        int pad = dp(8);
        dots.setPadding(pad, pad, pad, pad);
        addView(dots, new LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override public void onPageSelected(int position) { showDots(); }
        });
    }

    /** Pages are made by creator, one per item of datas (the list is read again on notifyDataSetChanged). */
    public ConvenientBanner<T> setPages(CBViewHolderCreator creator, List<T> datas) {
        this.creator = creator;
        this.datas = datas;
        shown.clear();
        shown.addAll(datas);
        pager.setAdapter(adapter);
        showDots();
        return this;
    }

    public ConvenientBanner<T> setPointViewVisible(boolean visible) {
        dots.setVisibility(visible ? VISIBLE : GONE);
        return this;
    }

    /** Moves to the next page (wrapping) every interval ms. */
    public ConvenientBanner<T> startTurning(long interval) {
        this.interval = interval;
        turning = true;
        removeCallbacks(turn);
        postDelayed(turn, interval);
        return this;
    }

    /** Rebuilds the pages from the data list. */
    public void notifyDataSetChanged() {
        shown.clear();
        shown.addAll(datas);
        adapter.notifyDataSetChanged();
        showDots();
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (turning) {
            removeCallbacks(turn);
            postDelayed(turn, interval);
        }
    }

    @Override protected void onDetachedFromWindow() {
        removeCallbacks(turn);
        super.onDetachedFromWindow();
    }

    private void showDots() {
        dots.removeAllViews();
        int n = adapter.getCount(), size = dp(6);
        for (int i = 0; i < n; i++) {
            GradientDrawable d = new GradientDrawable();
            d.setShape(GradientDrawable.OVAL);
            d.setColor(i == pager.getCurrentItem() ? Color.WHITE : 0x80FFFFFF);
            View dot = new View(getContext());
            dot.setBackground(d);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
            lp.setMargins(size / 2, 0, size / 2, 0);
            dots.addView(dot, lp);
        }
    }

    private int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
}
