import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The career rules, run on the started game (its 8.pak level table loaded): level goals
 * (checkLevelComplete), reward and unlock bits (applyLevelRewards, unlockTournament), locked groups
 * (isTournamentLocked) and the end of the career (advanceLevel past the last record).
 */
class CareerRulesTest {
    @BeforeAll
    static void start() {
        Emulator.start();
        assertTrue(Emulator.waitForScreen(12, 20000));   // data loaded; the start popup idles
    }

    static Object call(String name, int... args) throws Exception {
        for (Method m : Emulator.game().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                Object[] values = new Object[args.length];
                for (int i = 0; i < args.length; i++) {
                    values[i] = args[i];
                }
                return m.invoke(null, values);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Loads level k as the grid does and judges it with these totals. */
    static boolean judge(int level, int players, int score0, int score1) throws Exception {
        call("loadLevel", level);
        Emulator.set("levelRow", level % 7);
        Emulator.set("playerCount", players);
        Emulator.set("playerWon", score0 > score1);
        short[] totals = (short[]) Emulator.get("totals");
        totals[0] = (short) score0;
        totals[1] = (short) score1;
        return (Boolean) call("checkLevelComplete", level);
    }

    @Test
    void levelGoalsAreJudged() throws Exception {
        Emulator.set("careerMode", true);
        // Level 0: score 60 or more, one player.
        assertFalse(judge(0, 1, 59, 0));
        assertTrue(judge(0, 1, 60, 0));
        // Level 1: win the match against the computer; a tie is not a win.
        assertTrue(judge(1, 2, 120, 100));
        assertFalse(judge(1, 2, 100, 100));
        // A level already cleared, or a game outside the career, meets no goal.
        byte[] cleared = (byte[]) Emulator.get("clearedLevels");
        cleared[1] = 1;
        assertFalse(judge(0, 1, 100, 0));
        cleared[1] = 0;
        Emulator.set("careerMode", false);
        assertFalse(judge(0, 1, 100, 0));
        Emulator.set("careerMode", true);
        // Level 12 (City Open row 5): score 110 and 6 coins. Meeting the score earns 2 coins
        // (3 + 2 = 5, short of 6); the met score stays marked, so 6 coins later clear the level.
        Emulator.set("careerCoins", 3);
        assertFalse(judge(12, 1, 110, 0));
        assertEquals(5, Emulator.getInt("careerCoins"));
        Emulator.set("careerCoins", 6);
        assertTrue((Boolean) call("checkLevelComplete", 12));
    }

    @Test
    void rewardsOpenGroupsAndLockedGroupsStayShut() throws Exception {
        byte[] flags = (byte[]) Emulator.get("levelFlags");
        assertFalse((Boolean) call("isTournamentLocked", 0));
        assertFalse((Boolean) call("isTournamentLocked", 1));
        flags[2] = 0x20;                                  // only bit 5: no game type open
        assertTrue((Boolean) call("isTournamentLocked", 2));
        // Level 0's reward opens the single game (type 0) in group 2, which unlocks it.
        Emulator.set("bonusCounter", 0);
        call("applyLevelRewards", 0);
        assertEquals(0x21, flags[2]);
        assertFalse((Boolean) call("isTournamentLocked", 2));
        assertEquals(1, Emulator.getInt("bonusCounter"));
        // Level 8 (group 2, versus) opens type 1 in group 3; group 5's levels give nothing.
        flags[3] = 0;
        call("applyLevelRewards", 8);
        assertEquals(0x02, flags[3]);
        call("applyLevelRewards", 33);
        assertEquals(2, Emulator.getInt("bonusCounter"));
        // Winning a final opens every game type of the next group, and only there.
        flags[4] = 0;
        flags[5] = 0;
        call("unlockTournament", 4);
        assertEquals(0x1F, flags[4]);
        assertEquals(0, flags[5]);
        assertTrue((Boolean) call("isTournamentLocked", 5));
    }

    @Test
    void careerEndsPastTheLastLevelRecord() throws Exception {
        assertEquals(34, Emulator.getInt("levelCount"));  // the last final (level 34) has none
        Emulator.set("currentLevel", 33);
        call("advanceLevel");
        assertEquals(0, Emulator.getInt("subScreen"));   // back on the level grid
        assertEquals(33, Emulator.getInt("currentLevel"));
        Emulator.set("currentLevel", 34);
        call("advanceLevel");
        assertEquals(5, Emulator.getInt("subScreen"));   // career finished
    }
}
