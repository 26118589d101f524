/*
 * Holds one frame made of tiles, each with a tile id and packed x and y offsets. read loads the
 * tiles and asks ResourceLoader for each one, then reads optional lists of sub-frame indexes.
 * getExtent gives the tile bounds, and draw draws every tile at the frame position plus its
 * offset, with transform flags taken from the offsets' upper bits. Both read loader.resources at
 * the tile ids and return early when the frame has no tiles.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class SpriteGroup 
{
    /**
     * tileIds, xOffsets and yOffsets are parallel arrays of the same length; each offset packs a
     * coordinate together with flag bits 13 and 14.
     */
    private short[] tileIds;
    private short[] xOffsets;
    private short[] yOffsets;
    /**
     * A row stays null when its stored count is 0.
     */
    protected short[][] subFrames;

    public final void read(DataInputStream stream) throws IOException 
    {
        ResourceLoader loader = ResourceLoader.getInstance();
        short count;
        // A count of 0 or less leaves the arrays null and the loop reads no tiles.
        if ((count = TextUtil.readShort(stream)) > 0)
        {
            this.tileIds = new short[count];
            this.xOffsets = new short[count];
            this.yOffsets = new short[count];
        }
        for (int i = 0; i < count; ++i) 
        {
            this.tileIds[i] = TextUtil.readShort(stream);
            this.xOffsets[i] = TextUtil.readShort(stream);
            this.yOffsets[i] = TextUtil.readShort(stream);
            // Asks for each tile's resource as it is read, since getExtent and draw index
            // loader.resources by these ids.
            loader.requestResource(this.tileIds[i]);
        }
        int subCount;
        if ((subCount = stream.read()) > 0) {
            this.subFrames = new short[subCount][];
            for (int i = 0; i < subCount; ++i) {
                int partCount;
                if ((partCount = stream.read()) > 0) 
                {
                    this.subFrames[i] = new short[partCount];
                    for (int j = 0; j < partCount; ++j) 
                    {
                        this.subFrames[i][j] = TextUtil.readShort(stream);
                    }
                }
            }
        }
    }

    /**
     * Axis 0 gives the smallest x and axis 1 the smallest y; axis 2 gives the width as the largest
     * right edge minus the smallest x, and axis 3 the height in the same way; any other axis gives
     * -1. Tiles at x 0 with width 10 and at x 5 with width 20 give a width of 25 - 0 = 25.
     */
    public final int getExtent(final int axis) {
        if (this.tileIds == null || this.tileIds.length == 0) 
        {
            return 0;
        }
        ResourceLoader loader = ResourceLoader.getInstance();
        int result = -1;
        switch (axis) 
        {
            case 0: 
                {
                    result = wrapCoord(this.xOffsets[0]);
                    for (int i = 1; i < this.xOffsets.length; ++i) {
                        int n;
                        if ((n = wrapCoord(this.xOffsets[i])) < result) {
                            result = n;
                        }
                    }
                    break;
                }
            case 1: 
                {
                    result = wrapCoord(this.yOffsets[0]);
                    for (int i = 1; i < this.yOffsets.length; ++i) {
                        int n;
                        if ((n = wrapCoord(this.yOffsets[i])) < result) {
                            result = n;
                        }
                    }
                    break;
                }
            case 2: 
                {
                    int maxValue = 0;
                    
                    for (int j = 0; j < this.tileIds.length; ++j) {
                        
                        int n = wrapCoord(this.xOffsets[j]) + ((PngResource)loader.resources[this.tileIds[j]]).getWidth();
                        // The first tile seeds the maximum, so the result is correct even when
                        // every right edge is negative.
                        if (j == 0 || n > maxValue) {
                            maxValue = n;
                        }
                    }
                    result = maxValue - this.getExtent(0);
                    break;
                }
            case 3: 
                {
                    int maxValue = 0;
                    for (int k = 0; k < this.tileIds.length; ++k) {
                        int n = wrapCoord(this.yOffsets[k]) + ((PngResource)loader.resources[this.tileIds[k]]).getHeight();
                        if (k == 0 || n > maxValue) {
                            maxValue = n;
                        }
                    }
                    result = maxValue - this.getExtent(1);
                    break;
                }
        }
        return result;
    }
    public final void draw(final Graphics graphics, final int n, final int n2) {
        if (this.tileIds == null || this.tileIds.length == 0) {
            return;
        }
        ResourceLoader loader = ResourceLoader.getInstance();
        for (int i = 0; i < this.tileIds.length; ++i) {
            // bits 13-14 of both offsets carry the tile's transform flags
            byte flags;
            // The x offset's bits 13 and 14 become flag bits 2 and 3, and the y offset's become
            // bits 0 and 1, giving a value from 0 to 15.
            flags = (byte)((this.xOffsets[i] & 0x6000) >>> 11 | (this.yOffsets[i] & 0x6000) >>> 13);
            short dx = wrapCoord(this.xOffsets[i]);
            short dy = wrapCoord(this.yOffsets[i]);
            ((PngResource)loader.resources[this.tileIds[i]]).draw(graphics, n + dx, n2 + dy, flags);
        }
    }
    
    // Removes the flag bits from a packed offset, keeping negative values negative.
    private static short wrapCoord(final short n) {
        // A positive offset keeps its low 13 bits, so 0x2005 gives 5; a negative one gets bits 13
        // and 14 set again, so 0x9FFD gives -3.
        return (n >= 0) ? ((short)(n & 0x1FFF)) : ((short)(n | 0x6000));
    }
}
