/*
 * Pairs an image with a Rect position and size, keeping the width and height as frame size.
 */
import javax.microedition.lcdui.Image;

public class ImageSprite extends Rect {
    Image image;
    int frameWidth;
    int frameHeight;

    public ImageSprite(Image img, int x, int y, int w, int h) {
        super(x, y, w, h);
        this.image = img;
        this.frameWidth = w;
        this.frameHeight = h;
    }
}
