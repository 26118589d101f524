import java.io.DataInputStream;

/**
 * Builds an instance from the stream. The version argument is passed through for implementations
 * to interpret.
 */
public interface StreamLoader {
    public StreamLoader load(DataInputStream stream, int version);
}
