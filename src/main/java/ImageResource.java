/**
 * Marks a StreamLoader as an image resource, adding no members.
 */
public interface ImageResource extends StreamLoader {
}
