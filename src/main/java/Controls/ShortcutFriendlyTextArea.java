package Controls;

import javafx.scene.control.TextArea;
import javafx.scene.input.KeyEvent;

/**
 * A text area that leaves shortcut keys (Ctrl or Cmd combinations) to the window's shortcuts.
 */
public class ShortcutFriendlyTextArea extends TextArea {

    public ShortcutFriendlyTextArea() {
        addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.isShortcutDown() && event.getText().length() == 1 && !"acvxz".contains(event.getText().toLowerCase())) {
                getParent().fireEvent(event.copyFor(getParent(), getParent()));
                event.consume();
            }
        });
    }
}
