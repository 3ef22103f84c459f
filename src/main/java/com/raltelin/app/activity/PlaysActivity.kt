/*
 * Plays a downloaded video found by the "xid" extra and lets the user share its file. onCreate
 * looks up the record in ruisUtils.dbDownVideo, builds the file path under sdAppPath into mPath,
 * and starts the Jzvd player on that path. shareFile and getMimeType both read mPath, so they
 * depend on onCreate having set it. Playback pauses and resumes with the activity and the player
 * is reset on destroy.
 */
package com.raltelin.app.activity

import android.content.Intent
import android.media.MediaMetadataRetriever
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.ImageView

import androidx.core.content.FileProvider

import cn.jzvd.Jzvd

import com.mylhyl.circledialog.CircleDialog
import com.raltelin.app.R
import com.raltelin.app.RuisApplication
import com.raltelin.app.base.RuisActivity
import com.raltelin.app.ui.widget.JzvdVideoPlayer
import com.raltelin.app.utils.ruisUtils

import prisazo.DataDownVideo
import prisazo.Prisazo

import java.io.File
import java.net.URLEncoder

import org.apache.commons.lang3.StringUtils

class PlaysActivity : RuisActivity() {
    private var mPath: String? = null
    private var mInfo: DataDownVideo? = null
    private val TAG: String = javaClass.simpleName
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_plays)
        findViewById<ImageView>(R.id.backBtn).setOnClickListener { finish() }
        val xid = intent.getStringExtra("xid")
        if (StringUtils.isBlank(xid))  { finish(); return }
        // A missing record finishes the activity; the return inside run exits onCreate.
        val video = ruisUtils.dbDownVideo.getx(xid) ?: run { finish(); return }
        mInfo = video
        // For xid "abc" this gives "<sdAppPath>/files/downv/abc/all.mp4".
        mPath = "${RuisApplication.instance.sdAppPath}/files/downv/${video.xid}/all.mp4"

        // URLEncoder turns each "/" in the path into %2F so the whole path fits in one query
        // parameter on the local HTTP server's port.
        val url = "http://localhost:${Prisazo.getHttpServer().port()}/proxy/vfile?path=${URLEncoder.encode(mPath as String, "utf-8")}"
        findViewById<JzvdVideoPlayer>(R.id.jzVideo).setUp(mPath, video.title)
        findViewById<JzvdVideoPlayer>(R.id.jzVideo).startVideoAfterPreloading()
        Log.d("ruis-$TAG", "jzVideo start path:$mPath")
        Log.d("ruis-$TAG", "jzVideo start path:$url")

        findViewById<Button>(R.id.shareBtn).setOnClickListener {
            CircleDialog.Builder()
                .setTitle("分享提示")
                .setNegative("取消", null)
                .setPositive("确定") { shareFile() }
                .setText("微信有视频时长限制，根据视频大小推荐选择QQ噢！")
                .show(supportFragmentManager)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Reset releases the player when the screen is destroyed.
        findViewById<JzvdVideoPlayer>(R.id.jzVideo).reset()
    }

    override fun onResume() {
        super.onResume()
        Jzvd.goOnPlayOnResume()
    }

    override fun onPause() {
        // Called before super.onPause, pausing playback while the activity is still fully active.
        Jzvd.goOnPlayOnPause()
        super.onPause()
    }

    /**
     * Internal so the share dialog's positive-button lambda can call it.
     */
    internal fun shareFile() {
        val fl = File(mPath)
        // Needs both a non-blank path and an existing file; otherwise only a toast is shown.
        if (StringUtils.isNotBlank(mPath) && fl.exists()) {
            val shareIntent = Intent()
            shareIntent.action = Intent.ACTION_SEND
            // The authority must match the FileProvider entry the app declares, or getUriForFile
            // throws.
            val uri = FileProvider.getUriForFile(this,
                "com.raltelin.app.fileprovider",  fl)
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
            shareIntent.type = "video/mp4"
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            startActivity(Intent.createChooser(shareIntent, "分享文件"))
        } else showToast("分享文件不存在")
    }

    private fun getMimeType(): String {
        val rmmd = MediaMetadataRetriever()
        val path = this.mPath
        if (path != null) {
            try {
                rmmd.setDataSource(path)
                return rmmd.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE) ?: "*/*"
            } catch (e: Exception) {}
        }
        return "*/*"
    }
}
