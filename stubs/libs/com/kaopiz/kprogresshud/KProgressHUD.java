// Stands in for com.kaopiz.kprogresshud.KProgressHUD: a dimmed dialog with a turning spinner, a label
// and a details label.
package com.kaopiz.kprogresshud;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

public class KProgressHUD {
    public enum Style { SPIN_INDETERMINATE }

    private final Context context;
    private String label, details;
    private float speed = 1f, dim;
    private Dialog dialog;
    private ObjectAnimator spin;

    private KProgressHUD(Context context) { this.context = context; }

    public static KProgressHUD create(Context context) { return new KProgressHUD(context); }

    /** Only the spinner style exists. */
    public KProgressHUD setStyle(Style style) { return this; }

    public KProgressHUD setLabel(String label) { this.label = label; return this; }

    public KProgressHUD setDetailsLabel(String details) { this.details = details; return this; }

    /** Turns per second of the spinner. */
    public KProgressHUD setAnimationSpeed(int speed) { this.speed = speed; return this; }

    /** How dark the screen behind gets, 0 to 1. */
    public KProgressHUD setDimAmount(float dim) { this.dim = dim; return this; }

    public KProgressHUD show() {
        // The dialog is built only on the first show(), so the label, details, speed and dim it
        // displays are the values set before that call; later setters never reach the shown
        // dialog, unlike the library, whose setLabel and setDetailsLabel update a dialog that is
        // already built.
        if (dialog == null) dialog = build();
        if (!dialog.isShowing()) {
            dialog.show();
            spin.start();
        }
        return this;
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            spin.cancel();
            dialog.dismiss();
        }
    }

    private Dialog build() {
        float dp = context.getResources().getDisplayMetrics().density;
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        int pad = (int) (20 * dp);
        box.setPadding(pad, pad, pad, pad);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xCC000000);
        bg.setCornerRadius(10 * dp);
        box.setBackground(bg);
        View spinner = new Spinner(context, 3 * dp);
        box.addView(spinner, (int) (40 * dp), (int) (40 * dp));
        spin = ObjectAnimator.ofFloat(spinner, View.ROTATION, 0f, 360f);
        spin.setDuration((long) (1000 / speed));
        spin.setRepeatCount(ValueAnimator.INFINITE);
        spin.setInterpolator(new LinearInterpolator());
        for (String s : new String[]{label, details}) {
            if (s == null) continue;
            TextView t = new TextView(context);
            t.setText(s);
            t.setTextColor(Color.WHITE);
            t.setGravity(Gravity.CENTER);
            t.setPadding(0, (int) (8 * dp), 0, 0);
            box.addView(t);
        }
        Dialog d = new Dialog(context);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(box);
        d.setCancelable(false);
        Window w = d.getWindow();
        w.setBackgroundDrawableResource(android.R.color.transparent);
        w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        w.setDimAmount(dim);
        return d;
    }

    /** A three-quarter ring; turned by the animator. */
    private static final class Spinner extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Spinner(Context c, float stroke) {
            super(c);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(stroke);
            paint.setColor(Color.WHITE);
        }

        @Override protected void onDraw(Canvas c) {
            float s = paint.getStrokeWidth();
            c.drawArc(s, s, getWidth() - s, getHeight() - s, 0, 270, false, paint);
        }
    }
}
