import javax.microedition.lcdui.Image;

public class SpriteFrame extends ImageSprite {
    boolean flipped;
	int frameCount;
	boolean looping;
	int speed;
	int delay;

	public SpriteFrame(Image image, int sx, int sy, int width, int height, boolean flipped, int frameCount, boolean looping, int speed, int delay) {
		super(image, sx, sy, width, height);// 调用ImageSprite的构造函数
		this.flipped = flipped;
		this.frameCount = frameCount;
		this.looping = looping;
		this.speed = speed;
		this.delay = delay;
	}
}
