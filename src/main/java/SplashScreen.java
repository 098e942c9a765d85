/*
 * Shows a centred splash image, then asks the canvas for screen 1 after 51 updates or on any key
 * press.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 启动画面类：显示启动图片一小段时间(或直到按键)，然后进入主菜单
public class SplashScreen implements Screen {
	static SplashScreen instance = null;
	GameCanvas canvas;// 游戏画布
	Image splashImage;// 启动图片
	int timer;// 显示计时器

	// 关于
	public static String aboutText = "关于游戏：&&"
			+ "人类与魔族的战争中，Mars孤身突破魔族的重重包围，穿越死亡丛林、恐怖宫殿和神秘巢穴。&&"
			+ "示例游戏工作室版权所有&"
			+ "谢谢你的选择！";

	public SplashScreen(GameCanvas canvas) {// 构造方法
		this.canvas = canvas;
	}

	public static SplashScreen getInstance(GameCanvas canvas) {// 获取实例
		// Later calls return this first instance, and any other canvas passed in is ignored.
		if (instance == null)
			instance = new SplashScreen(canvas);
		return instance;
	}

	public void unload() {
		splashImage = null;
		System.gc();// 回收内存
	}

	public void load() {
		timer = 0;
		splashImage = GameMidlet.loadImageIfNull(splashImage, "/splash");
	}

	public void update() {
		timer++;
		// Since load resets timer to 0, the 51st update is the first to pass this test.
		if (timer > 50) {// 约两秒后进入主菜单
			canvas.pendingScreen = 1;
		}
	}

	public void render(Graphics g) {
		// Halving the width and height gives the point the image's centre is anchored to.
		g.drawImage(splashImage, canvas.getWidth() >> 1, canvas.getHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER);
	}

	public void onKeyPressed(int keyCode) {// 按任意键进入主菜单
		canvas.pendingScreen = 1;
	}

	public void onKeyReleased(int keyCode) {
	}

	public void onShow() {
	}

	public void onHide() {
	}
}
