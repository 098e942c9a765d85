/*
 * Main menu for GameCanvas. load resets the counters and loads the images; update counts frame up
 * to 41 for a slide-in and advances a timer for the arrow animation. render shows the selection
 * only once frame passes 40, and keys are ignored until then. A chosen item sets fields on the
 * canvas plus a pendingScreen code that the canvas loop applies on its next pass.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 主菜单画布类
public class MainMenuScreen implements Screen {
	/**
	 * One shared instance; later canvas arguments are ignored.
	 */
	static MainMenuScreen instance = null;
	Image mainBackground;// 背景
	Image titleImage;// 标题
	Image menuElement;// 菜单元素
	Image menuText;// 菜单文字
	Image arrowImage;// 箭头指示
	Image fireImage;

	byte selectedItem = 0;// 选择项目
	GameCanvas canvas;// 游戏画布

	/* 计数器 */
	int frame;// 用来使菜单元素移进屏幕的计数器
	int timer;// timer counter used to animate arrows

	public MainMenuScreen(GameCanvas canvas) {// 构造方法
		this.canvas = canvas;
	}

	public static MainMenuScreen getInstance(GameCanvas canvas) {// 获取实例
		if (instance == null)
			instance = new MainMenuScreen(canvas);
		return instance;
	}

	/**
	 * Nulling the images makes the next load read them again, since loadImageIfNull skips images
	 * that are not null.
	 */
	public void unload() {
		mainBackground = null;
		titleImage = null;
		menuElement = null;
		menuText = null;
		arrowImage = null;
		fireImage = null;
		System.gc();// 回收内存
	}

	public void load() {
		frame = 0;
		timer = 0;
		mainBackground = GameMidlet.loadImageIfNull(mainBackground,"/mainMenubg");
		titleImage = GameMidlet.loadImageIfNull(titleImage, "/gametitle");
		menuElement = GameMidlet.loadImageIfNull(menuElement,"/menuelement");
		menuText = GameMidlet.loadImageIfNull(menuText, "/menutext");
		arrowImage = GameMidlet.loadImageIfNull(arrowImage, "/arrow");
		fireImage = GameMidlet.loadImageIfNull(fireImage, "/firesoft");
		selectedItem = 0;// 选择项目
	}

	public void update() {
		if (frame <= 40) {// frame代表当前帧
			frame++;// 帧自增1
		}
		timer++;// 用来使箭头动画化
		if (timer > 1000) {
			timer = 0;
		}
	}

	public void render(Graphics g) {
		g.drawImage(mainBackground, 0, 0, 0);// 画背景图片
		if (frame > 0 && frame <= 10) {
			// Slides in by 4 pixels per frame, from x = -36 at frame 1 to x = 0 at frame 10.
			g.drawImage(menuElement, -40 + (4 * frame), 120, 0);// 画菜单元素图片
		} else if (frame > 10 && frame <= 40) {
			g.drawImage(menuElement, 0, 120, 0);// 画菜单元素图片
		} else {
			g.drawImage(menuElement, 0, 120, 0);// 画菜单元素图片
			GameMidlet.drawTiledFrame(g, menuText, 51, 170, 74, 20, selectedItem);// 分块的画图像
			// (timer / 4) % 3 steps through frames 0, 1 and 2 once every 4 updates, so timer 13
			// gives frame 0; the right arrow uses frames 3 to 5.
			GameMidlet.drawTiledFrame(g, arrowImage, 30, 170, 11, 19,(timer / 4) % 3);
			GameMidlet.drawTiledFrame(g, arrowImage, 135, 170, 11, 19,((timer / 4) % 3) + 3);
		}
	}

	public void onKeyPressed(int keyCode) {// 游戏键盘事件绑定
		// No input is taken until the slide-in ends.
		if (frame <= 40) {
			return;
		}
		switch (keyCode) {
		// 左软键、确认键、5键：选择
		case KeyCodes.KEY_SOFT_LEFT:
		case KeyCodes.KEY_FIRE:
		case KeyCodes.KEY_5:
			switch (selectedItem) {
			case 0:
				// New game: story text, level 1 and score 0, then code 7.
				canvas.message = canvas.storyText;
				canvas.level = 1;
				canvas.score = 0;
				canvas.pendingScreen = 7;
				break;
			case 1:
				canvas.pendingScreen = 3;
				break;
			case 2:
				canvas.pendingScreen = 4;
				break;
			case 3:
				// "&" is the forced line break that GameMidlet.wrapText reads, so "&&" leaves a
				// blank line.
				canvas.message = "游戏帮助：&&"
						+ "导航键：上下左右控制主角移动，确认键为开火。&&"
						+ "数字键：2,8,4,6的功能等同于导航键的上下左右，1，3，7，9分别为左上方，右上方，左下方，右下方移动，5等同于确认键，0为大爆破。&&"
						+ "左软键：弹出菜单，暂停游戏。&&"
						+ "在菜单中，上下键为移动光标，确认键为选择光标所在的菜单指令。";
				canvas.pendingScreen = 5;
				break;
			case 4:
				canvas.message = SplashScreen.aboutText;
				canvas.pendingScreen = 5;
				break;
			case 5:
				// Ends the loop, after which the canvas thread calls exitApp.
				canvas.stopRunning();
				break;
			}
			break;
		// 上、左、2、4键：上一项
		case KeyCodes.KEY_LEFT:
		case KeyCodes.KEY_UP:
		case KeyCodes.KEY_2:
		case KeyCodes.KEY_4:
			selectedItem--;
			// The selection wraps around within 0..5.
			if (selectedItem < 0) {
				selectedItem = 5;
			}
			break;
		// 下、右、6、8键：下一项
		case KeyCodes.KEY_RIGHT:
		case KeyCodes.KEY_DOWN:
		case KeyCodes.KEY_6:
		case KeyCodes.KEY_8:
			selectedItem++;
			if (selectedItem > 5) {
				selectedItem = 0;
			}
			break;
		}
	}

	void loadRecord() {
		long savedScore = 0;
		int delim = 0;
		int fromIndex = 0;
		byte savedLevel = 1;
		RecordStoreWrapper rs = new RecordStoreWrapper(RecordKeys.GAME_RECORD_NAME);
		if (rs.getRecordCount() == 0) {
			rs.close();
			return;
		} else {
			// Reads the "level&score" record written by saveGameRecord, so "3&1200" gives level 3
			// and score 1200; without a record the canvas is left unchanged.
			String record = rs.readRecord(0);
			String levelText = "";
			while ((delim = record.indexOf("&", fromIndex)) != -1) {
				levelText = record.substring(fromIndex, delim);
				fromIndex = delim + 1;
			}
			savedScore = Integer.parseInt(record.substring(fromIndex,record.length()));
			savedLevel = (byte) Integer.parseInt(levelText);
		}
		rs.close();
		canvas.level = savedLevel;
		canvas.score = savedScore;
	}
	public void onKeyReleased(int keyCode) {
	}

	public void onShow() {
	}

	public void onHide() {
	}
}
