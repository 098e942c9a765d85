/*
 * Drives several menu screens through one object, dispatching on the canvas's screenId: a loading
 * image (2), a two-page high-score table (3) and a scrollable text page (5) that shows the wrapped
 * canvas message. Id 4 does nothing. load fetches the images and data a screen needs, update
 * advances a frame counter that makes the arrow sprites bob, and render paints. Key handlers
 * either move the view or set pendingScreen to 1 to leave. unload drops the screen's data and the
 * OK image, then requests garbage collection.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuScreen2 implements Screen {
    GameCanvas context;
    /**
     * Lazily created shared instance returned by getInstance.
     */
    static MenuScreen2 instance = null;
    String[] playerNames;
    int[] scores;
    RecordStoreWrapper scoreStore;
    Vector helpLines;
    /**
     * Index of the first text line shown on the text page. It wraps around at both ends.
     */
    int scrollIndex = 0;
    Image loadingImage;
    Image helpBackground;
    Image okImage;
    /**
     * High-score page chosen by keys, either 0 or 1. currentPage copies it on the next update, and
     * painting reads currentPage.
     */
    byte selectedIndex;
    /**
     * Counts updates and resets to 0 after passing 1000. Divided by 4 and taken mod 2, it
     * alternates between 0 and 1 every four frames, which moves the arrows by 3 pixels.
     */
    int frameCounter = 0;
    Image selectorImage;
    byte currentPage = 0;
    Image mainMenuBackground = null;

    public static MenuScreen2 getInstance(GameCanvas gameCanvas) {
        if (instance == null)
            instance = new MenuScreen2(gameCanvas);
        return instance;
    }

    public MenuScreen2(GameCanvas gameCanvas) {
        this.context = gameCanvas;
    }

    public void unload() {
        switch (this.context.screenId) {
            case 2:
            case 4:
            default:
                break;
            case 5:
                this.releaseTextPage();
                break;
            case 3:
                this.releaseHighScores();
        }

        // Drops the OK image for every screen id, including ids that never load it.
        this.okImage = null;
        System.gc();
    }

    void releaseTextPage() {
        this.mainMenuBackground = null;
        this.helpLines = null;
        // Also empties the canvas message that other screens wrap into text.
        this.context.message = "";
        this.helpBackground = null;
        System.gc();
    }

    void releaseHighScores() {
        this.playerNames = null;
        this.scores = null;
        this.scoreStore = null;
        this.helpBackground = null;
        System.gc();
    }

    public void load() {
        switch (this.context.screenId) {
            case 2:
                this.loadLoadingScreen();
                break;
            case 3:
                this.loadHighScores();
                break;
            case 4:
            default:
                break;
            case 5:
                this.loadTextPage();
        }
    }

    void loadLoadingScreen() {
        this.loadingImage = GameMidlet.loadImageIfNull(this.loadingImage, "/loading");
    }

    void loadTextPage() {
        this.mainMenuBackground = GameMidlet.loadImageIfNull(this.mainMenuBackground, "/mainMenubg");
        this.okImage = GameMidlet.loadImageIfNull(this.okImage, "/ok");
        this.helpBackground = GameMidlet.loadImageIfNull(this.helpBackground, "/helpbg");
        this.selectorImage = GameMidlet.loadImageIfNull(this.selectorImage, "/menusel");
        this.helpLines = GameMidlet.wrapText(this.context.message, 140, GameCanvas.font);
        this.scrollIndex = 0;
    }

    void loadHighScores() {
        this.okImage = GameMidlet.loadImageIfNull(this.okImage, "/ok");
        this.selectorImage = GameMidlet.loadImageIfNull(this.selectorImage, "/menusel");
        this.helpBackground = GameMidlet.loadImageIfNull(this.helpBackground, "/helpbg");
        // Fills ten slots from the score record store. Slots beyond the stored record count get a
        // placeholder name and a score of 0.
        this.scoreStore = new RecordStoreWrapper(RecordKeys.SCORE_RECORD_NAME);
        this.playerNames = new String[10];
        this.scores = new int[10];
        int count = this.scoreStore.getRecordCount();
        this.selectedIndex = 0;
        for (int i = 0; i < 10; ++i)
            if (i > count - 1) {
                playerNames[i] = "玩家";
                scores[i] = 0;
            } else {
                // 记录格式：以"&"分隔的字段，最后一段为分数
                String record = this.scoreStore.readRecord(i);
                // After the loop, the name is the field just before the last '&' and the score is
                // everything after it. For example, "abc&1200" gives abc and 1200, "a&b&300" gives
                // b and 300, and a record with no '&' gives an empty name and parses the whole
                // record.
                int fromIndex = 0;
                int delim = -1;
                String playerName = "";

                // 查找分隔符
                while ((delim = record.indexOf("&", fromIndex)) != -1) {
                    playerName = record.substring(fromIndex, delim);
                    // 跳过分隔符
                    fromIndex = delim + 1;
                }

                // Integer.parseInt throws NumberFormatException when the text after the last '&'
                // is not a decimal integer.
                playerNames[i] = playerName;
                // 解析剩余部分为分数
                scores[i] = Integer.parseInt(record.substring(fromIndex, record.length()));
            }

        // Closes the store only after all ten slots are filled.
        this.scoreStore.close();
        this.helpBackground = GameMidlet.loadImageIfNull(this.helpBackground, "/helpbg.png");
    }

    public void update() {
        ++this.frameCounter;
        if (this.frameCounter > 1000)
            this.frameCounter = 0;

        switch (this.context.screenId) {
            case 3:
                // Copies the key-chosen page into the painted page, so a page change appears on
                // the frame after this update.
                if (this.currentPage != this.selectedIndex)
                    this.currentPage = this.selectedIndex;
                break;
        }

    }

    public void render(Graphics graphics) {
        switch (this.context.screenId) {
            case 2:
                this.paintLoading(graphics);
                break;
            case 3:
                this.paintHighScores(graphics);
                break;
            case 4:
            default:
                break;
            case 5:
                this.paintTextPage(graphics);
                break;
        }
    }

    /**
     * Draws the background and the help panel, then up to ten wrapped lines in black, 15 pixels
     * apart from y 20, starting at scrollIndex. The bobbing arrows and the OK image are drawn
     * last.
     */
    void paintTextPage(Graphics graphics) {
        graphics.drawImage(this.mainMenuBackground, 0, 0, 0);
        int color = graphics.getColor();
        graphics.drawImage(this.helpBackground, 10, 10, 0);
        if (this.helpLines != null) {
            graphics.setColor(0);
            int y = 20;

            for (int i = 0; i < 10 && this.scrollIndex + i < this.helpLines.size(); ++i) {
                // Only the very first line of the text is centred. Subtraction binds tighter than
                // the shift, so a 100-pixel-wide line gives (176 - 100) >> 1 = 38. All other lines
                // start at x 18.
                if (this.scrollIndex + i == 0) {
                    int x = 176 - GameCanvas.font.stringWidth((String) this.helpLines.elementAt(this.scrollIndex + i)) >> 1;
                    graphics.drawString((String) this.helpLines.elementAt(this.scrollIndex + i), x, y, 0);
                } else {
                    graphics.drawString((String) this.helpLines.elementAt(this.scrollIndex + i), 18, y, 0);
                }

                y += 15;
            }
        }

        graphics.setColor(color);
        // Every four frames the arrows move 3 pixels toward the screen edges: the top one between
        // y 5 and 2, the bottom one between 174 and 177.
        GameMidlet.drawTiledFrame(graphics, this.selectorImage, 81, 5 - this.frameCounter / 4 % 2 * 3, 13, 9, 0);
        GameMidlet.drawTiledFrame(graphics, this.selectorImage, 81, 174 + this.frameCounter / 4 % 2 * 3, 13, 9, 1);
        graphics.drawImage(this.okImage, 0, 185, 0);
    }

    void paintHighScores(Graphics graphics) {
        graphics.drawImage(this.helpBackground, 10, 10, 0);
        int y = 40;

        // Page 0 shows ranks 1 to 5 and page 1 shows ranks 6 to 10. Rank, name and score sit at x
        // 15, 35 and 100, with rows 25 pixels apart.
        for (int i = this.currentPage * 5; i < 5 + this.currentPage * 5; ++i) {
            GameMidlet.drawOutlinedText(graphics, (i + 1) + " .", 0, 15, y);
            GameMidlet.drawOutlinedText(graphics, this.playerNames[i], 0, 35, y);
            GameMidlet.drawOutlinedText(graphics, String.valueOf(this.scores[i]), 0, 100, y);
            y += 25;
        }

        GameMidlet.drawTiledFrame(graphics, this.selectorImage, 81, 20 - this.frameCounter / 4 % 2 * 3, 13, 9, 0);
        GameMidlet.drawTiledFrame(graphics, this.selectorImage, 81, 156 + this.frameCounter / 4 % 2 * 3, 13, 9, 1);
        graphics.drawImage(this.okImage, 0, 185, 0);
    }

    void paintLoading(Graphics graphics) {
        graphics.drawImage(this.loadingImage, 0, 75, 0);
    }

    public void onKeyPressed(int i) {
        switch (this.context.screenId) {
            case 2:
            case 4:
            default:
                break;
            case 5:
                this.handleTextPageKey(i);
                break;
            case 3:
                this.handleHighScoreKey(i);
        }

    }

    void handleTextPageKey(int i) {
        switch (i) {
            case KeyCodes.KEY_2:
            case KeyCodes.KEY_UP:
                if (this.helpLines != null) {
                    --this.scrollIndex;
                    // Scrolling up from the first line wraps to the last line, leaving only that
                    // line visible.
                    if (this.scrollIndex < 0)
                        this.scrollIndex = this.helpLines.size() - 1;
                }
                break;
            case KeyCodes.KEY_8:
            case KeyCodes.KEY_DOWN:
                if (this.helpLines != null) {
                    ++this.scrollIndex;
                    // Scrolling down past the last line wraps back to the top.
                    if (this.scrollIndex >= this.helpLines.size())
                        this.scrollIndex = 0;
                }
                break;
            case KeyCodes.KEY_5:
            case KeyCodes.KEY_SOFT_RIGHT:
            case KeyCodes.KEY_SOFT_LEFT:
            case KeyCodes.KEY_FIRE:
                // Confirm and soft keys leave for screen 1.
                this.context.pendingScreen = 1;
                break;
            default:
                return;
        }
    }

    void handleHighScoreKey(int i) {
        switch (i) {
            case KeyCodes.KEY_SOFT_RIGHT:
            case KeyCodes.KEY_FIRE:
            case KeyCodes.KEY_SOFT_LEFT:
            case KeyCodes.KEY_5:
                // Confirm keys set screen 1, then fall through to default and return without
                // changing the page.
                this.context.pendingScreen = 1;
            default:
                return;
            case KeyCodes.KEY_2:
            case KeyCodes.KEY_UP:
                --this.selectedIndex;
                // Up and down toggle between the two pages, wrapping at either end.
                if (this.selectedIndex < 0)
                    this.selectedIndex = 1;
                break;
            case KeyCodes.KEY_8:
            case KeyCodes.KEY_DOWN:
                ++this.selectedIndex;
                if (this.selectedIndex > 1)
                    this.selectedIndex = 0;
        }

    }

    public void onKeyReleased(int i) {
    }

    public void onShow() {
    }

    public void onHide() {
    }
}
