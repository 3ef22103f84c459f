// Stands in for jsc.kit.wheel.dialog.ColumnWheelDialog: only its OK callback type is used.
package jsc.kit.wheel.dialog;

import android.view.View;

import jsc.kit.wheel.base.WheelItem;

public final class ColumnWheelDialog {
    private ColumnWheelDialog() {}

    /** Gets the item chosen in each of up to five columns; returns true to keep the dialog open. */
    public interface OnClickCallBack<D0 extends WheelItem, D1 extends WheelItem, D2 extends WheelItem, D3 extends WheelItem, D4 extends WheelItem> {
        boolean callBack(View v, D0 item0, D1 item1, D2 item2, D3 item3, D4 item4);
    }
}
