/*
 * Enemy that drifts toward the player. Each free tick it updates its bullets and may fire. It then
 * either keeps stepping along a locked heading, or picks one of four axes at random and steps
 * toward the player along it. A successful step locks that heading for a random turnDelay;
 * otherwise it takes a random heading with a fresh delay, which the locked branch then follows.
 */
import javax.microedition.lcdui.Image;

public class Chaser extends Actor {
	byte turnDelay = 0;
	public Chaser(GameScene level, Image sprite, int x, int y, int w, int h,byte facing,
			byte state, byte frames, int bulletCount, byte type,byte variant,boolean hostile,int fireDelay, byte shotMode, int maxHp, int speed) {
		super(level, sprite, x, y, w, h, facing, state, frames, bulletCount, type,variant, hostile, fireDelay,shotMode, maxHp, speed);

	}

	public void update() {
	
		// disabled
		if (this.stunned) {
			stunTimer--;
			if (stunTimer <= 0)
				stunned = false;
			return;
		}
        // A dying chaser does nothing else until the countdown ends and die runs.
        if (deathTimer > 0) {
            deathTimer--;
            if (deathTimer <= 0) {
                die();
            }
            return; // 停止所有行动
        }
		if(units!=null){
			for (int i=0;i<units.length;i++){
				if (units[i].active){
					units[i].updateWait();
				}

			}
		}
		if (cooldown > 0) {
			cooldown--;
			return;
		}
		// attackDelay is counted down, and firing tried, only when a bullet pool exists; it fires
		// when nextRandom over 10 returns 0.
		if(units!=null){
			if (attackDelay > 0)
			attackDelay--;
		if (GameMidlet.nextRandom(GameScene.random, 10)==0)
		fire();
		}

		
		state = 2;

		if (turnDelay > 0) {
			turnDelay--;
			tryMove(facing);
	        return;
		}

	
		// If the player lies the other way on the chosen axis, or the step is blocked, control
		// falls through to the random turn below.
		switch(GameMidlet.nextRandom(GameScene.random, 4)){
		case 0:
			if (x < level.player.x){
				facing = Direction.RIGHT;
				boolean moved = tryMove(facing);
				if (moved){
					setTurnDelay((byte) GameMidlet.nextRandom(GameScene.random, 30));
					state = 2;
					return;
				}
			}
			break;
		case 1:
			if (x > level.player.x) {
				facing = Direction.LEFT;
				boolean moved = tryMove(facing);
				if (moved){
					setTurnDelay((byte) GameMidlet.nextRandom(GameScene.random, 30));
					state = 2;
					return;
				}
			}
			break;
		case 2:
			if (y < level.player.y) {
				facing = Direction.DOWN;
				boolean moved = tryMove(facing);
				if (moved){
					setTurnDelay((byte) GameMidlet.nextRandom(GameScene.random, 30));
					state = 2;
					return;
				}
			}
			break;
		case 3:
			if (y > level.player.y) {
				facing = Direction.UP;
				boolean moved = tryMove(facing);
				if (moved){
					setTurnDelay((byte) GameMidlet.nextRandom(GameScene.random, 30));
					state = 2;
					return;
				}
			}
			break;
		}


		
		setTurnDelay((byte) GameMidlet.nextRandom(GameScene.random, 30));
		facing = (byte)GameMidlet.nextRandom(GameScene.random, 8);
	}

	void setTurnDelay(byte delay) {
		turnDelay = delay;
	}
}
