/*
 * Starts the phone on a 240 by 320 display, paints one main-menu frame into an off-screen image
 * and compares single pixels, read back through pixel, with the backdrop and the menu background.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

// Job 14: on a display wider than 200 the game is drawn centred over /showbg.png.
public class WideScreenTest {
    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0];
    }

    @Test
    public void job14WideScreenDrawsTheGameCentredOverTheBackdrop() throws Exception {
        GameCanvas canvas = Phone.start("--resizableDevice", "240", "320");
        Phone.mainMenu();
        Image screen = Image.createImage(240, 320);
        canvas.paint(screen.getGraphics());
        // The 176 by 208 game area is centred, so left is 32 and top is 56; the pixel just left of
        // it must come from the backdrop.
        int left = (240 - 176) / 2, top = (320 - 208) / 2;
        assertEquals(pixel(Image.createImage("/showbg.png"), left - 1, top), pixel(screen, left - 1, top));
        assertEquals(pixel(Image.createImage("/mainMenubg"), 0, 0), pixel(screen, left, top));
    }
}
