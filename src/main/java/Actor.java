/*
 * Base enemy: an image sprite with heading, hit points, timers and an optional pool of MobileActor
 * bullets it owns, bound to a GameScene. Subclasses run each tick through update. They move with
 * tryMove, which asks level.stepSprite, and shoot with fire, which relaunches free pool slots.
 * takeDamage starts deathTimer, subclasses call die when it ends, and reset restores the actor at
 * a far spawn point.
 */
import javax.microedition.lcdui.Image;

public class Actor extends ImageSprite {
    GameScene level;
    byte variant;
    byte facing;
    /**
     * State code set by behavior: fire sets 1, a successful move sets 2, and a blocked move or a
     * pending attack delay sets 0.
     */
    byte state;
    byte frames;
    byte speed=2;
    boolean inPlay = true;
    MobileActor[] units;
    byte type;
    /**
     * 0 fires one bullet along facing; 1 fires a three-bullet spread starting one step
     * counter-clockwise.
     */
    byte shotMode;
    int attackDelay = 0;
    boolean hostile;
    boolean stunned = false;
    byte stunTimer;
    int fireDelay;
    byte slideDir = 0;
    int maxHp;// 默认血量
    int hp;// 当前血量
    /**
     * While above zero, subclasses spend the tick decrementing it and skip movement; startCooldown
     * sets 10.
     */
    byte cooldown;
    byte deathTimer;
    public int removeTimer;
    byte hurtTimer = 0;

    public Actor(GameScene level, Image image, int x, int y, int width, int height,byte facing,
    		byte state,byte frames,int bulletCount,byte type,byte variant,boolean hostile,int fireDelay,byte shotMode,int maxHp, int speed) {
    	super(image, x, y, width, height);
    	this.hostile = hostile;
    	this.speed = (byte)speed;
    	this.shotMode = shotMode;
    	this.fireDelay =fireDelay;
    	this.maxHp = maxHp;
    	// Actors start out of play here whatever the field initializer says.
    	this.inPlay = false;
    	// 初始化血量
        this.hp = maxHp;

        this.level = level;
        this.variant = variant;
        this.frames = frames;
        this.state=state;
        this.type = type;
        
        this.deathTimer = 0;
        // A zero bullet count leaves units null; update, stun and die check for that.
        if(bulletCount==0)this.units=null;
        
        else{
        	this.units = new MobileActor[bulletCount];
        	for (int i=0;i<units.length;i++){
        		units[i] = new MobileActor (level,this);
        	}
        }
        
        this.attackDelay = 0;
        this.facing = facing;
        cooldown=0;
        
        
    }
    
    
    /**
     * A stun uses up the whole tick; otherwise hurtTimer, live bullets and attackDelay advance.
     */
    public void update() {
    	
    	// disabled
		if(this.stunned){
					stunTimer--;
					if(stunTimer<=0)stunned = false;
					return;
		}
		if (hurtTimer>0) hurtTimer--;
		if(units!=null){
		for (int i=0;i<units.length;i++){
			if (units[i].active){
				units[i].updateWait();
			}

		}
		}
		if (attackDelay > 0)
			attackDelay--;
    	
    	
    
    }
    /** Fires a bullet. */
    public void fire() {
    	// shots counts bullets still to launch and dir is the next heading; each launch decrements
    	// shots and turns dir one step clockwise.
    	byte shots=0;
    	byte dir=facing;
		switch(shotMode){
		case 0:
			dir=facing;
			shots=1;
			break;
		case 1:
			shots=3;
			// Wraps below zero: facing 0 gives spread headings 7, 0, 1, and facing 2 gives 1, 2,
			// 3.
			dir=(byte) (facing-1<0?7:facing-1);
			break;
		}
		
    	for(int i=0;i<units.length;i++){
    		// Each pass claims at most one free slot; with no inactive slot nothing is fired.
    		if (units[i].active) continue;
    		if (attackDelay > 0){
                state =0;
    			return;
    		}
    		// The delay is set only on the last bullet of a volley (the single shot in mode 0, the
    		// third in mode 1), so a spread is not cut short by its own delay.
    		if(shots==1) setAttackDelay(fireDelay);
        	state =1;
        	
    		// The spawn point follows facing, not dir, so a whole spread leaves the same edge, at
    		// speed plus one. Facing 0 with frameWidth 24 and bullet width 8 starts at x+8,
    		// centered above.
    		switch (facing){
    		case 0:
    			units[i].reset(speed+1, x+(frameWidth-level.getBulletWidth(type))/2, y-level.getBulletHeight(type),dir, level.getBulletImage(type), level.getBulletRange(type),level.getBulletDamage( type),type,(byte)level.getBulletWidth( type),(byte)level.getBulletHeight(type));
                break;
    		case 1:
                // 右上角
    			units[i].reset(speed+1,x+frameWidth,y-level.getBulletHeight(type)/2, dir, level.getBulletImage(type), level.getBulletRange(type),level.getBulletDamage( type),type,(byte)level.getBulletWidth( type),(byte)level.getBulletHeight(type));
                break;
    		case 2:
                // 右中间位置
    			units[i].reset(speed+1, x+frameWidth, y+(frameHeight-level.getBulletHeight(type))/2,dir, level.getBulletImage(type), level.getBulletRange(type),level.getBulletDamage( type),type,(byte)level.getBulletWidth( type),(byte)level.getBulletHeight(type));
                break;
    		case 3:
                // 右下角
    			units[i].reset(speed+1, x+frameWidth, y+frameHeight,dir, level.getBulletImage(type), level.getBulletRange(type),level.getBulletDamage( type),type,(byte)level.getBulletWidth( type),(byte)level.getBulletHeight(type));
                break;
    		case 4:
                // 底部中间
    			units[i].reset(speed+1,x + (frameWidth - level.getBulletWidth( type)) / 2, y + frameHeight, dir,level.getBulletImage(type), level.getBulletRange(type), level.getBulletDamage( type), type, (byte) level.getBulletWidth( type),(byte)level.getBulletHeight(type));
                break;
    		case 5:
                // 左下角
    			units[i].reset(speed+1, x- level.getBulletWidth( type), y + frameHeight-5, dir, level.getBulletImage(type), level.getBulletRange(type),level.getBulletDamage( type),type,(byte)level.getBulletWidth( type),(byte)level.getBulletHeight(type));
                break;
    		case 6:
                // 左中间
    			units[i].reset(speed+1,x- level.getBulletWidth( type),y+(frameHeight-level.getBulletHeight(type))/2, dir, level.getBulletImage(type), level.getBulletRange(type),level.getBulletDamage( type),type,(byte)level.getBulletWidth( type),(byte)level.getBulletHeight(type));
                break;
    		case 7:
                // 左上角
            units[i].reset(speed+1, x-level.getBulletWidth( type), y-level.getBulletHeight(type)/2,dir, level.getBulletImage(type), level.getBulletRange(type),level.getBulletDamage( type),type,(byte)level.getBulletWidth( type),(byte)level.getBulletHeight(type));
            break;
    		}
    		shots--;
    		if (shots==0){

                return;
    		}
    		else{
    			dir++;
    			if (dir>7)dir=0;
    		}
		}
    		}
    /**
     * Kills all live bullets; a stunTimer of 8 makes the next eight update calls return early, and
     * the eighth clears stunned.
     */
    public void stun() {
        this.stunned = true;
        if(units!=null){
        	for (int i=0;i<units.length;i++){
        		units[i].active = false;
        	}
        }
        stunTimer = 8;
    }
    /**
     * Turns to dir even if the step fails, and moves only when stepSprite accepts it. Diagonals
     * move speed on both axes: speed 2 toward DOWN_LEFT gives x-2, y+2.
     */
    public boolean tryMove(byte dir) {
        if (dir != this.facing) {
        	slideDir = 0;
        }
        this.facing = dir;
        boolean moved = level.stepSprite(this, x, y,  dir, speed,frameWidth,frameHeight,level.solidTilesA);

        if (moved) {
      	  switch (this.facing){
      	  case Direction.LEFT:
      		  x -= speed;
      		  break;
      	  case Direction.RIGHT:
      		  x += speed;
      		  break;
      	  case Direction.UP: 
      		  y -= speed;
      		  break;
      	  case Direction.DOWN: 
      		  y += speed;
      		  break;
      	  case Direction.UP_LEFT:
      		  x -= speed;
      		  y -= speed;
      		  break;
      	  case Direction.UP_RIGHT: 
      		  x += speed;
      		  y -= speed;
      		  break;
      	  case Direction.DOWN_LEFT: 
      		  x -= speed;
      		  y += speed;
      		  break;
      	  case Direction.DOWN_RIGHT:
      		  x += speed;
      		  y += speed;
      		  break;
      	  	}
        
        }
        return moved;
    }
	
    void setAttackDelay(int delay) {
		attackDelay = delay;
	}
    void startCooldown() {
        cooldown = 10;
    }
    /**
     * Reaching zero awards 150 coins and 5 xp, clamps hp at 0 and starts a 10-tick death countdown
     * instead of removing the actor at once.
     */
    public void takeDamage(int damage) {
        hp -= damage;
        if (hp <= 0) {
        	level.coins+=150;
        	level.addXp(5);
            hp = 0;
            startDeathTimer();

        }
    }
    public void startDeathTimer() {
        deathTimer = 10;
    }
    /**
     * Deactivates every bullet, starts removeTimer at 200 and drops a coin at the current
     * position.
     */
    public void die() {
        inPlay = false;
        if (units!=null){
        	for (int i=0;i<units.length;i++){
        		units[i].active=false;
        	}
        }
        
        removeTimer = 200;


        level.spawnCoin(x, y);

    }
    /**
     * Full hp, cleared timers and a new position from findSpawnPointFar (x at index 0, y at 1);
     * stunned and inPlay are left as they are.
     */
    public void reset() {
        hp = maxHp ;
        deathTimer = 0;
        attackDelay = 0;
        int[] sxy = level.findSpawnPointFar();
        x = sxy[0];
		y = sxy[1];
		cooldown = 0;



    }

}
