package support;

import javafx.scene.Node;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

public class DifferenceIcons {

    private static Image image;

    public static Node differenceIcon() {
        if (image == null) {
            image = new Image(DifferenceIcons.class.getResourceAsStream("/resources/images/Difference.png"));
        }
        return new ImageView(image);
    }
}
