// Stands in for com.bigkoo.convenientbanner.holder.CBViewHolderCreator: makes ConvenientBanner pages.
package com.bigkoo.convenientbanner.holder;

import android.view.View;

public interface CBViewHolderCreator {
    /** Layout inflated for each page. */
    int getLayoutId();

    /** Wraps an inflated page. */
    Holder<?> createHolder(View itemView);
}
