/**
 * Keeps a fixed-capacity list of labels, each with a flag, a cursor and a scroll window. The
 * constructor takes the row height from the font when unit is 0 or less: fontHeight for kind 0,
 * otherwise the height of the normalStyle font. It then fits total / unit whole rows, for example
 * 5 rows for a total of 100 and a unit of 18. addLabel appends until capacity is reached, and a
 * capacity of 0 or less leaves the arrays null, so addLabel does nothing. The flags decide where
 * the cursor can stop: moveUp and moveDown skip unflagged entries and give up after a full circle,
 * so the cursor stays put when nothing is flagged; they need count above 0. Adding count before
 * the modulo keeps the index valid, so cursor 0 with count 5 steps to 4. showCursor scrolls by the
 * least amount, so rows 5, cursor 7 and topIndex 2 give topIndex 3. countChecked counts flags only
 * below limit, which starts at 0, so it returns 0 until limit is set.
 */
public final class ItemList 
{
    public int top;
    public int unit;
    public int kind;
    public int normalStyle;
    public int cursorStyle;
    public int rows;
    public int count;
    public int limit;
    public int extra;
    public String[] labels;
    public boolean[] checked;
    public int cursor;
    public int topIndex;
    private int capacity;
    private GameScreen2 config;

    public ItemList(int top, int total, int unit, int kind, int normalStyle, int cursorStyle, int capacity)
    {
        this.top = top;
        this.normalStyle = normalStyle;
        this.cursorStyle = cursorStyle;
        this.kind = kind;
        this.config = GameScreen2.getSettings();
        if (unit <= 0) 
        {
            if (kind == 0) 
            {
                this.unit = this.config.fontHeight;
            }
            else 
            {
                GameScreen2.getSettings().resourceHolder.setFontId(normalStyle);
                this.unit = GameScreen2.getSettings().resourceHolder.getHeight();   
            }
        }
        else
        {
            this.unit = unit;
        }
        this.rows = total / this.unit;
        this.capacity = capacity;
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
        this.checked[this.count] = b;
        ++this.count;
    }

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

    public final void setSelected(final int index, final boolean b) 
    {
        this.checked[index] = b;
    }

    public final int getCursor() 
    {
        return this.cursor;
    }

    /**
     * Moves the cursor to the previous checked entry, wrapping from the first to the last, and
     * scrolls topIndex so that topIndex <= cursor < topIndex + rows.
     */
    public final void moveUp() 
    {
        int i = this.cursor;
        do 
        {
            i = (i - 1 + this.count) % this.count;
        } 
        while (!this.checked[i] && i != this.cursor);
        this.cursor = i;
        this.showCursor();
    }

    /**
     * Moves the cursor to the next checked entry, wrapping from the last to the first, and
     * scrolls topIndex like moveUp.
     */
    public final void moveDown() 
    {
        int i = this.cursor;
        do 
        {
            i = (i + 1) % this.count;
        } 
        while (!this.checked[i] && i != this.cursor);
        this.cursor = i;
        this.showCursor();
    }

    private void showCursor() 
    {
        if (this.cursor < this.topIndex) 
        {
            this.topIndex = this.cursor;
        }
        else if (this.cursor >= this.topIndex + this.rows) 
        {
            this.topIndex = this.cursor - this.rows + 1;
        }
    }
}
