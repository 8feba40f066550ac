package Controls;

import javafx.scene.control.TextArea;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.KeyEvent;

/**
 * A text area that leaves shortcut keys (Ctrl or Cmd combinations) to the window's shortcuts.
 */
public class ShortcutFriendlyTextArea extends TextArea {

    public ShortcutFriendlyTextArea() {
        passShortcuts(this);
    }

    /** Hands the shortcut keys other than select all, copy, paste, cut and undo on to the control's parent. */
    static void passShortcuts(TextInputControl control) {
        control.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.isShortcutDown() && event.getText().length() == 1 && !"acvxz".contains(event.getText().toLowerCase())) {
                control.getParent().fireEvent(event.copyFor(control.getParent(), control.getParent()));
                event.consume();
            }
        });
    }
}
