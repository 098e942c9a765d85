/*
 * Timed sprite tagged with a code: each tick lowers lifeTimer from 200 and clears active once it
 * reaches zero.
 */
import javax.microedition.lcdui.Image;

public class Effect extends ImageSprite {
	byte code;
	int lifeTimer;
	boolean active=true;

	public Effect(GameScene level, Image img, int x, int y, int width,
			int height,  byte code) {
		super(img, x, y, width, height);
		lifeTimer=200;
		active=true;
		this.code = code;
	}
	public void tick(){
		if (lifeTimer>0 ){
		    lifeTimer--;
		    if (lifeTimer<=0){
			    active=false;
		    }
		}
	}
	

}
