/*
 * Builds one battle opponent whose stats and rewards scale with level, then runs it through a
 * per-frame attack cycle. update steps a three-state machine: start the run animation, move posX
 * right until it nears boundX, then wait for the attack animation and return the rolled damage
 * once. takeDamage lowers hp and sets hit, and render turns that into a short blink before drawing
 * the hp bar. After dispose the animation is gone, so update and render must not be called again.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class Enemy {
    public SpriteAnimation anim;
    public int hp;
    public int maxHp;
    public int attackPower;
    public int defense;
    public int critChance;
    public int moveStep;
    public int rewardGold;
    public int rewardExp;
    public int homeX;
    public int posX;
    public int posY;
    public int boundX;
    public int state;

    public boolean hit = false;

    public int flashTimer = 0;

    public Enemy(int level, int boundX) {
        DataInputStream in = ResourceUtil.openStream("/emeny/emeny");
        int fileCount = 0;
        try {
            fileCount = in.readByte();
        }catch(Exception ignore) {
            fileCount = 1;
        }
        ResourceUtil.closeStream(in);
        this.boundX = boundX;
        anim = new SpriteAnimation("/emeny/" + MathUtil.randomBelow(fileCount) + ".dat");
        maxHp = initialHp(level);
        hp = maxHp;
        attackPower = initialAttack(level);
        defense = initialDefense(level);
        critChance = 10;
        moveStep = 8;
        homeX = 16;
        posX = homeX;
        posY = GameConfig.halfHeight;
        state = 0;
        // Gold and experience are each rolled between (level + 5) * 2 and (level + 5) * 4, so at
        // level 3 that is between 16 and 32.
        rewardGold = MathUtil.randomInRange((level + 5)<<1,((level + 5)<<2));
        rewardExp = MathUtil.randomInRange((level + 5)<<1,((level + 5)<<2));
        anim.play(0);
    }

    public final void dispose() {
        anim.release();
        anim = null;
    }

    private static int initialHp( int level )
    {
        return 50 + level * MathUtil.randomInRange(8,10);
    }

    private static int initialAttack( int level )
    {
        return level << 1;
    }

    private static int initialDefense( int level )
    {
        return level << 1;
    }

    private boolean rollCrit() {
        if (MathUtil.randomBelow(100) <= critChance) return true;
        return false;
    }

    private int rollDamage()
    {
        // A critical hit comes back negated and four times the normal size. takeDamage only uses
        // the absolute value, so the sign marks the crit and the magnitude is the damage.
        if (rollCrit()) return -((attackPower + MathUtil.randomInRange(attackPower,attackPower<<1))<<2);
        else return attackPower + MathUtil.randomInRange(attackPower,attackPower<<1);
    }

    public final int takeDamage(int damage) {
        int val = MathUtil.abs(damage) - defense;
        if(val <= 0)
            val = MathUtil.randomInRange(1,3);
        hp -= val;
        if(hp < 0)
            hp = 0;
        hit = true;
        flashTimer = 0;
        return val;
    }

    public final int update() {
        switch (state) {
            case 0:
                anim.play(1, true);
                state = 1;
                break;
            case 1:
                posX += moveStep;
                if (posX >= boundX - 16) {
                    anim.play(2, false);
                    state = 2;
                }
                break;
            case 2:
                if (anim.finished) {
                    posX = homeX;
                    anim.play(0);// idle
                    state = 0;
                    int val = rollDamage();
                    // A rolled 0 becomes 1 because 0 is what every other frame returns, so any
                    // non-zero result means an attack landed this frame.
                    return val == 0?1:val;
                }
                break;
        }
        return 0;
    }

    public final void render(Graphics g) {
        if(hit) {
            // 闪烁效果：偶数帧画，奇数帧不画
            flashTimer++;
            // flashTimer is raised before this test, so the sprite is drawn on counts 2, 4 and 6
            // and skipped on 1, 3 and 5, and hit clears at count 6.
            if (flashTimer % 2 == 0) {
                anim.draw(g, posX, posY);
            }
            // 闪烁5帧后恢复正常
            if (flashTimer > 5) {
                hit = false;
                flashTimer = 0;
            }
        }else {
            // 非被击中时正常显示
            anim.draw(g, posX, posY);
        }
        Images.fillOrDrawRect(g, posX,  posY - 40, 20,  4,  0x00ff0000, true);
        Images.fillOrDrawRect(g, posX,  posY - 40, MathUtil.proportion(hp, maxHp, 20, 100),  4,  0x0000ff00, true);
    }
}
