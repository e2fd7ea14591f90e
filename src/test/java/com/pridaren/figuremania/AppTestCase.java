package com.pridaren.figuremania;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pridaren.figuremania.audio.AudioHelper;
import com.pridaren.figuremania.net.MessageBuilder;
import com.pridaren.figuremania.net.NetworkListener;
import com.pridaren.figuremania.net.NetworkManager;
import com.pridaren.figuremania.net.NetworkMessage;
import com.pridaren.figuremania.net.NetworkResponse;
import com.pridaren.figuremania.sql.SqlHelper;
import com.pridaren.figuremania.util.GameSettings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import stubs.GameServer;

/**
 * Gives each test fresh app singletons and the game server stand-in on port 80.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    private static GameServer server;
    private static boolean serverRunning;

    @Before
    public void resetAppAndStartServer() throws Exception {
        for (Class<?> singleton : new Class<?>[] {ApplicationContext.class, SqlHelper.class,
                NetworkManager.class, GameSettings.class, AudioHelper.class, MessageBuilder.class}) {
            java.lang.reflect.Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // Robolectric's music volume starts at 0, with which the app starts muted.
        ((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE))
                .setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        if (server == null) {
            server = new GameServer();
        }
        if (!serverRunning) {
            server.start(80);
            serverRunning = true;
        }
    }

    /**
     * Takes the stand-in away until the next test starts it again, with what it held.
     */
    protected static void stopServer() {
        server.stop();
        serverRunning = false;
    }

    /**
     * Records the queue's events; a failed request is named by its position in the given list.
     */
    protected static class QueueEvents implements NetworkListener {
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        private final List<NetworkMessage> messages;

        public QueueEvents(List<NetworkMessage> messages) {
            this.messages = messages;
        }

        public void requestStart(NetworkMessage request) {}
        public void requestProgress(NetworkMessage request) {}
        public void requestFail(NetworkMessage request, NetworkResponse response) {
            events.add("failed " + messages.indexOf(request));
        }
        public void requestSuccess(NetworkMessage request, NetworkResponse response) {
            events.add("sent " + messages.indexOf(request));
        }
        public void queueFinish() { events.add("queueFinish"); }
        public void queueStart() { events.add("queueStart"); }
        public void queueFailed() { events.add("queueFailed"); }
    }

    /**
     * Signs a new user up at the stand-in and records a result for them, as the app's messages
     * would; returns the user's uuid.
     */
    protected static String seedPlayer(String email, String nickName, int steps, long time) throws Exception {
        ApplicationContext.getInstance(RuntimeEnvironment.getApplication());
        MessageBuilder builder = MessageBuilder.getInstance();
        String uuid = builder.getGson().fromJson(send(builder.buildSignUpMessage(email, nickName, "secret", "")),
                JsonObject.class).get("uuid").getAsString();
        send(builder.buildResultMessage(uuid, steps, time));
        builder.clean();
        return uuid;
    }

    /**
     * Takes the stand-in's place on port 80 with a server that gives every request the same raw
     * HTTP answer, then closes the connection; closing the socket ends it.
     */
    protected static ServerSocket answerEveryRequestWith(String rawResponse) throws IOException {
        if (serverRunning) {
            stopServer();
        }
        ServerSocket socket = new ServerSocket(80, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            while (!socket.isClosed()) {
                try (Socket client = socket.accept()) {
                    BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream()));
                    for (String line = request.readLine(); line != null && !line.isEmpty(); line = request.readLine()) {
                    }
                    client.getOutputStream().write(rawResponse.getBytes(StandardCharsets.UTF_8));
                } catch (IOException closed) {
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
        return socket;
    }

    protected static String badGateway(String body) {
        return "HTTP/1.1 502 Bad Gateway\r\nContent-Length: " + body.length() + "\r\n\r\n" + body;
    }

    protected static String send(NetworkMessage message) throws Exception {
        return EntityUtils.toString(new DefaultHttpClient().execute(message.getHttpRequest()).getEntity());
    }

    /**
     * The best steps that the stand-in's top list gives for the user, or -1.
     */
    protected static int serverBest(String uuid) {
        try {
            int best = -1;
            String list = send(MessageBuilder.getInstance().buildTopResultsMessage(UUID.fromString(uuid)));
            for (JsonElement row : JsonParser.parseString(list).getAsJsonArray()) {
                if (row.getAsJsonObject().get("uuid").getAsString().equals(uuid)) {
                    best = Math.max(best, row.getAsJsonObject().get("s").getAsInt());
                }
            }
            return best;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    protected static SqlHelper sql() {
        return ApplicationContext.getInstance(RuntimeEnvironment.getApplication()).getSqlHelper();
    }

    /**
     * Whether AudioHelper's sound pool has played the raw resource.
     */
    protected static boolean played(int soundResId) throws Exception {
        java.lang.reflect.Field pool = AudioHelper.class.getDeclaredField("soundPool");
        pool.setAccessible(true);
        AudioHelper audio = ApplicationContext.getInstance(RuntimeEnvironment.getApplication()).getAudioHelper();
        return shadowOf((android.media.SoundPool) pool.get(audio)).wasResourcePlayed(soundResId);
    }

    /**
     * Runs the main looper while background work (network, loaders, the game loop) goes on,
     * until the condition holds; fails after the timeout.
     */
    protected static void waitFor(String what, long timeoutMs, BooleanSupplier condition) {
        for (long waited = 0; !condition.getAsBoolean(); waited += 10) {
            if (waited > timeoutMs) {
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
