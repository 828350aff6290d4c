/*
 * The start: runs AppActivity under Robolectric (standing in for Android) and does the engine's
 * part and no more. After the activity is created it runs the Lua side's calls from the text file
 * named by the system property "calls", one "Class.method arg..." a line (static methods, each
 * argument converted to the parameter's type, the last one taking the rest of the line), on the
 * GL thread, and prints each return value. Meanwhile this thread runs the UI thread's messages as
 * real time passes. Before the activity it starts the game server stand-in on the port given by
 * the system property "game.port" (7000 unless told otherwise), the update server stand-in
 * serving example/update on 8088 and the voice server stand-in on 9502 (API) and 9501 (rooms),
 * which "mir.update.url", "mir.voice.api.url" and "mir.voice.ws.url" then point at. Not part of
 * the default test run.
 */
package org.cocos2dx.lua;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import standin.GameServer;
import standin.UpdateServer;
import standin.VoiceServer;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        serve("game server", () -> GameServer.main(new String[] {System.getProperty("game.port", "7000")}));
        UpdateServer.main(new String[] {"example/update", "8088"});
        System.setProperty("mir.update.url", "http://127.0.0.1:8088/version.txt");
        VoiceServer.main(new String[] {"9502", "9501"});
        System.setProperty("mir.voice.api.url", "http://127.0.0.1:9502/api");
        System.setProperty("mir.voice.ws.url", "ws://127.0.0.1:9501");
        Robolectric.buildActivity(AppActivity.class).setup();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line.trim());
            FutureTask<String> call = new FutureTask<>(() -> call(line.trim()));
            Cocos2dxHelper.runOnGLThread(call);
            while (!call.isDone()) {
                runUiThreadFor(10);
            }
            System.out.println("< " + call.get());
        }
        runUiThreadFor(500);
    }

    private interface Server {
        void run() throws Exception;
    }

    private static void serve(String name, Server server) {
        Thread thread = new Thread(() -> {
            try {
                server.run();
            } catch (Exception e) {
                System.out.println("[" + name + "] failed: " + e);
            }
        }, name);
        thread.setDaemon(true);
        thread.start();
    }

    private static void runUiThreadFor(long millis) throws InterruptedException {
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static String call(String line) {
        String[] parts = line.split("\\s+", 2);
        int dot = parts[0].lastIndexOf('.');
        String rest = parts.length > 1 ? parts[1] : "";
        try {
            Method[] methods = Class.forName(parts[0].substring(0, dot)).getMethods();
            Arrays.sort(methods, Comparator.comparingInt(Method::getParameterCount).reversed());
            for (Method method : methods) {
                int count = method.getParameterCount();
                String[] args = count == 0 ? new String[0] : rest.split("\\s+", count);
                if (!method.getName().equals(parts[0].substring(dot + 1)) || !Modifier.isStatic(method.getModifiers())
                        || args.length != count || (count == 0) != rest.isEmpty()) {
                    continue;
                }
                Object[] values = new Object[count];
                try {
                    for (int i = 0; i < count; i++) {
                        values[i] = convert(method.getParameterTypes()[i], args[i]);
                    }
                } catch (NumberFormatException e) {
                    continue;
                }
                Object result = method.invoke(null, values);
                return method.getReturnType() == void.class ? "(void)" : String.valueOf(result);
            }
            return "no static method fits: " + line;
        } catch (Exception e) {
            return "failed: " + (e.getCause() != null ? e.getCause() : e);
        }
    }

    private static Object convert(Class<?> type, String arg) {
        if (type == int.class || type == Integer.class) return Integer.parseInt(arg);
        if (type == long.class || type == Long.class) return Long.parseLong(arg);
        if (type == float.class || type == Float.class) return Float.parseFloat(arg);
        if (type == double.class || type == Double.class) return Double.parseDouble(arg);
        if (type == boolean.class || type == Boolean.class) return Boolean.parseBoolean(arg);
        return arg;
    }
}
