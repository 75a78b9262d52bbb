/*
 * Runs a whole game on one canvas. The constructor reads descriptor properties, key codes, the
 * font and the language. run() then loops once per frame over a state machine in stateCode: -9 is
 * the language picker, -8 pause, -6 adverts, -5 level loading, -3 splash logos, -2 the menus
 * (offset is the screen id) and -1 a mission. Each frame it updates the current state and then
 * paints it through renderScreen. loadGraphics swaps image sets as states change, and
 * buildTouchAreas refills the shared touchAreas list that handlePointer hit-tests to turn taps
 * into key presses. A mission tick calls randomizeTiles, movePlayer and updateEntities in turn and
 * ends with updateView; all of them share the tile map and the player's 8.8 fixed-point position,
 * velocity and lives.
 */
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main game canvas: reads the JAD settings, loads the font and the language, and holds the game state.
 */
final class GameCore extends GameScreen implements Runnable {
    private static boolean loaded = false;

	private AdvertScreen advertScreen;

	/**
	 * Draws every text on every screen. It is loaded in the constructor, and its lineHeight sets
	 * the spacing of the language picker rows and of their touch areas, so it must be ready before
	 * either is built.
	 */
	private BitmapFont font;

	// title screen background
	private Image titleImage;

	// blinking image at the bottom of the title screen
	private Image titleCarImage;

	// drawn on top of the title background
	private Image titleTextImage;

	// highlight behind the selected list row
	private Image menuStripImage;

	// selection arrow strip
	private Image arrowImage;

	// bar behind the monster/level caption
	private Image barImage;

	// ball drawn on the level map path
	private Image ballImage;

	/**
	 * Loaded at mission loading step 0. renderScreen cuts it into two halves and draws three icons
	 * from them at a bottom corner to show the remaining lives.
	 */
	private Image lifeIcon;

	/**
	 * Loaded at mission loading step 3 and drawn at a bottom corner of every mission frame. Taps
	 * on that corner are turned into a soft key by handlePointer.
	 */
	private Image pauseImage;

	// strip shown in the three slot windows
	private Image gameModeImage;

	// marker drawn over unavailable cards and slots
	private Image lockImage;

	// image on the loading screen
	private Image loadImage;

	// two-frame animation on the loading screen
	private Image loadButtonImage;

	// menu icon
	private Image menuIconImage;

	// tile filling the framed panel
	private Image menuBack;

	// background of the area maps
	private Image mapBackgroundImage;

	// background of the level map
	private Image bigMapImage;

	// dot strip for the level map path
	private Image levelIconImage;

	/**
	 * Holds only the card currently shown on screen 6. loadGraphics(-3, 10 + index) replaces it
	 * each time the card selection changes. Both renderScreen and buildTouchAreas read its size,
	 * so it must be loaded before screen 6 is drawn or given touch areas.
	 */
	private Image monsterCardImage;

	// images of the area maps
	private Image[] mapImages;

	// tile repeated along the text strips
	private Image frame;

	/**
	 * Five sprite strips, anim0 to anim4, loaded at loading step 4. A figure picks its strip
	 * through AdvertLayout.spriteIds[type] and cuts frames animWidths wide from it.
	 */
	private Image[] animFrames;

	/**
	 * Four badge strips, head0 to head3, loaded at loading step 5. The row of the tile under a
	 * figure picks the strip, and every frame is headHeight square.
	 */
	private Image[] headImages;

	/**
	 * Loading step 6 fills slots 0 to 2 from the area's ghost files. animState 0, 1 or 2 picks the
	 * slot the player sprite is cut from, with the frame width taken from ghostWidths.
	 */
	private Image[] ghostFrames;

	/**
	 * Walking strip drawn when aiStep is negative for entity types 64 and 65. All three ped images
	 * come from loading step 2 and depend on the parity of levelIndex.
	 */
	private Image pedLeftImage;

	private Image pedRightImage;

	private Image pedStillImage;

	// impact
	private Image impactImage;

	/**
	 * Heat bar art for game mode 2, loaded at step 0. renderScreen draws it twice: once clipped to
	 * its top rows as the frame, and once bottom-anchored and clipped to the current fill width.
	 */
	private Image progressBar;

	// set
	private Image tileSetImage;

	// back
	private Image backImage;

	/**
	 * Strip of square frames, each card.getHeight() wide, used for type-70 card entities. With
	 * aiFrames 11 the drawn frame cycles through 11 columns, one step every two ticks.
	 */
	private Image card;

	/**
	 * Glow drawn centred over trap tiles (47) on even frames only. While a level is being won its
	 * clip narrows or widens with endTimer.
	 */
	private Image light;

	/**
	 * Drawn centred on every type-80 entity, without a clip.
	 */
	private Image hookImage;

	// drop1
	private Image dropOne;

	// drop2
	private Image dropTwo;

	/**
	 * Three tile-sized frames side by side, cycled every two ticks on tiles 82 and 83.
	 */
	private Image teleport;

	// hand1
	private Image handOne;

	// hand2
	private Image handTwo;

	/**
	 * Reach piece for entity types 81 and 85. Six copies are drawn halfTilePixels apart and
	 * clipped to the current reach length held in aiDelay.
	 */
	private Image handThree;

	/**
	 * Six tile-sized frames side by side. Tiles 57, 58 and 59 each flip between one pair of them
	 * on alternate ticks.
	 */
	private Image gameArrowImage;

	// win or lose
	private Image resultImage;

	// bottomBarHeight: height in pixels of the solid black bar drawn at the bottom of the message screens
	private int bottomBarHeight;

	// cellSize: width of one arrow frame; also the x position of list text
	private int cellSize;

	// dotSize: pixel size of a single dot in the dotted path of the level map
	private int dotSize;

	// ballX/ballY: current position of the ball on the level map path
	private int ballX;

	private int ballY;

	// destX/destY: target position the ball is moving toward on the level map
	private int destX;

	private int destY;

	/**
	 * Height of head0.png. Every badge frame is taken to be this wide and this tall.
	 */
	private byte headHeight;

	/**
	 * A fifth of impact.png's width, because the strip holds five frames. Walker hits, the blink
	 * sparkles and the losing burst all cut frames this wide.
	 */
	private byte impactWidth;

	/**
	 * Frame width of each anim strip, filled after the last loading step. It is indexed by sprite
	 * id (AdvertLayout.spriteIds[type]), not by figure type, and the byte cast limits it to 127.
	 */
	private byte[] animWidths;

	/**
	 * Frame width of ghostFrames slots 0 to 2, measured after the last loading step. renderScreen
	 * uses it to centre and clip the player sprite, and the losing square never grows past it.
	 */
	private byte[] ghostWidths;

	/**
	 * Item ids of a menu, where -1 marks a hidden entry. itemCounts counts only the visible
	 * ones.
	 */
	private int[] demoMainMenu;

	/**
	 * Used as menu 0 when upsellUrl is set. applyLanguage writes entry 0, and in upsell mode every
	 * menu tick writes entry 1 from saved progress.
	 */
	private int[] upsellMainMenu;

	/**
	 * Used as menu 4 in demo mode. Compared with the normal pause list in menuItemLists[4], it
	 * hides item 90.
	 */
	private int[] demoPauseMenu;

	/**
	 * One row per menu screen, indexed by offset. A value above -1 is a visible entry, normally a
	 * text id. Rows 3 and 9 use 0 as a plain visible marker, row 6 holds 95 + i for each owned
	 * card bit i, and rows 2 and 9 are refilled on every menu tick from saved progress.
	 */
	private int[][] menuItemLists;

	// menuSelections[i]: currently highlighted entry of menu i
	private byte[] menuSelections;

	// itemCounts[i]: total number of selectable items in menu i
	private byte[] itemCounts;

	// indexOffsets[i]: first visible item index for the scrollable list of menu i (scroll offset)
	private byte[] indexOffsets;

	/**
	 * Raw index into menuItemLists[offset] of the selected visible entry, found again on every
	 * menu tick. Screens 5 and 6 read their text id through it, and screen 6 also loads its card
	 * image with it.
	 */
	private byte menuIndex;

	/**
	 * Set by renderScreen's measuring pass on screen 5 and read by the next menu tick to stop
	 * scrolling. Scrolling therefore always uses the line count from the previous frame.
	 */
	private int helpLineCount;

	/**
	 * First wrapped line shown on a help page. It is reset to 0 whenever the page changes, and
	 * kept between 0 and helpLineCount - helpVisibleLines by the menu tick.
	 */
	private int scrollOffset;

	// loadingTextId: text index of the message shown at the bottom of the loading screen
	private byte loadingTextId;

	/**
	 * Picked at random from 73 to 76 when a level is won, and drawn at the top of the win screens
	 * 10, 12 and 13.
	 */
	private byte victoryTextId;

	/**
	 * Counts frames painted on the main menu (offset 0) and drops to 0 on any other screen or
	 * after a pause. The run loop can only auto-pause once it is above 6.
	 */
	private byte idleTicks;

	/**
	 * Card reward of the current level: -1 when there is none or the card is already owned, 0
	 * while an unowned card waits, and the card's tile value once it is picked up. A positive
	 * value at the win adds that card, and a value of 0 or more selects hint message 69.
	 */
	private byte levelReward;

	/**
	 * 1 whenever phase is not 1, which lights every trap tile during the start wait and during
	 * teleporter scrolls. updateView refreshes it every mission tick.
	 */
	private byte allTrapsLit;

	private byte activeTeleporter;

	/**
	 * False during play and in the main menus, and true while a mission is paused or its result
	 * screens show. While set, back and quit choices return to screen 4 instead of the main menu,
	 * and black replaces the title art.
	 */
	private boolean inGame;

	private boolean transitionPending;

	/**
	 * Number of confirmations on the sound screen (15). The first one goes on to the adverts or
	 * splash logos, and later ones return to a menu. resumeGame starts menu music only once it is
	 * at least 1.
	 */
	private byte soundPromptCount;

	/**
	 * Number of entries filled in reachTileX and reachTileY during the current tick. It is zeroed
	 * at the start of every mission tick, and renderScreen draws one bolt per entry.
	 */
	private byte reachCount;

	/**
	 * One entry for each cell of the search diamond of radius searchRadius (4), which holds 41 cells.
	 */
	private int[] reachTileX;

	/**
	 * Besides the reach scan, reachTileX[0] and reachTileY[0] hold the last tile 83 found while a
	 * level loads. addAi reads them for type 82 during loading, before any mission tick overwrites
	 * them.
	 */
	private int[] reachTileY;

	/**
	 * Scratch points of one lightning bolt, rebuilt for every bolt on every frame. Only indices 0
	 * to 14 are written.
	 */
	private int[] boltX;

	private int[] boltY;

	/**
	 * Level within the current area, 0 to 9. It is copied from menuSelections[9] on every loading
	 * tick and raised by one on the level-complete screen.
	 */
	private byte levelIndex;

	/**
	 * Current area, copied from menuSelections[2] on every loading tick. It picks the level file,
	 * the set, back and ghost images, the sky and ground colours, and the back image's y offset.
	 */
	private byte areaIndex;

	/**
	 * Seconds left in game mode 1. It drops by one every ticksPerSecond frames, and the level is
	 * lost once it goes below 0.
	 */
	private int timeLeft;

	/**
	 * Heat budget of game mode 2, reset to 150 at every level start.
	 */
	private int heatLimit;

	/**
	 * Grows by one per figure tile in reach on every thrusting tick. Past heatLimit, thrusting is
	 * cut off and the heat bar is empty.
	 */
	private int heatLevel;

	/**
	 * Ticks left for the message messageId. It counts down only in phase 1, and the message is
	 * drawn only then.
	 */
	private byte messageTimer;

	private byte messageId;

	/**
	 * Counts down from 30 while a level ends. The tick at 30 starts the ending and 0 moves on to
	 * the result screen. renderScreen also uses values below 9 to animate the trap glow and the
	 * winning sprite.
	 */
	private byte endTimer;

	// 1 when the level was won, -1 when it was lost
	private byte levelResult;

	/**
	 * Width of the scrolling back image, measured after the last loading step. It must be nonzero,
	 * because the parallax offset is taken modulo it.
	 */
	private int backWidth;

	private int backHeight;

	/**
	 * Draw position of the back image, set by updateView from the camera.
	 */
	private int backOffsetX;

	private int backOffsetY;

	/**
	 * Tiles drawn per row; with viewRows, it is set at level start from the screen size.
	 */
	private int viewCols;

	private int viewRows;

	/**
	 * Half the drawn window, rounded up; with halfViewH, it bounds the area randomizeTiles
	 * animates around the player.
	 */
	private int halfViewW;

	private int halfViewH;

	/**
	 * Set equal to areaIndex. It picks the per-area rows of the ghost strip tables in
	 * AdvertLayout.
	 */
	private int areaSet;

	/**
	 * Ghost animation row and ghostFrames slot. It is 0 or 2 while idle (chosen at random when a
	 * cycle ends), 1 while catching figures or winning, and 2 while losing.
	 */
	private int animState;

	private int animFrame;

	/**
	 * Multiplier of every push that figure tiles apply in movePlayer.
	 */
	private int speedScale;

	/**
	 * Added to velY at the end of each movePlayer call, in 8.8 fixed point.
	 */
	private int gravity;

	/**
	 * Tile bytes of the level: mapWidth by mapHeight plus two extra rows once a level loads.
	 * Negative values are tile ids above 127, and the first extra row is filled with 63.
	 */
	private byte[] tileMap;

	/**
	 * Figure on each cell: -1 for none, otherwise type * 16 + frame. Loading puts 118 (type 7,
	 * frame 6) above every negative tile, and movePlayer writes direction values 0 to 7 into cells
	 * in reach.
	 */
	private short[] tileFigures;

	private int mapWidth;

	private int mapHeight;

	/**
	 * Target of the win pull, in 8.8 fixed point: x is the trap tile's centre column, and y is
	 * half a tile above that tile's top edge.
	 */
	private int trapX;

	private int trapY;

	/**
	 * Tile of the found trap. While a level is won, renderScreen lights only traps within
	 * Manhattan distance 3 of it.
	 */
	private int trapTileX;

	private int trapTileY;

	/**
	 * World units per tile. Positions are in these units shifted left by 8.
	 */
	private byte tileSize;

	/**
	 * Player diameter in world units.
	 */
	private byte playerSize;

	/**
	 * Player diameter in 8.8 units. Contact with cards, hooks, teleporters and drops is a
	 * Manhattan distance below this value.
	 */
	private int playerSizeFixed;

	/**
	 * Half the player size in 8.8 units. Collisions push the player exactly this far from the
	 * nearest segment point, and velocity is clamped to a fifth of it per substep.
	 */
	private int playerRadiusFixed;

	/**
	 * One tile in 8.8 units; a fixed-point position divided by it gives the tile index.
	 */
	private int tileSizeFixed;

	private int halfTileFixed;

	/**
	 * Manhattan radius of the reach diamond that movePlayer scans while thrusting.
	 */
	private byte searchRadius;

	/**
	 * A figure this far from the player or farther turns into type 7 whenever it picks a new type.
	 */
	private byte chaseRadius;

	/**
	 * Within this distance, direction figures stay frozen while the player thrusts, and type-7
	 * figures jump ahead to frame 7.
	 */
	private byte wanderRadius;

	/**
	 * -1 while the camera scrolls to the start, 0 while a teleporter scrolls the camera, and 1
	 * during normal play. Only phase 1 locks the camera onto the player and lets messages show.
	 */
	private int phase;

	/**
	 * Camera centre in screen pixels (tilePixels per tile). While a level loads, the pair -1, -1
	 * marks that no trap has been chosen for the camera yet.
	 */
	private int cameraX;

	private int cameraY;

	/**
	 * Per-axis camera speed, used by stepScroll for the start scroll and for teleporter scrolls.
	 */
	private int cameraSpeedX;

	private int cameraSpeedY;

	/**
	 * Pixel remainder of the view's left edge inside its first tile; cells are drawn shifted left
	 * by it.
	 */
	private int subTileX;

	private int subTileY;

	/**
	 * Tile at the view's top-left corner; the drawn window starts here.
	 */
	private int mapOriginX;

	private int mapOriginY;

	/**
	 * Collision kind of every non-negative tile value; the kind indexes regionOffsets and
	 * regionCounts. Level loading rewrites entries 7, 24, 40 and 41 depending on whether the area
	 * is 2. Because the array is static, those values stay until the next load.
	 */
	private static byte[] tileTypes = {13, 13, 13, 13, 4, 5, 12, 12, 13, 13, 13, 13, 6, 7, 12, 12, 12, 12, 12, 12, 4, 5, 4, 5,
			13, 13, 13, 13, 13, 13, 13, 13, 12, 12, 12, 12, 4, 5, 6, 7, 12, 12, 12, 12, 12, 12, 12, 12, 13, 13, 13, 13,
			13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13,
			13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 12, 12, 12, 12, 12, 12, 12, 12, 13, 13,
			13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13,
			13, 13, 13};

	/**
	 * Segment endpoints, four values (x0, y0, x1, y1) per group, at the same index as regionData.
	 * They are 8.8 offsets from a tile's top-left corner: 128 * tileSize is half a tile and 256 *
	 * tileSize a whole one.
	 */
	private int[] regionAdjust;

	/**
	 * Four ints per collision segment group. movePlayer projects the player's offset onto entries
	 * 2 and 3 of a group, and after a bounce it uses the same pair to turn velocity into spin.
	 */
	private static int[] regionData = {229, -114, 114, 229, -229, -114, 114, -229, 229, -114, 114, 229, -229, -114, 114, -229,
			181, 181, 181, -181, -181, 181, 181, 181, 181, -181, 181, 181, -181, -181, 181, -181, 114, -229, 229, 114,
			114, -229, 229, 114, -114, -229, 229, -114, -114, -229, 229, -114, 0, -256, 256, 0, 256, 0, 0, 256, 0, 256,
			-256, 0, -256, 0, 0, -256};

	/**
	 * Start of each collision kind's groups in regionData and regionAdjust. Kind 12, which
	 * negative tiles use, starts at 48 and spans the four groups up to index 63.
	 */
	private static int[] regionOffsets = {0, 4, 8, 12, 16, 20, 24, 28, 32, 36, 40, 44, 48, 64, -1};

	/**
	 * How many four-int groups each kind has. Kinds 13 and 14 have none, so neighbours of those
	 * kinds never collide.
	 */
	private int[] regionCounts;

	/**
	 * Indexed by group number (offset / 4). Each value is both the upper clamp of the projection
	 * and the divisor that turns the projection into a point on the segment; groups 12 to 15 of
	 * kind 12 use 6144, one tile in 8.8.
	 */
	private static int[] regionRanges = {6861, 6861, 6861, 6861, 8678, 8678, 8678, 8678, 6861, 6861, 6861, 6861, 6144, 6144,
			6144, 6144, 1};

	/**
	 * Collision kind of the 3 by 3 tiles around the player's tile, row by row from the top-left.
	 * Negative tiles count as kind 12.
	 */
	private byte[] neighborTypes;

	/**
	 * Per neighbour: -1 for hazard tiles 32 to 39, 1 for the trap tile 47, and 0 otherwise.
	 */
	private byte[] neighborFlags;

	/**
	 * 8.8 offsets from the player tile's corner to each neighbour's corner, in the same row-by-row
	 * order; 256 * tileSize is one tile.
	 */
	private int[] neighborDX;

	private int[] neighborDY;

	/**
	 * 1 while key 4 is held past holdState and, in game mode 2, heat remains. It drives the reach
	 * scan, the bolts and the catching animation.
	 */
	private int thrusting;

	/**
	 * Player tile. movePlayer recomputes it and briefly moves playerTileY one row down for the
	 * reach scan.
	 */
	private int playerTileX;

	private int playerTileY;

	/**
	 * 8.8 position of the player tile's top-left corner, taken at the start of movePlayer and used
	 * by all four substeps.
	 */
	private int fixedTileX;

	private int fixedTileY;

	// Player position and speed in 8.8 fixed point
	private int playerX;

	private int playerY;

	private int velX;

	private int velY;

	/**
	 * Player position in screen pixels, derived in updateView from the fixed-point position.
	 */
	private int playerPixelX;

	private int playerPixelY;

	/**
	 * Kept in 0 to 255 and advanced by spinSpeed >> 4 on each movePlayer call.
	 */
	private int angle;

	/**
	 * Velocity along the last segment the player bounced off, clamped to -256..256.
	 */
	private int spinSpeed;

	/**
	 * Set to 3 at level start. Hazards and enemies subtract from it, and fewer than 1 loses the
	 * level.
	 */
	private int lives;

	/**
	 * Ticks of protection left after a hit. While it is above 0, hazards and most enemies cannot
	 * take a life, sparkles surround the player and the current life icon flashes.
	 */
	private int blinkTimer;

	/**
	 * Scratch values of movePlayer's collision test, rewritten for each segment before use.
	 */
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

	/**
	 * Up to three touching segments per substep, six ints each: the group base, a normal scaled by
	 * 256, the squared distance, and the nearest point's x and y.
	 */
	private int[][] hitCandidates;

	private int candidateCount;

	/**
	 * Smallest squared distance seen in a substep. It starts at 1 << 24 (16777216), which is above
	 * radiusSq (7929856), so any touching segment replaces it.
	 */
	private int bestDistSq;

	private int bestIndex;

	private int ptX0;

	private int ptY0;

	private int ptX1;

	private int ptY1;

	private int projection;

	private int dotProduct;

	/**
	 * Squared player radius in 8.8 units. A segment touches when its nearest point is closer than
	 * this.
	 */
	private int radiusSq;

	/**
	 * Number of AI slots in use; the per-entity arrays below hold 8 entries each.
	 */
	private int entityCount;

	/**
	 * Tile value that spawned the entity (64 to 85), with every card stored as 70.
	 */
	private int[] aiType;

	private int[] entityX;

	private int[] entityY;

	/**
	 * Signed x step per tick in 8.8 units. Its sign also picks the walking strip. For type 82 it
	 * holds stepScroll's last result instead.
	 */
	private int[] aiStep;

	/**
	 * Vertical step per tick, used only by type 84.
	 */
	private int[] aiStepY;

	/**
	 * Per-type data: movement bounds for 80, 81, 84 and 85 (with aiHigh), the card tile value for
	 * 70, the teleport target x for 82 (its y is in aiHigh), and a one-tick hit flag for 64 and
	 * 65.
	 */
	private int[] aiLow;

	private int[] aiHigh;

	/**
	 * Hold counter for type 82, and the drawn reach length in pixels for types 81 and 85.
	 */
	private int[] aiDelay;

	private int[] entityPixelX;

	private int[] entityPixelY;

	/**
	 * Frame width of the walking strips for types 64 and 65.
	 */
	private int[] aiWidth;

	/**
	 * Frame count that renderScreen cycles through. It must be nonzero for the types that draw
	 * with it, because it is used as a modulus.
	 */
	private int[] aiFrames;

	/**
	 * Small state machine: type 80 uses 0 for waiting, 1 for carrying and 2 for returning.
	 */
	private int[] aiPhase;

	/**
	 * True until the run loop first sees the splash state. pauseGame uses it to send a pause on
	 * the sound screen back to the splash logos.
	 */
	private boolean active;

	/**
	 * Set once a choice is made on the sound screen; pauseGame checks it.
	 */
	private boolean soundChosen;

	/**
	 * Start time of the previous frame. It is static, so every GameCore shares it.
	 */
	private static long lastFrameTime;

	/**
	 * Menu screen at the start of the current menu tick. Touch areas are rebuilt when the tick
	 * ends on a different screen.
	 */
	private int previousSubState;

	/**
	 * Last selection on screens 2, 7 or 9, compared on the next tick so that the arrow touch areas
	 * follow a change.
	 */
	private int previousArea;

	/**
	 * TouchArea objects hit-tested by handlePointer. The list is static and is refilled whenever
	 * the screen or its layout changes.
	 */
	private static Vector touchAreas = new Vector();

	/**
	 * Selection recorded just before a touch area dispatches its key: the language in the picker,
	 * or the current screen's selection in the menus.
	 */
	public int selectedValue;

	// when set, paint() marks the screen with "GOD"
	private static boolean god = false;

	/**
	 * Logo images d0.png upward, at most four; splashCount says how many loaded.
	 */
	private Image[] splashImages = new Image[4];

    /**
     * Set by the cheat sequence. A new game then keeps every mode at level 49 instead of resetting
     * progress.
     */
    private static boolean cheatActivated = false;

    /**
     * Sets defaults, then reads descriptor properties in a fixed order: buffering and double-pixel
     * values before setupCanvasSize, then key codes, the font, the language count and
     * loadGraphics(-8), whose image sizes the picker rows need. Depending on the locale property
     * it either opens the language picker or applies a language and goes to the sound screen. It
     * then loads saved progress and rebuilds the card menu. A non-numeric value in a numeric
     * property makes Integer.parseInt throw and stops construction.
     */
    GameCore() {
		this.advertScreen = new AdvertScreen();
		this.font = new BitmapFont();
		this.titleImage = null;
		this.titleCarImage = null;
		this.titleTextImage = null;
		this.menuStripImage = null;
		this.arrowImage = null;
		this.barImage = null;
		this.ballImage = null;
		this.lifeIcon = null;
		this.pauseImage = null;
		this.gameModeImage = null;
		this.lockImage = null;
		this.loadImage = null;
		this.loadButtonImage = null;
		this.menuIconImage = null;
		this.menuBack = null;
		this.mapBackgroundImage = null;
		this.bigMapImage = null;
		this.levelIconImage = null;
		this.monsterCardImage = null;
		this.mapImages = new Image[5];
		this.frame = null;
		this.animFrames = new Image[5];
		this.headImages = new Image[4];
		this.ghostFrames = new Image[5];
		this.pedLeftImage = null;
		this.pedRightImage = null;
		this.pedStillImage = null;
		this.impactImage = null;
		this.progressBar = null;
		this.tileSetImage = null;
		this.backImage = null;
		this.card = null;
		this.light = null;
		this.hookImage = null;
		this.dropOne = null;
		this.dropTwo = null;
		this.teleport = null;
		this.handOne = null;
		this.handTwo = null;
		this.handThree = null;
		this.gameArrowImage = null;
		this.resultImage = null;
		this.animWidths = new byte[AdvertLayout.spriteCount];
		this.ghostWidths = new byte[AdvertLayout.ghostAnimCount];
		// Entry 0 of each main-menu list is the continue slot: -1 hides it, and saved progress
		// sets it to 5 at the end of the constructor. Other entries are text ids; -1 hides an
		// entry and itemCounts skips it.
		this.demoMainMenu = new int[]{-1, 120, 121, 12, 10, 11, 13, -1, -1, -1, -1};
		this.upsellMainMenu = new int[]{119, -1, 6, 12, 10, 11, 13, -1, -1, -1, -1};
		this.demoPauseMenu = new int[]{87, -1, 91, 88, 89, 92, -1};
		// Rows follow screen ids. For example, row 2 lists the areas, row 3 the languages, row 6
		// the owned cards, row 9 the ten levels of an area, and row 11 the two choices of the lose
		// screen.
		this.menuItemLists = new int[][]{new int[]{-1, 6, -1, -1, -1, 12, 10, 11, 13, -1}, new int[]{16, -1}, new int[]{57, -1, -1, -1, -1}, new int[]{-1, -1, -1}, new int[]{87, 90, 91, 88, 89, 92, -1}, new int[]{24, 26, 28, 30, 32, 34, 46}, new int[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1}, new int[]{52, 53, 54}, new int[]{111, 112, -1}, new int[]{0, -1, -1, -1, -1, -1, -1, -1, -1, -1}, new int[]{76, -1}, new int[]{111, 89, -1}, new int[]{78, 79, 80, -1}, new int[]{77, -1}, new int[]{111, 112, -1}, new int[]{111, 112, -1}, new int[]{111, 112, -1}, new int[]{-1}, new int[]{115, 117}, new int[]{111, 112}, new int[]{138}, new int[]{124}, new int[]{125}};
		// 24 entries each, one more than menuItemLists has rows, all indexed by offset.
		this.menuSelections = new byte[24];
		this.itemCounts = new byte[24];
		this.indexOffsets = new byte[24];
		this.menuIndex = 0;
		this.scrollOffset = 0;
		this.levelReward = 0;
		this.allTrapsLit = 0;
		this.activeTeleporter = 0;
		this.inGame = false;
		this.transitionPending = false;
		this.soundPromptCount = 0;
		this.reachCount = 0;
		this.reachTileX = new int[41];
		this.reachTileY = new int[41];
		// Bolt scratch points; renderScreen writes indices 0 to 14.
		this.boltX = new int[24];
		this.boltY = new int[24];
		this.levelIndex = 0;
		this.areaIndex = 0;
		this.messageId = 0;
		this.endTimer = 0;
		this.levelResult = 0;
		// Default back image size until the last loading step measures the real one.
		this.backWidth = 64;
		this.backHeight = 100;
		this.backOffsetX = 0;
		this.backOffsetY = 0;
		this.speedScale = 1;
		this.gravity = 8;
		// Placeholders only; level loading allocates arrays sized to the level.
		this.tileMap = new byte[100];
		this.tileFigures = new short[100];
		this.tileSize = 24;
		this.playerSize = 22;
		// With the sizes above these become 5632, 2816, 6144 and 3072. The regionAdjust and
		// neighbour tables below also scale by tileSize, so they must be built after it is set.
		this.playerSizeFixed = this.playerSize << 8;
		this.playerRadiusFixed = (this.playerSize / 2) << 8;
		this.tileSizeFixed = this.tileSize << 8;
		this.halfTileFixed = (this.tileSize / 2) << 8;
		// Radius 4 gives a diamond of 41 cells, which is the size of the reach arrays.
		this.searchRadius = 4;
		this.chaseRadius = 7;
		this.wanderRadius = 6;
		this.cameraX = 0;
		this.cameraY = 0;
		this.cameraSpeedX = 0;
		this.cameraSpeedY = 0;
		// Built per instance because each value scales with tileSize.
		this.regionAdjust = new int[]{0, 0, 128 * this.tileSize, 256 * this.tileSize, 128 * this.tileSize, 256 * this.tileSize, 256 * this.tileSize, 0, 128 * this.tileSize, 0, 256 * this.tileSize, 256 * this.tileSize, 0, 256 * this.tileSize, 128 * this.tileSize, 0, 0, 256 * this.tileSize, 256 * this.tileSize, 0, 0, 0, 256 * this.tileSize, 256 * this.tileSize, 0, 0, 256 * this.tileSize, 256 * this.tileSize, 0, 256 * this.tileSize, 256 * this.tileSize, 0, 0, 0, 256 * this.tileSize, 128 * this.tileSize, 0, 128 * this.tileSize, 256 * this.tileSize, 256 * this.tileSize, 0, 256 * this.tileSize, 256 * this.tileSize, 128 * this.tileSize, 0, 128 * this.tileSize, 256 * this.tileSize, 0, 0, 0, 256 * this.tileSize, 0, 256 * this.tileSize, 0, 256 * this.tileSize, 256 * this.tileSize, 256 * this.tileSize, 256 * this.tileSize, 0, 256 * this.tileSize, 0, 256 * this.tileSize, 0, 0};
		// One count per entry of regionOffsets, 15 each.
		this.regionCounts = new int[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 4, 0, 0};
		this.neighborTypes = new byte[9];
		this.neighborFlags = new byte[9];
		// For each column of the 3 by 3 block: one tile left, none, or one tile right; neighborDY
		// does the same for each row.
		this.neighborDX = new int[]{(-256) * this.tileSize, 0, 256 * this.tileSize, (-256) * this.tileSize, 0, 256 * this.tileSize, (-256) * this.tileSize, 0, 256 * this.tileSize};
		this.neighborDY = new int[]{(-256) * this.tileSize, (-256) * this.tileSize, (-256) * this.tileSize, 0, 0, 0, 256 * this.tileSize, 256 * this.tileSize, 256 * this.tileSize};
		this.thrusting = 0;
		this.fixedTileX = 0;
		this.fixedTileY = 0;
		this.angle = 0;
		this.spinSpeed = 0;
		this.lives = 0;
		// Level setup resets this to 0, so the first mission tick starts without protection.
		this.blinkTimer = 25;
		this.regionX0 = 0;
		this.regionY0 = 0;
		this.regionNx = 0;
		this.regionNy = 0;
		this.offsetX2 = 0;
		this.offsetY2 = 0;
		this.spanX = 0;
		this.spanY = 0;
		this.hitX = 0;
		this.hitY = 0;
		this.hitDx = 0;
		this.hitDy = 0;
		this.hitDistSq = 0;
		this.regionScale = 0;
		this.hitCandidates = new int[4][6];
		this.candidateCount = 0;
		this.bestDistSq = 0;
		this.bestIndex = 0;
		this.ptX0 = 0;
		this.ptY0 = 0;
		this.ptX1 = 0;
		this.ptY1 = 0;
		this.projection = 0;
		this.dotProduct = 0;
		// 2816 * 2816 = 7929856.
		this.radiusSq = this.playerRadiusFixed * this.playerRadiusFixed;
		this.entityCount = 0;
		this.aiType = new int[8];
		this.entityX = new int[8];
		this.entityY = new int[8];
		this.aiStep = new int[8];
		this.aiStepY = new int[8];
		this.aiLow = new int[8];
		this.aiHigh = new int[8];
		this.aiDelay = new int[8];
		this.entityPixelX = new int[8];
		this.entityPixelY = new int[8];
		this.aiWidth = new int[8];
		this.aiFrames = new int[8];
		this.aiPhase = new int[8];
		this.active = true;
		this.soundChosen = false;
		this.previousSubState = 0;
		this.previousArea = 0;
		System.out.println("      ------------------- GAME STARTS ----------------------");
        System.out.println("Device total memory:"	   + Runtime.getRuntime().totalMemory());
        System.out.println("After source free memory:" + Runtime.getRuntime().freeMemory());
		// State -4 makes paint return at once, so nothing is drawn while construction runs.
		this.stateCode = -4;
		clearKeyStates();
		loadConfig("/cfg.bin");
		// Only the exact string true enables this flag and the other flag properties below; any
		// other value, or a missing one, leaves them false.
		String softkeyReverse = GameMIDlet.instance.getAppProperty("Glu-Softkey-Reverse");
		if (softkeyReverse == null) {
			swapSoftkeys = false;
		} else {
			swapSoftkeys = softkeyReverse.equals("true");
		}
		String canvasVariance = GameMIDlet.instance.getAppProperty("Glu-Canvas-Variance");
		int parsed;
		// A missing value or 0 leaves canvasOffset as it was; any other number replaces it.
		if (!(canvasVariance == null || (parsed = Integer.parseInt(canvasVariance)) == 0)) {
			canvasOffset = parsed;
		}

		String doubleBufferProp = GameMIDlet.instance.getAppProperty("Glu-Use-Double-Buffer");
		if (doubleBufferProp == null) {
			offscreenBuffer = false;
		} else {
			offscreenBuffer = doubleBufferProp.equals("true");
		}
		String releaseAllKeys = GameMIDlet.instance.getAppProperty("Glu-Release-All-Keys");
		if (releaseAllKeys == null) {
			clearOnRelease = false;
		} else {
			clearOnRelease = releaseAllKeys.equals("true");
		}
        // Depends on offscreenBuffer read above. When it is set, currentGraphics comes from an
        // off-screen image of Keymap.bufferWidth by Keymap.bufferHeight.
        if (offscreenBuffer) {
			offscreenImage = Image.createImage(Keymap.bufferWidth, Keymap.bufferHeight);
            currentGraphics = offscreenImage.getGraphics();
        }
		String doublePixelEnabled = GameMIDlet.instance.getAppProperty("Glu-Double-Pixel-Enabled");
		if (doublePixelEnabled == null) {
			doublePixelMode = false;
		} else {
			doublePixelMode = doublePixelEnabled.equals("true");
		}
		// Values are written from index 0 in order; drawScaledBuffer later reads entries 2 and 3
		// as the screen size.
		String doublePixel = GameMIDlet.instance.getAppProperty("Glu-Double-Pixel");
		if (doublePixel != null) {
			String[] sizes = splitString(doublePixel, ",");
			// One integer per comma-separated field. More fields than screenSizes holds throws
			// ArrayIndexOutOfBoundsException. These values and doublePixelMode are assigned before
			// setupCanvasSize() runs.
			for (int i = 0; i < sizes.length; i++) {
				screenSizes[i] = Integer.parseInt(sizes[i]);
			}
		}
		setupCanvasSize();
		String allKeyCode = GameMIDlet.instance.getAppProperty("Glu-All-Key-Code");
		if (allKeyCode != null) {
			String[] codes = splitString(allKeyCode, ",");
			int slot = 0;
			for (int i = 0; i < codes.length; i++) {
				// Zero entries are skipped, because slot moves on only after a nonzero code.
				// Nonzero codes therefore pack into consecutive slots of jadKeyCodes and
				// Keymap.keyCodes, and slot never passes codes.length - 1. For "-6,0,-7", slots 0
				// and 1 end up as -6 and -7. A trailing 0 still writes 0 into jadKeyCodes at the
				// next slot but leaves keyCodes alone.
				jadKeyCodes[slot] = Integer.parseInt(codes[i]);
				if (jadKeyCodes[slot] != 0) {
					Keymap.keyCodes[slot] = jadKeyCodes[slot];
					if (slot < codes.length - 1) {
						slot++;
					}
				}
			}
		}
		String leftKeyCode = GameMIDlet.instance.getAppProperty("Glu-Left-Key-Code");
		// This runs after the all-key-code loop, so a nonzero left code replaces jadKeyCodes[0]
		// from that list. leftSoftkeyCode takes the parsed value even when it is 0; only
		// jadKeyCodes is left untouched then.
		if (!(leftKeyCode == null || (leftSoftkeyCode = Integer.parseInt(leftKeyCode)) == 0)) {
			jadKeyCodes[0] = leftSoftkeyCode;
		}
		String rightKeyCode = GameMIDlet.instance.getAppProperty("Glu-Right-Key-Code");
		// Same rule for the right key and jadKeyCodes[1].
		if (!(rightKeyCode == null || (rightSoftkeyCode = Integer.parseInt(rightKeyCode)) == 0)) {
			jadKeyCodes[1] = rightSoftkeyCode;
		}
		String softkeyXOffset = GameMIDlet.instance.getAppProperty("Glu-Softkey-X-Offset");
		// A negative offset becomes 0, so -5 gives 0 while 6 stays 6. A missing property leaves
		// softkeyOffsetX unchanged.
		if (!(softkeyXOffset == null || (softkeyOffsetX = Integer.parseInt(softkeyXOffset)) >= 0)) {
			softkeyOffsetX = 0;
		}
		String soundVolume = GameMIDlet.instance.getAppProperty("Glu-Sound-Volume");
		// Only a value of 0 or more reaches MusicPlayer.volume; a negative one is still kept in
		// volumeSetting.
		if (soundVolume != null && (volumeSetting = Integer.parseInt(soundVolume)) >= 0) {
			MusicPlayer.volume = volumeSetting;
		}
		// The three font images must load before setCharacterMap and before any text is drawn,
		// including the picker rows.
		font.loadFontImages(AdvertLayout.resourcePath + "/gb_font1_1.png", AdvertLayout.resourcePath + "/gb_font1_2.png", AdvertLayout.resourcePath + "/gb_font1_3.png");
		font.setCharacterMap(" ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00cc\u00cf\u00d2\u00c4\u00d6\u00d1\u00dc\u00c1\u00c7\u00c9\u00c8\u00ca\u00cb\u00ce\u00d3\u00d4\u00da\u00db\u00c0\u00d9\u0102\u0104\u0106\u0118\u0143\u015a\u015e\u0162\u0179\u00c6\u00c2\u00c3\u010c\u0110\u010e\u011a\u011e\u0141\u0147\u0152\u0150\u0158\u0160\u0164\u016e\u0170\u00dd\u017d\u017b", new int[]{0, 6, 20, 32, 43, 55, 65, 74, 86, 99, 105, 114, 128, 138, 153, 166, 178, 189, 202, 214, 225, 236, 249, 263, 284, 299, 312, 324, 330, 336, 348, 362, 374, 387, 400, 414, 425, 435, 445, 455, 465, 471, 483, 495, 508, 521, 535, 548, 562, 576, 587, 597, 609, 620, 630, 641, 652, 668, 682, 696, 707, 719, 731, 741, 752, 763, 775, 791, 803, 815, 825, 836, 849, 862, 875, 886}, "abcdefghijklmnopqrstuvwxyz\u00ec\u00ef\u00f5\u00e4\u00f6\u00f1\u0171\u00e1\u00e7\u00e8\u00e9\u00ea\u00eb\u00ee\u00f3\u00f4\u00fa\u00fb\u00e0\u00f9\u0103\u0105\u0107\u0119\u0142\u0144\u015b\u015f\u0163\u017c\u017a\u00e6\u00e2\u00e3\u010d\u0111\u011b\u011f\u0148\u0153\u0159\u0161\u00fc\u016f\u00ed\u00fd\u017e", new int[]{0, 9, 18, 26, 35, 43, 49, 58, 66, 69, 75, 83, 86, 99, 107, 117, 126, 135, 141, 148, 154, 162, 170, 186, 196, 204, 212, 216, 221, 231, 240, 250, 258, 266, 275, 283, 291, 299, 307, 315, 320, 330, 340, 348, 356, 365, 373, 382, 391, 399, 407, 414, 422, 429, 436, 442, 451, 460, 475, 483, 492, 500, 510, 518, 528, 536, 551, 557, 564, 572, 580, 584, 592}, "!\"#$%&'()*+,-./0123456789:;<=>?@[\\]_\u00bf\u00a1\u00df\u00a9\u00ae\u00f2\u20ac\u2122", new int[]{0, 4, 10, 20, 30, 43, 57, 60, 66, 72, 80, 90, 95, 101, 105, 113, 124, 131, 141, 152, 164, 175, 186, 197, 208, 219, 223, 227, 237, 247, 257, 265, 281, 285, 294, 298, 307, 315, 319, 328, 344, 360, 370, 379}, 0);
		// maxLang is the number of language files found. The picker, applyLanguage's range check
		// and the picker's touch rows all depend on it.
		super.maxLang = countLanguages();
		if (upsellEnabled) {
			// Advert data is loaded only in upsell mode, sized to the screen.
			AdvertScreen.loadAdvertFile("/gmg2", super.screenWidth, super.screenHeight);
		}
		// Loads the menu icon, highlight strip and arrow strip. bottomBarHeight and cellSize come
		// from their heights, so this must run before the picker's touch rows are built below.
		loadGraphics((byte) -8, 0);
		String locale = GameMIDlet.instance.getAppProperty("Glu-Locale");
		// Locale 1, multi or multi_touch opens the picker. Any other value is compared with
		// langAbbrevs: a match chooses that language, and otherwise super.language stays as it
		// was.
		if (locale == null || !(locale.equals("1") || locale.equals("multi") || locale.equals("multi_touch"))) {
			if (locale != null) {
				for (int i = 0; i < super.langAbbrevs.length; i++) {
					if (locale.equals(super.langAbbrevs[i])) {
						super.language = i;
					}
				}
			}
			// applyLanguage runs before loadAppProperties and the menu swaps below. In upsell mode
			// it puts the link entry into upsellMainMenu, the main menu that the swap picks.
			applyLanguage(super.language);
			// Starts on menu screen 15, the sound prompt.
			setState(-2, 15);
			loadAppProperties(GameMIDlet.instance);
			// When both demo mode and upsellUrl apply, menu 0 ends up as upsellMainMenu because
			// its assignment comes second.
			if (demoEnabled) {
				this.menuItemLists[0] = this.demoMainMenu;
				this.menuItemLists[4] = this.demoPauseMenu;
			}
			if (upsellUrl != null) {
				this.menuItemLists[0] = this.upsellMainMenu;
			}
			// Touch rows for screen 15 are built only once the menu lists are final.
			buildTouchAreas();
		} else {
			// Language picker: one touch row per available language, centred vertically
			setState(-9, 0);
			// touchAreas is static and shared by every GameCore; it is emptied before the picker rows
			// are set up.
			touchAreas.removeAllElements();
			// Centres the list. With height 320, lineHeight 20 and three languages, top is (320 -
			// 60) >> 1 = 130, and each row's touch area starts 2 px above its text.
			int top = (getHeight() - (font.lineHeight * super.maxLang)) >> 1;
			for (int lang = 0; lang < super.maxLang; lang++) {
				addIndexedTouchArea(0, (top + (lang * font.lineHeight)) - 2, getWidth(), cellSize, Keymap.keyCodes[6], lang);
			}
		}
		super.musicPlayer.playing = 0;
		// storageEnabled keeps whether loadGame succeeded; it is checked just below.
		super.storageEnabled = loadGame();
		validateLoadedData();
		if (!super.storageEnabled) {
			System.out.println("SAVE FUNCTION DISABLED!!!");
		}
		// Creates the menu music player (-1) before anything plays.
		super.musicPlayer.createPlayer(-1);
		// Card 0 is not in the card group, so nothing is added; the call only rebuilds menu row 6
		// from the saved monsterCards bits.
		addMonsterCard(0);
		if (super.maxLevels[0] > 0) {
			// menuItemLists[0] may by now be demoMainMenu or upsellMainMenu. This write
			// changes that array itself, not a copy. Saved progress overrides anything
			// applyLanguage wrote into the same slot.
			this.menuItemLists[0][0] = 5;
		}
		System.out.println("GameCanvas constructor ends.");
	}

    /**
     * Returns how many entries of langNames exist as resources, and for each one marks the next
     * slot of menu row 3 as visible with 0. applyLanguage later indexes langNames with values
     * below this count.
     */
    private int countLanguages() {
        int count = 0;
        for (int i = 0; i < super.langNames.length; i++) {
            if (resourceExists(super.langNames[i])) {
				this.menuItemLists[3][count] = 0;
                count++;
            }
        }
        System.out.println("Langauge count:" + count);
        return count;
    }

    /**
     * Loads the text table for lang and patches a few entries. Outside 0..maxLang-1, texts becomes
     * null, so any later text draw would fail. Text 49 gets the MIDlet-Version (1.0.0 when it is
     * missing), and text 47 is rebuilt from texts 48, 49 and 50. In upsell mode, text 7 and entry
     * 0 of upsellMainMenu are set and the advert screens get this language.
     */
    private void applyLanguage(int lang) {
        if (lang < 0 || lang >= super.maxLang) {
            super.texts = null;
            return;
        }
        super.texts = loadTextLines(super.langNames[lang]);
        String version;
        try {
            version = GameMIDlet.instance.getAppProperty("MIDlet-Version");
        } catch (Exception e) {
            version = "1.0.0";
        }
        if (version == null) {
            version = "1.0.0";
        }
        // Text 49 is patched before text 47 because 47 includes it.
        super.texts[49] = "v. " + version;
        super.texts[47] = super.texts[48] + super.texts[49] + super.texts[50] + "\n\n ~ ~ ~" + "$Name: GHOSTBUST_20091204-1110_J $" + "^";
        if (upsellEnabled) {
            System.out.println("############### Res Lang 10");
            System.out.println("############### Res Lang 10.0 ");
            System.out.println("############### Res Lang 10.1");
            super.texts[7] = "Erro";
            System.out.println("############### Res Lang 10.2");
            // Makes text 7 the first entry of the upsell main menu.
            this.upsellMainMenu[0] = 7;
            System.out.println("############### Res Lang 10.3");
            System.out.println("############### Res Lang 11");
            AdvertScreen.setLineIndex(lang);
            System.out.println("############### Res Lang 12");
            AdvertScreen.setMenuLabels("txt_ok", super.texts[113], super.texts[114]);
            System.out.println("############### Res Lang 13");
        }
        System.out.println("setLanguage SUCCESS! :" + lang);
    }
    /**
     * Loads the images of one screen group: target is a state-like code, and subst is a loading
     * step or a card number. With subst 0 it first points the game images at blankImage so the old
     * ones can be collected. Menu arrows, icons, strips, the lock, the load images, the map images
     * and the menu tiles are not reset and stay loaded. A load error inside a group's try block is
     * only logged and leaves that field unchanged.
     */
    private void loadGraphics(byte target, int subst)
    {
        if (subst == 0)
        {
            titleImage = titleTextImage = titleCarImage = blankImage;

            for (int i = 0; i < splashImages.length; i++)
            {
                splashImages[i] = blankImage;
            }

            barImage = ballImage = gameModeImage = frame = tileSetImage = backImage = resultImage
                    = pauseImage = pedLeftImage = pedRightImage = pedStillImage = impactImage = progressBar
                    = lifeIcon = blankImage;
            hookImage = dropOne = dropTwo = teleport = handOne = handTwo = handThree
                    = gameArrowImage = monsterCardImage = card = light = blankImage;

            for (int i = 0; i < ghostFrames.length; i++)
            {
                ghostFrames[i] = blankImage;
            }

            for (int i = 0; i < animFrames.length; i++)
            {
                animFrames[i] = blankImage;
            }

            for (int i = 0; i < headImages.length; i++)
            {
                headImages[i] = blankImage;
            }
        }

        // Collects before loading so that the images just released can be reclaimed.
        System.gc();

        switch (target)
        {
            // Language selection
            case -8:
            {
                try
                {
                    menuIconImage = Image.createImage(AdvertLayout.resourcePath + "/menu_icon.png");
                    // Icon frames are square and bottomBarHeight wide; every soft key icon and its
                    // tap area uses this size.
                    bottomBarHeight = (byte) menuIconImage.getHeight();
                    menuStripImage = Image.createImage(AdvertLayout.resourcePath + "/menu_strip.png");
                    arrowImage = Image.createImage(AdvertLayout.resourcePath + "/menu_arrows.png");
                    // Arrow frames are square and cellSize wide; list text starts at x = cellSize
                    // to leave room for the arrow.
                    cellSize = (byte) arrowImage.getHeight();
                }
                catch (Exception e)
                {
                    System.out.println("RES_SELECT_LANGUAGE Resource Load Error:" + e.getMessage());
                }
            }
            break;

            // Big map
            case -7:
            {
                try
                {
                    levelIconImage = Image.createImage(AdvertLayout.resourcePath + "/level_icon.png");
                    gameModeImage = Image.createImage(AdvertLayout.resourcePath + "/gamemode.png");
                    frame = Image.createImage(AdvertLayout.resourcePath + "/frame.png");
                    ballImage = Image.createImage(AdvertLayout.resourcePath + "/icon.png");
                    // The file name depends on menuSelections[2], so the area must be chosen
                    // before this group is loaded.
                    bigMapImage = Image.createImage(AdvertLayout.resourcePath + "/map_big_" + menuSelections[2] + "_up.png");
                    barImage = Image.createImage(AdvertLayout.resourcePath + "/menu_tab.png");
                }
                catch (Exception e)
                {
                    System.out.println("RES_GFX_MAP_BIG Resource Load Error:" + e.getMessage());
                }
                // Level path dots are square and dotSize wide; paintLevelMap picks frames 0 to 2
                // of the strip.
                dotSize = (byte) levelIconImage.getHeight();
            }
            break;

            // Map
            case -6:
            {
                try
                {
                    mapBackgroundImage = Image.createImage(AdvertLayout.resourcePath + "/map_background.png");

                    // The index order is the area order used by menuSelections[2] and
                    // paintAreaMap.
                    mapImages[0] = Image.createImage(AdvertLayout.resourcePath + "/map_bronx.png");
                    mapImages[3] = Image.createImage(AdvertLayout.resourcePath + "/map_brooklyn.png");
                    mapImages[1] = Image.createImage(AdvertLayout.resourcePath + "/map_manhattan.png");
                    mapImages[2] = Image.createImage(AdvertLayout.resourcePath + "/map_queens.png");
                    mapImages[4] = Image.createImage(AdvertLayout.resourcePath + "/map_staten_island.png");
                    barImage = Image.createImage(AdvertLayout.resourcePath + "/menu_tab.png");
                }
                catch (Exception e)
                {
                    System.out.println("RES_GFX_MAP Resource Load Error:" + e.getMessage());
                }
            }
            break;

            // Game, loaded in steps
            case -5:
            {
                // An even levelIndex picks ped_1, an odd one ped_2. addAi reads the frame count
                // with the same parity.
                int pedIndex = (levelIndex % 2 == 0) ? 1 : 2;

                try
                {
                    // run calls steps 0 to 8 on consecutive ticks, so one group loads per frame.
                    // Step 1 only loads the set images below, and step 8 matches no case and only
                    // reaches the measuring block.
                    switch (subst)
                    {
                        case 0:
                        {
                            progressBar = Image.createImage(AdvertLayout.resourcePath + "/proton.png");
                            gameArrowImage = Image.createImage(AdvertLayout.resourcePath + "/game_arrow.png");
                            lifeIcon = Image.createImage(AdvertLayout.resourcePath + "/life_icon.png");
                        }
                        break;

                        case 1:
                        {
                        }
                        break;

                        case 2:
                        {
                            pedLeftImage = Image.createImage(AdvertLayout.resourcePath + "/ped_" + pedIndex + "_w.png");
                            pedRightImage = Image.createImage(AdvertLayout.resourcePath + "/ped_" + pedIndex + "_o.png");
                            pedStillImage = Image.createImage(AdvertLayout.resourcePath + "/ped_" + pedIndex + "_s.png");
                        }
                        break;

                        case 3:
                        {
                            impactImage = Image.createImage(AdvertLayout.resourcePath + "/impact.png");
                            light = Image.createImage(AdvertLayout.resourcePath + "/light.png");
                            pauseImage = Image.createImage(AdvertLayout.resourcePath + "/pause.png");
                            card = Image.createImage(AdvertLayout.resourcePath + "/card.png");
                        }
                        break;

                        case 4:
                        {
                            for (int i = 0; i < animFrames.length; i++)
                            {
                                animFrames[i] = Image.createImage(AdvertLayout.resourcePath + "/anim" + i + ".png");
                            }
                        }
                        break;

                        case 5:
                        {
                            for (int i = 0; i < headImages.length; i++)
                            {
                                headImages[i] = Image.createImage(AdvertLayout.resourcePath + "/head" + i + ".png");
                            }
                        }
                        break;

                        case 6:
                        {
                            // Set and ghost files are numbered from 1, so areaIndex 0
                            // loads ghost1_fly.png and set1.png.
                            int l = areaIndex + 1;
                            // Slots 0, 1 and 2 become the _fly, _hurt and _scare files, matching
                            // animState 0, 1 and 2.
                            ghostFrames[0] = Image.createImage(AdvertLayout.resourcePath + "/ghost" + l + "_fly.png");
                            ghostFrames[1] = Image.createImage(AdvertLayout.resourcePath + "/ghost" + l + "_hurt.png");
                            ghostFrames[2] = Image.createImage(AdvertLayout.resourcePath + "/ghost" + (areaIndex + 1) + "_scare.png");
                        }
                        break;

                        case 7:
                        {
                            hookImage = Image.createImage(AdvertLayout.resourcePath + "/hook.png");
                            dropOne = Image.createImage(AdvertLayout.resourcePath + "/drop1.png");
                            dropTwo  = Image.createImage(AdvertLayout.resourcePath + "/drop2.png");
                            teleport  = Image.createImage(AdvertLayout.resourcePath + "/teleport.png");
                            handOne = Image.createImage(AdvertLayout.resourcePath + "/hand1.png");
                            handTwo = Image.createImage(AdvertLayout.resourcePath + "/hand2.png");
                            handThree = Image.createImage(AdvertLayout.resourcePath + "/hand3.png");
                        }
                        break;
                    }

                    // The first two steps also load the level set images
                    if (subst == 0 || subst == 1)
                    {
                        // Runs on both step 0 and step 1, so these two files are read twice for
                        // each level load.
                        tileSetImage = Image.createImage(AdvertLayout.resourcePath + "/set" + (areaIndex + 1) + ".png");
                        backImage = Image.createImage(AdvertLayout.resourcePath + "/back" + (areaIndex + 1) + ".png");
                    }
                }
                catch (Exception e)
                {
                    System.out.println("RES_GFX_GAME Load Error ( subst:" + subst + " ) :" + e.getMessage());
                }

                // Steps 0 to 7 end here. Only step 8 reaches the measurement, after every strip
                // has loaded.
                if (subst < 8)
                {
                    return;
                }

                // All steps done: measure the loaded images
                for (int i = 0; i < animFrames.length; i++)
                {
                    // Each strip is divided into animStripFrames[i] frames. Every resulting width must
                    // stay at or below 127 to survive the byte cast.
                    animWidths[i] = (byte) (animFrames[i].getWidth() / AdvertLayout.animStripFrames[i]);
                }
                headHeight = (byte) headImages[0].getHeight();
                impactWidth = (byte) (impactImage.getWidth() / 5);
                // ghostStripFrames is read with areaSet, which run sets from areaIndex on every
                // loading tick before this step.
                ghostWidths[0] = (byte) (ghostFrames[0].getWidth() / AdvertLayout.ghostStripFrames[areaSet][0]);
                ghostWidths[1] = (byte) (ghostFrames[1].getWidth() / AdvertLayout.ghostStripFrames[areaSet][1]);
                ghostWidths[2] = (byte) (ghostFrames[2].getWidth() / AdvertLayout.ghostStripFrames[areaSet][2]);
                backWidth = backImage.getWidth();
                backHeight = backImage.getHeight();
            }
            break;

            // Result
            case -4:
            {
                try
                {
                    // Only levelResult 1 shows win.png. Any other value shows lose.png.
                    if (levelResult == 1)
                    {
                        resultImage = Image.createImage(AdvertLayout.resourcePath + "/win.png");
                    }
                    else
                    {
                        resultImage = Image.createImage(AdvertLayout.resourcePath + "/lose.png");
                    }
                    frame = Image.createImage(AdvertLayout.resourcePath + "/frame.png");
                }
                catch (Exception e)
                {
                    System.out.println("RES_GFX_RESULT Load Error:" + e.getMessage());
                }
            }
            break;

            // Menu, or a monster card when subst is 10 or more
            case -3:
            {
                // A card load skips the blankImage reset because subst is not 0, and returns
                // before the final collection and log; card_0.png is subst 10.
                if (subst >= 10)
                {
                    try
                    {
                        monsterCardImage = Image.createImage(AdvertLayout.resourcePath + "/card_" + (subst - 10) + ".png");
                    }
                    catch (Exception e)
                    {
                        System.out.println("RES_GFX_MONSTER_CARD Load Error:" + e.getMessage());
                    }
                    return;
                }

                try
                {
                    titleImage = Image.createImage(AdvertLayout.resourcePath + "/title.png");

                    // Spanish gets its own title text image; every other language uses the English
                    // one.
                    if (langAbbrevs[language].equals("es"))
                    {
                        titleTextImage = Image.createImage(AdvertLayout.resourcePath + "/title_es.png");
                    }
                    else
                    {
                        titleTextImage = Image.createImage(AdvertLayout.resourcePath + "/title_en.png");
                    }
                    titleCarImage = Image.createImage(AdvertLayout.resourcePath + "/titlecar.png");
                }
                catch (Exception e)
                {
                    System.out.println("RES_GFX_MENU Resource Load Error:" + e.getMessage());
                }
            }
            break;

            // Loading screen
            case -2:
            {
                try
                {
                    loadImage = Image.createImage(AdvertLayout.resourcePath + "/load.png");
                    loadButtonImage = Image.createImage(AdvertLayout.resourcePath + "/load_button.png");
                    menuBack = Image.createImage(AdvertLayout.resourcePath + "/menu_back.png");
                    lockImage = Image.createImage(AdvertLayout.resourcePath + "/lock.png");
                }
                catch (Exception e)
                {
                    System.out.println("GFX Resource Load Error:" + e.getMessage());
                }
            }
            break;

            // Splash: load logos until one is missing
            case -1:
            {
                int i = 0;
                try
                {
                    // Ends on the first missing d<i>.png, or when splashImages is full, since both
                    // throw. With d0 to d2 present, splashCount becomes 3.
                    while (true)
                    {
                        splashImages[i] = Image.createImage("/d" + i + ".png");
                        i++;
                    }
                }
                catch (Exception e)
                {
                    splashCount = (byte) i;
                    System.out.println("Splash count:" + splashCount);
                }
            }
            break;
        }

        System.gc();
        System.out.println("LOADGFX " + target + " end, with memory:" + Runtime.getRuntime().freeMemory());
    }

    /**
     * Fills the slot at entityCount and then advances it. The AI arrays hold 8 entries, so at most 8
     * AIs fit.
     */
    private void addAi(int type, int x, int y, int data)
    {
        // Places the entity at the centre of tile (x, y): x = 3 gives 3 * 6144 + 3072 = 21504. The
        // switch then sets per-type speed, bounds and frames.
        aiType[entityCount] = type;
        entityX[entityCount] = (x * tileSizeFixed) + halfTileFixed;
        entityY[entityCount] = (y * tileSizeFixed) + halfTileFixed;
        aiStep[entityCount] = 0;
        aiStepY[entityCount] = 0;

        // AI init
        switch (aiType[entityCount])
        {
            // Needs pedLeftImage, so game step 2 must have run first.
            case 64:
            case 65:
                // halfTileFixed / 8 = 384 per tick, one and a half world units, starting to the
                // right.
                aiStep[entityCount] = halfTileFixed / 8;
                aiWidth[entityCount] = pedLeftImage.getWidth() / AdvertLayout.pedFrames[levelIndex % 2];
                aiFrames[entityCount] = AdvertLayout.pedFrames[levelIndex % 2];
                aiPhase[entityCount] = 0;
                // For walkers, aiLow doubles as the hit flag that makes renderScreen draw an
                // impact.
                aiLow[entityCount] = 0;
                break;

            case 70:
            {
                aiFrames[entityCount] = 11;
                aiPhase[entityCount] = 0;
                // Keeps the tile value, 70 to 79; bit data - 70 of monsterCards marks that card as
                // owned, so tile 72 is bit 2, value 4.
                aiLow[entityCount] = data;
                // 0 means an unowned card waits in this level. The check below turns it back to -1
                // if the card is already owned.
                levelReward = 0;

                // Drop this AI if its bit is already set in the monster value
                int j = (1 << (data - 70));
                if (((monsterCards / j) % 2) == 1)
                {
                    // Cancels the increment at the end, so the slot is reused. levelReward -1
                    // records the drop.
                    entityCount--;
                    levelReward = -1;
                }
                System.out.println("Monstervalue:" + monsterCards + " j:" + j);
            }
            break;

            case 80:
            {
                aiPhase[entityCount] = 0;
                aiFrames[entityCount] = 1;
                // 512 is two world units per tick to the right.
                aiStep[entityCount] = 512;

                // Get length
                int j = 0;
                // Counts consecutive tile-15 cells in the row above, starting at x. With three of
                // them, the range ends two tiles right of the start.
                while (tileMap[((y - 1) * mapWidth) + x + j] == 15)
                {
                    j++;
                }
                aiLow[entityCount] = entityX[entityCount];
                aiHigh[entityCount] = (entityX[entityCount] + ((j - 1) * tileSizeFixed));
                aiDelay[entityCount] = 0;
            }
            break;

            case 81:
            {
                aiFrames[entityCount] = 1;
                aiStep[entityCount] = -512;
                // Moves left from its start at two world units per tick, over a range two tiles
                // wide.
                aiLow[entityCount] = entityX[entityCount] - (tileSizeFixed * 2);
                aiHigh[entityCount] = entityX[entityCount];
            }
            break;

            case 82:
            {
                aiFrames[entityCount] = 1;

                // Tile based default location
                aiLow[entityCount] = (reachTileX[0] * tileSizeFixed) + halfTileFixed;
                aiHigh[entityCount] = (reachTileY[0] * tileSizeFixed) + halfTileFixed;
                aiPhase[entityCount] = 0;
            }
            break;

            case 84:
            {
                aiFrames[entityCount] = 1;
                int j = 1;

                // Search downwards for a stopping tile
                while (true)
                {
                    boolean stopping = false;
                    // Scans down from the tile below until it meets a negative tile, 32 to 47, 6,
                    // 7, 14 or 15. j ends as the distance in tiles, for example 3 when the
                    // stopping tile is three rows down.
                    byte iTypeBelow = tileMap[((y + j) * mapWidth) + x];

                    // Check for tile
                    if (iTypeBelow < 0)
                    {
                        stopping = true;
                    }
                    else if (iTypeBelow > 31 && iTypeBelow < 48)
                    {
                        stopping = true;
                    }
                    else if (iTypeBelow == 6 || iTypeBelow == 7)
                    {
                        stopping = true;
                    }
                    else if (iTypeBelow == 14 || iTypeBelow == 15)
                    {
                        stopping = true;
                    }

                    // Done
                    if (stopping == true)
                    {
                        break;
                    }
                    j++;
                }

                // For this type the range is vertical, kept in the X range fields and travelled
                // with aiStepY.
                aiLow[entityCount] = entityY[entityCount];
                aiHigh[entityCount] = entityY[entityCount] + (j * tileSizeFixed);
                // Falls four world units per tick; updateEntities wraps it back to aiLow once it
                // passes aiHigh.
                aiStepY[entityCount] = 1024;
            }
            break;

            case 85:
                aiFrames[entityCount] = 1;
                // Moves right at two world units per tick over a range two tiles wide.
                aiStep[entityCount] = 512;
                aiLow[entityCount] = entityX[entityCount];
                aiHigh[entityCount] = (entityX[entityCount] + (tileSizeFixed * 2));
                break;
        }

        // Skips the log when a dropped AI leaves entityCount at -1, where aiType[-1] would throw.
        if (entityCount > -1)
        {
            System.out.println("New AI:" + entityCount + " x:" + x + ", y:" + y + " type:" + aiType[entityCount]);
        }
        entityCount++;
    }

    /**
     * Sorts tile values into spawn groups: 70 to 79 are cards (2), other values from 64 to 85
     * except 83 are moving objects (1), and everything else spawns nothing (0).
     */
    private static int aiGroup(int type)
    {
        if (type > 69 && type < 80)
        {
            return 2;
        }
        else if (type > 63 && type < 86 && type != 83)
        {
            return 1;
        }
        else
        {
            return 0;
        }
    }


    /**
     * One physics tick of the player. It records the 3 by 3 neighbourhood, and while thrusting it
     * scans the reach diamond for figure tiles and adds their pushes and heat. Four substeps then
     * clamp the velocity, push the player out of the nearest touching segment and move it.
     * Touching a hazard or trap can set levelResult, which ends the call early. Gravity and spin
     * are applied last.
     */
    private void movePlayer() {

        // Division binds before the shift, so this is (playerX / 24) >> 8: 21504 / 24 = 896, and
        // 896 >> 8 = 3.
        playerTileX = playerX / tileSize >> 8;
        playerTileY = playerY / tileSize >> 8;

        // Tile 3 gives 3 * 24 << 8 = 18432.
        this.fixedTileX = this.playerTileX * this.tileSize << 8;
        this.fixedTileY = this.playerTileY * this.tileSize << 8;

        int n = 0;
        byte tileType;

        for (int dy = -1; dy < 2; ++dy) {
            for (int dx = -1; dx < 2; ++dx) {
                // Reads the neighbour at (dx, dy) in row-major order, the same order as neighborDX
                // and neighborDY.
                if ((tileType = this.tileMap[(dy + playerTileY) * this.mapWidth + dx + playerTileX]) < 0) {
                    this.neighborTypes[n] = 12;
                } else {
                    this.neighborTypes[n] = tileTypes[tileType];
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
        // The reach scan is centred one row below the player's tile; playerTileY is restored after
        // the scan.
        playerTileY = playerTileY + 1;

        if (this.thrusting == 1) {
            for (int dy = -searchRadius; dy < searchRadius + 1; ++dy) {
                for (int rx = -searchRadius; rx < searchRadius + 1; ++rx) {
                    // Keeps only cells inside the map and inside the diamond whose tile is
                    // negative, which are the tiles that carry figures.
                    if (playerTileX + rx <= -1 || playerTileX + rx >= this.mapWidth || playerTileY + dy <= -1 || playerTileY + dy >= this.mapHeight || Math.abs(rx) + Math.abs(dy) > searchRadius || this.tileMap[this.mapWidth * (playerTileY + dy) + playerTileX + rx] >= 0) {
                        continue;
                    }
                    this.reachTileX[this.reachCount] = playerTileX + rx;
                    this.reachTileY[this.reachCount] = playerTileY + dy;
                    this.reachCount++;

                    // one of eight directions of the tile seen from the player
                    int dir;
                    // For example, rx = 4 and dy = 0 give direction 4, while rx = -4 and dy = 0
                    // give 0.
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
                    // Written into the cell above the found tile, where level loading put its
                    // figure.
                    this.tileFigures[this.mapWidth * (playerTileY + dy - 1) + playerTileX + rx] = (short) dir;
                    tileType = this.tileMap[this.mapWidth * (playerTileY + dy) + playerTileX + rx];
                    // The push depends on the tile's column in the set sheet, (tile + 256) % 8,
                    // since the four values of each case differ by 8. For example, -120 is 136,
                    // column 0: it pushes right, and pushes down when below the player or up when
                    // above it.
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
                    // heatLevel grows by one for every negative tile in range, on every call.
                    ++this.heatLevel;
                }
            }
        }
        playerTileY = playerTileY - 1;

        // fixedTileX and the neighbour kinds are not refreshed in this loop, so all four substeps test
        // the 3x3 block around the starting tile.
        for (int iter = 0; iter < 4; ++iter) {

            int ix;
            int iy;
            int nx;
            int ny;

            // Caps each axis at playerRadiusFixed / 5 = 563 per substep, so four substeps move at
            // most 2252, well under one tile (6144).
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
                // Walks every segment group of each neighbour's kind; kinds with a count of 0 add
                // nothing.
                for (int k = 0, cellType = this.neighborTypes[cell]; k < this.regionCounts[cellType]; ++k) {
                    this.regionX0 = regionData[regionOffsets[cellType] + (k << 2) + 0];
                    this.regionY0 = regionData[regionOffsets[cellType] + (k << 2) + 1];
                    this.regionNx = regionData[regionOffsets[cellType] + (k << 2) + 2];
                    this.regionNy = regionData[regionOffsets[cellType] + (k << 2) + 3];
                    this.ptX0 = (this.fixedTileX + this.neighborDX[cell]);
                    this.ptY0 = (this.fixedTileY + this.neighborDY[cell]);
                    this.ptX1 = (this.fixedTileX + this.neighborDX[cell]);
                    this.ptY1 = (this.fixedTileY + this.neighborDY[cell]);
                    // Endpoints are the neighbour's corner plus the group's four offsets from
                    // regionAdjust.
                    this.ptX0 += this.regionAdjust[(regionOffsets[cellType] + (k << 2) + 0)];
                    this.ptY0 += this.regionAdjust[(regionOffsets[cellType] + (k << 2) + 1)];
                    this.ptX1 += this.regionAdjust[(regionOffsets[cellType] + (k << 2) + 2)];
                    this.ptY1 += this.regionAdjust[(regionOffsets[cellType] + (k << 2) + 3)];
                    this.offsetX2 = playerX - this.ptX0;
                    this.offsetY2 = playerY - this.ptY0;
                    this.spanX = (ptX1 - ptX0);
                    this.spanY = (this.ptY1 - this.ptY0);
                    this.regionScale = regionRanges[(regionOffsets[cellType] + (k << 2)) / 4];
                    // The projection is clamped to 0..regionScale and scales the segment: with
                    // projection 3072 and regionScale 6144, the nearest point is the segment's
                    // midpoint.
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
                    // True when the nearest point is closer than 2816, meaning the player circle
                    // overlaps the segment.
                    if (this.hitDistSq < radiusSq) {
                        // Hazards count only while no action is pending. blinkTimer gives 25
                        // frames without further loss, and god skips the loss. The goal check
                        // comes last, so tile 47 sets 1 even if lives just reached 0.
                        if (this.neighborFlags[cell] != 0 && this.levelResult == 0) {
                            if (this.neighborFlags[cell] == -1 && this.blinkTimer == 0) {
                                if (!GameCore.god) {
                                    --this.lives;
                                }
                                this.blinkTimer = 25;
                            }
                            if (this.lives == 0) {
                                this.levelResult = -1;
                            }
                            if (this.neighborFlags[cell] == 1) {
                                this.levelResult = 1;
                            }
                        }
                        nx = hitDistSq;
                        // Only the first three touching segments are kept; later ones are skipped
                        // even when they are nearer.
                        if (candidateCount < 3) {
                            int base = regionOffsets[cellType] + k * 4;

                            // store candidate: region, unit normal, distance and nearest point
                            hitCandidates[candidateCount][0] = base;
                            // Direction from the nearest point to the player, scaled by 256 and
                            // divided by isqrt of the squared distance.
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
            // Puts the player exactly one radius from the nearest point, along that direction.
            if (this.bestIndex != -1) {
                this.dotProduct = hitCandidates[bestIndex][1] * velX + hitCandidates[bestIndex][2] * velY;

                playerX = hitCandidates[bestIndex][4] + (playerRadiusFixed * hitCandidates[bestIndex][1] >> 8);
                playerY = hitCandidates[bestIndex][5] + (playerRadiusFixed * hitCandidates[bestIndex][2] >> 8);
                // When moving into the segment, removes 1.5 times the velocity along the normal,
                // which reverses it at half speed. Normal (256, 0) and velX -400 give dotProduct
                // -102400, ix -400, and a new velX of 200.
                if (this.dotProduct <= 0) {
                    ix = (hitCandidates[bestIndex][1] * this.dotProduct >> 8) >> 8;
                    iy = (hitCandidates[bestIndex][2] * this.dotProduct >> 8) >> 8;
                    velX -= ix * 3 / 2;
                    velY -= iy * 3 / 2;
                    nx = regionData[this.hitCandidates[bestIndex][0] + 2];
                    ny = regionData[this.hitCandidates[bestIndex][0] + 3];
                    // Spin follows the new velocity along the group's vector from regionData,
                    // clamped to ±256.
                    spinSpeed = (this.velX * nx + this.velY * ny) >> 8;
                    if (spinSpeed > 256) {
                        spinSpeed = 256;
                    }
                    if (spinSpeed < -256) {
                        spinSpeed = -256;
                    }
                }
            }
            // Once a hazard or the trap ends the level, the player stops here, and gravity and
            // spin are skipped.
            if (this.levelResult != 0) {
                return;
            }
            playerX += velX;
            playerY += velY;

            playerTileX = (playerX >> 8) / tileSize;
            playerTileY = (playerY >> 8) / tileSize;
        }
        // With gravity 8, velY grows by 8 per call until the substep clamp limits it.
        velY += gravity;
        angle += spinSpeed >> 4;
        // Adding 512 before % 256 keeps angle in 0..255. spinSpeed >> 4 changes it by at most 16 per
        // frame.
        if (angle < 0) {
            angle += 512;
        }
        angle %= 256;
    }

	/**
	 * Sorts negative tiles into rows of eight: -128..-121 is 0, -120..-113 is 1, -112..-105 is 2
	 * and -104..-97 is 3. Everything else is 5.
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
	 * Each tileFigures entry holds type * 16 + frame, so frame must stay below 16. Visits the
	 * halfViewW by halfViewH window around the player.
	 */
	private void randomizeTiles() {
		// Steps each figure's animation: frames advance on even frames, and a figure at its last
		// frame picks a new random type suited to the tile it stands on, then restarts at frame 0.
		for (int dy = -halfViewH; dy <halfViewH; ++dy) {
			for (int rx = -halfViewW; rx < halfViewW; ++rx) {
				if (playerTileX + rx <= -1 || playerTileX + rx >= this.mapWidth || playerTileY + dy <= -1 || playerTileY + dy >= this.mapHeight) {
					continue;
				}
				final int n = this.mapWidth * (playerTileY + dy) + playerTileX + rx;
				// -1 marks a cell with no figure.
				if (this.tileFigures[n] < 0) {
					continue;
				}
				// Near the player, while thrusting is 1, entries below 16 (directions written
				// by movePlayer) are left unchanged.
				if (this.tileFigures[n] >= 16 || Math.abs(rx) + Math.abs(dy) > wanderRadius || this.thrusting != 1) {
					int type = this.tileFigures[n] / 16;
					int flag = this.tileFigures[n] % 16;
					// Type 0, which holds the direction values written by movePlayer, restarts as
					// type 1.
					if (type == 0) {
						type = 1;
					}
					// Near the player, type 7 skips ahead to frame 7.
					if (type == 7 && flag < 7 && Math.abs(rx) + Math.abs(dy) <= wanderRadius) {
						flag = 7;
					}
					// A finished animation picks a new type from 1 to 12, then narrows it. Type 5
					// or 4 swaps by the row of the tile below, types 7 to 12 become 1, row 1 turns
					// 4 or 5 into 8, and a figure at chaseRadius or farther becomes 7.
					if (flag >= AdvertLayout.frameCounts[type] - 1) {
						type = 1 + this.randomBelow(12);
						// n + mapWidth is the tile under the figure's cell.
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
						// On even frames the -1 is raised to 0 just below, so a new figure starts
						// at frame 0 either way.
						flag = (this.frameCounter % 2 == 0) ? -1 : 0;
					}
					if (this.frameCounter % 2 == 0) {
						++flag;
					}
					// A type-7 figure that reaches frame 6 is held back at frame 5.
					if (type == 7 && flag == 6) {
						flag = 5;
					}
					// Type 3 at frame 2, for example, is stored as 50.
					this.tileFigures[n] = (short)(type * 16 + flag);
				}
			}
		}
	}

    /*
AI types (64-85):

64/65 - walks back and forth, turns where the tile below is not 6; touching the player decrements lives and stops it.

70 - monster card: touching it sets levelReward and shows a message.

80 - holds the player and carries it back and forth until key 4 is pressed, then moves back to its start.

81/85 - moves back and forth between its bounds; the player inside the reach decrements lives.

82 - holds the player for a while, then puts it at a target and scrolls the view there.

84 - moves down and restarts at its top bound; touching the player decrements lives.
     */
    
	private void updateEntities() {

		// Runs after movePlayer on each mission tick, and types 80 and 82 may rewrite the player's
		// position and velocity. A holding or finished type 82 returns from the whole method, so
		// the entities after it skip that tick.
		for (int n = 0; n < this.entityCount; ++n) {
			switch (this.aiType[n]) {
				case 64:
				case 65: {
			
					int step;
					// The hit flag lasts one tick: it is cleared here and set again only on a new
					// hit.
					this.aiLow[n] = 0;
					this.entityX[n] += this.aiStep[n];
					if (this.aiStep[n] > 0) {
						step = 1;
					} else {
						step = -1;
					}
					// Looks half a tile ahead in the walking direction and reverses unless the
					// tile below that point is 6.
					int enemyTileX = (this.entityX[n] + step * halfTileFixed) / tileSizeFixed;
					int enemyTileY = this.entityY[n] / tileSizeFixed;
					final byte tileType = this.tileMap[(enemyTileY + 1) * this.mapWidth + enemyTileX];
					if (tileType != 6) {
						this.aiStep[n] = -this.aiStep[n];
					}
					// Contact is a Manhattan distance below 5632 + 2816 = 8448. A hit takes a
					// life, halves fast velocity and stops this walker for good, since aiStep
					// stays 0.
					if (Math.abs(this.entityX[n] - playerX) + Math.abs(this.entityY[n] - playerY) < playerSizeFixed + playerRadiusFixed && this.blinkTimer == 0 && this.aiStep[n] != 0) {
						this.aiStep[n] = 0;
						--this.lives;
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
					
					// The card can be picked up only while levelReward is 0 or more.
					if (Math.abs(this.entityX[n] - playerX) + Math.abs(this.entityY[n] - playerY) < playerSizeFixed && this.levelReward >= 0) {
						// Moves the card 5000 px away (1280000 >> 8) so it cannot trigger
						// again.
						this.entityX[n] += 1280000;
						this.messageTimer = 30;
						this.messageId = 68;
						this.levelReward = (byte)this.aiLow[n];
					}	
					break;				
				}
				case 80: {
	
					// Type 80 waits for contact, then carries the player back and forth along its
					// row until key 4 is pressed, and then slides back to its start half a tile
					// per tick.
					if (this.aiPhase[n] == 0) {
						if (Math.abs(this.entityX[n] - playerX) + Math.abs(this.entityY[n] - playerY) >= playerSizeFixed) {
							break;
						}
						this.aiPhase[n] = 1;
					}
					if (this.aiPhase[n] == 1) {
						this.velX = 0;
						this.velY = 0;
						// While carrying, the player is pinned half a tile below the entity with
						// zero velocity on every tick.
						playerX = this.entityX[n];
						playerY = this.entityY[n] + halfTileFixed;
						playerX += this.aiStep[n];
						this.entityX[n] += this.aiStep[n];
						// The step flips only after a bound is passed, so the entity can overshoot
						// by one step.
						if (this.entityX[n] > this.aiHigh[n] || this.entityX[n] < this.aiLow[n]) {
							this.aiStep[n] = -1 * this.aiStep[n];
						}
						if (this.keyStates[4] > this.cursorState) {
							this.aiPhase[n] = 2;
						}
					}
					if (this.aiPhase[n] == 2) {
						if (this.entityX[n] > this.aiLow[n]) {
							this.entityX[n] -= halfTileFixed;
							break;
						}
						this.aiPhase[n] = 0;
						// Snaps to the start and resets the step to 512, rightward, ready for the
						// next contact.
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
						// tilePixels / tileSize. Type 85 reaches from aiLow to the entity, and 81
						// from the entity to aiHigh.
						this.aiDelay[n] = ((this.entityX[n] + halfTileFixed - this.aiLow[n]) * AdvertLayout.tilePixels >> 8) / tileSize;
						// The reach hurts only when the player's centre is within one radius of
						// the entity's row and lies between aiLow and the hand.
						if (Math.abs(this.entityY[n] - playerY) < playerRadiusFixed && playerX < this.entityX[n] + playerRadiusFixed && playerX > this.aiLow[n] && this.levelResult == 0 && this.blinkTimer == 0) {
							--this.lives;
						}
					} else {
						// With tilePixels 24 and the entity two tiles left of aiHigh, the length
						// is ((2 * 6144 + 3072) * 24 >> 8) / 24 = 60 pixels.
						this.aiDelay[n] = ((this.aiHigh[n] + halfTileFixed - this.entityX[n]) * AdvertLayout.tilePixels >> 8) / tileSize;
						if (Math.abs(this.entityY[n] - playerY) < playerRadiusFixed && playerX < this.aiHigh[n] && playerX > this.entityX[n] - playerRadiusFixed && this.levelResult == 0 && this.blinkTimer == 0) {
							--this.lives;
						}
					}	
					break;
				}		
				case 82: {
	
					// activeTeleporter is shared by every type-82 entity and holds the slot plus 1 of
					// the one the player touched; the others wait until it is 0 again.
					if (this.activeTeleporter == 0) {
						if (Math.abs(this.entityX[n] - playerX) + Math.abs(this.entityY[n] - playerY) >= playerSizeFixed) {
							break;
						}
						this.activeTeleporter = (byte) (n + 1);
					}
					if (this.activeTeleporter != n + 1) {
						break;
					}
					// While aiDelay is above 0 the player stays frozen and the method returns, so
					// later entities wait as well.
					if (this.aiDelay[n] > 0) {
						this.velX = 0;
						this.velY = 0;
						this.aiDelay[n]--;
						this.aiStep[n] = 0;
						return;
					}
					if (this.aiDelay[n] <= 0 && this.activeTeleporter != 0) {
						// Moves the player to the target with no velocity, then lets stepScroll
						// move the camera there; phase 0 keeps updateView from snapping the camera
						// onto the player.
						playerX = this.aiLow[n];
						this.velX = 0;
						playerY = this.aiHigh[n];
						this.velY = 0;
						this.playerPixelX = (playerX * AdvertLayout.tilePixels >> 8) / tileSize;
						this.playerPixelY = (playerY * AdvertLayout.tilePixels >> 8) / tileSize;
						// Once stepScroll reports arrival, phase 1 resumes play, the next touch
						// holds for one tick, and activeTeleporter is freed.
						if (this.aiStep[n] != 1) {
							this.aiStep[n] = this.stepScroll(this.playerPixelX, this.playerPixelY);
							this.phase = 0;
							break;
						}
						this.phase = 1;
						this.aiDelay[n] = 1;
						this.activeTeleporter = 0;
						break;							
					}
					return;
				}
				case 84: {
		
					// Falls to aiHigh, then restarts at aiLow.
					this.entityY[n] += this.aiStepY[n];
					if (this.entityY[n] > this.aiHigh[n]) {
						this.entityY[n] = this.aiLow[n];
					}
					if (Math.abs(this.entityX[n] - playerX) + Math.abs(this.entityY[n] - playerY) < playerSizeFixed && this.levelResult == 0 && this.blinkTimer == 0) {
						--this.lives;
					}
					break;				
				}	
			}
		}
	}
	
	/**
	 * cameraSpeedX and cameraSpeedY serve as per-axis camera speeds. Speed grows by 1 per call toward
	 * distance / 8, or drops to that value at once. Distances under 8 count as 8, so speed is at
	 * least 1. Returns 1, with both speeds zeroed, once both axes are within 3. For example, at
	 * rest 100 away the speed goes 1, 2, 3; at 20 away a speed of 5 drops to 2.
	 */
	private int stepScroll(final int targetX, final int targetY) {

		int dxS = targetX - this.cameraX;
		int dyS = targetY - this.cameraY;
		// Within 3 px the camera stops without closing the last gap; in phase 1, updateView then
		// snaps it onto the player.
		if (Math.abs(dxS) < 3 && Math.abs(dyS) < 3) {
			this.cameraSpeedX = 0;
			this.cameraSpeedY = 0;
			return 1;
		}
		// An axis that is already on target drops its speed so it cannot drift.
		if (dxS == 0) {
			this.cameraSpeedX = 0;
		}
		if (dyS == 0) {
			this.cameraSpeedY = 0;
		}
		if (dxS > 0) {
			if (dxS < 8) {
				dxS = 8;
			}
			if (dxS / 8 > this.cameraSpeedX) {
				++this.cameraSpeedX;
			} else {
				this.cameraSpeedX = dxS / 8;
			}
		}
		if (dxS < 0) {
			if (dxS > -8) {
				dxS = -8;
			}
			// Mirror of the positive case: from rest, 100 to the left, the speed goes -1, -2, -3.
			if (dxS / 8 < this.cameraSpeedX) {
				--this.cameraSpeedX;
			} else {
				this.cameraSpeedX = dxS / 8;
			}
		}
		if (dyS > 0) {
			if (dyS < 8) {
				dyS = 8;
			}
			if (dyS / 8 > this.cameraSpeedY) {
				++this.cameraSpeedY;
			} else {
				this.cameraSpeedY = dyS / 8;
			}
		}
		if (dyS < 0) {
			if (dyS > -8) {
				dyS = -8;
			}
			if (dyS / 8 < this.cameraSpeedY) {
				--this.cameraSpeedY;
			} else {
				this.cameraSpeedY = dyS / 8;
			}				
		}
		this.cameraX += this.cameraSpeedX;
		cameraY += this.cameraSpeedY;
		return 0;
	}

	/**
	 * One tick of the player's move: the scare push, collisions, hazards and gravity.
	 */
	private void updatePlayer() {
		movePlayer();
	}

	/**
	 * The per-tick work of a mission tick: animates the figures on the tiles and, once the level
	 * is won, finds the trap next to the player, which the win ending pulls the player to.
	 */
	private void updateTiles() {
		randomizeTiles();
		if (this.levelResult == 1) {
			findTrap();
		}
	}


    /**
     * Converte as posições do mundo para a tela, atualiza a câmera e o
     * scroll do fundo, e trata as teclas de saída.
     */
    private void updateView() {
        // ── Escala de coordenadas do mundo para tela ────────────
        // playerX/Y (fixed-point) → tiles → pixels
        playerPixelX = ((playerX * AdvertLayout.tilePixels >> 8) / tileSize);
        // One tile of fixed-point position (6144) becomes tilePixels pixels: 6144 * M >> 8 = 24M,
        // and 24M / 24 = M.
        playerPixelY = ((playerY * AdvertLayout.tilePixels >> 8) / tileSize);

        // Only phase 1 follows the player directly; during the start wait and teleports,
        // stepScroll moves the camera.
        if (phase == 1){
            cameraX = playerPixelX;
            cameraY = playerPixelY;
        }

        // ── Sub-pixel para renderização de tiles ────────────────
        subTileX = (cameraX - super.halfWidth) % AdvertLayout.tilePixels;
        // Java's % and / truncate toward zero, so when cameraX is less than halfWidth, subTileX is
        // negative and mapOriginX rounds up; for example, -5 with tilePixels 24 gives origin 0 and
        // remainder -5.
        subTileY = (cameraY - super.halfHeight) % AdvertLayout.tilePixels;

        // ── Origem do mapa na câmera ────────────────────────────
        mapOriginX = (cameraX - super.halfWidth) / AdvertLayout.tilePixels;
        mapOriginY = (cameraY - super.halfHeight) / AdvertLayout.tilePixels;

        // ── Entidades: coordenadas world → tiles → pixels ───────
        for (int i = 0; i < entityCount; i++) {
            // Entity positions in screen pixels, used by renderScreen for culling and drawing.
            entityPixelX[i] = ((entityX[i] * AdvertLayout.tilePixels >> 8) / tileSize);
            entityPixelY[i] = ((entityY[i] * AdvertLayout.tilePixels >> 8) / tileSize);
        }

        // ── Scroll dos backgrounds ──────────────────────────────
        // Parallax: divide by 4 for slow scroll.
        backOffsetX = -(cameraX / 4 % backWidth);
        // For cameraX 300, 300 / 4 = 75, 75 % 64 = 11, so backOffsetX = -11.
        backOffsetY = AdvertLayout.backY[areaIndex] - cameraY / 4;

        allTrapsLit = (byte)(!(phase == 1) ? 1 : 0);

        // Key 6 or 13 during a mission stops the music and opens the pause menu (screen 4); inGame
        // then marks the level as in progress.
        if ((super.keyStates[6] > super.cursorState) ||
            (super.keyStates[13] > super.cursorState)) {
            super.musicPlayer.stopPlayer();
            inGame = true;
            setState(-2, 4);
            buildTouchAreas();
        }
    }

    /**
     * Looks for a trap, tile 47, around the player's tile and keeps its position, which the win
     * ending pulls the player to.
     */
    private void findTrap() {
        // If no tile 47 is in the block, trapX, trapY and the trap tile keep their previous
        // values. Index errors at the map edge are caught and printed.
        int i;
        int j;
        try {
            // This scans the 3x3 block around playerTileX/playerTileY, column by column, and the first
            // tile 47 found wins.
            for (i = -1; i < 2; i++) {
                for (j = -1; j < 2; j++) {
                    if (this.tileMap[(this.playerTileY + j) * this.mapWidth + this.playerTileX + i] == 47) {
                        this.trapX = (this.playerTileX + i) * this.tileSizeFixed + this.halfTileFixed;
                        this.trapY = (this.playerTileY + j) * this.tileSizeFixed - this.halfTileFixed;
                        this.trapTileX = this.playerTileX + i;
                        this.trapTileY = this.playerTileY + j;
                        return;
                    }
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Desenha a lista de idiomas com o destaque e o cursor no item
     * selecionado, e a imagem da tecla no canto inferior.
     */
    private void paintLanguageList(Graphics g) {
        g.setColor(0, 0, 0);               // black
        g.fillRect(0, 0, super.screenWidth, super.screenHeight);

        // ── Language menu list ──────────────────────────────────
        int yStart = (super.screenHeight - font.lineHeight * super.maxLang) >> 1;

        // Selection highlight
        g.drawImage(menuStripImage, 0, yStart + super.language * font.lineHeight, Graphics.TOP|Graphics.LEFT);

        // Names come from langTexts, one row per language found.
        for (int i = 0; i < super.maxLang; i++) {
            font.drawString(super.langTexts[i], cellSize, yStart + i * font.lineHeight, Graphics.TOP|Graphics.LEFT, g);
        }

        // Cursor at the selected item y.
        g.setClip(super.frameCounter % 2, yStart + super.language * font.lineHeight,
                cellSize, super.screenHeight);
        // The arrow is clipped to its first frame and moves 1 px on odd frames.
        g.drawImage(this.arrowImage, super.frameCounter % 2, yStart + super.language * font.lineHeight, Graphics.TOP|Graphics.LEFT);

        // ── Bottom button ───────────────────────────────────────
        if (GameScreen.swapSoftkeys) {
            g.setClip(super.screenWidth - 2 - bottomBarHeight - GameScreen.softkeyOffsetX, 0,
                    bottomBarHeight, super.screenHeight);
            // The image sits 2 px above the bottom edge, cropped to bottomBarHeight wide.
            g.drawImage(this.menuIconImage, super.screenWidth - 2 - bottomBarHeight - GameScreen.softkeyOffsetX, super.screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
        } else {
            g.setClip(2 + GameScreen.softkeyOffsetX, 0, bottomBarHeight, super.screenHeight);
            g.drawImage(this.menuIconImage, 2 + GameScreen.softkeyOffsetX, super.screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
        }
    }



      /**
       * Draws one frame for the current stateCode. In landscape, when layoutItems has set paused,
       * it draws only a red disc with a white bar. The mission case draws in layers: back image,
       * sky and ground fills, tiles, entities, sparkles, bolts, the player, figures on top, the
       * border, the HUD and messages.
       */
      private void renderScreen(Graphics graphics) {
        if (super.paused) {
          graphics.setClip(0, 0, super.bufferWidth, super.bufferHeight);
          graphics.setColor(0, 0, 0);
          graphics.fillRect(0, 0, super.bufferWidth, super.bufferHeight);
          graphics.setColor(0xFF0000);
          // A disc whose diameter is two thirds of the height, centred; a height of 240 gives 160.
          graphics.fillArc(
            super.bufferWidth / 2
              - super.bufferHeight / 3,
            super.bufferHeight / 2
              - super.bufferHeight / 3, 2
              * super.bufferHeight / 3, 2 * super.bufferHeight / 3, 0,
            360);
          graphics.setColor(0xFFFFFF);
          // A bar half the height wide and an eighth of it tall, across the disc's centre.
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
            paintLanguageList(graphics);
            break;

          // Pause screen: black with text 37. Taps on it are handled by handlePointer's state -8
          // branch.
          case -8:
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, super.screenWidth, super.screenHeight);
            font.drawString(texts[37], super.halfWidth, AdvertLayout.buttonHeight, graphics);
            break;

          case -1:
            graphics.setClip(0, 0, super.screenWidth, super.screenHeight);
            // One extra copy is drawn on each side so no gap opens when backOffsetX shifts. For
            // example, width 176 and tile 64 draw k = -1..3.
            for (int k = -1; k < 2 + super.screenWidth / backWidth; k++) {
              graphics.drawImage(backImage, backOffsetX + k * backWidth,
                backOffsetY, Graphics.TOP | Graphics.LEFT);

            }

            // Fills the sky above the band and the ground below it with per-area colours, only
            // where the band leaves a gap.
            graphics.setColor(AdvertLayout.skyColors[areaIndex]);
            if (backOffsetY > 0) {
              graphics.fillRect(
                0,
                0,
                super.screenWidth,
                backOffsetY);
            }

            graphics.setColor(AdvertLayout.groundColors[areaIndex]);
            if (backOffsetY + backHeight < super.screenHeight) {
              graphics.fillRect(
                0,
                backOffsetY + backHeight, super.screenWidth,
                super.screenHeight - backOffsetY
                  - backHeight);
            }

            // twinkling dots above the background band
            if (areaIndex == 1) {
              // Ten dot offsets repeated over every copy of the back image and drawn above it; the
              // colour swaps every four frames.
              int dotX[] = {10, 30, 50, 60, 70, 40, 80, 90, 100, 120};
              int dotY[] = {30, 50, 0, 20, 80, 30, 40, 70, 30, 90};
              graphics.setClip(0, 0, super.screenWidth,
                super.screenHeight);
              if (super.frameCounter % 8 > 3) {
                graphics.setColor(0x446A8C);
              } else {
                graphics.setColor(0x305678);
              }
              for (int k = -1; k < 2 + super.screenWidth / backWidth; k++) {
                for (int dot = 0; dot < 10; dot++) {
                  graphics.fillRect(backOffsetX
                    + k * backWidth + dotX[dot], backOffsetY - dotY[dot], 2, 2);

                }

              }

            }
            for (int row = 0; row < viewRows; row++) {
              for (int col = 0; col < viewCols; col++) {
                int tileX = mapOriginX + col;
                int tileY = mapOriginY + row;
                int cellX = col * AdvertLayout.tilePixels - subTileX;
                int cellY = row * AdvertLayout.tilePixels - subTileY;
                // Cells outside the map default to 63, which matches no drawing rule, so the
                // background shows through.
                int tile = 63;
                if (tileX > -1 && tileX < mapWidth
                  && tileY > -1 && tileY < mapHeight) {
                  tile = tileMap[mapWidth * tileY + tileX];
                }
                // tileMap holds signed bytes, so a negative value is a tile id from 128 to 255. It
                // is cut from the third sheet row at column (tile + 256) % 8; for example, -3 gives
                // 253 and column 5.
                if (tile < 0) {
                  graphics.setClip(cellX, cellY,
                    AdvertLayout.tilePixels, AdvertLayout.tilePixels);
                  graphics.drawImage(
                    tileSetImage,
                    cellX
                      - (((tile + 256) % 8) * AdvertLayout.tilePixels),
                    cellY - 2 * AdvertLayout.tilePixels,
                    Graphics.TOP | Graphics.LEFT);

                }
                // Tile ids below 48 come from an 8-column sheet at column tile % 8 and row tile / 8;
                // for example, 19 is column 3, row 2. The clip to one cell hides the rest of the
                // sheet.
                if (tile < 48) {
                  graphics.setClip(cellX, cellY,
                    AdvertLayout.tilePixels, AdvertLayout.tilePixels);
                  graphics.drawImage(tileSetImage, cellX - (tile % 8)
                    * AdvertLayout.tilePixels, cellY
                    - (tile / 8) * AdvertLayout.tilePixels, Graphics.TOP | Graphics.LEFT);
                }
                // Tile 47 gets the light only on even frames, so it flickers. It shows when
                // allTrapsLit is 1, or within Manhattan distance 3 of the trap tile in levelResult 1,
                // or within 5 of the player in levelResult 0.
                if (tile == 47
                  && super.frameCounter % 2 == 0
                  && (allTrapsLit == 1
                  || (levelResult == 1 && Math
                  .abs(tileX - trapTileX)
                  + Math
                  .abs(tileY - trapTileY) < 3) || (levelResult == 0 && Math
                  .abs(tileX - playerTileX)
                  + Math.abs(tileY - playerTileY) < 5))) {
                  // tile is reused here as the side inset, so the switch below no longer sees 47.
                  // That switch only handles 57 to 59 and 82 to 84. The inset shrinks from 8 at
                  // endTimer 0 to 0 at endTimer 8, widening the clip by 2 px per step.
                  if (endTimer < 9) {
                    tile = 8 - endTimer;
                    graphics.setClip(
                      cellX + tile,
                      0,
                      AdvertLayout.tilePixels - (tile << 1),
                      super.screenHeight);
                  } else {
                    graphics.setClip(0, 0, super.screenWidth,
                      super.screenHeight);
                  }
                  graphics.drawImage(light, cellX
                    + AdvertLayout.halfTilePixels, cellY
                    + AdvertLayout.halfTilePixels,
                    Graphics.BOTTOM | Graphics.HCENTER);
                }
                switch (tile) {
                  default:
                    break;

                  // Tiles 57, 58 and 59 each alternate between two frames per tick: columns 0/1,
                  // 2/3 and 4/5 of gameArrowImage.
                  case 57:
                    graphics.setClip(cellX, cellY,
                      AdvertLayout.tilePixels, AdvertLayout.tilePixels);
                    graphics.drawImage(
                      gameArrowImage,
                      cellX
                        - AdvertLayout.tilePixels
                        * (super.frameCounter % 2), cellY,
                      Graphics.TOP | Graphics.LEFT);
                    break;

                  case 58:
                    graphics.setClip(cellX, cellY,
                      AdvertLayout.tilePixels, AdvertLayout.tilePixels);
                    graphics.drawImage(
                      gameArrowImage,
                      cellX
                        - 2 * AdvertLayout.tilePixels
                        - AdvertLayout.tilePixels
                        * (super.frameCounter % 2), cellY,
                      Graphics.TOP | Graphics.LEFT);
                    break;

                  case 59:
                    graphics.setClip(cellX, cellY,
                      AdvertLayout.tilePixels, AdvertLayout.tilePixels);
                    graphics.drawImage(
                      gameArrowImage,
                      cellX
                        - 4 * AdvertLayout.tilePixels
                        - AdvertLayout.tilePixels
                        * (super.frameCounter % 2), cellY,
                      Graphics.TOP | Graphics.LEFT);
                    break;

                  // Drop tiles show dropOne at the cell's corner, without a clip.
                  case 84:
                    graphics.setClip(0, 0, super.screenWidth,
                      super.screenHeight);
                    graphics.drawImage(dropOne, cellX, cellY, Graphics.TOP | Graphics.LEFT);
                    break;

                  // Frame (frameCounter / 2) % 3, so each of the three frames shows for two ticks.
                  case 82:
                  case 83:
                    graphics.setClip(cellX, cellY,
                      AdvertLayout.tilePixels, AdvertLayout.tilePixels);
                    graphics.drawImage(
                      teleport,
                      cellX - super.frameCounter / 2
                        % 3 * AdvertLayout.tilePixels, cellY, Graphics.TOP | Graphics.LEFT);
                    break;
                }
              }
            }

            // Skips entities farther than half a screen plus entityMargin from the camera on
            // either axis.
            for (int e = 0; e < entityCount; e++) {
              if (Math.abs(entityPixelX[e] - cameraX) >= super.halfWidth
                + AdvertLayout.entityMargin
                || Math.abs(entityPixelY[e] - cameraY) >= super.halfHeight
                + AdvertLayout.entityMargin) {
                continue;
              }
              // Screen position is the screen centre plus the entity's pixel position minus the
              // camera.
              int x = super.halfWidth + entityPixelX[e]
                - cameraX;
              int y = super.halfHeight + entityPixelY[e]
                - cameraY;
              switch (aiType[e]) {
                case 64:
                case 65:
                {
                  // The clip is one frame wide and centred on the entity.
                  graphics.setClip(x - aiWidth[e] / 2, 0,
                    aiWidth[e], super.screenHeight);
                  // aiFrames[e] must be nonzero here, or the modulo throws ArithmeticException.
                  int pedFrame = super.frameCounter / 2
                    % aiFrames[e];
                  // The sign of aiStep picks the strip: negative draws pedLeftImage, positive
                  // draws pedRightImage, and zero draws the single pedStillImage frame.
                  if (aiStep[e] < 0) {
                    graphics.drawImage(
                      pedLeftImage,
                      x - aiWidth[e] / 2
                        - pedFrame * aiWidth[e], y
                        + AdvertLayout.halfTilePixels, Graphics.BOTTOM | Graphics.LEFT);
                  }
                  if (aiStep[e] > 0) {
                    graphics.drawImage(
                      pedRightImage,
                      x - aiWidth[e] / 2
                        - pedFrame * aiWidth[e], y
                        + AdvertLayout.halfTilePixels, Graphics.BOTTOM | Graphics.LEFT);
                  }
                  if (aiStep[e] == 0) {
                    graphics.drawImage(pedStillImage, x
                      - aiWidth[e] / 2, y
                      + AdvertLayout.halfTilePixels, Graphics.BOTTOM | Graphics.LEFT);
                  }
                  // aiLow set means this walker hit the player on this tick, so an impact frame is
                  // drawn over it.
                  if (aiLow[e] > 0) {
                    int impactFrame = super.frameCounter / 2 % 5;
                    graphics.setClip(x - impactWidth / 2,
                      0, impactWidth, super.screenHeight);
                    graphics.drawImage(
                      impactImage,
                      x - impactWidth / 2 - impactFrame
                        * impactWidth, y, Graphics.BOTTOM | Graphics.LEFT);
                  }
                  break;
                }

                case 70:
                {
                  // Clipped to one square card frame centred on the entity.
                  graphics.setClip(x - card.getHeight() / 2,
                    y - card.getHeight() / 2, card.getHeight(),
                    card.getHeight());
                  int cardFrame = super.frameCounter / 2
                    % aiFrames[e];
                  graphics.drawImage(
                    card,
                    x - card.getHeight() / 2
                      - cardFrame * card.getHeight(), y
                      - card.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
                  break;
                }

                case 80:
                  graphics.setClip(0, 0, super.screenWidth,
                    super.screenHeight);
                  graphics.drawImage(hookImage, x, y, Graphics.HCENTER | Graphics.VCENTER);
                  break;

                case 84:
                  graphics.setClip(0, 0, super.screenWidth,
                    super.screenHeight);
                  graphics.drawImage(dropTwo, x, y, Graphics.HCENTER | Graphics.VCENTER);
                  break;

                case 81:
                {
                  // The clip grows rightward from the entity with aiDelay, revealing more of the
                  // six handThree pieces spaced halfTilePixels apart.
                  graphics.setClip(x, 0, aiDelay[e] + 2,
                    super.screenHeight);
                  for (int piece = 0; piece < 6; piece++) {
                    graphics.drawImage(handThree, x + piece
                      * AdvertLayout.halfTilePixels, y, Graphics.HCENTER | Graphics.VCENTER);

                  }

                  graphics.setClip(0, 0, super.screenWidth,
                    super.screenHeight);
                  graphics.drawImage(handOne, x, y, Graphics.HCENTER | Graphics.VCENTER);
                  break;
                }

                case 85:
                {
                  // Type 85's reach extends left: the clip ends at the hand and widens with
                  // aiDelay, and the pieces are drawn leftwards.
                  graphics.setClip(x - aiDelay[e] - 2, 0,
                    aiDelay[e] + 2, super.screenHeight);
                  for (int piece = 0; piece < 6; piece++) {
                    graphics.drawImage(handThree, x - piece
                      * AdvertLayout.halfTilePixels, y, Graphics.HCENTER | Graphics.VCENTER);

                  }

                  graphics.setClip(0, 0, super.screenWidth,
                    super.screenHeight);
                  graphics.drawImage(handTwo, x, y, Graphics.HCENTER | Graphics.VCENTER);
                  break;
                }
              }
            }

            // While blinkTimer runs, four impact sparkles surround the player.
            if (blinkTimer > 0) {
              int x = super.halfWidth + playerPixelX
                - cameraX;
              int y = super.halfHeight + playerPixelY
                - cameraY;
              // four sparkles around the player's position
              for (int sparkle = 0; sparkle < 4; sparkle++) {
                // Each sparkle sits a quarter cell off the player on each axis. sparkle % 2 picks the
                // x sign and sparkle / 2 the y sign: 0 is (-,-), 1 is (+,-), 2 is (-,+), 3 is (+,+).
                int sparkleX = x
                  + AdvertLayout.tilePixels
                  * (((sparkle % 2) << 1) - 1) / 4;
                // Sparkle 2 gives (2 / 2 * 2) - 1 = 1, so it sits a quarter tile below the player.
                int sparkleY = y
                  + AdvertLayout.tilePixels
                  * ((sparkle / 2 * 2) - 1) / 4;
                // The frame advances every two ticks as blinkTimer counts down from 25. Each
                // sparkle is staggered by 0, 2, -1 and 1 frames. The 4 - sparkleFrame % 5 below plays the
                // 5-frame strip in reverse.
                int sparkleFrame = (25 - blinkTimer) / 2 + (sparkle << 1) % 4
                  - sparkle / 2;
                graphics.setClip(sparkleX - impactWidth / 2, 0,
                  impactWidth, super.screenHeight);
                graphics
                  .drawImage(
                  impactImage,
                  sparkleX
                    - impactWidth / 2
                    - (4 - sparkleFrame % 5)
                    * impactWidth, sparkleY,
                  Graphics.VCENTER | Graphics.LEFT);
              }

            }
            graphics.setClip(0, 0, super.screenWidth, super.screenHeight);
            // lightning bolts from each figure tile in reach to the player
            if (thrusting == 1) {
              for (int bolt = 0; bolt < reachCount; bolt++) {
                int startX = reachTileX[bolt]
                  * AdvertLayout.tilePixels - cameraX
                  + super.halfWidth + AdvertLayout.halfIconSize;
                // Each bolt starts at the centre of the cell one row above the figure tile and ends
                // at the player.
                int startY = (reachTileY[bolt] - 1)
                  * AdvertLayout.tilePixels - cameraY
                  + super.halfHeight + AdvertLayout.halfIconSize;
                int endX = super.halfWidth + playerPixelX
                  - cameraX;
                int endY = super.halfHeight + playerPixelY
                  - cameraY;
                int sideY;
                int sideX;
                // A bolt that runs more vertically than horizontally is thickened sideways (sideX
                // 1); otherwise it is thickened up and down.
                if (Math.abs(startX - endX) < Math.abs(startY - endY)) {
                  sideY = 0;
                  sideX = 1;
                } else {
                  sideY = 1;
                  sideX = 0;
                }
                // nextInt() % 5 can be negative, so each end jitters by -4 to 4.
                boltX[0] = startX + super.random.nextInt() % 5;
                boltY[0] = startY + super.random.nextInt() % 5;
                boltX[8] = endX + super.random.nextInt() % 5;
                boltY[8] = endY + super.random.nextInt() % 5;
                // Points 1 to 7 split the straight line into eight equal parts: from x 0 to x 80
                // they fall at 10, 20 and so on up to 70.
                for (int point = 1; point < 8; point++) {
                  boltX[point] = ((8 - point) * boltX[0] + point
                    * boltX[8]) / 8;
                  boltY[point] = ((8 - point) * boltY[0] + point
                    * boltY[8]) / 8;
                }

                // The divisors are point * 3 (3..12) and point << 1 (2..8), so the jitter grows toward
                // the middle. None of them is zero.
                for (int point = 1; point < 5; point++) {
                  boltX[point] += super.random.nextInt() % (point * 3);
                  boltY[point] += super.random.nextInt() % (point << 1);
                }

                // Shift binds after minus, so this divides by (8 - point) << 1, which is 2, 4 or 6.
                // The other divisor is 3, 6 or 9. Jitter tapers back toward the player end.
                for (int point = 7; point > 4; point--) {
                  boltX[point] += super.random.nextInt() % (8 - point << 1);
                  boltY[point] += super.random.nextInt() % (3 * (8 - point));
                }

                // Points 9 to 12 form a fork from point 4 to a point near point 7: 9 and 10 sit a
                // third and two thirds of the way, and 11 starts equal to 12.
                boltX[12] = boltX[7] + super.random.nextInt() % 12;
                boltY[12] = boltY[7] + super.random.nextInt() % 12;
                boltX[9] = (boltX[4] + boltX[4] + boltX[12]) / 3;
                boltY[9] = (boltY[4] + boltY[4] + boltY[12]) / 3;
                boltX[10] = (boltX[4] + boltX[12] + boltX[12]) / 3;
                boltY[10] = (boltY[4] + boltY[12] + boltY[12]) / 3;
                boltX[11] = boltX[12];
                boltY[11] = boltY[12];
                for (int point = 9; point < 12; point++) {
                  boltX[point] += super.random.nextInt() % 5;
                  boltY[point] += super.random.nextInt() % 5;
                }

                // A second short fork: point 14 near point 4, and point 13 halfway between 14 and
                // point 2.
                boltX[14] = boltX[4] + super.random.nextInt() % 9;
                boltY[14] = boltY[4] + super.random.nextInt() % 9;
                boltX[13] = (boltX[14] + boltX[2]) / 2;
                boltY[13] = (boltY[14] + boltY[2]) / 2;
                boltX[13] += super.random.nextInt() % 5;
                boltY[13] += super.random.nextInt() % 5;
                graphics.setClip(0, 0, super.screenWidth, super.screenHeight);
                // Three passes build the bolt: dark red lines two pixels off on alternate segments
                // and forks, then orange lines one pixel off on each side, then a yellow centre
                // line.
                graphics.setColor(0xBF0000);
                for (int point = 1; point < 9; point += 2) {
                  graphics.drawLine(
                    boltX[point - 1] + sideX
                      + sideX,
                    boltY[point - 1] + sideY
                      + sideY, boltX[point]
                      + sideX + sideX, boltY[point]
                      + sideY + sideY);
                }

                graphics.drawLine(boltX[2] + sideX, boltY[2]
                  + sideY, boltX[13] + sideX, boltY[13]
                  + sideY);
                graphics.drawLine(boltX[14] + sideX, boltY[14]
                  + sideY, boltX[13] + sideX, boltY[13]
                  + sideY);
                graphics.drawLine(boltX[4] + sideX, boltY[4]
                  + sideY, boltX[9] + sideX, boltY[9]
                  + sideY);
                graphics.drawLine(boltX[4] - sideX, boltY[4]
                  - sideY, boltX[9] - sideX, boltY[9]
                  - sideY);
                graphics.drawLine(boltX[9] + sideX, boltY[9]
                  + sideY, boltX[10] + sideX, boltY[10]
                  + sideY);
                graphics.drawLine(boltX[9] - sideX, boltY[9]
                  - sideY, boltX[10] - sideX, boltY[10]
                  - sideY);
                graphics.drawLine(
                  boltX[11] + sideX,
                  boltY[11] + sideY, boltX[10]
                    + sideX, boltY[10] + sideY);
                graphics.drawLine(
                  boltX[11] - sideX,
                  boltY[11] - sideY, boltX[10]
                    - sideX, boltY[10] - sideY);
                graphics.drawLine(
                  boltX[12] + sideX,
                  boltY[12] + sideY, boltX[10]
                    + sideX, boltY[10] + sideY);
                graphics.drawLine(
                  boltX[12] - sideX,
                  boltY[12] - sideY, boltX[10]
                    - sideX, boltY[10] - sideY);
                graphics.setColor(0xF86D1C);
                for (int point = 1; point < 9; point++) {
                  graphics.drawLine(boltX[point - 1] + sideX,
                    boltY[point - 1] + sideY, boltX[point]
                    + sideX, boltY[point] + sideY);
                  graphics.drawLine(boltX[point - 1] - sideX,
                    boltY[point - 1] - sideY, boltX[point]
                    - sideX, boltY[point] - sideY);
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
                for (int point = 1; point < 9; point++) {
                  graphics.drawLine(boltX[point - 1], boltY[point - 1],
                    boltX[point], boltY[point]);
                }

              }

            }
            // The sprite's frame column, read from the ghostFrameSequences row for this area set and
            // animState.
            byte column = AdvertLayout.ghostFrameSequences[areaSet * AdvertLayout.ghostAnimCount
              + animState][animFrame];
            if (levelResult == -1) {
              // While levelResult is -1 the sprite shows through a square that grows with
              // endTimer, capped at the sprite width. For example, endTimer 6 gives a 9 px square.
              int size = Math.min((endTimer / 2) * 3,
                ghostWidths[animState]);
              int x = super.halfWidth + playerPixelX
                - cameraX;
              int y = super.halfHeight + playerPixelY
                - cameraY;
              graphics.setClip(x - size / 2, y - size / 2, size, size);
              graphics
                .drawImage(
                  ghostFrames[animState],
                  (x - (ghostWidths[animState]) / 2)
                    - column
                    * ghostWidths[animState], y,
                  Graphics.VCENTER | Graphics.LEFT);
              // An impact burst over the losing player, one frame per tick.
              graphics.setClip(x - impactWidth / 2, 0,
                impactWidth, super.screenHeight);
              graphics.drawImage(impactImage, x - impactWidth
                / 2 - (super.frameCounter % 5)
                * impactWidth, y, Graphics.VCENTER | Graphics.LEFT);
            } else {
              int x = super.halfWidth + playerPixelX -
                cameraX;
              int y = super.halfHeight + playerPixelY
                - cameraY;
              graphics.setClip(x - ghostWidths[animState] / 2,
                0, ghostWidths[animState], super.screenHeight);
              if (levelResult == 1) {
                int drop = 0;
                // For endTimer below 9 the sprite sits 8 - endTimer px lower, and its clip narrows
                // by 8 px per missing step, 4 px from each side. The width is clamped at 0 so
                // setClip never gets a negative size.
                if (endTimer < 9) {
                  drop = 8 - endTimer;
                  int width = ghostWidths[animState]
                    - (drop << 3);
                  if (width < 1) {
                    width = 0;
                  }
                  graphics.setClip(x
                    - ghostWidths[animState] / 2
                    + (drop << 2), 0, width, super.screenHeight);
                }
                graphics.drawImage(
                  ghostFrames[animState],
                  (x - ghostWidths[animState] / 2)
                    - column * ghostWidths[animState], y + drop,
                  Graphics.VCENTER | Graphics.LEFT);
              } else {
                graphics.drawImage(ghostFrames[animState],
                  x - ghostWidths[animState] / 2
                    - column * ghostWidths[animState],
                  y, Graphics.VCENTER | Graphics.LEFT);
              }
            }
            // Figures are drawn after the player, so they appear on top of it.
            for (int row = 0; row < viewRows; row++) {
              for (int col = 0; col < viewCols; col++) {
                int tileX = mapOriginX + col;
                int tileY = mapOriginY + row;
                int cellX = col * AdvertLayout.tilePixels - subTileX;
                int cellY = row * AdvertLayout.tilePixels - subTileY;
                short figure = -1;
                if (tileX > -1 && tileX < mapWidth
                  && tileY > -1 && tileY < mapHeight) {
                  figure = tileFigures[mapWidth * tileY
                    + tileX];
                }
                if (figure >= 0) {
                  // The badge comes from the tile one row below. (value + 128) / 8 maps -128..-97
                  // onto 0..3, the only indexes headImages has. A flagged cell also needs that
                  // row inside tileMap.
                  int head = tileMap[mapWidth * (tileY + 1) + tileX];
                  head = (head + 128) / 8;
                  // For example, figure 118 is type 7 at frame 6.
                  int type = figure / 16;
                  int figureFrame = figure % 16;
                  // figureOffsets shifts each type's sprite from the cell centre; spriteIds picks
                  // the strip, and frameSequences picks the frame column.
                  graphics.setClip(cellX
                    + AdvertLayout.halfTilePixels
                    - AdvertLayout.figureOffsets[type], 0,
                    animWidths[AdvertLayout.spriteIds[type]], super.screenHeight);
                  graphics
                    .drawImage(
                      animFrames[AdvertLayout.spriteIds[type]],
                      (cellX
                        + AdvertLayout.halfTilePixels - AdvertLayout.figureOffsets[type])
                        - AdvertLayout.frameSequences[type][figureFrame]
                        * animWidths[AdvertLayout.spriteIds[type]],
                      cellY
                        + AdvertLayout.tilePixels, Graphics.BOTTOM | Graphics.LEFT);
                  // tileX and cellX are reused as the head point. It comes from the headOffsets offset of
                  // this set and frame, measured from the sprite's bottom-left.
                  tileX = (cellX
                    + AdvertLayout.halfTilePixels - AdvertLayout.figureOffsets[type])
                    + AdvertLayout.headOffsets[type][figureFrame * 2];
                  cellX = (cellY
                    + AdvertLayout.tilePixels - AdvertLayout.headOffsets[type][figureFrame * 2 + 1]);
                  // The badge is one headHeight square with its bottom-left at the computed head
                  // point.
                  graphics.setClip(tileX - headHeight / 2,
                    cellX - headHeight, headHeight, headHeight);
                  graphics.drawImage(headImages[head],
                    (tileX - headHeight / 2)
                      - AdvertLayout.headFrames[type][figureFrame]
                      * headHeight, cellX, Graphics.BOTTOM | Graphics.LEFT);
                }
              }

            }

            graphics.setClip(0, 0, super.screenWidth, super.screenHeight);
            graphics.setColor(0);
            // A black frame of Keymap.frameBorder pixels on all four edges hides the partly drawn
            // edge cells.
            graphics.fillRect(0, 0, super.screenWidth, Keymap.frameBorder);
            graphics.fillRect(
              0,
              super.screenHeight - Keymap.frameBorder, super.screenWidth,
              Keymap.frameBorder);
            graphics.fillRect(0, 0, Keymap.frameBorder, super.screenHeight);
            graphics.fillRect(
              super.screenWidth - Keymap.frameBorder,
              0, Keymap.frameBorder, super.screenHeight);
            if (swapSoftkeys) {
              // The button sits in the corner opposite the lives.
              graphics.drawImage(pauseImage, 2, super.screenHeight - 2,
                Graphics.BOTTOM | Graphics.LEFT);
            } else {
              graphics.drawImage(pauseImage, super.screenWidth - 2, super.screenHeight - 2,
                Graphics.BOTTOM | Graphics.RIGHT);
            }
            // lifeIcon holds two frames, each half its width. Indexes below lives use the first
            // frame, the rest use the second. The one at lives flashes every other frame while
            // blinkTimer is running.
            for (int life = 0; life < 3; life++) {
              int iconWidth = lifeIcon.getWidth() / 2;
              int left = 0;
              if (swapSoftkeys) {
                left = super.screenWidth - iconWidth * 3 - 2;
              } else {
                left = 2;
              }
              graphics.setClip(left + life * iconWidth, 0, iconWidth,
                super.screenHeight);
              if (life < lives) {
                graphics.drawImage(lifeIcon, left + life * iconWidth,
                  super.screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
              } else if (lives == life) {
                if (blinkTimer == 0
                  || super.frameCounter % 2 == 0) {
                  graphics.drawImage(lifeIcon, left + life * iconWidth - iconWidth,
                    super.screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
                }
              } else {
                graphics.drawImage(lifeIcon, left + life * iconWidth - iconWidth,
                  super.screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
              }
            }

            // In the swapped layout the timer moves 20 px left.
            int dx = 0;
            if (swapSoftkeys) {
              dx = -20;
            }
            // Shows m:ss, so 125 gives 2:05. At -1 it shows 0:00, because the minutes and tens
            // truncate to 0 and the last digit uses max(0, timeLeft).
            if (super.gameMode == 1) {
              font.drawText(
                "" + timeLeft / 60 + ":" + (timeLeft % 60) / 10
                  + ""
                  + ((Math.max(0, timeLeft) % 60) % 10), super.halfWidth + dx,
                super.screenHeight - AdvertLayout.tilePixels, graphics);
            }
            if (super.gameMode == 2) {
              // The bar starts 30 px left of the screen centre.
              int barX = super.halfWidth - 30;
              // Percent done, clamped at 0 and scaled to heatFillWidth pixels. For example, target 50
              // and current 20 give 60%, so 48 px of an 80 px bar. heatLimit must be nonzero.
              int fill = ((heatLimit - heatLevel) * 100) / heatLimit;
              if (fill < 0) {
                fill = 0;
              }
              fill = (fill * AdvertLayout.heatFillWidth) / 100;
              // progressBar is drawn twice. Its top part, clipped to heatBarHeight rows, is the frame.
              // It is then bottom-anchored so its lower part fills a clip of width fill.
              graphics.setClip(0, 0, super.screenWidth, AdvertLayout.heatBarHeight);
              graphics.drawImage(progressBar, barX, 0, Graphics.TOP | Graphics.LEFT);
              graphics.setClip(barX + AdvertLayout.heatFillX, AdvertLayout.heatFillY,
                fill, AdvertLayout.heatFillHeight);
              graphics
                .drawImage(
                  progressBar,
                  barX, AdvertLayout.heatFillY + AdvertLayout.heatFillHeight, Graphics.BOTTOM | Graphics.LEFT);
            }
            if (messageTimer > 0 && phase == 1) {
              // Message 57 picks its text by area and appends levelIndex + 1, so the count starts
              // at 1.
              if (messageId == 57) {
                font.drawWrapped(
                  texts[messageId + areaIndex] + " "
                    + (levelIndex + 1),
                  super.halfWidth, super.halfHeight / 2,
                  super.screenWidth - 4, AdvertLayout.visibleRows, 0, false, Graphics.TOP | Graphics.HCENTER, graphics);
              } else {
                font.drawWrapped(
                  texts[messageId],
                  super.halfWidth, super.halfHeight / 2,
                  super.screenWidth - 4, AdvertLayout.visibleRows, 0, false, Graphics.TOP | Graphics.HCENTER, graphics);
              }
            }
            break;

          case -2:
            switch (super.offset) {
              // Main menu: title art and the list, plus text 124 at the bottom in demo mode.
              case 0:
                paintTitle(graphics);
                paintItemList(graphics);
                if (demoEnabled) {
                  font.drawWrapped(texts[124], super.halfWidth, super.screenHeight - 20,
                    (super.screenWidth - 4), 10, 0, false, Graphics.HCENTER | Graphics.VCENTER, graphics);
                }

                break;

              // Options list over the title, or over black during a mission.
              case 1:
                if (!inGame) {
                  paintTitle(graphics);
                } else {
                  graphics.setColor(0, 0, 0);
                  graphics.fillRect(0, 0, super.screenWidth, super.screenHeight);
                }
                paintItemList(graphics);
                break;

              // Area map with its caption bar.
              case 2:
                paintAreaMap(graphics);
                paintMonsterBar(graphics);
                break;

              // Mode choice over the level map.
              case 7:
                paintLevelMap(graphics);
                paintMonsterBar(graphics);
                paintModes(graphics);
                break;

              case 9:
                paintLevelMap(graphics);
                paintMonsterBar(graphics);
                break;

              case 18:
              {
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, super.screenWidth, super.screenHeight);
                // bob folds frameCounter into a triangle wave from 0 to halfHeight / 2. For
                // example, with halfHeight 80, counter 50 becomes 30. The text bobs by twice that.
                int bob = super.frameCounter % super.halfHeight;
                int textId = menuItemLists[18][menuSelections[18]];
                if (bob > (super.halfHeight / 2)) {
                  bob = super.halfHeight - bob;
                }
                font.drawWrapped(texts[textId], super.halfWidth, AdvertLayout.buttonHeight + (bob << 1),
                  super.screenWidth - 4, 10, 0, false, Graphics.TOP | Graphics.HCENTER, graphics);
                graphics.setClip(0, 0, super.screenWidth, super.screenHeight);
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, (super.screenHeight - bottomBarHeight), super.screenWidth,
                  bottomBarHeight);
                break;
              }

              // Help page: the title is text menuItemLists[5][menuIndex], and the body is the next
              // text id, scrolled by scrollOffset.
              case 5:
              {
                if (!inGame) {
                  paintTitle(graphics);
                  paintFrame(graphics);
                } else {
                  graphics.setColor(0, 0, 0);
                  graphics.fillRect(0, 0, super.screenWidth, super.screenHeight);
                }

                int titleY = AdvertLayout.panelTop + AdvertLayout.buttonHeight / 2;
                int textY = AdvertLayout.panelTop + AdvertLayout.buttonHeight * 3;
                int textId = menuItemLists[5][menuIndex];
                StringBuffer credits = null;
                font.drawString(texts[textId], super.halfWidth, titleY, graphics);
                // With the cheat shortcut on page 46, text 139 and a version tag replace the usual
                // body.
                if (cheatsEnabled && cheatShortcut && textId == 46) {
                  credits = new StringBuffer(
                    texts[139] + "\n$Name: GHOSTBUST_20091204-1110_J $");
                } else {
                  credits = new StringBuffer(texts[textId + 1]);
                }

                // The left arrow's clip shows frame 1 of arrowImage and the right one shows frame
                // 0, the same pairing used on the cards, area map, level map and mode screens.
                graphics.setClip((super.screenWidth - AdvertLayout.panelWidth) / 2, 0,
                  cellSize, super.screenHeight);
                graphics.drawImage(arrowImage,
                  (super.screenWidth - AdvertLayout.panelWidth) / 2 - cellSize * 1, titleY, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(super.screenWidth
                  - (super.screenWidth - AdvertLayout.panelWidth) / 2 - cellSize, 0,
                  cellSize, super.screenHeight);
                graphics.drawImage(arrowImage,
                  super.screenWidth
                    - (super.screenWidth - AdvertLayout.panelWidth) / 2 - cellSize, titleY, Graphics.TOP | Graphics.LEFT);

                font.drawWrapped(credits.toString(), super.halfWidth, textY,
                  AdvertLayout.panelWidth, AdvertLayout.helpVisibleLines - 1, scrollOffset, false, Graphics.TOP | Graphics.HCENTER, graphics);
                // measuring pass off screen to get the total line count
                font.drawWrapped(credits.toString(), 0, -100, AdvertLayout.panelWidth,
                  0, -1, true, Graphics.TOP | Graphics.HCENTER, graphics);
                helpLineCount = font.lineCount;

                // d moves the scroll arrows by 1 px every two frames.
                int d = frameCounter / 2 % 2;
                if (scrollOffset > 0) {
                  graphics.setClip(super.halfWidth, 0, arrowImage.getHeight(),
                    super.screenHeight);
                  graphics.drawImage(arrowImage,
                    super.halfWidth - 3 * arrowImage.getHeight(),
                    textY - d - font.lineHeight, Graphics.TOP | Graphics.LEFT);
                }

                // The down arrow stays while more than helpVisibleLines lines remain below scrollOffset.
                if (scrollOffset < helpLineCount - AdvertLayout.helpVisibleLines) {
                  graphics.setClip(super.halfWidth, 0, arrowImage.getHeight(),
                    super.screenHeight);
                  graphics.drawImage(arrowImage,
                    super.halfWidth - 2 * arrowImage.getHeight(),
                    textY + d + AdvertLayout.helpVisibleLines * font.lineHeight, Graphics.TOP | Graphics.LEFT);
                }
                break;
              }

              case 6:
              {
                paintTitle(graphics);
                paintFrame(graphics);
                // With no cards owned, text 94 is shown instead.
                if (itemCounts[6] == 0) {
                  font.drawWrapped(
                    texts[94],
                    super.halfWidth, AdvertLayout.messageY,
                    AdvertLayout.panelWidth, (AdvertLayout.visibleRows - 1), 0, false, Graphics.TOP | Graphics.HCENTER,
                    graphics);
                } else {
                  int bob = frameCounter / 2 % 2;
                  int halfCardWidth = monsterCardImage.getWidth() / 2;

                  int cardY = AdvertLayout.panelTop + AdvertLayout.buttonHeight / 2;
                  int textY = cardY + monsterCardImage.getHeight() + 2;

                  graphics.drawImage(monsterCardImage, super.halfWidth, cardY,
                    Graphics.HCENTER | Graphics.TOP);

                  font.drawWrapped(texts[menuItemLists[6][menuIndex]],
                    super.halfWidth, textY, AdvertLayout.panelWidth, (AdvertLayout.visibleRows - 1),
                    0, false, Graphics.TOP | Graphics.HCENTER, graphics);

                  // Browse arrows appear only when at least two cards are owned.
                  if (itemCounts[6] >= 2) {
                    graphics.setClip(super.halfWidth - halfCardWidth - 2 - cellSize + bob, 0,
                      cellSize, super.screenHeight);
                    graphics
                      .drawImage(
                        arrowImage,
                        (super.halfWidth - halfCardWidth - 2)- cellSize * 2 + bob,
                        (cardY + textY) / 2, Graphics.VCENTER | Graphics.LEFT);
                    graphics.setClip(super.halfWidth + halfCardWidth + 2 + bob, 0,
                      cellSize, super.screenHeight);
                    graphics.drawImage(arrowImage,
                      (super.halfWidth + halfCardWidth + 2) + bob,
                      (cardY + textY) / 2, Graphics.VCENTER | Graphics.LEFT);
                  }
                }
                break;
              }

              case 3:
              case 15:
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, super.screenWidth, super.screenHeight);
                paintTopMessage(graphics);
                paintItemList(graphics);
                break;

              case 4:
              case 14:
              case 16:
              case 19:
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, super.screenWidth, super.screenHeight);
                paintTopMessage(graphics);
                paintItemList(graphics);
                break;

              case 8:
                if (!inGame) {
                  paintTitle(graphics);
                } else {
                  graphics.setColor(0, 0, 0);
                  graphics.fillRect(0, 0, super.screenWidth, super.screenHeight);
                }
                paintTopMessage(graphics);
                paintItemList(graphics);
                break;

              // Result screens: 10, 12 and 13 show the win art, victory text and falling
              // particles; 11 shows the lose art with text 84 and the two choices of menu row 11.
              case 10:
              case 11:
              case 12:
              case 13:
              {
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, super.screenWidth, super.screenHeight);
                // Top of a three-row block above the bottom bar. The choices use its second and
                // third rows, matching the touch rows in buildTouchAreas.
                int rowsTop = super.screenHeight - 2 - bottomBarHeight - (AdvertLayout.buttonHeight * 3);
                if (super.offset == 10 || super.offset == 13 || super.offset == 12) {
                  graphics.setClip(0, 0, super.screenWidth, super.screenHeight);
                  graphics.drawImage(resultImage, super.halfWidth, super.halfHeight, Graphics.HCENTER | Graphics.VCENTER);
                  font.drawWrapped(texts[victoryTextId], super.halfWidth, AdvertLayout.buttonHeight,
                    super.screenWidth - 4, 4, 0, false, Graphics.TOP | Graphics.HCENTER, graphics);
                  paintParticles(graphics);
                } else {
                  graphics.setClip(0, 0, super.screenWidth, super.screenHeight);
                  graphics.drawImage(resultImage, super.halfWidth, super.halfHeight, Graphics.HCENTER | Graphics.VCENTER);

                  // The highlight goes on row selection + 1, because row 0 holds text 84.
                  graphics.drawImage(menuStripImage, 0,
                    rowsTop + ((menuSelections[11] + 1) * AdvertLayout.buttonHeight), Graphics.TOP | Graphics.LEFT);

                  font.drawWrapped(texts[83], super.halfWidth, AdvertLayout.buttonHeight,
                    super.screenWidth - 4, 2, 0, false, Graphics.TOP | Graphics.HCENTER, graphics);

                  font.drawText(texts[menuItemLists[11][0]], cellSize,
                    rowsTop + AdvertLayout.buttonHeight, graphics);
                  font.drawText(texts[menuItemLists[11][1]], cellSize,
                    rowsTop + AdvertLayout.buttonHeight * 2, graphics);

                  font.drawText(texts[84], 0, rowsTop, graphics);

                }
                // Area and game completion add a strip message below.
                if (super.offset == 13 || super.offset == 12) {
                  paintStripMessage(graphics);
                }
                break;
              }

              case 17:
                paintTitle(graphics);
                break;

              case 21:
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, super.screenWidth, super.screenHeight);
                paintMessage(graphics, 21);
                break;

              case 23:
              case 20:
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, super.screenWidth, super.screenHeight);
                paintMessage(graphics, 20);
                break;

              case 22:
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, super.screenWidth, super.screenHeight);
                paintMessage(graphics, 22);
                break;

              default:
                break;
            }

            // soft key icons, frame index picked by the current screen
            int backIcon = 0;
            int confirmIcon = 0;

            // backIcon and confirmIcon are frame indexes in the menuIconImage strip, each bottomBarHeight wide.
            if (super.offset == 0 || super.offset == 8 || super.offset == 16 || super.offset == 14 ||
              super.offset == 17 || super.offset == 18 || super.offset == 11 || super.offset == 15 ||
              super.offset == 13 || super.offset == 4 || super.offset
              == 3 || super.offset == 12 || super.offset == 19) {
              // Frame indexes into menuIconImage: the screens listed show frame 5 on the back side
              // and the rest show frame 1. Screens 5, 6 and 17 show frame 5 on the confirm side,
              // and the rest show frame 0.
              backIcon = 5;
            } else {
              backIcon = 1;
            }
            if (super.offset == 5 || super.offset == 6 || super.offset == 17) {
              confirmIcon = 5;
            } else {
              confirmIcon = 0;
            }
            // Unswapped, back is on the right and confirm on the left; swapping reverses them.
            if (swapSoftkeys) {
              graphics.setClip(super.screenWidth - 2 - bottomBarHeight - softkeyOffsetX, 0,
                bottomBarHeight, super.screenHeight);
              graphics.drawImage(menuIconImage, super.screenWidth - 2 - bottomBarHeight
                - (confirmIcon * bottomBarHeight) - softkeyOffsetX, super.screenHeight - 2,
                Graphics.BOTTOM | Graphics.LEFT);
              graphics.setClip(2 + softkeyOffsetX, 0,
                bottomBarHeight, super.screenHeight);
              graphics.drawImage(menuIconImage, 2 - (backIcon
                * bottomBarHeight) + softkeyOffsetX,
                super.screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
            } else {
              graphics.setClip(super.screenWidth - 2 - bottomBarHeight - softkeyOffsetX, 0,
                bottomBarHeight, super.screenHeight);
              graphics.drawImage(menuIconImage, super.screenWidth - 2 - bottomBarHeight
                - (backIcon * bottomBarHeight) - softkeyOffsetX, super.screenHeight - 2,
                Graphics.BOTTOM | Graphics.LEFT);
              graphics.setClip(2 + softkeyOffsetX, 0,
                bottomBarHeight, super.screenHeight);
              graphics.drawImage(menuIconImage, 2 - (confirmIcon * bottomBarHeight) + softkeyOffsetX,
                super.screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
            }
            if (super.offset == 0) {
              idleTicks++;
            } else {
              idleTicks = 0;
            }

            break;

          // Splash: the logo at offset is drawn on black for the first logo and on white for the
          // rest.
          case -3:
            int logo = super.offset;
            graphics.setClip(0, 0, super.screenWidth, super.screenHeight);
            graphics.setColor(logo == 0 ? 0 : 0xFFFFFF);
            graphics.fillRect(0, 0, super.screenWidth, super.screenHeight);
            graphics.drawImage(splashImages[logo], super.halfWidth, super.halfHeight, Graphics.HCENTER | Graphics.VCENTER);
            break;

          case -5:
            paintLoading(graphics);
            break;

          default:
            break;

          // Adverts: AdvertScreen draws itself, and icon frames are added when it is clickable or
          // its bar is drawn.
          case -6:
            if (upsellEnabled) {
              AdvertScreen.paint(graphics);
              if (AdvertScreen.clickable) {
                graphics.setClip(8,
                  super.screenHeight - AdvertScreen.barHeight + 4, bottomBarHeight, bottomBarHeight);
                graphics.drawImage(menuIconImage, 8,
                  super.screenHeight - AdvertScreen.barHeight + 4, Graphics.TOP | Graphics.LEFT);
              }
              if (AdvertScreen.barDrawn) {
                graphics.setClip(super.screenWidth - 8 - bottomBarHeight,
                  super.screenHeight - AdvertScreen.barHeight + 4, bottomBarHeight, bottomBarHeight);
                graphics.drawImage(menuIconImage, super.screenWidth - 8
                  - (2 * bottomBarHeight), super.screenHeight - AdvertScreen.barHeight + 4,
                  Graphics.TOP | Graphics.LEFT);
              }
            }
            break;
        }
      }

    
    /**
     * Adds card idx if it is a card tile value (70 to 79) not yet owned, then rebuilds menu row 6,
     * where bit i of monsterCards shows text 95 + i. With monsterCards 5 the row starts 95, -1,
     * 97.
     */
    private void addMonsterCard(int idx)//add a new monster card
    {
        int t = 0;

        //check which group the chosen card is in, only add to bitvector if its the monster card group
        if(aiGroup(idx)==2)
        {
            idx-=70; //starts at 0
            t=(1<<idx); //bit column of the newly added card
            // Tests bit idx by dividing and taking the remainder. For example, with monsterCards 5
            // (binary 101) and idx 2, t is 4 and 5/4 = 1 is odd, so the card is already owned. The
            // value is added only when the bit is clear, so the addition never carries into other
            // bits.
            if((monsterCards/t)%2==1)
            {
                //do not add because it already exists
            }
            else
            {
                //add the new card into bitvector
                monsterCards += t;
            }
            System.out.println("New monster card added! monstervalue:"+monsterCards + " t:"+t + " newIdx:"+idx);
        }
        //now update the monster menu based on the current monster value
        t=1;
        for(int i=0;i<menuItemLists[6].length;i++)
        {
            if((monsterCards/t)%2==1)
            {
                menuItemLists[6][i]=95+i;
            }
            else
            {
                menuItemLists[6][i]=-1;
            }
            t*=2;
            System.out.print(", "+menuItemLists[6][i]);
        }
        System.out.println(" <- MenuId[idMonster] array ");
    }

    // hideNotify: called by the platform when the application loses focus.
    // Stops music immediately, then calls pauseGame() unless GameScreen.ignoreNotify is set.
    public final void hideNotify() {
        super.musicPlayer.stopPlayer();
        if (ignoreNotify) {
            return;
        }
        pauseGame();
    }

    // showNotify: called by the platform when the application regains focus.
    // Skips resume if GameScreen.ignoreNotify is set.
    public final void showNotify() {
        if (ignoreNotify) {
            return;
        }
        resumeGame();
    }

    // pauseGame: saves the current state code to resumeState and switches to the paused state (-8).
    // Returns 1 if the game was paused, 0 if it already was.
    public final byte pauseGame() {
        // These states are not paused again. Returning before resumeState is written keeps the
        // state saved by the first pause. Otherwise a second call would store the paused state
        // itself.
        if (stateCode == -7 || stateCode == -8 || stateCode == -9) {
            return 0;
        }
        resumeState = stateCode;
        stateCode = -7;
        clearKeyStates();
        super.musicPlayer.stopPlayer();
        // A pause on the sound screen after a choice, but before the splash has ever shown,
        // resumes at the splash logos instead.
        if(offset==15&&soundChosen&&active)
        {
            resumeState=-3;
            offset=0;
        }
        
        // Pausing from state -1 makes resume go to state -2 on screen 4 with inGame set.
        // That flag also keeps resumeGame from starting music.
        if(resumeState==-1)
        {
            resumeState=-2;
            offset=4;
            
            inGame=true;
            buildTouchAreas();
        }
        stateCode = -8;
        return 1;
    }

    // resumeGame: restores the state code from resumeState and starts the matching music track:
    // track 0 for the intro, track 1 on screens 2, 7 and 9, none on 12 and 13, track 0 otherwise.
    private void resumeGame() {
        System.out.println("show notify");
        // Does nothing while in state -8; the pause tick first sets -7 and then calls this to
        // resume.
        if (stateCode == -8) {
            return;
        }
        clearKeyStates();
        // -1000000 marks that no state is saved. It is written back after use, so a second resume
        // keeps the current state.
        if (resumeState != -1000000) {
            stateCode = resumeState;
        }
        resumeState = -1000000;
        if (stateCode == -3)//intro
        {
            super.musicPlayer.playTrack(0);
            return;
        }
        
        // Music starts in state -2 only outside a level and once soundPromptCount has reached 1.
        if(stateCode==-2&&!inGame&&soundPromptCount>=1)
        {
            
            if(offset == 2||offset==9||offset==7)
            {
                super.musicPlayer.playTrack(1);
            }
            else if(offset==12||offset==13)
            {
                // no music on these screens
            }
            else
            {
                super.musicPlayer.playTrack(0);
            }
            
        }
        
        
    }

    // quitGame: switches to the exit state, stops music, saves game data, and terminates the application.
    private void quitGame() {
        // Enters state -4 first so paint stops drawing, then saves before closing.
        setState(-4, 0);
        super.musicPlayer.stopPlayer();
        saveGameData();
        // In upsell mode the outro adverts play first; their end closes the MIDlet.
        if (upsellEnabled) {
            AdvertScreen.startSequence((byte) 3);
            setState(-6, 2);
            return;
        }
        running = false;
        GameMIDlet.instance.destroyApp(false);
        GameMIDlet.instance.notifyDestroyed();
    }

    // paintTitle: draws the title screen: background, overlay, the blinking image on screen 0
    // and, for languages other than English, the title text.
    private void paintTitle(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // Anchor 0 is treated as TOP | LEFT.
        g.drawImage(titleImage, 0, 0, 0);
        g.drawImage(titleTextImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            


        if (offset == 0) {
            // Shows the image on the bottom edge in 2 of every 4 frames.
            if (frameCounter % 4 > 1) {
                g.drawImage(titleCarImage, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
            }
        }
        // Text 0 is drawn over the title for languages other than en: steady on other screens, and
        // shown 5 frames in 8 on the main menu.
        if (offset != 0 || frameCounter % 8 < 5) {
            if (!langAbbrevs[language].equals("en")) {
                font.drawCenteredText(texts[0], halfWidth, AdvertLayout.titleTextY, g);
            }
        }
    }

    // paintMonsterBar: draws the bar image with coloured lines beside it and, on screens 7 and 9,
    // the name of the selected entry, on screen 2 its number.
    private void paintMonsterBar(Graphics g) {
        // The bar sits just above mapTop, with two-pixel coloured lines on both sides of it.
        int y = AdvertLayout.mapTop - barImage.getHeight();
        int top = y + barImage.getHeight()/2 - font.lineHeight/2;
        g.setClip(0,0,screenWidth,screenHeight);
        g.setColor(100,135,137);
        g.fillRect(0,y,AdvertLayout.barX,2);
        g.setColor(255,255,255);
        g.fillRect(0,AdvertLayout.mapTop-4,AdvertLayout.barX,2);
        g.fillRect(AdvertLayout.barX+barImage.getWidth(),AdvertLayout.mapTop-7,screenWidth,2);

        g.setColor(78,84,111);
        g.fillRect(0,AdvertLayout.mapTop-2,AdvertLayout.barX,2);
        g.fillRect(AdvertLayout.barX+barImage.getWidth(),AdvertLayout.mapTop-5,screenWidth,2);

        g.drawImage(barImage, AdvertLayout.barX, y, Graphics.TOP | Graphics.LEFT);

        // Screens 7 and 9 name the area with text 57 + area; screen 2 shows text 56 and the area
        // number counted from 1.
        if (offset == 9 || offset == 7) {
            font.drawText(texts[57+menuSelections[2]], cellSize, top, g);
        }else{
            if (offset==2) {
                font.drawText(texts[56]+" "+(menuSelections[2]+1), cellSize, top, g);
            }

        }
    }

    // paintLevelMap: draws the level map: a coloured band, the map background, the dotted path
    // of the selected set, the ball and, when the ball has reached its target on screen 9, arrows beside it.
    private void paintLevelMap(Graphics g) {
        // The band and the map are centred on the screen, and path points are drawn relative to
        // the map's top-left corner.
        int y = halfHeight-AdvertLayout.mapBandHeight/2;
        int x = halfWidth - bigMapImage.getWidth()/2;
        int ly = halfHeight - bigMapImage.getHeight()/2;
        byte m = menuSelections[2];

        
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(108, 120, 180);
        g.fillRect(0, y, screenWidth, AdvertLayout.mapBandHeight);
        
        g.setColor(255,255,255);
        g.drawLine(0,y-1,screenWidth,y-1);
        g.drawLine(0,y+AdvertLayout.mapBandHeight+1,screenWidth,y+AdvertLayout.mapBandHeight+1);
        
        g.drawImage(bigMapImage,halfWidth,halfHeight,Graphics.HCENTER|Graphics.VCENTER);
        

        // dots halfway between two path points
        for (int i = 0; i < menuItemLists[9].length - 1; i++) {
            // levelPositions[m] holds x,y pairs relative to the map's top-left corner. The dot
            // goes at the midpoint of two neighbours: points (10,20) and (30,40) give (20,30).
            int dx = (AdvertLayout.levelPositions[m][i * 2] + AdvertLayout.levelPositions[m][(i + 1) * 2]) / 2;
            int dy = (AdvertLayout.levelPositions[m][i * 2 + 1] + AdvertLayout.levelPositions[m][(i + 1) * 2 + 1]) / 2;
            // The clip is one dot wide. Shifting levelIconImage left by k*dotSize shows frame k of the
            // strip: frame 2 for midpoints, frame 1 for reached points, frame 0 for the rest.
            g.setClip(x + dx, ly + dy, dotSize, dotSize);
            g.drawImage(levelIconImage, x + dx - dotSize*2, ly + dy, Graphics.TOP | Graphics.LEFT);
        }

        // path points; the ones already reached use the second dot frame
        for (int i = 0; i < menuItemLists[9].length; i++) {
            int dx = AdvertLayout.levelPositions[m][i * 2];
            int dy = AdvertLayout.levelPositions[m][i * 2 + 1];
            g.setClip(x + dx, ly + dy, dotSize, dotSize);
            // itemCounts[9] counts unlocked levels, so the points before it show the reached
            // frame.
            if (i < itemCounts[9]) {
                g.drawImage(levelIconImage, x + dx-dotSize*1, ly + dy, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawImage(levelIconImage, x + dx, ly + dy, Graphics.TOP | Graphics.LEFT);
            }
        }

        // The ball position is relative to the map and offset by half a dot to its centre.
        int xx = x + (ballX + dotSize / 2);
        int yy = ly + (ballY + dotSize / 2);
        int hwb = ballImage.getWidth() / 2;
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(ballImage, xx, yy, Graphics.HCENTER|Graphics.VCENTER);
        
        int b=frameCounter / 2 % 2;

        // The arrows appear once the ball is within 4 px of its target on screen 9.
        if (Math.abs(ballX - destX) < 4 && Math.abs(ballY - destY) < 4 && offset == 9) 
        {
            int w = cellSize;
            g.setClip(b + xx - hwb - w, 0, w, screenHeight);
            g.drawImage(arrowImage, b + xx - hwb - w * 2, yy, Graphics.VCENTER | Graphics.LEFT);
            g.setClip(b + xx + hwb, 0, w, screenHeight);
            g.drawImage(arrowImage, b + xx + hwb, yy, Graphics.VCENTER | Graphics.LEFT);
        }

        // Caption: the area name and the level number counted from 1.
        font.drawWrapped(texts[57+menuSelections[2]]+" "+(menuSelections[9]+1), halfWidth, y+AdvertLayout.mapBandHeight+5, screenWidth, AdvertLayout.buttonHeight, 0, false, Graphics.HCENTER | Graphics.TOP, g);
    }

    // paintAreaMap: draws the area maps with the selected one and flashing arrows on both sides of it.
    // Markers (lockImage) are drawn over the areas above maxLevels[0] / 10.
    private void paintAreaMap(Graphics g) {
        // areaPositions holds an x,y pair per area. Area 2 uses areaPositions[4] and areaPositions[5].
        int m = menuSelections[2]<<1;
        int tw = mapImages[m/2].getWidth();
        int th = mapImages[m/2].getHeight();
        
        g.fillRect(0,AdvertLayout.mapTop, screenWidth, mapBackgroundImage.getHeight());
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        
        g.drawImage(mapBackgroundImage,0,AdvertLayout.mapTop,Graphics.TOP | Graphics.LEFT);
        
        g.setColor(255,255,255);
        g.drawLine(0,1+AdvertLayout.mapTop+mapBackgroundImage.getHeight(),screenWidth,1+AdvertLayout.mapTop+mapBackgroundImage.getHeight());

        g.drawImage(mapImages[m/2], AdvertLayout.areaPositions[m], AdvertLayout.areaPositions[m+1]+AdvertLayout.mapTop, Graphics.TOP | Graphics.LEFT);

        int b = frameCounter / 2 % 2; //flash arrow
        // The left arrow sits one cell left of the area image, clamped at 0; the right one sits at
        // the image's right edge, clamped to the screen.
        int w = AdvertLayout.areaPositions[m]-cellSize;
        if(w<0)
        {
            w=0;
        }
        g.setClip(w+b, 0, cellSize, screenHeight);
        // m == 8 is area 4, whose arrows sit 13 pixels lower.
        if(m==8)
            g.drawImage(arrowImage, w+b - cellSize, AdvertLayout.areaPositions[m+1]+AdvertLayout.mapTop + th / 2+13, Graphics.VCENTER | Graphics.LEFT);
        else
            g.drawImage(arrowImage, w+b - cellSize, AdvertLayout.areaPositions[m+1]+AdvertLayout.mapTop + th / 2, Graphics.VCENTER | Graphics.LEFT);
        
        w = AdvertLayout.areaPositions[m]+tw;
        if(w>screenWidth-cellSize)
        {
            w=screenWidth-cellSize;
        }
        g.setClip(w+b, 0, cellSize, screenHeight);
        if(m==8)
            g.drawImage(arrowImage, w+b, AdvertLayout.areaPositions[m+1]+AdvertLayout.mapTop + th / 2+13, Graphics.VCENTER | Graphics.LEFT);
        else
            g.drawImage(arrowImage, w+b, AdvertLayout.areaPositions[m+1]+AdvertLayout.mapTop + th / 2, Graphics.VCENTER | Graphics.LEFT);
        
        g.setClip(0, 0, screenWidth, screenHeight);

        // Areas above maxLevels[0]/10 get a marker. With maxLevels[0] = 23 the limit is 2, so
        // areas 3 and 4 are marked.
        for (int i = 4; i > maxLevels[0] / 10; i--) {
            int itw = mapImages[i].getWidth();
            int ith = mapImages[i].getHeight();
            // Each locked area gets lockImage centred on its image.
            g.drawImage(lockImage, AdvertLayout.areaPositions[i<<1]+itw/2, AdvertLayout.areaPositions[(i<<1)+1]+AdvertLayout.mapTop+ith/2, Graphics.HCENTER|Graphics.VCENTER);
        }
    }

    // paintFrame: tiles the menuBack image across a rectangle (AdvertLayout.panelWidth wide) centered horizontally
    // and starting at AdvertLayout.panelTop, then draws a double-pixel white border around it.
    private void paintFrame(Graphics g) {
        int x = (screenWidth - AdvertLayout.panelWidth)/2;
        g.setClip(x,AdvertLayout.panelTop,AdvertLayout.panelWidth,AdvertLayout.panelHeight);
        int w = menuBack.getWidth();
        // The +1 covers a partial last tile, and the clip cuts off the overhang. For example,
        // panelWidth 100 with 32-pixel tiles draws 4 columns (128 pixels) clipped to 100.
        for(int i=0;i<AdvertLayout.panelWidth/w+1;i++)
        {
            for(int j=0;j<AdvertLayout.panelHeight/w+1;j++)
            {
                g.drawImage(menuBack,x+i*w,AdvertLayout.panelTop+j*w,Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(0,0,screenWidth,screenHeight);
        
        g.setColor(255,255,255);
        g.drawRect(x-1,AdvertLayout.panelTop-1,AdvertLayout.panelWidth+2,AdvertLayout.panelHeight+2);
        g.drawRect(x-2,AdvertLayout.panelTop-2,AdvertLayout.panelWidth+4,AdvertLayout.panelHeight+4);
    }

    // paintTopMessage: draws the heading of the current screen above the list:
    // screen 8 → text 110; 14 → 85; 15 → 2; 16 → 106; 19 → 81. Texts wider than the screen are wrapped over two lines.
    private void paintTopMessage(Graphics g) {
        int s = 0;
        switch (offset) {
            case 14:
                s = 85;
                break;
            case 8:
                s = 110;
                break;
            case 16:
                s = 106;
                break;
            case 15:
                s = 2;
                break;
            case 19:
                s = 81;
                break;
        }
        if (s == 0) {
            return;
        }
        // Texts that fit go on one line above the list; wider ones wrap over two lines starting
        // one row higher.
        int tw = font.measureText(texts[s]);
        if(tw<screenWidth) {
            font.drawText(texts[s], 0, AdvertLayout.listTop - AdvertLayout.buttonHeight, g);
        }else{
            font.drawWrapped(texts[s], 0, AdvertLayout.listTop - AdvertLayout.buttonHeight*2, screenWidth-4, 2, 0, false, Graphics.TOP|Graphics.LEFT, g);
        }
    }

    // paintMessage: draws a wrapped multi-line message for the message screens (20, 21, 22).
    // The message moves up and down with (frameCounter % halfHeight); a black strip covers the bottom bottomBarHeight rows.
    private void paintMessage(Graphics g, int gs) {
        int ypos = ((frameCounter) % halfHeight);
        String s = "";
        switch (gs) {
            case 20:
                s = texts[138];
                break;
            case 21:
                s = texts[124] + "\n\n" + demoText;
                break;
            case 22:
                s = texts[125] + "\n\n" + texts[123];
                break;
        }
        if (ypos > halfHeight/2) {
            ypos = halfHeight - ypos;
        }
        font.drawWrapped(s, halfWidth, AdvertLayout.buttonHeight + (ypos << 1), screenWidth-4, 10, 0, false, Graphics.HCENTER | Graphics.TOP, g);
        g.setClip(0,0,screenWidth,screenHeight);
        g.setColor(0,0,0);
        g.fillRect(0,screenHeight-bottomBarHeight,screenWidth,bottomBarHeight);
    }

    // paintModes: draws three slot windows (left/center/right) from the gameModeImage strip; the selected slot
    // gets a red frame and flashing arrows. The center and right slots get a marker while
    // maxLevels[1] / maxLevels[2] is below the current level number.
    private void paintModes(Graphics g) {
        // Slots are square and as wide as gameModeImage is tall; slot i shows frame i of the
        // strip.
        int w = gameModeImage.getHeight();
        int p = 0;
        // Level number across areas: area 2, level 3 gives 23.
        int m = menuSelections[9]+menuSelections[2]*10;
        
        switch (menuSelections[7]) {
            case 0:
                // x of the selected slot: a quarter, a half or three quarters of the width, minus
                // half a slot.
                p = halfWidth/2 - w/2;
                break;
            case 1:
                p = halfWidth - w/2;
                break;
            case 2:
                p = halfWidth/2 + halfWidth - w/2;
                break;  
        }
        g.setClip(0,0,screenWidth,screenHeight);
        // Repeats the frame tile across two strips.
        for(int i=0;i<=screenWidth/frame.getWidth();i++)
        {
            g.drawImage(frame,i*frame.getWidth(),AdvertLayout.stripY-AdvertLayout.padding,Graphics.TOP | Graphics.LEFT);
            g.drawImage(frame,i*frame.getWidth(),AdvertLayout.modeSlotY-AdvertLayout.padding*2,Graphics.TOP | Graphics.LEFT);
        }
        
        g.setClip(halfWidth/2 - w/2,0,w,screenHeight);
        g.drawImage(gameModeImage, halfWidth/2 - w / 2, AdvertLayout.modeSlotY, Graphics.TOP | Graphics.LEFT);
        g.setClip(halfWidth - w/2,0,w,screenHeight);
        g.drawImage(gameModeImage, halfWidth - w / 2-w, AdvertLayout.modeSlotY, Graphics.TOP | Graphics.LEFT);
        // A slot is locked while that mode's max level is below the level number.
        if(maxLevels[1]<m) {
            g.drawImage(lockImage, halfWidth, AdvertLayout.modeSlotY + w / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
        g.setClip(halfWidth+halfWidth/2 - w/2,0,w,screenHeight);
        g.drawImage(gameModeImage, halfWidth+halfWidth/2 - w / 2-w*2, AdvertLayout.modeSlotY, Graphics.TOP | Graphics.LEFT);
        if(maxLevels[2]<m) {
            g.drawImage(lockImage, halfWidth + halfWidth / 2, AdvertLayout.modeSlotY + w / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
        
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(255, 0, 0);
        g.drawRect(p, AdvertLayout.modeSlotY, w, w);
        g.drawRect(p+1, AdvertLayout.modeSlotY+1, w-2, w-2);

        int b = frameCounter / 2 % 2;
        
        g.setClip(p-cellSize+b, 0, cellSize, screenHeight);
        g.drawImage(arrowImage, p-cellSize*2+b, AdvertLayout.modeSlotY + w / 2, Graphics.VCENTER | Graphics.LEFT);
        
        g.setClip(p+w+b, 0, cellSize, screenHeight);
        g.drawImage(arrowImage, p+w+b, AdvertLayout.modeSlotY + w / 2, Graphics.VCENTER | Graphics.LEFT);

        // Caption of the selected mode: text 52, 53 or 54.
        font.drawWrapped(texts[menuItemLists[7][menuSelections[7]]], halfWidth, AdvertLayout.stripY, screenWidth-4, 2, 0, false, Graphics.HCENTER | Graphics.TOP, g);
    }

    // paintParticles: draws AdvertLayout.particleCount coloured rectangles, each AdvertLayout.particleSize wide.
    // The colour cycles through AdvertLayout.palette; the x position is shifted by waveOffsets[(frameCounter+i) % waveOffsets.length]
    // and the height is (frameCounter + i) % AdvertLayout.particleSize.
    private void paintParticles(Graphics g) {
        g.setClip(0,0,screenWidth,screenHeight);
        for (int i = 0; i < AdvertLayout.particleCount; i++) {
            int ii = i % AdvertLayout.palette.length;
            g.setColor(AdvertLayout.palette[ii]);
            int f = (frameCounter + i) % AdvertLayout.particleSize;
            byte x = AdvertLayout.waveOffsets[(frameCounter + i) % AdvertLayout.waveOffsets.length];
            g.fillRect(AdvertLayout.particleX[i] + x, AdvertLayout.particleY[i], AdvertLayout.particleSize, f);
        }
    }

    // paintStripMessage: draws the strip tiles and a wrapped text at AdvertLayout.stripY, depending on the screen:
    // screen 13 → text menuItemLists[13][0]; screen 12 → text menuItemLists[12][gameMode].
    private void paintStripMessage(Graphics g) {
        g.setClip(0,0,screenWidth,screenHeight);       
        for(int i=0;i<=screenWidth/frame.getWidth();i++)
        {
            g.drawImage(frame,i*frame.getWidth(),AdvertLayout.stripY-AdvertLayout.padding,Graphics.LEFT|Graphics.TOP);
        }
        if (offset == 13) {
            font.drawWrapped(texts[menuItemLists[13][0]], halfWidth, AdvertLayout.stripY, screenWidth-4, 5, 0, false, Graphics.HCENTER | Graphics.TOP, g);
        }
        if (offset == 12) {
            font.drawWrapped(texts[menuItemLists[12][gameMode]], halfWidth, AdvertLayout.stripY, screenWidth-4, 5, 0, false, Graphics.HCENTER | Graphics.TOP, g);
        }
    }

    // paintItemList: draws the scrollable item list of the current screen (offset).
    // Up to AdvertLayout.visibleRows rows are shown, starting at indexOffsets[offset]; the selected row gets
    // the highlight image and a flashing arrow. Item 7 blinks, item 119 flickers; screen 3 shows langTexts instead of texts.
    // Scroll arrows are drawn above and below the list when itemCounts[offset] > AdvertLayout.visibleRows.
    private void paintItemList(Graphics g) {
        int ky = 0;
        int cy = 0;

        for (int i = 0; i < menuItemLists[offset].length; i++) {
            if (menuItemLists[offset][i] > -1) {
                if (ky < AdvertLayout.visibleRows) {
                    g.setClip(0, 0, screenWidth, screenHeight);
                    if (ky + indexOffsets[offset] == menuSelections[offset]) {
                        g.drawImage(menuStripImage, 0, AdvertLayout.listTop + ky * AdvertLayout.buttonHeight, Graphics.TOP | Graphics.LEFT);
                    }
                    int x = menuItemLists[offset][i];
                    if (cy >= indexOffsets[offset]) {
                        if (x != 7 || frameCounter % 16 > 7) {
                            if(x==119)
                            {
                                if(frameCounter % 20 >= 3)
                                    font.drawText(offset == 3 ? langTexts[i] : texts[x], cellSize, AdvertLayout.listTop + ky * AdvertLayout.buttonHeight, g);
                            }else{
                                font.drawText(offset == 3 ? langTexts[i] : texts[x], cellSize, AdvertLayout.listTop + ky * AdvertLayout.buttonHeight, g);
                            }
                        }
                    }

                    if (ky + indexOffsets[offset] == menuSelections[offset]) {
                        int w = (frameCounter / 2 % 2);
                        g.setClip(w, 0, cellSize, screenHeight);
                        g.drawImage(arrowImage, w, AdvertLayout.listTop + ky * AdvertLayout.buttonHeight, Graphics.TOP | Graphics.LEFT);
                    }
                    // Only drawn rows advance ky. The outer test stops drawing once
                    // AdvertLayout.visibleRows rows are filled.
                    if (cy>=indexOffsets[offset])
                        ky++;
                    cy++;
                }
            }
        }

        int w = (frameCounter / 2 % 2);
        if (itemCounts[offset] > AdvertLayout.visibleRows) {

            g.setClip(cellSize,0,cellSize,screenHeight);
            g.drawImage(arrowImage, 0 - cellSize * 2, AdvertLayout.listTop - AdvertLayout.buttonHeight + w, Graphics.TOP | Graphics.LEFT);
        }
        if (itemCounts[offset] > AdvertLayout.visibleRows) {
            g.setClip(cellSize,0,cellSize,screenHeight);
            g.drawImage(arrowImage, 0 - cellSize * 1, AdvertLayout.listTop + w + ky * AdvertLayout.buttonHeight, Graphics.TOP | Graphics.LEFT);
        }
    }

    // paintLoading: draws the loading screen. Below step 10 the load image and a stack of
    // shrinking grey bars (one per step) are shown with text 3; from step 10 on the animated loadButtonImage
    // with blinking text 37. The message texts[loadingTextId] is always drawn last.
    private void paintLoading(Graphics g) {
        // Each bar in the stack is a quarter of AdvertLayout.tilePixels tall.
        int rh = (AdvertLayout.tilePixels)/4;
        int yy = screenHeight - (cellSize << 1);
        
        g.setColor(0,0,0);
        g.fillRect(0,0,screenWidth,screenHeight);
        
        if(offset==0)
            return;

        if (offset < 10) {
            if(loadImage!=null)
                g.drawImage(loadImage, halfWidth, yy, Graphics.HCENTER | Graphics.TOP);

            for (int i = 0; i < offset; i++) {
                g.setColor(255 - i*24, 255 - i*24, 255 - i*24);
                g.fillRect(halfWidth - 10 - i * 2, yy - i * rh, 20 + i * 4, rh);
            }
            font.drawCenteredText(texts[3], halfWidth, (AdvertLayout.buttonHeight), g);
        } else {
            g.setClip(halfWidth - loadButtonImage.getWidth()/4, 0, loadButtonImage.getWidth()/2, screenHeight);
            // loadButtonImage holds two frames side by side, switching every 2 frames.
            g.drawImage(loadButtonImage, halfWidth - loadButtonImage.getWidth()/4 - (frameCounter/2%2) * loadButtonImage.getWidth()/2, yy, Graphics.TOP | Graphics.LEFT);
            if (frameCounter % 8 < 5) {
                font.drawCenteredText(texts[37], halfWidth, (AdvertLayout.buttonHeight), g);
            }
        }
        font.drawWrapped(texts[loadingTextId], halfWidth, (AdvertLayout.buttonHeight*3), screenWidth-4, AdvertLayout.visibleRows+1, 0, false, Graphics.HCENTER | Graphics.TOP, g);
    }

    // paint: primary rendering entry point. Returns immediately in the exit state (-4).
    // With doublePixelMode, drawing goes to bufferImage and is then scaled to the screen by drawScaledBuffer().
    // State -9 draws paintLanguageList(); otherwise renderScreen() is drawn, through offscreenImage when offscreenBuffer is set.
    public final void paint(Graphics g) {

        if (stateCode == -4) {
            return;
        }
        
        if(doublePixelMode) {

            primaryGraphics = g;
            g = bufferImage.getGraphics();
            secondaryGraphics = bufferImage2.getGraphics();
        }
        
        if(stateCode==-9)
        {
            paintLanguageList(g);
            if(doublePixelMode) {
                drawScaledBuffer(primaryGraphics,secondaryGraphics,bufferImage,bufferImage2);
            }
            return;          
        }

        // In this path the screen goes to currentGraphics and offscreenImage is drawn onto g.
        if (offscreenBuffer) {
            currentGraphics.setClip(0,0,screenWidth,screenHeight);
            renderScreen(currentGraphics);
            g.drawImage(offscreenImage,0,0,Graphics.TOP | Graphics.LEFT);
        }else
        {
            renderScreen(g);
        }
        if(god) {
            g.setClip(0, 0, 100, 30);
            g.setColor(0xff0000);
            g.drawString("GOD",10,5,0);
        }

        if (doublePixelMode) {
            drawScaledBuffer(primaryGraphics,secondaryGraphics,bufferImage,bufferImage2);
        }
    }

    // drawScaledBuffer: stretches the buffer to double width (column by column into dest2),
    // then to double height (row by row onto the screen).
    private static void drawScaledBuffer(Graphics g, Graphics g2, Image dest, Image dest2) {


        if (doublePixelMode) {
            g.setColor(0);
            g.fillRect(0, 0, screenSizes[2], screenSizes[3]);

            try
                {
                    System.out.println("AAAAAAAAAAAAAA 2");
                    // The image ends at x = screenSizes[2].
                    g2.drawImage(dest, screenSizes[2], 0, Graphics.TOP | Graphics.RIGHT);
                    for (int y = 0, yy = 0; y <= screenSizes[2]; y += 2, yy++) {
                        g2.setClip(y, 0, 2, (screenSizes[3] << 1));
                        g2.drawImage(dest, yy, 0, 0);
                    }

                    // The loop below doubles rows the same way the loop above doubles columns.
                    g.drawImage(dest2, 0, screenSizes[3], Graphics.BOTTOM | Graphics.LEFT);
                    for (int y = 0, yy = 0; y <= screenSizes[3]; y += 2, yy++) {
                        g.setClip(0, y, (screenSizes[3] << 1), 2);
                        g.drawImage(dest2, 0, yy, 0);
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();

                }

        }
    }

        // layoutItems: stores the new screen size. Pauses the game if the screen is wider than tall.
        // In state -9 it rebuilds one touch area per row (maxLang rows), centred vertically on the screen.
    private void layoutItems(int w, int h) {
        paused = false;
        bufferWidth = w;
        bufferHeight = h;
        if (w > h) {
            paused = true;
            pauseGame();
            return;
        }

        if (stateCode == -9) {
            touchAreas.removeAllElements();
            int y = (getHeight() - font.lineHeight*super.maxLang) >> 1;
            for (int i = 0; i < super.maxLang; i++) {
                addIndexedTouchArea(0, y+i*font.lineHeight-2, getWidth(), cellSize, Keymap.keyCodes[6], i);
            }
        }
    }


    public final void run()
    {
        while ( running )
        {
            if ( stateCode == -3 )
            {
                active = false;
            }

            long now;
            long delta;
            while ( ( delta = ( now = System.currentTimeMillis() ) - lastFrameTime ) < 10L )
            {
            }
            lastFrameTime = now;

            if ( idleThreshold > 0 && delta > idleThreshold )
            {
                hideNotify();
                showNotify();
            }

            startTime = System.currentTimeMillis();
            frameCounter++;

            try
            {
                // Track the keys a user is pressing
                for ( int key = 0; key < 14; key++ )
                {
                    keyStates[ key ] += ( keyStates[ key ] & 1 ) << 2;
                }

                switch ( stateCode )
                {
                case -9: // Language selection
                    if ( keyStates[ 1 ] > cursorState )
                    {
                        language = ( language + 1 ) % maxLang;
                    }
                    else if ( keyStates[ 0 ] > cursorState )
                    {
                        language = ( language + maxLang - 1 ) % maxLang;
                    }
                    else if ( keyStates[ 5 ] > cursorState || keyStates[ 4 ] > cursorState )
                    {
                        applyLanguage( language );
                        setState( -2, 15 );
                        loadAppProperties( GameMIDlet.instance );
                        if ( demoEnabled )
                        {
                            menuItemLists[ 0 ] = demoMainMenu;
                            menuItemLists[ 4 ] = demoPauseMenu;
                        }
                        if ( upsellUrl != null )
                        {
                            menuItemLists[ 0 ] = upsellMainMenu;
                        }
                        buildTouchAreas();
                    }
                    break;

                case -8: // Pause
                    if ( keyStates[ 4 ] > cursorState )
                    {
                        idleTicks = 0;
                        stateCode = -7;
                        resumeGame();
                    }
                    break;

                case -6: // Advert
                    if ( upsellEnabled )
                    {
                        if ( keyStates[ 6 ] > cursorState )
                        {
                            AdvertScreen.handleKey( 1001 );
                        }
                        if ( keyStates[ 5 ] > cursorState )
                        {
                            AdvertScreen.handleKey( 1002 );
                        }
                        switch ( offset )
                        {
                        case 0:
                            if ( AdvertScreen.updateIntro( elapsedTime ) )
                            {
                                System.out.println( "------------------------------ GMG Intro ended. --------------------------" );
                                loadGraphics( (byte) -1, 0 );
                                setState( -3, 0 );
                                splashTicks = 0;
                            }
                            break;
                        case 1:
                            if ( AdvertScreen.updateScroll( elapsedTime ) )
                            {
                                setState( -2, 0 );
                                musicPlayer.playTrack( 0 );
                            }
                            break;
                        case 2:
                            if ( AdvertScreen.updateOutro( elapsedTime ) )
                            {
                                System.out.println( "------------------------------ GMG Outro ended. --------------------------" );
                                running = false;
                                GameMIDlet.instance.destroyApp( false );
                                GameMIDlet.instance.notifyDestroyed();
                            }
                            break;
                        default:
                            break;
                        }
                        if ( AdvertScreen.connectRequested )
                        {
                            try
                            {
                                GameMIDlet.instance.platformRequest( AdvertScreen.pendingUrl );
                            }
                            catch ( Exception ex )
                            {
                                System.out.println( "Exception in platformRequest call : " + ex.getMessage() );
                            }
                            running = false;
                            GameMIDlet.instance.destroyApp( false );
                            GameMIDlet.instance.notifyDestroyed();
                        }
                    }
                    break;

                case -5: // Load mission
                    areaIndex = menuSelections[ 2 ];
                    levelIndex = menuSelections[ 9 ];
                    areaSet = areaIndex;

                    if ( offset == 0 )
                    {
                        loadingTextId = (byte) ( 38 + randomBelow( 5 ) );
                        if ( gameMode == 1 )
                        {
                            loadingTextId = 43;
                        }
                        if ( gameMode == 2 )
                        {
                            loadingTextId = 44;
                        }
                        musicPlayer.stopPlayer();
                    }
                    if ( offset < 9 ) // One loading step per frame
                    {
                        loadGraphics( (byte) -5, offset );
                    }

                    if ( offset == 9 ) // Last loading step, set up level
                    {
                        inGame = false;
                        transitionPending = false;
                        menuSelections[ 4 ] = 0;
                        menuSelections[ 0 ] = 0;
                        areaSet = areaIndex;
                        animState = 0;
                        animFrame = 0;
                        levelReward = -1;
                        playerPixelX = ( playerX * AdvertLayout.tilePixels >> 8 ) / tileSize;
                        playerPixelY = ( playerY * AdvertLayout.tilePixels >> 8 ) / tileSize;
                        thrusting = 0;
                        reachCount = 0;
                        levelResult = 0;
                        velX = 0;
                        velY = 0;
                        angle = 0;
                        spinSpeed = 0;
                        phase = -1;
                        cameraSpeedX = 0;
                        cameraSpeedY = 0;
                        lives = 3;
                        blinkTimer = 0;
                        activeTeleporter = 0;

                        if ( areaIndex == 2 )
                        {
                            tileTypes[ 40 ] = 13;
                            tileTypes[ 41 ] = 6;
                            tileTypes[ 24 ] = 5;
                            tileTypes[ 7 ] = 7;
                        }
                        else
                        {
                            tileTypes[ 40 ] = 12;
                            tileTypes[ 41 ] = 12;
                            tileTypes[ 24 ] = 13;
                            tileTypes[ 7 ] = 12;
                        }

                        byte[] data = readResource( "/level" + ( areaIndex + 1 ) + ".dat" );

                        // Skip the levels stored before this one
                        int pos = 0;
                        for ( int n = 0; n < levelIndex; n++ )
                        {
                            mapWidth = data[ pos ];
                            mapHeight = data[ pos + 1 ];
                            pos += 2 + mapWidth * mapHeight;
                        }
                        mapWidth = data[ pos ];
                        mapHeight = data[ pos + 1 ];
                        tileMap = new byte[ mapWidth * ( mapHeight + 2 ) ];
                        tileFigures = new short[ mapWidth * ( mapHeight + 2 ) ];
                        entityCount = 0;
                        cameraX = -1;
                        cameraY = -1;
                        System.out.println( "Loading level:" + levelIndex + ", w:" + mapWidth + ", h:" + mapHeight );

                        for ( int y = 0; y < mapHeight; y++ )
                        {
                            for ( int x = 0; x < mapWidth; x++ )
                            {
                                tileMap[ y * mapWidth + x ] = data[ pos + 2 + x + y * mapWidth ];
                                tileFigures[ y * mapWidth + x ] = -1;
                                if ( tileMap[ y * mapWidth + x ] == 56 )
                                {
                                    playerX = x * tileSize + tileSize / 2 << 8;
                                    playerY = y * tileSize + tileSize / 2 << 8;
                                    System.out.println( "Start pos: x:" + x + ", y:" + y );
                                }
                                if ( tileMap[ y * mapWidth + x ] < 0 )
                                {
                                    tileFigures[ ( y - 1 ) * mapWidth + x ] = 118;
                                }
                                if ( tileMap[ y * mapWidth + x ] == 47
                                     && ( cameraX + cameraY == -2 || cameraX + cameraY > 0 && randomRange( 3 ) == 0 ) )
                                {
                                    cameraX = x * AdvertLayout.tilePixels + AdvertLayout.halfTilePixels;
                                    cameraY = y * AdvertLayout.tilePixels + AdvertLayout.halfTilePixels;
                                }
                                if ( tileMap[ y * mapWidth + x ] == 83 )
                                {
                                    reachTileX[ 0 ] = x;
                                    reachTileY[ 0 ] = y;
                                }
                            }
                        }

                        // Solid row below the map
                        for ( int x = 0; x < mapWidth; x++ )
                        {
                            tileMap[ mapWidth * mapHeight + x ] = 63;
                            tileFigures[ mapWidth * mapHeight + x ] = -1;
                        }

                        for ( int y = 0; y < mapHeight; y++ )
                        {
                            for ( int x = 0; x < mapWidth; x++ )
                            {
                                // Objects are spawned only while entityCount is below 31. Later
                                // tiles of these kinds are skipped.
                                if ( aiGroup( tileMap[ y * mapWidth + x ] ) == 1 && entityCount < 31 )
                                {
                                    addAi( tileMap[ y * mapWidth + x ], x, y, 0 );
                                }
                                if ( aiGroup( tileMap[ y * mapWidth + x ] ) == 2 && entityCount < 31 )
                                {
                                    addAi( 70, x, y, tileMap[ y * mapWidth + x ] );
                                }
                            }
                        }

                        if ( targetMode == 0 )
                        {
                            cameraX = playerPixelX;
                            cameraY = playerPixelY;
                        }
                        messageTimer = 10;
                        messageId = 57;
                        int levelNumber = levelIndex + areaIndex * 10;
                        timeLeft = levelTimeLimits[ levelNumber ] * 125 / 100;
                        heatLimit = 150;
                        heatLevel = 0;
                        endTimer = 30;
                        // Two extra columns and rows cover partly visible tiles at both edges. A
                        // 240 pixel wide screen with 24 pixel tiles gives 12 columns and halfViewW
                        // 6.
                        viewCols = screenWidth / AdvertLayout.tilePixels + 2;
                        viewRows = screenHeight / AdvertLayout.tilePixels + 2;
                        halfViewW = ( viewCols + 1 ) / 2;
                        halfViewH = ( viewRows + 1 ) / 2;
                        if ( gameMode == 1 )
                        {
                            musicPlayer.createPlayer( -2 );
                        }
                        else
                        {
                            musicPlayer.createPlayer( areaIndex );
                        }
                        updateView();
                        System.gc();
                        System.out.println( "Level started, with memory:" + Runtime.getRuntime().freeMemory() );
                    }

                    if ( offset >= 10 && keyStates[ 4 ] > cursorState )
                    {
                        if ( gameMode == 1 )
                        {
                            musicPlayer.playTrack( 9 );
                        }
                        else
                        {
                            musicPlayer.playTrack( 2 + areaIndex );
                        }
                        setState( -1, 0 );
                        touchAreas.removeAllElements();
                    }

                    offset++;
                    clearKeyStates();
                    break;

                case -3: // Splash screens
                    splashTicks++;
                    if ( splashTicks % splashWait == splashWait - 1 )
                    {
                        offset++;
                        splashTicks = 0;
                    }
                    if ( offset == splashCount - 1 && splashTicks == splashWait - 2 )
                    {
                        loadGraphics( (byte) -2, 0 );
                    }
                    if ( offset >= splashCount )
                    {
                        loadGraphics( (byte) -3, 0 );
                        for ( int menu = 0; menu < menuItemLists.length; menu++ )
                        {
                            menuSelections[ menu ] = 0;
                            itemCounts[ menu ] = 0;
                            for ( int item = 0; item < menuItemLists[ menu ].length; item++ )
                            {
                                if ( menuItemLists[ menu ][ item ] > -1 )
                                {
                                    itemCounts[ menu ]++;
                                }
                            }
                        }
                        if ( soundMode == 0 )
                        {
                            menuSelections[ 15 ] = 1;
                        }
                        if ( soundMode == 1 )
                        {
                            menuSelections[ 15 ] = 0;
                        }
                        if ( language > -1 && language < maxLang )
                        {
                            menuSelections[ 3 ] = (byte) language;
                        }
                        gameMode = 0;
                        if ( maxLevels[ 1 ] > -1 )
                        {
                            gameMode = 1;
                        }
                        if ( maxLevels[ 2 ] > -1 )
                        {
                            gameMode = 2;
                        }
                        scrollOffset = 0;
                        setState( -2, 17 );
                        break;
                    }
                    if ( keyStates[ 13 ] > cursorState )
                    {
                        quitGame();
                    }
                    break;

                case -2: // Menus
                {
                    previousSubState = offset;
                    if ( upsellEnabled )
                    {
                        if ( maxLevels[ 0 ] > 0 )
                        {
                            menuItemLists[ 0 ][ 1 ] = 5;
                            upsellMainMenu[ 1 ] = 5;
                            buildTouchAreas();
                        }
                        else
                        {
                            menuItemLists[ 0 ][ 1 ] = -1;
                            buildTouchAreas();
                        }
                    }

                    for ( int item = 1; item < menuItemLists[ 2 ].length; item++ )
                    {
                        if ( item <= maxLevels[ 0 ] / 10 )
                        {
                            menuItemLists[ 2 ][ item ] = item + 57;
                        }
                        else
                        {
                            menuItemLists[ 2 ][ item ] = -1;
                        }
                    }
                    int levelsInArea = maxLevels[ 0 ] - menuSelections[ 2 ] * 10;
                    for ( int item = 1; item < menuItemLists[ 9 ].length; item++ )
                    {
                        if ( item <= levelsInArea )
                        {
                            menuItemLists[ 9 ][ item ] = 0;
                        }
                        else
                        {
                            menuItemLists[ 9 ][ item ] = -1;
                        }
                    }

                    if ( offset == 2 && previousArea != menuSelections[ 2 ] || offset == 9 && previousArea != menuSelections[ 9 ] )
                    {
                        buildTouchAreas();
                    }

                    itemCounts[ offset ] = 0;
                    for ( int item = 0; item < menuItemLists[ offset ].length; item++ )
                    {
                        if ( menuItemLists[ offset ][ item ] > -1 )
                        {
                            itemCounts[ offset ]++;
                        }
                    }

                    // Keep the selection inside the scrolled window
                    if ( indexOffsets[ offset ] > menuSelections[ offset ] )
                    {
                        System.out.println( "11111" );
                        indexOffsets[ offset ] = menuSelections[ offset ];
                        buildTouchAreas();
                    }
                    if ( menuSelections[ offset ] > indexOffsets[ offset ] + AdvertLayout.visibleRows - 1 )
                    {
                        indexOffsets[ offset ] = (byte) ( menuSelections[ offset ] - AdvertLayout.visibleRows + 1 );
                        buildTouchAreas();
                    }

                    if ( offset == 0 || offset == 1 || offset == 4 || offset == 3 || offset == 15 || offset == 16
                         || offset == 8 || offset == 14 || offset == 11 || offset == 19 || offset == 20
                         || offset == 21 || offset == 22 || offset == 23 )
                    {
                        if ( keyStates[ 1 ] > cursorState )
                        {
                            menuSelections[ offset ]++;
                        }
                        if ( keyStates[ 0 ] > cursorState )
                        {
                            menuSelections[ offset ]--;
                        }
                    }
                    if ( offset == 7 )
                    {
                        previousArea = menuSelections[ 2 ];
                        if ( keyStates[ 3 ] > cursorState )
                        {
                            menuSelections[ offset ]++;
                        }
                        if ( keyStates[ 2 ] > cursorState )
                        {
                            menuSelections[ offset ]--;
                        }
                    }
                    if ( offset == 2 )
                    {
                        previousArea = menuSelections[ 2 ];
                        if ( keyStates[ 3 ] > cursorState )
                        {
                            menuSelections[ offset ]++;
                        }
                        if ( keyStates[ 2 ] > cursorState )
                        {
                            menuSelections[ offset ]--;
                        }
                    }
                    if ( offset == 5 ) // Help pages
                    {
                        if ( keyStates[ 3 ] > cursorState )
                        {
                            menuSelections[ offset ]++;
                            helpPage = menuSelections[ offset ];
                            cheatShortcut = false;
                        }
                        if ( keyStates[ 2 ] > cursorState )
                        {
                            menuSelections[ offset ]--;
                            cheatShortcut = false;
                        }
                        if ( keyStates[ 3 ] > cursorState || keyStates[ 2 ] > cursorState )
                        {
                            scrollOffset = 0;
                        }
                        if ( keyStates[ 0 ] > cursorState && scrollOffset > 0 )
                        {
                            scrollOffset--;
                        }
                        if ( keyStates[ 1 ] > cursorState && scrollOffset + AdvertLayout.helpVisibleLines < helpLineCount )
                        {
                            scrollOffset++;
                        }
                    }
                    if ( offset == 6 && itemCounts[ 6 ] > 0 )
                    {
                        if ( keyStates[ 3 ] > cursorState )
                        {
                            menuSelections[ 6 ]++;
                        }
                        if ( keyStates[ 2 ] > cursorState )
                        {
                            menuSelections[ 6 ]--;
                        }
                    }

                    if ( keyStates[ 6 ] <= cursorState && keyStates[ 13 ] <= cursorState )
                    {
                        if ( offset == 9 ) // Level map
                        {
                            previousArea = menuSelections[ 9 ];
                            if ( keyStates[ 3 ] > cursorState )
                            {
                                menuSelections[ 9 ]++;
                            }
                            if ( keyStates[ 2 ] > cursorState )
                            {
                                menuSelections[ 9 ]--;
                            }
                            if ( menuSelections[ 9 ] < 0 )
                            {
                                menuSelections[ 9 ] = (byte) ( itemCounts[ 9 ] - 1 );
                            }
                            if ( menuSelections[ 9 ] > itemCounts[ 9 ] - 1 )
                            {
                                menuSelections[ 9 ] = 0;
                            }
                            // levelPositions stores x, y pairs per level, so level n uses entries 2n
                            // and 2n + 1.
                            int index = menuSelections[ 9 ] << 1;
                            destX = AdvertLayout.levelPositions[ menuSelections[ 2 ] ][ index ];
                            destY = AdvertLayout.levelPositions[ menuSelections[ 2 ] ][ index + 1 ];

                            // Move the cursor a quarter of the way, at least one pixel
                            int stepX;
                            if ( ( stepX = ( destX - ballX ) / 4 ) == 0 && destX > ballX )
                            {
                                stepX = 1;
                            }
                            if ( stepX == 0 && destX < ballX )
                            {
                                stepX = -1;
                            }
                            ballX += stepX;
                            int stepY;
                            if ( ( stepY = ( destY - ballY ) / 4 ) == 0 && destY > ballY )
                            {
                                stepY = 1;
                            }
                            if ( stepY == 0 && destY < ballY )
                            {
                                stepY = -1;
                            }
                            ballY += stepY;
                        }
                        if ( offset == 17 )
                        {
                            offset = 0;
                        }

                        if ( cheatsEnabled && offset == 0 && keyStates[ 10 ] > cursorState )
                        {
                            if ( keyStates[ cheatSequence[ cheatIndex ] ] > cursorState )
                            {
                                cheatIndex++;
                            }
                            else
                            {
                                cheatIndex = 0;
                            }
                            if ( cheatShortcut )
                            {
                                cheatIndex = 8;
                                cheatShortcut = false;
                            }
                            if ( cheatIndex == cheatSequence.length )
                            {
                                cheatIndex = 0;
                                for ( int n = 0; n < maxLevels.length; n++ )
                                {
                                    maxLevels[ n ] = 49;
                                }
                                unlockedMask = 1023;
                                addMonsterCard( 0 );
                                musicPlayer.playTrack( 0 );
                                saveEnabled = false;
                                cheatActivated = true;
                                System.out.println( "CHEAT ACTIVATED!!!!" );
                            }
                        }

                        if ( offset == 4 )
                        {
                            inGame = true;
                        }

                        if ( offset == 10 ) // Falling particles on the level end screen
                        {
                            for ( int n = 0; n < AdvertLayout.particleCount; n++ )
                            {
                                AdvertLayout.particleY[ n ] += AdvertLayout.particleSpeed[ n ];
                                if ( AdvertLayout.particleY[ n ] > 3 * AdvertLayout.buttonHeight + spawnRangeY )
                                {
                                    AdvertLayout.particleX[ n ] = screenWidth / 4 + randomBelow( spawnRangeX );
                                    AdvertLayout.particleY[ n ] = 3 * AdvertLayout.buttonHeight;
                                    AdvertLayout.particleSpeed[ n ] = 1 + randomBelow( 3 );
                                }
                            }
                        }

                        if ( menuSelections[ offset ] >= itemCounts[ offset ] )
                        {
                            menuSelections[ offset ] = 0;
                        }
                        if ( menuSelections[ offset ] < 0 )
                        {
                            menuSelections[ offset ] = (byte) ( itemCounts[ offset ] - 1 );
                        }

                        // Find the entry behind the selected visible item
                        int visibleIndex = -1;
                        int item;
                        for ( item = 0; item < menuItemLists[ offset ].length && visibleIndex != menuSelections[ offset ]; item++ )
                        {
                            if ( menuItemLists[ offset ][ item ] != -1 )
                            {
                                visibleIndex++;
                            }
                        }
                        int selected = item - 1;
                        menuIndex = (byte) selected;

                        if ( offset == 6 && itemCounts[ 6 ] > 0
                             && ( keyStates[ 3 ] > cursorState || keyStates[ 2 ] > cursorState ) )
                        {
                            loadGraphics( (byte) -3, 10 + menuIndex );
                        }

                        if ( keyStates[ 5 ] > cursorState || keyStates[ 4 ] > cursorState )
                        {
                            switch ( offset )
                            {
                            case 0:
                                System.out.println( "idMain 2" );
                                switch ( menuItemLists[ 0 ][ selected ] )
                                {
                                case 5:
                                    musicPlayer.stopPlayer();
                                    menuSelections[ 2 ] = (byte) ( maxLevels[ gameMode ] / 10 );
                                    menuSelections[ 9 ] = (byte) ( maxLevels[ gameMode ] % 10 );
                                    menuSelections[ 7 ] = gameMode;
                                    System.out.println( "Game Continued - Area:" + menuSelections[ 2 ] + " Level:"
                                                        + menuSelections[ 9 ] + " Mode:" + menuSelections[ 7 ] );
                                    loadGraphics( (byte) -7, 0 );
                                    offset = 9;
                                    musicPlayer.playTrack( 1 );
                                    break;
                                case 6:
                                    System.out.println( "new game" );
                                    if ( maxLevels[ 0 ] < 1 )
                                    {
                                        offset = 18;
                                        break;
                                    }
                                    offset = 19;
                                    break;
                                case 7:
                                    if ( upsellEnabled )
                                    {
                                        System.out.println( "link 0 1" );
                                        musicPlayer.stopPlayer();
                                        System.out.println( "link 0 2" );
                                        AdvertScreen.selectLink( 0 );
                                        System.out.println( "link 0 3" );
                                        setState( -6, 1 );
                                        System.out.println( "link 0 4" );
                                    }
                                    break;
                                case 10:
                                    offset = 1;
                                    break;
                                case 11:
                                    menuSelections[ 5 ] = 0;
                                    menuIndex = 0;
                                    scrollOffset = 0;
                                    offset = 5;
                                    break;
                                case 12:
                                {
                                    offset = 6;
                                    int first;
                                    for ( first = 0; first < menuItemLists[ 6 ].length && menuItemLists[ 6 ][ first ] == -1; first++ )
                                    {
                                    }
                                    menuSelections[ 6 ] = 0;
                                    menuIndex = (byte) first;
                                    if ( first < menuItemLists[ 6 ].length )
                                    {
                                        loadGraphics( (byte) -3, first + 10 );
                                    }
                                    break;
                                }
                                case 13:
                                    offset = 8;
                                    break;
                                case 16:
                                    offset = 15;
                                    break;
                                case 119:
                                case 120:
                                    offset = 20;
                                    break;
                                case 121:
                                    if ( demoEnabled )
                                    {
                                        byte[] record;
                                        int plays;
                                        if ( ( record = readRecordData( 1 ) ) != null )
                                        {
                                            plays = Integer.parseInt( new String( record ) );
                                        }
                                        else
                                        {
                                            plays = playsRemaining;
                                        }
                                        if ( playLimit > 0 && plays == 0 )
                                        {
                                            offset = 22;
                                            break;
                                        }
                                        offset = 21;
                                        loadAppProperties( GameMIDlet.instance );
                                        break;
                                    }
                                    setState( -2, 19 );
                                    break;
                                default:
                                    break;
                                }
                                break;
                            case 1:
                                switch ( menuItemLists[ 1 ][ selected ] )
                                {
                                case 16:
                                    offset = 15;
                                    break;
                                default:
                                    break;
                                }
                                break;
                            case 2:
                            {
                                menuSelections[ 9 ] = (byte) ( maxLevels[ gameMode ] - menuSelections[ 2 ] * 10 );
                                if ( menuSelections[ 9 ] < 0 )
                                {
                                    menuSelections[ 9 ] = 0;
                                }
                                if ( menuSelections[ 9 ] > 9 )
                                {
                                    menuSelections[ 9 ] = 9;
                                }
                                int index = menuSelections[ 9 ] << 1;
                                destX = AdvertLayout.levelPositions[ areaIndex ][ index ];
                                destY = AdvertLayout.levelPositions[ areaIndex ][ index + 1 ];
                                ballX = AdvertLayout.levelPositions[ areaIndex ][ index ];
                                ballY = AdvertLayout.levelPositions[ areaIndex ][ index + 1 ];
                                loadGraphics( (byte) -7, 0 );
                                offset = 9;
                                break;
                            }
                            case 4:
                                switch ( menuItemLists[ 4 ][ selected ] )
                                {
                                case 16:
                                    offset = 15;
                                    break;
                                case 87:
                                    inGame = false;
                                    setState( -1, 0 );
                                    if ( levelResult == 0 )
                                    {
                                        if ( gameMode == 1 )
                                        {
                                            musicPlayer.playTrack( 9 );
                                        }
                                        else
                                        {
                                            musicPlayer.playTrack( 2 + areaIndex );
                                        }
                                    }
                                    break;
                                case 88:
                                    menuSelections[ 5 ] = 0;
                                    menuIndex = 0;
                                    scrollOffset = 0;
                                    setState( -2, 5 );
                                    break;
                                case 89:
                                    offset = 16;
                                    break;
                                case 90:
                                    setState( -2, 14 );
                                    break;
                                case 91:
                                    setState( -2, 1 );
                                    break;
                                case 92:
                                    offset = 8;
                                    break;
                                default:
                                    break;
                                }
                                break;
                            case 7:
                            {
                                int chosenLevel = menuSelections[ 9 ] + menuSelections[ 2 ] * 10;
                                if ( maxLevels[ menuSelections[ 7 ] ] >= chosenLevel )
                                {
                                    gameMode = menuSelections[ 7 ];
                                    setState( -5, 0 );
                                }
                                break;
                            }
                            case 8:
                                switch ( menuSelections[ 8 ] )
                                {
                                case 0:
                                    quitGame();
                                    break;
                                case 1:
                                    if ( inGame )
                                    {
                                        offset = 4;
                                        break;
                                    }
                                    setState( -2, 0 );
                                    break;
                                default:
                                    break;
                                }
                                break;
                            case 9:
                                offset = 7;
                                break;
                            case 10: // Level complete
                                inGame = false;
                                levelIndex++;
                                if ( demoEnabled && demoLevelLimit > 0 && levelIndex >= demoLevelLimit )
                                {
                                    musicPlayer.stopPlayer();
                                    levelIndex = 0;
                                    maxLevels[ 0 ] = 0;
                                    loadGraphics( (byte) -3, 0 );
                                    setState( -2, 22 );
                                    break;
                                }
                                if ( levelIndex == 10 && areaIndex < 4 )
                                {
                                    setState( -2, 13 );
                                    break;
                                }
                                if ( levelIndex == 10 && areaIndex == 4 )
                                {
                                    setState( -2, 12 );
                                    break;
                                }
                                menuSelections[ 9 ] = levelIndex;
                                setState( -5, 0 );
                                break;
                            case 11: // Level failed
                                inGame = false;
                                switch ( menuSelections[ 11 ] )
                                {
                                case 0:
                                    if ( demoEnabled )
                                    {
                                        loadGraphics( (byte) -3, 0 );
                                        offset = 22;
                                        break;
                                    }
                                    setState( -5, 0 );
                                    break;
                                case 1:
                                    loadGraphics( (byte) -3, 0 );
                                    musicPlayer.createPlayer( -1 );
                                    musicPlayer.playTrack( 0 );
                                    setState( -2, 0 );
                                    break;
                                default:
                                    break;
                                }
                                break;
                            case 12: // Game complete, move on to the next mode
                                menuSelections[ 9 ] = 0;
                                menuSelections[ 2 ] = 0;
                                if ( gameMode == 1 )
                                {
                                    gameMode = 2;
                                }
                                if ( gameMode == 0 )
                                {
                                    gameMode = 1;
                                }
                                loadGraphics( (byte) -3, 0 );
                                setState( -2, 0 );
                                musicPlayer.createPlayer( -1 );
                                musicPlayer.playTrack( 0 );
                                break;
                            case 13: // Area complete
                                menuSelections[ 9 ] = 0;
                                if ( menuSelections[ 2 ] < 4 )
                                {
                                    menuSelections[ 2 ]++;
                                }
                                loadGraphics( (byte) -6, 0 );
                                setState( -2, 2 );
                                musicPlayer.createPlayer( -1 );
                                musicPlayer.playTrack( 1 );
                                break;
                            case 14:
                                switch ( menuSelections[ 14 ] )
                                {
                                case 0:
                                    setState( -5, 0 );
                                    break;
                                case 1:
                                    setState( -2, 4 );
                                    break;
                                default:
                                    break;
                                }
                                break;
                            case 15: // Sound on/off
                                soundChosen = true;
                                soundPromptCount++;
                                if ( menuSelections[ 15 ] == 0 )
                                {
                                    musicPlayer.soundOn = 1;
                                    if ( !inGame )
                                    {
                                        musicPlayer.playTrack( 0 );
                                    }
                                    else
                                    {
                                        musicPlayer.playTrack( 10 );
                                    }
                                }
                                else
                                {
                                    musicPlayer.soundOn = 0;
                                    musicPlayer.stopPlayer();
                                }
                                if ( soundPromptCount < 2 && upsellEnabled )
                                {
                                    AdvertScreen.startSequence( (byte) 1 );
                                    setState( -6, 0 );
                                    break;
                                }
                                if ( soundPromptCount < 2 )
                                {
                                    loadGraphics( (byte) -1, 0 );
                                    setState( -3, 0 );
                                    splashTicks = 0;
                                    break;
                                }
                                if ( !inGame )
                                {
                                    offset = 0;
                                    break;
                                }
                                offset = 4;
                                break;
                            case 16: // Quit level
                                switch ( menuSelections[ 16 ] )
                                {
                                case 0:
                                    inGame = false;
                                    loadGraphics( (byte) -3, 0 );
                                    if ( demoEnabled )
                                    {
                                        setState( -2, 22 );
                                        break;
                                    }
                                    setState( -2, 0 );
                                    musicPlayer.createPlayer( -1 );
                                    musicPlayer.playTrack( 0 );
                                    break;
                                case 1:
                                    if ( levelResult == 1 && endTimer == 0 )
                                    {
                                        setState( -2, 10 );
                                        break;
                                    }
                                    setState( -2, 4 );
                                    break;
                                default:
                                    break;
                                }
                                break;
                            case 17:
                                offset = 0;
                                break;
                            case 18:
                                if ( menuSelections[ 18 ] == 0 )
                                {
                                    menuSelections[ 18 ] = 1;
                                    break;
                                }
                                musicPlayer.stopPlayer();
                                menuSelections[ 2 ] = 0;
                                menuSelections[ 9 ] = 0;
                                menuSelections[ 18 ] = 0;
                                loadGraphics( (byte) -6, 0 );
                                offset = 2;
                                musicPlayer.playTrack( 1 );
                                break;
                            case 19: // Start a new game, resetting progress
                                if ( menuSelections[ 19 ] == 0 )
                                {
                                    if ( cheatActivated )
                                    {
                                        maxLevels[ 0 ] = 49;
                                        maxLevels[ 1 ] = 49;
                                        maxLevels[ 2 ] = 49;
                                    }
                                    else
                                    {
                                        maxLevels[ 0 ] = 0;
                                        maxLevels[ 1 ] = -1;
                                        maxLevels[ 2 ] = -1;
                                    }
                                    unlockedMask = 0;
                                    addMonsterCard( 0 );
                                    offset = 18;
                                }
                                else
                                {
                                    offset = 0;
                                }
                                saveGame();
                                break;
                            case 20: // Open the purchase link and exit
                            {
                                if ( purchaseUrl != null || upsellUrl != null )
                                {
                                    String url = purchaseUrl == null ? upsellUrl : purchaseUrl;
                                    try
                                    {
                                        if ( linkDelay >= 0 )
                                        {
                                            Thread.sleep( linkDelay );
                                        }
                                        else
                                        {
                                            Thread.sleep( 200L );
                                        }
                                        GameMIDlet.instance.platformRequest( url );
                                    }
                                    catch ( Exception ex )
                                    {
                                        ex.printStackTrace();
                                    }
                                }
                                setState( -4, 0 );
                                musicPlayer.stopPlayer();
                                writeRecordData( 1, String.valueOf( playsRemaining ).getBytes() );
                                running = false;
                                GameMIDlet.instance.destroyApp( false );
                                GameMIDlet.instance.notifyDestroyed();
                                break;
                            }
                            case 21:
                                setState( -2, 18 );
                                break;
                            case 22:
                                setState( -2, 20 );
                                pendingMenu = 22;
                                if ( playsRemaining < playLimit )
                                {
                                    playCounted = false;
                                }
                                break;
                            default:
                                break;
                            }
                        }
                    }
                    else
                    {
                        // Back keys
                        switch ( offset )
                        {
                        case 1:
                        case 5:
                            if ( inGame )
                            {
                                offset = 4;
                            }
                            else
                            {
                                offset = 0;
                            }
                            transitionPending = false;
                            break;
                        case 2:
                            musicPlayer.stopPlayer();
                            musicPlayer.createPlayer( -1 );
                            musicPlayer.playTrack( 0 );
                            loadGraphics( (byte) -3, 0 );
                            offset = 0;
                            break;
                        case 6:
                            offset = 0;
                            break;
                        case 7:
                            offset = 9;
                            break;
                        case 9:
                            loadGraphics( (byte) -6, 0 );
                            offset = 2;
                            break;
                        case 10:
                            offset = 16;
                            break;
                        case 20:
                            if ( pendingMenu == 22 )
                            {
                                setState( -4, 0 );
                                musicPlayer.stopPlayer();
                                writeRecordData( 1, String.valueOf( playsRemaining ).getBytes() );
                                running = false;
                                GameMIDlet.instance.destroyApp( false );
                                GameMIDlet.instance.notifyDestroyed();
                            }
                            else
                            {
                                inGame = false;
                                loadGraphics( (byte) -3, 0 );
                                setState( -2, 0 );
                                musicPlayer.createPlayer( -1 );
                                musicPlayer.playTrack( 0 );
                            }
                            pendingMenu = -1;
                            playCounted = false;
                            break;
                        case 21:
                        case 22:
                        case 23:
                            offset = 0;
                            musicPlayer.createPlayer( -1 );
                            musicPlayer.playTrack( 0 );
                            playCounted = false;
                            break;
                        default:
                            break;
                        }
                    }

                    // React to a state change made by the menu
                    switch ( stateCode )
                    {
                    case -5:
                        touchAreas.removeAllElements();
                        addTouchArea( 0, AdvertLayout.buttonHeight, screenWidth, screenHeight - AdvertLayout.buttonHeight - 4, Keymap.keyCodes[ 6 ] );
                        break;
                    case -4:
                    case -3:
                    case -1:
                        touchAreas.removeAllElements();
                        break;
                    case -2:
                        if ( previousSubState != offset )
                        {
                            buildTouchAreas();
                        }
                        break;
                    default:
                        break;
                    }
                    break;
                }

                case -1: // Mission
                {
                    // Demo play time limit
                    if ( demoEnabled && !inGame && demoTimeLimit > 0L )
                    {
                        if ( tickStart != -1L )
                        {
                            long passed = System.currentTimeMillis() - tickStart;
                            tickStart = System.currentTimeMillis();
                            if ( passed < 3000L && ( demoElapsed += passed ) >= demoTimeLimit * 1000L )
                            {
                                musicPlayer.stopPlayer();
                                loadGraphics( (byte) -3, 0 );
                                setState( -2, 22 );
                                tickStart = 0L;
                                demoElapsed = 0L;
                            }
                        }
                        else
                        {
                            tickStart = System.currentTimeMillis();
                        }
                    }
                    if ( demoEnabled && playLimit > 0 && !playCounted )
                    {
                        playsRemaining--;
                        writeRecordData( 1, String.valueOf( playsRemaining ).getBytes() );
                        playCounted = true;
                    }

                    int previousLives = lives;
                    reachCount = 0;
                    if ( blinkTimer > 0 )
                    {
                        blinkTimer--;
                    }
                    if ( sevenPressed )
                    {
                        levelResult = 1;
                        sevenPressed = false;
                    }
                    if ( ninePressed )
                    {
                        levelResult = -1;
                        ninePressed = false;
                    }

                    if ( levelResult != 0 ) // Level is ending
                    {
                        byte[] fadeSteps = { 9, 29, 29, 29, 9 };
                        thrusting = 0;
                        if ( endTimer == 30 && levelResult == -1 )
                        {
                            musicPlayer.playTrack( 8 );
                            if ( velX > 16 )
                            {
                                velX = 128;
                            }
                            else if ( velX < -16 )
                            {
                                velX = -128;
                            }
                            else
                            {
                                velX = 0;
                            }
                            if ( velY > 16 )
                            {
                                velY = 128;
                            }
                            else if ( velY < -16 )
                            {
                                velY = -128;
                            }
                            else
                            {
                                velY = 0;
                            }
                            animState = 2;
                            animFrame = 0;
                            endTimer--;
                        }
                        else if ( endTimer == 30 && levelResult == 1 )
                        {
                            musicPlayer.playTrack( 7 );
                            movePlayer();
                            animState = 1;
                            animFrame = 0;
                            endTimer--;
                        }
                        else if ( endTimer != 0 )
                        {
                            if ( levelResult == -1 )
                            {
                                animState = 2;
                                animFrame = ( animFrame + 1 ) % AdvertLayout.ghostFrameCounts[ areaSet ][ 2 ];
                                playerX += velX;
                                playerY -= velY;
                            }
                            if ( levelResult == 1 )
                            {
                                // Pull the player towards the trap
                                if ( playerX > trapX + 256 )
                                {
                                    playerX -= 256;
                                }
                                if ( playerX < trapX - 256 )
                                {
                                    playerX += 256;
                                }
                                if ( playerY > trapY + 256 )
                                {
                                    playerY -= 256;
                                }
                                if ( playerY < trapY - 256 )
                                {
                                    playerY += 256;
                                }
                                animState = 1;
                                animFrame = ( animFrame + 1 ) % AdvertLayout.ghostFrameCounts[ areaSet ][ 1 ];
                            }
                            endTimer--;
                        }
                        else
                        {
                            if ( levelResult == 1 )
                            {
                                for ( int n = 0; n < AdvertLayout.particleCount; n++ )
                                {
                                    AdvertLayout.particleX[ n ] = screenWidth / 4 + randomBelow( spawnRangeX );
                                    AdvertLayout.particleY[ n ] = 3 * AdvertLayout.buttonHeight + randomBelow( spawnRangeY );
                                    AdvertLayout.particleSpeed[ n ] = 1 + randomBelow( 3 );
                                }
                                victoryTextId = (byte) ( 73 + randomBelow( 4 ) );
                                if ( levelIndex + areaIndex * 10 + 1 >= maxLevels[ gameMode ] )
                                {
                                    maxLevels[ gameMode ] = (byte) ( levelIndex + areaIndex * 10 + 1 );
                                }
                                if ( maxLevels[ gameMode ] > 49 ) // Cap all levels at 50
                                {
                                    maxLevels[ gameMode ] = 49;
                                    if ( gameMode != 2 )
                                    {
                                        maxLevels[ gameMode + 1 ] = (byte) Math.max( 0, maxLevels[ gameMode + 1 ] );
                                    }
                                }
                                System.out.println( "Level ends. MaxLevel: " + maxLevels[ 0 ] + ", " + maxLevels[ 1 ]
                                                    + ", " + maxLevels[ 2 ] );
                                if ( levelReward > 0 )
                                {
                                    addMonsterCard( levelReward );
                                }
                                saveGame();
                                inGame = true;
                                offset = 10;
                            }
                            if ( levelResult == -1 )
                            {
                                inGame = true;
                                offset = 11;
                            }
                            loadGraphics( (byte) -4, 0 );
                            stateCode = -2;
                            buildTouchAreas();
                        }
                        updateTiles();
                    }
                    else
                    {
                        if ( keyStates[ 4 ] > holdState )
                        {
                            thrusting = 1;
                        }
                        else
                        {
                            thrusting = 0;
                        }
                        if ( gameMode == 2 && heatLevel > heatLimit )
                        {
                            thrusting = 0;
                        }

                        // phase -1 holds the player still until key 4 is pressed or stepScroll
                        // reports 1 for the start tile.
                        if ( phase == -1 ) // Waiting for the player to start
                        {
                            int startTile = stepScroll( playerPixelX, playerPixelY );
                            updateTiles();
                            if ( keyStates[ 4 ] > cursorState || startTile == 1 )
                            {
                                thrusting = 0;
                                phase = 1;
                                cameraSpeedX = 0;
                                cameraSpeedY = 0;
                            }
                        }
                        else
                        {
                            if ( messageTimer > 0 )
                            {
                                messageTimer--;
                            }
                            if ( messageId == 57 && messageTimer > 0 )
                            {
                                updateTiles();
                                thrusting = 0;
                                reachCount = 0;
                            }
                            else
                            {
                                if ( messageId == 57 && messageTimer == 0 )
                                {
                                    if ( levelIndex == 0 && areaIndex == 0 && gameMode == 0 )
                                    {
                                        messageId = 63;
                                    }
                                    else if ( levelReward >= 0 )
                                    {
                                        messageId = 69;
                                    }
                                    else
                                    {
                                        messageId = 1;
                                    }
                                    messageTimer = 30;
                                }
                                updateTiles();
                                if ( lives < 1 )
                                {
                                    levelResult = -1;
                                }
                                updatePlayer();
                                updateEntities();

                                int idleAnim = randomBelow( 2 ) << 1;
                                if ( thrusting == 1 && reachCount > 0 )
                                {
                                    animState = 1;
                                    animFrame = frameCounter / 2 % AdvertLayout.ghostFrameCounts[ areaSet ][ animState ];
                                }
                                else
                                {
                                    if ( thrusting == 0 && animState == 1 )
                                    {
                                        animState = 0;
                                        animFrame = 0;
                                    }
                                    if ( frameCounter % 2 == 0 )
                                    {
                                        animFrame++;
                                    }
                                    if ( animFrame >= AdvertLayout.ghostFrameCounts[ areaSet ][ animState ] )
                                    {
                                        animState = idleAnim;
                                        animFrame = 0;
                                    }
                                }

                                // Any change of lives this tick restarts the 25-tick blink.
                                if ( previousLives != lives )
                                {
                                    blinkTimer = 25;
                                }
                                if ( frameCounter % ticksPerSecond == 0 )
                                {
                                    timeLeft--;
                                }
                                if ( gameMode == 1 )
                                {
                                    if ( timeLeft < 0 )
                                    {
                                        levelResult = -1;
                                    }
                                    if ( timeLeft == 7 )
                                    {
                                        messageTimer = 20;
                                        messageId = 65;
                                    }
                                }
                                if ( gameMode == 2 )
                                {
                                    if ( heatLevel > heatLimit && Math.abs( velX ) < 48 && Math.abs( velY ) < 48 )
                                    {
                                        levelResult = -1;
                                    }
                                    if ( heatLimit - heatLevel > 20 && heatLimit - heatLevel < 30 )
                                    {
                                        messageTimer = 20;
                                        messageId = 66;
                                    }
                                }
                            }
                        }
                    }
                    updateView();
                    break;
                }

                default:
                    break;
                }

                for ( int key = 0; key < 14; key++ )
                {
                    if ( keyStates[ key ] > 3 )
                    {
                        keyStates[ key ] &= 2;
                    }
                    else
                    {
                        keyStates[ key ] &= 3;
                    }
                }

                if ( stateCode != -9 )
                {
                    layoutItems( getWidth(), getHeight() );
                }

                repaint();
                serviceRepaints();

                elapsedTime = System.currentTimeMillis() - startTime;
                if ( elapsedTime == 0L )
                {
                    elapsedTime = 10L;
                }

                // Sleep for the rest of the frame
                if ( elapsedTime < frameTime )
                {
                    Thread.sleep( frameTime - elapsedTime );
                }

                // Pause when the device cannot keep the frame rate
                if ( elapsedTime > frameTime * speed && stateCode == -2 && offset == 0 && idleTicks > 6 && autoPauseMode() == 1 )
                {
                    pauseGame();
                }
            }
            catch ( Exception ex )
            {
                ex.printStackTrace();
                System.out.println( "Main run ex.: " + ex );
            }
        }
        GameMIDlet.instance.notifyDestroyed();
    }


    private void buildTouchAreas() {
        touchAreas.removeAllElements();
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
            int top = this.screenHeight - 2 - this.bottomBarHeight;
            top -= AdvertLayout.buttonHeight * 3;
            this.addIndexedTouchArea(0, top + AdvertLayout.buttonHeight, this.getWidth(), this.cellSize, Keymap.keyCodes[6], 0);
            this.addIndexedTouchArea(0, top + (AdvertLayout.buttonHeight << 1), this.getWidth(), this.cellSize, Keymap.keyCodes[6], 1);
            return;
        }
        // Left and right arrows beside the button
        if (this.offset == 6) {
            if (this.itemCounts[6] != 0) {
                int halfButtonWidth = this.monsterCardImage.getWidth() / 2;
                int buttonTop = AdvertLayout.panelTop + AdvertLayout.buttonHeight / 2;
                int buttonBottom = buttonTop + this.monsterCardImage.getHeight() + 2;
                this.addTouchArea(this.halfWidth - halfButtonWidth - 2 - this.cellSize, (buttonTop + buttonBottom - this.cellSize - 8) / 2, this.cellSize + 2, this.cellSize + 4, Keymap.keyCodes[4]);
                this.addTouchArea(this.halfWidth + halfButtonWidth + 2, (buttonTop + buttonBottom - this.cellSize - 8) / 2, this.cellSize + 2, this.cellSize + 4, Keymap.keyCodes[5]);
            }
            return;
        }
        // Left/right arrows at the top, up/down arrows around the text
        if (this.offset == 5) {
            int arrowTop = AdvertLayout.panelTop + AdvertLayout.buttonHeight / 2;
            int textTop = AdvertLayout.panelTop + AdvertLayout.buttonHeight * 3;
            int arrowHeight = this.arrowImage.getHeight();
            this.addTouchArea((this.screenWidth - AdvertLayout.panelWidth) / 2 - 2, arrowTop - 2, this.cellSize + 4, this.cellSize + 4, Keymap.keyCodes[4]);
            this.addTouchArea(this.screenWidth - (this.screenWidth - AdvertLayout.panelWidth) / 2 - this.cellSize - 2, arrowTop - 2, this.cellSize + 4, this.cellSize + 4, Keymap.keyCodes[5]);
            this.addTouchArea(this.halfWidth - 2, textTop - this.font.lineSpacing - 4, arrowHeight + 4, arrowHeight + 4, Keymap.keyCodes[2]);
            this.addTouchArea(this.halfWidth - 2,
                    textTop + AdvertLayout.helpVisibleLines * this.font.lineSpacing,
                    arrowHeight + 4, arrowHeight + 4, Keymap.keyCodes[3]);
            return;
        }
        // Arrows beside the selected frame
        if (this.offset == 2) {
            int arrowHeight = this.arrowImage.getHeight();
            int selection = this.menuSelections[2];
            // Offsets are stored as x,y pairs, so the pair index is twice the selection; the
            // selection must stay below 5 to index mapImages.
            int pointIndex = selection << 1;
            int frameWidth = this.mapImages[pointIndex / 2].getWidth();
            int frameHeight = this.mapImages[pointIndex / 2].getHeight();
            int arrowX = AdvertLayout.areaPositions[pointIndex] - this.cellSize;
            if (arrowX < 0) {
                arrowX = 0;
            }
            this.addTouchArea(arrowX - 2, AdvertLayout.areaPositions[pointIndex + 1] + AdvertLayout.mapTop + frameHeight / 2 - (arrowHeight >> 1) - 2, arrowHeight + 4, arrowHeight + 4, Keymap.keyCodes[4]);
            if ((arrowX = AdvertLayout.areaPositions[pointIndex] + frameWidth) > this.screenWidth - this.cellSize) {
                arrowX = this.screenWidth - this.cellSize;
            }
            this.addTouchArea(arrowX - 2, AdvertLayout.areaPositions[pointIndex + 1] + AdvertLayout.mapTop + frameHeight / 2 - (arrowHeight >> 1) - 2, arrowHeight + 4, arrowHeight + 4, Keymap.keyCodes[5]);
            return;
        }
        // Arrows beside the cursor placed on the sprite point
        if (this.offset == 9) {
            int selection = this.menuSelections[9];
            int pointIndex = selection << 1;
            this.destX = AdvertLayout.levelPositions[this.menuSelections[2]][pointIndex];
            this.destY = AdvertLayout.levelPositions[this.menuSelections[2]][pointIndex + 1];
            int centerX = this.halfWidth - this.bigMapImage.getWidth() / 2 + this.destX + this.dotSize / 2;
            int centerY = this.halfHeight - this.bigMapImage.getHeight() / 2 + this.destY + this.dotSize / 2;
            int halfCursorWidth = this.ballImage.getWidth() / 2;
            int areaSize = this.cellSize + 4;
            int leftX = centerX - halfCursorWidth - this.cellSize - 2;
            int areaY = centerY - (this.cellSize >> 1) - 2;
            this.addTouchArea(leftX, areaY, areaSize, areaSize, Keymap.keyCodes[4]);
            this.addTouchArea(leftX + halfCursorWidth * 2 + this.cellSize, areaY, areaSize, areaSize, Keymap.keyCodes[5]);
            return;
        }
        // Arrows beside one of three columns
        if (this.offset == 7) {
            int iconHeight = this.gameModeImage.getHeight();
            int columnX = 0;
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
            this.addTouchArea(columnX - this.cellSize - 2, AdvertLayout.modeSlotY + iconHeight / 2 - (this.cellSize >> 1) - 2, this.cellSize + 4, this.cellSize + 4, Keymap.keyCodes[4]);
            this.addTouchArea(columnX + iconHeight - 2, AdvertLayout.modeSlotY + iconHeight / 2 - (this.cellSize >> 1) - 2, this.cellSize + 4, this.cellSize + 4, Keymap.keyCodes[5]);
            return;
        }
        // Everything else: one row per visible item, plus scroll arrows
        int row = 0;
        for (int item = 0; item < this.menuItemLists[this.offset].length; ++item) {
            if (this.menuItemLists[this.offset][item] > -1 && row < AdvertLayout.visibleRows) {
                this.addIndexedTouchArea(0, AdvertLayout.listTop + row * AdvertLayout.buttonHeight, this.getWidth(), this.cellSize, Keymap.keyCodes[6], row + this.indexOffsets[this.offset]);
                ++row;
            }
        }
        if (this.itemCounts[this.offset] > AdvertLayout.visibleRows) {
            this.addTouchArea(this.cellSize - 2, AdvertLayout.listTop - AdvertLayout.buttonHeight + 2, this.cellSize + 4, this.cellSize + 4, Keymap.keyCodes[2]);
        }
        if (this.itemCounts[this.offset] > AdvertLayout.visibleRows) {
            this.addTouchArea(this.cellSize - 2, AdvertLayout.listTop + row * AdvertLayout.buttonHeight + 2, this.cellSize + 4, this.cellSize + 4, Keymap.keyCodes[3]);
        }
    }

    private void addTouchArea(int x, int y, int width, int height, int keyCode) {
        GameCore.touchAreas.addElement(new TouchArea(this, x, y, width, height, keyCode));
    }

    private void addIndexedTouchArea(int x, int y, int width, int height, int keyCode, int index) {
        GameCore.touchAreas.addElement(new TouchArea(this, x, y, width, height, keyCode, index));
    }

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

    private void handlePointer(int x, int y, boolean isKeyPressed) {

        // In state -8 a tap between the top and bottom bars sends the fire key
        if (this.stateCode == -8) {
            if (x >= 0 && x <= this.screenWidth && y >= AdvertLayout.buttonHeight
                    && y <= this.screenHeight - AdvertLayout.buttonHeight - 4) {
                this.sendKey(Keymap.keyCodes[6], isKeyPressed);
            }

            return;
        }

        // Taps on the soft key areas in the bottom corners send the soft keys
        if (this.stateCode == -9) {
            if (x >= GameScreen.softkeyOffsetX && x <= GameScreen.softkeyOffsetX + this.bottomBarHeight + 2
                    && y >= this.getHeight() - 2 - this.bottomBarHeight
                    && y <= this.getHeight()) {
                this.sendKey(Keymap.keyCodes[0], isKeyPressed);
            }

            if (swapSoftkeys
                    && x <= this.getWidth() - GameScreen.softkeyOffsetX
                    && x >= this.getWidth() - GameScreen.softkeyOffsetX - 2 - this.bottomBarHeight
                    && y >= this.getHeight() - 2 - this.bottomBarHeight
                    && y <= this.getHeight()) {
                this.sendKey(Keymap.keyCodes[0], isKeyPressed);
            }
        } else if (this.stateCode == -2) {
            if (x >= GameScreen.softkeyOffsetX && x <= GameScreen.softkeyOffsetX + 2 + this.bottomBarHeight
                    && y >= this.screenHeight - 2 - this.bottomBarHeight
                    && y <= this.screenHeight) {
                if (!swapSoftkeys
                        && (this.offset == 10 || this.offset == 7 || this.offset == 9
                        || this.offset == 2 || this.offset == 0 || this.offset == 8
                        || this.offset == 16 || this.offset == 14 || this.offset == 17
                        || this.offset == 18 || this.offset == 11 || this.offset == 15
                        || this.offset == 13 || this.offset == 4 || this.offset == 1
                        || this.offset == 12 || this.offset == 19 || this.offset == 20
                        || this.offset == 23 || this.offset == 21 || this.offset == 22)) {
                    this.sendKey(Keymap.keyCodes[0], isKeyPressed);
                } else if (swapSoftkeys
                        && (this.offset == 10 || this.offset == 7 || this.offset == 9
                        || this.offset == 2 || this.offset == 5 || this.offset == 6
                        || this.offset == 17 || this.offset == 1 || this.offset == 20
                        || this.offset == 23 || this.offset == 21 || this.offset == 22)) {
                    this.sendKey(Keymap.keyCodes[0], isKeyPressed);
                }
            } else if (x <= this.screenWidth - GameScreen.softkeyOffsetX
                    && x >= this.screenWidth - GameScreen.softkeyOffsetX - 2 - this.bottomBarHeight
                    && y >= this.screenHeight - 2 - this.bottomBarHeight
                    && y <= this.screenHeight) {
                if (!swapSoftkeys
                        && (this.offset == 10 || this.offset == 7 || this.offset == 9
                        || this.offset == 2 || this.offset == 5 || this.offset == 6
                        || this.offset == 17 || this.offset == 1 || this.offset == 20
                        || this.offset == 23 || this.offset == 21 || this.offset == 22)) {
                    this.sendKey(Keymap.keyCodes[1], isKeyPressed);
                } else if (swapSoftkeys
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
            if (x < this.halfWidth - (this.loadButtonImage.getWidth() >> 2)
                    || x > this.halfWidth + (this.loadButtonImage.getWidth() >> 2)
                    || y < this.screenHeight - this.loadButtonImage.getHeight() - 4
                    || y > this.screenHeight) {
                if (swapSoftkeys
                        && x >= GameScreen.softkeyOffsetX
                        && x <= GameScreen.softkeyOffsetX + 2 + this.bottomBarHeight
                        && y >= this.screenHeight - 2 - this.bottomBarHeight
                        && y <= this.screenHeight) {
                    this.sendKey(Keymap.keyCodes[0], isKeyPressed);
                } else if (!swapSoftkeys
                        && x <= this.screenWidth - GameScreen.softkeyOffsetX
                        && x >= this.screenWidth - GameScreen.softkeyOffsetX - 2 - this.bottomBarHeight
                        && y >= this.screenHeight - 2 - this.bottomBarHeight
                        && y <= this.screenHeight) {
                    this.sendKey(Keymap.keyCodes[1], isKeyPressed);
                }
            }
        }

        for (int index = 0; index < GameCore.touchAreas.size(); ++index) {
            TouchArea area = (TouchArea) GameCore.touchAreas.elementAt(index);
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
        if (this.offset == 0 && x > 0 && x < GameScreen.cheatCornerSize && y > 0 && y < GameScreen.cheatCornerSize) {
            this.sendKey('*', pressed);
        }

        // This corner only acts while helpPage is exactly 6.
        if (this.offset == 5 && GameScreen.helpPage == 6 && x > 0
                && x < GameScreen.cheatCornerSize && y > 0 && y < GameScreen.cheatCornerSize) {
            this.sendKey('*', pressed);
        }

        if (this.stateCode == -1) {
            // Emulate 7 key for the top-left corner and 9 key for the top-right corner
            if (x > 0 && x < GameScreen.cheatCornerSize && y > 0 && y < GameScreen.cheatCornerSize) {
                this.sendKey('7', pressed);
                return;
            }
            if (x > this.screenWidth - GameScreen.cheatCornerSize && x < this.screenWidth && y > 0 && y < GameScreen.cheatCornerSize) {
                this.sendKey('9', pressed);
            }
        }
    }

    public final void sizeChanged(int w, int h) {
        // Size changes are ignored
    }
}
