import javax.microedition.lcdui.Image;

public class ImageSprite extends Rect {
    Image image;
    int width2;
    int height2;

    public ImageSprite(Image img, int x, int y, int w, int h) {
        super(x, y, w, h);
        this.image = img;
        this.width2 = w;
        this.height2 = h;
    }
}
