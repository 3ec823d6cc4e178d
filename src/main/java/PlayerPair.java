/**
 * The two players of a match and who controls them: players[0] follows the keys, players[1] is
 * the computer. The computer runs to where the ball will be after its bounce, lets balls go that
 * will land out, and strikes back; its late starts, misses and loose shots let the human win.
 */
final class PlayerPair
{

    /**
     * Places both players for the first serve, as updateRally does before every later one.
     */
    public PlayerPair(TennisCanvas owner)
    {
        canvas = owner;
        players = new TennisPlayer[2];
        for(int i = 0; i < 2; i++)
        {
            players[i] = new TennisPlayer(canvas, i);
            // Receivers use !serveSide, so the receiver stands in the x half the serve crosses to;
            // the server is then placed over that.
            players[i].setReceive(!canvas.serveSide);
            players[i].state = 1;
            if(i == canvas.server)
            {
                players[i].setServe(canvas.serveSide);
                players[i].state = 3;
            }
        }

    }

    /**
     * One tick of play; keys are canvas.heldPrev, masked by the tutorial.
     */
    public void update(short keys)
    {
        // The human goes first, so its stroke sets the computer's turn and delay before
        // updateComputer runs in the same tick. animate comes last because it clears the moving
        // flag that both moves set.
        if(players[0] != null)
            updateHuman(players[0], keys);
        if(players[1] != null)
            updateComputer(players[1]);
        for(int i = 0; i < 2; i++)
            if(players[i] != null)
                players[i].animate();

    }

    /**
     * Up, down, left and right (8193, 1026, 132, 520) run and, held during a swing, aim it: left
     * and right to the sides, up long and down short. The hit keys (0x9910) serve and swing; 0, *
     * and # (0x9800) strike the lob, the special shot. Without a key the player still strikes a
     * ball that comes close.
     */
    private void updateHuman(TennisPlayer player, short keys)
    {
        if(player.state == 4 || player.state == 5)
            return;
        // Left wins over right, and up over down, when both are held.
        int dirX = 0;
        if((keys & 132) != 0)
            dirX = -1;
        else
        if((keys & 520) != 0)
            dirX = 1;
        int dirY = 0;
        if((keys & 8193) != 0)
            dirY = -1;
        else
        if((keys & 1026) != 0)
            dirY = 1;
        boolean hitKey = (keys & 0x9910) != 0;
        if(player.state == 3)
        {
            // Left and right move the serve inside the box across, up past its far line.
            if(hitKey)
                player.serve(dirX * 150, dirY < 0 ? 190 : dirY > 0 ? 450 : 350, true);
            return;
        }
        player.move(dirX * 12, dirY * 10);
        // A held key starts no new swing until hitPending clears when the swing's timer runs out;
        // aim and lob are cleared for each new swing.
        if(hitKey && !player.hitPending)
        {
            player.swing(true);
            aimX = 0;
            aimY = 0;
            lob = false;
        }
        boolean keyed = player.hitPending && player.keyedSwing;
        // a direction or a lob key held at any time during a keyed swing aims it
        if(keyed && dirX != 0)
            aimX = dirX;
        if(keyed && dirY != 0)
            aimY = dirY;
        lob |= keyed && (keys & 0x9800) != 0;
        if(keyed)
        {
            dirX = aimX;
            dirY = aimY;
        }
        // A keyed swing reaches 110 across and 80 along, against 80 and 48 for the automatic
        // stroke.
        if(keyed ? player.canStrike(110, 80) : player.canStrike(TennisPlayer.REACH_X, TennisPlayer.REACH_Y))
        {
            player.shotDirX = dirX;
            // The target y is 512 minus the depth: 72 with up, 232 with no key, 362 with down; a
            // shotDepth of -1 marks the lob.
            player.shotDepth = dirY < 0 ? 440 : dirY > 0 ? 150 : 280;
            if(keyed && lob)
                player.shotDepth = -1;
            // With a direction the target is 512 ± 330 plus up to 40 either way, so a shot to the
            // right lands between 802 and 882; a straight shot lands between 362 and 662.
            int targetX = 512 + dirX * 330 + TennisCanvas.rndGenerator.nextInt(81) - 40;
            if(dirX == 0)
                targetX = 512 + TennisCanvas.rndGenerator.nextInt(301) - 150;
            if(player.shotDepth < 0)
                player.strike(targetX, 92, 30, 170, keyed);
            else
                player.strike(targetX, 512 - player.shotDepth, player.shotDepth < 300 ? 34 : 42, BallManager.NET_HEIGHT + 12, keyed);
        }
    }

    /**
     * Serves after 20 ticks, one first serve in six long. In a rally it waits out waitTicks, then
     * runs to the ball, or back to the middle of its baseline when the ball is not its to play.
     */
    private void updateComputer(TennisPlayer player)
    {
        if(player.state == 4 || player.state == 5)
            return;
        BallManager ball = canvas.ball;
        if(player.state == 3)
        {
            // waitTicks starts at 0 after resetPosition, so the serve goes on the 21st tick. Depth
            // 820 is the long serve: one in six on a first serve, one in twenty after a fault.
            if(++player.waitTicks > 20)
            {
                int depth = 674;
                if(TennisCanvas.rndGenerator.nextInt(canvas.faultCount == 0 ? 6 : 20) == 0)
                    depth = 820;
                player.serve(TennisCanvas.rndGenerator.nextInt(161) - 80, depth, false);
                // missNext keeps this player from striking; in this class only its next serve can
                // clear it, so until then it lets every ball go.
                missNext = TennisCanvas.rndGenerator.nextInt(100) < 8;
            }
            return;
        }
        int x = player.fixedX >> 8;
        int y = player.fixedY >> 8;
        // By default it walks back to the middle of its baseline at y 24, at speed 6.
        int targetX = 512;
        int targetY = 24;
        int speed = 6;
        if(player.serving && canvas.pointResult == 0 && ball.predict(y))
        {
            // A stroke by the human set waitTicks to -2..-7, so the computer stands still for 2 to
            // 7 ticks before running.
            if(player.waitTicks < 0)
            {
                player.waitTicks++;
                player.move(0, 0);
                return;
            }
            // This check applies only before the first bounce: a bounce predicted beyond x
            // -20..1044 or behind y -20 is left alone. A bounceX of -1, meaning no bounce was
            // found, does not count as out.
            boolean out = canvas.bounceCount == 0 && (ball.bounceX < -20 || ball.bounceX > 1044 || ball.bounceY < -20);
            if(!out)
            {
                targetX = ball.predictX;
                targetY = ball.predictY;
                speed = 14;
            }
        } else
        if(canvas.pointResult != 0)
        {
            targetX = x;
            targetY = y;
        }
        // Along the court it runs at 2/3 of its speed: 14 gives 9 and 6 gives 4.
        player.move(step(targetX - x, speed), step(targetY - y, speed * 2 / 3));
        if(!missNext && player.canStrike(TennisPlayer.REACH_X, TennisPlayer.REACH_Y))
        {
            // Mostly deep and away from the human; one stroke in seven goes long, wide or into
            // the net.
            int humanX = players[0].fixedX >> 8;
            targetX = 124 + TennisCanvas.rndGenerator.nextInt(777);
            // Half the strokes go to the half away from the human: 600..899 when the human is left
            // of 512, else 124..423.
            if(TennisCanvas.rndGenerator.nextInt(2) == 0)
                targetX = humanX < 512 ? 600 + TennisCanvas.rndGenerator.nextInt(300) : 124 + TennisCanvas.rndGenerator.nextInt(300);
            targetY = 700 + TennisCanvas.rndGenerator.nextInt(260);
            int overNet = BallManager.NET_HEIGHT + 12;
            int error = TennisCanvas.rndGenerator.nextInt(100);
            // Errors 0-5 go long to y 1090 past the baseline, 6-9 go wide to x -60 or 1084, and
            // 10-13 go short to 520 with overNet 0, so the flight is not raised to clear the net.
            if(error < 6)
                targetY = 1090;
            else
            if(error < 10)
                targetX = TennisCanvas.rndGenerator.nextInt(2) == 0 ? -60 : 1084;
            else
            if(error < 14)
            {
                targetY = 520;
                overNet = 0;
            }
            player.shotDirX = targetX < 400 ? -1 : targetX > 624 ? 1 : 0;
            // Depth past the net, for example y 830 gives 318; the speed is 38 to 44.
            player.shotDepth = targetY - 512;
            player.strike(targetX, targetY, 38 + TennisCanvas.rndGenerator.nextInt(7), overNet, false);
            missNext = TennisCanvas.rndGenerator.nextInt(100) < 8;
        }
    }

    /**
     * Clamps a distance to ±speed: 30 with speed 14 gives 14, and -5 gives -5.
     */
    private static int step(int distance, int speed)
    {
        if(distance > speed)
            return speed;
        if(distance < -speed)
            return -speed;
        return distance;
    }

    TennisCanvas canvas;
    public TennisPlayer players[];
    boolean missNext;
    int aimX;
    int aimY;
    boolean lob;
}
