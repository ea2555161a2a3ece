/*
 * Handles the commands of the name Form. An OK command with a non-blank name returns to the game
 * canvas, stores the trimmed name, saves the settings, submits the name and flushes it, then
 * registers the board for the reply and sets the total score. Any other command returns to the
 * canvas without a name and marks the prompt as already shown.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Command listener of the board's name Form (the in-game twin of {@link ScreenCommandListener}).
 */
final class NameFormListener implements CommandListener {

    private final GameScreen owner;

    NameFormListener(GameScreen parent) {
        owner = parent;
    }

    public final void commandAction(Command command, Displayable container) {
        // Every command whose type is not OK is handled as a cancel.
        if (command.getCommandType() == Command.OK) {
            // The Form is expected to hold the TextField as its first item.
            TextField inputField = (TextField) ((Form) container).get(0);
            // An empty name is refused: the Form stays up.
            if (inputField.getString().trim().length() > 0) {
                Display.getDisplay(owner.midlet).setCurrent(GameCanvas.getCanvas());
                GameCanvas.enableFullScreen();
                GameScreen2.playerName = inputField.getString().trim();
                GameScreen2.getInstance().saveSettings();
                GameEventSink.getInstance().submitName(GameScreen2.playerName);
                GameEventSink.getInstance().flush();
                // The answer comes back to the board as showSubmitResult / closeSubmitResult.
                GameEventSink.getInstance().register(owner);
                GameEventSink.getInstance().setScore(GameScreen2.getInstance().getTotalScore());
                owner.formShown = false;
            }
        } else {
            Display.getDisplay(owner.midlet).setCurrent(GameCanvas.getCanvas());
            GameCanvas.enableFullScreen();
            GameCanvas.checkShown();
            owner.formShown = false;
            // Only the cancel path sets this flag; a successful submit leaves it unchanged.
            owner.namePromptShown = true;
        }
    }
}
