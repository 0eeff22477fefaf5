/*
 * parsePlan lowercases the line, splits it into clauses at punctuation and at "and", "then" and
 * "also", and looks in each clause for the first match of every action's phrase. Matches are put
 * in text order, overlapping ones dropped, and each step carries its clause's negation and
 * repetition count. The result is an immutable CommandPlan; the class keeps no state beyond its
 * static patterns.
 */
package com.obnevio.villagerbot;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns a player's chat line into the movement actions it asks for, in the order asked.
 */
final class ChatCommandParser {
    enum Action {
        NONE, STOP, TURN_LEFT, TURN_RIGHT, TURN_AROUND, SPIN_360, COME_TO_PLAYER, WAVE, NOD,
        SHAKE_HEAD, DANCE, WALK_FORWARD, WALK_BACKWARD, STRAFE_LEFT, STRAFE_RIGHT, JUMP, CROUCH,
        LOOK_AT_PLAYER, LOOK_UP, LOOK_DOWN
    }

    /**
     * negated is set for a clause such as "dont jump"; the action is still reported, with the
     * flag.
     */
    record Instruction(Action action, boolean negated) {}

    record PlannedInstruction(Instruction instruction, int repetitions) {}

    record CommandPlan(List<PlannedInstruction> steps) {
        Instruction primaryInstruction() {
            return steps.isEmpty() ? new Instruction(Action.NONE, false) : steps.getFirst().instruction();
        }
    }

    private record Hit(Action action, int start, int end) {}

    // "jump 100 times" would keep the bot busy for minutes; a handful still plays along.
    private static final int MAX_REPETITIONS = 5;

    // Gerund forms are included so "stop jumping" finds the action it negates.
    private static final Map<Action, Pattern> PHRASES = new EnumMap<>(Action.class);

    static {
        phrase(Action.STOP, "stop|halt|freeze|stand still");
        phrase(Action.TURN_LEFT, "turn(ing)? (to (the|ur|your) )?left");
        phrase(Action.TURN_RIGHT, "turn(ing)? (to (the|ur|your) )?right");
        phrase(Action.TURN_AROUND, "turn(ing)? around|look behind( you)?");
        phrase(Action.SPIN_360, "spin(ning)?|360|twirl(ing)?");
        phrase(Action.COME_TO_PLAYER, "come (over )?(here|to me|closer)|follow(ing)? me|get over here");
        phrase(Action.WAVE, "wav(e|ing)");
        phrase(Action.NOD, "nod(ding)?");
        phrase(Action.SHAKE_HEAD, "shak(e|ing) (your |ur |ya )?head");
        phrase(Action.DANCE, "danc(e|ing)");
        phrase(Action.WALK_FORWARD, "(walk|go|move|step)(ing)? (forwards?|ahead|straight)");
        phrase(Action.WALK_BACKWARD, "(walk|go|move|step)(ing)? (backwards?|back)|back(ing)? up");
        phrase(Action.STRAFE_LEFT, "(strafe|strafing|step|move|go) left");
        phrase(Action.STRAFE_RIGHT, "(strafe|strafing|step|move|go) right");
        phrase(Action.JUMP, "jump(ing)?|hop(ping)?");
        phrase(Action.CROUCH, "crouch(ing)?|sneak(ing)?|shift(ing)?|squat(ting)?");
        phrase(Action.LOOK_AT_PLAYER, "look(ing)? at me|face me");
        phrase(Action.LOOK_UP, "look(ing)? up");
        phrase(Action.LOOK_DOWN, "look(ing)? down");
    }

    private static final Pattern CLAUSE_BREAK = Pattern.compile("[,;.!?]|\\b(and|then|also)\\b");
    /**
     * Includes "stop": in "stop jumping" both STOP and JUMP match, so the clause is negated, STOP
     * is skipped below and one negated JUMP remains, while "stop" alone stays a plain STOP step.
     */
    private static final Pattern NEGATION = Pattern.compile("\\b(dont|do not|never|no more|stop|quit)\\b");
    /**
     * Group 1 is twice or thrice, group 2 a count before "times" or "x", group 4 digits after "x":
     * "jump 3 times" gives 3, and "hop x10" gives 10, later clamped to 5.
     */
    private static final Pattern TIMES = Pattern.compile(
            "\\b(twice|thrice)\\b|\\b(\\d+|two|three|four|five) ?(times|x)\\b|\\bx ?(\\d+)\\b");

    private ChatCommandParser() {
    }

    private static void phrase(Action action, String regex) {
        PHRASES.put(action, Pattern.compile("\\b(" + regex + ")\\b"));
    }

    static CommandPlan parsePlan(String message) {
        // Straight and curly apostrophes are deleted before the split, so "don't" reads as "dont"
        // for NEGATION.
        String text = message.toLowerCase(Locale.ROOT).replaceAll("['\u2019]", "");
        List<PlannedInstruction> steps = new ArrayList<>();
        for (String part : CLAUSE_BREAK.split(text)) {
            String clause = part.replaceAll("[^a-z0-9 ]", " ").replaceAll("\\s+", " ").trim();
            List<Hit> hits = new ArrayList<>();
            PHRASES.forEach((action, pattern) -> {
                Matcher matcher = pattern.matcher(clause);
                // find takes only the first match, so an action appears at most once per clause:
                // "jump jump" yields one JUMP step.
                if (matcher.find()) hits.add(new Hit(action, matcher.start(), matcher.end()));
            });
            hits.sort(Comparator.comparingInt(Hit::start));
            // "stop jumping" negates the jump rather than being a stop of its own.
            boolean onlyStop = hits.size() == 1 && hits.getFirst().action() == Action.STOP;
            boolean negated = !onlyStop && NEGATION.matcher(clause).find();
            // A negated clause always gets one repetition, whatever count it names.
            int repetitions = negated ? 1 : repetitions(clause);
            int end = -1;
            for (Hit hit : hits) {
                // A hit that starts before the last kept hit's end overlaps it and is skipped, so
                // overlapping phrases give one step.
                if ((hit.action() == Action.STOP && !onlyStop) || hit.start() < end) continue;
                end = hit.end();
                steps.add(new PlannedInstruction(new Instruction(hit.action(), negated), repetitions));
            }
        }
        return new CommandPlan(List.copyOf(steps));
    }

    private static int repetitions(String clause) {
        Matcher matcher = TIMES.matcher(clause);
        if (!matcher.find()) return 1;
        String count = matcher.group(1) != null ? matcher.group(1)
                : matcher.group(2) != null ? matcher.group(2) : matcher.group(4);
        int value = switch (count) {
            case "twice", "two" -> 2;
            case "thrice", "three" -> 3;
            case "four" -> 4;
            case "five" -> 5;
            // Four or more digits go straight to the maximum, so a huge number never reaches
            // parseInt; "0 times" parses to 0 and the clamp raises it to 1.
            default -> count.length() > 3 ? MAX_REPETITIONS : Integer.parseInt(count);
        };
        return Math.clamp(value, 1, MAX_REPETITIONS);
    }
}
