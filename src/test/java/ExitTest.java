import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.lang.reflect.Field;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/**
 * The menu's Exit ends the game loop and the ad stand-in's end destroys the MIDlet; then a later
 * start: the MIDlet started again with the same record stores asks the sound question, shows the advertisement
 * and opens the main menu with the saved settings.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExitTest {

    /**
     * Set by a1 and checked by a2 (NAME_ASCENDING runs a1 first): the changed volume must survive
     * the restart.
     */
    private static int volume;

    @Test
    public void a1ExitFromTheMainMenuDestroysTheMidlet() throws Exception {
        MidletRunner.start();
        MidletRunner.key(MidletRunner.FIRE); // first run: language
        MidletRunner.key(MidletRunner.FIRE); // sound: yes, then the SDK's advertisement
        // The advertisement counts as up once the SDK screen id reaches 2; it gets 5 s to appear.
        MidletRunner.waitFor(() -> MidletRunner.sdkScreen() >= 2, 5000);
        MidletRunner.waitSdkClosed();
        MidletRunner.waitFor(() -> GameScreen2.getState() == MidletRunner.MENU); // loading ends on the first-run page
        MidletRunner.key(MidletRunner.SOFT_LEFT); // first-run page -> main menu
        MidletRunner.key(MidletRunner.DOWN); // Options
        MidletRunner.key(MidletRunner.FIRE);
        MidletRunner.key(MidletRunner.LEFT); // music volume down
        volume = GameCanvas.getVolume();
        MidletRunner.key(MidletRunner.SOFT_RIGHT); // back to the main menu: the settings are saved
        MidletRunner.key(MidletRunner.UP); // from Options up to the last entry: Exit
        MidletRunner.key(MidletRunner.UP);
        MidletRunner.key(MidletRunner.FIRE);
        MidletRunner.waitFor(MidletRunner::destroyed);
        // The flag is true while the game runs and must be false once the MIDlet is destroyed.
        assertFalse(GameCanvas.exitRequested);
        // The old game loop thread must be gone before a2 starts a second MIDlet.
        MidletRunner.waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof GameLoop));
    }

    @Test
    public void a2LaterStartAsksTheSoundQuestionThenOpensTheMainMenu() throws Exception {
        // a new start loads the classes afresh: clear the statics that the first start set
        VservManager.startMainApp = false;
        Midlet.isStartInstanceRunning = false;
        // Nulling the private singleton makes the restart build a fresh GameScreen2.
        Field instance = GameScreen2.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Phase 0 keeps the wait below from passing on the old menu phase.
        Field state = GameScreen2.class.getDeclaredField("state");
        state.setAccessible(true);
        state.setInt(null, 0);
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        MidletRunner.waitFor(() -> GameScreen2.getState() == MidletRunner.MENU);
        assertEquals(8, MidletRunner.page()); // no language question: the sound question
        MidletRunner.key(MidletRunner.FIRE);
        MidletRunner.waitFor(() -> MidletRunner.sdkScreen() >= 2, 5000);
        MidletRunner.waitSdkClosed();
        // Page 1 is the main menu; a later start does not show the first-run page.
        MidletRunner.waitFor(() -> MidletRunner.page() == 1);
        assertEquals(volume, GameCanvas.getVolume());
    }
}
