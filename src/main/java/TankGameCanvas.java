import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class TankGameCanvas extends GameCanvas implements Runnable {

    private int[] seq;
    private boolean openedFromGame;
    private boolean canRestart;
    private boolean upHeld;
    private boolean downHeld;
    private int frameCount;
    private static boolean secretMode;
    private byte secretKeyCount;
    private boolean[] optionFlags;
    private boolean saveMode;
    private String[] mainMenu;
    private String[] pauseMenu;
    private String[] optionsMenu;
    private String[] saveSlotLabels;
    private String[] soundMenu;
    private String[] onlineMenu;
    public String[] confirmMenu;
    private String[] creditsMenu;
    private String[] creditsLines;
    private String[] backOnlyMenu;
    private String[] playMenu;
    private String[] controlsMenu;
    private String[] optionsSubMenu;
    private String[] slotMenu;
    private String[] keyConfigMenu;
    public int selectedIndex;
    public int screenState;
    public String[] menuItems;
    public int menuSelection;
    public int nextState;
    public String[] nextMenuItems;
    public int keyMode;
    private int returnState;
    public int scrollTop;
    public int targetScroll;
    private int contentHeight;
    private int slotScroll;
    private int lastItemY;
    private int cursorY;
    private int selectedY;
    private int menuX;
    private int targetX;
    public int maxScroll;
    private boolean needsRepaint;
    private int threadMode;
    private boolean autoScroll;
    private boolean keyAssignPending;
    private int transitionTimer;
    private boolean showDialog;
    private boolean showExit;
    private String onlineArg;
    private String currentScreen;
    private char onlineType;
    private char layoutMode;
    private int onlineId;
    public Thread gameThread;

    public final void run() {
        // The outer loop only hands over between the mode loops. It runs while threadMode is
        // positive and this thread is still the registered gameThread. Setting gameThread to null
        // from elsewhere makes every loop exit after its current frame.
        while (threadMode > 0 && gameThread != null && gameThread.isAlive()) {
            Thread.yield();

            while (threadMode == 1 && gameThread != null && gameThread.isAlive()) {
                ++frameCount;
                boolean changed = false;
                long frameStart = System.currentTimeMillis();

                if (Math.abs(menuX - targetX) > 0) {
                    // While the menu slides, the cursor stays locked to the selected row unless a
                    // screen change is pending. Otherwise it would ease toward a row of the
                    // outgoing screen.
                    if (screenState == nextState) {
                        cursorY = selectedY;
                    }

                    // The halving step never reaches a difference of 1 (1/2 is 0), so the last
                    // pixel is snapped explicitly. Without the snap the slide would never finish.
                    if (Math.abs(menuX - targetX) < 2) {
                        menuX = targetX;
                    } else {
                        menuX += (targetX - menuX) / 2;
                    }

                    // The menu slid fully off screen: swap in the next screen and slide it back in
                    if (menuX > getWidth() || menuX < -146) {
                        // Leaving to the right means going back. The new screen re-enters from the
                        // left edge at -146 and eases toward the centre column.
                        if (menuX > getWidth() && targetX > menuX) {
                            menuX = -146;
                            targetX = getWidth() / 2 - 63;
                            // A nextState of 100 means "leave the menus". On a rightward exit the
                            // state is left unchanged, so the same screen slides back in.
                            if (nextState != 100) {
                                // Leaving the location list (16) for anything but its detail page
                                // (17) restores the scroll position saved in slotScroll. Screens
                                // 15 and 19 keep the scroll their caller already set. Every other
                                // screen starts at maxScroll.
                                if (screenState == 16 && nextState != 17) {
                                    targetScroll = slotScroll;
                                    scrollTop = slotScroll;
                                } else if (nextState != 15 && nextState != 19) {
                                    targetScroll = maxScroll;
                                    scrollTop = maxScroll;
                                }

                                // The screen number, item array and selection are swapped together
                                // here, on the loop thread, only while the menu is off screen.
                                // Paint therefore never shows the new items at the old position.
                                selectedIndex = menuSelection;
                                screenState = nextState;
                                menuItems = nextMenuItems;
                            }
                        } else if (menuX < -146 && targetX < menuX) {
                            // The new screen starts one screen width right of its resting place.
                            // For a 176 pixel wide screen it starts at 176 + 25 = 201 and eases
                            // 201, 113, 69, 47, 36, 30, 27, 26, then snaps to 25 once it is within
                            // 2 pixels.
                            menuX = getWidth() + (getWidth() / 2 - 63);
                            targetX = getWidth() / 2 - 63;
                            if (nextState != 100) {
                                if (screenState == 16 && nextState != 17) {
                                    targetScroll = slotScroll;
                                    scrollTop = slotScroll;
                                } else if (nextState != 15 && nextState != 19) {
                                    targetScroll = maxScroll;
                                    scrollTop = maxScroll;
                                }

                                selectedIndex = menuSelection;
                                screenState = nextState;
                                menuItems = nextMenuItems;
                            } else {
                                Globals.game.startLevel(false, true, false, true, 0);
                                return;
                            }
                        }
                    }

                    changed = true;
                } else {
                    // transitionTimer counts frames of roughly 35 ms before the network fetch
                    // runs. The fetch runs on this same loop thread, so animation and scrolling
                    // stop until it returns.
                    if (transitionTimer > 0) {
                        --transitionTimer;
                        if (transitionTimer == 0) {
                            switch (screenState) {
                                case 18: {
                                    // The first response line is a header. When it starts with
                                    // '#', the rest of that line becomes the page title and every
                                    // later line becomes one menu item.
                                    String[] lines = HttpFetcher.fetchLines("http://game.example/online/ver1/menu.php", Globals.maxRecvBytes);
                                    currentScreen = "main";
                                    layoutMode = 'a';
                                    // This reduces to: the response has at least one line, and its
                                    // first line begins with '#'. Any other response falls through
                                    // to the connection error page below.
                                    if (lines != null && lines.length != 0 && (lines == null || lines.length <= 0 || lines[0].length() > 0 && lines[0].charAt(0) == '#')) {
                                        String[] items = new String[lines.length - 1];
                                        Globals.levelsLabel = lines[0].substring(1);

                                        for (int index = 1; index < lines.length; ++index) {
                                            items[index - 1] = lines[index];
                                        }

                                        nextMenuItems = items;
                                        nextState = 19;
                                        menuSelection = 0;
                                        selectedIndex = 0;
                                        scrollTop = 14;
                                        targetScroll = 14;
                                        // -176 pushes the current screen off to the left. The
                                        // fetched list then appears through the swap above.
                                        targetX = -176;
                                        showExit = false;
                                        break;
                                    }

                                    // The error page reuses state 19. Its "main"/"emergency_exit"
                                    // marker makes advanceScreen go back to the pause menu. Items
                                    // 0 and 1 are an unselectable message and a spacer, so the
                                    // selection starts on the retry item at index 2.
                                    currentScreen = "emergency_exit";
                                    Globals.levelsLabel = Globals.connectionErrorText;
                                    String[] items = new String[4];
                                    items[0] = Globals.gprsErrorText;
                                    items[1] = " ";
                                    items[2] = Globals.retryMenuItem;
                                    items[3] = Globals.backMenuItem;
                                    nextMenuItems = items;
                                    nextState = 19;
                                    menuSelection = 2;
                                    selectedIndex = 2;
                                    scrollTop = 14;
                                    targetScroll = 14;
                                    targetX = -176;
                                    break;
                                }
                                case 19: {
                                    String[] lines = null;
                                    byte[] data = null;
                                    // onlineType comes from the second field of the chosen item.
                                    // 'a' and 'b' fetch text pages, 'c' fetches raw bytes handed
                                    // to loadLevelBytes. Any other letter fetches nothing and
                                    // changes no screen.
                                    if (onlineType == 'a') {
                                        lines = HttpFetcher.fetchLines("http://game.example/online/ver1/menu.php?q=" + onlineArg, Globals.maxRecvBytes);
                                    } else if (onlineType == 'b') {
                                        lines = HttpFetcher.fetchLines("http://game.example/online/ver1/menu.php?qt=b&q=" + onlineArg, Globals.maxRecvBytes);
                                    } else if (onlineType == 'c') {
                                        data = HttpFetcher.fetch("http://game.example/online/ver1/menu.php?qt=c&q=" + onlineArg, Globals.maxSendBytes);
                                    }

                                    currentScreen = onlineArg;
                                    // Text types need a '#'-headed response and the byte type
                                    // needs at least one byte. Other types pass this test and fall
                                    // into the switch default without changing screens.
                                    if ((onlineType != 'a' && onlineType != 'b' || lines != null && lines.length != 0 && (lines == null || lines.length <= 0 || lines[0].length() > 0 && lines[0].charAt(0) == '#')) && (onlineType != 'c' || data != null && data.length != 0)) {
                                        String[] items;
                                        switch (onlineType) {
                                            case 'a':
                                                // A page with only the header line has no items. In
                                                // that case the current screen stays, but the timer
                                                // path still clears the dialog icon.
                                                if (lines.length >= 2) {
                                                    Globals.levelsLabel = lines[0].substring(1);
                                                    items = new String[lines.length - 1];

                                                    for (int index = 1; index < lines.length; ++index) {
                                                        items[index - 1] = lines[index];
                                                    }

                                                    nextMenuItems = items;
                                                    menuSelection = onlineId;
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
                                                    // For a 'b' page the header text becomes the body
                                                    // shown above the links, rather than a title.
                                                    Globals.emptyText2 = lines[0].substring(1);
                                                    items = new String[lines.length - 1];

                                                    for (int index = 1; index < lines.length; ++index) {
                                                        items[index - 1] = lines[index];
                                                    }

                                                    nextMenuItems = items;
                                                    // An id of 0 becomes -1, meaning "nothing selected".
                                                    // The text page then starts in scroll mode through
                                                    // handleScroll rather than item navigation.
                                                    if (onlineId == 0) {
                                                        onlineId = -1;
                                                    }

                                                    menuSelection = onlineId;
                                                    targetScroll = 14;
                                                    scrollTop = 14;
                                                    nextState = 19;
                                                    targetX = -176;
                                                    showExit = false;
                                                    layoutMode = 'b';
                                                }
                                                break;
                                            case 'c':
                                                Globals.game.startSavedLevel(data);
                                                showExit = false;
                                                layoutMode = 'b';
                                                break;
                                            default:
                                                break;
                                        }
                                    } else {
                                        currentScreen = "emergency_exit";
                                        showExit = true;
                                        // The exit item is appended only once. The "online_exit"
                                        // check on the last item keeps repeated failures from
                                        // growing the list by two each time.
                                        if (menuItems.length > 0 && menuItems[menuItems.length - 1].indexOf("online_exit") == -1) {
                                            String[] items = new String[menuItems.length + 2];

                                            for (int index = 0; index < menuItems.length; ++index) {
                                                items[index] = menuItems[index];
                                            }

                                            // The appended item uses the same
                                            // "text|type|argument|id" encoding as server items.
                                            // handleOnlineSelect recognises "online_exit" in the
                                            // argument field and leaves via advanceScreen.
                                            items[items.length - 1] = "^t" + Globals.exitOnlineLabel + "|a|online_exit|0";
                                            items[items.length - 2] = "";
                                            menuItems = items;
                                            nextMenuItems = items;
                                        }
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }

                            // The busy icon is cleared even when the fetch failed, so the exit
                            // icon can show in its place.
                            showDialog = false;
                            repaint();
                        }
                    }

                    // Outside a slide, the cursor eases halfway to the selected row each frame.
                    // With the 2 pixel snap, a 14 pixel move takes 7, 10, 12, 13, then 14.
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

                // Scrolling stops once within 2 pixels of the target, so scrollTop can rest up to
                // 2 pixels short. When a page is shorter than the screen, only downward content
                // motion (a rising targetScroll) is allowed, so short pages never scroll up.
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
                        // Repeat starts after 8 frames held, about 280 ms. Then it acts every
                        // other frame, about 70 ms per step. keyPressed and keyReleased reset
                        // frameCount so each press starts the delay again.
                        if (frameCount > 7) {
                            // contentHeight 0 marks a plain list, so held keys move the selection.
                            // A non-zero height marks a text page, so they scroll it 10 pixels per
                            // frame instead.
                            if (contentHeight == 0) {
                                if (frameCount % 2 == 1) {
                                    handleNavigation(Globals.keyUp);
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
                                handleNavigation(Globals.keyDown);
                                repaint();
                            }
                        } else {
                            targetScroll -= 10;
                            // A page that fits on screen undoes the step, so holding down never
                            // moves it.
                            if (contentHeight < getHeight()) {
                                targetScroll = targetScroll + 10;
                            }
                        }
                    }
                }

                long elapsed;
                // Frames are paced to at least 35 ms. wait() is used instead of sleep so another
                // thread holding this monitor could wake the loop early with notify.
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

            // Mode 2 is used only for the self-scrolling credits. It repaints every 100 ms instead
            // of easing toward targets.
            while (threadMode == 2 && gameThread != null && gameThread.isAlive()) {
                long frameStart = System.currentTimeMillis();
                // With autoScroll false, the credits repaint every tick. Otherwise only after a
                // key press has set needsRepaint.
                if (needsRepaint || !autoScroll) {
                    repaint();
                    needsRepaint = false;
                }

                // The credits rise 2 pixels per 100 ms tick, about 20 pixels per second. Once the
                // text has scrolled past maxScroll, it restarts from the bottom edge.
                if (screenState == 6 && !autoScroll) {
                    scrollTop -= 2;
                    if (contentHeight < maxScroll) {
                        scrollTop = getHeight();
                    }
                }

                // targetScroll tracks scrollTop, so switching back to mode 1 does not jump to an
                // old target.
                targetScroll = scrollTop;
                long elapsed;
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
     * The thread is created only when gameThread is null. An existing thread just sees the new
     * threadMode on its next check.
     */
    private void startLoop(boolean menuMode) {
        if (menuMode) {
            threadMode = 1;
            autoScroll = true;
        } else {
            threadMode = 2;
            autoScroll = false;
        }

        if (gameThread != null) {
            return;
        }

        gameThread = new Thread(this);
        gameThread.start();
    }

    public TankGameCanvas() {
        super(false);
        this.openedFromGame = false;
        this.canRestart = false;
        this.upHeld = false;
        this.downHeld = false;
        this.frameCount = 0;
        this.secretKeyCount = 0;
        // Flag slots used by this class are 1 (sound), 2 and 3 (the two on/off options), and 5
        // (music). Slots 0 and 4 are never read here.
        this.optionFlags = new boolean[]{false, true, true, true, true, Globals.musicEnabled};
        this.saveMode = false;
        this.mainMenu = new String[]{Globals.startGameText, Globals.sendToFriendText, Globals.locationsLabel, Globals.settingsText, Globals.aboutGameText, Globals.helpText, Globals.exitText};
        this.pauseMenu = new String[]{Globals.startCampaignText, Globals.onlineLevelsText, Globals.loadGameText, Globals.recordsText, Globals.quickStartLabel, Globals.gameModeText, Globals.backText};
        this.optionsMenu = new String[]{Globals.volumeLabel, Globals.vibrationLabel, Globals.extraOptionLabel, Globals.soundOnText, Globals.configureKeysText, Globals.resetSettingsText, Globals.backText};
        // Six save slots plus a back item at index 6. handleLoadGame depends on index 6 being the
        // back item. Slots still showing emptySlotText count as empty.
        this.saveSlotLabels = new String[]{Globals.emptySlotText, Globals.emptySlotText, Globals.emptySlotText, Globals.emptySlotText, Globals.emptySlotText, Globals.emptySlotText, Globals.backText};
        this.soundMenu = new String[]{Globals.yesText, Globals.noText};
        this.onlineMenu = new String[]{Globals.continueText, Globals.goToWorkshopText, Globals.settingsText, Globals.helpText, Globals.exitToMainMenuText};
        this.confirmMenu = new String[]{Globals.sendSmsText, Globals.enterKeyText, Globals.changeCountryText, Globals.backText};
        this.creditsMenu = new String[]{Globals.yesText, Globals.noText};
        this.creditsLines = new String[0];
        this.backOnlyMenu = new String[]{Globals.backText};
        this.playMenu = new String[]{Globals.letsGoText};
        this.controlsMenu = new String[]{Globals.enterPhoneNumberText, Globals.backText};
        this.optionsSubMenu = new String[]{Globals.backText};
        this.slotMenu = new String[]{Globals.backText};
        // The 18 rows match the key config screen. Rows 0-15 are bindings, row 16 saves and row 17
        // reverts. paintMenu draws key columns only for rows before the last two.
        this.keyConfigMenu = new String[]{Globals.controlsLeftText, Globals.controlsRightText, Globals.controlsUpText, Globals.controlsDownText, Globals.controlsFireText, Globals.leftSoftKeyText, Globals.rightSoftKeyText, Globals.inGameMoveText, Globals.inGameFireText, Globals.inGamePauseText, Globals.previousWeaponText, Globals.nextWeaponText, Globals.reverseText, Globals.workshopSelectText, Globals.workshopBuyText, Globals.quickExitText, Globals.saveKeysLabel, Globals.noText};
        this.selectedIndex = 0;
        this.screenState = 0;
        this.menuItems = this.mainMenu;
        this.menuSelection = 0;
        this.nextState = 0;
        this.nextMenuItems = this.mainMenu;
        this.keyMode = 0;
        this.returnState = 0;
        this.scrollTop = 0;
        this.targetScroll = 0;
        this.contentHeight = 0;
        this.slotScroll = 0;
        this.lastItemY = 0;
        // -100 is a "no cursor yet" marker. The first paint of the main menu places the cursor
        // directly on the selected row instead of easing in from the top.
        this.cursorY = -100;
        this.selectedY = 0;
        this.menuX = 0;
        this.targetX = 0;
        this.maxScroll = 0;
        this.needsRepaint = false;
        this.threadMode = 0;
        this.autoScroll = false;
        this.keyAssignPending = false;
        this.transitionTimer = 0;
        this.showDialog = false;
        this.showExit = false;
        this.onlineArg = "";
        this.currentScreen = "";
        this.onlineType = 'a';
        this.layoutMode = 'a';
        this.onlineId = 0;
        // Full screen mode is set before reading the size, so screenWidth and screenHeight reflect
        // the whole display.
        setFullScreenMode(true);
        if (Globals.fontSprite == null) {
            Globals.loadImages2();
        }

        if (Globals.display != null) {
            Globals.display.setCurrent(this);
        }

        Globals.screenHeight = getHeight();
        Globals.screenWidth = getWidth();
    }

    /**
     * inGameMenu opens the in-game menu (state 8). loadFromGame opens the save slots in saving
     * mode (state 4). Neither gives the main menu with its intro music. allowRestart decides
     * whether the restart item reloads saved state or shows state 12.
     */
    public final void startGame(boolean inGameMenu, boolean loadFromGame, boolean allowRestart) {
        this.openedFromGame = loadFromGame;
        this.canRestart = allowRestart;
        // Level 3 routes paint and key events to this canvas's menu code.
        Globals.level = 3;
        if (Globals.game != null) {
            Globals.game.exitRequested = true;
            Globals.game.loopThread = null;
            Globals.stopMusic();
        }

        if (Globals.musicEnabled) {
            this.optionsMenu[3] = Globals.soundOnText;
        } else {
            this.optionsMenu[3] = Globals.soundOffText;
        }

        // Row height is chosen once, from screen height. Over 210 pixels gives 16 rows and 14
        // pixel lines, 160-210 gives 14/12, and under 160 gives 12/12.
        if (Globals.comboCount == 0) {
            if (getHeight() > 210) {
                Globals.comboCount = 16;
                Globals.lineHeight = 14;
            } else {
                Globals.comboCount = getHeight() >= 160 ? 14 : 12;
                Globals.lineHeight = 12;
            }
        }

        if (inGameMenu) {
            this.menuItems = this.onlineMenu;
            this.screenState = 8;
            this.selectedIndex = 0;
        } else if (loadFromGame) {
            this.loadSaves();
            // The current state is remembered so advanceScreen can return to the menu that opened
            // the save list.
            this.returnState = this.screenState;
            this.screenState = 4;
            this.selectedIndex = 0;
            this.menuItems = this.saveSlotLabels;
            this.saveMode = true;
        } else {
            new MidiPlayer(2, 0L, "intro.mid");
            this.menuItems = this.mainMenu;
            this.screenState = 0;
            this.selectedIndex = 0;
        }

        this.contentHeight = 0;
        // maxScroll is the top margin that scrolled text rests at: 70 pixels on tall screens, 7
        // otherwise. It also caps upward scrolling in handleScroll.
        this.maxScroll = getHeight() > 210 ? 70 : 7;
        // The menu column is 126 pixels wide, and menuX + 63 is its centre. On a 176 pixel screen
        // menuX is 25 and text is centred at 88.
        this.targetX = getWidth() / 2 - 63;
        this.menuX = getWidth() / 2 - 63;
        System.gc();
        this.startLoop(true);
        repaint();
    }

    /**
     * Each state sets selectedY here, and the loop thread eases the cursor toward it. States that
     * need no cursor park it at screenHeight + 5, just below the screen.
     */
    private void paintMenu(Graphics graphics) {
        boolean fullBackground;
        // These states draw text pages or lists over a partial background. The others get the full
        // menu backdrop.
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

        int top = Globals.drawMenuBackground(graphics, 7 * Globals.comboCount + 3, getWidth(), getHeight(), true, fullBackground, false);
        // On the save list, key config and online screens the cursor sprite is drawn relative to
        // the slide offset. That keeps it at the left edge rather than beside the centred column.
        if (screenState != 4 && screenState != 15 && screenState != 19) {
            Globals.drawPlayerSprite(graphics, menuX, cursorY - 3, false);
        } else {
            Globals.drawPlayerSprite(graphics, menuX - (getWidth() / 2 - 63), cursorY - 3, true);
        }

        switch (screenState) {
            case 0: {
                // Blanking item 2 hides that entry. Rows after it move up because only non-empty
                // items advance the row counter.
                if (Globals.isPaused) {
                    menuItems[2] = "";
                }

                int row = 0;

                for (int index = 0; index < menuItems.length; ++index) {
                    // This compares references, so only the literal "" set above is skipped.
                    // handleNavigation uses the same test together with a length check.
                    if (menuItems[index] != "") {
                        Globals.drawText(menuItems[index], graphics, 0, menuX + 63, top + row * Globals.comboCount, index == selectedIndex ? 0 : 1, false, true);
                        if (index == selectedIndex) {
                            selectedY = top + row * Globals.comboCount;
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
                    Globals.drawText(menuItems[index], graphics, 0, menuX + 63, top + index * Globals.comboCount, index == selectedIndex ? 0 : 1, false, true);
                    if (index == selectedIndex) {
                        selectedY = top + index * Globals.comboCount;
                    }
                }

                contentHeight = 0;
                break;
            case 2:
                selectedY = Globals.screenHeight + 5;
                Globals.drawText(Globals.bestResultsText, graphics, 0, menuX + 63, top, 0, false, true);

                for (int rank = 0; rank < 5; ++rank) {
                    // The score column is shifted left by half the estimated width of the top
                    // score, at 6 pixels per character. For a top score of 1200 that is (4 + 3) *
                    // 6 / 2 = 21 pixels, so shorter scores line up under it.
                    Globals.drawText(String.valueOf(rank + 1) + ". " + String.valueOf(seq[rank]), graphics, 500, menuX + 63 - (String.valueOf(seq[0]).length() + 3) * 6 / 2 + 3, top + (rank + 1) * Globals.comboCount + 10, 1, false, false);
                }

                // High scores have no selectable items, and any key returns to state 1 in
                // keyPressed.
                return;
            case 3:
                for (int index = 0; index < menuItems.length; ++index) {
                    String label = menuItems[index];
                    switch (index) {
                        case 0:
                            // Volume is stored as 0-100 in steps of 10 and shown as 0-10.
                            label = label + ": " + (optionFlags[1] ? String.valueOf(Globals.maxHealth / 10) : Globals.offLabel);
                            break;
                        case 1:
                            label = label + ": " + (optionFlags[2] ? Globals.onLabel : Globals.offLabel);
                            break;
                        case 2:
                            label = label + ": " + (optionFlags[3] ? Globals.onLabel : Globals.offLabel);
                            break;
                        default:
                            break;
                    }

                    Globals.drawText(label, graphics, 0, menuX + 63, top + index * Globals.comboCount, index == selectedIndex ? 0 : 1, false, true);
                    if (index == selectedIndex) {
                        selectedY = top + index * Globals.comboCount;
                    }
                }

                contentHeight = 0;
                break;
            case 5: {
                int textBottom = Globals.drawText(Globals.resetSettingsWarningText, graphics, getWidth() > 200 ? 200 : getWidth(), menuX + 63, top, 1, true, true);

                for (int index = 0; index < menuItems.length; ++index) {
                    Globals.drawText(menuItems[index], graphics, 0, menuX + 63, textBottom + index * Globals.comboCount + 20, index == selectedIndex ? 0 : 1, false, true);
                    if (index == selectedIndex) {
                        selectedY = textBottom + index * Globals.comboCount + 20;
                    }
                }

                return;
            }
            case 6: {
                selectedY = Globals.screenHeight + 5;
                int textBottom = Globals.drawScrollableText(Globals.creditsText, graphics, getWidth(), getHeight(), 0, scrollTop, getWidth() / 2, maxScroll, true, true, autoScroll);
                Globals.drawMenuBackground(graphics, 7 * Globals.comboCount + 3, getWidth(), getHeight(), false, false, true);
                // contentHeight is the bottom of the credits text. The mode 2 loop compares it
                // with maxScroll to restart the scroll.
                contentHeight = textBottom;
                break;
            }
            case 7: {
                int textBottom = Globals.drawScrollableText(Globals.controlsHelpText, graphics, getWidth(), getHeight(), 30, scrollTop, 7, maxScroll, true, false, true);
                Globals.drawMenuBackground(graphics, 7 * Globals.comboCount + 3, getWidth(), getHeight(), false, false, true);
                contentHeight = textBottom + 30;
                if (selectedIndex == -1) {
                    selectedY = Globals.screenHeight + 5;
                }

                for (int index = 0; index < menuItems.length; ++index) {
                    Globals.drawText(menuItems[index], graphics, 0, getWidth() / 2, textBottom + index * Globals.comboCount + 14, index == selectedIndex ? 0 : 1, false, true);
                    if (index == selectedIndex) {
                        selectedY = textBottom + index * Globals.comboCount + 14;
                    }
                }

                return;
            }
            case 9: {
                int textBottom = Globals.drawScrollableText(Globals.registrationText, graphics, getWidth(), getHeight(), 60, scrollTop, 7, maxScroll, true, false, true);
                Globals.drawMenuBackground(graphics, 7 * Globals.comboCount + 3, getWidth(), getHeight(), false, false, true);
                contentHeight = textBottom + 90;
                lastItemY = textBottom + Globals.comboCount + 14;
                // Selection -1 means "reading the text". Once the first item scrolls to within 5
                // pixels of the bottom edge, the first item becomes selected automatically.
                if (selectedIndex == -1 && lastItemY < getHeight() - 5) {
                    selectedIndex = 0;
                }

                if (selectedIndex == -1) {
                    selectedY = Globals.screenHeight + 5;
                }

                int itemY = textBottom + 14;

                for (int index = 0; index < menuItems.length; ++index) {
                    Globals.drawText(menuItems[index], graphics, 0, getWidth() / 2, itemY, index == selectedIndex ? 0 : 1, false, true);
                    if (index == selectedIndex) {
                        selectedY = itemY;
                    }

                    // Items 0 and 1 are followed by an 8 pixel gap, which separates them from the
                    // rest.
                    itemY += Globals.comboCount;
                    if (index == 1) {
                        itemY += 8;
                    }
                }

                return;
            }
            case 10: {
                int textBottom = Globals.drawText(Globals.quitGameQuestionText, graphics, getWidth() > 200 ? 200 : getWidth(), menuX + 63, top, 1, true, true);

                for (int index = 0; index < menuItems.length; ++index) {
                    Globals.drawText(menuItems[index], graphics, 0, menuX + 63, textBottom + index * Globals.comboCount + 20, index == selectedIndex ? 0 : 1, false, true);
                    if (index == selectedIndex) {
                        selectedY = textBottom + index * Globals.comboCount + 20;
                    }
                }

                return;
            }
            case 11: {
                int textBottom = Globals.drawScrollableText(TextBox.bodyText, graphics, getWidth(), getHeight(), 35, scrollTop, 7, maxScroll, true, false, true);
                Globals.drawMenuBackground(graphics, 7 * Globals.comboCount + 3, getWidth(), getHeight(), false, false, true);
                contentHeight = textBottom + 35;
                lastItemY = textBottom + Globals.comboCount + 14;
                if (selectedIndex == -1 && lastItemY < getHeight() - 5) {
                    selectedIndex = 0;
                }

                if (selectedIndex == -1) {
                    selectedY = Globals.screenHeight + 5;
                }

                for (int index = 0; index < menuItems.length; ++index) {
                    Globals.drawText(menuItems[index], graphics, 0, getWidth() / 2, textBottom + index * Globals.comboCount + 14, index == selectedIndex ? 0 : 1, false, true);
                    if (index == selectedIndex) {
                        selectedY = textBottom + index * Globals.comboCount + 14;
                    }
                }

                return;
            }
            case 12: {
                int textBottom = Globals.drawText(Globals.returnToBaseText, graphics, getWidth() > 200 ? 200 : getWidth() - 7, menuX + 63, top, 1, true, true);

                for (int index = 0; index < menuItems.length; ++index) {
                    Globals.drawText(menuItems[index], graphics, 0, menuX + 63, textBottom + index * Globals.comboCount + 20, index == selectedIndex ? 0 : 1, false, true);
                    if (index == selectedIndex) {
                        selectedY = textBottom + index * Globals.comboCount + 20;
                    }
                }

                return;
            }
            case 13: {
                int textBottom = Globals.drawScrollableText(Globals.aboutCompanyText, graphics, getWidth(), getHeight(), 55, scrollTop, 7, maxScroll, true, false, true);
                Globals.drawMenuBackground(graphics, 7 * Globals.comboCount + 3, getWidth(), getHeight(), false, false, true);
                contentHeight = textBottom + 55;
                lastItemY = textBottom + Globals.comboCount + 14;
                if (selectedIndex == -1 && lastItemY < getHeight() - 5) {
                    selectedIndex = 0;
                }

                if (selectedIndex == -1) {
                    selectedY = Globals.screenHeight + 5;
                }

                for (int index = 0; index < menuItems.length; ++index) {
                    Globals.drawText(menuItems[index], graphics, 0, getWidth() / 2, textBottom + index * Globals.comboCount + 14, index == selectedIndex ? 0 : 1, false, true);
                    if (index == selectedIndex) {
                        selectedY = textBottom + index * Globals.comboCount + 14;
                    }
                }

                return;
            }
            case 14: {
                int textBottom = Globals.drawScrollableText(Globals.inviteFriendText, graphics, getWidth(), getHeight(), 50, scrollTop, 7, maxScroll, true, false, true);
                Globals.drawMenuBackground(graphics, 7 * Globals.comboCount + 3, getWidth(), getHeight(), false, false, true);
                contentHeight = textBottom + 50;
                lastItemY = textBottom + Globals.comboCount + 14;
                if (selectedIndex == -1 && lastItemY < getHeight() - 5) {
                    selectedIndex = 0;
                }

                if (selectedIndex == -1) {
                    selectedY = Globals.screenHeight + 5;
                }

                for (int index = 0; index < menuItems.length; ++index) {
                    Globals.drawText(menuItems[index], graphics, 0, getWidth() / 2, textBottom + index * Globals.comboCount + 14, index == selectedIndex ? 0 : 1, false, true);
                    if (index == selectedIndex) {
                        selectedY = textBottom + index * Globals.comboCount + 14;
                    }
                }

                return;
            }
            case 15: {
                // Rows scroll with scrollTop, which starts at 14 on entry, so the header sits 14
                // pixels from the top before any scrolling.
                int headerY = scrollTop + 0 * Globals.comboCount + 14;
                Globals.drawText(Globals.generalControlsTitle, graphics, getWidth(), 5, headerY, 2, false, false);
                int rowY = headerY + Globals.comboCount;

                for (int row = 0; row < menuItems.length; ++row) {
                    Globals.drawText(menuItems[row], graphics, getWidth(), 5, rowY, row == selectedIndex ? 0 : 1, false, false);
                    // The last two rows are the save and revert actions and have no key columns.
                    if (row < menuItems.length - 2) {
                        // -10000 means unassigned, -20000 means waiting for a key press
                        int keyCode = -10000;
                        switch (row) {
                            case 0:
                                keyCode = Globals.keyArrowLeft;
                                break;
                            case 1:
                                keyCode = Globals.keyArrowRight;
                                break;
                            case 2:
                                keyCode = Globals.keyArrowUp;
                                break;
                            case 3:
                                keyCode = Globals.keyArrowDown;
                                break;
                            case 4:
                                keyCode = Globals.keyOk;
                                break;
                            case 5:
                                keyCode = Globals.keySoftLeft;
                                break;
                            case 6:
                                keyCode = Globals.keySoftRight;
                                break;
                            case 7:
                                keyCode = Globals.pointerX;
                                break;
                            case 8:
                                keyCode = Globals.pointerY;
                                break;
                            case 9:
                                keyCode = Globals.dragStartX;
                                break;
                            case 10:
                                keyCode = Globals.dragStartY;
                                break;
                            case 11:
                                keyCode = Globals.releaseX;
                                break;
                            case 12:
                                keyCode = Globals.releaseY;
                                break;
                            case 13:
                                keyCode = Globals.altKeyRight;
                                break;
                            case 14:
                                keyCode = Globals.altKeyFire;
                                break;
                            case 15:
                                keyCode = Globals.altKeyLeft;
                                break;
                            default:
                                break;
                        }

                        // Codes without a special name are shown as their absolute value. The MIDP
                        // digit, '*' and '#' codes (48-57, 42, 35) show as "#" plus the key face.
                        String keyName = String.valueOf(Math.abs(keyCode));
                        switch (keyCode) {
                            case -10000:
                                keyName = "-";
                                break;
                            case 35:
                                keyName = "##";
                                break;
                            case 42:
                                keyName = "#*";
                                break;
                            case 48:
                                keyName = "#0";
                                break;
                            case 49:
                                keyName = "#1";
                                break;
                            case 50:
                                keyName = "#2";
                                break;
                            case 51:
                                keyName = "#3";
                                break;
                            case 52:
                                keyName = "#4";
                                break;
                            case 53:
                                keyName = "#5";
                                break;
                            case 54:
                                keyName = "#6";
                                break;
                            case 55:
                                keyName = "#7";
                                break;
                            case 56:
                                keyName = "#8";
                                break;
                            case 57:
                                keyName = "#9";
                                break;
                            default:
                                break;
                        }

                        if (keyCode != -20000) {
                            // The first key column is right-aligned near the right edge. It is
                            // highlighted only when keyMode 0 and this row is selected.
                            Globals.drawText(keyName, graphics, getWidth(), getWidth() - 42 - 5 + 12, rowY, keyMode == 0 && row == selectedIndex ? 0 : 1, false, true);
                        }

                        switch (row) {
                            case 0:
                                keyCode = Globals.digitKey4;
                                break;
                            case 1:
                                keyCode = Globals.digitKey6;
                                break;
                            case 2:
                                keyCode = Globals.digitKey2;
                                break;
                            case 3:
                                keyCode = Globals.digitKey8;
                                break;
                            case 4:
                                keyCode = Globals.digitKey5;
                                break;
                            case 5:
                                keyCode = Globals.digitKey1;
                                break;
                            case 6:
                                keyCode = Globals.digitKey3;
                                break;
                            case 7:
                                keyCode = Globals.digitKey7;
                                break;
                            case 8:
                                keyCode = Globals.digitKey9;
                                break;
                            case 9:
                                keyCode = Globals.digitKey3Alt;
                                break;
                            case 10:
                                keyCode = Globals.keyStar;
                                break;
                            case 11:
                                keyCode = Globals.keyHash;
                                break;
                            case 12:
                                keyCode = Globals.digitKey0;
                                break;
                            case 13:
                                keyCode = Globals.digitKey6Alt;
                                break;
                            case 14:
                                keyCode = Globals.digitKey5Alt;
                                break;
                            case 15:
                                keyCode = Globals.digitKey1Alt;
                                break;
                            default:
                                break;
                        }

                        keyName = String.valueOf(Math.abs(keyCode));
                        switch (keyCode) {
                            case -10000:
                                keyName = "-";
                                break;
                            case 35:
                                keyName = "##";
                                break;
                            case 42:
                                keyName = "#*";
                                break;
                            case 48:
                                keyName = "#0";
                                break;
                            case 49:
                                keyName = "#1";
                                break;
                            case 50:
                                keyName = "#2";
                                break;
                            case 51:
                                keyName = "#3";
                                break;
                            case 52:
                                keyName = "#4";
                                break;
                            case 53:
                                keyName = "#5";
                                break;
                            case 54:
                                keyName = "#6";
                                break;
                            case 55:
                                keyName = "#7";
                                break;
                            case 56:
                                keyName = "#8";
                                break;
                            case 57:
                                keyName = "#9";
                                break;
                            default:
                                break;
                        }

                        if (keyCode != -20000) {
                            Globals.drawText(keyName, graphics, getWidth(), getWidth() - 18 - 5 + 12, rowY, keyMode == 1 && row == selectedIndex ? 0 : 1, false, true);
                        }
                    }

                    if (row == selectedIndex) {
                        selectedY = rowY;
                        // A selected row that comes within 30 pixels of the top, or 40 of the
                        // bottom, nudges the list by one row per repaint. targetScroll never goes
                        // above 0, so the list never scrolls down past its start.
                        if (rowY < 30) {
                            targetScroll += Globals.comboCount;
                            if (targetScroll > 0) {
                                targetScroll = 0;
                            }
                        }

                        if (rowY > getHeight() - 40) {
                            targetScroll -= Globals.comboCount;
                        }
                    }

                    rowY += Globals.comboCount;
                    // Section headers follow row 6 (in-game keys) and row 12 (workshop keys), each
                    // taking two rows of space. Row 15 is followed by a single blank row before
                    // the action rows.
                    if (row == 6) {
                        rowY += Globals.comboCount;
                        Globals.drawText(Globals.inGameControlsTitle, graphics, getWidth(), 5, rowY, 2, false, false);
                        rowY += Globals.comboCount;
                    } else if (row == 12) {
                        rowY += Globals.comboCount;
                        Globals.drawText(Globals.workshopControlsTitle, graphics, getWidth(), 5, rowY, 2, false, false);
                        rowY += Globals.comboCount;
                    } else if (row == 15) {
                        rowY += Globals.comboCount;
                    }
                }

                contentHeight = 0;
                break;
            }
            case 16: {
                int textBottom = Globals.drawScrollableText(Globals.locationInfoText, graphics, getWidth(), getHeight(), 60, scrollTop, 7, maxScroll, true, false, true);
                // The height counts every item. That lets handleScroll decide whether the list
                // fits on screen.
                contentHeight = textBottom + 30 + Globals.comboCount * menuItems.length;
                lastItemY = textBottom + Globals.comboCount + 14;
                if (selectedIndex == -1 && lastItemY < getHeight() - 5) {
                    selectedIndex = 0;
                }

                if (selectedIndex == -1) {
                    selectedY = Globals.screenHeight + 5;
                }

                for (int index = 0; index < menuItems.length; ++index) {
                    // Items that would sit above maxScroll are not drawn, so they never overlap
                    // the text scrolled under the top margin.
                    if (textBottom + index * Globals.comboCount + 14 > maxScroll) {
                        Globals.drawText(menuItems[index], graphics, 0, getWidth() / 2, textBottom + index * Globals.comboCount + 14, index == selectedIndex ? 0 : 1, false, true);
                    }

                    if (index == selectedIndex) {
                        selectedY = textBottom + index * Globals.comboCount + 14;
                    }
                }

                Globals.drawMenuBackground(graphics, 7 * Globals.comboCount + 3, getWidth(), getHeight(), false, false, true);
                // This recomputes the row position from the index alone. It overrides the values
                // set inside the loop, including the off-screen marker for -1.
                if (selectedIndex <= menuItems.length) {
                    selectedY = textBottom + Globals.comboCount * selectedIndex + 14;
                } else {
                    selectedY = Globals.screenHeight + 5;
                }

                // Keep the selected location on screen by scrolling two lines down when it nears
                // the bottom, or three lines up (capped at maxScroll) when it nears the top
                // margin.
                if (selectedY > getHeight() - 20 && selectedIndex > 1) {
                    targetScroll -= Globals.lineHeight * 2;
                    return;
                }

                if (selectedY < maxScroll + 20) {
                    targetScroll += Globals.lineHeight * 3;
                    if (targetScroll > maxScroll) {
                        targetScroll = maxScroll;
                        return;
                    }
                }

                return;
            }
            case 17: {
                int textBottom = Globals.drawScrollableText(Globals.emptyText, graphics, getWidth(), getHeight(), 60, scrollTop, 7, maxScroll, true, false, true);
                Globals.drawMenuBackground(graphics, 7 * Globals.comboCount + 3, getWidth(), getHeight(), false, false, true);
                contentHeight = textBottom + 30;
                lastItemY = textBottom + Globals.comboCount + 14;
                if (selectedIndex == -1 && lastItemY < getHeight() - 5) {
                    selectedIndex = 0;
                }

                if (selectedIndex == -1) {
                    selectedY = Globals.screenHeight + 5;
                }

                for (int index = 0; index < menuItems.length; ++index) {
                    Globals.drawText(menuItems[index], graphics, 0, getWidth() / 2, textBottom + index * Globals.comboCount + 14, index == selectedIndex ? 0 : 1, false, true);
                    if (index == selectedIndex) {
                        selectedY = textBottom + index * Globals.comboCount + 14;
                    }
                }

                return;
            }
            case 18:
                // The loading text's "[C]" token is filled with bonusScore. Its drawn height plus
                // 30 becomes contentHeight.
                contentHeight = Globals.drawText(Globals.replaceSizeToken("[C]", Globals.loadingText, Globals.bonusScore), graphics, getWidth(), menuX + 63, top + 15, 1, true, true) + 30;
                selectedY = Globals.screenHeight + 5;
                return;
            case 19:
                // 'a' is a list page with a header, 'b' a text page followed by links
                if (layoutMode == 'a') {
                    int headerY = scrollTop + 0 * Globals.comboCount + 14;
                    Globals.drawText(Globals.levelsLabel, graphics, getWidth(), 5, headerY, 2, false, false);
                    if (Globals.lineCount > 0) {
                        headerY += Globals.comboCount * Globals.lineCount;
                    }

                    int rowY = headerY + Globals.comboCount * 2;

                    for (int row = 0; row < menuItems.length; ++row) {
                        // Only the last five rows get the "[C]" token replacement. Earlier rows
                        // are drawn as received.
                        if (row < menuItems.length - 5) {
                            Globals.drawText(menuItems[row], graphics, getWidth(), 5, rowY, row == selectedIndex ? 0 : 1, false, false);
                        } else {
                            Globals.drawText(Globals.replaceSizeToken("[C]", menuItems[row], Globals.bonusScore), graphics, getWidth(), 5, rowY, row == selectedIndex ? 0 : 1, false, false);
                        }

                        if (row == selectedIndex) {
                            selectedY = rowY;
                            if (rowY < 30) {
                                targetScroll += Globals.comboCount;
                                if (targetScroll > 0) {
                                    targetScroll = 0;
                                }
                            }

                            if (rowY > getHeight() - 40) {
                                targetScroll -= Globals.comboCount;
                            }
                        }

                        // Each row advances by lineCount extra rows when that is set, plus one row
                        // and 3 pixels.
                        if (Globals.lineCount > 0) {
                            rowY += Globals.comboCount * Globals.lineCount;
                        }

                        rowY += Globals.comboCount + 3;
                    }

                    contentHeight = 0;
                    int listBottom = rowY;
                    // The thumb is one eighth of the track, which starts 9 pixels down. Example:
                    // height 208, list length 400 (listBottom - scrollTop), scrollTop -96. Then
                    // thumb = 24, and thumbY = 96 * 175 / 192 = 87, so the thumb is drawn at y =
                    // 96.
                    int thumbHeight = (getHeight() - 9) / 8;
                    int thumbY = listBottom > getHeight()
                            ? -scrollTop * (getHeight() - 9 - thumbHeight) / (listBottom - scrollTop - getHeight())
                            : getHeight() - 9 - thumbHeight;
                    // The bar appears only when the list is longer than the screen or has been
                    // scrolled.
                    if (listBottom > getHeight() || scrollTop < 0) {
                        graphics.setColor(50, 0, 0);
                        graphics.fillRect(getWidth() - 3, 0, 3, getHeight());
                        graphics.setColor(255, 255, 255);
                        graphics.fillRect(getWidth() - 3, thumbY + 9, 2, thumbHeight);
                    }
                } else if (layoutMode == 'b') {
                    int textBottom = Globals.drawScrollableText(Globals.emptyText2, graphics, getWidth(), getHeight(), 60, scrollTop, 7, 0, true, false, true);
                    contentHeight = textBottom + 40 + Globals.comboCount * menuItems.length;
                    lastItemY = textBottom + Globals.comboCount + 25;
                    if (selectedIndex == -1 && lastItemY < getHeight() - 5) {
                        selectedIndex = 0;
                    }

                    if (selectedIndex == -1) {
                        selectedY = Globals.screenHeight + 5;
                    }

                    for (int index = 0; index < menuItems.length; ++index) {
                        Globals.drawText(menuItems[index], graphics, getWidth(), 5, textBottom + index * (Globals.comboCount + 3) + 25, index == selectedIndex ? 0 : 1, false, false);
                        if (index == selectedIndex) {
                            selectedY = textBottom + index * (Globals.comboCount + 3) + 25;
                        }
                    }
                }

                // The busy icon (frame 12) takes priority over the exit icon (frame 21). Both use
                // the bottom-right corner.
                if (showDialog) {
                    Globals.iconSprite.setFrame(12);
                    Globals.iconSprite.setPosition(getWidth() - 20, getHeight() - 20);
                    Globals.iconSprite.paint(graphics);
                    return;
                }

                if (showExit) {
                    Globals.iconSprite.setFrame(21);
                    Globals.iconSprite.setPosition(getWidth() - 20, getHeight() - 20);
                    Globals.iconSprite.paint(graphics);
                    return;
                }

                return;
            default:
                return;
        }
    }

    /**
     * Globals.level decides which component draws this canvas. Only level 3 uses the menu painter
     * in this class.
     */
    public final void paint(Graphics graphics) {
        switch (Globals.level) {
            case 1:
                Globals.hud.paint(graphics);
                break;
            case 2:
                Globals.game.render(graphics);
                break;
            case 3:
                paintMenu(graphics);
                break;
            case 4:
                Globals.gameCanvas.draw(graphics);
                break;
            case 5:
                Globals.pinCanvas.paint(graphics);
                break;
            case 6:
                Globals.resourceLoader.paint(graphics);
                break;
            default:
                break;
        }

    }

    /**
     * Up and down move the selection with wrap-around. Left and right pick keyMode 0 or 1, the key
     * column edited on the config screen. Up/down are matched by MIDP game action (UP 1, DOWN 6)
     * or by any of their bound keys.
     */
    private void handleNavigation(int keyCode) {
        int gameAction;
        if ((gameAction = getGameAction(keyCode)) == 1 || keyCode == Globals.keyUp || keyCode == Globals.keyArrowUp || keyCode == Globals.digitKey2) {
            // Move up to the previous selectable item, wrapping around to the bottom
            int start = selectedIndex != 0 ? selectedIndex : menuItems.length;

            while (true) {
                selectedIndex = start - 1;

                do {
                    if (menuItems[selectedIndex] != "" && menuItems[selectedIndex].length() != 0 && (menuItems[selectedIndex].length() <= 0 || menuItems[selectedIndex].charAt(0) != ' ' && menuItems[selectedIndex].charAt(0) != '_')) {
                        return;
                    }

                    --selectedIndex;
                } while (selectedIndex >= 0);

                start = menuItems.length;
            }
        }

        if (gameAction == 6 || keyCode == Globals.keyDown || keyCode == Globals.keyArrowDown || keyCode == Globals.digitKey8) {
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

        if (gameAction != 2 && keyCode != Globals.keyLeft && keyCode != Globals.keyArrowLeft && keyCode != Globals.digitKey4) {
            if (gameAction != 5 && keyCode != Globals.keyRight && keyCode != Globals.keyArrowRight && keyCode != Globals.digitKey6) {
                return;
            }

            // Right (game action 5) selects the second key column. Left (game action 2) selects
            // the first.
            keyMode = 1;
        } else {
            keyMode = 0;
        }
    }

    /**
     * Used on text pages. Up/down move the selection only while the page fits on screen, or on the
     * location list. Otherwise they scroll by two lines, and upward scrolling stops at maxScroll.
     */
    private void handleScroll(int keyCode) {
        int gameAction;
        if ((gameAction = getGameAction(keyCode)) != 1 && keyCode != Globals.keyUp && keyCode != Globals.keyArrowUp && keyCode != Globals.digitKey2) {
            if (gameAction == 6 || keyCode == Globals.keyDown || keyCode == Globals.keyArrowDown || keyCode == Globals.digitKey8) {
                if (contentHeight > getHeight()) {
                    // On the location list, down moves the selection until it nears the bottom
                    // edge or reaches the last item, then scrolls instead.
                    if (screenState != 16 || selectedY >= getHeight() - 20 || selectedIndex >= menuItems.length - 1) {
                        targetScroll -= Globals.lineHeight * 2;
                        return;
                    }

                    ++selectedIndex;
                    if (selectedIndex != -1) {
                        // Unselectable items are skipped, but the search stops at the last item
                        // even when that one is unselectable.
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
                while (selectedIndex > 0 && (menuItems[selectedIndex] == "" || menuItems[selectedIndex].length() == 0 || menuItems[selectedIndex].length() > 0 && (menuItems[selectedIndex].charAt(0) == ' ' || menuItems[selectedIndex].charAt(0) == '_'))) {
                    --selectedIndex;
                }
            }
        } else {
            targetScroll += Globals.lineHeight * 2;
            if (targetScroll > maxScroll) {
                targetScroll = maxScroll;
                return;
            }
        }
    }

    private void handleSelect(int keyCode) {
        int gameAction = getGameAction(keyCode);
        // Both select keys (game action FIRE 8 and the bound fire/soft keys) also pass through
        // handleNavigation first. So a key bound to both navigation and select does both.
        System.gc();
        this.handleNavigation(keyCode);
        if (gameAction == 8 || keyCode == Globals.keyFire || keyCode == Globals.keyOk || keyCode == Globals.digitKey5 || keyCode == Globals.keySoftRight || keyCode == Globals.digitKey3) {
            switch (selectedIndex) {
                case 0:
                    nextState = 1;
                    menuSelection = 0;
                    nextMenuItems = pauseMenu;
                    targetX = -176;
                    return;
                case 1:
                    nextState = 14;
                    menuSelection = -1;
                    nextMenuItems = controlsMenu;
                    targetX = -176;
                    scrollTop = maxScroll;
                    targetScroll = maxScroll;
                    return;
                case 2:
                    Globals.loadLevel(Globals.currentLevel);
                    nextMenuItems = null;
                    // A level whose stored number equals (killTable + 255) * 8 for its index goes
                    // to screen 9 with filled templates. Otherwise currentLevel is reset to -1 and
                    // the location list is opened.
                    if (Globals.currentLevel != -1 && Globals.levelNumbers[Globals.currentLevel] == (Globals.killTable[Globals.currentLevel] + 255) * 8) {
                        fillTemplates();
                        nextState = 9;
                        menuSelection = -1;
                        nextMenuItems = confirmMenu;
                    } else {
                        Globals.currentLevel = -1;
                        slotScroll = maxScroll;
                        MainCanvas.refresh();
                        nextMenuItems = null;
                        // The list holds all levelNames, then the otherKingdomTitle entry, then
                        // the back item. Selecting index frameCounter opens screen 17.
                        nextMenuItems = new String[Globals.frameCounter + 2];

                        for (int index = 0; index < Globals.frameCounter; ++index) {
                            nextMenuItems[index] = Globals.levelNames[index];
                        }

                        nextMenuItems[Globals.frameCounter] = Globals.otherKingdomTitle;
                        nextMenuItems[Globals.frameCounter + 1] = Globals.backText;
                        nextState = 16;
                        // currentLevel was just set to -1 above, so this path always starts on the
                        // first location.
                        if (Globals.currentLevel > -1) {
                            menuSelection = Globals.currentLevel;
                        } else {
                            menuSelection = 0;
                        }
                    }

                    targetX = -176;
                    scrollTop = maxScroll;
                    targetScroll = maxScroll;
                    return;
                case 3:
                    optionFlags[1] = Globals.isLoading;
                    optionFlags[2] = Globals.readBooleanRecord("options", 3, optionFlags[2]);
                    optionFlags[3] = Globals.readBooleanRecord("options", 4, optionFlags[3]);
                    Globals.vibrationOn = optionFlags[3];
                    returnState = screenState;
                    nextState = 3;
                    menuSelection = 0;
                    nextMenuItems = optionsMenu;
                    targetX = -176;
                    return;
                // The credits switch screens immediately, with no slide, and start thread mode 2.
                // Their text starts at the bottom edge and rises.
                case 4:
                    selectedY = getHeight() + 5;
                    cursorY = selectedY;
                    targetX = getWidth() / 2 - 63;
                    menuX = targetX;
                    screenState = 6;
                    selectedIndex = 0;
                    menuItems = creditsLines;
                    scrollTop = getHeight();
                    targetScroll = getHeight();
                    this.autoScroll = false;
                    new MidiPlayer(2, 0L, "about.mid");
                    startLoop(false);
                    return;
                case 5:
                    returnState = screenState;
                    menuSelection = 0;
                    nextMenuItems = optionsSubMenu;
                    nextState = 7;
                    targetX = -176;
                    scrollTop = maxScroll;
                    targetScroll = maxScroll;
                    return;
                case 6:
                    Globals.stopMusic();
                    ((MIDlet) Globals.midlet).notifyDestroyed();
                    break;
                default:
                    break;
            }
        }

    }

    private void handleMenuSelect(int keyCode) {
        handleNavigation(keyCode);
        int gameAction;
        if ((gameAction = getGameAction(keyCode)) == 8 || keyCode == Globals.keyFire || keyCode == Globals.keyOk || keyCode == Globals.digitKey5 || keyCode == Globals.keySoftRight || keyCode == Globals.digitKey3) {
            switch (selectedIndex) {
                case 0:
                    Globals.loadMap(0, null);
                    nextState = 11;
                    menuSelection = -1;
                    nextMenuItems = playMenu;
                    targetX = -176;
                    scrollTop = maxScroll;
                    targetScroll = maxScroll;
                    return;
                case 1:
                    nextState = 18;
                    menuSelection = 0;
                    scrollTop = maxScroll;
                    targetScroll = maxScroll;
                    targetX = -176;
                    // 50 frames of about 35 ms each show the loading screen for roughly 1.75
                    // seconds before the menu fetch.
                    transitionTimer = 50;
                    return;
                case 2:
                    loadSaves();
                    returnState = screenState;
                    nextState = 4;
                    menuSelection = 0;
                    nextMenuItems = saveSlotLabels;
                    saveMode = false;
                    targetX = -176;
                    return;
                case 3: {
                    // Record i of "high-scores" fills seq[i - 1]. Records that are empty or
                    // missing leave that rank at 0.
                    this.seq = new int[5];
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
                                this.seq[recordId - 1] = data.readInt();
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

                    nextState = 2;
                    menuSelection = selectedIndex;
                    nextMenuItems = menuItems;
                    targetX = -176;
                    return;
                }
                case 4:
                    Globals.game.startLevel(false, true, false, false, 0);
                    return;
                case 5:
                    Globals.resourceLoader = new ResourceLoader();
                    return;
                case 6:
                    advanceScreen();
                    break;
                default:
                    break;
            }
        }

    }

    private void toggleSound() {
        // Slot 1 mirrors Globals.isLoading. Turning sound on restarts the music: the current
        // level's track in game, otherwise the intro.
        optionFlags[1] = !optionFlags[1];
        Globals.isLoading = optionFlags[1];
        if (optionFlags[1]) {
            if (Globals.level == 2) {
                String track = Globals.getString(Globals.game.levelIndex);
                new MidiPlayer(2, 0L, track);
                return;
            }

            new MidiPlayer(2, 0L, "intro.mid");
            return;
        }

        Globals.stopMusic();
    }

    private void toggleVibrate() {
        optionFlags[2] = !optionFlags[2];
        // The vibrate flag is stored as options record 3 (read back at start), and the display
        // vibrates for 500 ms as feedback when it is switched on.
        Globals.writeBooleanRecord("options", 3, optionFlags[2]);
        Globals.soundOn2 = optionFlags[2];
        if (optionFlags[2]) {
            Globals.display.vibrate(500);
        }

    }

    private void handleOptionsSelect(int keyCode) {
        handleNavigation(keyCode);
        int gameAction;
        if ((gameAction = getGameAction(keyCode)) == 8 || keyCode == Globals.keyFire || keyCode == Globals.keyOk || keyCode == Globals.digitKey5 || keyCode == Globals.keySoftRight || keyCode == Globals.digitKey3) {
            switch (selectedIndex) {
                case 0:
                    toggleSound();
                    return;
                case 1:
                    toggleVibrate();
                    return;
                case 2:
                    optionFlags[3] = !optionFlags[3];
                    Globals.writeBooleanRecord("options", 4, optionFlags[3]);
                    Globals.vibrationOn = optionFlags[3];
                    return;
                case 3:
                    optionFlags[5] = !optionFlags[5];
                    Globals.musicEnabled = optionFlags[5];
                    Globals.writeBooleanRecord("options", 6, optionFlags[5]);
                    if (optionFlags[5]) {
                        this.optionsMenu[3] = Globals.soundOnText;
                        return;
                    }

                    this.optionsMenu[3] = Globals.soundOffText;
                    return;
                case 4:
                    nextState = 15;
                    menuSelection = 0;
                    nextMenuItems = keyConfigMenu;
                    scrollTop = 14;
                    targetScroll = 14;
                    targetX = -176;
                    return;
                case 5:
                    nextState = 5;
                    menuSelection = 1;
                    nextMenuItems = soundMenu;
                    targetX = -176;
                    return;
                case 6:
                    advanceScreen();
                    break;
                default:
                    break;
            }

            return;
        }

        // With the hidden mode active, right opens the popup before the volume handling below is
        // reached.
        if ((keyCode == Globals.keyArrowRight || keyCode == Globals.digitKey6) && secretMode) {
            new Popup(this);
            return;
        }

        // Left and right change the volume on the first row
        if (selectedIndex == 0) {
            if (keyCode != Globals.keyArrowLeft && keyCode != Globals.digitKey4) {
                if (keyCode == Globals.keyArrowRight || keyCode == Globals.digitKey6) {
                    Globals.maxHealth += 10;
                    if (Globals.maxHealth > 100) {
                        Globals.maxHealth = 100;
                    }

                    // Raising the volume from 0 turns sound back on. Lowering it to 0 turns sound
                    // off instead of only setting the volume.
                    if (Globals.maxHealth > 0 && !optionFlags[1]) {
                        toggleSound();
                    }

                    Globals.setMusicVolume(Globals.maxHealth);
                }
            } else {
                Globals.maxHealth -= 10;
                if (Globals.maxHealth < 0) {
                    Globals.maxHealth = 0;
                }

                if (Globals.maxHealth == 0 && optionFlags[1]) {
                    toggleSound();
                } else {
                    Globals.setMusicVolume(Globals.maxHealth);
                }
            }

            // The volume is stored only above 20, so levels of 20 and below are not written.
            if (Globals.maxHealth > 20) {
                Globals.writeIntRecord("options", 7, Globals.maxHealth);
            }
        }

    }

    private void handleKeyConfig(int keyCode) {
        handleNavigation(keyCode);
        int gameAction;
        if ((gameAction = getGameAction(keyCode)) == 8 || keyCode == Globals.keyFire || keyCode == Globals.keyOk || keyCode == Globals.digitKey5 || keyCode == Globals.keySoftRight || keyCode == Globals.digitKey3) {
            // Selecting a binding row arms keyAssignPending, and keyPressed binds the next key
            // pressed. The row's current code becomes -20000 so paint hides it while waiting.
            if (selectedIndex <= 15) {
                keyAssignPending = true;
            }

            switch (selectedIndex) {
                case 0:
                    if (keyMode == 0) {
                        Globals.keyArrowLeft = -20000;
                        return;
                    }
                    Globals.digitKey4 = -20000;
                    return;
                case 1:
                    if (keyMode == 0) {
                        Globals.keyArrowRight = -20000;
                        return;
                    }
                    Globals.digitKey6 = -20000;
                    return;
                case 2:
                    if (keyMode == 0) {
                        Globals.keyArrowUp = -20000;
                        return;
                    }
                    Globals.digitKey2 = -20000;
                    return;
                case 3:
                    if (keyMode == 0) {
                        Globals.keyArrowDown = -20000;
                        return;
                    }
                    Globals.digitKey8 = -20000;
                    return;
                case 4:
                    if (keyMode == 0) {
                        Globals.keyOk = -20000;
                        return;
                    }
                    Globals.digitKey5 = -20000;
                    return;
                case 5:
                    if (keyMode == 0) {
                        Globals.keySoftLeft = -20000;
                        return;
                    }
                    Globals.digitKey1 = -20000;
                    return;
                case 6:
                    if (keyMode == 0) {
                        Globals.keySoftRight = -20000;
                        return;
                    }
                    Globals.digitKey3 = -20000;
                    return;
                case 7:
                    if (keyMode == 0) {
                        Globals.pointerX = -20000;
                        return;
                    }
                    Globals.digitKey7 = -20000;
                    return;
                case 8:
                    if (keyMode == 0) {
                        Globals.pointerY = -20000;
                        return;
                    }
                    Globals.digitKey9 = -20000;
                    return;
                case 9:
                    if (keyMode == 0) {
                        Globals.dragStartX = -20000;
                        return;
                    }
                    Globals.digitKey3Alt = -20000;
                    return;
                case 10:
                    if (keyMode == 0) {
                        Globals.dragStartY = -20000;
                        return;
                    }
                    Globals.keyStar = -20000;
                    return;
                case 11:
                    if (keyMode == 0) {
                        Globals.releaseX = -20000;
                        return;
                    }
                    Globals.keyHash = -20000;
                    return;
                case 12:
                    if (keyMode == 0) {
                        Globals.releaseY = -20000;
                        return;
                    }
                    Globals.digitKey0 = -20000;
                    return;
                case 13:
                    if (keyMode == 0) {
                        Globals.altKeyRight = -20000;
                        return;
                    }
                    Globals.digitKey6Alt = -20000;
                    return;
                case 14:
                    if (keyMode == 0) {
                        Globals.altKeyFire = -20000;
                        return;
                    }
                    Globals.digitKey5Alt = -20000;
                    return;
                case 15:
                    if (keyMode == 0) {
                        Globals.altKeyLeft = -20000;
                        return;
                    }
                    Globals.digitKey1Alt = -20000;
                    return;
                // Row 16 keeps the edited bindings. Row 17 reloads the stored ones, discarding the
                // edits.
                case 16:
                    Globals.saveControls();
                    advanceScreen();
                    return;
                case 17:
                    Globals.loadControls();
                    advanceScreen();
                    break;
                default:
                    break;
            }
        }
    }

    private void handleOnlineSelect(int keyCode) {
        // Pages with no selection, and 'b' text pages, scroll. Lists move the selection.
        if (layoutMode != 'b' && selectedIndex != -1) {
            handleNavigation(keyCode);
        } else {
            handleScroll(keyCode);
        }

        int gameAction;
        int firstBar;
        // Items are encoded as "text|type|argument|id"
        if (((gameAction = getGameAction(keyCode)) == 8 || keyCode == Globals.keyFire || keyCode == Globals.keyOk || keyCode == Globals.digitKey5 || keyCode == Globals.keySoftRight || keyCode == Globals.digitKey3) && selectedIndex >= 0 && selectedIndex < menuItems.length && (firstBar = menuItems[selectedIndex].indexOf("|")) > 0) {
            int secondBar;
            if ((secondBar = menuItems[selectedIndex].indexOf("|", firstBar + 1)) > 0) {
                String type;
                if ((type = menuItems[selectedIndex].substring(firstBar + 1, secondBar)).length() > 0) {
                    onlineType = type.charAt(0);
                }

                int thirdBar;
                if ((thirdBar = menuItems[selectedIndex].indexOf("|", secondBar + 1)) > 0) {
                    onlineArg = menuItems[selectedIndex].substring(secondBar + 1, thirdBar);
                    int fourthBar = menuItems[selectedIndex].indexOf("|", thirdBar + 1);

                    // The id field may be followed by another field or end the string. A
                    // non-numeric id keeps the previous onlineId.
                    try {
                        if (fourthBar > 0) {
                            onlineId = Integer.parseInt(menuItems[selectedIndex].substring(thirdBar + 1, fourthBar));
                        } else {
                            onlineId = Integer.parseInt(menuItems[selectedIndex].substring(thirdBar + 1));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            if (onlineArg.indexOf("online_exit") > -1) {
                advanceScreen();
                return;
            }

            // The fetch runs on the loop thread 3 frames later, giving paint time to show the busy
            // icon first.
            showDialog = true;
            transitionTimer = 3;
        }
    }

    private void loadSaves() {
        RecordStore store;
        try {
            store = RecordStore.openRecordStore("saves", true);
            // The store is padded to six records, so record ids 1-6 always map to slots 0-5.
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
                    // Each save holds five ints. The first is stored from zero and shown from one,
                    // and only the first three are displayed. Slot 6 shows just the first value
                    // under its own label.
                    int firstValue = data.readInt() + 1;
                    int secondValue = data.readInt();
                    int thirdValue = data.readInt();
                    data.readInt();
                    data.readInt();
                    if (recordId != 6) {
                        // Screens 144 pixels wide or narrower use the short labels with dot
                        // separators.
                        if (getWidth() <= 144) {
                            this.saveSlotLabels[recordId - 1] = Globals.saveFirstShortLabel + "." + firstValue + ", " + Globals.saveThirdShortLabel + "." + thirdValue + ", " + Globals.saveSecondShortLabel + "." + secondValue;
                        } else {
                            this.saveSlotLabels[recordId - 1] = Globals.saveFirstLongLabel + " " + firstValue + ", " + Globals.saveThirdLongLabel + " " + thirdValue + ", " + Globals.saveSecondLongLabel + " " + secondValue;
                        }
                    } else {
                        this.saveSlotLabels[recordId - 1] = Globals.lastSlotLabel + ": " + Globals.saveFirstShortLabel + ". " + firstValue;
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
     * Returns -1 when control has left this menu, so keyPressed must not repaint. Record ids are
     * slot + 1.
     */
    private int handleLoadGame(int keyCode, boolean saving) {
        handleNavigation(keyCode);
        int gameAction;
        if ((gameAction = getGameAction(keyCode)) == 8 || keyCode == Globals.keyFire || keyCode == Globals.keyOk || keyCode == Globals.digitKey5 || keyCode == Globals.keySoftRight || keyCode == Globals.digitKey3) {
            if (selectedIndex == 6) {
                if (advanceScreen() == -1) {
                    return -1;
                }
            } else if (!saving) {
                // A slot whose label still contains emptySlotText has no save and is ignored.
                if (this.saveSlotLabels[selectedIndex].indexOf(Globals.emptySlotText) == -1) {
                    Globals.loadGame(selectedIndex + 1);
                    Globals.game.exitRequested = true;
                    // The saved globals are copied out before openLevel, so the level opens with
                    // the loaded state.
                    Globals.counter = Globals.game.playerUnit.health;
                    Globals.lives2 = Globals.game.playerUnit.score;
                    Globals.coins = Globals.game.playerUnit.experience;
                    Globals.currentScreen = Globals.game.playerUnit.maxEnergy;
                    Globals.ammo = Globals.game.playerUnit.energy;
                    Globals.gameState = Globals.game.playerUnit.money;
                    Globals.buffer = Globals.game.playerUnit.items;
                    Globals.emptyCharBuffer = Globals.game.playerUnit.upgrades;
                    Globals.health = Globals.game.playerUnit.rank;
                    Globals.posX = Globals.game.playerUnit.strength;
                    Globals.posY = Globals.game.playerUnit.accuracy;
                    Globals.dirX = Globals.game.playerUnit.maxArmor;
                    Globals.dirY = Globals.game.playerUnit.selectedItem;
                    Globals.speedX = Globals.game.playerUnit.secondaryItem;
                    Globals.level2 = Globals.game.playerUnit.tertiaryItem;
                    Globals.timer = Globals.game.playerUnit.allyQuota1;
                    Globals.phase = Globals.game.playerUnit.allyQuota2;
                    Globals.targetX = Globals.game.playerUnit.allyQuota3;
                    Globals.gameCanvas.openLevel(Globals.game.levelIndex, false, true, false);
                    return -1;
                }
            } else if (Globals.game != null) {
                Globals.saveGame(selectedIndex + 1);
                loadSaves();
                if (advanceScreen() == -1) {
                    return -1;
                }
            }
        }

        return 0;
    }

    private int handleIntroSelect(int keyCode) {
        handleNavigation(keyCode);
        int gameAction;
        if ((gameAction = getGameAction(keyCode)) == 8 || keyCode == Globals.keyFire || keyCode == Globals.keyOk || keyCode == Globals.digitKey5 || keyCode == Globals.keySoftRight || keyCode == Globals.digitKey3) {
            switch (selectedIndex) {
                case 0:
                    // Dropping gameThread stops the menu loop before returning to the game at
                    // level 2.
                    gameThread = null;
                    Globals.level = 2;
                    Globals.game.prepareLevel();
                    Globals.game.start();
                    return 0;
                case 1:
                    if (canRestart) {
                        Globals.counter = Globals.game.playerUnit.health;
                        Globals.lives2 = Globals.game.playerUnit.score;
                        Globals.coins = Globals.game.playerUnit.experience;
                        Globals.currentScreen = Globals.game.playerUnit.maxEnergy;
                        Globals.ammo = Globals.game.playerUnit.energy;
                        Globals.gameState = Globals.game.playerUnit.money;
                        Globals.buffer = Globals.game.playerUnit.items;
                        Globals.emptyCharBuffer = Globals.game.playerUnit.upgrades;
                        Globals.health = Globals.game.playerUnit.rank;
                        Globals.posX = Globals.game.playerUnit.strength;
                        Globals.posY = Globals.game.playerUnit.accuracy;
                        Globals.dirX = Globals.game.playerUnit.maxArmor;
                        Globals.dirY = Globals.game.playerUnit.selectedItem;
                        Globals.speedX = Globals.game.playerUnit.secondaryItem;
                        Globals.level2 = Globals.game.playerUnit.tertiaryItem;
                        Globals.timer = Globals.game.playerUnit.allyQuota1;
                        Globals.phase = Globals.game.playerUnit.allyQuota2;
                        Globals.targetX = Globals.game.playerUnit.allyQuota3;
                        gameThread = null;
                        Globals.gameCanvas.openLevel(Globals.game.levelIndex, true, false, false);
                        return -1;
                    }

                    nextState = 12;
                    menuSelection = 0;
                    nextMenuItems = backOnlyMenu;
                    targetX = -176;
                    scrollTop = maxScroll;
                    targetScroll = maxScroll;
                    return 0;
                case 2:
                    optionFlags[1] = Globals.isLoading;
                    optionFlags[2] = Globals.readBooleanRecord("options", 3, optionFlags[2]);
                    optionFlags[3] = Globals.readBooleanRecord("options", 4, optionFlags[3]);
                    returnState = screenState;
                    nextState = 3;
                    menuSelection = 0;
                    nextMenuItems = optionsMenu;
                    // Options and quit share the targetX = -176 slide set after the switch.
                    break;
                case 3:
                    returnState = screenState;
                    menuSelection = 0;
                    nextMenuItems = optionsSubMenu;
                    nextState = 7;
                    targetX = -176;
                    scrollTop = maxScroll;
                    targetScroll = maxScroll;
                    return 0;
                case 4:
                    nextMenuItems = creditsMenu;
                    nextState = 10;
                    menuSelection = 0;
                    break;
                default:
                    return 0;
            }

            targetX = -176;
        }

        return 0;
    }

    private void handleSaveSlot(int keyCode) {
        handleScroll(keyCode);
        int gameAction;
        if ((gameAction = getGameAction(keyCode)) == 8 || keyCode == Globals.keyFire || keyCode == Globals.keyOk || keyCode == Globals.digitKey5 || keyCode == Globals.keySoftRight || keyCode == Globals.digitKey3) {
            switch (selectedIndex) {
                case 0:
                    new MidiPlayer(7, 0L, Globals.levelInfo2);
                    return;
                case 1:
                    Globals.pinCanvas = new PinCanvas(this, true);
                    return;
                case 2:
                    // The current scroll is saved so returning from the location list restores it.
                    slotScroll = scrollTop;
                    Globals.loadLevel(Globals.currentLevel);
                    MainCanvas.refresh();
                    nextMenuItems = null;
                    nextMenuItems = new String[Globals.frameCounter + 2];

                    for (int index = 0; index < Globals.frameCounter; ++index) {
                        nextMenuItems[index] = Globals.levelNames[index];
                    }

                    nextMenuItems[Globals.frameCounter] = Globals.otherKingdomTitle;
                    nextMenuItems[Globals.frameCounter + 1] = Globals.backText;
                    nextState = 16;
                    if (Globals.currentLevel > -1) {
                        menuSelection = Globals.currentLevel;
                    } else {
                        menuSelection = 0;
                    }

                    targetX = -176;
                    return;
                case 3:
                    advanceScreen();
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Sets up the slide back to the parent screen; the swap happens in run() once the menu leaves
     * on the right. Returns -1 only when the save list was opened from the game and the level is
     * reopened directly.
     */
    public final int advanceScreen() {
        boolean changed = true;
        switch (screenState) {
            case 1:
                nextState = 0;
                menuSelection = 0;
                nextMenuItems = mainMenu;
                break;
            case 2:
                nextState = 1;
                break;
            case 3:
                nextState = returnState;
                if (returnState == 0) {
                    menuSelection = 3;
                    nextMenuItems = mainMenu;
                } else {
                    menuSelection = 2;
                    nextMenuItems = onlineMenu;
                }
                break;
            case 4:
                // When opened from the game, the level reopens immediately and no slide happens.
                if (this.openedFromGame) {
                    Globals.gameCanvas.openLevel(Globals.game.levelIndex, false, false, true);
                    return -1;
                }

                nextState = returnState;
                if (returnState == 1) {
                    nextMenuItems = pauseMenu;
                    menuSelection = 2;
                } else {
                    nextMenuItems = onlineMenu;
                    menuSelection = 2;
                }
                break;
            case 5:
                menuSelection = 5;
                nextState = 3;
                nextMenuItems = optionsMenu;
                break;
            case 6:
                // Leaving the credits switches back to the easing loop and restarts the intro
                // music.
                threadMode = 1;
                autoScroll = true;
                nextState = 0;
                menuSelection = 4;
                nextMenuItems = mainMenu;
                new MidiPlayer(2, 0L, "intro.mid");
                break;
            case 7:
                nextState = returnState;
                if (returnState == 0) {
                    menuSelection = 5;
                    nextMenuItems = mainMenu;
                } else {
                    menuSelection = 3;
                    nextMenuItems = onlineMenu;
                }
                break;
            case 8:
                // Leaving the in-game menu resumes play without a slide. changed stays true, so
                // targetX is still moved.
                gameThread = null;
                Globals.level = 2;
                Globals.game.prepareLevel();
                Globals.game.start();
                break;
            case 9:
                menuSelection = Globals.isPaused ? 0 : 2;
                nextState = 0;
                nextMenuItems = mainMenu;
                break;
            case 10:
                menuSelection = 4;
                nextState = 8;
                nextMenuItems = onlineMenu;
                break;
            case 11:
                menuSelection = 0;
                nextState = 1;
                nextMenuItems = pauseMenu;
                break;
            case 12:
                nextState = 8;
                menuSelection = 1;
                nextMenuItems = onlineMenu;
                break;
            case 13:
                nextState = 1;
                menuSelection = 2;
                nextMenuItems = pauseMenu;
                break;
            case 14:
                nextState = 0;
                menuSelection = 1;
                nextMenuItems = mainMenu;
                break;
            case 15:
                nextState = 3;
                menuSelection = 4;
                nextMenuItems = optionsMenu;
                Globals.saveControls();
                break;
            case 16:
                if (Globals.currentLevel == -1) {
                    nextState = 0;
                    menuSelection = 2;
                    nextMenuItems = mainMenu;
                    slotScroll = maxScroll;
                } else {
                    nextState = 9;
                    menuSelection = -1;
                    nextMenuItems = confirmMenu;
                }
                break;
            case 17:
                nextState = 16;
                // Returning from the detail page selects the otherKingdomTitle entry, which sits
                // at index frameCounter.
                menuSelection = Globals.frameCounter;
                nextMenuItems = null;
                nextMenuItems = new String[Globals.frameCounter + 2];

                for (int index = 0; index < Globals.frameCounter; ++index) {
                    nextMenuItems[index] = Globals.levelNames[index];
                }

                nextMenuItems[Globals.frameCounter] = Globals.otherKingdomTitle;
                nextMenuItems[Globals.frameCounter + 1] = Globals.backText;
                break;
            case 19:
                // Only the top online page and the error page lead back. Deeper pages stay, and
                // the icon in the corner signals the exit.
                if (currentScreen.equals("main") || currentScreen.equals("emergency_exit")) {
                    nextState = 1;
                    menuSelection = 1;
                    nextMenuItems = pauseMenu;
                }
                break;
            default:
                changed = false;
                break;
        }

        if (changed) {
            // Width + 50 moves the menu off to the right, which run() treats as going back.
            targetX = getWidth() + 50;
        }

        return 0;
    }

    /**
     * Fills the registration template. [X] in the intro text is replaced on its own before that
     * text goes in as [M]. Because [X] in registrationText was already replaced, [X] coming from
     * the intro text is not touched again. The author prefix gets a trailing space unless it is
     * one character long.
     */
    public static void fillTemplates() {
        Globals.registrationText = Globals.replaceStringToken("[N]", Globals.registrationPromptText, Globals.levelTitle);
        Globals.registrationText = Globals.replaceStringToken("[P]", Globals.registrationText, Globals.levelInfo4);
        Globals.registrationText = Globals.replaceStringToken("[X]", Globals.registrationText, Globals.levelInfo2);
        String pending = Globals.replaceStringToken("[X]", Globals.introText, Globals.pendingText);
        Globals.registrationText = Globals.replaceStringToken("[M]", Globals.registrationText, pending);
        String prefix = Globals.levelAuthor + (Globals.levelAuthor.length() == 1 ? "" : " ");
        String suffix = (Globals.emptyString.length() > 0 ? " " : "") + Globals.emptyString;
        Globals.registrationText = Globals.replaceStringToken("[Y]", Globals.registrationText, prefix + Globals.pendingText + suffix);
    }

    /**
     * Other components take keys first, according to Globals.level. The menu code below runs only
     * for level 3 or unknown levels.
     */
    public final void keyPressed(int keyCode) {
        switch (Globals.level) {
            case 1:
                Globals.hud.handleKey(keyCode);
                return;
            case 2:
                Globals.game.keyPressed(keyCode);
                return;
            case 4:
                Globals.gameCanvas.handleKey(keyCode);
                return;
            case 5:
                Globals.pinCanvas.keyPressed(keyCode);
                return;
            case 6:
                Globals.resourceLoader.keyPressed(keyCode);
                return;
            default:
                break;
        }

        // The key pressed right after arming a binding is consumed here and does no navigation.
        if (keyAssignPending) {
            keyAssignPending = false;
            // Release the key from any other binding in the same section before assigning it
            if (selectedIndex >= 0 && selectedIndex <= 6) {
                if (Globals.keyArrowLeft == keyCode) {
                    Globals.keyArrowLeft = -10000;
                }

                if (Globals.keyArrowRight == keyCode) {
                    Globals.keyArrowRight = -10000;
                }

                if (Globals.keyArrowUp == keyCode) {
                    Globals.keyArrowUp = -10000;
                }

                if (Globals.keyArrowDown == keyCode) {
                    Globals.keyArrowDown = -10000;
                }

                if (Globals.keyOk == keyCode) {
                    Globals.keyOk = -10000;
                }

                if (Globals.keySoftLeft == keyCode) {
                    Globals.keySoftLeft = -10000;
                }

                if (Globals.keySoftRight == keyCode) {
                    Globals.keySoftRight = -10000;
                }

                if (Globals.digitKey4 == keyCode) {
                    Globals.digitKey4 = -10000;
                }

                if (Globals.digitKey6 == keyCode) {
                    Globals.digitKey6 = -10000;
                }

                if (Globals.digitKey2 == keyCode) {
                    Globals.digitKey2 = -10000;
                }

                if (Globals.digitKey8 == keyCode) {
                    Globals.digitKey8 = -10000;
                }

                if (Globals.digitKey5 == keyCode) {
                    Globals.digitKey5 = -10000;
                }

                if (Globals.digitKey1 == keyCode) {
                    Globals.digitKey1 = -10000;
                }

                if (Globals.digitKey3 == keyCode) {
                    Globals.digitKey3 = -10000;
                }
            } else if (selectedIndex >= 7 && selectedIndex <= 12) {
                if (Globals.pointerX == keyCode) {
                    Globals.pointerX = -10000;
                }

                if (Globals.pointerY == keyCode) {
                    Globals.pointerY = -10000;
                }

                if (Globals.dragStartX == keyCode) {
                    Globals.dragStartX = -10000;
                }

                if (Globals.dragStartY == keyCode) {
                    Globals.dragStartY = -10000;
                }

                if (Globals.releaseX == keyCode) {
                    Globals.releaseX = -10000;
                }

                if (Globals.releaseY == keyCode) {
                    Globals.releaseY = -10000;
                }

                if (Globals.digitKey7 == keyCode) {
                    Globals.digitKey7 = -10000;
                }

                if (Globals.digitKey9 == keyCode) {
                    Globals.digitKey9 = -10000;
                }

                if (Globals.digitKey3Alt == keyCode) {
                    Globals.digitKey3Alt = -10000;
                }

                if (Globals.keyStar == keyCode) {
                    Globals.keyStar = -10000;
                }

                if (Globals.keyHash == keyCode) {
                    Globals.keyHash = -10000;
                }

                if (Globals.digitKey0 == keyCode) {
                    Globals.digitKey0 = -10000;
                }
            } else if (selectedIndex >= 13 && selectedIndex <= 15) {
                if (Globals.altKeyRight == keyCode) {
                    Globals.altKeyRight = -10000;
                }

                if (Globals.altKeyFire == keyCode) {
                    Globals.altKeyFire = -10000;
                }

                if (Globals.altKeyLeft == keyCode) {
                    Globals.altKeyLeft = -10000;
                }

                if (Globals.digitKey6Alt == keyCode) {
                    Globals.digitKey6Alt = -10000;
                }

                if (Globals.digitKey5Alt == keyCode) {
                    Globals.digitKey5Alt = -10000;
                }

                if (Globals.digitKey1Alt == keyCode) {
                    Globals.digitKey1Alt = -10000;
                }
            }

            // keyMode picks the column set by the last left or right press.
            if (keyMode == 0) {
                switch (selectedIndex) {
                    case 0:
                        Globals.keyArrowLeft = keyCode;
                        break;
                    case 1:
                        Globals.keyArrowRight = keyCode;
                        break;
                    case 2:
                        Globals.keyArrowUp = keyCode;
                        break;
                    case 3:
                        Globals.keyArrowDown = keyCode;
                        break;
                    case 4:
                        Globals.keyOk = keyCode;
                        break;
                    case 5:
                        Globals.keySoftLeft = keyCode;
                        break;
                    case 6:
                        Globals.keySoftRight = keyCode;
                        break;
                    case 7:
                        Globals.pointerX = keyCode;
                        break;
                    case 8:
                        Globals.pointerY = keyCode;
                        break;
                    case 9:
                        Globals.dragStartX = keyCode;
                        break;
                    case 10:
                        Globals.dragStartY = keyCode;
                        break;
                    case 11:
                        Globals.releaseX = keyCode;
                        break;
                    case 12:
                        Globals.releaseY = keyCode;
                        break;
                    case 13:
                        Globals.altKeyRight = keyCode;
                        break;
                    case 14:
                        Globals.altKeyFire = keyCode;
                        break;
                    case 15:
                        Globals.altKeyLeft = keyCode;
                        break;
                    default:
                        break;
                }
            } else {
                switch (selectedIndex) {
                    case 0:
                        Globals.digitKey4 = keyCode;
                        break;
                    case 1:
                        Globals.digitKey6 = keyCode;
                        break;
                    case 2:
                        Globals.digitKey2 = keyCode;
                        break;
                    case 3:
                        Globals.digitKey8 = keyCode;
                        break;
                    case 4:
                        Globals.digitKey5 = keyCode;
                        break;
                    case 5:
                        Globals.digitKey1 = keyCode;
                        break;
                    case 6:
                        Globals.digitKey3 = keyCode;
                        break;
                    case 7:
                        Globals.digitKey7 = keyCode;
                        break;
                    case 8:
                        Globals.digitKey9 = keyCode;
                        break;
                    case 9:
                        Globals.digitKey3Alt = keyCode;
                        break;
                    case 10:
                        Globals.keyStar = keyCode;
                        break;
                    case 11:
                        Globals.keyHash = keyCode;
                        break;
                    case 12:
                        Globals.digitKey0 = keyCode;
                        break;
                    case 13:
                        Globals.digitKey6Alt = keyCode;
                        break;
                    case 14:
                        Globals.digitKey5Alt = keyCode;
                        break;
                    case 15:
                        Globals.digitKey1Alt = keyCode;
                        break;
                    default:
                        break;
                }
            }

            repaint();
            return;
        }

        int gameAction = getGameAction(keyCode);
        needsRepaint = true;
        // The left soft bindings and code -11 skip the per-screen handling and go straight back
        // through advanceScreen.
        if (keyCode != Globals.keySoftLeft && keyCode != Globals.digitKey1 && keyCode != -11) {
            // Holding the 7 and 9 keys together toggles the hidden options popup
            if (keyCode == 55 || keyCode == 57) {
                // Each 7 or 9 press counts up to 2, and each release counts down. Pressing the
                // second while the first is held toggles the static mode, which lasts for the
                // app's lifetime.
                if (secretKeyCount < 2) {
                    ++secretKeyCount;
                }

                if (secretKeyCount == 2) {
                    secretMode = !secretMode;
                }
            }

            // Marks the key as held and restarts the auto-repeat delay in run().
            if (gameAction == 1 || keyCode == Globals.keyUp || keyCode == Globals.keyArrowUp || keyCode == Globals.digitKey2) {
                upHeld = true;
                frameCount = 0;
            } else if (gameAction == 6 || keyCode == Globals.keyDown || keyCode == Globals.keyArrowDown || keyCode == Globals.digitKey8) {
                downHeld = true;
                frameCount = 0;
            }

            switch (screenState) {
                case 0:
                    handleSelect(keyCode);
                    break;
                case 1:
                    handleMenuSelect(keyCode);
                    break;
                case 2:
                    // Any key leaves the high scores. The screen changes without a slide because
                    // screenState is set directly.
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
                    if (gameAction != 8 && keyCode != Globals.keyFire && keyCode != Globals.keyOk && keyCode != Globals.digitKey5 && keyCode != Globals.keySoftRight && keyCode != Globals.digitKey3) {
                        break;
                    }

                    // Item 0 confirms: both stores are deleted and the default controls reloaded.
                    // Either choice then goes back to options.
                    if (selectedIndex == 0) {
                        Globals.deleteRecordStore("controls");
                        Globals.deleteRecordStore("options");
                        Globals.loadControls();
                    }

                    advanceScreen();
                    break;
                case 6:
                    // After the credits stop, keys scroll the text, and select returns to the main
                    // menu.
                    if (autoScroll) {
                        handleScroll(keyCode);
                        if (gameAction != 8 && keyCode != Globals.keyFire && keyCode != Globals.keyOk && keyCode != Globals.digitKey5 && keyCode != Globals.keySoftRight && keyCode != Globals.digitKey3) {
                            break;
                        }

                        threadMode = 1;
                        advanceScreen();
                        break;
                    }

                    if (gameAction != 8 && keyCode != Globals.keyFire && keyCode != Globals.keyOk && keyCode != Globals.digitKey5 && keyCode != Globals.keySoftRight && keyCode != Globals.digitKey3 && keyCode != Globals.keySoftLeft && keyCode != Globals.digitKey1) {
                        break;
                    }

                    // Stop the credits from scrolling on their own
                    autoScroll = true;
                    if (scrollTop > 0) {
                        targetScroll = maxScroll;
                        startLoop(true);
                    }

                    if (contentHeight < getHeight()) {
                        targetScroll = scrollTop + getHeight() - contentHeight;
                        startLoop(true);
                    }
                    break;
                case 7:
                    handleScroll(keyCode);
                    if (gameAction != 8 && keyCode != Globals.keyFire && keyCode != Globals.keyOk && keyCode != Globals.digitKey5 && keyCode != Globals.keySoftRight && keyCode != Globals.digitKey3 || selectedIndex != 0) {
                        break;
                    }

                    advanceScreen();
                    break;
                case 8:
                    if (handleIntroSelect(keyCode) == -1) {
                        return;
                    }
                    break;
                case 9:
                    handleSaveSlot(keyCode);
                    break;
                case 10:
                    handleNavigation(keyCode);
                    if (gameAction != 8 && keyCode != Globals.keyFire && keyCode != Globals.keyOk && keyCode != Globals.digitKey5 && keyCode != Globals.keySoftRight && keyCode != Globals.digitKey3) {
                        break;
                    }

                    if (selectedIndex == 0) {
                        System.gc();
                        new MidiPlayer(2, 0L, "intro.mid");
                        nextMenuItems = mainMenu;
                        nextState = 0;
                        menuSelection = 0;
                        targetX = -176;
                        break;
                    }

                    advanceScreen();
                    break;
                case 11:
                    handleScroll(keyCode);
                    if (gameAction != 8 && keyCode != Globals.keyFire && keyCode != Globals.keyOk && keyCode != Globals.digitKey5 && keyCode != Globals.keySoftRight && keyCode != Globals.digitKey3 || selectedIndex != 0) {
                        break;
                    }

                    // State 100 with a leftward slide makes run() start the game when the menu
                    // leaves the screen.
                    targetX = -176;
                    nextState = 100;
                    return;
                case 12:
                    handleNavigation(keyCode);
                    if (gameAction != 8 && keyCode != Globals.keyFire && keyCode != Globals.keyOk && keyCode != Globals.digitKey5 && keyCode != Globals.keySoftRight && keyCode != Globals.digitKey3) {
                        break;
                    }

                    advanceScreen();
                    break;
                case 13:
                    handleScroll(keyCode);
                    if (gameAction != 8 && keyCode != Globals.keyFire && keyCode != Globals.keyOk && keyCode != Globals.digitKey5 && keyCode != Globals.keySoftRight && keyCode != Globals.digitKey3) {
                        break;
                    }

                    switch (selectedIndex) {
                        case 0:
                            try {
                                ((MIDlet) Globals.midlet).platformRequest("http://wap.game.example");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            advanceScreen();
                            break;
                        case 1:
                            advanceScreen();
                            break;
                        default:
                            break;
                    }
                    break;
                case 14:
                    handleScroll(keyCode);
                    if (gameAction != 8 && keyCode != Globals.keyFire && keyCode != Globals.keyOk && keyCode != Globals.digitKey5 && keyCode != Globals.keySoftRight && keyCode != Globals.digitKey3) {
                        break;
                    }

                    switch (selectedIndex) {
                        case 0:
                            Globals.pinCanvas = new PinCanvas(this, false);
                            break;
                        case 1:
                            advanceScreen();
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
                    if (gameAction != 8 && keyCode != Globals.keyFire && keyCode != Globals.keyOk && keyCode != Globals.digitKey5 && keyCode != Globals.keySoftRight && keyCode != Globals.digitKey3) {
                        break;
                    }

                    // Choosing a location loads it. Unless the level passes the same stored-number
                    // test as the main menu, currentLevel is reset to -1, and advanceScreen then
                    // returns to the main menu instead of screen 9.
                    if (selectedIndex < Globals.frameCounter) {
                        Globals.loadLevel(selectedIndex);
                        fillTemplates();
                        MainCanvas.refresh();
                        if (Globals.levelNumbers[Globals.currentLevel] != (Globals.killTable[Globals.currentLevel] + 255) * 8) {
                            Globals.currentLevel = -1;
                        }

                        advanceScreen();
                        break;
                    }

                    // Index frameCounter is the otherKingdomTitle entry. The last index is the
                    // back item.
                    if (selectedIndex == Globals.frameCounter) {
                        nextMenuItems = slotMenu;
                        nextState = 17;
                        menuSelection = -1;
                        targetX = -176;
                        break;
                    }

                    advanceScreen();
                    break;
                case 17:
                    handleScroll(keyCode);
                    if (gameAction != 8 && keyCode != Globals.keyFire && keyCode != Globals.keyOk && keyCode != Globals.digitKey5 && keyCode != Globals.keySoftRight && keyCode != Globals.digitKey3 || selectedIndex != 0) {
                        break;
                    }

                    advanceScreen();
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

        if (advanceScreen() == -1) {
            return;
        }

        repaint();
    }

    /**
     * Besides forwarding releases to other components, this ends auto-repeat for up/down and
     * undoes the 7/9 count. Any other key is ignored without resetting frameCount.
     */
    public final void keyReleased(int keyCode) {
        switch (Globals.level) {
            case 1:
                Globals.hud.resetKey();
                return;
            case 2:
                Globals.game.keyReleased(keyCode);
                return;
            case 4:
                Globals.gameCanvas.releaseKey(keyCode);
                return;
            default:
                int gameAction = getGameAction(keyCode);
                if ((keyCode == 55 || keyCode == 57) && secretKeyCount > 0) {
                    --secretKeyCount;
                }

                if (gameAction == 1 || keyCode == Globals.keyUp || keyCode == Globals.keyArrowUp || keyCode == Globals.digitKey2) {
                    upHeld = false;
                } else {
                    if (gameAction != 6 && keyCode != Globals.keyDown && keyCode != Globals.keyArrowDown && keyCode != Globals.digitKey8) {
                        return;
                    }

                    downHeld = false;
                }

                frameCount = 0;
        }
    }
}
