// Stands in for jsc.kit.wheel.dialog.DateTimeWheelDialog: a dialog of year/month/day/hour/minute wheels
// (NumberPickers) kept inside a date range; its OK button hands the chosen date to a callback.
package jsc.kit.wheel.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.Calendar;
import java.util.Date;

public class DateTimeWheelDialog extends Dialog {
    /** Gets the chosen date; returns true to keep the dialog open. */
    public interface OnClickCallBack {
        boolean callBack(View v, @NonNull Date selectedDate);
    }

    private static final int[] FIELDS = {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY, Calendar.MINUTE};
    /** What a wheel shows minus the Calendar value (months show 1..12). */
    private static final int[] SHOWN = {0, 1, 0, 0, 0};

    private final NumberPicker[] wheels = new NumberPicker[FIELDS.length];
    private final TextView title;
    private final Button ok;
    private final Calendar start = Calendar.getInstance(), end = Calendar.getInstance(), sel = Calendar.getInstance();

    public DateTimeWheelDialog(Context c) {
        super(c);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(c);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        title = new TextView(c);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        title.setTextColor(Color.BLACK);
        title.setGravity(Gravity.CENTER);
        int pad = Math.round(12 * c.getResources().getDisplayMetrics().density);
        title.setPadding(pad, pad, pad, pad);
        root.addView(title, -1, -2);
        LinearLayout row = new LinearLayout(c);
        for (int i = 0; i < FIELDS.length; i++) {
            int column = i;
            NumberPicker w = new NumberPicker(c);
            w.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            w.setOnValueChangedListener((p, old, now) -> pick(column, now));
            row.addView(w, new LinearLayout.LayoutParams(0, -2, 1));
            wheels[i] = w;
        }
        root.addView(row, -1, -2);
        ok = new Button(c);
        ok.setVisibility(View.GONE);
        root.addView(ok, -1, -2);
        setContentView(root);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        start.setTimeInMillis(0);
        refresh();
    }

    @Override public void setTitle(CharSequence text) { title.setText(text); }

    /** Shows the wheels up to this one: 0 year, 1 month, 2 day, 3 hour, 4 minute. */
    public void configShowUI(int last) {
        for (int i = 0; i < wheels.length; i++) wheels[i].setVisibility(i <= last ? View.VISIBLE : View.GONE);
    }

    /** Limits the choice to start..end and selects end (selectEnd) or start. */
    public void setDateArea(Date from, Date to, boolean selectEnd) {
        start.setTime(from);
        end.setTime(to);
        sel.setTime(selectEnd ? to : from);
        refresh();
    }

    /** Selects this date (moved into the range). */
    public void updateSelectedDate(Date d) {
        sel.setTime(d);
        refresh();
    }

    /** Shows the OK button; a tap passes the chosen date to callBack and closes unless it returns true. */
    public void setOKButton(CharSequence text, OnClickCallBack callBack) {
        ok.setText(text);
        ok.setVisibility(View.VISIBLE);
        ok.setOnClickListener(v -> {
            if (callBack == null || !callBack.callBack(v, sel.getTime())) dismiss();
        });
    }

    /** A wheel turned: set its field, keeping the day within the new month. */
    private void pick(int column, int shown) {
        int field = FIELDS[column], day = sel.get(Calendar.DAY_OF_MONTH);
        if (field != Calendar.DAY_OF_MONTH) sel.set(Calendar.DAY_OF_MONTH, 1);
        sel.set(field, shown - SHOWN[column]);
        if (field != Calendar.DAY_OF_MONTH) sel.set(Calendar.DAY_OF_MONTH, Math.min(day, sel.getActualMaximum(Calendar.DAY_OF_MONTH)));
        refresh();
    }

    /** Moves the selection into the range and gives each wheel the values allowed under the ones before it. */
    private void refresh() {
        if (sel.before(start)) sel.setTimeInMillis(start.getTimeInMillis());
        if (sel.after(end)) sel.setTimeInMillis(end.getTimeInMillis());
        boolean atStart = true, atEnd = true;
        for (int i = 0; i < FIELDS.length; i++) {
            int f = FIELDS[i], v = sel.get(f);
            int min = atStart ? start.get(f) : sel.getActualMinimum(f);
            int max = atEnd ? end.get(f) : sel.getActualMaximum(f);
            NumberPicker w = wheels[i];
            w.setMinValue(0);
            w.setMaxValue(max + SHOWN[i]);
            w.setMinValue(min + SHOWN[i]);
            w.setValue(v + SHOWN[i]);
            atStart &= v == start.get(f);
            atEnd &= v == end.get(f);
        }
    }
}
