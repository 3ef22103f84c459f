package com.raltelin.app.ntv;

/**
 * Native entry points. The context is typed as Object, so Java performs no type check on it.
 */
public class Gojni {
    public static native void initLibContext(Object context);

    public static native void startAppvCheck(Object context);

    public static native void startDownVideoMgr(Object context);
}
