/**
 * Holds one shared ResourceReader, created when the class loads.
 */
public final class GameHolder {
	public static ResourceReader resourceReader = new ResourceReader();
}
