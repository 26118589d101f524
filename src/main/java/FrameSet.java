import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * 用于存储多个<code>FramePart</code>的容器。
 *
 * <p>每次调用<code>drawFrame</code>方法将会在指定图形上绘制该类包含的
 * 某个<code>FramePart</code>。</p>
 */
public class FrameSet implements StreamLoader {
    protected FramePart[] frames;

    public StreamLoader load(DataInputStream in, int len) {
        try {
            FrameSet set = new FrameSet();
            set.readFrames(in);

            return set;
        } catch (IOException ex) {
            ex.printStackTrace();
            // Returns null on a read error, so callers must handle a missing set.
            return null;
        }
    }

    protected void readFrames(DataInputStream in) throws IOException {
        // A single byte holds the count, so there are at most 255 frames; for 0 or end of stream,
        // frames stays null.
        int n = in.read();
        if (n > 0) {
            frames = new FramePart[n];
            for (int i = 0; i < n; i++) {
                FramePart fp = new FramePart();
                fp.read(in);
                frames[i] = fp;
            }
        }
    }

    /**
     * 获取指定帧的数值。
     * 索引超过数组长度时按帧数取模，以实现动画的循环播放，例如：
     * <code>getFrameValue(getFrameCount())</code>与
     * <code>getFrameValue(0)</code>的输出相同。
     *
     * @param frame 帧号
     */
    public final int getFrameValue(int frame) {
        // Negative frames and empty sets return 0. Otherwise the index wraps: with 3 frames, frame
        // 4 reads frame 1.
        if (frames == null || frame < 0 || frames.length == 0) {
            return 0;
        }
        frame %= frames.length;
        return frames[frame].size();
    }

    /**
     * 获取本资源中逻辑帧的总个数。
     *
     * @return 本资源中逻辑帧的总个数。
     */
    public final int getFrameCount() {
        if (frames == null) {
            return 0;
        } else {
            return frames.length;
        }
    }

    /**
     * 获取指定帧中指定位置的数值。
     */
    public final int getFrameCell(int frame, int group, int axis) {
        if (frames == null || frame < 0 || frames.length == 0) {
            return 0;
        }
        frame %= frames.length;
        return frames[frame].getValue(group, axis);
    }

    /**
     * 用于在指定图形上绘制本资源的图像。
     *
     * @param g      指定的图形。
     * @param frame  需要显示的帧。
     * @param group  帧中的图组序号。
     * @param x      显示的x方向偏移值。
     * @param y      显示的y方向偏移值。
     */
    public final void drawFrame(Graphics g, int frame, int group, int x, int y) {
        // Draws nothing for a negative frame or an empty set; larger indices wrap like
        // getFrameValue.
        if (frames == null || frame < 0 || frames.length == 0) {
            return;
        }
        frame %= frames.length;
        frames[frame].drawFrame(g, group, x, y);
    }


}
