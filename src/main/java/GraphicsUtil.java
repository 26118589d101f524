import javax.microedition.lcdui.Graphics;

/**
 * <p>图形绘制和计算模块。</p>
 *
 * <p>包括文字描边与阴影、碰撞区域计算、渐变色绘制等工具方法。</p>
 */
public final class GraphicsUtil {

    // 绘制带阴影的文本。
    // text 文本
    // maxWidth 最大宽度
    // shadowColor 阴影效果色彩
    // clipX,clipY  锚点坐标
    public static void drawShadowText(Graphics g, String text,
                                      int maxWidth, int shadowColor, int clipX, int clipY, int anchor) {
        g.setColor(shadowColor);
        // The shadow is drawn first, one pixel down and to the right, so the main text covers it.
        TextUtil.drawAligned(g, text, clipX + 1, clipY + 1, anchor, -1);
        // The main text colour is always 255 (blue in RGB); maxWidth is ignored.
        g.setColor(255);
        TextUtil.drawAligned(g, text, clipX, clipY, anchor, -1);

    }

    /**
     * 绘制带描边的文本字符串
     *
     * @param g            Graphics
     * @param text         将要画出的文本字符串
     * @param fontColor    文字颜色
     * @param borderColor  描边颜色
     * @param clipX        绘制位置的x值
     * @param clipY        绘制位置的y值
     * @param anchor       锚点
     */
    public static void drawOutlineText(Graphics g, String text,
                                       int fontColor, int borderColor, int clipX, int clipY,
                                       int anchor, int borderWidth, int borderHeight) {
        g.setColor(borderColor);
        // Four copies offset one pixel left, right, up and down form the outline; the text on top
        // must be drawn last.
        TextUtil.drawAligned(g, text, clipX + 1, clipY, anchor, -1);
        TextUtil.drawAligned(g, text, clipX - 1, clipY, anchor, -1);
        TextUtil.drawAligned(g, text, clipX, clipY + 1, anchor, -1);
        TextUtil.drawAligned(g, text, clipX, clipY - 1, anchor, -1);

        g.setColor(fontColor);
        TextUtil.drawAligned(g, text, clipX, clipY, anchor, -1);
    }

    /**
     * 获取碰撞检测矩形边框。
     *
     * @return 所求得的碰撞区域，可能为null。
     */
    public static int[] findOverlap(int pos1x, int pos1y, short[] bounds1,
                                    int pos2x, int pos2y, short[] bounds2) {
        if (bounds1 == null || bounds2 == null) {
            return null;
        }

        // 开始进行检测
        for (int i = 0; i < bounds1.length; i += 4) {
            int w1 = bounds1[i + 2] / 2;
            int h1 = bounds1[i + 3] / 2;
            int x1 = bounds1[i] + w1 + pos1x;
            int y1 = bounds1[i + 1] + h1 + pos1y;

            for (int j = 0; j < bounds2.length; j += 4) {
                int w2 = bounds2[j + 2] / 2;
                int h2 = bounds2[j + 3] / 2;
                int x2 = bounds2[j] + w2 + pos2x;
                int y2 = bounds2[j + 1] + h2 + pos2y;
                int xd = Math.abs(x1 - x2);
                int yd = Math.abs(y1 - y2);
                int x = w1 + w2 - xd;
                int y = h1 + h2 - yd;
                // The overlap per axis is the sum of half-sizes minus the centre distance; zero
                // means touching, which does not count as a hit.
                if (x <= 0 || y <= 0) {
                    continue;
                }
                int[] result = new int[5];
                boolean bx1 = false;
                boolean bx2 = false;
                boolean by1 = false;
                boolean by2 = false;
                // If one box lies fully inside the other, the overlap is limited to the width of
                // the smaller box, and its centre is used for the midpoint.
                if (x > w1 << 1) {// 减去剩余无用部分
                    x = w1 * 2;
                    bx1 = true;
                }
                if (x > w2 << 1) {
                    x = w2 * 2;
                    bx2 = true;
                }
                if (y > h1 << 1) {
                    y = h1 * 2;
                    by1 = true;
                }
                if (y > h2 << 1) {
                    y = h2 * 2;
                    by2 = true;
                }
                result[0] = x;
                result[1] = y;
                result[2] = xd;
                if (bx1) {
                    result[3] = x1;
                } else if (bx2) {
                    result[3] = x2;
                } else {
                    if (x1 < x2) {
                        result[3] = x1 + xd / 2;
                    } else {
                        result[3] = x2 + xd / 2;
                    }
                }
                if (by1) {
                    result[4] = y1;
                } else if (by2) {
                    result[4] = y2;
                } else {
                    if (y1 < y2) {
                        result[4] = y1 + yd / 2;
                    } else {
                        result[4] = y2 + yd / 2;
                    }
                }
                // Only the first overlapping pair is returned: [overlapW, overlapH, xDistance,
                // midX, midY].
                return result;
            }
        }
        return null;
    }

    /**
     * 取得当前值在输入范围中的比例值。
     */
    public static int scaleValue(int cur, int depth, int max, int min, int max2,
                                 boolean notFixMin) {
        // cur is limited to 0..max. Example: cur 5, max 10, min 0, max2 100 gives 50. max must not
        // be zero; depth is not used.
        if (cur < 0) {
            cur = 0;
        } else if (cur > max) {
            cur = max;
        }
        if (notFixMin) {// 反向取值
            cur = max - cur;
        }
        // 获取实际值
        return min + cur * (max2 - min) / max;
    }

    /**
     * 以定点数的方式绘制渐变色
     *
     * @param startX    起点x坐标
     * @param startY    起点y坐标
     * @param length    每条线的长度
     * @param steps     渐变的线条数
     * @param dir       为true时竖向绘制线条，并交换length与steps
     */
    public static void drawGradient(Graphics g,
                                    int red1, int green1, int blue1,
                                    int red2, int green2, int blue2,
                                    int startX, int startY,
                                    int length, int steps,
                                    boolean dir) {
        if (dir) {// 交换
            int temp = length;
            length = steps;
            steps = temp;
        }
        // Colour steps use 10 fractional bits, so small steps still add up. Red from 0 to 255 over
        // 4 lines gives 63750 per line, which is about 62 a line.
        int rstep = ((red2 << 10) - (red1 << 10)) / steps;
        int gstep = ((green2 << 10) - (green1 << 10)) / steps;
        int bstep = ((blue2 << 10) - (blue1 << 10)) / steps;
        int r = red1 << 10;
        int gg = green1 << 10;
        int b = blue1 << 10;
        for (int k = 0; k < steps; k++) {
            g.setColor(r >> 10, gg >> 10, b >> 10);
            if (dir) {
                // In vertical mode, after the swap, steps counts columns and length is the column
                // height.
                g.drawLine(startX + k, startY + length, startX + k, startY);
            } else {
                g.drawLine(startX, startY + k, startX + length, startY + k);
            }
            r += rstep;
            gg += gstep;
            b += bstep;
        }
    }

    // 由第三个参数生成灰度颜色
    public static int toColor(int r, int g, int b, int a) {
        // Only b is used: b*26112>>10 is about b*25.5, masked to 0..255, and that grey value is
        // put into all three channels.
        return (b * 26112 >> 10 & 0xff) << 16 |
                (b * 26112 >> 10 & 0xff) << 8 |
                b * 26112 >> 10 & 0xff;
    }

    // 用黑色绘制一组平行线
    // smooth 平移的次数
    public static void fillBand(Graphics g, int originWidth,
                                int x1, int y1,
                                int x2, int y2,
                                int smooth, int dt) {
        g.setColor(0);
        // smooth+1 lines are drawn, each shifted right by one pixel, giving a band smooth+1 pixels
        // wide.
        for (int k = 0; k <= smooth; k++) {
            g.drawLine(x1 + k, y1, x2 + k, y2);
        }
    }

    // 绘制带边框的图形
    public static void drawFramedRect(Graphics g, int resId, int frame,
                                      int index, int ix, int iy, int color) {
        ResourceLoader.getInstance().draw(g, resId, 0, index, ix, iy);
        g.setColor(color);
        // The border sits one pixel outside the image, around its width and height read from the
        // resource.
        g.drawRect(ix - 1,
                iy - 1,
                ResourceLoader.getInstance().readIndexedValue(resId, 0, index, 2) +
                        1,
                ResourceLoader.getInstance().readIndexedValue(resId, 0, index, 3) +
                        1);
    }

    // 绘制滑块
    public static void drawScrollBar(Graphics g, int resId, int index, int x,
                                     int y, int width) {
        // 得到头图像的尺寸
        int headWidth = ResourceLoader.getInstance().readIndexedValue(resId,
                index, 0, 2);
        // 得到重复元图像的尺寸
        int groupWidth = ResourceLoader.getInstance().readIndexedValue(resId,
                index, 1, 2);
        // 得到尾图像的尺寸
        int tailWidth = ResourceLoader.getInstance().readIndexedValue(resId,
                index, 2, 2);
        int tailX = x + width - tailWidth;
        // Nothing is drawn when the width is too small for the head and tail together.
        if (width < headWidth + tailWidth) {
            return;
        }
        // 绘制头部
        ResourceLoader.getInstance().draw(g, resId, index, 0, x, y);
        for (int i = x + headWidth;
             i + groupWidth < tailX; i += groupWidth) {
            ResourceLoader.getInstance().draw(g, resId, index, 1, i, y);
        }
        // The last middle piece is placed flush with the tail, so the gap is covered even if the
        // width is not a multiple of groupWidth.
        ResourceLoader.getInstance().draw(g, resId, index,
                1, tailX - groupWidth, y);
        ResourceLoader.getInstance().draw(g, resId, index, 2, tailX, y);
    }

    public static int[] splitTime(long time) {
        int[] t = new int[3];
        // Splits milliseconds into [minutes mod 60, seconds, milliseconds]: 125300 gives [2, 5,
        // 300].
        t[0] = (int) ((time / 60000) % 60);
        t[1] = (int) ((time / 1000) % 60);
        t[2] = (int) ((time) % 1000);
        return t;
    }

}
