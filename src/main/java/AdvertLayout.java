public final class AdvertLayout {
    
    public static String resourcePath = "";
    public static int listTop = 64 + 56;
    public static int titleTextY = 32 + 13;
    /**
     * Depends on GameConstants.baseOffset being initialised first; the sum is cut to a byte.
     */
    public static byte visibleRows = (byte)(6 + GameConstants.baseOffset);
    public static byte buttonHeight = 8 + 14;
    public static int panelWidth = 220;
    public static int panelHeight = 128 + 87;
    public static int panelTop = 64 + 6;
    public static int helpVisibleLines = 8 - (3);
    public static int modeSlotY = 128 - 28;
    public static int stripY = 200;
    public static int padding = 8 - (3);
    /** Entities this far beyond half the screen from the camera are still drawn. */
    public static int entityMargin = 32;
    /** Top of the text shown when there are no monster cards. */
    public static int messageY = 100;
    
    public static byte particleCount=32;
    public static byte particleSize=6;
    
    public static int[] palette={12599360,4243520,12632256,12632128};
    /**
     * One period of twelve steps: up to 6, back through 0 down to -6, and back again.
     */
    public static byte[] waveOffsets={0,3,5,6,5,3,0,-3,-5,-6,-5,-3};
    /**
     * Sized from particleCount when the class initialises, so changing particleCount later does
     * not resize them.
     */
    public static int[] particleX=new int[particleCount];
    public static int[] particleY=new int[particleCount];
    public static int[] particleSpeed=new int[particleCount];
    
    public static int mapTop=32+28;
    public static int barX=200-20;
    public static int[] areaPositions={110,0,38,9,97,29,60,103,7,129};
    public static int mapBandHeight=175;
    /**
     * Each row holds ten x,y pairs, as many as areaPositions has entries.
     */
    public static int[][] levelPositions={
        {-2,91,20,63,46,45,43,14,42,-10,75,-3,93,30,114,8,140,20,129,54},
        {18,144,37,121,31,96,58,92,67,65,103,64,96,30,125,29,148,52,148,73},
        {37,104,24,85,35,63,56,47,79,56,103,69,126,77,154,78,154,103,136,125},
        {19,47,46,48,71,47,83,68,106,80,86,97,88,120,116,120,144,110,187,113},
        {1,134,8,113,25,98,34,80,32,54,57,50,80,49,102,50,86,30,70,12}};
    public static byte[] spriteIds={0,1,2,3,0,0,0,4,0};
    public static byte[][] frameSequences={{0,1,2,3,4,5,6,7},{0,1,2,3,4,5},{0,1,2,3,4},{0,1,2,2,1,2,2,1,0},{0,0,0,0,0,0,0,0,0},{0,0,0,0,0,0,0,0,0},{0,0,0,0,0,0,0},{0,1,2,3,4,20,4,3,2,1,0},{0,0,0,0,0,0,0,0,0,0}};
    /**
     * Each count equals the length of the matching rows in frameSequences and headFrames. headOffsets rows
     * hold two values per frame, for example 16 for the 8-frame first row.
     */
    public static byte[] frameCounts={8,6,5,9,9,9,7,11,10};
    public static byte[] animStripFrames={8,6,5,3,5};
    public static byte[] figureOffsets={17,18,18,18,17,17,17,17,17};
    public static byte[][]headOffsets={{16,22,20,18,15,23,17,18,16,22,19,21,29,23,12,20},{16,22,16,22,16,23,16,23,16,22,16,22},{14,22,14,24,14,23,14,22,15,22},{16,22,16,22,16,22,16,22,16,22,16,22,16,22,16,22,16,22},{16,22,16,22,16,22,16,22,16,20,16,22,16,22,16,22,16,22},{16,22,20,22,20,21,20,22,20,21,20,22,20,21,18,22,16,22},{16,22,16,22,16,22,16,21,16,22,16,22,16,22},{18,19,11,17,8,18,13,14,0,0,0,0,0,0,13,14,8,18,11,17,18,19},{16,22,16,22,16,22,16,22,16,22,16,22,16,22,16,22,16,22,16,22}};
    public static byte[][]headFrames={{0,1,2,3,4,5,5,6},{0,0,0,0,0,0},{0,0,0,0,0},{7,8,9,9,8,9,9,8,7},{0,10,11,12,12,12,11,10,0},{0,11,12,11,12,11,12,10,0},{0,7,2,2,2,7,0},{0,0,2,2,20,20,20,2,2,0,0},{10,11,10,11,12,13,14,15,15,15}};
    /**
     * This is 9, matching the nine rows of the per-sprite tables, and it must stay below
     * spriteIds.
     */
    public static byte spriteCount=(byte)spriteIds.length;
    public static byte ghostAnimCount=4;
    public static byte[][] ghostFrameCounts={{5,3,5,0},{6,3,6,0},{6,4,4,0},{5,4,4,0},{6,3,10,0}};
    /**
     * Twenty rows in five groups of four, each group ending with an empty row; there is one group
     * per row of ghostFrameCounts and ghostStripFrames.
     */
    public static byte[][] ghostFrameSequences={{0,1,2,3,4},{0,1,2},{0,0,1,2,3},{},{0,1,2,3,2,1},{0,1,2},{0,1,2,3,2,3},{},{0,1,2,3,4,5},{0,1,2,3},{0,1,2,3},{},{0,1,2,3,1},{0,1,2,3},{0,1,0,1},{},{0,1,2,3,2,1},{0,1,2},{0,1,2,0,3,4,5,4,5,0},{}};
    public static byte[][] ghostStripFrames={{5,3,4,0},{4,3,4,0},{6,4,4,0},{4,4,2,0},{4,3,6,0}};
    public static byte[] pedFrames={4,6};
    public static int[] skyColors={921102,1311788,12640700,12350012,595716};
    public static int[] groundColors={7825974,6065067,9333061,13944476,11061293};
    public static int[] backY={140,180,140,140,140};
    public static byte heatBarHeight=44;
    public static byte heatFillHeight=11+1;
    public static byte heatFillY=22;
    public static byte heatFillX=30;
    public static byte heatFillWidth=46;
    public static byte tilePixels=30;
    public static byte halfTilePixels=(byte)(tilePixels/(2));
    public static byte doubleTilePixels=(byte)(tilePixels<<1);
    private static byte iconSize=28;
    /**
     * Static fields are initialised in source order, so iconSize and tilePixels must stay above
     * the values derived from them. halfTilePixels is 15, doubleTilePixels 60 and
     * halfIconSize 14.
     */
    public static byte halfIconSize=(byte)(iconSize/(2));
	
}
