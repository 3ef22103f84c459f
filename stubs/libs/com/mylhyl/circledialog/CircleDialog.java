// Stands in for com.mylhyl.circledialog.CircleDialog: a rounded dialog (title, sub-title, text, an item
// list, negative/positive buttons) shown as a DialogFragment built from plain views.
package com.mylhyl.circledialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.mylhyl.circledialog.view.listener.OnLvItemClickListener;

public final class CircleDialog {
    private CircleDialog() {}

    /** Look of the whole dialog. */
    public static final class DialogParams {
        /** Background of a pressed button or item. */
        public int backgroundColorPress = 0xFFEAEAEA;
    }

    /** Look of the item list. */
    public static final class ItemsParams {
        public int bottomMargin;
    }

    public interface ConfigDialog { void onConfig(DialogParams params); }

    public interface ConfigItems { void onConfig(ItemsParams params); }

    public static final class Builder {
        private final DialogParams dialogParams = new DialogParams();
        private final ItemsParams itemsParams = new ItemsParams();
        private CharSequence title, subTitle, text, positive, negative;
        private View.OnClickListener onPositive, onNegative;
        private ListAdapter items;
        private OnLvItemClickListener onItem;

        /**
         * The params objects here hold only the press colour and the list's bottom margin, so
         * configDialog and configItems can set only those; the library's parameter classes carry
         * many more settings, such as the dialog's width and gravity.
         */
        public Builder configDialog(ConfigDialog c) { c.onConfig(dialogParams); return this; }

        public Builder configItems(ConfigItems c) { c.onConfig(itemsParams); return this; }

        public Builder setTitle(CharSequence t) { title = t; return this; }

        public Builder setSubTitle(CharSequence t) { subTitle = t; return this; }

        public Builder setText(CharSequence t) { text = t; return this; }

        public Builder setItems(ListAdapter adapter, OnLvItemClickListener l) { items = adapter; onItem = l; return this; }

        public Builder setPositive(CharSequence t, View.OnClickListener l) { positive = t; onPositive = l; return this; }

        public Builder setNegative(CharSequence t, View.OnClickListener l) { negative = t; onNegative = l; return this; }

        public void show(FragmentManager fm) {
            CircleDialogFragment f = new CircleDialogFragment();
            f.builder = this;
            f.show(fm, "CircleDialog");
        }

        private View build(DialogFragment f, Context c) {
            LinearLayout root = new LinearLayout(c);
            root.setOrientation(LinearLayout.VERTICAL);
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(Color.WHITE);
            bg.setCornerRadius(dp(c, 12));
            root.setBackground(bg);
            root.setClipToOutline(true);
            if (title != null) addText(root, title, 18, Color.BLACK, dp(c, 16)).setTypeface(Typeface.DEFAULT_BOLD);
            if (subTitle != null) addText(root, subTitle, 14, Color.GRAY, dp(c, 4));
            if (text != null) addText(root, text, 16, Color.DKGRAY, dp(c, 16));
            if (items != null) {
                ListView list = new ListView(c);
                list.setAdapter(items);
                list.setSelector(pressed(dialogParams.backgroundColorPress));
                list.setOnItemClickListener((parent, view, pos, id) -> {
                    if (onItem == null || onItem.onItemClick(parent, view, pos, id)) f.dismiss();
                });
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
                lp.bottomMargin = itemsParams.bottomMargin;
                root.addView(list, lp);
            }
            if (negative != null || positive != null) {
                View line = new View(c);
                line.setBackgroundColor(0xFFDDDDDD);
                root.addView(line, -1, 1);
                LinearLayout buttons = new LinearLayout(c);
                if (negative != null) addButton(f, buttons, negative, onNegative, Color.GRAY);
                if (positive != null) addButton(f, buttons, positive, onPositive, 0xFF1E88E5);
                root.addView(buttons, -1, dp(c, 48));
            }
            return root;
        }

        private static TextView addText(LinearLayout root, CharSequence s, int sp, int color, int pad) {
            TextView t = new TextView(root.getContext());
            t.setText(s);
            t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
            t.setTextColor(color);
            t.setGravity(Gravity.CENTER);
            t.setPadding(pad, pad, pad, pad / 2);
            root.addView(t, -1, -2);
            return t;
        }

        private void addButton(DialogFragment f, LinearLayout row, CharSequence s, View.OnClickListener l, int color) {
            TextView b = new TextView(row.getContext());
            b.setText(s);
            b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            b.setTextColor(color);
            b.setGravity(Gravity.CENTER);
            b.setBackground(pressed(dialogParams.backgroundColorPress));
            b.setOnClickListener(v -> {
                f.dismiss();
                if (l != null) l.onClick(v);
            });
            row.addView(b, new LinearLayout.LayoutParams(0, -1, 1));
        }

        private static StateListDrawable pressed(int color) {
            StateListDrawable d = new StateListDrawable();
            d.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(color));
            d.addState(new int[0], new ColorDrawable(Color.TRANSPARENT));
            return d;
        }

        private static int dp(Context c, int v) {
            return Math.round(v * c.getResources().getDisplayMetrics().density);
        }
    }

    /** The shown dialog; one restored without its builder closes itself. */
    public static class CircleDialogFragment extends DialogFragment {
        Builder builder;

        @Override public void onCreate(Bundle saved) {
            super.onCreate(saved);
            setStyle(STYLE_NO_TITLE, 0);
            // The builder lives only in this field and is not saved with the fragment's state, so
            // a fragment recreated by the system has no builder: it shows no view and closes
            // itself, where the library keeps its parameters across recreation.
            if (builder == null) dismissAllowingStateLoss();
        }

        @Override public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle saved) {
            return builder == null ? null : builder.build(this, requireContext());
        }

        @Override public void onStart() {
            super.onStart();
            Window w = requireDialog().getWindow();
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            w.setLayout(getResources().getDisplayMetrics().widthPixels * 4 / 5, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}
