import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Implements Runnable so the canvas can hand itself to Display.callSerially as its own frame loop.
 */
final class TennisCanvas extends Canvas
    implements Runnable
{

    /**
     * The canvas makes itself the current displayable before anything is loaded, then builds the
     * language strings and player names, enters the intro screen and starts the first frame.
     */
    public TennisCanvas(GameMidlet owner)
    {
        midlet = owner;
        display = Display.getDisplay(midlet);
        display.setCurrent(this);
        // 66 ms per frame is about 15 frames a second; frame-count timers divide by it, so 5000 /
        // 66 gives the 75 frames that setSubstate arms.
        frameDelay = 66;
        defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        currentFont = defaultFont;
        // -10 means no screen yet, so the first setScreen call skips leaveScreen for a screen that
        // never loaded anything.
        screen = -10;
        setFullScreenMode(true);
        // Strings must exist before setScreen(0), because the intro draws labels[25] and
        // buildLanguageMenu reads labels[29]. When settings were already loaded, the saved
        // language in settings[0] is used directly; otherwise initLanguage picks one first and the
        // language menu rows are prepared.
        if(GameMidlet.settingsLoaded)
        {
            initLanguageList();
            loadLanguageStrings(51);
            loadPlayerNames();
        } else
        {
            initLanguage();
            buildLanguageMenu(-10);
        }
        setScreen(0);
        // Only the first frame runs on a new thread; every later frame is queued on the display's
        // event thread by run itself through callSerially.
        new Thread(this).start();
    }

    /**
     * One call is one frame. The sleep covers only what is left of frameDelay since the end of the
     * last sleep, so slow ticks or paints shorten the wait rather than add to it. Example: 40 ms
     * since the last frame gives a 26 ms sleep; 70 ms gives none.
     */
    public final void run()
    {
        frameCount++;
        try
        {
            Thread.yield();
        }
        catch(Exception exception) { }
        frameStart = System.currentTimeMillis();
        // The first frame has no previous time and runs without waiting.
        if(lastFrameTime != 0L)
        {
            frameElapsed = (int)(frameStart - lastFrameTime);
            if(frameElapsed < frameDelay)
                try
                {
                    Thread.sleep(frameDelay - frameElapsed);
                }
                catch(Exception exception1) { }
        }
        // The timestamp is taken after the sleep, so the next frame's elapsed time covers tick,
        // paint and queueing.
        lastFrameTime = System.currentTimeMillis();
        // The state update comes before repaint, so the paint shows the state of this tick.
        tick();
        repaint();
        // callSerially runs this again after the pending repaint is serviced, so ticks, paints and
        // key callbacks stay on one thread in turn.
        if(running)
            display.callSerially(this);
        // Clearing running (quit items in updateSelectionKeys) ends the loop here and asks the
        // MIDlet to shut down.
        if(!running)
            midlet.destroyApp(false);
    }

    /**
     * Clears all five masks so no key carries across a screen, phase or visibility change, and so
     * a held key does not keep acting afterwards.
     */
    private void resetKeys()
    {
        releasedNow = 0;
        heldNow = 0;
        pressedNow = 0;
        heldPrev = 0;
        pressedPrev = 0;
    }

    /**
     * Maps a key code to one bit. The keypad codes are tested first, and each gets its own bit, so
     * keys 2, 4, 5, 6 and 8 never reach getGameAction. The codes -7 and -6 get 0x40 and 0x20. The
     * game actions UP, DOWN, LEFT, RIGHT and FIRE get 0x1, 0x2, 0x4, 0x8 and 0x10. Callers test
     * combined masks: 0x2001 (8193) is UP or key 2, 0x402 (1026) DOWN or 8, 0x84 (132) LEFT or 4,
     * 0x208 (520) RIGHT or 6, and 0x110 (272) FIRE or 5.
     */
    private void setKeyState(int keyCode, boolean down)
    {
        // Bits accumulate in heldNow for presses and in releasedNow for releases until updateKeys
        // applies them at the end of the tick.
        short keys = down ? heldNow : releasedNow;
        boolean mapped = false;
        switch(keyCode)
        {
        case -7:
            keys |= 0x40;
            mapped = true;
            break;

        case -6:
            keys |= 0x20;
            mapped = true;
            break;

        case KEY_POUND:
            keys |= 0x8000;
            mapped = true;
            break;

        case KEY_STAR:
            keys |= 0x1000;
            mapped = true;
            break;

        case KEY_NUM0:
            keys |= 0x800;
            mapped = true;
            break;

        case KEY_NUM2:
            keys |= 0x2000;
            mapped = true;
            break;

        case KEY_NUM3:
            keys |= 0x4000;
            mapped = true;
            break;

        case KEY_NUM4:
            keys |= 0x80;
            mapped = true;
            break;

        case KEY_NUM5:
            keys |= 0x100;
            mapped = true;
            break;

        case KEY_NUM6:
            keys |= 0x200;
            mapped = true;
            break;

        case KEY_NUM8:
            keys |= 0x400;
            mapped = true;
            break;

        default:
            break;
        }
        // Only codes the switch above did not claim are mapped through game actions, so a device
        // whose keypad digits also report game actions gets just the digit bit.
        if(!mapped)
            switch(getGameAction(keyCode))
            {
            case UP:
                keys |= 1;
                break;

            case LEFT:
                keys |= 4;
                break;

            case RIGHT:
                keys |= 8;
                break;

            case DOWN:
                keys |= 2;
                break;

            case FIRE:
                keys |= 0x10;
                break;

            default:
                break;
            }
        // pressedNow takes the whole held set, so every key still held is also reported as pressed
        // in the tick after any new press.
        if(down)
        {
            heldNow = keys;
            pressedNow = keys;
            return;
        }
        // A release is only recorded; heldNow keeps the bit until updateKeys, so a key pressed and
        // released within one frame is still seen as held once.
        releasedNow = keys;
    }

    /**
     * Reads the snapshot taken by updateKeys, so input handlers see the state as of the end of the
     * previous tick. A mask of -1 matches any key.
     */
    private boolean isHeld(int mask)
    {
        return (heldPrev & mask) != 0;
    }

    /**
     * Same snapshot rule as isHeld; isPressed(-1) is true for a press of any key.
     */
    private boolean isPressed(int mask)
    {
        return (pressedPrev & mask) != 0;
    }

    /**
     * Snapshots the current masks for the next tick's handlers, then removes released keys from
     * the held set and clears all pressed bits, so each press is reported for exactly one tick.
     */
    private void updateKeys()
    {
        heldPrev = heldNow;
        pressedPrev = pressedNow;
        // A key pressed and released between ticks is in heldPrev for the next tick, since the
        // snapshot is taken before its release is applied.
        heldNow &= ~releasedNow;
        pressedNow &= ~pressedNow;
        releasedNow = 0;
    }

    public final void paint(Graphics g)
    {
        paintScreen(g);
    }

    private void paintScreen(Graphics g)
    {
        renderCurrent(g);
    }

    /**
     * Toggles blink: true lasts onTime ms, false lasts offTime ms.
     */
    private void updateBlink(int onTime, int offTime)
    {
        // The switch uses wall-clock time, so the blink rate does not depend on the frame rate.
        // blink and blinkStart are shared by the intro prompt and drawArrow, so different on and
        // off times from different callers act on the same cycle.
        if(blink)
        {
            if(System.currentTimeMillis() > blinkStart + onTime)
            {
                blink = false;
                blinkStart = System.currentTimeMillis();
            }
        } else
        if(System.currentTimeMillis() > blinkStart + offTime)
        {
            blink = true;
            blinkStart = System.currentTimeMillis();
        }
    }

    /**
     * Runs on the event thread and only records the key; acting on it waits for the next tick.
     */
    public final void keyPressed(int keyCode)
    {
        setKeyState(keyCode, true);
    }

    public final void keyReleased(int keyCode)
    {
        setKeyState(keyCode, false);
    }

    /**
     * Input handlers run first, then the screen's update, then the key roll-over. If an input
     * handler calls setScreen, the update below already runs for the new screen.
     */
    private void tick()
    {
        updateScreen();
        switch(screen)
        {
        case 0:
            updateIntro();
            break;

        case 4:
            updateMenuPhase();
            break;

        case 6:
            updateMatchScreen();
            break;

        default:
            break;
        }
        // The roll-over comes last, so a press is visible to both updateScreen and the screen
        // update of the tick that follows the key event.
        updateKeys();
    }

    private void renderCurrent(Graphics g)
    {
        // The font is reset every paint because draws may have changed currentFont. Any exception
        // is swallowed, so a failed draw leaves that frame partly drawn instead of stopping
        // painting.
        try
        {
            currentFont = defaultFont;
            g.setFont(defaultFont);
            switch(screen)
            {
            case 0:
                drawIntro(g);
                break;

            case 4:
                drawMenuScreen(g);
                break;

            case 6:
                drawMatchScreen(g);
                break;

            default:
                break;
            }
        }
        catch(Exception exception) { }
    }

    /**
     * introLoaded and menuScreenLaidOut are never cleared, so the intro setup and the menu layout
     * run only on the first visit.
     */
    private void enterScreen()
    {
        switch(screen)
        {
        case 0:
            if(!introLoaded)
                enterIntro();
            introLoaded = true;
            break;

        case 4:
            if(!menuScreenLaidOut)
                layoutMenuScreen();
            menuScreenLaidOut = true;
            break;

        case 6:
            // The match screen re-arms this flag on every entry.
            pendingInit = true;
            break;

        default:
            break;
        }
    }

    /**
     * Runs after initScreen and enterScreen in setScreen, so images are loaded and one-time layout
     * is done. The menu screen recomputes its header metrics on each entry, and the match screen
     * starts a new match on each entry.
     */
    private void showScreen()
    {
        switch(screen)
        {
        case 4:
            layoutHeader();
            break;

        case 6:
            startMatch();
            break;

        default:
            break;
        }
    }

    /**
     * Loads each screen's images once; the flags are cleared in leaveScreen, so the next visit to
     * that screen loads them again.
     */
    private void initScreen()
    {
        switch(screen)
        {
        case 0:
            if(!titleLoaded)
            {
                loadTitleImages();
                titleLoaded = true;
            }
            break;

        case 4:
            if(!menuImagesLoaded)
            {
                loadCoreImages();
                menuImagesLoaded = true;
            }
            break;

        case 6:
            if(!courtLoaded)
            {
                loadCourtImages();
                courtLoaded = true;
            }
            break;

        default:
            break;
        }
    }

    /**
     * Clears the load flags and drops screen images. The intro's images are dropped in
     * pauseScreen, which setScreen runs just before this.
     */
    public final void leaveScreen()
    {
        switch(screen)
        {
        case 0:
            titleLoaded = false;
            break;

        case 4:
            releaseCoreImages();
            menuImagesLoaded = false;
            break;

        case 6:
            releaseCourtImages();
            courtLoaded = false;
            break;

        default:
            break;
        }
        // Asks for a collection right after dropping image references, before the next screen
        // loads its own.
        System.gc();
    }

    /**
     * The MIDP system calls this when the canvas is hidden. The menu screen pauses its music and
     * shows the paused text, and a match opens its pause menu. Keys are cleared because the
     * release of a key held at that moment may never arrive.
     */
    public final void hideNotify()
    {
        visible = false;
        switch(screen)
        {
        case 4:
            pauseMusic();
            break;

        case 6:
            pauseMatch();
            break;

        default:
            break;
        }
        resetKeys();
    }

    /**
     * Clears keys so input pressed while hidden does not act on return.
     */
    public final void showNotify()
    {
        visible = true;
        resetKeys();
    }

    /**
     * Runs the hooks in a fixed order: ensure the current screen's images exist, pause and leave
     * it, switch the id, load the new screen's images, do its one-time setup and then its
     * per-entry start. stateReady is false during the switch, and updateScreen skips input
     * handlers while it is false.
     */
    private void setScreen(int id)
    {
        // The first initScreen makes sure the arrays that pauseScreen and leaveScreen index
        // (introLogo, menuImages, courtImages) exist before they are released.
        initScreen();
        stateReady = false;
        pauseScreen();
        if(screen != -10)
            leaveScreen();
        screen = id;
        // Images come before enterScreen and showScreen, since layoutMenuScreen and startMatch
        // read image sizes.
        initScreen();
        enterScreen();
        showScreen();
        stateReady = true;
    }

    /**
     * Routes an action number to the current screen's state setter: intro substate, menu phase or
     * match game mode. pauseMatch uses it to put the match into mode 1, and the pause menu uses it
     * to return to mode 4.
     */
    private void dispatchAction(int state)
    {
        switch(screen)
        {
        case 0:
            setSubstate(state);
            break;

        case 4:
            setPhase(state);
            break;

        case 6:
            setGameMode(state);
            break;

        default:
            break;
        }
    }

    /**
     * Per-screen input: skipping the intro, menu navigation and match keys. Nothing is handled
     * while a screen switch is in progress.
     */
    private void updateScreen()
    {
        if(stateReady)
            switch(screen)
            {
            case 0:
                checkIntroSkip();
                break;

            case 4:
                handleMenuInput();
                break;

            case 6:
                handleMatchInput();
                break;

            default:
                break;
            }
    }

    /**
     * Stops what a screen runs while it is not current: the intro drops its logo images and the
     * menu screen stops its music.
     */
    public final void pauseScreen()
    {
        switch(screen)
        {
        case 0:
            releaseTitleImages();
            break;

        case 4:
            stopMenuMusic();
            break;

        default:
            break;
        }
    }

    /**
     * subTimer counts frames, not milliseconds. Substate 0 shows the first logo for 75 frames,
     * then substate 2 shows the title with a blinking prompt for another 75 frames before the
     * menus open, unless checkIntroSkip moves on earlier.
     */
    private void updateIntro()
    {
        // The count runs down every tick in every substate; setSubstate rearms it.
        subTimer--;
        switch(subState)
        {
        case 0:
            if(subTimer <= 0)
                setSubstate(2);
            break;

        case 1:
            if(subTimer <= 0)
                setSubstate(2);
            break;

        case 2:
            // The prompt is on for 750 ms and off for 500 ms.
            updateBlink(750, 500);
            if(subTimer <= 0)
                setScreen(4);
            break;

        default:
            break;
        }
    }

    /**
     * Substate 0 draws the first logo centered on white; substate 2 draws the title at the top
     * center on black, with the prompt blinking above the bottom.
     */
    private void drawIntro(Graphics g)
    {
        switch(subState)
        {
        case 0:
            g.setColor(255, 255, 255);
            g.fillRect(0, 0, getWidth(), getHeight());
            // (width - imageWidth) >> 1 centers the image, since minus binds tighter than the
            // shift.
            g.drawImage(introLogo[0], getWidth() - introLogo[0].getWidth() >> 1, getHeight() - introLogo[0].getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
            break;

        case 2:
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.drawImage(introLogo[1], getWidth() - introLogo[1].getWidth() >> 1, 0, Graphics.TOP | Graphics.LEFT);
            if(blink)
            {
                g.setColor(255, 255, 255);
                // The prompt is measured with the system font rather than the bitmap font sheets,
                // centered and placed two font heights above the bottom edge.
                g.drawString(labels[25], getWidth() - measureStringWidth(labels[25], currentFont) >> 1, getHeight() - (fontHeight(currentFont) << 1), Graphics.TOP | Graphics.LEFT);
            }
            break;

        default:
            break;
        }
    }

    private void enterIntro()
    {
        setSubstate(0);
    }

    /**
     * loadImage returns null on failure, so a missing resource leaves a null entry rather than
     * throwing here.
     */
    private void loadTitleImages()
    {
        introLogo = new Image[2];
        introLogo[0] = loadImage("/thq.png");
        introLogo[1] = loadImage("/titulo.png");
    }

    /**
     * Each of the three substates arms a fresh timer of 5000 / frameDelay frames, 75 at 66 ms, and
     * stamps when it began so checkIntroSkip can ignore early presses.
     */
    private void setSubstate(int state)
    {
        switch(state)
        {
        case 0:
        case 1:
        case 2:
            subTimer = 5000 / frameDelay;
            subTimerStart = System.currentTimeMillis();
            break;

        default:
            break;
        }
        subState = state;
    }

    /**
     * Any key skips forward: from the logo to the title, or from the title to the menus.
     */
    private void checkIntroSkip()
    {
        // A press within 500 ms of entering a substate is ignored, so one press cannot skip both
        // the logo and the title.
        if(subTimerStart + 500L < System.currentTimeMillis() && isPressed(-1))
            switch(subState)
            {
            case 0:
            case 1:
                setSubstate(2);
                break;

            case 2:
                setScreen(4);
                break;

            default:
                break;
            }
    }

    /**
     * Both slots and the array are dropped so the images can be collected while the menus run.
     */
    private void releaseTitleImages()
    {
        for(int i = 0; i < 2; i++)
            introLogo[i] = null;

        introLogo = null;
    }

    /**
     * Advances the menu screen one tick while not paused: background slide for phase -1, the start
     * of the match from menu 8, and in phase 4 the selection flash followed by the chosen item's
     * action, keyed by item type in itemOptions[selectedIndex][0] and then by menuId.
     */
    private void updateMenuPhase()
    {
        // While paused, nothing moves until handleMenuInput sees the 5 or FIRE key.
        if(paused)
            return;
        // The idle-music check is skipped on menus -10, 0, 2 and 57.
        switch(menuId)
        {
        case -10:
        case 0:
        case 2:
        case 57:
            break;

        default:
            checkIdleMusic();
            break;
        }
        switch(phase)
        {
        // Phase -1 slides the background image 8 px per tick from wherever the last menu left it
        // toward the new menu's backgroundTargetY, clamped so it lands exactly. Example: from 0 to
        // 20 takes 8, 16, 20, and the next tick starts phase 0.
        case -1:
            if(backgroundY == backgroundTargetY)
            {
                dispatchAction(0);
            } else
            if(backgroundY < backgroundTargetY)
            {
                backgroundY += 8;
                if(backgroundY > backgroundTargetY)
                    backgroundY = backgroundTargetY;
            } else
            {
                backgroundY -= 8;
                if(backgroundY < backgroundTargetY)
                    backgroundY = backgroundTargetY;
            }
            break;

        case 0:
            if(headerCount <= 0)
                if(itemCount > 0)
                    dispatchAction(2);
                else
                    dispatchAction(3);
            break;

        // Menu 8 leaves the menu screen and starts a match; keys are cleared so the key that
        // reached this menu does nothing on the court.
        case 2:
        case 3:
            switch(menuId)
            {
            case 8:
                setScreen(6);
                resetKeys();
                break;

            default:
                break;
            }
            break;

        // Phase 4 runs about 200 ms: 100 ms with selectionFlash set, which draws the highlight in
        // light colors, then 100 ms without it, and only then the selected item's action.
        case 4:
            if(selectionFlash)
            {
                if(System.currentTimeMillis() - flashTime >= 100L)
                {
                    selectionFlash = false;
                    flashTime = System.currentTimeMillis();
                }
                break;
            }
            if(System.currentTimeMillis() - flashTime < 100L)
                break;
            // Type 1 is a link row whose target menu is in itemOptions[...][1], with -1 meaning no
            // target and a fallback to phase 3; type 6 goes to the menu's back target; type 9 runs
            // a menu-specific action.
            switch(itemOptions[selectedIndex][0])
            {
            case 1:
                switch(menuId)
                {
                case -10:
                {
                    // The target is read before loadLanguageStrings(51), because that call
                    // rebuilds itemOptions for menu 51 and replaces this row.
                    int target = itemOptions[selectedIndex][1];
                    loadLanguageStrings(51);
                    if(target > -1)
                        gotoMenu(target);
                    else
                        setPhase(3);
                    break;
                }

                case 2:
                    if(itemOptions[selectedIndex][1] > -1)
                        gotoMenu(itemOptions[selectedIndex][1]);
                    else
                        setPhase(3);
                    break;

                case 6:
                    // Any non-negative target on menu 6 leads to menu 8, and on menu 10 to menu
                    // 11, whatever number the row holds.
                    if(itemOptions[selectedIndex][1] > -1)
                        gotoMenu(8);
                    else
                        setPhase(3);
                    break;

                case 10:
                    if(itemOptions[selectedIndex][1] > -1)
                        gotoMenu(11);
                    else
                        setPhase(3);
                    break;

                case 23:
                    // In a tournament, menu 23 records the result. A win in sets stores 1 in
                    // settings[2], fills the bracket through buildRound and shows either the
                    // bracket with the final result (menu 13, when the last round has been played)
                    // or menu 11; a loss stores 0 and goes to menu 40. The settings are saved in
                    // both cases.
                    if(matchOn)
                    {
                        if(scoreP1 > scoreP2)
                        {
                            settings[2] = 1;
                            buildRound(scoreP1, scoreP2);
                            if(roundCount == roundTotal)
                            {
                                // Setting roundIndex to roundTotal, which now equals roundCount,
                                // makes the bracket screen show the champion item instead of a
                                // round list.
                                roundIndex = roundTotal;
                                gotoMenu(13);
                            } else
                            {
                                gotoMenu(11);
                            }
                        } else
                        {
                            settings[2] = 0;
                            gotoMenu(40);
                        }
                        GameMidlet.saveSettings();
                    } else
                    {
                        gotoMenu(40);
                    }
                    break;

                case 50:
                    // Entries 0 and 1 of menu 50 send a player who has not finished the tutorial
                    // (settings[7] == 0) through the forced tutorial first; endTutorial sets
                    // settings[7] to 1.
                    if(selectedIndex == 0)
                    {
                        if(settings[7] == 0)
                        {
                            startTutorial(true);
                            gotoMenu(8);
                        } else
                        {
                            gotoMenu(itemOptions[selectedIndex][1]);
                        }
                    } else
                    if(selectedIndex == 1)
                    {
                        if(settings[7] == 0)
                        {
                            startTutorial(true);
                            gotoMenu(8);
                        } else
                        if(settings[2] == 1)
                        {
                            // With settings[2] at 1 after a won round, entry 1 restores the saved
                            // court from settings[8] and continues at menu 14.
                            courtType = settings[8];
                            gotoMenu(14);
                        } else
                        if(itemOptions[selectedIndex][1] > -1)
                            gotoMenu(itemOptions[selectedIndex][1]);
                    } else
                    if(selectedIndex == 2)
                    {
                        // Entry 2 starts the tutorial without the forced opening text, then
                        // follows the row's target.
                        startTutorial(false);
                        if(itemOptions[selectedIndex][1] > -1)
                            gotoMenu(itemOptions[selectedIndex][1]);
                    } else
                    if(itemOptions[selectedIndex][1] > -1)
                        gotoMenu(itemOptions[selectedIndex][1]);
                    break;

                case 58:
                    switch(selectedIndex)
                    {
                    case 2:
                        gotoMenu(56);
                        break;

                    default:
                        break;
                    }
                    break;

                default:
                    switch(menuId)
                    {
                    case -10:
                    case -9:
                    {
                        // As above, the target is taken before the language reload replaces
                        // itemOptions.
                        int target = itemOptions[selectedIndex][1];
                        loadLanguageStrings(51);
                        gotoMenu(target);
                        break;
                    }

                    default:
                        if(itemOptions[selectedIndex][1] > -1)
                        {
                            switch(itemOptions[selectedIndex][1])
                            {
                            // Target 20 opens the language list built in code rather than from the
                            // resource, with 41 as its back target.
                            case 20:
                                buildLanguageMenu(-9);
                                setMenu(-9, 41, languageItems, rowOptions);
                                break;

                            default:
                                gotoMenu(itemOptions[selectedIndex][1]);
                                break;
                            }
                        } else
                        {
                            setPhase(3);
                        }
                        break;
                    }
                    break;
                }
                break;

            case 6:
                gotoMenu(backTarget);
                break;

            // Type 9 on menu 57 entry 0 resumes play by putting the match back into mode 4.
            case 9:
                switch(menuId)
                {
                case 57:
                    switch(selectedIndex)
                    {
                    case 0:
                        dispatchAction(4);
                        break;

                    default:
                        break;
                    }
                    break;

                default:
                    break;
                }
                break;

            default:
                break;
            }
            break;

        default:
            break;
        }
    }

    /**
     * The tiled background and the sliding background image are drawn every paint; the paused
     * state shows only two text boxes on top, otherwise items, header, bracket and hints are drawn
     * in that order.
     */
    private void drawMenuScreen(Graphics g)
    {
        g.setClip(0, 0, getWidth(), getHeight());
        drawTiledBackground(g);
        // backgroundY is the position updateMenuPhase slides toward backgroundTargetY.
        g.drawImage(menuImages[0], 0, backgroundY, Graphics.TOP | Graphics.LEFT);
        if(paused)
        {
            drawTextBox(g, labels[30], getHeight() / 2 - lineHeight, false, 2);
            drawTextBox(g, labels[31], getHeight() / 2 + lineHeight, false, 2);
            return;
        }
        switch(phase)
        {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
            drawMenuItems(g);
            if(headerCount > 0)
            {
                drawHeader(g);
                drawMenuTitle(g);
            }
            if(menuId == 13)
                drawRoundList(g);
            drawMenuHint(g);
            break;

        default:
            break;
        }
    }

    /**
     * With a back target, the bottom-left corner shows a back image, or for paged types 11 and 12
     * the first hint text. The bottom-right shows a forward image when the selected link has a
     * target or the item is type 9, or the second hint text for types 11 and 12.
     */
    private void drawMenuHint(Graphics g)
    {
        if(backTarget > -1)
            switch(itemOptions[selectedIndex][0])
            {
            case 11:
            case 12:
                // The hint box sits 2 px from the left and bottom edges; measureText gives its
                // height.
                drawTextBoxAt(g, hints[0], 2, getHeight() - measureText(hints[0]) - 2, false, 4);
                break;

            default:
                g.drawImage(menuImages[9], 0, getHeight() - menuImages[9].getHeight(), Graphics.TOP | Graphics.LEFT);
                break;
            }
        if(itemCount > 0)
            switch(itemOptions[selectedIndex][0])
            {
            case 1:
            case 4:
            case 5:
                if(itemOptions[selectedIndex][1] > -1)
                    g.drawImage(menuImages[10], getWidth() - menuImages[10].getWidth(), getHeight() - menuImages[10].getHeight(), Graphics.TOP | Graphics.LEFT);
                break;

            case 9:
                g.drawImage(menuImages[10], getWidth() - menuImages[10].getWidth(), getHeight() - menuImages[10].getHeight(), Graphics.TOP | Graphics.LEFT);
                break;

            case 11:
            case 12:
                drawTextBoxAt(g, hints[1], getWidth() - textWidth(hints[1]) - (hPadding << 1) - 3, getHeight() - measureText(hints[1]) - 2, false, 4);
                break;

            default:
                break;
            }
    }

    /**
     * A percentage of the screen width, rounded down but never 0, so derived gaps and paddings
     * stay at least one pixel. Example: 5% of 176 is 8; 1% of 80 gives 1 instead of 0.
     */
    private int scaledWidth(int percent)
    {
        int value = getWidth() * percent / 100;
        if(value == 0)
            return 1;
        return value;
    }

    /**
     * Same as scaledWidth for the height. Example: 2% of 240 is 4.
     */
    private int scaledHeight(int percent)
    {
        int value = getHeight() * percent / 100;
        if(value == 0)
            return 1;
        return value;
    }

    /**
     * One-time layout for the menu screen. It needs menuImages loaded, which initScreen has done
     * before enterScreen calls this. Each size is a percentage of the screen or an image size, and
     * the first menu is chosen at the end.
     */
    private void layoutMenuScreen()
    {
        // Line height and item height come from the font sheets here and are used by contentTop
        // and rowHeight below.
        layoutMenuMetrics();
        backgroundHeight = menuImages[0].getHeight();
        hPadding = scaledHeight(2);
        lineSpacing = scaledHeight(1);
        boxGap = scaledHeight(1);
        textIndent = scaledWidth(15);
        headerBarDropY = scaledHeight(8);
        headerBarY = scaledHeight(4);
        headerBarHeight = scaledHeight(13);
        tileWidth = menuImages[1].getWidth();
        tileHeight = menuImages[1].getHeight();
        // The arrow strip holds two cells side by side, so one arrow is half the image width.
        arrowWidth = menuImages[8].getWidth() >> 1;
        minLineHeight = scaledHeight(4);
        // minLineHeight has a floor of 6 px; it feeds textLineHeight in layoutMenuMetrics.
        if(minLineHeight < 6)
            minLineHeight = 6;
        footerHeight = menuImages[10].getHeight();
        // Menu content starts below the header bar plus one item height.
        contentTop = headerBarY + headerBarHeight + itemHeight;
        boxPad = scaledHeight(2);
        rowHeight = lineHeight + (boxPad << 1);
        boxWidth = scaledWidth(90);
        pairGap = scaledHeight(4);
        rowGap = scaledHeight(1);
        sideArrowWidth = menuImages[11].getWidth() >> 1;
        // The first menu is menu 2 when settings were already saved or only one language exists;
        // otherwise the language list built in the constructor is shown with no back target.
        if(GameMidlet.settingsLoaded)
        {
            gotoMenu(2);
            return;
        }
        if(languageCount > 1)
        {
            setMenu(-10, -1, languageItems, rowOptions);
            return;
        }
        gotoMenu(2);
    }

    /**
     * Recomputed on every entry to the menu screen. footerY, where paged text ends and its down
     * arrow goes, is the smaller of the spot just above the footer and arrow images and the bottom
     * of the background image.
     */
    private void layoutHeader()
    {
        textMargin = scaledWidth(6);
        layoutMenuMetrics();
        footerY = Math.min(getHeight() - footerHeight - menuImages[8].getHeight() + 1, contentTop + backgroundHeight);
    }

    /**
     * The arrow strip and the font sheets survive releaseCoreImages, so they are loaded only when
     * missing; the other images load on every visit.
     */
    private void loadCoreImages()
    {
        if(menuImages == null)
        {
            menuImages = new Image[12];
            menuImages[8] = loadImage("/flechas_campos.png");
        }
        // The font sheets are checked through slot 3 alone, since all three are loaded together.
        if(menuImages[3] == null)
            loadFontImages();
        menuImages[0] = loadImage("/fondo.png");
        menuImages[1] = loadImage("/nombre_tile.png");
        menuImages[9] = loadImage("/izquierda.png");
        menuImages[10] = loadImage("/derecha.png");
        menuImages[11] = loadImage("/flechas_campos2.png");
    }

    /**
     * Keeps the font sheets (2 to 4) and images 5, 8 and 10. The match screen still draws text
     * with them, and layoutMenuMetrics reads menuImages[3].
     */
    private void releaseCoreImages()
    {
        if(settings[1] == 0)
            music.close();
        try
        {
            for(int i = 0; i < 12; i++)
                switch(i)
                {
                case 2:
                case 3:
                case 4:
                case 5:
                case 8:
                case 10:
                    break;

                default:
                    menuImages[i] = null;
                    break;
                }

        }
        catch(Exception exception) { }
    }

    /**
     * Sets the paused state that freezes the menu phase and shows the paused text, and stops the
     * music.
     */
    private void pauseMusic()
    {
        stopMusic(music);
        paused = true;
    }

    /**
     * Sets a new menu phase. Requests 0, 1 and 2 also start the header animations and all end as
     * phase 3, the idle state where the menu takes input. Request -1 prepares the layout a menu
     * needs before its background slide, and 4 starts the selection flash.
     */
    private void setPhase(int i)
    {
        // phase is -2 while the setup below runs and gets its final value only at the end.
        phase = -2;
        switch(i)
        {
        case -1:
            switch(menuId)
            {
            // Menu 12 clears the sets-won counters and then shares menu 23's summary layout.
            case 12:
                scoreP1 = 0;
                scoreP2 = 0;
                // fall through
            case 23:
                summaryGap = scaledHeight(5);
                summaryHeight = measureText(playerNames[0]) + summaryGap;
                summaryHeight += measureText(itemLabels[selectedIndex]) + summaryGap;
                summaryHeight += measureText(playerNames[16]);
                // The three stacked boxes of drawSummary are centered in the content area, below
                // one item height. Example: boxes of 20, 20 and 20 px with 12 px gaps give 84 px;
                // with contentHeight 200 the first box starts at itemHeight + 58.
                summaryY = itemHeight + (contentHeight - summaryHeight >> 1);
                break;

            case 13:
                setupRound();
                break;

            default:
                break;
            }
            // The header text's final x centers it on screen.
            if(headerCount > 0)
                titleTargetX = getWidth() - textWidth(headerText) >> 1;
            break;

        case 0:
            if(headerCount > 0)
            {
                // The header bar starts two bar heights above the screen and drops with speed 8
                // that drawHeader increases each paint.
                slidingIn = true;
                slideSpeed = 8;
                slideOffset = -(headerBarHeight << 1);
            }
            // fall through
        case 1:
            // The header text starts just past the right edge and drawMenuTitle moves it 40 px per
            // paint toward its centered x.
            headerX = getWidth();
            headerStep = 40;
            // fall through
        case 2:
            i = 3;
            break;

        case 4:
            // Starts the 100 ms flash timed in updateMenuPhase.
            flashTime = System.currentTimeMillis();
            selectionFlash = true;
            break;

        default:
            break;
        }
        // Keys are cleared on every phase change so the key that caused it does not also act in
        // the new phase.
        resetKeys();
        phase = i;
    }

    /**
     * Menu input runs only in phase 3. While paused, only the 5 or FIRE key does anything, and it
     * resumes.
     */
    private void handleMenuInput()
    {
        if(paused)
        {
            if(isPressed(272))
                paused = false;
            return;
        }
        switch(phase)
        {
        case 3:
            switch(menuId)
            {
            case 2:
                // On menu 2 the highlighted entry is copied into settings[1] every tick, so moving
                // the highlight alone changes the setting before any selection.
                settings[1] = selectedIndex;
                break;

            case 13:
                // On the bracket screen, up and down scroll the pairs of the shown round, and
                // right and left move between rounds. Right stops at roundTotal, so only rounds
                // that have been reached can be viewed.
                if(isPressed(8193))
                {
                    if(scrollRow > 0)
                        scrollRow--;
                } else
                if(isPressed(1026))
                {
                    // Scrolling down stops when the last pair is visible; each round has length /
                    // 2 pairs.
                    if(roundIndex < roundCount && scrollRow + visibleRows < bracketPlayers[roundIndex].length >> 1)
                        scrollRow++;
                } else
                if(isPressed(520))
                {
                    if(roundTotal > roundIndex)
                    {
                        scrollRow = 0;
                        roundIndex++;
                        setupRound();
                    }
                } else
                if(isPressed(132) && roundIndex > 0)
                {
                    scrollRow = 0;
                    roundIndex--;
                    setupRound();
                }
                break;

            default:
                break;
            }
            // Normal selection keys still run after the bracket keys, in the same tick.
            updateSelectionKeys();
            break;

        default:
            break;
        }
    }

    private void stopMenuMusic()
    {
        stopMusic(music);
    }

    /**
     * Draws every item by type: link, quit, choice and special rows as sliding bars (or the
     * summary and score screens on menus 12 and 23), paged text items through drawOptionItem, and
     * the back-type row as the champion box on menu 13. Blinking arrows mark items scrolled out
     * above or below.
     */
    private void drawMenuItems(Graphics g)
    {
        g.setClip(0, 0, getWidth(), getHeight());
        for(int i = 0; i < itemCount; i++)
            switch(itemOptions[i][0])
            {
            case 1:
            case 2:
            case 3:
            case 9:
                switch(menuId)
                {
                case 12:
                    drawSummary(g);
                    break;

                case 23:
                    drawScoreScreen(g);
                    break;

                default:
                    drawMenuItem(g, i);
                    break;
                }
                break;

            case 5:
            case 11:
            case 12:
                drawOptionItem(g, i);
                break;

            case 6:
                switch(menuId)
                {
                case 13:
                    drawChampion(g, i);
                    break;

                default:
                    drawMenuItem(g, i);
                    break;
                }
                break;

            default:
                break;
            }

        // The up arrow sits half an item above the first visible row; the down arrow sits half an
        // item below the last visible row, each row being itemHeight tall with 3 px gaps.
        if(firstVisible > 0)
            drawArrow(g, getWidth() - arrowWidth >> 1, itemTop - (itemHeight >> 1) - menuImages[8].getHeight(), 0, true);
        if(firstVisible + visibleItems < itemCount)
            drawArrow(g, getWidth() - arrowWidth >> 1, itemTop + visibleItems * itemHeight + (visibleItems - 1) * 3 + (itemHeight >> 1), 1, true);
    }

    /**
     * Menu 8 shows its header text as a centered box. Other menus draw the header bar at
     * slideOffset and move it here, so its speed follows the paint rate.
     */
    private void drawHeader(Graphics g)
    {
        switch(menuId)
        {
        case 8:
            drawTextBox(g, headerText, contentTop + (contentHeight - measureText(headerText) >> 1), false, 4);
            return;

        default:
            g.setColor(11, 50, 0);
            g.fillRect(0, slideOffset, getWidth(), headerBarHeight);
            if(slidingIn)
            {
                // While dropping, the speed grows by 2 each paint. Example at 240 px height: the
                // bar starts at -62 and moves to -54, -44, -32, -18, -2, 16 and 36, the first
                // value past headerBarDropY 19.
                if(slideOffset < headerBarDropY)
                {
                    slideOffset += slideSpeed;
                    slideSpeed += 2;
                    return;
                }
                // After the drop, the bar rises 4 px per paint to headerBarY and is clamped there.
                // Continuing the example: 32, 28 … 12, then 8 is clamped to 9.
                slidingIn = false;
                slideSpeed = 4;
                return;
            }
            if(slideSpeed > 0 && slideOffset > headerBarY)
            {
                slideOffset -= slideSpeed;
                if(slideOffset <= headerBarY || slideSpeed <= 0)
                    slideOffset = headerBarY;
            }
            return;
        }
    }

    /**
     * Scrolls a staggered tile pattern 2 px left and 1 px up per paint. Each row starts half a
     * tile further left than the row above.
     */
    private void drawTiledBackground(Graphics g)
    {
        // Once the pattern has moved a whole tile left, one tile width is added back so the offset
        // stays within one tile.
        if(tileOffsetX + tileWidth <= 0)
            tileOffsetX += tileWidth;
        // When the rows move up a whole tile, the second row becomes the first; shifting x back
        // half a tile keeps that row where it was drawn.
        if(tileOffsetY + tileHeight <= 0)
        {
            tileOffsetX -= tileWidth >> 1;
            tileOffsetY += tileHeight;
        }
        tileDrawX = tileOffsetX;
        tileDrawY = tileOffsetY;
        int row = 0;
        while(tileDrawY < getHeight())
        {
            while(tileDrawX < getWidth())
            {
                if(tileDrawY < backgroundTargetY || tileDrawY + tileHeight > backgroundY)
                    g.drawImage(menuImages[1], tileDrawX, tileDrawY, Graphics.TOP | Graphics.LEFT);
                tileDrawX += tileWidth;
            }
            row++;
            // each row is shifted by half a tile
            tileDrawX = tileOffsetX - row * (tileWidth >> 1);
            tileDrawY += tileHeight;
        }
        // The scroll happens in paint, so its speed follows the paint rate.
        tileOffsetX -= 2;
        tileOffsetY--;
    }

    /**
     * Loads the menu's texts and rows from the language resource, which may replace the id through
     * the remapping in loadLanguageStrings, then starts the slide-in.
     */
    private void gotoMenu(int i)
    {
        menuId = i;
        loadLanguageStrings(menuId);
        setPhase(-1);
    }

    /**
     * Builds a menu from arrays given in code instead of a resource, used for the language lists.
     */
    private void setMenu(int id, int back, String texts[], int rows[][])
    {
        buildItems(id, back, texts, rows);
        setPhase(-1);
    }

    /**
     * The title appears only once the header bar has settled at headerBarY, then slides left
     * headerStep px per paint and is clamped at titleTargetX.
     */
    private void drawMenuTitle(Graphics g)
    {
        if(slideOffset == headerBarY)
        {
            g.setClip(0, 0, getWidth(), getHeight());
            drawMenuString(g, headerText, headerX, slideOffset + (headerBarHeight - lineHeight >> 1), 2);
            if(headerX > titleTargetX)
            {
                headerX -= headerStep;
                if(headerX < titleTargetX)
                    headerX = titleTargetX;
            }
        }
    }

    /**
     * On menus 15, 47 and 57, changing choice entry 0 writes the new choice index into settings[1]
     * at once. Music is stopped first except on menu 57.
     */
    private void applyItemSetting(int i)
    {
        int value = itemOptions[i][2];
        switch(menuId)
        {
        case 15:
        case 47:
        case 57:
            switch(i)
            {
            case 0:
                if(menuId != 57)
                    stopMusic(music);
                settings[1] = (byte)value;
                break;

            default:
                break;
            }
            break;

        default:
            break;
        }
    }

    /**
     * Picks the starting choice when a choice row is built: entry 0 of menus 15, 47 and 57 shows
     * the current settings[1], and any other choice row starts at its first text.
     */
    private void initItemChoice(int i)
    {
        switch(menuId)
        {
        case 15:
        case 47:
        case 57:
            switch(i)
            {
            case 0:
                setItemOption(i, settings[1]);
                break;

            default:
                break;
            }
            break;

        default:
            setItemOption(i, 0);
            break;
        }
    }

    private void resetItemValue(int i)
    {
        setItemValue(i, 0);
    }

    /**
     * For paged items, slot 3 is the page currently shown.
     */
    private void setItemValue(int i, int j)
    {
        itemOptions[i][3] = j;
    }

    /**
     * Draws item i and advances the reveal. revealIndex counts how many visible rows have finished
     * sliding in. Rows already revealed sit at menuX, the row being revealed slides from the
     * right, and once all visible rows are in, the selected row gets the sliding highlight.
     */
    private void drawMenuItem(Graphics g, int i)
    {
        // Only rows inside the visible window and not past the reveal position are drawn; the
        // others fall to countRevealed.
        if(i <= firstVisible + revealIndex && i >= firstVisible && i < visibleItems + firstVisible)
        {
            if(revealIndex >= visibleItems || revealIndex >= itemCount)
            {
                if(selectedIndex == i)
                {
                    // The highlight slides left 8 px per paint until it reaches menuX.
                    if(highlightX > menuX)
                    {
                        highlightX -= 8;
                        if(highlightX < menuX)
                            highlightX = menuX;
                    }
                    // Rows are itemHeight tall with 3 px gaps, and menuY moves with scrolling, so
                    // the first visible row lands at itemTop.
                    int rowY = menuY + i * (itemHeight + 3);
                    int boxY = rowY - 1;
                    int boxW = getWidth() - highlightX;
                    int boxH = itemHeight + 2;
                    // The lighter colors show while selectionFlash is set, which is the 100 ms
                    // flash after a selection.
                    if(selectionFlash)
                        g.setColor(161, 204, 131);
                    else
                        g.setColor(34, 93, 28);
                    g.fillRect(highlightX, boxY - 1, boxW, boxH + 2);
                    // The two triangles form a pointed left end on the highlight: an outer one a
                    // pixel larger in the first color and an inner one in the second.
                    g.fillTriangle(highlightX - 1, boxY - 1, highlightX - 1, boxY + boxH, highlightX - 6, boxY + (boxH >> 1));
                    if(selectionFlash)
                        g.setColor(241, 252, 183);
                    else
                        g.setColor(174, 240, 107);
                    g.fillTriangle(highlightX, boxY, highlightX, boxY + boxH - 1, highlightX - 5, boxY + (boxH >> 1) - 1);
                    g.fillRect(highlightX, boxY, boxW, boxH);
                    if(selectionFlash)
                        g.setColor(143, 177, 135);
                    else
                        g.setColor(11, 50, 0);
                    g.fillRect(highlightX, rowY, boxW, itemHeight);
                    drawMenuString(g, itemLabels[i], highlightX + 2, menuY + 2 + i * (itemHeight + 3), 4);
                    return;
                }
                g.setColor(11, 50, 0);
                g.fillRect(menuX, menuY + i * (itemHeight + 3), getWidth() - menuX, itemHeight);
                g.setColor(255, 255, 255);
                drawMenuString(g, itemLabels[i], menuX + 2, menuY + 2 + i * (itemHeight + 3), 3);
                return;
            }
            // Rows already revealed are drawn in place at menuX.
            if(firstVisible + revealIndex > i)
            {
                g.setColor(11, 50, 0);
                g.fillRect(menuX, menuY + i * (itemHeight + 3), getWidth() - menuX, itemHeight);
                drawMenuString(g, itemLabels[i], menuX + 2, menuY + 2 + i * (itemHeight + 3), 3);
                return;
            }
            if(firstVisible + revealIndex == i)
            {
                g.setColor(11, 50, 0);
                g.fillRect(slideX, menuY + i * (itemHeight + 3), getWidth() - slideX, itemHeight);
                drawMenuString(g, itemLabels[i], slideX + 2, menuY + 2 + i * (itemHeight + 3), 3);
                // The sliding row first moves left by slideStep until it would pass three
                // characters beyond menuX, then springs back right at 24 px per paint.
                if(!slideDone)
                {
                    if(slideX - slideStep < menuX - charWidth * 3)
                    {
                        slideX = menuX - charWidth * 3;
                        slideStep = 24;
                        slideDone = true;
                        return;
                    }
                    slideX -= slideStep;
                    return;
                }
                slideX += slideStep;
                if(slideX >= menuX)
                {
                    revealIndex++;
                    // When one row lands, the next visible row starts its slide from the right
                    // edge at slideStepBase speed; after the last one the menu is set to phase 3.
                    if(revealIndex < visibleItems && revealIndex + firstVisible < itemCount)
                    {
                        slideDone = false;
                        slideStep = slideStepBase;
                        slideX = getWidth();
                        return;
                    }
                    setPhase(3);
                }
            }
        } else
        {
            // Off-screen rows still count toward the reveal so countRevealed can end phase 2.
            countRevealed();
        }
    }

    /**
     * For cell 0 and 1, the arrow is that cell of the two-cell strip menuImages[8]. For cell 2 and
     * 3, it is cell % 2 of menuImages[11], so 2 draws the first cell and 3 the second. With
     * blinking set the arrow blinks, 500 ms on and 250 ms off.
     */
    private void drawArrow(Graphics g, int x, int y, int cell, boolean blinking)
    {
        if(blinking)
            updateBlink(500, 250);
        if(blink || !blinking)
        {
            if(cell < 2)
            {
                // Clipping to one cell and shifting the image left by cell widths shows only that
                // cell; the clip is reset to the full screen afterwards.
                g.setClip(x, y, arrowWidth, menuImages[8].getHeight());
                g.drawImage(menuImages[8], x - arrowWidth * cell, y, Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, getWidth(), getHeight());
                return;
            }
            int column = cell % 2;
            g.setClip(x, y, sideArrowWidth, menuImages[11].getHeight());
            g.drawImage(menuImages[11], x - sideArrowWidth * column, y, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, getWidth(), getHeight());
        }
    }

    private void setItemText(int i, String s)
    {
        switch(menuId)
        {
        case 24: case 25: case 26: case 27: case 28: case 29: case 30: case 31:
        case 37: case 38: case 45:
            optionTexts[i] = wrapLines(s, getWidth() - textMargin - charWidth, getWidth() - textIndent - charWidth, getWidth() - textMargin - charWidth, scaledHeight(75));
            break;

        default:
            optionTexts[i] = wrapLines(s, getWidth() - textMargin - charWidth, getWidth() - textIndent - charWidth, getWidth() - textMargin - charWidth, footerY - contentTop - menuImages[8].getHeight() * 2);
            break;
        }
    }

    /**
     * Copies references from labels 0 to 16 (menu 51's labels), so the names stay available after
     * a later menu replaces labels. Index 0 is the player shown on the summary, 1 to 15 the other
     * bracket entries, and 16 the opponent outside tournaments.
     */
    private void loadPlayerNames()
    {
        playerNames = new String[17];
        playerNames[0] = labels[0];
        playerNames[1] = labels[1];
        playerNames[2] = labels[2];
        playerNames[3] = labels[3];
        playerNames[4] = labels[4];
        playerNames[5] = labels[5];
        playerNames[6] = labels[6];
        playerNames[7] = labels[7];
        playerNames[8] = labels[8];
        playerNames[9] = labels[9];
        playerNames[10] = labels[10];
        playerNames[11] = labels[11];
        playerNames[12] = labels[12];
        playerNames[13] = labels[13];
        playerNames[14] = labels[14];
        playerNames[15] = labels[15];
        playerNames[16] = labels[16];
    }

    /**
     * Stores the choice made on the current menu before its action runs. Menu 6 sets 1, 3 or 5
     * sets, menu 10 stores 3 or 5 in settings[4], menu 9 stores the court and draws a new bracket,
     * menus 5 and 9 make their court the one the match loads, and entry 1 of menu 50 turns
     * tournament play on.
     */
    private void applySelection()
    {
        // Applies the highlighted choice where the menu needs it before the flash and action of
        // phase 4.
        switch(menuId)
        {
        case -10:
        case -9:
            // The language id is stored, not the list position, and saved at once.
            settings[0] = (byte)languageIds[selectedIndex];
            GameMidlet.saveSettings();
            return;

        case 2:
            settings[1] = selectedIndex;
            GameMidlet.saveSettings();
            return;

        case 5:
            // Outside a tournament courtChoice returns selectedCourt, so courtType becomes the
            // court just picked.
            selectedCourt = selectedIndex;
            courtType = courtChoice();
            return;

        case 6:
            if(itemOptions[selectedIndex][0] == 1)
            {
                switch(selectedIndex)
                {
                case 0:
                    setsPerMatch = 1;
                    break;

                case 1:
                    setsPerMatch = 3;
                    break;

                case 2:
                    setsPerMatch = 5;
                    break;

                default:
                    break;
                }
                return;
            }
            break;

        case 9:
            if(itemOptions[selectedIndex][0] == 1)
            {
                // The court goes into settings[3] and settings[8], and a new bracket is drawn for
                // this tournament.
                settings[3] = selectedIndex;
                settings[8] = selectedIndex;
                courtType = courtChoice();
                initRounds();
                return;
            }
            break;

        case 10:
            if(itemOptions[selectedIndex][0] == 1)
            {
                switch(selectedIndex)
                {
                case 0:
                    settings[4] = 3;
                    break;

                case 1:
                    settings[4] = 5;
                    break;

                default:
                    break;
                }
                return;
            }
            break;

        case 11:
            // Makes the bracket screen open on the latest round reached.
            roundIndex = roundTotal;
            return;

        case 15:
        case 47:
            if(selectedIndex == 5)
                GameMidlet.saveSettings();
            break;

        case 50:
            if(selectedIndex == 1)
            {
                // matchOn marks tournament play; buildItems clears it again each time menu 50 is
                // built.
                matchOn = true;
                return;
            }
            break;

        default:
            break;
        }
    }

    /**
     * Draws a 16-player bracket. Halving 16 until 1 gives roundCount 4 and rounds of 16, 8, 4 and
     * 2 slots (bracketSize 30). Slot 0 of the first round is the human player, and the other 15
     * slots get distinct random indexes from 0 to 15.
     */
    public static void initRounds()
    {
        roundCount = 0;
        roundIndex = 0;
        roundTotal = 0;
        int size = 16;
        // The loop halves first and counts after: 16 to 8, 4, 2 and 1 gives four rounds.
        do
        {
            size >>= 1;
            roundCount++;
        } while(size > 1);
        roundScores = new int[roundCount][];
        bracketPlayers = new int[roundCount][];
        int slots = 16;
        bracketSize = 0;
        for(int round = 0; round < roundCount; round++)
        {
            bracketPlayers[round] = new int[slots];
            roundScores[round] = new int[slots];
            bracketSize += slots;
            slots >>= 1;
        }

        // Rejection sampling: each new candidate is redrawn until it differs from every entry so
        // far, so the first round is a permutation of 0 to 15 with humanPlayerIndex first.
        int draw[] = new int[16];
        draw[0] = humanPlayerIndex;
        int filled = 1;
        while(filled < 16)
        {
            while(true)
            {
                int candidate = randomRoll(16);
                boolean unique = true;
                for(int k = 0; k < filled; k++)
                    if(draw[k] == candidate)
                        unique = false;

                if(unique)
                {
                    draw[filled] = candidate;
                    filled++;
                    break;
                }
            }
        }
        // The freshly drawn list replaces the first round's array.
        bracketPlayers[0] = draw;
        // buildNextRound moves on only after slot 0 has beaten slot 1 in the current round's
        // scores, which a new bracket does not yet have.
        buildNextRound();
    }

    /**
     * Records a won round, the human's playerScore against opponentScore, and invents results for
     * the other pairs. maxGames is 2 * max(playerScore, opponentScore) - 1, and each pair's winner
     * gets maxGames / 2 + 1, the same count the human's match was decided by. Example 3-1: maxGames
     * is 5, so each pair has one side at 3 and the other at 0 to 2.
     */
    private void buildRound(int playerScore, int opponentScore)
    {
        int maxGames;
        if(playerScore < opponentScore)
            maxGames = (opponentScore << 1) - 1;
        else
            maxGames = (playerScore << 1) - 1;
        // roundTotal counts the rounds with recorded results; once it equals roundCount, no more
        // rounds are recorded.
        if(roundTotal < roundCount)
        {
            roundScores[roundTotal][0] = playerScore;
            roundScores[roundTotal][1] = opponentScore;
            int length = roundScores[roundTotal].length;
            for(int k = 2; k < length; k += 2)
            {
                // The first side of each pair gets a random score from 0 to the winning count; if
                // it got the winning count, the second side gets a lower random score, otherwise
                // the second side wins.
                roundScores[roundTotal][k] = randomRoll(maxGames / 2 + 2);
                if(roundScores[roundTotal][k] == maxGames / 2 + 1)
                    do
                        roundScores[roundTotal][k + 1] = randomRoll(maxGames / 2 + 1);
                    while(roundScores[roundTotal][k + 1] == roundScores[roundTotal][k]);
                else
                    roundScores[roundTotal][k + 1] = maxGames / 2 + 1;
            }

            // Before the last round, the winners move on and roundTotal is raised by
            // buildNextRound; the round list is then laid out again.
            if(roundTotal < roundCount - 1)
            {
                buildNextRound();
                setupRound();
                return;
            }
            // After the last round, roundTotal reaches roundCount, which the menus treat as the
            // tournament being won.
            roundTotal++;
        }
    }

    /**
     * Moves winners to the next round, only when slot 0 beat slot 1 in round roundTotal. The human
     * stays in slot 0; each later pair's higher score fills slots 1, 2 and on. Example from 16
     * slots: pairs 2-3 to 14-15 fill slots 1 to 7, and slot 1 becomes the human's next opponent.
     */
    private static void buildNextRound()
    {
        if(roundScores[roundTotal][0] > roundScores[roundTotal][1])
        {
            byte previous = roundTotal;
            roundTotal++;
            bracketPlayers[roundTotal][0] = bracketPlayers[previous][0];
            int length = bracketPlayers[previous].length;
            int k = 1;
            for(int l = 2; l < length; l += 2)
            {
                if(roundScores[previous][l] > roundScores[previous][l + 1])
                    bracketPlayers[roundTotal][k] = bracketPlayers[previous][l];
                else
                    bracketPlayers[roundTotal][k] = bracketPlayers[previous][l + 1];
                k++;
            }

        }
    }

    /**
     * Masking the sign bit keeps the remainder non-negative, giving 0 to limit - 1.
     */
    private static int randomRoll(int limit)
    {
        return (rndGenerator.nextInt() & 0x7fffffff) % limit;
    }

    /**
     * Lays out the bracket list for roundIndex: how many pairs fit, and where the list starts so
     * it and its arrows are centered. Past the last round no rows are shown.
     */
    private void setupRound()
    {
        if(roundIndex < roundCount)
        {
            // One pair is two rows, a rowGap between them and a pairGap after. Example at 240 px
            // height with lineHeight 10: rowHeight 18, pairGap 9, rowGap 2, so rowStep is 47.
            rowStep = (rowHeight << 1) + pairGap + rowGap;
            int used = 0;
            visibleRows = 0;
            // Pairs are added while another full step fits. Example: contentHeight 150 fits three
            // steps (47, 94, 141) when the round has that many pairs.
            for(; used + rowStep < contentHeight && visibleRows < bracketPlayers[roundIndex].length >> 1; used += rowStep)
                visibleRows++;

            // At least one pair is shown even on very short screens.
            if(visibleRows == 0)
            {
                visibleRows++;
                used += rowStep;
            }
            int listHeight = used - pairGap;
            // Space for the up and down arrows, each with boxGap, is added to center the whole
            // block.
            int totalHeight = listHeight + (menuImages[8].getHeight() + boxGap << 1);
            pointBoxX = getWidth() - boxWidth >> 1;
            pointBoxY = contentTop + (contentHeight - totalHeight >> 1);
            scrollRow = 0;
            return;
        }
        visibleRows = 0;
    }

    /**
     * Draws the shown round's pairs starting at scrollRow. Rounds with results show names on the
     * left and scores on the right; the round not yet played shows centered names without scores.
     * The first pair's first row, the human's slot, uses font sheet 4.
     */
    private void drawRoundList(Graphics g)
    {
        if(roundIndex < roundCount)
        {
            drawY = pointBoxY;
            if(roundTotal > roundIndex)
            {
                nameX = pointBoxX + boxPad;
                scoreX = pointBoxX + boxWidth - boxPad - (charWidth << 1);
            }
            if(scrollRow > 0)
                drawArrow(g, getWidth() - arrowWidth >> 1, drawY, 0, false);
            drawY += menuImages[8].getHeight() + boxGap;
            for(int row = scrollRow; row < scrollRow + visibleRows; row++)
            {
                g.setColor(11, 50, 0);
                g.fillRect(pointBoxX, drawY, boxWidth, rowHeight);
                // In the unplayed round each name is centered on its own, so nameX is recomputed
                // per row.
                if(roundTotal == roundIndex)
                    nameX = getWidth() - textWidth(playerNames[bracketPlayers[roundIndex][row << 1]]) >> 1;
                if(row == 0)
                {
                    drawMenuString(g, playerNames[bracketPlayers[roundIndex][row << 1]], nameX, drawY + boxPad, 4);
                    if(roundTotal > roundIndex)
                        drawMenuString(g, "" + roundScores[roundIndex][row << 1], scoreX, drawY + boxPad, 4);
                } else
                {
                    drawMenuString(g, playerNames[bracketPlayers[roundIndex][row << 1]], nameX, drawY + boxPad, 3);
                    if(roundTotal > roundIndex)
                        drawMenuString(g, "" + roundScores[roundIndex][row << 1], scoreX, drawY + boxPad, 3);
                }
                drawY += rowGap + rowHeight;
                g.setColor(11, 50, 0);
                g.fillRect(pointBoxX, drawY, boxWidth, rowHeight);
                if(roundTotal == roundIndex)
                    nameX = getWidth() - textWidth(playerNames[bracketPlayers[roundIndex][(row << 1) + 1]]) >> 1;
                drawMenuString(g, playerNames[bracketPlayers[roundIndex][(row << 1) + 1]], nameX, drawY + boxPad, 3);
                if(roundTotal > roundIndex)
                    drawMenuString(g, "" + roundScores[roundIndex][(row << 1) + 1], scoreX, drawY + boxPad, 3);
                drawY += pairGap + rowHeight;
            }

            // The last pair's pairGap is taken back and boxGap added before the bottom arrows.
            drawY += boxGap - pairGap;
            if(scrollRow + visibleRows < bracketPlayers[roundIndex].length >> 1)
                drawArrow(g, getWidth() - arrowWidth >> 1, drawY, 1, false);
            // Cell 3 (left side arrow) shows when an earlier round exists, and cell 2 (right side
            // arrow) when a later reached round exists, matching the left and right keys in
            // handleMenuInput.
            if(roundIndex > 0)
                drawArrow(g, pointBoxX, drawY, 3, false);
            if(roundIndex < roundTotal)
                drawArrow(g, pointBoxX - sideArrowWidth + boxWidth, drawY, 2, false);
        }
    }

    /**
     * The champion box appears only once the bracket is past the last round.
     */
    private void drawChampion(Graphics g, int i)
    {
        if(roundIndex == roundCount)
            drawTextBox(g, itemLabels[i], contentTop + (contentHeight - measureText(itemLabels[i]) >> 1), true, 4);
        countRevealed();
    }

    /**
     * The three font sheets sit at slots 2, 3 and 4, the color values drawMenuString takes.
     */
    private void loadFontImages()
    {
        menuImages[3] = loadImage("/tipo_naranja.png");
        menuImages[2] = loadImage("/tipo_verde.png");
        menuImages[4] = loadImage("/tipo_blanco.png");
    }

    /**
     * Draws s as a horizontally centered box starting at y, with each line centered on its own,
     * and returns the height. The highlight colors are used only when highlight is set and the
     * selection is flashing. It calls measureText itself, so the line fields are always fresh.
     */
    private int drawTextBox(Graphics g, String s, int y, boolean highlight, int color)
    {
        boxHeight = measureText(s);
        boxDrawX = (getWidth() - maxLineWidth >> 1) - hPadding;
        g.setClip(0, 0, getWidth(), getHeight());
        if(highlight && selectionFlash)
            g.setColor(143, 177, 135);
        else
            g.setColor(11, 50, 0);
        g.fillRect(boxDrawX, y, maxLineWidth + (hPadding << 1), boxHeight);
        if(highlight && selectionFlash)
            g.setColor(241, 252, 183);
        else
            g.setColor(174, 240, 107);
        g.drawRect(boxDrawX, y, maxLineWidth + (hPadding << 1), boxHeight);
        lineIndex = 0;
        int lineY = y + hPadding;
        startIndex = 0;
        for(int line = 0; line < lineCount; line++)
        {
            // lineCount, textLength and the line slicing reuse what measureText has just stored;
            // each line runs to the next "@@l" or to the end.
            lineIndex = indexOfToken(s, "@@l", startIndex);
            if(lineIndex < 0)
                lineIndex = textLength;
            drawMenuString(g, s.substring(startIndex, lineIndex), getWidth() - textWidth(s.substring(startIndex, lineIndex)) >> 1, lineY, color);
            lineY += lineSpacing + lineHeight;
            startIndex = lineIndex + "@@l".length();
        }

        return boxHeight;
    }

    /**
     * Same as drawTextBox, but the box starts at x and lines are left-aligned inside the
     * padding.
     */
    private int drawTextBoxAt(Graphics g, String s, int x, int y, boolean highlight, int color)
    {
        boxHeight = measureText(s);
        boxDrawX = x;
        g.setClip(0, 0, getWidth(), getHeight());
        if(highlight && selectionFlash)
            g.setColor(143, 177, 135);
        else
            g.setColor(11, 50, 0);
        g.fillRect(boxDrawX, y, maxLineWidth + (hPadding << 1), boxHeight);
        if(highlight && selectionFlash)
            g.setColor(241, 252, 183);
        else
            g.setColor(174, 240, 107);
        g.drawRect(boxDrawX, y, maxLineWidth + (hPadding << 1), boxHeight);
        lineIndex = 0;
        int lineY = y + hPadding;
        startIndex = 0;
        for(int line = 0; line < lineCount; line++)
        {
            lineIndex = indexOfToken(s, "@@l", startIndex);
            if(lineIndex < 0)
                lineIndex = textLength;
            drawMenuString(g, s.substring(startIndex, lineIndex), x + hPadding, lineY, color);
            lineY += lineSpacing + lineHeight;
            startIndex = lineIndex + "@@l".length();
        }

        return boxHeight;
    }

    /**
     * Stacks three boxes from summaryY, each followed by summaryGap: the player name, the chosen
     * item (highlighted during the flash) and the opponent. In a tournament the opponent is slot 1
     * of the current round, otherwise playerNames[16].
     */
    private void drawSummary(Graphics g)
    {
        summaryDrawY = summaryY;
        summaryDrawY += drawTextBox(g, playerNames[0].toUpperCase(), summaryDrawY, false, 3) + summaryGap;
        summaryDrawY += drawTextBox(g, itemLabels[selectedIndex], summaryDrawY, true, 4) + summaryGap;
        if(matchOn)
            drawTextBox(g, playerNames[bracketPlayers[roundTotal][1]].toUpperCase(), summaryDrawY, false, 3);
        else
            drawTextBox(g, playerNames[16].toUpperCase(), summaryDrawY, false, 3);
        countRevealed();
    }

    /**
     * layoutScore resets scoreboardY to 0 each time, so the vertical center above the footer is
     * set again here before drawing.
     */
    private void drawScoreScreen(Graphics g)
    {
        layoutScore();
        scoreboardY = getHeight() - footerHeight - scoreboardHeight >> 1;
        drawScoreboard(g);
        countRevealed();
    }

    /**
     * Draws one paged text item on its current page. Title lines step by textLineStep and other
     * lines by textLineHeight, the same steps wrapLines used to split the pages, so each page fits
     * the area it was cut for.
     */
    private void drawOptionItem(Graphics g, int i)
    {
        // For paged rows, slot 2 indexes optionTexts and slot 3 is the page.
        int textIndex = itemOptions[i][2];
        int page = itemOptions[i][3];
        switch(menuId)
        {
        case 24: case 25: case 26: case 27: case 28: case 29: case 30: case 31:
        case 37: case 38: case 45:
            g.setClip(0, 0, getWidth(), getHeight());
            // The listed menus show text in a frame 75% of the screen tall, centered vertically,
            // with a border 7% of the height outside it; arrows above and below show when earlier
            // or later pages exist.
            textY = (getHeight() - scaledHeight(75)) / 2;
            g.setColor(12, 50, 1);
            g.fillRect(textMargin - scaledHeight(7), textY - scaledHeight(7), getWidth() - textMargin * 2 + scaledHeight(7) * 2, scaledHeight(75) + scaledHeight(7) * 2);
            g.setColor(174, 240, 107);
            g.drawRect(textMargin - scaledHeight(7), textY - scaledHeight(7), getWidth() - textMargin * 2 + scaledHeight(7) * 2, scaledHeight(75) + scaledHeight(7) * 2);
            g.setColor(12, 50, 1);
            g.fillRect(textMargin, textY, getWidth() - textMargin * 2, scaledHeight(75));
            if(page > 0)
                drawArrow(g, getWidth() - arrowWidth >> 1, textY - menuImages[8].getHeight() - scaledHeight(7) - 2, 0, true);
            if(page < optionTexts[textIndex].length - 1)
                drawArrow(g, getWidth() - arrowWidth >> 1, textY + scaledHeight(75) + scaledHeight(7) + 2, 1, true);
            break;

        default:
            // Other menus start the text half an item below contentTop, with the arrows at
            // contentTop and at footerY.
            textY = contentTop + (itemHeight >> 1);
            if(page > 0)
                drawArrow(g, getWidth() - arrowWidth >> 1, contentTop - menuImages[8].getHeight(), 0, true);
            if(page < optionTexts[textIndex].length - 1)
                drawArrow(g, getWidth() - arrowWidth >> 1, footerY, 1, true);
            break;
        }
        int lines = optionTexts[textIndex][page].length;
        // The text slides in from the right at textSlideSpeed per paint until it reaches
        // textMargin.
        if(textX > textMargin)
        {
            textX -= textSlideSpeed;
            if(textX < textMargin)
                textX = textMargin;
        }
        // Menu 56 draws a framed box sized to the number of lines on the page, with its own down
        // arrow.
        if(menuId == 56)
        {
            g.setColor(12, 50, 1);
            g.fillRect(textMargin - scaledHeight(7), textY - scaledHeight(7), getWidth() - textMargin * 2 + scaledHeight(7) * 2, textLineHeight * lines + scaledHeight(7) * 2);
            g.setColor(174, 240, 107);
            g.drawRect(textMargin - scaledHeight(7), textY - scaledHeight(7), getWidth() - textMargin * 2 + scaledHeight(7) * 2, textLineHeight * lines + scaledHeight(7) * 2);
            if(page < optionTexts[textIndex].length - 1)
                drawArrow(g, getWidth() - arrowWidth >> 1, textY + textLineHeight * lines + scaledHeight(7) * 2, 1, true);
        }
        for(int line = 0; line < lines; line++)
        {
            String text = optionTexts[textIndex][page][line];
            // Title lines are drawn on every paint, on a filled bar for menus outside the listed
            // group; "@@w" and plain lines appear only once the slide is done.
            if(text.startsWith("@@t"))
            {
                switch(menuId)
                {
                case 24: case 25: case 26: case 27: case 28: case 29: case 30: case 31:
                case 37: case 38: case 45:
                    drawMenuString(g, text.substring("@@t".length()), getWidth() - textWidth(text.substring("@@t".length())) >> 1, textY + 2, 3);
                    break;

                default:
                    g.setColor(12, 50, 1);
                    g.fillRect(textX, textY, getWidth() - textX, itemHeight);
                    drawMenuString(g, text.substring("@@t".length()), textX + 2, textY + 2, 3);
                    break;
                }
                textY += textLineStep;
            } else
            if(text.startsWith("@@w"))
            {
                if(textX == textMargin)
                    switch(menuId)
                    {
                    case 24: case 25: case 26: case 27: case 28: case 29: case 30: case 31:
                    case 37: case 38: case 45:
                        drawMenuString(g, text.substring("@@w".length()), getWidth() - textWidth(text.substring("@@w".length())) >> 1, textY, 3);
                        break;

                    default:
                        drawMenuString(g, text.substring("@@w".length()), textX, textY, 4);
                        break;
                    }
                textY += textLineHeight;
            } else
            {
                if(textX == textMargin)
                    switch(menuId)
                    {
                    case 24: case 25: case 26: case 27: case 28: case 29: case 30: case 31:
                    case 37: case 38: case 45:
                        drawMenuString(g, text, getWidth() - textWidth(text) >> 1, textY, 4);
                        break;

                    case 56:
                        drawMenuString(g, text, textIndent - 4, textY, 4);
                        break;

                    default:
                        drawMenuString(g, text, textIndent, textY, 4);
                        break;
                    }
                textY += textLineHeight;
            }
        }

        // Counts toward the reveal so phase 2 can end on pages with no bar rows.
        countRevealed();
    }

    /**
     * Builds the current menu from parallel arrays: texts[k] and rows[k], where rows[k][0] is the
     * row type. It counts each type, allocates the arrays, fills them, then sizes and places the
     * list and picks the starting selection.
     */
    private void buildItems(int id, int back, String texts[], int rows[][])
    {
        menuId = id;
        backTarget = back;
        int count = 0;
        // A failed resource read leaves texts null; count stays 0 and the menu is built empty.
        try
        {
            count = texts.length;
        }
        catch(Exception exception) { }
        itemCount = 0;
        headerCount = 0;
        int choiceCount = 0;
        int pagedCount = 0;
        int labelCount = 0;
        int hintCount = 0;
        // Types: 0 header, 1, 3, 6 and 9 plain items, 2 choice rows, 4, 5, 11 and 12 paged text
        // items, 7 labels and 8 hints. The fall-through counts paged rows also as choices and as
        // items, and choice rows as items.
        for(int k = 0; k < count; k++)
            switch(rows[k][0])
            {
            case 0:
                headerCount++;
                break;

            case 4:
            case 5:
            case 11:
            case 12:
                pagedCount++;
                // fall through
            case 2:
                choiceCount++;
                // fall through
            case 1:
            case 3:
            case 6:
            case 9:
                itemCount++;
                break;

            case 7:
                labelCount++;
                break;

            case 8:
                hintCount++;
                break;

            default:
                break;
            }

        itemOptions = new int[itemCount][];
        itemLabels = new String[itemCount];
        itemTexts = new String[choiceCount][];
        optionTexts = new String[pagedCount][][];
        // labels is replaced only when this menu has label rows, so labels from an earlier menu
        // stay in use otherwise; hints is replaced for every menu.
        if(labelCount > 0)
            labels = new String[labelCount];
        hints = new String[hintCount];
        itemCount = 0;
        headerCount = 0;
        int choiceIndex = 0;
        int pagedIndex = 0;
        int labelIndex = 0;
        int hintIndex = 0;
        for(int k = 0; k < count; k++)
            switch(rows[k][0])
            {
            case 0:
                headerText = texts[k];
                headerCount++;
                break;

            case 1:
            case 3:
            case 6:
            case 9:
                itemOptions[itemCount] = rows[k];
                itemLabels[itemCount] = texts[k];
                itemCount++;
                break;

            case 2:
            {
                // choices are separated by "@@s"
                itemOptions[itemCount] = new int[3];
                // The counting pass moves just one character past each "@@s" found, enough to
                // reach the next one, so it counts each separator once. Example: "A@@sB@@sC" gives
                // 3 parts.
                int from = 0;
                int parts = 1;
                while(indexOfToken(texts[k], "@@s", from) > -1)
                {
                    from = indexOfToken(texts[k], "@@s", from) + 1;
                    parts++;
                }
                itemTexts[choiceIndex] = new String[parts];
                int start = 0;
                int part = 0;
                while(indexOfToken(texts[k], "@@s", start) > -1)
                {
                    itemTexts[choiceIndex][part] = texts[k].substring(start, indexOfToken(texts[k], "@@s", start));
                    start = indexOfToken(texts[k], "@@s", start) + "@@s".length();
                    part++;
                }
                itemTexts[choiceIndex][part] = texts[k].substring(start);
                // Choice rows become [type, index into itemTexts, selected choice].
                // initItemChoice then picks the first choice and its label.
                itemOptions[itemCount][0] = rows[k][0];
                itemOptions[itemCount][1] = choiceIndex;
                initItemChoice(itemCount);
                choiceIndex++;
                itemCount++;
                break;
            }

            case 4:
            case 5:
            case 11:
            case 12:
                // Paged rows become [type, link target, index into optionTexts, page], with the
                // page starting at 0.
                itemOptions[itemCount] = new int[4];
                itemOptions[itemCount][0] = rows[k][0];
                itemOptions[itemCount][1] = rows[k][1];
                itemOptions[itemCount][2] = pagedIndex;
                resetItemValue(itemCount);
                setItemText(pagedIndex, texts[k]);
                pagedIndex++;
                itemCount++;
                break;

            case 7:
                labels[labelIndex] = texts[k];
                labelIndex++;
                break;

            case 8:
                hints[hintIndex] = texts[k];
                hintIndex++;
                break;

            default:
                break;
            }

        // The widest label, or the widest text of any choice row, sets how far from the right edge
        // the list starts: the list is right-aligned with 7 px to spare, plus twice extraMargin
        // for menus -10, -9, 0 and 20.
        if(itemCount > 0)
        {
            maxItemWidth = 0;
            for(int k = 0; k < itemCount; k++)
                switch(itemOptions[k][0])
                {
                case 1:
                case 3:
                case 6:
                case 9:
                    if(textWidth(itemLabels[k]) > maxItemWidth)
                        maxItemWidth = textWidth(itemLabels[k]);
                    break;

                case 2:
                {
                    int choice = itemOptions[k][1];
                    for(int l = 0; l < itemTexts[choice].length; l++)
                        if(textWidth(itemTexts[choice][l]) > maxItemWidth)
                            maxItemWidth = textWidth(itemTexts[choice][l]);

                    break;
                }

                default:
                    break;
                }

            switch(id)
            {
            case -10:
            case -9:
            case 0:
            case 20:
                menuX = getWidth() - maxItemWidth - 2 - 5 - (extraMargin << 1);
                break;

            default:
                menuX = getWidth() - maxItemWidth - 2 - 5;
                break;
            }
        }
        // contentHeight is the space between the top of the content and the footer, one item
        // height less; without a header the content starts one item height from the top.
        switch(menuId)
        {
        case 57:
            contentHeight = getHeight() - contentTop - footerHeight - itemHeight;
            break;

        default:
            if(headerCount > 0)
                contentHeight = getHeight() - contentTop - footerHeight - itemHeight;
            else
                contentHeight = getHeight() - footerHeight - (itemHeight << 1);
            break;
        }
        int offset = 0;
        if(headerCount > 0)
            offset = -itemHeight;
        // The background image is centered in the content space, moved up one item height when
        // there is a header, and never placed above 0.
        int top = offset + (contentHeight - backgroundHeight >> 1);
        if(top < 0)
            top = 0;
        if(headerCount > 0)
            backgroundTargetY = top + contentTop;
        else
            backgroundTargetY = itemHeight + top;
        if(itemCount > 0)
        {
            int used = itemHeight;
            visibleItems = 1;
            // Counts rows of itemHeight plus 3 px gaps that fit in contentHeight. Example:
            // itemHeight 14 and contentHeight 150 give 8 rows (used 14, 31 … 133).
            while(used + itemHeight + 3 < contentHeight)
            {
                used += itemHeight + 3;
                visibleItems++;
            }
            // When the list scrolls, an even count is made odd so the selection can sit on a
            // middle row, midIndex. Example: 8 becomes 7 and midIndex is 3.
            if(visibleItems < itemCount && visibleItems % 2 == 0)
                visibleItems--;
            midIndex = visibleItems >> 1;
            firstVisible = 0;
            int listHeight;
            if(visibleItems < itemCount)
                listHeight = visibleItems * itemHeight + (visibleItems - 1) * 3;
            else
                listHeight = itemCount * itemHeight + (itemCount - 1) * 3;
            // The list is centered in the content space and shifted below the header bar when
            // there is one.
            menuY = contentHeight - listHeight >> 1;
            menuY += itemHeight;
            if(headerCount > 0)
                menuY += headerBarY + headerBarHeight;
            // Menu 57 outside the tutorial places the list in the space between the scoreboard and
            // the bottom of the screen.
            if(menuId == 57 && !tutorialActive)
                menuY = scoreboardY + scoreboardHeight + (getHeight() - scoreboardY - scoreboardHeight - ((itemHeight >> 1) + menuImages[8].getHeight()) >> 1);
            // The starting selection follows the current setting: the saved language on the
            // language lists, settings[1] on menu 2, and entry 1 of menu 11 once the tournament
            // has been won.
            switch(menuId)
            {
            case -10:
            case -9:
                for(int k = 0; k < languageIds.length; k++)
                    if(languageIds[k] == settings[0])
                        selectedIndex = (byte)k;

                break;

            case 2:
                selectedIndex = settings[1];
                break;

            case 11:
                if(roundTotal == roundCount)
                    selectedIndex = 1;
                else
                    selectedIndex = 0;
                break;

            default:
                selectedIndex = 0;
                break;
            }
            itemTop = menuY;
            // Scrolls as if the selection had been reached by pressing down from 0, with the same
            // rule as updateSelectionKeys: scroll only past midIndex and only while rows remain
            // below.
            for(int k = 0; k <= selectedIndex; k++)
                if(k > midIndex && k + midIndex < itemCount)
                {
                    firstVisible++;
                    menuY -= itemHeight + 3;
                }

            // Reveal starts at row 0 with the slide set up; slideDone starts true, and
            // drawMenuItem resets it for each following row.
            slideX = getWidth();
            revealedCount = itemCount;
            slideDone = true;
            revealIndex = 0;
            // Slide speeds grow with text length: 10 px per character of the widest label for
            // rows, 3 px per character of the text width for paged text.
            slideStepBase = (short)(10 * (maxItemWidth / charWidth));
            slideStep = slideStepBase;
            textSlideBase = 3 * ((getWidth() - textMargin) / charWidth);
            textSlideSpeed = textSlideBase;
            highlightX = menuX;
            textX = getWidth();
            switch(id)
            {
            case 50:
                matchOn = false;
                break;

            default:
                break;
            }
        }
    }

    /**
     * Loads menu id from the resource of the current language and builds it. The file is read
     * front to back: menu count, one two-byte length per menu, then the menu blocks.
     */
    private void loadLanguageStrings(int id)
    {
        // Some ids are replaced before loading: 11 becomes 42 after the tournament is won, 39
        // becomes 0, 40 becomes 50, 41 becomes 47 with fewer than two languages and 15 otherwise,
        // and 58 becomes 57.
        switch(id)
        {
        case 11:
            if(roundCount == roundTotal)
                id = 42;
            break;

        case 39:
            id = 0;
            break;

        case 40:
            id = 50;
            break;

        case 41:
            if(languageCount < 2)
                id = 47;
            else
                id = 15;
            break;

        case 58:
            id = 57;
            break;

        default:
            break;
        }
        // menuId takes the replaced id, so code that tests menuId sees the menu actually loaded.
        menuId = id;
        String texts[] = null;
        int rows[][] = null;
        InputStream stream = null;
        try
        {
            // settings[0] picks one of five resource files; any other value leaves stream null,
            // the reads below throw, and the menu is built empty.
            switch(settings[0])
            {
            case 0:
                stream = getClass().getResourceAsStream("/english.bin");
                break;

            case 1:
                stream = getClass().getResourceAsStream("/french.bin");
                break;

            case 2:
                stream = getClass().getResourceAsStream("/italian.bin");
                break;

            case 3:
                stream = getClass().getResourceAsStream("/german.bin");
                break;

            case 4:
                stream = getClass().getResourceAsStream("/spanish.bin");
                break;

            default:
                break;
            }
        }
        catch(Exception exception) { }
        int offset = 0;
        try
        {
            // header: menu count followed by the byte length of every menu
            int menuTotal = stream.read();
            // Sums the lengths of the menus before this one to get its offset. The current
            // menu's own length is then read and dropped. The rest of the length table, (menuTotal
            // - (id + 1)) * 2 bytes, is skipped along with the offset; both are plain byte counts,
            // so their order does not matter. Example: 60 menus and id = 5 sum 10 bytes of lengths,
            // drop 2, then skip 108 table bytes plus the offset.
            for(int k = 0; k < id; k++)
                offset += stream.read() << 8 | stream.read();

            stream.read();
            stream.read();
            // skip may skip fewer bytes than asked, so the loops repeat until the full count is
            // skipped.
            for(int skipped = 0; skipped < offset; skipped = (int)(skipped + stream.skip(offset - skipped)));
            int rest = menuTotal - (id + 1) << 1;
            for(int skipped = 0; skipped < rest; skipped = (int)(skipped + stream.skip(rest - skipped)));
            // The first byte of each menu block is read and not used.
            stream.read();
            // The back target is a signed byte, so -1 means no back target.
            backTarget = (byte)stream.read();
            int textCount = stream.read();
            texts = new String[textCount];
            for(int k = 0; k < textCount; k++)
            {
                // Each text is a two-byte big-endian length followed by one byte per character.
                int length = stream.read() << 8 | stream.read();
                char chars[] = new char[length];
                for(int l = 0; l < length; l++)
                    chars[l] = (char)stream.read();

                texts[k] = new String(chars);
            }

            int optionCount = stream.read();
            rows = new int[optionCount][];
            for(int k = 0; k < optionCount; k++)
            {
                // Each row is a length byte followed by that many signed bytes, so -1 stays -1.
                int length = stream.read();
                rows[k] = new int[length];
                for(int l = 0; l < length; l++)
                    rows[k][l] = (byte)stream.read();

            }

            stream.close();
        }
        catch(Exception exception1) { }
        // buildItems runs even after a failed read; with texts null it builds an empty menu.
        buildItems(id, backTarget, texts, rows);
    }

    /**
     * In phase 2, each call counts one more revealed item; once the count reaches itemCount, the
     * menu moves to phase 3.
     */
    private void countRevealed()
    {
        switch(phase)
        {
        case 2:
            if(revealedCount >= itemCount)
            {
                dispatchAction(3);
                return;
            }
            revealedCount++;
            break;

        default:
            break;
        }
    }

    /**
     * Steps to the next choice and wraps to the first. Example with 3 choices: 2 goes to 0. The
     * label and any linked setting are updated at once.
     */
    private void advanceOption(int i)
    {
        itemOptions[i][2]++;
        if(itemOptions[i][2] == itemTexts[itemOptions[i][1]].length)
            itemOptions[i][2] = 0;
        setItemOption(i, itemOptions[i][2]);
        applyItemSetting(i);
    }

    /**
     * Steps to the previous choice and wraps to the last. Example with 3 choices: 0 goes to 2.
     */
    private void retreatOption(int i)
    {
        itemOptions[i][2]--;
        if(itemOptions[i][2] < 0)
            itemOptions[i][2] = itemTexts[itemOptions[i][1]].length - 1;
        setItemOption(i, itemOptions[i][2]);
        applyItemSetting(i);
    }

    /**
     * The shown label becomes the chosen text of the row's choice list.
     */
    private void setItemOption(int i, int j)
    {
        itemOptions[i][2] = j;
        itemLabels[i] = itemTexts[itemOptions[i][1]][itemOptions[i][2]];
    }

    /**
     * Pages forward, stopping on the last page.
     */
    private void stepOptionNext(int i)
    {
        if(itemOptions[i][3] < optionTexts[itemOptions[i][2]].length - 1)
            itemOptions[i][3]++;
    }

    /**
     * Pages back, stopping on the first page.
     */
    private void stepOptionPrev(int i)
    {
        if(itemOptions[i][3] > 0)
            itemOptions[i][3]--;
    }

    /**
     * Breaks s into lines no wider than maxWidth. Text that fits comes back as one unchanged line.
     * Otherwise two identical passes run, one to count the lines and one to fill them. Leading
     * spaces of each line are skipped, and a line is cut after its last space when the next
     * character is not a space. A word wider than maxWidth is cut where the width runs out. Lines
     * are trimmed.
     */
    private String[] wrapText(String s, int maxWidth)
    {
        int width = 0;
        int length = s.length();
        String as[];
        if(textWidth(s) > maxWidth)
        {
            char chars[] = s.toCharArray();
            int lineTotal = 0;
            int pos = 0;
            while(pos < length)
            {
                // The two passes must stay identical, because the first sizes the array the second
                // fills.
                int count = 1;
                int breakAt = -1;
                for(; length > pos && chars[pos] == ' '; pos++);
                // width starts at 0 and adds the advance of each following character; the line
                // ends once width reaches maxWidth or the text ends.
                while(pos < length && width < maxWidth)
                {
                    // count > 1 keeps a space in the first position of a line from becoming a
                    // break point.
                    if(count > 1 && chars[pos] == ' ')
                        breakAt = pos + 1;
                    if(++pos < length)
                        width += charAdvance(chars[pos]);
                    count++;
                }
                // A line that ends inside a word goes back to just after its last space, if it had
                // one.
                if(pos < length && chars[pos] != ' ' && breakAt > -1)
                    pos = breakAt;
                width = 0;
                lineTotal++;
            }
            as = new String[lineTotal];
            int line = 0;
            int cursor = 0;
            int lineWidth = 0;
            while(cursor < length)
            {
                int count = 1;
                int breakAt = -1;
                for(; length > cursor && chars[cursor] == ' '; cursor++);
                int start = cursor;
                while(cursor < length && lineWidth < maxWidth)
                {
                    if(count > 1 && chars[cursor] == ' ')
                        breakAt = cursor + 1;
                    if(++cursor < length)
                        lineWidth += charAdvance(chars[cursor]);
                    count++;
                }
                if(cursor < length && chars[cursor] != ' ' && breakAt > -1)
                    cursor = breakAt;
                as[line] = s.substring(start, cursor).trim();
                lineWidth = 0;
                line++;
            }
            return as;
        }
        as = new String[1];
        as[0] = s;
        return as;
    }

    // "@@p" starts a new page, "@@t" marks a title line, "@@w" a wide line, "@@l" ends a line
    private String[][] wrapLines(String s, int titleWidth, int plainWidth, int wideWidth, int pageHeight)
    {
        // Splits s into pages of lines for paged text. titleWidth is the wrap width for title
        // lines, plainWidth for plain lines and wideWidth for "@@w" lines; pageHeight is the page
        // height in pixels. This first loop flattens s into wrapped lines. Every piece keeps its
        // "@@t" or "@@w" prefix, and each forced page break is a lone "@@p" entry.
        int length = s.length();
        Vector vector = new Vector();
        int lineEnd;
        // Each step resumes just after the "@@l" that ended the previous piece; at the end lineEnd
        // is the length, which ends the loop.
        for(int pos = 0; pos < length; pos = lineEnd + "@@l".length())
        {
            if(s.startsWith("@@p", pos))
            {
                vector.addElement("@@p");
                pos += "@@p".length();
            }
            if(s.startsWith("@@t", pos))
            {
                int start = pos + "@@t".length();
                if((lineEnd = indexOfToken(s, "@@l", start)) < 0)
                    lineEnd = length;
                String parts[] = wrapText(s.substring(start, lineEnd), titleWidth);
                int count = parts.length;
                for(int m = 0; m < count; m++)
                    vector.addElement("@@t" + parts[m]);

            } else
            {
                if((lineEnd = indexOfToken(s, "@@l", pos)) < 0)
                    lineEnd = length;
                String line = s.substring(pos, lineEnd);
                String parts[];
                int count;
                if(line.startsWith("@@w"))
                {
                    parts = wrapText(line.substring("@@w".length()), wideWidth);
                    count = parts.length;
                    for(int m = 0; m < count; m++)
                        parts[m] = "@@w" + parts[m];

                } else
                {
                    parts = wrapText(line, plainWidth);
                    count = parts.length;
                }
                for(int m = 0; m < count; m++)
                    vector.addElement(parts[m]);

            }
        }

        // Counts the pages. Plain lines take textLineHeight and title lines textLineStep. A run of
        // titles is kept with the line after it, and a block that starts with titles is moved to
        // the next page whole when one of its lines overflows, unless the block already starts at
        // the top of a page.
        int blockY = 0;
        int pageY = 0;
        int pages = 0;
        int blockStart = 0;
        int index = 0;
        int size = vector.size();
        while(index < size)
        {
            // A forced page break starts a new empty page.
            if(((String)vector.elementAt(index)).startsWith("@@p"))
            {
                pageY = 0;
                blockY = 0;
                index++;
                pages++;
            }
            if(((String)vector.elementAt(index)).startsWith("@@t"))
            {
                int scan = index;
                int titleLines = 1;
                // On a page with lines already, the whole run of title lines must fit with one
                // line after it; at the top of a page only one title is counted.
                if(pageY > 0)
                {
                    for(; ((String)vector.elementAt(scan)).startsWith("@@t"); scan++)
                        titleLines++;

                    titleLines--;
                }
                // blockStart remembers where the current titled block begins, for moving it as a
                // whole.
                if(index > 0 && !((String)vector.elementAt(index - 1)).startsWith("@@t"))
                    blockStart = index;
                // If the titles and one following line do not fit, the title starts a new page.
                if(pageY + textLineStep * titleLines + textLineHeight > pageHeight && pageY > 0)
                {
                    pages++;
                    pageY = 0;
                    blockY = 0;
                } else
                if(index > 0 && !((String)vector.elementAt(index - 1)).startsWith("@@t"))
                    blockY = pageY;
                pageY += textLineStep;
                index++;
                continue;
            }
            if(pageY + textLineHeight > pageHeight)
            {
                // blockY 0 means the block already starts at the top of the page, so moving it
                // would not help; the line itself starts the next page.
                if(blockY == 0)
                {
                    pageY = textLineHeight;
                    pages++;
                    index++;
                    continue;
                }
                // Otherwise the scan goes back to the start of the block, which is placed again on
                // a new page; reprocessing it sets blockY to 0, so it is not moved twice.
                index = blockStart;
                pages++;
                pageY = 0;
                continue;
            }
            pageY += textLineHeight;
            index++;
        }
        // The last page is counted after the loop.
        pages++;
        int breaks[] = new int[pages];
        // Repeats the same walk and records in breaks where each page ends. It has to mirror the
        // counting loop step for step, or breaks would not match the page count.
        int pageBlockY = 0;
        int y = 0;
        int pageCount = 0;
        int restart = 0;
        int cursor = 0;
        while(cursor < size)
        {
            if(((String)vector.elementAt(cursor)).startsWith("@@p"))
            {
                y = 0;
                pageBlockY = 0;
                cursor++;
                breaks[pageCount] = cursor;
                pageCount++;
            }
            if(((String)vector.elementAt(cursor)).startsWith("@@t"))
            {
                int scan = cursor;
                int titleLines = 1;
                if(y > 0)
                {
                    for(; ((String)vector.elementAt(scan)).startsWith("@@t"); scan++)
                        titleLines++;

                    titleLines--;
                }
                if(cursor > 0 && !((String)vector.elementAt(cursor - 1)).startsWith("@@t"))
                    restart = cursor;
                if(y + textLineStep * titleLines + textLineHeight > pageHeight && y > 0)
                {
                    breaks[pageCount] = cursor;
                    pageCount++;
                    y = 0;
                    pageBlockY = 0;
                } else
                if(cursor > 0 && !((String)vector.elementAt(cursor - 1)).startsWith("@@t"))
                    pageBlockY = y;
                y += textLineStep;
                cursor++;
                continue;
            }
            if(y + textLineHeight > pageHeight)
            {
                if(pageBlockY == 0)
                {
                    y = textLineHeight;
                    breaks[pageCount] = cursor;
                    pageCount++;
                    cursor++;
                    continue;
                }
                cursor = restart;
                breaks[pageCount] = cursor;
                pageCount++;
                y = 0;
                continue;
            }
            y += textLineHeight;
            cursor++;
        }
        breaks[pageCount] = cursor;
        pageCount++;
        // Page p covers breaks[p - 1] up to breaks[p], with page 0 starting at 0. A "@@p" marker
        // at the end of a page is left out.
        String result[][] = new String[pageCount][];
        for(int page = 0; page < pageCount; page++)
            if(page == 0)
            {
                int count;
                if(((String)vector.elementAt(breaks[page] - 1)).compareTo("@@p") == 0)
                    count = breaks[page] - 1;
                else
                    count = breaks[page];
                result[page] = new String[count];
                for(int m = 0; m < count; m++)
                    result[page][m] = (String)vector.elementAt(m);

            } else
            {
                int count;
                if(((String)vector.elementAt(breaks[page] - 1)).compareTo("@@p") == 0)
                    count = breaks[page] - breaks[page - 1] - 1;
                else
                    count = breaks[page] - breaks[page - 1];
                result[page] = new String[count];
                int m = 0;
                int last = count + breaks[page - 1];
                for(int n = breaks[page - 1]; n < last; n++)
                {
                    result[page][m] = (String)vector.elementAt(n);
                    m++;
                }

            }

        return result;
    }

    private int measureText(String s)
    {
        lineCount = 0;
        lineIndex = 0;
        startIndex = 0;
        textLength = s.length();
        maxLineWidth = 0;
        while(lineIndex < textLength)
        {
            lineIndex = indexOfToken(s, "@@l", startIndex);
            if(lineIndex > -1)
            {
                if(textWidth(s.substring(startIndex, lineIndex)) > maxLineWidth)
                    maxLineWidth = textWidth(s.substring(startIndex, lineIndex));
                startIndex = lineIndex + "@@l".length();
            } else
            {
                lineIndex = textLength;
                if(textWidth(s.substring(startIndex, lineIndex)) > maxLineWidth)
                    maxLineWidth = textWidth(s.substring(startIndex, lineIndex));
            }
            lineCount++;
        }
        // Height is padding on both sides plus the lines and the gaps between them. Example: two
        // lines, hPadding 4, lineHeight 10, lineSpacing 2 give 8 + 20 + 2 = 30.
        return (hPadding << 1) + lineHeight * lineCount + lineSpacing * (lineCount - 1);
    }

    /**
     * Handles one key per tick in this order: up, down, 5 or FIRE, the 0x40 key, right, left and
     * the 0x20 key. Up and down page paged items and move the selection on others; the rest
     * select, cycle choices or go back.
     */
    private void updateSelectionKeys()
    {
        if(isPressed(8193))
        {
            switch(itemOptions[selectedIndex][0])
            {
            case 4:
                stepOptionPrev(selectedIndex);
                return;

            case 5:
            case 11:
            case 12:
                stepOptionPrev(selectedIndex);
                return;

            default:
                if(selectedIndex > 0)
                {
                    // The window scrolls before the index changes, with the mirror of the rule
                    // used for down, so the selection stays on midIndex while rows remain on both
                    // sides.
                    if(selectedIndex > midIndex && selectedIndex + midIndex < itemCount)
                    {
                        firstVisible--;
                        menuY += itemHeight + 3;
                    }
                    selectedIndex--;
                }
                break;
            }
        } else
        if(isPressed(1026))
        {
            switch(itemOptions[selectedIndex][0])
            {
            case 5:
            case 11:
            case 12:
                stepOptionNext(selectedIndex);
                return;

            default:
                if(selectedIndex < itemCount - 1)
                {
                    selectedIndex++;
                    if(selectedIndex > midIndex && selectedIndex + midIndex < itemCount)
                    {
                        firstVisible++;
                        menuY -= itemHeight + 3;
                    }
                }
                break;
            }
        } else
        {
            if(isPressed(272))
            {
                switch(itemOptions[selectedIndex][0])
                {
                // Link and special rows apply their choice and start the flash; the action runs in
                // phase 4.
                case 1:
                case 9:
                    applySelection();
                    setPhase(4);
                    break;

                case 2:
                    advanceOption(selectedIndex);
                    break;

                // A quit row ends the frame loop, and run then asks the MIDlet to shut down.
                case 3:
                    running = false;
                    break;

                // During the tutorial, paged rows turn pages instead of following their link.
                case 4:
                case 5:
                    if(tutorialActive)
                    {
                        stepOptionNext(selectedIndex);
                        break;
                    }
                    if(itemOptions[selectedIndex][1] > -1)
                        gotoMenu(itemOptions[selectedIndex][1]);
                    break;

                // Back-type rows act only on menus that have a back target.
                case 6:
                    if(backTarget > -1)
                    {
                        applySelection();
                        setPhase(4);
                    }
                    break;

                default:
                    break;
                }
                return;
            }
            if(isPressed(64))
            {
                switch(itemOptions[selectedIndex][0])
                {
                case 1:
                case 9:
                    applySelection();
                    setPhase(4);
                    break;

                case 4:
                case 5:
                case 12:
                    // On menu 56 the 0x40 key leaves the paged text for the menu screen. In a
                    // tournament it opens menu 11, or menu 40 when the text was part of the
                    // tutorial, which then ends; outside a tournament it opens menu 40 when the
                    // row has a target and ends any tutorial.
                    if(menuId == 56)
                    {
                        setScreen(4);
                        if(matchOn)
                        {
                            if(!tutorialActive)
                            {
                                gotoMenu(11);
                                break;
                            }
                            tutorialActive = false;
                            gotoMenu(40);
                            break;
                        }
                        if(itemOptions[selectedIndex][1] > -1)
                            gotoMenu(40);
                        if(tutorialActive)
                            tutorialActive = false;
                        break;
                    }
                    if(itemOptions[selectedIndex][1] > -1)
                        gotoMenu(itemOptions[selectedIndex][1]);
                    break;

                // On type 11 rows the 0x40 key ends the frame loop.
                case 11:
                    running = false;
                    break;

                default:
                    break;
                }
                return;
            }
            if(isPressed(520))
            {
                switch(itemOptions[selectedIndex][0])
                {
                case 2:
                    advanceOption(selectedIndex);
                    break;

                case 5:
                case 11:
                case 12:
                    stepOptionNext(selectedIndex);
                    break;

                default:
                    break;
                }
                return;
            }
            if(isPressed(132))
            {
                switch(itemOptions[selectedIndex][0])
                {
                case 2:
                    retreatOption(selectedIndex);
                    break;

                case 5:
                case 11:
                    stepOptionPrev(selectedIndex);
                    break;

                default:
                    break;
                }
                return;
            }
            // The 0x20 key goes back only where the menu defines a back target.
            if(isPressed(32) && backTarget > -1)
                gotoMenu(backTarget);
        }
    }

    /**
     * Returns the absolute index of token in s at or after from, or -1. Its work is kept in fields,
     * so it must not run on two threads at once.
     */
    private int indexOfToken(String s, String token, int from)
    {
        // Copies the rest of s and the token into fields on each call.
        searchBuf = s.substring(from).toCharArray();
        patternBuf = token.toCharArray();
        patternLen = patternBuf.length;
        // When the token is longer than what is left, searchLen is negative, the loop does not run
        // and -1 is returned.
        searchLen = searchBuf.length - patternLen;
        for(int j = 0; j <= searchLen; j++)
        {
            matchCount = 0;
            for(int k = 0; k < patternLen && searchBuf[j + k] == patternBuf[k]; k++)
                matchCount++;

            if(matchCount == patternLen)
                return from + j;
        }

        return -1;
    }

    /**
     * Picks the language on a first start. With one language it takes that one; otherwise it reads
     * the MIDlet's "Language" property and falls back to the first two letters of the
     * microedition.locale system property.
     */
    private void initLanguage()
    {
        initLanguageList();
        String s = null;
        if(languageCount < 2)
        {
            settings[0] = (byte)languageIds[0];
        } else
        {
            try
            {
                try
                {
                    s = midlet.getAppProperty("Language");
                }
                catch(Exception exception1) { }
                if(s == null)
                {
                    s = System.getProperty("microedition.locale");
                    // A locale such as "fr-FR" gives "fr".
                    s = s.substring(0, 2);
                }
            }
            catch(Exception exception) { }
            // Only the codes listed here change settings[0]; any other code keeps its current
            // value.
            if(s.equals("en"))
                settings[0] = 0;
            else
            if(s.equals("fr"))
                settings[0] = 1;
            else
            if(s.equals("es"))
                settings[0] = 4;
            else
            if(s.equals("de"))
                settings[0] = 3;
        }
        // Loads the shared menu 51 strings and the player names copied from them.
        loadLanguageStrings(51);
        loadPlayerNames();
    }

    /**
     * One link row per language pointing at menu 2 (id -10) or 41 (id -9), plus a title row
     * taken from labels[29].
     */
    private void buildLanguageMenu(int id)
    {
        // Each row is [type, target]: type 1 is a link.
        rowOptions = new int[languageCount + 1][2];
        for(int j = 0; j < languageCount; j++)
        {
            rowOptions[j][0] = 1;
            switch(id)
            {
            case -10:
                rowOptions[j][1] = 2;
                break;

            case -9:
                rowOptions[j][1] = 41;
                break;

            default:
                break;
            }
        }

        // The last row is type 0, the header, matched to the title text appended below.
        rowOptions[languageCount][0] = 0;
        languageItems = new String[languageNames.length + 1];
        for(int k = 0; k < languageNames.length; k++)
            languageItems[k] = languageNames[k];

        languageItems[languageNames.length] = labels[29];
    }

    /**
     * Builds a list with one language, English with id 0, so languageCount ends at 1.
     */
    private void initLanguageList()
    {
        languageCount = 0;
        languageCount++;
        languageNames = new String[languageCount];
        languageIds = new int[languageCount];
        languageCount = 0;
        languageIds[languageCount] = 0;
        languageNames[languageCount] = "ENGLISH";
        languageCount++;
    }

    /**
     * Advances the match screen one tick. Mode 1 is the pause menu, where only the action phase 4
     * runs; mode 5 goes to updateMode(5); any other mode runs play through updateMode(4).
     */
    private void updateMatchScreen()
    {
        // startMatch sets this flag so the key that started the match is cleared once, on the
        // first tick.
        if(resetKeysPending)
        {
            resetKeys();
            resetKeysPending = false;
        }
        switch(gameMode)
        {
        case 1:
            switch(phase)
            {
            case 4:
                updateMenuPhase();
                break;

            default:
                break;
            }
            break;

        case 5:
            updateMode(5);
            break;

        default:
            updateMode(4);
            break;
        }
    }

    /**
     * In modes 1 and 5 the pause menu is drawn over the court, with the scoreboard outside the
     * tutorial; other modes draw the court alone.
     */
    private void drawMatchScreen(Graphics g)
    {
        switch(gameMode)
        {
        case 1:
        case 5:
            drawGameLayer(g);
            g.setClip(0, 0, getWidth(), getHeight());
            if(!tutorialActive)
                drawScoreboard(g);
            g.setClip(0, 0, getWidth(), getHeight());
            drawMenuItems(g);
            drawMenuHint(g);
            break;

        default:
            drawGameLayer(g);
            break;
        }
    }

    /**
     * Starts a match. The order matters: font metrics before layoutScore, court images (loaded by
     * initScreen) before initCamera, the sprite tables before the sheets, and the sheets before
     * the ball and players are created.
     */
    private void startMatch()
    {
        // The text margin leaves 75% of the width in the middle. Example: 240 px wide gives a 30
        // px margin on each side.
        textMargin = (getWidth() - 75 * getWidth() / 100) / 2;
        layoutMenuMetrics();
        // Prepares the match tune's player.
        music = createMusicPlayer("/raquetazo.mid");
        initCamera();
        initSprites(coordMode, this);
        loadSprites();
        initObjects();
        layoutScore();
        // Mode 4 is play.
        gameMode = 4;
        resetKeysPending = true;
    }

    /**
     * Loads the court chosen in courtType (0 to 3) and the border and triangle images, keeping the
     * border sizes for drawCourt.
     */
    private void loadCourtImages()
    {
        courtImages = new Image[5];
        switch(courtType)
        {
        case 0:
            courtImages[0] = loadImage("/campo1.png");
            break;

        case 1:
            courtImages[0] = loadImage("/campo2.png");
            break;

        case 2:
            courtImages[0] = loadImage("/campo3.png");
            break;

        case 3:
            courtImages[0] = loadImage("/campo4.png");
            break;

        default:
            break;
        }
        // A repaint is requested between the court image and the borders.
        repaint();
        courtImages[1] = loadImage("/bordetop.png");
        courtImages[2] = loadImage("/bordebottom.png");
        courtImages[3] = loadImage("/bordeleft.png");
        topBorderHeight = courtImages[1].getHeight();
        sideBorderHeight = courtImages[3].getHeight();
        sideBorderWidth = courtImages[3].getWidth();
        courtImages[4] = loadImage("/triangulo.png");
        triangleHeight = courtImages[4].getHeight();
    }

    /**
     * Drops the court images and the player and ball sheets (0 to 2); the sheet in slot 4 stays.
     * With music on, the match player is closed and a new player for the menu tune is prepared.
     */
    private void releaseCourtImages()
    {
        for(int i = 0; i < 5; i++)
            courtImages[i] = null;

        courtImages = null;
        releaseSpriteSheet(0);
        releaseSpriteSheet(1);
        releaseSpriteSheet(2);
        if(settings[1] == 0)
        {
            stopMusic(music);
            if(music != null)
                music.close();
            music = createMusicPlayer("/nadal.mid");
        }
    }

    /**
     * Opens the pause menu, except while the tutorial is showing its text pages.
     */
    private void pauseMatch()
    {
        if(!tutorialActive || tutorialPhase != 1)
        {
            gotoMenu(57);
            dispatchAction(1);
        }
    }

    private void setGameMode(int mode)
    {
        gameMode = mode;
    }

    /**
     * While the tutorial shows its text (phase 1), FIRE or 5 on the last page of optionTexts[0]
     * starts the practice. In the pause menu, keys move the selection; in play, the 0x20 key opens
     * the pause menu.
     */
    private void handleMatchInput()
    {
        if(tutorialActive && tutorialPhase == 1)
        {
            if(isPressed(272) && itemOptions[selectedIndex][3] == optionTexts[0].length - 1)
            {
                tutorialPhase = 2;
                resetKeys();
            }
            updateSelectionKeys();
        }
        switch(gameMode)
        {
        case 1:
            updateSelectionKeys();
            break;

        case 4:
            if(isPressed(32) && (!tutorialActive || tutorialPhase != 1))
            {
                gotoMenu(57);
                dispatchAction(1);
            }
            break;

        default:
            break;
        }
    }

    private int screenWidthValue()
    {
        return getWidth();
    }

    private int screenHeightValue()
    {
        return getHeight();
    }

    /**
     * Adds delta to value and clamps only in the direction of travel. 95 + 10 with max 100 gives
     * 100, but a value already below min that moves up is left unclamped.
     */
    public static int clampValue(int value, int delta, int min, int max)
    {
        int result = value + delta;
        if(delta > 0 && result > max)
            result = max;
        else
        if(delta < 0 && result < min)
            result = min;
        return result;
    }

    /**
     * Animation numbers per pose row and character; callers read poseTable[row][character - 1] for
     * setSpriteAnim. Most rows give the same animation for both columns; rows 11 to 13 differ.
     */
    private void initPoseTable()
    {
        poseTable = new byte[26][2];
        poseTable[0][0] = 7;
        poseTable[0][1] = 7;
        poseTable[1][0] = 0;
        poseTable[1][1] = 0;
        poseTable[2][0] = 1;
        poseTable[2][1] = 1;
        poseTable[3][0] = 2;
        poseTable[3][1] = 2;
        poseTable[4][0] = 3;
        poseTable[4][1] = 3;
        poseTable[5][0] = 6;
        poseTable[5][1] = 6;
        poseTable[6][0] = 8;
        poseTable[6][1] = 8;
        poseTable[7][0] = 9;
        poseTable[7][1] = 9;
        poseTable[8][0] = 10;
        poseTable[8][1] = 10;
        poseTable[11][0] = 11;
        poseTable[11][1] = 12;
        poseTable[12][0] = 13;
        poseTable[12][1] = 11;
        poseTable[13][0] = 12;
        poseTable[13][1] = 13;
        poseTable[14][0] = 14;
        poseTable[14][1] = 14;
        poseTable[15][0] = 15;
        poseTable[15][1] = 15;
        poseTable[18][0] = 16;
        poseTable[18][1] = 16;
        poseTable[19][0] = 17;
        poseTable[19][1] = 17;
        poseTable[20][0] = 18;
        poseTable[20][1] = 18;
        poseTable[21][0] = 19;
        poseTable[21][1] = 19;
        poseTable[22][0] = 4;
        poseTable[22][1] = 4;
        poseTable[23][0] = 5;
        poseTable[23][1] = 5;
        poseTable[24][0] = 8;
        poseTable[24][1] = 8;
        poseTable[9][0] = 9;
        poseTable[9][1] = 9;
        poseTable[10][0] = 10;
        poseTable[10][1] = 10;
        poseTable[16][0] = 14;
        poseTable[16][1] = 14;
        poseTable[17][0] = 15;
        poseTable[17][1] = 15;
        poseTable[25][0] = 8;
        poseTable[25][1] = 8;
    }

    /**
     * Sizes the court image and works out the camera's range from the constants below, then
     * centers the camera and places it there directly, without smoothing.
     */
    private void initCamera()
    {
        try
        {
            // The court image is drawn twice, once mirrored; if it failed to load, the exception
            // leaves only the borders in the width.
            courtPixelWidth = courtImages[0].getWidth() * 2;
        }
        catch(Exception exception) { }
        // The mirrored side border is added on both sides.
        courtPixelWidth += courtImages[3].getWidth() + courtImages[3].getWidth();
        courtPixelHeight = courtImages[0].getHeight() + courtImages[1].getHeight() + courtImages[2].getHeight();
        cameraTargetX = (-screenWidthValue() + courtPixelWidth) / 2;
        cameraTargetY = (-screenHeightValue() + courtPixelHeight) / 2;
        courtBaseW = 74;
        courtBaseH = 128;
        courtOffsetX = 86;
        courtOffsetY = 87;
        // The camera's x range is clamped to [max(0, courtOffsetX + courtBaseW - screen width),
        // min(courtPixelWidth - screen width, courtOffsetX)]. Example on a 176 px screen: the
        // minimum is max(0, 160 - 176) = 0.
        cameraMinX = 0;
        if(cameraMinX < courtOffsetX + courtBaseW - screenWidthValue())
            cameraMinX = courtOffsetX + courtBaseW - screenWidthValue();
        cameraMaxX = courtPixelWidth - screenWidthValue();
        if(cameraMaxX > courtOffsetX)
            cameraMaxX = courtOffsetX;
        // The y range uses the same constants with a sixth of courtBaseH (21) added and a tenth
        // (12) taken off.
        cameraMinY = 0;
        if(cameraMinY < courtOffsetY + courtBaseH - courtBaseH / 6 - screenHeightValue())
            cameraMinY = courtOffsetY + courtBaseH - courtBaseH / 6 - screenHeightValue();
        cameraMaxY = courtPixelHeight - screenHeightValue() + courtBaseH / 6;
        if(cameraMaxY > courtOffsetY + courtBaseH / 6 - courtBaseH / 10)
            cameraMaxY = courtOffsetY + courtBaseH / 6 - courtBaseH / 10;
        cameraTargetX = cameraMaxX;
        cameraTargetY = -cameraMaxY;
        trackedBall = null;
        // With trackedBall null, centerCamera sets both targets to the middle of the ranges, and
        // the camera is placed there.
        centerCamera();
        cameraX = cameraTargetX;
        cameraY = cameraTargetY;
    }

    /**
     * Moves a quarter of the remaining distance per tick, which eases in. Example: from 0 toward
     * 100 the camera goes 25, 43, 57, 67. The arithmetic shift rounds negative distances toward
     * negative infinity.
     */
    private void smoothCamera()
    {
        cameraX += cameraTargetX - cameraX >> 2;
        cameraY += cameraTargetY - cameraY >> 2;
    }

    /**
     * Aims the camera at the ball. x follows the ball across the whole court range. Once the ball
     * comes near the middle of the court's depth, y follows player 0 instead; with no active ball
     * point the camera centers.
     */
    private void followBall()
    {
        BallPoint point = null;
        // The ball may not exist yet, so a failed lookup leaves point null.
        try
        {
            point = ball.points[ball.current];
        }
        catch(Exception exception) { }
        if(point != null && !point.active)
            point = null;
        if(point == null)
            trackedBall = null;
        // Court coordinates are 8.8 fixed point over 0 to 1024; tracking starts when the ball's y
        // is within 100 of 512.
        if(trackedBall == null && point != null)
        {
            int distance = (point.y >> 8) - 512;
            if((distance < 0 ? -distance : distance) < 100)
                trackedBall = point;
        }
        if(point != null)
        {
            int x = point.x;
            int y = point.y;
            // Coordinates are clamped to 0 up to 0x3ff00, which is 1023 in 8.8 fixed point.
            if(x < 0)
                x = 0;
            if(y < 0)
                y = 0;
            if(x > 0x3ff00)
                x = 0x3ff00;
            if(y > 0x3ff00)
                y = 0x3ff00;
            // x maps linearly from 0 to 1024 onto cameraMinX to cameraMaxX.
            cameraTargetX = (x >> 8) * (cameraMaxX - cameraMinX) / 1024 + cameraMinX;
            if(trackedBall != null)
            {
                cameraTargetY = (y >> 8) * (cameraMaxY - cameraMinY) / 1024 + cameraMinY;
                int playerY = playerPair.players[0].fixedY;
                // Places player 0's court row, scaled without the stretch of worldToScreenY, seven
                // eighths of the way down the screen, never above 0.
                cameraTargetY = (playerY >> 8) * courtBaseH / 1024 + courtOffsetY - (getHeight() - getHeight() / 8);
                if(cameraTargetY < 0)
                    cameraTargetY = 0;
            }
        } else
        {
            centerCamera();
        }
    }

    /**
     * Targets the middle of both camera ranges.
     */
    private void centerCamera()
    {
        cameraTargetX = (cameraMaxX - cameraMinX) / 2 + cameraMinX;
        cameraTargetY = (cameraMaxY - cameraMinY) / 2 + cameraMinY;
    }

    /**
     * Each border and the court are drawn once as stored and once mirrored to form the right half.
     */
    private void drawCourt(Graphics g)
    {
        g.setClip(0, 0, getWidth(), getHeight());
        g.drawRegion(courtImages[1], 0, 0, courtImages[1].getWidth(), courtImages[1].getHeight(), Sprite.TRANS_NONE, -cameraX, -cameraY, Graphics.TOP | Graphics.LEFT);
        g.drawRegion(courtImages[1], 0, 0, courtImages[1].getWidth(), courtImages[1].getHeight(), Sprite.TRANS_MIRROR, -cameraX + courtImages[1].getWidth(), -cameraY, Graphics.TOP | Graphics.LEFT);
        g.drawRegion(courtImages[3], 0, 0, courtImages[3].getWidth(), courtImages[3].getHeight(), Sprite.TRANS_NONE, -cameraX, -cameraY + topBorderHeight, Graphics.TOP | Graphics.LEFT);
        g.drawRegion(courtImages[3], 0, 0, courtImages[3].getWidth(), courtImages[3].getHeight(), Sprite.TRANS_MIRROR, -cameraX + sideBorderWidth + courtImages[0].getWidth() * 2, -cameraY + topBorderHeight, Graphics.TOP | Graphics.LEFT);
        g.drawRegion(courtImages[0], 0, 0, courtImages[0].getWidth(), courtImages[0].getHeight(), Sprite.TRANS_NONE, -cameraX + sideBorderWidth, -cameraY + topBorderHeight, Graphics.TOP | Graphics.LEFT);
        g.drawRegion(courtImages[0], 0, 0, courtImages[0].getWidth(), courtImages[0].getHeight(), Sprite.TRANS_MIRROR, -cameraX + sideBorderWidth + courtImages[0].getWidth(), -cameraY + topBorderHeight, Graphics.TOP | Graphics.LEFT);
        g.drawRegion(courtImages[2], 0, 0, courtImages[2].getWidth(), courtImages[2].getHeight(), Sprite.TRANS_NONE, -cameraX, -cameraY + topBorderHeight + sideBorderHeight, Graphics.TOP | Graphics.LEFT);
        g.drawRegion(courtImages[2], 0, 0, courtImages[2].getWidth(), courtImages[2].getHeight(), Sprite.TRANS_MIRROR, -cameraX + courtImages[2].getWidth(), -cameraY + topBorderHeight + sideBorderHeight, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Scales world 0 to 1024 down to courtBaseW by courtBaseH and applies the perspective.
     * Example: the bottom-right corner (1024, 1024) gives column 74 and row 128, so 167 - cameraX.
     */
    public final int worldToScreenX(int x, int y)
    {
        return perspectiveX(x * courtBaseW / 1024, y * courtBaseH / 1024) - cameraX;
    }

    /**
     * Maps a court position, 0..74 across and 0..128 deep, to screen x. Column 37 is the center
     * and maps to 123. The distance from the center is widened by 7 * row / 128 pixels per 37,
     * so rows lower on the screen are wider. Example: the right edge, column 74, gives 160 at row 0
     * and 123 + 37 + 7 = 167 at row 128.
     */
    private static int perspectiveX(int column, int row)
    {
        int slope = 7 * row / 128;
        if(column > 37)
        {
            int offset = column - 37;
            return 123 + offset + slope * offset / 37;
        }
        int offset = 37 - column;
        return 123 - offset - slope * offset / 37;
    }

    /**
     * Scales y to courtBaseH with a factor growing from 0.8 at y 0 to 1.0 at y 1024. Example: y
     * 512 gives stretch 100, scale 115 and 57, so 144 - cameraY; y 1024 gives 215 - cameraY.
     */
    public final int worldToScreenY(int y)
    {
        int stretch = y * 200 / 1024;
        return y * (courtBaseH * (800 + stretch) / 1000) / 1024 + courtOffsetY - cameraY;
    }

    /**
     * Resets match state for a new match: player 0 serves, six games win a set, and one games row
     * per set in setGames, from countSets. Court bounds are the full 0 to 1024 square.
     */
    private void initMatchState()
    {
        rallyStarted = false;
        bounceCount = 0;
        gamesToWin = 6;
        server = 0;
        faultCount = 0;
        serveChecked = false;
        hitRegistered = false;
        bounced = false;
        score = new int[2];
        setCount = countSets();
        currentSet = 0;
        tieBreak = false;
        messageDone = false;
        tieBreakPoints = 0;
        setGames = new int[setCount][2];
        serveSide = false;
        messageTimer = -1;
        pointResult = 0;
        courtLeft = 0;
        courtTop = 0;
        courtRight = 1024;
        courtBottom = 1024;
    }

    /**
     * Runs after each play step. While a result is shown (pointResult set) it times the message
     * and then either resets for the next point or awards the point that a fault or an out ball
     * left pending. Otherwise a new bounce is judged. Results: 1 point, 2 game, 3 both at 40, 4
     * match, 6 tie-break, 7 fault, 8 second fault, 9 out.
     */
    private void updateRally()
    {
        if(pointResult != 0)
        {
            if(messageTimer == -1)
            {
                // Results 8 and 9 first award the pending point, which shows the score as result
                // 1; any other finished result resets the players and ball for the next point.
                if(pointResult != 9 && pointResult != 8)
                {
                    messageDone = false;
                    bounceCount = 0;
                    serveChecked = false;
                    ball.reset();
                    resetKeys();
                    // Result 4 ends the match and opens menu 23 on the menu screen.
                    if(pointResult == 4)
                    {
                        setScreen(4);
                        gotoMenu(23);
                    }
                    // The server changes after each game, and in a tie-break after every two
                    // points.
                    if(pointResult == 2 || tieBreak && tieBreakPoints >= 2)
                    {
                        if(server == 0)
                            server = 1;
                        else
                            server = 0;
                        tieBreakPoints = 0;
                        serveSide = false;
                        if(server == 0)
                            serveSide = true;
                    }
                    // serveSide flips every point except after a first fault, so the second serve
                    // comes from the same side.
                    if(pointResult != 7)
                    {
                        serveSide = !serveSide;
                        faultCount = 0;
                    }
                    // Every player gets the receive pose and state 1, except the one on the
                    // serving side, who gets the serve pose and state 3; all return to their start
                    // positions with shot flags cleared.
                    for(int i = 0; i < 2; i++)
                        if(playerPair.players[i] != null)
                        {
                            playerPair.players[i].setReceive(!serveSide);
                            setSpriteAnim(playerPair.players[i].sprite, poseTable[6][playerPair.players[i].character - 1]);
                            playerPair.players[i].state = 1;
                            if(playerPair.players[i].side == server)
                            {
                                playerPair.players[i].setServe(serveSide);
                                setSpriteAnim(playerPair.players[i].sprite, poseTable[24][playerPair.players[i].character - 1]);
                                playerPair.players[i].state = 3;
                            }
                            playerPair.players[i].resetPosition();
                            playerPair.players[i].hitPending = false;
                            playerPair.players[i].hitTimer = 0;
                            playerPair.players[i].volleying = false;
                            playerPair.players[i].smashing = false;
                            playerPair.players[i].diving = false;
                        }

                    hitRegistered = false;
                    pointResult = 0;
                    return;
                }
                awardPoint(pendingWinner);
                return;
            }
            // The message time grows by frameStep, about 67 ms per tick. It ends after 4000 ms, or
            // after 1000 ms while any key is held.
            messageTimer += frameStep;
            if(messageTimer >= 4000 || messageTimer >= 1000 && isHeld(-1))
            {
                messageTimer = -1;
                messageDone = true;
                if(playerPair.players[0].state != 5)
                    setSpriteAnim(playerPair.players[0].sprite, 8);
                setSpriteAnim(playerPair.players[1].sprite, 8);
            }
        } else
        if(bounced)
        {
            bounced = false;
            // On the first bounce, a serve is checked once: the ball must land within the half set
            // by serveSide and between the serving player's base positions. Otherwise it is a
            // fault, and a second fault ends the point.
            if(bounceCount == 1)
            {
                for(int i = 0; i < 2; i++)
                {
                    TennisPlayer player = playerPair.players[i];
                    int other = 1;
                    if(i == 1)
                        other = 0;
                    int ballX = ball.points[ball.current].x >> 8;
                    int ballY = ball.points[ball.current].y >> 8;
                    if(player != null)
                        if(!serveChecked && player.serving)
                        {
                            serveChecked = true;
                            int left = courtLeft;
                            int right = courtRight;
                            if(serveSide)
                                left = player.baseX;
                            else
                                right = player.baseX;
                            int minY = player.baseY - 26;
                            int maxY = player.baseY * 2;
                            if(player.side == 0)
                            {
                                minY = 512;
                                maxY = player.baseY;
                            }
                            if(ballX < left || ballX > right || ballY < minY || ballY > maxY)
                            {
                                faultCount++;
                                messageTimer = 0;
                                pointResult = 7;
                                if(faultCount == 2)
                                {
                                    pointResult = 8;
                                    pendingWinner = i;
                                }
                                break;
                            }
                        } else
                        if(!player.serving && ballX >= courtLeft && ballX <= courtRight && (player.side == 0 && ballY >= player.courtMinY && ballY <= courtBottom || player.side == 1 && ballY >= courtTop && ballY <= player.courtMaxY))
                            awardPoint(other);
                        else
                        if(!player.serving && (ballX < courtLeft - 10 || ballX > courtRight + 10 || ballY < courtTop - 10 || ballY > courtBottom + 10))
                        {
                            // A ball landing more than 10 beyond any court bound is out.
                            pointResult = 9;
                            messageTimer = 0;
                            pendingWinner = other;
                        }
                }

            }
            // A second bounce ends the point.
            if(bounceCount == 2)
            {
                for(int i = 0; i < 2; i++)
                {
                    TennisPlayer player = playerPair.players[i];
                    if(player != null && !player.serving)
                        awardPoint(i);
                }

            }
        }
    }

    /**
     * Awards a point to side winner. Outside a tie-break the score runs 0, 15, 30, 40, with 50
     * meaning advantage. Example: 40-40 won goes to 50 (shown as AD); 50 against an opponent who
     * wins the point drops back to 40-40 with result 3; a point won from 40 or 50 otherwise wins
     * the game.
     */
    private void awardPoint(int winner)
    {
        pointResult = 1;
        messageTimer = 0;
        if(playerPair.players[winner].celebrating)
            playerPair.players[winner].celebrating = false;
        // Character 1 sometimes celebrates: abs(n % 100) <= 25 holds for 26 of the 100 possible
        // values.
        if(playerPair.players[winner].character == 1 && Math.abs(new Random().nextInt() % 100) <= 25)
            playerPair.players[winner].state = 4;
        int other = 1;
        if(winner == 1)
            other = 0;
        if(!tieBreak)
        {
            int points = score[winner];
            if(points < 30)
            {
                score[winner] += 15;
                return;
            }
            if(points == 30)
            {
                score[winner] = 40;
                if(score[other] == 40)
                    pointResult = 3;
            } else
            if(points == 40)
            {
                if(score[other] == 40)
                {
                    score[winner] = 50;
                    return;
                }
                if(score[other] == 50)
                {
                    score[other] = 40;
                    pointResult = 3;
                    return;
                }
                awardGame(winner);
            } else
            if(points == 50)
                awardGame(winner);
        } else
        {
            // In a tie-break, points count one by one and the game is won at 7 or more with a
            // two-point lead.
            score[winner]++;
            tieBreakPoints++;
            if(score[winner] >= 7 && score[winner] - score[other] >= 2)
                awardGame(winner);
        }
    }

    /**
     * Adds a game and clears the points. A set is won with at least six games and a two-game lead,
     * or by the tie-break game. Six games each starts a tie-break. Example: 6-4 wins the set, 6-5
     * goes on, and 6-6 gives result 6.
     */
    private void awardGame(int winner)
    {
        int other = 1;
        if(winner == 1)
            other = 0;
        // pointResult 2 is set first and may be replaced by a set or match result below.
        setGames[currentSet][winner]++;
        pointResult = 2;
        score[0] = 0;
        score[1] = 0;
        int games = setGames[currentSet][winner];
        if(playerPair.players[winner].character == 1)
        {
            playerPair.players[winner].state = 4;
            playerPair.players[winner].celebrating = true;
        }
        if(games >= gamesToWin)
        {
            int otherGames = setGames[currentSet][other];
            if(games >= otherGames + 2 || tieBreak)
            {
                if(winner == 0)
                    scoreP1++;
                else
                    scoreP2++;
                currentSet++;
                tieBreak = false;
                // The match can end only once a majority of sets, setCount / 2 + 1, has been
                // played; then the sets the winner took are counted. Example: 3 sets need 2 wins.
                if(currentSet >= setCount / 2 + 1)
                {
                    int setsWon = 0;
                    for(int k = 0; k < currentSet; k++)
                        if(setGames[k][winner] > setGames[k][other])
                            setsWon++;

                    if(setsWon >= setCount / 2 + 1)
                    {
                        pointResult = 4;
                        matchResultText = labels[23];
                        if(playerPair.players[winner].character == 1)
                        {
                            playerPair.players[winner].state = 5;
                            matchResultText = labels[22];
                        }
                    }
                    return;
                }
                return;
            }
            // Reached only when the set was not decided above.
            if(games == otherGames)
            {
                pointResult = 6;
                tieBreak = true;
                tieBreakPoints = 1;
            }
        }
    }

    /**
     * Shows the message for the current result in a centered box. Points show the server's score
     * first, with 50 as AD.
     */
    private void drawRallyMessage(Graphics g)
    {
        int y = (getHeight() - lineHeight) / 2;
        switch(pointResult)
        {
        case 1:
        {
            String first = String.valueOf(score[0]);
            String second = String.valueOf(score[1]);
            if(first.equals("50"))
                first = "AD";
            else
            if(second.equals("50"))
                second = "AD";
            String left = first;
            String right = second;
            if(server == 1)
            {
                left = second;
                right = first;
            }
            String text = left + "-" + right;
            drawTextBox(g, text, y, false, 2);
            break;
        }

        case 2:
            drawScoreboard(g);
            break;

        case 3:
        {
            String text = labels[21];
            drawTextBox(g, text, y, false, 4);
            break;
        }

        case 4:
        {
            String text = matchResultText;
            drawTextBox(g, text, y, false, 2);
            break;
        }

        case 6:
        {
            String text = "TIE BREAK";
            drawTextBox(g, text, y, false, 4);
            break;
        }

        case 7:
        {
            String text = labels[24];
            drawTextBox(g, text, y, false, 4);
            break;
        }

        case 8:
        {
            String text = labels[28];
            drawTextBox(g, text, y, false, 4);
            break;
        }

        case 9:
        {
            String text = labels[27];
            drawTextBox(g, text, y, false, 4);
            break;
        }

        default:
            break;
        }
    }

    /**
     * A forced tutorial starts at step -1, which adds an opening text before step 0. Both start on
     * court 0.
     */
    private void startTutorial(boolean forced)
    {
        if(forced)
            tutorialStep = -1;
        else
            tutorialStep = 0;
        tutorialPhase = 0;
        tutorialActive = true;
        tutorialSuccesses = 0;
        tutorialAttempts = 0;
        courtType = 0;
    }

    /**
     * Tutorial phases: 0 sets up the step and shows its text, 1 shows the text pages (keys in
     * handleMatchInput), 2 plays, and 3 plays while finishTutorialStep waits to move on.
     */
    private void updateTutorial()
    {
        switch(tutorialPhase)
        {
        case 0:
            startTutorialStep();
            break;

        case 2:
            runTutorialStep();
            break;

        case 3:
            runTutorialStep();
            finishTutorialStep();
            break;

        default:
            break;
        }
    }

    /**
     * Resets rally and message state for a step, shows its text and sets the practice up, then
     * moves to phase 1.
     */
    private void startTutorialStep()
    {
        showTutorialText();
        ball.reset();
        resetKeys();
        bounceCount = 0;
        serveChecked = false;
        hitRegistered = false;
        rallyStarted = false;
        messageTimer = -1;
        messageDone = false;
        showSuccess = false;
        waitingLaunch = false;
        tutorialHit = false;
        tutorialAttempts = 0;
        showFail = false;
        tutorialSuccesses = 0;
        switch(tutorialStep)
        {
        // Serve practice: the second player is removed and player 0 serves.
        case -1:
        case 0:
            playerPair.players[1].release();
            playerPair.players[1] = null;
            playerPair.players[0].setServe(serveSide);
            setSpriteAnim(playerPair.players[0].sprite, poseTable[24][playerPair.players[0].character - 1]);
            playerPair.players[0].state = 3;
            break;

        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
            // Return practice: the second player's start position becomes the launch point, then
            // that player is removed; player 0 receives, and the ball is launched once the text is
            // done.
            if(playerPair.players[1] == null)
                playerPair.players[1] = new TennisPlayer(this, 1);
            launchX = playerPair.players[1].baseX;
            launchY = playerPair.players[1].baseY;
            playerPair.players[1].release();
            playerPair.players[1] = null;
            playerPair.players[0].serving = true;
            playerPair.players[0].setReceive(serveSide);
            setSpriteAnim(playerPair.players[0].sprite, poseTable[6][playerPair.players[0].character - 1]);
            playerPair.players[0].state = 1;
            messageDone = false;
            messageTimer = 0;
            waitingLaunch = true;
            break;

        default:
            break;
        }
        tutorialPhase = 1;
    }

    /**
     * Each step opens its own text menu.
     */
    private void showTutorialText()
    {
        switch(tutorialStep)
        {
        case -1:
            gotoMenu(45);
            break;

        case 0:
            gotoMenu(24);
            break;

        case 1:
            gotoMenu(37);
            break;

        case 2:
            gotoMenu(25);
            break;

        case 3:
            gotoMenu(27);
            break;

        case 4:
            gotoMenu(28);
            break;

        case 5:
            gotoMenu(29);
            break;

        case 6:
            gotoMenu(30);
            break;

        case 7:
            gotoMenu(31);
            break;

        default:
            break;
        }
    }

    /**
     * One practice tick: times the result message, moves ball, camera and player, then judges the
     * shot for the current step.
     */
    private void runTutorialStep()
    {
        if(messageTimer != -1)
        {
            // This timer adds a fixed 66 per tick, while the match timer adds frameStep (67).
            messageTimer += 66;
            if(messageTimer >= 1000)
            {
                messageTimer = -1;
                messageDone = true;
            }
        }
        ball.update();
        followBall();
        smoothCamera();
        // mask out the hit keys while a message is shown or the ball is about to be launched
        if((heldPrev & 0x9910) != 0 && tutorialStep == 2)
            heldPrev = (short)(~0x9910 & heldPrev);
        else
        if((heldPrev & 0x9910) != 0 && (showSuccess || showFail))
            heldPrev = (short)(~0x9910 & heldPrev);
        else
        if(waitingLaunch)
            heldPrev = (short)(~0x9910 & heldPrev);
        // Player input comes from the held mask, after the masking above.
        playerPair.update(heldPrev);
        switch(tutorialStep)
        {
        // Steps -1 and 8 have no practice and go straight to phase 3.
        case -1:
        case 8:
            tutorialPhase = 3;
            break;

        case 0:
            // Serve practice: a serve that lands in and then bounces a second time counts as a
            // success; three successes finish the step.
            if(bounced)
            {
                bounced = false;
                if(messageTimer == -1 && !messageDone)
                    if(isServeIn())
                    {
                        if(bounceCount == 2)
                        {
                            tutorialSuccesses++;
                            // Below three, the next serve comes from the other side after a
                            // success message.
                            if(tutorialSuccesses >= 3)
                            {
                                tutorialPhase = 3;
                            } else
                            {
                                showSuccess = true;
                                tutorialAttempts = 0;
                                messageTimer = 0;
                                serveSide = !serveSide;
                                playerPair.players[0].setServe(serveSide);
                                setSpriteAnim(playerPair.players[0].sprite, poseTable[6][playerPair.players[0].character - 1]);
                                playerPair.players[0].state = 3;
                                bounceCount = 0;
                                serveChecked = false;
                                hitRegistered = false;
                                ball.reset();
                                resetKeys();
                            }
                        }
                    } else
                    {
                        showFail = true;
                        messageTimer = 0;
                    }
            }
            // After a failure message ends, the attempt counts. After five failures the step
            // restarts from phase 0; otherwise the serve is set up again from the other side. This
            // runs before the flags are cleared below.
            if(messageTimer == -1 && messageDone && tutorialPhase != 3 && showFail)
            {
                tutorialAttempts++;
                if(tutorialAttempts >= 5)
                {
                    tutorialPhase = 0;
                    break;
                }
                serveSide = !serveSide;
                playerPair.players[0].setServe(serveSide);
                setSpriteAnim(playerPair.players[0].sprite, poseTable[6][playerPair.players[0].character - 1]);
                playerPair.players[0].state = 3;
                bounceCount = 0;
                serveChecked = false;
                hitRegistered = false;
                ball.reset();
                resetKeys();
            }
            break;

        // Steps 1 to 7 pass a goal to checkTutorialShot: step 2 accepts any return, steps 3 and 4
        // need shotDirX below or above 0, steps 5 and 6 need shotDepth between 0 and 300 or at
        // least 300, and step 7 needs shotDepth below 0.
        case 1:
            checkTutorialShot(tutorialHit);
            break;

        case 2:
            checkTutorialShot(true);
            break;

        case 3:
            checkTutorialShot(playerPair.players[0].shotDirX < 0);
            break;

        case 4:
            checkTutorialShot(playerPair.players[0].shotDirX > 0);
            break;

        case 5:
            checkTutorialShot(playerPair.players[0].shotDepth > 0 && playerPair.players[0].shotDepth < 300);
            break;

        case 6:
            checkTutorialShot(playerPair.players[0].shotDepth > 0 && playerPair.players[0].shotDepth >= 300);
            break;

        case 7:
            checkTutorialShot(playerPair.players[0].shotDepth < 0);
            break;

        default:
            break;
        }
        // Once a message ends, its flags are cleared; after a success the method returns here.
        if(messageTimer == -1 && messageDone)
        {
            if(showSuccess)
            {
                showSuccess = false;
                messageDone = false;
                return;
            }
            if(showFail)
            {
                showFail = false;
                messageDone = false;
            }
        }
    }

    /**
     * Moves the tutorial on. Step -1 goes to step 0 and step 7 to step 8 with a new text; step 8
     * ends the tutorial. Other steps wait for the result message and then a key before the next
     * step.
     */
    private void finishTutorialStep()
    {
        switch(tutorialStep)
        {
        case -1:
            tutorialStep = 0;
            gotoMenu(24);
            tutorialPhase = 1;
            return;

        case 7:
            tutorialStep = 8;
            gotoMenu(38);
            tutorialPhase = 1;
            return;

        case 8:
            endTutorial();
            return;

        default:
            // Starts the closing message if none is running; runTutorialStep times it.
            if(messageTimer == -1 && !messageDone)
                messageTimer = 0;
            if(messageDone && isPressed(-1))
            {
                if(playerPair.players[1] != null)
                {
                    playerPair.players[1].release();
                    playerPair.players[1] = null;
                }
                tutorialPhase = 0;
                // After step 4 the next step is 6.
                if(tutorialStep == 4)
                {
                    tutorialStep = 6;
                    return;
                }
                tutorialStep++;
            }
            return;
        }
    }

    /**
     * Draws the practice court: in the play phases, players and ball from back to front, the ball
     * machine on steps 1 to 7 and the result or continue messages; in phase 1 only the text page.
     */
    private void drawTutorial(Graphics g)
    {
        drawCourt(g);
        if(tutorialPhase != 1 && gameMode != 1)
            g.drawImage(courtImages[4], 2, getHeight() - triangleHeight - 2, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xffffff);
        if(tutorialPhase == 2 || tutorialPhase == 3)
        {
            if(drawOrder == null)
                drawOrder = new int[3];
            // The depth sort is the same as drawMode's; a removed second player is given depth 0
            // and skipped when its turn comes.
            drawOrder[0] = playerPair.players[0].getDepth();
            if(playerPair.players[1] != null)
                drawOrder[1] = playerPair.players[1].getDepth();
            else
                drawOrder[1] = 0;
            drawOrder[2] = ball.points[ball.current].y >> 8;
            int nearest = -1;
            // draw back to front
            for(int pass = 0; pass < 3; pass++)
            {
                int min = 65535;
                for(int k = 0; k < 3; k++)
                    if(drawOrder[k] < min)
                    {
                        nearest = k;
                        min = drawOrder[k];
                    }

                drawOrder[nearest] = 65535;
                switch(nearest)
                {
                case 2:
                    ball.draw(g);
                    break;

                default:
                    if(playerPair.players[nearest & 1] != null)
                        playerPair.players[nearest & 1].draw(g);
                    break;
                }
            }

            // The ball machine sits at the court center, 30 px up.
            if(tutorialStep >= 1 && tutorialStep <= 7)
            {
                int y = -cameraY + courtPixelHeight / 2 - 30;
                int x = -cameraX + courtPixelWidth / 2;
                drawSprite(g, machineSprite, x, y);
            }
            if((tutorialStep != 1 || tutorialSuccesses != 3) && gameMode != 1)
                if(showSuccess)
                    drawSuccess(g);
                else
                if(showFail)
                    drawFail(g);
            if(messageDone && gameMode != 1)
                drawContinue(g);
            return;
        }
        if(tutorialPhase == 1)
        {
            g.setClip(0, 0, getWidth(), getHeight());
            drawOptionItem(g, 0);
        }
    }

    /**
     * Judges a practice serve once, on the first bounce: it must land in the right half (512 to
     * 1024) when serveSide is set, else in the left half, inside the court's depth. Any other call
     * returns true.
     */
    private boolean isServeIn()
    {
        if(bounceCount == 1 && !serveChecked)
        {
            serveChecked = true;
            int left = 512;
            int right = 1024;
            if(!serveSide)
            {
                left = 0;
                right = 512;
            }
            int ballX = ball.points[ball.current].x >> 8;
            int ballY = ball.points[ball.current].y >> 8;
            return ballX >= left && ballX <= right && ballY >= 0 && ballY <= 1024;
        }
        return true;
    }

    /**
     * The success box is centered vertically by its measured height.
     */
    private void drawSuccess(Graphics g)
    {
        int height = measureText(labels[17]);
        drawTextBox(g, labels[17], (getHeight() - height) / 2, false, 2);
    }

    private void drawFail(Graphics g)
    {
        drawTextBox(g, labels[18], (getHeight() - lineHeight) / 2, false, 3);
    }

    private void drawContinue(Graphics g)
    {
        int height = measureText(labels[20]);
        drawTextBox(g, labels[20], (getHeight() - height) / 2, false, 4);
    }

    /**
     * Judges a return once the ball has bounced three times; goalMet tells whether the shot met the
     * step's goal. Three successes finish the step and five failures restart it.
     */
    private void checkTutorialShot(boolean goalMet)
    {
        // The judging runs only when no message is running or waiting.
        if(messageTimer == -1 && !messageDone)
            if(!playerPair.players[0].serving && bounceCount == 3)
            {
                if(goalMet)
                {
                    tutorialSuccesses++;
                    tutorialHit = false;
                    if(tutorialSuccesses >= 3)
                    {
                        tutorialPhase = 3;
                        showSuccess = false;
                    } else
                    {
                        showSuccess = true;
                        tutorialAttempts = 0;
                        messageTimer = 0;
                        ball.reset();
                        resetKeys();
                    }
                } else
                {
                    showFail = true;
                    messageTimer = 0;
                    ball.reset();
                    resetKeys();
                    bounceCount = 0;
                    serveChecked = false;
                    hitRegistered = false;
                }
            } else
            if(!rallyStarted || bounceCount == 3)
            {
                showFail = true;
                messageTimer = 0;
                ball.reset();
                resetKeys();
                bounceCount = 0;
                serveChecked = false;
                hitRegistered = false;
            }
        // After a message ends, the ball is launched again from the machine position with a random
        // spin from -24 to 24, since % keeps the sign, and player 0 waits to return it.
        if(messageTimer == -1 && messageDone && tutorialPhase != 3)
        {
            waitingLaunch = false;
            messageDone = false;
            if(showFail)
            {
                tutorialAttempts++;
                if(tutorialAttempts >= 5)
                    tutorialPhase = 0;
            }
            showFail = false;
            showSuccess = false;
            int spin = new Random(System.currentTimeMillis()).nextInt() % 25;
            ball.launch(launchX, launchY, ball.serveHeight, spin, 50, ball.serveSpeed, ball.serveSpeed);
            playerPair.players[0].serving = true;
            playerPair.players[0].waitTicks = -50;
            playerPair.players[0].state = 1;
        }
    }

    /**
     * Marks the tutorial done in settings[7], which menu 50 reads, saves, and returns to the menu
     * screen at menu 40.
     */
    private void endTutorial()
    {
        settings[7] = 1;
        GameMidlet.saveSettings();
        tutorialActive = false;
        setScreen(4);
        gotoMenu(40);
    }

    /**
     * Loads the match sprite sheets and creates the ball, its shadow and the ball machine sprites.
     * Any failure is swallowed, leaving those sheets or sprites unset.
     */
    private void loadSprites()
    {
        try
        {
            setWidthLimit(getWidth());
            setHeightLimit(getHeight());
            // Each court uses its own palette for the player sheets: courts 0, 1, 2 and 3 use
            // palettes 1, 3, 2 and 0.
            int palette = courtType;
            switch(courtType)
            {
            case 0:
                palette = 1;
                break;

            case 1:
                palette = 3;
                break;

            case 2:
                palette = 2;
                break;

            case 3:
                palette = 0;
                break;

            default:
                break;
            }
            loadSpriteSheet("/playerfront.bin", 0, palette);
            loadSpriteSheet("/playerback.bin", 1, palette);
            loadSpriteSheet("/pelota.bin", 2, 0);
            // The ball and its shadow share sheet 2, with animations 1 and 0.
            ballSprite = createSprite(2);
            setSpriteAnim(ballSprite, 1);
            ballShadowSprite = createSprite(2);
            setSpriteAnim(ballShadowSprite, 0);
            loadSpriteSheet("/lanzapelotas.bin", 4, 0);
            machineSprite = createSprite(4);
            setSpriteAnim(machineSprite, 0);
        }
        catch(Exception exception) { }
    }

    /**
     * frameStep is 67 ms, the amount added to messageTimer per tick.
     */
    private void initObjects()
    {
        initPoseTable();
        frameStep = 67;
        initMatchState();
        ball = new BallManager(this);
        playerPair = new PlayerPair(this);
    }

    /**
     * One play tick for mode 4: the tutorial, or the match step and rally rules. Exceptions are
     * printed and do not stop the frame loop.
     */
    private void updateMode(int mode)
    {
        switch(mode)
        {
        case 4:
            try
            {
                if(tutorialActive)
                {
                    updateTutorial();
                } else
                {
                    // Ball and players move when no result is pending, while its message is shown,
                    // or once it is done; updateRally always runs.
                    if(pointResult == 0 || messageTimer != -1 || messageDone)
                    {
                        ball.update();
                        followBall();
                        smoothCamera();
                        playerPair.update(heldPrev);
                    }
                    updateRally();
                }
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
                wrapText(exception.toString(), getWidth() / 2);
            }
            break;

        default:
            break;
        }
    }

    /**
     * Mode 0 clears the screen; mode 4 draws the court, players and ball from back to front, the
     * result message and the corner triangle outside the pause menu, or the tutorial view.
     */
    private void drawMode(Graphics g, int mode)
    {
        switch(mode)
        {
        case 0:
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, screenWidthValue(), screenHeightValue());
            break;

        case 4:
            try
            {
                g.setClip(0, 0, getWidth(), getHeight());
                if(!tutorialActive)
                {
                    drawCourt(g);
                    if(drawOrder == null)
                        drawOrder = new int[3];
                    drawOrder[0] = playerPair.players[0].getDepth();
                    drawOrder[1] = playerPair.players[1].getDepth();
                    drawOrder[2] = ball.points[ball.current].y >> 8;
                    int nearest = -1;
                    // draw back to front
                    for(int pass = 0; pass < 3; pass++)
                    {
                        // Each pass picks the smallest remaining depth and marks it 65535 so it is
                        // not picked again; three passes draw all three.
                        int min = 65535;
                        for(int k = 0; k < 3; k++)
                            if(drawOrder[k] < min)
                            {
                                nearest = k;
                                min = drawOrder[k];
                            }

                        drawOrder[nearest] = 65535;
                        switch(nearest)
                        {
                        case 2:
                            ball.draw(g);
                            break;

                        default:
                            // Entries 0 and 1 are the two players.
                            playerPair.players[nearest & 1].draw(g);
                            break;
                        }
                    }

                    g.setClip(0, 0, getWidth(), getHeight());
                    drawRallyMessage(g);
                    if(gameMode != 1)
                        g.drawImage(courtImages[4], 2, getHeight() - triangleHeight - 2, Graphics.TOP | Graphics.LEFT);
                } else
                {
                    drawTutorial(g);
                }
            }
            catch(Exception exception)
            {
                wrapText(exception.toString(), getWidth() - 15);
            }
            break;

        default:
            break;
        }
    }

    private void drawGameLayer(Graphics g)
    {
        drawMode(g, 4);
    }

    /**
     * Outside a tournament the set count is the one chosen on menu 6. In a tournament it is 3,
     * except that the last two rounds play 5 when settings[4] is not 3. Example with four rounds
     * and settings[4] at 5: rounds 0 and 1 play 3 sets, rounds 2 and 3 play 5.
     */
    private int countSets()
    {
        if(matchOn)
        {
            if(settings[4] == 3)
                return 3;
            if(roundTotal != roundCount - 2 && roundTotal != roundCount - 1)
                return 3;
            return 5;
        } else
        {
            return setsPerMatch;
        }
    }

    /**
     * The court comes from settings[3] in a tournament and from the last court picked otherwise.
     */
    public final int courtChoice()
    {
        if(matchOn)
            return settings[3];
        else
            return selectedCourt;
    }

    /**
     * Sizes the scoreboard from the font: two rows, a 3-character name column, a 2-character
     * points column and one 1-character column per set, each with 4 px padding.
     */
    private void layoutScore()
    {
        scoreboardRowHeight = lineHeight + 4;
        scoreboardHeight = scoreboardRowHeight * 2 + 3;
        scoreboardY = 0;
        nameColumnWidth = charWidth * 3 + 4;
        pointsColumnWidth = charWidth * 2 + 4;
        setColumnWidth = charWidth + 4;
        // Example: charWidth 6 and 3 sets give 22 + 16 + 30 + 6 = 74 px, centered horizontally.
        scoreboardWidth = nameColumnWidth + pointsColumnWidth + setColumnWidth * setCount + 6;
        scoreboardX = (getWidth() - scoreboardWidth) / 2;
    }

    /**
     * Draws the two-row scoreboard, player on top and opponent below, with points and each set's
     * games.
     */
    private void drawScoreboard(Graphics g)
    {
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(11, 50, 0);
        g.fillRect(scoreboardX, scoreboardY, scoreboardWidth, scoreboardHeight);
        g.setColor(174, 240, 107);
        g.drawRect(scoreboardX, scoreboardY, scoreboardWidth, scoreboardHeight);
        g.drawLine(scoreboardX, scoreboardY + scoreboardRowHeight + 1, scoreboardX + scoreboardWidth, scoreboardY + scoreboardRowHeight + 1);
        int topY = scoreboardY + 3;
        int bottomY = scoreboardY + scoreboardRowHeight + 5;
        drawMenuString(g, "PL1", scoreboardX + 3, topY, 3);
        drawMenuString(g, "CPU", scoreboardX + 3, bottomY, 3);
        g.setColor(174, 240, 107);
        int lineX = scoreboardX + nameColumnWidth + 1;
        g.drawLine(lineX, scoreboardY, lineX, scoreboardY + scoreboardHeight);
        String first = String.valueOf(score[0]);
        String second = String.valueOf(score[1]);
        // Outside a tie-break, 0 shows as "00" and 50 as "AD"; tie-break points show as plain
        // counts.
        if(!tieBreak)
        {
            if(first.equals("0"))
                first = "00";
            if(second.equals("0"))
                second = "00";
            if(first.equals("50"))
                first = "AD";
            if(second.equals("50"))
                second = "AD";
        }
        drawMenuString(g, first, lineX + 3, topY, 2);
        drawMenuString(g, second, lineX + 3, bottomY, 2);
        int columnX = lineX + (pointsColumnWidth + 1);
        g.drawLine(columnX, scoreboardY, columnX, scoreboardY + scoreboardHeight);
        for(int set = 0; set < setCount; set++)
        {
            drawMenuString(g, setGames[set][0] + "", columnX + 3, topY, 4);
            drawMenuString(g, setGames[set][1] + "", columnX + 3, bottomY, 4);
            columnX += setColumnWidth + 1;
            g.setColor(174, 240, 107);
            if(set < setCount - 1)
                g.drawLine(columnX, scoreboardY, columnX, scoreboardY + scoreboardHeight);
        }

    }

    /**
     * Returns null when the image cannot be created, so callers get a null slot instead of an
     * exception.
     */
    private static Image loadImage(String s)
    {
        try
        {
            return Image.createImage(s);
        }
        catch(Exception exception)
        {
            return null;
        }
    }

    private static int measureStringWidth(String s, Font font)
    {
        return font.stringWidth(s);
    }

    private static int fontHeight(Font font)
    {
        return font.getHeight();
    }

    /**
     * Every branch sets useSystemFont to false, so the metrics come from the bitmap font sheet in
     * menuImages[3], which must be loaded.
     */
    private void layoutMenuMetrics()
    {
        switch(screen)
        {
        case 4:
            useSystemFont = false;
            break;

        case 6:
            useSystemFont = false;
            break;

        default:
            useSystemFont = false;
            break;
        }
        if(useSystemFont)
        {
            lineHeight = fontHeight(defaultFont);
            charWidth = measureStringWidth("M", currentFont);
        } else
        {
            // bitmap font sheets hold 20 columns by 11 rows of glyphs
            lineHeight = menuImages[3].getHeight() / 11;
            charWidth = menuImages[3].getWidth() / 20;
        }
        // Derived heights: a menu item is the line plus 4 px, a title line adds 2% of the screen
        // height more, and a text line is two thirds of lineHeight plus minLineHeight. Example:
        // lineHeight 10 and minLineHeight 9 give a text line of 12.
        itemHeight = lineHeight + 4;
        textLineStep = lineHeight + 4 + scaledHeight(2);
        textLineHeight = (lineHeight + minLineHeight) * 2 / 3;
    }

    /**
     * With the system font, 2, 3 and 4 are colors. With the bitmap font they
     * are indexes into menuImages, which holds the three font sheets at 2, 3 and 4.
     */
    private void drawMenuString(Graphics g, String s, int x, int y, int color)
    {
        if(useSystemFont)
        {
            g.setClip(0, 0, getWidth(), getHeight());
            switch(color)
            {
            case 2:
                g.setColor(170, 239, 106);
                break;

            case 3:
                g.setColor(252, 150, 52);
                break;

            case 4:
                g.setColor(255, 255, 255);
                break;

            default:
                break;
            }
            g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
            return;
        }
        // The bitmap font is monospaced, one cell per byte; characters starting past the right
        // edge are skipped.
        byte bytes[] = s.getBytes();
        for(int l = 0; l < s.length(); l++)
        {
            int charX = x + l * charWidth;
            int charY = y;
            if(charX < getWidth())
            {
                g.setClip(charX, charY, charWidth, lineHeight);
                // Glyphs start at code 33 and run 20 per row. Example: 'A' (65) is glyph 32,
                // column 12 of row 1.
                int glyph = (bytes[l] & 0xff) - 33;
                g.drawImage(menuImages[color], charX - charWidth * (glyph % 20), charY - lineHeight * (glyph / 20), Graphics.TOP | Graphics.LEFT);
            }
        }

        g.setClip(0, 0, getWidth(), getHeight());
    }

    /**
     * With the bitmap font, width is the character count times charWidth.
     */
    private int textWidth(String s)
    {
        if(useSystemFont)
            return measureStringWidth(s, currentFont);
        return s.length() * charWidth;
    }

    /**
     * charAdvance is the per-character width wrapText uses.
     */
    private int charAdvance(char c)
    {
        if(useSystemFont)
            return currentFont.charWidth(c);
        return charWidth;
    }

    /**
     * Sets up the shared sprite tables: 15 sheet slots and 10 sprite slots of 18 ints each. Field
     * 7 of a slot is its sheet, and -1 there marks the slot free.
     */
    private static void initSprites(int mode, TennisCanvas owner)
    {
        spriteOwner = owner;
        coordMode = mode;
        spriteNames = new String[15];
        sprites = new Image[15][];
        spriteRects = new short[15][];
        spriteAnims = new short[15][][][];
        spriteTable = new int[180];
        for(int j = 0; j < 10; j++)
            spriteTable[j * 18 + 7] = -1;

        spriteCount = 0;
        clipToScreen = true;
    }

    private static void setWidthLimit(int width)
    {
        screenWidth = (short)width;
    }

    private static void setHeightLimit(int height)
    {
        screenHeight = (short)height;
    }

    /**
     * Reads two bytes, big-endian when bigEndian is true and little-endian otherwise. It loops
     * because read may return fewer bytes than requested.
     */
    private static short readShort(InputStream inputstream, boolean bigEndian)
        throws IOException
    {
        byte buffer[] = new byte[2];
        int total = 0;
        for(int read = 0; total < buffer.length && read != -1; read = inputstream.read(buffer, total, buffer.length - total), total += read);
        byte high = bigEndian ? buffer[0] : buffer[1];
        byte low = bigEndian ? buffer[1] : buffer[0];
        return (short)(high << 8 & 0xff00 | low & 0xff);
    }

    /**
     * Loads a sprite sheet into slot i with palette j, skipping the load when the same file is
     * already in that slot. Layout: palettes, counts, PNG images, frame rectangles, then
     * animations, all big-endian.
     */
    private static void loadSpriteSheet(String s, int i, int j)
        throws IOException
    {
        if(spriteNames[i] == null || !spriteNames[i].equals(s))
        {
            InputStream inputstream = spriteOwner.getClass().getResourceAsStream(s);
            spriteNames[i] = s;
            // Palettes come first: a count, then for each a length and its bytes.
            short paletteCount = readShort(inputstream, true);
            byte palettes[][] = new byte[paletteCount][];
            for(int k = 0; k < paletteCount; k++)
            {
                palettes[k] = new byte[readShort(inputstream, true)];
                int total = 0;
                for(int read = 0; total < palettes[k].length && read != -1; read = inputstream.read(palettes[k], total, palettes[k].length - total), total += read);
            }

            // One short is read and not used, then the frame and animation counts, then 10 bytes
            // are skipped.
            readShort(inputstream, true);
            short frameTotal = readShort(inputstream, true);
            short animTotal = readShort(inputstream, true);
            for(int skipped = 0; skipped < 10; skipped = (int)(skipped + inputstream.skip(10 - skipped)));
            short imageCount = readShort(inputstream, true);
            sprites[i] = new Image[imageCount];
            int image = 0;
            while(image < imageCount)
            {
                // Each image is a size and that many PNG bytes.
                short size = readShort(inputstream, true);
                byte data[] = new byte[size];
                int total = 0;
                for(int read = 0; total < data.length && read != -1; read = inputstream.read(data, total, data.length - total), total += read);
                // replace the PNG "PLTE" chunk with the chosen palette
                int pos = 0;
                while(pos < size - 4)
                {
                    if(data[pos] == 80 && data[pos + 1] == 76 && data[pos + 2] == 84 && data[pos + 3] == 69)
                    {
                        // The palette is copied from 4 bytes before the "PLTE" type, where the
                        // chunk's length field starts, so each palette holds a whole chunk:
                        // length, type, colors and CRC.
                        System.arraycopy(palettes[j], 0, data, pos - 4, palettes[j].length);
                        pos = size;
                        continue;
                    }
                    pos++;
                }
                try
                {
                    // A bad image turns into an IOException for the caller.
                    sprites[i][image] = Image.createImage(data, 0, size);
                    image++;
                }
                catch(Exception exception)
                {
                    throw new IOException();
                }
            }
            // Each frame is 6 shorts: width and height (one byte each in the file), x and y
            // offsets, image index and the y offset of the frame inside that image.
            spriteRects[i] = new short[frameTotal * 6];
            for(int frame = 0; frame < frameTotal; frame++)
            {
                int base = frame * 6;
                spriteRects[i][base + 4] = readShort(inputstream, true);
                spriteRects[i][base + 5] = readShort(inputstream, true);
                spriteRects[i][base + 0] = (short)inputstream.read();
                spriteRects[i][base + 1] = (short)inputstream.read();
                spriteRects[i][base + 2] = readShort(inputstream, true);
                spriteRects[i][base + 3] = readShort(inputstream, true);
            }

            System.gc();
            spriteAnims[i] = new short[animTotal][][];
            for(int anim = 0; anim < animTotal; anim++)
            {
                // Each animation is a list of sequences (the sprite's frame field); each sequence
                // holds parts of 4 shorts: dx, dy, frame number and one more value.
                short sequenceCount = (short)inputstream.read();
                inputstream.read();
                spriteAnims[i][anim] = new short[sequenceCount][];
                for(int sequence = 0; sequence < sequenceCount; sequence++)
                {
                    // The part count is in the high four bits of the byte.
                    short partCount = (short)(inputstream.read() >> 4);
                    inputstream.read();
                    spriteAnims[i][anim][sequence] = new short[partCount * 4];
                    for(int part = 0; part < partCount; part++)
                    {
                        int base = part * 4;
                        spriteAnims[i][anim][sequence][base + 0] = readShort(inputstream, true);
                        spriteAnims[i][anim][sequence][base + 1] = readShort(inputstream, true);
                        short value = readShort(inputstream, true);
                        // The low 14 bits of the third short, sign-extended, are the frame number.
                        spriteAnims[i][anim][sequence][base + 2] = (short)(value << 18 >> 18);
                        // The short is sign-extended to int first, so shifting by 30 leaves 0 or
                        // -1.
                        spriteAnims[i][anim][sequence][base + 3] = (short)(value >> 30);
                    }

                }

            }

            inputstream.close();
            System.gc();
        }
    }

    /**
     * Drops a sheet's images and tables; the name no longer matches any path, so the file loads
     * again next time.
     */
    private static void releaseSpriteSheet(int slot)
    {
        sprites[slot] = null;
        spriteRects[slot] = null;
        spriteAnims[slot] = null;
        spriteNames[slot] = "";
        System.gc();
    }

    /**
     * Draws a frame at its stored width and height; rect is the frame's index in spriteRects
     * already multiplied by 6.
     */
    private static void drawFrame(Graphics g, int sheet, int rect, int dx, int dy, int x, int y, int unused)
    {
        drawFrameClipped(g, sheet, rect, dx, dy, x, y, spriteRects[sheet][rect + 0], spriteRects[sheet][rect + 1]);
    }

    /**
     * Clips to the frame's width by height rectangle at its screen position, further limited to the
     * screen when clipToScreen is set. The whole image is drawn shifted up by the frame's offset,
     * so only that frame shows through the clip.
     */
    private static void drawFrameClipped(Graphics g, int sheet, int rect, int dx, int dy, int x, int y, int width, int height)
    {
        Image image = sprites[sheet][spriteRects[sheet][rect + 4]];
        short imageOffset = spriteRects[sheet][rect + 5];
        int frameX = x + dx + spriteRects[sheet][rect + 2];
        int frameY = y + dy + spriteRects[sheet][rect + 3];
        g.setClip(frameX, frameY, width, height);
        if(clipToScreen)
            g.clipRect(0, 0, screenWidth, screenHeight);
        g.drawImage(image, frameX, frameY - imageOffset, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * step picks a part of the sequence; the part gives the offsets and the frame, multiplied by 6
     * for spriteRects.
     */
    private static void drawAnimFrame(Graphics g, int sheet, int anim, int sequence, int step, int x, int y, int unused)
    {
        drawFrame(g, sheet, spriteAnims[sheet][anim][sequence][step * 4 + 2] * 6, spriteAnims[sheet][anim][sequence][step * 4 + 0], spriteAnims[sheet][anim][sequence][step * 4 + 1], x, y, unused);
    }

    public static int createSprite(int sheet)
    {
        // The new sprite starts at 0,0 with animation 0, speed 15 and that sheet. It stays paused
        // until setSpriteAnim or setSpriteAnimTimed resumes it.
        int handle = allocSprite(0, 0, 0, 15, sheet);
        setSpritePaused(handle, 1);
        return handle;
    }

    /**
     * Takes the first free slot and sets it up; returns a 1-based handle, or 0 when all ten slots
     * are used.
     */
    private static int allocSprite(int x, int y, int anim, int speed, int sheet)
    {
        int found = 0;
        int slot = 0;
        // The loop tests the slot and then increments it, so it stops one past the free slot,
        // which is the 1-based handle.
        for(; slot < 10 && found == 0; found = spriteTable[slot * 18 + 7] == -1 ? 1 : 0, slot++);
        if(found != 0)
        {
            spriteCount++;
            setSpriteX(slot, x);
            setSpriteY(slot, y);
            setSpriteSpeed(slot, speed);
            setSpriteAnim(slot, anim);
            setSpriteSheetIndex(slot, sheet);
            setSpriteActive(slot, 1);
            setSpritePaused(slot, 0);
            setSpriteMirror(slot, 0);
            setSpriteRotation(slot, 0);
        } else
        {
            slot = 0;
        }
        return slot;
    }

    /**
     * Frees a slot by marking its sheet -1 and returns 0 so the caller can clear its handle.
     */
    public static int freeSprite(int i)
    {
        spriteTable[(i - 1) * 18 + 7] = -1;
        spriteCount--;
        System.gc();
        return 0;
    }

    public static int getSpriteAnim(int i)
    {
        return spriteTable[(i - 1) * 18 + 4];
    }

    public static int getSpriteFrame(int i)
    {
        return spriteTable[(i - 1) * 18 + 5];
    }

    /**
     * The count of sequences in the sprite's current animation.
     */
    public static int getSpriteFrameCount(int i)
    {
        return spriteAnims[spriteTable[(i - 1) * 18 + 7]][spriteTable[(i - 1) * 18 + 4]].length;
    }

    /**
     * Positions are stored in 8.8 fixed point unless coordMode is 1.
     */
    private static void setSpriteX(int i, int j)
    {
        int index = (i - 1) * 18 + 0;
        spriteTable[index] = j;
        if(coordMode != 1)
            spriteTable[index] <<= 8;
    }

    private static void setSpriteY(int i, int j)
    {
        int index = (i - 1) * 18 + 1;
        spriteTable[index] = j;
        if(coordMode != 1)
            spriteTable[index] <<= 8;
    }

    /**
     * The delay is reset only when the speed actually changes.
     */
    private static void setSpriteSpeed(int i, int j)
    {
        if(spriteTable[(i - 1) * 18 + 3] != j)
        {
            spriteTable[(i - 1) * 18 + 3] = j;
            resetSpriteDelay(i, j);
        }
    }

    /**
     * Ticks per step are 15 / speed rounded, with speed capped at 15. Example: speed 15 gives 1,
     * 10 gives 2 and 4 gives 4.
     */
    private static void resetSpriteDelay(int i, int j)
    {
        int min = Math.min(j, 15);
        int delay = 15 / min;
        if(15 % min >= min / 2)
            delay++;
        spriteTable[(i - 1) * 18 + 2] = delay;
    }

    private static void setSpriteDelay(int i, int j)
    {
        spriteTable[(i - 1) * 18 + 2] = j;
    }

    /**
     * Like setSpriteAnim, but also sets a duration and starts the elapsed time at half a pass of
     * the animation, frameStep times its sequence count over 2.
     */
    public static void setSpriteAnimTimed(int i, int j, int k)
    {
        if(spriteTable[(i - 1) * 18 + 4] != j)
        {
            spriteTable[(i - 1) * 18 + 4] = j;
            setSpriteFrame(i, 0);
            setSpriteStep(i, 0);
            setSpriteDuration(i, k);
            setSpriteTime(i, frameStep * spriteAnims[spriteTable[(i - 1) * 18 + 7]][spriteTable[(i - 1) * 18 + 4]].length / 2);
        }
        setSpritePaused(i, 0);
        setSpriteActive(i, 1);
    }

    /**
     * A new animation restarts from its first part; asking for the current animation only keeps it
     * playing, so callers can set it every tick.
     */
    public static void setSpriteAnim(int i, int j)
    {
        if(spriteTable[(i - 1) * 18 + 4] != j)
        {
            spriteTable[(i - 1) * 18 + 4] = j;
            setSpriteFrame(i, 0);
            setSpriteStep(i, 0);
            resetSpriteDelay(i, spriteTable[(i - 1) * 18 + 3]);
        }
        setSpritePaused(i, 0);
        setSpriteActive(i, 1);
    }

    public static void setSpriteAnimSpeed(int i, int j, int k)
    {
        setSpriteAnim(i, j);
        setSpriteSpeed(i, k);
    }

    public static void setSpriteFrame(int i, int j)
    {
        spriteTable[(i - 1) * 18 + 5] = j;
    }

    private static void setSpriteTime(int i, int j)
    {
        spriteTable[(i - 1) * 18 + 16] = j;
    }

    private static void setSpriteDuration(int i, int j)
    {
        spriteTable[(i - 1) * 18 + 17] = j;
    }

    private static void setSpriteStep(int i, int j)
    {
        spriteTable[(i - 1) * 18 + 6] = j;
    }

    /**
     * Writing the sheet here is also what marks the slot taken; animation 0 is then selected.
     */
    private static void setSpriteSheetIndex(int i, int j)
    {
        spriteTable[(i - 1) * 18 + 7] = j;
        setSpriteAnim(i, 0);
    }

    private static void setSpriteActive(int i, int j)
    {
        spriteTable[(i - 1) * 18 + 8] = j;
    }

    private static void setSpritePaused(int i, int j)
    {
        spriteTable[(i - 1) * 18 + 9] = j;
    }

    private static void setSpriteMirror(int i, int j)
    {
        spriteTable[(i - 1) * 18 + 13] = j;
    }

    private static void setSpriteRotation(int i, int j)
    {
        spriteTable[(i - 1) * 18 + 12] = j;
    }

    private static void drawSprite(Graphics g, int handle, int x, int y)
    {
        drawSpriteAnim(g, handle, x, y, 0);
    }

    /**
     * Draws the sprite's current sheet, animation, sequence and step at x, y.
     */
    public static void drawSpriteAnim(Graphics g, int handle, int x, int y, int unused)
    {
        drawAnimFrame(g, spriteTable[(handle - 1) * 18 + 7], spriteTable[(handle - 1) * 18 + 4], spriteTable[(handle - 1) * 18 + 5], spriteTable[(handle - 1) * 18 + 6], x, y, unused);
    }

    /**
     * Counts the delay down each call while the sprite is not paused; at 0 it moves one part
     * forward or back and reloads the delay. Returns true when the animation wrapped.
     */
    private static boolean advanceSprite(int i, boolean flag)
    {
        boolean finished = false;
        if(spriteTable[(i - 1) * 18 + 9] == 0)
        {
            setSpriteDelay(i, spriteTable[(i - 1) * 18 + 2] - 1);
            if(spriteTable[(i - 1) * 18 + 2] <= 0)
            {
                finished = flag ? advanceFrame(i) : retreatFrame(i);
                resetSpriteDelay(i, spriteTable[(i - 1) * 18 + 3]);
            }
        }
        return finished;
    }

    public static boolean stepSprite(int i)
    {
        return advanceSprite(i, true);
    }

    /**
     * Steps through the parts of the current sequence and moves to the next sequence after the
     * last part.
     */
    private static boolean advanceFrame(int i)
    {
        boolean flag = false;
        if(spriteTable[(i - 1) * 18 + 9] == 0)
        {
            int j;
            if((j = spriteTable[(i - 1) * 18 + 6]) == spriteAnims[spriteTable[(i - 1) * 18 + 7]][spriteTable[(i - 1) * 18 + 4]][spriteTable[(i - 1) * 18 + 5]].length / 4 - 1)
                flag = advanceSequence(i);
            else
                setSpriteStep(i, j + 1);
        }
        return flag;
    }

    /**
     * After the last sequence it wraps to 0 and returns true; otherwise it starts the next
     * sequence at part 0.
     */
    public static boolean advanceSequence(int i)
    {
        boolean flag = false;
        int j;
        if((j = spriteTable[(i - 1) * 18 + 5]) == spriteAnims[spriteTable[(i - 1) * 18 + 7]][spriteTable[(i - 1) * 18 + 4]].length - 1)
        {
            setSpriteFrame(i, 0);
            flag = true;
        } else
        {
            setSpriteFrame(i, j + 1);
            setSpriteStep(i, 0);
        }
        return flag;
    }

    /**
     * Time-based stepping: when the elapsed time passes the duration, the surplus is kept and the
     * sprite moves to the next sequence. Each call then adds frameStep times the sequence count.
     * Returns true on reaching the last sequence.
     */
    public static boolean advanceTimed(int i)
    {
        boolean flag = false;
        int j = spriteTable[(i - 1) * 18 + 5];
        int k = spriteAnims[spriteTable[(i - 1) * 18 + 7]][spriteTable[(i - 1) * 18 + 4]].length;
        int l = frameStep * k;
        if(spriteTable[(i - 1) * 18 + 16] > spriteTable[(i - 1) * 18 + 17])
        {
            setSpriteTime(i, spriteTable[(i - 1) * 18 + 16] - spriteTable[(i - 1) * 18 + 17]);
            if(j == k - 1)
            {
                flag = true;
            } else
            {
                setSpriteFrame(i, j + 1);
                setSpriteStep(i, 0);
            }
        }
        setSpriteTime(i, spriteTable[(i - 1) * 18 + 16] + l);
        if(spriteTable[(i - 1) * 18 + 17] <= frameStep * k)
            k--;
        if(spriteTable[(i - 1) * 18 + 16] >= spriteTable[(i - 1) * 18 + 17] && j + 1 == k)
            flag = true;
        return flag;
    }

    /**
     * Steps backward through the parts; before part 0 it moves to the previous sequence.
     */
    private static boolean retreatFrame(int i)
    {
        boolean flag = false;
        if(spriteTable[(i - 1) * 18 + 6] == 0)
            flag = retreatSequence(i);
        else
            setSpriteStep(i, spriteTable[(i - 1) * 18 + 6] - 1);
        return flag;
    }

    /**
     * Before sequence 0 it wraps to the last one and returns true; the step is set to the new
     * sequence's last part.
     */
    private static boolean retreatSequence(int i)
    {
        boolean flag = false;
        if(spriteTable[(i - 1) * 18 + 9] == 0)
        {
            int j;
            if((j = spriteTable[(i - 1) * 18 + 5]) == 0)
            {
                setSpriteFrame(i, spriteAnims[spriteTable[(i - 1) * 18 + 7]][spriteTable[(i - 1) * 18 + 4]].length - 1);
                flag = true;
            } else
            {
                setSpriteFrame(i, j - 1);
            }
            setSpriteStep(i, spriteAnims[spriteTable[(i - 1) * 18 + 7]][spriteTable[(i - 1) * 18 + 4]][spriteTable[(i - 1) * 18 + 5]].length / 4 - 1);
        }
        return flag;
    }

    /**
     * Creates a MIDI player from a resource, realized and prefetched so it starts quickly, set to
     * play once. Returns null on any failure.
     */
    private Player createMusicPlayer(String s)
    {
        Player player = null;
        try
        {
            player = Manager.createPlayer(getClass().getResourceAsStream(s), "audio/midi");
            player.realize();
            player.setLoopCount(1);
            player.prefetch();
        }
        catch(Exception exception) { }
        return player;
    }

    /**
     * Plays only while music is on (settings[1] 0), and stamps the start for the 46 s replay in
     * checkIdleMusic.
     */
    private void startMusic(Player player)
    {
        try
        {
            if(settings[1] == 0)
            {
                if(player != null)
                    player.start();
                else
                    createMusicPlayer("/nadal.mid");
                lastMusicTime = System.currentTimeMillis();
            }
        }
        catch(Exception exception) { }
    }

    /**
     * A playing player is stopped, and a prefetched one then releases its resources. It acts only
     * while music is on (settings[1] == 0). lastMusicTime 0 makes checkIdleMusic start the tune
     * again on the next menu tick.
     */
    private void stopMusic(Player player)
    {
        try
        {
            if(settings[1] == 0 && player != null)
                try
                {
                    if(player.getState() == Player.STARTED)
                        player.stop();
                    if(player.getState() == Player.PREFETCHED)
                        player.deallocate();
                }
                catch(Exception exception1) { }
        }
        catch(Exception exception) { }
        lastMusicTime = 0L;
    }

    /**
     * With music on and the canvas visible on the menu screen, the tune is replaced with a fresh
     * player and started again 46 s after it last started, or at once after stopMusic has cleared
     * the stamp.
     */
    private void checkIdleMusic()
    {
        if(screen == 4 && settings[1] == 0 && System.currentTimeMillis() - lastMusicTime >= 46000L && visible)
        {
            if(music != null)
            {
                stopMusic(music);
                music.close();
            }
            music = createMusicPlayer("/nadal.mid");
            startMusic(music);
        }
    }

    /**
     * Tracks hideNotify and showNotify; checkIdleMusic plays only while visible.
     */
    boolean visible = true;
    int frameDelay;
    int frameCount = 0;
    long frameStart = 0L;
    long lastFrameTime = 0L;
    int frameElapsed = 0;
    boolean running = true;
    Display display;
    GameMidlet midlet;
    Font defaultFont;
    Font currentFont;
    boolean blink = true;
    long blinkStart = 0L;
    /**
     * Shared settings bytes: 0 language id, 1 music (0 is on), 2 last tournament round won (1) or
     * lost (0), 3 and 8 tournament court, 4 tournament set count, 7 tutorial done.
     */
    static byte settings[];
    /**
     * Key bit masks from setKeyState; the Now masks collect events, and the Prev masks are the
     * snapshots read by isHeld and isPressed.
     */
    public short releasedNow;
    public short heldNow;
    public short heldPrev;
    public short pressedNow;
    public short pressedPrev;
    /**
     * Current screen: 0 intro, 4 menus, 6 match, or -10 before the first.
     */
    int screen;
    /**
     * False while setScreen is switching; updateScreen skips input then.
     */
    boolean stateReady;
    boolean introLoaded = false;
    boolean titleLoaded = false;
    Image introLogo[];
    int subState;
    int subTimer = 0;
    long subTimerStart;
    boolean menuScreenLaidOut = false;
    boolean menuImagesLoaded = false;
    int slideOffset;
    long flashTime;
    boolean selectionFlash;
    int backgroundY;
    int backgroundTargetY;
    int menuId;
    int extraMargin;
    int lineHeight;
    int charWidth;
    int titleTargetX;
    int arrowWidth;
    int backgroundHeight;
    int footerHeight;
    int contentHeight;
    int contentTop;
    int sideArrowWidth;
    int languageIds[];
    int languageCount = 0;
    Image menuImages[];
    Player music;
    boolean paused = false;
    /**
     * Menu phase: -1 background slide, 3 idle and taking input, 4 flash then action, -2 while
     * setPhase runs.
     */
    int phase;
    int textSlideSpeed;
    int textSlideBase;
    short slideStepBase;
    int menuX;
    int menuY;
    int maxItemWidth;
    /**
     * Items on the current menu, header, labels and hints excluded.
     */
    byte itemCount;
    int headerCount;
    String headerText;
    /**
     * Per item: [0] type, then type-dependent slots: link target, choice list index and chosen
     * choice, or paged text index and page.
     */
    int itemOptions[][];
    String itemLabels[];
    int slideX;
    int revealedCount;
    /**
     * Index into the current menu's items, kept so the middle row holds it while scrolling.
     */
    byte selectedIndex;
    int itemHeight;
    short slideStep;
    boolean slideDone;
    int highlightX;
    int headerBarY;
    int headerBarHeight;
    int headerBarDropY;
    boolean slidingIn;
    int slideSpeed;
    int tileOffsetX;
    int tileOffsetY;
    int tileDrawX;
    int tileDrawY;
    int tileHeight;
    int tileWidth;
    int headerX;
    int headerStep;
    int selectedCourt;
    int revealIndex;
    int textMargin;
    int textIndent;
    int minLineHeight;
    int textY;
    int textX;
    int textLineStep;
    int textLineHeight;
    int footerY;
    /**
     * True during tournament play; set by menu 50 entry 1 and cleared when menu 50 is built.
     */
    boolean matchOn;
    int setsPerMatch;
    /**
     * Round shown on the bracket screen; equal to roundCount it shows the champion.
     */
    static int roundIndex = 0;
    static Random rndGenerator = new Random();
    /**
     * Rounds with recorded results, which is also the round being played; roundCount means the
     * tournament was won.
     */
    static byte roundTotal = 0;
    static String playerNames[];
    static int bracketSize = 0;
    /**
     * Player indexes per round; slot 0 is always the human, slot 1 the human's opponent.
     */
    static int bracketPlayers[][];
    /**
     * Sets won per bracket slot, filled by buildRound.
     */
    static int roundScores[][];
    static int humanPlayerIndex = 0;
    static int roundCount = 0;
    int pointBoxX;
    int pointBoxY;
    int pairGap;
    int rowGap;
    int rowHeight;
    int boxWidth;
    int visibleRows;
    int rowStep;
    int boxPad;
    int boxGap;
    int scrollRow;
    int drawY;
    int nameX;
    int scoreX;
    int scoreP1;
    int scoreP2;
    int summaryHeight;
    int summaryY;
    int summaryGap;
    int summaryDrawY;
    int hPadding;
    int lineSpacing;
    int boxDrawX;
    int lineCount;
    int lineIndex;
    int startIndex;
    int textLength;
    int maxLineWidth;
    int boxHeight;
    /**
     * Menu opened by the back key, or -1 for none.
     */
    int backTarget;
    String itemTexts[][];
    /**
     * Per paged item: pages of wrapped lines, from wrapLines.
     */
    String optionTexts[][][];
    /**
     * Label texts of the last menu that had label rows; menu 51's labels supply names and
     * messages.
     */
    String labels[];
    String hints[];
    int itemTop;
    /**
     * Middle row of the visible window, where the selection stays while the list scrolls.
     */
    int midIndex;
    int visibleItems;
    int firstVisible;
    /**
     * Working buffers of indexOfToken, kept in fields.
     */
    char searchBuf[];
    char patternBuf[];
    int patternLen;
    int searchLen;
    int matchCount;
    int rowOptions[][];
    String languageNames[];
    String languageItems[];
    boolean pendingInit = false;
    boolean courtLoaded = false;
    boolean resetKeysPending;
    Image courtImages[];
    int courtType;
    int topBorderHeight;
    int sideBorderWidth;
    int sideBorderHeight;
    int triangleHeight;
    /**
     * Match mode: 1 pause menu, 4 play.
     */
    int gameMode;
    int scoreboardX;
    int scoreboardY;
    int scoreboardWidth;
    int scoreboardHeight;
    int nameColumnWidth;
    int pointsColumnWidth;
    int setColumnWidth;
    int scoreboardRowHeight;
    public byte poseTable[][];
    public int courtPixelWidth;
    public int courtPixelHeight;
    public int cameraTargetX;
    public int cameraTargetY;
    public int cameraX;
    public int cameraY;
    public int cameraMinX;
    public int cameraMinY;
    public int cameraMaxX;
    public int cameraMaxY;
    public int courtBaseW;
    public int courtBaseH;
    public int courtOffsetX;
    public int courtOffsetY;
    public BallPoint trackedBall;
    public boolean rallyStarted;
    public int bounceCount;
    public boolean bounced;
    public int server;
    public int faultCount;
    public boolean serveChecked;
    public boolean hitRegistered;
    public boolean serveSide;
    public int gamesToWin;
    /**
     * Points per side: 0, 15, 30, 40 and 50 for advantage, or plain counts in a tie-break.
     */
    public int score[];
    public boolean tieBreak;
    public int tieBreakPoints;
    /**
     * Games per set, one row per set, column per side.
     */
    public int setGames[][];
    public int setCount;
    public int currentSet;
    public int courtLeft;
    public int courtTop;
    public int courtRight;
    public int courtBottom;
    /**
     * Result of the last rally; see updateRally for the codes.
     */
    public int pointResult;
    /**
     * Milliseconds a result message has been shown, or -1 when none is running.
     */
    public int messageTimer;
    public boolean messageDone;
    public String matchResultText;
    public int pendingWinner;
    /**
     * Tutorial step from -1 to 8; each has its own text and goal.
     */
    public int tutorialStep;
    public int tutorialPhase;
    public boolean tutorialActive;
    public int launchX;
    public int launchY;
    public int tutorialSuccesses;
    public int tutorialAttempts;
    public boolean showSuccess;
    public boolean showFail;
    public boolean waitingLaunch;
    public boolean tutorialHit;
    public PlayerPair playerPair;
    public BallManager ball;
    /**
     * Milliseconds added per tick to the match message timer and used by the timed sprite
     * stepping.
     */
    public static int frameStep;
    public int ballSprite;
    public int ballShadowSprite;
    public int machineSprite;
    /**
     * Depths of player 0, player 1 and the ball, reused by the back-to-front draw.
     */
    public static int drawOrder[];
    boolean useSystemFont;
    private static TennisCanvas spriteOwner;
    public static String spriteNames[];
    /**
     * Images per sheet slot, indexed by the frame's image index.
     */
    public static Image sprites[][];
    public static short spriteRects[][];
    public static short spriteAnims[][][][];
    public static short screenWidth;
    public static short screenHeight;
    public static boolean clipToScreen;
    // 18 ints per sprite slot, handles are 1-based
    public static int spriteTable[];
    public static int spriteCount;
    /**
     * 1 stores sprite positions as given; other values store them shifted left 8 bits.
     */
    public static int coordMode;
    /**
     * Start time of the menu tune; 0 makes checkIdleMusic start it on the next menu tick.
     */
    long lastMusicTime = 0L;
}
