/*
 * Loads a frame set whose stream begins with an int grid. readFrames reads row and column counts
 * as signed bytes, fills grid row by row with readInt, for example 6 ints for 2 rows and 3
 * columns, and then lets FrameSet read the frames. load ignores len, builds a new instance from
 * the stream, and returns null if reading fails.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class HelpScene extends FrameSet {
    private int[][] grid;
    
    public final StreamLoader load(final DataInputStream dataInputStream, final int len) 
    {
        try 
        {
            final HelpScene scene;
            (scene = new HelpScene()).readFrames(dataInputStream);
            return scene;
        }
        catch (IOException ex) 
        {
            ex.printStackTrace();
            return null;
        }
    }
    
    protected final void readFrames(final DataInputStream dataInputStream) throws IOException {
        final byte byte1;
        final byte byte2;
        final int countOfRows = byte1 = dataInputStream.readByte();
        final int countOfColumns = byte2 = dataInputStream.readByte();
        this.grid = new int[countOfRows][countOfColumns];
        for (int i = 0; i < byte1; ++i) {
            for (int j = 0; j < byte2; ++j) {
                this.grid[i][j] = dataInputStream.readInt();
            }
        }
        super.readFrames(dataInputStream);
    }
}
