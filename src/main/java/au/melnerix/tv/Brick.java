package au.melnerix.tv;

/**
 * Only hp changes after construction. Position, row and maxHp stay fixed.
 */
public final class Brick {
    public int hp;
    public final int maxHp;
    public final int row;
    public final float x;
    public final float y;

    public Brick(float f, float f2, int i, int i2, int i3) {
        this.x = f;
        this.y = f2;
        this.hp = i;
        this.maxHp = i2;
        this.row = i3;
    }
}
