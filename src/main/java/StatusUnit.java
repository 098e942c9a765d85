import javax.microedition.lcdui.Image;

// 游戏人物类
public class StatusUnit extends Actor {
	public StatusUnit(GameScene engine, Image image, int posi_x, int posi_y, int w, int h,
			byte state, byte flipped, byte type, int speed, byte wait,
			byte angle, boolean invulnerable, int energy, byte maxTurns,
			int deathTimer, int stunTimer) {
		super(engine, image, posi_x, posi_y, w, h, state, flipped, type, speed, wait,
				angle, invulnerable, energy, maxTurns, deathTimer, stunTimer);
	}

	// 游戏人物类的更新方法
	public void update() {
		// 如果是眩晕状态
		if (stunned) {
			stunTimer--;// 眩晕计时器减1
			// 眩晕计时器到时 游戏人物恢复为非眩晕状态
			if (stunTimer <= 0) {
				stunned = false;
			}
		}
        // 死亡倒计时
		else if (deathTimer > 0) {
			deathTimer--;
			if (deathTimer <= 0) {
				die();
			}
		}
		// 持续等待倒计时
		else if (cooldown > 0) {
			cooldown--;
		}
	}
}
