package com.brinozo.app;

import android.content.Context;
import android.os.Debug;

/**
 * 启动时的运行环境检查
 */
public class SecurityUtils {

    /**
     * False for a repackaged copy, or for a release build with a debugger attached.
     */
    public static boolean checkAll(Context context) {
        if (!BuildConfig.APPLICATION_ID.equals(context.getPackageName())) return false;
        return BuildConfig.DEBUG || !Debug.isDebuggerConnected();
    }
}
