/**
 * Plain rectangle holding a position and a size, set by the constructor.
 */
public class Rect {
	int x;
	int y;
	int width;
	int height;

	public Rect(int x, int y, int w, int h) {
		this.x = x;
		this.y = y;
		this.width = w;
		this.height = h;
	}
}
