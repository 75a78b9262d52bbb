import javax.microedition.lcdui.Image;

final class GameCore extends GameScreen implements Runnable
{
    // Graphics
    private Image backgroundImage;      // title
    private Image titleCarImage;
    private Image overlayImage;         // localized title
    private Image menuStripImage;
    private Image menuArrowsImage;
    private Image menuTabImage;
    private Image iconImage;
    private Image lifeIcon;
    private Image pauseImage;
    private Image gameMode;
    private Image cursorImage2;         // lock
    private Image load;
    private Image img_loader;           // load button
    private Image backgroundImage2;     // menu icon
    private Image menuBackImage;
    private Image headerImage;          // map background
    private Image frameImage2;          // big map
    private Image levelIconImage;
    private Image monsterCardImage;
    private Image[] mapImages = new Image[5];
    private Image frameImage;
    private Image[] animFrames = new Image[5];
    private Image[] badgeImages = new Image[4];
    private Image[] npcFrames = new Image[5];
    private Image monsterLeftImage;
    private Image monsterRightImage;
    private Image coinImage;
    private Image effectImage;          // impact
    private Image progressBar;
    private Image activeImage;          // set
    private Image lockedImage;          // back
    private Image cardImage;
    private Image lightImage;
    private Image hookImage;
    private Image beamImage;            // drop1
    private Image dropTwo;              // drop2
    private Image teleport;
    private Image burstImage;           // hand1
    private Image burstImageLeft;       // hand2
    private Image handThree;
    private Image arrowImage;
    private Image win;                  // win or lose

    private int menuBarw;
    private int arrowImagew1;
    private int arrowImagew2;

    private byte badgeHeight;
    private byte effectWidth;

    // Sprite data
    private byte frameWidths[] = new byte[AdvertLayout.spriteCount];
    /**
     * Frame widths of the three ghost strips, in the order fly, hurt, scare.
     */
    private byte ghostFrameWidths[] = new byte[AdvertLayout.lastFrame];

    private byte menuSelections[] = new byte[24];
    private byte checkpointIndex = 0;
    private int edgeTileX[] = new int[8];
    private int edgeTileY[] = new int[8];

    private byte frameToggle;
    private byte illustrationsResources;
    private byte currAiDir;

    /**
     * Defaults used until the game load replaces them with the size of the back image.
     */
    private int img_loader_width = 64;
    private int img_loader_height = 100;

    private int animSet;

    // Tile related
    private byte tileMap[] = new byte[100];
    private int mapWidth;
    /**
     * One tile in 8.8 fixed point.
     */
    private int tileSize256 = tileSize << 8;
    /**
     * Half a tile in 8.8 fixed point. Division binds before the shift, so this is (tileSize / 2)
     * << 8.
     */
    private int tileSize842 = tileSize / 2 << 8;

    // AI data
    private int aiInit = 0;
    private int aiType[] = new int[8];
    private int aiX[] = new int[8];
    private int aiY[] = new int[8];
    private int aiSpeedMult[] = new int[8];
    private int aiSpeedMultY[] = new int[8];
    private int aiMinX[] = new int[8];
    private int aiMaxX[] = new int[8];
    private int aiDelay[] = new int[8];
    private int aiFrameWidth[] = new int[8];
    private int aiNumFrames[] = new int[8];
    private int aiCurrentFrame[] = new int[8];

    /**
     * Loads the images for one screen. target picks the screen, and the -5 game screen loads in
     * steps, with subst running from 0 to 8. Any call with subst 0 first points every game image
     * at blankImage, so images from the last screen can be collected and a failed load leaves a
     * blank rather than a stale image.
     */
    private void loadGraphics(byte target, int subst)
    {
        if (subst == 0)
        {
            backgroundImage = overlayImage = titleCarImage = blankImage;

            for (int i = 0; i < images.length; i++)
            {
                images[i] = blankImage;
            }

            menuTabImage = iconImage = gameMode = frameImage = activeImage = lockedImage = win
                    = pauseImage = monsterLeftImage = monsterRightImage = coinImage = effectImage = progressBar
                    = lifeIcon = blankImage;
            hookImage = beamImage = dropTwo = teleport = burstImage = burstImageLeft = handThree
                    = arrowImage = monsterCardImage = cardImage = lightImage = blankImage;

            for (int i = 0; i < npcFrames.length; i++)
            {
                npcFrames[i] = blankImage;
            }

            for (int i = 0; i < animFrames.length; i++)
            {
                animFrames[i] = blankImage;
            }

            for (int i = 0; i < badgeImages.length; i++)
            {
                badgeImages[i] = blankImage;
            }
        }

        // Collects before loading, so the freed images do not count against the new ones.
        System.gc();

        switch (target)
        {
            // Language selection
            case -8:
            {
                try
                {
                    backgroundImage2 = Image.createImage(AdvertLayout.GAME_PATH + "/menu_icon.png");
                    // Stored through a byte, so an icon taller than 127 pixels gives a negative
                    // value.
                    menuBarw = (byte) backgroundImage2.getHeight();
                    menuStripImage = Image.createImage(AdvertLayout.GAME_PATH + "/menu_strip.png");
                    menuArrowsImage = Image.createImage(AdvertLayout.GAME_PATH + "/menu_arrows.png");
                    arrowImagew1 = (byte) menuArrowsImage.getHeight();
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
                    levelIconImage = Image.createImage(AdvertLayout.GAME_PATH + "/level_icon.png");
                    gameMode = Image.createImage(AdvertLayout.GAME_PATH + "/gamemode.png");
                    frameImage = Image.createImage(AdvertLayout.GAME_PATH + "/frame.png");
                    iconImage = Image.createImage(AdvertLayout.GAME_PATH + "/icon.png");
                    frameImage2 = Image.createImage(AdvertLayout.GAME_PATH + "/map_big_" + menuSelections[2] + "_up.png");
                    menuTabImage = Image.createImage(AdvertLayout.GAME_PATH + "/menu_tab.png");
                }
                catch (Exception e)
                {
                    System.out.println("RES_GFX_MAP_BIG Resource Load Error:" + e.getMessage());
                }
                // Outside the try, so this needs level_icon.png to have loaded.
                arrowImagew2 = (byte) levelIconImage.getHeight();
            }
            break;

            // Map
            case -6:
            {
                try
                {
                    headerImage = Image.createImage(AdvertLayout.GAME_PATH + "/map_background.png");

                    // The array index, not the load order, selects the map. Slots 1 to 3 are
                    // filled out of file order.
                    mapImages[0] = Image.createImage(AdvertLayout.GAME_PATH + "/map_bronx.png");
                    mapImages[3] = Image.createImage(AdvertLayout.GAME_PATH + "/map_brooklyn.png");
                    mapImages[1] = Image.createImage(AdvertLayout.GAME_PATH + "/map_manhattan.png");
                    mapImages[2] = Image.createImage(AdvertLayout.GAME_PATH + "/map_queens.png");
                    mapImages[4] = Image.createImage(AdvertLayout.GAME_PATH + "/map_staten_island.png");
                    menuTabImage = Image.createImage(AdvertLayout.GAME_PATH + "/menu_tab.png");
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
                // An even frameToggle picks ped_1, an odd one ped_2. addAi reads the frame count
                // with the same parity.
                int pedIndex = (frameToggle % 2 == 0) ? 1 : 2;

                try
                {
                    switch (subst)
                    {
                        case 0:
                        {
                            progressBar = Image.createImage(AdvertLayout.GAME_PATH + "/proton.png");
                            arrowImage = Image.createImage(AdvertLayout.GAME_PATH + "/game_arrow.png");
                            lifeIcon = Image.createImage(AdvertLayout.GAME_PATH + "/life_icon.png");
                        }
                        break;

                        case 1:
                        {
                        }
                        break;

                        case 2:
                        {
                            monsterLeftImage = Image.createImage(AdvertLayout.GAME_PATH + "/ped_" + pedIndex + "_w.png");
                            monsterRightImage = Image.createImage(AdvertLayout.GAME_PATH + "/ped_" + pedIndex + "_o.png");
                            coinImage = Image.createImage(AdvertLayout.GAME_PATH + "/ped_" + pedIndex + "_s.png");
                        }
                        break;

                        case 3:
                        {
                            effectImage = Image.createImage(AdvertLayout.GAME_PATH + "/impact.png");
                            lightImage = Image.createImage(AdvertLayout.GAME_PATH + "/light.png");
                            pauseImage = Image.createImage(AdvertLayout.GAME_PATH + "/pause.png");
                            cardImage = Image.createImage(AdvertLayout.GAME_PATH + "/card.png");
                        }
                        break;

                        case 4:
                        {
                            for (int i = 0; i < animFrames.length; i++)
                            {
                                animFrames[i] = Image.createImage(AdvertLayout.GAME_PATH + "/anim" + i + ".png");
                            }
                        }
                        break;

                        case 5:
                        {
                            for (int i = 0; i < badgeImages.length; i++)
                            {
                                badgeImages[i] = Image.createImage(AdvertLayout.GAME_PATH + "/head" + i + ".png");
                            }
                        }
                        break;

                        case 6:
                        {
                            // Set and ghost files are numbered from 1, so illustrationsResources 0
                            // loads ghost1_fly.png and set1.png.
                            int l = illustrationsResources + 1;
                            npcFrames[0] = Image.createImage(AdvertLayout.GAME_PATH + "/ghost" + l + "_fly.png");
                            npcFrames[1] = Image.createImage(AdvertLayout.GAME_PATH + "/ghost" + l + "_hurt.png");
                            npcFrames[2] = Image.createImage(AdvertLayout.GAME_PATH + "/ghost" + (illustrationsResources + 1) + "_scare.png");
                        }
                        break;

                        case 7:
                        {
                            hookImage = Image.createImage(AdvertLayout.GAME_PATH + "/hook.png");
                            beamImage = Image.createImage(AdvertLayout.GAME_PATH + "/drop1.png");
                            dropTwo  = Image.createImage(AdvertLayout.GAME_PATH + "/drop2.png");
                            teleport  = Image.createImage(AdvertLayout.GAME_PATH + "/teleport.png");
                            burstImage = Image.createImage(AdvertLayout.GAME_PATH + "/hand1.png");
                            burstImageLeft = Image.createImage(AdvertLayout.GAME_PATH + "/hand2.png");
                            handThree = Image.createImage(AdvertLayout.GAME_PATH + "/hand3.png");
                        }
                        break;
                    }

                    // The first two steps also load the level set images
                    if (subst == 0 || subst == 1)
                    {
                        activeImage = Image.createImage(AdvertLayout.GAME_PATH + "/set" + (illustrationsResources + 1) + ".png");
                        lockedImage = Image.createImage(AdvertLayout.GAME_PATH + "/back" + (illustrationsResources + 1) + ".png");
                    }
                }
                catch (Exception e)
                {
                    System.out.println("RES_GFX_GAME Load Error ( subst:" + subst + " ) :" + e.getMessage());
                }

                // Steps 0 to 7 only load images. The call with subst 8 loads nothing and only
                // measures, so it must come last.
                if (subst < 8)
                {
                    return;
                }

                // All steps done: measure the loaded images
                for (int i = 0; i < animFrames.length; i++)
                {
                    // Each strip is divided into frameDelays[i] frames. Every resulting width must
                    // stay at or below 127 to survive the byte cast.
                    frameWidths[i] = (byte) (animFrames[i].getWidth() / AdvertLayout.frameDelays[i]);
                }
                badgeHeight = (byte) badgeImages[0].getHeight();
                // The impact strip is split into 5 equal frames.
                effectWidth = (byte) (effectImage.getWidth() / 5);
                ghostFrameWidths[0] = (byte) (npcFrames[0].getWidth() / AdvertLayout.animB[animSet][0]);
                ghostFrameWidths[1] = (byte) (npcFrames[1].getWidth() / AdvertLayout.animB[animSet][1]);
                ghostFrameWidths[2] = (byte) (npcFrames[2].getWidth() / AdvertLayout.animB[animSet][2]);
                // Replaces the 64 by 100 defaults with the size of the back image.
                img_loader_width = lockedImage.getWidth();
                img_loader_height = lockedImage.getHeight();
            }
            break;

            // Result
            case -4:
            {
                try
                {
                    // Only currAiDir 1 shows win.png. Any other value shows lose.png.
                    if (currAiDir == 1)
                    {
                        win = Image.createImage(AdvertLayout.GAME_PATH + "/win.png");
                    }
                    else
                    {
                        win = Image.createImage(AdvertLayout.GAME_PATH + "/lose.png");
                    }
                    frameImage = Image.createImage(AdvertLayout.GAME_PATH + "/frame.png");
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
                // subst 10 or more picks card_(subst - 10), so subst 13 loads card_3.png. The
                // early return skips the closing collection and log.
                if (subst >= 10)
                {
                    try
                    {
                        monsterCardImage = Image.createImage(AdvertLayout.GAME_PATH + "/card_" + (subst - 10) + ".png");
                    }
                    catch (Exception e)
                    {
                        System.out.println("RES_GFX_MONSTER_CARD Load Error:" + e.getMessage());
                    }
                    return;
                }

                try
                {
                    backgroundImage = Image.createImage(AdvertLayout.GAME_PATH + "/title.png");

                    // Only the "es" code gets the Spanish title. Every other language uses the
                    // English one.
                    if (languageCodes[languageIndex].equals("es"))
                    {
                        overlayImage = Image.createImage(AdvertLayout.GAME_PATH + "/title_es.png");
                    }
                    else
                    {
                        overlayImage = Image.createImage(AdvertLayout.GAME_PATH + "/title_en.png");
                    }
                    titleCarImage = Image.createImage(AdvertLayout.GAME_PATH + "/titlecar.png");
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
                    load = Image.createImage(AdvertLayout.GAME_PATH + "/load.png");
                    img_loader = Image.createImage(AdvertLayout.GAME_PATH + "/load_button.png");
                    menuBackImage = Image.createImage(AdvertLayout.GAME_PATH + "/menu_back.png");
                    cursorImage2 = Image.createImage(AdvertLayout.GAME_PATH + "/lock.png");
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
                    // Ends on the first missing d<i>.png, or when images is full, since both
                    // throw. With d0 to d2 present, saveState becomes 3.
                    while (true)
                    {
                        images[i] = Image.createImage("/d" + i + ".png");
                        i++;
                    }
                }
                catch (Exception e)
                {
                    saveState = (byte) i;
                    System.out.println("Splash count:" + saveState);
                }
            }
            break;
        }

        System.gc();
        System.out.println("LOADGFX " + target + " end, with memory:" + Runtime.getRuntime().freeMemory());
    }

    /**
     * Fills the slot at aiInit and then advances it. The AI arrays hold 8 entries, so at most 8
     * AIs fit.
     */
    private void addAi(int type, int x, int y, int data)
    {
        aiType[aiInit] = type;
        // Positions are 8.8 fixed point at the tile centre. With tileSize 16, x 3 gives 3 * 4096 +
        // 2048 = 14336, which is 56.0 pixels.
        aiX[aiInit] = (x * tileSize256) + tileSize842;
        aiY[aiInit] = (y * tileSize256) + tileSize842;
        aiSpeedMult[aiInit] = 0;
        aiSpeedMultY[aiInit] = 0;

        // AI init
        switch (aiType[aiInit])
        {
            // Needs monsterLeftImage, so game step 2 must have run first.
            case 64:
            case 65:
                // Half a tile divided by 8. With tileSize 16 that is 2048 / 8 = 256, one pixel per
                // update.
                aiSpeedMult[aiInit] = tileSize842 / 8;
                aiFrameWidth[aiInit] = monsterLeftImage.getWidth() / AdvertLayout.numFrames[frameToggle % 2];
                aiNumFrames[aiInit] = AdvertLayout.numFrames[frameToggle % 2];
                aiCurrentFrame[aiInit] = 0;
                aiMinX[aiInit] = 0;
                break;

            case 70:
            {
                aiNumFrames[aiInit] = 11;
                aiCurrentFrame[aiInit] = 0;
                aiMinX[aiInit] = data;
                checkpointIndex = 0;

                // Drop this AI if its bit is already set in the monster value
                int j = (1 << (data - 70));
                if (((monsterValue / j) % 2) == 1)
                {
                    // Cancels the increment at the end, so the slot is reused. checkpointIndex -1
                    // records the drop.
                    aiInit--;
                    checkpointIndex = -1;
                }
                System.out.println("Monstervalue:" + monsterValue + " j:" + j);
            }
            break;

            case 80:
            {
                aiCurrentFrame[aiInit] = 0;
                aiNumFrames[aiInit] = 1;
                aiSpeedMult[aiInit] = 512;

                // Get length
                int j = 0;
                // Counts the run of tile 15 in the row above, starting at x, so y must be at least
                // 1. Three such tiles give a range from the start to two tiles to the right.
                while (tileMap[((y - 1) * mapWidth) + x + j] == 15)
                {
                    j++;
                }
                aiMinX[aiInit] = aiX[aiInit];
                aiMaxX[aiInit] = (aiX[aiInit] + ((j - 1) * tileSize256));
                aiDelay[aiInit] = 0;
            }
            break;

            case 81:
            {
                aiNumFrames[aiInit] = 1;
                // Starts moving left, over a range ending two tiles left of the start.
                aiSpeedMult[aiInit] = -512;
                aiMinX[aiInit] = aiX[aiInit] - (tileSize256 * 2);
                aiMaxX[aiInit] = aiX[aiInit];
            }
            break;

            case 82:
            {
                aiNumFrames[aiInit] = 1;

                // Tile based default location
                aiMinX[aiInit] = (edgeTileX[0] * tileSize256) + tileSize842;
                aiMaxX[aiInit] = (edgeTileY[0] * tileSize256) + tileSize842;
                aiCurrentFrame[aiInit] = 0;
            }
            break;

            case 84:
            {
                aiNumFrames[aiInit] = 1;
                int j = 1;

                // Search downwards for a stopping tile
                while (true)
                {
                    boolean k = false;
                    byte iTypeBelow = tileMap[((y + j) * mapWidth) + x];

                    // Check for tile
                    if (iTypeBelow < 0)
                    {
                        k = true;
                    }
                    else if (iTypeBelow > 31 && iTypeBelow < 48)
                    {
                        k = true;
                    }
                    else if (iTypeBelow == 6 || iTypeBelow == 7)
                    {
                        k = true;
                    }
                    else if (iTypeBelow == 14 || iTypeBelow == 15)
                    {
                        k = true;
                    }

                    // Done
                    if (k == true)
                    {
                        break;
                    }
                    j++;
                }

                // For this type the range is vertical, kept in the X range fields and travelled
                // with aiSpeedMultY.
                aiMinX[aiInit] = aiY[aiInit];
                aiMaxX[aiInit] = aiY[aiInit] + (j * tileSize256);
                aiSpeedMultY[aiInit] = 1024;
            }
            break;

            case 85:
                aiNumFrames[aiInit] = 1;
                aiSpeedMult[aiInit] = 512;
                aiMinX[aiInit] = aiX[aiInit];
                aiMaxX[aiInit] = (aiX[aiInit] + (tileSize256 * 2));
                break;
        }

        // Skips the log when a dropped AI leaves aiInit at -1, where aiType[-1] would throw.
        if (aiInit > -1)
        {
            System.out.println("New AI:" + aiInit + " x:" + x + ", y:" + y + " type:" + aiType[aiInit]);
        }
        aiInit++;
    }

    /**
     * Types 70 to 79 form group 2. Types 64 to 85, except those and 83, form group 1. Everything
     * else is group 0.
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
}
