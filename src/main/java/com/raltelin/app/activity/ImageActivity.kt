/*
 * Shows one image from the "url" extra in a zoomable PhotoView loaded by Glide, finishing at once
 * when the url is blank.
 */
package com.raltelin.app.activity

import android.os.Bundle
import android.widget.ImageView

import com.bm.library.PhotoView
import com.bumptech.glide.Glide
import com.raltelin.app.R
import com.raltelin.app.base.RuisActivity

import org.apache.commons.lang3.StringUtils

class ImageActivity : RuisActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image)
        findViewById<ImageView>(R.id.backBtn).setOnClickListener { finish() }
        // Defaults to true, so a caller must pass false to stop a tap on the image from closing
        // the screen.
        val hasClose = intent.getBooleanExtra("close", true)
        val url = intent.getStringExtra("url")
        if (StringUtils.isBlank(url)) { finish(); return }

        findViewById<PhotoView>(R.id.imgView).enable()
        Glide.with(this).load(url).into(findViewById<PhotoView>(R.id.imgView))
        if (hasClose) findViewById<PhotoView>(R.id.imgView).setOnClickListener {
            finish()
        }
    }
}
