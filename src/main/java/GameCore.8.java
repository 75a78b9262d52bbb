import java.util.Vector;
import javax.microedition.lcdui.Image;

/**
 * Touch areas are rebuilt per menu state into a static list that every instance shares, and
 * pointer events hit-test against it.
 */
final class GameCore extends GameScreen implements Runnable {

    // Object fields
    private TextRenderer textRenderer = new TextRenderer();
    private Image backgroundImage;
    private Image arrowImage;
    private Image cursorImage;
    private Image lifeIcon;
    private Image buttonImage;
    private Image gameMode;
    private Image frameImage;
    private Image frameOverlay;
    private Image buttonImage2;
    private Image[] frameImages = new Image[5];
    private Image[] animFrames = new Image[5];
    private Image[] badgeImages = new Image[4];
    private int bottomBarHeight;
    private int cellSize;
    private int dotSize;
    private int destX;
    private int destY;
    private byte[] menuSelections = new byte[24];
    private byte[] itemCounts = new byte[24];
    private byte[] indexOffsets = new byte[24];
    private static Vector effects = new Vector();
    public int selectedValue;

    private void buildTouchAreas() {
        // The list is emptied first so areas from the previous state never fire; the states that
        // return early leave it empty.
        effects.removeAllElements();
        // States without touch areas
        if (this.offset == 17 || this.offset == 20 || this.offset == 23 || this.offset == 21
                || this.offset == 22) {
            return;
        }
        if (this.offset == 10 || this.offset == 12 || this.offset == 13) {
            return;
        }
        // Two rows above the bottom bar
        if (this.offset == 11) {
            // Starts three button heights above the bottom bar; for a 320 high screen, a 20 high
            // bar and 30 high buttons, top is 208 and the rows sit at 238 and 268.
            int top = this.screenHeight - 2 - this.bottomBarHeight;
            top -= AdvertLayout.buttonHeight * 3;
            // Both rows send the fire key and differ only in the index passed, 0 or 1.
            this.addIndexedTouchArea(0, top + AdvertLayout.buttonHeight, this.getWidth(), this.cellSize, Keymap.keyCodes[6], 0);
            this.addIndexedTouchArea(0, top + (AdvertLayout.buttonHeight << 1), this.getWidth(), this.cellSize, Keymap.keyCodes[6], 1);
            return;
        }
        // Left and right arrows beside the button
        if (this.offset == 6) {
            // Arrows exist only when this state has items.
            if (this.itemCounts[6] != 0) {
                int halfButtonWidth = this.buttonImage2.getWidth() / 2;
                int buttonTop = AdvertLayout.leftSpacing + AdvertLayout.buttonHeight / 2;
                int buttonBottom = buttonTop + this.buttonImage2.getHeight() + 2;
                // Both arrows are centred vertically on the span from buttonTop to buttonBottom.
                this.addTouchArea(this.halfWidth - halfButtonWidth - 2 - this.cellSize, (buttonTop + buttonBottom - this.cellSize - 8) / 2, this.cellSize + 2, this.cellSize + 4, Keymap.keyCodes[4]);
                this.addTouchArea(this.halfWidth + halfButtonWidth + 2, (buttonTop + buttonBottom - this.cellSize - 8) / 2, this.cellSize + 2, this.cellSize + 4, Keymap.keyCodes[5]);
            }
            return;
        }
        // Left/right arrows at the top, up/down arrows around the text
        if (this.offset == 5) {
            int arrowTop = AdvertLayout.leftSpacing + AdvertLayout.buttonHeight / 2;
            int textTop = AdvertLayout.leftSpacing + AdvertLayout.buttonHeight * 3;
            int arrowHeight = this.arrowImage.getHeight();
            this.addTouchArea((this.screenWidth - AdvertLayout.rightEdge) / 2 - 2, arrowTop - 2, this.cellSize + 4, this.cellSize + 4, Keymap.keyCodes[4]);
            this.addTouchArea(this.screenWidth - (this.screenWidth - AdvertLayout.rightEdge) / 2 - this.cellSize - 2, arrowTop - 2, this.cellSize + 4, this.cellSize + 4, Keymap.keyCodes[5]);
            this.addTouchArea(this.halfWidth - 2, textTop - this.textRenderer.lineSpacing - 4, arrowHeight + 4, arrowHeight + 4, Keymap.keyCodes[2]);
            this.addTouchArea(this.halfWidth - 2,
                    textTop + AdvertLayout.borderWidth * this.textRenderer.lineSpacing,
                    arrowHeight + 4, arrowHeight + 4, Keymap.keyCodes[3]);
            return;
        }
        // Arrows beside the selected frame
        if (this.offset == 2) {
            int arrowHeight = this.arrowImage.getHeight();
            int selection = this.menuSelections[2];
            // Offsets are stored as x,y pairs, so the pair index is twice the selection; the
            // selection must stay below 5 to index frameImages.
            int pointIndex = selection << 1;
            int frameWidth = this.frameImages[pointIndex / 2].getWidth();
            int frameHeight = this.frameImages[pointIndex / 2].getHeight();
            int arrowX = AdvertLayout.xOffsets[pointIndex] - this.cellSize;
            // Keeps the left arrow from starting off the left edge.
            if (arrowX < 0) {
                arrowX = 0;
            }
            this.addTouchArea(arrowX - 2, AdvertLayout.xOffsets[pointIndex + 1] + AdvertLayout.centerY + frameHeight / 2 - (arrowHeight >> 1) - 2, arrowHeight + 4, arrowHeight + 4, Keymap.keyCodes[4]);
            // Keeps the right arrow at least one cell inside the right edge.
            if ((arrowX = AdvertLayout.xOffsets[pointIndex] + frameWidth) > this.screenWidth - this.cellSize) {
                arrowX = this.screenWidth - this.cellSize;
            }
            this.addTouchArea(arrowX - 2, AdvertLayout.xOffsets[pointIndex + 1] + AdvertLayout.centerY + frameHeight / 2 - (arrowHeight >> 1) - 2, arrowHeight + 4, arrowHeight + 4, Keymap.keyCodes[5]);
            return;
        }
        // Arrows beside the cursor placed on the sprite point
        if (this.offset == 9) {
            int selection = this.menuSelections[9];
            int pointIndex = selection << 1;
            // Writes destX and destY as a side effect, from the points of the frame picked in
            // state 2, so that choice must be set before this state is built.
            this.destX = AdvertLayout.spritePoints[this.menuSelections[2]][pointIndex];
            this.destY = AdvertLayout.spritePoints[this.menuSelections[2]][pointIndex + 1];
            // The overlay is centred on screen, so the point is offset from its top-left corner
            // and then moved to the dot's centre.
            int centerX = this.halfWidth - this.frameOverlay.getWidth() / 2 + this.destX + this.dotSize / 2;
            int centerY = this.halfHeight - this.frameOverlay.getHeight() / 2 + this.destY + this.dotSize / 2;
            int halfCursorWidth = this.cursorImage.getWidth() / 2;
            int areaSize = this.cellSize + 4;
            int leftX = centerX - halfCursorWidth - this.cellSize - 2;
            int areaY = centerY - (this.cellSize >> 1) - 2;
            this.addTouchArea(leftX, areaY, areaSize, areaSize, Keymap.keyCodes[4]);
            // Right area x is leftX plus the cursor width plus cellSize, which mirrors the left
            // area around the cursor.
            this.addTouchArea(leftX + halfCursorWidth * 2 + this.cellSize, areaY, areaSize, areaSize, Keymap.keyCodes[5]);
            return;
        }
        // Arrows beside one of three columns
        if (this.offset == 7) {
            int iconHeight = this.gameMode.getHeight();
            int columnX = 0;
            // Columns sit at a quarter, a half and three quarters of the width; any other
            // selection leaves columnX at 0.
            switch (this.menuSelections[7]) {
                case 0:
                    columnX = this.halfWidth / 2 - iconHeight / 2;
                    break;
                case 1:
                    columnX = this.halfWidth - iconHeight / 2;
                    break;
                case 2:
                    columnX = this.halfWidth / 2 + this.halfWidth - iconHeight / 2;
            }
            this.addTouchArea(columnX - this.cellSize - 2, AdvertLayout.midX + iconHeight / 2 - (this.cellSize >> 1) - 2, this.cellSize + 4, this.cellSize + 4, Keymap.keyCodes[4]);
            this.addTouchArea(columnX + iconHeight - 2, AdvertLayout.midX + iconHeight / 2 - (this.cellSize >> 1) - 2, this.cellSize + 4, this.cellSize + 4, Keymap.keyCodes[5]);
            return;
        }
        // Everything else: one row per visible item, plus scroll arrows
        int row = 0;
        // Only items with a flag above -1 get a row, capped at visibleRows, so the index passed
        // counts visible rows plus this state's offset, not raw item positions.
        for (int item = 0; item < this.itemFlags[this.offset].length; ++item) {
            if (this.itemFlags[this.offset][item] > -1 && row < AdvertLayout.visibleRows) {
                this.addIndexedTouchArea(0, AdvertLayout.gameAreaWidth + row * AdvertLayout.buttonHeight, this.getWidth(), this.cellSize, Keymap.keyCodes[6], row + this.indexOffsets[this.offset]);
                ++row;
            }
        }
        // Scroll arrows appear only when there are more items than fit; the down arrow goes just
        // below the last row that was added.
        if (this.itemCounts[this.offset] > AdvertLayout.visibleRows) {
            this.addTouchArea(this.cellSize - 2, AdvertLayout.gameAreaWidth - AdvertLayout.buttonHeight + 2, this.cellSize + 4, this.cellSize + 4, Keymap.keyCodes[2]);
        }
        if (this.itemCounts[this.offset] > AdvertLayout.visibleRows) {
            this.addTouchArea(this.cellSize - 2, AdvertLayout.gameAreaWidth + row * AdvertLayout.buttonHeight + 2, this.cellSize + 4, this.cellSize + 4, Keymap.keyCodes[3]);
        }
    }

    private void addTouchArea(int x, int y, int width, int height, int keyCode) {
        GameCore.effects.addElement(new TouchArea(this, x, y, width, height, keyCode));
    }

    private void addIndexedTouchArea(int handler, int y, int width, int height, int keyCode, int index) {
        GameCore.effects.addElement(new TouchArea(this, 0, y, width, height, keyCode, index));
    }

    /**
     * In state -9 the value selects the language instead of a menu entry; otherwise it is narrowed
     * to a byte.
     */
    public final void setValue(int value) {
        if (this.stateCode == -9) {
            this.language = value;
            return;
        }
        this.menuSelections[this.offset] = (byte) value;
    }

    public final void sendKey(int keyCode, boolean isKeyPressed) {
        if (isKeyPressed) {
            this.keyPressed(keyCode);
        } else {
            this.keyReleased(keyCode);
        }
    }

    /**
     * Soft key checks run before the touch area loop, and both can act on the same tap.
     */
    private void handlePointer(int x, int y, boolean isKeyPressed) {

        // In state -8 a tap between the top and bottom bars sends the fire key
        if (this.stateCode == -8) {
            // The band excludes one button height at the top and the bottom bar plus a 4 pixel
            // gap.
            if (x >= 0 && x <= this.screenWidth && y >= AdvertLayout.buttonHeight
                    && y <= this.screenHeight - AdvertLayout.buttonHeight - 4) {
                this.sendKey(Keymap.keyCodes[6], isKeyPressed);
            }

            return;
        }

        // Taps on the soft key areas in the bottom corners send the soft keys
        if (this.stateCode == -9) {
            if (x >= GameScreen.softKeyMargin && x <= GameScreen.softKeyMargin + this.bottomBarHeight + 2
                    && y >= this.getHeight() - 2 - this.bottomBarHeight
                    && y <= this.getHeight()) {
                this.sendKey(Keymap.keyCodes[0], isKeyPressed);
            }

            // With swapped keys the right corner sends the same key as the left.
            if (swapFireKeys
                    && x <= this.getWidth() - GameScreen.softKeyMargin
                    && x >= this.getWidth() - GameScreen.softKeyMargin - 2 - this.bottomBarHeight
                    && y >= this.getHeight() - 2 - this.bottomBarHeight
                    && y <= this.getHeight()) {
                this.sendKey(Keymap.keyCodes[0], isKeyPressed);
            }
        } else if (this.stateCode == -2) {
            if (x >= GameScreen.softKeyMargin && x <= GameScreen.softKeyMargin + 2 + this.bottomBarHeight
                    && y >= this.screenHeight - 2 - this.bottomBarHeight
                    && y <= this.screenHeight) {
                // Swapping keeps each corner's key code but exchanges the sets of states in which
                // each corner responds; the left set here matches the right set used when swapped.
                if (!swapFireKeys
                        && (this.offset == 10 || this.offset == 7 || this.offset == 9
                        || this.offset == 2 || this.offset == 0 || this.offset == 8
                        || this.offset == 16 || this.offset == 14 || this.offset == 17
                        || this.offset == 18 || this.offset == 11 || this.offset == 15
                        || this.offset == 13 || this.offset == 4 || this.offset == 1
                        || this.offset == 12 || this.offset == 19 || this.offset == 20
                        || this.offset == 23 || this.offset == 21 || this.offset == 22)) {
                    this.sendKey(Keymap.keyCodes[0], isKeyPressed);
                } else if (swapFireKeys
                        && (this.offset == 10 || this.offset == 7 || this.offset == 9
                        || this.offset == 2 || this.offset == 5 || this.offset == 6
                        || this.offset == 17 || this.offset == 1 || this.offset == 20
                        || this.offset == 23 || this.offset == 21 || this.offset == 22)) {
                    this.sendKey(Keymap.keyCodes[0], isKeyPressed);
                }
            } else if (x <= this.screenWidth - GameScreen.softKeyMargin
                    && x >= this.screenWidth - GameScreen.softKeyMargin - 2 - this.bottomBarHeight
                    && y >= this.screenHeight - 2 - this.bottomBarHeight
                    && y <= this.screenHeight) {
                if (!swapFireKeys
                        && (this.offset == 10 || this.offset == 7 || this.offset == 9
                        || this.offset == 2 || this.offset == 5 || this.offset == 6
                        || this.offset == 17 || this.offset == 1 || this.offset == 20
                        || this.offset == 23 || this.offset == 21 || this.offset == 22)) {
                    this.sendKey(Keymap.keyCodes[1], isKeyPressed);
                } else if (swapFireKeys
                        && (this.offset == 10 || this.offset == 7 || this.offset == 9
                        || this.offset == 2 || this.offset == 0 || this.offset == 8
                        || this.offset == 16 || this.offset == 14 || this.offset == 17
                        || this.offset == 18 || this.offset == 11 || this.offset == 15
                        || this.offset == 13 || this.offset == 4 || this.offset == 1
                        || this.offset == 12 || this.offset == 19 || this.offset == 20
                        || this.offset == 23 || this.offset == 21 || this.offset == 22)) {
                    this.sendKey(Keymap.keyCodes[1], isKeyPressed);
                }
            }
        } else if (this.stateCode == -1) {
            if (x < this.halfWidth - this.frameImage.getWidth() >> 2
                    || x > this.halfWidth + (this.frameImage.getWidth() >> 2)
                    || y < this.screenHeight - this.frameImage.getHeight() - 4
                    || y > this.screenHeight) {
                // Only one corner is active in this state: the left when swapped, the right when
                // not.
                if (swapFireKeys
                        && x >= GameScreen.softKeyMargin
                        && x <= GameScreen.softKeyMargin + 2 + this.bottomBarHeight
                        && y >= this.screenHeight - 2 - this.bottomBarHeight
                        && y <= this.screenHeight) {
                    this.sendKey(Keymap.keyCodes[0], isKeyPressed);
                } else if (!swapFireKeys
                        && x <= this.screenWidth - GameScreen.softKeyMargin
                        && x >= this.screenWidth - GameScreen.softKeyMargin - 2 - this.bottomBarHeight
                        && y >= this.screenHeight - 2 - this.bottomBarHeight
                        && y <= this.screenHeight) {
                    this.sendKey(Keymap.keyCodes[1], isKeyPressed);
                }
            }
        }

        // Every area containing the point is dispatched, so overlapping areas all fire.
        for (int index = 0; index < GameCore.effects.size(); ++index) {
            TouchArea area = (TouchArea) GameCore.effects.elementAt(index);
            if (x >= area.left && y >= area.top && x <= area.left + area.width && y <= area.top + area.height) {
                // Remember the current selection before the area's key is dispatched
                if (this.stateCode == -9) {
                    this.selectedValue = this.language;
                } else if (this.stateCode == -2) {
                    this.selectedValue = this.menuSelections[this.offset];
                }
                // Press or release virtual key based on current pointer state
                area.dispatch(isKeyPressed);
            }
        }

    }

    protected final void pointerDragged(int x, int y) {
        // Dragging does nothing
    }

    /**
     * Order matters: in state -1 fire is sent first, then corner emulation, then the soft key and
     * area checks, so one tap can send several keys.
     */
    protected final void pointerPressed(int x, int y) {
        // In state -1 any tap presses fire
        if (this.stateCode == -1) {
            sendKey(Keymap.keyCodes[6], true);
        }
        // Taps in the top corners emulate number keys
        if (GameScreen.cheatsEnabled) {
            this.handleScreenEdge(x, y, true);
        }
        // Start handling pointer press
        this.handlePointer(x, y, true);
    }

    protected final void pointerReleased(int x, int y) {
        // In state -1 any tap releases fire
        if (this.stateCode == -1) {
            sendKey(Keymap.keyCodes[6], false);
        }
        // Taps in the top corners emulate number keys
        if (GameScreen.cheatsEnabled) {
            this.handleScreenEdge(x, y, false);
        }
        // Start handling pointer release
        this.handlePointer(x, y, false);
    }

    private void handleScreenEdge(int x, int y, boolean pressed) {
        // Emulate * key press for the top-left corner
        if (this.offset == 0 && x > 0 && x < GameScreen.ticks && y > 0 && y < GameScreen.ticks) {
            this.sendKey('*', pressed);
        }

        // This corner only acts while tickCounter is exactly 6.
        if (this.offset == 5 && GameScreen.tickCounter == 6 && x > 0
                && x < GameScreen.ticks && y > 0 && y < GameScreen.ticks) {
            this.sendKey('*', pressed);
        }

        if (this.stateCode == -1) {
            // Emulate 7 key for the top-left corner and 9 key for the top-right corner
            if (x > 0 && x < GameScreen.ticks && y > 0 && y < GameScreen.ticks) {
                this.sendKey('7', pressed);
                // Returning stops a single tap from sending both 7 and 9 when the two corners
                // overlap on a narrow screen.
                return;
            }
            if (x > this.screenWidth - GameScreen.ticks && x < this.screenWidth && y > 0 && y < GameScreen.ticks) {
                this.sendKey('9', pressed);
            }
        }
    }

    public final void sizeChanged(int w, int h) {
        // Size changes are ignored
    }
}
