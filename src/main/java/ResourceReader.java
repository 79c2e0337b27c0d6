/*
 * Opens a classpath resource by name through Class.getResourceAsStream, which returns null when
 * none exists.
 */
import java.io.InputStream;

public final class ResourceReader {
	public final InputStream openResource(String name) {
		return this.getClass().getResourceAsStream(name);
	}
}
