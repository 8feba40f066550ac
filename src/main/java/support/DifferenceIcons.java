/*
 * Builds JavaFX marks for fields: a red asterisk for mandatory ones and a view of a lazily loaded
 * difference picture.
 */
package support;

import javafx.scene.Node;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

public class DifferenceIcons {

    private static Image image;

    /** The mark of a mandatory field. */
    public static Node mandatoryIcon() {
        javafx.scene.control.Label mark = new javafx.scene.control.Label("*");
        mark.setStyle("-fx-text-fill: red; -fx-font-weight: bold;");
        return mark;
    }

    public static Node differenceIcon() {
        // The picture is loaded once and shared; each call still returns a new view, because a
        // node can have only one parent.
        if (image == null) {
            image = new Image(DifferenceIcons.class.getResourceAsStream("/resources/images/Difference.png"));
        }
        return new ImageView(image);
    }
}
