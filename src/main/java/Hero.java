/*
 * Holds the player's stats, task counters and position, and drives the player in two modes. On the
 * map, move checks the next step against map bounds, tile collision and region rectangles, then
 * updates mapX/mapY. It also scrolls the shared GameMap when the hero is past the screen middle.
 * In battle, beginAttack and updateAttack run a run-in, strike and return cycle that yields damage
 * once, while takeDamage and render show being hit. A hero is either built fresh through initStats
 * or restored from a Storage slot, where load reads the stored ints and initFromSave rebuilds
 * everything derived from level.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Player character. It walks on the map (mapX/mapY in map pixels) and fights in battle mode
 * (inBattle, drawX/baseY in screen pixels).
 */
public final class Hero {
    public static final String[] SAVE_KEYS = {"hero1", "hero2", "hero3", "hero4", "hero5"};
    public String dataPath = "/hero.dat";


    //UI
    public SpriteAnimation anim;
    public int money;
    public int level;
    public int exp;
    public int expToNext;

    public int maxHp;
    public int hp;

    public int attack;
    public int defense;
    public int critChance;

    public int moveStep = 8;
    public int facing;

    public int mapX;
    public int mapY;

    public int tileSize = 16;
    /**
     * Collision probes sit at offsets 0 and hitSize (14), just inside the 16-pixel tile.
     */
    public int hitSize = tileSize - 2;
    public GameMap map;

    public int taskIndex;
    public int taskCount;

    public int kills;
    public int killsNeeded;

    public boolean inBattle = false;
    /**
     * In battle the sprite starts 40 pixels left of the screen's right edge; updateAttack moves
     * drawX from here down to 40 and back.
     */
    public int startX = (GameConfig.screenWidth - 40);
    public int baseY = GameConfig.halfHeight;
    public int drawX = startX;
    public int phase = 0;
    public int flashTimer = 0;

    public boolean hurt = false;

    public Hero(GameMap map, int x, int y, int facing, int level) {
        this.map = map;
        mapX = x;
        mapY = y;
        this.facing = facing;
        this.level = level;
        initStats(level);
    }

    /**
     * load must run before initFromSave, because the derived stats are computed from the loaded
     * level.
     */
    public Hero(GameMap map, int slot) {
        this.map = map;
        load(slot);
        initFromSave();
    }

    public final boolean canTakeTask() {
        // Also true once the task's kills are done.
        return taskIndex == -1 || kills == killsNeeded;
    }

    public final int nextTaskIndex() {
        // Returns -1 instead of running past the last task.
        return taskIndex + 1 >= taskCount ? -1 : taskIndex + 1;
    }

    public final void advanceTask() {
        // After the last task the index wraps to -1 (no task): with 3 tasks, index 2 becomes -1.
        taskIndex++;
        if (taskIndex >= taskCount) taskIndex = -1;
    }

    /**
     * The task count is the first short of the task file. It stays 0 if the file can't be read.
     */
    private static int loadTaskCount() {
        short len = 0;
        DataInputStream in = ResourceUtil.openStream("/task/task");
        try {
            len = in.readShort();
            ResourceUtil.closeStream(in);
        } catch (Exception ignore) {
            if (in != null) {
                ResourceUtil.closeStream(in);
            }
        }
        return len;
    }

    private static int calcKillsNeeded(int level) {
        // At level 2 this is 5 plus 2 times a roll between 1 and 2, so 7 to 9.
        return 5 + level * MathUtil.randomInRange(1, 2);
    }

    /**
     * Writes nine ints in a fixed order that load must read back in the same order. Derived stats
     * are not stored; they are rebuilt from level. Returns whether the record was stored.
     */
    public final boolean save(int slot) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);

        try {
            dos.writeInt(mapX);
            dos.writeInt(mapY);
            dos.writeInt(money);
            dos.writeInt(level);
            dos.writeInt(exp);
            dos.writeInt(hp);
            dos.writeInt(taskIndex);
            dos.writeInt(kills);
            dos.writeInt(killsNeeded);
            byte[] buf = bos.toByteArray();
            boolean saved = Storage.saveBytes(SAVE_KEYS[slot], buf);

            dos.close();
            bos.close();
            return saved;
        } catch (Exception ignore) {
        }
        return false;
    }

    private void load(int slot) {
        byte[] bytes = Storage.loadBytes(SAVE_KEYS[slot]);
        ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
        DataInputStream dis = new DataInputStream(bis);
        try {
            // Ints are read back in the order save wrote them. facing is not stored and is set to
            // 1.
            mapX = dis.readInt();
            mapY = dis.readInt();
            facing = 1;
            money = dis.readInt();
            level = dis.readInt();
            exp = dis.readInt();
            hp = dis.readInt();
            taskIndex = dis.readInt();
            kills = dis.readInt();
            killsNeeded = dis.readInt();
            taskCount = loadTaskCount();

            dis.close();
            bis.close();
        } catch (Exception ignore) {
            // Any read failure resets the hero to fresh level-1 stats.
            initStats(1);
            return;

        }
    }

    /**
     * Sets up a new hero: no kills yet, no task is active (-1), and the hero has 500
     * gold.
     */
    private void initStats(int level) {
        taskCount = killsNeeded = calcKillsNeeded(level);
        kills = 0;

        // The task count comes from the task file, while killsNeeded keeps the value rolled from
        // level.
        taskCount = loadTaskCount();
        taskIndex = -1;

        money = 500;
        // initial stats
        this.level = level;
        exp = 0;
        expToNext = calcExpToNext(this.level);
        maxHp = calcMaxHp(this.level);
        hp = maxHp;
        attack = calcAttack(this.level);
        defense = calcDefense(level);
        critChance = 20;
        moveStep = 8;

        anim = new SpriteAnimation(dataPath);
        // Direction -1 only plays the idle animation for the current facing.
        move((byte) -1);
    }

    private void initFromSave() {
        maxHp = calcMaxHp(level);
        expToNext = calcExpToNext(level);
        attack = calcAttack(level);
        defense = calcDefense(level);
        critChance = 20;
        moveStep = 8;
        facing = 1;
        // A failed load has already built an animation in initStats.
        if (anim != null)
            anim.release();
        anim = new SpriteAnimation(dataPath);
        move((byte) -1);
    }

    public final void dispose() {
        anim.release();
        anim = null;
    }

    public final void addKill() {
        ++kills;
        if (kills > killsNeeded)
            kills = killsNeeded;
    }

    public final int heal(int percent) {
        int val = (percent * maxHp) / 100;
        hp += val;
        if (hp > maxHp)
            hp = maxHp;
        return val;
    }

    private static int calcExpToNext( int level )
    {
        // Level 3 needs 10 + 27 * 2 = 64, and at that level maxHp is 74, attack 12 and defense 6.
        return 10 + (level * level * level) * 2;
    }

    private static int calcMaxHp( int level )
    {
        return 50 + level * 8;
    }

    private static int calcAttack( int level )
    {
        return level << 2;
    }

    private static int calcDefense(final int level)
    {
        return level << 1;
    }

    private boolean rollCrit() {
        // critChance is a percentage: with 20, a draw below 20 is a crit.
        if (MathUtil.randomBelow(100) < critChance) return true;
        return false;
    }

    private boolean canMoveTo( byte direction )
    {
        int x = mapX;
        int y = mapY;
        switch(direction) {
            case 1:
                // Each case tests the position one step ahead, first against the map's pixel
                // bounds and then at the two corners of the leading edge. Moving right from x 32,
                // the new x is 40, and the probes are at x 54 on the top and bottom of the hit
                // box.
                if((y += moveStep) + tileSize > map.mapHeightPx) {
                    return false;
                }
                if(map.isBlocked(x, y + hitSize) || map.isBlocked(x + hitSize, y + hitSize)) {
                    return false;
                }
                break;
            case 0:
                y -= moveStep;
                if(y < 0)
                    return false;
                if(map.isBlocked(x, y) || map.isBlocked(x + hitSize, y))
                    return false;
                break;
            case 2:
                x -= moveStep;
                if(x < 0)
                    return false;
                if(map.isBlocked(x, y) || map.isBlocked(x, y + hitSize))
                    return false;
                break;
            case 3:
                x += moveStep;
                if(x + tileSize > map.mapWidthPx)
                    return false;
                if(map.isBlocked(x + hitSize, y) || map.isBlocked(x + hitSize, y + hitSize))
                    return false;
                break;
        }
        // blocked by the map's regions
        if(map.hitsRegion(x + 1, y + 1, hitSize, hitSize))
            return false;
        return true;
    }

    public final void move( byte direction )
    {
        // Idle animations use even indexes (0, 2, 4, 6 for up, down, left, right), and walking
        // uses the odd index after each. A blocked move still turns the hero toward that
        // direction.
        if((direction == -1) || !canMoveTo(direction)) {
            // play idle animation
            if(direction != -1)
                facing = direction;
            switch(facing) {
                case 0:
                    anim.play(0, true);
                    return;
                case 1:
                    anim.play(2, true);
                    return;
                case 2:
                    anim.play(4, true);
                    return;
                case 3:
                    anim.play(6, true);
                    return;
            }
            return;
        }
        facing = direction;
        // px/py is the hero's screen position, with py lowered by tileSize as in render. When the
        // hero is past the screen middle in the direction of travel the map scrolls too; with
        // moveStep and scrollStep both 8 the hero then stays put on screen. At a map edge scroll
        // returns false, so the hero walks toward the screen edge instead.
        int px = mapX - map.viewPxX;
        int py = mapY - map.viewPxY + tileSize;
        switch(facing) {
            case 0:
                if(py < GameConfig.halfHeight)
                    map.scroll((byte)1);
                mapY -= moveStep;
                anim.play(1, true);
                break;
            case 1:
                if(py > GameConfig.halfHeight)
                    map.scroll((byte)2);
                mapY += moveStep;
                anim.play(3, true);
                break;
            case 2:
                if(px < GameConfig.halfWidth)
                    map.scroll((byte)3);
                mapX -= moveStep;
                anim.play(5, true);
                break;
            case 3:
                if(px > GameConfig.halfWidth)
                    map.scroll((byte)4);
                mapX += moveStep;
                anim.play(7, true);
                break;
        }
    }

    public final void addMoney( int gold )
    {
        money += gold;
    }

    public final boolean gainExp(int amount) {
        exp += amount;
        // Only one level is gained per call and exp is never reduced, so expToNext acts as a
        // running-total threshold: 12 at level 1, 26 at level 2.
        if(exp >= expToNext) {
            levelUp();
            return true;
        }
        return false;
    }

    private void levelUp() {
        level++;
        maxHp = calcMaxHp(level);
        expToNext = calcExpToNext(level);
        attack = calcAttack(level);
        defense = calcDefense(level);
        // A level-up also refills hp to the new maximum.
        hp = maxHp;
    }

    public final void beginAttack() {
        // The first call only enters battle and shows the idle pose; each later call starts an
        // attack run and clears any hurt blink.
        if(!inBattle) {
            inBattle = true;
            anim.play(4); // 待机动作
            return;
        }
        phase = 1;
        anim.play(5, true); // 播放移动动画
        hurt = false;
        flashTimer = 0;
    }

    private int rollDamage()
    {
        // Uses the same crit encoding as the enemy: a crit is four times the normal roll and
        // negated, and takeDamage reads only the magnitude.
        if (rollCrit()) return -((attack + MathUtil.randomInRange(attack ,attack << 1))<<2);
        else return attack + MathUtil.randomInRange(attack,attack<<1);
    }

    public final int takeDamage( final int damage )
    {
        hurt = true;
        // For example, a 30-point hit against defense 6 costs 24 hp. If defense absorbs all of it,
        // a roll from randomInRange(1, 3) is taken instead, and hp stops at 0.
        int val = MathUtil.abs(damage) - defense;
        if(val <= 0)
            val = MathUtil.randomInRange(1,3);
        hp -= val;
        if(hp < 0)
            hp = 0;
        return  val;
    }

    public final int updateAttack() {
        int result = 0;
        switch(phase) {
            // Phase 1 runs left each frame until drawX is at most 40. Phase 2 waits for the attack
            // animation, resets to startX and returns the damage once. Phase 3 returns 0 until
            // beginAttack sets phase 1 again.
            case 1:
                drawX -= moveStep;
                if(drawX <= 40) {
                    anim.play(9, false); // 播放攻击动画
                    phase = 2;
                }
                break;
            case 2:
                if(anim.finished) {
                    drawX = startX; // 恢复原位
                    anim.play(4); // 恢复待机
                    phase = 3;
                    result = rollDamage();
                    // A rolled 0 becomes 1, so that only frames without a finished attack return
                    // 0.
                    return result == 0?1:result;
                }
                break;
        }
        return result;
    }

    public final void render( Graphics g )
    {
        if(inBattle) {
            if(hurt) {
                // 闪烁效果：偶数帧画，奇数帧不画
                flashTimer++;
                if (flashTimer % 2 == 0) {
                    anim.draw(g, drawX, baseY);
                }
                // 闪烁5帧后恢复正常
                if (flashTimer > 5) {
                    hurt = false;
                    flashTimer = 0;
                }
            }else {
                // 非被击中时正常显示
                anim.draw(g, drawX, baseY);
            }
            // A red 20-pixel background bar is drawn first, with the green hp bar drawn over it
            // below.
            Images.fillOrDrawRect(g, drawX,  baseY - 40, 20,  4,  0x00ff0000, true);
            // 血量条
            Images.fillOrDrawRect(g, drawX,  baseY - 40, MathUtil.proportion(hp, maxHp, 20, 100),  4,  0x0000ff00, true);
        } else {
            // On the map, the sprite is drawn at its map position minus the view origin, lowered
            // by one tile like the py used in move.
            int px = mapX - map.viewPxX;
            int py = mapY - map.viewPxY + tileSize;
            anim.draw(g, px, py);
        }
    }
}
