package org.cocos2dx.lua;

import org.cocos2dx.lib.Cocos2dxHelper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Captures what reaches the Lua stand-in, which prints a line for every call.
 */
public final class LuaOutput implements AutoCloseable {
    private final PrintStream original = System.out;
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    public LuaOutput() {
        System.setOut(new PrintStream(bytes, true));
    }

    /** What reached Lua once the GL thread has run everything handed to it so far. */
    public String afterGLThread() throws Exception {
        FutureTask<Void> mark = new FutureTask<>(() -> null);
        Cocos2dxHelper.runOnGLThread(mark);
        mark.get(5, TimeUnit.SECONDS);
        return bytes.toString("UTF-8");
    }

    @Override
    public void close() {
        System.setOut(original);
    }
}
