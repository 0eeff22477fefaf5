/*
 * Tests four text helpers on their own: ChatCommandParser turning chat into ordered, repeated or
 * negated actions, WhisperParser recognising incoming whispers, SignTextPlanner fitting a reply
 * onto the free lines of a sign, and HumanReplyGenerator choosing a reply. The step and sign
 * helpers only build expected values and call the planner with a fixed width, and no state is
 * shared between tests.
 */
package com.obnevio.villagerbot;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.obnevio.villagerbot.ChatCommandParser.Action;
import com.obnevio.villagerbot.ChatCommandParser.Instruction;
import com.obnevio.villagerbot.ChatCommandParser.PlannedInstruction;
import com.obnevio.villagerbot.SignTextPlanner.LineEdit;
import com.obnevio.villagerbot.SignTextPlanner.Plan;
import com.obnevio.villagerbot.WhisperParser.Whisper;
import org.junit.jupiter.api.Test;

class ChatAndSignsTest {
    /**
     * Builds the expected PlannedInstruction, so each assertion reads as action, negated flag and
     * repetition count.
     */
    private static PlannedInstruction step(Action action, boolean negated, int repetitions) {
        return new PlannedInstruction(new Instruction(action, negated), repetitions);
    }

    private static Plan sign(String reply, String... lines) {
        // Width is measured with String::length against a limit of 10, so each sign line in these
        // tests holds at most 10 characters.
        return SignTextPlanner.plan(lines, reply, String::length, 10);
    }

    @Test
    void parserKnowsCommonPhrasings() {
        // Each phrase is checked on its own, so the unordered iteration of Map.of does not matter,
        // and each must give exactly one step, not negated, with one repetition.
        Map.of("Turn LEFT!", Action.TURN_LEFT, "turn around", Action.TURN_AROUND,
                "do a 360", Action.SPIN_360, "come to me", Action.COME_TO_PLAYER,
                "shake your head", Action.SHAKE_HEAD, "sneak", Action.CROUCH,
                "go back", Action.WALK_BACKWARD, "strafe right", Action.STRAFE_RIGHT,
                "look at me", Action.LOOK_AT_PLAYER, "look down", Action.LOOK_DOWN)
                .forEach((message, action) -> assertEquals(List.of(step(action, false, 1)),
                        ChatCommandParser.parsePlan(message).steps(), message));
    }

    @Test
    void parserKeepsOrderAndRepetitions() {
        // "twice" gives 2, "3 times" and "x3" give 3, and "100 times" comes back as 5, so large
        // counts are held down to that value.
        assertEquals(List.of(step(Action.JUMP, false, 2), step(Action.SPIN_360, false, 3),
                        step(Action.WAVE, false, 3), step(Action.NOD, false, 5)),
                ChatCommandParser.parsePlan("jump twice, then spin 3 times and wave x3. nod 100 times")
                        .steps());
    }

    @Test
    void parserNegatesAndStops() {
        // "don't", "do not" and "stop" each negate the action that follows, "stop spinning" maps
        // to SPIN_360, and the "and" after it still starts a new step.
        assertEquals(List.of(step(Action.JUMP, true, 1), step(Action.CROUCH, true, 1),
                        step(Action.SPIN_360, true, 1), step(Action.DANCE, false, 1)),
                ChatCommandParser.parsePlan("don't jump, do not crouch, stop spinning and dance").steps());
        // A bare STOP in any case is its own STOP action, not a negation.
        assertEquals(new Instruction(Action.STOP, false),
                ChatCommandParser.parsePlan("STOP").primaryInstruction());
        // Text with no known action gives NONE as the primary instruction.
        assertEquals(new Instruction(Action.NONE, false),
                ChatCommandParser.parsePlan("nice house").primaryInstruction());
    }

    @Test
    void whisperFormats() {
        Whisper expected = new Whisper("Steve_2", "hi there");
        // All four incoming formats yield sender Steve_2 and the message text, while the two lines
        // below, in which the player is the sender, give nothing.
        for (String line : List.of("Steve_2 whispers to you: hi there", "[Steve_2 -> me] hi there",
                "Steve_2 -> me: hi there", "From Steve_2: hi there")) {
            assertEquals(Optional.of(expected), WhisperParser.parse(line), line);
        }
        assertEquals(Optional.empty(), WhisperParser.parse("You whisper to Steve_2: hi there"));
        assertEquals(Optional.empty(), WhisperParser.parse("[me -> Steve_2] hi there"));
    }

    @Test
    void signReplyWrapsBelowTheLastWrittenLine() {
        Plan plan = sign("hey there how are you", "", "hi bot", "", "");
        // The reply starts below the last written line, index 1, and wraps at words within 10
        // chars: "hey there" is 9, adding "how" would make 13, and "how are" plus " you" would
        // make 11, so "you" is dropped.
        assertEquals(List.of(new LineEdit(2, "hey there"), new LineEdit(3, "how are")), plan.edits());
        assertArrayEquals(new String[] {"", "hi bot", "hey there", "how are"}, plan.updatedLines());
        // A word longer than the width is cut at 10 characters, and the rest goes on the next
        // line.
        assertEquals(List.of(new LineEdit(1, "abcdefghij"), new LineEdit(2, "klm")),
                sign("abcdefghijklm", "yo", "", "", "").edits());
    }

    @Test
    void fullSignOrEmptyReplyGivesNoEdits() {
        // The last line is written here, so no line lies below it and there are no edits even
        // though the middle lines are empty; a blank reply also gives none.
        assertEquals(List.of(), sign("ok", "a", "", "", "d").edits());
        assertEquals(List.of(), sign(" ", "a", "", "", "").edits());
    }

    @Test
    void replies() {
        // With the third argument true the reply comes from the REFUSE list and with false from
        // the AGREE list, while a NONE instruction gives an empty reply.
        assertTrue(List.of(HumanReplyGenerator.REFUSE).contains(HumanReplyGenerator.reply("jump",
                new Instruction(Action.JUMP, false), true)));
        assertTrue(List.of(HumanReplyGenerator.AGREE).contains(HumanReplyGenerator.reply("jump",
                new Instruction(Action.JUMP, false), false)));
        assertEquals("", HumanReplyGenerator.reply("nice house", new Instruction(Action.NONE, false), false));
    }
}
