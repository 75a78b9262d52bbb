import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The game thread. Each tick runs one step of the state machine, where stateCode picks the screen
 * and offset the menu or loading step, then it repaints and sleeps out the frame.
 */
final class GameCore extends GameScreen implements Runnable
{
    /**
     * Static, so it outlives any one instance and makes a new game keep every level unlocked.
     */
    private static boolean cheatActivated = false;

    private Image backgroundImage;

    private Image tilesImage;

    private Image playerImage;

    private Image ghostImage;

    private Image hudImage;

    private Image fontImage;

    private Image iconsImage;

    private Image mapImage;

    private Image arrowImage;

    private Image logoImage;

    private Image titleImage;

    private Image panelImage;

    private Image cursorImage;

    private Image[] itemImages = new Image[ 5 ];

    private Image[] frameImages = new Image[ 4 ];

    private Image splashImage;

    private Image energyImage;

    private Image trapImage;

    private Image beamImage;

    // Animated cursor on the level map and the point it moves towards
    private int mapCursorX;

    private int mapCursorY;

    private int mapTargetX;

    private int mapTargetY;

    /**
     * Item ids of a menu, where -1 marks a hidden entry. menuItemCount counts only the visible
     * ones.
     */
    private int[] demoMainMenu = { -1, 120, 121, 12, 10, 11, 13, -1, -1, -1, -1 };

    private int[] upsellMainMenu = { 119, -1, 6, 12, 10, 11, 13, -1, -1, -1, -1 };

    private int[] demoPauseMenu = { 87, -1, 91, 88, 89, 92, -1 };

    /**
     * Indexed by menu id, 0 to 23. The selection counts visible entries, not raw indices.
     */
    private byte[] menuSelection = new byte[ 24 ];

    private byte[] menuItemCount = new byte[ 24 ];

    private byte[] menuScroll = new byte[ 24 ];

    private byte selectedItem = 0;

    private int statsLineCount;

    private int statsScroll;

    private byte loadingTextId;

    private byte victoryTextId;

    private byte idleTicks;

    private byte levelReward = 0;

    private byte bonusCount = 0;

    private boolean inGame = false;

    private boolean subMenuOpen = false;

    private byte soundPromptCount = 0;

    private byte moveInput = 0;

    private int[] exitTilesX = new int[ 8 ];

    private int[] exitTilesY = new int[ 8 ];

    private byte levelIndex;

    private byte areaIndex;

    private int timeLeft;

    private int heatLimit;

    private int heatLevel;

    private byte messageTimer;

    private byte messageId;

    private byte endTimer;

    // 1 when the level was won, -1 when it was lost
    private byte levelResult;

    private int visibleCols;

    private int visibleRows;

    private int halfCols;

    private int halfRows;

    private int animSet;

    private int animState;

    private int animFrame;

    /**
     * Replaced on each level load with width * (height + 2) entries.
     */
    private byte[] tileMap = new byte[ 100 ];

    private short[] tileObjects = new short[ 100 ];

    private int mapWidth;

    private int mapHeight;

    private int trapX;

    private int trapY;

    private byte tileSize = 24;

    private int startState;

    private int cameraX = 0;

    private int cameraY = 0;

    private int driftX = 0;

    private int driftY = 0;

    private int thrusting = 0;

    // Player position and speed in 8.8 fixed point
    private int playerX;

    private int playerY;

    private int velX;

    private int velY;

    private int playerTileX;

    private int playerTileY;

    private int accelX;

    private int accelY;

    private int energy = 0;

    private int energyFlash = 25;

    private int objectCount = 0;

    private boolean active = true;

    private boolean soundChosen = false;

    private static long lastTick;

    private int previousSubState;

    private int previousArea;

    /**
     * Static, and cleared on every state change into loading, splash, mission or the state after
     * the purchase link.
     */
    private static Vector effects = new Vector();

    /**
     * Loops until running is false, then notifies the platform that the app is destroyed.
     */
    public final void run()
    {
        while ( running )
        {
            // The splash state marks the game inactive.
            if ( stateCode == -3 )
            {
                active = false;
            }

            long now;
            long delta;
            // Busy-waits so that ticks are at least 10 ms apart, at most 100 per second.
            while ( ( delta = ( now = System.currentTimeMillis() ) - lastTick ) < 10L )
            {
            }
            lastTick = now;

            // A gap longer than idleThreshold, such as after a suspend, runs the hide and show
            // handlers as after an interruption.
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
                    // Bit 0 marks a press that no tick has seen yet. Adding 4 flags it as new for
                    // this tick only, because the loop at the end of the tick clears it. For
                    // example 1 becomes 5 here and 0 afterwards, 3 becomes 7 and then 2, and 2
                    // stays 2.
                    keyStates[ key ] += ( keyStates[ key ] & 1 ) << 2;
                }

                switch ( stateCode )
                {
                case -9: // Language selection
                    if ( keyStates[ 1 ] > cursorState )
                    {
                        // Adding maxLang - 1 before the modulo keeps the result non-negative, so
                        // with 5 languages 0 steps back to 4.
                        language = ( language + 1 ) % maxLang;
                    }
                    else if ( keyStates[ 0 ] > cursorState )
                    {
                        language = ( language + maxLang - 1 ) % maxLang;
                    }
                    else if ( keyStates[ 5 ] > cursorState || keyStates[ 4 ] > cursorState )
                    {
                        setLanguage( language );
                        setState( -2, 15 );
                        loadAppProperties( ghostbusters.instance );
                        if ( demoEnabled )
                        {
                            menuItems[ 0 ] = demoMainMenu;
                            menuItems[ 4 ] = demoPauseMenu;
                        }
                        if ( upsellUrl != null )
                        {
                            menuItems[ 0 ] = upsellMainMenu;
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
                            AdvertScreen.keyPressed( 1001 );
                        }
                        if ( keyStates[ 5 ] > cursorState )
                        {
                            AdvertScreen.keyPressed( 1002 );
                        }
                        // offset picks the advert phase: 0 intro, 1 menu and 2 outro. The end of
                        // the outro or an exit request terminates the app.
                        switch ( offset )
                        {
                        case 0:
                            if ( AdvertScreen.updateIntro( elapsedTime ) )
                            {
                                System.out.println( "------------------------------ GMG Intro ended. --------------------------" );
                            }
                            break;
                        case 1:
                            if ( AdvertScreen.updateMenu( elapsedTime ) )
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
                                ghostbusters.instance.destroyApp( false );
                                ghostbusters.instance.notifyDestroyed();
                            }
                            break;
                        default:
                            break;
                        }
                        if ( AdvertScreen.exitRequested )
                        {
                            try
                            {
                                ghostbusters.instance.platformRequest( AdvertScreen.linkUrl );
                            }
                            catch ( Exception ex )
                            {
                                System.out.println( "Exception in platformRequest call : " + ex.getMessage() );
                            }
                            running = false;
                            ghostbusters.instance.destroyApp( false );
                            ghostbusters.instance.notifyDestroyed();
                        }
                    }
                    break;

                case -5: // Load mission
                    areaIndex = menuSelection[ 2 ];
                    levelIndex = menuSelection[ 9 ];
                    animSet = areaIndex;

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
                    // Loading runs one step per frame for offsets 0 to 8, then the level is built
                    // at 9, and from 10 on the screen waits for key 4. offset grows by one every
                    // tick.
                    if ( offset < 9 ) // One loading step per frame
                    {
                        loadGraphics( (byte) -5, offset );
                    }

                    if ( offset == 9 ) // Last loading step, set up level
                    {
                        inGame = false;
                        subMenuOpen = false;
                        menuSelection[ 4 ] = 0;
                        menuSelection[ 0 ] = 0;
                        animSet = areaIndex;
                        animState = 0;
                        animFrame = 0;
                        levelReward = -1;
                        // These use the player position from before this level's map is read
                        // below.
                        playerTileX = ( playerX * GamePlay.tilePixels >> 8 ) / tileSize;
                        playerTileY = ( playerY * GamePlay.tilePixels >> 8 ) / tileSize;
                        thrusting = 0;
                        moveInput = 0;
                        levelResult = 0;
                        velX = 0;
                        velY = 0;
                        accelX = 0;
                        accelY = 0;
                        startState = -1;
                        driftX = 0;
                        driftY = 0;
                        energy = 3;
                        energyFlash = 0;
                        bonusCount = 0;

                        // Area index 2 uses its own tile variants. Every other area resets the
                        // same four entries, so no earlier area's values are left over.
                        if ( areaIndex == 2 )
                        {
                            tileVariants[ 40 ] = 13;
                            tileVariants[ 41 ] = 6;
                            tileVariants[ 24 ] = 5;
                            tileVariants[ 7 ] = 7;
                        }
                        else
                        {
                            tileVariants[ 40 ] = 12;
                            tileVariants[ 41 ] = 12;
                            tileVariants[ 24 ] = 13;
                            tileVariants[ 7 ] = 12;
                        }

                        byte[] data = readResource( "/level" + ( areaIndex + 1 ) + ".dat" );

                        // Skip the levels stored before this one
                        int pos = 0;
                        // Each level in the file is a width byte, a height byte and then width *
                        // height tile bytes, row by row. Skipping to level 2 of a file of 10 by 8
                        // levels lands at pos 2 * (2 + 80) = 164.
                        for ( int n = 0; n < levelIndex; n++ )
                        {
                            mapWidth = data[ pos ];
                            mapHeight = data[ pos + 1 ];
                            pos += 2 + mapWidth * mapHeight;
                        }
                        mapWidth = data[ pos ];
                        mapHeight = data[ pos + 1 ];
                        // One row more than the map plus the filled row below it. The last row is
                        // left at zero by this loader.
                        tileMap = new byte[ mapWidth * ( mapHeight + 2 ) ];
                        tileObjects = new short[ mapWidth * ( mapHeight + 2 ) ];
                        objectCount = 0;
                        cameraX = -1;
                        cameraY = -1;
                        System.out.println( "Loading level:" + levelIndex + ", w:" + mapWidth + ", h:" + mapHeight );

                        for ( int y = 0; y < mapHeight; y++ )
                        {
                            for ( int x = 0; x < mapWidth; x++ )
                            {
                                tileMap[ y * mapWidth + x ] = data[ pos + 2 + x + y * mapWidth ];
                                tileObjects[ y * mapWidth + x ] = -1;
                                if ( tileMap[ y * mapWidth + x ] == 56 )
                                {
                                    // The shift binds looser than the additions, so this is the
                                    // tile centre in 8.8 fixed point. With x = 3 and tileSize 24
                                    // that is (72 + 12) << 8 = 21504.
                                    playerX = x * tileSize + tileSize / 2 << 8;
                                    playerY = y * tileSize + tileSize / 2 << 8;
                                    System.out.println( "Start pos: x:" + x + ", y:" + y );
                                }
                                // Tile bytes are signed. A negative tile puts object 118 on the
                                // tile directly above it.
                                if ( tileMap[ y * mapWidth + x ] < 0 )
                                {
                                    tileObjects[ ( y - 1 ) * mapWidth + x ] = 118;
                                }
                                // cameraX + cameraY is -2 only while both still hold -1, so the
                                // first tile 47 always sets the camera. Each later tile 47
                                // replaces it when randomRange(3) returns 0.
                                if ( tileMap[ y * mapWidth + x ] == 47
                                     && ( cameraX + cameraY == -2 || cameraX + cameraY > 0 && randomRange( 3 ) == 0 ) )
                                {
                                    cameraX = x * GamePlay.tilePixels + GamePlay.tileOffset;
                                    cameraY = y * GamePlay.tilePixels + GamePlay.tileOffset;
                                }
                                if ( tileMap[ y * mapWidth + x ] == 83 )
                                {
                                    // Only slot 0 is written, so with several 83 tiles the last
                                    // one in row order wins.
                                    exitTilesX[ 0 ] = x;
                                    exitTilesY[ 0 ] = y;
                                }
                            }
                        }

                        // Solid row below the map
                        for ( int x = 0; x < mapWidth; x++ )
                        {
                            tileMap[ mapWidth * mapHeight + x ] = 63;
                            tileObjects[ mapWidth * mapHeight + x ] = -1;
                        }

                        for ( int y = 0; y < mapHeight; y++ )
                        {
                            for ( int x = 0; x < mapWidth; x++ )
                            {
                                // Objects are spawned only while objectCount is below 31. Later
                                // tiles of these kinds are skipped.
                                if ( getTileKind( tileMap[ y * mapWidth + x ] ) == 1 && objectCount < 31 )
                                {
                                    spawnObject( tileMap[ y * mapWidth + x ], x, y, 0 );
                                }
                                if ( getTileKind( tileMap[ y * mapWidth + x ] ) == 2 && objectCount < 31 )
                                {
                                    spawnObject( 70, x, y, tileMap[ y * mapWidth + x ] );
                                }
                            }
                        }

                        if ( targetMode == 0 )
                        {
                            // With targetMode 0 the random camera pick above is replaced by the
                            // player tile values.
                            cameraX = playerTileX;
                            cameraY = playerTileY;
                        }
                        messageTimer = 10;
                        messageId = 57;
                        int levelNumber = levelIndex + areaIndex * 10;
                        // Levels are numbered 10 per area, and the stored limit gets 25 percent
                        // more. Area 2 level 3 uses entry 23, and a stored 80 gives 100.
                        timeLeft = levelTimeLimits[ levelNumber ] * 125 / 100;
                        heatLimit = 150;
                        heatLevel = 0;
                        endTimer = 30;
                        // Two extra columns and rows cover partly visible tiles at both edges. A
                        // 240 pixel wide screen with 24 pixel tiles gives 12 columns and halfCols
                        // 6.
                        visibleCols = screenWidth / GamePlay.tilePixels + 2;
                        visibleRows = screenHeight / GamePlay.tilePixels + 2;
                        halfCols = ( visibleCols + 1 ) / 2;
                        halfRows = ( visibleRows + 1 ) / 2;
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
                        effects.removeAllElements();
                    }

                    offset++;
                    clearKeyStates();
                    break;

                case -3: // Splash screens
                    splashTicks++;
                    // Advances one splash screen every splashWait ticks.
                    if ( splashTicks % splashWait == splashWait - 1 )
                    {
                        offset++;
                        splashTicks = 0;
                    }
                    // Loads the menu graphics two ticks before the last splash screen ends.
                    if ( offset == splashCount - 1 && splashTicks == splashWait - 2 )
                    {
                        loadGraphics( (byte) -2, 0 );
                    }
                    if ( offset >= splashCount )
                    {
                        loadGraphics( (byte) -3, 0 );
                        for ( int menu = 0; menu < menuItems.length; menu++ )
                        {
                            menuSelection[ menu ] = 0;
                            menuItemCount[ menu ] = 0;
                            for ( int item = 0; item < menuItems[ menu ].length; item++ )
                            {
                                if ( menuItems[ menu ][ item ] > -1 )
                                {
                                    menuItemCount[ menu ]++;
                                }
                            }
                        }
                        // The sound menu has "on" at selection 0, as the sound handler below
                        // expects. So soundMode 0 preselects entry 1 and soundMode 1 preselects
                        // entry 0.
                        if ( soundMode == 0 )
                        {
                            menuSelection[ 15 ] = 1;
                        }
                        if ( soundMode == 1 )
                        {
                            menuSelection[ 15 ] = 0;
                        }
                        if ( language > -1 && language < maxLang )
                        {
                            menuSelection[ 3 ] = (byte) language;
                        }
                        gameMode = 0;
                        // Starts in the highest unlocked mode, since a locked mode holds -1.
                        if ( maxLevels[ 1 ] > -1 )
                        {
                            gameMode = 1;
                        }
                        if ( maxLevels[ 2 ] > -1 )
                        {
                            gameMode = 2;
                        }
                        statsScroll = 0;
                        // Menu 17 is left for menu 0 on the next tick without a back key.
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
                    // In upsell mode entry 1 of the main menu becomes item 5 once mode 0 has
                    // progress, and is hidden otherwise.
                    if ( upsellEnabled )
                    {
                        if ( maxLevels[ 0 ] > 0 )
                        {
                            menuItems[ 0 ][ 1 ] = 5;
                            upsellMainMenu[ 1 ] = 5;
                            buildTouchAreas();
                        }
                        else
                        {
                            menuItems[ 0 ][ 1 ] = -1;
                            buildTouchAreas();
                        }
                    }

                    for ( int item = 1; item < menuItems[ 2 ].length; item++ )
                    {
                        // Area entries 1 and up are shown only when unlocked by mode 0 progress,
                        // with text ids from 58. Progress 23 shows entries 1 and 2. Entry 0 is
                        // never touched here.
                        if ( item <= maxLevels[ 0 ] / 10 )
                        {
                            menuItems[ 2 ][ item ] = (byte) ( item + 57 );
                        }
                        else
                        {
                            menuItems[ 2 ][ item ] = -1;
                        }
                    }
                    // The number of levels unlocked past the first one in the selected area.
                    // Progress 23 in area 2 gives 3, so level entries 1 to 3 are visible, and a
                    // negative result hides all but entry 0.
                    int levelsInArea = maxLevels[ 0 ] - menuSelection[ 2 ] * 10;
                    for ( int item = 1; item < menuItems[ 9 ].length; item++ )
                    {
                        if ( item <= levelsInArea )
                        {
                            menuItems[ 9 ][ item ] = 0;
                        }
                        else
                        {
                            menuItems[ 9 ][ item ] = -1;
                        }
                    }

                    // previousArea holds last tick's selection in menu 2, 7 or 9, so touch areas
                    // are rebuilt when the area or level choice changed.
                    if ( offset == 2 && previousArea != menuSelection[ 2 ] || offset == 9 && previousArea != menuSelection[ 9 ] )
                    {
                        buildTouchAreas();
                    }

                    menuItemCount[ offset ] = 0;
                    for ( int item = 0; item < menuItems[ offset ].length; item++ )
                    {
                        if ( menuItems[ offset ][ item ] > -1 )
                        {
                            menuItemCount[ offset ]++;
                        }
                    }

                    // Keep the selection inside the scrolled window
                    if ( menuScroll[ offset ] > menuSelection[ offset ] )
                    {
                        System.out.println( "11111" );
                        menuScroll[ offset ] = menuSelection[ offset ];
                        buildTouchAreas();
                    }
                    if ( menuSelection[ offset ] > menuScroll[ offset ] + GamePlay.visibleItems - 1 )
                    {
                        menuScroll[ offset ] = (byte) ( menuSelection[ offset ] - GamePlay.visibleItems + 1 );
                        buildTouchAreas();
                    }

                    if ( offset == 0 || offset == 1 || offset == 4 || offset == 3 || offset == 15 || offset == 16
                         || offset == 8 || offset == 14 || offset == 11 || offset == 19 || offset == 20
                         || offset == 21 || offset == 22 || offset == 23 )
                    {
                        if ( keyStates[ 1 ] > cursorState )
                        {
                            menuSelection[ offset ]++;
                        }
                        if ( keyStates[ 0 ] > cursorState )
                        {
                            menuSelection[ offset ]--;
                        }
                    }
                    if ( offset == 7 )
                    {
                        previousArea = menuSelection[ 2 ];
                        if ( keyStates[ 3 ] > cursorState )
                        {
                            menuSelection[ offset ]++;
                        }
                        if ( keyStates[ 2 ] > cursorState )
                        {
                            menuSelection[ offset ]--;
                        }
                    }
                    if ( offset == 2 )
                    {
                        previousArea = menuSelection[ 2 ];
                        if ( keyStates[ 3 ] > cursorState )
                        {
                            menuSelection[ offset ]++;
                        }
                        if ( keyStates[ 2 ] > cursorState )
                        {
                            menuSelection[ offset ]--;
                        }
                    }
                    if ( offset == 5 ) // Stats pages
                    {
                        if ( keyStates[ 3 ] > cursorState )
                        {
                            menuSelection[ offset ]++;
                            statsPage = menuSelection[ offset ];
                            cheatShortcut = false;
                        }
                        if ( keyStates[ 2 ] > cursorState )
                        {
                            menuSelection[ offset ]--;
                            cheatShortcut = false;
                        }
                        if ( keyStates[ 3 ] > cursorState || keyStates[ 2 ] > cursorState )
                        {
                            statsScroll = 0;
                        }
                        if ( keyStates[ 0 ] > cursorState && statsScroll > 0 )
                        {
                            statsScroll--;
                        }
                        if ( keyStates[ 1 ] > cursorState && statsScroll + GamePlay.statsVisibleLines < statsLineCount )
                        {
                            statsScroll++;
                        }
                    }
                    if ( offset == 6 && menuItemCount[ 6 ] > 0 )
                    {
                        if ( keyStates[ 3 ] > cursorState )
                        {
                            menuSelection[ 6 ]++;
                        }
                        if ( keyStates[ 2 ] > cursorState )
                        {
                            menuSelection[ 6 ]--;
                        }
                    }

                    // Menu actions run only while neither back key 6 nor 13 is active, so one tick
                    // never does both.
                    if ( keyStates[ 6 ] <= cursorState && keyStates[ 13 ] <= cursorState )
                    {
                        if ( offset == 9 ) // Level map
                        {
                            previousArea = menuSelection[ 9 ];
                            if ( keyStates[ 3 ] > cursorState )
                            {
                                menuSelection[ 9 ]++;
                            }
                            if ( keyStates[ 2 ] > cursorState )
                            {
                                menuSelection[ 9 ]--;
                            }
                            if ( menuSelection[ 9 ] < 0 )
                            {
                                menuSelection[ 9 ] = (byte) ( menuItemCount[ 9 ] - 1 );
                            }
                            if ( menuSelection[ 9 ] > menuItemCount[ 9 ] - 1 )
                            {
                                menuSelection[ 9 ] = 0;
                            }
                            // mapPositions stores x, y pairs per level, so level n uses entries 2n
                            // and 2n + 1.
                            int index = menuSelection[ 9 ] << 1;
                            mapTargetX = GamePlay.mapPositions[ menuSelection[ 2 ] ][ index ];
                            mapTargetY = GamePlay.mapPositions[ menuSelection[ 2 ] ][ index + 1 ];

                            // Move the cursor a quarter of the way, at least one pixel
                            int stepX;
                            if ( ( stepX = ( mapTargetX - mapCursorX ) / 4 ) == 0 && mapTargetX > mapCursorX )
                            {
                                stepX = 1;
                            }
                            if ( stepX == 0 && mapTargetX < mapCursorX )
                            {
                                stepX = -1;
                            }
                            mapCursorX += stepX;
                            int stepY;
                            if ( ( stepY = ( mapTargetY - mapCursorY ) / 4 ) == 0 && mapTargetY > mapCursorY )
                            {
                                stepY = 1;
                            }
                            if ( stepY == 0 && mapTargetY < mapCursorY )
                            {
                                stepY = -1;
                            }
                            mapCursorY += stepY;
                        }
                        if ( offset == 17 )
                        {
                            offset = 0;
                        }

                        // The sequence is checked only on the main menu while key 10 is held. Each
                        // tick must bring the next key of cheatSequence, or the count starts
                        // again.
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
                            // A full sequence unlocks every level of every mode and turns saving
                            // off.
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
                            for ( int n = 0; n < GamePlay.particleCount; n++ )
                            {
                                // Particles that fall past the spawn band start again at its top
                                // with a new column and speed.
                                GamePlay.particleY[ n ] += GamePlay.particleSpeed[ n ];
                                if ( GamePlay.particleY[ n ] > 3 * GamePlay.buttonHeight + spawnRangeY )
                                {
                                    GamePlay.particleX[ n ] = screenWidth / 4 + randomBelow( spawnRangeX );
                                    GamePlay.particleY[ n ] = 3 * GamePlay.buttonHeight;
                                    GamePlay.particleSpeed[ n ] = 1 + randomBelow( 3 );
                                }
                            }
                        }

                        // Wraps the selection at both ends. Stepping past the last visible entry
                        // goes to 0, and stepping below 0 goes to the last one.
                        if ( menuSelection[ offset ] >= menuItemCount[ offset ] )
                        {
                            menuSelection[ offset ] = 0;
                        }
                        if ( menuSelection[ offset ] < 0 )
                        {
                            menuSelection[ offset ] = (byte) ( menuItemCount[ offset ] - 1 );
                        }

                        // Find the entry behind the selected visible item
                        int visibleIndex = -1;
                        int item;
                        for ( item = 0; item < menuItems[ offset ].length && visibleIndex != menuSelection[ offset ]; item++ )
                        {
                            if ( menuItems[ offset ][ item ] != -1 )
                            {
                                visibleIndex++;
                            }
                        }
                        int selected = item - 1;
                        selectedItem = (byte) selected;

                        if ( offset == 6 && menuItemCount[ 6 ] > 0
                             && ( keyStates[ 3 ] > cursorState || keyStates[ 2 ] > cursorState ) )
                        {
                            // Menu 6 loads the graphics of the newly selected entry on each left
                            // or right step.
                            loadGraphics( (byte) -3, 10 + selectedItem );
                        }

                        if ( keyStates[ 5 ] > cursorState || keyStates[ 4 ] > cursorState )
                        {
                            switch ( offset )
                            {
                            case 0:
                                System.out.println( "idMain 2" );
                                switch ( menuItems[ 0 ][ selected ] )
                                {
                                case 5:
                                    musicPlayer.stopPlayer();
                                    // Progress is stored as one number. Divided by 10 it gives the
                                    // area, and the remainder gives the level in that area, so 23
                                    // resumes area 2 level 3.
                                    menuSelection[ 2 ] = (byte) ( maxLevels[ gameMode ] / 10 );
                                    menuSelection[ 9 ] = (byte) ( maxLevels[ gameMode ] % 10 );
                                    menuSelection[ 7 ] = gameMode;
                                    System.out.println( "Game Continued - Area:" + menuSelection[ 2 ] + " Level:"
                                                        + menuSelection[ 9 ] + " Mode:" + menuSelection[ 7 ] );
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
                                        AdvertScreen.open( 0 );
                                        System.out.println( "link 0 3" );
                                        setState( -6, 1 );
                                        System.out.println( "link 0 4" );
                                    }
                                    break;
                                case 10:
                                    offset = 1;
                                    break;
                                case 11:
                                    menuSelection[ 5 ] = 0;
                                    selectedItem = 0;
                                    statsScroll = 0;
                                    offset = 5;
                                    break;
                                case 12:
                                {
                                    offset = 6;
                                    int first;
                                    // Finds the first visible entry of menu 6 so its graphics load
                                    // with the selection on it. No load happens when every entry
                                    // is hidden.
                                    for ( first = 0; first < menuItems[ 6 ].length && menuItems[ 6 ][ first ] == -1; first++ )
                                    {
                                    }
                                    menuSelection[ 6 ] = 0;
                                    selectedItem = (byte) first;
                                    if ( first < menuItems[ 6 ].length )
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
                                        // Record 1 holds the remaining plays as decimal text, as
                                        // written by writeRecordData. Text that does not parse
                                        // throws out to the catch at the end of the tick.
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
                                        loadAppProperties( ghostbusters.instance );
                                        break;
                                    }
                                    setState( -2, 19 );
                                    break;
                                default:
                                    break;
                                }
                                break;
                            case 1:
                                switch ( menuItems[ 1 ][ selected ] )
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
                                // The map starts on the furthest unlocked level of the chosen
                                // area, clamped to 0..9. With progress 23, area 1 gives 13 clamped
                                // to 9, and area 3 gives -7 clamped to 0.
                                menuSelection[ 9 ] = (byte) ( maxLevels[ gameMode ] - menuSelection[ 2 ] * 10 );
                                if ( menuSelection[ 9 ] < 0 )
                                {
                                    menuSelection[ 9 ] = 0;
                                }
                                if ( menuSelection[ 9 ] > 9 )
                                {
                                    menuSelection[ 9 ] = 9;
                                }
                                int index = menuSelection[ 9 ] << 1;
                                mapTargetX = GamePlay.mapPositions[ areaIndex ][ index ];
                                mapTargetY = GamePlay.mapPositions[ areaIndex ][ index + 1 ];
                                mapCursorX = GamePlay.mapPositions[ areaIndex ][ index ];
                                mapCursorY = GamePlay.mapPositions[ areaIndex ][ index + 1 ];
                                loadGraphics( (byte) -7, 0 );
                                offset = 9;
                                break;
                            }
                            case 4:
                                switch ( menuItems[ 4 ][ selected ] )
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
                                    menuSelection[ 5 ] = 0;
                                    selectedItem = 0;
                                    statsScroll = 0;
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
                                int chosenLevel = menuSelection[ 9 ] + menuSelection[ 2 ] * 10;
                                // A level is started only if the chosen mode's progress reaches
                                // it.
                                if ( maxLevels[ menuSelection[ 7 ] ] >= chosenLevel )
                                {
                                    gameMode = menuSelection[ 7 ];
                                    setState( -5, 0 );
                                }
                                break;
                            }
                            case 8:
                                switch ( menuSelection[ 8 ] )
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
                                // In a demo, reaching demoLevelLimit ends play and clears mode 0
                                // progress before the level-limit menu.
                                if ( demoEnabled && demoLevelLimit > 0 && levelIndex >= demoLevelLimit )
                                {
                                    musicPlayer.stopPlayer();
                                    levelIndex = 0;
                                    maxLevels[ 0 ] = 0;
                                    loadGraphics( (byte) -3, 0 );
                                    setState( -2, 22 );
                                    break;
                                }
                                // Ten levels per area. Finishing area 4 finishes the game, and
                                // earlier areas go to the area complete screen.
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
                                menuSelection[ 9 ] = levelIndex;
                                setState( -5, 0 );
                                break;
                            case 11: // Level failed
                                inGame = false;
                                switch ( menuSelection[ 11 ] )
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
                                menuSelection[ 9 ] = 0;
                                menuSelection[ 2 ] = 0;
                                // The checks run from mode 1 down to mode 0 so that one pass moves
                                // 0 to 1 and 1 to 2 without going 0 to 2. Mode 2 stays 2.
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
                                menuSelection[ 9 ] = 0;
                                if ( menuSelection[ 2 ] < 4 )
                                {
                                    menuSelection[ 2 ]++;
                                }
                                loadGraphics( (byte) -6, 0 );
                                setState( -2, 2 );
                                musicPlayer.createPlayer( -1 );
                                musicPlayer.playTrack( 1 );
                                break;
                            case 14:
                                switch ( menuSelection[ 14 ] )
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
                                if ( menuSelection[ 15 ] == 0 )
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
                                // The first sound choice returns to the splash screens. Later
                                // choices go back to the main menu or to the pause menu in game.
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
                                switch ( menuSelection[ 16 ] )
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
                                    // Returns to the level complete menu only when the level was
                                    // won and its end sequence has finished.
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
                                // A first confirm only moves the selection to 1, so proceeding
                                // takes a second confirm.
                                if ( menuSelection[ 18 ] == 0 )
                                {
                                    menuSelection[ 18 ] = 1;
                                    break;
                                }
                                musicPlayer.stopPlayer();
                                menuSelection[ 2 ] = 0;
                                menuSelection[ 9 ] = 0;
                                menuSelection[ 18 ] = 0;
                                loadGraphics( (byte) -6, 0 );
                                offset = 2;
                                musicPlayer.playTrack( 1 );
                                break;
                            case 19: // Start a new game, resetting progress
                                // Selection 0 resets progress. Modes 1 and 2 go back to locked
                                // unless the cheat was used. The game is saved whichever answer
                                // was chosen.
                                if ( menuSelection[ 19 ] == 0 )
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
                                // purchaseUrl is preferred, with upsellUrl used otherwise. The
                                // wait is linkDelay ms, or 200 ms when negative, and it runs on
                                // this game thread.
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
                                        ghostbusters.instance.platformRequest( url );
                                    }
                                    catch ( Exception ex )
                                    {
                                        ex.printStackTrace();
                                    }
                                }
                                // The app shuts down whether or not the link request worked, and
                                // the plays left are stored first.
                                setState( -4, 0 );
                                musicPlayer.stopPlayer();
                                writeRecordData( 1, String.valueOf( playsRemaining ).getBytes() );
                                running = false;
                                ghostbusters.instance.destroyApp( false );
                                ghostbusters.instance.notifyDestroyed();
                                break;
                            }
                            case 21:
                                setState( -2, 18 );
                                break;
                            case 22:
                                setState( -2, 20 );
                                // Marks the purchase menu as reached from menu 22, so backing out
                                // of it quits the app.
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
                            subMenuOpen = false;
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
                            // From the demo end menu, backing out quits and stores the plays left.
                            // Otherwise it returns to the main menu.
                            if ( pendingMenu == 22 )
                            {
                                setState( -4, 0 );
                                musicPlayer.stopPlayer();
                                writeRecordData( 1, String.valueOf( playsRemaining ).getBytes() );
                                running = false;
                                ghostbusters.instance.destroyApp( false );
                                ghostbusters.instance.notifyDestroyed();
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
                        effects.removeAllElements();
                        // When a level is starting, the area under the top button row, down to 4
                        // pixels above the bottom, acts as key code 6.
                        addTouchArea( 0, GamePlay.buttonHeight, screenWidth, screenHeight - GamePlay.buttonHeight - 4, TouchKeys.codes[ 6 ] );
                        break;
                    case -4:
                    case -3:
                    case -1:
                        effects.removeAllElements();
                        break;
                    case -2:
                        // Touch areas are rebuilt only when the menu shown changed this tick.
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
                    // Counts one play per level start. playCounted stops further counting until a
                    // menu clears it, and the count is stored in record 1 as decimal text.
                    if ( demoEnabled && playLimit > 0 && !playCounted )
                    {
                        playsRemaining--;
                        writeRecordData( 1, String.valueOf( playsRemaining ).getBytes() );
                        playCounted = true;
                    }

                    int previousEnergy = energy;
                    moveInput = 0;
                    if ( energyFlash > 0 )
                    {
                        energyFlash--;
                    }
                    if ( sevenPressed )
                    {
                        levelResult = 1;
                        sevenPressed = false;
                    }
                    if ( ninePressed )
                    {
                        levelResult = -1;
                        sevenPressed = false;
                    }

                    if ( levelResult != 0 ) // Level is ending
                    {
                        byte[] fadeSteps = { 9, 29, 29, 29, 9 };
                        thrusting = 0;
                        // endTimer starts at 30, so this setup runs on the first ending tick only.
                        // The decrement keeps it from running again.
                        if ( endTimer == 30 && levelResult == -1 )
                        {
                            musicPlayer.playTrack( 8 );
                            // Speeds beyond 16 either way are snapped to 128, half a pixel per
                            // tick in 8.8, and smaller ones to 0. This gives the losing drift a
                            // fixed speed.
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
                                animFrame = ( animFrame + 1 ) % GamePlay.frameCounts[ animSet ][ 2 ];
                                playerX += velX;
                                // Vertical speed is applied with the opposite sign to horizontal
                                // speed.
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
                                animFrame = ( animFrame + 1 ) % GamePlay.frameCounts[ animSet ][ 1 ];
                            }
                            endTimer--;
                        }
                        else
                        {
                            if ( levelResult == 1 )
                            {
                                for ( int n = 0; n < GamePlay.particleCount; n++ )
                                {
                                    GamePlay.particleX[ n ] = screenWidth / 4 + randomBelow( spawnRangeX );
                                    GamePlay.particleY[ n ] = 3 * GamePlay.buttonHeight + randomBelow( spawnRangeY );
                                    GamePlay.particleSpeed[ n ] = 1 + randomBelow( 3 );
                                }
                                victoryTextId = (byte) ( 73 + randomBelow( 4 ) );
                                // Progress only grows. Winning level index 23 raises maxLevels to
                                // 24 unless it is already higher.
                                if ( levelIndex + areaIndex * 10 + 1 >= maxLevels[ gameMode ] )
                                {
                                    maxLevels[ gameMode ] = (byte) ( levelIndex + areaIndex * 10 + 1 );
                                }
                                // maxLevels holds 0 to 49 per mode, and -1 means the mode is
                                // locked. Beating the last level unlocks the next mode. Math.max
                                // turns its -1 into 0 without lowering progress already made
                                // there.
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
                            // The offset chosen above, 10 for a win or 11 for a loss, picks the
                            // result menu that the state switch to -2 shows.
                            loadGraphics( (byte) -4, 0 );
                            stateCode = -2;
                            buildTouchAreas();
                        }
                        updateCamera();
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
                        // In mode 2 thrust is cut while heat is above the limit.
                        if ( gameMode == 2 && heatLevel > heatLimit )
                        {
                            thrusting = 0;
                        }

                        // startState -1 holds the player still until key 4 is pressed or checkTile
                        // reports 1 for the start tile.
                        if ( startState == -1 ) // Waiting for the player to start
                        {
                            int startTile = checkTile( playerTileX, playerTileY );
                            updateCamera();
                            if ( keyStates[ 4 ] > cursorState || startTile == 1 )
                            {
                                thrusting = 0;
                                startState = 1;
                                driftX = 0;
                                driftY = 0;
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
                                updateCamera();
                                thrusting = 0;
                                moveInput = 0;
                            }
                            else
                            {
                                // The start message 57 lasts 10 ticks and freezes the player. Then
                                // a 30-tick hint follows: 63 on the very first level of mode 0, 69
                                // when a reward is set, otherwise 1.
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
                                updateCamera();
                                if ( energy < 1 )
                                {
                                    levelResult = -1;
                                }
                                updatePlayer();
                                updateObjects();

                                // randomBelow(2) shifted left once gives an even animation state
                                // for the next idle cycle.
                                int idleAnim = randomBelow( 2 ) << 1;
                                if ( thrusting == 1 && moveInput > 0 )
                                {
                                    animState = 1;
                                    // Advances one frame every second tick, wrapping at the frame
                                    // count of the current set and state.
                                    animFrame = frameCounter / 2 % GamePlay.frameCounts[ animSet ][ animState ];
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
                                    if ( animFrame >= GamePlay.frameCounts[ animSet ][ animState ] )
                                    {
                                        animState = idleAnim;
                                        animFrame = 0;
                                    }
                                }

                                // Any energy change this tick restarts the 25-tick energy flash.
                                if ( previousEnergy != energy )
                                {
                                    energyFlash = 25;
                                }
                                // One second is ticksPerSecond ticks.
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
                                    // timeLeft stays 7 for a whole second, so the warning is set
                                    // again on each of those ticks.
                                    if ( timeLeft == 7 )
                                    {
                                        messageTimer = 20;
                                        messageId = 65;
                                    }
                                }
                                if ( gameMode == 2 )
                                {
                                    // An overheated player loses only once nearly stopped, below
                                    // 48 in 8.8 on both axes, under 0.2 pixel per tick.
                                    if ( heatLevel > heatLimit && Math.abs( velX ) < 48 && Math.abs( velY ) < 48 )
                                    {
                                        levelResult = -1;
                                    }
                                    // The warning repeats every tick while the margin to the limit
                                    // is 21 to 29.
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

                // Drops the one-tick press flag. Any value above 3 keeps only bit 1, so a press is
                // reported as new for exactly one tick, while bit 1 carries over into later ticks.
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
                // Keeps elapsedTime nonzero, as the advert updates take it as the time step.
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
                    stateCode = -8;
                }
            }
            catch ( Exception ex )
            {
                ex.printStackTrace();
                System.out.println( "Main run ex.: " + ex );
            }
        }
        ghostbusters.instance.notifyDestroyed();
    }
}
