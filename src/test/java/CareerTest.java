import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.Test;

/**
 * A profile is made (carousel, name entry), a career level is opened from the map and
 * played, its goal is judged, the level-cleared and reward screens follow, and the clear, the
 * unlock and the reward are in the save record.
 */
class CareerTest {
    /** Presses the key until the game shows the change (a tap can fall between two frames). */
    static void pressUntil(int key, BooleanSupplier done) {
        for (int i = 0; i < 10 && !done.getAsBoolean(); i++) {
            Emulator.press(key);
        }
        assertTrue(done.getAsBoolean());
    }

    static void pressUntilScreen(int key, int screen) {
        pressUntil(key, () -> Emulator.screen() == screen);
    }

    @Test
    void makeProfilePlayLevelAndKeepTheClear() throws Exception {
        Emulator.start();
        assertTrue(Emulator.waitForScreen(12, 20000));
        pressUntilScreen(Emulator.SOFT_RIGHT, 2);
        pressUntilScreen(Emulator.FIRE, 4);
        pressUntil(Emulator.DOWN, () -> Emulator.getInt("cursorIndex") == 1);
        pressUntilScreen(Emulator.FIRE, 106);

        // Carousel: the second bowler, whose name name entry starts from.
        pressUntil(Emulator.RIGHT, () -> Emulator.getInt("playerCharacter") == 1);
        pressUntilScreen(Emulator.FIRE, 101);
        assertEquals("LUCY", Emulator.get("playerName"));
        // Cell 39 of the grid (up from the first row, then left) deletes the last letter.
        Emulator.press(Emulator.UP);
        pressUntil(Emulator.LEFT, () -> Emulator.getInt("charCursor") == 39);
        pressUntil(Emulator.FIRE, () -> "LUC".equals(Emulator.get("playerName")));
        pressUntilScreen(Emulator.SOFT_LEFT, 107);
        assertEquals(1, Emulator.getInt("profileCreated"));

        // The new profile's map opens on option 0 (Profile); option 1 is Rookie Cup, whose grid
        // row 0 is a single game with the goal "score 60 or more".
        assertTrue(Emulator.waitFor(() -> Emulator.getInt("currentTournament") == 0, 2000));
        pressUntil(Emulator.RIGHT, () -> Emulator.getInt("currentTournament") == 1);
        pressUntilScreen(Emulator.FIRE, 105);
        assertEquals(0, Emulator.getInt("levelRow"));
        pressUntilScreen(Emulator.FIRE, 6);
        assertTrue(Emulator.waitFor(() -> Emulator.getInt("loadPercent") >= 100, 20000));
        pressUntilScreen(Emulator.FIRE, 7);
        // Ten frames by keys take minutes: once aiming, the game ends with exactly the goal.
        assertTrue(Emulator.waitFor(() -> Emulator.getInt("currentMode") == 4, 20000));
        ((short[]) Emulator.get("totals"))[0] = 60;
        Emulator.set("pendingMode", 9);
        assertTrue(Emulator.waitFor(() -> Emulator.getInt("currentMode") == 9, 5000));
        Emulator.sleep(500);
        pressUntilScreen(Emulator.FIRE, 50);
        assertTrue(Emulator.waitFor(() -> Emulator.getInt("loadPercent") >= 100, 20000));
        pressUntilScreen(Emulator.FIRE, 105);

        // Level cleared (sub-screen 4), reward (12), back on the grid (0).
        assertEquals(4, Emulator.getInt("subScreen"));
        pressUntil(Emulator.FIRE, () -> Emulator.getInt("subScreen") == 12);
        pressUntil(Emulator.FIRE, () -> Emulator.getInt("subScreen") == 0);

        byte[] saved = RecordStore.openRecordStore("bo_save", false).getRecord(1);
        assertEquals(1, saved[1]);                                 // a profile exists
        StringBuilder name = new StringBuilder();
        for (int i = 3; i < 9; i++) {
            name.append((char) (saved[i] + 32));                  // stored 32 lower, 0-padded
        }
        assertEquals("LUC", name.toString().trim());
        assertEquals(50, saved[23] << 8 | saved[24] & 0xFF);     // reward points of level 0
        assertEquals(1, saved[132 + 1] & 1);                      // Rookie Cup row 0 cleared
        assertEquals(1, saved[125 + 2] & 1);                      // City Open: single game open
        assertEquals(0, saved[138]);                              // no clear waiting any more
    }
}
