/*
 * Finds the profile_img CircleImageView in a Holders item view; holdersProfileImgLookup constructs
 * the getter and returns the image view immediately.
 */
package com.raltelin.app.ui.widget

import com.raltelin.app.R
import de.hdodenhof.circleimageview.CircleImageView

private class HoldersProfileImgGetter(private val holders: PinglunLayout.Holders) : Function0<CircleImageView> {
    override fun invoke(): CircleImageView = holders.view.findViewById(R.id.profile_img)
}

internal fun holdersProfileImgLookup(holders: PinglunLayout.Holders) = HoldersProfileImgGetter(holders)()
