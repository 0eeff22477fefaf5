package com.obnevio.villagerbot;

import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns one plain-word server workflow step, as typed in the step editor, into a stored step, and
 * back. Keywords ignore case; values keep the case written, since menu titles and button names are
 * matched against them and chat is sent as typed.
 */
final class WorkflowInstructionParser {
    /**
     * Tried in order, so the fixed phrases come before "click button X" and "click X icon", and
     * "wait for menu" before "wait N seconds". "say wait 1 second" is chat, so chat comes first.
     */
    private static final List<Rule> RULES = List.of(
            new Rule("SEND_CHAT", "(?:type|say)\\s+(.+)"),
            new Rule("WAIT_FOR_SCREEN", "wait\\s+for\\s+menu(?:\\s+(.+))?"),
            new Rule("WAIT_SECONDS", "wait\\s+(\\d+(?:\\.\\d+)?)\\s+seconds?"),
            new Rule("CLICK_CENTER_BUTTON", "click\\s+center\\s+chest\\s+button"),
            new Rule("CLICK_REQUESTED_ITEM", "click\\s+requested\\s+item"),
            new Rule("COLLECT_REQUESTED_ITEM", "collect\\s+requested\\s+item"),
            new Rule("CLICK_BUTTON", "click\\s+button\\s+(.+)"),
            new Rule("CLICK_ICON", "click\\s+(.+?)\\s+icon"),
            new Rule("CLOSE_SCREEN", "close\\s+(?:the\\s+)?menu"));

    private WorkflowInstructionParser() {
    }

    /**
     * Examples: "type /shop" gives SEND_CHAT "/shop", "click chest icon" gives CLICK_ICON "chest",
     * "wait 2.5 seconds" gives WAIT_SECONDS "2.5". The instruction keeps the text as written.
     */
    static Optional<BotConfig.ServerMenuStep> parse(String text) {
        if (text == null) return Optional.empty();
        String trimmed = text.trim();
        for (Rule rule : RULES) {
            Matcher matcher = rule.pattern().matcher(trimmed);
            if (matcher.matches()) {
                BotConfig.ServerMenuStep step = new BotConfig.ServerMenuStep();
                step.type = rule.type();
                String value = matcher.groupCount() == 0 ? null : matcher.group(1);
                step.value = value == null ? "" : value.trim();
                step.instruction = text;
                return Optional.of(step);
            }
        }
        return Optional.empty();
    }

    /**
     * For steps stored without an instruction, e.g. by older configs. An unknown type gives an
     * empty text, which the editor then asks the player to rewrite.
     */
    static String describe(BotConfig.ServerMenuStep step) {
        String value = step.value == null ? "" : step.value.trim();
        return switch (step.type == null ? "" : step.type) {
            // A new step has nothing to say yet; "say " would turn what is typed after it into chat.
            case "SEND_CHAT" -> value.isEmpty() ? "" : (value.startsWith("/") ? "type " : "say ") + value;
            case "WAIT_FOR_SCREEN" -> value.isEmpty() ? "wait for menu" : "wait for menu " + value;
            case "WAIT_SECONDS" -> "wait " + value + ("1".equals(value) ? " second" : " seconds");
            case "CLICK_CENTER_BUTTON" -> "click center chest button";
            case "CLICK_REQUESTED_ITEM" -> "click requested item";
            case "COLLECT_REQUESTED_ITEM" -> "collect requested item";
            case "CLICK_BUTTON" -> "click button " + value;
            case "CLICK_ICON" -> "click " + value + " icon";
            case "CLOSE_SCREEN" -> "close the menu";
            default -> "";
        };
    }

    private record Rule(String type, Pattern pattern) {
        private Rule(String type, String regex) {
            this(type, Pattern.compile(regex, Pattern.CASE_INSENSITIVE));
        }
    }
}
