import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameCore extends GameScreen implements Runnable {

    /**
     * Utilitário para renderizar texto com fontes bitmap customizadas.
     */
    private FontRenderer textRenderer = new FontRenderer();

    private Image backgroundImage;

    /**
     * Destaque do item selecionado na lista.
     */
    private Image backgroundImage2;

    /**
     * Cursor desenhado sobre o item selecionado.
     */
    private Image arrowImage;

    private Image cursorImage;

    /**
     * Imagem da tecla, desenhada no canto inferior.
     */
    private Image bgImage;

    /** Largura do recorte da imagem da tecla. */
    private int bottomBarHeight;

    /** Posição X do texto e largura do recorte do cursor. */
    private int cellSize;

    /** 0 na fase 1, senão 1. */
    private byte gridVisible = 0;

    private boolean exitRequested = false;

    /** Índice da área atual. */
    private byte areaIndex;

    /** Período do scroll horizontal do fundo. */
    private int parallaxWidth = 64;

    // ═════════════════════════════════════════════════════════════
    // CAMPOS — grade e tiles
    // ═════════════════════════════════════════════════════════════

    /** Deslocamento horizontal do fundo. */
    private int offsetX = 0;

    /** Deslocamento vertical do fundo. */
    private int offsetY = 0;

    /** Mapa de tiles: cada byte é um código de tile. */
    private byte[] tileMap = new byte[100];

    /** Largura do mapa em tiles. */
    private int mapWidth;

    private int cameraCenterX;
    private int cameraCenterY;
    private int spawnTileX;
    private int spawnTileY;

    /** Tamanho do tile em pixels. */
    private byte tileSize = 24;

    private int tileSizeFixed = tileSize << 8;
    /**
     * Division binds tighter than the shift, so this is (24 / 2) << 8 = 3072, with 8 fraction
     * bits. Both values are fixed when the object is built and do not follow later changes to
     * tileSize.
     */
    private int halfTileFixed = tileSize / 2 << 8;

    private int phase;
    private int cameraX = 0;
    private int cameraY = 0;
    private int subTileX;
    private int subTileY;
    private int mapOriginX;
    private int mapOriginY;
    private int playerX2;
    private int playerY2;
    private int playerX;
    private int playerY;
    private int scaledTouchX;
    private int scaledTouchY;

    // ═════════════════════════════════════════════════════════════
    // CAMPOS — entidades (arrays paralelos)
    // ═════════════════════════════════════════════════════════════

    /** Número de entidades em uso. */
    private int entityCount = 0;

    private int[] entityX = new int[8];
    private int[] entityY = new int[8];

    /** Coordenadas X das entidades em pixels. */
    private int[] effectX = new int[8];

    /** Coordenadas Y das entidades em pixels. */
    private int[] effectY = new int[8];

    /**
     * Converte as posições do mundo para a tela, atualiza a câmera e o
     * scroll do fundo, e trata as teclas de saída.
     */
    private void updateView() {
        // ── Escala de coordenadas do mundo para tela ────────────
        // playerX/Y (fixed-point) → tiles → pixels
        scaledTouchX = ((playerX * AdvertLayout.menuHeight >> 8) / tileSize);
        // One tile of fixed-point position (6144) becomes menuHeight pixels: 6144 * M >> 8 = 24M,
        // and 24M / 24 = M.
        scaledTouchY = ((playerY * AdvertLayout.menuHeight >> 8) / tileSize);

        // The camera follows the player only in phase 1; in any other phase it keeps its last
        // value.
        if (phase == 1){
            cameraX = scaledTouchX;
            cameraY = scaledTouchY;
        }

        // ── Sub-pixel para renderização de tiles ────────────────
        subTileX = (cameraX - super.halfWidth) % AdvertLayout.menuHeight;
        // Java's % and / truncate toward zero, so when cameraX is less than halfWidth, subTileX is
        // negative and mapOriginX rounds up; for example, -5 with menuHeight 24 gives origin 0 and
        // remainder -5.
        subTileY = (cameraY - super.halfHeight) % AdvertLayout.menuHeight;

        // ── Origem do mapa na câmera ────────────────────────────
        mapOriginX = (cameraX - super.halfWidth) / AdvertLayout.menuHeight;
        mapOriginY = (cameraY - super.halfHeight) / AdvertLayout.menuHeight;

        // ── Entidades: coordenadas world → tiles → pixels ───────
        for (int i = 0; i < entityCount; i++) {
            effectX[i] = ((entityX[i] * AdvertLayout.menuHeight >> 8) / tileSize);
            effectY[i] = ((entityY[i] * AdvertLayout.menuHeight >> 8) / tileSize);
        }

        // ── Scroll dos backgrounds ──────────────────────────────
        // Parallax: divide by 4 for slow scroll.
        offsetX = -(cameraX / 4 % parallaxWidth);
        // For cameraX 300, 300 / 4 = 75, 75 % 64 = 11, so offsetX = -11.
        offsetY = AdvertLayout.widths[areaIndex] - cameraY / 4;

        gridVisible = (byte)(!(phase == 1) ? 1 : 0);

        if ((super.keyStates[6] > super.cursorState) ||
            (super.keyStates[13] > super.cursorState)) {
            super.musicPlayer.stopPlayer();
            exitRequested = true;
            ((GameScreen)this).setState(-2, 4);
            buildTouchAreas();
        }
    }

    /**
     * Procura o tile 47 em volta da posição do jogador e guarda
     * a posição inicial.
     */
    private void findStartPosition() {
        int i;
        int j;
        try {
            // This scans the 3x3 block around playerX2/playerY2, column by column, and the first
            // tile 47 found wins.
            for (i = -1; i < 2; i++) {
                for (j = -1; j < 2; j++) {
                    // The index is row-major, so a column offset at the left or right map edge
                    // wraps into the neighbouring row. An out-of-range index is caught below and
                    // ends the search with the spawn fields unchanged.
                    if (this.tileMap[(this.playerY2 + j) * this.mapWidth + this.playerX2 + i] == 47) {
                        this.cameraCenterX = (this.playerX2 + i) * this.tileSizeFixed + this.halfTileFixed;
                        // X lands on the tile centre, but Y lands half a tile above the tile's top
                        // edge.
                        this.cameraCenterY = (this.playerY2 + j) * this.tileSizeFixed - this.halfTileFixed;
                        this.spawnTileX = this.playerX2 + i;
                        this.spawnTileY = this.playerY2 + j;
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
    private void paintMap(Graphics g) {
        g.setColor(0, 0, 0);               // black
        g.fillRect(0, 0, super.screenWidth, super.screenHeight);

        // ── Language menu list ──────────────────────────────────
        int yStart = (super.screenHeight - textRenderer.lineHeight * super.maxLang) >> 1;

        // Selection highlight
        g.drawImage(backgroundImage2, 0, yStart + super.language * textRenderer.lineHeight, Graphics.TOP|Graphics.LEFT);

        for (int i = 0; i < super.maxLang; i++) {
            textRenderer.drawString(super.langTexts[i], cellSize, yStart + i * textRenderer.lineHeight, Graphics.TOP|Graphics.LEFT, g);
        }

        // Cursor at the selected item y.
        g.setClip(super.frameCounter % 2, yStart + super.language * textRenderer.lineHeight,
                cellSize, super.screenHeight);
        // Alternating 0 and 1 each frame makes the cursor shake by one pixel, and the clip width
        // cellSize keeps it left of the text.
        g.drawImage(this.arrowImage, super.frameCounter % 2, yStart + super.language * textRenderer.lineHeight, Graphics.TOP|Graphics.LEFT);

        // ── Bottom button ───────────────────────────────────────
        if (GameScreen.swapFireKeys) {
            g.setClip(super.screenWidth - 2 - bottomBarHeight - GameScreen.unusedA, 0,
                    bottomBarHeight, super.screenHeight);
            // 36 is Graphics.BOTTOM|LEFT, so the image sits 2 px above the bottom edge, cropped to
            // bottomBarHeight wide.
            g.drawImage(this.bgImage, super.screenWidth - 2 - bottomBarHeight - GameScreen.unusedA, super.screenHeight - 2, 36);
        } else {
            g.setClip(2 + GameScreen.unusedA, 0, bottomBarHeight, super.screenHeight);
            g.drawImage(this.bgImage, 2 + GameScreen.unusedA, super.screenHeight - 2, 36);
        }
    }
}
