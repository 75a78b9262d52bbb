import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// barHeight = height of the bar (default value = 32)
// advertHeight = height of the ad text band
// textOffset = vertical offset of the text inside its band
public final class AdvertScreen {
    
    static int barHeight = 32;  
    
    private static int advertHeight = 48;
    private static int textOffset = advertHeight / 3 - 2;
    
    public static boolean connectRequested = false;
    
    // graphical data
    
    // indexes of the menu labels shown on the warning page
    private static int textIndexA;
    private static int textIndexB;
    // bool set once the ad text has been shown completely
    private static boolean textLooped;    
    // the ad must be display for at least these values
    private static long advertTimer;
    private static long advertTimerStart;    
    // amount of ms before scrolling text 
    private static long scrollTimer;    
    // color of the background
    private static int bgColor;    
    // currently displayed image
    private static Image advertImage;    
    // set true when a new ad is expected
    private static boolean newAdvertPending;
    // bool set when the ad display is finished
    private static boolean sequenceEnded;    
    // indicates if the nav bar is currently shown
    private static boolean barRaised;    
    // x position of the scrolling text
    private static int scrollX;
    // width of the text
    private static int textWidth;  
    // display line index
    private static int lineIndex;    
    // current display state
    private static byte state;    
    private static byte previousState;
    
    private static int advertIndex;    
    private static byte totalAdverts;
    
    // text per single ad
    private static byte textsPerAdvert;
    
    private static byte nbGameAdverts;
    private static byte nbProviderAdverts;
    private static byte nbIntroAdverts;
    private static byte nbOutroAdverts;   
    
    private static String[] advertPngs;
    private static String[] advertUrls;    
    public static String pendingUrl;
    private static String[] advertTexts;
    
    private static boolean[] menuLinkAvailable;
    private static byte[] menuLinkAdRef;
    private static String[] menuLinkTexts;
    private static String[] menuLinkUrls;
    
    private static String[] menuLabels = {" ", " ", " "};
    
    public static boolean clickable = false;
    public static boolean barDrawn = false;
    
    private static byte[] introRefs;
    private static byte[] introSkips;
    private static boolean[] introTimers;
    private static byte[] outroRefs;
    private static byte[] outroSkips;
    private static boolean[] outroTimers;
    
    private static int screenWidth;
    private static int screenHeight;
    
    public static String linkUrl = "";
    
    /**
     * Reads the advert file strictly in sequence, so the field order here must match the file.
     * Any exception is only logged and leaves the remaining tables as they were, which is null on
     * a first load.
     */
    public static void loadAdvertFile(String path, int width, int height) {
        System.out.println("---------------------- gmgLoadFile ------------------------------");
        screenWidth = width;
        screenHeight = height; 
        try {
            DataInputStream inputStream = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream(path));
            
            // header fields that are not used
            inputStream.readByte();
            inputStream.readUTF();
            
            inputStream.readByte();
            inputStream.readBoolean();
            inputStream.readShort();
            inputStream.readShort();
            inputStream.readInt();
            
            textsPerAdvert = inputStream.readByte(); // number of text per advert
            totalAdverts = inputStream.readByte();
            nbGameAdverts = inputStream.readByte();
            
            System.out.println("byGmgTotalNbAdverts_ = " + totalAdverts);
            System.out.println("byGmgNbGameAdverts_ = " + nbGameAdverts);
            
            // Game adverts fill indexes 0 to nbGameAdverts - 1 and provider adverts follow them,
            // so totalAdverts must be at least their sum. Otherwise the index exception is caught
            // and everything after it stays unloaded.
            advertPngs = new String[totalAdverts];
            advertUrls = new String[nbGameAdverts];
            // Text k of game advert i is at i * textsPerAdvert + k; with 3 texts per advert,
            // advert 2 uses indexes 6 to 8.
            advertTexts = new String[textsPerAdvert * nbGameAdverts];
            for (int i = 0; i < nbGameAdverts; i++) {
                advertPngs[i] = inputStream.readUTF();
                advertUrls[i] = inputStream.readUTF();
                System.out.println("Game Advert " + i + " PNG = " + advertPngs[i]);
                
                for (int itri = i * textsPerAdvert; itri < (i + 1) * textsPerAdvert; itri++) {
                    advertTexts[itri] = inputStream.readUTF();
                }
            }
            
            nbProviderAdverts = inputStream.readByte();
            System.out.println("byGmgNbProviderAdverts_ = " + nbProviderAdverts);
            for (int i = nbGameAdverts; i < (nbGameAdverts + nbProviderAdverts); i++) {
                advertPngs[i] = inputStream.readUTF();
                System.out.println("Provider Advert " + i + " PNG = " + advertPngs[i]);
            }
            menuLinkTexts = new String[3 * textsPerAdvert];
            menuLinkAvailable = new boolean[3];
            menuLinkAdRef = new byte[3];
            menuLinkUrls = new String[3];    // Menu links
            for (int i = 0; i < 3; i++) {
                menuLinkAvailable[i] = inputStream.readBoolean();
                System.out.println("Menu Link " + i + " available = " + menuLinkAvailable[i]);
                
                if (menuLinkAvailable[i]) {
                    menuLinkUrls[i] = inputStream.readUTF();
                    System.out.println("Menu Link " + i + " URL = " + menuLinkUrls[i]);
                    
                    // An empty URL marks a link to an advert, which carries one extra byte, the
                    // advert reference. Other links have no such byte, so the stream layout
                    // depends on this test.
                    if (menuLinkUrls[i].compareTo("") == 0) {
                        System.out.println("Menu Link  is an advert");
                        menuLinkAdRef[i] = inputStream.readByte();
                        System.out.println("Menu Link " + i + " Ad ref = " + menuLinkAdRef[i]);
                    }                    
                    System.out.println("Menu Link  start texts:");                    
                    for (int itri = i * textsPerAdvert; itri < (i + 1) * textsPerAdvert; itri++) {
                        menuLinkTexts[itri] = inputStream.readUTF();
                        System.out.println("Menu Link " + i + " name index " + itri + " = " + menuLinkTexts[itri]);
                    }
                    
                } else {
                    // The first unavailable link ends the list. Later links are marked unavailable
                    // without reading any bytes for them, and i = 4 leaves the loop.
                    for (int itri = i + 1; itri < 3; itri++) {
                        menuLinkAvailable[itri] = false;
                    }
                    i = 4;
                }
                
            }
            // Intro adverts
            nbIntroAdverts = inputStream.readByte();
            System.out.println("byGmgNbIntroAdverts_ = " + nbIntroAdverts);
            introRefs = new byte[nbIntroAdverts];
            introSkips = new byte[nbIntroAdverts];
            introTimers = new boolean[nbIntroAdverts];
            for (int i = 0; i < nbIntroAdverts; i++) {
                introRefs[i] = inputStream.readByte();
                introSkips[i] = inputStream.readByte();
                introTimers[i] = inputStream.readBoolean();
                System.out.println("Intro advert " + i + " ref = " + introRefs[i] + " Skip = " + introSkips[i] + " Timer = " + introTimers[i]);
            }
            
            // Outro adverts
            nbOutroAdverts = inputStream.readByte();
            System.out.println("byGmgNbOutroAdverts_ = " + nbOutroAdverts);
            outroRefs = new byte[nbOutroAdverts];
            outroSkips = new byte[nbOutroAdverts];
            outroTimers = new boolean[nbOutroAdverts];
            for (int i = 0; i < nbOutroAdverts; i++) {
                outroRefs[i] = inputStream.readByte();
                outroSkips[i] = inputStream.readByte();
                outroTimers[i] = inputStream.readBoolean();
                System.out.println("Outro advert " + i + " ref = " + outroRefs[i] + " Skip = " + outroSkips[i] + " Timer = " + outroTimers[i]);
            }
            
            System.out.println("--------------- Binary file loaded successfully --------------------");
            
            inputStream.close();
            
        } catch (Exception e) {
            System.out.println("Exception! : " + e);
        }          
        // Set whether or not loading succeeded; the warning page shows menuLabels 1 and 2.
        textIndexB = 2;
        textIndexA = 1;
    }
    
    public static boolean updateIntro(long delta) {
        // Both flags are cleared on every update and set again by paint, so they describe the last
        // frame drawn.
        clickable = false;
        barDrawn = false;
        
        if (!sequenceEnded) {
            updateAdvert(introRefs[advertIndex], introTimers[advertIndex], delta);
        }
        if (sequenceEnded) {
            advertImage = null;
        }
        return sequenceEnded;
    }
    
    public static boolean updateOutro(long delta) {
        clickable = false;
        barDrawn = false;
        
        if (!sequenceEnded) {
            updateAdvert(outroRefs[advertIndex], outroTimers[advertIndex], delta);
        }
        if (sequenceEnded) {
            advertImage = null;
        }
        return sequenceEnded;
    }
    
    public static void paint(Graphics g) {
        // States are 0 between adverts (nothing drawn), 1 intro, 2 advert, 3 outro and 4 warning
        // page.
        switch (state) {
            case 0:
                break;
            
            case 1:  // intro
                // Order matters here: drawNavBar sets barRaised, which drawAdvertText reads to
                // place its band directly above the bar.
                drawAdvertImage(g, introRefs[advertIndex], introSkips[advertIndex]);
                drawNavBar(g, introRefs[advertIndex], introSkips[advertIndex]);
                drawAdvertText(g, introRefs[advertIndex]);
                break;
            
            case 3: // outro
                drawAdvertImage(g, outroRefs[advertIndex], outroSkips[advertIndex]);
                drawNavBar(g, outroRefs[advertIndex], outroSkips[advertIndex]);
                drawAdvertText(g, outroRefs[advertIndex]);
                break;
            
            case 2: // advert
                drawAdvertImage(g, (byte) 0, (byte) 1);
                drawAdvertText(g, (byte) 0);
                
                int barTop = screenHeight - barHeight;
                
                barRaised = true;
                
                g.setClip(0, barTop, screenWidth, barHeight);
                // setColor takes packed 0xRRGGBB ints.
                g.setColor(7804174);
                g.fillRect(0, barTop, screenWidth, barHeight);
                
                g.setColor(856089);
                
                barDrawn = true;
                break;
            
            case 4: // warning page
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(6250854);
                
                g.fillRect(0, 0, screenWidth, screenHeight);
                
                g.setColor(14149610);
                
                // The box starts at one eighth of the width and one eighth of the height above the
                // bar, and is three quarters wide. On a 176x208 screen with a 32 px bar it sits at
                // (22, 22) and measures 132 by 140, ending at 162, above the bar at 176.
                g.fillRect(screenWidth / 8, (screenHeight - barHeight) / 8, 3 * screenWidth / 4, 3 * screenHeight / 4 - barHeight / 2);
                
                g.setColor(856089);
                
                // drawRect covers width + 1 by height + 1 pixels, hence the -1 to outline exactly
                // the filled box.
                g.drawRect(screenWidth / 8, (screenHeight - barHeight) / 8, 3 * screenWidth / 4 - 1, 3 * screenHeight / 4 - barHeight / 2 - 1);
                
                // The two labels sit 20 and 40 px below the box top.
                g.drawString(menuLabels[textIndexA], screenWidth / 2, (screenHeight - barHeight) / 8 + 20, Graphics.TOP | Graphics.HCENTER);
                g.drawString(menuLabels[textIndexB], screenWidth / 2, (screenHeight - barHeight) / 8 + 40, Graphics.TOP | Graphics.HCENTER);
                
                barTop = screenHeight - barHeight;
                
                g.setClip(0, barTop, screenWidth, barHeight);
                g.setColor(7804174);
                g.fillRect(0, barTop, screenWidth, barHeight);
                g.setColor(856089);
                barDrawn = true;
                clickable = true;
        }
    }
    
    public static void handleKey(int keyCode) {
        switch (state) {
            case 1: // intro
                if (keyCode == 1001) { // skip
                    // A skip of 0 makes the advert unskippable. Any other value is how many
                    // adverts to advance, and passing the end finishes the sequence.
                    if (introSkips[advertIndex] != 0) {
                        previousState = state;
                        state = 0;
                        advertIndex += introSkips[advertIndex];
                        if (advertIndex >= nbIntroAdverts) {
                            System.out.println("End Intro Sequence");
                            System.out.println("=/=/=/=/=/=/=/=/=/=/=/=/=/=/=");
                            sequenceEnded = true;
                        } else {
                            startNextAdvert();
                        }
                        System.out.println("SKIP !!!");
                    }
                    
                } else if (keyCode == 1002) { // follow the advert's link
                    // Only game adverts have URLs; a reference at or above nbGameAdverts would
                    // fall outside advertUrls.
                    if (introRefs[advertIndex] < nbGameAdverts) {
                        if (advertUrls[introRefs[advertIndex]].compareTo("") != 0) {
                            openWarningPage(advertUrls[introRefs[advertIndex]]);
                            System.out.println("Connect to WAP?");
                        }
                    }
                }
                break;
            
            case 2: // advert
                if (keyCode == 1001) {
                    state = previousState; // continue showing the text
                }
                break;
            
            case 3: // outro
                if (keyCode == 1001) { // skip
                    if (outroSkips[advertIndex] != 0) {
                        previousState = state;
                        state = 0;
                        
                        advertIndex += outroSkips[advertIndex];
                        if (advertIndex >= nbOutroAdverts) {
                            System.out.println("End  Outro Sequence");
                            System.out.println("=/=/=/=/=/=/=/=/=/=/=/=/=/=/=");
                            sequenceEnded = true;
                        } else {
                            startNextAdvert();
                        }
                        System.out.println("SKIP !!!");
                    }
                } else if (keyCode == 1002) { // follow the advert's link
                    if (outroRefs[advertIndex] < nbGameAdverts) {
                        if (advertUrls[outroRefs[advertIndex]].compareTo("") != 0) {
                            openWarningPage(advertUrls[outroRefs[advertIndex]]);
                            
                            System.out.println("Connect to WAP?");
                        }
                    }
                }
                break;
            
            case 0:
                break;
            
            case 4: // warning page
                if (keyCode == 1002) {
                    // This only raises the flag; the URL to open is held in pendingUrl.
                    connectRequested = true;
                } else if (keyCode == 1001) {
                    state = previousState;
                }
        }
    }
    
    public static void setLineIndex(int index) {
        lineIndex = index;
    }
    
    public static void setMenuLabels(String label1, String label2, String label3) {
        menuLabels[0] = label1;
        menuLabels[1] = label2;
        menuLabels[2] = label3;
    }
    
    public static void selectLink(int index) {
        System.out.println("Link " + (0) + " Selected");
        linkUrl = menuLinkUrls[index];
        
        if (linkUrl.compareTo("") == 0) {
            previousState = state;
            startNextAdvert();
            loadAdvertImage((byte) 0);
            scrollTimer = -100L;
            state = 2;
            return;
        }
        previousState = state;
        openWarningPage(linkUrl);
        state = 4;
    }
    
    public static boolean updateScroll(long delta) {
        clickable = false;
        barDrawn = false;
        
        if (state == 2 && 0 < nbGameAdverts) {
            // The cast applies to the updated scrollTimer before the division, so each whole 10 ms
            // moves the text 2 px left and the remainder carries over. From 7 ms with a delta of
            // 25: 32 ms gives 3 steps, scrollX drops by 6 and 2 ms remain. A negative timer gives
            // no step until it reaches 10, so -100 pauses the text for 110 ms.
            int i = (int) (scrollTimer += delta) / 10;
            long l = scrollTimer % 10L;
            if (i >= 1) {
                scrollX -= (i << 1);
                scrollTimer = l;
                // Once the text has scrolled fully off the left edge, it restarts 2 px from the
                // left after a 110 ms pause.
                if (textWidth + scrollX < 0) {
                    scrollX = 2;
                    scrollTimer = -100L;
                }
            }
        }
        
        // Returns true only in state 0.
        if (state == 0) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Reads the image's PNG file to find its background colour. It skips the 8-byte signature,
     * then walks the chunks until the type int 1347179589 (logged as the palette chunk), and packs
     * the first three data bytes as 0xRRGGBB. If that chunk is absent, the read runs off the end
     * and the catch closes the stream and returns the colour built so far, which is 0 when nothing
     * was read.
     */
    private static int readBgColor(String resPath) {
        int bgColor = 0;
        DataInputStream inputStream = null;
        
        try {
            inputStream = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream(resPath));            
            inputStream.skip(8);
            
            System.out.println("ADVERT - palette chunck 1347179589");            
            int chunk = 0;
            int skip = 0;            
            while (chunk != 1347179589) {
                inputStream.skip(skip);
                // A chunk is length, type, data and a 4-byte CRC. After reading length and type,
                // skipping length + 4 lands on the next chunk's length; for a 13-byte chunk the
                // next skip is 17.
                skip = inputStream.readInt() + 4;
                chunk = inputStream.readInt();
                System.out.println("ADVERT - chunck = " + chunk);
            }
            System.out.println("ADVERT - Chunk found");            
            for (int i = 0; i < 3; i++) {
                bgColor = (bgColor << 8) + inputStream.readUnsignedByte();
            }
            inputStream.close();            
            System.out.println("ADVERT - Bg color = " + bgColor);
            
        } catch (Exception e) {
            // the colour read so far is returned
            try {
                inputStream.close();
            } catch (Exception ex) {
                // nothing was opened
            }
        }        
        return bgColor;
    }
    
    // draw the background image at the correct position
    //   * at the center of the screen if no navigation bar
    //   * raised by the height of the nav bar otherwise
    private static void drawAdvertImage(Graphics g, byte ref, byte skip) {
        // centerY is the vertical centre of the image. On a 208 px screen, a game advert without a
        // bar centres above the 48 px text band at 80, and one with a bar centres above band and
        // bar at 64. Other adverts have no text band and centre at 88 with the bar or 104
        // without. The bar conditions match drawNavBar.
        if (advertImage != null) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(bgColor);
            g.fillRect(0, 0, screenWidth, screenHeight);
            int centerY;
            if (ref < nbGameAdverts) {
                if ((skip == 0) && (advertUrls[ref].compareTo("") == 0)) {
                    centerY = (screenHeight - advertHeight) / 2;
                } else {
                    centerY = (screenHeight - (barHeight + advertHeight)) / 2;
                }
            } else {
                if (skip != 0) {
                    centerY = (screenHeight - barHeight) / 2;
                } else {
                    centerY = screenHeight / 2;
                }
            }
            g.drawImage(advertImage, screenWidth / 2, centerY, Graphics.HCENTER | Graphics.VCENTER);
        }
    }
    
    private static void loadAdvertImage(byte ref) {
        try {
            // If createImage throws, advertImage and bgColor keep their previous values.
            advertImage = Image.createImage("/" + advertPngs[ref]);
            bgColor = readBgColor("/" + advertPngs[ref]);
            if (ref < nbGameAdverts) {
                // Text width is estimated at 9 px per character for the current lineIndex, and
                // scrolling is used once this reaches the screen width. Only game adverts have
                // text.
                textWidth = 9 * advertTexts[(ref * textsPerAdvert + lineIndex)].length();
            }
        } catch (Exception e) {
            System.out.println("Exception : " + e);
        }
    }
    
    /**
     * Nothing advances while the warning page (state 4) is open, so the advert's time does not run
     * out behind it.
     */
    private static void updateAdvert(byte ref, boolean timer, long delta) {
        if (state != 4) {
            if (newAdvertPending) { // if a new advert is available, we draw it and reset the timers
                loadAdvertImage(ref);
                
                // Game adverts stay at least 1200 ms, other adverts 500 ms.
                if (ref < nbGameAdverts) {
                    advertTimer = 1200L;
                    advertTimerStart = 1100L;
                } else {
                    advertTimer = 500L;
                }
                
                newAdvertPending = false;
                // Restores intro (1) or outro (3), saved when the state went to 0 between adverts.
                state = previousState;
            }
            
            advertTimer -= delta;
            
            // if the text is bigger than the screen size, compute its offset as time passes
            if ((ref < nbGameAdverts) && (textWidth >= screenWidth)) {
                // Time since the last scroll step is advertTimerStart minus advertTimer. Starting
                // from 1200 and 1100, the first 2 px step comes 110 ms after loading, and each
                // step keeps the sub-10 ms remainder.
                int i = (int) (advertTimerStart - advertTimer) / 10;
                long l = (advertTimerStart - advertTimer) % 10L;
                if (i >= 1) {
                    scrollX -= (i << 1);
                    
                    if (textWidth + scrollX < 0) {
                        scrollX = 2;
                        // Once the text has fully left the screen, the minimum time is cleared so
                        // a timed advert ends on this update. The -100 start restarts the scroll
                        // of an untimed advert after a 110 ms pause.
                        advertTimer = 0L;
                        advertTimerStart = -100L;
                        textLooped = true;
                    } else {
                        advertTimerStart = advertTimer + l;
                    }
                }
            } else {
                // otherwise, the advert is considered as finished
                textLooped = true;
            }
            
            // if the advert is a browse only one, we show a new one here
            if (timer && textLooped && advertTimer <= 0L) {
                // previousState records whether this was intro or outro, both for the switch below
                // and for restoring that state once the next advert loads.
                previousState = state;
                state = 0;
                advertIndex += 1;
                switch (previousState) {
                    case 1: // intro
                        if (advertIndex >= nbIntroAdverts) {
                            System.out.println("End Intro Sequence");
                            System.out.println("=/=/=/=/=/=/=/=/=/=/=/=/=/=/=");
                            state = 0;
                            sequenceEnded = true;
                        }
                        break;
                    case 3: // outro
                        if (advertIndex >= nbOutroAdverts) {
                            System.out.println("End  Outro Sequence");
                            System.out.println("=/=/=/=/=/=/=/=/=/=/=/=/=/=/=");
                            state = 0;
                            sequenceEnded = true;
                        }
                        break;
                }
                
                // This also runs at the end of a sequence. The pending load only happens if
                // updateAdvert is called again, which updateIntro and updateOutro skip once
                // sequenceEnded is set.
                startNextAdvert();
            }
        }
    }
    
    // start the intro (1) or outro (3) sequence with its first advert pending
    public static void startSequence(byte sequenceState) {
        state = previousState = sequenceState;
        advertIndex = 0;
        sequenceEnded = false;
        startNextAdvert();
    }
    
    // flag that the next advert must be loaded and reset the text scrolling
    private static void startNextAdvert() {
        System.out.println("=/=/=/=/=/=/=/=/=/=/=/=/=/=/=");
        System.out.println("New Advert");
        // The load itself happens on the next updateAdvert call; scrolling text restarts 2 px from
        // the left.
        newAdvertPending = true;
        textLooped = false;
        System.out.println("bGmgTextLooped_=false;");
        scrollX = 2;
    }
    
    private static void drawAdvertText(Graphics g, byte ref) {
        if (ref < nbGameAdverts) {
            int bandTop;
            // With the bar shown, the band sits directly above it; otherwise it sits at the bottom
            // of the screen.
            if (barRaised) {
                bandTop = screenHeight - (advertHeight + barHeight);
            } else {
                bandTop = screenHeight - advertHeight;
            }
            
            g.setClip(0, bandTop, screenWidth, advertHeight);
            g.setColor(10994376);
            g.fillRect(0, bandTop, screenWidth, advertHeight);
            g.setColor(856089);
            g.drawLine(0, bandTop, screenWidth, bandTop);
            
            g.drawLine(0, bandTop + advertHeight - 1, screenWidth, bandTop + advertHeight - 1);
            if (textWidth < screenWidth) {
                g.drawString(advertTexts[(ref * textsPerAdvert + lineIndex)], screenWidth / 2, bandTop + textOffset, Graphics.TOP | Graphics.HCENTER);
            } else {
                // scrollX is the text's left edge.
                g.drawString(advertTexts[(ref * textsPerAdvert + lineIndex)], scrollX, bandTop + textOffset, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
    
    // draw or not the nav bar according to:
    //   * is there an url attached to this ad?
    //   * is the next button shown or not?
    private static void drawNavBar(Graphics g, byte ref, byte skip) {
        // The short-circuit keeps provider references from indexing advertUrls.
        boolean hasUrl = ((ref < nbGameAdverts) && (advertUrls[ref].compareTo("") != 0));
        
        if ((skip == 0) && (!hasUrl)) {
            barRaised = false;
            return;
        } else {
            barRaised = true;
        }
        
        int barTop = screenHeight - barHeight;
        
        g.setClip(0, barTop, screenWidth, barHeight);
        g.setColor(7804174);
        g.fillRect(0, barTop, screenWidth, barHeight);
        
        g.setColor(856089);
        if (skip != 0) {
            // The marker sits 2 px in from the right edge.
            g.drawString(">>", screenWidth - 2, barTop + 2, Graphics.TOP | Graphics.RIGHT);
        }
        if (hasUrl) {
            clickable = true;
        }
    }
    
    /**
     * Saves the current state so the 1001 key on the warning page returns to it.
     */
    private static void openWarningPage(String url) {
        previousState = state;
        state = 4;
        pendingUrl = url;
        System.out.println("Warning page Initiated!");
    }
}
