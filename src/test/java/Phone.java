import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator's Headless launcher, as the phone would, and drives it through
 * the canvas's own key handlers. Each test class runs in its own JVM, so each starts the game once.
 */
final class Phone {

    /** Starts the MIDlet and answers the sound question with the given key. */
    static void start(int answer) {
        Headless.main(new String[] {"--rms", "memory", "--propertiesjad", "src/test/resources/game.jad",
                "--appclassloader", "system", "tr"});
        // the question's loop is the first to blink
        waitFor("the sound question", () -> tr.game != null && tr.game.menu != null && tr.game.menu.blinkTime != 0);
        MenuScreen menu = tr.game.menu;
        for (int i = 0; i < 20 && MenuScreen.showingSplash; i++) {
            tap(answer);
            sleep(300);
        }
        waitFor("the main menu", () -> menu.menuActive && menu.menuData != null && menu.currentPage == 0);
    }

    /** A key on the menu: it waits for the menu to take keys, and for the key to be taken. */
    static void menuKey(int key) {
        MenuScreen menu = tr.game.menu;
        waitFor("the menu to take keys", () -> menu.menuActive && menu.scrollFramesLeft == 0 && menu.pendingKey == 0);
        tap(key);
        waitFor("the menu to take the key", () -> menu.pendingKey == 0);
        // the menu clears the key before it acts on a choice
        sleep(60);
    }

    /** A key in play: pressed and released, then handled once by the game loop. */
    static void key(int key) {
        tap(key);
        // keyOnce is cleared once the loop has acted on the key; a key that opens the menu is let go there
        waitFor("the key to be handled", () -> tr.game.keyHandled && !tr.game.keyOnce
                && (tr.game.currentKey == 0 || GameCanvas.menuActive));
    }

    /** Holds a key for about the given number of frames. */
    static void hold(int key, int frames) {
        tr.game.keyPressed(key);
        sleep(frames * 100);
        tr.game.keyReleased(key);
        waitFor("the key to be let go", () -> tr.game.currentKey == 0);
    }

    /** Held briefly, as a thumb would: the panel and grid loops look at the key while it is down. */
    static void tap(int key) {
        tr.game.keyPressed(key);
        sleep(80);
        tr.game.keyReleased(key);
    }

    /** From the main menu: New game at the given difficulty, until the level plays. */
    static void newGame(int difficulty) {
        mainEntry(0);
        for (int i = 0; i < difficulty; i++) {
            menuKey(56);
        }
        menuKey(53);
        waitForPlay();
    }

    /** Pause menu item, from play: # opens the menu, 2 and 8 move, 5 runs the item. */
    static void pauseItem(int item) {
        key(35);
        for (int i = 0; i < 7 && tr.game.menuCursor != item; i++) {
            key(56);
        }
        key(53);
    }

    /** Puts the player on a cell and waits for the game to act on it. */
    static void moveTo(int col, int row) {
        tr.game.actors[1][0] = col * 20;
        tr.game.actors[2][0] = row * 20;
        sleep(300);
    }

    /** Calls a private method of the game's own code. */
    static Object call(Object target, String name, Object... args) {
        for (java.lang.reflect.Method method : target.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                try {
                    method.setAccessible(true);
                    return method.invoke(target, args);
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
            }
        }
        throw new IllegalArgumentException(name);
    }

    /** Opens a main-menu entry by its row on the main page, from the main page. */
    static void mainEntry(int row) {
        MenuScreen menu = tr.game.menu;
        while (menu.selectedItem > row) {
            menuKey(50);
        }
        while (menu.selectedItem < row) {
            menuKey(56);
        }
        menuKey(53);
    }

    /** Waits until the game is playing its level after the menu closed. */
    static void waitForPlay() {
        waitFor("the level to play", () -> !GameCanvas.menuActive && tr.game.playing && tr.game.drawGame);
    }

    /** From play, a result or the menu, back to the menu's main page. */
    static void toMainMenu() {
        if (!GameCanvas.menuActive) {
            waitFor("play", () -> tr.game.playing || tr.game.resultReady);
            if (tr.game.resultReady) {
                key(53);
                waitForPlay();
            }
            pauseItem(5);
        }
        waitForMenu();
    }

    /** Sets how far the player got and opens help once, so the menu is built again with it. */
    static void reach(int level) {
        Settings.reachedLevel = level;
        Settings.save();
        mainEntry(4);
        waitFor("help", () -> tr.game.menu.showingText);
        tap(53);
        waitForMenu();
    }

    /** Plays a level chosen on the level page; the cursor starts on the last level listed. */
    static void playLevel(int level) {
        mainEntry(2);
        for (int i = Settings.reachedLevel; i > level; i--) {
            menuKey(50);
        }
        menuKey(53);
        waitForPlay();
    }

    /** Takes the level's coins and walks onto its exit. */
    static void finishLevel() {
        int[] coins = {5, 9, 21};
        for (int col : coins) {
            moveTo(col, 11);
        }
        moveTo(29, 11);
        waitFor("the result", () -> tr.game.resultReady);
    }

    /** Waits for the main page of the menu. */
    static void waitForMenu() {
        waitFor("the main menu", () -> GameCanvas.menuActive && tr.game.menu != null && tr.game.menu.menuActive
                && tr.game.menu.menuData != null && tr.game.menu.currentPage == 0);
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            sleep(10);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
            throw new RuntimeException(ex);
        }
    }
}
