/**
 * A rectangle of the screen that sends a key when tapped. An indexed area is a menu row: a first
 * tap moves the selection to its index, and a tap on the selected row sends its key.
 */
final class TouchArea {
	final int left;

	final int top;

	final int width;

	final int height;

	private final GameCore owner;

	private final int keyCode;

	private final int index;

	TouchArea(GameCore owner, int x, int y, int width, int height, int keyCode) {
		this(owner, x, y, width, height, keyCode, -1);
	}

	TouchArea(GameCore owner, int x, int y, int width, int height, int keyCode, int index) {
		this.owner = owner;
		this.left = x;
		this.top = y;
		this.width = width;
		this.height = height;
		this.keyCode = keyCode;
		this.index = index;
	}

	/** owner.selectedValue holds the selection from before this tap. */
	void dispatch(boolean pressed) {
		if (index < 0 || owner.selectedValue == index) {
			owner.sendKey(keyCode, pressed);
		} else if (pressed) {
			owner.setValue(index);
		}
	}
}
