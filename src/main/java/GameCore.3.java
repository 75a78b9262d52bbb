import javax.microedition.lcdui.Image;

/**
 * Positions, velocities and segment points are 8.8 fixed point: value >> 8 is pixels.
 */
final class GameCore extends GameScreen implements Runnable {

	private static boolean god = false;
	private Image background;
	private Image arrow;
	private Image[] images = new Image[4];
	private byte checkpointIndex = 0;
	private byte sawRound = 0;
	private byte edgeCount = 0;
	private int[] edgeTileX = new int[8];
	private int[] edgeTileY = new int[8];
	private int currentHealth;
	private byte messageTimer;
	private byte messageId;
	private byte actionState;
	private int halfViewW;
	private int halfViewH;
	private int speedScale = 1;
	private int gravity = 8;
	private byte[] tileMap = new byte[100];
	private short[] tileFlags = new short[100];
	private int mapWidth;
	private int mapHeight;
	private byte tileSize = 24;
	/**
	 * Fields initialize in textual order, so tileSize and playerRadiusFixed must stay above the
	 * fields derived from them. Moved below, they would read 0.
	 */
	private int playerSizeFixed = playerSize << 8;
	private int playerRadiusFixed = playerSize / 2 << 8;
	private int tileSizeFixed = tileSize << 8;
	private int halfTileFixed = tileSize / 2 << 8;
	private byte searchRadius = 4;
	private byte chaseRadius = 7;
	private byte wanderRadius = 6;
	private int phase;
	private int cameraX = 0;
	private int cameraY = 0;
	private int pauseTimer = 0;
	private int pauseCount = 0;
	/**
	 * Start index into regionData for each tile kind, four ints per segment. regionCounts gives
	 * each kind's segment count.
	 */
	private static int[] regionOffsets = new int[]{ 0, 4, 8, 12, 16, 20, 24, 28, 32, 36, 40, 44, 48, 64, -1 };
	private int[] regionCounts = new int[]{ 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 4, 0, 0 };
	private static int[] regionRanges = new int[]{
		6861, 6861, 6861, 6861, 8678, 8678, 8678, 8678,
		6861, 6861, 6861, 6861, 6144, 6144, 6144, 6144, 1
	};
	private byte[] neighborTypes = new byte[9];
	private byte[] neighborFlags = new byte[9];
	/**
	 * Same row-by-row order as the 3x3 scan in movePlayer. Cell 4 is the player's tile.
	 */
	private int[] neighborDX = { -256 * tileSize, 0, 256 * tileSize, -256 * tileSize, 0, 256 * tileSize, -256 * tileSize, 0, 256 * tileSize };
	private int[] neighborDY = { -256 * tileSize, -256 * tileSize, -256 * tileSize, 0, 0, 0, 256 * tileSize, 256 * tileSize, 256 * tileSize };
	private int drawSegments = 0;
	private int tileX;
	private int tileY;
	private int tileX0;
	private int tileY0;
	private int playerX;
	private int playerY;
	private int velX;
	private int velY;
	private int scaledTouchX;
	private int scaledTouchY;
	private int angle;
	private int recoilY;
	private int facing = 0;
	private int blinkTimer = 25;
	private int regionX0;
	private int regionY0;
	private int regionNx;
	private int regionNy;
	private int offsetX2;
	private int offsetY2;
	private int spanX;
	private int spanY;
	private int hitX;
	private int hitY;
	private int hitDx;
	private int hitDy;
	private int hitDistSq;
	private int regionScale;
	private int[][] hitCandidates = new int[][]{
		{ 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0 }
	};
	private int candidateCount = 0;
	private int bestDistSq;
	private int bestIndex;
	private int ptX0;
	private int ptY0;
	private int ptX1;
	private int ptY1;
	private int projection;
	private int dotProduct;
	private int radiusSq = playerRadiusFixed * playerRadiusFixed;
	private int entityCount = 0;
	private int[] aiType = new int[8];
	private int[] entityX = new int[8];
	private int[] entityY = new int[8];
	private int[] aiStep = new int[8];
	private int[] aiStepY = new int[8];
	private int[] aiLow = new int[8];
	private int[] aiHigh = new int[8];
	private int[] aiDelay = new int[8];
	private int[] aiPhase = new int[8];
	

    private void movePlayer() {

        tileX = playerX / tileSize >> 8;
        tileY = playerY / tileSize >> 8;

        this.tileX0 = this.tileX * this.tileSize << 8;
        this.tileY0 = this.tileY * this.tileSize << 8;

        int n = 0;
        byte tileType;

        for (int dy = -1; dy < 2; ++dy) {
            for (int dx = -1; dx < 2; ++dx) {
                // There is no bounds check, so the player's tile must have a neighbour on every
                // side inside tileMap. Negative tiles use kind 12. Cells fill row by row, matching
                // neighborDX and neighborDY.
                if ((tileType = this.tileMap[(dy + tileY) * this.mapWidth + dx + tileX]) < 0) {
                    this.neighborTypes[n] = 12;
                } else {
                    this.neighborTypes[n] = tileKinds[tileType];
                }
                if (tileType > 31 && tileType < 40) {
                    this.neighborFlags[n] = -1;
                } else if (tileType == 47) {
                    this.neighborFlags[n] = 1;
                } else {
                    this.neighborFlags[n] = 0;
                }
                ++n;
            }
        }
        tileY = tileY + 1;

        if (this.drawSegments == 1) {
            for (int dy = -searchRadius; dy < searchRadius + 1; ++dy) {
                for (int rx = -searchRadius; rx < searchRadius + 1; ++rx) {
                    if (tileX + rx <= -1 || tileX + rx >= this.mapWidth || tileY + dy <= -1 || tileY + dy >= this.mapHeight || Math.abs(rx) + Math.abs(dy) > searchRadius || this.tileMap[this.mapWidth * (tileY + dy) + tileX + rx] >= 0) {
                        continue;
                    }
                    this.edgeTileX[this.edgeCount] = tileX + rx;
                    this.edgeTileY[this.edgeCount] = tileY + dy;
                    this.edgeCount++;

                    // one of eight directions of the tile seen from the player
                    int dir;
                    if (dy > -rx / 2) {
                        if (dy <= rx / 2) {
                            dir = 4;
                        } else if (dy < rx << 1) {
                            dir = 5;
                        } else if (dy < -rx << 1) {
                            dir = 7;
                        } else {
                            dir = 6;
                        }
                    } else if (dy > rx / 2) {
                        dir = 0;
                    } else if (dy > rx << 1) {
                        dir = 1;
                    } else if (dy < -rx << 1) {
                        dir = 2;
                    } else {
                        dir = 3;
                    }
                    // tileMap is read at the shifted row, but the direction is written one row up.
                    // Directions run clockwise from 0 = left: 1 up-left, 2 up, 3 up-right, 4
                    // right, 5 down-right, 6 down, 7 down-left. For example, rx 3 and dy 3 give 5.
                    this.tileFlags[this.mapWidth * (tileY + dy - 1) + tileX + rx] = (short) dir;
                    tileType = this.tileMap[this.mapWidth * (tileY + dy) + tileX + rx];
                    // The case lists pick the same position in each group of eight, so (tile +
                    // 128) % 8 decides the push: 0 right, 1 left, 2 up, 3 down, 4 up-left, 5
                    // down-left, 6 down-right, 7 up-right.
                    switch (tileType) {
                        case -128:
                        case -120:
                        case -112:
                        case -104: {
                            velX += 32 * this.speedScale;
                            if (dy > 0) {
                                velY += 12 * this.speedScale;
                            }
                            if (dy < 0) {
                                velY -= 24 * this.speedScale;
                            }
                            break;
                        }
                        case -127:
                        case -119:
                        case -111:
                        case -103: {
                            velX -= 32 * this.speedScale;
                            if (dy > 0) {
                                velY += 12 * this.speedScale;
                            }
                            if (dy < 0) {
                                velY -= 24 * this.speedScale;
                            }
                            break;
                        }
                        case -126:
                        case -118:
                        case -110:
                        case -102: {
                            velY -= 44 * this.speedScale;
                            if (rx < 0) {
                                velX -= 16 * this.speedScale;
                            }
                            if (rx > 0) {
                                velX += 16 * this.speedScale;
                            }
                            break;
                        }
                        case -125:
                        case -117:
                        case -109:
                        case -101: {
                            velY += 20 * this.speedScale;
                            if (rx < 0) {
                                velX -= 16 * this.speedScale;
                            }
                            if (rx > 0) {
                                velX += 16 * this.speedScale;
                            }
                            break;
                        }
                        case -124:
                        case -116:
                        case -108:
                        case -100: {
                            velX -= 24 * this.speedScale;
                            velY -= 32 * this.speedScale;
                            break;
                        }
                        case -123:
                        case -115:
                        case -107:
                        case -99: {
                            velX -= 24 * this.speedScale;
                            velY += 16 * this.speedScale;
                            break;
                        }
                        case -122:
                        case -114:
                        case -106:
                        case -98: {
                            velX += 24 * this.speedScale;
                            velY += 16 * this.speedScale;
                            break;
                        }
                        case -121:
                        case -113:
                        case -105:
                        case -97: {
                            velX += 24 * this.speedScale;
                            velY -= 32 * this.speedScale;
                            break;
                        }
                    }
                    // currentHealth grows by one for every negative tile in range, on every call.
                    ++this.currentHealth;
                }
            }
        }
        tileY = tileY - 1;

        // tileX0 and the neighbour kinds are not refreshed in this loop, so all four substeps test
        // the 3x3 block around the starting tile.
        for (int iter = 0; iter < 4; ++iter) {

            int ix;
            int iy;
            int nx;
            int ny;

            // Each substep moves at most a fifth of the radius per axis, so contacts are tested in
            // small steps.
            if (this.velX > this.playerRadiusFixed / 5) {
                this.velX = this.playerRadiusFixed / 5;
            }
            if (this.velX < -this.playerRadiusFixed / 5) {
                this.velX = -this.playerRadiusFixed / 5;
            }
            if (this.velY > this.playerRadiusFixed / 5) {
                this.velY = this.playerRadiusFixed / 5;
            }
            if (this.velY < -this.playerRadiusFixed / 5) {
                this.velY = -this.playerRadiusFixed / 5;
            }
            this.bestDistSq = 1 << 24;
            this.bestIndex = -1;
            this.candidateCount = 0;
            for (int cell = 0; cell < 9; ++cell) {
                for (int k = 0, cellType = this.neighborTypes[cell]; k < this.regionCounts[cellType]; ++k) {
                    this.regionX0 = regionData[regionOffsets[cellType] + (k << 2) + 0];
                    this.regionY0 = regionData[regionOffsets[cellType] + (k << 2) + 1];
                    this.regionNx = regionData[regionOffsets[cellType] + (k << 2) + 2];
                    this.regionNy = regionData[regionOffsets[cellType] + (k << 2) + 3];
                    this.ptX0 = (this.tileX0 + this.neighborDX[cell]);
                    this.ptY0 = (this.tileY0 + this.neighborDY[cell]);
                    this.ptX1 = (this.tileX0 + this.neighborDX[cell]);
                    this.ptY1 = (this.tileY0 + this.neighborDY[cell]);
                    this.ptX0 += this.regionAdjust[(regionOffsets[cellType] + (k << 2) + 0)];
                    this.ptY0 += this.regionAdjust[(regionOffsets[cellType] + (k << 2) + 1)];
                    this.ptX1 += this.regionAdjust[(regionOffsets[cellType] + (k << 2) + 2)];
                    this.ptY1 += this.regionAdjust[(regionOffsets[cellType] + (k << 2) + 3)];
                    this.offsetX2 = playerX - this.ptX0;
                    this.offsetY2 = playerY - this.ptY0;
                    this.spanX = (ptX1 - ptX0);
                    this.spanY = (this.ptY1 - this.ptY0);
                    // regionRanges has one entry per segment, so the four-int offset is divided by
                    // 4. Kind 12's segments at 48..60 use entries 12..15.
                    this.regionScale = regionRanges[(regionOffsets[cellType] + (k << 2)) / 4];
                    // regionNx and regionNy act as the segment's unit direction here, so
                    // projection is the distance along the segment. Clamping it to [0,
                    // regionScale] keeps the nearest point between the endpoints.
                    this.projection = (this.regionNx * this.offsetX2 + this.regionNy * this.offsetY2) >> 8;
                    if (this.projection < 0) {
                        this.projection = 0;
                    }
                    if (this.projection > this.regionScale) {
                        this.projection = this.regionScale;
                    }
                    hitX = ptX0 + spanX * projection / regionScale;
                    hitY = ptY0 + spanY * projection / regionScale;
                    this.hitDx = playerX - hitX;
                    this.hitDy = playerY - hitY;
                    this.hitDistSq = hitDx * hitDx + hitDy * hitDy;
                    if (this.hitDistSq < radiusSq) {
                        // Hazards count only while no action is pending. blinkTimer gives 25
                        // frames without further loss, and god skips the loss. The goal check
                        // comes last, so tile 47 sets 1 even if facing just reached 0.
                        if (this.neighborFlags[cell] != 0 && this.actionState == 0) {
                            if (this.neighborFlags[cell] == -1 && this.blinkTimer == 0) {
                                if (!GameCore.god) {
                                    --this.facing;
                                }
                                this.blinkTimer = 25;
                            }
                            if (this.facing == 0) {
                                this.actionState = -1;
                            }
                            if (this.neighborFlags[cell] == 1) {
                                this.actionState = 1;
                            }
                        }
                        nx = hitDistSq;
                        // At most three candidates are kept. Later contacts in the same substep
                        // are ignored, even nearer ones.
                        if (candidateCount < 3) {
                            int base = regionOffsets[cellType] + k * 4;

                            // store candidate: region, unit normal, distance and nearest point
                            hitCandidates[candidateCount][0] = base;
                            hitCandidates[candidateCount][1] = (hitDx << 8) / GameScreen.isqrt(hitDistSq);
                            hitCandidates[candidateCount][2] = (hitDy << 8) / GameScreen.isqrt(hitDistSq);

                            hitCandidates[candidateCount][3] = nx;
                            hitCandidates[candidateCount][4] = hitX;
                            hitCandidates[candidateCount][5] = hitY;

                            if (bestDistSq > nx) {
                                bestDistSq = nx;
                                bestIndex = candidateCount;
                            }
                            candidateCount++;
                        }
                    }
                }
            }
            if (this.bestIndex != -1) {
                this.dotProduct = hitCandidates[bestIndex][1] * velX + hitCandidates[bestIndex][2] * velY;

                // Puts the player exactly one radius from the nearest point along its normal, even
                // when already moving away.
                playerX = hitCandidates[bestIndex][4] + (playerRadiusFixed * hitCandidates[bestIndex][1] >> 8);
                playerY = hitCandidates[bestIndex][5] + (playerRadiusFixed * hitCandidates[bestIndex][2] >> 8);
                // Only when moving into the surface: subtracting 1.5 times the normal component
                // leaves half of it, reversed. With normal (0, 256) and velY -100, dotProduct is
                // -25600, iy is -100 and velY becomes 50.
                if (this.dotProduct <= 0) {
                    // The normal is 8.8 and dotProduct carries 16 fraction bits, so the two shifts
                    // bring the product back to velocity units.
                    ix = (hitCandidates[bestIndex][1] * this.dotProduct >> 8) >> 8;
                    iy = (hitCandidates[bestIndex][2] * this.dotProduct >> 8) >> 8;
                    velX -= ix * 3 / 2;
                    velY -= iy * 3 / 2;
                    nx = regionData[this.hitCandidates[bestIndex][0] + 2];
                    ny = regionData[this.hitCandidates[bestIndex][0] + 3];
                    recoilY = (this.velX * nx + this.velY * ny) >> 8;
                    if (recoilY > 256) {
                        recoilY = 256;
                    }
                    if (recoilY < -256) {
                        recoilY = -256;
                    }
                }
            }
            // A pending action ends the call at once, skipping the remaining substeps, gravity and
            // spin.
            if (this.actionState != 0) {
                return;
            }
            playerX += velX;
            playerY += velY;

            tileX = (playerX >> 8) / tileSize;
            tileY = (playerY >> 8) / tileSize;
        }
        velY += gravity;
        angle += recoilY >> 4;
        // Adding 512 before % 256 keeps angle in 0..255. recoilY >> 4 changes it by at most 16 per
        // frame.
        if (angle < 0) {
            angle += 512;
        }
        angle %= 256;
    }

	/**
	 * -128..-121 gives 0, -120..-113 gives 1, -112..-105 gives 2 and -104..-97 gives 3. Every
	 * other value, positives included, gives 5, and 4 is never returned.
	 */
	private static byte classifyTile(byte tile) {

		if (tile < -120 && tile > -129) {
			return 0;
		} else if (tile < -112 && tile > -121) {
			return 1;
		} else if (tile < -104 && tile > -113) {
			return 2;
		} else if (tile < -96 && tile > -105) {
			return 3;
		} else {
			return 5;
		}
	}

	/**
	 * Each tileFlags entry holds type * 16 + frame, so frame must stay below 16. Visits the
	 * halfViewW by halfViewH window around the player.
	 */
	private void randomizeTiles() {
		for (int dy = -halfViewH; dy <halfViewH; ++dy) {
			for (int rx = -halfViewW; rx < halfViewW; ++rx) {
				if (tileX + rx <= -1 || tileX + rx >= this.mapWidth || tileY + dy <= -1 || tileY + dy >= this.mapHeight) {
					continue;
				}
				final int n = this.mapWidth * (tileY + dy) + tileX + rx;
				if (this.tileFlags[n] < 0) {
					continue;
				}
				// Near the player, while drawSegments is 1, entries below 16 (directions written
				// by movePlayer) are left unchanged.
				if (this.tileFlags[n] >= 16 || Math.abs(rx) + Math.abs(dy) > wanderRadius || this.drawSegments != 1) {
					int type = this.tileFlags[n] / 16;
					int flag = this.tileFlags[n] % 16;
					if (type == 0) {
						type = 1;
					}
					if (type == 7 && flag < 7 && Math.abs(rx) + Math.abs(dy) <= wanderRadius) {
						flag = 7;
					}
					// After the last frame, a new type 1..12 is drawn and adjusted by the class of
					// the tile below. From chaseRadius outward the type is always 7.
					if (flag >= AdvertLayout.frameCounts[type] - 1) {
						type = 1 + this.randomBelow(12);
						if (type == 5 && (classifyTile(this.tileMap[n + this.mapWidth]) == 0 || classifyTile(this.tileMap[n + this.mapWidth]) == 2)) {
							type = 4;
						}
						if (type == 4 && classifyTile(this.tileMap[n + this.mapWidth]) == 3) {
							type = 5;
						}
						if (type == 7 || type == 8 || type == 9 || type == 10 || type == 11 || type == 12) {
							type = 1;
						}
						if (classifyTile(this.tileMap[n + this.mapWidth]) == 1 && (type == 4 || type == 5)) {
							type = 8;
						}
						if (type != 7 && Math.abs(rx) + Math.abs(dy) >= chaseRadius) {
							type = 7;
						}
						// On even frames the start is -1, so the increment below yields frame 0.
						// Odd frames start at 0 with no increment, and frames advance only on even
						// frameCounter values.
						flag = (this.frameCounter % 2 == 0) ? -1 : 0;
					}
					if (this.frameCounter % 2 == 0) {
						++flag;
					}
					// Type 7 is held at frame 5 until the player comes within wanderRadius, which
					// moves it to frame 7.
					if (type == 7 && flag == 6) {
						flag = 5;
					}
					this.tileFlags[n] = (short)(type * 16 + flag);
				}
			}
		}
	}

    /*
AI types (64-85):

64/65 - walks back and forth, turns where the tile below is not 6; touching the player decrements facing and stops it.

70 - checkpoint: touching it sets checkpointIndex and shows a message.

80 - holds the player and carries it back and forth until key 4 is pressed, then moves back to its start.

81/85 - moves back and forth between its bounds; the player inside the reach decrements facing.

82 - holds the player for a while, then puts it at a target and scrolls the view there.

84 - moves down and restarts at its top bound; touching the player decrements facing.
     */
    
	private void updateEntities() {

		for (int n = 0; n < this.entityCount; ++n) {
			switch (this.aiType[n]) {
				case 64:
				case 65: {
			
					int step;
					// aiLow is reused as a touched-this-frame marker for these types.
					this.aiLow[n] = 0;
					this.entityX[n] += this.aiStep[n];
					if (this.aiStep[n] > 0) {
						step = 1;
					} else {
						step = -1;
					}
					// Looks half a tile ahead in the walking direction and turns unless the tile
					// below that point is 6.
					int enemyTileX = (this.entityX[n] + step * halfTileFixed) / tileSizeFixed;
					int enemyTileY = this.entityY[n] / tileSizeFixed;
					final byte tileType = this.tileMap[(enemyTileY + 1) * this.mapWidth + enemyTileX];
					if (tileType != 6) {
						this.aiStep[n] = -this.aiStep[n];
					}
					// The aiStep != 0 test makes the hit happen once, because the walker stops for
					// good.
					if (Math.abs(this.entityX[n] - playerX) + Math.abs(this.entityY[n] - playerY) < playerSizeFixed + playerRadiusFixed && this.blinkTimer == 0 && this.aiStep[n] != 0) {
						this.aiStep[n] = 0;
						--this.facing;
						if (Math.abs(this.velX) > 32) {
							this.velX /= 2;
						}
						if (Math.abs(this.velY) > 32) {
							this.velY /= 2;
						}
						this.aiLow[n] = 1;
					}
					break;
				}						
				case 70: {
					
					if (Math.abs(this.entityX[n] - playerX) + Math.abs(this.entityY[n] - playerY) < playerSizeFixed && this.checkpointIndex >= 0) {
						// Moves the checkpoint 5000 px away (1280000 >> 8) so it cannot trigger
						// again.
						this.entityX[n] += 1280000;
						this.messageTimer = 30;
						this.messageId = 68;
						this.checkpointIndex = (byte)this.aiLow[n];
					}	
					break;				
				}
				case 80: {
	
					// The phases are not else-ifs, so a grab carries the player in the same frame.
					if (this.aiPhase[n] == 0) {
						if (Math.abs(this.entityX[n] - playerX) + Math.abs(this.entityY[n] - playerY) >= playerSizeFixed) {
							break;
						}
						this.aiPhase[n] = 1;
					}
					if (this.aiPhase[n] == 1) {
						this.velX = 0;
						this.velY = 0;
						playerX = this.entityX[n];
						playerY = this.entityY[n] + halfTileFixed;
						playerX += this.aiStep[n];
						this.entityX[n] += this.aiStep[n];
						// The bound is checked after the move, so the entity can overshoot by one
						// step before turning.
						if (this.entityX[n] > this.aiHigh[n] || this.entityX[n] < this.aiLow[n]) {
							this.aiStep[n] = -1 * this.aiStep[n];
						}
						if (this.keyStates[4] > this.cursorState) {
							this.aiPhase[n] = 2;
						}
					}
					if (this.aiPhase[n] == 2) {
						if (this.entityX[n] > this.aiLow[n]) {
							// Returns half a tile per frame, then snaps to aiLow and restarts at
							// 512 (2 px per frame).
							this.entityX[n] -= halfTileFixed;
							break;
						}
						this.aiPhase[n] = 0;
						this.entityX[n] = this.aiLow[n];
						this.aiStep[n] = 512;	
					}
					break;
				}		
				case 81:
				case 85: {
	
					this.entityX[n] += this.aiStep[n];
					if (this.entityX[n] > this.aiHigh[n] || this.entityX[n] < this.aiLow[n]) {
						this.aiStep[n] = -1 * this.aiStep[n];
					}
					if (this.aiType[n] == 85) {
						// aiDelay is reused as the reach length in screen units: distance times
						// menuHeight / tileSize. Type 85 reaches from aiLow to the entity, and 81
						// from the entity to aiHigh.
						this.aiDelay[n] = ((this.entityX[n] + halfTileFixed - this.aiLow[n]) * AdvertLayout.menuHeight >> 8) / tileSize;
						if (Math.abs(this.entityY[n] - playerY) < playerRadiusFixed && playerX < this.entityX[n] + playerRadiusFixed && playerX > this.aiLow[n] && this.actionState == 0 && this.blinkTimer == 0) {
							--this.facing;
						}
					} else {
						this.aiDelay[n] = ((this.aiHigh[n] + halfTileFixed - this.entityX[n]) * AdvertLayout.menuHeight >> 8) / tileSize;
						if (Math.abs(this.entityY[n] - playerY) < playerRadiusFixed && playerX < this.aiHigh[n] && playerX > this.entityX[n] - playerRadiusFixed && this.actionState == 0 && this.blinkTimer == 0) {
							--this.facing;
						}
					}	
					break;
				}		
				case 82: {
	
					// sawRound is a single field shared by every type-82 entity.
					if (this.sawRound == 0) {
						if (Math.abs(this.entityX[n] - playerX) + Math.abs(this.entityY[n] - playerY) >= playerSizeFixed) {
							break;
						}
						this.sawRound = 1;
					}
					if (this.aiDelay[n] > 0 && this.sawRound == 1) {
						this.velX = 0;
						this.velY = 0;
						this.aiDelay[n]--;
						this.aiStep[n] = 0;
						// Returning ends the whole update, so entities in later slots are not
						// updated during the hold.
						return;
					}
					if (this.aiDelay[n] <= 0 && this.sawRound != 0) {
						// Here aiLow and aiHigh are the target X and Y. aiStep becomes 1 once the
						// camera arrives.
						playerX = this.aiLow[n];
						this.velX = 0;
						playerY = this.aiHigh[n];
						this.velY = 0;
						this.scaledTouchX = (playerX * AdvertLayout.menuHeight >> 8) / tileSize;
						this.scaledTouchY = (playerY * AdvertLayout.menuHeight >> 8) / tileSize;
						if (this.aiStep[n] != 1) {
							this.aiStep[n] = this.stepScroll(this.scaledTouchX, this.scaledTouchY);
							this.phase = 0;
							break;
						}
						this.phase = 1;
						// With aiDelay at 1, a later touch holds the player for one frame only.
						this.aiDelay[n] = 1;
						this.sawRound = 0;
						break;							
					}
					return;
				}
				case 84: {
		
					// Assumes a downward aiStepY: once past aiHigh, the entity restarts at aiLow.
					this.entityY[n] += this.aiStepY[n];
					if (this.entityY[n] > this.aiHigh[n]) {
						this.entityY[n] = this.aiLow[n];
					}
					if (Math.abs(this.entityX[n] - playerX) + Math.abs(this.entityY[n] - playerY) < playerSizeFixed && this.actionState == 0 && this.blinkTimer == 0) {
						--this.facing;
					}
					break;				
				}	
			}
		}
	}
	
	/**
	 * pauseTimer and pauseCount serve as per-axis camera speeds. Speed grows by 1 per call toward
	 * distance / 8, or drops to that value at once. Distances under 8 count as 8, so speed is at
	 * least 1. Returns 1, with both speeds zeroed, once both axes are within 3. For example, at
	 * rest 100 away the speed goes 1, 2, 3; at 20 away a speed of 5 drops to 2.
	 */
	private int stepScroll(final int targetX, final int targetY) {

		int dxS = targetX - this.cameraX;
		int dyS = targetY - this.cameraY;
		if (Math.abs(dxS) < 3 && Math.abs(dyS) < 3) {
			this.pauseTimer = 0;
			this.pauseCount = 0;
			return 1;
		}
		if (dxS == 0) {
			this.pauseTimer = 0;
		}
		if (dyS == 0) {
			this.pauseCount = 0;
		}
		if (dxS > 0) {
			if (dxS < 8) {
				dxS = 8;
			}
			if (dxS / 8 > this.pauseTimer) {
				++this.pauseTimer;
			} else {
				this.pauseTimer = dxS / 8;
			}
		}
		if (dxS < 0) {
			if (dxS > -8) {
				dxS = -8;
			}
			// Division truncates toward zero, so -20 gives -2.
			if (dxS / 8 < this.pauseTimer) {
				--this.pauseTimer;
			} else {
				this.pauseTimer = dxS / 8;
			}
		}
		if (dyS > 0) {
			if (dyS < 8) {
				dyS = 8;
			}
			if (dyS / 8 > this.pauseCount) {
				++this.pauseCount;
			} else {
				this.pauseCount = dyS / 8;
			}
		}
		if (dyS < 0) {
			if (dyS > -8) {
				dyS = -8;
			}
			if (dyS / 8 < this.pauseCount) {
				--this.pauseCount;
			} else {
				this.pauseCount = dyS / 8;
			}				
		}
		this.cameraX += this.pauseTimer;
		cameraY += this.pauseCount;
		return 0;
	}
	
}
