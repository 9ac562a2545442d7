import javax.microedition.lcdui.Graphics;

/**
 * The workshop (appState 4), between campaign missions or on a visit to the base during one. It
 * shows the mission briefing, the coins and stars, and the weapons with their counts and prices.
 * It works on the values carried to the next mission (GameState.savedMoney coins,
 * GameState.savedExperience stars, GameState.savedItems item counts: the saved* values GameLoop and
 * TankGameCanvas fill before they open it) and hands them to the player's tank when play goes on.
 */
public final class Workshop implements Runnable {
    // Rows below 0 that are not categories: go on, save, leave to the main menu.
    private static final int GO_ON = -1;
    private static final int SAVE = -2;
    private static final int EXIT = -3;

    // Rows: a category header (-10 - category) or an item index, then the three actions.
    private static final int[] ROWS = {
        -10, 1, 2, 3, 4, 5, 6,
        -11, 7, 8, 9, 10, 11, 12, 13, 14, 15,
        -12, 16,
        -13, 17, 18,
        GO_ON, SAVE, EXIT
    };

    // The item count each description stands for (Block.items): the ally is an allied tank of
    // tier 1, the temporary armor the extra armor; the other descriptions share their index.
    private static final int[] ITEMS = {
        0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 21, 17, 19
    };

    // Price in coins by description index.
    private static final int[] PRICES = {
        0, 20, 40, 60, 40, 60, 80, 30, 60, 40, 60, 80, 100, 120, 150, 200, 150, 120, 100
    };

    /**
     * The repaint thread. GameLoop.prepareLevel sets it to null, which ends the loop.
     */
    public Thread repaintThread = null;

    private int levelIndex = 0;
    private boolean midLevelVisit = false;
    private boolean restart = false;
    /**
     * An index into ROWS, not an item code.
     */
    private int selected = 0;
    /**
     * Zero or negative: how many pixels the page is moved up.
     */
    private int scroll = 0;
    /**
     * While true the selected item's description fills the screen until the next key.
     */
    private boolean describing = false;
    /**
     * While false draw leaves the page where it is and does not scroll to the selection.
     */
    private boolean follow = false;
    /**
     * The up or down key still held, 0 when none; heldTicks counts frames since it was pressed.
     */
    private int heldKey = 0;
    private int heldTicks = 0;

    /**
     * midLevelVisit: the running mission goes on afterwards; otherwise mission levelIndex starts.
     * restart: the same mission again (after a failure or a load), so no result text is shown.
     * fromSaveList: back from the save list, which keeps the visit as it was.
     */
    public void openLevel(int levelIndex, boolean midLevelVisit, boolean restart, boolean fromSaveList) {
        // Back from the save list the cursor, scroll and mission stay as they were.
        if (!fromSaveList) {
            this.levelIndex = levelIndex;
            this.midLevelVisit = midLevelVisit;
            this.restart = restart;
            // The page opens at its top, on the first weapon, and follows the cursor once it moves.
            selected = firstRow(1);
            scroll = 0;
            follow = false;
            // Between missions the next mission's map text gives the briefing; loadMap also moves
            // the finished mission's result text to previousResultText.
            if (!midLevelVisit) {
                // On a mid-level visit the running mission's texts stay as they are.
                GameState.loadMap(levelIndex, null);
            }
        }
        // Reset on every opening, so a description or held key from before does not carry over.
        describing = false;
        heldKey = 0;
        GameState.appState = 4;
        GameState.display.setCurrent(GameState.canvas);
        // A new thread each time; an older one sees repaintThread changed and leaves its loop.
        repaintThread = new Thread(this);
        repaintThread.start();
    }

    public void run() {
        Thread self = Thread.currentThread();
        // The loop ends once repaintThread is replaced or cleared, or the app leaves the workshop.
        while (repaintThread == self && GameState.appState == 4) {
            long start = System.currentTimeMillis();
            // Held up or down repeats after 8 frames, every other frame.
            if (heldKey != 0 && ++heldTicks > 8 && heldTicks % 2 == 0) {
                move(heldKey);
            }
            GameState.canvas.repaint();
            long elapsed = System.currentTimeMillis() - start;
            try {
                // About 20 frames a second; a frame slower than 50 ms still sleeps 1 ms so other
                // threads get to run.
                Thread.sleep(elapsed < 50L ? 50L - elapsed : 1L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public void draw(Graphics g) {
        int w = GameState.screenWidth;
        int h = GameState.screenHeight;
        // Falls back to 14 pixels while menuRowHeight is 0 or less.
        int step = GameState.menuRowHeight > 0 ? GameState.menuRowHeight : 14;
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, w, h);
        // Only item rows have a description; on an action row the normal page is drawn.
        if (describing && ROWS[selected] > 0) {
            int item = ROWS[selected];
            int y = GameState.drawText(GameState.weaponDescriptions[item], g, w - 10, w / 2, h / 3, 0, true, true);
            y = GameState.drawText(GameState.priceLabel + " " + PRICES[item] + " <", g, w - 10, w / 2, y + step * 2, 1, true, true);
            // The count is a char; the int cast prints it as a number, not as a character.
            GameState.drawText("" + (int) items()[ITEMS[item]], g, w - 10, w / 2, y + step, 1, true, true);
            return;
        }

        // The same top margin as the menu's text pages: room for the banner on tall screens.
        int margin = h > 210 ? 70 : 7;
        int y = scroll + margin;
        // The last mission's result shows only on the way to a new mission, not on a restart or
        // mid-level visit.
        if (!midLevelVisit && !restart && TextBox.previousResultText.length() > 0) {
            y = GameState.drawText(TextBox.previousResultText, g, w - 7, 3, y, 1, true, false) + step;
        }
        if (TextBox.bodyText.length() > 0) {
            y = GameState.drawText(TextBox.bodyText, g, w - 7, 3, y, 1, true, false) + step;
        }
        y = GameState.drawText("< " + GameState.savedMoney + "   * " + GameState.savedExperience, g, 0, w / 2, y, 0, false, true) + step + 4;
        int selectedTop = 0;
        int selectedBottom = 0;
        for (int row = 0; row < ROWS.length; ++row) {
            String text = rowText(row);
            // A row whose label is empty takes no space, and move never stops on it.
            if (text.length() == 0) {
                continue;
            }
            int top = y;
            // Headers are -10 to -13; the action rows, -1 to -3, are centred but not headers.
            boolean header = ROWS[row] <= -10;
            if (header) {
                y += 4;
            }
            y = GameState.drawText(text, g, w - 10, header || ROWS[row] < 0 ? w / 2 : 5, y, row == selected ? 0 : 1, true, header || ROWS[row] < 0) + step;
            if (row == selected) {
                selectedTop = top;
                selectedBottom = y;
            }
        }
        GameState.drawMenuBackground(g, 7 * step + 3, w, h, false, false, true);
        // The next frame scrolls the selected row into view.
        if (!follow) {
            return;
        }
        // Scroll up by how far the selected row ends below h - 5: a bottom at 330 on h 320
        // subtracts 15.
        if (selectedBottom > h - 5) {
            scroll -= selectedBottom - (h - 5);
        } else if (selectedTop < margin && scroll < 0) {
            scroll += margin - selectedTop;
            if (scroll > 0) {
                scroll = 0;
            }
        }
    }

    public void handleKey(int keyCode) {
        // While a description is showing, any key only closes it.
        if (describing) {
            describing = false;
            return;
        }
        if (keyCode == GameState.keyArrowUp || keyCode == GameState.digitKey2
                || keyCode == GameState.keyArrowDown || keyCode == GameState.digitKey8) {
            move(keyCode);
            // The first step happens on the press; run repeats it while the key stays down.
            heldKey = keyCode;
            heldTicks = 0;
            return;
        }
        int code = ROWS[selected];
        // Buy: the first workshop action key (right by default) or the right soft key.
        if (keyCode == GameState.buyKey || keyCode == GameState.buyAltKey
                || keyCode == GameState.keySoftRight || keyCode == GameState.digitKey3) {
            // On an action row, buy and describe both run that row's action.
            if (code > 0) {
                buy(code);
            } else {
                act(code);
            }
            return;
        }
        // Describe: the second workshop action key (fire by default).
        if (keyCode == GameState.describeKey || keyCode == GameState.describeAltKey
                || keyCode == GameState.keyOk || keyCode == GameState.digitKey5) {
            if (code > 0) {
                describing = true;
            } else {
                act(code);
            }
            return;
        }
        // Quick exit and the left soft key go to the exit row; leaving needs one more key.
        if (keyCode == GameState.quickExitKey || keyCode == GameState.quickExitAltKey
                || keyCode == GameState.keySoftLeft || keyCode == GameState.digitKey1) {
            // This only moves the cursor; leaving takes a buy or describe press on the exit row.
            selected = firstRow(EXIT);
            follow = true;
        }
    }

    public void releaseKey(int keyCode) {
        // Releasing any other key leaves the repeat running.
        if (keyCode == heldKey) {
            heldKey = 0;
        }
    }

    private void move(int keyCode) {
        int dir = (keyCode == GameState.keyArrowUp || keyCode == GameState.digitKey2) ? -1 : 1;
        int row = selected;
        do {
            row += dir;
        } while (row >= 0 && row < ROWS.length && (ROWS[row] <= -10 || rowText(row).length() == 0));
        follow = true;
        // Down past the last row leaves the selection where it is.
        if (row >= 0 && row < ROWS.length) {
            selected = row;
        } else if (dir < 0) {
            // Up on the first row shows the briefing again.
            scroll = 0;
            follow = false;
        }
    }

    /**
     * Too few coins changes nothing. The quantity is the number in the item's description.
     */
    private void buy(int item) {
        char[] counts = items();
        // An item whose count slot lies beyond savedItems cannot be bought, and its row shows 0.
        if (ITEMS[item] >= counts.length || GameState.savedMoney < PRICES[item]) {
            return;
        }
        GameState.savedMoney -= PRICES[item];
        // The count is a char, so a total above 65535 wraps round.
        counts[ITEMS[item]] = (char) (counts[ITEMS[item]] + quantity(GameState.weaponDescriptions[item]));
    }

    private void act(int code) {
        switch (code) {
            case GO_ON:
                goOn();
                break;
            case SAVE:
                // The save list comes back through openLevel(..., fromSaveList).
                repaintThread = null;
                // The purchases go onto the tank first, because the save writes game.playerUnit.
                applyTo(GameState.game.playerUnit);
                GameState.canvas.showMenu(false, true, false);
                break;
            case EXIT:
                repaintThread = null;
                GameState.canvas.showMenu(false, false, false);
                break;
            default:
                break;
        }
    }

    private void goOn() {
        // The repaint loop ends before the game takes over.
        repaintThread = null;
        if (midLevelVisit) {
            applyTo(GameState.game.playerUnit);
            // appState 2 is the running game; the workshop loop also stops on it.
            GameState.appState = 2;
            GameState.game.prepareLevel();
            GameState.game.start();
        } else {
            // The new tank takes the carried values in Block.setStats.
            GameState.game.startLevel(false, true, false, true, levelIndex);
        }
    }

    /**
     * The carried values, with the coins and item counts spent here, go to the tank that plays on
     * or is saved (saveGame writes game.playerUnit): after a lost mission that is the dead tank,
     * which must be saved with the values the retry starts from. Same order as GameLoop's saved*.
     */
    private static void applyTo(Block unit) {
        unit.health = GameState.savedHealth;
        unit.score = GameState.savedScore;
        unit.experience = GameState.savedExperience;
        unit.maxEnergy = GameState.savedMaxEnergy;
        unit.energy = GameState.savedEnergy;
        unit.money = GameState.savedMoney;
        char[] counts = items();
        // When savedItems is the tank's own array there is nothing to copy; arrays of different
        // lengths copy only the shorter length.
        if (counts != unit.items) {
            for (int i = 0; i < counts.length && i < unit.items.length; ++i) {
                unit.items[i] = counts[i];
            }
        }
        if (GameState.savedUpgrades != unit.upgrades) {
            for (int i = 0; i < GameState.savedUpgrades.length && i < unit.upgrades.length; ++i) {
                unit.upgrades[i] = GameState.savedUpgrades[i];
            }
        }
        unit.rank = GameState.savedRank;
        unit.strength = GameState.savedStrength;
        unit.accuracy = GameState.savedAccuracy;
        unit.maxArmor = GameState.savedMaxArmor;
        unit.selectedItem = GameState.savedSelectedItem;
        unit.lastWeapon = GameState.savedLastWeapon;
        unit.lastItem = GameState.savedLastItem;
        unit.allyQuota1 = GameState.savedAllyQuota1;
        unit.allyQuota2 = GameState.savedAllyQuota2;
        unit.allyQuota3 = GameState.savedAllyQuota3;
    }

    private static char[] items() {
        return GameState.savedItems;
    }

    /**
     * The first number in a description, e.g. 30 in "Снаряды - 30_зарядов.".
     */
    private static int quantity(String description) {
        // Only the first run of digits counts: "x 12 y 5" gives 12; a text with no digit gives 1.
        int n = 0;
        boolean found = false;
        for (int i = 0; i < description.length(); ++i) {
            char c = description.charAt(i);
            if (c >= '0' && c <= '9') {
                n = n * 10 + (c - '0');
                found = true;
            } else if (found) {
                break;
            }
        }
        return found ? n : 1;
    }

    private String rowText(int row) {
        int code = ROWS[row];
        switch (code) {
            case -10:
                return GameState.baseWeaponLabel;
            case -11:
                return GameState.extraWeaponLabel;
            case -12:
                return GameState.alliedTanksLabel;
            case -13:
                return GameState.protectionLabel;
            case GO_ON:
                return GameState.letsGoText;
            case SAVE:
                return GameState.saveGameText;
            case EXIT:
                return GameState.exitToMainMenuText;
            default:
                break;
        }
        String description = GameState.weaponDescriptions[code];
        int dash = description.indexOf(" - ");
        // A description with no " - ", or one that starts with it, is shown whole.
        String name = dash > 0 ? description.substring(0, dash) : description;
        // A count slot outside savedItems shows 0, matching buy, which refuses it.
        int count = ITEMS[code] < items().length ? items()[ITEMS[code]] : 0;
        // "<" is the coin sign, as in the coins line above the list.
        return name + ": " + count + " (" + PRICES[code] + "<)";
    }

    private static int firstRow(int code) {
        for (int row = 0; row < ROWS.length; ++row) {
            if (ROWS[row] == code) {
                return row;
            }
        }
        // A code not in ROWS gives row 0, the first header.
        return 0;
    }
}
