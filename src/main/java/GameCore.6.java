import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameCore extends GameScreen implements Runnable {

    // when set, paint() marks the screen with "GOD"
    private static boolean godMode = false;

    private static Vector effects = new Vector();
    
    // the FontRenderer instance used for all text rendering operations in this screen
    private FontRenderer textRenderer = new FontRenderer();

    // -- Image Assets --
    private Image backgroundImage;       // title screen background
    private Image blinkImage;            // blinking image at the bottom of the title screen
    private Image overlayImage;          // drawn on top of the title background
    private Image backgroundImage2;      // highlight behind the selected list row
    private Image arrowImage;            // selection arrow strip
    private Image barImage;              // bar behind the monster/level caption
    private Image cursorImage;           // ball drawn on the wheel path
    private Image lifeIcon;
    private Image buttonImage;
    private Image gameMode;              // strip shown in the three slot windows
    private Image cursorImage2;          // marker drawn over unavailable cards and slots
    private Image load;                  // image on the loading screen
    private Image frameImage;            // two-frame animation on the loading screen
    private Image menuBack;              // tile filling the framed panel
    private Image headerImage;           // background of the card row
    private Image frameOverlay;          // background of the wheel
    private Image dotImage;              // dot strip for the wheel path
    private Image[] frameImages = new Image[5];  // card images of the card row
    private Image frame;                         // tile repeated along the text strips
    private Image[] animFrames = new Image[5];
    private Image[] badgeImages = new Image[4];

    // -- UI State & Scroll Indices --
    // bottomBarHeight: height in pixels of the solid black bar drawn at the bottom of the message screens
    private int bottomBarHeight;
    // cellSize: width of one arrow frame; also the x position of list text
    private int cellSize;
    // dotSize: pixel size of a single dot in the dotted path of the wheel
    private int dotSize;
    // ballX/ballY: current position of the ball on the wheel path
    private int ballX;
    private int ballY;
    // destX/destY: target position the ball is moving toward on the wheel
    private int destX;
    private int destY;
    // menuSelections[i]: currently highlighted entry of menu i
    private byte[] menuSelections = new byte[24];
    // itemCounts[i]: total number of selectable items in menu i
    private byte[] itemCounts = new byte[24];
    // indexOffsets[i]: first visible item index for the scrollable list of menu i (scroll offset)
    private byte indexOffsets[] = new byte[24];
    // animStartIndex: text index of the message shown at the bottom of the loading screen
    private byte animStartIndex;
    
    
    /**
     * Set by pauseGame when it leaves state -1. While it is set, resumeGame starts no music.
     */
    private boolean exitRequested = false;
    
    /**
     * resumeGame plays music in state -2 only once this is at least 1.
     */
    private byte introStep = 0;

    // -- Game State Flags --
    private boolean active = true;
    /**
     * Together with active and screen 15, this makes a pause resume into the intro.
     */
    private boolean introDone=false;
    
    
    private void addMonsterCard(int idx)//add a new monster card
    {
        int t = 0;

        //check which group the chosen card is in, only add to bitvector if its the monster card group
        if(aiGroup(idx)==2)
        {
            // Monster cards use indices from 70 upward. Subtracting 70 makes card 70 bit 0, card
            // 71 bit 1, and so on.
            idx-=70; //starts at 0
            t=(1<<idx); //bit column of the newly added card
            // Tests bit idx by dividing and taking the remainder. For example, with monsterValue 5
            // (binary 101) and idx 2, t is 4 and 5/4 = 1 is odd, so the card is already owned. The
            // value is added only when the bit is clear, so the addition never carries into other
            // bits.
            if((monsterValue/t)%2==1)
            {
                //do not add because it already exists
            }
            else
            {
                //add the new card into bitvector
                monsterValue += t;
            }
            System.out.println("New monster card added! monstervalue:"+monsterValue + " t:"+t + " newIdx:"+idx);
        }
        //now update the monster menu based on the current monster value
        t=1;
        // This runs for every idx, including cards outside group 2, so the call also rebuilds menu
        // 6 from the current bits.
        for(int i=0;i<menuItems[6].length;i++)
        {
            if((monsterValue/t)%2==1)
            {
                // A set bit i shows text 95+i as entry i of menu 6.
                menuItems[6][i]=(byte)(95+i);
            }
            else
            {
                // -1 hides the entry. paintItemList skips negative entries, and they take no row.
                menuItems[6][i]=-1;
            }
            t*=2;
            System.out.print(", "+menuItems[6][i]);
        }
        System.out.println(" <- MenuId[idMonster] array ");
    }

    // hideNotify: called by the platform when the application loses focus.
    // Stops music immediately, then calls pauseGame() unless GameScreen.ignoreNotify is set.
    public final void hideNotify() {
        // Music stops even when ignoreNotify skips the pause.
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

    // pauseGame: saves the current state code to resetValue and switches to the paused state (-8).
    // Returns 1 if the game was paused, 0 if it already was.
    public final byte pauseGame() {
        // These states are not paused again. Returning before resetValue is written keeps the
        // state saved by the first pause. Otherwise a second call would store the paused state
        // itself.
        if (stateCode == -7 || stateCode == -8 || stateCode == -9) {
            return 0;
        }
        resetValue = stateCode;
        // -7 is held only while the pause is prepared. The state ends at -8 below.
        stateCode = -7;
        clearKeyStates();
        super.musicPlayer.stopPlayer();
        // On screen 15, once the intro is done and the game is active, resuming goes to the intro
        // state (-3) on screen 0 instead of this state.
        if(offset==15&&introDone&&active)
        {
            resetValue=-3;
            offset=0;
        }
        
        // Pausing from state -1 makes resume go to state -2 on screen 4 with exitRequested set.
        // That flag also keeps resumeGame from starting music.
        if(resetValue==-1)
        {
            resetValue=-2;
            offset=4;
            
            exitRequested=true;
            // Touch areas are rebuilt here because the screen was changed to 4 just above.
            buildTouchAreas();
        }
        stateCode = -8;
        return 1;
    }

    // resumeGame: restores the state code from resetValue and starts the matching music track:
    // track 0 for the intro, track 1 on screens 2, 7 and 9, none on 12 and 13, track 0 otherwise.
    private void resumeGame() {
        System.out.println("show notify");
        // This returns at once while the state is -8. showNotify alone therefore leaves the game
        // paused.
        if (stateCode == -8) {
            return;
        }
        clearKeyStates();
        // -1000000 marks "nothing saved". It is cleared below so that a later resume does not
        // restore the same state twice.
        if (resetValue != -1000000) {
            stateCode = resetValue;
        }
        resetValue = -1000000;
        if (stateCode == -3)//intro
        {
            super.musicPlayer.playTrack(0);
            return;
        }
        
        // Music starts in state -2 only when no exit is pending and introStep has reached 1.
        if(stateCode==-2&&!exitRequested&&introStep>=1)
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
        setState(-4, 0);
        super.musicPlayer.stopPlayer();
        // Data is saved after music stops and before the midlet is destroyed, so the save runs
        // while the application is still alive.
        saveGameData();
        running = false;
        ghostbusters.instance.destroyApp(false);
        ghostbusters.instance.notifyDestroyed();
    }

    // paintTitle: draws the title screen: background, overlay, the blinking image on screen 0
    // and, for languages other than English, the title text.
    private void paintTitle(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.drawImage(backgroundImage, 0, 0, 0);
        g.drawImage(overlayImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            


        if (offset == 0) {
            // Shows the image in 2 of every 4 frames. Anchor 36 is BOTTOM|LEFT, so the image sits
            // on the bottom edge.
            if (frameCounter % 4 > 1) {
                g.drawImage(blinkImage, 0, screenHeight, 36);
            }
        }
        // On screen 0 the text blinks, visible 5 of every 8 frames. On other screens it is always
        // drawn.
        if (offset != 0 || frameCounter % 8 < 5) {
            if (!langAbbrevs[language].equals("en")) {
                textRenderer.drawCenteredText(texts[0], halfWidth, AdvertLayout.panelHeight, g);
            }
        }
    }

    // paintMonsterBar: draws the bar image with coloured lines beside it and, on screens 7 and 9,
    // the name of the selected entry, on screen 2 its number.
    private void paintMonsterBar(Graphics g) {
        int y = AdvertLayout.centerY - barImage.getHeight();
        // This y centres one text line vertically on the bar.
        int top = y + barImage.getHeight()/2 - textRenderer.lineHeight/2;
        g.setClip(0,0,screenWidth,screenHeight);
        g.setColor(100,135,137);
        g.fillRect(0,y,AdvertLayout.centerX,2);
        g.setColor(255,255,255);
        g.fillRect(0,AdvertLayout.centerY-4,AdvertLayout.centerX,2);
        g.fillRect(AdvertLayout.centerX+barImage.getWidth(),AdvertLayout.centerY-7,screenWidth,2);

        g.setColor(78,84,111);
        g.fillRect(0,AdvertLayout.centerY-2,AdvertLayout.centerX,2);
        g.fillRect(AdvertLayout.centerX+barImage.getWidth(),AdvertLayout.centerY-5,screenWidth,2);

        g.drawImage(barImage, AdvertLayout.centerX, y, 20);

        if (offset == 9 || offset == 7) {
            textRenderer.drawText(texts[57+menuSelections[2]], cellSize, top, g);
        }else{
            if (offset==2) {
                textRenderer.drawText(texts[56]+" "+(menuSelections[2]+1), cellSize, top, g);
            }

        }
    }

    // paintWheel: draws the wheel screen: a coloured band, the wheel background, the dotted path
    // of the selected set, the ball and, when the ball has reached its target on screen 9, arrows beside it.
    private void paintWheel(Graphics g) {
        int y = halfHeight-AdvertLayout.baseY/2;
        int x = halfWidth - frameOverlay.getWidth()/2;
        int ly = halfHeight - frameOverlay.getHeight()/2;
        byte m = menuSelections[2];

        
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(108, 120, 180);
        g.fillRect(0, y, screenWidth, AdvertLayout.baseY);
        
        g.setColor(255,255,255);
        g.drawLine(0,y-1,screenWidth,y-1);
        g.drawLine(0,y+AdvertLayout.baseY+1,screenWidth,y+AdvertLayout.baseY+1);
        
        g.drawImage(frameOverlay,halfWidth,halfHeight,Graphics.HCENTER|Graphics.VCENTER);
        

        // dots halfway between two path points
        for (int i = 0; i < menuItems[9].length - 1; i++) {
            // spritePoints[m] holds x,y pairs relative to the wheel's top-left corner. The dot
            // goes at the midpoint of two neighbours: points (10,20) and (30,40) give (20,30).
            int dx = (AdvertLayout.spritePoints[m][i * 2] + AdvertLayout.spritePoints[m][(i + 1) * 2]) / 2;
            int dy = (AdvertLayout.spritePoints[m][i * 2 + 1] + AdvertLayout.spritePoints[m][(i + 1) * 2 + 1]) / 2;
            // The clip is one dot wide. Shifting dotImage left by k*dotSize shows frame k of the
            // strip: frame 2 for midpoints, frame 1 for reached points, frame 0 for the rest.
            g.setClip(x + dx, ly + dy, dotSize, dotSize);
            g.drawImage(dotImage, x + dx - dotSize*2, ly + dy, 20);
        }

        // path points; the ones already reached use the second dot frame
        for (int i = 0; i < menuItems[9].length; i++) {
            int dx = AdvertLayout.spritePoints[m][i * 2];
            int dy = AdvertLayout.spritePoints[m][i * 2 + 1];
            g.setClip(x + dx, ly + dy, dotSize, dotSize);
            // Points with index below itemCounts[9] count as reached.
            if (i < itemCounts[9]) {
                g.drawImage(dotImage, x + dx-dotSize*1, ly + dy, 20);
            } else {
                g.drawImage(dotImage, x + dx, ly + dy, 20);
            }
        }

        // Adding dotSize/2 centres the ball on the dot it stands on.
        int xx = x + (ballX + dotSize / 2);
        int yy = ly + (ballY + dotSize / 2);
        int hwb = cursorImage.getWidth() / 2;
        // The loops above leave a dot-sized clip, so the clip is widened before drawing the ball.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(cursorImage, xx, yy, Graphics.HCENTER|Graphics.VCENTER);
        
        // b alternates between 0 and 1 every 2 frames, so the arrows shake by one pixel.
        int b=frameCounter / 2 % 2;

        // Arrows appear only when the ball is within 3 pixels of its target on both axes.
        if (Math.abs(ballX - destX) < 4 && Math.abs(ballY - destY) < 4 && offset == 9) 
        {
            int w = cellSize;
            g.setClip(b + xx - hwb - w, 0, w, screenHeight);
            // Drawing the strip 2*w left of a w-wide clip shows its second frame. The right arrow
            // below shows the first frame.
            g.drawImage(arrowImage, b + xx - hwb - w * 2, yy, Graphics.VCENTER | Graphics.LEFT);
            g.setClip(b + xx + hwb, 0, w, screenHeight);
            g.drawImage(arrowImage, b + xx + hwb, yy, Graphics.VCENTER | Graphics.LEFT);
        }

        textRenderer.drawWrappedText(texts[57+menuSelections[2]]+" "+(menuSelections[9]+1), halfWidth, y+AdvertLayout.baseY+5, screenWidth, AdvertLayout.buttonHeight, 0, false, Graphics.HCENTER | Graphics.TOP, g);
    }

    // paintCardRow: draws the card row with the selected card and flashing arrows on both sides of it.
    // Markers (cursorImage2) are drawn over the cards above maxLevels[0] / 10.
    private void paintCardRow(Graphics g) {
        // xOffsets holds an x,y pair per card. Card 2 uses xOffsets[4] and xOffsets[5].
        int m = menuSelections[2]<<1;
        int tw = frameImages[m/2].getWidth();
        int th = frameImages[m/2].getHeight();
        
        g.fillRect(0,AdvertLayout.centerY, screenWidth, headerImage.getHeight());
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        
        g.drawImage(headerImage,0,AdvertLayout.centerY,20);
        
        g.setColor(255,255,255);
        g.drawLine(0,1+AdvertLayout.centerY+headerImage.getHeight(),screenWidth,1+AdvertLayout.centerY+headerImage.getHeight());

        g.drawImage(frameImages[m/2], AdvertLayout.xOffsets[m], AdvertLayout.xOffsets[m+1]+AdvertLayout.centerY, 20);

        int b = frameCounter / 2 % 2; //flash arrow
        // Each arrow is clamped to stay on screen: the left one at x >= 0, the right one at x <=
        // screenWidth - cellSize.
        int w = AdvertLayout.xOffsets[m]-cellSize;
        if(w<0)
        {
            w=0;
        }
        g.setClip(w+b, 0, cellSize, screenHeight);
        // m == 8 is card 4, whose arrows sit 13 pixels lower.
        if(m==8)
            g.drawImage(arrowImage, w+b - cellSize, AdvertLayout.xOffsets[m+1]+AdvertLayout.centerY + th / 2+13, Graphics.VCENTER | Graphics.LEFT);
        else
            g.drawImage(arrowImage, w+b - cellSize, AdvertLayout.xOffsets[m+1]+AdvertLayout.centerY + th / 2, Graphics.VCENTER | Graphics.LEFT);
        
        w = AdvertLayout.xOffsets[m]+tw;
        if(w>screenWidth-cellSize)
        {
            w=screenWidth-cellSize;
        }
        g.setClip(w+b, 0, cellSize, screenHeight);
        if(m==8)
            g.drawImage(arrowImage, w+b, AdvertLayout.xOffsets[m+1]+AdvertLayout.centerY + th / 2+13, Graphics.VCENTER | Graphics.LEFT);
        else
            g.drawImage(arrowImage, w+b, AdvertLayout.xOffsets[m+1]+AdvertLayout.centerY + th / 2, Graphics.VCENTER | Graphics.LEFT);
        
        g.setClip(0, 0, screenWidth, screenHeight);

        // Cards above maxLevels[0]/10 get a marker. With maxLevels[0] = 23 the limit is 2, so
        // cards 3 and 4 are marked.
        for (int i = 4; i > maxLevels[0] / 10; i--) {
            int itw = frameImages[i].getWidth();
            int ith = frameImages[i].getHeight();
            g.drawImage(cursorImage2, AdvertLayout.xOffsets[i<<1]+itw/2, AdvertLayout.xOffsets[(i<<1)+1]+AdvertLayout.centerY+ith/2, Graphics.HCENTER|Graphics.VCENTER);
        }
    }

    // paintFrame: tiles the menuBack image across a rectangle (AdvertLayout.rightEdge wide) centered horizontally
    // and starting at AdvertLayout.leftSpacing, then draws a double-pixel white border around it.
    private void paintFrame(Graphics g) {
        int x = (screenWidth - AdvertLayout.rightEdge)/2;
        g.setClip(x,AdvertLayout.leftSpacing,AdvertLayout.rightEdge,AdvertLayout.bottomEdge);
        int w = menuBack.getWidth();
        // The +1 covers a partial last tile, and the clip cuts off the overhang. For example,
        // rightEdge 100 with 32-pixel tiles draws 4 columns (128 pixels) clipped to 100.
        for(int i=0;i<AdvertLayout.rightEdge/w+1;i++)
        {
            for(int j=0;j<AdvertLayout.bottomEdge/w+1;j++)
            {
                g.drawImage(menuBack,x+i*w,AdvertLayout.leftSpacing+j*w,20);
            }
        }
        g.setClip(0,0,screenWidth,screenHeight);
        
        g.setColor(255,255,255);
        // Two rectangles, 1 and 2 pixels outside the panel, form a 2-pixel border.
        g.drawRect(x-1,AdvertLayout.leftSpacing-1,AdvertLayout.rightEdge+2,AdvertLayout.bottomEdge+2);
        g.drawRect(x-2,AdvertLayout.leftSpacing-2,AdvertLayout.rightEdge+4,AdvertLayout.bottomEdge+4);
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
        // Other screens have no heading.
        if (s == 0) {
            return;
        }
        int tw = textRenderer.measureText(texts[s]);
        if(tw<screenWidth) {
            textRenderer.drawText(texts[s], 0, AdvertLayout.gameAreaWidth - AdvertLayout.buttonHeight, g);
        }else{
            // The wrapped form starts one row higher so that its two lines end where a single line
            // would.
            textRenderer.drawWrappedText(texts[s], 0, AdvertLayout.gameAreaWidth - AdvertLayout.buttonHeight*2, screenWidth-4, 2, 0, false, Graphics.TOP|Graphics.LEFT, g);
        }
    }

    // paintMessage: draws a wrapped multi-line message for the message screens (20, 21, 22).
    // The message moves up and down with (frameCounter % halfHeight); a black strip covers the bottom bottomBarHeight rows.
    private void paintMessage(Graphics g, int gs) {
        // This gives a triangle wave: the offset rises to halfHeight/2 and falls back. With
        // halfHeight 100, frames 130 and 170 both give 30, drawn 60 pixels down.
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
        // If gs is not 20, 21 or 22, the text is empty and only the bar is drawn.
        textRenderer.drawWrappedText(s, halfWidth, AdvertLayout.buttonHeight + (ypos << 1), screenWidth-4, 10, 0, false, Graphics.HCENTER | Graphics.TOP, g);
        g.setClip(0,0,screenWidth,screenHeight);
        g.setColor(0,0,0);
        // The bar is drawn after the text so that it covers lines that reach the bottom.
        g.fillRect(0,screenHeight-bottomBarHeight,screenWidth,bottomBarHeight);
    }

    // paintSlots: draws three slot windows (left/center/right) from the gameMode strip; the selected slot
    // gets a red frame and flashing arrows. The center and right slots get a marker while
    // maxLevels[1] / maxLevels[2] is below the current level number.
    private void paintSlots(Graphics g) {
        int w = gameMode.getHeight();
        int p = 0;
        // This is the level number. For example, entry 3 of set 2 gives 23.
        int m = menuSelections[9]+menuSelections[2]*10;
        
        // The slot centres are at a quarter, a half and three quarters of the width. p must match
        // the clip x of the chosen slot. Other values leave p at 0.
        switch (menuSelections[7]) {
            case 0:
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
        for(int i=0;i<=screenWidth/frame.getWidth();i++)
        {
            g.drawImage(frame,i*frame.getWidth(),AdvertLayout.maxHeight-AdvertLayout.padding,20);
            g.drawImage(frame,i*frame.getWidth(),AdvertLayout.midX-AdvertLayout.padding*2,20);
        }
        
        // Slots are square, with side equal to the strip height. Shifting the strip left by k*w
        // inside a slot's clip shows frame k: frame 0 on the left, 1 in the centre, 2 on the
        // right.
        g.setClip(halfWidth/2 - w/2,0,w,screenHeight);
        g.drawImage(gameMode, halfWidth/2 - w / 2, AdvertLayout.midX, 20);
        g.setClip(halfWidth - w/2,0,w,screenHeight);
        g.drawImage(gameMode, halfWidth - w / 2-w, AdvertLayout.midX, 20);
        // The centre slot is marked while maxLevels[1] is below the level number. The right slot
        // below is compared with maxLevels[2].
        if(maxLevels[1]<m) {
            g.drawImage(cursorImage2, halfWidth, AdvertLayout.midX + w / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
        g.setClip(halfWidth+halfWidth/2 - w/2,0,w,screenHeight);
        g.drawImage(gameMode, halfWidth+halfWidth/2 - w / 2-w*2, AdvertLayout.midX, 20);
        if(maxLevels[2]<m) {
            g.drawImage(cursorImage2, halfWidth + halfWidth / 2, AdvertLayout.midX + w / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
        
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(255, 0, 0);
        g.drawRect(p, AdvertLayout.midX, w, w);
        g.drawRect(p+1, AdvertLayout.midX+1, w-2, w-2);

        int b = frameCounter / 2 % 2;
        
        // Like the list arrows, the left arrow shows the strip's second frame and the right one
        // the first.
        g.setClip(p-cellSize+b, 0, cellSize, screenHeight);
        g.drawImage(arrowImage, p-cellSize*2+b, AdvertLayout.midX + w / 2, Graphics.VCENTER | Graphics.LEFT);
        
        g.setClip(p+w+b, 0, cellSize, screenHeight);
        g.drawImage(arrowImage, p+w+b, AdvertLayout.midX + w / 2, Graphics.VCENTER | Graphics.LEFT);

        textRenderer.drawWrappedText(texts[menuItems[7][menuSelections[7]]], halfWidth, AdvertLayout.maxHeight, screenWidth-4, 2, 0, false, Graphics.HCENTER | Graphics.TOP, g);
    }

    // paintParticles: draws AdvertLayout.tileSize coloured rectangles, each AdvertLayout.tileCount wide.
    // The colour cycles through AdvertLayout.palette; the x position is shifted by waveOffsets[(frameCounter+i) % waveOffsets.length]
    // and the height is (frameCounter + i) % AdvertLayout.tileCount.
    private void paintParticles(Graphics g) {
        g.setClip(0,0,screenWidth,screenHeight);
        for (int i = 0; i < AdvertLayout.tileSize; i++) {
            int ii = i % AdvertLayout.palette.length;
            g.setColor(AdvertLayout.palette[ii]);
            int f = (frameCounter + i) % AdvertLayout.tileCount;
            byte x = AdvertLayout.waveOffsets[(frameCounter + i) % AdvertLayout.waveOffsets.length];
            g.fillRect(AdvertLayout.bufferA[i] + x, AdvertLayout.bufferB[i], AdvertLayout.tileCount, f);
        }
    }

    // paintStripMessage: draws the strip tiles and a wrapped text at AdvertLayout.maxHeight, depending on the screen:
    // screen 13 → text menuItems[13][0]; screen 12 → text menuItems[12][menuState].
    private void paintStripMessage(Graphics g) {
        g.setClip(0,0,screenWidth,screenHeight);       
        for(int i=0;i<=screenWidth/frame.getWidth();i++)
        {
            g.drawImage(frame,i*frame.getWidth(),AdvertLayout.maxHeight-AdvertLayout.padding,Graphics.HCENTER|Graphics.TOP);
        }
        if (offset == 13) {
            textRenderer.drawWrappedText(texts[menuItems[13][0]], halfWidth, AdvertLayout.maxHeight, screenWidth-4, 5, 0, false, Graphics.HCENTER | Graphics.TOP, g);
        }
        if (offset == 12) {
            textRenderer.drawWrappedText(texts[menuItems[12][menuState]], halfWidth, AdvertLayout.maxHeight, screenWidth-4, 5, 0, false, Graphics.HCENTER | Graphics.TOP, g);
        }
    }

    // paintItemList: draws the scrollable item list of the current screen (offset).
    // Up to AdvertLayout.spriteOffset rows are shown, starting at indexOffsets[offset]; the selected row gets
    // the highlight image and a flashing arrow. Item 7 blinks, item 119 flickers; screen 3 shows langTexts instead of texts.
    // Scroll arrows are drawn above and below the list when itemCounts[offset] > AdvertLayout.spriteOffset.
    private void paintItemList(Graphics g) {
        int ky = 0;
        int cy = 0;

        // ky counts rows drawn on screen. cy counts non-hidden entries, including those scrolled
        // above the view.
        for (int i = 0; i < menuItems[offset].length; i++) {
            if (menuItems[offset][i] > -1) {
                if (ky < AdvertLayout.spriteOffset) {
                    g.setClip(0, 0, screenWidth, screenHeight);
                    // menuSelections counts only non-hidden entries, so it is compared with the
                    // row plus the scroll offset.
                    if (ky + indexOffsets[offset] == menuSelections[offset]) {
                        g.drawImage(backgroundImage2, 0, AdvertLayout.gameAreaWidth + ky * AdvertLayout.buttonHeight, 20);
                    }
                    int x = menuItems[offset][i];
                    // Entries before the scroll offset are counted but not drawn.
                    if (cy >= indexOffsets[offset]) {
                        // Entry 7 shows 8 of every 16 frames.
                        if (x != 7 || frameCounter % 16 > 7) {
                            if(x==119)
                            {
                                // Entry 119 shows 17 of every 20 frames. Screen 3 takes langTexts
                                // by array position, not by text index.
                                if(frameCounter % 20 >= 3)
                                    textRenderer.drawText(offset == 3 ? langTexts[i] : texts[x], cellSize, AdvertLayout.gameAreaWidth + ky * AdvertLayout.buttonHeight, g);
                            }else{
                                textRenderer.drawText(offset == 3 ? langTexts[i] : texts[x], cellSize, AdvertLayout.gameAreaWidth + ky * AdvertLayout.buttonHeight, g);
                            }
                        }
                    }

                    if (ky + indexOffsets[offset] == menuSelections[offset]) {
                        int w = (frameCounter / 2 % 2);
                        g.setClip(w, 0, cellSize, screenHeight);
                        g.drawImage(arrowImage, w, AdvertLayout.gameAreaWidth + ky * AdvertLayout.buttonHeight, 20);
                    }
                    // Only drawn rows advance ky. The outer test stops drawing once
                    // AdvertLayout.spriteOffset rows are filled.
                    if (cy>=indexOffsets[offset])
                        ky++;
                    cy++;
                }
            }
        }

        int w = (frameCounter / 2 % 2);
        // The scroll arrows are shown only when there are more items than rows.
        if (itemCounts[offset] > AdvertLayout.spriteOffset) {

            g.setClip(cellSize,0,cellSize,screenHeight);
            // The strip drawn 2*cellSize left of a clip at cellSize shows its fourth frame.
            g.drawImage(arrowImage, 0 - cellSize * 2, AdvertLayout.gameAreaWidth - AdvertLayout.buttonHeight + w, 20);
        }
        if (itemCounts[offset] > AdvertLayout.spriteOffset) {
            g.setClip(cellSize,0,cellSize,screenHeight);
            // Here the offset is one cellSize, which shows the third frame.
            g.drawImage(arrowImage, 0 - cellSize * 1, AdvertLayout.gameAreaWidth + w + ky * AdvertLayout.buttonHeight, 20);
        }
    }

    // paintPanel: draws the loading screen. Below step 10 the load image and a stack of
    // shrinking grey bars (one per step) are shown with text 3; from step 10 on the animated frameImage
    // with blinking text 37. The message texts[animStartIndex] is always drawn last.
    private void paintPanel(Graphics g) {
        // Each bar in the stack is a quarter of AdvertLayout.menuHeight tall.
        int rh = (AdvertLayout.menuHeight)/4;
        int yy = screenHeight - (cellSize << 1);
        
        g.setColor(0,0,0);
        g.fillRect(0,0,screenWidth,screenHeight);
        
        // Step 0 shows only the black screen.
        if(offset==0)
            return;

        if (offset < 10) {
            if(load!=null)
                g.drawImage(load, halfWidth, yy, Graphics.HCENTER | Graphics.TOP);

            // One bar per step, each drawn higher and wider than the last. Bar i has grey 255-24*i
            // and width 20+4*i, so bar 9 has grey 39 and width 56.
            for (int i = 0; i < offset; i++) {
                g.setColor(255 - i*24, 255 - i*24, 255 - i*24);
                g.fillRect(halfWidth - 10 - i * 2, yy - i * rh, 20 + i * 4, rh);
            }
            textRenderer.drawCenteredText(texts[3], halfWidth, (AdvertLayout.buttonHeight), g);
        } else {
            g.setClip(halfWidth - frameImage.getWidth()/4, 0, frameImage.getWidth()/2, screenHeight);
            // frameImage holds two frames side by side, switching every 2 frames.
            g.drawImage(frameImage, halfWidth - frameImage.getWidth()/4 - (frameCounter/2%2) * frameImage.getWidth()/2, yy, 20);
            if (frameCounter % 8 < 5) {
                textRenderer.drawCenteredText(texts[37], halfWidth, (AdvertLayout.buttonHeight), g);
            }
        }
        textRenderer.drawWrappedText(texts[animStartIndex], halfWidth, (AdvertLayout.buttonHeight*3), screenWidth-4, AdvertLayout.spriteOffset+1, 0, false, Graphics.HCENTER | Graphics.TOP, g);
    }

    // paint: primary rendering entry point. Returns immediately in the exit state (-4).
    // With DOUBLE_BUFFER, drawing goes to bufferImage and is then scaled to the screen by drawScaledBuffer().
    // State -9 draws paintMap(); otherwise paintTaskList() is drawn, through GP_INSTANCE when GP_STARTAPP is set.
    public final void paint(Graphics g) {

        // The exit state draws nothing.
        if (stateCode == -4) {
            return;
        }
        
        if(DOUBLE_BUFFER) {

            // The real screen Graphics is kept here while g is redirected into the buffer.
            primaryGraphics = g;
            g = bufferImage.getGraphics();
            secondaryGraphics = bufferImage2.getGraphics();
        }
        
        // The map state returns early, so the "GOD" mark is drawn only on the other path.
        if(stateCode==-9)
        {
            paintMap(g);
            if(DOUBLE_BUFFER) {
                drawScaledBuffer(primaryGraphics,secondaryGraphics,bufferImage,bufferImage2);
            }
            return;          
        }

        // In this path the task list goes to currentGraphics and GP_INSTANCE is drawn onto g.
        if (GP_STARTAPP) {
            currentGraphics.setClip(0,0,screenWidth,screenHeight);
            paintTaskList(currentGraphics);
            g.drawImage(GP_INSTANCE,0,0,20);
        }else
        {
            paintTaskList(g);
        }
        if(godMode) {
            g.setClip(0, 0, 100, 30);
            g.setColor(0xff0000);
            g.drawString("GOD",10,5,0);
        }

        if (DOUBLE_BUFFER) {
            drawScaledBuffer(primaryGraphics,secondaryGraphics,bufferImage,bufferImage2);
        }
    }

    // drawScaledBuffer: stretches the buffer to double width (column by column into dest2),
    // then to double height (row by row onto the screen).
    private static void drawScaledBuffer(Graphics g, Graphics g2, Image dest, Image dest2) {


        if (DOUBLE_BUFFER) {
            g.setColor(0);
            g.fillRect(0, 0, screenSizes[2], screenSizes[3]);

            // Exceptions are only printed, so a failed scale does not end paint.
            try
                {
                    System.out.println("AAAAAAAAAAAAAA 2");
                    // Anchor 24 is TOP|RIGHT, so the image ends at x = screenSizes[2].
                    g2.drawImage(dest, screenSizes[2], 0, 24);
                    // Each 2-pixel column at y shows the source drawn at x = y/2, so every source
                    // column covers two neighbouring columns. For example, y = 10 draws the source
                    // at x = 5.
                    for (int y = 0, yy = 0; y <= screenSizes[2]; y += 2, yy++) {
                        g2.setClip(y, 0, 2, (screenSizes[3] << 1));
                        g2.drawImage(dest, yy, 0, 0);
                    }

                    // Anchor 36 is BOTTOM|LEFT. The loop below doubles rows the same way the loop
                    // above doubles columns.
                    g.drawImage(dest2, 0, screenSizes[3], 36);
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
        // In landscape the game is paused and no touch rows are built.
        if (w > h) {
            paused = true;
            pauseGame();
            return;
        }

        if (stateCode == -9) {
            effects.removeAllElements();
            // This centres maxLang rows vertically: height 320, lineHeight 20 and maxLang 5 give y
            // = 110.
            int y = (getHeight() - textRenderer.lineHeight*super.maxLang) >> 1;
            for (int i = 0; i < super.maxLang; i++) {
                // Every row sends the same key code, and i tells the rows apart.
                addIndexedTouchArea(0, y+i*textRenderer.lineHeight-2, getWidth(), cellSize, KeyMap.keyCodes[6], i);
            }
        }
    }


}
