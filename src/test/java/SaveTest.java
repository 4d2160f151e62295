/*
 * Creates a career profile, turns on computer skip and exits. A new start then checks that the
 * 141-byte record brings back the name, profile flag and option, and that packing the loaded state
 * gives the same bytes.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** The record store "bo_save": written, read back by a new start of the MIDlet. */
class SaveTest {

    @Test
    void profileAndOptionsSurviveARestartAndRepackToTheSameBytes() {
        Emulator.startToMenu();
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.waitForScreen(106, 2000), "no profile yet: choose a bowler");
        // Right picks the bowler whose name LUCY is checked after the restart.
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.waitForScreen(101, 2000), "name entry");
        Emulator.press(Emulator.SOFT_LEFT);
        assertTrue(Emulator.waitForScreen(107, 2000));
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        // Two downs reach computer skip; then two right soft keys go back to the menu and to the
        // exit question, which left answers yes.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.press(Emulator.SOFT_LEFT);
        assertTrue(Emulator.waitFor(() -> !Emulator.running(), 3000), "exited");

        Emulator.restart();
        assertTrue(Emulator.waitForScreen(12, 20000));
        byte[] saved = Emulator.record();
        assertEquals(141, saved.length);
        assertEquals("LUCY", Emulator.get("playerName"));
        assertEquals(1, Emulator.getInt("profileCreated"));
        assertTrue((Boolean) Emulator.get("autoAdvance"), "computer skip kept");
        byte[] again = new byte[141];
        // packState fills the given array; matching it with the stored record shows that loading
        // and saving again lose nothing.
        Emulator.call("packState", (Object) again);
        assertArrayEquals(saved, again, "unpack then pack gives the record back");

        // The waits here are not asserted; only the final career screen is.
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitForScreen(2, 3000);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen(4, 3000);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.waitForScreen(107, 2000), "career opens on the saved profile");
    }
}
