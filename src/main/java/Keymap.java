/**
 * The device: the phone's key codes for left soft, right soft, up, down, left, right and fire,
 * in the order the touch areas use them (the JAD can replace them), the size of the off-screen
 * buffer and the width of the black frame around the play area.
 */
final class Keymap {
	static int[] keyCodes = {-6, -7, -1, -2, -3, -4, -5};

	static int bufferWidth = 240;

	static int bufferHeight = 320;

	static int frameBorder = 2;
}
