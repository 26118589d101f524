import java.io.DataInputStream;
import java.io.IOException;

/**
 * <p>场景地图数据块。</p>
 *
 * <p>从输入流中读取地图的自定义数据、各层格子数据以及该地图需要使用的
 * 资源编号。</p>
 */
public final class StageData implements StreamLoader {

    /**
     * 起始资源ID。
     */
    private short startIndex;
    /**
     * 自定义数据
     */
    private byte[] tileData;
    /**
     * 地图层数据
     */
    private Cell[][][] cells;

    /**
     * 载入场景地图数据
     */
    public final StreamLoader load(DataInputStream in, int len) {
        StageData sd = null;
        try {
            sd = new StageData();
            sd.createFromStream(in, ResourceLoader.getInstance());
        } catch (IOException ex) {
            System.out.println("Stage create exception:");
            ex.printStackTrace();
        }

        return sd;
    }

    private void createFromStream(DataInputStream in,
                                  ResourceLoader loader) throws IOException {
        // A negative start id means no start resource is requested.
        startIndex = TextUtil.readShort(in);
        if (startIndex >= 0) {
            loader.requestResource(startIndex);
        }

        int height = in.read();
        int width = in.read();
        int customDataSize = in.read();
        // A single byte gives the size, so custom data is 0 to 255 bytes.
        tileData = new byte[customDataSize];
        in.readFully(tileData);

        int layerSize = in.read();
        cells = new Cell[layerSize][height][width];
        for (int l = 0; l < layerSize; l++) {
            for (int h = 0; h < height; h++) {
                for (int w = 0; w < width; w++) {
                    // The byte 127 marks an empty cell; that slot stays null and no values follow
                    // it in the stream.
                    int temp = in.read();
                    // 判断格子有东西
                    if (temp != 127) {
                        Cell cell = ((Cell) null).copy();
                        cells[l][h][w] = cell;
                        int cellSize = cell.getSize();
                        for (int k = 0; k < cellSize; k++) {
                            // Each value in the cell is a short read in order, getSize() of them
                            // per cell.
                            cell.setValue(k, TextUtil.readShort(in));
                        }
                    }
                }
            }
        }

        int tileSetSize = 0;

        // 读取该地图需要使用的所有可显示对象集合
        tileSetSize = in.read();
        // Every id listed is requested from the loader when the map is loaded.
        for (int i = 0; i < tileSetSize; ++i) {
            ResourceLoader.getInstance().requestResource(TextUtil
                    .readShort(in));
        }
    }

}
