import javax.microedition.lcdui.Graphics;

/**
 * 文字渲染模块。
 *
 *<p>游戏的文字尺寸不固定。要获得指定文字的真实宽度可使用
 * <code>measureText</code> 方法。</p>
 */
public final class TextRenderer {

    private ResourceLoader _Resloader;
    public int spacing;
    private boolean ready = false;
    private int fontId;
    private int style;
    private int spaceWidth = 6;
    private int lineHeight = 8;
    private int charHeight = 8;

    /**
     * 文字渲染模块的构造函数
     */
    public TextRenderer() {
        _Resloader = ResourceLoader.getInstance();
    }

    /**
     * 设置字库资源的ID
     *
     * @param fontId
     */
    public final void setFontId(int fontId) {
        this.fontId = fontId;
    }

    /**
     * 读取ID为<code>TextRenderer.fontId</code>的字库资源的高度
     */
    public final int getHeight() {
        return _Resloader.readIndexedValue(fontId, 0, 0, 3);
    }

    /**
     * 根据带测量字符串来测量文本长
     *
     * @param str 测量的字符串
     */
    public final int measureText(String str) {
        int w = 0;
        int len = str.length();
        for (int i = 0; i < len; i++) {
            w += charWidth(str.charAt(i)) + spacing;
        }
        // Spacing is added after every character, so the trailing one is removed: "ab" measures
        // w(a)+s+w(b). An empty string gives -spacing.
        return w - spacing;
    }

    /**
     * 在指定的图形上绘制字符串
     *
     * @param g     图形句柄
     * @param x     x向偏移
     * @param y     y向偏移
     * @param str   文本字符串
     */
    public final void drawText(Graphics g, int x, int y, String str) {
        int len = str.length();
        int xx = x;
        for (int i = 0; i < len; i++) {
            char c = str.charAt(i);
            int index = charIndex(c);
            if (index >= 0) {
                // this.style was set by charIndex just above; the order of these two calls
                // matters.
                _Resloader.draw(g, this.fontId, this.style, index, xx, y);//画出对应的字符
            }
            // Advances even when the glyph is missing, so unknown characters leave a gap of
            // spaceWidth.
            xx += charWidth(str.charAt(i));

            xx += spacing;
        }
    }

    /**
     * 获取char的宽带
     *
     * @param ch 字符
     */
    private int charWidth(char ch) {
        int index = charIndex(ch);
        int w = spaceWidth; // 获取空格的宽带
        if (index >= 0) {
            w = _Resloader.readIndexedValue(fontId, style, index, 2);
        }
        return w;
    }

    /**
     * 获取字符在字库中的索引，并设置对应的字库行
     *
     * @param c 字符
     */
    private int charIndex(char c) {
        int i = -1;

        int pos = 0;

        // The range runs past 'Z' to ']', so '[', '\\' and ']' use the glyph slots after the
        // capital letters.
        if (c >= 'A' && c <= ']') {
            style = 0;//此值为大写字母,
            pos = _Resloader.readValueAt(fontId, style);
            // Falls back to the lowercase row when the font has no uppercase row, and the reverse
            // below.
            if (pos <= 0) {// 如果大写字母为空则返回style为1
                style = 1;
            }
            i = c - 'A';
        } else if (c >= 'a' && c <= '}') {
            style = 1;//此值为小写字母
            pos = _Resloader.readValueAt(fontId, style);
            if (pos <= 0) {// 如果小写字母为空则返回style为0
                style = 0;
            }
            i = c - 'a';
        } else if (c >= '0' && c <= '9') {
            style = 2; //此值为数字
            i = c - '0';
        } else if (c >= '!' && c <= '/') {
            style = 3; //此值为英文标点符号
            i = c - '!';
        } else if (c >= ':' && c <= '@') {
            style = 4; //此值为英文标点符号
            i = c - ':';
        } else if (c == '|') {// 半角|
            style = 3; //此值为标点符号
            i = 0 + 14;
        } else if ((c == '~') || (c == '©')) {// 半角~ 或 ©
            style = 4; //此值为标点符号
            i = 0 + 7;
        } else if (c == 'Â') {
            i = -1;
        }

        // Final check for the chosen row: if it is empty, the character counts as missing. Note
        // that style keeps its previous value for characters matched by no branch.
        pos = _Resloader.readValueAt(fontId, style);
        if (pos <= 0) {
            i = -1;
        }
        return i;
    }
}
