import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Paints whichever screen matches the current GameLoop action code and forwards key events into
 * GameConfig's key bitmask.
 */
public final class GameCanvas extends Canvas {

    // Active screens
    public GameConfig settings;        // device configuration
    public GameMap   mapView;          // tile map renderer
    public Hero      player;           // hero character
    public ListMenu  mainMenu;         // main menu (state 6)
    public ListMenu  shopMenu;         // shop menu drawn over the map (state 22)
    public ListMenu  gameMenu;         // in-game menu drawn over the map (state 24)
    public PagedText helpScreen;       // help screen (state 10)
    public Dialog    dialogPanel;      // dialog drawn over the map (state 23)
    public PagedText statusScreen;     // hero status screen (state 25)
    public PagedText taskScreen;       // quest/task screen (state 26)
    public ShopMenu  itemScreen;       // goods to buy (27) or items to use (28)
    public Enemy     enemy;            // enemy in battle (state 29)
    public ListMenu  battleMenu;       // battle menu, drawn in hero phase 0
    public PagedText messageScreen;    // generic text screen (states 30 and 31)

    public DigitPopups digitPopups;    // floating number effects

    // Soft-key labels
    public static String confirmLabel  = "确定";
    public static String menuLabel     = "菜单";
    public static String saveSuccessLabel = "保存成功";

    // Save-success notification
    public static boolean showSaveMessage = false;
    public static long    saveMessageTime = 0L;

    public static GameCanvas instance;

    public GameCanvas(GameConfig config) {
        digitPopups = new DigitPopups();
        // instance is set before GameLoop is constructed, so code reached from that constructor
        // can already find this canvas through it.
        instance    = this;
        this.settings = config;

        // Use full-screen mode when layout spacing > 0 and padding == 0
        if (GameConfig.layoutSpacing > 0 && GameConfig.layoutPadding == 0) {
            super.setFullScreenMode(true);
        }

        new GameLoop(GameLet.instance, this);
    }

    public final void paint(Graphics g) {
        // Action codes with no case, and screens whose field is still null, paint nothing for that
        // frame.
        switch (GameLoop.peekAction(false)) {

            case 1:
            case 9:
                if (mapView != null && player != null) {
                    mapView.render(g);
                    // The hero is drawn between the map and renderLayer, so that layer ends up
                    // over the hero where they overlap. States 22 to 24 keep the same three-step
                    // order.
                    player.render(g);
                    // Repaint the map layer at the hero's position
                    mapView.renderLayer(g, player.mapX,
                            player.mapY + player.tileSize, 16, 1);

                    // Soft key bar
                    g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                    // The clip set just above spans the whole screen, so a clip left by the map
                    // renders can't cut off the labels.
                    g.setColor(0xFFFFFF);
                    // The label side follows orientation, the same flag that picks bit 0x20 or
                    // 0x40 as FIRE in GameConfig.isActionPressed.
                    if (GameConfig.orientation == 0) {
                        // Bottom-left alignment
                        g.drawString(menuLabel, 0, GameConfig.screenHeight,
                                Graphics.BOTTOM | Graphics.LEFT);
                    } else {
                        // Bottom-right alignment
                        g.drawString(menuLabel,
                                GameConfig.screenWidth, GameConfig.screenHeight,
                                Graphics.BOTTOM | Graphics.RIGHT);
                    }

                    // "Save success" banner
                    if (showSaveMessage) {
                        // Black strip one font line tall across the top, with the label centred on
                        // it. It stays up for as long as showSaveMessage is true.
                        Images.fillOrDrawRect(g, 0, 0,
                                GameConfig.screenWidth, GameConfig.font.getHeight(),
                                0, true);
                        g.setColor(0xFFFFFF);
                        g.drawString(saveSuccessLabel,
                                GameConfig.halfWidth, 0,
                                Graphics.TOP | Graphics.HCENTER);
                    }
                }
                break;

            case 4:
                StageController.paint(g);
                break;

            case 5:
                // Full-screen image on a white background
                Images.fillOrDrawRect(g, 0, 0, GameConfig.screenWidth, GameConfig.screenHeight,
                        0xFFFFFF, true);
                Images.drawSpriteClipped(g, GameLoop.logoImageIds[0], 0,
                        GameConfig.halfWidth, GameConfig.halfHeight, Graphics.HCENTER | Graphics.VCENTER);
                break;

            case 6:
                if (mainMenu != null) {
                    mainMenu.paint(g);
                }
                break;

            case 7:
                // Full-screen image on a white background
                Images.fillOrDrawRect(g, 0, 0, GameConfig.screenWidth, GameConfig.screenHeight,
                        0xFFFFFF, true);
                Images.drawSpriteClipped(g, GameLoop.logoImageIds[1], 0,
                        GameConfig.halfWidth, GameConfig.halfHeight, Graphics.HCENTER | Graphics.VCENTER);
                break;

            case 10:
                if (helpScreen != null) {
                    helpScreen.paint(g);
                    // Title and soft key are drawn after helpScreen.paint so they sit on top of
                    // it, and the clip is widened again first.
                    g.setColor(0xFFFFFF);
                    g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                    // Title: "帮助" centered at top
                    g.drawString("帮助", GameConfig.halfWidth, 5,
                            Graphics.TOP | Graphics.HCENTER);
                    // Bottom soft-key: confirm
                    if (GameConfig.orientation == 0) {
                        g.drawString(confirmLabel,
                                0, GameConfig.screenHeight,
                                Graphics.BOTTOM | Graphics.LEFT);
                    } else {
                        g.drawString(confirmLabel,
                                GameConfig.screenWidth, GameConfig.screenHeight,
                                Graphics.BOTTOM | Graphics.RIGHT);
                    }
                }
                break;

            case 17:
                // Full-screen image on a white background
                Images.fillOrDrawRect(g, 0, 0, GameConfig.screenWidth, GameConfig.screenHeight,
                        0xFFFFFF, true);
                Images.drawSpriteClipped(g, GameLoop.logoImageIds[2], 0,
                        GameConfig.halfWidth, GameConfig.halfHeight, Graphics.HCENTER | Graphics.VCENTER);
                break;

            case 22:
                if (mapView != null && player != null) {
                    mapView.render(g);
                    player.render(g);
                    mapView.renderLayer(g, player.mapX,
                            player.mapY + player.tileSize, 16, 1);
                }
                // The panel is painted last so it covers the map.
                if (shopMenu != null) shopMenu.paint(g);
                break;

            case 23:
                if (mapView != null && player != null) {
                    mapView.render(g);
                    player.render(g);
                    mapView.renderLayer(g, player.mapX,
                            player.mapY + player.tileSize, 16, 1);
                }
                if (dialogPanel != null) dialogPanel.paint(g);
                break;

            case 24:
                if (mapView != null && player != null) {
                    mapView.render(g);
                    player.render(g);
                    mapView.renderLayer(g, player.mapX,
                            player.mapY + player.tileSize, 16, 1);
                }
                if (gameMenu != null) gameMenu.paint(g);
                break;

            case 25:
                if (statusScreen != null) {
                    statusScreen.paint(g);
                    g.setColor(0xFFFFFF);
                    g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                    g.drawString("状态", GameConfig.halfWidth, 5,
                            Graphics.TOP | Graphics.HCENTER);
                    if (GameConfig.orientation == 0) {
                        g.drawString(confirmLabel, 0, GameConfig.screenHeight,
                                Graphics.BOTTOM | Graphics.LEFT);
                    } else {
                        g.drawString(confirmLabel, GameConfig.screenWidth, GameConfig.screenHeight,
                                Graphics.BOTTOM | Graphics.RIGHT);
                    }
                }
                break;

            case 26:
                if (taskScreen != null) {
                    taskScreen.paint(g);
                    g.setColor(0xFFFFFF);
                    g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                    g.drawString("任务", GameConfig.halfWidth, 5,
                            Graphics.TOP | Graphics.HCENTER);
                    if (GameConfig.orientation == 0) {
                        g.drawString(confirmLabel, 0, GameConfig.screenHeight,
                                Graphics.BOTTOM | Graphics.LEFT);
                    } else {
                        g.drawString(confirmLabel, GameConfig.screenWidth, GameConfig.screenHeight,
                                Graphics.BOTTOM | Graphics.RIGHT);
                    }
                }
                break;

            // itemScreen is painted without a null check, so it must be set before either state
            // is entered.
            case 27:
            case 28:
                // Shop / result screen
                itemScreen.paint(g);
                break;

            case 29:
                // Battle on a black background; draw order depends on the hero's phase
                Images.fillOrDrawRect(g, 0, 0, GameConfig.screenWidth, GameConfig.screenHeight, 0, true);
                // Unless both enemy and player exist, only the black fill is drawn.
                if (enemy != null && player != null) {
                    // Phases other than 0 to 3 draw only the floating numbers.
                    switch (player.phase) {
                        case 0:
                            // Enemy, then hero, then the battle menu
                            enemy.render(g);
                            player.render(g);
                            // battleMenu has no null check, so it must be set whenever the hero is in
                            // phase 0.
                            battleMenu.paint(g);
                            break;
                        case 1:
                        case 2:
                            // Enemy, then hero
                            enemy.render(g);
                            player.render(g);
                            break;
                        case 3:
                            // Hero first, enemy painted over it
                            player.render(g);
                            enemy.render(g);
                            break;
                    }
                    // draw also moves and expires the popups, so they advance only while state 29
                    // is being painted.
                    digitPopups.draw(g);   // floating numbers (always on top)
                }
                break;

            case 30:
            case 31:
                if (messageScreen != null) {
                    messageScreen.paint(g);
                    g.setColor(0xFFFFFF);
                    g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                    // Bottom soft-key: confirm
                    if (GameConfig.orientation == 0) {
                        g.drawString(confirmLabel, 0, GameConfig.screenHeight,
                                Graphics.BOTTOM | Graphics.LEFT);
                    } else {
                        g.drawString(confirmLabel, GameConfig.screenWidth, GameConfig.screenHeight,
                                Graphics.BOTTOM | Graphics.RIGHT);
                    }
                }
                break;
        }
    }

    // Forward key events to the global input state
    public final void keyPressed(int keyCode) {
        // The return value is dropped, so unmapped keys are ignored.
        GameConfig.pressKey(keyCode);
    }

    public final void keyReleased(int keyCode) {
        GameConfig.releaseKey(keyCode);
    }

    /**
     * Pointer input is ignored and only keys drive the game.
     */
    public final void pointerPressed(int x, int y) {}
    public final void pointerDragged(int x, int y) {}
    public final void pointerReleased(int x, int y) {}
}
