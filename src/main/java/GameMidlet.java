/*
 * MIDlet entry point plus shared static helpers. Building it creates the canvas, which starts the
 * game loop; startApp shows the canvas and destroyApp stops the loop. The helpers load and slice
 * images, draw buttons and outlined text, wrap text, pick random numbers, and keep a sound flag, a
 * ten-entry score table and a save record as text in record stores, with fields joined by "&".
 */
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameMidlet extends MIDlet {
    GameCanvas canvas;// 游戏画布对象
    public Display display;
    public boolean soundOn = true;

    public GameMidlet() {// 构造函数
        display = Display.getDisplay(this);// 取得Display对象
        // The canvas constructor starts the loop thread, so the loop is already running when
        // startApp shows the canvas.
        canvas = new GameCanvas(this);// 创建游戏画布(连同线程启动)
    }

    protected void startApp() throws MIDletStateChangeException {
        display.setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        try {
            canvas.stopRunning();
            canvas.exitApp();
        } catch (Exception e) {
        }
    }

    // 图片为空时才从资源中加载
    public static Image loadImageIfNull(Image p, String name) {
        // An image already loaded is returned as it is, so repeated screen loads reuse it; a
        // failed load yields null.
        if (p != null)
            return p;
        try {
            p = Image.createImage(name);
        } catch (Exception ex) {
        }
        return p;
    }

    // 从按帧排列的图片中画出指定的一帧
    public static void drawTiledFrame(Graphics gr, Image img, int sx, int sy, int swidth, int sheight, int frame) {
        int posY, posX;
        int clipx, clipy, clipw, cliph;
        // Frames sit left to right, then top to bottom, in cells of swidth by sheight. A
        // 60-pixel-wide image with 20-pixel cells has 3 across, so frame 4 is column 1, row 1 and
        // the image is drawn at (sx-20, sy-sheight), with the clip showing only the cell at (sx,
        // sy).
        int imagesAcross = img.getWidth() / swidth;

        clipx = gr.getClipX();
        clipy = gr.getClipY();
        clipw = gr.getClipWidth();
        cliph = gr.getClipHeight();
        gr.setClip(sx, sy, swidth, sheight);
        posX = sx - (frame % imagesAcross) * swidth;
        posY = sy - (frame / imagesAcross) * sheight;
        gr.drawImage(img, posX, posY, 0);
        gr.setClip(clipx, clipy, clipw, cliph);
    }

    
    public static int nextRandom(Random random, int n) {
        if (random != null) {
            int x = random.nextInt();
            // Clearing the sign bit makes the value non-negative, so the result lies in 0..n-1; n
            // must be positive.
            x = (x & 0x7FFFFFFF) % n;
            return x;
        }
        return -1;
    }

    
    public static void drawButton(Graphics g, int x, int y, int w, int h, int inner, int outer) {
        // Layers a light rounded base, the inner colour, a square fill in the outer colour, then
        // two blue outlines; the caller's colour is restored.
        int oldColor = g.getColor();
        g.setColor(0xBDEAEE);
        g.fillRoundRect(x, y, w, h, 8, 8);
        g.setColor(inner);
        g.fillRoundRect(x + 2, y + 2, w - 4, h - 4, 8, 8);
        g.setColor(outer);
        g.fillRect(x + 2, y + 2, w - 5, h - 5);
        g.setColor(0x3157E1);
        g.drawRoundRect(x, y, w, h, 8, 8);
        g.drawRoundRect(x + 2, y + 2, w - 4, h - 4, 8, 8);
        g.setColor(oldColor);
    }

    
    public static void drawOutlinedText(Graphics g, String text, int t, int x, int y) {
        // A white copy one pixel up and left forms the outline; the colour is left set to t.
        g.setColor(0xFFFFFF);
        g.drawString(text, x - 1, y - 1, 0);
        g.setColor(t);
        g.drawString(text, x, y, 0);
    }

    
    public static boolean isSoundOn() {
        boolean ret;
        RecordStoreWrapper r;
        String value;
        ret = true;
        r = new RecordStoreWrapper(RecordKeys.SOUND_RECORD_NAME);

        if (r.getRecordCount() == 0) {
            r.close();
            return ret;
        }

        value = r.readRecord(0);
        r.close();

        // No record means on; only the exact value "0" turns sound off.
        if (value.equals("0")) {
            ret = false;
        }

        return ret;
    }

    
    public static void setSoundOn(boolean on) {
        String value = "";

        if (on) {
            value = "1";
        } else {
            value = "0";
        }

        RecordStoreWrapper r = new RecordStoreWrapper(RecordKeys.SOUND_RECORD_NAME);

        // The setting lives in record 0, added on the first save and overwritten afterwards.
        if (r.getRecordCount() == 0) {
            r.addRecord(value);
        } else {
            r.updateRecord(value, 0);
        }

        r.close();
    }

    // 按宽度分行，"&"为强制换行
    public static Vector wrapText(String text, int maxWidth, Font font) {
        if (text == "")
            return null;

        Vector linesVector = new Vector();
        String line = "";

        int textLen = text.length();
        int i = 0;
        // Builds each line one character at a time. A "&" closes the line and is dropped. When the
        // next character would pass maxWidth, the line is stored and i steps back so that
        // character starts the next line. With 6-pixel characters and maxWidth 20, "abcd" gives
        // "abc" and "d".
        for (i = 0; i < textLen; i++) {
            if ((font.stringWidth(line) + (font.stringWidth(text.substring(i, i + 1)))) <= maxWidth) {
                if (text.substring(i, i + 1).equals("&")) {
                    linesVector.addElement(line);
                    line = "";
                } else {
                    line += text.substring(i, i + 1);

                    if (i == (textLen - 1))
                        linesVector.addElement(line);
                }
            } else {
                if (line.substring(line.length() - 2, line.length()).equals("/:")) {
                    line = line.substring(0, line.length() - 2);
                    // A trailing "/:" or "/" moves to the next line: with "/" at i-2, this step
                    // and the one below make the loop resume at "/".
                    i = i - 2;

                } else if (line.substring(line.length() - 1, line.length()).equals("/")) {
                    line = line.substring(0, line.length() - 1);
                    i = i - 1;

                }

                linesVector.addElement(line);
                i = i - 1;
                line = "";
            }
        }

        return linesVector;
    }

    
    public static void saveScore(String name, long score) {
        String record = name + "&" + score;

        RecordStoreWrapper rs = new RecordStoreWrapper(RecordKeys.SCORE_RECORD_NAME);
        int recordsCount = rs.getRecordCount();

        String myName = name;
        long myScore = score;
        String entry;

        if (recordsCount <= 0) {
            rs.addRecord(record);
        } else {
            int delim = 0, lastDelim = 0;
            String playername = "";
            int playerscore;

            // Records stay in descending order. The new entry takes the first slot it beats, and
            // the displaced entry is carried on to compete for the later slots. With 50 and 30
            // stored, saving 40 gives 50 and 40, then appends the carried 30.
            for (int i = 0; i < recordsCount; i++) {
                if (i > 9)
                    break;
                entry = rs.readRecord(i);
                lastDelim = -1;
				
                // The name is the text before the last "&" and the score the text after it.
                while ((delim = entry.indexOf("&", lastDelim + 1)) != -1) {
                    playername = entry.substring(lastDelim + 1, delim);
                    lastDelim = delim;
                }
				
            	playerscore = Integer.parseInt(entry.substring(lastDelim + 1, entry.length()));
                if (myScore > playerscore) {
                    rs.updateRecord((myName + "&" + myScore), i);
                    myName = playername;
                    myScore = playerscore;
                }
				// With 10 entries the carried lowest entry is dropped instead of appended.
				if (((i == recordsCount - 1)) && (recordsCount < 10)) {
					rs.addRecord((myName + "&" + myScore));
				}
            }
        }

        rs.close();
    }

    public static boolean isHighScore(long score) {
        String entry = "";
        RecordStoreWrapper rs = new RecordStoreWrapper(RecordKeys.SCORE_RECORD_NAME);
        int recordsCount = rs.getRecordCount();

        if (recordsCount < 10) {
            rs.close();
            return true;
        } else {
            // In the order saveScore keeps, the last record has the lowest score, and a new score
            // must beat it strictly.
            entry = rs.readRecord(rs.getRecordCount() - 1);
            int delim = 0, lastDelim = -1;
            int lowestScore = 0;

            while ((delim = entry.indexOf("&", lastDelim + 1)) != -1) {
                lastDelim = delim;
            }
            lowestScore = Integer.parseInt(entry.substring(lastDelim + 1, entry.length()));

            if (score > lowestScore) {
                rs.close();
                return true;
            }

            rs.close();
            return false;
        }
    }

    
    public static void saveGameRecord(int level, long score) {
        // A single "level&score" record at index 0, overwritten on each save and parsed by
        // MainMenuScreen.loadRecord.
        String record = level + "&" + score;
        RecordStoreWrapper rs = new RecordStoreWrapper(RecordKeys.GAME_RECORD_NAME);
        if (rs.getRecordCount() == 0) {
            rs.addRecord(record);
        } else {
            rs.updateRecord(record, 0);
        }
        rs.close();
    }

    // 从打包文件的指定偏移处读取一张图片(前4字节为长度)
    public Image loadPackImage(String path, int imageID) {
        byte[] imgData;
        try {
            DataInputStream st = new DataInputStream(this.getClass().getResourceAsStream("/"+path));
            st.skipBytes(imageID);
            // imageID is a byte offset; the four bytes there hold a big-endian length, so 00 00 01
            // 00 means 256 bytes of image data follow. Any read failure is printed and yields
            // null.
            imgData = new byte[(st.read()&0xFF)<<24|(st.read()&0xFF)<<16|(st.read()&0xFF)<<8|(st.read()&0xFF)];
            st.readFully(imgData);
            st.close();
            st = null;
            System.gc();
        } catch (Exception e) { 
        	e.printStackTrace();
        	System.gc();
        	return null;
        }
        return Image.createImage(imgData, 0, imgData.length);
    }
}
