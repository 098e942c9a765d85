/*
 * Enemy that never moves: each tick it turns to face the player and may fire at random, leaving
 * state at 0.
 */
import javax.microedition.lcdui.Image;

public class Tracker extends Actor {

	public Tracker(GameScene level, Image sprite, int x, int y, int w, int h,byte facing,
			byte state, byte frames,int bulletCount,byte type,byte variant,boolean hostile,int fireDelay,byte shotMode,int maxHp, int speed) {
		super(level, sprite, x, y, w, h, facing, state, frames, bulletCount, type,variant, hostile, fireDelay,shotMode, maxHp, speed);
	}
	public void update() {
		
		if(this.stunned){
			stunTimer--;
			if(stunTimer<=0)stunned = false;
			return;
		}
        if (deathTimer > 0) {
            deathTimer--;
            if (deathTimer <= 0) {
                die();
            }
            return; // 停止所有行动
        }
		// Bits record where the player is, with a 12-pixel dead zone per axis: 1 right, 2 left, 4
		// below, 8 above. A player 20 pixels right and 30 below gives 0x05, DOWN_RIGHT. Within 12
		// on both axes it gives 0, which matches no case and keeps the old facing.
		byte playerDir = 0;

		if (x < level.player.x-12) {
			playerDir = (byte) (playerDir | 0x01);  // player在右边
		}
		if (x > level.player.x +12) {
			playerDir = (byte) (playerDir | 0x02);
		}
		if (y < level.player.y-12) {
			playerDir = (byte) (playerDir | 0x04);
		}
		if (y > level.player.y+12) {
			playerDir = (byte) (playerDir | 0x08);
		}

		switch (playerDir) {
		case 0x01:
			this.facing = Direction.RIGHT;
			break;
		case 0x02:
			this.facing = Direction.LEFT;
			break;
		case 0x04:
			this.facing = Direction.DOWN;
			break;
		case 0x08:
			this.facing = Direction.UP;
			break;
		case 0x05:
			this.facing = Direction.DOWN_RIGHT;
			break;
		case 0x06:
			this.facing = Direction.DOWN_LEFT;
			break;
		case 0x09:
			this.facing = Direction.UP_RIGHT;
			break;
		case 0x0A:
			this.facing = Direction.UP_LEFT;
			break;
        }

		// Turning happens before this call, so it goes on during cooldown.
		super.update();
		if (cooldown > 0) {
			cooldown--;
			return;
		}
		if (GameMidlet.nextRandom(GameScene.random, 10)==0)
		fire();
		state = 0;

	}

	



}
