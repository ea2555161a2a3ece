import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Job 2: the menu's Exit ends the game loop and the ad stand-in's end destroys the MIDlet. */
public class ExitTest {

    @Test
    public void exitFromTheMainMenuDestroysTheMidlet() throws Exception {
        MidletRunner.start();
        MidletRunner.key(MidletRunner.FIRE); // first run: language
        MidletRunner.key(MidletRunner.FIRE); // sound: yes, then the SDK's advertisement
        MidletRunner.waitFor(() -> MidletRunner.sdkScreen() >= 2, 5000);
        MidletRunner.waitSdkClosed();
        MidletRunner.waitFor(() -> GameScreen2.getState() == MidletRunner.MENU); // loading ends on the first-run page
        MidletRunner.key(MidletRunner.SOFT_LEFT); // first-run page -> main menu
        MidletRunner.key(MidletRunner.UP); // from the first entry up to the last: Exit
        MidletRunner.key(MidletRunner.FIRE);
        MidletRunner.waitFor(MidletRunner::destroyed);
        assertFalse(GameCanvas.exitRequested);
        MidletRunner.waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof GameLoop));
    }
}
