/*
 * Stand-in for the cocos2d-x engine's Cocos2dxHelper (the engine is not part of this project).
 * Only the member that the project calls.
 */
package org.cocos2dx.lib;

public class Cocos2dxHelper {
    public static void runOnGLThread(Runnable runnable) {
        Cocos2dxActivity.getContext().runOnGLThread(runnable);
    }
}
