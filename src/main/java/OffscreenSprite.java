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
	 * 把资源绘制到缓冲图形中。A mutable image is opaque, so it is filled with a key colour first,
	 * and the pixels still holding that colour become transparent in the buffer.
	 */
	public void render(int resId, int frame, int group) {

		Image canvas = Image.createImage(width, height);
		Graphics g = canvas.getGraphics();
		g.setColor(0xff00ff);
		g.fillRect(0, 0, width, height);
		int[] rgb = new int[width * height];
		canvas.getRGB(rgb, 0, width, 0, 0, 1, 1);
		int key = rgb[0];
		resources.draw(g, resId, frame, group, -offsetX, -offsetY);
		canvas.getRGB(rgb, 0, width, 0, 0, width, height);
		for (int i = 0; i < rgb.length; i++)
			if (rgb[i] == key)
				rgb[i] = 0;
		buffer = Image.createRGBImage(rgb, width, height, true);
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
