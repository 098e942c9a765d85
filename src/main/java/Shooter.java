import javax.microedition.lcdui.Image;

public class Shooter extends Actor {
	public Shooter(GameScene level,Image sprite,int x,int y,int w,int h,byte startDir,
			byte start_state,byte direction_count,int sprite_delay,byte type,byte variant,boolean changeSprite,int attempt_movement_limit,byte moveMode, int maxHp, int speed) {
		super(level, sprite, x, y, w, h, startDir, start_state, direction_count, sprite_delay, type,variant, changeSprite, attempt_movement_limit,moveMode, maxHp, speed);

	}
	public void update()
	{
		//disabled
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
		
		super.update();
		if (cooldown > 0) {
			cooldown--;
			return;
		}
			
				boolean moved=tryMove(facing);
				if (!moved)
				{
					state = 0;
					facing = (byte)GameMidlet.nextRandom(GameScene.random, 8);
				}
				else
				{
					
					state=2;
				}
			
		if(GameMidlet.nextRandom(GameScene.random, 10)==0)
		{
		fire();
		}
		
	}

}
