import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The bowling rules through the game's own scoring routine (registerRoll, which scores a roll,
 * picks the next roll slot and the next rack), one roll after another as the game calls it.
 */
class ScoringRulesTest {

    @BeforeAll
    static void start() throws Throwable {
        Emulator.start();
        Emulator.waitForScreen(12, 20000);
        call("loadPakTable");
    }

    /** Through a method handle: Method.invoke's generated accessors fail in the MIDlet's loader. */
    static Object call(String name, Object... args) throws Throwable {
        for (Method m : Emulator.game().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return MethodHandles.lookup().unreflect(m).invokeWithArguments(args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static int lastRack;

    /**
     * Plays the given pin counts for one player, each knocking the lowest standing pins of the
     * rack the game set, until the game says the player is done (slot past 22); returns
     * {total, balls played} and keeps the rack of the last ball.
     */
    static int[] play(int... pins) throws Throwable {
        Emulator.set("playerCount", 1);
        call("resetPlayers");
        int balls = 0;
        while (((byte[]) Emulator.get("playerRollSlots"))[0] <= 22) {
            int before = ((int[]) Emulator.get("playerPinMasks"))[0];
            int after = lastRack = before;
            for (int k = 0; k < pins[balls]; k++) {
                after &= after - 1;
            }
            Emulator.set("standingPinMask", after);
            call("registerRoll", 0, (int) ((byte[]) Emulator.get("playerRollSlots"))[0], before, after);
            balls++;
        }
        return new int[] {((short[]) Emulator.get("totals"))[0], balls};
    }

    @Test
    void strikesAndSparesTakeTheirBonusBalls() throws Throwable {
        assertArrayEquals(new int[] {300, 12}, play(10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10));
        assertArrayEquals(new int[] {150, 21}, play(5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5));
        assertArrayEquals(new int[] {90, 20}, play(9, 0, 9, 0, 9, 0, 9, 0, 9, 0, 9, 0, 9, 0, 9, 0, 9, 0, 9, 0));
        // strike, strike, 7 2: 27 + 19 + 9 in the first three frames
        assertArrayEquals(new int[] {55, 18}, play(10, 10, 7, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0));
        // spare 6 4 then 3 5: 13 + 8
        assertArrayEquals(new int[] {21, 20}, play(6, 4, 3, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0));
    }

    @Test
    void theTenthFrameGivesExtraBallsOnlyAfterAStrikeOrSpare() throws Throwable {
        int[] open9 = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        assertArrayEquals(new int[] {17, 21}, play(concat(open9, 10, 3, 4)));
        assertArrayEquals(new int[] {20, 21}, play(concat(open9, 7, 3, 10)));
        assertEquals(10, Integer.bitCount(lastRack), "a spare in the tenth refills the rack");
        assertArrayEquals(new int[] {30, 21}, play(concat(open9, 10, 10, 10)));
        assertArrayEquals(new int[] {8, 20}, play(concat(open9, 5, 3, 9)));
        // the third ball after a strike and a non-strike faces the pins left by the second
        assertArrayEquals(new int[] {20, 21}, play(concat(open9, 10, 6, 4)));
        assertEquals(4, Integer.bitCount(lastRack));
    }

    @Test
    void aStrikeInTheNinthFrameTakesTheFirstTwoBallsOfTheTenth() throws Throwable {
        int[] open8 = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        // 10 + 10 + 3 = 23, then 10 + 3 + 4 = 17
        assertArrayEquals(new int[] {40, 20}, play(concat(open8, 10, 10, 3, 4)));
        // 10 + 3 + 4 = 17: the tenth's second ball sits in slot 20, not 19
        assertArrayEquals(new int[] {24, 19}, play(concat(open8, 10, 3, 4)));
        // spare in the ninth: 5 5 then 7 2 gives 17 + 9
        assertArrayEquals(new int[] {26, 20}, play(concat(open8, 5, 5, 7, 2)));
    }

    static int[] concat(int[] head, int... tail) {
        int[] all = new int[head.length + tail.length];
        System.arraycopy(head, 0, all, 0, head.length);
        System.arraycopy(tail, 0, all, head.length, tail.length);
        return all;
    }
}
