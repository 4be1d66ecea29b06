/*
 * Keeps the current waypoint in target. advance moves to the next pair only when the owner is
 * blocked or within moveStep of it on both axes.
 */
package unnamed;

/** walks an owner round a cycled path of map points (x0,y0,x1,y1,..) */
public final class PathFinder {
    public int[] path;
    public PlayerActor owner;
    public int index;
    public ShortPair target;

    /**
     * path needs at least two values, or start and the modulo in advance fail.
     */
    public PathFinder(int[] path, PlayerActor owner) {
        this.path = path;
        this.owner = owner;
        this.target = new ShortPair();
        start();
    }

    public final void start() {
        index = 0;
        target.first = (short) path[0];
        target.second = (short) path[1];
    }

    public final void advance() {
        if (owner.blocked || (Math.abs(target.first - owner.x) <= owner.moveStep
                && Math.abs(target.second - owner.y) <= owner.moveStep)) {
            // Masking drops an odd trailing value. With 6 or 7 values, index 4 wraps to 0.
            index = (index + 2) % (path.length & ~1);
            target.first = (short) path[index];
            target.second = (short) path[index + 1];
        }
    }
}
