import java.io.DataInputStream;

/**
 * Builds an instance from the stream. len is the length of the resource's body, the bytes after
 * its type byte.
 */
public interface StreamLoader {
    public StreamLoader load(DataInputStream stream, int len);
}
