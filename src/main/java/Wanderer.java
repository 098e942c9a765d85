/*
 * Enemy that walks along its facing until blocked, then stops with state 0 and takes a random
 * heading. It never fires and does not call Actor.update, so stun, the death countdown and
 * cooldown are the only timers it advances.
 */
import javax.microedition.lcdui.Image;

public class Wanderer extends Actor {
	
	public Wanderer(GameScene level, Image sprite,int x, int y,  int w,int h, byte facing,
			byte state, byte frames, int bulletCount, byte type,byte variant,boolean hostile,int fireDelay,byte shotMode, int maxHp, int speed) {
		super(level, sprite, x, y, w, h, facing, state, frames, bulletCount, type,variant, hostile, fireDelay,shotMode,  maxHp, speed);
	}

	
	public void update() {
		// disabled
		if (this.stunned) {
			stunTimer--;
			if (stunTimer <= 0)
				stunned = false;
			return;
		}
        if (deathTimer > 0) {
            deathTimer--;
            if (deathTimer <= 0) {
                die();
            }
            return; // 停止所有行动
        }
		if (cooldown > 0) {
			cooldown--;
			return;
		}

		boolean moved = tryMove(facing);
		if (!moved) {
			state = 0;
			facing = (byte)GameMidlet.nextRandom(GameScene.random, 8);
		}else
			state =2;

	}
}
