/*
 * Plays a level through the Phone helper until the total score beats the record, then toggles a
 * yes/no confirmation and accepts it. It enters a name and a code on the menu's character grid and
 * checks the stored settings, the next level and the restarted game.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** A new record asks for a name and a code, then the game goes on. */
public class RecordTest {

    @BeforeClass
    public static void start() {
        Phone.start(54);
    }

    /** Moves the grid's cursor onto a cell and types it. */
    private static void typeCell(MenuScreen menu, int cell) {
        // Cells are row-major, so cell 27 gives row 27 / gridCols and column 27 % gridCols; a key
        // that never moves the cursor would loop forever.
        while (menu.cursorRow != cell / menu.gridCols) {
            Phone.tap(56);
            Phone.sleep(50);
        }
        while (menu.cursorCol != cell % menu.gridCols) {
            Phone.tap(54);
            Phone.sleep(50);
        }
        // Keeps the old text so the wait ends once the typed character appears.
        String before = menu.inputText;
        Phone.tap(53);
        Phone.waitFor("the grid to type", () -> !menu.inputText.equals(before));
    }

    @Test
    public void yesAsksForNameAndCodeReloadsAndReturnsToTheGame() {
        Phone.newGame(0);
        GameCanvas game = tr.game;
        GameCanvas.godMode = true;
        Phone.finishLevel();
        assertTrue(GameCanvas.totalScore > game.recordScore);
        assertFalse(GameCanvas.confirmYes);
        Phone.key(56);
        assertTrue(GameCanvas.confirmYes);
        Phone.key(50);
        assertFalse(GameCanvas.confirmYes);
        Phone.key(56);
        Phone.key(53);
        assertEquals(GameCanvas.totalScore, game.recordScore);
        MenuScreen menu = game.menu;
        Phone.waitFor("the name grid", () -> menu.entryMode && !menu.editingSecondField);
        typeCell(menu, 0);
        typeCell(menu, 1);
        assertEquals("AB", menu.inputText);
        // Cell 27 lies past the letters and removes the last character, turning AB into A.
        typeCell(menu, 'Z' - 'A' + 2);
        assertEquals("A", menu.inputText);
        Phone.tap(-7);
        Phone.waitFor("the code grid", () -> menu.entryMode && menu.editingSecondField);
        assertEquals("A", Settings.userName);
        // an empty entry is refused
        Phone.tap(-7);
        // A refused entry changes nothing, so a fixed pause stands in for a condition to wait on.
        Phone.sleep(300);
        assertTrue(menu.entryMode);
        typeCell(menu, 3);
        Phone.tap(-7);
        Phone.waitForPlay();
        assertEquals("3", Settings.userCode);
        assertEquals(2, Settings.level);
        assertTrue(MenuScreen.gameStarted);
        // Clearing the field first shows that load reads the saved name.
        Settings.userName = "";
        Settings.load();
        assertEquals("A", Settings.userName);
    }
}
