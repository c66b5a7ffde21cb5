// Stand-in for the Cocos2d-x engine's Cocos2dxJavascriptJavaBridge (not served; an engine is not rebuilt).
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxJavascriptJavaBridge
{
    // No JS engine here: the script is written to the log.
    public static void evalString(String script)
    {
        Log.d("Cocos2dxJavascriptJavaBridge", script);
    }
}
