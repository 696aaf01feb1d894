/**
 * A node of Creature's A* path search: row and col are its cell, parentRow and parentCol the
 * cell it was reached from, and cost the steps taken from the start.
 */
public final class PathNode {
    public int row;
    public int col;
    public int parentRow;
    public int parentCol;
    public int cost;

    /**
     * Stores the five values as given; nothing here checks that the cell or parent lies on the map
     * or that the cost is not negative.
     */
    public PathNode(int row, int col, int parentRow, int parentCol, int cost) {
        this.row = row;
        this.col = col;
        this.parentRow = parentRow;
        this.parentCol = parentCol;
        this.cost = cost;
    }
}
