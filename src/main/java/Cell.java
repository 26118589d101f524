/**
 * Holds an indexed list of int values; copy returns a separate Cell with the same contents.
 */
public interface Cell {
    int getValue(int index);

    void setValue(int index, int value);

    int getCount();

    Cell copy();

    int getSize();
}
