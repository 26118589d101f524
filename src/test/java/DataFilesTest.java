import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Hashtable;

import org.junit.Test;

/**
 * Every data file the build makes reads back through the game's own loaders without error: both
 * resource packs with every id requested, and the fighter, CPU, key, projectile and stage tables.
 * The .ftg readers report a read error only on System.err, so that is watched too. A map reads
 * whole from a stream that gives a byte at a time.
 */
public class DataFilesTest {

    @Test
    public void everyDataFileReadsBackThroughTheGamesLoaders() throws Exception {
        MenuScreen c = GameHarness.startGame(null, 1000);
        c.pauseGame(); // the game's frames stop, so its loader (the shared instance the frame sets use) is free
        Thread.sleep(300);
        ByteArrayOutputStream errors = new ByteArrayOutputStream();
        PrintStream err = System.err;
        Thread reader = Thread.currentThread();
        System.setErr(new PrintStream(errors, true) {
            public void write(byte[] b, int off, int len) {
                if (Thread.currentThread() == reader) {
                    super.write(b, off, len);
                } else {
                    err.write(b, off, len);
                }
            }
        });
        try {
            ResourceLoader logo = pack("logo_d", "logo_r", false, new StreamLoader[] {null, new FrameSet(), new PngResource(),
                null, null, null, null, new TextResource()});
            assertTrue(((TextResource) logo.getResource(0)).getStrings().length >= 3);
            ResourceLoader main = pack("d", "r", true, new StreamLoader[] {new SpriteLayer(), new FrameSet(), new PngResource(),
                new HelpScene(), new PngImageLoader(), new StageData(), new MapLoader(), new TextResource(), new ShortGridResource()});
            assertTrue(main.resources.length >= 3629);
            assertTrue(main.getResource(0) instanceof SpriteLayer);
            for (int id = 3623; id <= 3628; id++) {
                assertTrue(((ShortGridResource) main.getResource(id)).getGrid()[0].length >= 2);
            }

            FightScene scene = new FightScene(c);
            for (int kind = 0; kind < 8; kind++) {
                PlayerState fighter = new PlayerState();
                fighter.setValue(0, kind);
                FrameTable frames = new FrameTable();
                frames.loadFrames(kind);
                for (byte[] moves : FightScene.moveTable[kind]) {
                    for (byte action : moves) {
                        assertNotNull("i" + kind + " action " + action, frames.getFrames(action));
                    }
                }
                for (int action : new int[] {1, 4, 9, 14, 19, 22, 25, 29, 33, 36, 37, 41, 70, 71, 73, 81, 84, 88}) {
                    assertNotNull("i" + kind + " action " + action, frames.getFrames(action));
                }
                MoveSelector moves = new MoveSelector(scene, c, fighter);
                moves.loadTables();
                assertTrue(moves.tables.size() > 0 && MoveSelector.sharedTables.size() > 0);
                BehaviorSelector cpu = new BehaviorSelector(c, fighter);
                cpu.setState(fighter);
                assertTrue(((Hashtable) FightSteps.peek(cpu, "table")).size() > 0);
                Actor shot = new Actor(c, main, fighter);
                shot.loadRecords();
                assertEquals("w" + kind, kind != 2, FightSteps.peek(shot, "records") != null);
            }
            for (int mode = 0; mode < 2; mode++) {
                scene.mode = mode;
                PatternMatcher keys = new PatternMatcher(scene, c);
                keys.init();
                assertTrue(((byte[][]) FightSteps.peek(keys, "sequences")).length > 0);
                assertTrue(((Hashtable) FightSteps.peek(keys, "patterns")).size() > 0);
            }
            for (int stageId : new int[] {35, 118, 119, 120}) {
                scene.setStageIndex(stageId);
                FightScene2 stage = new FightScene2(scene, c);
                stage.loadScene();
                assertTrue("stage " + stageId, (Boolean) FightSteps.peek(stage, "ready"));
                assertTrue(((Object[]) FightSteps.peek(stage, "effects")).length >= 1);
            }
            mapBlocksReadWholeFromAStreamThatGivesOneByteAtATime();
        } finally {
            System.setErr(err);
        }
        assertEquals("", errors.toString());
    }

    /** A map's index and next-table blocks, one table of one row each, and no stage ids. */
    private static void mapBlocksReadWholeFromAStreamThatGivesOneByteAtATime() throws Exception {
        byte[] map = {2, 1, 0, 1, 1, 1, 9, 1, 0, 0, 5, 1, 0, 0, 7, 0};
        DataInputStream in = new DataInputStream(new FilterInputStream(new ByteArrayInputStream(map)) {
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 1));
            }
        });
        assertNotNull(new MapLoader().load(in, 0));
        assertEquals(-1, in.read());
    }

    /** Loads a pack at once (not in frame slices) into the game's loader, every id that holds data requested. */
    private static ResourceLoader pack(String index, String data, boolean header, StreamLoader[] types) throws Exception {
        ResourceLoader loader = ResourceLoader.getInstance();
        loader.setResourceTypes(types);
        loader.loadIndex(index);
        loader.useHeader = header;
        int[] offsets = (int[]) FightSteps.peek(loader, "resourceOffsets");
        int total = (Integer) FightSteps.peek(loader, "totalDataSize");
        for (int id = 0; id < offsets.length; id++) {
            if ((id + 1 < offsets.length ? offsets[id + 1] : total) > offsets[id]) {
                loader.requestResource(id);
            }
        }
        loader.batchMode = false;
        loader.preloadResources(data);
        boolean[] requested = (boolean[]) FightSteps.peek(loader, "requested");
        int count = 0;
        for (int id = 0; id < offsets.length; id++) {
            if (requested[id]) {
                assertNotNull(index + " id " + id, loader.getResource(id));
                count++;
            }
        }
        assertTrue(count > 0);
        return loader;
    }
}
