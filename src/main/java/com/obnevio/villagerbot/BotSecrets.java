package com.obnevio.villagerbot;

import java.util.Arrays;

/**
 * The session API key. It lives only in this char array, never in the config file or the log, so
 * it can be wiped when replaced, cleared or when the client stops.
 */
final class BotSecrets {
    private char[] apiKey;

    /** Takes ownership of the array; the caller must not keep or reuse it. */
    synchronized void setSessionApiKey(char[] key) {
        clearSessionApiKey();
        apiKey = key;
    }

    synchronized void clearSessionApiKey() {
        if (apiKey != null) {
            Arrays.fill(apiKey, '\0');
            apiKey = null;
        }
    }

    synchronized boolean hasApiKey() {
        return apiKey != null && apiKey.length > 0;
    }

    /**
     * The Authorization header value, or null without a key. java.net.http only takes String
     * headers, so this copy cannot be wiped; it is built per request and dropped right after.
     */
    synchronized String authorizationHeader() {
        return hasApiKey() ? "Bearer " + new String(apiKey) : null;
    }

    void close() {
        clearSessionApiKey();
    }
}
