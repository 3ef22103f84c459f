/*
 * Watches a view's bottom edge across layout passes to infer the soft keyboard showing or hiding,
 * using a jump of more than 200 px. When it sees the keyboard hide while hftid is set, it clears
 * hftid, hfrtid and hfhod and puts the default hint back on the comment editor.
 */
package com.raltelin.app.ui.widget

import android.util.Log
import android.view.View
import android.widget.EditText

import com.raltelin.app.R

import org.apache.commons.lang3.StringUtils

internal class ImmLayoutChangeListener
    (private val layout: PinglunLayout) : View.OnLayoutChangeListener {
    override fun onLayoutChange(
        v: View?,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int
    ) {
        // Ignores passes where either bottom is 0. A drop over 200 px means the view shrank, read
        // as the keyboard opening.
        if (oldBottom != 0 && bottom != 0 && oldBottom - bottom > 200) {
            Log.d("ruis-immListener", "键盘显示了!!!!");
        } else if (oldBottom != 0 && bottom != 0 && bottom - oldBottom > 200) {
            Log.d("ruis-immListener", "键盘隐藏了!!!!");
            // Only a non-blank hftid triggers the reset. For example, bottom going from 900 to
            // 1500 with hftid set clears all three fields and restores the hint.
            if (StringUtils.isNotBlank(layout.hftid)) {
                layout.hftid = null
                layout.hfrtid = null
                layout.hfhod = null

                val edit = layout.findViewById<EditText>(R.id.pinglunEdit)
                edit.hint = "留下你的精彩评论"
            }
        }
    }
}
