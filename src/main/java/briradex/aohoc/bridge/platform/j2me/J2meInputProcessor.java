/*
 * Shows a MIDP text-entry Form over the game and feeds the typed text back afterwards. showForm
 * builds the form, stores scroll offsets on the render thread, and hands commands to GameView.
 * Then reset copies the text into the map view and a script variable, and clears the form
 * references and offsets. The two calls must pair up, because reset reads the text field that
 * showForm created.
 */
package briradex.aohoc.bridge.platform.j2me;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import unnamed.FontSet;
import unnamed.GameView;

public class J2meInputProcessor extends FontSet {
    /**
     * Copies the typed text to the message box and the input variable before dropping every form
     * reference, so order matters.
     */
    public final void reset() {
        // getInputText returns an empty string when the field is already null. A second reset call
        // without a new showForm therefore writes empty text to both targets.
        final String inputText = game.renderThread.getInputText();
        game.mapView.typeText(inputText);
        game.scriptPlayer.setVar(game.scriptPlayer.inputVarId, inputText);
        GameView.inputForm = null;
        GameView.inputField = null;
        GameView.infoItem = null;
        GameView.textBox = null;
        GameView.okCommand = null;
        GameView.backCommand = null;
        game.renderThread.scrollX = 0;
        game.renderThread.scrollY = 0;
    }

    public final void showForm(final String title, final String label, final String text, final String info, final String okLabel, final int scrollX, final String backLabel, final int scrollY, final int maxSize, final int constraints) {
        // These offsets stay on the render thread while the form is open, and reset sets them back
        // to 0.
        game.renderThread.scrollX = scrollX;
        game.renderThread.scrollY = scrollY;
        GameView.inputForm = new Form(title);
        // MIDP TextField rejects text longer than maxSize, or invalid constraints, with
        // IllegalArgumentException.
        GameView.inputField = new TextField(label, text, maxSize, constraints);
        GameView.inputForm.append(GameView.inputField);
        // Passing null for info, okLabel or backLabel leaves that item or command off the form.
        if (info != null) {
            GameView.infoItem = new StringItem(null, info, Item.PLAIN);
            GameView.inputForm.append(GameView.infoItem);
        }
        if (okLabel != null) {
            GameView.okCommand = new Command(okLabel, Command.OK, 0);
            GameView.inputForm.addCommand(GameView.okCommand);
        }
        if (backLabel != null) {
            GameView.backCommand = new Command(backLabel, Command.BACK, 0);
            GameView.inputForm.addCommand(GameView.backCommand);
        }
        // GameView.instance receives the OK and BACK command events for this form.
        GameView.inputForm.setCommandListener(GameView.instance);
        // Once the form is current, J2meGameLoop.tick sees that the canvas is no longer shown and
        // stops drawing.
        Display.getDisplay(AOHOMidlet.instance).setCurrent(GameView.inputForm);
    }
}
