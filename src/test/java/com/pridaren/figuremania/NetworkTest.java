/*
 * Exercises the app's network side against the test server. Starting the home screen fills the
 * local top list for a seeded player. NetworkManager's queue is also driven through failed sends,
 * to see which messages it drops, which it retries and what it keeps. Messages enter with
 * putMessage and are sent by releaseQueue. The subscribed QueueEvents records the callbacks, and
 * saveQueue writes whatever is left to the database.
 */
package com.pridaren.figuremania;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import com.pridaren.figuremania.net.NetworkManager;
import com.pridaren.figuremania.net.NetworkMessage;
import com.pridaren.figuremania.sql.models.TopWinner;

import java.net.ServerSocket;
import java.net.URI;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class NetworkTest extends AppTestCase {

    @Test
    public void homeFetchesTheTopListIntoAnEmptyTable() throws Exception {
        String uuid = seedPlayer("fetch@example.com", "Fetcher", 77, 1700000000000L);
        HomeActivityTest.startFromLauncher();
        // The top list arrives asynchronously, so the test polls the database until the seeded
        // player's best row appears.
        waitFor("the top list", 5000, () -> sql().getUserBest(uuid) != null);
        TopWinner stored = sql().getUserBest(uuid);
        assertEquals("Fetcher", stored.getUsername());
        assertEquals(77, stored.getSteps());
        assertEquals(1700000000000L, stored.getTime());
    }

    @Test
    public void failedSendsDropOneMessageAndRetryTheOtherThreeTimes() throws Exception {
        NetworkManager manager = ApplicationContext.getInstance(RuntimeEnvironment.getApplication())
                .getNetworkManager();
        // Created with deleteOnFailure true; the expected event log shows this message failing
        // once and not being tried again.
        NetworkMessage dropped = message("http://server.example:1/results/", true);
        // The kept message's answer breaks off after its status line, while its body is read.
        NetworkMessage kept = message("http://server.example/results/", false);
        QueueEvents queue = new QueueEvents(Arrays.asList(dropped, kept));
        manager.subscribe(queue);
        // The answer announces 100 bytes of body but sends only one, so reading the body fails
        // partway.
        try (ServerSocket brokenAnswers = answerEveryRequestWith("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\n[")) {
            manager.putMessage(dropped);
            manager.putMessage(kept);
            manager.releaseQueue(false);
            waitFor("the queue to give up", 10000, () -> queue.events.contains("queueFailed"));
        }

        // One failure for the first message, then three for the kept one before queueFailed, in
        // exactly this order.
        assertEquals("[queueStart, failed 0, failed 1, failed 1, failed 1, queueFailed]", queue.events.toString());
        manager.saveQueue();
        Cursor saved = sql().getNetworkMessages();
        // Only the kept message is saved; the dropped one is no longer in the queue when saveQueue
        // runs.
        assertEquals(1, saved.getCount());
        saved.close();
    }

    private static NetworkMessage message(String uri, boolean deleteOnFailure) {
        NetworkMessage message = new NetworkMessage(deleteOnFailure);
        message.setURI(URI.create(uri));
        message.setMethod("GET");
        return message;
    }
}
