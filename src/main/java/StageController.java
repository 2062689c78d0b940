/*
 * Runs multi-frame loading steps for the startup and menu screens, chosen by the action code that
 * GameLoop.peekAction returns. Each update call performs one step of the matching routine and
 * moves the shared static progress toward 100. At 100, progress is reset and GameLoop.popAction is
 * called, except in the save-load and door cases, which push action 1 and return instead. paint
 * turns the same progress value into a loading bar.
 */
import javax.microedition.lcdui.Graphics;

public final class StageController {
    /**
     * Shared by every routine and by paint: each routine starts from 0, and a value of 100 or more
     * ends it.
     */
    public static int progress;

    public static void update() {
        switch(GameLoop.peekAction(true)) {
        case 9:
            newGame();
            break;

        case 30:
            loadGame(1);
            // A finished load pushes action 1 and returns, so the pop at the end of update is
            // skipped for this case.
            if(progress >= 100) {
                GameLoop.pushAction((byte)1);
                progress = 0;
                return;
            }
            break;

        case 14:
            loadGame(0);
            if(progress >= 100) {
                GameLoop.pushAction((byte)1);
                progress = 0;
                return;
            }
            break;

        case 29:
            startBattle();
            break;

        case 13:
            runMainMenuChoice();
            break;

        case 10:
            openHelp();
            break;

        case 6:
            buildMainMenu();
            break;

        case 5:
            // Cases 5, 7 and 17 each take one call. A negative id in logoImageIds pushes the next
            // pair (7, 17 or 6, each with 4); otherwise the image is loaded, the timer reset and
            // the action popped.
            if(GameLoop.logoImageIds[0] < 0) {
                GameLoop.pushActions((byte)7, (byte)4);
                progress = 0;
            } else {
                Images.loadImage(GameLoop.logoImageIds[0]);
                progress = 0;
                GameLoop.resetTimer();
                GameLoop.popAction();
            }
            break;

        case 7:
            if(GameLoop.logoImageIds[1] < 0) {
                GameLoop.pushActions((byte)17, (byte)4);
                progress = 0;
            } else {
                Images.loadImage(GameLoop.logoImageIds[1]);
                progress = 0;
                GameLoop.resetTimer();
                GameLoop.popAction();
            }
            break;

        case 18:
            enterDoor();
            if(progress >= 100) {
                progress = 0;
                GameLoop.pushAction((byte)1);
                return;
            }
            break;

        case 17:
            if(GameLoop.logoImageIds[2] < 0) {
                GameLoop.pushActions((byte)6, (byte)4);
                progress = 0;
            } else {
                Images.loadImage(GameLoop.logoImageIds[2]);
                progress = 0;
                GameLoop.resetTimer();
                GameLoop.popAction();
            }
            break;
        }
        // For example, newGame goes 0, 20, 40, 60, 80, 100 over five calls, and this block then
        // pops its action.
        if(progress >= 100) {
            progress = 0;
            GameLoop.popAction();
        }
    }

    /**
     * Any current map is disposed and the hero gets a null map. Steps run 0, 20, 30, 40, 50, 60,
     * then four default steps of 10 reach 100.
     */
    private static void startBattle() {
        switch(progress) {
        case 0:
            if(GameCanvas.instance.mapView != null)
                GameCanvas.instance.mapView.dispose();
            GameCanvas.instance.player = new Hero(null, 1);
            progress = 20;
            break;

        case 20:
            GameCanvas.instance.player.beginAttack();
            // The enemy takes the level and startX of the hero made in step 0, so this step must
            // follow it.
            GameCanvas.instance.enemy = new Enemy(GameCanvas.instance.player.level, GameCanvas.instance.player.startX);
            progress = 30;
            break;

        case 30:
            GameCanvas.instance.itemScreen = new ShopMenu(1);
            progress = 40;
            break;

        case 40:
            if(GameCanvas.instance.dialogPanel == null)
                GameCanvas.instance.dialogPanel = new Dialog();
            progress = 50;
            break;

        case 50:
            GameCanvas.instance.battleMenu = new ListMenu();
            // The battle menu has no background fill, alignment 33, and two items with type codes
            // 14 and 11.
            GameCanvas.instance.battleMenu.fillBackground = false;
            GameCanvas.instance.battleMenu.setAlign(33);
            GameCanvas.instance.battleMenu.addItem("\u653B\u51FB", (byte)14);
            GameCanvas.instance.battleMenu.addItem("\u7269\u54C1", (byte)11);
            progress = 60;
            break;

        default:
            progress += 10;
            break;
        }
    }

    /**
     * Steps go 0, 10, 20, 40, 50, and then 10 per call, so the ninth call reaches 100.
     */
    private static void loadGame(int slot) {
        switch(progress) {
        case 0:
            // Without stored records under the slot's map name, actions 9 and 4 are pushed (the
            // same pair the main menu's first item pushes) and progress stays 0.
            if(!Storage.hasRecords(GameMap.MAP_NAMES[slot])) {
                GameLoop.pushActions((byte)9, (byte)4);
                return;
            }
            GameCanvas.instance.mapView = new GameMap(slot);
            progress = 10;
            break;

        case 10:
            GameCanvas.instance.player = new Hero(GameCanvas.instance.mapView, slot);
            progress = 20;
            break;

        case 20:
            GameCanvas.instance.itemScreen = new ShopMenu(slot);
            progress = 40;
            break;

        case 40:
            if(GameCanvas.instance.dialogPanel == null)
                GameCanvas.instance.dialogPanel = new Dialog();
            progress = 50;
            break;

        default:
            progress += 10;
            break;
        }
    }

    /**
     * Loads the help text on the first call, then adds 20 per call, so the fifth call reaches 100.
     */
    private static void openHelp() {
        switch(progress) {
        case 0:
            GameCanvas.instance.helpScreen = new PagedText("/help.txt");
            progress = 20;
            break;

        default:
            progress += 20;
            break;
        }
    }

    private static void enterDoor() {
        switch(progress) {
        case 0:
            // The resource path is "/maps/" plus doorMapId, so doorMapId 3 gives "/maps/3".
            GameCanvas.instance.mapView = new GameMap((new StringBuffer()).append("/maps/").append(GameLoop.doorMapId).toString(), GameLoop.doorMapId);
            // centerOn takes row then column, while step 60 multiplies the column by tileW for
            // mapX and the row by tileH for mapY.
            GameCanvas.instance.mapView.centerOn(GameLoop.doorRow, GameLoop.doorCol);
            progress = 20;
            break;

        case 20:
            GameCanvas.instance.player = new Hero(GameCanvas.instance.mapView, 1);
            progress = 40;
            break;

        case 40:
            GameCanvas.instance.itemScreen = new ShopMenu(1);
            progress = 50;
            break;

        case 50:
            if(GameCanvas.instance.dialogPanel == null)
                GameCanvas.instance.dialogPanel = new Dialog();
            progress = 60;
            break;

        case 60:
            // Ties the hero created in step 20 to the map built in step 0.
            GameCanvas.instance.player.map = GameCanvas.instance.mapView;
            // For example, doorCol 5 with tileW 16 gives mapX 80.
            GameCanvas.instance.player.mapX = GameLoop.doorCol * GameCanvas.instance.mapView.tileW;
            GameCanvas.instance.player.mapY = GameLoop.doorRow * GameCanvas.instance.mapView.tileH;
            progress = 70;
            break;

        default:
            progress += 10;
            break;
        }
    }

    private static void newGame() {
        switch(progress) {
        case 0:
            GameCanvas.instance.mapView = new GameMap();
            progress = 20;
            break;

        case 20:
            GameMap map = GameCanvas.instance.mapView;
            // If no trigger of type 2 is found, the hero starts at tile 0,0 facing direction 0.
            int sp = map.triggers.indexOfType(0, (byte)2);
            int tx = 0;
            int ty = 0;
            byte dir = 0;
            if(sp >= 0) {
                // Dividing and then multiplying by the tile size snaps the spawn to a tile corner:
                // x 37 with tileW 16 gives tile 2 and pixel 32.
                tx = map.triggers.rects[sp].x / map.tileW;
                ty = map.triggers.rects[sp].y / map.tileH;
                dir = (byte)map.triggers.attrA[sp];
            }
            GameCanvas.instance.player = new Hero(map, tx * map.tileW, ty * map.tileH, dir, 1);
            progress = 40;
            break;

        case 40:
            GameCanvas.instance.itemScreen = new ShopMenu();
            progress = 60;
            break;

        default:
            progress += 20;
            break;
        }
    }

    private static void runMainMenuChoice() {
        ListMenu menu = GameCanvas.instance.mainMenu;
        // The type code is read before clearItems empties the menu.
        byte pick = menu.itemTypes[menu.selected];
        menu.clearItems();
        GameCanvas.instance.mainMenu = null;
        System.gc();
        // An unknown code pushes nothing and only resets progress to 0.
        switch(pick) {
        case 0:
            GameLoop.pushActions((byte)9, (byte)4);
            break;

        case 1:
            GameLoop.pushActions((byte)14, (byte)4);
            break;

        case 4:
            GameLoop.pushActions((byte)3, (byte)4);
            // With progress at 100, the final check in update pops an action and resets progress
            // during this same call.
            progress = 100;
            return;

        case 2:
            GameLoop.pushActions((byte)10, (byte)4);
            break;
        }
        progress = 0;
    }

    /**
     * Adds one item per frame; runMainMenuChoice switches on the type codes 0, 1, 2 and 4.
     */
    private static void buildMainMenu() {
        ListMenu menu = GameCanvas.instance.mainMenu;
        switch(progress) {
        case 0:
            menu = new ListMenu();
            menu.setAlign(3);
            // The menu is stored on the canvas so that later steps, which read it back at the top,
            // can add items to it.
            GameCanvas.instance.mainMenu = menu;
            progress = 10;
            break;

        case 10:
            menu.addItem("\u65B0\u6E38\u620F", (byte)0);
            progress = 20;
            break;

        case 20:
            menu.addItem("\u8BFB\u53D6\u6E38\u620F", (byte)1);
            progress = 30;
            break;

        case 30:
            menu.addItem("\u5E2E\u52A9", (byte)2);
            progress = 40;
            break;

        case 40:
            menu.addItem("\u9000\u51FA", (byte)4);
            progress = 50;
            break;

        default:
            progress += 10;
            break;
        }
    }

    public static void paint(Graphics g) {
        // The logo actions draw nothing here; the other actions get a black screen with a white
        // bar.
        switch(GameLoop.peekAction(true)) {
        case 5:
        case 7:
        case 17:
            return;
        }
        Images.fillOrDrawRect(g, 0, 0, GameConfig.screenWidth, GameConfig.screenHeight, 0, true);
        // With progress 50 on a 240-pixel-wide screen the bar is 120 wide, centred by subtracting
        // half its width from halfWidth and drawn 4 pixels tall.
        int barWidth = (progress * GameConfig.screenWidth) / 100;
        Images.fillOrDrawRect(g, GameConfig.halfWidth - (barWidth >> 1), GameConfig.halfHeight - 2, barWidth, 4, 0xffffff, true);
    }
}
