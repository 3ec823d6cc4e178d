/*
 * Moves the one ball in play in fixed point. hit turns a start, a target, a pace and a net
 * clearance into per-tick speeds in the state array and marks the point active. update then
 * advances state one tick with step, copies x and y to points[current] for drawing, and raises
 * canvas.bounced and canvas.bounceCount. predict runs the same step on a copy so the computer can
 * run ahead of the ball. reset and the bounds check in update end the ball, and every hit starts
 * the bounce count afresh.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The ball in play. Its state is kept in world units shifted left 8: x, y and the height above
 * the court, and their speeds per tick. Gravity takes one unit a tick from the rising speed; a
 * bounce keeps 7/10 of it, and a ball that no longer rises a unit is dead. The net stands at y
 * 512, NET_HEIGHT units high, and throws back a ball that meets it lower.
 */
final class BallManager
{

    public BallManager(TennisCanvas owner)
    {
        canvas = owner;
        points = new BallPoint[1];
        points[0] = new BallPoint();
        current = 0;
        serveHeight = 96;
        serveSpeed = 44;
        state = new int[8];
        // reset writes canvas.rallyStarted, so it runs only after canvas is assigned above; until
        // a hit the point stays inactive and update and draw do nothing.
        reset();
    }

    /**
     * No ball in play.
     */
    public void reset()
    {
        points[current].active = false;
        canvas.rallyStarted = false;
    }

    /**
     * The tutorial's ball machine: the ball leaves x, y at height z and lands depth percent of the
     * other half behind the net, spin * 8 units aside. speed is its pace in units a tick before
     * the first bounce and bounceSpeed after it.
     */
    public void launch(int x, int y, int z, int spin, int depth, int speed, int bounceSpeed)
    {
        // Depth is measured toward the far baseline of the other half: with depth 50 a ball from y
        // 900 lands at y 256, and one from y 100 lands at y 768.
        int targetY = 512 - depth * 512 / 100;
        if(y < 512)
            targetY = 512 + depth * 512 / 100;
        hit(x, y, z, x + spin * 8, targetY, speed, bounceSpeed, NET_HEIGHT + 12);
    }

    /**
     * Sends the ball from x, y at height z to land on targetX, targetY. The flight takes the
     * distance over speed in ticks, or longer while the ball would pass the net lower than
     * overNet, so a higher overNet gives a lob and 0 a ball that meets the net. A new flight has
     * no bounces yet.
     */
    public void hit(int x, int y, int z, int targetX, int targetY, int speed, int bounceSpeed, int overNet)
    {
        int dx = targetX - x;
        int dy = targetY - y;
        // Example: a target 500 units straight ahead at speed 42 gives isqrt(250000) = 500, so 11
        // ticks; a speed larger than the distance still gets 1 tick.
        int ticks = isqrt(dx * dx + dy * dy) / speed;
        if(ticks < 1)
            ticks = 1;
        int rise;
        for(; ; ticks++)
        {
            // rise is the starting rise speed that brings the height back to 0 at exactly tick
            // ticks, because step subtracts gravity before adding rise: the height after n ticks
            // is z + n*rise - GRAVITY*n*(n+1)/2. Example: ticks 11 and z 30 give (16896 - 7680) /
            // 11 = 837.
            rise = ((GRAVITY * ticks * (ticks + 1) >> 1) - (z << 8)) / ticks;
            // No net check is needed when the flight has no y motion or stays in one half, and 60
            // ticks caps the search.
            if(ticks >= 60 || dy == 0 || (y < 512) == (targetY < 512))
                break;
            // the height at the first tick past the net, where update meets it
            int toNet = y - 512 < 0 ? 512 - y : y - 512;
            int step = dy < 0 ? -dy : dy;
            // n is the tick count, rounded up, for the ball to cover toNet along y: from y 1000 to
            // 232 in 18 ticks, (488*18 + 767) / 768 = 12.
            int n = (toNet * ticks + step - 1) / step;
            // If the ball is too low over the net, one more tick gives a slower, higher flight,
            // and rise is recomputed at the top of the loop.
            if((z << 8) + n * rise - (GRAVITY * n * (n + 1) >> 1) >= overNet << 8)
                break;
        }

        state[0] = x << 8;
        state[1] = y << 8;
        state[2] = z << 8;
        // Speeds are world units times 256 per tick; integer division can leave the landing a
        // little short of the target.
        state[3] = (dx << 8) / ticks;
        state[4] = (dy << 8) / ticks;
        state[5] = rise;
        state[6] = 0;
        // Pace kept at the first bounce, in 1/256: speed 42 with bounceSpeed 33 keeps 201.
        state[7] = (bounceSpeed << 8) / speed;
        points[current].x = state[0];
        points[current].y = state[1];
        points[current].active = true;
        canvas.rallyStarted = true;
        canvas.bounceCount = 0;
    }

    /**
     * One tick of flight. Every bounce sets canvas.bounced and counts in canvas.bounceCount.
     */
    public void update()
    {
        BallPoint point = points[current];
        if(!point.active)
            return;
        if(step(state))
        {
            canvas.bounced = true;
            canvas.bounceCount++;
            // A rebound rising less than one unit a tick ends the ball.
            if(state[5] < GRAVITY)
                reset();
        }
        point.x = state[0];
        point.y = state[1];
        // Beyond 4096 world units in any direction the ball is taken out of play.
        if(point.x < -0x100000 || point.x > 0x100000 || point.y < -0x100000 || point.y > 0x100000)
            reset();
    }

    /**
     * Moves s (x, y, height, their speeds, bounces, pace kept at the first bounce in 1/256) one
     * tick and tells whether it bounced.
     */
    private static boolean step(int s[])
    {
        int lastY = s[1];
        // Gravity is taken before moving, which is the order the rise formula in hit assumes.
        s[5] -= GRAVITY;
        s[0] += s[3];
        s[1] += s[4];
        s[2] += s[5];
        // 0x20000 is y 512: the ball crossed the net line this tick, below the net, between x -40
        // and 1064.
        if((lastY < 0x20000) != (s[1] < 0x20000) && s[2] < NET_HEIGHT << 8 && s[0] > -0x2800 && s[0] < 0x42800)
        {
            // The ball is put back one unit on the side it came from (y 511 or 513), with its y
            // speed reversed and quartered and its x speed halved.
            s[1] = lastY < 0x20000 ? 0x1ff00 : 0x20100;
            s[4] = -s[4] / 4;
            s[3] /= 2;
        }
        // Bounce: a falling speed of 1000 rebounds at 700. The first bounce keeps s[7]/256 of the
        // court speeds and later ones keep 205/256, about 4/5.
        if(s[2] <= 0 && s[5] < 0)
        {
            s[2] = 0;
            s[5] = -s[5] * 7 / 10;
            int keep = s[6] == 0 ? s[7] : 205;
            s[3] = s[3] * keep >> 8;
            s[4] = s[4] * keep >> 8;
            s[6]++;
            return true;
        }
        return false;
    }

    /**
     * Follows a copy of the ball until it has bounced once since it was struck and reaches world
     * y lineY, or is about to bounce a second time, and leaves that place in predictX and
     * predictY, and a first bounce still to come in bounceX and bounceY (else -1). Returns false
     * when no ball is in play.
     */
    public boolean predict(int lineY)
    {
        if(!points[current].active)
            return false;
        int s[] = new int[8];
        // The simulation runs on a copy, so the ball in play is untouched.
        System.arraycopy(state, 0, s, 0, 8);
        // bounceX stays -1 when the ball had already bounced before the call or bounces only after
        // 80 ticks.
        bounceX = bounceY = -1;
        for(int tick = 0; tick < 80; tick++)
        {
            int lastX = s[0];
            int lastY = s[1];
            if(step(s) && s[6] == 1)
            {
                bounceX = s[0] >> 8;
                bounceY = s[1] >> 8;
            }
            // The direction of travel decides which way lineY is passed: a ball heading toward y 0
            // stops at or beyond lineY going down in y. On a second bounce the place before that
            // tick is given, the last place where the ball can still be played.
            if(s[6] > 1 || s[6] == 1 && (s[4] < 0 ? s[1] <= lineY << 8 : s[1] >= lineY << 8))
            {
                predictX = (s[6] > 1 ? lastX : s[0]) >> 8;
                predictY = (s[6] > 1 ? lastY : s[1]) >> 8;
                return true;
            }
        }

        // With no stop in 80 ticks, the last simulated place is given.
        predictX = s[0] >> 8;
        predictY = s[1] >> 8;
        return true;
    }

    /**
     * The height of the ball above the court, in world units.
     */
    public int height()
    {
        return state[2] >> 8;
    }

    /**
     * The shadow on the court and the ball above it, one screen pixel for every 8 units of height.
     */
    public void draw(Graphics g)
    {
        BallPoint point = points[current];
        if(!point.active)
            return;
        int x = point.x >> 8;
        int y = point.y >> 8;
        int screenX = canvas.worldToScreenX(x, y);
        int screenY = canvas.worldToScreenY(y);
        TennisCanvas.drawSpriteAnim(g, canvas.ballShadowSprite, screenX, screenY, 0);
        // The shift by 11 drops the 1/256 scale and divides by 8 in one step.
        TennisCanvas.drawSpriteAnim(g, canvas.ballSprite, screenX, screenY - (state[2] >> 11), 0);
    }

    /**
     * Counts up from 0, so it takes about sqrt(value) steps and gives 0 for any value below 1.
     */
    private static int isqrt(int value)
    {
        int root = 0;
        while((root + 1) * (root + 1) <= value)
            root++;
        return root;
    }

    /**
     * One world unit in the 1/256 scale of state.
     */
    static final int GRAVITY = 256;
    static final int NET_HEIGHT = 40;
    TennisCanvas canvas;
    public BallPoint points[];
    public int current;
    /**
     * Serve height and pace, read by TennisPlayer.serve.
     */
    public int serveHeight;
    public int serveSpeed;
    public int predictX;
    public int predictY;
    public int bounceX;
    public int bounceY;
    int state[];
}
