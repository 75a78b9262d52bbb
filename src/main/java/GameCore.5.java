import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws every game state into the shared buffer; the state is chosen by stateCode and, for menus,
 * by offset.
 */
final class GameCore extends GameScreen implements Runnable {
  private FontRenderer textRenderer = new FontRenderer();
  private Image backgroundImage;
  private Image backgroundImage2;
  private Image arrowImage;
  private Image barImage;
  private Image cursorImage;
  private Image lifeIcon;
  private Image buttonImage;
  private Image gameMode;
  private Image cursorImage2;
  private Image bgImage;
  private Image frameOverlay;
  private Image buttonImage2;
  private Image[] animFrames = new Image[5];
  private Image[] badgeImages = new Image[4];
  private Image[] ghostFrames = new Image[5];
  private Image monsterLeftImage;
  private Image heartImage;
  private Image coinImage;
  private Image effectImage;
  private Image progressBar;
  private Image setFrame;
  private Image backFrame;
  private Image card;
  private Image light;
  private Image flashImage;
  private Image beamImage;
  private Image dropTwo;
  private Image teleport;
  private Image burstImage;
  private Image burstImageLeft;
  private Image handThree;
  private Image enemyImage;
  private Image panelImage;
  private int borderHeight;
  private int cellSize;
  private byte headHeight;
  private byte effectWidth;
  private byte[] animWidths = new byte[AdvertLayout.spriteCount];
  private byte[] ghostWidths = new byte[AdvertLayout.lastFrame];
  private byte[] menuSelections = new byte[24];
  private byte[] itemCounts = new byte[24];
  private byte menuIndex = 0;
  private int maxScrollPos;
  private int scrollPos;
  private byte animEndIndex;
  private byte idleTicks;
  private byte gridVisible = 0;
  private boolean exitRequested = false;
  private byte edgeCount = 0;
  /**
   * edgeCount must not exceed 8, the length of these arrays.
   */
  private int[] edgeTileX = new int[8];
  private int[] edgeTileY = new int[8];
  /**
   * The bolt uses points 0 to 14 only.
   */
  private int[] boltX = new int[24];
  private int[] boltY = new int[24];
  private byte frameToggle;
  private byte areaIndex;
  private int timeLeft;
  private int targetScore;
  private int currentHealth;
  private byte messageTimer;
  private byte messageId;
  private byte animStep;
  private byte actionState;
  private int bgTileWidth = 64;
  private int bandHeight = 100;
  private int offsetX = 0;
  private int offsetY = 0;
  private int viewCols;
  private int viewRows;
  private int areaSet;
  private int animState;
  private int animFrame;
  /**
   * Map reads are bounds-checked against mapWidth and mapHeight, so their product must stay within
   * 100.
   */
  private byte[] tileMap = new byte[100];
  private short[] tileFlags = new short[100];
  private int mapWidth;
  private int mapHeight;
  private int spawnTileX;
  private int spawnTileY;
  private int phase;
  private int cameraX = 0;
  private int cameraY = 0;
  private int subTileX;
  private int subTileY;
  private int mapOriginX;
  private int mapOriginY;
  private int drawSegments = 0;
  private int playerX2;
  private int playerY2;
  private int scaledTouchX;
  private int scaledTouchY;
  private int facing = 0;
  private int blinkTimer = 25;
  private int entityCount = 0;
  /**
   * These per-entity arrays hold 8 slots, so entityCount must not exceed 8.
   */
  private int[] aiType = new int[8];
  private int[] aiStep = new int[8];
  private int[] aiLow = new int[8];
  private int[] aiDelay = new int[8];
  private int[] effectX = new int[8];
  private int[] effectY = new int[8];
  private int[] aiWidth = new int[8];
  private int[] aiFrames = new int[8];


      /**
       * Paints one frame for the current state; each case sets its own clip before drawing.
       */
      private void renderScreen(Graphics graphics) {
        // The pause overlay fills the whole buffer and returns before any state is painted.
        if (super.paused) {
          graphics.setClip(0, 0, super.bufferWidth, super.bufferHeight);
          graphics.setColor(0, 0, 0);
          graphics.fillRect(0, 0, super.bufferWidth, super.bufferHeight);
          graphics.setColor(0xFF0000);
          graphics.fillArc(
            super.bufferWidth / 2
              - super.bufferHeight / 3,
            super.bufferHeight / 2
              - super.bufferHeight / 3, 2
              * super.bufferHeight / 3, 2 * super.bufferHeight / 3, 0,
            360);
          graphics.setColor(0xFFFFFF);
          graphics.fillRect(
            super.bufferWidth / 2
              - super.bufferHeight / 4,
            super.bufferHeight / 2
              - super.bufferHeight / 16, super.bufferHeight / 2,
            super.bufferHeight / 8);

          return;
        }
        switch (super.stateCode) {
          case -9:
            paintLoading(graphics);
            break;

          case -8:
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, super.screenWidth, super.screenHeight);
            textRenderer.drawString(texts[37], super.halfWidth, AdvertLayout.buttonHeight, graphics);
            break;

          case -1:
            graphics.setClip(0, 0, super.screenWidth, super.screenHeight);
            // One extra copy is drawn on each side so no gap opens when offsetX shifts. For
            // example, width 176 and tile 64 draw k = -1..3.
            for (int k = -1; k < 2 + super.screenWidth / bgTileWidth; k++) {
              graphics.drawImage(backFrame, offsetX + k * bgTileWidth,
                offsetY, 20);

            }

            // Above and below the band, fills in the area's colours reach the screen edges.
            graphics.setColor(AdvertLayout.colorsA[areaIndex]);
            if (offsetY > 0) {
              graphics.fillRect(
                0,
                0,
                super.screenWidth,
                offsetY);
            }

            graphics.setColor(AdvertLayout.colorsB[areaIndex]);
            if (offsetY + bandHeight < super.screenHeight) {
              graphics.fillRect(
                0,
                offsetY + bandHeight, super.screenWidth,
                super.screenHeight - offsetY
                  - bandHeight);
            }

            // twinkling dots above the background band
            if (areaIndex == 1) {
              int ai1[] = {10, 30, 50, 60, 70, 40, 80, 90, 100, 120};
              int ai2[] = {30, 50, 0, 20, 80, 30, 40, 70, 30, 90};
              graphics.setClip(0, 0, super.screenWidth,
                super.screenHeight);
              // The dot colour swaps every four frames.
              if (super.frameCounter % 8 > 3) {
                graphics.setColor(0x446A8C);
              } else {
                graphics.setColor(0x305678);
              }
              for (int k = -1; k < 2 + super.screenWidth / bgTileWidth; k++) {
                for (int k1 = 0; k1 < 10; k1++) {
                  graphics.fillRect(offsetX
                    + k * bgTileWidth + ai1[k1], offsetY - ai2[k1], 2, 2);

                }

              }

            }
            for (int l = 0; l < viewRows; l++) {
              for (int i2 = 0; i2 < viewCols; i2++) {
                int k2 = mapOriginX + i2;
                int j3 = mapOriginY + l;
                int l3 = i2 * AdvertLayout.menuHeight - subTileX;
                int j4 = l * AdvertLayout.menuHeight - subTileY;
                // Cells outside the map read as 63, so the border around the map still gets a
                // fixed tile.
                int l4 = 63;
                if (k2 > -1 && k2 < mapWidth
                  && j3 > -1 && j3 < mapHeight) {
                  l4 = tileMap[mapWidth * j3 + k2];
                }
                // tileMap holds signed bytes, so a negative value is a tile id from 128 to 255. It
                // is cut from the third sheet row at column (l4 + 256) % 8; for example, -3 gives
                // 253 and column 5.
                if (l4 < 0) {
                  graphics.setClip(l3, j4,
                    AdvertLayout.menuHeight, AdvertLayout.menuHeight);
                  graphics.drawImage(
                    setFrame,
                    l3
                      - (((l4 + 256) % 8) * AdvertLayout.menuHeight),
                    j4 - 2 * AdvertLayout.menuHeight,
                    Graphics.TOP | Graphics.LEFT);

                }
                // Tile ids below 48 come from an 8-column sheet at column l4 % 8 and row l4 / 8;
                // for example, 19 is column 3, row 2. The clip to one cell hides the rest of the
                // sheet.
                if (l4 < 48) {
                  graphics.setClip(l3, j4,
                    AdvertLayout.menuHeight, AdvertLayout.menuHeight);
                  graphics.drawImage(setFrame, l3 - (l4 % 8)
                    * AdvertLayout.menuHeight, j4
                    - (l4 / 8) * AdvertLayout.menuHeight, 20);
                }
                // Tile 47 gets the light only on even frames, so it flickers. It shows when the
                // grid is on, or within Manhattan distance 3 of the spawn tile in actionState 1,
                // or within 5 of the player in actionState 0.
                if (l4 == 47
                  && super.frameCounter % 2 == 0
                  && (gridVisible == 1
                  || (actionState == 1 && Math
                  .abs(k2 - spawnTileX)
                  + Math
                  .abs(j3 - spawnTileY) < 3) || (actionState == 0 && Math
                  .abs(k2 - playerX2)
                  + Math.abs(j3 - playerY2) < 5))) {
                  // l4 is reused here as the side inset, so the switch below no longer sees 47.
                  // That switch only handles 57 to 59 and 82 to 84. The inset shrinks from 8 at
                  // animStep 0 to 0 at animStep 8, widening the clip by 2 px per step.
                  if (animStep < 9) {
                    l4 = 8 - animStep;
                    graphics.setClip(
                      l3 + l4,
                      0,
                      AdvertLayout.menuHeight - (l4 << 1),
                      super.screenHeight);
                  } else {
                    graphics.setClip(0, 0, super.screenWidth,
                      super.screenHeight);
                  }
                  graphics.drawImage(light, l3
                    + AdvertLayout.halfItemWidth, j4
                    + AdvertLayout.halfItemWidth,
                    Graphics.BOTTOM | Graphics.HCENTER);
                }
                switch (l4) {
                  default:
                    break;

                  // Tiles 57, 58 and 59 each alternate between two frames per tick: columns 0/1,
                  // 2/3 and 4/5 of enemyImage.
                  case 57:
                    graphics.setClip(l3, j4,
                      AdvertLayout.menuHeight, AdvertLayout.menuHeight);
                    graphics.drawImage(
                      enemyImage,
                      l3
                        - AdvertLayout.menuHeight
                        * (super.frameCounter % 2), j4,
                      20);
                    break;

                  case 58:
                    graphics.setClip(l3, j4,
                      AdvertLayout.menuHeight, AdvertLayout.menuHeight);
                    graphics.drawImage(
                      enemyImage,
                      l3
                        - 2 * AdvertLayout.menuHeight
                        - AdvertLayout.menuHeight
                        * (super.frameCounter % 2), j4,
                      20);
                    break;

                  case 59:
                    graphics.setClip(l3, j4,
                      AdvertLayout.menuHeight, AdvertLayout.menuHeight);
                    graphics.drawImage(
                      enemyImage,
                      l3
                        - 4 * AdvertLayout.menuHeight
                        - AdvertLayout.menuHeight
                        * (super.frameCounter % 2), j4,
                      20);
                    break;

                  // The beam is drawn with a full-screen clip so it may extend past its own cell.
                  case 84: // 'T'
                    graphics.setClip(0, 0, super.screenWidth,
                      super.screenHeight);
                    graphics.drawImage(beamImage, l3, j4, 20);
                    break;

                  case 82: // 'R'
                  case 83: // 'S'
                    graphics.setClip(l3, j4,
                      AdvertLayout.menuHeight, AdvertLayout.menuHeight);
                    // Three frames, each held for two ticks: frameCounter 0..1 is frame 0, 2..3 is
                    // frame 1, 4..5 is frame 2.
                    graphics.drawImage(
                      teleport,
                      l3 - super.frameCounter / 2
                        % 3 * AdvertLayout.menuHeight, j4, 20);
                    break;
                }
              }
            }

            for (int i4 = 0; i4 < entityCount; i4++) {
              // Entities farther than half a screen plus entityMargin from the camera are skipped.
              // The camera sits at screen centre, so the margin covers sprites overhanging the
              // edge.
              if (Math.abs(effectX[i4] - cameraX) >= super.halfWidth
                + AdvertLayout.entityMargin
                || Math.abs(effectY[i4] - cameraY) >= super.halfHeight
                + AdvertLayout.entityMargin) {
                continue;
              }
              int k5 = super.halfWidth + effectX[i4]
                - cameraX;
              int k6 = super.halfHeight + effectY[i4]
                - cameraY;
              switch (aiType[i4]) {
                case 64: // '@'
                case 65: // 'A'
                {
                  graphics.setClip(k5 - aiWidth[i4] / 2, 0,
                    aiWidth[i4], super.screenHeight);
                  // aiFrames[i4] must be nonzero here, or the modulo throws ArithmeticException.
                  int k7 = super.frameCounter / 2
                    % aiFrames[i4];
                  // The sign of aiStep picks the strip: negative draws monsterLeftImage, positive
                  // draws heartImage, and zero draws the single coinImage frame. The anchor 36 is
                  // BOTTOM|LEFT.
                  if (aiStep[i4] < 0) {
                    graphics.drawImage(
                      monsterLeftImage,
                      k5 - aiWidth[i4] / 2
                        - k7 * aiWidth[i4], k6
                        + AdvertLayout.halfItemWidth, 36);
                  }
                  if (aiStep[i4] > 0) {
                    graphics.drawImage(
                      heartImage,
                      k5 - aiWidth[i4] / 2
                        - k7 * aiWidth[i4], k6
                        + AdvertLayout.halfItemWidth, 36);
                  }
                  if (aiStep[i4] == 0) {
                    graphics.drawImage(coinImage, k5
                      - aiWidth[i4] / 2, k6
                      + AdvertLayout.halfItemWidth, 36);
                  }
                  if (aiLow[i4] > 0) {
                    int l7 = super.frameCounter / 2 % 5;
                    graphics.setClip(k5 - effectWidth / 2,
                      0, effectWidth, super.screenHeight);
                    graphics.drawImage(
                      effectImage,
                      k5 - effectWidth / 2 - l7
                        * effectWidth, k6, 36);
                  }
                  break;
                }

                case 70: // 'F'
                {
                  // Card frames are square, with side card.getHeight(), laid side by side in one
                  // strip.
                  graphics.setClip(k5 - card.getHeight() / 2,
                    k6 - card.getHeight() / 2, card.getHeight(),
                    card.getHeight());
                  int l7 = super.frameCounter / 2
                    % aiFrames[i4];
                  graphics.drawImage(
                    card,
                    k5 - card.getHeight() / 2
                      - l7 * card.getHeight(), k6
                      - card.getHeight() / 2, 20);
                  break;
                }

                case 80: // 'P'
                  graphics.setClip(0, 0, super.screenWidth,
                    super.screenHeight);
                  graphics.drawImage(flashImage, k5, k6, 3);
                  break;

                case 84: // 'T'
                  graphics.setClip(0, 0, super.screenWidth,
                    super.screenHeight);
                  graphics.drawImage(dropTwo, k5, k6, 3);
                  break;

                case 81: // 'Q'
                {
                  // The clip grows rightward from the entity with aiDelay, revealing more of the
                  // six handThree pieces spaced halfItemWidth apart.
                  graphics.setClip(k5, 0, aiDelay[i4] + 2,
                    super.screenHeight);
                  for (int i8 = 0; i8 < 6; i8++) {
                    graphics.drawImage(handThree, k5 + i8
                      * AdvertLayout.halfItemWidth, k6, 3);

                  }

                  graphics.setClip(0, 0, super.screenWidth,
                    super.screenHeight);
                  graphics.drawImage(burstImage, k5, k6, 3);
                  break;
                }

                case 85: // 'U'
                {
                  // This mirrors case 81: the pieces run leftward from the entity.
                  graphics.setClip(k5 - aiDelay[i4] - 2, 0,
                    aiDelay[i4], super.screenHeight);
                  for (int j8 = 0; j8 < 6; j8++) {
                    graphics.drawImage(handThree, k5 - j8
                      * AdvertLayout.halfItemWidth, k6, 3);

                  }

                  graphics.setClip(0, 0, super.screenWidth,
                    super.screenHeight);
                  graphics.drawImage(burstImageLeft, k5, k6, 3);
                  break;
                }
              }
            }

            if (blinkTimer > 0) {
              int j7 = super.halfWidth + scaledTouchX
                - cameraX;
              int i8 = super.halfHeight + scaledTouchY
                - cameraY;
              int j5 = blinkTimer;
              // four sparkles around the player's position
              for (int k8 = 0; k8 < 4; k8++) {
                // Sparkle k8 sits a quarter cell off the player on each axis. k8 % 2 picks the x
                // sign and k8 / 2 the y sign: 0 is (-,-), 1 is (+,-), 2 is (-,+), 3 is (+,+).
                int m8 = j7
                  + AdvertLayout.menuHeight
                  * (((k8 % 2) << 1) - 1) / 4;
                int n8 = i8
                  + AdvertLayout.menuHeight
                  * ((k8 / 2 * 2) - 1) / 4;
                // The frame advances every two ticks as blinkTimer counts down from 25. Each
                // sparkle is staggered by 0, 2, -1 and 1 frames. The 4 - l8 % 5 below plays the
                // 5-frame strip in reverse.
                int l8 = (25 - j5) / 2 + (k8 << 1) % 4
                  - k8 / 2;
                graphics.setClip(m8 - effectWidth / 2, 0,
                  effectWidth, super.screenHeight);
                graphics
                  .drawImage(
                  effectImage,
                  m8
                    - effectWidth / 2
                    - (4 - l8 % 5)
                    * effectWidth, n8,
                  6);
              }

            }
            graphics.setClip(0, 0, super.screenWidth, super.screenHeight);
            // lightning bolts from each edge tile to the player
            if (drawSegments == 1) {
              for (int j4 = 0; j4 < edgeCount; j4++) {
                int k3 = edgeTileX[j4]
                  * AdvertLayout.menuHeight - cameraX
                  + super.halfWidth + AdvertLayout.halfIconSize;
                // Each bolt starts at the centre of the cell one row above the edge tile and ends
                // at the player.
                int i4 = (edgeTileY[j4] - 1)
                  * AdvertLayout.menuHeight - cameraY
                  + super.halfHeight + AdvertLayout.halfIconSize;
                int i5 = super.halfWidth + scaledTouchX
                  - cameraX;
                int l5 = super.halfHeight + scaledTouchY
                  - cameraY;
                int byte0;
                int byte1;
                // The doubled strokes are offset across the bolt: in x when it runs mostly
                // vertical, in y otherwise.
                if (Math.abs(k3 - i5) < Math.abs(i4 - l5)) {
                  byte0 = 0;
                  byte1 = 1;
                } else {
                  byte0 = 1;
                  byte1 = 0;
                }
                // Random.nextInt() can be negative, so nextInt() % 5 gives -4..4 and the jitter
                // goes both ways.
                boltX[0] = k3 + super.random.nextInt() % 5;
                boltY[0] = i4 + super.random.nextInt() % 5;
                boltX[8] = i5 + super.random.nextInt() % 5;
                boltY[8] = l5 + super.random.nextInt() % 5;
                // Points 1..7 are evenly spaced between ends 0 and 8; for example, point 4 is the
                // midpoint.
                for (int l7 = 1; l7 < 8; l7++) {
                  boltX[l7] = ((8 - l7) * boltX[0] + l7
                    * boltX[8]) / 8;
                  boltY[l7] = ((8 - l7) * boltY[0] + l7
                    * boltY[8]) / 8;
                }

                // The divisors are i6 * 3 (3..12) and i6 << 1 (2..8), so the jitter grows toward
                // the middle. None of them is zero.
                for (int i6 = 1; i6 < 5; i6++) {
                  boltX[i6] += super.random.nextInt() % (i6 * 3);
                  boltY[i6] += super.random.nextInt() % (i6 << 1);
                }

                // Shift binds after minus, so this divides by (8 - j6) << 1, which is 2, 4 or 6.
                // The other divisor is 3, 6 or 9. Jitter tapers back toward the player end.
                for (int j6 = 7; j6 > 4; j6--) {
                  boltX[j6] += super.random.nextInt() % (8 - j6 << 1);
                  boltY[j6] += super.random.nextInt() % (3 * (8 - j6));
                }

                // Points 9 to 12 form a side branch from point 4 toward a spot near point 7. 9 and
                // 10 are its one-third and two-thirds points, and 11 repeats its end.
                boltX[12] = boltX[7] + super.random.nextInt() % 12;
                boltY[12] = boltY[7] + super.random.nextInt() % 12;
                boltX[9] = (boltX[4] + boltX[4] + boltX[12]) / 3;
                boltY[9] = (boltY[4] + boltY[4] + boltY[12]) / 3;
                boltX[10] = (boltX[4] + boltX[12] + boltX[12]) / 3;
                boltY[10] = (boltY[4] + boltY[12] + boltY[12]) / 3;
                boltX[11] = boltX[12];
                boltY[11] = boltY[12];
                for (int k7 = 9; k7 < 12; k7++) {
                  boltX[k7] += super.random.nextInt() % 5;
                  boltY[k7] += super.random.nextInt() % 5;
                }

                // Points 13 and 14 form a second, shorter branch off point 2.
                boltX[14] = boltX[4] + super.random.nextInt() % 9;
                boltY[14] = boltY[4] + super.random.nextInt() % 9;
                boltX[13] = (boltX[14] + boltX[2]) / 2;
                boltY[13] = (boltY[14] + boltY[2]) / 2;
                boltX[13] += super.random.nextInt() % 5;
                boltY[13] += super.random.nextInt() % 5;
                graphics.setClip(0, 0, super.screenWidth, super.screenHeight);
                graphics.setColor(0xBF0000);
                // Three passes draw each bolt. First dark red, offset 2 px, on every other main
                // segment. Then orange at ±1 px. Last, a yellow core on the main path only.
                for (int i3 = 1; i3 < 9; i3 += 2) {
                  graphics.drawLine(
                    boltX[i3 - 1] + byte1
                      + byte1,
                    boltY[i3 - 1] + byte0
                      + byte0, boltX[i3]
                      + byte1 + byte1, boltY[i3]
                      + byte0 + byte0);
                }

                graphics.drawLine(boltX[2] + byte1, boltY[2]
                  + byte0, boltX[13] + byte1, boltY[13]
                  + byte0);
                graphics.drawLine(boltX[14] + byte1, boltY[14]
                  + byte0, boltX[13] + byte1, boltY[13]
                  + byte0);
                graphics.drawLine(boltX[4] + byte1, boltY[4]
                  + byte0, boltX[9] + byte1, boltY[9]
                  + byte0);
                graphics.drawLine(boltX[4] - byte1, boltY[4]
                  - byte0, boltX[9] - byte1, boltY[9]
                  - byte0);
                graphics.drawLine(boltX[9] + byte1, boltY[9]
                  + byte0, boltX[10] + byte1, boltY[10]
                  + byte0);
                graphics.drawLine(boltX[9] - byte1, boltY[9]
                  - byte0, boltX[10] - byte1, boltY[10]
                  - byte0);
                graphics.drawLine(
                  boltX[11] + byte1,
                  boltY[11] + byte0, boltX[10]
                    + byte1, boltY[10] + byte0);
                graphics.drawLine(
                  boltX[11] - byte1,
                  boltY[11] - byte0, boltX[10]
                    - byte1, boltY[10] - byte0);
                graphics.drawLine(
                  boltX[12] + byte1,
                  boltY[12] + byte0, boltX[10]
                    + byte1, boltY[10] + byte0);
                graphics.drawLine(
                  boltX[12] - byte1,
                  boltY[12] - byte0, boltX[10]
                    - byte1, boltY[10] - byte0);
                graphics.setColor(0xF86D1C);
                for (int j3 = 1; j3 < 9; j3++) {
                  graphics.drawLine(boltX[j3 - 1] + byte1,
                    boltY[j3 - 1] + byte0, boltX[j3]
                    + byte1, boltY[j3] + byte0);
                  graphics.drawLine(boltX[j3 - 1] - byte1,
                    boltY[j3 - 1] - byte0, boltX[j3]
                    - byte1, boltY[j3] - byte0);
                }

                graphics.drawLine(boltX[2], boltY[2],
                  boltX[13], boltY[13]);
                graphics.drawLine(boltX[14], boltY[14],
                  boltX[13], boltY[13]);
                graphics.drawLine(boltX[4], boltY[4], boltX[9],
                  boltY[9]);
                graphics.drawLine(boltX[9], boltY[9],
                  boltX[10], boltY[10]);
                graphics.drawLine(boltX[11], boltY[11],
                  boltX[10], boltY[10]);
                graphics.drawLine(boltX[12], boltY[12],
                  boltX[10], boltY[10]);
                graphics.setColor(0xFFFF00);
                for (int k2 = 1; k2 < 9; k2++) {
                  graphics.drawLine(boltX[k2 - 1], boltY[k2 - 1],
                    boltX[k2], boltY[k2]);
                }

              }

            }
            // byte2 is the sprite frame column. It is read from the animA row for this area set
            // and animState.
            byte byte2 = AdvertLayout.animA[areaSet * AdvertLayout.lastFrame
              + animState][animFrame];
            if (actionState == -1) {
              // While actionState is -1 the sprite shows through a square that grows with
              // animStep, capped at the sprite width. For example, animStep 6 gives a 9 px square.
              int j2 = Math.min((animStep / 2) * 3,
                ghostWidths[animState]);
              int k4 = super.halfWidth + scaledTouchX
                - cameraX;
              int k4_1 = super.halfHeight + scaledTouchY
                - cameraY;
              graphics.setClip(k4 - j2 / 2, k4_1 - j2 / 2, j2, j2);
              graphics
                .drawImage(
                  ghostFrames[animState],
                  (k4 - (ghostWidths[animState]) / 2)
                    - byte2
                    * ghostWidths[animState], k4_1,
                  6);
              graphics.setClip(k4 - effectWidth / 2, 0,
                effectWidth, super.screenHeight);
              graphics.drawImage(effectImage, k4 - effectWidth
                / 2 - (super.frameCounter % 5)
                * effectWidth, k4_1, 6);
            } else {
              int i2_2 = super.halfWidth + scaledTouchX -
                cameraX;
              int i2_2_1 = super.halfHeight + scaledTouchY
                - cameraY;
              graphics.setClip(i2_2 - ghostWidths[animState] / 2,
                0, ghostWidths[animState], super.screenHeight);
              if (actionState == 1) {
                int i2_3 = 0;
                // For animStep below 9 the sprite sits 8 - animStep px lower, and its clip narrows
                // by 8 px per missing step, 4 px from each side. The width is clamped at 0 so
                // setClip never gets a negative size.
                if (animStep < 9) {
                  i2_3 = 8 - animStep;
                  int i2_4 = ghostWidths[animState]
                    - (i2_3 << 3);
                  if (i2_4 < 1) {
                    i2_4 = 0;
                  }
                  graphics.setClip(i2_2
                    - ghostWidths[animState] / 2
                    + (i2_3 << 2), 0, i2_4, super.screenHeight);
                }
                graphics.drawImage(
                  ghostFrames[animState],
                  (i2_2 - ghostWidths[animState] / 2)
                    - byte2 * ghostWidths[animState], i2_2_1 + i2_3,
                  6);
              } else {
                graphics.drawImage(ghostFrames[animState],
                  i2_2 - ghostWidths[animState] / 2
                    - byte2 * ghostWidths[animState],
                  i2_2_1, 6);
              }
            }
            for (int j1 = 0; j1 < viewRows; j1++) {
              for (int l2 = 0; l2 < viewCols; l2++) {
                int l4 = mapOriginX + l2;
                int l4_1 = mapOriginY + j1;
                int l4_2 = l2 * AdvertLayout.menuHeight - subTileX;
                int l4_2_1 = j1 * AdvertLayout.menuHeight - subTileY;
                short word0 = -1;
                if (l4 > -1 && l4 < mapWidth
                  && l4_1 > -1 && l4_1 < mapHeight) {
                  word0 = tileFlags[mapWidth * l4_1
                    + l4];
                }
                // A non-negative flag adds an animated sprite. flag / 16 picks the sprite set and
                // flag % 16 the frame within it.
                if (word0 >= 0) {
                  // The badge comes from the tile one row below. (value + 128) / 8 maps -128..-97
                  // onto 0..3, the only indexes badgeImages has. A flagged cell also needs that
                  // row inside tileMap.
                  int l4_3 = tileMap[mapWidth * (l4_1 + 1) + l4];
                  l4_3 = (l4_3 + 128) / 8;
                  int l4_3_1 = word0 / 16;
                  int l4_3_1_1 = word0 % 16;
                  graphics.setClip(l4_2
                    + AdvertLayout.halfItemWidth
                    - AdvertLayout.frameRates[l4_3_1], 0,
                    animWidths[AdvertLayout.spriteIds[l4_3_1]], super.screenHeight);
                  graphics
                    .drawImage(
                      animFrames[AdvertLayout.spriteIds[l4_3_1]],
                      (l4_2
                        + AdvertLayout.halfItemWidth - AdvertLayout.frameRates[l4_3_1])
                        - AdvertLayout.frameSequences[l4_3_1][l4_3_1_1]
                        * animWidths[AdvertLayout.spriteIds[l4_3_1]],
                      l4_2_1
                        + AdvertLayout.menuHeight, 36);
                  // l4 and l4_2 are reused as the head point. It comes from the pathsA offset of
                  // this set and frame, measured from the sprite's bottom-left.
                  l4 = (l4_2
                    + AdvertLayout.halfItemWidth - AdvertLayout.frameRates[l4_3_1])
                    + AdvertLayout.pathsA[l4_3_1][l4_3_1_1 * 2];
                  l4_2 = (l4_2_1
                    + AdvertLayout.menuHeight - AdvertLayout.pathsA[l4_3_1][l4_3_1_1 * 2 + 1]);
                  graphics.setClip(l4 - headHeight / 2,
                    l4_2 - headHeight, headHeight, headHeight);
                  graphics.drawImage(badgeImages[l4_3],
                    (l4 - headHeight / 2)
                      - AdvertLayout.pathsB[l4_3_1][l4_3_1_1]
                      * headHeight, l4_2, 36);
                }
              }

            }

            // The black frame is painted after the world and sprites so anything overhanging the
            // play area is covered.
            graphics.setClip(0, 0, super.screenWidth, super.screenHeight);
            graphics.setColor(0);
            graphics.fillRect(0, 0, super.screenWidth, Keymap.frameBorder);
            graphics.fillRect(
              0,
              super.screenHeight - Keymap.frameBorder, super.screenWidth,
              Keymap.frameBorder);
            graphics.fillRect(0, 0, Keymap.frameBorder, super.screenHeight);
            graphics.fillRect(
              super.screenWidth - Keymap.frameBorder,
              0, Keymap.frameBorder, super.screenHeight);
            if (swapFireKeys) {
              // The anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT, so the button sits in the
              // corner opposite the lives.
              graphics.drawImage(buttonImage, 2, super.screenHeight - 2,
                36);
            } else {
              graphics.drawImage(buttonImage, super.screenWidth - 2, super.screenHeight - 2,
                40);
            }
            // lifeIcon holds two frames, each half its width. Indexes below facing use the first
            // frame, the rest use the second. The one at facing flashes every other frame while
            // blinkTimer is running.
            for (int k4 = 0; k4 < 3; k4++) {
              int k4_3 = lifeIcon.getWidth() / 2;
              int k4_3_1 = 0;
              if (swapFireKeys) {
                k4_3_1 = super.screenWidth - k4_3 * 3 - 2;
              } else {
                k4_3_1 = 2;
              }
              graphics.setClip(k4_3_1 + k4 * k4_3, 0, k4_3,
                super.screenHeight);
              if (k4 < facing) {
                graphics.drawImage(lifeIcon, k4_3_1 + k4 * k4_3,
                  super.screenHeight - 2, 36);
              } else if (facing == k4) {
                if (blinkTimer == 0
                  || super.frameCounter % 2 == 0) {
                  graphics.drawImage(lifeIcon, k4_3_1 + k4 * k4_3 - k4_3,
                    super.screenHeight - 2, 36);
                }
              } else {
                graphics.drawImage(lifeIcon, k4_3_1 + k4 * k4_3 - k4_3,
                  super.screenHeight - 2, 36);
              }
            }

            int dx = 0;
            if (swapFireKeys) {
              dx = -20;
            }
            if (super.menuState == 1) {
              // Shown as m:ss; for example, 125 seconds reads "2:05".
              textRenderer.drawText(
                "" + timeLeft / 60 + ":" + (timeLeft % 60) / 10
                  + ""
                  + ((Math.max(0, timeLeft) % 60) % 10), super.halfWidth + dx,
                super.screenHeight - AdvertLayout.menuHeight, graphics);
            }
            if (super.menuState == 2) {
              int s_2 = super.halfWidth - 30;
              // Percent done, clamped at 0 and scaled to menuWidth pixels. For example, target 50
              // and current 20 give 60%, so 48 px of an 80 px bar. targetScore must be nonzero.
              int s_3 = ((targetScore - currentHealth) * 100) / targetScore;
              if (s_3 < 0) {
                s_3 = 0;
              }
              s_3 = (s_3 * AdvertLayout.menuWidth) / 100;
              // progressBar is drawn twice. Its top part, clipped to cellWidth rows, is the frame.
              // It is then bottom-anchored so its lower part fills a clip s_3 wide.
              graphics.setClip(0, 0, super.screenWidth, AdvertLayout.cellWidth);
              graphics.drawImage(progressBar, s_2, 0, 20);
              graphics.setClip(s_2 + AdvertLayout.itemWidth, AdvertLayout.itemHeight,
                s_3, AdvertLayout.cellHeight);
              graphics
                .drawImage(
                  progressBar,
                  s_2, AdvertLayout.itemHeight + AdvertLayout.cellHeight, 36);
            }
            if (messageTimer > 0 && phase == 1) {
              // Message 57 picks its text by area and appends frameToggle + 1, so the count starts
              // at 1.
              if (messageId == 57) {
                textRenderer.drawWrapped(
                  texts[messageId + areaIndex] + " "
                    + (frameToggle + 1),
                  super.halfWidth, super.halfHeight / 2,
                  super.screenWidth - 4, AdvertLayout.spriteOffset, 0, false, 17, graphics);
              } else {
                textRenderer.drawWrapped(
                  texts[messageId],
                  super.halfWidth, super.halfHeight / 2,
                  super.screenWidth - 4, AdvertLayout.spriteOffset, 0, false, 17, graphics);
              }
            }
            break;

          case -2:
            switch (super.offset) {
              case 0: // '\0'
                paintTitle(graphics);
                paintItemList(graphics);
                if (demoEnabled) {
                  textRenderer.drawWrapped(texts[124], super.halfWidth, super.screenHeight - 20,
                    (super.screenWidth - 4), 10, 0, false, 3, graphics);
                }

                break;

              case 1: // '\001'
                if (!exitRequested) {
                  paintTitle(graphics);
                } else {
                  graphics.setColor(0, 0, 0);
                  graphics.fillRect(0, 0, super.screenWidth, super.screenHeight);
                }
                paintItemList(graphics);
                break;

              case 2: // '\002'
                paintCardRow(graphics);
                paintMonsterBar(graphics);
                break;

              case 7: // '\007'
                paintWheel(graphics);
                paintMonsterBar(graphics);
                paintSlots(graphics);
                break;

              case 9: // '\t'
                paintWheel(graphics);
                paintMonsterBar(graphics);
                break;

              case 18: // '\022'
              {
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, super.screenWidth, super.screenHeight);
                // ww folds frameCounter into a triangle wave from 0 to halfHeight / 2. For
                // example, with halfHeight 80, counter 50 becomes 30. The text bobs by twice that.
                int ww = super.frameCounter % super.halfHeight;
                int s_id = textIds[18][menuSelections[18]];
                if (ww > (super.halfHeight / 2)) {
                  ww = super.halfHeight - ww;
                }
                textRenderer.drawWrapped(texts[s_id], super.halfWidth, AdvertLayout.buttonHeight + (ww << 1),
                  super.screenWidth - 4, 10, 0, false, 17, graphics);
                graphics.setClip(0, 0, super.screenWidth, super.screenHeight);
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, (super.screenHeight - borderHeight), super.screenWidth,
                  borderHeight);
                break;
              }

              case 5: // '\005'
              {
                if (!exitRequested) {
                  paintTitle(graphics);
                  paintFrame(graphics);
                } else {
                  graphics.setColor(0, 0, 0);
                  graphics.fillRect(0, 0, super.screenWidth, super.screenHeight);
                }

                int dY1 = AdvertLayout.leftSpacing + AdvertLayout.buttonHeight / 2;
                int dY2 = AdvertLayout.leftSpacing + AdvertLayout.buttonHeight * 3;
                int s_id = textIds[5][menuIndex];
                StringBuffer credits = null;
                textRenderer.drawString(texts[s_id], super.halfWidth, dY1, graphics);
                if (cheatsEnabled && starPressed && s_id == 46) {
                  credits = new StringBuffer(
                    texts[139] + "\n$Name: GHOSTBUST_20091204-1110_J $");
                } else {
                  credits = new StringBuffer(texts[s_id + 1]);
                }

                // Moving the strip left by cellSize inside a cellSize-wide clip selects the second
                // arrow frame.
                graphics.setClip((super.screenWidth - AdvertLayout.rightEdge) / 2, 0,
                  cellSize, super.screenHeight);
                graphics.drawImage(arrowImage,
                  (super.screenWidth - AdvertLayout.rightEdge) / 2 - cellSize * 1, dY1, 20);
                graphics.setClip(super.screenWidth
                  - (super.screenWidth - AdvertLayout.rightEdge) / 2 - cellSize, 0,
                  cellSize, super.screenHeight);
                graphics.drawImage(arrowImage,
                  super.screenWidth
                    - (super.screenWidth - AdvertLayout.rightEdge) / 2 - cellSize, dY1, 20);

                textRenderer.drawWrapped(credits.toString(), super.halfWidth, dY2,
                  AdvertLayout.rightEdge, AdvertLayout.borderWidth - 1, scrollPos, false, 17, graphics);
                // measuring pass off screen to get the total line count
                textRenderer.drawWrapped(credits.toString(), 0, -100, AdvertLayout.rightEdge,
                  0, -1, true, 17, graphics);
                // Read only after the measuring pass above, so it holds that pass's line count.
                maxScrollPos = textRenderer.lineCount;

                // d toggles between 0 and 1 every two frames, so the scroll arrows bob by one
                // pixel.
                int i = frameCounter / 2 % 2;
                int d = i;
                if (scrollPos > 0) {
                  // The clip starts at halfWidth, so drawing at halfWidth - 3h shows the fourth
                  // arrow frame. The down arrow uses -2h for the third.
                  graphics.setClip(super.halfWidth, 0, arrowImage.getHeight(),
                    super.screenHeight);
                  graphics.drawImage(arrowImage,
                    super.halfWidth - 3 * arrowImage.getHeight(),
                    dY2 - d - textRenderer.lineHeight, 20);
                }

                // The down arrow stays while more than borderWidth lines remain below scrollPos.
                if (scrollPos < maxScrollPos - AdvertLayout.borderWidth) {
                  graphics.setClip(super.halfWidth, 0, arrowImage.getHeight(),
                    super.screenHeight);
                  graphics.drawImage(arrowImage,
                    super.halfWidth - 2 * arrowImage.getHeight(),
                    dY2 + d + AdvertLayout.borderWidth * textRenderer.lineHeight, 20);
                }
                break;
              }

              case 6: // '\006'
              {
                paintTitle(graphics);
                paintFrame(graphics);
                // With no items a fixed text replaces the list. The side arrows appear only when
                // there are at least two items to cycle.
                if (itemCounts[6] == 0) {
                  textRenderer.drawWrapped(
                    texts[94],
                    super.halfWidth, AdvertLayout.messageY,
                    AdvertLayout.rightEdge, (AdvertLayout.spriteOffset - 1), 0, false, 17,
                    graphics);
                } else {
                  int i = frameCounter / 2 % 2;
                  int iW2 = buttonImage2.getWidth() / 2;

                  int dY1 = AdvertLayout.leftSpacing + AdvertLayout.buttonHeight / 2;
                  int dY2 = dY1 + buttonImage2.getHeight() + 2;

                  graphics.drawImage(buttonImage2, super.halfWidth, dY1,
                    Graphics.HCENTER | Graphics.TOP);

                  textRenderer.drawWrapped(texts[textIds[6][menuIndex]],
                    super.halfWidth, dY2, AdvertLayout.rightEdge, (AdvertLayout.spriteOffset - 1),
                    0, false, 17, graphics);

                  if (itemCounts[6] >= 2) {
                    graphics.setClip(super.halfWidth - iW2 - 2 - cellSize + i, 0,
                      cellSize, super.screenHeight);
                    graphics
                      .drawImage(
                        arrowImage,
                        (super.halfWidth - iW2 - 2)- cellSize * 2 + i,
                        (dY1 + dY2) / 2, Graphics.VCENTER | Graphics.LEFT);
                    graphics.setClip(super.halfWidth + iW2 + 2 + i, 0,
                      cellSize, super.screenHeight);
                    graphics.drawImage(arrowImage,
                      (super.halfWidth + iW2 + 2) + i,
                      (dY1 + dY2) / 2, Graphics.VCENTER | Graphics.LEFT);
                  }
                }
                break;
              }

              case 3: // '\003'
              case 15: // '\017'
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, super.screenWidth, super.screenHeight);
                paintTopMessage(graphics);
                paintItemList(graphics);
                break;

              case 4: // '\004'
              case 14: // '\016'
              case 16: // '\020'
              case 19: // '\023'
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, super.screenWidth, super.screenHeight);
                paintTopMessage(graphics);
                paintItemList(graphics);
                break;

              case 8: // '\b'
                if (!exitRequested) {
                  paintTitle(graphics);
                } else {
                  graphics.setColor(0, 0, 0);
                  graphics.fillRect(0, 0, super.screenWidth, super.screenHeight);
                }
                paintTopMessage(graphics);
                paintItemList(graphics);
                break;

              case 10: // '\n'
              case 11: // '\013'
              case 12: // '\f'
              case 13: // '\r'
              {
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, super.screenWidth, super.screenHeight);
                // The three menu rows sit just above the soft-key border. The highlight bar is
                // placed at row menuSelections[11] + 1.
                int dY1 = super.screenHeight - 2 - borderHeight - (AdvertLayout.buttonHeight * 3);
                if (super.offset == 10 || super.offset == 13 || super.offset == 12) {
                  graphics.setClip(0, 0, super.screenWidth, super.screenHeight);
                  graphics.drawImage(panelImage, super.halfWidth, super.halfHeight, 3);
                  textRenderer.drawWrapped(texts[animEndIndex], super.halfWidth, AdvertLayout.buttonHeight,
                    super.screenWidth - 4, 4, 0, false, 17, graphics);
                  paintParticles(graphics);
                } else {
                  graphics.setClip(0, 0, super.screenWidth, super.screenHeight);
                  graphics.drawImage(panelImage, super.halfWidth, super.halfHeight, 3);

                  graphics.drawImage(backgroundImage2, 0,
                    dY1 + ((menuSelections[11] + 1) * AdvertLayout.buttonHeight), 20);

                  textRenderer.drawWrapped(texts[83], super.halfWidth, AdvertLayout.buttonHeight,
                    super.screenWidth - 4, 2, 0, false, 17, graphics);

                  textRenderer.drawText(texts[textIds[11][0]], cellSize,
                    dY1 + AdvertLayout.buttonHeight, graphics);
                  textRenderer.drawText(texts[textIds[11][1]], cellSize,
                    dY1 + AdvertLayout.buttonHeight * 2, graphics);

                  textRenderer.drawText(texts[84], 0, dY1, graphics);

                }
                if (super.offset == 13 || super.offset == 12) {
                  paintStripMessage(graphics);
                }
                break;
              }

              case 17: // '\021'
                paintTitle(graphics);
                break;

              case 21: // '\025'
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, super.screenWidth, super.screenHeight);
                paintMessage(graphics, 21);
                break;

              case 23: // '\027'
              case 20: // '\024'
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, super.screenWidth, super.screenHeight);
                paintMessage(graphics, 20);
                break;

              case 22: // '\026'
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, super.screenWidth, super.screenHeight);
                paintMessage(graphics, 22);
                break;

              default:
                break;
            }

            // soft key icons, frame index picked by the current screen
            int bx1 = 0;
            int bx2 = 0;

            // bx1 and bx2 are frame indexes in the bgImage strip, each borderHeight wide.
            if (super.offset == 0 || super.offset == 8 || super.offset == 16 || super.offset == 14 ||
              super.offset == 17 || super.offset == 18 || super.offset == 11 || super.offset == 15 ||
              super.offset == 13 || super.offset == 4 || super.offset
              == 3 || super.offset == 12 || super.offset == 19) {
              bx1 = 5;
            } else {
              bx1 = 1;
            }
            if (super.offset == 5 || super.offset == 6 || super.offset == 17) {
              bx2 = 5;
            } else {
              bx2 = 0;
            }
            // Swapping the fire keys swaps which soft-key frame goes to which corner.
            if (swapFireKeys) {
              graphics.setClip(super.screenWidth - 2 - borderHeight - edgeInset, 0,
                borderHeight, super.screenHeight);
              graphics.drawImage(bgImage, super.screenWidth - 2 - borderHeight
                - (bx2 * borderHeight) - edgeInset, super.screenHeight - 2,
                36);
              graphics.setClip(2 + edgeInset, 0,
                borderHeight, super.screenHeight);
              graphics.drawImage(bgImage, 2 - (bx1
                * borderHeight) + edgeInset,
                super.screenHeight - 2, 36);
            } else {
              graphics.setClip(super.screenWidth - 2 - borderHeight - edgeInset, 0,
                borderHeight, super.screenHeight);
              graphics.drawImage(bgImage, super.screenWidth - 2 - borderHeight
                - (bx1 * borderHeight) - edgeInset, super.screenHeight - 2,
                36);
              graphics.setClip(2 + edgeInset, 0,
                borderHeight, super.screenHeight);
              graphics.drawImage(bgImage, 2 - (bx2 * borderHeight) + edgeInset,
                super.screenHeight - 2, 36);
            }
            if (super.offset == 0) {
              // idleTicks counts frames spent on screen 0 and resets on any other. It is a byte,
              // so it wraps to -128 after 127.
              idleTicks++;
            } else {
              idleTicks = 0;
            }

            break;

          case -3:
            int n = super.offset;
            graphics.setClip(0, 0, super.screenWidth, super.screenHeight);
            // Image 0 is shown on black, every other one on white.
            graphics.setColor(n == 0 ? 0 : 0xFFFFFF);
            graphics.fillRect(0, 0, super.screenWidth, super.screenHeight);
            graphics.drawImage(images[n], super.halfWidth, super.halfHeight, 3);
            break;

          case -5:
            paintPanel(graphics);
            break;

          default:
            break;

          case -6:
            if (upsellEnabled) {
              AdvertScreen.paint(graphics);
              if (AdvertScreen.clickable) {
                graphics.setClip(8,
                  super.screenHeight - AdvertScreen.barHeight + 4, borderHeight, borderHeight);
                graphics.drawImage(bgImage, 8,
                  super.screenHeight - AdvertScreen.barHeight + 4, 20);
              }
              if (AdvertScreen.barDrawn) {
                graphics.setClip(super.screenWidth - 8 - borderHeight,
                  super.screenHeight - AdvertScreen.barHeight + 4, borderHeight, borderHeight);
                graphics.drawImage(bgImage, super.screenWidth - 8
                  - (2 * borderHeight), super.screenHeight - AdvertScreen.barHeight + 4,
                  20);
              }
            }
            break;
        }
      }

}
