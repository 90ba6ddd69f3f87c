package lansalor.android.utility.json;

/**
 * Gives HTTP requests the shared Json.GSON, so their dates use the same format.
 */
public interface JsonHelper extends Json {
}
