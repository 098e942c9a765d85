/*
 * Full-screen canvas that owns the game loop thread and the current Screen. Each pass paints the
 * frame, applies any switch requested through pendingScreen, updates the current screen, then
 * sleeps to fill a 40 ms frame. A switch unloads the old screen, briefly paints a transition
 * screen, then loads the new one; two codes instead hand the display to a form. Key, pointer and
 * visibility events go to the current screen, and displays wider than 200 pixels draw through a
 * centred 176x208 back buffer.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 游戏画布类
// GameCanvas：程序的基本框架，在此框架中，程序利用Thread类生成的线程，把程序运行在后台。
public class GameCanvas extends Canvas implements Runnable {
	/**
	 * Target frame length: a frame that finishes in 15 ms sleeps the remaining 25 ms, and a slower
	 * one does not sleep.
	 */
	int frameDelay = 40;// 帧延时(毫秒)
	GameMidlet midlet;// 主类对象

	public long score = 0;// 分数
	public byte level = 1;// 等级

	private boolean running = true;
	Screen currentScreen;// 当前界面

	public static Font font;

	public byte screenId;
	public Thread gameThread;// 游戏线程
	/**
	 * Screen code set by other code and consumed by updateState on the loop thread; -1 means no
	 * switch is pending.
	 */
	public byte pendingScreen = -1;
	public String message = "";

	public SoundManager resources;

	// 游戏结尾文字
	public String creditsText = "  "
    		+"终于Mars突出重重包围与大部队汇合，但是人类与魔族的战争还远没有结束。。。。"
			+ "&" + "&" 
			+"示例游戏工作室版权所有&"
			+"谢谢你的选择！";
	// 游戏故事
	public String storyText = "  "
			+"人类与魔族的战争还在继续。。。。"
			+"Mars带领的第5分队不幸在一次战役中几乎全军覆没，"
			+"作为仅存的队员Mars面临的是极为严峻的考验，他必须孤身突破层层敌人包围，将手中重要的情报交于部队总指挥。"
			+"考验刚刚开始。。。。。。";

	Image backBuffer = null;
	Image backgroundImage = null;

	public GameCanvas(GameMidlet midlet) {// 构造函数
		this.midlet = midlet;// 主类对象
		this.setFullScreenMode(true);// 全屏显示
		resources = SoundManager.getInstance(this);// 取得声音管理类对象
		midlet.soundOn = GameMidlet.isSoundOn();
		// The splash screen is set before the thread starts, so the first loop pass already has a
		// screen to paint and update.
		showSplashScreen();// 显示启动画面
		font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);// 取得字体对象
		gameThread = new Thread(this);// 以本类建立线程对象
		gameThread.start();// 线程启动，执行run方法
		if (this.getWidth() > 200) {// 宽屏时使用176x208的后台缓冲居中显示
			backBuffer = Image.createImage(176, 208);// 创建后台缓冲
			backgroundImage = GameMidlet.loadImageIfNull(backgroundImage, "/showbg.png");// 装载背景文件
		}
	}

	// 在paint()中绘制当前界面
	protected void paint(Graphics g) {
		Graphics g2 = null;

		g.setFont(font);// 设置字体
		g.setColor(0, 0, 0);// 设置颜色为黑色
		g.fillRect(0, 0, getWidth(), getHeight());// 画矩形，去背景为黑色

		if (currentScreen == SplashScreen.getInstance(this)) {// 为启动画面
			currentScreen.render(g);
			return;
		}

		if (this.getWidth() > 200) {// 宽屏：先画到后台缓冲再居中显示
			g2 = backBuffer.getGraphics();
			currentScreen.render(g2);
			g.drawImage(backgroundImage, 0, 0, 0);
			// Centres the buffer: on a 240x320 display it lands at ((240-176)>>1, (320-208)>>1) =
			// (32, 56), over the background drawn at the origin.
			g.drawImage(backBuffer, (this.getWidth() - backBuffer.getWidth()) >> 1, (this.getHeight() - backBuffer.getHeight()) >> 1, 0);				
		} else
			currentScreen.render(g);// 其他界面
	}

	// Thread类启动以后，就会自动执行run()方法里面的代码
	public void run() {
		long begin = 0;// 本帧开始时间
		long elapsed = 0;// 本帧耗时

		while (running) {
			begin = System.currentTimeMillis();
			repaint();// 请求重绘屏幕(放入事件队列)
			// serviceRepaints blocks until paint has run, so each frame is drawn before the state
			// is updated.
			serviceRepaints();// 处理待绘事件
			updateState();// 更新当前状态
			elapsed = (System.currentTimeMillis() - begin);
			// 降低系统耗费
			if (elapsed < frameDelay) {
				try {
					Thread.sleep(frameDelay - elapsed);// 休眠操作
				} catch (InterruptedException e) {
				}
			}
		}

		// Reached once stopRunning clears the flag and the current pass finishes.
		exitApp();
	}

	private void updateState() {
		// At most one switch is applied per frame; the code is then cleared so it is not applied
		// twice, and unknown codes are dropped.
		if (pendingScreen != -1) {// 更新界面
			switch (pendingScreen) {
			case 0:
				showGameScreen();
				break;
			case 1:
				showMenuScreen();
				break;
			case 3:
				showHighScoreScreen();
				break;
			case 4:
				showSettingsScreen();
				break;
			case 5:
				showTextScreen();
				break;
			case 6:
				showScoreScreen();
				break;
			case 7:
				showStoryScreen();
				break;
			case 8:
				showResultScreen();
				break;
			default:
				break;
			}

			pendingScreen = -1;
		}

		currentScreen.update();
	}

	protected void keyPressed(int keyCode) {
		currentScreen.onKeyPressed(keyCode);
	}

	protected void keyReleased(int keyCode) {
		currentScreen.onKeyReleased(keyCode);
	}

	private void showGameScreen() {
		if (currentScreen != null)
			currentScreen.unload();

		showTransitionScreen();
		// screenId is set after showTransitionScreen because that call sets it to 2.
		screenId = 0;
		currentScreen = GameScene.getInstance(this);
		currentScreen.load();
	}

	private void showSplashScreen() {
		currentScreen = SplashScreen.getInstance(this);
		currentScreen.load();
	}

	// 显示出主菜单界面
	private void showMenuScreen() {
		if (currentScreen != null) {
			currentScreen.unload();// 将当前屏幕消除
		}

		showTransitionScreen();// 显示过渡屏幕
		screenId = 1;
		currentScreen = MainMenuScreen.getInstance(this);// 跳转到主菜单屏幕
		currentScreen.load();// 加载资源
	}

	private void showHighScoreScreen() {
		if (currentScreen != null) {
			currentScreen.unload();
		}

		showTransitionScreen();
		screenId = 3;
		// The transition screen, code 3 and code 5 all come from MenuScreen2.getInstance and
		// differ only in the screenId set before load; codes 7 and 8 share CreditsScreen the same
		// way.
		currentScreen = MenuScreen2.getInstance(this);
		currentScreen.load();
	}

	private void showStoryScreen() {
		if (currentScreen != null)
			currentScreen.unload();

		showTransitionScreen();
		screenId = 7;
		currentScreen = CreditsScreen.getInstance(this);
		currentScreen.load();
	}

	private void showResultScreen() {
		if (currentScreen != null)
			currentScreen.unload();

		showTransitionScreen();
		screenId = 8;
		currentScreen = CreditsScreen.getInstance(this);
		currentScreen.load();
	}

	// 显示过渡屏幕
    public void showTransitionScreen() {
        screenId = 2;
        currentScreen = MenuScreen2.getInstance(this);
        currentScreen.load();// 加载相应资源
        
        this.repaint();// 重绘
        this.serviceRepaints();// 立即处理绘图
        
        currentScreen.unload();// 卸载过渡屏幕的资源
    }
	
	/**
	 * Leaves currentScreen as it is; the display switches to the MenuScreen form while the loop
	 * keeps running.
	 */
	public void showSettingsScreen() {
		screenId = 4;
		MenuScreen menu = MenuScreen.getInstance(this);
		menu.show();
		midlet.display.setCurrent(menu.form);
	}

	public void showScoreScreen() {
		screenId = 6;
		MenuScreen menu = MenuScreen.getInstance(this);
		menu.show();
		midlet.display.setCurrent(menu.form);
	}

	public void showTextScreen() {
		if (currentScreen != null) {
			currentScreen.unload();
		}

		showTransitionScreen();
		screenId = 5;
		currentScreen = MenuScreen2.getInstance(this);
		currentScreen.load();
	}

	public void startRunning() {
		running = true;
	}

	public void stopRunning() {
		running = false;
	}

	public void exitApp() {
		try {
			midlet.notifyDestroyed();
		} catch (Exception ex) {
		}
	}

	public void showNotify() {
		currentScreen.onShow();
	}

	public void hideNotify() {
		currentScreen.onHide();
	}

	protected void pointerPressed(int x, int y) {
		// Touch zones 40 pixels wide at each side: the bottom 30 pixels act as the soft keys, a
		// band 50 to 80 pixels above the bottom as keys 0 and 9. On a 320-pixel-high display, a
		// tap at (20, 300) is the left soft key and (20, 250) is key 0.
		if ((x > 0 && x < 40) && y < getHeight() && y > getHeight() - 30) {
			currentScreen.onKeyPressed(KeyCodes.KEY_SOFT_LEFT);
		} else if ((x > 0 && x < 40) && y < getHeight() - 50 && y > getHeight()- 80) {
			currentScreen.onKeyPressed(KeyCodes.KEY_0);
		}
		if ((x > getWidth() - 40 && x < getWidth()) && y < getHeight()	&& y > getHeight() - 30) {
			currentScreen.onKeyPressed(KeyCodes.KEY_SOFT_RIGHT);
		} else if ((x > getWidth() - 40 && x <= getWidth())	&& y < getHeight() - 50 && y > getHeight() - 80) {
			currentScreen.onKeyPressed(KeyCodes.KEY_9);
		}
	}

	protected void pointerReleased(int x, int y) {
		// Any release sends key code 0, wherever it happens.
		currentScreen.onKeyReleased(0);
	}
}
