/*
 * Actor whose per-tick update runs one countdown at a time. While stunned, the stun timer counts
 * down and clears the stun at zero; otherwise a running death timer calls die() when it expires;
 * otherwise the cooldown counts down. All constructor arguments pass unchanged to Actor.
 */
import javax.microedition.lcdui.Image;

// 游戏人物类
public class StatusUnit extends Actor {
	public StatusUnit(GameScene engine, Image image, int x, int y, int w, int h,
			byte facing, byte state, byte frames, int bulletCount, byte type,
			byte variant, boolean hostile, int fireDelay, byte shotMode,
			int maxHp, int speed) {
		super(engine, image, x, y, w, h, facing, state, frames, bulletCount, type,
				variant, hostile, fireDelay, shotMode, maxHp, speed);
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
