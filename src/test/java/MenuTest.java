/*
 * Answers the sound question with key 5, so the menu music plays. The tests open main-page entries
 * and return with #, and toggle the options and check them through a save and load. They also
 * scroll the help and credits panels, and call layoutPanel on a fresh panel to check line breaks,
 * markup and the scroll thumb.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The start, the menu pages, the options and the text panels. */
public class MenuTest {

    @BeforeClass
    public static void start() {
        // 53 is the key code of 5, which answers yes and keeps sound on.
        Phone.start(53);
    }

    @Test
    public void soundQuestionYesOpensTheMainMenuWithMusic() {
        assertTrue(Settings.soundOn);
        assertFalse(MenuScreen.showingSplash);
        assertEquals(0, tr.game.menu.currentPage);
        assertNotNull(GameCanvas.sounds[GameCanvas.menuMusic]);
    }

    @Test
    public void pagesOpenAndHashGoesBackWhileContinueWithNoSaveDoesNothing() {
        MenuScreen menu = tr.game.menu;
        // Each pair is a main-page row and the page it opens; # (35) goes back to page 0 each
        // time.
        int[][] links = {{0, 1}, {2, 3}, {3, 2}};
        for (int[] link : links) {
            Phone.mainEntry(link[0]);
            assertEquals(link[1], menu.currentPage);
            Phone.menuKey(35);
            assertEquals(0, menu.currentPage);
        }
        // Row 1 is Continue; with no saved game the menu stays on page 0 and does not finish.
        Phone.mainEntry(1);
        // There is no state change to wait for here, so a fixed pause gives the menu time to act.
        Phone.sleep(200);
        assertEquals(0, menu.currentPage);
        assertTrue(menu.menuActive);
        assertFalse(menu.finished);
    }

    @Test
    public void optionTogglesChangeTheSettingsAndSurviveSaveAndLoad() {
        MenuScreen menu = tr.game.menu;
        Phone.mainEntry(3);
        // Key 5 on the first option turns sound off, which drops the sounds array.
        Phone.menuKey(53);
        Phone.waitFor("the music to stop", () -> GameCanvas.sounds == null);
        assertFalse(Settings.soundOn);
        // 8 moves down to the second toggle and 5 flips it.
        Phone.menuKey(56);
        Phone.menuKey(53);
        Phone.menuKey(35);
        // the second toggle is copied back when the menu hands over a choice
        Phone.mainEntry(4);
        Phone.waitFor("help", () -> menu.showingText);
        Phone.tap(53);
        Phone.waitForMenu();
        assertFalse(Settings.vibrationOn);
        Settings.save();
        // Both flags are set to true before load, so the false values that follow can only come
        // from the saved record.
        Settings.soundOn = true;
        Settings.vibrationOn = true;
        Settings.load();
        assertFalse(Settings.soundOn);
        assertFalse(Settings.vibrationOn);
        Phone.mainEntry(3);
        Phone.menuKey(53);
        // Turning sound back on builds the sounds again, with the menu music among them.
        Phone.waitFor("the music", () -> GameCanvas.sounds != null && GameCanvas.sounds[GameCanvas.menuMusic] != null);
        assertTrue(Settings.soundOn);
        Phone.menuKey(35);
    }

    @Test
    public void helpAndCreditsOpenScrollAndClose() {
        MenuScreen menu = tr.game.menu;
        for (int entry = 4; entry <= 5; entry++) {
            Phone.mainEntry(entry);
            Phone.waitFor("the panel", () -> menu.showingText && !menu.needsLayout);
            // textIndex is 0 for help (row 4) and 1 for credits (row 5).
            assertEquals(entry - 4, menu.textIndex);
            Phone.tap(56);
            Phone.waitFor("a line down", () -> menu.firstLine == 2);
            Phone.tap(56);
            Phone.waitFor("two lines down", () -> menu.firstLine == 3);
            // 8 scrolls one line down and 2 one line up, and 5 closes the panel.
            Phone.tap(50);
            Phone.waitFor("a line up", () -> menu.firstLine == 2);
            Phone.tap(53);
            Phone.waitForMenu();
            assertFalse(menu.showingText);
        }
    }

    @Test
    public void layoutTextBreaksLinesAndReadsTheMarkup() {
        MenuScreen panel = new MenuScreen();
        panel.activeFont = MenuScreen.fontHelper;
        Phone.call(panel, "layoutPanel", "LAYOUT", 512, 0, 0, 176, 220, false, false, null, 0, 0, 0);
        String text = new String(panel.textChars);
        assertFalse(text.contains("ignored"));
        int[][] lines = panel.lineLayout;
        // In lineLayout, index 1 holds a line's first character and index 2 its last, so the
        // substring needs last + 1. Index 3 is 1 for a centred line and 0 otherwise, and -1 at
        // index 1 marks a row that holds no text.
        assertEquals("Head", text.substring(lines[0][1], lines[0][2] + 1));
        assertEquals("centred", text.substring(lines[1][1], lines[1][2] + 1));
        assertEquals(1, lines[1][3]);
        assertEquals(0, lines[2][3]);
        assertEquals(-1, lines[3][1]);
        // the long line breaks after a space and no part is wider than the text area
        int line = 4;
        for (; !text.substring(lines[line][1], lines[line][2] + 1).startsWith("next"); line++) {
            // Index 4 is the line's width, which may not pass textWidth.
            assertTrue(lines[line][4] <= panel.textWidth);
            assertTrue(line == 4 || text.charAt(lines[line][1] - 1) == ' ');
        }
        assertTrue(line > 5);
        assertEquals(line, panel.lineCount);
        // a text of one line fills the scroll track
        Phone.call(panel, "layoutPanel", "LAYOUT", 4, 0, 0, 176, 220, false, false, null, 0, 0, 0);
        // With a single line everything fits, so the thumb is as tall as the track.
        assertEquals(panel.scrollTrackHeight, panel.thumbHeight);
    }
}
