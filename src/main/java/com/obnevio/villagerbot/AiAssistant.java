/*
 * Builds a chat-completions request from the settings and one player message, runs it on a single
 * worker thread, and queues the parsed outcome for the game thread. submit checks and sets the
 * running flag under this object's lock, so at most one request is in flight; the worker clears
 * the flag under the same lock once its Result is queued. send takes choices[0].message.content
 * from the response and parses that text again as the reply object the system prompt asks for. Any
 * failure becomes an unsuccessful Result carrying the same request id.
 */
package com.obnevio.villagerbot;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.google.gson.Gson;

/**
 * Asks an OpenAI-compatible chat-completions endpoint for a reply, movement words and an optional
 * villager task. One request runs at a time on a background thread, so the game thread never
 * waits; the controller polls drainCompleted() each tick.
 */
final class AiAssistant {
    /**
     * The keys named here match the Answer and VillagerTask record components, because Gson maps
     * JSON keys to fields by name; a key renamed on one side only leaves that field null or zero
     * after parsing.
     */
    private static final String SYSTEM_PROMPT = """
            You are a Minecraft player chatting in game. Answer with exactly one JSON object and \
            nothing else: {"reply": a short casual chat text, "movement": plain-word movement \
            commands such as "come here", "turn left", "crouch", "walk back" or "" for none, \
            "villagerTask": null or {"profession": a villager profession such as "fletcher", \
            "direction": "BUY" (pay emeralds for the item) or "SELL" (give the item for emeralds), \
            "itemId": a Minecraft item id such as "minecraft:stick", "quantity": a number, \
            "minimumLevel": 1-5, "maximumLevel": 1-5, "maxEmeralds": a number}}.""";
    private static final Gson GSON = new Gson();

    /**
     * Built from the player's config; any broken rule throws IllegalArgumentException, so the
     * caller has to build it where that can be caught. The endpoint is stored stripped.
     */
    record Settings(boolean enabled, String endpoint, String model, int requestTimeoutSeconds,
            int maxOutputTokens) {
        Settings {
            if (endpoint == null || endpoint.isBlank()) throw new IllegalArgumentException("blank endpoint");
            endpoint = endpoint.strip();
            URI uri = URI.create(endpoint);
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
            String host = uri.getHost();
            // Plain http only to this machine, so a key never crosses a network unencrypted.
            if (host == null || !(scheme.equals("https") || scheme.equals("http") && isLoopback(host))) {
                throw new IllegalArgumentException("endpoint must be https, or http to a loopback host");
            }
            if (model == null || model.isBlank()) throw new IllegalArgumentException("blank model");
            if (requestTimeoutSeconds < 1 || requestTimeoutSeconds > 120) {
                throw new IllegalArgumentException("timeout out of range 1..120");
            }
            if (maxOutputTokens < 1 || maxOutputTokens > 4096) {
                throw new IllegalArgumentException("output tokens out of range 1..4096");
            }
        }

        // Literal names only: resolving an arbitrary host here would block on DNS.
        private static boolean isLoopback(String host) {
            // URI.getHost returns an IPv6 literal with its brackets, hence "[::1]"; the pattern
            // takes any four-part dotted address whose first part is 127.
            return host.equalsIgnoreCase("localhost") || host.equals("[::1]")
                    || host.matches("127(\\.\\d{1,3}){3}");
        }
    }

    record VillagerTask(String profession, String direction, String itemId, int quantity,
            int minimumLevel, int maximumLevel, int maxEmeralds) {}

    /**
     * requestId is the id submit returned. When successful is false, reply and movement are empty
     * and there is no task; when true, reply is non-null and movement is at least "".
     */
    record Result(long requestId, boolean successful, String reply, String movement,
            Optional<VillagerTask> villagerTask) {}

    private record Answer(String reply, String movement, VillagerTask villagerTask) {}

    private record Completion(List<Choice> choices) {}

    private record Choice(Message message) {}

    private record Message(String content) {}

    private final BotSecrets secrets;
    private final ExecutorService worker = Executors.newSingleThreadExecutor(
            Thread.ofPlatform().name("villagerbot-ai").daemon().factory());
    private final HttpClient client = HttpClient.newHttpClient();
    private final ConcurrentLinkedQueue<Result> completed = new ConcurrentLinkedQueue<>();
    private long lastRequestId;
    private boolean running;
    private boolean closed;

    AiAssistant(BotSecrets secrets) {
        this.secrets = secrets;
    }

    /**
     * Returns an empty id when AI is off, a request is already running or close was called, so the
     * caller must try again later. Map.of rejects null values, so a null model or message throws
     * here.
     */
    synchronized OptionalLong submit(Settings settings, String message) {
        if (!settings.enabled() || running || closed) return OptionalLong.empty();
        long id = ++lastRequestId;
        String body = GSON.toJson(Map.of(
                "model", settings.model(),
                "max_tokens", settings.maxOutputTokens(),
                "messages", List.of(
                        Map.of("role", "system", "content", SYSTEM_PROMPT),
                        Map.of("role", "user", "content", message))));
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(settings.endpoint()))
                .timeout(Duration.ofSeconds(settings.requestTimeoutSeconds()))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body));
        String authorization = secrets.authorizationHeader();
        if (authorization != null) request.header("Authorization", authorization);
        running = true;
        worker.execute(() -> {
            completed.add(send(id, request.build()));
            // Cleared only after the Result is queued, so by the time a new submit is accepted the
            // earlier answer can already be drained.
            synchronized (this) {
                running = false;
            }
        });
        return OptionalLong.of(id);
    }

    /**
     * Not synchronized: the queue is thread-safe. Returns what has been queued so far, in
     * completion order, or an empty list; poll removes each Result, so none is returned twice.
     */
    List<Result> drainCompleted() {
        List<Result> results = new ArrayList<>();
        for (Result result; (result = completed.poll()) != null; ) results.add(result);
        return results;
    }

    /**
     * shutdownNow interrupts a send in progress, which then queues a failed Result; a request that
     * has not started is dropped and yields none. Later submits return empty.
     */
    synchronized void close() {
        closed = true;
        worker.shutdownNow();
        client.shutdownNow();
    }

    private Result send(long id, HttpRequest request) {
        try {
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() / 100 != 2) return failed(id);
            // An empty choices list makes getFirst throw, and a null content makes Gson return
            // null so the next line throws; both end in the catch below.
            String content = GSON.fromJson(response.body(), Completion.class)
                    .choices().getFirst().message().content();
            Answer answer = GSON.fromJson(content, Answer.class);
            VillagerTask task = answer.villagerTask();
            // The controller dereferences these strings, so a task missing one is not that JSON.
            if (answer.reply() == null || task != null && (task.profession() == null
                    || task.direction() == null || task.itemId() == null)) {
                return failed(id);
            }
            return new Result(id, true, answer.reply(),
                    answer.movement() == null ? "" : answer.movement(), Optional.ofNullable(task));
        } catch (InterruptedException exception) {
            // Restores the interrupt flag that was cleared when send threw, so the executor can
            // see its shutdown.
            Thread.currentThread().interrupt();
            return failed(id);
        } catch (Exception exception) {
            // HTTP errors, timeouts and malformed answers all fall back to the local parser.
            return failed(id);
        }
    }

    private static Result failed(long id) {
        return new Result(id, false, "", "", Optional.empty());
    }
}
