import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//离线图形缓冲，缓存一副绘制好的图片。
public final class OffscreenSprite {

	public int width;
	private int height;
	public int offsetX;
	private int offsetY;

	private ResourceLoader resources;
	public Image buffer;

	public OffscreenSprite(ResourceLoader res, int w, int h, int ox, int oy) {
		resources = res;
		width = w;
		height = h;
		offsetX = ox;
		offsetY = oy;

		int[] data = new int[w * h];
		buffer = Image.createRGBImage(data, w, h, true);
	}

	/**
	 * 把资源绘制到缓冲图形中。
	 */
	public void render(int resId, int cellIndex, int anchor) {

		buffer = Image.createImage(width, height);
		Graphics g = buffer.getGraphics();
		resources.draw(g, resId, cellIndex, anchor, -offsetX, -offsetY);
	}

	/**
	 * 绘制缓冲图形。
	 */
	public void draw(Graphics g, int x, int y) {

		if (buffer == null)
			return;

		// 20 is TOP|LEFT. Adding the offset back restores the original position.
		g.drawImage(buffer, x + offsetX, y + offsetY, 20);
	}
}
