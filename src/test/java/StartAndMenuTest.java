/*
 * Follows start-up and the main menu in one MIDlet run whose ordered tests each start where the
 * last one ended. The first test records the screens shown until the sound question (12) and
 * checks the loaded resources, the title and the menu's wrap-around. The second opens the
 * promotion screen, and the third compares the string tables with the data files. The last answers
 * the exit question to end the MIDlet.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Start-up, main menu, "more games" and exit (one MIDlet run, in this order). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StartAndMenuTest {

    @Test
    @Order(1)
    void startsThroughLogoLoadingAndQuestionToTitleAndMenu() {
        Emulator.start();
        List<Integer> seen = new ArrayList<>();
        long end = System.currentTimeMillis() + 20000;
        // Polls every 5 ms and records a screen only when it differs from the last one recorded.
        while (Emulator.screen() != 12 && System.currentTimeMillis() < end) {
            if (seen.isEmpty() || seen.get(seen.size() - 1) != Emulator.screen()) {
                seen.add(Emulator.screen());
            }
            Emulator.sleep(5);
        }
        // The last two distinct screens before the question must be 1 and then 3.
        assertEquals(List.of(1, 3), seen.subList(seen.size() - 2, seen.size()), "logo then loading bar");
        assertEquals(7, Emulator.getInt("popupMessageId"), "the sound question");
        // The question text is label 7 of the table that the third test compares with
        // data/EN.0.txt.
        assertEquals("Turn sound on?", ((String[]) Emulator.get("labels"))[7]);
        Object[] sheets = (Object[]) Emulator.get("spriteSheets");
        // Each listed sprite-sheet slot must be filled; the message names the data files checked.
        assertTrue(IntStream.of(0, 7, 8, 9, 10, 11, 12, 13).allMatch(i -> sheets[i] != null), "2.pak, 4.pak, 5.pak");
        assertNotNull(Emulator.get("cosTable"), "0.pak");
        assertNotNull(Emulator.get("levelOrder"), "8.pak");
        Emulator.press(Emulator.SOFT_LEFT);
        assertTrue(Emulator.waitForScreen(2, 3000), "title");
        Emulator.press(Emulator.UP);
        // Up is ignored on the title; only fire or 5 moves on.
        assertEquals(2, Emulator.screen(), "the title waits for fire or 5");
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.waitForScreen(4, 3000), "main menu");
        assertArrayEquals(new byte[] {10, 11, 13, 9, 15}, (byte[]) Emulator.get("mainMenuItems"));
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        assertEquals(2, Emulator.getInt("cursorIndex"));
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.UP);
        // From cursor 2, three ups go to 1, then 0, then wrap to the last entry, 4.
        assertEquals(4, Emulator.getInt("cursorIndex"), "up from the top wraps to Options");
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.waitForScreen(16, 2000), "Options opened");
        Emulator.press(Emulator.SOFT_RIGHT);
        assertTrue(Emulator.waitForScreen(4, 2000));
    }

    @Test
    @Order(2)
    void moreGamesOpensThePromotionAndReturns() {
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        assertEquals(2, Emulator.getInt("cursorIndex"));
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.waitForScreen(15, 2000));
        // Record byte 139 is set once the promotion screen has been opened.
        assertEquals(1, Emulator.record()[139], "the visit is saved");
        Emulator.press(Emulator.SOFT_RIGHT);
        assertTrue(Emulator.waitForScreen(4, 2000));
    }

    @Test
    @Order(3)
    void pakReaderGivesTheStringTablesOfTheDataFiles() throws Exception {
        List<String> en0 = Files.readAllLines(Paths.get("data/EN.0.txt"));
        List<String> en2 = Files.readAllLines(Paths.get("data/EN.2.txt"));
        assertEquals(unescaped(en0), Arrays.asList((String[]) Emulator.get("labels")), "chunk 0");
        // loadTextChunk reads a later chunk of the same data, which needs a seek past the earlier
        // ones.
        assertEquals(unescaped(en2), Arrays.asList((String[]) Emulator.call("loadTextChunk", 2)), "chunk 2 after a seek");
    }

    private static List<String> unescaped(List<String> lines) {
        // The text files write a space as \s, so it is turned back into a space before comparing.
        return lines.stream().map(s -> s.replace("\\s", " ")).toList();
    }

    @Test
    @Order(4)
    void backOnTheMenuAsksToExitAndYesEndsTheMidlet() {
        Emulator.press(Emulator.SOFT_RIGHT);
        // The right soft key on the menu shows screen 10 with question 50; right answers no, and
        // left answers yes and ends the MIDlet.
        assertTrue(Emulator.waitForScreen(10, 2000));
        assertEquals(50, Emulator.getInt("popupMessageId"));
        Emulator.press(Emulator.SOFT_RIGHT);
        assertTrue(Emulator.waitForScreen(4, 2000), "No returns to the menu");
        Emulator.press(Emulator.SOFT_RIGHT);
        assertTrue(Emulator.waitForScreen(10, 2000));
        Emulator.press(Emulator.SOFT_LEFT);
        assertTrue(Emulator.waitFor(() -> !Emulator.running(), 3000), "notifyDestroyed");
    }
}
