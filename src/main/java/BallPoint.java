/**
 * A ball on the court: x across and y along it, in world units (0 to 1024) shifted left 8. An
 * inactive point is no ball in play.
 */
final class BallPoint
{

    /**
     * Copied from the ball's state by BallManager.update after each tick.
     */
    public int x;
    public int y;
    public boolean active;
}
