import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Drawn on the game canvas while the name Form is up: the Form's prompt in the middle of the panel.
 */
final class FormOverlay {
    static void paint(Graphics g) {
        // Newlines become blanks because drawString draws one line; the prompt is centred on
        // baseline 180.
        String text = TextBundle.replace(GameScreen2.getInstance().textBundle.getText(42), "\n", " ");
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
        g.setColor(0xffffff);
        g.drawString(text, GameScreen2.getWidth() / 2, 180, Graphics.HCENTER | Graphics.BASELINE);
    }
}
