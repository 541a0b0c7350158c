import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit on the main menu ends the MIDlet. */
public class MenuExitTest {

    @BeforeClass
    public static void start() {
        Phone.start(54);
    }

    @Test
    public void mainMenuExitEndsTheMidlet() {
        Phone.mainEntry(6);
        Phone.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != tr.instance);
    }
}
