/*
 * Stand-in for the Lua side of the cocos2d-x engine (Cocos2dxLuaJavaBridge; the engine and the
 * game's Lua scripts are not part of this project). Every call that reaches Lua prints one line
 * saying what reached it. Like the engine, each call answers an int: 0 here, as no Lua runs.
 */
package org.cocos2dx.lib;

public class Cocos2dxLuaJavaBridge {
    public static int callLuaGlobalFunctionWithString(String luaFunctionName, String value) {
        System.out.println("[Lua] " + luaFunctionName + "(" + value + ")");
        return 0;
    }

    public static int callLuaFunctionWithString(int luaFunctionId, String value) {
        System.out.println("[Lua] function#" + luaFunctionId + "(" + value + ")");
        return 0;
    }

    public static int releaseLuaFunction(int luaFunctionId) {
        System.out.println("[Lua] release function#" + luaFunctionId);
        return 0;
    }
}
