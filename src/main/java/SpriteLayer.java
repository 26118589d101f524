import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * <p>组合模块。</p>
 *
 * <p>根据组合表格将数据映射到资源号与帧号，并使用对应的
 * <code>FrameSet</code>绘制。</p>
 */
public final class SpriteLayer implements StreamLoader {
    // 该全局图形组合资源的布局
    private ChecksumTable[] tables;

    /**
     * 载入<code>SpriteLayer</code>
     */
    public final StreamLoader load(DataInputStream in, int len) {
        try {
            // 1.读取布局
            tables = new ChecksumTable[TextUtil.readShort(in)]; // 读取组合表格数目
            for (int i = 0; i < tables.length; i++) {
                ChecksumTable ct = new ChecksumTable();
                ct.load(in);
                tables[i] = ct;
            }
        } catch (IOException ex) {
            // On an IO error the partly filled table array is kept and this is still returned.
            ex.printStackTrace();
        }

        return this;
    }

    /**
     * 利用图形组合来绘制图像
     * 该方法实际上是对<code>FrameSet</code>的抽象与扩展
     */
    public final void drawSprite(Graphics g, int group, int x, int y,
                                 int tableIndex, Cell data) {
        // The hash packs a resource id in the high 16 bits and a frame in the low 16. 0x00030005
        // means resource 3, frame 5.
        int index = tables[tableIndex].hash(data);
        int resId = index >> 16;
        // The cast to short sign-extends, so a low half of 0x8000 or more becomes a negative frame
        // and drawFrame draws nothing.
        short frame = (short) index;
        // 高16位为资源号，低16位为帧号
        ((FrameSet) ResourceLoader.getInstance().resources[resId]).drawFrame(g, frame, group, x, y);

    }

    /**
     * 组合图像
     *
     * @param data
     */
    public final int encodeFrame(Cell data) {
        // 1.根据数据大小确定表格类型
        int index = tables[data.getCount()].hash(data);
        // 2.输出组合结果,包括资源号与帧号
        return (index >> 16 << 16)
                | (index & 0xffff);
    }
}
