/*
 * Stand-in for a mediation network SDK's own debugger screen, an ad service that is not rebuilt here:
 * the class that the stand-in strategies name for mediation index 1. It logs what it was handed and
 * keeps it for a reader. On the test and example class path only, not in the library.
 */
package com.velvatra.stubs;

import android.content.Context;
import android.util.Log;

import com.velvatra.core.api.MCDebuggerConfig;

public class NetworkDebugger {
    public static volatile Context lastContext;
    public static volatile String lastAuthCode;
    public static volatile MCDebuggerConfig lastConfig;

    public static void showMediationDebugger(Context context, String authCode, MCDebuggerConfig config) {
        Log.i("NetworkDebugger", "debugger opened, auth code = " + authCode + ", config = " + config);
        lastContext = context;
        lastAuthCode = authCode;
        lastConfig = config;
    }
}
