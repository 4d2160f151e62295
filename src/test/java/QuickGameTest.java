/*
 * Plays a whole quick game with simulated keys and checks the outcome; openQuickGame and throwBall
 * are shared with ScorecardReplayTest. The main loop polls currentMode and activePlayer. It throws
 * for the human player, skips the computer's turns, replays and pit animations, and checks each
 * scored roll against the pin masks. At the end both players' totals are recomputed from their
 * roll slots with bowlingScore.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

/** The quick game (main menu "Quick game") played with keys to the end. */
class QuickGameTest {

    /** Starts the MIDlet and opens the quick game: screen 6 loads, a key starts screen 7. */
    static void openQuickGame() {
        Emulator.start();
        // Screen 12 shows the sound question; the right soft key answers it and leads to the title
        // (2), then two fires reach the main menu and the quick game.
        assertTrue(Emulator.waitForScreen(12, 20000));
        Emulator.press(Emulator.SOFT_RIGHT);
        assertTrue(Emulator.waitForScreen(2, 10000));
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.waitForScreen(4, 10000));
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.waitForScreen(6, 10000));
        assertTrue(Emulator.waitFor(() -> (Boolean) Emulator.get("gameStarted"), 20000));
        Emulator.sleep(200);
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.waitForScreen(7, 10000));
    }

    /** In mode 4: fixes the aim when it swings past the middle, then stops the power meter. */
    static void throwBall() {
        // Waits for the swinging aim to come within 8 of 32; the wait result is not checked, so
        // after 3 seconds fire is pressed wherever the aim is.
        Emulator.waitFor(() -> Math.abs(Emulator.getInt("aimPosition") - 32) < 8, 3000);
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.waitFor(() -> mode() == 3, 2000));
        Emulator.press(Emulator.FIRE);
    }

    static int mode() {
        return Emulator.getInt("currentMode");
    }

    /** Ten-pin score from the game's roll slots: frame f at 2f and 2f+1, the tenth at 18, 20, 22. */
    static int bowlingScore(byte[] slots) {
        // At most 21 balls: two in each of nine frames plus three in the tenth.
        int[] balls = new int[21];
        int n = 0;
        for (int f = 0; f < 9; f++) {
            balls[n++] = slots[2 * f];
            // A strike has no second ball in the list, so the bonuses of later code read the next
            // balls actually thrown.
            if (slots[2 * f] < 10) {
                balls[n++] = slots[2 * f + 1];
            }
        }
        balls[n++] = slots[18];
        balls[n++] = slots[20];
        balls[n] = slots[22];
        int score = 0;
        for (int f = 0, i = 0; f < 10; f++) {
            if (balls[i] == 10) {
                // Strike: 10 plus the next two balls, and only one ball is consumed; twelve
                // strikes give ten frames of 30, so 300.
                score += 10 + balls[i + 1] + balls[i + 2];
                i++;
            } else {
                // A spare adds the next ball: 6 4 then 3 5 gives 13, then 8.
                score += balls[i] + balls[i + 1] + (balls[i] + balls[i + 1] == 10 ? balls[i + 2] : 0);
                i += 2;
            }
        }
        return score;
    }

    @Test
    void aQuickGameIsPlayedToTheResultScreenAndBackToTheMenu() {
        openQuickGame();
        Set<Integer> framesPlayed = new TreeSet<>();
        int scoredRolls = 0;
        long end = System.currentTimeMillis() + 300000;
        while (mode() != 9 && System.currentTimeMillis() < end) {
            int mode = mode();
            int player = Emulator.getInt("activePlayer");
            // The computer plays as player 1; the right soft key makes its turn run at once.
            if (player == 1 && (mode == 2 || mode == 6)) {
                Emulator.press(Emulator.SOFT_RIGHT); // the computer's turn runs at once
            } else if (player == 0 && mode == 4) {
                framesPlayed.add(Emulator.getInt("currentFrame"));
                throwBall();
            } else if (player == 0 && mode == 8 && Emulator.getInt("phase") > 0) { // roll scored
                int slot = Emulator.getInt("currentRollSlot");
                // Pins that fell are those set in pinsBefore but cleared in standingPinMask: 0x3FF
                // before and 0x00F after gives 0x3F0, six pins.
                int fell = Integer.bitCount(Emulator.getInt("pinsBefore") & ~Emulator.getInt("standingPinMask"));
                assertEquals(fell, Emulator.getInt("lastPinsDown"));
                assertEquals(fell, ((byte[][]) Emulator.get("rollScores"))[0][slot]);
                scoredRolls++;
                // Fire is pressed until mode 8 is left, so the next loop turn cannot count the
                // same roll twice.
                while (mode() == 8) {
                    Emulator.press(Emulator.FIRE);
                }
            } else if (mode == 7 && (((int[]) Emulator.get("animFrames"))[0] >> 8) == 3) {
                Emulator.press(Emulator.FIRE); // the ball sinks in the pit: no need to wait
            } else if (mode == 30) {
                Emulator.press(Emulator.SOFT_RIGHT); // skip the replay after a strike
            } else {
                Emulator.sleep(30);
            }
        }
        assertEquals(9, mode(), "the game reaches its result screen");
        assertEquals(Set.of(0, 1, 2, 3, 4, 5, 6, 7, 8, 9), framesPlayed);
        // Ten frames take at least 11 balls: nine strikes and two balls in the tenth.
        assertTrue(scoredRolls >= 11);
        byte[] slots = (byte[]) Emulator.get("playerRollSlots");
        // Slot 24 is past the tenth frame's last slot (22), so both players have finished.
        assertEquals(24, slots[0]);
        assertEquals(24, slots[1]);
        byte[][] rolls = (byte[][]) Emulator.get("rollScores");
        short[] totals = (short[]) Emulator.get("totals");
        assertEquals(bowlingScore(rolls[0]), totals[0]);
        assertEquals(bowlingScore(rolls[1]), totals[1]);
        assertTrue(totals[1] > 0, "the computer knocks pins down");

        Emulator.press(Emulator.FIRE);
        // The result screen leads through loading screen 50 back to the main menu (4).
        assertTrue(Emulator.waitForScreen(50, 5000));
        Emulator.sleep(1500);
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.waitForScreen(4, 5000));
    }
}
