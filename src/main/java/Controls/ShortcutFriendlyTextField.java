package Controls;

import javafx.scene.control.TextField;
import javafx.scene.input.KeyEvent;

/**
 * A text field that leaves shortcut keys (Ctrl or Cmd combinations) to the window's shortcuts.
 */
public class ShortcutFriendlyTextField extends TextField {

    public ShortcutFriendlyTextField() {
        addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.isShortcutDown() && event.getText().length() == 1 && !"acvxz".contains(event.getText().toLowerCase())) {
                getParent().fireEvent(event.copyFor(getParent(), getParent()));
                event.consume();
            }
        });
    }
}
