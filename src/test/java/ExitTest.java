import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit on the pause menu saves the game and ends the MIDlet. */
public class ExitTest {

    @BeforeClass
    public static void start() {
        Phone.start(54);
    }

    @Test
    public void pauseMenuExitSavesAndEndsTheMidlet() {
        Phone.newGame(0);
        Phone.moveTo(10, 11);
        Phone.pauseItem(6);
        Phone.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != tr.instance);
        assertEquals(1, Settings.savedState);
        assertFalse(tr.game.running);
    }
}
