// Stands in for cn.youngkaaa.yviewpager.YFragmentPagerAdapter: the fragment adapter of YViewPager,
// here androidx's FragmentPagerAdapter (only the current page is resumed).
package cn.youngkaaa.yviewpager;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

@SuppressWarnings("deprecation")
public abstract class YFragmentPagerAdapter extends FragmentPagerAdapter {
    public YFragmentPagerAdapter(FragmentManager fm) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }
}
