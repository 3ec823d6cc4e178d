/*
 * Keeps one player's place, pose and turn, and carries out what PlayerPair decides each tick. move
 * runs it within its half, swing starts a stroke timer, and strike or serve send the ball with
 * BallManager.hit. Both strike and serve end in struck, which passes the turn in the serving flag
 * to the other player, sets the canvas's hit flags and restarts the racket sound. animate runs
 * after the moves each tick: it counts the swing down, chooses the pose and steps the sprite
 * through canvas.poseTable.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

/**
 * One player on the court. Side 0 is the near half (y 512 to 1024), played by the human with
 * character 1 and sprite sheet 1; side 1 the far half (y 0 to 512), played by the computer with
 * character 2 and sheet 0. fixedX and fixedY are world units shifted left 8, and the body, the
 * serve and the strokes are here; PlayerPair decides where it runs and when it strikes.
 */
final class TennisPlayer
{

    public TennisPlayer(TennisCanvas owner, int index)
    {
        canvas = owner;
        side = index;
        character = index + 1;
        sprite = TennisCanvas.createSprite(index == 0 ? 1 : 0);
        baseX = 512;
        if(side == 0)
        {
            baseY = 768;
            courtMinY = 512;
            courtMaxY = 1024;
        } else
        {
            baseY = 256;
            courtMinY = 0;
            courtMaxY = 512;
        }
        state = 1;
        // The human starts as receiver in the left half; PlayerPair then places both players for
        // the serve.
        setReceive(side == 0);
    }

    /**
     * Places the server behind its baseline, in the left half (x below 512) when leftHalf is set
     * and in the right half otherwise, so the serve crosses to the other one.
     */
    public void setServe(boolean leftHalf)
    {
        // y 1040 and -16 lie 16 units behind the baselines at 1024 and 0, and x is 100 units off
        // the middle.
        place(leftHalf ? 412 : 612, side == 0 ? 1040 : -16);
        serving = true;
    }

    /**
     * Places the receiver on its baseline, in the left half when leftHalf is set.
     */
    public void setReceive(boolean leftHalf)
    {
        // Receivers stand 24 units inside their baseline and 250 units off the middle.
        place(leftHalf ? 262 : 762, side == 0 ? 1000 : 24);
        serving = false;
    }

    private void place(int x, int y)
    {
        fixedX = x << 8;
        fixedY = y << 8;
    }

    /**
     * Ready for a new point: no swing and no waiting.
     */
    public void resetPosition()
    {
        waitTicks = 0;
        hitPending = false;
        hitTimer = 0;
    }

    public void release()
    {
        TennisCanvas.freeSprite(sprite);
    }

    public int getDepth()
    {
        return fixedY >> 8;
    }

    /**
     * Runs by dx and dy world units, kept inside this player's own half and a margin around the
     * court.
     */
    public void move(int dx, int dy)
    {
        // The bounds are x -150..1174, and y 600..1174 for the near player and -150..424 for the
        // far one, so neither comes within 88 units of the net.
        int x = TennisCanvas.clampValue(fixedX >> 8, dx, -150, 1174);
        int y = TennisCanvas.clampValue(fixedY >> 8, dy, side == 0 ? 600 : -150, side == 0 ? 1174 : 424);
        place(x, y);
        moving = dx != 0 || dy != 0;
        // A sideways step sets the pose before up or down does; with no step the pose is kept, and
        // animate shows the player standing.
        if(dx < 0)
            pose = 3;
        else
        if(dx > 0)
            pose = 4;
        else
        if(dy < 0)
            pose = 1;
        else
        if(dy > 0)
            pose = 2;
    }

    /**
     * Starts a swing of SWING_TICKS; a swing started with a key reaches further.
     */
    public void swing(boolean keyed)
    {
        hitPending = true;
        hitTimer = SWING_TICKS;
        keyedSwing = keyed;
        pose = 7;
    }

    /**
     * Whether this player may strike the ball now: it is this player's turn, the ball is alive
     * and has not bounced twice, a serve (or a machine ball) has bounced once, and the ball is
     * no higher than a smash and within reachX across and reachY along.
     */
    public boolean canStrike(int reachX, int reachY)
    {
        BallManager ball = canvas.ball;
        BallPoint point = ball.points[ball.current];
        // serving means it is this player's turn to strike; a ball that has bounced twice is out
        // of play.
        if(!serving || !point.active || canvas.pointResult != 0 || canvas.bounceCount > 1)
            return false;
        if(canvas.bounceCount == 0 && !canvas.serveChecked)
            return false;
        int dx = (point.x >> 8) - (fixedX >> 8);
        int dy = (point.y >> 8) - (fixedY >> 8);
        // Example: a ball 60 across and 30 along at height 100 is within the default reach of 80
        // by 48; at height 150 it is not.
        return ball.height() <= 140 && dx >= -reachX && dx <= reachX && dy >= -reachY && dy <= reachY;
    }

    /**
     * Strikes the ball to land on targetX, targetY of the other half at speed, passing the net
     * at overNet. The stroke hands the ball to the other player and plays the racket sound while
     * music is on.
     */
    public void strike(int targetX, int targetY, int speed, int overNet, boolean keyed)
    {
        BallManager ball = canvas.ball;
        BallPoint point = ball.points[ball.current];
        int dx = (point.x >> 8) - (fixedX >> 8);
        // Volley means no bounce since the last hit, smash means a ball above 90, and dive means a
        // ball beyond REACH_X across, which only the keyed reach of 110 allows.
        volleying = canvas.bounceCount == 0;
        smashing = ball.height() > 90;
        diving = dx < -REACH_X || dx > REACH_X;
        // The priority is smash, dive, volley, then groundstroke, each in a left or right variant
        // by which side the ball is on.
        if(smashing)
            pose = 14;
        else
        if(diving)
            pose = dx < 0 ? 18 : 19;
        else
        if(volleying)
            pose = dx < 0 ? 12 : 11;
        else
            pose = dx < 0 ? 8 : 7;
        // The ball keeps 4/5 of its pace after the bounce: speed 42 gives 33.
        ball.hit(point.x >> 8, point.y >> 8, ball.height(), targetX, targetY, speed, speed * 4 / 5, overNet);
        struck(keyed);
    }

    /**
     * Serves from where the player stands, at the serve's height, towards world y targetY and
     * offsetX aside from the middle of the box across from the server's half.
     */
    public void serve(int offsetX, int targetY, boolean keyed)
    {
        BallManager ball = canvas.ball;
        pose = 23;
        // State 1 ends the serving state, so PlayerPair stops calling serve.
        state = 1;
        // A server left of the middle aims at the box around x 768, and one right of it at the box
        // around 256.
        int targetX = ((fixedX >> 8) < 512 ? 768 : 256) + offsetX;
        ball.hit(fixedX >> 8, fixedY >> 8, ball.serveHeight, targetX, targetY, ball.serveSpeed, ball.serveSpeed * 3 / 4, BallManager.NET_HEIGHT + 12);
        struck(keyed);
    }

    private void struck(boolean keyed)
    {
        // hitPending keeps a new swing from starting until animate runs the timer out.
        hitPending = true;
        hitTimer = SWING_TICKS;
        canvas.hitRegistered = true;
        // tutorialHit records only a keyed stroke or serve by the human.
        if(keyed && side == 0)
            canvas.tutorialHit = true;
        // Passing the turn means this player may not strike again until the other strikes back.
        serving = false;
        TennisPlayer other = canvas.playerPair.players[1 - side];
        if(other != null)
        {
            other.serving = true;
            // The computer gets -2..-7 as its reaction delay; the human's waitTicks is set to 0.
            other.waitTicks = side == 0 ? -2 - TennisCanvas.rndGenerator.nextInt(6) : 0;
        }
        Player player = canvas.music;
        // settings[1] of 0 means music on. The clip restarts from time 0 on each stroke, and its
        // exceptions are ignored.
        if(TennisCanvas.settings[1] == 0 && player != null)
            try
            {
                player.stop();
                player.setMediaTime(0L);
                player.start();
            }
            catch(Exception exception) { }
    }

    /**
     * Picks the animation for this tick: the stroke while the swing lasts, cheering in states 4
     * and 5, running or standing ready otherwise.
     */
    public void animate()
    {
        if(hitTimer > 0)
        {
            // While the timer runs, the stroke pose set by swing or strike stays; hitPending
            // clears on the last tick.
            hitTimer--;
            if(hitTimer == 0)
                hitPending = false;
        } else
        if(state == 4)
            pose = 20;
        else
        if(state == 5)
            pose = 21;
        else
        if(state == 3)
            pose = 24;
        else
        if(!moving)
            pose = 6;
        // Cleared every tick, so a player that does not call move on the next tick shows standing.
        moving = false;
        // character 1 or 2 picks column 0 or 1 of poseTable.
        TennisCanvas.setSpriteAnim(sprite, canvas.poseTable[pose][character - 1]);
        TennisCanvas.stepSprite(sprite);
    }

    public void draw(Graphics g)
    {
        int x = fixedX >> 8;
        int y = fixedY >> 8;
        TennisCanvas.drawSpriteAnim(g, sprite, canvas.worldToScreenX(x, y), canvas.worldToScreenY(y), 0);
    }

    static final int SWING_TICKS = 6;
    static final int REACH_X = 80;
    static final int REACH_Y = 48;
    TennisCanvas canvas;
    public int sprite;
    public int side;
    public int character;
    /**
     * 1 receiving or in the rally, 3 about to serve, 4 cheering a point, 5 the match won.
     */
    public int state;
    /**
     * True while it is this player's turn to strike; struck hands it to the other player.
     */
    public boolean serving;
    public int baseX;
    public int baseY;
    public int fixedX;
    public int fixedY;
    public int courtMinY;
    public int courtMaxY;
    public boolean celebrating;
    public boolean hitPending;
    public int hitTimer;
    boolean keyedSwing;
    public boolean volleying;
    public boolean smashing;
    public boolean diving;
    public int shotDirX;
    public int shotDepth;
    /**
     * Ticks until the computer reacts to a ball: a stroke sets it below 0, and it counts up.
     */
    public int waitTicks;
    /**
     * 6 is the standing pose.
     */
    int pose = 6;
    boolean moving;
}
