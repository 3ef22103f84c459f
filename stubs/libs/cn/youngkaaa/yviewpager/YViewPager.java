// Stands in for cn.youngkaaa.yviewpager.YViewPager: a horizontal pager, here androidx's ViewPager.
package cn.youngkaaa.yviewpager;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

public class YViewPager extends ViewPager {
    /** The page change listener callers name through YViewPager. */
    public interface OnPageChangeListener extends ViewPager.OnPageChangeListener {}

    public YViewPager(Context context) { super(context); }

    public YViewPager(Context context, AttributeSet attrs) { super(context, attrs); }
}
