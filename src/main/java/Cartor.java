/**
 * A node of Creature's A* path search: x is the row and y the column of its cell, parentX and
 * parentY the cell it was reached from, and cost the steps taken from the start.
 */
public final class Cartor {
    public int x;
    public int y;
    public int parentX;
    public int parentY;
    public int cost;

    public Cartor(int x, int y, int parentX, int parentY, int cost) {
        this.x = x;
        this.y = y;
        this.parentX = parentX;
        this.parentY = parentY;
        this.cost = cost;
    }
}
