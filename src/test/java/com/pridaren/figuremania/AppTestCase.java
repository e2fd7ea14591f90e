package com.pridaren.figuremania;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pridaren.figuremania.audio.AudioHelper;
import com.pridaren.figuremania.net.MessageBuilder;
import com.pridaren.figuremania.net.NetworkManager;
import com.pridaren.figuremania.sql.SqlHelper;
import com.pridaren.figuremania.util.GameSettings;

import java.net.BindException;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import stubs.GameServer;

/**
 * Gives each test fresh app singletons and the game server stand-in on port 80.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    private static boolean serverStarted;

    @Before
    public void resetAppAndStartServer() throws Exception {
        for (Class<?> singleton : new Class<?>[] {ApplicationContext.class, SqlHelper.class,
                NetworkManager.class, GameSettings.class, AudioHelper.class, MessageBuilder.class}) {
            java.lang.reflect.Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        if (!serverStarted) {
            try {
                new GameServer().start(80);
            } catch (BindException alreadyRunning) {
            }
            serverStarted = true;
        }
    }

    /**
     * Runs the main looper while background work (network, loaders, the game loop) goes on,
     * until the condition holds; fails after the timeout.
     */
    protected static void waitFor(String what, long timeoutMs, BooleanSupplier condition) {
        long end = System.nanoTime() + timeoutMs * 1000000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            ShadowLog.clear();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
