// Stand-in, not part of the mod: it stands in for a language model server (an OpenAI-compatible
// chat-completions endpoint), so runs and tests never call a real one.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * A loopback server answering chat-completions POSTs. A player message that is itself a JSON
 * answer object ({"reply", "movement", "villagerTask"}) comes back as the assistant content, so a
 * script or test decides the answer; any other message gets a short reply built from its words.
 */
public final class AiEndpointStandIn implements AutoCloseable {
    private static final String PATH = "/v1/chat/completions";

    private final HttpServer server;
    private volatile String lastAuthorization;

    private AiEndpointStandIn(HttpServer server) {
        this.server = server;
    }

    /** Port 0 takes any free port. */
    public static AiEndpointStandIn start(int port) throws IOException {
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        AiEndpointStandIn standIn = new AiEndpointStandIn(server);
        server.createContext(PATH, standIn::handle);
        server.start();
        return standIn;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String endpoint() {
        return "http://127.0.0.1:" + port() + PATH;
    }

    /** The Authorization header of the last request, or null when it had none. */
    public String lastAuthorization() {
        return lastAuthorization;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange; InputStream in = exchange.getRequestBody()) {
            lastAuthorization = exchange.getRequestHeaders().getFirst("Authorization");
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            if (!"POST".equals(exchange.getRequestMethod())) {
                respond(exchange, 405, "{\"error\":\"POST only\"}");
                return;
            }
            String content;
            try {
                content = answerFor(lastUserMessage(JsonParser.parseString(body).getAsJsonObject()));
            } catch (RuntimeException exception) {
                respond(exchange, 500, "{\"error\":\"request is not valid chat-completions JSON\"}");
                return;
            }
            JsonObject message = new JsonObject();
            message.addProperty("role", "assistant");
            message.addProperty("content", content);
            JsonObject choice = new JsonObject();
            choice.addProperty("index", 0);
            choice.add("message", message);
            choice.addProperty("finish_reason", "stop");
            JsonArray choices = new JsonArray();
            choices.add(choice);
            JsonObject completion = new JsonObject();
            completion.addProperty("object", "chat.completion");
            completion.add("choices", choices);
            respond(exchange, 200, completion.toString());
        }
    }

    private static String lastUserMessage(JsonObject request) {
        String last = "";
        for (JsonElement element : request.getAsJsonArray("messages")) {
            JsonObject message = element.getAsJsonObject();
            if ("user".equals(message.get("role").getAsString())) last = message.get("content").getAsString();
        }
        return last;
    }

    private static String answerFor(String message) {
        try {
            JsonElement parsed = JsonParser.parseString(message);
            if (parsed.isJsonObject() && parsed.getAsJsonObject().has("reply")) return message;
        } catch (RuntimeException notJson) {
            // An ordinary chat message; answered below.
        }
        List<String> words = Arrays.stream(message.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}']+"))
                .filter(word -> !word.isEmpty()).limit(6).toList();
        JsonObject answer = new JsonObject();
        answer.addProperty("reply", words.isEmpty() ? "hm" : "ok " + String.join(" ", words));
        answer.addProperty("movement", "");
        answer.add("villagerTask", null);
        return answer.toString();
    }

    private static void respond(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
