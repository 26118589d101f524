import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

/**
 * <p>
 * 按键模式匹配器。
 * </p>
 *
 * <p>
 * <code>PatternMatcher</code>分析输入的按键序列，判断其符合的组合模式，
 * 并给出匹配结果对应的按键串。
 * </p>
 */
public final class PatternMatcher {

    private Hashtable patterns;
    private byte[][] sequences;
    private byte[] patternIds;

    private boolean[] active;
    private byte[] positions;

    private int currentKey;// 即时输入的组合键
    private int targetKey;// 按键与偏移合成的目标值
    private int matchedId;// 最终组合结果,由PatternId表示
    private int idleTicks;// 空闲计数
    private int offset;// 组合标志

    private boolean matched;// 模式表是否已经载入

    private MenuScreen host;// 部件主体
    private FightScene context;

    /**
     * 构造函数
     *
     * @param context 战斗场景
     */
    public PatternMatcher( FightScene context,
                          MenuScreen host) {
        this.host = host;
        this.context = context;
        // 成员变量初始化
        matched = false;
        idleTicks = 0;
        matchedId = -1;
        currentKey = -1;
        offset = -1;
        targetKey = -1;
    }

    /**
     * 模式匹配表的初始化及初始化玩家现有的组合键
     */
    public final void init() {
        DataInputStream dis;
        String filename = "";
        // 载入模式匹配表
        try {
            // 取最简单的key串存放到数组中
            filename = "k" + context.mode + ".ftg";
            Class type = GameScreen2.getSettings().getMidlet().getClass();
            dis = new DataInputStream(GameScreen.openResource(type, filename));
            dis.readByte();
            // The first byte is skipped; the second, read unsigned, is the number of sequences (0
            // to 255).
            int count = 0xff & dis.readByte(); // 总长度
            patternIds = new byte[count]; // 用来存放每组组合键的攻击索引
            sequences = new byte[patternIds.length][];

            int light = 0;// 每组组合键的长度
            int pos = 0;
            // 载入组合键具体内容
            while ((light = dis.read()) != -1) {
                patternIds[pos] = dis.readByte();// 复制组合出招索引
                sequences[pos] = new byte[light];
                for (int i = 0; i < light; i++) {// 复制组合串
                    sequences[pos][i] = dis.readByte();
                }
                pos++;
            }
            dis.close();

            // 载入按键情况标识串
            filename = "kc" + context.mode + ".ftg";

            type = GameScreen2.getSettings().getMidlet().getClass();
            dis = new DataInputStream(GameScreen.openResource(type, filename));
            dis.readByte();
            dis.readByte();
            patterns = new Hashtable();
            while (dis.read() != -1) {
                light = dis.readByte();
                byte[] keys = new byte[light];// 重要key访问存放的数组
                for (int i = 0; i < light; i++) {
                    keys[i] = dis.readByte();
                }
                light = dis.readByte();// 受影响的出招个数
                for (int i = 0; i < light; i++) {// 复制组合串
                    Integer index = new Integer(255 & dis.readByte());
                    // When several records map to the same id, the newer keys are put in front of
                    // the older ones.
                    if (!patterns.containsKey(index)) {// 首次初始化
                        patterns.put(index, keys);
                    } else {// 曾经初始化过，需要向其追加
                        byte[] t = (byte[]) patterns.get(index);
                        byte[] tt = new byte[t.length + keys.length];
                        for (int m = 0; m < tt.length; m++) {
                            if (m < keys.length) {
                                tt[m] = keys[m];
                            } else {
                                tt[m] = t[m - keys.length];
                            }
                        }
                        patterns.put(index, tt);
                    }
                }
            }
            dis.close();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        // On an IO error, sequences may still be null here, and this throws.
        positions = new byte[sequences.length];
        active = new boolean[sequences.length];
        // 初始化所有属性
        reset();
        matched = true;
    }

    /**
     * 方法用于获取键盘最新输入
     */
    public final void update() {
        if (!matched) {// 模式表还没有载入
            return;
        }
        currentKey = -1;
        offset = -1;
        if (host.pressedAction != -1) {// 按下按键
            // Key codes are offset by state: press +0, release +30, hold +60. A sequence byte of
            // 90+key accepts either a press or a hold.
            offset = 0;
            currentKey = host.pressedAction;
        } else if (host.heldAction != -1) {// 按住按键
            offset = 60;
            currentKey = host.heldAction;
        } else if (host.releasedAction != -1) {// 释放按键
            offset = 30;
            currentKey = host.releasedAction;
        }
        // When a press and a release arrive in the same tick, the released key is queued for the
        // next idle tick.
        if (host.pressedAction != -1 &&
                host.releasedAction != -1) {// 同时按下另外一键
            queuedKey = host.releasedAction;
        }
        if (offset != -1) {// 有按键输入，空闲计数清零
            idleTicks = 0;
        }

        // With the player facing direction 1, keys 5 and 6 are swapped so sequences stay relative
        // to the way the player faces.
        if (context.player1.getFacing() == 1) {// 交换按键5和6
            if (currentKey == 5) {
                currentKey = 6;
            } else if (currentKey == 6) {
                currentKey = 5;
            }
        }
    }

    private int queuedKey = -1;

    /**
     * 该方法推动匹配的进行
     */
    public final void advance() {
        if (!matched) {// 模式表还没有载入
            return;
        }
        matchedId = -1;
        // 两键同时按的特殊处理
        if (queuedKey != -1) {// 有其他键可以输入
            // A queued key is used only on a tick with no other input, and it starts matching from
            // scratch as a release.
            if (offset == -1) {// 本次没有按键输入
                reset();
                offset = 30;
                currentKey = queuedKey;
                queuedKey = -1;
            }
        }
        // 如果本次按键为空则累计空闲时间
        if (offset == -1) {
            idleTicks++;
            // Four idle ticks in a row drop all partial matches.
            if (idleTicks >= 4) {// 空闲过久则重置
                reset();
            }
            return;
        }
        targetKey = currentKey + offset;
        for (int i = 0; i < sequences.length; i++) {
            if (!active[i]) {
                continue;
            }
            boolean retractX = false;
            if (90 + currentKey ==
                    sequences[i][positions[i]] &&
                    (offset == 0 || offset == 60)) {
                retractX = true;
            }
            if (sequences[i][positions[i]] != targetKey && !retractX) {// 组合无效
                // A release that does not match leaves the sequence in progress, so releases
                // between steps are tolerated.
                if (offset != 30) {
                    active[i] = false;
                    positions[i] = 0;
                }
            } else {// 组合有效
                if (positions[i] == sequences[i].length - 1) {// 组合结束
                    // If several sequences finish on the same tick, the one with the lowest index
                    // wins.
                    if (matchedId < 0) {// 存放最新结果
                        matchedId = patternIds[i];
                    }
                    active[i] = false;
                    positions[i] = 0;
                } else {// 继续前进
                    positions[i]++;
                }
            }
        }
        // New sequences are started only when nothing completed this tick. A sequence of length 1
        // completes immediately without becoming active.
        if (matchedId < 0) {
            // 扫描所有组合键，寻找有无新组合开始
            for (int i = 0; i < sequences.length; i++) {
                if (!active[i]) {
                    boolean retractX = false;
                    if (90 + currentKey ==
                            sequences[i][positions[i]] &&
                            (offset == 0 || offset == 60)) {
                        retractX = true;
                    }
                    if (sequences[i][positions[i]] == targetKey ||
                            retractX) {
                        if (positions[i] == sequences[i].length - 1) {// 组合结束
                            if (matchedId < 0) {// 存放最新结果
                                matchedId = patternIds[i];
                            }
                        } else {
                            positions[i]++;
                            active[i] = true;
                        }
                    }
                }
            }
        }
        // Input ticks also count toward idleTicks, but update resets it to zero whenever a key is
        // seen.
        idleTicks++;
        currentKey = -1;
        offset = -1;
    }

    /**
     * 返回最近一次匹配结果对应的按键串
     */
    public final byte[] getMatchedKeys() {
        byte[] t = null;
        // Returns null when nothing matched on the last advance.
        if (matchedId < 0) {
            return t;
        }
        Integer index = new Integer(matchedId);
        t = (byte[]) patterns.get(index);
        return t;
    }

    /**
     * 重设成员变量
     */
    private void reset() {
        idleTicks = 0;
        currentKey = -1;
        offset = -1;
        targetKey = -1;
        for (int i = 0; i < sequences.length; i++) {
            positions[i] = 0;
            active[i] = false;
        }
    }
}
