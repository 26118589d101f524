/*
 * Picks an AI action code from data tables. setState must be called before choose: it loads the
 * shared table from "aipub.ftg" once for all instances and a per-kind table for stateA. Each
 * lookup walks nested tables keyed by a distance category, state's hitY and hitX, and a key found
 * from stateA.actionCode. It then rolls each candidate's chance in order. choose tries the
 * per-kind table first, then the shared one, and returns -1 when neither yields an action.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

public final class BehaviorSelector 
{
    /**
     * Static, so it is loaded once and shared by every instance.
     */
    private static Hashtable sharedTable;
    private Hashtable table;
    /**
     * category, subCategory, level and key hold the current lookup path; pickFrom rewrites them on
     * every call.
     */
    private int category;
    private int subCategory;
    private int level;
    private int key;
    private byte[][] candidates;
    private PlayerState stateA;
    private PlayerState state;
    private MenuScreen owner;
    /**
     * Groups of action codes; the index of the group holding stateA.actionCode, plus one, becomes
     * the lookup key.
     */
    private static final byte[][] TRAITS;
    
    public BehaviorSelector(final MenuScreen owner, final PlayerState stateA) 
    {
        super();
        this.owner = owner;
        this.stateA = stateA;
        this.table = new Hashtable();
    }
    private int pickFrom(final Hashtable table) {
        
        // Reset so that an action code found in no group ends the lookup with -1.
        this.key = -1;
        this.candidates = null;
        for (int i = 0; i < BehaviorSelector.TRAITS.length; ++i) 
        {
            for (int j = 0; j < BehaviorSelector.TRAITS[i].length; ++j) 
            {
                if (this.stateA.actionCode == BehaviorSelector.TRAITS[i][j]) 
                {
                    // Keys start at 1, so a code found in the third group gives key 3.
                    this.key = i + 1;
                    break;
                }
            }
            if (this.key >= 0) {
                break;
            }
        }
        if (this.key < 0) {
            return -1;
        }
        this.subCategory = this.state.hitY;
        this.level = this.state.hitX;
        final int abs;
        // Distance below a third of the screen width gives category 3, above two thirds gives 1
        // and ignores the hit values, and anything else gives 2; with width 240, distance 70 gives
        // 3, 200 gives 1, and 80 or 160 give 2.
        if ((abs = Math.abs(this.stateA.posX - this.state.posX)) < this.owner.screenWidth / 3) 
        {
            this.category = 3;
        }
        else if (abs > (this.owner.screenWidth << 1) / 3) 
        {
            this.category = 1;
            this.subCategory = -1;
            this.level = -1;
        }
        else 
        {
            this.category = 2;
        }
        final Hashtable hashtable2;
        Hashtable hashtable3;
        // A missing table at any level of the path ends the lookup with -1.
        if ((hashtable2 = (Hashtable)table.get(new Integer(this.category))) != null && (hashtable3 = (Hashtable)hashtable2.get(new Integer(this.subCategory))) != null) 
        {
            Hashtable hashtable4;
            if ((hashtable4 = (Hashtable)hashtable3.get(new Integer(this.level))) != null) 
            {
                this.candidates = (byte[][])hashtable4.get(new Integer(this.key));
                if (this.candidates != null) 
                {
                    for (int k = 0; k < this.candidates.length; ++k) 
                    {
                        // Each candidate gets its own roll, and it passes when randomInRange(0,
                        // 100) falls below its chance; a chance of 30 passes on rolls below 30.
                        if (this.owner.randomInRange(0, 100) < this.candidates[k][0]) 
                        {
                            final byte b2 = this.candidates[k][1];
                            // A stun code is returned only if tryChain accepts it; otherwise the
                            // next candidate is tried.
                            if (!this.stateA.isStunCode(b2) || this.stateA.tryChain(b2)) 
                            {
                                return this.candidates[k][1];
                            }
                        }
                    }
                }
            }
        }
        return -1;
    }
    public final int choose() 
    {
        int n;
        if ((n = this.pickFrom(this.table)) < 0) 
        {
            // The per-kind table has priority, and the shared table is only a fallback.
            n = this.pickFrom(BehaviorSelector.sharedTable);
        }
        return n;
    }
    
    public final void setState(final PlayerState state) 
    {
        this.state = state;
        // The first call from any instance loads the shared table, and later calls reuse it.
        if (BehaviorSelector.sharedTable == null) 
        {
            BehaviorSelector.sharedTable = new Hashtable();
            final String s = "aipub.ftg";
            
            loadTable(s, BehaviorSelector.sharedTable);
        }
        // For kind 3 the name becomes "ai3.ftg"; each call loads into the same instance table,
        // overwriting matching keys.
        final String s2 = new StringBuffer().append("ai").append(this.stateA.getKind()).append(".ftg").toString();
        
        loadTable(s2, this.table);
    }
    
    
    // Reads nested tables: category -> subCategory -> level -> key -> {chance, action} pairs.
    private static void loadTable(final String str, final Hashtable hashtable) 
    {
        try 
        {
            final DataInputStream dataInputStream = new DataInputStream(GameScreen2.getSettings().getMidlet().getClass().getResourceAsStream(str));
            // The two header bytes are skipped.
            dataInputStream.readByte();
            dataInputStream.readByte();
            int read;
            int n;
            byte b4;
            int read2;
            int n2;
            byte b6;
            int read3;
            int n3;
            byte b7;
            int read4;
            byte[][] array2;
            byte b9;
            byte b10;
            
            // Reads top-level records until the end of the stream; the top key comes from read()
            // and is unsigned, while deeper keys are signed bytes, each followed by an unsigned
            // count.
            while ((read = dataInputStream.read()) != -1) 
            {
                read2 = (0xFF & dataInputStream.readByte());
                final Hashtable hashtable2 = new Hashtable();
                
                for (n2 = 0; n2 < read2; ++n2) 
                {
                    b6 = dataInputStream.readByte();
                    read3 = (0xFF & dataInputStream.readByte());
                    final Hashtable hashtable3 = new Hashtable();
                    for (n3 = 0; n3 < read3; ++n3) 
                    {
                        b4 = dataInputStream.readByte();
                        final int n4 = (0xFF & dataInputStream.readByte());
                        final Hashtable hashtable4 = new Hashtable();
                        for (n = 0; n < n4; ++n) 
                        {
                            b7 = dataInputStream.readByte();
                            read4 = (0xFF & dataInputStream.readByte());
                            array2 = new byte[read4][2];
                            for (int k = 0; k < read4; ++k) {
                                b9 = dataInputStream.readByte();
                                b10 = dataInputStream.readByte();
                                // The file stores action before chance, and the pair is swapped
                                // into the {chance, action} order that pickFrom reads.
                                array2[k][0] = b10;
                                array2[k][1] = b9;
                            }
                            hashtable4.put(new Integer(b7), array2);
                        }
                        hashtable3.put(new Integer(b4), hashtable4);
                    }
                    hashtable2.put(new Integer(b6), hashtable3);
                }
                // A record is added only once it has been read completely, so an IOException keeps
                // earlier records and loses the one in progress.
                hashtable.put(new Integer(read), hashtable2);
            }
            dataInputStream.close();
            GameScreen2.getSettings();
            new StringBuffer().append("read ").append(str).append(" is succeed!").toString();
        }
        catch (IOException ex) 
        {
            GameScreen2.getSettings();
            new StringBuffer().append("read ").append(str).append(" error!").toString();
            ex.printStackTrace();
        }
    }
    static {
       TRAITS = new byte[][] {
            { 0 },
            { 2 },
            { 5, 6, 10, 11, 15, 16 } 
        };
    }
}
