/*
 * Starts with key 6, so sound is off, and begins each test from the main page. Phone.reach sets
 * how far the player got so the level page rebuilds with it. The tests check the level list and
 * loading and a key that opens the doors at column 26. They also run each pause-menu item, restore
 * a save through Continue after the settings are read again, and finish level 15, which ends the
 * game.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The level page, keys and doors, the pause menu, saving and the end of the game. */
public class ProgressTest {

    @BeforeClass
    public static void start() {
        Phone.start(54);
    }

    @Before
    public void fromTheMainMenu() {
        Phone.toMainMenu();
    }

    @Test
    public void levelPageListsTheReachedLevelsAndLoadsTheChosenOne() {
        MenuScreen menu = tr.game.menu;
        Phone.reach(1);
        Phone.mainEntry(2);
        // menuData[3][2] holds the highest level listed, which follows reachedLevel.
        assertEquals(1, menu.menuData[3][2]);
        Phone.menuKey(35);
        Phone.reach(3);
        Phone.mainEntry(2);
        assertEquals(3, menu.menuData[3][2]);
        // The cursor starts on level 3, so one press of 2 picks level 2; a level chosen this way
        // leaves no saved game.
        Phone.menuKey(50);
        Phone.menuKey(53);
        Phone.waitForPlay();
        assertEquals(2, Settings.level);
        assertEquals(0, Settings.savedState);
    }

    @Test
    public void aKeyOpensTheDoorsNearItsSlot() {
        Phone.reach(3);
        Phone.playLevel(3);
        GameCanvas game = tr.game;
        // Before the key, column 26 holds tile 114 with ground under it at row 11. The key is
        // taken at column 4 and used up at column 24, which swaps the door tiles and clears that
        // ground.
        assertEquals(114, game.tiles[26][10]);
        assertTrue(game.ground[26][11] > 0);
        Phone.moveTo(4, 11);
        assertEquals(1, GameCanvas.hasKey);
        Phone.moveTo(24, 11);
        assertEquals(0, GameCanvas.hasKey);
        assertEquals(103, game.tiles[26][10]);
        assertEquals(102, game.tiles[26][11]);
        assertEquals(0, game.ground[26][11]);
    }

    @Test
    public void pauseMenuContinuesTogglesSoundSavesLoadsRestartsAndLeaves() {
        Phone.newGame(0);
        GameCanvas game = tr.game;
        Phone.pauseItem(0);
        assertFalse(game.paused);
        // Item 1 opens the sound toggle: 5 flips it and # leaves the pause menu.
        Phone.pauseItem(1);
        assertTrue(Settings.soundOn);
        Phone.key(53);
        assertFalse(Settings.soundOn);
        Phone.key(35);
        assertFalse(game.paused);
        // saved beside the coin it took: the load builds the map again with every coin on it
        Phone.moveTo(9, 11);
        Phone.moveTo(10, 11);
        Phone.pauseItem(2);
        assertEquals(1, Settings.savedState);
        assertEquals(1, Settings.savedLevel);
        // Item 3 loads the save, which puts the player back at x 200 (column 10 × 20) with two
        // coins left.
        Phone.moveTo(20, 11);
        Phone.pauseItem(3);
        assertEquals(200, game.actors[1][0]);
        assertEquals(2, game.coinsLeft);
        // Item 4 restarts the level: the player is back at x 40, all three coins are in place and
        // the saved flag is cleared.
        Phone.pauseItem(4);
        assertEquals(0, Settings.savedState);
        assertEquals(40, game.actors[1][0]);
        assertEquals(3, game.coinsLeft);
        Phone.pauseItem(5);
        Phone.waitForMenu();
        // Leaving to the menu sets savedState back to 1.
        assertEquals(1, Settings.savedState);
    }

    @Test
    public void aSavedGameIsContinuedFromTheMainMenu() {
        Phone.reach(3);
        Phone.playLevel(3);
        GameCanvas game = tr.game;
        int[][] actors = game.actors;
        Phone.moveTo(4, 11);
        Phone.moveTo(5, 11);
        // Actor 5 is set to -164 at the player's place, as a dead enemy's drop, and the pickup
        // clears it to 0.
        actors[0][5] = -164;
        actors[1][5] = actors[1][0];
        actors[2][5] = actors[2][0];
        Phone.waitFor("the pickup", () -> actors[0][5] == 0);
        Phone.moveTo(10, 11);
        Phone.pauseItem(2);
        Phone.pauseItem(5);
        Phone.waitForMenu();
        // as after a new start: settings read again, and no level's coins counted yet
        Settings.level = 1;
        Settings.savedState = 0;
        Settings.load();
        game.coinsTotal = 0;
        // Row 1 is Continue, which restores level 3 from the record read above.
        Phone.mainEntry(1);
        Phone.waitForPlay();
        assertEquals(3, Settings.level);
        assertEquals(200, game.actors[1][0]);
        assertEquals(4, game.actors[0][1]);
        assertEquals(2, game.weapon);
        assertEquals(50, game.weapons[1][2]);
        assertEquals(1, GameCanvas.hasKey);
        assertEquals(2, game.coinsLeft);
        // Three coins less two left means one was taken, and each coin is worth 50.
        assertEquals(50, Phone.call(game, "levelScore"));
    }

    @Test
    public void level15sExitCompletesTheGameResetsProgressAndOpensTheCredits() {
        Phone.reach(15);
        Phone.playLevel(15);
        GameCanvas game = tr.game;
        // godMode keeps the player alive while finishLevel walks to the coins and the exit.
        GameCanvas.godMode = true;
        Phone.finishLevel();
        GameCanvas.godMode = false;
        assertTrue(game.gameCompleted);
        // Finishing the last level sets the level back to 1 and clears the saved game.
        assertEquals(1, Settings.level);
        assertEquals(0, Settings.savedState);
        // one key answers the record prompt, when there is one, and goes on
        Phone.key(53);
        MenuScreen menu = game.menu;
        Phone.waitFor("the credits", () -> menu != null && menu.showingText && menu.textIndex == 1);
        Phone.tap(53);
        Phone.waitForMenu();
    }
}
