/*
 * Draws one horizontally scrolling row of a fight scene's backdrop, built from the item entries
 * that the sprite cache holds at (originX, originY). configure must run first: it reads the items
 * and sets the start position, the speeds and the layout. update then moves the row once per tick:
 * it advances the two wobble counters, the layout 2 item index and the layout 3 columns, and keeps
 * item buffers in step with what is on screen. paint draws according to layout: layout 0 fills a
 * rectangle, layout 1 draws every item, layout 2 draws one item at a time, and layout 3 draws a
 * chain of randomly spaced columns. restartAnimation replays the short wobble.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class AnimatedRow 
{
    /**
     * Offsets added to the row's vertical position during the one-shot wobble, indexed by
     * waveStep; the table's length is what ends the wobble in update.
     */
    private static final byte[] ZIGZAG_X;
    /**
     * Vertical offsets indexed by cycleStep for flipped rows; update wraps cycleStep by this
     * table's length, so WAVE_Y must be at least as long.
     */
    private static final byte[] ZIGZAG_Y = new byte[] { 1, 1, 2, 2, 1, 1, 0, 0, -1, -1, -2, -2, -1, -1, 0, 0 };
    /**
     * Offsets used in the same way as ZIGZAG_Y for rows that are not flipped.
     */
    private static final byte[] WAVE_Y = new byte[] { -1, -1, -2, -2, -1, -1, 0, 0, 1, 1, 2, 2, 1, 1, 0, 0 };
    /**
     * True while the one-shot wobble plays; restartAnimation sets it and update clears it after
     * the last step.
     */
    private boolean animating;
    private boolean looping;
    private boolean cyclic;
    /**
     * When set, items are drawn through prebuilt OffscreenSprite views instead of direct
     * sprite-cache draws.
     */
    private boolean usesItems;
    /**
     * Decides which paint pass draws this row and which cycle table applyWave uses.
     */
    private boolean flipped;
    /**
     * originX/originY locate the row's data in the sprite cache; a negative originY makes layouts
     * 1 to 3 draw nothing.
     */
    private int originX;
    private int originY;
    private int itemCount;
    /**
     * Item shown by layout 2; update advances it modulo itemCount.
     */
    private int currentIndex;
    /**
     * Base x for layouts 0 and 3; it moves only when scrollMode is nonzero.
     */
    private int scrollX;
    private int scrollY;
    private int speedX;
    private int speedY;
    private int itemWidth;
    private int itemHeight;
    /**
     * 0 is a filled rectangle, 1 shows all items, 2 shows one item in turn, 3 shows random
     * columns.
     */
    private int layout;
    private int scrollMode;
    private int background;
    private int waveStep;
    private int cycleStep;
    /**
     * Per-item values read from fields 0 to 3 of each cache entry (itemXs 0, itemYs 1, itemFrames
     * 2, itemOffsets 3); itemFrames serves as an extent in visibility tests.
     */
    private short[] itemFrames;
    private short[] itemOffsets;
    private short[] itemXs;
    private short[] itemYs;
    /**
     * Layout 3 columns, left to right, each int[5]: [0] x relative to scrollX, [1] y, [2] and [3]
     * fields 2 and 3 of the item, [4] item index.
     */
    private Vector columnData;
    /**
     * One OffscreenSprite for each item, in item order.
     */
    private Vector itemViews;
    private MenuScreen model;
    private ResourceLoader spriteCache;
    private FightScene2 view;
    
    /**
     * Stores collaborators only; nothing can be drawn until configure has run.
     */
    public AnimatedRow(final MenuScreen menuScreen, final ResourceLoader spriteManager, final FightScene2 view) {
        super();
        this.model = menuScreen;
        this.spriteCache = spriteManager;
        this.view = view;
    }
    
    /**
     * Draws only when b equals flipped, so the rows are split between two paint passes by this
     * flag.
     */
    public final void paint(final Graphics graphics, final boolean b) {
        if (this.flipped != b) {
            return;
        }
        switch (this.layout) {
            case 0:
                // A background equal to 12632256 draws nothing.
                if (this.background != 12632256)
                {
                    graphics.setColor(this.background);
                    // The y passed to every drawing call includes the wobble and cycle offsets
                    // from applyWave.
                    final int y = this.applyWave(this.scrollY);
                    graphics.fillRect(this.getScrollPos(), y, this.itemWidth, this.itemHeight);
                    break;
                }
                break;

            case 2:
                if (this.originY >= 0) {
                    final int y = this.applyWave(this.scrollY);
                    final int scrollPos = this.getScrollPos();
                    if (!this.usesItems) {
                        this.drawItem(graphics, this.originX, this.originY, this.currentIndex, scrollPos, y, this.itemXs[this.currentIndex], this.itemFrames[this.currentIndex]);
                        break;
                    }
                    ((OffscreenSprite)this.itemViews.elementAt(this.currentIndex)).draw(graphics, scrollPos, y);
                    break;
                }
                break;

            case 3:
                if (this.originY >= 0) {
                    // Each column sits at the row's base x plus its own offset [0], while all
                    // columns share the row's y.
                    for (int i = 0; i < this.columnData.size(); ++i) {
                        final int y = this.applyWave(this.scrollY);
                        final int x = this.getScrollPos() + ((int[])this.columnData.elementAt(i))[0];
                        if (!this.usesItems) {
                            this.drawItem(graphics, this.originX, this.originY, ((int[])this.columnData.elementAt(i))[4], x, y, this.itemXs[((int[])this.columnData.elementAt(i))[4]], this.itemFrames[((int[])this.columnData.elementAt(i))[4]]);
                        }
                        else {
                            ((OffscreenSprite)this.itemViews.elementAt(((int[])this.columnData.elementAt(i))[4])).draw(graphics, x, y);
                        }
                    }
                    break;
                }
                break;

            case 1:
                if (this.originY >= 0) {
                    int j = 0;
                    // Every item gets the same base position; its own x offset and extent go to
                    // drawItem only for culling.
                    while (j < this.itemCount) {
                        final int y = this.applyWave(this.scrollY);
                        final int scrollPos = this.getScrollPos();
                        if (!this.usesItems) {
                            this.drawItem(graphics, this.originX, this.originY, j, scrollPos, y, this.itemXs[j], this.itemFrames[j]);
                        }
                        else {
                            ((OffscreenSprite)this.itemViews.elementAt(j)).draw(graphics, scrollPos, y);
                        }
                        ++j;
                    }
                    break;
                }
                break;
        }
    }
    
    /**
     * Adds the wobble offset while looping and animating, and adds the cycle offset from the table
     * chosen by flipped when cyclic; the two can apply together.
     */
    private int applyWave(int n) {
        if (this.looping && this.animating) {
            n += AnimatedRow.ZIGZAG_X[this.waveStep];
        }
        
        if (this.cyclic) {
            if (this.flipped) {
                n += AnimatedRow.ZIGZAG_Y[this.cycleStep];
            }
            else {
                n += AnimatedRow.WAVE_Y[this.cycleStep];
            }
        }
        return n;
    }
    
    private int getScrollPos() {
        int pos;
        // Layouts 1 and 2 follow the camera; the other layouts use scrollX as is.
        if (this.layout == 1 || this.layout == 2) {
            // follow the camera, scaled to the row's own travel range
            final int scaled = GraphicsUtil.scaleValue(this.view.cameraX, 0, this.view.sceneWidth - this.model.screenWidth, this.model.screenWidth - this.itemWidth, 0, true);
            // Shifts the scaled camera value right by half the row width, for example by 50 when
            // itemWidth is 100.
            pos = scaled + this.itemWidth / 2;
        }
        else {
            pos = this.scrollX;
        }
        
        return pos;
        
    }
    
    /**
     * n, n2 locate the cache data, n3 is the item index, n4, n5 the position, n6 the item's x
     * offset and n7 its extent.
     */
    private void drawItem(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7) {
        // Skips items that lie wholly left of the screen or start at or past its right edge; with
        // screenWidth 240, n4 200 and n6 50 give 250, so the item is skipped.
        if (n4 + n6 + n7 < 0) {
            return;
        }
        
        if (n4 + n6 >= this.model.screenWidth) {
            return;
        }
        this.spriteCache.draw(graphics, n, n2, n3, n4, n5);
    }
    
    public final void update() {
        // scrollY always moves by speedY, but scrollX moves only when scrollMode is nonzero.
        if (this.scrollMode != 0) {
            this.scrollX += this.speedX;
        }
        this.scrollY += this.speedY;
        // The cycle counter wraps, so the cyclic offset repeats for as long as the row exists.
        if (this.cyclic) {
            ++this.cycleStep;
            this.cycleStep %= AnimatedRow.ZIGZAG_Y.length;
        }
        // The wobble runs once through ZIGZAG_X, then stops and resets to step 0 until
        // restartAnimation.
        if (this.looping && this.animating) {
            ++this.waveStep;
            if (this.waveStep == AnimatedRow.ZIGZAG_X.length) {
                this.animating = false;
                this.waveStep = 0;
            }
        }
        switch (this.layout) {
            case 2:
                // The itemCount check avoids a modulo by zero when the entry has no items.
                if (this.itemCount > 0) {
                    ++this.currentIndex;
                    this.currentIndex %= this.itemCount;
                    break;
                }
                break;
            case 3:
                // Drops the leftmost column once its right edge is more than a quarter screen past
                // the left edge; with screenWidth 240 that is below -60, and at most one column
                // goes per tick.
                if (this.scrollX + ((int[])this.columnData.elementAt(0))[0] + ((int[])this.columnData.elementAt(0))[2] < -this.model.screenWidth / 4) {
                    this.columnData.removeElementAt(0);
                }
                // Adds at most one column per tick, once the rightmost column's right edge has
                // scrolled inside the screen.
                if (this.scrollX + ((int[])this.columnData.elementAt(this.columnData.size() - 1))[0] + ((int[])this.columnData.elementAt(this.columnData.size() - 1))[2] < this.model.screenWidth) {
                    this.spawnColumn();
                    break;
                }
                break;
        }
        // Releases a view's buffer while it is off screen and renders it again when it comes back,
        // which bounds the buffered items to those in view; the test matches the one in drawItem.
        if (this.usesItems && this.layout != 3) {
            for (int i = 0; i < this.itemViews.size(); ++i) {
                final int scrollPos = this.getScrollPos();
                final OffscreenSprite sprite = (OffscreenSprite)this.itemViews.elementAt(i);
                if (scrollPos + sprite.offsetX + sprite.width < 0 || scrollPos + sprite.offsetX >= this.model.screenWidth) {
                    ((OffscreenSprite)this.itemViews.elementAt(i)).buffer = null;
                }
                else if (((OffscreenSprite)this.itemViews.elementAt(i)).buffer == null) {
                    ((OffscreenSprite)this.itemViews.elementAt(i)).render(this.originX, this.originY, i);
                }
            }
        }
    }
    
    /**
     * Has no effect on rows configured without looping; a call during playback starts the wobble
     * over.
     */
    public final void restartAnimation() {
        if (!this.looping) {
            return;
        }
        this.animating = true;
        this.waveStep = 0;
    }
    
    
    private void spawnColumn() {
        // The cap keeps fewer columns than items, so at least one item index is unused when the
        // search below begins.
        if (this.columnData.size() >= this.itemCount) {
            return;
        }
        final int[] array = (int[])this.columnData.elementAt(this.columnData.size() - 1);
        final int[] array2 = new int[5];
        // The new column starts after the previous column's right edge, plus a gap drawn by
        // randomInRange between a quarter and a half of the screen width (60 and 120 at width
        // 240).
        array2[0] = array[0] + array[2] + this.model.randomInRange(this.model.screenWidth / 4, this.model.screenWidth / 2);
        // pick random items until one is found that is not on screen yet
        while (true) {
            // Retries random indexes until one matches no existing column, so no item appears
            // twice at once.
            final int randomInRange = this.model.randomInRange(0, this.itemCount);
            boolean b = false;
            for (int i = 0; i < this.columnData.size(); ++i) 
            {
                if (((int[])this.columnData.elementAt(i))[4] == randomInRange) 
                {
                    b = true;
                    break;
                }
            }
            if (!b) {
                // The new column copies its y from the previous column and reads fields 2 and 3 of
                // the chosen item.
                array2[1] = array[1];
                array2[2] = this.spriteCache.readIndexedValue(this.originX, this.originY, randomInRange, 2);
                array2[3] = this.spriteCache.readIndexedValue(this.originX, this.originY, randomInRange, 3);
                array2[4] = randomInRange;
                this.columnData.addElement(array2);
                return;
            }
        }
    }
    
    public final void configure(final int originX, final int originY, final int startX, final int bottomOffset, final int speedX, final int speedY, final int layout, final int itemWidth, final int itemHeight, final int scrollMode, final int background, final boolean looping, final boolean cyclic, final boolean usesItems, final boolean flipped) {
        this.originX = originX;
        this.originY = originY;
        // Layout 0 takes startX as an absolute screen position.
        if (layout == 0) {
            this.scrollX = startX;
        }
        else {
            // In layouts other than 0, startX is measured from the middle of the screen.
            this.scrollX = startX + this.model.screenWidth / 2;
        }
        // bottomOffset is relative to the scene's bottom edge, with the scene centred on screen.
        // Example: screenHeight 320, sceneHeight 240 and bottomOffset -40 give 40 + 200 = 240.
        this.scrollY = (this.model.screenHeight - this.view.sceneHeight) / 2 + (this.view.sceneHeight + bottomOffset);
        this.speedX = speedX;
        this.speedY = speedY;
        this.layout = layout;
        this.itemWidth = itemWidth;
        this.itemHeight = itemHeight;
        this.scrollMode = scrollMode;
        this.background = background;
        this.looping = looping;
        this.cyclic = cyclic;
        this.usesItems = usesItems;
        this.flipped = flipped;
        // The wobble stays off until restartAnimation is called.
        this.animating = false;
        // The item count from the cache sizes all four per-item arrays.
        this.itemCount = this.spriteCache.readValueAt(originX, originY);
        this.itemXs = new short[this.itemCount];
        this.itemYs = new short[this.itemCount];
        this.itemFrames = new short[this.itemCount];
        this.itemOffsets = new short[this.itemCount];
        for (int i = 0; i < this.itemCount; ++i) {
            this.itemXs[i] = (short)this.spriteCache.readIndexedValue(originX, originY, i, 0);
            this.itemYs[i] = (short)this.spriteCache.readIndexedValue(originX, originY, i, 1);
            this.itemFrames[i] = (short)this.spriteCache.readIndexedValue(originX, originY, i, 2);
            this.itemOffsets[i] = (short)this.spriteCache.readIndexedValue(originX, originY, i, 3);
        }
        // Reset so that a reconfigured row starts again at its first item and cycle step.
        this.currentIndex = 0;
        this.cycleStep = 0;
        // Layout 3 seeds one column at a random x between -screenWidth/2 and 0 with a random item,
        // then tries to add two more, each only if fewer columns than items exist.
        if (layout == 3) {
            this.columnData = new Vector();
            final int[] array = new int[5];
            array[0] = this.model.randomInRange(-this.model.screenWidth / 2, 0);
            array[4] = this.model.randomInRange(0, this.itemCount);
            array[1] = this.scrollY;
            array[2] = this.spriteCache.readIndexedValue(originX, originY, array[4], 2);
            array[3] = this.spriteCache.readIndexedValue(originX, originY, array[4], 3);
            this.columnData.addElement(array);
            this.spawnColumn();
            this.spawnColumn();
        }
        // Builds a view for every item but renders only those on screen now; update renders the
        // rest as they scroll into view.
        if (usesItems) {
            this.itemViews = new Vector();
            for (int j = 0; j < this.itemCount; ++j) 
            {
                final int scrollPos = this.getScrollPos();
                final OffscreenSprite sprite = new OffscreenSprite(this.spriteCache, this.itemFrames[j], this.itemOffsets[j], this.itemXs[j], this.itemYs[j]);
                if (scrollPos + this.itemXs[j] + this.itemFrames[j] >= 0 && scrollPos + this.itemXs[j] < this.model.screenWidth) 
                {
                    sprite.render(originX, originY, j);
                }
                this.itemViews.addElement(sprite);
            }
            // With usesItems set, paint and update read only itemViews, so the raw arrays are no
            // longer needed.
            this.itemXs = null;
            this.itemYs = null;
            this.itemFrames = null;
            this.itemOffsets = null;
        }
    }
    
    static {
        ZIGZAG_X = new byte[] { 2, -2, 1, -1 };
    }
}
