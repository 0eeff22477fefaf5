package com.obnevio.villagerbot;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Recognises incoming private messages among game messages: the game's own line and the formats
 * common server plugins print. Outgoing lines ("You whisper to ...", "[me -> NAME]") name the bot
 * as the sender side, so none of these patterns match them.
 */
final class WhisperParser {
    record Whisper(String senderName, String message) {}

    private static final String NAME = "([A-Za-z0-9_]{1,16})";
    private static final String TEXT = "\\s*(\\S.*)";
    private static final Pattern[] FORMATS = {
            Pattern.compile(NAME + " whispers to you:" + TEXT),
            Pattern.compile("\\[" + NAME + " -> me\\]" + TEXT, Pattern.CASE_INSENSITIVE),
            Pattern.compile(NAME + " -> me:" + TEXT, Pattern.CASE_INSENSITIVE),
            Pattern.compile("From " + NAME + ":" + TEXT, Pattern.CASE_INSENSITIVE)
    };

    private WhisperParser() {
    }

    static Optional<Whisper> parse(String message) {
        String line = message.strip();
        for (Pattern format : FORMATS) {
            Matcher matcher = format.matcher(line);
            if (matcher.matches()) {
                return Optional.of(new Whisper(matcher.group(1), matcher.group(2).strip()));
            }
        }
        return Optional.empty();
    }
}
