/*
 * ImageSprite that also carries a destination: a next-world flag, a target stage, an open flag and
 * target coordinates, all fixed at construction.
 */
import javax.microedition.lcdui.Image;

public class SpriteFrame extends ImageSprite {
    boolean nextWorld;
	int targetStage;
	boolean open;
	int targetX;
	int targetY;

	public SpriteFrame(Image image, int x, int y, int width, int height, boolean nextWorld, int targetStage, boolean open, int targetX, int targetY) {
		super(image, x, y, width, height);// 调用ImageSprite的构造函数
		this.nextWorld = nextWorld;
		this.targetStage = targetStage;
		this.open = open;
		this.targetX = targetX;
		this.targetY = targetY;
	}
}
