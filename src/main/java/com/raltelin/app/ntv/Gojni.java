/*
 * Static entry points that store the app Context and register a version checker and a download
 * manager with Prisazo.
 */
package com.raltelin.app.ntv;

public class Gojni {
    /** The app's Context, read by prisazo. */
    public static android.content.Context context;

    public static void initLibContext(Object context) { Gojni.context = (android.content.Context) context; }

    public static void startAppvCheck(Object context) {
        prisazo.AppVersionCheck c = new prisazo.AppVersionCheck();
        prisazo.Prisazo.setAppVChecker(c);
        // The checker is registered before its check starts, so Prisazo already holds it while the
        // thread runs.
        prisazo.Prisazo.newThread(c::check);
    }

    public static void startDownVideoMgr(Object context) { prisazo.Prisazo.setDownVideoMgr(new prisazo.DownVideoManager()); }
}
