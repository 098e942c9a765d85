/*
 * Moving object owned by an Actor. reset activates it with a position, direction, speed, range,
 * damage, type and size. Each tick, updateWait either counts down a stop delay and deactivates it
 * at zero, or moves it. A move first asks the scene about a target hit, a bullet hit or solid
 * tiles; any hit, or running out of range, starts the delay.
 */
import javax.microedition.lcdui.Image;

// 游戏精灵类
public class MobileActor {
	GameScene engine;
	Actor owner;

	protected int x;// x坐标
	protected int y;// y坐标
	protected byte aim;// 方向
	protected int speed;// 速度
	protected boolean active = false;
	protected Image image;// 图片
	protected int distance;// 剩余距离
	public byte type;// 类型
	int damage = 2;
	public int width = 0;
	public int height = 0;
	public byte wait = 0;

	public MobileActor(GameScene engine, Actor owner) {
		active = false;
		this.engine = engine;
		this.owner = owner;
	}

    //  重置游戏精灵状态
	public void reset(int speed, int x, int y, byte aim, Image image, int distance, int damage, byte type, byte width, byte height) {
		this.type = type;
		wait = 0;
		this.x = x;
		this.y = y;
		this.aim = aim;
		this.speed = speed;
		this.image = image;
		this.distance = distance;
		active = true;
		this.damage = damage;
		this.width = width;
		this.height = height;
	}

	/**
	 * Type 0 waits 6 ticks, types 1 and 2 wait 8, type 3 waits 10; any other type keeps wait at 0,
	 * so the next tick moves again.
	 */
	public void startWait() {
		switch (type) {
		case 0:
	        wait = 6;
			break;
	    case 1:
	    case 2:
			wait = 8;
			break;
		case 3:
			wait = 10;
			break;
		}
	}

	public void updateWait() {
        // 持续等待倒计时
		if (wait > 0) {
			wait--;
			if (wait <= 0)
				active = false;
		} else
			move();
	}

	void move() {
		if (engine.hitTarget(owner, this, x, y, aim, (byte) speed, width, height, owner.hostile)) {
			startWait();
			return;
		} 
		else if (engine.hitBullet(owner, this, x, y, aim, (byte) speed,
				width, height, owner.hostile)) {
			startWait();
			return;
		} 
		else if (engine.collides(x, y, aim, (byte) speed, width,
				height, engine.solidTilesB)) {
			startWait();
			return;
		} 
		else {
			// 按照方向不同来实现移动
			switch (aim) {
			case 0:// 上
				y = y - speed;
				break;
			case 1:// 右上
				x = x + speed;
				y = y - speed;
				break;
			case 2:// 右
				x = x + speed;
				break;
			case 3:// 右下
				x = x + speed;
				y = y + speed;
				break;
			case 4:// 下
				y = y + speed;
				break;
			case 5:// 左下
				x = x - speed;
				y = y + speed;
				break;
			case 6:// 左
				x = x - speed;
				break;
			case 7:// 左上
				x = x - speed;
				y = y - speed;
				break;
			}

			// A diagonal step costs speed only once; distance 30 at speed 8 runs out on the fourth
			// move.
			distance = distance - speed;
			if (distance <= 0) {
				startWait();
			}
		}
	}
}
