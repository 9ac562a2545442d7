/*
 * Acts as the program's single display canvas and runs its menu system. paint and keyPressed hand
 * work to the intro scene, game, workshop, pinCanvas or resourceLoader according to
 * GameState.appState, and handle it here when the menu is active. Most menu handlers do not switch
 * screens directly: they set nextState, nextMenuItems and nextSelectedIndex and move targetX off
 * screen, and the run loop slides menuX there, swaps in the pending screen and slides it back.
 * paintMenu writes selectedY, contentHeight and firstItemBottom, which run, handleScroll and the
 * handlers read back. Options, controls, save slots and high scores persist through RecordStore,
 * and online pages arrive through HttpFetcher on the loop thread.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public final class TankGameCanvas extends GameCanvas implements Runnable {

    /**
     * Five scores read from the "high-scores" store when the records item of the start-game menu
     * is confirmed. paintMenu state 2 reads entries 0 to 4, so the array must be filled before
     * that screen is drawn.
     */
    private int[] highScores;
    /**
     * Copied from showMenu's saveFromGame argument. While true, goBack from the save list (state
     * 4) reopens the workshop and returns -1 instead of sliding to another menu.
     */
    private boolean openedFromGame;
    /**
     * Copied from showMenu. The in-game menu's workshop item opens the workshop when this is true
     * and shows the state 12 text screen when it is false.
     */
    private boolean atBase;
    /**
     * Set by keyPressed when an up binding is pressed and cleared by keyReleased. While set, the
     * run loop repeats up navigation or scrolling once frameCount passes 7.
     */
    private boolean upHeld;
    /**
     * Down counterpart of upHeld. Both flags can be set at once, but run checks upHeld first, so
     * up wins.
     */
    private boolean downHeld;
    /**
     * Incremented once per mode 1 frame and reset to 0 on each up/down press and release.
     * Auto-repeat starts at frame 8, which at the 35 ms minimum frame time is at least 280 ms
     * after the press.
     */
    private int frameCount;
    /**
     * Static, so it keeps its value across canvas instances. keyPressed flips it each time
     * secretKeyCount reaches 2, and while it is true a right press on the options screen opens a
     * Popup.
     */
    private static boolean secretMode;
    /**
     * How many of the 7 and 9 keys are currently down, capped at 2 in keyPressed and decremented
     * in keyReleased.
     */
    private byte secretKeyCount;
    /**
     * Option switches indexed by slot. This class reads and writes slot 1 (sound on, mirrored in
     * GameState.soundOn), slot 2 (vibration, options record 3), slot 3
     * (GameState.frameSkipEnabled, options record 4) and slot 5 (GameState.musicEnabled, options
     * record 6).
     */
    private boolean[] optionFlags;
    /**
     * Chooses whether confirming a save slot writes the running game (true) or loads the slot
     * (false). keyPressed passes it to handleLoadGame.
     */
    private boolean saveMode;
    /**
     * The menu arrays below are built once in the constructor and screens point menuItems at them,
     * so writes into them persist: optionsMenu[3] is swapped between the sound on and off texts,
     * and paintMenu blanks mainMenu[2] while GameState.isPaused.
     */
    private String[] mainMenu;
    private String[] startGameMenu;
    private String[] optionsMenu;
    private String[] saveSlotLabels;
    private String[] resetConfirmMenu;
    private String[] inGameMenu;
    /**
     * Items shown under the registration text on state 9. Public, so other classes can reach the
     * same array.
     */
    public String[] confirmMenu;
    private String[] quitConfirmMenu;
    /**
     * Empty item array used while the credits (state 6) are shown, so that screen has no
     * selectable rows.
     */
    private String[] creditsLines;
    private String[] backOnlyMenu;
    private String[] playMenu;
    private String[] sendToFriendMenu;
    private String[] helpMenu;
    private String[] otherKingdomMenu;
    private String[] keyConfigMenu;
    /**
     * Index into menuItems of the highlighted row. -1 means no row is highlighted yet; text
     * screens start this way and paintMenu switches to 0 once the first row comes on screen.
     */
    public int selectedIndex;
    /**
     * Number of the screen being shown; paintMenu, keyPressed and goBack each switch on it. 100 is
     * never stored here; it only appears in nextState as the marker that starts a level.
     */
    public int screenState;
    public String[] menuItems;
    /**
     * The three next* fields describe the screen waiting for the current slide. run copies them
     * into selectedIndex, screenState and menuItems when menuX passes a screen edge.
     */
    public int nextSelectedIndex;
    public int nextState;
    public String[] nextMenuItems;
    /**
     * Which key column the key configuration screen edits: 0 for the left column, 1 for the right.
     * handleNavigation sets it from left and right presses on every screen.
     */
    public int keyMode;
    /**
     * Screen to return to from the options, help and save-slot screens. goBack tests it to pick
     * the main menu or the in-game menu and which row to highlight there.
     */
    private int returnState;
    /**
     * Vertical offset of scrolled content. run eases scrollTop toward targetScroll by halving the
     * gap each frame; larger values move content down, and maxScroll is the upper limit used by
     * most screens.
     */
    public int scrollTop;
    public int targetScroll;
    /**
     * Height of the current text screen as measured by paintMenu. 0 marks a plain list, for which
     * run's auto-repeat moves the selection rather than scrolling, and handleScroll compares it
     * with the screen height.
     */
    private int contentHeight;
    /**
     * Scroll position the location list (state 16) returns to. handleRegistrationSelect saves
     * scrollTop here before opening the list, and run restores it when the list slides out to
     * anything but state 17.
     */
    private int returnScroll;
    /**
     * Bottom of the first item under a text block. Once it lies above getHeight() - 5, paintMenu
     * changes selectedIndex from -1 to 0.
     */
    private int firstItemBottom;
    /**
     * Drawn y of the menu cursor, eased toward selectedY each frame. The starting value -100 is a
     * marker: the first main-menu paint sees it and snaps the cursor into place.
     */
    private int cursorY;
    /**
     * Target y of the cursor, written by paintMenu for the selected row. Screens with nothing
     * selected set it to GameState.screenHeight + 5, which puts the cursor below the visible area.
     */
    private int selectedY;
    /**
     * Horizontal position of the menu block; rows are centred on menuX + 63. run eases it toward
     * targetX, and a value past either edge triggers the screen swap.
     */
    private int menuX;
    private int targetX;
    /**
     * Scroll limit chosen in showMenu: 70 on screens taller than 210 pixels, otherwise 7. Also
     * used as the start scroll of most text screens and as the restart test for the credits.
     */
    public int maxScroll;
    /**
     * Set by each menu key press so that the credits loop (mode 2) repaints once when manualScroll
     * is on.
     */
    private boolean needsRepaint;
    /**
     * Loop mode for run: 1 eases the menu, 2 scrolls the credits, and 0 before showMenu first
     * starts the thread.
     */
    private int threadMode;
    /**
     * False while the credits scroll on their own. startLoop sets it true for mode 1 and false for
     * mode 2, and keyPressed sets it true when the credits are stopped.
     */
    private boolean manualScroll;
    /**
     * Set when a key binding row is confirmed. The next keyPressed call is then taken as the new
     * key for that row instead of as menu input.
     */
    private boolean keyAssignPending;
    /**
     * Frame countdown for deferred network work. It counts only on mode 1 frames where no slide is
     * running, and at 0 the fetch for state 18 or 19 runs on the loop thread.
     */
    private int transitionTimer;
    /**
     * Icon flags for state 19: the busy icon is shown while a fetch is waiting, the exit icon
     * after a failed fetch. paintMenu draws at most one of them, preferring the busy icon.
     */
    private boolean showBusyIcon;
    private boolean showExit;
    /**
     * Argument field of the last selected online item, appended to the request made for state 19.
     */
    private String onlineArg;
    /**
     * Label of the online page on screen. goBack leaves the online pages only when it is "main" or
     * "emergency_exit".
     */
    private String onlinePage;
    /**
     * Type letter of the last selected online item: 'a' list page, 'b' text page, 'c' level data.
     */
    private char onlineType;
    /**
     * Layout of state 19: 'a' draws a header and a list, 'b' a scrolled text with links below it.
     */
    private char layoutMode;
    /**
     * Id field of the last selected online item, used as the starting selection of the next page.
     */
    private int onlineId;
    /**
     * Background thread running run. Setting it to null stops every loop in run after its current
     * frame; startLoop creates a new thread only while this is null.
     */
    public Thread menuThread;

    /**
     * Runs on menuThread for the whole life of the menu. Mode 1 works in frames of at least 35 ms
     * that ease menuX, cursorY and scrollTop, swap in pending screens, perform deferred fetches
     * and repeat held arrows. Mode 2 works in 100 ms ticks that scroll the credits. Both modes
     * share the fields that key handlers write on the event thread.
     */
    public final void run() {
        // The outer loop only hands over between the mode loops. It runs while threadMode is
        // positive and this thread is still the registered menuThread. Setting menuThread to null
        // from elsewhere makes every loop exit after its current frame.
        while (threadMode > 0 && menuThread != null && menuThread.isAlive()) {
            // Yield once per handover so the outer loop does not hold the processor while
            // switching between the two inner loops.
            Thread.yield();

            while (threadMode == 1 && menuThread != null && menuThread.isAlive()) {
                // Counts frames since the last up/down press or release for the auto-repeat below.
                ++frameCount;
                boolean changed = false;
                long frameStart = System.currentTimeMillis();

                // A slide is in progress. While it lasts, cursor easing and the transitionTimer
                // countdown in the else branch are skipped.
                if (Math.abs(menuX - targetX) > 0) {
                    // With no screen change pending the cursor is snapped to the selected row, so
                    // it moves with the menu rather than easing behind it.
                    if (screenState == nextState) {
                        cursorY = selectedY;
                    }

                    // A gap below 2 is closed in one step, because halving a 1-pixel gap in
                    // integer arithmetic gives 0 and the menu would stop a pixel short.
                    if (Math.abs(menuX - targetX) < 2) {
                        menuX = targetX;
                    } else {
                        // Each frame covers half of the remaining gap. Example from menuX 25 to
                        // targetX -176: 25 becomes -75, then -125, then -150, which is below -146
                        // and triggers the swap below.
                        menuX += (targetX - menuX) / 2;
                    }

                    // The menu slid fully off screen: swap in the next screen and slide it back in
                    if (menuX > getWidth() || menuX < -146) {
                        // Leaving to the right happens when goBack sets targetX to getWidth() +
                        // 50. The new screen then enters from the left at -146 and slides to the
                        // resting x of getWidth() / 2 - 63, which is 25 on a 176-pixel-wide
                        // screen.
                        if (menuX > getWidth() && targetX > menuX) {
                            menuX = -146;
                            targetX = getWidth() / 2 - 63;
                            // 100 is the marker set by the state 11 launch item. On this rightward
                            // path the marker swaps nothing and leaves the screen as it is.
                            if (nextState != 100) {
                                // Leaving the location list (16) for anything but its detail page
                                // (17) restores the scroll position saved in returnScroll. Screens
                                // 15 and 19 keep the scroll their caller already set. Every other
                                // screen starts at maxScroll.
                                if (screenState == 16 && nextState != 17) {
                                    targetScroll = returnScroll;
                                    scrollTop = returnScroll;
                                } else if (nextState != 15 && nextState != 19) {
                                    targetScroll = maxScroll;
                                    scrollTop = maxScroll;
                                }

                                // The pending screen becomes current here, while the menu is off
                                // screen.
                                selectedIndex = nextSelectedIndex;
                                screenState = nextState;
                                menuItems = nextMenuItems;
                            }
                        } else if (menuX < -146 && targetX < menuX) {
                            menuX = getWidth() + (getWidth() / 2 - 63);
                            targetX = getWidth() / 2 - 63;
                            if (nextState != 100) {
                                if (screenState == 16 && nextState != 17) {
                                    targetScroll = returnScroll;
                                    scrollTop = returnScroll;
                                } else if (nextState != 15 && nextState != 19) {
                                    targetScroll = maxScroll;
                                    scrollTop = maxScroll;
                                }

                                selectedIndex = nextSelectedIndex;
                                screenState = nextState;
                                menuItems = nextMenuItems;
                            } else {
                                // The launch marker starts a level instead of a new menu screen,
                                // and return ends run, so this thread finishes.
                                GameState.game.startLevel(false, true, false, true, 0);
                                return;
                            }
                        }
                    }

                    // Any movement during a slide requests a repaint at the end of the frame.
                    changed = true;
                } else {
                    // The timer counts down only after the slide has finished. From state 1 it is
                    // set to 50, so the fetch starts at least 50 frames (1750 ms at 35 ms frames)
                    // later; the request then blocks this thread, freezing all easing until it
                    // returns.
                    if (transitionTimer > 0) {
                        --transitionTimer;
                        if (transitionTimer == 0) {
                            switch (screenState) {
                                case 18: {
                                    // Blocks the loop thread for the request, up to
                                    // GameState.pageTimeoutMs. The response is handled as a list
                                    // of text lines.
                                    String[] lines = HttpFetcher.fetchLines("http://game.example/online/ver1/menu.php", GameState.pageTimeoutMs);
                                    onlinePage = "main";
                                    layoutMode = 'a';
                                    // This reduces to: the response has at least one line, and its
                                    // first line begins with '#'. Any other response falls through
                                    // to the connection error page below.
                                    if (lines != null && lines.length != 0 && (lines == null || lines.length <= 0 || lines[0].length() > 0 && lines[0].charAt(0) == '#')) {
                                        // The first line minus its '#' becomes the page header in
                                        // GameState.levelsLabel and every later line becomes one
                                        // item. Example: lines "#Levels" and "Go|a|x|1" give the
                                        // header "Levels" and one item.
                                        String[] items = new String[lines.length - 1];
                                        GameState.levelsLabel = lines[0].substring(1);

                                        for (int index = 1; index < lines.length; ++index) {
                                            items[index - 1] = lines[index];
                                        }

                                        // The list page is set up as pending state 19 and slid in
                                        // from the left. The scroll of 14 stays in place because
                                        // run does not reset scroll when the pending state is 19.
                                        nextMenuItems = items;
                                        nextState = 19;
                                        nextSelectedIndex = 0;
                                        selectedIndex = 0;
                                        scrollTop = 14;
                                        targetScroll = 14;
                                        targetX = -176;
                                        // A successful load hides the exit icon set by an earlier
                                        // failure.
                                        showExit = false;
                                        break;
                                    }

                                    // The error page reuses state 19. Its "main"/"emergency_exit"
                                    // marker makes goBack return to the start-game menu. Items
                                    // 0 and 1 are an unselectable message and a spacer, so the
                                    // selection starts on the retry item at index 2.
                                    onlinePage = "emergency_exit";
                                    GameState.levelsLabel = GameState.connectionErrorText;
                                    String[] items = new String[4];
                                    items[0] = GameState.gprsErrorText;
                                    items[1] = " ";
                                    items[2] = GameState.retryMenuItem;
                                    items[3] = GameState.backMenuItem;
                                    nextMenuItems = items;
                                    nextState = 19;
                                    nextSelectedIndex = 2;
                                    selectedIndex = 2;
                                    scrollTop = 14;
                                    targetScroll = 14;
                                    targetX = -176;
                                    break;
                                }
                                case 19: {
                                    // Both result holders start null; which one is filled depends
                                    // on onlineType.
                                    String[] lines = null;
                                    byte[] data = null;
                                    // onlineType comes from the second field of the chosen item.
                                    // 'a' and 'b' fetch text pages, 'c' fetches raw bytes handed
                                    // to startOnlineLevel. Any other letter fetches nothing and
                                    // changes no screen.
                                    if (onlineType == 'a') {
                                        lines = HttpFetcher.fetchLines("http://game.example/online/ver1/menu.php?q=" + onlineArg, GameState.pageTimeoutMs);
                                    } else if (onlineType == 'b') {
                                        lines = HttpFetcher.fetchLines("http://game.example/online/ver1/menu.php?qt=b&q=" + onlineArg, GameState.pageTimeoutMs);
                                    } else if (onlineType == 'c') {
                                        // Level data ('c') is fetched as raw bytes with
                                        // GameState.levelTimeoutMs instead of the page timeout.
                                        data = HttpFetcher.fetch("http://game.example/online/ver1/menu.php?qt=c&q=" + onlineArg, GameState.levelTimeoutMs);
                                    }

                                    // The page label takes the requested argument before the
                                    // result is checked; on failure it is replaced with
                                    // "emergency_exit" below, which lets goBack leave the online
                                    // pages.
                                    onlinePage = onlineArg;
                                    // Success test: for types 'a' and 'b' the response must be
                                    // non-empty with a first line starting with '#', and for 'c'
                                    // the bytes must be non-empty. Any other type letter passes
                                    // and reaches the default branch, which changes nothing.
                                    if ((onlineType != 'a' && onlineType != 'b' || lines != null && lines.length != 0 && (lines == null || lines.length <= 0 || lines[0].length() > 0 && lines[0].charAt(0) == '#')) && (onlineType != 'c' || data != null && data.length != 0)) {
                                        String[] items;
                                        switch (onlineType) {
                                            case 'a':
                                                // A response made of the header line alone changes
                                                // no screen; the busy icon is still cleared below,
                                                // so the user stays on the old page.
                                                if (lines.length >= 2) {
                                                    GameState.levelsLabel = lines[0].substring(1);
                                                    items = new String[lines.length - 1];

                                                    for (int index = 1; index < lines.length; ++index) {
                                                        items[index - 1] = lines[index];
                                                    }

                                                    nextMenuItems = items;
                                                    // The id from the selected item's fourth field
                                                    // chooses the row highlighted on the new page.
                                                    nextSelectedIndex = onlineId;
                                                    targetScroll = 14;
                                                    scrollTop = 14;
                                                    nextState = 19;
                                                    targetX = -176;
                                                    showExit = false;
                                                    layoutMode = 'a';
                                                }
                                                break;
                                            case 'b':
                                                if (lines.length >= 2) {
                                                    // On a text page the header line becomes the body
                                                    // text in GameState.onlinePageText, and the
                                                    // remaining lines become the links drawn below it.
                                                    GameState.onlinePageText = lines[0].substring(1);
                                                    items = new String[lines.length - 1];

                                                    for (int index = 1; index < lines.length; ++index) {
                                                        items[index - 1] = lines[index];
                                                    }

                                                    nextMenuItems = items;
                                                    // For text pages an id of 0 becomes -1, so no link
                                                    // is highlighted at first and paintMenu selects link
                                                    // 0 once it comes on screen.
                                                    if (onlineId == 0) {
                                                        onlineId = -1;
                                                    }

                                                    nextSelectedIndex = onlineId;
                                                    targetScroll = 14;
                                                    scrollTop = 14;
                                                    nextState = 19;
                                                    targetX = -176;
                                                    showExit = false;
                                                    layoutMode = 'b';
                                                }
                                                break;
                                            case 'c':
                                                // Level data is handed to the game and the menu
                                                // screen is not changed here.
                                                GameState.game.startOnlineLevel(data);
                                                showExit = false;
                                                layoutMode = 'b';
                                                break;
                                            default:
                                                break;
                                        }
                                    } else {
                                        // On failure the current page stays and gains an exit
                                        // item. The test on the last item's text keeps repeated
                                        // failures from appending the exit item more than once.
                                        onlinePage = "emergency_exit";
                                        showExit = true;
                                        if (menuItems.length > 0 && menuItems[menuItems.length - 1].indexOf("online_exit") == -1) {
                                            // Two slots are added: an empty spacer and the exit
                                            // item, the spacer first.
                                            String[] items = new String[menuItems.length + 2];

                                            for (int index = 0; index < menuItems.length; ++index) {
                                                items[index] = menuItems[index];
                                            }

                                            // The appended item uses the same
                                            // "text|type|argument|id" encoding as server items.
                                            // handleOnlineSelect recognises "online_exit" in the
                                            // argument field and leaves via goBack.
                                            items[items.length - 1] = "^t" + GameState.exitOnlineLabel + "|a|online_exit|0";
                                            // The empty spacer is skipped by navigation, so it
                                            // cannot be selected.
                                            items[items.length - 2] = "";
                                            menuItems = items;
                                            // Both the current and pending items are replaced, so
                                            // a later slide swap does not bring back the list
                                            // without the exit item.
                                            nextMenuItems = items;
                                        }
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }

                            // Reached once per countdown: the fetch result has been handled, so
                            // the busy icon is removed.
                            showBusyIcon = false;
                            repaint();
                        }
                    }

                    // Cursor easing uses the same halving and snap rule as menuX, for example from
                    // 40 to 100: 70, 85, 92, 96, 98, 99, then a snap to 100.
                    int target = selectedY;
                    if (Math.abs(cursorY - target) > 0) {
                        if (Math.abs(cursorY - target) < 2) {
                            cursorY = selectedY;
                        } else {
                            cursorY += (target - cursorY) / 2;
                        }

                        changed = true;
                    }
                }

                // Scroll eases by halving while the gap exceeds 2 and stops within 2 pixels.
                // Example from 70 toward 0: 35, 18, 9, 5, 3, 2, and then it stops at 2. Moving
                // content upward (target below scrollTop) is allowed only when contentHeight is 0
                // or at least the screen height.
                if (Math.abs(scrollTop - targetScroll) > 2 && (contentHeight == 0 || contentHeight >= getHeight() || targetScroll - scrollTop >= 0)) {
                    scrollTop += (targetScroll - scrollTop) / 2;
                    changed = true;
                }

                if (changed) {
                    repaint();
                }

                // Auto-repeat while up or down is held
                if (screenState != 16) {
                    if (upHeld) {
                        if (frameCount > 7) {
                            // On plain lists a held key moves the selection every other frame. On
                            // text screens a held up scrolls 10 pixels per frame, clamped to
                            // maxScroll.
                            if (contentHeight == 0) {
                                if (frameCount % 2 == 1) {
                                    handleNavigation(GameState.keyUp);
                                    repaint();
                                }
                            } else {
                                targetScroll += 10;
                                if (targetScroll > maxScroll) {
                                    targetScroll = maxScroll;
                                }
                            }
                        }
                    } else if (downHeld && frameCount > 7) {
                        if (contentHeight == 0) {
                            if (frameCount % 2 == 1) {
                                handleNavigation(GameState.keyDown);
                                repaint();
                            }
                        } else {
                            // A held down scrolls content up 10 pixels per frame, but when the
                            // content is shorter than the screen the step is undone at once, so
                            // short pages never move.
                            targetScroll -= 10;
                            if (contentHeight < getHeight()) {
                                targetScroll = targetScroll + 10;
                            }
                        }
                    }
                }

                long elapsed;
                // Frame pacing: the thread waits on this canvas's monitor for the rest of a 35 ms
                // frame, or only yields when the frame already took longer.
                if ((elapsed = System.currentTimeMillis() - frameStart) < 35L) {
                    synchronized (this) {
                        try {
                            this.wait(35L - elapsed);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    Thread.yield();
                }
            }

            // Credits mode: runs until startLoop or goBack sets threadMode back to 1.
            while (threadMode == 2 && menuThread != null && menuThread.isAlive()) {
                long frameStart = System.currentTimeMillis();
                // With manualScroll false, the credits repaint every tick. Otherwise only after a
                // key press has set needsRepaint.
                if (needsRepaint || !manualScroll) {
                    repaint();
                    needsRepaint = false;
                }

                // Automatic credits scroll up 2 pixels per tick, about 20 pixels a second. Once
                // the text's measured bottom (contentHeight) falls below maxScroll, scrolling
                // restarts with the text just below the screen.
                if (screenState == 6 && !manualScroll) {
                    scrollTop -= 2;
                    if (contentHeight < maxScroll) {
                        scrollTop = getHeight();
                    }
                }

                // targetScroll tracks scrollTop so that, when the loop switches back to mode 1,
                // the easing does not jump toward an old target.
                targetScroll = scrollTop;
                long elapsed;
                // Credits ticks are paced to 100 ms the same way menu frames are paced to 35 ms.
                if ((elapsed = System.currentTimeMillis() - frameStart) < 100L) {
                    synchronized (this) {
                        try {
                            this.wait(100L - elapsed);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    Thread.yield();
                }
            }
        }

    }

    /**
     * Switches the single loop thread between menu easing (mode 1) and credit scrolling (mode 2).
     * The thread is created only when menuThread is null. An existing thread just sees the new
     * threadMode on its next check.
     */
    private void startLoop(boolean menuMode) {
        if (menuMode) {
            threadMode = 1;
            // Menu mode turns manualScroll on, so the credits stop scrolling by themselves if the
            // loop changes mode while they are visible.
            manualScroll = true;
        } else {
            threadMode = 2;
            manualScroll = false;
        }

        // An existing thread picks up the new threadMode on its next check, so no second thread is
        // started.
        if (menuThread != null) {
            return;
        }

        menuThread = new Thread(this);
        menuThread.start();
    }

    /**
     * super(false) keeps normal key events flowing to keyPressed and keyReleased. Every menu array
     * is built from GameState strings here, so those strings must already be loaded when the
     * canvas is created.
     */
    public TankGameCanvas() {
        super(false);
        this.openedFromGame = false;
        this.atBase = false;
        this.upHeld = false;
        this.downHeld = false;
        this.frameCount = 0;
        this.secretKeyCount = 0;
        // The music slot (5) starts from GameState.musicEnabled; the other slots are refreshed
        // from the options store when the options screen is opened.
        this.optionFlags = new boolean[]{false, true, true, true, true, GameState.musicEnabled};
        this.saveMode = false;
        this.mainMenu = new String[]{GameState.startGameText, GameState.sendToFriendText, GameState.locationsLabel, GameState.settingsText, GameState.aboutGameText, GameState.helpText, GameState.exitText};
        this.startGameMenu = new String[]{GameState.startCampaignText, GameState.onlineLevelsText, GameState.loadGameText, GameState.recordsText, GameState.quickStartLabel, GameState.gameModeText, GameState.backText};
        this.optionsMenu = new String[]{GameState.volumeLabel, GameState.vibrationLabel, GameState.extraOptionLabel, GameState.soundOnText, GameState.configureKeysText, GameState.resetSettingsText, GameState.backText};
        // Six save slots plus a back item at index 6. handleLoadGame depends on index 6 being the
        // back item. Slots still showing emptySlotText count as empty.
        this.saveSlotLabels = new String[]{GameState.emptySlotText, GameState.emptySlotText, GameState.emptySlotText, GameState.emptySlotText, GameState.emptySlotText, GameState.emptySlotText, GameState.backText};
        this.resetConfirmMenu = new String[]{GameState.yesText, GameState.noText};
        this.inGameMenu = new String[]{GameState.continueText, GameState.goToWorkshopText, GameState.settingsText, GameState.helpText, GameState.exitToMainMenuText};
        this.confirmMenu = new String[]{GameState.sendSmsText, GameState.enterKeyText, GameState.changeCountryText, GameState.backText};
        this.quitConfirmMenu = new String[]{GameState.yesText, GameState.noText};
        this.creditsLines = new String[0];
        this.backOnlyMenu = new String[]{GameState.backText};
        this.playMenu = new String[]{GameState.letsGoText};
        this.sendToFriendMenu = new String[]{GameState.enterPhoneNumberText, GameState.backText};
        this.helpMenu = new String[]{GameState.backText};
        this.otherKingdomMenu = new String[]{GameState.backText};
        this.keyConfigMenu = new String[]{GameState.controlsLeftText, GameState.controlsRightText, GameState.controlsUpText, GameState.controlsDownText, GameState.controlsFireText, GameState.leftSoftKeyText, GameState.rightSoftKeyText, GameState.inGameWorkshopText, GameState.inGameInfoText, GameState.inGameRadarText, GameState.previousWeaponText, GameState.nextWeaponText, GameState.reverseText, GameState.workshopBuyText, GameState.workshopDescribeText, GameState.quickExitText, GameState.saveKeysLabel, GameState.noText};
        this.selectedIndex = 0;
        this.screenState = 0;
        this.menuItems = this.mainMenu;
        this.nextSelectedIndex = 0;
        this.nextState = 0;
        this.nextMenuItems = this.mainMenu;
        this.keyMode = 0;
        this.returnState = 0;
        this.scrollTop = 0;
        this.targetScroll = 0;
        this.contentHeight = 0;
        this.returnScroll = 0;
        this.firstItemBottom = 0;
        // -100 marks that no cursor position exists yet; the first main-menu paint replaces it
        // with the selected row's y minus 1.
        this.cursorY = -100;
        this.selectedY = 0;
        this.menuX = 0;
        this.targetX = 0;
        this.maxScroll = 0;
        this.needsRepaint = false;
        this.threadMode = 0;
        this.manualScroll = false;
        this.keyAssignPending = false;
        this.transitionTimer = 0;
        this.showBusyIcon = false;
        this.showExit = false;
        this.onlineArg = "";
        this.onlinePage = "";
        this.onlineType = 'a';
        this.layoutMode = 'a';
        this.onlineId = 0;
        // Full screen mode is set before the size is read at the end of the constructor, so
        // GameState.screenHeight and screenWidth hold the full-screen size.
        setFullScreenMode(true);
        // The font images are loaded only when none are present yet, so a second canvas reuses
        // them.
        if (GameState.fontSprite == null) {
            GameState.loadFontImages();
        }

        // The canvas makes itself the current displayable as soon as a display is known.
        if (GameState.display != null) {
            GameState.display.setCurrent(this);
        }

        GameState.screenHeight = getHeight();
        GameState.screenWidth = getWidth();
    }

    /**
     * inGameMenu opens the in-game menu (state 8). saveFromGame opens the save slots in saving
     * mode (state 4). Neither gives the main menu with its intro music. atBase decides
     * whether the go-to-workshop item opens the workshop or shows state 12.
     */
    public final void showMenu(boolean inGameMenu, boolean saveFromGame, boolean atBase) {
        this.openedFromGame = saveFromGame;
        this.atBase = atBase;
        // appState 3 routes paint, keyPressed and keyReleased to the menu code of this class.
        GameState.appState = 3;
        // The running game is told to exit and its loop thread reference dropped before the menu
        // takes over; its music is stopped too.
        if (GameState.game != null) {
            GameState.game.exitRequested = true;
            GameState.game.loopThread = null;
            GameState.stopMusic();
        }

        // The music row label is refreshed from GameState.musicEnabled, since it may have changed
        // outside this menu.
        if (GameState.musicEnabled) {
            this.optionsMenu[3] = GameState.soundOnText;
        } else {
            this.optionsMenu[3] = GameState.soundOffText;
        }

        // Row heights are picked once, on the first call: taller than 210 pixels gives rows of 16
        // and lines of 14, from 160 to 210 gives 14 and 12, and below 160 gives 12 and 12.
        if (GameState.menuRowHeight == 0) {
            if (getHeight() > 210) {
                GameState.menuRowHeight = 16;
                GameState.lineHeight = 14;
            } else {
                GameState.menuRowHeight = getHeight() >= 160 ? 14 : 12;
                GameState.lineHeight = 12;
            }
        }

        if (inGameMenu) {
            this.menuItems = this.inGameMenu;
            this.screenState = 8;
            this.selectedIndex = 0;
        } else if (saveFromGame) {
            // Slot labels are rebuilt from the saves store before the list is shown.
            this.loadSaves();
            // The current state is remembered so goBack can return to the menu that opened
            // the save list.
            this.returnState = this.screenState;
            this.screenState = 4;
            this.selectedIndex = 0;
            this.menuItems = this.saveSlotLabels;
            this.saveMode = true;
        } else {
            // The main menu is the only entry here that starts the intro music.
            new MidiPlayer(2, 0L, "intro.mid");
            this.menuItems = this.mainMenu;
            this.screenState = 0;
            this.selectedIndex = 0;
        }

        // The menu is placed at its resting x with no slide, and contentHeight is reset so the
        // first screen counts as a plain list.
        this.contentHeight = 0;
        this.maxScroll = getHeight() > 210 ? 70 : 7;
        this.targetX = getWidth() / 2 - 63;
        this.menuX = getWidth() / 2 - 63;
        // A garbage collection is requested before the menu loop (re)starts.
        System.gc();
        this.startLoop(true);
        repaint();
    }

    /**
     * Draws the current screen and also computes layout for other methods: selectedY for the
     * cursor, contentHeight for scrolling, firstItemBottom for auto-selection, and on some screens
     * changes to targetScroll that keep the selection visible. These values are valid only after a
     * paint of the current screen.
     */
    private void paintMenu(Graphics graphics) {
        boolean fullBackground;
        // The listed screens carry scrolling text or long lists and draw the background with
        // fullBackground false; the rest are short centred menus.
        switch (screenState) {
            case 6:
            case 7:
            case 9:
            case 11:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 19:
                fullBackground = false;
                break;
            default:
                fullBackground = true;
                break;
        }

        // The returned top is the y of the first row of a short menu. Its first argument is seven
        // rows of GameState.menuRowHeight plus 3.
        int top = GameState.drawMenuBackground(graphics, 7 * GameState.menuRowHeight + 3, getWidth(), getHeight(), true, fullBackground, false);
        if (screenState != 4 && screenState != 15 && screenState != 19) {
            GameState.drawMenuCursor(graphics, menuX, cursorY - 3, false);
        } else {
            GameState.drawMenuCursor(graphics, menuX - (getWidth() / 2 - 63), cursorY - 3, true);
        }

        switch (screenState) {
            case 0: {
                // While GameState.isPaused the third main-menu row is blanked. Because menuItems
                // is the shared mainMenu array, the blank stays after the pause ends.
                if (GameState.isPaused) {
                    menuItems[2] = "";
                }

                // row counts drawn lines only, so a blank item leaves no gap and its later items
                // move up one row.
                int row = 0;

                for (int index = 0; index < menuItems.length; ++index) {
                    if (menuItems[index] != "") {
                        GameState.drawText(menuItems[index], graphics, 0, menuX + 63, top + row * GameState.menuRowHeight, index == selectedIndex ? 0 : 1, false, true);
                        if (index == selectedIndex) {
                            selectedY = top + row * GameState.menuRowHeight;
                            // Snaps the cursor on the first paint after construction so it does
                            // not ease in from above the screen.
                            if (cursorY == -100) {
                                cursorY = selectedY - 1;
                            }
                        }

                        ++row;
                    }
                }

                contentHeight = 0;
                break;
            }
            case 1:
            case 4:
            case 8:
                for (int index = 0; index < menuItems.length; ++index) {
                    GameState.drawText(menuItems[index], graphics, 0, menuX + 63, top + index * GameState.menuRowHeight, index == selectedIndex ? 0 : 1, false, true);
                    if (index == selectedIndex) {
                        selectedY = top + index * GameState.menuRowHeight;
                    }
                }

                contentHeight = 0;
                break;
            case 2:
                // The score screen selects nothing, so the cursor is parked below the visible
                // area.
                selectedY = GameState.screenHeight + 5;
                GameState.drawText(GameState.bestResultsText, graphics, 0, menuX + 63, top, 0, false, true);

                // The score column is shifted left according to the digit count of the best score.
                // With a best score of 1200 the shift is (4 + 3) * 6 / 2 - 3 = 18, so rows start
                // at menuX + 45.
                for (int rank = 0; rank < 5; ++rank) {
                    GameState.drawText(String.valueOf(rank + 1) + ". " + String.valueOf(highScores[rank]), graphics, 500, menuX + 63 - (String.valueOf(highScores[0]).length() + 3) * 6 / 2 + 3, top + (rank + 1) * GameState.menuRowHeight + 10, 1, false, false);
                }

                return;
            case 3:
                for (int index = 0; index < menuItems.length; ++index) {
                    String label = menuItems[index];
                    switch (index) {
                        case 0:
                            // The volume row shows GameState.musicVolume divided by 10 while sound
                            // is on, for example 70 shows as 7, and offLabel otherwise.
                            label = label + ": " + (optionFlags[1] ? String.valueOf(GameState.musicVolume / 10) : GameState.offLabel);
                            break;
                        case 1:
                            label = label + ": " + (optionFlags[2] ? GameState.onLabel : GameState.offLabel);
                            break;
                        case 2:
                            label = label + ": " + (optionFlags[3] ? GameState.onLabel : GameState.offLabel);
                            break;
                        default:
                            break;
                    }

                    GameState.drawText(label, graphics, 0, menuX + 63, top + index * GameState.menuRowHeight, index == selectedIndex ? 0 : 1, false, true);
                    if (index == selectedIndex) {
                        selectedY = top + index * GameState.menuRowHeight;
                    }
                }

                contentHeight = 0;
                break;
            case 5: {
                // The warning text wraps at 200 pixels at most, and the yes/no rows start 20
                // pixels below its bottom.
                int textBottom = GameState.drawText(GameState.resetSettingsWarningText, graphics, getWidth() > 200 ? 200 : getWidth(), menuX + 63, top, 1, true, true);

                for (int index = 0; index < menuItems.length; ++index) {
                    GameState.drawText(menuItems[index], graphics, 0, menuX + 63, textBottom + index * GameState.menuRowHeight + 20, index == selectedIndex ? 0 : 1, false, true);
                    if (index == selectedIndex) {
                        selectedY = textBottom + index * GameState.menuRowHeight + 20;
                    }
                }

                return;
            }
            case 6: {
                selectedY = GameState.screenHeight + 5;
                // contentHeight takes the text's bottom, which run compares with maxScroll to
                // restart the credits scroll.
                int textBottom = GameState.drawScrollableText(GameState.creditsText, graphics, getWidth(), getHeight(), 0, scrollTop, getWidth() / 2, maxScroll, true, true, manualScroll);
                // The background is drawn again over the text with different flags, so the text
                // appears beneath it.
                GameState.drawMenuBackground(graphics, 7 * GameState.menuRowHeight + 3, getWidth(), getHeight(), false, false, true);
                contentHeight = textBottom;
                break;
            }
            case 7: {
                int textBottom = GameState.drawScrollableText(GameState.controlsHelpText, graphics, getWidth(), getHeight(), 30, scrollTop, 7, maxScroll, true, false, true);
                GameState.drawMenuBackground(graphics, 7 * GameState.menuRowHeight + 3, getWidth(), getHeight(), false, false, true);
                // Help content extends 30 pixels below the text to leave room for the back item.
                contentHeight = textBottom + 30;
                // With nothing selected the cursor stays below the screen.
                if (selectedIndex == -1) {
                    selectedY = GameState.screenHeight + 5;
                }

                for (int index = 0; index < menuItems.length; ++index) {
                    GameState.drawText(menuItems[index], graphics, 0, getWidth() / 2, textBottom + index * GameState.menuRowHeight + 14, index == selectedIndex ? 0 : 1, false, true);
                    if (index == selectedIndex) {
                        selectedY = textBottom + index * GameState.menuRowHeight + 14;
                    }
                }

                return;
            }
            case 9: {
                int textBottom = GameState.drawScrollableText(GameState.registrationText, graphics, getWidth(), getHeight(), 60, scrollTop, 7, maxScroll, true, false, true);
                GameState.drawMenuBackground(graphics, 7 * GameState.menuRowHeight + 3, getWidth(), getHeight(), false, false, true);
                contentHeight = textBottom + 90;
                // Once the first item's bottom rises above getHeight() - 5 the back or first
                // action becomes selected, so scrolling down reveals and selects it together.
                firstItemBottom = textBottom + GameState.menuRowHeight + 14;
                if (selectedIndex == -1 && firstItemBottom < getHeight() - 5) {
                    selectedIndex = 0;
                }

                if (selectedIndex == -1) {
                    selectedY = GameState.screenHeight + 5;
                }

                // Items on this screen are laid out one after another, with an extra 8-pixel gap
                // after the second item.
                int itemY = textBottom + 14;

                for (int index = 0; index < menuItems.length; ++index) {
                    GameState.drawText(menuItems[index], graphics, 0, getWidth() / 2, itemY, index == selectedIndex ? 0 : 1, false, true);
                    if (index == selectedIndex) {
                        selectedY = itemY;
                    }

                    itemY += GameState.menuRowHeight;
                    if (index == 1) {
                        itemY += 8;
                    }
                }

                return;
            }
            case 10: {
                int textBottom = GameState.drawText(GameState.quitGameQuestionText, graphics, getWidth() > 200 ? 200 : getWidth(), menuX + 63, top, 1, true, true);

                for (int index = 0; index < menuItems.length; ++index) {
                    GameState.drawText(menuItems[index], graphics, 0, menuX + 63, textBottom + index * GameState.menuRowHeight + 20, index == selectedIndex ? 0 : 1, false, true);
                    if (index == selectedIndex) {
                        selectedY = textBottom + index * GameState.menuRowHeight + 20;
                    }
                }

                return;
            }
            case 11: {
                int textBottom = GameState.drawScrollableText(TextBox.bodyText, graphics, getWidth(), getHeight(), 35, scrollTop, 7, maxScroll, true, false, true);
                GameState.drawMenuBackground(graphics, 7 * GameState.menuRowHeight + 3, getWidth(), getHeight(), false, false, true);
                contentHeight = textBottom + 35;
                firstItemBottom = textBottom + GameState.menuRowHeight + 14;
                if (selectedIndex == -1 && firstItemBottom < getHeight() - 5) {
                    selectedIndex = 0;
                }

                if (selectedIndex == -1) {
                    selectedY = GameState.screenHeight + 5;
                }

                for (int index = 0; index < menuItems.length; ++index) {
                    GameState.drawText(menuItems[index], graphics, 0, getWidth() / 2, textBottom + index * GameState.menuRowHeight + 14, index == selectedIndex ? 0 : 1, false, true);
                    if (index == selectedIndex) {
                        selectedY = textBottom + index * GameState.menuRowHeight + 14;
                    }
                }

                return;
            }
            case 12: {
                int textBottom = GameState.drawText(GameState.returnToBaseText, graphics, getWidth() > 200 ? 200 : getWidth() - 7, menuX + 63, top, 1, true, true);

                for (int index = 0; index < menuItems.length; ++index) {
                    GameState.drawText(menuItems[index], graphics, 0, menuX + 63, textBottom + index * GameState.menuRowHeight + 20, index == selectedIndex ? 0 : 1, false, true);
                    if (index == selectedIndex) {
                        selectedY = textBottom + index * GameState.menuRowHeight + 20;
                    }
                }

                return;
            }
            case 13: {
                int textBottom = GameState.drawScrollableText(GameState.aboutCompanyText, graphics, getWidth(), getHeight(), 55, scrollTop, 7, maxScroll, true, false, true);
                GameState.drawMenuBackground(graphics, 7 * GameState.menuRowHeight + 3, getWidth(), getHeight(), false, false, true);
                contentHeight = textBottom + 55;
                firstItemBottom = textBottom + GameState.menuRowHeight + 14;
                if (selectedIndex == -1 && firstItemBottom < getHeight() - 5) {
                    selectedIndex = 0;
                }

                if (selectedIndex == -1) {
                    selectedY = GameState.screenHeight + 5;
                }

                for (int index = 0; index < menuItems.length; ++index) {
                    GameState.drawText(menuItems[index], graphics, 0, getWidth() / 2, textBottom + index * GameState.menuRowHeight + 14, index == selectedIndex ? 0 : 1, false, true);
                    if (index == selectedIndex) {
                        selectedY = textBottom + index * GameState.menuRowHeight + 14;
                    }
                }

                return;
            }
            case 14: {
                int textBottom = GameState.drawScrollableText(GameState.inviteFriendText, graphics, getWidth(), getHeight(), 50, scrollTop, 7, maxScroll, true, false, true);
                GameState.drawMenuBackground(graphics, 7 * GameState.menuRowHeight + 3, getWidth(), getHeight(), false, false, true);
                contentHeight = textBottom + 50;
                firstItemBottom = textBottom + GameState.menuRowHeight + 14;
                if (selectedIndex == -1 && firstItemBottom < getHeight() - 5) {
                    selectedIndex = 0;
                }

                if (selectedIndex == -1) {
                    selectedY = GameState.screenHeight + 5;
                }

                for (int index = 0; index < menuItems.length; ++index) {
                    GameState.drawText(menuItems[index], graphics, 0, getWidth() / 2, textBottom + index * GameState.menuRowHeight + 14, index == selectedIndex ? 0 : 1, false, true);
                    if (index == selectedIndex) {
                        selectedY = textBottom + index * GameState.menuRowHeight + 14;
                    }
                }

                return;
            }
            case 15: {
                int headerY = scrollTop + 14;
                GameState.drawText(GameState.generalControlsTitle, graphics, getWidth(), 5, headerY, 2, false, false);
                int rowY = headerY + GameState.menuRowHeight;

                for (int row = 0; row < menuItems.length; ++row) {
                    GameState.drawText(menuItems[row], graphics, getWidth(), 5, rowY, row == selectedIndex ? 0 : 1, false, false);
                    // The last two rows, the save and cancel items, have no key columns.
                    if (row < menuItems.length - 2) {
                        // -10000 means unassigned, -20000 means waiting for a key press
                        int keyCode = -10000;
                        switch (row) {
                            case 0:
                                keyCode = GameState.keyArrowLeft;
                                break;
                            case 1:
                                keyCode = GameState.keyArrowRight;
                                break;
                            case 2:
                                keyCode = GameState.keyArrowUp;
                                break;
                            case 3:
                                keyCode = GameState.keyArrowDown;
                                break;
                            case 4:
                                keyCode = GameState.keyOk;
                                break;
                            case 5:
                                keyCode = GameState.keySoftLeft;
                                break;
                            case 6:
                                keyCode = GameState.keySoftRight;
                                break;
                            case 7:
                                keyCode = GameState.workshopKey;
                                break;
                            case 8:
                                keyCode = GameState.infoKey;
                                break;
                            case 9:
                                keyCode = GameState.cheatKey;
                                break;
                            case 10:
                                keyCode = GameState.prevItemKey;
                                break;
                            case 11:
                                keyCode = GameState.nextItemKey;
                                break;
                            case 12:
                                keyCode = GameState.reverseKey;
                                break;
                            case 13:
                                keyCode = GameState.buyKey;
                                break;
                            case 14:
                                keyCode = GameState.describeKey;
                                break;
                            case 15:
                                keyCode = GameState.quickExitKey;
                                break;
                            default:
                                break;
                        }

                        // A key is shown as the absolute value of its code unless it is one of the
                        // listed standard keys, for example code -6 shows as "6", while KEY_NUM5
                        // shows as "#5".
                        String keyName = String.valueOf(Math.abs(keyCode));
                        switch (keyCode) {
                            case -10000:
                                keyName = "-";
                                break;
                            case KEY_POUND:
                                keyName = "##";
                                break;
                            case KEY_STAR:
                                keyName = "#*";
                                break;
                            case KEY_NUM0:
                                keyName = "#0";
                                break;
                            case KEY_NUM1:
                                keyName = "#1";
                                break;
                            case KEY_NUM2:
                                keyName = "#2";
                                break;
                            case KEY_NUM3:
                                keyName = "#3";
                                break;
                            case KEY_NUM4:
                                keyName = "#4";
                                break;
                            case KEY_NUM5:
                                keyName = "#5";
                                break;
                            case KEY_NUM6:
                                keyName = "#6";
                                break;
                            case KEY_NUM7:
                                keyName = "#7";
                                break;
                            case KEY_NUM8:
                                keyName = "#8";
                                break;
                            case KEY_NUM9:
                                keyName = "#9";
                                break;
                            default:
                                break;
                        }

                        if (keyCode != -20000) {
                            // The first column is drawn at getWidth() - 35 and highlighted only
                            // when keyMode is 0 on the selected row. A slot waiting for input
                            // (-20000) is left blank.
                            GameState.drawText(keyName, graphics, getWidth(), getWidth() - 42 - 5 + 12, rowY, keyMode == 0 && row == selectedIndex ? 0 : 1, false, true);
                        }

                        switch (row) {
                            case 0:
                                keyCode = GameState.digitKey4;
                                break;
                            case 1:
                                keyCode = GameState.digitKey6;
                                break;
                            case 2:
                                keyCode = GameState.digitKey2;
                                break;
                            case 3:
                                keyCode = GameState.digitKey8;
                                break;
                            case 4:
                                keyCode = GameState.digitKey5;
                                break;
                            case 5:
                                keyCode = GameState.digitKey1;
                                break;
                            case 6:
                                keyCode = GameState.digitKey3;
                                break;
                            case 7:
                                keyCode = GameState.digitKey7;
                                break;
                            case 8:
                                keyCode = GameState.digitKey9;
                                break;
                            case 9:
                                keyCode = GameState.cheatAltKey;
                                break;
                            case 10:
                                keyCode = GameState.keyStar;
                                break;
                            case 11:
                                keyCode = GameState.keyHash;
                                break;
                            case 12:
                                keyCode = GameState.digitKey0;
                                break;
                            case 13:
                                keyCode = GameState.buyAltKey;
                                break;
                            case 14:
                                keyCode = GameState.describeAltKey;
                                break;
                            case 15:
                                keyCode = GameState.quickExitAltKey;
                                break;
                            default:
                                break;
                        }

                        keyName = String.valueOf(Math.abs(keyCode));
                        switch (keyCode) {
                            case -10000:
                                keyName = "-";
                                break;
                            case KEY_POUND:
                                keyName = "##";
                                break;
                            case KEY_STAR:
                                keyName = "#*";
                                break;
                            case KEY_NUM0:
                                keyName = "#0";
                                break;
                            case KEY_NUM1:
                                keyName = "#1";
                                break;
                            case KEY_NUM2:
                                keyName = "#2";
                                break;
                            case KEY_NUM3:
                                keyName = "#3";
                                break;
                            case KEY_NUM4:
                                keyName = "#4";
                                break;
                            case KEY_NUM5:
                                keyName = "#5";
                                break;
                            case KEY_NUM6:
                                keyName = "#6";
                                break;
                            case KEY_NUM7:
                                keyName = "#7";
                                break;
                            case KEY_NUM8:
                                keyName = "#8";
                                break;
                            case KEY_NUM9:
                                keyName = "#9";
                                break;
                            default:
                                break;
                        }

                        if (keyCode != -20000) {
                            // The second column is drawn at getWidth() - 11 and highlighted when
                            // keyMode is 1 on the selected row.
                            GameState.drawText(keyName, graphics, getWidth(), getWidth() - 18 - 5 + 12, rowY, keyMode == 1 && row == selectedIndex ? 0 : 1, false, true);
                        }
                    }

                    // Keeps the selected row in view: a row above y 30 raises targetScroll by a
                    // row (never past 0), and a row below getHeight() - 40 lowers it by a row.
                    if (row == selectedIndex) {
                        selectedY = rowY;
                        if (rowY < 30) {
                            targetScroll += GameState.menuRowHeight;
                            if (targetScroll > 0) {
                                targetScroll = 0;
                            }
                        }

                        if (rowY > getHeight() - 40) {
                            targetScroll -= GameState.menuRowHeight;
                        }
                    }

                    rowY += GameState.menuRowHeight;
                    // A blank row and a section title follow rows 6 and 12, and a blank row
                    // follows row 15 before the save and cancel items. These sections match the
                    // ranges 0 to 6, 7 to 12 and 13 to 15 that keyPressed uses when it unbinds
                    // duplicate keys.
                    if (row == 6) {
                        rowY += GameState.menuRowHeight;
                        GameState.drawText(GameState.inGameControlsTitle, graphics, getWidth(), 5, rowY, 2, false, false);
                        rowY += GameState.menuRowHeight;
                    } else if (row == 12) {
                        rowY += GameState.menuRowHeight;
                        GameState.drawText(GameState.workshopControlsTitle, graphics, getWidth(), 5, rowY, 2, false, false);
                        rowY += GameState.menuRowHeight;
                    } else if (row == 15) {
                        rowY += GameState.menuRowHeight;
                    }
                }

                contentHeight = 0;
                break;
            }
            case 16: {
                int textBottom = GameState.drawScrollableText(GameState.locationInfoText, graphics, getWidth(), getHeight(), 60, scrollTop, 7, maxScroll, true, false, true);
                // The list's height counts the text, 30 pixels and one row per item.
                contentHeight = textBottom + 30 + GameState.menuRowHeight * menuItems.length;
                firstItemBottom = textBottom + GameState.menuRowHeight + 14;
                if (selectedIndex == -1 && firstItemBottom < getHeight() - 5) {
                    selectedIndex = 0;
                }

                if (selectedIndex == -1) {
                    selectedY = GameState.screenHeight + 5;
                }

                for (int index = 0; index < menuItems.length; ++index) {
                    // Rows whose y does not exceed maxScroll are not drawn, so rows scrolled up
                    // into the top area vanish while still being counted for selection.
                    if (textBottom + index * GameState.menuRowHeight + 14 > maxScroll) {
                        GameState.drawText(menuItems[index], graphics, 0, getWidth() / 2, textBottom + index * GameState.menuRowHeight + 14, index == selectedIndex ? 0 : 1, false, true);
                    }

                    if (index == selectedIndex) {
                        selectedY = textBottom + index * GameState.menuRowHeight + 14;
                    }
                }

                GameState.drawMenuBackground(graphics, 7 * GameState.menuRowHeight + 3, getWidth(), getHeight(), false, false, true);
                // selectedY is recomputed from selectedIndex alone. With selectedIndex -1 this
                // gives textBottom - menuRowHeight + 14.
                if (selectedIndex <= menuItems.length) {
                    selectedY = textBottom + GameState.menuRowHeight * selectedIndex + 14;
                } else {
                    selectedY = GameState.screenHeight + 5;
                }

                // Automatic scrolling keeps the selection on screen: a selection beyond row 1
                // closer than 20 pixels to the bottom moves content up by two lines, and one above
                // maxScroll + 20 moves it down by three lines, capped at maxScroll.
                if (selectedY > getHeight() - 20 && selectedIndex > 1) {
                    targetScroll -= GameState.lineHeight * 2;
                    return;
                }

                if (selectedY < maxScroll + 20) {
                    targetScroll += GameState.lineHeight * 3;
                    if (targetScroll > maxScroll) {
                        targetScroll = maxScroll;
                        return;
                    }
                }

                return;
            }
            case 17: {
                int textBottom = GameState.drawScrollableText(GameState.emptyText, graphics, getWidth(), getHeight(), 60, scrollTop, 7, maxScroll, true, false, true);
                GameState.drawMenuBackground(graphics, 7 * GameState.menuRowHeight + 3, getWidth(), getHeight(), false, false, true);
                contentHeight = textBottom + 30;
                firstItemBottom = textBottom + GameState.menuRowHeight + 14;
                if (selectedIndex == -1 && firstItemBottom < getHeight() - 5) {
                    selectedIndex = 0;
                }

                if (selectedIndex == -1) {
                    selectedY = GameState.screenHeight + 5;
                }

                for (int index = 0; index < menuItems.length; ++index) {
                    GameState.drawText(menuItems[index], graphics, 0, getWidth() / 2, textBottom + index * GameState.menuRowHeight + 14, index == selectedIndex ? 0 : 1, false, true);
                    if (index == selectedIndex) {
                        selectedY = textBottom + index * GameState.menuRowHeight + 14;
                    }
                }

                return;
            }
            case 18:
                // The loading text's "[C]" token is filled with trafficBytes. Its drawn height plus
                // 30 becomes contentHeight.
                contentHeight = GameState.drawText(GameState.replaceSizeToken("[C]", GameState.loadingText, GameState.trafficBytes), graphics, getWidth(), menuX + 63, top + 15, 1, true, true) + 30;
                selectedY = GameState.screenHeight + 5;
                return;
            case 19:
                // 'a' is a list page with a header, 'b' a text page followed by links
                if (layoutMode == 'a') {
                    // The header follows the scroll, so it moves with the list.
                    int headerY = scrollTop + 14;
                    GameState.drawText(GameState.levelsLabel, graphics, getWidth(), 5, headerY, 2, false, false);
                    // When GameState.lineCount is positive the header takes that many extra rows
                    // before the list starts.
                    if (GameState.lineCount > 0) {
                        headerY += GameState.menuRowHeight * GameState.lineCount;
                    }

                    int rowY = headerY + GameState.menuRowHeight * 2;

                    for (int row = 0; row < menuItems.length; ++row) {
                        // Rows in the last five items get their "[C]" token replaced with
                        // GameState.trafficBytes before drawing.
                        if (row < menuItems.length - 5) {
                            GameState.drawText(menuItems[row], graphics, getWidth(), 5, rowY, row == selectedIndex ? 0 : 1, false, false);
                        } else {
                            GameState.drawText(GameState.replaceSizeToken("[C]", menuItems[row], GameState.trafficBytes), graphics, getWidth(), 5, rowY, row == selectedIndex ? 0 : 1, false, false);
                        }

                        // The selection is kept visible in the same way as on the key
                        // configuration screen.
                        if (row == selectedIndex) {
                            selectedY = rowY;
                            if (rowY < 30) {
                                targetScroll += GameState.menuRowHeight;
                                if (targetScroll > 0) {
                                    targetScroll = 0;
                                }
                            }

                            if (rowY > getHeight() - 40) {
                                targetScroll -= GameState.menuRowHeight;
                            }
                        }

                        if (GameState.lineCount > 0) {
                            rowY += GameState.menuRowHeight * GameState.lineCount;
                        }

                        // Each row also takes extra rows per GameState.lineCount and a 3-pixel
                        // gap.
                        rowY += GameState.menuRowHeight + 3;
                    }

                    contentHeight = 0;
                    int listBottom = rowY;
                    // Scrollbar thumb: one eighth of getHeight() - 9, placed in proportion to
                    // scrollTop. Example with a height of 208, scrollTop -100 and list bottom 400:
                    // thumb height 24 and thumbY = 100 * 175 / 292 = 59, so it is drawn at y 68.
                    int thumbHeight = (getHeight() - 9) / 8;
                    int thumbY = listBottom > getHeight()
                            ? -scrollTop * (getHeight() - 9 - thumbHeight) / (listBottom - scrollTop - getHeight())
                            : getHeight() - 9 - thumbHeight;
                    // The bar is shown only when the list extends below the screen or has been
                    // scrolled up.
                    if (listBottom > getHeight() || scrollTop < 0) {
                        graphics.setColor(50, 0, 0);
                        graphics.fillRect(getWidth() - 3, 0, 3, getHeight());
                        graphics.setColor(255, 255, 255);
                        graphics.fillRect(getWidth() - 3, thumbY + 9, 2, thumbHeight);
                    }
                } else if (layoutMode == 'b') {
                    // The text page is drawn with a scroll limit of 0, and its links follow at
                    // steps of one row plus 3 pixels, starting 25 pixels under the text.
                    int textBottom = GameState.drawScrollableText(GameState.onlinePageText, graphics, getWidth(), getHeight(), 60, scrollTop, 7, 0, true, false, true);
                    contentHeight = textBottom + 40 + GameState.menuRowHeight * menuItems.length;
                    firstItemBottom = textBottom + GameState.menuRowHeight + 25;
                    if (selectedIndex == -1 && firstItemBottom < getHeight() - 5) {
                        selectedIndex = 0;
                    }

                    if (selectedIndex == -1) {
                        selectedY = GameState.screenHeight + 5;
                    }

                    for (int index = 0; index < menuItems.length; ++index) {
                        GameState.drawText(menuItems[index], graphics, getWidth(), 5, textBottom + index * (GameState.menuRowHeight + 3) + 25, index == selectedIndex ? 0 : 1, false, false);
                        if (index == selectedIndex) {
                            selectedY = textBottom + index * (GameState.menuRowHeight + 3) + 25;
                        }
                    }
                }

                // The busy icon uses sprite frame 12 and the exit icon frame 21, both drawn 20
                // pixels in from the bottom right corner.
                if (showBusyIcon) {
                    GameState.iconSprite.setFrame(12);
                    GameState.iconSprite.setPosition(getWidth() - 20, getHeight() - 20);
                    GameState.iconSprite.paint(graphics);
                    return;
                }

                if (showExit) {
                    GameState.iconSprite.setFrame(21);
                    GameState.iconSprite.setPosition(getWidth() - 20, getHeight() - 20);
                    GameState.iconSprite.paint(graphics);
                    return;
                }

                return;
            default:
                return;
        }
    }

    /**
     * GameState.appState decides which component draws this canvas. Only appState 3 uses the menu painter
     * in this class.
     */
    public final void paint(Graphics graphics) {
        switch (GameState.appState) {
            case 1:
                GameState.introScene.paint(graphics);
                break;
            case 2:
                GameState.game.render(graphics);
                break;
            case 3:
                paintMenu(graphics);
                break;
            case 4:
                GameState.workshop.draw(graphics);
                break;
            case 5:
                GameState.pinCanvas.paint(graphics);
                break;
            case 6:
                GameState.resourceLoader.paint(graphics);
                break;
            default:
                break;
        }

    }

    /**
     * Up and down move the selection with wrap-around. Left and right pick keyMode 0 or 1, the key
     * column edited on the config screen. Up/down are matched by MIDP game action (UP, DOWN)
     * or by any of their bound keys.
     */
    private void handleNavigation(int keyCode) {
        int gameAction;
        if ((gameAction = getGameAction(keyCode)) == UP || keyCode == GameState.keyUp || keyCode == GameState.keyArrowUp || keyCode == GameState.digitKey2) {
            // Move up to the previous selectable item, wrapping around to the bottom
            int start = selectedIndex != 0 ? selectedIndex : menuItems.length;

            while (true) {
                selectedIndex = start - 1;

                do {
                    // Empty items and items starting with a space or an underscore are spacers or
                    // headers and are skipped. If the search runs past index 0 it starts again
                    // from the last item.
                    if (menuItems[selectedIndex] != "" && menuItems[selectedIndex].length() != 0 && (menuItems[selectedIndex].length() <= 0 || menuItems[selectedIndex].charAt(0) != ' ' && menuItems[selectedIndex].charAt(0) != '_')) {
                        return;
                    }

                    --selectedIndex;
                } while (selectedIndex >= 0);

                start = menuItems.length;
            }
        }

        // Reached only when the key is not an up binding, because the up search always returns.
        if (gameAction == DOWN || keyCode == GameState.keyDown || keyCode == GameState.keyArrowDown || keyCode == GameState.digitKey8) {
            // Move down to the next selectable item, wrapping around to the top
            int start = selectedIndex != menuItems.length - 1 ? selectedIndex + 1 : 0;

            while (true) {
                selectedIndex = start;

                do {
                    if (menuItems[selectedIndex] != "" && menuItems[selectedIndex].length() != 0 && (menuItems[selectedIndex].length() <= 0 || menuItems[selectedIndex].charAt(0) != ' ' && menuItems[selectedIndex].charAt(0) != '_')) {
                        return;
                    }

                    ++selectedIndex;
                } while (selectedIndex <= menuItems.length - 1);

                start = 0;
            }
        }

        // Left and right bindings end here by choosing the key column; any other key leaves the
        // selection unchanged.
        if (gameAction != LEFT && keyCode != GameState.keyLeft && keyCode != GameState.keyArrowLeft && keyCode != GameState.digitKey4) {
            if (gameAction != RIGHT && keyCode != GameState.keyRight && keyCode != GameState.keyArrowRight && keyCode != GameState.digitKey6) {
                return;
            }

            keyMode = 1;
        } else {
            keyMode = 0;
        }
    }

    /**
     * Up/down handling for text screens. With contentHeight above the screen height, down scrolls
     * content up by two lines (24 pixels when lineHeight is 12); on the location list it moves the
     * selection instead while the selection is above the bottom margin and not on the last item.
     * Up moves the selection on short content or the location list when a row above exists,
     * otherwise it scrolls down, capped at maxScroll.
     */
    private void handleScroll(int keyCode) {
        int gameAction;
        if ((gameAction = getGameAction(keyCode)) != UP && keyCode != GameState.keyUp && keyCode != GameState.keyArrowUp && keyCode != GameState.digitKey2) {
            if (gameAction == DOWN || keyCode == GameState.keyDown || keyCode == GameState.keyArrowDown || keyCode == GameState.digitKey8) {
                if (contentHeight > getHeight()) {
                    // On the location list, down scrolls only when the selection is already near
                    // the bottom or on the last item.
                    if (screenState != 16 || selectedY >= getHeight() - 20 || selectedIndex >= menuItems.length - 1) {
                        targetScroll -= GameState.lineHeight * 2;
                        return;
                    }

                    ++selectedIndex;
                    if (selectedIndex != -1) {
                        // Spacers and headers are skipped, but the search never moves past the
                        // last item.
                        while (selectedIndex < menuItems.length - 1 && (menuItems[selectedIndex] == "" || menuItems[selectedIndex].length() == 0 || menuItems[selectedIndex].length() > 0 && (menuItems[selectedIndex].charAt(0) == ' ' || menuItems[selectedIndex].charAt(0) == '_'))) {
                            ++selectedIndex;
                        }
                    }
                } else if (selectedIndex < menuItems.length - 1) {
                    ++selectedIndex;
                    if (selectedIndex != -1) {
                        while (selectedIndex < menuItems.length - 1 && (menuItems[selectedIndex] == "" || menuItems[selectedIndex].length() == 0 || menuItems[selectedIndex].length() > 0 && (menuItems[selectedIndex].charAt(0) == ' ' || menuItems[selectedIndex].charAt(0) == '_'))) {
                            ++selectedIndex;
                        }
                    }
                }
            }
        } else if (contentHeight < getHeight() && selectedIndex > 0 || screenState == 16 && selectedIndex > 0) {
            --selectedIndex;
            if (selectedIndex != -1) {
                // Moving up skips spacers and headers but stops at index 0 even if that item is a
                // spacer.
                while (selectedIndex > 0 && (menuItems[selectedIndex] == "" || menuItems[selectedIndex].length() == 0 || menuItems[selectedIndex].length() > 0 && (menuItems[selectedIndex].charAt(0) == ' ' || menuItems[selectedIndex].charAt(0) == '_'))) {
                    --selectedIndex;
                }
            }
        } else {
            targetScroll += GameState.lineHeight * 2;
            if (targetScroll > maxScroll) {
                targetScroll = maxScroll;
                return;
            }
        }
    }

    /**
     * Navigation runs before the confirm test, so a confirm acts on the row already highlighted.
     * The confirm keys are the FIRE game action or keyFire, keyOk, digitKey5, keySoftRight or
     * digitKey3, the same set used by every handler below.
     */
    private void handleMainMenuSelect(int keyCode) {
        int gameAction = getGameAction(keyCode);
        System.gc();
        this.handleNavigation(keyCode);
        if (gameAction == FIRE || keyCode == GameState.keyFire || keyCode == GameState.keyOk || keyCode == GameState.digitKey5 || keyCode == GameState.keySoftRight || keyCode == GameState.digitKey3) {
            switch (selectedIndex) {
                case 0:
                    nextState = 1;
                    nextSelectedIndex = 0;
                    nextMenuItems = startGameMenu;
                    targetX = -176;
                    return;
                case 1:
                    nextState = 14;
                    // The invitation screen starts with nothing selected so its text is read
                    // first.
                    nextSelectedIndex = -1;
                    nextMenuItems = sendToFriendMenu;
                    targetX = -176;
                    scrollTop = maxScroll;
                    targetScroll = maxScroll;
                    return;
                case 2:
                    GameState.loadLevel(GameState.currentLevel);
                    nextMenuItems = null;
                    // A level shows the registration screen when its stored number equals (kill
                    // table entry + 255) * 8, for example 2048 for an entry of 1; otherwise the
                    // location list is built.
                    if (GameState.currentLevel != -1 && GameState.levelNumbers[GameState.currentLevel] == (GameState.killTable[GameState.currentLevel] + 255) * 8) {
                        fillTemplates();
                        nextState = 9;
                        nextSelectedIndex = -1;
                        nextMenuItems = confirmMenu;
                    } else {
                        // currentLevel is cleared before the list is built, so the location list
                        // starts on its first row and its back path leads to the main menu.
                        GameState.currentLevel = -1;
                        returnScroll = maxScroll;
                        MainCanvas.refresh();
                        nextMenuItems = null;
                        // The location list holds GameState.frameCounter level names, then the
                        // other kingdom item, then back. With 3 levels it has 5 items, the other
                        // kingdom at index 3 and back at index 4.
                        nextMenuItems = new String[GameState.frameCounter + 2];

                        for (int index = 0; index < GameState.frameCounter; ++index) {
                            nextMenuItems[index] = GameState.levelNames[index];
                        }

                        nextMenuItems[GameState.frameCounter] = GameState.otherKingdomTitle;
                        nextMenuItems[GameState.frameCounter + 1] = GameState.backText;
                        nextState = 16;
                        if (GameState.currentLevel > -1) {
                            nextSelectedIndex = GameState.currentLevel;
                        } else {
                            nextSelectedIndex = 0;
                        }
                    }

                    targetX = -176;
                    scrollTop = maxScroll;
                    targetScroll = maxScroll;
                    return;
                case 3:
                    // The switches are refreshed from the options store each time the screen
                    // opens, with the current values as defaults when a record is missing.
                    optionFlags[1] = GameState.soundOn;
                    optionFlags[2] = GameState.readBooleanRecord("options", 3, optionFlags[2]);
                    optionFlags[3] = GameState.readBooleanRecord("options", 4, optionFlags[3]);
                    GameState.frameSkipEnabled = optionFlags[3];
                    returnState = screenState;
                    nextState = 3;
                    nextSelectedIndex = 0;
                    nextMenuItems = optionsMenu;
                    targetX = -176;
                    return;
                case 4:
                    // The credits do not slide in: the screen changes at once, the cursor is
                    // parked below the screen, and the text starts just below the bottom edge
                    // before the loop switches to mode 2.
                    selectedY = getHeight() + 5;
                    cursorY = selectedY;
                    targetX = getWidth() / 2 - 63;
                    menuX = targetX;
                    screenState = 6;
                    selectedIndex = 0;
                    menuItems = creditsLines;
                    scrollTop = getHeight();
                    targetScroll = getHeight();
                    this.manualScroll = false;
                    new MidiPlayer(2, 0L, "about.mid");
                    startLoop(false);
                    return;
                case 5:
                    returnState = screenState;
                    nextSelectedIndex = 0;
                    nextMenuItems = helpMenu;
                    nextState = 7;
                    targetX = -176;
                    scrollTop = maxScroll;
                    targetScroll = maxScroll;
                    return;
                case 6:
                    GameState.stopMusic();
                    // Music is stopped before the MIDlet reports that it is finished.
                    GameState.midlet.notifyDestroyed();
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Start-game menu: each row either prepares a pending screen or leaves the menu.
     */
    private void handleStartGameSelect(int keyCode) {
        handleNavigation(keyCode);
        int gameAction;
        if ((gameAction = getGameAction(keyCode)) == FIRE || keyCode == GameState.keyFire || keyCode == GameState.keyOk || keyCode == GameState.digitKey5 || keyCode == GameState.keySoftRight || keyCode == GameState.digitKey3) {
            switch (selectedIndex) {
                case 0:
                    // The first map is loaded before the intro text screen (state 11) is shown;
                    // that screen's launch item then starts the level through run.
                    GameState.loadMap(0, null);
                    nextState = 11;
                    nextSelectedIndex = -1;
                    nextMenuItems = playMenu;
                    targetX = -176;
                    scrollTop = maxScroll;
                    targetScroll = maxScroll;
                    return;
                case 1:
                    // The loading screen (state 18) keeps the current items and the fetch is
                    // deferred 50 frames; the result screen is set up by run.
                    nextState = 18;
                    nextSelectedIndex = 0;
                    scrollTop = maxScroll;
                    targetScroll = maxScroll;
                    targetX = -176;
                    transitionTimer = 50;
                    return;
                case 2:
                    loadSaves();
                    // returnState records the start-game menu so goBack from the slot list returns
                    // here with the load item highlighted.
                    returnState = screenState;
                    nextState = 4;
                    nextSelectedIndex = 0;
                    nextMenuItems = saveSlotLabels;
                    saveMode = false;
                    targetX = -176;
                    return;
                case 3: {
                    // Record i of "high-scores" fills highScores[i - 1]. Records that are empty or
                    // missing leave that rank at 0.
                    this.highScores = new int[5];
                    RecordStore store;
                    int recordId;

                    try {
                        store = RecordStore.openRecordStore("high-scores", true);
                        recordId = 1;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }

                    try {
                        for (; recordId <= store.getNumRecords(); ++recordId) {
                            if (store.getRecordSize(recordId) > 0) {
                                ByteArrayInputStream input = new ByteArrayInputStream(store.getRecord(recordId));
                                DataInputStream data = new DataInputStream(input);
                                this.highScores[recordId - 1] = data.readInt();
                                data.close();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        store.closeRecordStore();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The score screen keeps this menu as its pending items and selection.
                    // keyPressed state 2 switches straight back to state 1, so this menu reappears
                    // without a slide.
                    nextState = 2;
                    nextSelectedIndex = selectedIndex;
                    nextMenuItems = menuItems;
                    targetX = -176;
                    return;
                }
                case 4:
                    // Quick start launches a level directly from the menu.
                    GameState.game.startLevel(false, true, false, false, 0);
                    return;
                case 5:
                    // Constructing the ResourceLoader is the whole action here; the menu code does
                    // not switch screens.
                    GameState.resourceLoader = new ResourceLoader();
                    return;
                case 6:
                    // goBack from state 1 slides back to the main menu.
                    goBack();
                    break;
                default:
                    break;
            }
        }

    }

    private void toggleSound() {
        // Slot 1 mirrors GameState.soundOn. Turning sound on restarts the music: the current
        // level's track in game, otherwise the intro.
        optionFlags[1] = !optionFlags[1];
        GameState.soundOn = optionFlags[1];
        if (optionFlags[1]) {
            if (GameState.appState == 2) {
                String track = GameState.levelMusic(GameState.game.levelIndex);
                new MidiPlayer(2, 0L, track);
                return;
            }

            new MidiPlayer(2, 0L, "intro.mid");
            return;
        }

        GameState.stopMusic();
    }

    private void toggleVibrate() {
        optionFlags[2] = !optionFlags[2];
        // The vibrate flag is stored as options record 3 (read back at start), and the display
        // vibrates for 500 ms as feedback when it is switched on.
        GameState.writeBooleanRecord("options", 3, optionFlags[2]);
        GameState.vibrationEnabled = optionFlags[2];
        if (optionFlags[2]) {
            GameState.display.vibrate(500);
        }

    }

    /**
     * Options screen: confirm toggles a switch or opens a sub-screen, while left and right adjust
     * the volume on the first row. Changes to vibration, frame skip, music and volume are written
     * to the options store as they happen.
     */
    private void handleOptionsSelect(int keyCode) {
        handleNavigation(keyCode);
        int gameAction;
        if ((gameAction = getGameAction(keyCode)) == FIRE || keyCode == GameState.keyFire || keyCode == GameState.keyOk || keyCode == GameState.digitKey5 || keyCode == GameState.keySoftRight || keyCode == GameState.digitKey3) {
            switch (selectedIndex) {
                case 0:
                    toggleSound();
                    return;
                case 1:
                    toggleVibrate();
                    return;
                case 2:
                    // The third row toggles GameState.frameSkipEnabled and stores it as options
                    // record 4.
                    optionFlags[3] = !optionFlags[3];
                    GameState.writeBooleanRecord("options", 4, optionFlags[3]);
                    GameState.frameSkipEnabled = optionFlags[3];
                    return;
                case 3:
                    // The music row toggles GameState.musicEnabled, stores it as options record 6
                    // and swaps the row label.
                    optionFlags[5] = !optionFlags[5];
                    GameState.musicEnabled = optionFlags[5];
                    GameState.writeBooleanRecord("options", 6, optionFlags[5]);
                    if (optionFlags[5]) {
                        this.optionsMenu[3] = GameState.soundOnText;
                        return;
                    }

                    this.optionsMenu[3] = GameState.soundOffText;
                    return;
                case 4:
                    nextState = 15;
                    nextSelectedIndex = 0;
                    nextMenuItems = keyConfigMenu;
                    // Key configuration opens at scroll 14, which run keeps because it does not
                    // reset scroll when the pending state is 15.
                    scrollTop = 14;
                    targetScroll = 14;
                    targetX = -176;
                    return;
                case 5:
                    nextState = 5;
                    // The reset confirmation opens with its second item (no) highlighted.
                    nextSelectedIndex = 1;
                    nextMenuItems = resetConfirmMenu;
                    targetX = -176;
                    return;
                case 6:
                    goBack();
                    break;
                default:
                    break;
            }

            return;
        }

        // While secretMode is on, a right press opens a Popup instead of raising the volume.
        if ((keyCode == GameState.keyArrowRight || keyCode == GameState.digitKey6) && secretMode) {
            new Popup(this);
            return;
        }

        // Left and right change the volume on the first row
        if (selectedIndex == 0) {
            if (keyCode != GameState.keyArrowLeft && keyCode != GameState.digitKey4) {
                if (keyCode == GameState.keyArrowRight || keyCode == GameState.digitKey6) {
                    GameState.musicVolume += 10;
                    if (GameState.musicVolume > 100) {
                        GameState.musicVolume = 100;
                    }

                    if (GameState.musicVolume > 0 && !optionFlags[1]) {
                        toggleSound();
                    }

                    GameState.setMusicVolume(GameState.musicVolume);
                }
            } else {
                GameState.musicVolume -= 10;
                if (GameState.musicVolume < 0) {
                    GameState.musicVolume = 0;
                }

                if (GameState.musicVolume == 0 && optionFlags[1]) {
                    toggleSound();
                } else {
                    GameState.setMusicVolume(GameState.musicVolume);
                }
            }

            // The volume is stored as options record 7 only when above 20, so lowering it to 20 or
            // below keeps the last stored value above 20.
            if (GameState.musicVolume > 20) {
                GameState.writeIntRecord("options", 7, GameState.musicVolume);
            }
        }

    }

    /**
     * Key configuration: confirming one of rows 0 to 15 puts the chosen column's slot into the
     * waiting state (-20000) and arms keyAssignPending, so the next key press is captured by
     * keyPressed. Row 16 saves and row 17 reloads the stored controls before leaving.
     */
    private void handleKeyConfig(int keyCode) {
        handleNavigation(keyCode);
        int gameAction;
        if ((gameAction = getGameAction(keyCode)) == FIRE || keyCode == GameState.keyFire || keyCode == GameState.keyOk || keyCode == GameState.digitKey5 || keyCode == GameState.keySoftRight || keyCode == GameState.digitKey3) {
            if (selectedIndex <= 15) {
                keyAssignPending = true;
            }

            switch (selectedIndex) {
                case 0:
                    if (keyMode == 0) {
                        GameState.keyArrowLeft = -20000;
                        return;
                    }
                    GameState.digitKey4 = -20000;
                    return;
                case 1:
                    if (keyMode == 0) {
                        GameState.keyArrowRight = -20000;
                        return;
                    }
                    GameState.digitKey6 = -20000;
                    return;
                case 2:
                    if (keyMode == 0) {
                        GameState.keyArrowUp = -20000;
                        return;
                    }
                    GameState.digitKey2 = -20000;
                    return;
                case 3:
                    if (keyMode == 0) {
                        GameState.keyArrowDown = -20000;
                        return;
                    }
                    GameState.digitKey8 = -20000;
                    return;
                case 4:
                    if (keyMode == 0) {
                        GameState.keyOk = -20000;
                        return;
                    }
                    GameState.digitKey5 = -20000;
                    return;
                case 5:
                    if (keyMode == 0) {
                        GameState.keySoftLeft = -20000;
                        return;
                    }
                    GameState.digitKey1 = -20000;
                    return;
                case 6:
                    if (keyMode == 0) {
                        GameState.keySoftRight = -20000;
                        return;
                    }
                    GameState.digitKey3 = -20000;
                    return;
                case 7:
                    if (keyMode == 0) {
                        GameState.workshopKey = -20000;
                        return;
                    }
                    GameState.digitKey7 = -20000;
                    return;
                case 8:
                    if (keyMode == 0) {
                        GameState.infoKey = -20000;
                        return;
                    }
                    GameState.digitKey9 = -20000;
                    return;
                case 9:
                    if (keyMode == 0) {
                        GameState.cheatKey = -20000;
                        return;
                    }
                    GameState.cheatAltKey = -20000;
                    return;
                case 10:
                    if (keyMode == 0) {
                        GameState.prevItemKey = -20000;
                        return;
                    }
                    GameState.keyStar = -20000;
                    return;
                case 11:
                    if (keyMode == 0) {
                        GameState.nextItemKey = -20000;
                        return;
                    }
                    GameState.keyHash = -20000;
                    return;
                case 12:
                    if (keyMode == 0) {
                        GameState.reverseKey = -20000;
                        return;
                    }
                    GameState.digitKey0 = -20000;
                    return;
                case 13:
                    if (keyMode == 0) {
                        GameState.buyKey = -20000;
                        return;
                    }
                    GameState.buyAltKey = -20000;
                    return;
                case 14:
                    if (keyMode == 0) {
                        GameState.describeKey = -20000;
                        return;
                    }
                    GameState.describeAltKey = -20000;
                    return;
                case 15:
                    if (keyMode == 0) {
                        GameState.quickExitKey = -20000;
                        return;
                    }
                    GameState.quickExitAltKey = -20000;
                    return;
                case 16:
                    // Saving writes the controls store before returning to the options screen.
                    GameState.saveControls();
                    goBack();
                    return;
                case 17:
                    // Reloading discards the edits made on this screen.
                    GameState.loadControls();
                    goBack();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Online page input: list pages with a selection use list navigation, while text pages or
     * pages with nothing selected use handleScroll. Confirming a well-formed item records its
     * type, argument and id and defers the fetch to run.
     */
    private void handleOnlineSelect(int keyCode) {
        if (layoutMode != 'b' && selectedIndex != -1) {
            handleNavigation(keyCode);
        } else {
            handleScroll(keyCode);
        }

        int gameAction;
        int firstBar;
        // Items are encoded as "text|type|argument|id"
        if (((gameAction = getGameAction(keyCode)) == FIRE || keyCode == GameState.keyFire || keyCode == GameState.keyOk || keyCode == GameState.digitKey5 || keyCode == GameState.keySoftRight || keyCode == GameState.digitKey3) && selectedIndex >= 0 && selectedIndex < menuItems.length && (firstBar = menuItems[selectedIndex].indexOf("|")) > 0) {
            int secondBar;
            // Example: the item "Go|a|levels|2" gives type 'a', argument "levels" and id 2. An
            // item without bars does nothing; missing later fields leave onlineType, onlineArg or
            // onlineId at their earlier values.
            if ((secondBar = menuItems[selectedIndex].indexOf("|", firstBar + 1)) > 0) {
                String type;
                if ((type = menuItems[selectedIndex].substring(firstBar + 1, secondBar)).length() > 0) {
                    onlineType = type.charAt(0);
                }

                int thirdBar;
                if ((thirdBar = menuItems[selectedIndex].indexOf("|", secondBar + 1)) > 0) {
                    onlineArg = menuItems[selectedIndex].substring(secondBar + 1, thirdBar);
                    int fourthBar = menuItems[selectedIndex].indexOf("|", thirdBar + 1);

                    try {
                        if (fourthBar > 0) {
                            onlineId = Integer.parseInt(menuItems[selectedIndex].substring(thirdBar + 1, fourthBar));
                        } else {
                            // Without a fourth bar the id runs to the end of the item; a field
                            // that does not parse as a number leaves onlineId unchanged.
                            onlineId = Integer.parseInt(menuItems[selectedIndex].substring(thirdBar + 1));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // The exit item leaves the online pages without a fetch.
            if (onlineArg.indexOf("online_exit") > -1) {
                goBack();
                return;
            }

            // The busy icon is set first and the fetch runs three frames later on the loop thread,
            // so the icon can be drawn before the request blocks.
            showBusyIcon = true;
            transitionTimer = 3;
        }
    }

    /**
     * Fills saveSlotLabels from the "saves" store, creating empty records until there are six so
     * slots 1 to 6 always exist. A failure opening the store leaves the labels as they were.
     */
    private void loadSaves() {
        RecordStore store;
        try {
            store = RecordStore.openRecordStore("saves", true);
            while (store.getNumRecords() < 6) {
                store.addRecord(null, 0, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        try {
            int numRecords = store.getNumRecords();

            for (int recordId = 1; recordId <= numRecords; ++recordId) {
                if (store.getRecordSize(recordId) > 0) {
                    ByteArrayInputStream input = new ByteArrayInputStream(store.getRecord(recordId));
                    DataInputStream data = new DataInputStream(input);
                    // Each save begins with five ints: the mission index (shown plus one), health,
                    // maximum health and two values skipped here.
                    int missionNumber = data.readInt() + 1;
                    int health = data.readInt();
                    int maxHealth = data.readInt();
                    data.readInt();
                    data.readInt();
                    // Slots 1 to 5 use short labels on screens 144 pixels wide or less and long
                    // labels otherwise; slot 6 has its own label with the mission number.
                    if (recordId != 6) {
                        if (getWidth() <= 144) {
                            this.saveSlotLabels[recordId - 1] = GameState.saveMissionShortLabel + "." + missionNumber + ", " + GameState.saveMaxHealthShortLabel + "." + maxHealth + ", " + GameState.saveHealthShortLabel + "." + health;
                        } else {
                            this.saveSlotLabels[recordId - 1] = GameState.saveMissionLongLabel + " " + missionNumber + ", " + GameState.saveMaxHealthLongLabel + " " + maxHealth + ", " + GameState.saveHealthLongLabel + " " + health;
                        }
                    } else {
                        this.saveSlotLabels[recordId - 1] = GameState.lastSlotLabel + ": " + GameState.saveMissionShortLabel + ". " + missionNumber;
                    }

                    data.close();
                    input.close();
                }
            }

            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Save slot input. Returns -1 when control has passed to the workshop, so keyPressed skips its
     * repaint; 0 otherwise.
     */
    private int handleLoadGame(int keyCode, boolean saving) {
        handleNavigation(keyCode);
        int gameAction;
        if ((gameAction = getGameAction(keyCode)) == FIRE || keyCode == GameState.keyFire || keyCode == GameState.keyOk || keyCode == GameState.digitKey5 || keyCode == GameState.keySoftRight || keyCode == GameState.digitKey3) {
            // Index 6 is the back item.
            if (selectedIndex == 6) {
                if (goBack() == -1) {
                    return -1;
                }
            } else if (!saving) {
                // A slot whose label still contains emptySlotText has no save and is ignored.
                if (this.saveSlotLabels[selectedIndex].indexOf(GameState.emptySlotText) == -1) {
                    // Loading a save stops the game loop, copies the restored player unit's stats
                    // into the GameState saved fields and opens the workshop for the loaded level.
                    GameState.loadGame(selectedIndex + 1);
                    GameState.game.exitRequested = true;
                    GameState.savedHealth = GameState.game.playerUnit.health;
                    GameState.savedScore = GameState.game.playerUnit.score;
                    GameState.savedExperience = GameState.game.playerUnit.experience;
                    GameState.savedMaxEnergy = GameState.game.playerUnit.maxEnergy;
                    GameState.savedEnergy = GameState.game.playerUnit.energy;
                    GameState.savedMoney = GameState.game.playerUnit.money;
                    GameState.savedItems = GameState.game.playerUnit.items;
                    GameState.savedUpgrades = GameState.game.playerUnit.upgrades;
                    GameState.savedRank = GameState.game.playerUnit.rank;
                    GameState.savedStrength = GameState.game.playerUnit.strength;
                    GameState.savedAccuracy = GameState.game.playerUnit.accuracy;
                    GameState.savedMaxArmor = GameState.game.playerUnit.maxArmor;
                    GameState.savedSelectedItem = GameState.game.playerUnit.selectedItem;
                    GameState.savedLastWeapon = GameState.game.playerUnit.lastWeapon;
                    GameState.savedLastItem = GameState.game.playerUnit.lastItem;
                    GameState.savedAllyQuota1 = GameState.game.playerUnit.allyQuota1;
                    GameState.savedAllyQuota2 = GameState.game.playerUnit.allyQuota2;
                    GameState.savedAllyQuota3 = GameState.game.playerUnit.allyQuota3;
                    GameState.workshop.openLevel(GameState.game.levelIndex, false, true, false);
                    return -1;
                }
            } else if (GameState.game != null) {
                GameState.saveGame(selectedIndex + 1);
                loadSaves();
                if (goBack() == -1) {
                    return -1;
                }
            }
        }

        return 0;
    }

    /**
     * In-game menu input. Returns -1 when control has passed to the workshop, 0 otherwise.
     */
    private int handleInGameSelect(int keyCode) {
        handleNavigation(keyCode);
        int gameAction;
        if ((gameAction = getGameAction(keyCode)) == FIRE || keyCode == GameState.keyFire || keyCode == GameState.keyOk || keyCode == GameState.digitKey5 || keyCode == GameState.keySoftRight || keyCode == GameState.digitKey3) {
            switch (selectedIndex) {
                case 0:
                    // Dropping menuThread stops the menu loop before returning to the game at
                    // appState 2.
                    menuThread = null;
                    GameState.appState = 2;
                    GameState.game.prepareLevel();
                    GameState.game.start();
                    return 0;
                case 1:
                    // At base the player's stats are copied into the GameState saved fields and
                    // the menu loop is stopped before the workshop opens.
                    if (atBase) {
                        GameState.savedHealth = GameState.game.playerUnit.health;
                        GameState.savedScore = GameState.game.playerUnit.score;
                        GameState.savedExperience = GameState.game.playerUnit.experience;
                        GameState.savedMaxEnergy = GameState.game.playerUnit.maxEnergy;
                        GameState.savedEnergy = GameState.game.playerUnit.energy;
                        GameState.savedMoney = GameState.game.playerUnit.money;
                        GameState.savedItems = GameState.game.playerUnit.items;
                        GameState.savedUpgrades = GameState.game.playerUnit.upgrades;
                        GameState.savedRank = GameState.game.playerUnit.rank;
                        GameState.savedStrength = GameState.game.playerUnit.strength;
                        GameState.savedAccuracy = GameState.game.playerUnit.accuracy;
                        GameState.savedMaxArmor = GameState.game.playerUnit.maxArmor;
                        GameState.savedSelectedItem = GameState.game.playerUnit.selectedItem;
                        GameState.savedLastWeapon = GameState.game.playerUnit.lastWeapon;
                        GameState.savedLastItem = GameState.game.playerUnit.lastItem;
                        GameState.savedAllyQuota1 = GameState.game.playerUnit.allyQuota1;
                        GameState.savedAllyQuota2 = GameState.game.playerUnit.allyQuota2;
                        GameState.savedAllyQuota3 = GameState.game.playerUnit.allyQuota3;
                        menuThread = null;
                        GameState.workshop.openLevel(GameState.game.levelIndex, true, false, false);
                        return -1;
                    }

                    // Away from base the return-to-base text screen (state 12) is shown instead.
                    nextState = 12;
                    nextSelectedIndex = 0;
                    nextMenuItems = backOnlyMenu;
                    targetX = -176;
                    scrollTop = maxScroll;
                    targetScroll = maxScroll;
                    return 0;
                case 2:
                    optionFlags[1] = GameState.soundOn;
                    optionFlags[2] = GameState.readBooleanRecord("options", 3, optionFlags[2]);
                    optionFlags[3] = GameState.readBooleanRecord("options", 4, optionFlags[3]);
                    returnState = screenState;
                    nextState = 3;
                    nextSelectedIndex = 0;
                    nextMenuItems = optionsMenu;
                    // Cases 2 and 4 break out of the switch and share the targetX assignment after
                    // it.
                    break;
                case 3:
                    returnState = screenState;
                    nextSelectedIndex = 0;
                    nextMenuItems = helpMenu;
                    nextState = 7;
                    targetX = -176;
                    scrollTop = maxScroll;
                    targetScroll = maxScroll;
                    return 0;
                case 4:
                    nextMenuItems = quitConfirmMenu;
                    nextState = 10;
                    nextSelectedIndex = 0;
                    break;
                default:
                    return 0;
            }

            targetX = -176;
        }

        return 0;
    }

    /**
     * Registration text screen (state 9): up/down scroll the text, and confirm acts on the
     * highlighted row.
     */
    private void handleRegistrationSelect(int keyCode) {
        handleScroll(keyCode);
        int gameAction;
        if ((gameAction = getGameAction(keyCode)) == FIRE || keyCode == GameState.keyFire || keyCode == GameState.keyOk || keyCode == GameState.digitKey5 || keyCode == GameState.keySoftRight || keyCode == GameState.digitKey3) {
            switch (selectedIndex) {
                case 0:
                    // Plays GameState.levelInfo2 through a MidiPlayer in mode 7.
                    new MidiPlayer(7, 0L, GameState.levelInfo2);
                    return;
                case 1:
                    GameState.pinCanvas = new PinCanvas(this, true);
                    return;
                case 2:
                    // Saving scrollTop here lets run restore this screen's scroll when the
                    // location list slides out to anything but state 17.
                    returnScroll = scrollTop;
                    GameState.loadLevel(GameState.currentLevel);
                    MainCanvas.refresh();
                    nextMenuItems = null;
                    nextMenuItems = new String[GameState.frameCounter + 2];

                    for (int index = 0; index < GameState.frameCounter; ++index) {
                        nextMenuItems[index] = GameState.levelNames[index];
                    }

                    nextMenuItems[GameState.frameCounter] = GameState.otherKingdomTitle;
                    nextMenuItems[GameState.frameCounter + 1] = GameState.backText;
                    nextState = 16;
                    if (GameState.currentLevel > -1) {
                        nextSelectedIndex = GameState.currentLevel;
                    } else {
                        nextSelectedIndex = 0;
                    }

                    targetX = -176;
                    return;
                case 3:
                    goBack();
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Maps each screen to its parent, sets the pending fields and slides the menu out to the
     * right. Returns -1 when the save list hands control back to the workshop, 0 otherwise.
     * Screens not listed set nothing and no slide starts.
     */
    public final int goBack() {
        boolean changed = true;
        switch (screenState) {
            case 1:
                nextState = 0;
                nextSelectedIndex = 0;
                nextMenuItems = mainMenu;
                break;
            case 2:
                // The score screen changes only nextState; the pending items and selection still
                // hold the start-game menu set when the scores were opened.
                nextState = 1;
                break;
            case 3:
                nextState = returnState;
                if (returnState == 0) {
                    nextSelectedIndex = 3;
                    nextMenuItems = mainMenu;
                } else {
                    nextSelectedIndex = 2;
                    nextMenuItems = inGameMenu;
                }
                break;
            case 4:
                // A save list opened from the game returns to the workshop, not to a menu.
                if (this.openedFromGame) {
                    GameState.workshop.openLevel(GameState.game.levelIndex, false, false, true);
                    return -1;
                }

                nextState = returnState;
                if (returnState == 1) {
                    nextMenuItems = startGameMenu;
                    nextSelectedIndex = 2;
                } else {
                    nextMenuItems = inGameMenu;
                    nextSelectedIndex = 2;
                }
                break;
            case 5:
                nextSelectedIndex = 5;
                nextState = 3;
                nextMenuItems = optionsMenu;
                break;
            // Leaving the credits switches the loop back to mode 1 and restarts the intro music.
            case 6:
                threadMode = 1;
                manualScroll = true;
                nextState = 0;
                nextSelectedIndex = 4;
                nextMenuItems = mainMenu;
                new MidiPlayer(2, 0L, "intro.mid");
                break;
            case 7:
                nextState = returnState;
                if (returnState == 0) {
                    nextSelectedIndex = 5;
                    nextMenuItems = mainMenu;
                } else {
                    nextSelectedIndex = 3;
                    nextMenuItems = inGameMenu;
                }
                break;
            case 8:
                // Resuming stops the menu loop and restarts the game; the slide flag remains set
                // but the menu is no longer drawn.
                menuThread = null;
                GameState.appState = 2;
                GameState.game.prepareLevel();
                GameState.game.start();
                break;
            case 9:
                // Returning from the registration text highlights the first main menu row while
                // paused and the third otherwise.
                nextSelectedIndex = GameState.isPaused ? 0 : 2;
                nextState = 0;
                nextMenuItems = mainMenu;
                break;
            case 10:
                nextSelectedIndex = 4;
                nextState = 8;
                nextMenuItems = inGameMenu;
                break;
            case 11:
                nextSelectedIndex = 0;
                nextState = 1;
                nextMenuItems = startGameMenu;
                break;
            case 12:
                nextState = 8;
                nextSelectedIndex = 1;
                nextMenuItems = inGameMenu;
                break;
            case 13:
                nextState = 1;
                nextSelectedIndex = 2;
                nextMenuItems = startGameMenu;
                break;
            case 14:
                nextState = 0;
                nextSelectedIndex = 1;
                nextMenuItems = mainMenu;
                break;
            case 15:
                nextState = 3;
                nextSelectedIndex = 4;
                nextMenuItems = optionsMenu;
                // Leaving key configuration by going back also saves the controls.
                GameState.saveControls();
                break;
            case 16:
                // The location list leads back to the main menu when no level passed the check,
                // and to the registration text when one did.
                if (GameState.currentLevel == -1) {
                    nextState = 0;
                    nextSelectedIndex = 2;
                    nextMenuItems = mainMenu;
                    returnScroll = maxScroll;
                } else {
                    nextState = 9;
                    nextSelectedIndex = -1;
                    nextMenuItems = confirmMenu;
                }
                break;
            case 17:
                nextState = 16;
                // Returning from the other kingdom page rebuilds the location list with the other
                // kingdom item highlighted.
                nextSelectedIndex = GameState.frameCounter;
                nextMenuItems = null;
                nextMenuItems = new String[GameState.frameCounter + 2];

                for (int index = 0; index < GameState.frameCounter; ++index) {
                    nextMenuItems[index] = GameState.levelNames[index];
                }

                nextMenuItems[GameState.frameCounter] = GameState.otherKingdomTitle;
                nextMenuItems[GameState.frameCounter + 1] = GameState.backText;
                break;
            case 19:
                // Deeper online pages leave the pending fields untouched, so the slide brings back
                // whatever screen is pending.
                if (onlinePage.equals("main") || onlinePage.equals("emergency_exit")) {
                    nextState = 1;
                    nextSelectedIndex = 1;
                    nextMenuItems = startGameMenu;
                }
                break;
            default:
                changed = false;
                break;
        }

        if (changed) {
            // 50 pixels past the right edge puts the target beyond the swap test in run.
            targetX = getWidth() + 50;
        }

        return 0;
    }

    /**
     * Builds GameState.registrationText from the current level's fields. The order matters: [X] in
     * the registration prompt is replaced before [M] is inserted, and [M] receives introText whose
     * own [X] was already filled with pendingText, so it is not filled with levelInfo2.
     */
    public static void fillTemplates() {
        GameState.registrationText = GameState.replaceStringToken("[N]", GameState.registrationPromptText, GameState.levelTitle);
        GameState.registrationText = GameState.replaceStringToken("[P]", GameState.registrationText, GameState.levelInfo4);
        GameState.registrationText = GameState.replaceStringToken("[X]", GameState.registrationText, GameState.levelInfo2);
        String pending = GameState.replaceStringToken("[X]", GameState.introText, GameState.pendingText);
        GameState.registrationText = GameState.replaceStringToken("[M]", GameState.registrationText, pending);
        // A space follows the author unless the author string is a single character, and a space
        // precedes GameState.emptyString only when that string is non-empty.
        String prefix = GameState.levelAuthor + (GameState.levelAuthor.length() == 1 ? "" : " ");
        String suffix = (GameState.emptyString.length() > 0 ? " " : "") + GameState.emptyString;
        GameState.registrationText = GameState.replaceStringToken("[Y]", GameState.registrationText, prefix + GameState.pendingText + suffix);
    }

    /**
     * Other components take keys first, according to GameState.appState. The menu code below runs only
     * for appState 3 or unknown states.
     */
    public final void keyPressed(int keyCode) {
        switch (GameState.appState) {
            case 1:
                GameState.introScene.handleKey(keyCode);
                return;
            case 2:
                GameState.game.keyPressed(keyCode);
                return;
            case 4:
                GameState.workshop.handleKey(keyCode);
                return;
            case 5:
                GameState.pinCanvas.keyPressed(keyCode);
                return;
            case 6:
                GameState.resourceLoader.keyPressed(keyCode);
                return;
            default:
                break;
        }

        // The key press right after confirming a binding row is captured as the new key and
        // handled no further.
        if (keyAssignPending) {
            keyAssignPending = false;
            // Release the key from any other binding in the same section before assigning it
            if (selectedIndex >= 0 && selectedIndex <= 6) {
                if (GameState.keyArrowLeft == keyCode) {
                    GameState.keyArrowLeft = -10000;
                }

                if (GameState.keyArrowRight == keyCode) {
                    GameState.keyArrowRight = -10000;
                }

                if (GameState.keyArrowUp == keyCode) {
                    GameState.keyArrowUp = -10000;
                }

                if (GameState.keyArrowDown == keyCode) {
                    GameState.keyArrowDown = -10000;
                }

                if (GameState.keyOk == keyCode) {
                    GameState.keyOk = -10000;
                }

                if (GameState.keySoftLeft == keyCode) {
                    GameState.keySoftLeft = -10000;
                }

                if (GameState.keySoftRight == keyCode) {
                    GameState.keySoftRight = -10000;
                }

                if (GameState.digitKey4 == keyCode) {
                    GameState.digitKey4 = -10000;
                }

                if (GameState.digitKey6 == keyCode) {
                    GameState.digitKey6 = -10000;
                }

                if (GameState.digitKey2 == keyCode) {
                    GameState.digitKey2 = -10000;
                }

                if (GameState.digitKey8 == keyCode) {
                    GameState.digitKey8 = -10000;
                }

                if (GameState.digitKey5 == keyCode) {
                    GameState.digitKey5 = -10000;
                }

                if (GameState.digitKey1 == keyCode) {
                    GameState.digitKey1 = -10000;
                }

                if (GameState.digitKey3 == keyCode) {
                    GameState.digitKey3 = -10000;
                }
            } else if (selectedIndex >= 7 && selectedIndex <= 12) {
                if (GameState.workshopKey == keyCode) {
                    GameState.workshopKey = -10000;
                }

                if (GameState.infoKey == keyCode) {
                    GameState.infoKey = -10000;
                }

                if (GameState.cheatKey == keyCode) {
                    GameState.cheatKey = -10000;
                }

                if (GameState.prevItemKey == keyCode) {
                    GameState.prevItemKey = -10000;
                }

                if (GameState.nextItemKey == keyCode) {
                    GameState.nextItemKey = -10000;
                }

                if (GameState.reverseKey == keyCode) {
                    GameState.reverseKey = -10000;
                }

                if (GameState.digitKey7 == keyCode) {
                    GameState.digitKey7 = -10000;
                }

                if (GameState.digitKey9 == keyCode) {
                    GameState.digitKey9 = -10000;
                }

                if (GameState.cheatAltKey == keyCode) {
                    GameState.cheatAltKey = -10000;
                }

                if (GameState.keyStar == keyCode) {
                    GameState.keyStar = -10000;
                }

                if (GameState.keyHash == keyCode) {
                    GameState.keyHash = -10000;
                }

                if (GameState.digitKey0 == keyCode) {
                    GameState.digitKey0 = -10000;
                }
            } else if (selectedIndex >= 13 && selectedIndex <= 15) {
                if (GameState.buyKey == keyCode) {
                    GameState.buyKey = -10000;
                }

                if (GameState.describeKey == keyCode) {
                    GameState.describeKey = -10000;
                }

                if (GameState.quickExitKey == keyCode) {
                    GameState.quickExitKey = -10000;
                }

                if (GameState.buyAltKey == keyCode) {
                    GameState.buyAltKey = -10000;
                }

                if (GameState.describeAltKey == keyCode) {
                    GameState.describeAltKey = -10000;
                }

                if (GameState.quickExitAltKey == keyCode) {
                    GameState.quickExitAltKey = -10000;
                }
            }

            // The captured code goes to the binding of the selected row in the column chosen by
            // keyMode, replacing the -20000 waiting marker.
            if (keyMode == 0) {
                switch (selectedIndex) {
                    case 0:
                        GameState.keyArrowLeft = keyCode;
                        break;
                    case 1:
                        GameState.keyArrowRight = keyCode;
                        break;
                    case 2:
                        GameState.keyArrowUp = keyCode;
                        break;
                    case 3:
                        GameState.keyArrowDown = keyCode;
                        break;
                    case 4:
                        GameState.keyOk = keyCode;
                        break;
                    case 5:
                        GameState.keySoftLeft = keyCode;
                        break;
                    case 6:
                        GameState.keySoftRight = keyCode;
                        break;
                    case 7:
                        GameState.workshopKey = keyCode;
                        break;
                    case 8:
                        GameState.infoKey = keyCode;
                        break;
                    case 9:
                        GameState.cheatKey = keyCode;
                        break;
                    case 10:
                        GameState.prevItemKey = keyCode;
                        break;
                    case 11:
                        GameState.nextItemKey = keyCode;
                        break;
                    case 12:
                        GameState.reverseKey = keyCode;
                        break;
                    case 13:
                        GameState.buyKey = keyCode;
                        break;
                    case 14:
                        GameState.describeKey = keyCode;
                        break;
                    case 15:
                        GameState.quickExitKey = keyCode;
                        break;
                    default:
                        break;
                }
            } else {
                switch (selectedIndex) {
                    case 0:
                        GameState.digitKey4 = keyCode;
                        break;
                    case 1:
                        GameState.digitKey6 = keyCode;
                        break;
                    case 2:
                        GameState.digitKey2 = keyCode;
                        break;
                    case 3:
                        GameState.digitKey8 = keyCode;
                        break;
                    case 4:
                        GameState.digitKey5 = keyCode;
                        break;
                    case 5:
                        GameState.digitKey1 = keyCode;
                        break;
                    case 6:
                        GameState.digitKey3 = keyCode;
                        break;
                    case 7:
                        GameState.digitKey7 = keyCode;
                        break;
                    case 8:
                        GameState.digitKey9 = keyCode;
                        break;
                    case 9:
                        GameState.cheatAltKey = keyCode;
                        break;
                    case 10:
                        GameState.keyStar = keyCode;
                        break;
                    case 11:
                        GameState.keyHash = keyCode;
                        break;
                    case 12:
                        GameState.digitKey0 = keyCode;
                        break;
                    case 13:
                        GameState.buyAltKey = keyCode;
                        break;
                    case 14:
                        GameState.describeAltKey = keyCode;
                        break;
                    case 15:
                        GameState.quickExitAltKey = keyCode;
                        break;
                    default:
                        break;
                }
            }

            repaint();
            return;
        }

        int gameAction = getGameAction(keyCode);
        // Tells the credits loop to repaint once after this key.
        needsRepaint = true;
        // The left soft bindings and code -11 skip the per-screen handling and go straight back
        // through goBack.
        if (keyCode != GameState.keySoftLeft && keyCode != GameState.digitKey1 && keyCode != -11) {
            // Holding the 7 and 9 keys together toggles the hidden options popup
            if (keyCode == KEY_NUM7 || keyCode == KEY_NUM9) {
                if (secretKeyCount < 2) {
                    ++secretKeyCount;
                }

                if (secretKeyCount == 2) {
                    secretMode = !secretMode;
                }
            }

            // Pressing up or down starts the hold timer that drives auto-repeat in run.
            if (gameAction == UP || keyCode == GameState.keyUp || keyCode == GameState.keyArrowUp || keyCode == GameState.digitKey2) {
                upHeld = true;
                frameCount = 0;
            } else if (gameAction == DOWN || keyCode == GameState.keyDown || keyCode == GameState.keyArrowDown || keyCode == GameState.digitKey8) {
                downHeld = true;
                frameCount = 0;
            }

            switch (screenState) {
                case 0:
                    handleMainMenuSelect(keyCode);
                    break;
                case 1:
                    handleStartGameSelect(keyCode);
                    break;
                case 2:
                    // The score screen is left by any key, switching to state 1 at once with no
                    // slide.
                    screenState = 1;
                    break;
                case 3:
                    handleOptionsSelect(keyCode);
                    break;
                case 4:
                    if (handleLoadGame(keyCode, saveMode) == -1) {
                        return;
                    }
                    break;
                case 5:
                    handleNavigation(keyCode);
                    if (gameAction != FIRE && keyCode != GameState.keyFire && keyCode != GameState.keyOk && keyCode != GameState.digitKey5 && keyCode != GameState.keySoftRight && keyCode != GameState.digitKey3) {
                        break;
                    }

                    // Confirming the reset deletes the "controls" and "options" stores and reloads
                    // the controls before going back.
                    if (selectedIndex == 0) {
                        GameState.deleteRecordStore("controls");
                        GameState.deleteRecordStore("options");
                        GameState.loadControls();
                    }

                    goBack();
                    break;
                case 6:
                    // Once the credits have been stopped, keys scroll them and confirm leaves
                    // them.
                    if (manualScroll) {
                        handleScroll(keyCode);
                        if (gameAction != FIRE && keyCode != GameState.keyFire && keyCode != GameState.keyOk && keyCode != GameState.digitKey5 && keyCode != GameState.keySoftRight && keyCode != GameState.digitKey3) {
                            break;
                        }

                        threadMode = 1;
                        goBack();
                        break;
                    }

                    if (gameAction != FIRE && keyCode != GameState.keyFire && keyCode != GameState.keyOk && keyCode != GameState.digitKey5 && keyCode != GameState.keySoftRight && keyCode != GameState.digitKey3 && keyCode != GameState.keySoftLeft && keyCode != GameState.digitKey1) {
                        break;
                    }

                    // Stop the credits from scrolling on their own
                    manualScroll = true;
                    // A positive scrollTop means the text still starts below the top, so it is
                    // eased to maxScroll.
                    if (scrollTop > 0) {
                        targetScroll = maxScroll;
                        startLoop(true);
                    }

                    // If the text's bottom is above the screen bottom it is eased down to meet it.
                    // Example: height 208, contentHeight 150 and scrollTop -300 give a target of
                    // -242.
                    if (contentHeight < getHeight()) {
                        targetScroll = scrollTop + getHeight() - contentHeight;
                        startLoop(true);
                    }
                    break;
                case 7:
                    handleScroll(keyCode);
                    // The help screen's confirm acts only with item 0, its back item, selected.
                    if (gameAction != FIRE && keyCode != GameState.keyFire && keyCode != GameState.keyOk && keyCode != GameState.digitKey5 && keyCode != GameState.keySoftRight && keyCode != GameState.digitKey3 || selectedIndex != 0) {
                        break;
                    }

                    goBack();
                    break;
                case 8:
                    if (handleInGameSelect(keyCode) == -1) {
                        return;
                    }
                    break;
                case 9:
                    handleRegistrationSelect(keyCode);
                    break;
                case 10:
                    handleNavigation(keyCode);
                    if (gameAction != FIRE && keyCode != GameState.keyFire && keyCode != GameState.keyOk && keyCode != GameState.digitKey5 && keyCode != GameState.keySoftRight && keyCode != GameState.digitKey3) {
                        break;
                    }

                    // Confirming quit returns to the main menu with the intro music; otherwise
                    // goBack returns to the in-game menu.
                    if (selectedIndex == 0) {
                        System.gc();
                        new MidiPlayer(2, 0L, "intro.mid");
                        nextMenuItems = mainMenu;
                        nextState = 0;
                        nextSelectedIndex = 0;
                        targetX = -176;
                        break;
                    }

                    goBack();
                    break;
                case 11:
                    handleScroll(keyCode);
                    if (gameAction != FIRE && keyCode != GameState.keyFire && keyCode != GameState.keyOk && keyCode != GameState.digitKey5 && keyCode != GameState.keySoftRight && keyCode != GameState.digitKey3 || selectedIndex != 0) {
                        break;
                    }

                    // nextState 100 makes run start the level once the menu slides out left.
                    targetX = -176;
                    nextState = 100;
                    return;
                case 12:
                    handleNavigation(keyCode);
                    if (gameAction != FIRE && keyCode != GameState.keyFire && keyCode != GameState.keyOk && keyCode != GameState.digitKey5 && keyCode != GameState.keySoftRight && keyCode != GameState.digitKey3) {
                        break;
                    }

                    goBack();
                    break;
                case 13:
                    handleScroll(keyCode);
                    if (gameAction != FIRE && keyCode != GameState.keyFire && keyCode != GameState.keyOk && keyCode != GameState.digitKey5 && keyCode != GameState.keySoftRight && keyCode != GameState.digitKey3) {
                        break;
                    }

                    switch (selectedIndex) {
                        case 0:
                            try {
                                // A failed platform request is printed and the menu goes back
                                // anyway.
                                GameState.midlet.platformRequest("http://wap.game.example");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            goBack();
                            break;
                        case 1:
                            goBack();
                            break;
                        default:
                            break;
                    }
                    break;
                case 14:
                    handleScroll(keyCode);
                    if (gameAction != FIRE && keyCode != GameState.keyFire && keyCode != GameState.keyOk && keyCode != GameState.digitKey5 && keyCode != GameState.keySoftRight && keyCode != GameState.digitKey3) {
                        break;
                    }

                    switch (selectedIndex) {
                        case 0:
                            // Creates a PinCanvas with false as its second argument; the menu does
                            // not switch screens here.
                            GameState.pinCanvas = new PinCanvas(this, false);
                            break;
                        case 1:
                            goBack();
                            break;
                        default:
                            break;
                    }
                    break;
                case 15:
                    this.handleKeyConfig(keyCode);
                    break;
                case 16:
                    handleScroll(keyCode);
                    if (gameAction != FIRE && keyCode != GameState.keyFire && keyCode != GameState.keyOk && keyCode != GameState.digitKey5 && keyCode != GameState.keySoftRight && keyCode != GameState.digitKey3) {
                        break;
                    }

                    // Choosing a location loads it. Unless the level passes the same stored-number
                    // test as the main menu, currentLevel is reset to -1, and goBack then
                    // returns to the main menu instead of screen 9.
                    if (selectedIndex < GameState.frameCounter) {
                        GameState.loadLevel(selectedIndex);
                        fillTemplates();
                        MainCanvas.refresh();
                        if (GameState.levelNumbers[GameState.currentLevel] != (GameState.killTable[GameState.currentLevel] + 255) * 8) {
                            GameState.currentLevel = -1;
                        }

                        goBack();
                        break;
                    }

                    // The item after the level names opens the other kingdom page (state 17).
                    if (selectedIndex == GameState.frameCounter) {
                        nextMenuItems = otherKingdomMenu;
                        nextState = 17;
                        nextSelectedIndex = -1;
                        targetX = -176;
                        break;
                    }

                    goBack();
                    break;
                case 17:
                    handleScroll(keyCode);
                    if (gameAction != FIRE && keyCode != GameState.keyFire && keyCode != GameState.keyOk && keyCode != GameState.digitKey5 && keyCode != GameState.keySoftRight && keyCode != GameState.digitKey3 || selectedIndex != 0) {
                        break;
                    }

                    goBack();
                    break;
                case 19:
                    handleOnlineSelect(keyCode);
                    break;
                default:
                    break;
            }

            repaint();
            return;
        }

        // The left soft bindings reach here; goBack returns -1 when the workshop has taken over,
        // and the repaint is then skipped.
        if (goBack() == -1) {
            return;
        }

        repaint();
    }

    /**
     * Release handling: the intro, game and workshop get their own release calls, and every other
     * appState reaches the menu code, which tracks the 7/9 count and the up/down hold flags.
     */
    public final void keyReleased(int keyCode) {
        switch (GameState.appState) {
            case 1:
                GameState.introScene.resetKey();
                return;
            case 2:
                GameState.game.keyReleased(keyCode);
                return;
            case 4:
                GameState.workshop.releaseKey(keyCode);
                return;
            default:
                int gameAction = getGameAction(keyCode);
                // Releasing 7 or 9 lowers the count, so the hidden mode toggles again only after
                // both keys are held once more.
                if ((keyCode == KEY_NUM7 || keyCode == KEY_NUM9) && secretKeyCount > 0) {
                    --secretKeyCount;
                }

                if (gameAction == UP || keyCode == GameState.keyUp || keyCode == GameState.keyArrowUp || keyCode == GameState.digitKey2) {
                    upHeld = false;
                } else {
                    if (gameAction != DOWN && keyCode != GameState.keyDown && keyCode != GameState.keyArrowDown && keyCode != GameState.digitKey8) {
                        return;
                    }

                    downHeld = false;
                }

                // Reset after an up or down release so a following press starts the repeat delay
                // from 0.
                frameCount = 0;
        }
    }
}
