package Controls;

import javafx.scene.control.TextField;

/**
 * A text field that leaves shortcut keys (Ctrl or Cmd combinations) to the window's shortcuts.
 */
public class ShortcutFriendlyTextField extends TextField {

    public ShortcutFriendlyTextField() {
        ShortcutFriendlyTextArea.passShortcuts(this);
    }
}
