/**
 * Device constants read by the layout when it loads.
 */
final class GameConstants {
	/** Rows added to the six list rows of a menu. */
	static int baseOffset = 0;
}
