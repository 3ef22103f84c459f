// Stands in for com.bigkoo.convenientbanner.holder.Holder: one page of a ConvenientBanner.
package com.bigkoo.convenientbanner.holder;

import android.view.View;

public abstract class Holder<T> {
    public final View itemView;

    public Holder(View itemView) { this.itemView = itemView; }

    /** Called once, right after the holder is created, to look up its views. */
    public abstract void initView(View itemView);

    /** Shows data on this page. */
    public abstract void updateUI(T data);
}
