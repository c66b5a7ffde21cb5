// Stand-in for the Cocos2d-x engine's Cocos2dxHelper (not served; an engine is not rebuilt).
package org.cocos2dx.lib;

public class Cocos2dxHelper
{
    // No GL thread here: the task runs at once.
    public static void runOnGLThread(Runnable runnable)
    {
        runnable.run();
    }
}
