/*
 * Draws a box of wrapped text in one of two ways. It is either a window of lines that scroll
 * moves, with an optional scrollbar, or, when more lines exist than fit, a block that updateScroll
 * lifts each frame and restarts from below. Title mode instead slides one title leftward. setText
 * wraps the text and derives visibleLines, the scrollbar sizes and the first window, so it must
 * run before painting or scrolling. Both paint paths first draw a solid background or the frame
 * image.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ListWidget {
    public int x;
    public int y;
    public int width;
    public int height;
    /**
     * Inset above the title and text; setText subtracts it three times when counting lines, and
     * createTitled sets it to center one font line.
     */
    private int innerPadding;
    private int titleHeight;
    private int titleWidth;
    private int titleAlign;
    private String title;
    /**
     * Wrapped lines from setText; null after empty text, which makes scroll return early and skips
     * the line drawing.
     */
    private String[] lines;
    /**
     * Window start used by paintContent; scroll keeps it between 0 and lines.length minus
     * visibleLines.
     */
    public int firstLine;
    private int lastLine;
    /**
     * Number of whole lines that fit, from setText; when it is at least lines.length the text is
     * drawn in place rather than scrolled.
     */
    private int visibleLines;
    private int lineHeight;
    private int lineSpacing;
    private int textColor;
    private int backgroundColor;
    private int titleScroll;
    /**
     * Top of the first line of the overflowing text; it starts at the box bottom so the text rises
     * in from below.
     */
    private int textY;
    private int scrollbarX;
    private int scrollbarWidth;
    private int trackLength;
    public int thumbHeight;
    public int thumbOffset;
    public int scrollStep;
    public int paddingX, paddingY;
    private boolean clipped;
    /**
     * Set once the last line has been reached, by scroll or by updateScroll; resetScroll clears
     * it.
     */
    private boolean finished;
    private boolean scrollable;
    private byte mode;
    /**
     * A value below 0 means no frame image, so paint fills with backgroundColor instead, if that
     * is not negative.
     */
    private int frameIndex, font;
    private int pendingOffset;
    private int lastOffset;
    private Image buffer;

    private static final byte MODE_DEFAULT = 0;
    private static final byte MODE_SUBTITLES = 1;
    private static final byte MODE_TITLE_SCROLL = 2;

    /**
     * Starts with white text, no background fill, no title and no text, a scroll step of 2 pixels
     * per update and 4-pixel padding; the factories then set the mode.
     */
    private ListWidget(int x, int y, int width, int height, boolean scrollable) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.frameIndex = -1;
        this.font = -1;
        this.titleAlign = -1;
        this.title = null;
        this.lines = null;
        this.innerPadding = 0;
        this.titleHeight = 0;
        this.backgroundColor = -1;
        this.textColor = 16777215;
        this.clipped = true;
        this.scrollable = scrollable;
        this.scrollStep = 2;
        this.mode = MODE_DEFAULT;
        this.pendingOffset = 0;
        this.lastOffset = 0;
        this.textY = this.y + this.height;
        this.paddingX = 4;
        this.paddingY = 4;
        resetScroll();
    }

    public static ListWidget createPlain(int x, int y, int width, int height, boolean scrollable) {
        ListWidget container = new ListWidget(x, y, width, height, false);
        container.mode = MODE_DEFAULT;
        return container;
    }

    public static ListWidget createWithLabel(int x, int y, int width, int height, int unused) {
        ListWidget container = new ListWidget(x, y, width, height, false);
        container.mode = MODE_SUBTITLES;
        container.drawFrame(-1, -1, -1);
        return container;
    }

    /**
     * In title mode the title starts at the right edge and updateScroll moves it left; text given
     * to setText is not drawn, since paint returns right after the title.
     */
    public static ListWidget createTitled(int x, int y, int width, int height, int unused1, int unused2, String title) {
        ListWidget container = new ListWidget(10, y, width, height, false);
        container.mode = MODE_TITLE_SCROLL;
        container.drawFrame(-1, -1, -1);
        // center the title line vertically
        int titleOffset = (height - TextUtil.fontHeight(-1)) / 2;
        container.title = title;
        container.titleAlign = -1;
        if (container.title == null) {
            container.innerPadding = 0;
            container.titleHeight = 0;
            container.titleWidth = 0;
        } else {
            container.titleScroll = container.width + container.x;
            // For example, a height of 30 and a font height of 12 give an inset of 9, putting the
            // title's top 9 pixels below y.
            container.innerPadding = titleOffset;
            container.titleHeight = TextUtil.fontHeight(container.titleAlign);
            container.titleWidth = TextUtil.stringWidth(container.title, container.titleAlign);
        }
        return container;
    }

    public final void setColors(int background, int text) {
        this.backgroundColor = background;
        this.textColor = text;
    }

    // Renders the frame into the buffer: tiles 0-3 are corners, 4-7 edges, 8 the center
    private void drawFrame(int resourceId, int x, int y) {
        if (resourceId < 0) {
            return;
        }
        if (this.buffer == null) {
            this.buffer = Image.createImage(this.width, this.height);
        }
        this.frameIndex = resourceId;
        Graphics g = this.buffer.getGraphics();
        // These two loader values give the tile step in x and y; the loops below advance by them.
        int corner_width = ResourceLoader.getInstance().readIndexedValue(resourceId, 0, 0, 2);
        int corner_height = ResourceLoader.getInstance().readIndexedValue(resourceId, 0, 0, 3);
        int resourceIndex = this.frameIndex;
        int localWidth = this.width;
        int localHeight = this.height;
        ResourceLoader loader = ResourceLoader.getInstance();
        int startX;
        int endX;
        int endY;
        // When clipped, the center tile covers the whole buffer and the edges are painted over it;
        // otherwise it fills only the area inside the border.
        if (this.clipped) {
            startX = 0;
            g.setClip(0, 0, localWidth, localHeight);
            endX = localWidth;
            endY = localHeight;
        } else {
            startX = corner_width;
            g.setClip(startX + 0, corner_height + 0, localWidth - (corner_width << 1), localHeight - (corner_height << 1));
            endX = localWidth - corner_width;
            endY = localHeight - corner_height;
        }
        // For example, when clipped, a width of 40 and a tile width of 8 place center tiles at x
        // 0, 8, 16, 24 and 32.
        for (int fillX = startX; fillX < endX; fillX += corner_width) {
            for (int fillY = this.clipped ? 0 : corner_height; fillY < endY; fillY += corner_height) {
                loader.draw(g, resourceIndex, 8, 0, fillX + 0, fillY + 0);
            }
        }
        g.setClip(corner_width + 0, 0, localWidth - (corner_width << 1), corner_height);
        for (int fillX = corner_width; fillX < localWidth - corner_width; fillX += corner_width) {
            loader.draw(g, resourceIndex, 4, 0, fillX + 0, 0);
        }
        g.setClip(corner_width + 0, localHeight + 0 - corner_height, localWidth - (corner_width << 1), corner_height);
        for (int fillX = corner_width; fillX < localWidth - corner_width; fillX += corner_width) {
            loader.draw(g, resourceIndex, 5, 0, fillX + 0, localHeight + 0 - corner_height);
        }
        g.setClip(0, corner_height + 0, corner_width, localHeight - (corner_height << 1));
        for (int fillY = corner_height; fillY < localHeight - corner_height; fillY += corner_height) {
            loader.draw(g, resourceIndex, 6, 0, 0, fillY + 0);
        }
        g.setClip(localWidth + 0 - corner_width, corner_height + 0, corner_width, localHeight - (corner_height << 1));
        for (int fillY = corner_height; fillY < localHeight - corner_height; fillY += corner_height) {
            loader.draw(g, resourceIndex, 7, 0, localWidth + 0 - corner_width, fillY + 0);
        }
        // The clip is widened to the whole screen before the four corners, which go last so they
        // sit on top of the edge ends.
        g.setClip(0, 0, GameScreen2.getSettings().screenWidth, GameScreen2.getSettings().screenHeight);
        loader.draw(g, resourceIndex, 0, 0, 0, 0);
        loader.draw(g, resourceIndex, 1, 0, localWidth + 0 - corner_width, 0);
        loader.draw(g, resourceIndex, 2, 0, 0, localHeight + 0 - corner_height);
        loader.draw(g, resourceIndex, 3, 0, localWidth + 0 - corner_width, localHeight + 0 - corner_height);
    }

    public final void setText(String text, int lineSpacing, int font) {
        // Leaves all text state unchanged when GameScreen.isCheck15Failed() is true.
        if (GameScreen.isCheck15Failed()) {
            return;
        }
        this.font = font;
        this.lineHeight = TextUtil.fontHeight(font);
        this.lineSpacing = lineSpacing;
        // Empty or null text clears lines but still keeps the new font and spacing.
        if (text == null || text.length() == 0) {
            this.lines = null;
            return;
        }
        // A scrollable box reserves 10 pixels on the right for the scrollbar.
        this.scrollbarWidth = scrollable ? 10 : 0;
        // Wrap width example: width 100, paddings 4 and 4, scrollable, gives 100 - 4 - 4 - 10 =
        // 82.
        this.lines = TextUtil.wrapText(text, ((this.width - this.paddingX) - this.paddingY) - this.scrollbarWidth, font);
        this.firstLine = 0;
        // Spacing is added once because the last line needs none after it; height 100, no title or
        // inset, line height 12 and spacing 2 give 102 / 14 = 7 lines.
        this.visibleLines = ((((this.height - this.titleHeight) - (this.innerPadding << 1)) - this.innerPadding) + this.lineSpacing) / (this.lineHeight + this.lineSpacing);
        // Must follow the visibleLines calculation, which it uses to clamp the window and set
        // lastLine.
        scroll(0);
        this.trackLength = this.height - (this.innerPadding << 1);
        // For example, a 100-pixel track with 7 of 20 lines visible gives a 35-pixel thumb.
        this.thumbHeight = (this.trackLength * this.visibleLines) / this.lines.length;
        this.scrollbarX = ((this.x + this.width) - this.scrollbarWidth) - this.paddingY;
        this.thumbOffset = 0;
    }

    private void resetScroll() {
        this.textY = this.y + this.height;
        this.finished = false;
        this.thumbOffset = 0;
    }

    /**
     * Called once per frame: advances the title in title mode, then moves overflowing text up by
     * scrollStep.
     */
    public final void updateScroll() {
        if (this.mode == MODE_TITLE_SCROLL) {
            // Once the title's right end has passed the left edge it jumps back to the right edge,
            // and the method returns without moving the text that frame.
            if (this.titleScroll <= this.x - TextUtil.stringWidth(this.title, this.titleAlign)) {
                this.titleScroll = this.x + this.width;
                return;
            }
            this.titleScroll -= this.scrollStep;
        }
        if (this.lines == null || this.visibleLines >= this.lines.length) {
        } else if (this.textY <= (this.y + 0) + 2 * this.innerPadding + this.titleHeight - (this.lines.length * (this.lineHeight + this.lineSpacing))) {
            resetScroll();
        } else {
            // The bottom of the block has reached the box bottom, so every line has come into
            // view.
            if (!this.finished && this.textY <= this.y + this.height - (this.lines.length * (this.lineHeight + this.lineSpacing))) {
                this.finished = true;
            }
            this.textY -= this.scrollStep;
        }
    }

    public final void paint(Graphics g, int width) {
        // align 6 gives 6 & 0xd = 4, so lines are left aligned at padding 2; in paintContent, 6 &
        // 0x32 = 2 selects vertical centering.
        int align = 6;
        int padding = 2;
        if (this.frameIndex < 0) {
            if (this.backgroundColor >= 0) {
                g.setColor(this.backgroundColor);
                g.fillRect(this.x, this.y, this.width, this.height);
            }
        } else if (this.buffer != null) {
            g.drawImage(this.buffer, this.x, this.y, 20);
        }
        int baseY = this.y + this.innerPadding;
        // Title mode draws only the title, clipped to the box, and then restores the caller's
        // clip.
        if (this.mode == MODE_TITLE_SCROLL) {
            if (this.title != null) {
                int startX = g.getClipX();
                int startY = g.getClipY();
                int clipWidth = g.getClipWidth();
                int clipHeight = g.getClipHeight();
                g.setClip(this.x, this.y, this.width, this.height);
                TextUtil.drawAligned(g, this.title, this.titleScroll, baseY, 20, this.titleAlign);
                g.setClip(startX, startY, clipWidth, clipHeight);
            }
            return;
        }
        if (this.lines != null && this.visibleLines < this.lines.length) {
            // more lines than fit: draw the vertically scrolling text
            g.setColor(this.textColor);
            if (this.title != null) {
                TextUtil.drawAligned(g, this.title, this.x + this.width / 2 - this.titleWidth / 2, baseY, 20, this.titleAlign);
            }
            if (this.lines != null) {
                int startX = g.getClipX();
                int startY = g.getClipY();
                int clipWidth = g.getClipWidth();
                int clipHeight = g.getClipHeight();
                g.setClip(this.x, this.y, this.width, this.height);
                // Every line is stepped through, but only those whose top lies strictly inside the
                // box are drawn; the clip trims partial ones.
                int lineY = this.innerPadding + this.textY;
                for (int index = 0; index < this.lines.length; index++) {
                    if (lineY > this.y && lineY < this.y + this.height) {
                        int textX;
                        switch (align & 0xd) {
                        case 1:
                            textX = this.x + this.width / 2 - TextUtil.stringWidth(this.lines[index], this.font) / 2;
                            break;

                        case 8:
                            textX = this.x + this.width - TextUtil.stringWidth(this.lines[index], this.font);
                            break;

                        default:
                            textX = this.x + padding;
                            break;
                        }
                        TextUtil.drawAligned(g, this.lines[index], textX, lineY, 20, this.font);
                    }
                    lineY += this.lineHeight + this.lineSpacing;
                }
                g.setClip(startX, startY, clipWidth, clipHeight);
            }
            return;
        }
        paintContent(g, align, padding);
    }

    public final void paintContent(Graphics g, int align, int padding) {
        int baseX = this.x;
        int baseY = this.y;
        if (this.frameIndex < 0) {
            if (this.backgroundColor < 0) {
            } else {
                g.setColor(this.backgroundColor);
                g.fillRect(baseX, baseY, this.width, this.height);
            }
        } else if (this.buffer != null) {
            g.drawImage(this.buffer, baseX, baseY, 20);
        }
        baseY += this.innerPadding;
        g.setColor(this.textColor);
        if (this.title != null) {
            int titleLeft = (baseX + this.width / 2) - this.titleWidth / 2;
            TextUtil.drawAligned(g, this.title, titleLeft, baseY, 20, this.titleAlign);
        }
        int lineY = this.y + this.titleHeight + (this.innerPadding << 1);
        if (this.lines == null) {
            return;
        }
        // Vertical placement applies only when every line fits: 2 centers the block and 32 pushes
        // it to the bottom, otherwise it stays at the top.
        if (this.visibleLines >= this.lines.length) {
            switch (align & 0x32) {
            case 2:
                // Example: height 100 with 3 lines of 12 plus 2 gives (100 - 42 + 2) / 2 = 30, so
                // the first line starts at y + 30.
                lineY = this.y + (this.height - this.lines.length * (this.lineHeight + this.lineSpacing) + this.lineSpacing) / 2;
                break;

            case 32:
                lineY = ((this.y + this.height) - (this.lines.length * (this.lineHeight + this.lineSpacing))) - this.lineSpacing;
                break;
            }
        }
        int textX;
        for (int index = this.firstLine; index < this.lastLine; index++) {
            // Horizontal placement: 1 centers each line, 8 aligns it right, anything else indents
            // by padding from the left.
            switch (align & 0xd) {
            case 1:
                textX = this.x + this.width / 2 - TextUtil.stringWidth(this.lines[index], this.font) / 2;
                break;

            case 8:
                textX = (this.x + this.width) - TextUtil.stringWidth(this.lines[index], this.font);
                break;

            default:
                textX = this.x + padding;
                break;
            }
            TextUtil.drawAligned(g, this.lines[index], textX, lineY, 20, this.font);
            lineY += this.lineHeight + this.lineSpacing;
        }
        if (this.lines.length <= this.visibleLines) {
            return;
        } else if (!this.scrollable) {
        } else {
            lineY = baseY;
            g.setColor(125, 125, 125);
            g.fillRect(this.scrollbarX, lineY, this.scrollbarWidth, this.trackLength);
            g.setColor(0, 0, 0);
            // Dark left and top edges with light right and bottom ones make the track look sunken;
            // the thumb below uses the opposite shading to look raised.
            g.drawLine((this.scrollbarX - 1), (lineY - 1), (this.scrollbarX - 1), (((lineY - 1) + this.trackLength) + 1));
            g.drawLine((this.scrollbarX - 1), (lineY - 1), ((this.scrollbarX - 1) + this.scrollbarWidth) + 1, lineY - 1);
            g.setColor(255, 255, 255);
            g.drawLine((((this.scrollbarX - 1) + this.scrollbarWidth) + 1), (lineY - 1), (((this.scrollbarX - 1) + this.scrollbarWidth) + 1), (((lineY - 1) + this.trackLength) + 1));
            g.drawLine((((this.scrollbarX - 1) + this.scrollbarWidth) + 1), (((lineY - 1) + this.trackLength) + 1), this.scrollbarX, (((lineY - 1) + this.trackLength) + 1));
            g.setColor(200, 200, 200);
            g.fillRect(this.scrollbarX + 1, lineY + this.thumbOffset, this.scrollbarWidth - 2, this.thumbHeight);
            g.setColor(255, 255, 255);
            g.drawLine(this.scrollbarX + 1, lineY + this.thumbOffset, this.scrollbarX + 1, ((lineY + this.thumbOffset) + this.thumbHeight) - 1);
            g.drawLine(this.scrollbarX + 1, lineY + this.thumbOffset, (this.scrollbarX + 1) + this.scrollbarWidth - 2, lineY + this.thumbOffset);
            g.setColor(0, 0, 0);
            g.drawLine(this.scrollbarX + this.scrollbarWidth, lineY + this.thumbOffset, this.scrollbarX + this.scrollbarWidth, (lineY + this.thumbOffset) + this.thumbHeight);
            g.drawLine(this.scrollbarX + this.scrollbarWidth, ((lineY + this.thumbOffset) + this.thumbHeight) - 1, this.scrollbarX + 1, ((lineY + this.thumbOffset) + this.thumbHeight) - 1);
        }
    }

    /**
     * Moves the window by n lines, clamped to the range 0 through length-visibleLines. With no
     * text there is nothing to move.
     */
    public final void scroll(int n) {
        if (this.lines == null) {
            return;
        }
        // When all lines fit, lastLine covers the whole text and n is ignored.
        if (this.lines.length <= this.visibleLines) {
            this.lastLine = this.lines.length;
        } else {
            this.firstLine += n;
            if (this.firstLine < 0) {
                this.firstLine = 0;
            } else if (this.firstLine > this.lines.length - this.visibleLines) {
                this.firstLine = this.lines.length - this.visibleLines;
            }
            this.lastLine = this.firstLine + this.visibleLines;
        }
        if (this.lastLine == this.lines.length) {
            this.finished = true;
        }
        if (this.lines.length > this.visibleLines) {
            // Maps firstLine onto the free track; with a 100-pixel track, a 35-pixel thumb and 20
            // lines of which 7 show, firstLine 13 gives 65 * 13 / 13 = 65, the bottom.
            this.thumbOffset = ((this.trackLength - this.thumbHeight) * this.firstLine) / (this.lines.length - this.visibleLines);
        }
    }

}
