import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {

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
}
