/*
 * Implements the prisazo.GoApplication callbacks so the prisazo side can read host-app state and
 * ask the app to act. Queries return values held on RuisApplication.instance or ruisUtils.
 * Requests become EventBus posts (InstallEvent, ExitEvent) or an RxFFmpeg run whose outcome is
 * sent back through the supplied FFmpegCallback.
 */
package com.raltelin.app

import android.content.Context
import android.net.ConnectivityManager
import com.raltelin.app.event.ExitEvent
import com.raltelin.app.event.InstallEvent
import com.raltelin.app.utils.ruisUtils
import prisazo.FFmpegCallback
import prisazo.StringArray
import io.microshow.rxffmpeg.RxFFmpegInvoke
import io.microshow.rxffmpeg.RxFFmpegSubscriber
import org.apache.commons.lang3.StringUtils
import org.greenrobot.eventbus.EventBus

/**
 * Bridge that prisazo calls for paths, version, host, FFmpeg runs, network state and exit; each
 * value is read from RuisApplication.instance or ruisUtils.
 */
class GoApplication : prisazo.GoApplication {

    override fun appPath(): String {
        return RuisApplication.instance.appPath
    }

    override fun sdAppPath(): String {
        return RuisApplication.instance.sdAppPath
    }

    override fun sdCardPath(): String {
        return RuisApplication.instance.sdCardPath
    }

    override fun appVersion(): Long {
        return ruisUtils.appVersion
    }

    /**
     * Only a non-blank path has any effect; a null or blank fl returns silently. The flag and path
     * are stored before InstallEvent is posted, so a subscriber can read them from
     * RuisApplication.instance. The elvis fallback is never taken, because isNotBlank is false for
     * null.
     */
    override fun needUpapk(fl: String?) {
        if (StringUtils.isNotBlank(fl)) {
            RuisApplication.instance.needUpv = true
            RuisApplication.instance.upvPath = fl ?: ""
            EventBus.getDefault().post(InstallEvent())
        }
    }

    override fun host(): String {
        return ruisUtils.ApiHost
    }

    /**
     * A null or empty array returns at once and bk gets no callback at all. Otherwise the elements
     * are copied in order, for example len 3 copies indices 0, 1 and 2, and run as one command.
     */
    override fun exFFmpeg(array: StringArray?, bk: FFmpegCallback?) {
        if (array == null || array.len() <= 0) {
            return
        }
        var cmds: ArrayList<String> = ArrayList()
        for (i in 0..array.len() - 1) {
            cmds.add(array.get(i))
        }
        RxFFmpegInvoke.getInstance()
            .runCommandRxJava(cmds.toTypedArray())
            .subscribe(object : RxFFmpegSubscriber() {
                override fun onFinish() {
                    bk?.onFinish()
                }

                override fun onCancel() {
                    bk?.onCancel()
                }

                override fun onProgress(progress: Int, progressTime: Long) {
                    // The Int progress is widened to Long to match the prisazo callback signature.
                    bk?.onProgress(progress.toLong(), progressTime)
                }

                override fun onError(message: String?) {
                    bk?.onError(message)
                }
            })
    }

    /**
     * Returns true only when a top activity exists, the connectivity service is present and the
     * active network is Wi-Fi. Any missing piece reaches the throw or an exception, the empty
     * catch absorbs it, and the result is false.
     */
    override fun isWifi(): Boolean {
        try {
            var ctx = RuisApplication.instance.topActivity
            if (ctx != null) {
                var connectivityManager = ctx.getSystemService(Context.CONNECTIVITY_SERVICE)
                if (connectivityManager != null) {
                    var networkInfo =
                        (connectivityManager as ConnectivityManager).activeNetworkInfo
                    if (networkInfo != null) {
                        return networkInfo.type == ConnectivityManager.TYPE_WIFI
                    }
                }
            }
            throw Exception()
        } catch (ex: Exception) {
        }
        return false
    }

    override fun willExit() {
        EventBus.getDefault().post(ExitEvent())
    }
}
