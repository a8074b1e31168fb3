package unnamed;

/**
 * Holds build constants as static fields.
 */
public final class BuildInfo 
{
	/** Build number. */
	public static int buildNumber = 1674;
	/** Version. */
	public static String version = "3.2.0";
	/** Build date. */
	public static String buildDate = "20231024";

	/** Debug mode. */
	public static boolean debugMode = false; 

	/** Log level. */
	public static int logLevel = 3;
}
