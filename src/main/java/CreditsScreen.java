/*
 * Shows two scrolling text screens that share one set of fields: an intro for screen id 7 and a
 * congratulation for screen id 8. Every load, update, render and key call picks between them by
 * the canvas's current screenId. Load wraps the canvas message into 140-pixel lines and resets
 * scrollOffset. Each update then moves the text up one pixel until painting marks the end by
 * setting scrollOffset to -1, after which update requests the next screen. A key press ends the
 * scroll early.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CreditsScreen implements Screen {
    GameCanvas context;
    /**
     * Lazily created shared instance returned by getInstance.
     */
    static CreditsScreen instance = null;
    Image introImage;
    Vector introLines;
    /**
     * Pixels scrolled since load. The value -1 means the last line has gone past the top; the
     * paint methods or a key press set it, and update reads it.
     */
    int scrollOffset = 0;
    Image congratulationImage;
    Vector congratulationLines;

    public static CreditsScreen getInstance(GameCanvas gameCanvas) {
        if (instance == null)
            instance = new CreditsScreen(gameCanvas);
        return instance;
    }

    public CreditsScreen(GameCanvas gameCanvas) {
        this.context = gameCanvas;
    }

    public void unload() {
        switch (this.context.screenId) {
            case 8:
                this.releaseCongratulation();
                break;
            case 7:
                this.releaseIntro();
        }

    }

    void releaseCongratulation() {
        this.congratulationImage = null;
        this.congratulationLines = null;
    }

    void releaseIntro() {
        this.introImage = null;
        this.introLines = null;
        System.gc();
    }

    public void load() {
        switch (this.context.screenId) {
            case 8:
                this.loadCongratulation();
                break;
            case 7:
                this.loadIntro();
        }

    }

    void loadCongratulation() {
        this.congratulationImage = GameMidlet.loadImageIfNull(this.congratulationImage, "/congratuation");
        // Restarting at offset 0 places the first wrapped line at y 190, the bottom edge of the
        // clipped text area.
        this.congratulationLines = GameMidlet.wrapText(this.context.message, 140, GameCanvas.font);
        this.scrollOffset = 0;
    }

    void loadIntro() {
        this.introImage = GameMidlet.loadImageIfNull(this.introImage, "/gameintro");
        this.introLines = GameMidlet.wrapText(this.context.message, 140, GameCanvas.font);
        this.scrollOffset = 0;
    }

    public void update() {
        switch (this.context.screenId) {
            case 8:
                this.updateCongratulation();
                break;
            case 7:
                this.updateIntro();
        }

    }

    void updateCongratulation() {
        if (this.scrollOffset != -1) {
            ++this.scrollOffset;
        } else {
            if (GameMidlet.isHighScore(this.context.score))
                this.context.pendingScreen = 6;
            else
                this.context.pendingScreen = 1;

            if (this.context.midlet.soundOn)
                this.context.resources.stop((byte) 1);
        }

    }

    void updateIntro() {
        if (this.scrollOffset != -1)
            ++this.scrollOffset;
        else
            this.context.pendingScreen = 0;

    }

    public void render(Graphics graphics) {
        switch (this.context.screenId) {
            case 8:
                this.paintCongratulation(graphics);
                break;
            case 7:
                this.paintIntro(graphics);
        }

    }

    /**
     * Clears the 176x208 screen and draws the image. It then draws white lines inside a clip from
     * y 90 to 190, 15 pixels apart, starting from y = 190 - scrollOffset.
     */
    void paintCongratulation(Graphics graphics) {
        int activeColor = graphics.getColor();
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, 176, 208);
        graphics.drawImage(this.congratulationImage, 35, 30, 0);
        graphics.setColor(255, 255, 255);
        graphics.setClip(0, 90, 176, 100);
        int lineCount = this.congratulationLines.size();
        int y = 190 - this.scrollOffset;
        int lineIndex = 0;

        // Lines above y 70 are skipped, and skipping the last line finishes the scroll. With 3
        // lines, offset 151 gives y 39, 54 and 69, all below 70, so scrollOffset becomes -1. At
        // offset 150 the last line still draws at y 70.
        while (lineIndex < lineCount)
            if (y < 70) {
                y += 15;
                if (lineIndex == lineCount - 1)
                    this.scrollOffset = -1;

                ++lineIndex;
            } else {
                graphics.drawString((String) this.congratulationLines.elementAt(lineIndex), 18, y, 0);
                y += 15;
                // Stops as soon as the next line would start below the clip's bottom edge at 190.
                if (y > 190)
                    break;

                ++lineIndex;
            }

        // Restores the full-screen clip and the previous color so later drawing is not cut off.
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(activeColor);
    }

    /**
     * Uses the same scroll, skip and clip logic as paintCongratulation, with the intro image
     * placed at the top instead.
     */
    void paintIntro(Graphics graphics) {
        int activeColor = graphics.getColor();
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, 176, 208);
        graphics.drawImage(this.introImage, 0, 10, 0);
        graphics.setColor(255, 255, 255);
        graphics.setClip(0, 90, 176, 100);
        int lineCount = this.introLines.size();
        int y = 190 - this.scrollOffset;
        int lineIndex = 0;

        while (lineIndex < lineCount)
            if (y < 70) {
                y += 15;
                if (lineIndex == lineCount - 1)
                    this.scrollOffset = -1;

                ++lineIndex;
            } else {
                graphics.drawString((String) this.introLines.elementAt(lineIndex), 18, y, 0);
                y += 15;
                if (y > 190)
                    break;

                ++lineIndex;
            }

        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(activeColor);
    }

    public void onKeyPressed(int i) {
        switch (this.context.screenId) {
            case 8:
                this.handleCongratulationKey(i);
                break;
            case 7:
                this.handleIntroKey(i);
        }

    }

    void handleCongratulationKey(int i) {
        // Ends the scroll at once. The next update then chooses the follow-up screen and stops the
        // sound.
        this.scrollOffset = -1;
    }

    void handleIntroKey(int i) {
        // Leaves the intro for screen 0 immediately, without waiting for the scroll to finish.
        this.context.pendingScreen = 0;
    }

    public void onKeyReleased(int i) {
    }

    public void onShow() {
    }

    public void onHide() {
    }
}
