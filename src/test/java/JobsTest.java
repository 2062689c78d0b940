/*
 * Plays whole jobs end to end: each test boots a new headless game through Game, then drives it
 * with key presses, writing a field directly only to set up a case such as low hp or a stocked
 * item. The helpers build walks and menu picks from Game.hold and Game.press, which wait on an
 * observed field or time out, so one step has landed before the next key goes in. Most checks read
 * the state byte in GameLoop.actionHistory and the hero's fields. Several tests rely on the town
 * layout: the shopkeeper's region stops the hero at x 112 and a wall at x 48.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

/** One test a job, each on a freshly started game, driven by key presses as a player would. */
public class JobsTest {
    /**
     * The game from the latest start, kept so stop can end its loop; start replaces it without
     * closing the one before.
     */
    private Game game;

    private Game start() {
        game = new Game();
        return game;
    }

    @After
    public void stop() {
        // Stays null only if the Game constructor threw, and then there is no loop to end.
        if (game != null) {
            game.close();
        }
    }

    private static int item(Game g, int i) {
        // Slot 0 is the item the shop sells first and the one the menu tests heal with.
        return Array.getInt(g.get("itemScreen.counts"), i);
    }

    /** Walks right from the spawn until the shopkeeper stops the hero in front of him. */
    private static void toShopkeeper(Game g) {
        // 112 is where the walking test shows the shopkeeper's region stopping the hero; if he
        // never gets there, hold fails after its 15 second wait.
        g.hold(Game.RIGHT, "shopkeeper", () -> g.num("player.mapX") == 112);
    }

    /** Opens the in-game menu and picks the entry at the given steps down from the last pick. */
    private static void menu(Game g, int stepsDown) {
        g.press(Game.SOFT_LEFT);
        // Checking state 24 at once makes a pick from the wrong screen fail here instead of
        // sending keys somewhere else.
        assertEquals(24, g.state());
        // The menu keeps its cursor between openings, so steps count from the last pick: 0 then 1,
        // 1, 1 reaches status, tasks, items and save in turn.
        for (int i = 0; i < stepsDown; i++) {
            g.press(Game.DOWN);
        }
        g.press(Game.FIRE);
    }

    /** Walks from the town's spawn down through the south gate into the field. */
    private static void toField(Game g) {
        g.hold(Game.DOWN, "leaving the town", () -> g.state() != 9);
        // Other states can come between leaving the town and arriving, so the second wait asks for
        // state 1 itself.
        Game.await("field", () -> g.state() == 1);
    }

    private static void toBattle(Game g) {
        g.hold(Game.RIGHT, "a monster", () -> g.state() != 1);
        // Phase 0 and a built battleMenu mean the game takes commands again, so the next key is
        // not lost.
        Game.await("battle", () -> g.state() == 29 && g.num("player.phase") == 0 && g.get("battleMenu") != null);
    }

    @Test
    public void startUpShowsTheLogoThenTheMainMenu() {
        Game g = start();
        // Waiting for state 5 before the menu shows that the logo comes first.
        Game.await("logo", () -> g.state() == 5);
        g.atMainMenu();
        assertEquals(0, g.num("mainMenu.selected"));
        // UP from entry 0 wraps round to the last of the four entries.
        g.press(Game.UP);
        assertEquals(3, g.num("mainMenu.selected"));
    }

    @Test
    public void newGameStartsInTownAtTheSpawnPoint() {
        Game g = start().inTown();
        assertEquals(0, g.num("mapView.mapId"));
        // The first trigger of type 2 is the spawn; the hero stands on its rect snapped down to
        // the 16-pixel grid, so a rect at x 83 puts him at 16 * (83 / 16) = 80.
        int spawn = (Integer) g.call(g.get("mapView.triggers"), "indexOfType", 0, (byte) 2);
        Object rect = Array.get(g.get("mapView.triggers.rects"), spawn);
        assertEquals(g.num("player.mapX"), 16 * ((Integer) g.get(rect, "x") / 16));
        assertEquals(g.num("player.mapY"), 16 * ((Integer) g.get(rect, "y") / 16));
        assertEquals(500, g.num("player.money"));
        assertEquals(1, g.num("player.level"));
    }

    @Test
    public void walkingStepsEightPixelsStopsAtWallsAndScrolls() {
        Game g = start().inTown();
        List<Integer> xs = new ArrayList<>();
        xs.add(g.num("player.mapX"));
        // The key is pressed directly rather than through hold so every position can be sampled
        // while it is down.
        g.call(g.canvas, "keyPressed", Game.RIGHT);
        long end = System.currentTimeMillis() + 5000;
        // Polling every 2 ms records each distinct x, so a missed 8-pixel step shows up as a gap
        // in the list.
        while (System.currentTimeMillis() < end && xs.get(xs.size() - 1) != 112) {
            int x = g.num("player.mapX");
            if (xs.get(xs.size() - 1) != x) {
                xs.add(x);
            }
            Game.sleep(2);
        }
        // Still holding RIGHT for 300 ms after reaching 112 shows the region keeps blocking.
        Game.sleep(300);
        g.call(g.canvas, "keyReleased", Game.RIGHT);
        assertEquals(Arrays.asList(80, 88, 96, 104, 112), xs);
        assertEquals("the shopkeeper's region blocks", 112, g.num("player.mapX"));
        assertTrue("the view follows past the centre", g.num("mapView.viewPxX") > 0);

        // Holding on for 300 ms at x 48 shows the wall stops the hero, and the view is back at its
        // left edge.
        g.hold(Game.LEFT, "the wall", () -> g.num("player.mapX") == 48);
        g.hold(Game.LEFT, 300);
        assertEquals("the wall blocks", 48, g.num("player.mapX"));
        assertEquals(0, g.num("mapView.viewPxX"));

        g.hold(Game.UP, "the top edge", () -> g.num("player.mapY") == 0);
        g.hold(Game.UP, 300);
        assertEquals("the map edge blocks", 0, g.num("player.mapY"));

        assertEquals(0, g.num("mapView.viewPxY"));
        g.hold(Game.DOWN, "scrolling", () -> g.num("mapView.viewPxY") > 0);
        // mapY minus viewPxY plus 16 is the hero's lower edge on the screen, so the view only
        // begins to scroll once that edge is past y 110.
        assertTrue(g.num("player.mapY") - g.num("mapView.viewPxY") + 16 > 110);
    }

    @Test
    public void theSouthGateLeadsToItsTargetInTheField() {
        Game g = start().inTown();
        Object triggers = g.get("mapView.triggers");
        // The first type-1 trigger is the gate; attrA, attrB and attrC give the target map, row
        // and column, so row 3 and column 5 would put the hero at x 80, y 48.
        int door = ((int[]) g.call(triggers, "indicesOfType", 0, (byte) 1))[0];
        int map = Array.getShort(g.get("mapView.triggers.attrA"), door);
        int row = Array.getShort(g.get("mapView.triggers.attrB"), door);
        int col = Array.getShort(g.get("mapView.triggers.attrC"), door);
        toField(g);
        assertEquals(map, g.num("mapView.mapId"));
        assertEquals(col * 16, g.num("player.mapX"));
        assertEquals(row * 16, g.num("player.mapY"));
    }

    @Test
    public void theShopSellsWhatMoneyCovers() {
        Game g = start().inTown();
        toShopkeeper(g);
        // FIRE by the shopkeeper opens state 22 and a second FIRE enters the shop, state 27.
        g.press(Game.FIRE);
        assertEquals(22, g.state());
        g.press(Game.FIRE);
        assertEquals(27, g.state());
        // A purchase with 500 leaves 450, so the first item costs 50.
        g.press(Game.SOFT_LEFT);
        assertEquals(450, g.num("player.money"));
        assertEquals(1, item(g, 0));
        // With 10 in hand the same purchase changes neither money nor stock.
        g.set(g.get("player"), "money", 10);
        g.press(Game.SOFT_LEFT);
        assertEquals(10, g.num("player.money"));
        assertEquals(1, item(g, 0));
        g.press(Game.SOFT_RIGHT);
        assertEquals(1, g.state());
    }

    @Test
    public void talkingGivesTheFirstTaskThenChatter() {
        Game g = start().inTown();
        toShopkeeper(g);
        // DOWN then FIRE picks talking, state 23, instead of the shop.
        g.press(Game.FIRE).press(Game.DOWN).press(Game.FIRE);
        assertEquals(23, g.state());
        assertEquals(0, g.num("player.taskIndex"));
        String[] lines = (String[]) g.get("dialogPanel.lines");
        String task = (String) g.call("ResourceUtil", "readTextResource", "/task/0.txt");
        // The dialog lines rejoin to the task text without its bars, since wrapping splits lines
        // at each '|'.
        assertEquals(task.replace("|", ""), String.join("", lines));
        for (int i = 1; i < lines.length; i++) {
            g.press(Game.DOWN);
            assertEquals(i, g.num("dialogPanel.lineIndex"));
        }
        // A DOWN past the last line closes the dialog and returns to state 1.
        g.press(Game.DOWN);
        assertEquals(1, g.state());

        // Two FIREs reach talking again because the shop menu kept its selection; the lines shown
        // are then one of the dialog's own pages, and taskIndex stays 0.
        g.press(Game.FIRE).press(Game.FIRE);
        assertEquals("the shop menu keeps its selection", 23, g.state());
        Object chatter = g.get("dialogPanel.lines");
        assertTrue(Arrays.stream((Object[]) g.get("dialogPanel.pages")).anyMatch(page -> page == chatter));
        assertEquals(0, g.num("player.taskIndex"));
    }

    @Test
    public void theInGameMenuShowsStatusTasksUsesItemsAndSaves() {
        Game g = start().inTown();
        menu(g, 0);
        assertEquals(25, g.state());
        assertNotNull(g.get("statusScreen"));
        // Leaving a screen releases it, so statusScreen and taskScreen read back as null.
        g.press(Game.SOFT_LEFT);
        assertEquals(1, g.state());
        assertNull(g.get("statusScreen"));

        menu(g, 1);
        assertEquals(26, g.state());
        g.press(Game.SOFT_LEFT);
        assertEquals(1, g.state());
        assertNull(g.get("taskScreen"));

        menu(g, 1);
        assertEquals(28, g.state());
        g.set(g.get("player"), "hp", 10);
        g.press(Game.SOFT_LEFT);
        assertEquals("no item, no healing", 10, g.num("player.hp"));
        Array.setInt(g.get("itemScreen.counts"), 0, 1);
        g.press(Game.SOFT_LEFT);
        // Healing adds 30 percent of maxHp with integer division: with maxHp 45 the hp goes from
        // 10 to 10 + 13 = 23.
        assertEquals(10 + 30 * g.num("player.maxHp") / 100, g.num("player.hp"));
        assertEquals(0, item(g, 0));
        g.press(Game.SOFT_RIGHT);
        assertEquals(1, g.state());

        // The test expects no hero record before the first save.
        assertTrue(!(Boolean) g.call("Storage", "hasRecords", "hero1"));
        // One step on from items is save; it returns to state 1, sets showSaveMessage and writes
        // the three stores map1, hero1 and tool1.
        menu(g, 1);
        assertEquals(1, g.state());
        assertTrue((Boolean) g.get("GameCanvas.showSaveMessage"));
        assertTrue((Boolean) g.call("Storage", "hasRecords", "map1"));
        assertTrue((Boolean) g.call("Storage", "hasRecords", "hero1"));
        assertTrue((Boolean) g.call("Storage", "hasRecords", "tool1"));

        ((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(new MemoryRecordStoreManager() {
            @Override
            public int getSizeAvailable(RecordStoreImpl store) {
                // Reporting no space left makes the next save fail; menu(g, 0) picks save again
                // because the cursor stayed on it.
                return 0;
            }
        });
        menu(g, 0);
        assertFalse("a save into full storage is not shown as done", (Boolean) g.get("GameCanvas.showSaveMessage"));
    }

    @Test
    public void battlesAreWonLostAndHealedIn() {
        Game g = start().inTown();
        toField(g);
        toBattle(g);

        int enemyHp = g.num("enemy.hp");
        int heroHp = g.num("player.hp");
        // FIRE picks the first battle command; the waits see the monster's hp fall, then the
        // hero's, with phase back at 0.
        g.press(Game.FIRE);
        Game.await("the hero's blow", () -> g.num("enemy.hp") < enemyHp);
        Game.await("the monster's answer", () -> g.num("player.phase") == 0 && g.num("player.hp") < heroHp);

        g.set(g.get("player"), "hp", 10);
        Array.setInt(g.get("itemScreen.counts"), 0, 1);
        // DOWN then FIRE opens the items screen from the battle, and using one returns to state 29
        // with phase 3.
        g.press(Game.DOWN).press(Game.FIRE);
        assertEquals(28, g.state());
        g.press(Game.SOFT_LEFT);
        assertEquals(29, g.state());
        assertEquals(10 + 30 * g.num("player.maxHp") / 100, g.num("player.hp"));
        assertEquals("the monster's turn", 3, g.num("player.phase"));
        Game.await("the monster's answer", () -> g.num("player.phase") == 0);

        // The expected totals are taken before the kill, since the rewards are added when the
        // battle is won.
        int exp = g.num("player.exp") + g.num("enemy.rewardExp");
        int money = g.num("player.money") + g.num("enemy.rewardGold");
        g.set(g.get("enemy"), "hp", 1);
        // UP moves the cursor back from items to the attack.
        g.press(Game.UP).press(Game.FIRE);
        Game.await("victory", () -> g.state() == 30);
        g.press(Game.SOFT_LEFT);
        Game.await("back in the field", () -> g.state() == 1 && g.get("player") != null);
        // The field reached through the south gate here is map 1.
        assertEquals(1, g.num("mapView.mapId"));
        assertEquals(exp, g.num("player.exp"));
        assertEquals(money, g.num("player.money"));

        toBattle(g);
        // A monster that cannot be killed in one blow and a hero on 1 hp make the next exchange a
        // defeat, state 31.
        g.set(g.get("enemy"), "hp", 100000);
        g.set(g.get("player"), "hp", 1);
        g.press(Game.FIRE);
        Game.await("defeat", () -> g.state() == 31);
        g.press(Game.SOFT_LEFT);
        g.atMainMenu();
    }

    @Test
    public void loadingRestoresTheSavedGameOrStartsANewOne() {
        Game g = start().inTown();
        toShopkeeper(g);
        // Buys one item, then leaves the shop, so money is 450 and the item count is 1 before
        // saving.
        g.press(Game.FIRE).press(Game.FIRE).press(Game.SOFT_LEFT).press(Game.SOFT_RIGHT);
        // From a fresh cursor three steps down is save; one more step picks the entry that leaves
        // for the main menu, the same one the last test reaches by wrapping up.
        menu(g, 3);
        menu(g, 1);
        // DOWN and FIRE on the main menu pick the load entry, which puts the saved game straight
        // into state 1.
        g.atMainMenu().press(Game.DOWN).press(Game.FIRE);
        Game.await("the saved game", () -> g.state() == 1);
        assertEquals(0, g.num("mapView.mapId"));
        assertEquals(112, g.num("player.mapX"));
        assertEquals(80, g.num("player.mapY"));
        assertEquals(450, g.num("player.money"));
        assertEquals(1, item(g, 0));
        g.close();

        // The test expects a newly started game to find no save, so the load entry starts a new
        // game in the town with 500.
        Game fresh = start().atMainMenu();
        fresh.press(Game.DOWN).press(Game.FIRE);
        Game.await("a new game", () -> fresh.state() == 9);
        assertEquals(500, fresh.num("player.money"));
    }

    @Test
    public void helpPagesWrapAndReturnToTheMainMenu() {
        Game g = start().atMainMenu();
        // Entry 2 of the main menu opens help, state 10.
        g.press(Game.DOWN).press(Game.DOWN).press(Game.FIRE);
        Game.await("help", () -> g.state() == 10);
        int pages = g.num("helpScreen.pageCount");
        // Two pages at least are needed for wrapping to differ from staying put.
        assertTrue(pages >= 2);
        g.press(Game.DOWN);
        assertEquals(1, g.num("helpScreen.pageIndex"));
        // UP from page 1 reaches page 0 and then wraps to the last page.
        g.press(Game.UP).press(Game.UP);
        assertEquals(pages - 1, g.num("helpScreen.pageIndex"));
        g.press(Game.SOFT_LEFT);
        g.atMainMenu();
        assertNull(g.get("helpScreen"));
    }

    @Test
    public void theMainMenuEntryLeavesTheGameAndExitEndsTheMidlet() {
        Game g = start().inTown();
        // UP from the first in-game menu entry wraps to the last, which leaves for the main menu
        // and releases the hero.
        g.press(Game.SOFT_LEFT).press(Game.UP).press(Game.FIRE);
        g.atMainMenu();
        assertNull(g.get("player"));
        // UP from entry 0 wraps to entry 3, exit; the MIDlet ends with 3 in the state byte, the
        // value close itself writes.
        g.press(Game.UP).press(Game.FIRE);
        Game.await("the MIDlet's end", g::ended);
        assertEquals(3, g.state());
    }
}
