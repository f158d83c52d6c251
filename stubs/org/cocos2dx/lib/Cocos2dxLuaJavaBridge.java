/*
 * Stand-in for the cocos2d-x engine's Lua bridge, which is not rebuilt here. Where the engine hands
 * a value to the Lua function with the given handle, this logs it and keeps it in received, so that
 * whoever plays the Lua side can read what each handle got.
 */
package org.cocos2dx.lib;

import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Cocos2dxLuaJavaBridge {
    public static final Map<Integer, String> received = new ConcurrentHashMap<>();

    public static int callLuaFunctionWithString(int luaFunctionId, String value) {
        Log.d("Cocos2dxLuaJavaBridge", "Lua function " + luaFunctionId + " <- " + value);
        received.put(luaFunctionId, value);
        return 0;
    }
}
