/*
 * Drives the options screen in one MIDlet run whose tests run in @Order sequence, each starting on
 * the screen and cursor position the previous one left. The run starts from a temporary JAD, so
 * the about page can show the name and version written there. The tests toggle music, sound
 * effects and computer skip while watching the sound players and the saved record. They page
 * through tips and about, then create a career profile and reset it through a yes/no question.
 * Last, they put a call-recording proxy into the sound-player array to check playSound and
 * playerUpdate.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The options screen and the sound it controls (one MIDlet run, in this order). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class OptionsTest {

    @BeforeAll
    static void start() throws Exception {
        Path jad = Files.createTempFile("bowling", ".jad");
        // Name and Version come back in test 3 as the about text "Bowling. Version 2.3.4.", so
        // changing them here means changing that assertion too.
        Files.writeString(jad, "MIDlet-Name: Bowling\nMIDlet-Version: 2.3.4\nMIDlet-Vendor: x\n");
        // The file is removed only when the JVM exits, after every test of the run has used it.
        jad.toFile().deleteOnExit();
        Emulator.startToMenu("--propertiesjad", jad.toString());
        // Up from the first main-menu entry wraps to Options, which fire opens as screen 16.
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.waitForScreen(16, 2000));
    }

    @Test
    @Order(1)
    void togglesSwitchMusicSoundAndComputerSkipAndThePlayersFollow() {
        // Five entries while no profile exists; test 4 shows the reset entry added once a profile
        // is saved, and the list back at five after the reset.
        assertArrayEquals(new byte[] {29, 30, 31, 16, 17}, (byte[]) Emulator.get("activeData"), "no reset without data");
        // The cursor starts on the music entry, so fire turns music off and stops the playing
        // tune, leaving currentSound at -1.
        Emulator.press(Emulator.FIRE);
        assertFalse((Boolean) Emulator.get("musicEnabled"));
        assertEquals(-1, Emulator.getInt("currentSound"), "music stopped");
        Emulator.press(Emulator.FIRE);
        assertTrue((Boolean) Emulator.get("musicEnabled"));
        assertEquals(0, Emulator.getInt("currentSound"), "the menu tune plays");
        assertNotNull(((Player[]) Emulator.get("soundPlayers"))[0]);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertFalse((Boolean) Emulator.get("sfxEnabled"));
        Emulator.press(Emulator.DOWN);
        // Kept for an identity check: with effects off, toggling computer skip must not replace
        // the player in slot 4.
        Object effect = ((Player[]) Emulator.get("soundPlayers"))[4];
        Emulator.press(Emulator.FIRE);
        assertTrue((Boolean) Emulator.get("autoAdvance"));
        // Byte 12 of the saved record holds the computer-skip flag; test 4 expects it back at 0
        // after the reset.
        assertEquals(1, Emulator.record()[12], "kept in the saved profile");
        assertSame(effect, ((Player[]) Emulator.get("soundPlayers"))[4], "no click with sound off");
        // With effects on again, the toggle itself plays the click, so slot 4 then holds a
        // different player.
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        assertTrue((Boolean) Emulator.get("sfxEnabled"));
        assertNotNull(((Player[]) Emulator.get("soundPlayers"))[4]);
        assertNotSame(effect, ((Player[]) Emulator.get("soundPlayers"))[4], "the click effect is played");
    }

    @Test
    @Order(2)
    void tipsShowTwelvePages() {
        // From the sound-effects entry two downs reach the tips entry, which opens as screen 17.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.waitForScreen(17, 2000));
        // Eleven steps right go from page 0 to page 11, the last of twelve; one more wraps to 0,
        // and left from 0 wraps back to 11.
        for (int i = 0; i < 11; i++) {
            Emulator.press(Emulator.RIGHT);
        }
        assertEquals(11, Emulator.getInt("tipIndex"));
        Emulator.press(Emulator.RIGHT);
        assertEquals(0, Emulator.getInt("tipIndex"), "page 12 wraps to 1");
        Emulator.press(Emulator.LEFT);
        assertEquals(11, Emulator.getInt("tipIndex"));
        Emulator.press(Emulator.SOFT_RIGHT);
        assertTrue(Emulator.waitForScreen(16, 2000));
    }

    @Test
    @Order(3)
    void aboutShowsTheMidletVersion() {
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.waitForScreen(18, 2000));
        assertTrue(((String[]) Emulator.get("hintText"))[5].startsWith("Bowling. Version 2.3.4."));
        Emulator.press(Emulator.RIGHT);
        assertEquals(1, Emulator.getInt("helpPage"), "page 2");
        Emulator.press(Emulator.SOFT_RIGHT);
        assertTrue(Emulator.waitForScreen(16, 2000));
    }

    @Test
    @Order(4)
    void resetDataAsksThenDeletesTheProfile() {
        // Leaves options for the main menu and opens career, which asks for a bowler first because
        // no profile exists yet.
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.waitForScreen(106, 2000), "career: choose a bowler");
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.waitForScreen(101, 2000), "name entry");
        // The left soft key confirms the name; the profile is saved before the career map (107)
        // appears, as record byte 1 shows.
        Emulator.press(Emulator.SOFT_LEFT);
        assertTrue(Emulator.waitForScreen(107, 2000));
        assertEquals(1, Emulator.record()[1], "profile saved");
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.waitForScreen(16, 2000));
        // The next assertion reads the entry under the cursor, so a change in the list order fails
        // there rather than as a wrong question.
        Emulator.press(Emulator.UP);
        assertEquals(38, ((byte[]) Emulator.get("activeData"))[Emulator.getInt("cursorIndex")], "reset data");
        Emulator.press(Emulator.FIRE);
        // Fire on reset asks question 39; the right soft key answers no, and profileCreated stays
        // 1.
        assertEquals(39, Emulator.getInt("popupMessageId"));
        Emulator.press(Emulator.SOFT_RIGHT);
        assertTrue(Emulator.waitForScreen(16, 2000));
        assertEquals(1, Emulator.getInt("profileCreated"), "no keeps the data");
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        // This time the left soft key answers yes: notice screen 25 shows, record bytes 1 and 12
        // are both cleared, and options comes back with five entries.
        Emulator.press(Emulator.SOFT_LEFT);
        assertTrue(Emulator.waitForScreen(25, 2000), "notice");
        assertEquals(0, Emulator.record()[1]);
        assertEquals(0, Emulator.record()[12], "computer skip off again");
        Emulator.press(Emulator.SOFT_RIGHT);
        assertTrue(Emulator.waitForScreen(16, 2000));
        assertEquals(5, ((byte[]) Emulator.get("activeData")).length);
    }

    /** A player that only records which of its methods were called. */
    private static Player recorder(List<String> calls) {
        // Every call is logged by name; methods returning int get 300 and all others get null.
        return (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class<?>[] {Player.class},
                (proxy, method, args) -> {
                    calls.add(method.getName());
                    return method.getReturnType() == int.class ? 300 : null;
                });
    }

    @Test
    @Order(5)
    void anEndedEffectIsClosedAndALateStopLeavesTheNewTrack() throws Exception {
        // Depends on test 1 having switched sound effects back on.
        assertTrue((Boolean) Emulator.get("sfxEnabled"));
        Player[] players = (Player[]) Emulator.get("soundPlayers");
        List<String> calls = new ArrayList<>();
        Player ended = recorder(calls);
        players[4] = ended;
        // currentSound -1 is the state after an effect ended on its own while its player is still
        // held in the array.
        Emulator.set("currentSound", -1); // the effect ended by itself
        // The test expects sound 5 to use slot 4: playSound returns true, closes the recorded
        // player and makes 5 current.
        assertEquals(true, Emulator.call("playSound", 5));
        assertTrue(calls.contains("close"), "the ended effect's player is closed");
        assertEquals(5, Emulator.getInt("currentSound"));
        // Delivers the old player's STOPPED event after the new sound started; currentSound has to
        // stay 5, otherwise the new track could no longer be stopped.
        Emulator.game().getMethod("playerUpdate", Player.class, String.class, Object.class)
                .invoke(Emulator.get("instance"), ended, PlayerListener.STOPPED, null);
        assertEquals(5, Emulator.getInt("currentSound"), "the new track can still be stopped");
    }
}
