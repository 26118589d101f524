public final class ItemList 
{
    public int id;
    public int unit;
    public int kind;
    public int x;
    public int y;
    public int rows;
    public int count;
    public int limit;
    public int extra;
    public String[] labels;
    public boolean[] checked;
    private int capacity;
    private GameScreen2 config;

    /**
     * rows is total divided by the row height, so a total of 100 with a unit of 16 gives 6 rows. A
     * unit of zero or less is replaced by the font height for kind 0, and otherwise taken from
     * resourceHolder.
     */
    public ItemList(int id, int total, int unit, int kind, int x, int y, int capacity)
    {
        this.id = id;
        this.x = x;
        this.y = y;
        this.kind = kind;
        this.config = (GameScreen2) GameScreen2.getSettings();
        if (unit <= 0) 
        {
            if (kind == 0) 
            {
                this.unit = this.config.fontHeight;
            }
            else 
            {
                ((GameScreen2) GameScreen2.getSettings()).resourceHolder.requestResource(x);
                this.unit = ((GameScreen2) GameScreen2.getSettings()).resourceHolder.getInstance();   
            }
        }
        else
        {
            this.unit = unit;
        }
        this.rows = total / this.unit;
        this.capacity = capacity;
        // A capacity of zero leaves both arrays null. addLabel then always returns early, because
        // count is 0 and 0 >= 0.
        if (this.capacity > 0) 
        {
            this.labels = new String[this.capacity];
            this.checked = new boolean[this.capacity];
        }
        this.count = 0;
    }

    public final void addLabel(final String s, final boolean b) 
    {
        if (this.count >= this.capacity) 
        {
            return;
        }
        this.labels[this.count] = s;
        // A new label always starts checked.
        this.checked[this.count] = true;
        ++this.count;
    }

    /**
     * Counts checked labels among the first limit entries. Example: count 5, limit 3 and all
     * checked gives 3. A limit of 0 gives 0.
     */
    public final int countChecked() 
    {
        int n = 0;
        for (int i = 0; i < this.count; ++i) 
        {
            if (i == this.limit) 
            {
                break;
            }
            if (this.checked[i]) 
            {
                ++n;
            }
        }
        return n;
    }
}
