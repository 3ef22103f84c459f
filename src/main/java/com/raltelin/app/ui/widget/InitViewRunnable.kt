/*
 * When run, sets up a PinglunLayout's comment panel. It loads the bottom enter and exit animations
 * into the layout and plays the enter animation on pinglunLyt. It also makes the send button's
 * icon follow whether the comment box holds non-blank text. The exit animation hides the panel
 * only through its end listener, so the panel stays drawn while it slides out.
 */
package com.raltelin.app.ui.widget

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout

import com.raltelin.app.R

import org.apache.commons.lang3.StringUtils

internal class InitViewRunnable
    (private val layout: PinglunLayout) : Runnable {
    override fun run() {


        layout.enterAnim = AnimationUtils.loadAnimation(layout.context, R.anim.anim_enter_bottom)
        layout.exitAnim = AnimationUtils.loadAnimation(layout.context, R.anim.anim_exit_bottom)


        // The listener is attached here, once, so every later use of exitAnim ends with the panel
        // set to GONE.
        layout.exitAnim?.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {


            }


            //已经隐藏了才设置为gone
            override fun onAnimationEnd(animation: Animation?) {
                var pinglunLyt = layout.findViewById<LinearLayout>(R.id.pinglunLyt)
                pinglunLyt.visibility = View.GONE

            }

            override fun onAnimationRepeat(animation: Animation?) {
            }
        })

        var pinglunLyt = layout.findViewById<LinearLayout>(R.id.pinglunLyt)
        // The ?. skips the enter animation when no pinglunLyt view is found.
        pinglunLyt?.startAnimation(layout.enterAnim)
        layout.findViewById<EditText>(R.id.pinglunEdit).addTextChangedListener(object :
            TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                var t = layout.findViewById<EditText>(R.id.pinglunEdit).text.toString()
                // isBlank treats whitespace-only text as empty, so "   " keeps the plain send
                // icon, and any other character switches it to sendc.
                if (StringUtils.isBlank(t)) {
                    layout.findViewById<ImageView>(R.id.addPlBtn).setImageResource(R.mipmap.send)
                } else {
                    layout.findViewById<ImageView>(R.id.addPlBtn).setImageResource(R.mipmap.sendc)
                }

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })
    }
}
