/*
 * Launch screen that gates startup on four runtime permissions through EasyPermissions. When all
 * are already held, or are granted later, hasPerm2Start shows a starting message, waits 500 ms,
 * opens HomeActivity and finishes. Otherwise the system request is made. A denial reveals permBtn,
 * which asks again. Resume and pause are reported to MobclickAgent.
 */
package com.raltelin.app

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.umeng.analytics.MobclickAgent
import com.raltelin.app.activity.HomeActivity
import com.raltelin.app.utils.ruisUtils
import pub.devrel.easypermissions.EasyPermissions

class MainActivity : AppCompatActivity(), EasyPermissions.PermissionCallbacks {

    /**
     * Every one of these must be held before hasPerm2Start runs. Both onCreate and
     * onPermissionsGranted check the full set, not just the permissions that were returned.
     */
    val mPermissions = arrayOf<String>(
        Manifest.permission.INTERNET,
        Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    )

    /**
     * Created during construction on the main thread, so the delayed runnable in hasPerm2Start
     * also runs on the main thread and may start activities.
     */
    private val handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        if (EasyPermissions.hasPermissions(this, *mPermissions)) {
            hasPerm2Start()
        } else {
            var topText = findViewById<TextView>(R.id.mainText)
            topText.setText("请授权")

            EasyPermissions.requestPermissions(
                this,
                "请允许启动必须用到的权限",
                ruisUtils.PERMISSIONS_REQUEST_CODE,
                *mPermissions
            )
        }

        // The retry button starts hidden in every case. Only onPermissionsDenied makes it visible.
        val pb = findViewById<Button>(R.id.permBtn)
        pb.setVisibility(View.GONE)

        findViewById<Button>(R.id.permBtn).setOnClickListener {
            EasyPermissions.requestPermissions(
                this@MainActivity,
                "请允许启动必须用到的权限",
                ruisUtils.PERMISSIONS_REQUEST_CODE,
                *mPermissions
            )
        }
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }

    private fun hasPerm2Start() {
        var topText = findViewById<TextView>(R.id.mainText)
        topText.setText("启动中")
        val pb = findViewById<Button>(R.id.permBtn)
        pb.setVisibility(View.GONE)
        // finish() after startActivity removes this screen from the back stack, so leaving
        // HomeActivity does not return to the launch screen.
        handler.postDelayed(object : Runnable {
            override fun run() {
                Log.d("ruisgo-java", "Prisazo.getAppVChecker() start")
                startActivity(Intent(this@MainActivity, HomeActivity::class.java))
                finish()
            }
        }, 500)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        Log.d("ruis-MainActivity", "onRequestPermissionsResult")
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Forwarding the result to EasyPermissions is what makes it call onPermissionsGranted or
        // onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    // 请求权限功能部分
    override fun onPermissionsDenied(requestCode: Int, perms: List<String>) {
        Log.d("ruis-MainActivity", "onPermissionsDenied")
        // Only results for this activity's own request code change the UI. The prompt text is
        // reset and the retry button becomes visible.
        if (requestCode == ruisUtils.PERMISSIONS_REQUEST_CODE) {
            var topText = findViewById<TextView>(R.id.mainText)
            topText.setText("请授权")
            val pb = findViewById<Button>(R.id.permBtn)
            pb.setVisibility(View.VISIBLE)
        }
    }

    override fun onPermissionsGranted(requestCode: Int, perms: List<String>) {
        Log.d("ruis-MainActivity", "onPermissionsGranted:" + requestCode)
        if (requestCode == ruisUtils.PERMISSIONS_REQUEST_CODE) {
            // A grant callback may cover only some of the requested permissions, so the full set
            // is checked again. If anything is still missing, only the text changes.
            if (EasyPermissions.hasPermissions(this, *mPermissions)) {
                hasPerm2Start()
            } else {
                var topText = findViewById<TextView>(R.id.mainText)
                topText.setText("需要的权限不足")
            }
        }
    }
}
