import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The start, the menu pages, the options and the text panels. */
public class MenuTest {

    @BeforeClass
    public static void start() {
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
        int[][] links = {{0, 1}, {2, 3}, {3, 2}};
        for (int[] link : links) {
            Phone.mainEntry(link[0]);
            assertEquals(link[1], menu.currentPage);
            Phone.menuKey(35);
            assertEquals(0, menu.currentPage);
        }
        Phone.mainEntry(1);
        Phone.sleep(200);
        assertEquals(0, menu.currentPage);
        assertTrue(menu.menuActive);
        assertFalse(menu.finished);
    }

    @Test
    public void optionTogglesChangeTheSettingsAndSurviveSaveAndLoad() {
        MenuScreen menu = tr.game.menu;
        Phone.mainEntry(3);
        Phone.menuKey(53);
        Phone.waitFor("the music to stop", () -> GameCanvas.sounds == null);
        assertFalse(Settings.soundOn);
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
        Settings.soundOn = true;
        Settings.vibrationOn = true;
        Settings.load();
        assertFalse(Settings.soundOn);
        assertFalse(Settings.vibrationOn);
        Phone.mainEntry(3);
        Phone.menuKey(53);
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
            assertEquals(entry - 4, menu.textIndex);
            Phone.tap(56);
            Phone.waitFor("a line down", () -> menu.firstLine == 2);
            Phone.tap(56);
            Phone.waitFor("two lines down", () -> menu.firstLine == 3);
            Phone.tap(50);
            Phone.waitFor("a line up", () -> menu.firstLine == 2);
            Phone.tap(53);
            Phone.waitForMenu();
            assertFalse(menu.showingText);
        }
    }
}
