/*
 * Checks the pause menu (screen 8) of a quick game, a setup game and a career game in one MIDlet
 * run, each ordered test starting from the screen the last one left. loadGame waits out the
 * loading screen and enters play at positioning (mode 2). pauseMenuIs compares the entry list and
 * resumes, and pauseAndPick moves the cursor to an entry and checks the question it raises.
 * leaveThroughLoading answers yes and follows the loading screen to the target screen. The entry
 * list differs by game kind, and the last test ends the MIDlet from the pause menu.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The pause menu (screen 8) of a quick game, a setup game and a career game (one MIDlet run, in this order). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PauseMenuTest {

    private static void loadGame() {
        assertTrue(Emulator.waitForScreen(6, 3000), "game loading");
        // loadStep 14 is the loading step the test waits for before pressing the key that starts
        // play.
        assertTrue(Emulator.waitFor(() -> Emulator.getInt("loadStep") == 14, 20000));
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.waitForScreen(7, 2000));
        assertTrue(Emulator.waitFor(() -> Emulator.getInt("currentMode") == 2, 10000), "positioning");
    }

    /** Opens the pause menu, checks its entries and resumes the game. */
    private static void pauseMenuIs(byte[] entries, String message) {
        Emulator.press(Emulator.SOFT_LEFT);
        assertTrue(Emulator.waitForScreen(8, 1000));
        assertArrayEquals(entries, (byte[]) Emulator.get("activeData"), message);
        // The cursor opens on the resume entry, so fire continues the game.
        Emulator.press(Emulator.FIRE);
    }

    private static void pauseAndPick(int downs, int popup) {
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals(8, Emulator.screen());
        for (int i = 0; i < downs; i++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
        // A question id of -1 means the entry opened a screen without asking.
        assertEquals(popup, Emulator.getInt("popupMessageId"), "question");
    }

    private static void leaveThroughLoading(int to) {
        Emulator.press(Emulator.SOFT_LEFT);
        // Leaving goes through loading screen 50, and the key is pressed only after loadPercent
        // reaches 100.
        assertTrue(Emulator.waitForScreen(50, 2000));
        assertTrue(Emulator.waitFor(() -> Emulator.getInt("loadPercent") == 100, 10000));
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.waitForScreen(to, 2000));
    }

    @Test
    @Order(1)
    void quickGameResumeRestartOptionsAndMainMenu() {
        Emulator.startToMenu();
        Emulator.press(Emulator.FIRE);
        loadGame();
        pauseMenuIs(new byte[] {33, 35, 15, 8, 18}, "quick game");
        assertEquals(7, Emulator.screen(), "resumed");

        assertTrue(Emulator.waitFor(() -> Emulator.getInt("currentMode") == 4, 5000), "aiming");
        // Two fires fix the aim and stop the power meter, so the pause comes while the ball rolls
        // (mode 6).
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.waitFor(() -> Emulator.getInt("currentMode") == 6, 5000), "ball rolling");
        pauseAndPick(1, 35);
        // Yes to restart keeps screen 7 but drops the game to mode 0 before it reaches positioning
        // again.
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals(7, Emulator.screen());
        assertTrue(Emulator.waitFor(() -> Emulator.getInt("currentMode") == 0, 2000), "the game starts over");
        assertTrue(Emulator.waitFor(() -> Emulator.getInt("currentMode") == 2, 10000));

        pauseAndPick(2, -1);
        assertEquals(16, Emulator.screen());
        // Options opened from a game has one entry fewer than from the main menu, and the right
        // soft key returns to the pause menu.
        assertArrayEquals(new byte[] {29, 30, 31, 16}, (byte[]) Emulator.get("activeData"), "options of a game");
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(8, Emulator.screen(), "back to the pause menu");
        Emulator.press(Emulator.FIRE);

        // Entry 8 asks question 8; no keeps the pause menu, and the second time yes leaves through
        // loading to the main menu.
        pauseAndPick(3, 8);
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(8, Emulator.screen(), "no stays");
        Emulator.press(Emulator.FIRE);
        pauseAndPick(3, 8);
        leaveThroughLoading(4);
    }

    @Test
    @Order(2)
    void setupGameGoesBackToSetup() {
        // Two ups from where the menu cursor stands reach the entry that opens match setup (screen
        // 20); the following presses pick setup choices and start the game.
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.waitForScreen(20, 2000), "match setup");
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        loadGame();
        // A setup game adds entry 37 at index 2, and its question leads back to setup.
        pauseMenuIs(new byte[] {33, 35, 37, 15, 8, 18}, "with back to setup");
        pauseAndPick(2, 37);
        leaveThroughLoading(20);
        Emulator.press(Emulator.SOFT_RIGHT);
        assertTrue(Emulator.waitForScreen(4, 2000));
    }

    @Test
    @Order(3)
    void careerGameQuitsToCareerAndExits() {
        // Opens career; the profile is created here, then the career map and the level grid lead
        // to a level.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.waitForScreen(101, 2000), "name entry");
        Emulator.press(Emulator.SOFT_LEFT);
        assertTrue(Emulator.waitForScreen(107, 2000), "career map");
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.waitForScreen(105, 2000), "level grid");
        Emulator.press(Emulator.FIRE);
        loadGame();
        // A career game has entry 36 there instead, and leaving returns to the level grid (105),
        // where fire starts the level again.
        pauseMenuIs(new byte[] {33, 35, 36, 15, 8, 18}, "with quit to career");
        pauseAndPick(2, 36);
        leaveThroughLoading(105);

        Emulator.press(Emulator.FIRE);
        loadGame();
        Emulator.press(Emulator.SOFT_LEFT);
        // Up from the resume entry wraps to the last entry, whose question 50 is answered yes and
        // ends the MIDlet.
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        assertEquals(50, Emulator.getInt("popupMessageId"), "exit question");
        Emulator.press(Emulator.SOFT_LEFT);
        assertTrue(Emulator.waitFor(() -> !Emulator.running(), 3000), "notifyDestroyed");
    }
}
