/*
 * Finds the profile_img CircleImageView in a Holder's item view; profileImgLookup creates the
 * getter and calls it immediately, returning the circular image view.
 */
package com.raltelin.app.ui.widget

import com.raltelin.app.R
import de.hdodenhof.circleimageview.CircleImageView

private class HolderProfileImgGetter(private val holder: PinglunLayout.Holder) : Function0<CircleImageView> {
    override fun invoke(): CircleImageView = holder.view.findViewById(R.id.profile_img)
}

internal fun profileImgLookup(holder: PinglunLayout.Holder) = HolderProfileImgGetter(holder)()
