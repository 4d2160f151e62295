/*
 * Opens a quick game and checks that the scorecard (mode 20) scrolls and returns to play. It then
 * throws one ball and asks for the replay (mode 30). The replay must restart from the rack before
 * the roll and run the pins again. After a skip, scores and slots must be unchanged, and play
 * moves on to the second ball when pins remain.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The scorecard (right soft key while aiming) and the replay after a roll. */
class ScorecardReplayTest {

    static boolean waitMode(int mode, long ms) {
        return Emulator.waitFor(() -> QuickGameTest.mode() == mode, ms);
    }

    @Test
    void theScorecardScrollsAndReturnsAndTheReplayRunsThePinsAgainAndGoesOn() {
        QuickGameTest.openQuickGame();
        assertTrue(waitMode(4, 10000)); // positioning turns to aiming once the bowler stands still
        Emulator.press(Emulator.SOFT_RIGHT);
        assertTrue(waitMode(20, 2000), "right soft key opens the scorecard");
        // firstVisibleFrame is the leftmost frame shown; right and left move it by one.
        assertEquals(0, Emulator.getInt("firstVisibleFrame"));
        Emulator.press(Emulator.RIGHT);
        assertEquals(1, Emulator.getInt("firstVisibleFrame"), "the scorecard scrolls");
        Emulator.press(Emulator.LEFT);
        assertEquals(0, Emulator.getInt("firstVisibleFrame"));
        Emulator.press(Emulator.SOFT_RIGHT);
        // back to positioning, which turns to aiming again three ticks later
        assertTrue(Emulator.waitFor(() -> QuickGameTest.mode() == 2 || QuickGameTest.mode() == 4, 2000));
        assertTrue(waitMode(4, 2000));
        QuickGameTest.throwBall();
        assertTrue(waitMode(8, 15000));
        Emulator.press(Emulator.SOFT_RIGHT); // "Replay"
        // Taken right after choosing Replay, these hold the roll just scored; the arrays are
        // cloned so later comparisons use the values of this moment.
        int before = Emulator.getInt("pinsBefore");
        int after = Emulator.getInt("standingPinMask");
        byte[] slots = ((byte[]) Emulator.get("playerRollSlots")).clone();
        byte[] rolls = ((byte[][]) Emulator.get("rollScores"))[0].clone();
        assertTrue(waitMode(30, 10000));
        assertTrue(Emulator.waitFor(() -> Emulator.getInt("replayStep") == 1, 2000));
        // At replayStep 1 the standing pins are the rack from before the roll.
        assertEquals(before, Emulator.getInt("standingPinMask"), "the replay starts from the rack before the roll");
        assertTrue(Emulator.waitFor(() -> Emulator.getInt("replayStep") == 2, 10000), "the pins run again");
        Emulator.press(Emulator.SOFT_RIGHT); // "Skip"
        assertTrue(Emulator.waitFor(() -> QuickGameTest.mode() == 1 || QuickGameTest.mode() == 2, 2000));
        assertArrayEquals(slots, (byte[]) Emulator.get("playerRollSlots"));
        assertArrayEquals(rolls, ((byte[][]) Emulator.get("rollScores"))[0]);
        // Only when pins remained after the roll is the second ball checked, with standingPinMask
        // back to the rack left by the first.
        if (after != 0) {
            assertEquals(2, QuickGameTest.mode(), "the second ball follows");
            assertTrue(Emulator.waitFor(() -> Emulator.getInt("standingPinMask") == after, 2000));
        }
    }
}
