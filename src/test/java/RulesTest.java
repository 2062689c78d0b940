/*
 * Checks the rules under the jobs by calling the game's own classes through Game.call, make, get
 * and set, with no key travelling through a canvas. One game is booted to the main menu and its
 * loop ended before any test, so the static fields these tests touch, such as the key bits, the
 * action history, the image counts and the record stores, change only as the tests change them.
 * Those fields outlive each test, so a test that depends on them resets them first; maps, heroes,
 * menus and text are built fresh inside each test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on, called on the game's own classes in the emulator's class loader.
 * The game loop is stopped first, so that the tests alone drive the shared state.
 */
public class RulesTest {
    private static Game g;

    @BeforeClass
    public static void startAndStopTheLoop() {
        g = new Game().atMainMenu();
        // Ending the loop stops it writing shared state, while the game's classes stay reachable
        // through the emulator's class loader.
        g.close();
    }

    private int keys() {
        // A bitmask of the keys held down, one bit a key.
        return g.num("GameConfig.keyState");
    }

    private boolean action(int action) {
        return (Boolean) g.call("GameConfig", "isActionPressed", action, false);
    }

    @Test
    public void keysSetTheirOwnBitAndReleaseOnlyIt() {
        g.set("GameConfig", "keyState", 0);
        // pressKey returns 0 for a known code: UP sets bit 0x001 and the digit 2 (code 50) sets
        // 0x200, so both give 0x201.
        assertEquals(0, g.call("GameConfig", "pressKey", Game.UP));
        assertEquals(0, g.call("GameConfig", "pressKey", 50));
        assertEquals(0x201, keys());
        assertEquals(0, g.call("GameConfig", "releaseKey", Game.UP));
        assertEquals("the digit 2 is the second up key", 0x200, keys());
        assertTrue(action(0));
        // An unknown code returns 1 and leaves the mask as it was.
        assertEquals("an unknown code is ignored", 1, g.call("GameConfig", "pressKey", 99));
        assertEquals(0x200, keys());
        g.call("GameConfig", "releaseKey", 50);
        assertFalse(action(0));
        // The left soft key counts as action 8 and not as action 3.
        g.call("GameConfig", "pressKey", Game.SOFT_LEFT);
        assertTrue("the left soft key fires when orientation is 0", action(8));
        assertFalse(action(3));

        g.set("GameConfig", "keyState", 0);
        // The character values of '*' and '#' serve as key codes.
        g.call("GameConfig", "pressKey", (int) '*');
        g.call("GameConfig", "pressKey", (int) '#');
        assertEquals(0, g.call("GameConfig", "releaseKey", (int) '*'));
        assertEquals(0, g.call("GameConfig", "releaseKey", (int) '#'));
        assertEquals("star and hash let go too", 0, keys());
    }

    @Test
    public void consumingAKeyClearsEveryKey() {
        g.set("GameConfig", "keyState", 0);
        g.call("GameConfig", "pressKey", Game.UP);
        g.call("GameConfig", "pressKey", Game.RIGHT);
        // With UP (0x01) down, a 0x09 mask can only pass if RIGHT holds bit 0x08, and 0x11 fails
        // because bit 0x10 is up.
        assertTrue((Boolean) g.call("GameConfig", "consumeKey", 0x09, false));
        assertFalse("every bit of the mask must be down", (Boolean) g.call("GameConfig", "consumeKey", 0x11, false));
        // UP is still down here, so consuming with false left the bits alone; consuming with true
        // clears every bit, RIGHT too.
        assertTrue((Boolean) g.call("GameConfig", "consumeKey", 0x01, true));
        assertEquals(0, keys());
    }

    private byte[] history() {
        return (byte[]) g.get("GameLoop.actionHistory");
    }

    @Test
    public void theActionStackKeepsOneLevelAndStateTwoAnother() {
        // The history is written in place, since the game reads this very array.
        System.arraycopy(new byte[] {0, 0, 0}, 0, history(), 0, 3);
        // After pushing 9 and then 4, peeking with false gives 4 and with true gives 9.
        g.call("GameLoop", "pushActions", (byte) 9, (byte) 4);
        assertEquals((byte) 4, g.call("GameLoop", "peekAction", false));
        assertEquals((byte) 9, g.call("GameLoop", "peekAction", true));
        g.call("GameLoop", "popAction");
        g.call("GameLoop", "popAction");
        assertArrayEquals("a second pop changes nothing", new byte[] {9, 9, 0}, history());

        // Pushing 1 then 2 onto {9, 9, 0} gives {2, 1, 9}, and one pop gives {1, 9, 9}.
        g.call("GameLoop", "pushAction", (byte) 1);
        g.call("GameLoop", "pushAction", (byte) 2);
        assertArrayEquals(new byte[] {2, 1, 9}, history());
        g.call("GameLoop", "popAction");
        assertArrayEquals(new byte[] {1, 9, 9}, history());
    }

    private Object town() {
        Object map = g.make("GameMap", "/maps/0", 0);
        // Centring on 0, 0 puts the view at the top-left corner, where the scroll test starts.
        g.call(map, "centerOn", 0, 0);
        return map;
    }

    private Object hero(Object map, int x, int y) {
        return g.make("Hero", map, x, y, 1, 1);
    }

    private static int num(Object target, String field) {
        return ((Number) g.get(target, field)).intValue();
    }

    /** Moves the hero one step and returns where he stands, as x * 1000 + y. */
    private int step(Object hero, int direction) {
        // Directions as these asserts show them: 0 up, 1 down, 2 left, 3 right, each an 8-pixel
        // step.
        g.call(hero, "move", (byte) direction);
        // The hero at x 80, y 88 comes back as 80088; the packing holds while y stays below 1000.
        return num(hero, "mapX") * 1000 + num(hero, "mapY");
    }

    @Test
    public void theHeroStopsAtWallsRegionsAndEdges() {
        Object map = town();
        assertEquals("a free step", 80 * 1000 + 88, step(hero(map, 80, 80), 1));
        Object atShop = hero(map, 112, 80);
        assertEquals("the shopkeeper's region", 112 * 1000 + 80, step(atShop, 3));
        // A blocked step still turns the hero, so facing changes even though he does not move.
        assertEquals("a blocked step still turns him", 3, num(atShop, "facing"));
        assertEquals("the wall", 48 * 1000 + 80, step(hero(map, 48, 80), 2));
        assertEquals("the top edge", 160 * 1000, step(hero(map, 160, 0), 0));
        assertEquals("the left edge", 160, step(hero(map, 0, 160), 2));
        // The hero is 16 pixels wide, so the furthest x he can stand on is the map width less 16.
        int right = num(map, "mapWidthPx") - 16;
        assertEquals("the right edge", right * 1000 + 160, step(hero(map, right, 160), 3));
        int bottom = num(map, "mapHeightPx") - 16;
        assertEquals("the bottom edge", 160 * 1000 + bottom, step(hero(map, 160, bottom), 1));
    }

    @Test
    public void experienceRaisesOneLevelAtATime() {
        Object hero = hero(town(), 80, 80);
        int need = num(hero, "expToNext");
        // gainExp returns true only on a level-up: one point short gives false and the last point
        // gives true.
        assertFalse((Boolean) g.call(hero, "gainExp", need - 1));
        assertTrue((Boolean) g.call(hero, "gainExp", 1));
        assertEquals(2, num(hero, "level"));
        // exp is not reset at a level-up, and hp is refilled to the new maxHp.
        assertEquals("exp is kept over a level-up", need, num(hero, "exp"));
        assertEquals(num(hero, "maxHp"), num(hero, "hp"));
        // Even a huge gain raises just one level, from 2 to 3.
        assertTrue((Boolean) g.call(hero, "gainExp", 100000));
        assertEquals(3, num(hero, "level"));
    }

    @Test
    public void damageIsReducedByDefenseButNeverToNothing() {
        Object hero = hero(town(), 80, 80);
        int hp = num(hero, "hp");
        int defense = num(hero, "defense");
        // An amount of -(defense + 10) takes exactly 10 hp.
        assertEquals("a crit counts by its size", 10, g.call(hero, "takeDamage", -(defense + 10)));
        // Damage no bigger than the defense still takes between 1 and 3 hp.
        int taken = (Integer) g.call(hero, "takeDamage", defense);
        assertTrue(taken >= 1 && taken <= 3);
        assertEquals(hp - 10 - taken, num(hero, "hp"));
        // hp is clamped at 0 rather than going below it.
        g.call(hero, "takeDamage", 100000);
        assertEquals(0, num(hero, "hp"));
    }

    /** Scrolls until the map refuses, and returns how many steps it took. */
    private int scrollAll(Object map, int direction) {
        int steps = 0;
        while ((Boolean) g.call(map, "scroll", (byte) direction)) {
            // The cap of 100 stops the loop if the map never refuses a scroll.
            assertTrue(++steps < 100);
        }
        return steps;
    }

    @Test
    public void theViewScrollsOnlyWithinTheMap() {
        Object map = town();
        // In the corner, directions 1 and 3 refuse at once, and one scroll in direction 2 is
        // undone by exactly one scroll in direction 1.
        assertEquals(0, scrollAll(map, 1));
        assertEquals(0, scrollAll(map, 3));
        assertTrue((Boolean) g.call(map, "scroll", (byte) 2));
        assertEquals("a part-tile scroll can go back at the top", 1, scrollAll(map, 1));
        assertEquals(0, num(map, "viewPxY"));

        // After scrolling as far as possible the other way, the view ends inside the map and less
        // than one tile short of each far edge.
        assertTrue(scrollAll(map, 2) > 0);
        assertTrue(scrollAll(map, 4) > 0);
        int screenW = g.num("GameConfig.screenWidth");
        int screenH = g.num("GameConfig.screenHeight");
        assertTrue(num(map, "viewPxX") + screenW <= num(map, "mapWidthPx"));
        assertTrue(num(map, "viewPxY") + screenH <= num(map, "mapHeightPx"));
        assertTrue(num(map, "viewPxX") + screenW > num(map, "mapWidthPx") - 16);
        assertTrue(num(map, "viewPxY") + screenH > num(map, "mapHeightPx") - 16);
    }

    @Test
    public void theShopSellsAndUsesTheItemUnderTheCursor() {
        Object shop = g.make("ShopMenu");
        int[] counts = (int[]) g.get(shop, "counts");
        // purchase returns what it spends: 49 buys nothing and 50 buys the first item.
        assertEquals("too little money buys nothing", 0, g.call(shop, "purchase", 49));
        assertEquals(50, g.call(shop, "purchase", 50));
        assertEquals(1, counts[0]);
        // consumeItem returns 30 for each item used and 0 once the slot is empty.
        assertEquals(30, g.call(shop, "consumeItem"));
        assertEquals("none left, nothing used", 0, g.call(shop, "consumeItem"));
        assertEquals(0, counts[0]);

        // With two rows showing, four downs go from item 0 to item 3 and then stay, so offset 2
        // plus cursor 1 points at item 3, which costs 400.
        g.set(shop, "visibleRows", 2);
        for (int i = 0; i < 4; i++) {
            g.call(shop, "moveDown");
        }
        assertEquals("the window scrolls at the bottom row and stops at the last item", 1, num(shop, "cursor"));
        assertEquals(2, num(shop, "offset"));
        assertEquals(400, g.call(shop, "purchase", 100000));
        assertEquals(1, counts[3]);
        for (int i = 0; i < 4; i++) {
            g.call(shop, "moveUp");
        }
        assertEquals(0, num(shop, "cursor"));
        assertEquals(0, num(shop, "offset"));
    }

    @Test
    public void listMenusWrapAndHoldThirteenItems() {
        Object menu = g.make("ListMenu");
        // Thirteen items are accepted; addItem returns false for the fourteenth and the count
        // stays 13.
        for (int i = 0; i < 13; i++) {
            assertTrue((Boolean) g.call(menu, "addItem", "x", (byte) i));
        }
        assertFalse((Boolean) g.call(menu, "addItem", "x", (byte) 13));
        assertEquals(13, num(menu, "count"));
        // Previous from item 0 wraps to 12, and next from 12 wraps to 0.
        g.call(menu, "selectPrevious");
        assertEquals(12, num(menu, "selected"));
        g.call(menu, "selectNext");
        assertEquals(0, num(menu, "selected"));

        g.call(menu, "clearItems");
        assertTrue("a cleared menu takes items again", (Boolean) g.call(menu, "addItem", "y", (byte) 0));
        assertEquals(1, num(menu, "count"));
        // Painting on a 10 by 10 image only shows that the one-item menu draws without throwing.
        g.call(menu, "paint", Image.createImage(10, 10).getGraphics());
    }

    @Test
    public void anOutlineStaysWithinItsWidthAndHeight() {
        Image image = Image.createImage(10, 10);
        // The false argument asks for an outline, and its far corner is the pixel at 9, 9 rather
        // than 10, 10.
        g.call("Images", "fillOrDrawRect", image.getGraphics(), 0, 0, 10, 10, 0xff0000, false);
        int[] corner = new int[1];
        // Reads one pixel at 9, 9; the mask drops the alpha byte so only the colour is compared.
        image.getRGB(corner, 0, 1, 9, 9, 1, 1);
        assertEquals("the bottom-right corner is drawn", 0xff0000, corner[0] & 0xffffff);
    }

    @Test
    public void mapSpritesHoldAndReleaseTheirOwnImages() {
        int[] refs = (int[]) g.get("Images.refCounts");
        // Maps built by earlier tests are never disposed, so the counts are compared with a
        // snapshot rather than with zero.
        int[] before = refs.clone();
        Object sprites = g.get(g.make("GameMap", "/maps/0", 0), "decorLayer");
        int id = Array.getByte(g.get(sprites, "imageIds"), 0);
        // Building the town's decor layer takes one reference on image 4 and none on image 0, and
        // dispose gives that reference back.
        assertEquals("the shopkeeper's image", 4, id);
        assertEquals(before[id] + 1, refs[id]);
        assertEquals(before[0], refs[0]);
        g.call(sprites, "dispose");
        assertEquals(before[id], refs[id]);
    }

    private String[] wrap(String text, int width) {
        // wrapText takes the game's font, the text and a width in pixels.
        return (String[]) g.call("ResourceUtil", "wrapText", g.get("GameConfig.font"), text, width);
    }

    @Test
    public void textWrapsAtBarsAndAtTheWidth() {
        assertArrayEquals(new String[] {"ab", "cd"}, wrap("ab|cd", 1000));
        int width = (Integer) g.call(g.get("GameConfig.font"), "stringWidth", "ab");
        // A width of exactly "ab" makes "abcd" break after two letters; empty text still gives one
        // empty line.
        assertArrayEquals(new String[] {"ab", "cd"}, wrap("abcd", width));
        assertArrayEquals(new String[] {""}, wrap("", 1000));
    }

    @Test
    public void pagedTextCountsPartPagesAndWraps() {
        // The second argument is the same for each PagedText, so linesPerPage read from a one-line
        // text holds for the longer ones.
        int perPage = num(g.make("PagedText", "x", 30), "linesPerPage");
        StringBuilder text = new StringBuilder("0");
        for (int i = 1; i < perPage; i++) {
            text.append('|').append(i);
        }
        // Joining perPage numbers with bars fills exactly one page, so with 4 lines a page
        // "0|1|2|3" is one page and "|last" adds a second.
        assertEquals(1, num(g.make("PagedText", text.toString(), 30), "pageCount"));
        Object pages = g.make("PagedText", text + "|last", 30);
        assertEquals(2, num(pages, "pageCount"));
        // prevPage from page 0 wraps to the last page, and nextPage from there wraps back to 0.
        g.call(pages, "prevPage");
        assertEquals(1, num(pages, "pageIndex"));
        g.call(pages, "nextPage");
        assertEquals(0, num(pages, "pageIndex"));
    }

    @Test
    public void triggerSearchesFindTypesFromAStartOrNothing() {
        Object triggers = g.get(town(), "triggers");
        // A type that is absent gives -1 from indexOfType but null, not an empty array, from
        // indicesOfType.
        assertEquals(-1, g.call(triggers, "indexOfType", 0, (byte) 9));
        assertNull(g.call(triggers, "indicesOfType", 0, (byte) 9));
        assertEquals(0, g.call(triggers, "indexOfType", 0, (byte) 2));
        // The town's one type-2 trigger is at index 0, so a search from 1 finds nothing; its one
        // type-1 trigger is at index 2.
        assertEquals(-1, g.call(triggers, "indexOfType", 1, (byte) 2));
        assertArrayEquals(new int[] {2}, (int[]) g.call(triggers, "indicesOfType", 0, (byte) 1));
    }

    @Test
    public void aFullPoolOfPopupsDropsTheNext() {
        Object popups = g.make("DigitPopups");
        for (int i = 0; i < 5; i++) {
            // spawn returns the slot it used, 0 to 4; once all five are taken it returns -1 and
            // the popup is dropped.
            assertEquals(i, g.call(popups, "spawn", -12, 0, 0, 1, 0));
        }
        assertEquals(-1, g.call(popups, "spawn", 3, 0, 0, 1, 0));
        // The first slot holds the digits 1 and 2 for the -12 it was spawned with; the sign is not
        // among them.
        assertArrayEquals(new int[] {1, 2}, (int[]) Array.get(g.get(popups, "digitSlots"), 0));
    }

    @Test
    public void anUnreadableMapRecordFallsBackToTheTown() {
        // A two-byte map1 record is too short to read, so the map built from the saved record
        // falls back to the town, with its 24 columns.
        g.call("Storage", "saveBytes", "map1", new byte[] {0, 0});
        Object map = g.make("GameMap", 0);
        assertEquals("/maps/0", g.get(map, "mapPath"));
        assertEquals(0, num(map, "mapId"));
        assertEquals(24, num(map, "columns"));
    }

    @Test
    public void storageKeepsOneRecordAStore() {
        // loadBytes on a store with no record gives null, and that call does not make the store
        // count as having records.
        assertFalse((Boolean) g.call("Storage", "hasRecords", "rules"));
        assertNull(g.call("Storage", "loadBytes", "rules"));
        assertFalse("an empty store has no records", (Boolean) g.call("Storage", "hasRecords", "rules"));
        g.call("Storage", "saveBytes", "rules", new byte[] {1, 2});
        assertTrue((Boolean) g.call("Storage", "hasRecords", "rules"));
        // A second save replaces the first, so loading gives back only {3}.
        g.call("Storage", "saveBytes", "rules", new byte[] {3});
        assertArrayEquals(new byte[] {3}, (byte[]) g.call("Storage", "loadBytes", "rules"));
    }
}
