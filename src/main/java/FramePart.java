/*
 * Reads a frame list from a stream, a count byte and then that many SpriteGroup records, and hands
 * drawing and measuring to the chosen group. Until frames have been read, size and getValue give 0
 * and drawFrame draws nothing.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class FramePart
{
    protected SpriteGroup[] frames;

    public final void read(final DataInputStream dataInputStream) throws IOException 
    {
        final int count;
        // read() returns -1 at the end of the stream; that value or a zero count leaves frames
        // null.
        if ((count = dataInputStream.read()) > 0) 
        {
            this.frames = new SpriteGroup[count];
            for (int i = 0; i < count; ++i) 
            {
                final SpriteGroup group;
                (group = new SpriteGroup()).read(dataInputStream);
                this.frames[i] = group;
            }
        }
    }

    public final int size() {
        if (this.frames == null) {
            return 0;
        }
        return this.frames.length;
    }

    /**
     * The frame index is used as given and must lie in 0..size()-1. axis selects the axis, as in
     * SpriteGroup.getExtent.
     */
    public final int getValue(final int frame, final int axis) {
        if (this.frames == null || this.frames.length == 0) {
            return 0;
        }
        return this.frames[frame].getExtent(axis);
    }

    public final void drawFrame(final Graphics graphics, final int frame, final int x, final int y) 
    {
        if (this.frames == null || this.frames.length == 0) 
        {
            return;
        }
        // Unlike getValue, drawing wraps the frame index, so with 5 frames frame 7 draws frame 2.
        final int n3 = frame % this.frames.length;
        this.frames[n3].draw(graphics, x, y);
    }
}
