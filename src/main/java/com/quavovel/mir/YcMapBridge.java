/*
 * Loads two native libraries and wraps their map functions in static methods guarded by one
 * initialized flag. initYcMap must succeed before createYcMap, addTopRenderNode or
 * removeTopRenderNode do any native work. cleanup resets the flag so a later initYcMap runs native
 * init again.
 */
package com.quavovel.mir;

import android.util.Log;

public class YcMapBridge {
    private static final String TAG = "YcMapBridge";
    private static boolean initialized = false;

    static {
        // A load failure is only logged, so the class still initializes, and any later native
        // method call throws UnsatisfiedLinkError.
        try {
            System.loadLibrary("cocos2dlua_ycmap");
            System.loadLibrary("ycmap_bridge");
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "Failed to load ycMap libraries", e);
        }
    }

    public static boolean initYcMap() {
        if (initialized) {
            return true;
        }
        
        // After a success, repeated calls return true without entering native code; a failed init
        // leaves the flag false so the next call retries.
        boolean result = nativeInitYcMap();
        if (result) {
            initialized = true;
            Log.i(TAG, "ycMap initialized successfully");
        } else {
            Log.e(TAG, "Failed to initialize ycMap");
        }
        return result;
    }

    public static long createYcMap() {
        if (!initialized) {
            Log.e(TAG, "ycMap not initialized");
            // Returns 0 when uninitialized, and addTopRenderNode and removeTopRenderNode reject 0
            // as an invalid id.
            return 0;
        }
        return nativeCreateYcMap();
    }

    public static void addTopRenderNode(long mapId, long renderNodeId) {
        if (!initialized || mapId == 0 || renderNodeId == 0) {
            Log.e(TAG, "Invalid parameters for addTopRenderNode");
            return;
        }
        nativeAddTopRenderNode(mapId, renderNodeId);
    }

    public static void removeTopRenderNode(long mapId, long renderNodeId) {
        if (!initialized || mapId == 0 || renderNodeId == 0) {
            Log.e(TAG, "Invalid parameters for removeTopRenderNode");
            return;
        }
        nativeRemoveTopRenderNode(mapId, renderNodeId);
    }

    public static void cleanup() {
        if (initialized) {
            nativeCleanup();
            initialized = false;
            Log.i(TAG, "ycMap cleaned up");
        }
    }

    private static native boolean nativeInitYcMap();
    private static native long nativeCreateYcMap();
    private static native void nativeAddTopRenderNode(long mapId, long renderNodeId);
    private static native void nativeRemoveTopRenderNode(long mapId, long renderNodeId);
    private static native void nativeCleanup();
}
