/*
 * Part of the game's native stand-in (stubs/game/game.c): what the game received, for tests to read.
 */
package game;

public class GameCalls {

	static {
		System.loadLibrary("game");
	}

	/** The lines of the calls the game received since the last take, one per call. */
	public static native String take();
}
