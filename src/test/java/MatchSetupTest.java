import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Match setup (screen 20) and the game types 1-4. The rule tests run first, while the game waits
 * on its start-up question and no match is running; the versus match driven by keys runs last.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MatchSetupTest {

    @BeforeAll
    static void startGame() {
        Emulator.start();
        assertTrue(Emulator.waitForScreen(12, 20000), "start-up question");
    }

    private static Object call(String name, Object... args) {
        for (Method m : Emulator.game().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                try {
                    return m.invoke(null, args);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException(name);
    }

    private static int pins(int... numbers) {
        int mask = 0;
        for (int n : numbers) {
            mask |= 1 << (n - 1);
        }
        return mask;
    }

    /** Two players with empty score cards, as a new match starts. */
    private static void newMatch(int gameMode, int players) {
        call("allocateObjects");
        Emulator.set("gameMode", gameMode);
        Emulator.set("playerCount", players);
        Emulator.set("challengeMode", false);
        Emulator.set("practiceMode", false);
        for (int p = 0; p < 2; p++) {
            ((byte[]) Emulator.get("playerRollSlots"))[p] = 0;
            ((short[]) Emulator.get("totals"))[p] = 0;
            java.util.Arrays.fill(((byte[][]) Emulator.get("rollScores"))[p], (byte) 0);
            java.util.Arrays.fill(((byte[][]) Emulator.get("bonusCounts"))[p], (byte) 0);
        }
    }

    @Test
    @Order(1)
    void challengeRoundsGiveTwoTriesAndScoreFivePlusGates() {
        newMatch(2, 1);
        Emulator.set("activePlayer", 0);
        call("resetChallenge");
        byte[] rolls = (byte[]) Emulator.get("playerRollSlots");
        short[] totals = (short[]) Emulator.get("totals");

        // A pin still standing costs a try and the same round is played again.
        Emulator.set("standingPinMask", 512);
        Emulator.set("currentRollSlot", (byte) 0);
        call("judgeChallengeRoll");
        call("advanceChallenge");
        assertEquals(1, Emulator.getInt("turnsLeft"));
        assertEquals(0, Emulator.getInt("challengeRound"));
        assertEquals(1, Emulator.getInt("pendingMode"));

        // Clearing it on the second try scores 5 plus the gates passed and opens the next round.
        Emulator.set("standingPinMask", 0);
        Emulator.set("currentRollSlot", (byte) 1);
        Emulator.set("barPairsPassed", (short) 2);
        call("judgeChallengeRoll");
        call("advanceChallenge");
        assertEquals(7, totals[0]);
        assertEquals(7, ((byte[][]) Emulator.get("rollScores"))[0][1]);
        assertEquals(1, Emulator.getInt("challengeRound"));
        assertEquals(2, Emulator.getInt("turnsLeft"));
        assertEquals(2, rolls[0]);

        // Two misses end the round with no points.
        Emulator.set("standingPinMask", 512);
        for (int slot = 2; slot < 4; slot++) {
            Emulator.set("currentRollSlot", (byte) slot);
            call("judgeChallengeRoll");
            call("advanceChallenge");
        }
        assertEquals(2, Emulator.getInt("challengeRound"));
        assertEquals(2, Emulator.getInt("turnsLeft"));
        assertEquals(7, totals[0]);

        // A first-try hit in the last round ends the challenge; the round's odd slot is rounded up.
        Emulator.set("challengeRound", 4);
        Emulator.set("standingPinMask", 0);
        Emulator.set("currentRollSlot", (byte) 4);
        call("judgeChallengeRoll");
        call("advanceChallenge");
        assertEquals(9, Emulator.getInt("pendingMode"));
        assertEquals(12, totals[0]);
        assertEquals(6, rolls[0]);
    }

    @Test
    @Order(2)
    void pinRacksComeFromTheFramesSetupRowAndScoreOnePerClearedRack() {
        // Row 1 of the pin setups in 8.pak (frames 2 and 7).
        int[] row1 = {pins(2, 4, 5, 8), pins(3, 5, 6, 9), pins(1, 2, 4, 7), pins(1, 3, 6, 10)};
        newMatch(3, 2);
        byte[] rolls = (byte[]) Emulator.get("playerRollSlots");
        int[] racks = (int[]) Emulator.get("playerPinMasks");
        rolls[0] = 2;
        rolls[1] = 2;
        Emulator.set("activePlayer", 1);
        call("beginTurn");
        assertEquals(0, Emulator.getInt("activePlayer"));
        int rack = Emulator.getInt("standingPinMask");
        assertTrue(java.util.Arrays.stream(row1).anyMatch(m -> m == rack), "rack " + rack);
        // Player 1 then faces the same pins.
        call("beginTurn");
        assertEquals(1, Emulator.getInt("activePlayer"));
        assertEquals(rack, Emulator.getInt("standingPinMask"));
        assertEquals(rack, racks[0]);
        assertEquals(rack, racks[1]);

        // One player plays ten frames: frame 7 takes row 1 again.
        newMatch(3, 1);
        Emulator.set("activePlayer", 0);
        rolls[0] = 12;
        call("beginTurn");
        int again = Emulator.getInt("standingPinMask");
        assertTrue(java.util.Arrays.stream(row1).anyMatch(m -> m == again), "rack " + again);

        // A cleared rack scores 1, a miss nothing; each ball is a whole frame.
        Emulator.set("standingPinMask", 0);
        Emulator.set("currentRollSlot", (byte) 12);
        call("judgeStrikeRoll");
        Emulator.set("standingPinMask", pins(7));
        Emulator.set("currentRollSlot", (byte) 14);
        call("judgeStrikeRoll");
        assertEquals(1, ((short[]) Emulator.get("totals"))[0]);
        assertEquals(1, ((byte[][]) Emulator.get("rollScores"))[0][12]);
        assertEquals(16, rolls[0]);

        // Play ends once the last player has passed the frame limit.
        Emulator.set("frameLimit", 4);
        Emulator.set("playerCount", 2);
        rolls[1] = 8;
        call("advanceStrikeMode");
        assertEquals(1, Emulator.getInt("pendingMode"));
        rolls[1] = 10;
        call("advanceStrikeMode");
        assertEquals(9, Emulator.getInt("pendingMode"));
    }

    @Test
    @Order(3)
    void duelGivesTenToTheBetterFrameAndItsBowlerThrowsNext() {
        newMatch(4, 2);
        byte[] rolls = (byte[]) Emulator.get("playerRollSlots");
        byte[][] card = (byte[][]) Emulator.get("rollScores");
        byte[][] bonus = (byte[][]) Emulator.get("bonusCounts");
        short[] totals = (short[]) Emulator.get("totals");
        // Frame 1: 7+2 against 8+1 ties at 9, and the better first ball (8) wins.
        card[0][0] = 7;
        card[0][1] = 2;
        card[1][0] = 8;
        card[1][1] = 1;
        rolls[0] = 2;
        rolls[1] = 2;
        totals[0] = 9;
        totals[1] = 9;
        Emulator.set("throwCount", 2);
        Emulator.set("activePlayer", 1);
        call("beginTurn");
        assertEquals(1, Emulator.getInt("activePlayer"));
        assertEquals(10, bonus[1][0]);
        assertEquals(19, totals[1]);
        assertEquals(9, totals[0]);

        // The bonus stays in the total when the next roll is scored.
        totals[1] = 0;
        Emulator.set("standingPinMask", 1023);
        call("registerRoll", 1, 2, 1023, 1023);
        assertEquals(19, totals[1]);

        // The other bowler completes the frame pair without a comparison.
        call("beginTurn");
        assertEquals(0, Emulator.getInt("activePlayer"));
        assertEquals(0, bonus[0][1] + bonus[1][1]);

        // Frame 2: a strike (10) beats 4+5.
        card[0][2] = 10;
        card[1][2] = 4;
        card[1][3] = 5;
        rolls[0] = 4;
        rolls[1] = 4;
        call("beginTurn");
        assertEquals(0, Emulator.getInt("activePlayer"));
        assertEquals(10, bonus[0][1]);
    }

    @Test
    @Order(4)
    void computerStandsOnThePinsSideAndAimsAtThem() {
        call("allocateObjects");
        Emulator.set("cpuSkill", 10);
        Emulator.set("currentRollSlot", (byte) 0);
        ((short[]) Emulator.get("totals"))[0] = 0;
        ((short[]) Emulator.get("totals"))[1] = 0;
        // {standing pins, target pin x, lowest and highest place to stand}
        int[][] cases = {
            {pins(3, 6, 10), 18, 0, 20},
            {pins(2, 4, 7), -18, -20, 0},
            {pins(7, 10), -54, -20, 20},
        };
        for (int[] c : cases) {
            Emulator.set("standingPinMask", c[0]);
            call("planCpuThrow");
            int stand = Emulator.getInt("cpuTargetX");
            assertTrue(stand >= c[2] && stand <= c[3], "stands at " + stand);
            // Where the straight throw crosses the pin deck (depth 1700).
            int landing = stand + Emulator.getInt("aimDirX") * 1700
                    / (Emulator.getInt("aimDirY") * Emulator.getInt("directionScale"));
            assertTrue(Math.abs(landing - c[1]) <= 6, "lands at " + landing + " for pin at " + c[1]);
            assertTrue(Emulator.getInt("cpuPower") <= 80);
            assertEquals(Emulator.getInt("aimDirX"), Emulator.getInt("throwDirX"));
        }
    }

    @Test
    @Order(5)
    void versusIsSetUpWithKeysAndTheComputerThrowsByItself() {
        Emulator.press(Emulator.SOFT_RIGHT);
        assertTrue(Emulator.waitForScreen(2, 5000));
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.waitForScreen(4, 5000));
        // The career map left on "my profile" leaves no opponent level behind.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.waitForScreen(106, 5000));
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.waitForScreen(101, 5000));
        Emulator.press(Emulator.SOFT_LEFT);
        assertTrue(Emulator.waitForScreen(107, 5000));
        assertEquals(0, Emulator.getInt("currentTournament"));
        Emulator.press(Emulator.SOFT_RIGHT);
        assertTrue(Emulator.waitForScreen(4, 5000));

        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.waitForScreen(20, 5000));
        Emulator.press(Emulator.RIGHT);
        assertEquals(1, Emulator.getInt("cursorIndex"));
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.RIGHT);
        assertEquals(24, Emulator.getInt("matchTypeLabel"));
        assertEquals(1, Emulator.getInt("currentTournament"));
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.waitForScreen(6, 5000));
        assertEquals(1, Emulator.getInt("gameMode"));
        assertEquals(2, Emulator.getInt("playerCount"));
        assertEquals("LUCY", ((String[]) Emulator.get("entryLabels"))[0].trim());
        assertEquals("MAX", ((String[]) Emulator.get("entryLabels"))[1].trim());

        assertTrue(Emulator.waitFor(() -> Emulator.getInt("loadPercent") == 100, 30000));
        Emulator.sleep(300);
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.waitForScreen(7, 5000));

        // The player throws both balls of frame 1; the computer then plays its frame alone.
        byte[] rolls = (byte[]) Emulator.get("playerRollSlots");
        assertTrue(Emulator.waitFor(() -> {
            int player = Emulator.getInt("activePlayer");
            int mode = Emulator.getInt("currentMode");
            if (player == 0 && mode == 4) {
                Emulator.press(Emulator.FIRE);
                Emulator.sleep(300);
                Emulator.press(Emulator.FIRE);
            } else if (player == 0 && mode == 30) {
                Emulator.press(Emulator.SOFT_RIGHT);
            }
            return player == 1;
        }, 120000), "computer's turn");
        assertTrue(rolls[0] >= 2);
        assertTrue(Emulator.waitFor(() -> rolls[1] >= 1, 60000), "computer's first ball");
        byte[][] card = (byte[][]) Emulator.get("rollScores");
        assertEquals(card[1][0], ((short[]) Emulator.get("totals"))[1]);
    }
}
