package com.raltelin.app;

import android.app.Application;
import android.os.Environment;

import java.io.File;

import com.raltelin.app.base.RuisActivity;
import com.raltelin.app.bean.UIParam;
import com.raltelin.app.bean.UserInfo;
import com.raltelin.app.ntv.Gojni;

import prisazo.Prisazo;

/**
 * The Application: holds the app-wide state (paths, top activity, update flag, server params, user)
 * and starts prisazo and the download manager. Kotlin reads it as RuisApplication.instance.x.
 */
public class RuisApplication extends Application {
    public static RuisApplication instance;

    public static RuisApplication getInstance() { return instance; }

    private RuisActivity topActivity;
    private String appPath = "";
    private String sdAppPath = "";
    private String sdCardPath = "";
    private boolean needUpv = false;
    private String upvPath = "";
    private UIParam uiParam;
    private UserInfo userInfo;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        appPath = getFilesDir().getPath();
        // sdAppPath + "/files" is the app's external files folder (a host that gives the package folder
        // itself, as Robolectric does, keeps that folder)
        File ext = getExternalFilesDir(null);
        sdAppPath = "files".equals(ext.getName()) ? ext.getParent() : ext.getPath();
        sdCardPath = Environment.getExternalStorageDirectory().getPath();
        Gojni.initLibContext(this);
        Prisazo.initGoApp(new GoApplication());
        Gojni.startDownVideoMgr(this);
    }

    public RuisActivity getTopActivity() { return topActivity; }
    public void setTopActivity(RuisActivity topActivity) { this.topActivity = topActivity; }
    public String getAppPath() { return appPath; }
    public void setAppPath(String appPath) { this.appPath = appPath; }
    public String getSdAppPath() { return sdAppPath; }
    public void setSdAppPath(String sdAppPath) { this.sdAppPath = sdAppPath; }
    public String getSdCardPath() { return sdCardPath; }
    public void setSdCardPath(String sdCardPath) { this.sdCardPath = sdCardPath; }
    public boolean getNeedUpv() { return needUpv; }
    public void setNeedUpv(boolean needUpv) { this.needUpv = needUpv; }
    public String getUpvPath() { return upvPath; }
    public void setUpvPath(String upvPath) { this.upvPath = upvPath; }
    public UIParam getUiParam() { return uiParam; }
    public void setUiParam(UIParam uiParam) { this.uiParam = uiParam; }
    public UserInfo getUserInfo() { return userInfo; }
    public void setUserInfo(UserInfo userInfo) { this.userInfo = userInfo; }
}
