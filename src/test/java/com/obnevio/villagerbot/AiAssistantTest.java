/*
 * Tests AiAssistant against a local HTTP server started by AiEndpointStandIn: settings checks, the
 * submit-then-drain round trip, failed answers, and the Authorization header tied to the session
 * key in BotSecrets. All tests share one assistant built over one BotSecrets instance, and
 * tearDown closes the assistant and any server a test started. submit returns a request id, and
 * results arrive later through drainCompleted, so every round trip goes through the ask helper,
 * which polls until the matching result appears.
 */
package com.obnevio.villagerbot;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.AiEndpointStandIn;

class AiAssistantTest {
    /**
     * The assistant holds this same instance, so key changes made here show up in the requests it
     * sends.
     */
    private final BotSecrets secrets = new BotSecrets();
    private final AiAssistant assistant = new AiAssistant(secrets);
    /**
     * Set only by tests that start a server and null otherwise, which is why tearDown checks it
     * before closing.
     */
    private AiEndpointStandIn server;

    @AfterEach
    void tearDown() {
        assistant.close();
        if (server != null) server.close();
    }

    @Test
    void settingsRejectUnsafeOrOutOfRangeValues() {
        // A blank endpoint, a non-HTTP scheme, plain http to a public host, plain http to a host
        // name that merely begins with "127." and text that is not a URI must all be refused,
        // while the next two calls show that https to any host and plain http to localhost pass.
        for (String endpoint : List.of(" ", "ftp://127.0.0.1/x", "http://example.com/v1",
                "http://127.evil.com/v1", "not a uri")) {
            assertThrows(IllegalArgumentException.class, () -> settings(endpoint), endpoint);
        }
        assertDoesNotThrow(() -> settings("https://example.com/v1"));
        assertDoesNotThrow(() -> settings("http://localhost:8080/v1"));
        // A blank model name is refused in the same way as a blank endpoint.
        assertThrows(IllegalArgumentException.class,
                () -> new AiAssistant.Settings(true, "https://example.com", " ", 5, 100));
        // Each pair fills the fourth and fifth arguments: 0 fails in either place, 121 fails in
        // the fourth and 4097 in the fifth, while the call below shows that 120 and 4096 pass, so
        // those are the inclusive upper bounds.
        for (int[] limits : new int[][] {{0, 100}, {121, 100}, {5, 0}, {5, 4097}}) {
            assertThrows(IllegalArgumentException.class, () -> new AiAssistant.Settings(
                    true, "https://example.com", "m", limits[0], limits[1]));
        }
        assertDoesNotThrow(() -> new AiAssistant.Settings(true, "https://example.com", "m", 120, 4096));
    }

    @Test
    void roundTripGivesReplyMovementAndTask() throws Exception {
        server = AiEndpointStandIn.start(0);
        // The message here is JSON, and the result splits it into reply, movement and a
        // VillagerTask record built from the task fields in order.
        AiAssistant.Result result = ask(server.endpoint(), """
                {"reply":"sure","movement":"come here","villagerTask":{"profession":"fletcher",\
                "direction":"SELL","itemId":"minecraft:stick","quantity":32,"minimumLevel":1,\
                "maximumLevel":5,"maxEmeralds":10}}""");
        assertTrue(result.successful());
        assertEquals("sure", result.reply());
        assertEquals("come here", result.movement());
        assertEquals(Optional.of(new AiAssistant.VillagerTask(
                "fletcher", "SELL", "minecraft:stick", 32, 1, 5, 10)), result.villagerTask());

        // Plain text that is not this JSON still succeeds, with an empty movement and no task.
        AiAssistant.Result plain = ask(server.endpoint(), "hello there");
        assertTrue(plain.successful());
        assertEquals("", plain.movement());
        assertEquals(Optional.empty(), plain.villagerTask());

        // When the first Settings argument is false, submit returns an empty Optional rather than
        // a request id.
        assertTrue(assistant.submit(new AiAssistant.Settings(false, server.endpoint(), "m", 5, 100),
                "hi").isEmpty());
        // After close, submit also returns empty even with enabled settings, and tearDown then
        // closes the assistant a second time.
        assistant.close();
        assertTrue(assistant.submit(settings(server.endpoint()), "hi").isEmpty());
    }

    @Test
    void failuresGiveUnsuccessfulResults() throws Exception {
        server = AiEndpointStandIn.start(0);
        String endpoint = server.endpoint();
        // HTTP error status, answers that are not the agreed JSON, then an unreachable endpoint.
        assertFalse(ask(endpoint.replace("/v1/", "/missing/"), "hi").successful());
        // A villagerTask that is a string instead of an object makes the whole result
        // unsuccessful, not only its task.
        assertFalse(ask(endpoint, "{\"reply\":\"x\",\"villagerTask\":\"sell sticks\"}").successful());
        // An object holding only a quantity also fails, so some other task field is required.
        assertFalse(ask(endpoint, "{\"reply\":\"x\",\"villagerTask\":{\"quantity\":1}}").successful());
        // Closing the server first leaves the same endpoint unreachable, and tearDown later closes
        // the server again.
        server.close();
        assertFalse(ask(endpoint, "hi").successful());
    }

    @Test
    void headerCarriesKeyOnlyWhileLoaded() throws Exception {
        server = AiEndpointStandIn.start(0);
        // With no key in secrets, the request carries no Authorization header.
        ask(server.endpoint(), "hi");
        assertNull(server.lastAuthorization());

        char[] first = "sk-old".toCharArray();
        char[] second = "sk-new".toCharArray();
        secrets.setSessionApiKey(first);
        // Replacing a key overwrites the earlier array in place, which is why that array now
        // equals six default chars.
        secrets.setSessionApiKey(second);
        assertArrayEquals(new char[6], first);
        ask(server.endpoint(), "hi");
        // The header is "Bearer " followed by whichever key was set last.
        assertEquals("Bearer sk-new", server.lastAuthorization());

        // Clearing wipes the loaded array in the same way and leaves no key, so the next request
        // again goes without the header.
        secrets.clearSessionApiKey();
        assertFalse(secrets.hasApiKey());
        assertArrayEquals(new char[6], second);
        ask(server.endpoint(), "hi");
        assertNull(server.lastAuthorization());
    }

    private static AiAssistant.Settings settings(String endpoint) {
        return new AiAssistant.Settings(true, endpoint, "test-model", 5, 100);
    }

    /**
     * Polls drainCompleted every 50 ms up to 200 times, about 10 s, and expects the first
     * completed result to carry the id that submit returned; orElseThrow fails the test at once if
     * submit gave no id.
     */
    private AiAssistant.Result ask(String endpoint, String message) throws InterruptedException {
        long id = assistant.submit(settings(endpoint), message).orElseThrow();
        for (int wait = 0; wait < 200; wait++) {
            List<AiAssistant.Result> done = assistant.drainCompleted();
            if (!done.isEmpty()) {
                assertEquals(id, done.getFirst().requestId());
                return done.getFirst();
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no result for request " + id);
    }
}
