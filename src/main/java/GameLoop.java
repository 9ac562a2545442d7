import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Layer;

public final class GameLoop implements Runnable {

    private static boolean isFreeCell(int x, int y) {
        for (int i = 0; i < GameState.enemies.size(); i++) {
            Actor unit = (Block) GameState.enemies.elementAt(i);
            if (unit.worldX / 20 == x && unit.worldY / 20 == y) {
                return false;
            }
        }

        for (int i = 0; i < 40; i++) {
            if (GameState.bases[i] != null && ((Actor) GameState.bases[i]).isAt(x, y)) {
                return false;
            }
        }

        for (int i = 0; i < 20; i++) {
            if (GameState.effects[i] != null && GameState.effects[i].isAt(x, y)) {
                return false;
            }
        }

        return true;
    }

    public final void chooseSpawnCell() {
        do {
            spawnX = GameState.randomInRange(0, GameState.cellWidth);
            spawnY = GameState.randomInRange(0, GameState.cellHeight);
        } while (!(GameState.wallLayer.getCell(spawnX, spawnY) == 0 && isFreeCell(spawnX, spawnY) && (GameState.backgroundLayer.getCell(spawnX, spawnY) == 0)));
    }

    public static void damageFloor(final int x, final int y) {
        if (x < GameState.cellWidth && y < GameState.cellHeight && x >= 0 && y >= 0) {
            final int previous = GameState.floorLayer.getCell(x, y);
            boolean update = true;
            int start;
            int range;
            if ((previous >= 1 && previous <= 6) || (previous >= 19 && previous <= 23) || (previous >= 40 && previous <= 47) || (previous >= 50 && previous <= 55)) {
                start = 53;
                range = 56;
            } else if (previous >= 34 && previous <= 39) {
                start = 50;
                range = 53;
            } else if (previous >= 56 && previous <= 60) {
                start = 80;
                range = 83;
            } else {
                update = false;
                start = 0;
                range = 0;
            }

            if (update) {
                int random = GameState.randomInRange(start, range);
                GameState.floorLayer.setCell(x, y, random);
            }
        }
    }

    public boolean dirty = false;

    public GameLoop() {
        GameState.loadImages();
    }

    public boolean exitRequested = false;

    public final void quitLevel(boolean nextLevel, boolean returnToMenu) {
        exitRequested = true;
        loopThread = null;
        GameState.stopMusic();
        if (returnToMenu) {
            GameState.canvas.startGame(true, false, nextLevel);
        }
    }

    public boolean blackout = false;
    public boolean menuOpen = false;

    public final void prepareLevel() {
        if (!GameState.vibrationOn) {
            frameSkipLevel = 0;
        }

        if (GameState.canvas != null) {
            GameState.canvas.gameThread = null;
        }
        if (GameState.gameCanvas != null) {
            GameState.gameCanvas.cachedScreen = null;
        }

        new MidiPlayer(2, 0L, GameState.getString(levelIndex));
        System.gc();
        targetEntity = null;
    }

    public boolean helpShown = false;
    public int menuRows = 0;
    public int viewX = 0;
    public int viewY = 0;

    public final void start() {
        exitRequested = false;
        gameWon = false;
        if (exitRequested) {
            GameState.nagText = " ";
        }
        levelStartMs = System.currentTimeMillis();
        tickCounter = 0L;
        loopThread = new Thread(this);
        loopThread.start();
    }

    private long frameStartMs = 0L;
    private long frameEndMs = 0L;
    private long frameElapsedMs = 0L;
    private long fpsWindowMs = 0L;
    private long framesInWindow = 0L;
    private long fps = 0L;
    private int targetFps = 25;
    private int minFps = 20;

    private int frameBudgetMs = 1000 / this.targetFps;
    private int frameDelayMs = this.frameBudgetMs;
    private byte frameSkipLevel = 0;
    private String cheatBuffer = "";
    private boolean cheatPending = false;
    private boolean cheatPickA = false;
    private boolean cheatPickB = false;

    public final void startLevel(final boolean fromSaved, final boolean campaignActive, final boolean keepItems, final boolean campaign, final int levelId) {
        int registrationCode = GameState.readIntRecord("temp", 2, 0);
        unregistered = true;
        if (registrationCode != 0) {
            if (GameState.difficulty2 == 3) {
                // Compares the stored registration code with the one derived from the device code.
                long deviceCode = GameState.kills;
                String digits = String.valueOf(deviceCode);
                long digitSum = Integer.parseInt(digits.substring(0, 1)) + Integer.parseInt(digits.substring(1, 2))
                        + Integer.parseInt(digits.substring(2, 3)) + Integer.parseInt(digits.substring(3, 4))
                        + Integer.parseInt(digits.substring(4, 5)) + Integer.parseInt(digits.substring(5, 6))
                        + Integer.parseInt(digits.substring(6, 7));
                long salt = digitSum * 321L + 213L & 0xffL;
                long mixed = (deviceCode ^ 0x1c91bfL) ^ salt ^ salt << 8 ^ salt << 16;
                long expanded = (mixed << 3) * 3L + 2129L;
                String head = String.valueOf(expanded).substring(0, 7);
                long tail = ((Integer.parseInt(head.substring(4, 7)) ^ 0x164L) << 3) * 5L + 127L;
                String expected = String.valueOf(expanded).substring(0, 4) + String.valueOf(tail).substring(0, 3);
                if (expected.substring(0, 7).compareTo(String.valueOf(registrationCode).substring(1, 8)) == 0) {
                    unregistered = false;
                }
            }
        } else if (levelId >= 6) {
            trialLocked = true;
        }

        GameState.level = 2;
        pendingAction = false;
        cheatPending = false;
        this.levelIndex = campaign ? levelId : -1;
        if (!fromSaved) {
            prepareLevel();
        }
        this.inCampaign = campaign;
        if (levelId <= 0) {
            for (int i = 0; i < GameState.emptyCharBuffer.length; ++i) {
                GameState.emptyCharBuffer[i] = '\u0000';
            }
        }

        this.dirty = false;
        enemyState = '\u0000';
        allyState = '\u0000';
        pendingEnemyKind = '\u0000';
        pendingAllyKind = '\u0000';
        if (!campaign) {
            GameState.setMapSize(GameState.defaultColumns, GameState.defaultRows);
            GameState.generateLevel(campaignActive, true);
        } else {
            GameState.buildLevel(levelId);
            if (!trialLocked) {
                GameState.resetLevel(levelId, true);
            }
        }

        GameState.createPlayerUnits(fromSaved, keepItems);
        if (this.playerUnit != null) {
            EnemyUnit.setFocus(((Actor) this.playerUnit).worldX / 20, ((Actor) this.playerUnit).worldY / 20);
            EnemyUnit.updateThreatMap(EnemyUnit.focusX, EnemyUnit.focusY);
            EnemyUnit.updateThreatMap(EnemyUnit.focusX, EnemyUnit.focusY);
            EnemyUnit.updateThreatMap(EnemyUnit.focusX, EnemyUnit.focusY);
        }
        levelWon = false;
        levelLost = false;
        messageTicks = 0;
        if (!campaign) {
            GameState.game.playerUnit.prepare(true);
        }

        cellSize = (GameState.screenWidth - GameState.screenWidth / 10) / GameState.cellWidth;
        mapPixelH = cellSize * GameState.cellHeight;
        if (mapPixelH > GameState.screenHeight - 10) {
            cellSize = (GameState.screenHeight - GameState.screenHeight / 10) / GameState.cellHeight;
        }

        mapPixelW = cellSize * GameState.cellWidth;
        mapPixelH = cellSize * GameState.cellHeight;
        mapOriginX = (GameState.screenWidth - mapPixelW) / 2;
        mapOriginY = (GameState.screenHeight - mapPixelH) / 2;
        for (int i = 0; i < GameState.mineCount; ++i) {
            if (GameState.objectsB[i] != null && !((Layer) GameState.objectsB[i]).isVisible()) {
                final int deltaX = Math.abs(((Actor) this.playerUnit).worldX / 20 - ((Actor) GameState.objectsB[i]).worldX / 20);
                final int deltaY = Math.abs(((Actor) this.playerUnit).worldY / 20 - ((Actor) GameState.objectsB[i]).worldY / 20);
                if (!((Layer) GameState.objectsB[i]).isVisible()) {
                    ((Layer) GameState.objectsB[i]).setVisible(deltaX + deltaY <= 2);
                }
            }
        }

        GameState.targetY = this.playerUnit.health;
        GameState.score = this.playerUnit.score;
        GameState.mapHeight = this.playerUnit.experience;
        GameState.tileX = this.playerUnit.maxEnergy;
        GameState.tileY = this.playerUnit.energy;
        GameState.tick = this.playerUnit.money;
        for (int i = 0; i < this.playerUnit.items.length; ++i) {
            GameState.mapBuffer[i] = this.playerUnit.items[i];
        }

        for (int i = 0; i < this.playerUnit.upgrades.length; ++i) {
            GameState.mapOverlay[i] = this.playerUnit.upgrades[i];
        }

        GameState.scrollX = this.playerUnit.rank;
        GameState.scrollY = this.playerUnit.strength;
        GameState.viewX = this.playerUnit.accuracy;
        GameState.viewY = this.playerUnit.armor;
        GameState.frame = this.playerUnit.maxArmor;
        GameState.backgroundMusic = this.playerUnit.selectedItem;
        GameState.soundEffects = this.playerUnit.secondaryItem;
        GameState.numPlayers = this.playerUnit.tertiaryItem;
        GameState.selectedOption = this.playerUnit.allyQuota1;
        GameState.selectedRow = this.playerUnit.allyQuota2;
        GameState.selectedColumn = this.playerUnit.allyQuota3;
        if (!fromSaved) {
            start();
        }
    }

    public final void startSavedLevel(byte[] data) {
        int registrationCode = GameState.readIntRecord("temp", 2, 0);
        unregistered = true;
        if (registrationCode != 0) {
            if (GameState.difficulty2 == 3) {
                // Compares the stored registration code with the one derived from the device code.
                long deviceCode = GameState.kills;
                String digits = String.valueOf(deviceCode);
                long digitSum = Integer.parseInt(digits.substring(0, 1)) + Integer.parseInt(digits.substring(1, 2))
                        + Integer.parseInt(digits.substring(2, 3)) + Integer.parseInt(digits.substring(3, 4))
                        + Integer.parseInt(digits.substring(4, 5)) + Integer.parseInt(digits.substring(5, 6))
                        + Integer.parseInt(digits.substring(6, 7));
                long salt = digitSum * 321L + 213L & 0xffL;
                long mixed = (deviceCode ^ 0x1c91bfL) ^ salt ^ salt << 8 ^ salt << 16;
                long expanded = (mixed << 3) * 3L + 2129L;
                String head = String.valueOf(expanded).substring(0, 7);
                long tail = ((Integer.parseInt(head.substring(4, 7)) ^ 0x164L) << 3) * 5L + 127L;
                String expected = String.valueOf(expanded).substring(0, 4) + String.valueOf(tail).substring(0, 3);
                if (expected.substring(0, 7).compareTo(String.valueOf(registrationCode).substring(1, 8)) == 0) {
                    unregistered = false;
                }
            }
        } else if (levelIndex >= 6) {
            trialLocked = true;
        }

        GameState.level = 2;
        pendingAction = false;
        cheatPending = false;
        prepareLevel();
        inCampaign = false;
        levelIndex = -1;
        if (levelIndex <= 0) {
            for (int i = 0; i < GameState.emptyCharBuffer.length; ++i) {
                GameState.emptyCharBuffer[i] = '\u0000';
            }
        }

        this.dirty = false;
        enemyState = '\u0000';
        allyState = '\u0000';
        pendingEnemyKind = '\u0000';
        pendingAllyKind = '\u0000';
        GameState.buildLevelFromBytes(data);
        if (!trialLocked) {
            GameState.resetLevel(-1, true);
        }

        GameState.createPlayerUnits(false, false);
        if (this.playerUnit != null) {
            EnemyUnit.setFocus(((Actor) this.playerUnit).worldX / 20, ((Actor) this.playerUnit).worldY / 20);
            EnemyUnit.updateThreatMap(EnemyUnit.focusX, EnemyUnit.focusY);
            EnemyUnit.updateThreatMap(EnemyUnit.focusX, EnemyUnit.focusY);
            EnemyUnit.updateThreatMap(EnemyUnit.focusX, EnemyUnit.focusY);
        }
        levelWon = false;
        levelLost = false;
        messageTicks = 0;
        if (!inCampaign) {
            GameState.game.playerUnit.prepare(true);
        }

        cellSize = (GameState.screenWidth - GameState.screenWidth / 10) / GameState.cellWidth;
        mapPixelH = cellSize * GameState.cellHeight;
        if (mapPixelH > GameState.screenHeight - 10) {
            cellSize = (GameState.screenHeight - GameState.screenHeight / 10) / GameState.cellHeight;
        }

        mapPixelW = cellSize * GameState.cellWidth;
        mapPixelH = cellSize * GameState.cellHeight;
        mapOriginX = (GameState.screenWidth - mapPixelW) / 2;
        mapOriginY = (GameState.screenHeight - mapPixelH) / 2;
        for (int i = 0; i < GameState.mineCount; ++i) {
            if (GameState.objectsB[i] != null && !((Layer) GameState.objectsB[i]).isVisible()) {
                final int deltaX = Math.abs(((Actor) this.playerUnit).worldX / 20 - ((Actor) GameState.objectsB[i]).worldX / 20);
                final int deltaY = Math.abs(((Actor) this.playerUnit).worldY / 20 - ((Actor) GameState.objectsB[i]).worldY / 20);
                if (!((Layer) GameState.objectsB[i]).isVisible()) {
                    ((Layer) GameState.objectsB[i]).setVisible(deltaX + deltaY <= 2);
                }
            }
        }

        GameState.targetY = this.playerUnit.health;
        GameState.score = this.playerUnit.score;
        GameState.mapHeight = this.playerUnit.experience;
        GameState.tileX = this.playerUnit.maxEnergy;
        GameState.tileY = this.playerUnit.energy;
        GameState.tick = this.playerUnit.money;
        for (int i = 0; i < this.playerUnit.items.length; ++i) {
            GameState.mapBuffer[i] = this.playerUnit.items[i];
        }

        for (int i = 0; i < this.playerUnit.upgrades.length; ++i) {
            GameState.mapOverlay[i] = this.playerUnit.upgrades[i];
        }

        GameState.scrollX = this.playerUnit.rank;
        GameState.scrollY = this.playerUnit.strength;
        GameState.viewX = this.playerUnit.accuracy;
        GameState.viewY = this.playerUnit.armor;
        GameState.frame = this.playerUnit.maxArmor;
        GameState.backgroundMusic = this.playerUnit.selectedItem;
        GameState.soundEffects = this.playerUnit.secondaryItem;
        GameState.numPlayers = this.playerUnit.tertiaryItem;
        GameState.selectedOption = this.playerUnit.allyQuota1;
        GameState.selectedRow = this.playerUnit.allyQuota2;
        GameState.selectedColumn = this.playerUnit.allyQuota3;
        if (!manualStart) {
            start();
        }
    }

    public int levelIndex;
    public boolean inCampaign;
    public Effect effect = null;
    public static int displayMode = 1;
    public int spawnX;
    public int spawnY;
    public char allyLimit = '\u0004';
    public int allyReserve = 20;
    public char allyState = '\u0000';
    public char countRedA = '\u0000';
    public char countRedB = '\u0000';
    public char countBlueB = '\u0000';
    public char countGreenA = '\u0000';
    public char enemyLimit = '\u0004';
    public int enemyReserve = 20;
    public char enemyState = '\u0000';
    public char countBlueC = '\u0000';
    public char countRedC = '\u0000';
    public char countGreenB = '\u0000';
    public char countYellowB = '\u0000';
    public char pendingEnemyKind = '\u0000';
    public char pendingAllyKind = '\u0000';
    public boolean hasTimer = false;
    public boolean timerPaused = false;
    public boolean gameWon = false;
    public boolean flagK = false, flagL = false;
    public int timerSeconds = 0;
    public int messageTicks = 0;
    public static long tickCounter = 0L;
    public String message = "";
    public boolean pendingAction = false;
    public boolean deferredAction = false;
    public boolean wantsAction = false;
    public boolean keyUp = false, keyDown = false, keyLeft = false, keyRight = false, keyFire = false;
    public boolean levelWon = false;
    public boolean levelLost = false;
    public boolean mapZoomed = false;

    public boolean bonusActive = false;
    public long bonusDeadlineTick = 0L;
    public Block playerUnit;
    public Block spareUnit;
    public boolean manualStart = false;
    private int mapPixelW = 0;
    private int mapPixelH = 0;
    private int cellSize = 0;
    private int mapOriginX = 0;
    private int mapOriginY = 0;
    public int hudLeft = 0;
    public int hudRight = 0;
    public int hudTop = 0;
    public int hudBottom = 0;
    public int shakeTicks = 0;
    public int shakeMax = 0;
    private int cursorOffset = 0;
    private int savedSlot = 0;
    private boolean unregistered = false;
    private boolean trialLocked = false;

    private void tick() {
        GameState.screenHeight = ((Canvas) GameState.canvas).getHeight();
        GameState.screenWidth = ((Canvas) GameState.canvas).getWidth();
        ((GameCanvas) GameState.canvas).getKeyStates();
        if (!bonusActive && !playerUnit.dead) {
            if (!GameState.directControl && (!(controller instanceof Bomb) || ((Bomb) controller).type != 15 && ((Bomb) controller).type != 24)) {
                if (cursorOffset > 0 && (((Actor) controller).frame == 0 || controller != playerUnit)) {
                    cursorOffset--;
                    final int direction = ((MoverSprite) controller).direction;
                    controller.tryMove(direction == 3 ? 0 : direction + 1, false);
                } else if (cursorOffset < 0 && (((Actor) controller).frame == 0 || controller != playerUnit)) {
                    cursorOffset++;
                    final int direction = ((MoverSprite) controller).direction;
                    controller.tryMove(direction == 0 ? 3 : direction - 1, false);
                } else if (keyLeft && controller == playerUnit) {
                    controller.tryMove(((MoverSprite) controller).direction, false);
                } else if ((keyRight || keyFire) && controller == playerUnit) {
                    controller.tryMove(((MoverSprite) controller).direction, true);
                }
            } else if (keyUp) {
                controller.tryMove(1, false);
            } else if (keyDown) {
                controller.tryMove(3, false);
            } else if (keyLeft) {
                controller.tryMove(2, false);
            } else if (keyRight) {
                controller.tryMove(0, false);
            } else if (keyFire) {
                controller.tryMove(((MoverSprite) controller).direction, true);
            }

            if (wantsAction && !playerUnit.dead && controller instanceof Block) {
                playerUnit.strike();
            }
        }

        if (!bonusActive && tickCounter % 20L == 3L && !levelWon && !levelLost) {
            // Unregistered copies slowly build up a notice text.
            if (unregistered && GameState.randomInRange(0, 1) == 0) {
                switch (GameState.nagText.length()) {
                    case 1:
                        GameState.nagText += "l";
                        break;
                    case 2:
                        GameState.nagText += "l";
                        break;
                    case 4:
                        GameState.nagText += "g";
                        break;
                    case 5:
                        GameState.nagText += "a";
                        break;
                    case 10:
                        GameState.nagText += "g";
                        break;
                    case 11:
                        GameState.nagText += "i";
                        break;
                    case 13:
                        GameState.nagText += "t";
                        break;
                    case 15:
                        GameState.nagText += "a";
                        break;
                    case 16:
                        GameState.nagText += "t";
                        break;
                    case 17:
                        GameState.nagText += "i";
                        break;
                    case 22:
                        GameState.nagText += "e";
                        break;
                    case 23:
                        GameState.nagText += "y";
                        break;
                    case 27:
                        GameState.nagText += "Х";
                        break;
                    case 33:
                        GameState.nagText += ")";
                        break;
                    default:
                        break;
                }
            }

            levelLost = GameState.checkPlayerState() < 0;
            levelWon = GameState.checkPlayerState() > 0;
            if (levelWon) {
                gameWon = GameState.checkPlayerState() == 2;
                messageTicks = 120;
                if (GameState.phase2 != 'B') {
                    message = levelIndex <= 1 ? GameState.missionDoneSoftKeyMessage : (levelIndex == 2 ? GameState.missionDoneMessage : GameState.missionCompleteText);
                    new MidiPlayer(2, 0L, "victory.mid");
                } else {
                    message = GameState.tankCapturedText;
                    if (playerUnit.score < 0) {
                        playerUnit.score = 0;
                    }
                    new MidiPlayer(2, 0L, "defeat.mid");
                }
            } else if (levelLost) {
                new MidiPlayer(2, 0L, "defeat.mid");
            }
        }

        if (levelWon && pendingAction) {
            pendingAction = false;
            deferredAction = false;
            if (!inCampaign) {
                try {
                    GameState.updateHighScores(playerUnit.money);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                exitRequested = true;
                GameState.canvas.startGame(false, false, false);
                return;
            }

            ++levelIndex;
            GameState.counter = playerUnit.health;
            GameState.lives2 = playerUnit.score;
            GameState.coins = playerUnit.experience;
            GameState.currentScreen = playerUnit.maxEnergy;
            GameState.ammo = playerUnit.energy;
            GameState.gameState = playerUnit.money;
            GameState.buffer = playerUnit.items;
            GameState.emptyCharBuffer = GameState.game.playerUnit.upgrades;
            GameState.health = playerUnit.rank;
            GameState.posX = playerUnit.strength;
            GameState.posY = playerUnit.accuracy;
            GameState.dirX = playerUnit.maxArmor;
            GameState.dirY = playerUnit.selectedItem;
            GameState.speedX = playerUnit.secondaryItem;
            GameState.level2 = playerUnit.tertiaryItem;
            GameState.timer = playerUnit.allyQuota1;
            GameState.phase = playerUnit.allyQuota2;
            GameState.targetX = playerUnit.allyQuota3;
            exitRequested = true;
            GameState.gameCanvas.openLevel(levelIndex, false, false, false);
            return;
        }

        if (levelLost) {
            if (deferredAction || !inCampaign && (deferredAction || pendingAction)) {
                try {
                    GameState.updateHighScores(playerUnit.money);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                GameState.canvas.startGame(false, false, false);
                exitRequested = true;
                return;
            }

            if (pendingAction) {
                targetEntity = null;
                GameState.counter = GameState.targetY;
                GameState.lives2 = GameState.score;
                GameState.coins = GameState.mapHeight;
                GameState.currentScreen = GameState.tileX;
                GameState.ammo = GameState.tileY;
                GameState.gameState = GameState.tick;
                for (int i = 0; i < GameState.mapBuffer.length; ++i) {
                    GameState.buffer[i] = GameState.mapBuffer[i];
                }
                for (int i = 0; i < GameState.mapOverlay.length; ++i) {
                    GameState.emptyCharBuffer[i] = GameState.mapOverlay[i];
                }
                GameState.health = GameState.scrollX;
                GameState.posX = GameState.scrollY;
                GameState.posY = GameState.viewX;
                GameState.dirX = GameState.frame;
                GameState.dirY = GameState.backgroundMusic;
                GameState.speedX = GameState.soundEffects;
                GameState.level2 = GameState.numPlayers;
                GameState.timer = GameState.selectedOption;
                GameState.phase = GameState.selectedRow;
                GameState.targetX = GameState.selectedColumn;
                exitRequested = true;
                GameState.gameCanvas.openLevel(levelIndex, false, true, false);
            }
        }

        if (tickCounter % 40L == 0L) {
            countRedA = '\u0000';
            countRedB = '\u0000';
            countBlueB = '\u0000';
            countGreenA = '\u0000';
            countBlueC = '\u0000';
            countRedC = '\u0000';
            countGreenB = '\u0000';
            countYellowB = '\u0000';
            for (int i = 0; i < GameState.enemies.size(); ++i) {
                if (((Block) GameState.enemies.elementAt(i)).friendly) {
                    switch (((Block) GameState.enemies.elementAt(i)).kind) {
                        case 0:
                            ++countRedA;
                            break;
                        case 1:
                            ++countRedB;
                            break;
                        case 2:
                            ++countBlueB;
                            break;
                        case 3:
                            ++countGreenA;
                            break;
                        default:
                            break;
                    }
                } else {
                    switch (((Block) GameState.enemies.elementAt(i)).kind) {
                        case 0:
                            ++countBlueC;
                            break;
                        case 1:
                            ++countRedC;
                            break;
                        case 2:
                            ++countGreenB;
                            break;
                        case 3:
                            ++countYellowB;
                            break;
                        default:
                            break;
                    }
                }
            }

            if (unregistered && GameState.randomInRange(0, 2) == 0) {
                switch (GameState.nagText.length()) {
                    case 28:
                        GameState.nagText += "У";
                        break;
                    case 29:
                        GameState.nagText += "Й";
                        break;
                    default:
                        break;
                }
            }

            if (enemyReserve > 0 && countBlueC < enemyLimit || pendingEnemyKind > '\u0000') {
                if (pendingEnemyKind > '\u0000') {
                    EnemyUnit.spawnUnit(-2, -2, 24, 24, 16, 0, false, pendingEnemyKind, GameState.bulletImage2, 1);
                } else if (GameState.eighthKeyChar > '\u0000') {
                    EnemyUnit.spawnUnit(-2, -2, 24, 24, 16, 1, false, 0, GameState.bulletImage2, 1);
                } else if (GameState.hitPointsB > '\u0000') {
                    EnemyUnit.spawnUnit(-2, -2, 24, 24, 16, 2, false, 0, GameState.bulletImage2, 1);
                } else if (GameState.hitPointsC > '\u0000') {
                    EnemyUnit.spawnUnit(-2, -2, 24, 24, 16, 3, false, 0, GameState.bulletImage2, 1);
                } else if (GameState.bonusA > '\u0000') {
                    EnemyUnit.spawnUnit(-2, -2, 24, 24, 16, 4, false, 0, GameState.bulletImage2, 1);
                } else if (GameState.bonusB > '\u0000') {
                    EnemyUnit.spawnUnit(-2, -2, 24, 24, 16, 5, false, 0, GameState.bulletImage2, 1);
                } else if (GameState.blocked > '\u0000') {
                    EnemyUnit.spawnUnit(-2, -2, 24, 24, 16, 6, false, 0, GameState.bulletImage2, 1);
                }

                countRedA = '\u0000';
                countRedB = '\u0000';
                countBlueB = '\u0000';
                countGreenA = '\u0000';
                countBlueC = '\u0000';
                countRedC = '\u0000';
                countGreenB = '\u0000';
                countYellowB = '\u0000';
                for (int i = 0; i < GameState.enemies.size(); ++i) {
                    if (((Block) GameState.enemies.elementAt(i)).friendly) {
                        switch (((Block) GameState.enemies.elementAt(i)).kind) {
                            case 0:
                                ++countRedA;
                                break;
                            case 1:
                                ++countRedB;
                                break;
                            case 2:
                                ++countBlueB;
                                break;
                            case 3:
                                ++countGreenA;
                                break;
                            default:
                                break;
                        }
                    } else {
                        switch (((Block) GameState.enemies.elementAt(i)).kind) {
                            case 0:
                                ++countBlueC;
                                break;
                            case 1:
                                ++countRedC;
                                break;
                            case 2:
                                ++countGreenB;
                                break;
                            case 3:
                                ++countYellowB;
                                break;
                            default:
                                break;
                        }
                    }
                }
            }

            if (playerUnit.allyQuota3 > countGreenA) {
                pendingAllyKind = '\u0003';
            } else if (playerUnit.allyQuota2 > countBlueB) {
                pendingAllyKind = '\u0002';
            } else if (playerUnit.allyQuota1 > countRedB) {
                pendingAllyKind = '\u0001';
            }

            if (allyReserve > 0 && countRedA < allyLimit || pendingAllyKind > '\u0000') {
                if (pendingAllyKind > '\u0000') {
                    EnemyUnit.spawnUnit(-2, -2, 24, 24, 16, 0, true, pendingAllyKind, GameState.bulletImage2, 1);
                } else if (GameState.firstKeyChar > '\u0000') {
                    EnemyUnit.spawnUnit(-2, -2, 24, 24, 16, 1, true, 0, GameState.bulletImage2, 1);
                } else if (GameState.agilityStat > '\u0000') {
                    EnemyUnit.spawnUnit(-2, -2, 24, 24, 16, 2, true, 0, GameState.bulletImage2, 1);
                } else if (GameState.intellectStat > '\u0000') {
                    EnemyUnit.spawnUnit(-2, -2, 24, 24, 16, 3, true, 0, GameState.bulletImage2, 1);
                } else if (GameState.enduranceStat > '\u0000') {
                    EnemyUnit.spawnUnit(-2, -2, 24, 24, 16, 4, true, 0, GameState.bulletImage2, 1);
                } else if (GameState.fifthKeyChar > '\u0000') {
                    EnemyUnit.spawnUnit(-2, -2, 24, 24, 16, 5, true, 0, GameState.bulletImage2, 1);
                } else if (GameState.sixthKeyChar > '\u0000') {
                    EnemyUnit.spawnUnit(-2, -2, 24, 24, 16, 6, true, 0, GameState.bulletImage2, 1);
                }

                countRedA = '\u0000';
                countRedB = '\u0000';
                countBlueB = '\u0000';
                countGreenA = '\u0000';
                countBlueC = '\u0000';
                countRedC = '\u0000';
                countGreenB = '\u0000';
                countYellowB = '\u0000';
                for (int i = 0; i < GameState.enemies.size(); ++i) {
                    if (((Block) GameState.enemies.elementAt(i)).friendly) {
                        switch (((Block) GameState.enemies.elementAt(i)).kind) {
                            case 0:
                                ++countRedA;
                                break;
                            case 1:
                                ++countRedB;
                                break;
                            case 2:
                                ++countBlueB;
                                break;
                            case 3:
                                ++countGreenA;
                                break;
                            default:
                                break;
                        }
                    } else {
                        switch (((Block) GameState.enemies.elementAt(i)).kind) {
                            case 0:
                                ++countBlueC;
                                break;
                            case 1:
                                ++countRedC;
                                break;
                            case 2:
                                ++countGreenB;
                                break;
                            case 3:
                                ++countYellowB;
                                break;
                            default:
                                break;
                        }
                    }
                }
            }

            if (bonusActive && tickCounter >= bonusDeadlineTick) {
                playerUnit.endBonus();
                EnemyUnit.setFocus(((Actor) playerUnit).worldX / 20, ((Actor) playerUnit).worldY / 20);
                EnemyUnit.updateThreatMap(((Actor) playerUnit).worldX / 20, ((Actor) playerUnit).worldY / 20);
                EnemyUnit.updateThreatMap(((Actor) playerUnit).worldX / 20, ((Actor) playerUnit).worldY / 20);
            }

            if (GameState.explosions.size() <= 2 && GameState.randomInRange(0, 501) < 7 && !levelLost && !levelWon && enemyReserve > 0) {
                Explosion2.spawnRandom();
            }

            if (GameState.nagText.length() == 34) {
                message = GameState.nagText;
                messageTicks = 20000;
            }
        }

        if (messageTicks > 0) {
            --messageTicks;
        }

        if (effect != null) {
            effect.update();
        }

        if (!gameWon && !levelLost) {
            boolean removed = false;
            for (int i = 0; i < GameState.enemies.size(); ++i) {
                ((Block) GameState.enemies.elementAt(i)).update();
                if (((Block) GameState.enemies.elementAt(i)).visible) {
                    GameState.enemies.removeElement((Block) GameState.enemies.elementAt(i));
                    removed = true;
                    --i;
                }
            }

            if (removed) {
                Block.reindexUnits();
            }

            for (int i = 0; i < 40; ++i) {
                if (GameState.bases[i] != null) {
                    GameState.bases[i].update();
                }

                if (i > GameState.killCount + 5) {
                    break;
                }
            }
        }

        for (int i = 0; i < GameState.chests.size(); ++i) {
            GameState.bonuses.removeElement(GameState.chests.elementAt(i));
        }

        if (GameState.chests.size() > 0) {
            GameState.chests.removeAllElements();
        }

        for (int i = 0; i < GameState.bonuses.size(); ++i) {
            ((Bomb) GameState.bonuses.elementAt(i)).update();
        }

        for (int i = 0; i < GameState.bullets.size(); ++i) {
            ((Effects) GameState.bullets.elementAt(i)).update();
            if (((Effects) GameState.bullets.elementAt(i)).visible) {
                GameState.bullets.removeElement((Effects) GameState.bullets.elementAt(i));
                --i;
            }
        }

        for (int i = 0; i < GameState.explosions.size(); ++i) {
            ((Explosion2) GameState.explosions.elementAt(i)).update();
            if (((Explosion2) GameState.explosions.elementAt(i)).finished) {
                GameState.explosions.removeElement((Explosion2) GameState.explosions.elementAt(i));
                --i;
            }
        }

        for (int i = 0; i < GameState.mineCount; ++i) {
            if (GameState.objectsB[i] != null && GameState.objectsB[i].active) {
                GameState.objectsB[i].update();
            }

            if (i > GameState.mapWidth + 5) {
                break;
            }
        }

        if (hasTimer && !timerPaused) {
            if (timerSeconds > 0) {
                --timerSeconds;
            } else {
                hasTimer = false;
            }
        }

        if (tickCounter % 25L == 0L && (!hasTimer || GameState.phase2 >= '\u001e' && GameState.phase2 <= '*') && !timerPaused && GameState.pickupCount > 0 && !levelWon) {
            --GameState.pickupCount;
        }

        ((MoverSprite) controller).centerCamera(GameState.screenWidth, GameState.screenHeight);
        int shake = 0;
        if (shakeTicks > 0) {
            shake = GameState.randomInRange(0, shakeMax) - shakeMax / 2;
            if (shakeTicks < shakeMax) {
                shakeMax = shakeTicks;
            }

            --shakeTicks;
        }

        GameState.layerManager.setViewWindow(viewX / 10 + shake, viewY / 10 + shake, GameState.screenWidth, GameState.screenHeight);
    }

    public final void run() {
        while (!exitRequested && !GameState.quitting) {
            frameStartMs = System.currentTimeMillis();
            if (!menuOpen && !mapZoomed) {
                this.tick();
            }

            if (this.frameSkipLevel == 0 || (tickCounter % (7 - this.frameSkipLevel)) != 0L) {
                ((Canvas) GameState.canvas).repaint();
            }
            ((Canvas) GameState.canvas).serviceRepaints();

            ++tickCounter;
            if (!inCampaign && tickCounter % 15L == 0L && !playerUnit.dead && GameState.enemies.size() > 1) {
                elapsedSeconds = (int) ((frameEndMs - levelStartMs) / 1000L);
            }

            ++framesInWindow;

            Thread.yield();
            frameEndMs = System.currentTimeMillis();
            frameElapsedMs = frameEndMs - frameStartMs;

            if (frameElapsedMs < this.frameDelayMs) {
                synchronized (this) {
                    try {
                        Thread.sleep(this.frameDelayMs - frameElapsedMs);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            } else {
                Thread.yield();
            }

            if (System.currentTimeMillis() - fpsWindowMs >= 1000L) {
                fps = framesInWindow;
                framesInWindow = 0L;
                fpsWindowMs = System.currentTimeMillis();
                if (!mapZoomed) {
                    if (fps < this.minFps - 2) {
                        this.frameDelayMs -= 5;
                        if (this.frameDelayMs <= 0) {
                            this.frameDelayMs = 0;
                            if (GameState.vibrationOn && this.frameSkipLevel < 5) {
                                ++this.frameSkipLevel;
                            }
                        }
                        continue;
                    }

                    if (fps > this.targetFps) {
                        if (this.frameSkipLevel > 0) {
                            --this.frameSkipLevel;
                            continue;
                        }

                        this.frameDelayMs += 5;
                        if (this.frameDelayMs >= this.frameBudgetMs) {
                            this.frameDelayMs = this.frameBudgetMs;
                        }
                    }
                }
            }
        }
    }

    public static void drawNumber(int value, final Graphics g, final int x, final int y, final int style, final boolean rightAligned) {
        if (value < 0) {
            if (value == -2) {
                GameState.digitSprite.setFrame(32 + (style == 2 ? 2 : 0));
                if (rightAligned) {
                    GameState.digitSprite.setPosition(x - 9, y);
                } else {
                    GameState.digitSprite.setPosition(x, y);
                }

                GameState.digitSprite.paint(g);
                return;
            }
            if (value == -3) {
                GameState.digitSprite.setFrame(31 + (style == 2 ? 2 : 0));
                if (rightAligned) {
                    GameState.digitSprite.setPosition(x - 9, y);
                } else {
                    GameState.digitSprite.setPosition(x, y);
                }

                GameState.digitSprite.paint(g);
                return;
            }
            return;
        }

        GameState.digitSprite.setPosition(x, y);
        if (rightAligned) {
            int digitCount = 0;
            if (value > 0) {
                while (value > 0) {
                    int digit = value % 10;
                    value /= 10;
                    digitCount++;

                    switch (style) {
                        case 0:
                            GameState.digitSprite.setFrame(digit);
                            break;
                        case 1:
                            GameState.digitSprite.setFrame(10 + digit);
                            break;
                        case 2:
                            GameState.digitSprite.setFrame(21 + digit);
                            break;
                        default:
                            break;
                    }

                    GameState.digitSprite.setPosition(x - digitCount * 8, y);
                    GameState.digitSprite.paint(g);
                }
            } else {
                switch (style) {
                    case 0:
                        GameState.digitSprite.setFrame(0);
                        break;
                    case 1:
                        GameState.digitSprite.setFrame(10);
                        break;
                    case 2:
                        GameState.digitSprite.setFrame(21);
                        break;
                    default:
                        break;
                }

                GameState.digitSprite.setPosition(x - 8, y);
                GameState.digitSprite.paint(g);
            }
            return;
        }

        int remaining = value;
        int digitCount = 0;
        if (remaining == 0) {
            digitCount = 1;
        } else {
            while (remaining > 0) {
                remaining /= 10;
                ++digitCount;
            }
        }

        for (int position = digitCount - 1; position >= 0; --position) {
            int digit = value % 10;
            value /= 10;

            switch (style) {
                case 0:
                    GameState.digitSprite.setFrame(digit);
                    break;
                case 1:
                    GameState.digitSprite.setFrame(10 + digit);
                    break;
                case 2:
                    GameState.digitSprite.setFrame(21 + digit);
                    break;
                default:
                    break;
            }

            GameState.digitSprite.setPosition(x + position * 8, y);
            GameState.digitSprite.paint(g);
        }
    }

    public int elapsedSeconds = 0;
    public long levelStartMs = 0L;

    private void drawHud(final Graphics g) {
        if (unregistered && tickCounter % 20L == 7L && GameState.randomInRange(0, 2) == 0) {
            switch (GameState.nagText.length()) {
                case 12:
                    GameState.nagText += "s";
                    break;
                case 14:
                    GameState.nagText += "r";
                    break;
                case 18:
                    GameState.nagText += "o";
                    break;
                case 19:
                    GameState.nagText += "n";
                    break;
                case 20:
                    GameState.nagText += " ";
                    break;
                case 21:
                    GameState.nagText += "k";
                    break;
                default:
                    break;
            }
        }

        if (displayMode == 0) {
            return;
        }

        final int textHintMode = displayMode == 1 ? 0 : 2;
        if (playerUnit != null) {
            int shift = 0;
            if (hudLeft + 6 + playerUnit.maxHealth * 6 < hudRight - 5 - 34 - 7 || playerUnit.armor == 0) {
                GameState.healthSprite.setFrame(0);

                for (int i = 0; i < playerUnit.health; ++i) {
                    GameState.healthSprite.setPosition(hudLeft + 6 + i * 6, hudTop + 6);
                    if (hudLeft + 6 + i * 6 < hudRight - 5 - 34 - 7) {
                        GameState.healthSprite.paint(g);
                    }
                }

                GameState.healthSprite.setFrame(1);

                for (int i = playerUnit.health; i < playerUnit.maxHealth; ++i) {
                    GameState.healthSprite.setPosition(hudLeft + 6 + i * 6, hudTop + 6);
                    if (hudLeft + 6 + i * 6 < hudRight - 5 - 34 - 7) {
                        GameState.healthSprite.paint(g);
                    }
                }

                shift = playerUnit.maxHealth;
            }

            if (playerUnit.maxArmor > 0) {
                GameState.healthSprite.setFrame(4);

                for (int i = 0; i < playerUnit.armor; ++i) {
                    GameState.healthSprite.setPosition(hudLeft + 6 + (i + shift) * 6, hudTop + 6);
                    if (hudLeft + 6 + (i + shift) * 6 < hudRight - 5 - 34 - 7) {
                        GameState.healthSprite.paint(g);
                    }
                }

                GameState.healthSprite.setFrame(5);

                for (int i = playerUnit.armor; i < playerUnit.maxArmor; ++i) {
                    GameState.healthSprite.setPosition(hudLeft + 6 + (i + shift) * 6, hudTop + 6);
                    if (hudLeft + 6 + (i + shift) * 6 < hudRight - 5 - 34 - 7) {
                        GameState.healthSprite.paint(g);
                    }
                }
            }

            int rowY = hudTop + 16;
            int columnX = hudLeft + 4;
            int previousItem = 100;
            if (menuOpen) {
                for (int item = 0; item < playerUnit.items.length; ++item) {
                    if (playerUnit.items[item] > '\u0000' || item == playerUnit.selectedItem) {
                        if (previousItem < 7 && item >= 7) {
                            rowY += 19;
                        }

                        if (rowY > GameState.screenHeight - 17) {
                            menuRows = (rowY - (hudTop + 16)) / 19;
                            rowY = hudTop + 16;
                            columnX += 36;
                        }

                        if (item == playerUnit.selectedItem) {
                            GameState.iconSprite.setPosition(columnX, rowY);
                            GameState.iconSprite.setFrame(14);
                            GameState.iconSprite.paint(g);
                        }

                        switch (item) {
                            case 1:
                                GameState.iconSprite.setFrame(4);
                                break;
                            case 2:
                                GameState.iconSprite.setFrame(5);
                                break;
                            case 3:
                                GameState.iconSprite.setFrame(6);
                                break;
                            case 4:
                                GameState.iconSprite.setFrame(7);
                                break;
                            case 5:
                                GameState.iconSprite.setFrame(15);
                                break;
                            case 6:
                                GameState.iconSprite.setFrame(16);
                                break;
                            case 7:
                                GameState.iconSprite.setFrame(9);
                                break;
                            case 8:
                                GameState.iconSprite.setFrame(8);
                                break;
                            case 9:
                                GameState.iconSprite.setFrame(17);
                                break;
                            case 10:
                                GameState.iconSprite.setFrame(10);
                                break;
                            case 11:
                                GameState.iconSprite.setFrame(18);
                                break;
                            case 12:
                                GameState.iconSprite.setFrame(19);
                                break;
                            case 13:
                                GameState.iconSprite.setFrame(11);
                                break;
                            case 14:
                                GameState.iconSprite.setFrame(20);
                                break;
                            case 15:
                                GameState.iconSprite.setFrame(22);
                                break;
                            case 16:
                                GameState.iconSprite.setFrame(26);
                                break;
                            case 17:
                                GameState.iconSprite.setFrame(13);
                                break;
                            case 18:
                                GameState.iconSprite.setFrame(12);
                                break;
                            case 19:
                                GameState.iconSprite.setFrame(23);
                                break;
                            case 20:
                                if (playerUnit.items[item] == '\u0001') {
                                    GameState.iconSprite.setFrame(28);
                                } else {
                                    GameState.iconSprite.setFrame(29);
                                }
                                break;
                            case 21:
                                GameState.iconSprite.setFrame(27);
                                break;
                            case 22:
                                GameState.iconSprite.setFrame(27);
                                break;
                            case 23:
                                GameState.iconSprite.setFrame(27);
                                break;
                            default:
                                break;
                        }

                        GameState.iconSprite.setPosition(columnX, rowY);
                        GameState.iconSprite.paint(g);
                        if (item != 20) {
                            drawNumber(playerUnit.items[item], g, columnX + 20, rowY + 5,
                                    item == playerUnit.selectedItem ? 1 : 0, false);
                        }

                        rowY += 19;
                        previousItem = item;
                    }
                }
            } else {
                switch (playerUnit.selectedItem) {
                    case 1:
                        GameState.iconSprite.setFrame(4);
                        break;
                    case 2:
                        GameState.iconSprite.setFrame(5);
                        break;
                    case 3:
                        GameState.iconSprite.setFrame(6);
                        break;
                    case 4:
                        GameState.iconSprite.setFrame(7);
                        break;
                    case 5:
                        GameState.iconSprite.setFrame(15);
                        break;
                    case 6:
                        GameState.iconSprite.setFrame(16);
                        break;
                    case 7:
                        GameState.iconSprite.setFrame(9);
                        break;
                    case 8:
                        GameState.iconSprite.setFrame(8);
                        break;
                    case 9:
                        GameState.iconSprite.setFrame(17);
                        break;
                    case 10:
                        GameState.iconSprite.setFrame(10);
                        break;
                    case 11:
                        GameState.iconSprite.setFrame(18);
                        break;
                    case 12:
                        GameState.iconSprite.setFrame(19);
                        break;
                    case 13:
                        GameState.iconSprite.setFrame(11);
                        break;
                    case 14:
                        GameState.iconSprite.setFrame(20);
                        break;
                    case 15:
                        GameState.iconSprite.setFrame(22);
                        break;
                    case 16:
                        GameState.iconSprite.setFrame(26);
                        break;
                    case 17:
                        GameState.iconSprite.setFrame(13);
                        break;
                    case 18:
                        GameState.iconSprite.setFrame(12);
                        break;
                    case 19:
                        GameState.iconSprite.setFrame(23);
                        break;
                    case 20:
                        if (playerUnit.items[playerUnit.selectedItem] == '\u0001') {
                            GameState.iconSprite.setFrame(28);
                        } else {
                            GameState.iconSprite.setFrame(29);
                        }
                        break;
                    case 21:
                        GameState.iconSprite.setFrame(27);
                        break;
                    case 22:
                        GameState.iconSprite.setFrame(27);
                        break;
                    case 23:
                        GameState.iconSprite.setFrame(27);
                        break;
                    default:
                        break;
                }

                GameState.iconSprite.setPosition(columnX, rowY);
                GameState.iconSprite.paint(g);
                if (playerUnit.selectedItem != 20) {
                    drawNumber(playerUnit.items[playerUnit.selectedItem], g, columnX + 21, rowY + 5, textHintMode, false);
                }

                rowY += 19;
                if (hasTimer && timerSeconds > 0) {
                    GameState.iconSprite.setFrame(12);
                    GameState.iconSprite.setPosition(columnX, rowY);
                    GameState.iconSprite.paint(g);
                    drawNumber(timerSeconds / 25, g, columnX + 21, rowY + 5, 1, false);
                    rowY += 19;
                }

                if (((Block) playerUnit).affected) {
                    GameState.iconSprite.setFrame(13);
                    GameState.iconSprite.setPosition(columnX, rowY);
                    GameState.iconSprite.paint(g);

                    for (int i = 0; i < playerUnit.activeEffects.size(); ++i) {
                        if (((Explosion2) playerUnit.activeEffects.elementAt(i)).kind == 0) {
                            drawNumber(((Explosion2) playerUnit.activeEffects.elementAt(i)).ticksLeft / 25, g, columnX + 21,
                                    rowY + 5, 1, false);
                            break;
                        }
                    }
                }
            }

            if (columnX < GameState.screenWidth - 80) {
                int timeRowOffset = 8;
                if (displayMode == 1 || displayMode == 2) {
                    timeRowOffset = 47;
                    g.drawImage(GameState.iconImage, hudRight - 5 - 34, hudTop + 5, 20);
                    drawNumber(enemyReserve + countBlueC, g, hudRight - 8, hudTop + 8, 0, true);
                    drawNumber(playerUnit.score, g, hudRight - 8, hudTop + 19, 0, true);
                    drawNumber(playerUnit.experience, g, hudRight - 8, hudTop + 30, 1, true);
                }

                if (displayMode == 1 || displayMode == 2 || displayMode == 3) {
                    if (inCampaign) {
                        if (GameState.pickupCount <= -1) {
                            drawNumber(playerUnit.money, g, hudRight - 5, hudTop + timeRowOffset, textHintMode, true);
                        } else {
                            drawNumber(playerUnit.money, g, hudRight - 5, hudTop + timeRowOffset + 12, textHintMode, true);
                            drawNumber(GameState.pickupCount % 60, g, hudRight - 5, hudTop + timeRowOffset, 0, true);
                            if (GameState.pickupCount % 60 < 10) {
                                GameState.digitSprite.setFrame(0);
                                GameState.digitSprite.setPosition(hudRight - 21, hudTop + timeRowOffset);
                                GameState.digitSprite.paint(g);
                            }

                            GameState.digitSprite.setFrame(20);
                            GameState.digitSprite.setPosition(hudRight - 29, hudTop + timeRowOffset);
                            GameState.digitSprite.paint(g);
                            drawNumber(GameState.pickupCount / 60, g, hudRight - 29, hudTop + timeRowOffset, 0, true);
                        }
                    } else {
                        drawNumber(playerUnit.money, g, hudRight - 5, hudTop + timeRowOffset + 12, 0, true);
                        drawNumber(elapsedSeconds % 60, g, hudRight - 5, hudTop + timeRowOffset, 0, true);
                        if (elapsedSeconds % 60 < 10) {
                            GameState.digitSprite.setFrame(0);
                            GameState.digitSprite.setPosition(hudRight - 21, hudTop + timeRowOffset);
                            GameState.digitSprite.paint(g);
                        }

                        GameState.digitSprite.setFrame(20);
                        GameState.digitSprite.setPosition(hudRight - 29, hudTop + timeRowOffset);
                        GameState.digitSprite.paint(g);
                        drawNumber(elapsedSeconds / 60, g, hudRight - 29, hudTop + timeRowOffset, 0, true);
                    }
                }
            }
        }

        if (targetEntity != null) {
            int current = 0;
            int maximum = 0;
            int armor = 0;
            int maxArmor = 0;
            if (targetEntity instanceof Block) {
                current = ((Block) targetEntity).health;
                maximum = ((Block) targetEntity).maxHealth;
                armor = ((Block) targetEntity).armor;
                maxArmor = ((Block) targetEntity).maxArmor;
            } else if (targetEntity instanceof Tower) {
                current = ((Tower) targetEntity).health / 2;
                if (current == 0 && ((Tower) targetEntity).health > 0) {
                    current = 1;
                }

                maximum = ((Tower) targetEntity).maxHealth / 2;
            } else if (targetEntity instanceof Item) {
                current = ((Item) targetEntity).current;
                maximum = ((Item) targetEntity).max;
            }

            if (current > 0) {
                int shift = 0;
                if (hudLeft + 6 + maximum * 6 < hudRight - 5 - 34 - 7 || armor == 0) {
                    shift = maximum;
                    GameState.healthSprite.setFrame(2);

                    for (int i = 0; i < current; ++i) {
                        GameState.healthSprite.setPosition(hudLeft + 6 + i * 6, hudTop + 11);
                        if (hudLeft + 6 + i * 6 < hudRight - 5 - 34 - 7) {
                            GameState.healthSprite.paint(g);
                        }
                    }

                    GameState.healthSprite.setFrame(3);

                    for (int i = current; i < maximum; ++i) {
                        GameState.healthSprite.setPosition(hudLeft + 6 + i * 6, hudTop + 11);
                        if (hudLeft + 6 + i * 6 < hudRight - 5 - 34 - 7) {
                            GameState.healthSprite.paint(g);
                        }
                    }
                }

                if (maxArmor > 0) {
                    GameState.healthSprite.setFrame(4);

                    for (int i = 0; i < armor; ++i) {
                        GameState.healthSprite.setPosition(hudLeft + 6 + (i + shift) * 6, hudTop + 11);
                        if (hudLeft + 6 + (i + shift) * 6 < hudRight - 5 - 34 - 7) {
                            GameState.healthSprite.paint(g);
                        }
                    }

                    GameState.healthSprite.setFrame(5);

                    for (int i = armor; i < maxArmor; ++i) {
                        GameState.healthSprite.setPosition(hudLeft + 6 + (i + shift) * 6, hudTop + 11);
                        if (hudLeft + 6 + (i + shift) * 6 < hudRight - 5 - 34 - 7) {
                            GameState.healthSprite.paint(g);
                        }
                    }
                }
            }
        }
    }

    public static int mapLeft() {
        int left = (GameState.screenWidth - 20 * GameState.cellWidth) / 2;
        if (left < 0) {
            left = 0;
        }

        return left;
    }

    public final int mapRight() {
        return GameState.screenWidth - mapLeft() - 1;
    }

    public static int mapTop() {
        int top = (GameState.screenHeight - 20 * GameState.cellHeight) / 2;
        if (top < 0) {
            top = 0;
        }

        return top;
    }

    public final int mapBottom() {
        return GameState.screenHeight - mapTop() - 1;
    }

    public final void render(final Graphics g) {
        if (blackout) {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
            return;
        }

        if (hudLeft > 0) {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, hudLeft, ((Canvas) GameState.canvas).getHeight());
            g.fillRect(hudRight, 0, ((Canvas) GameState.canvas).getWidth() - hudRight, ((Canvas) GameState.canvas).getHeight());
        }

        if (hudTop > 0) {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, ((Canvas) GameState.canvas).getWidth(), hudTop);
            g.fillRect(0, hudBottom, ((Canvas) GameState.canvas).getWidth(), ((Canvas) GameState.canvas).getHeight() - hudBottom);
        }

        GameState.layerManager.paint(g, 0, 0);
        if (mapZoomed) {
            g.setColor(0, 0, 0);
            g.fillRect(mapOriginX - 2, mapOriginY - 2, mapPixelW + 3, mapPixelH + 3);
            for (int column = 0; column < GameState.cellWidth; ++column) {
                for (int row = 0; row < GameState.cellHeight; ++row) {
                    if (GameState.wallLayer.getCell(column, row) > 8) {
                        g.setColor(150, 150, 150);
                    } else if (GameState.wallLayer.getCell(column, row) > 0) {
                        g.setColor(95, 60, 20);
                    } else if (GameState.backgroundLayer.getCell(column, row) != 0) {
                        g.setColor(138, 145, 43);
                    } else if (GameState.floorLayer.getCell(column, row) >= 34) {
                        g.setColor(82, 103, 31);
                    } else if (GameState.floorLayer.getCell(column, row) >= 7) {
                        g.setColor(96, 117, 55);
                    } else {
                        g.setColor(89, 110, 48);
                    }

                    g.fillRect(mapOriginX + column * cellSize, mapOriginY + row * cellSize, cellSize, cellSize);
                }
            }

            for (int i = 0; i < GameState.mineCount; ++i) {
                if (GameState.objectsB[i] != null && (GameState.objectsB[i].owner == playerUnit
                        || playerUnit.items[20] > '\u0001' && ((Layer) GameState.objectsB[i]).isVisible())) {
                    int cellX = ((Actor) GameState.objectsB[i]).worldX / 20;
                    int cellY = ((Actor) GameState.objectsB[i]).worldY / 20;
                    g.setColor(64, 85, 23);
                    g.fillRect(mapOriginX + cellX * cellSize, mapOriginY + cellY * cellSize, cellSize, cellSize);
                }
            }

            int exitX = ((ToggleSprite) GameState.monsters.elementAt(0)).getCol();
            int exitY = ((ToggleSprite) GameState.monsters.elementAt(0)).getRow();
            g.setColor(220, 170, 30);
            g.fillRect(mapOriginX + exitX * cellSize, mapOriginY + exitY * cellSize, cellSize, cellSize);
            if (playerUnit.items[20] > '\u0001') {
                for (int i = 1; i < GameState.monsters.size(); ++i) {
                    int cellX = ((ToggleSprite) GameState.monsters.elementAt(i)).getCol();
                    int cellY = ((ToggleSprite) GameState.monsters.elementAt(i)).getRow();
                    g.setColor(135, 0, 0);
                    g.fillRect(mapOriginX + cellX * cellSize, mapOriginY + cellY * cellSize, cellSize, cellSize);
                }

                for (int i = 1; i < GameState.enemies.size(); ++i) {
                    int cellX = ((Actor) (Block) GameState.enemies.elementAt(i)).worldX / 20;
                    int cellY = ((Block) GameState.enemies.elementAt(i)).worldY / 20;
                    if (((Block) GameState.enemies.elementAt(i)).friendly) {
                        g.setColor(90, 255, 90);
                    } else {
                        g.setColor(255, 90, 90);
                    }

                    g.fillRect(mapOriginX + cellX * cellSize, mapOriginY + cellY * cellSize, cellSize, cellSize);
                }

                for (int i = 0; i < 40; ++i) {
                    if (GameState.bases[i] != null) {
                        int cellX = ((Actor) GameState.bases[i]).worldX / 20;
                        int cellY = ((Actor) GameState.bases[i]).worldY / 20;
                        g.setColor(255, 10, 10);
                        g.fillRect(mapOriginX + cellX * cellSize, mapOriginY + cellY * cellSize, cellSize, cellSize);
                    }
                }

                if (tickCounter % 20L < 10L) {
                    for (int i = 0; i < GameState.explosions.size(); ++i) {
                        int cellX = ((Explosion2) GameState.explosions.elementAt(i)).getCol();
                        int cellY = ((Explosion2) GameState.explosions.elementAt(i)).getRow();
                        g.setColor(255, 255, 255);
                        g.fillRect(mapOriginX + cellX * cellSize, mapOriginY + cellY * cellSize, cellSize, cellSize);
                    }

                    if (GameState.rockets[0] != null) {
                        int cellX = ((Actor) GameState.rockets[0]).getCol();
                        int cellY = ((Actor) GameState.rockets[0]).getRow();
                        g.setColor(255, 255, 100);
                        g.fillRect(mapOriginX + cellX * cellSize, mapOriginY + cellY * cellSize, cellSize, cellSize);
                    }

                    if (GameState.rockets[3] != null) {
                        int cellX = ((Actor) GameState.rockets[3]).getCol();
                        int cellY = ((Actor) GameState.rockets[3]).getRow();
                        g.setColor(255, 100, 100);
                        g.fillRect(mapOriginX + cellX * cellSize, mapOriginY + cellY * cellSize, cellSize, cellSize);
                    }
                }
            }

            g.setColor(255, 255, 0);
            g.fillRect(mapOriginX + ((Actor) playerUnit).worldX / 20 * cellSize, mapOriginY + ((Actor) playerUnit).worldY / 20 * cellSize,
                    cellSize, cellSize);
            g.setColor(111, 137, 62);
            g.drawLine(mapOriginX - 1, mapOriginY - 1, mapOriginX - 1, mapOriginY + mapPixelH - 1);
            g.drawLine(mapOriginX - 1, mapOriginY - 1, mapOriginX + mapPixelW - 1, mapOriginY - 1);
            if (mapOriginY - 23 >= 0) {
                if (playerUnit.items[20] == '\u0001') {
                    GameState.iconSprite.setFrame(28);
                } else {
                    GameState.iconSprite.setFrame(29);
                }

                GameState.iconSprite.setPosition(mapOriginX, mapOriginY - 23);
                GameState.iconSprite.paint(g);
            }
        } else {
            drawHud(g);
        }

        if (showFps) {
            GameState.drawText("FPS: " + String.valueOf(fps), g, GameState.screenWidth, 5, GameState.screenHeight - 36, 0, false, false);
            GameState.drawText("Delay: " + String.valueOf(frameDelayMs), g, GameState.screenWidth, 5, GameState.screenHeight - 24, 0, false,
                    false);
            GameState.drawText("SkipFr: " + String.valueOf(frameSkipLevel), g, GameState.screenWidth, 5, GameState.screenHeight - 12, 0, false,
                    false);
            GameState.drawText("Mem: " + String.valueOf(GameState.getFreeMemoryKb()) + "k", g, GameState.screenWidth, 5,
                    GameState.screenHeight - 48, 0, false, false);
        }

        if (levelWon) {
            if (gameWon) {
                for (int x = 0; x < ((Canvas) GameState.canvas).getWidth(); x += 123) {
                    for (int y = 0; y < ((Canvas) GameState.canvas).getHeight(); y += 10) {
                        GameState.fadeSprite.setFrame(2);
                        GameState.fadeSprite.setPosition(x, y);
                        GameState.fadeSprite.paint(g);
                    }
                }
            } else {
                for (int x = 0; x < ((Canvas) GameState.canvas).getWidth(); x += 123) {
                    for (int y = ((Canvas) GameState.canvas).getHeight() - 22; y < ((Canvas) GameState.canvas)
                            .getHeight(); y += 10) {
                        GameState.fadeSprite.setFrame(1);
                        GameState.fadeSprite.setPosition(x, y);
                        GameState.fadeSprite.paint(g);
                    }
                }
            }

            GameState.iconSprite.setFrame(2);
            GameState.iconSprite.setPosition(((Canvas) GameState.canvas).getWidth() - 21, ((Canvas) GameState.canvas).getHeight() - 20);
            GameState.iconSprite.paint(g);
        }

        if (levelLost) {
            for (int x = 0; x < ((Canvas) GameState.canvas).getWidth(); x += 123) {
                for (int y = 0; y < ((Canvas) GameState.canvas).getHeight(); y += 10) {
                    GameState.fadeSprite.setFrame(2);
                    GameState.fadeSprite.setPosition(x, y);
                    GameState.fadeSprite.paint(g);
                }
            }

            GameState.drawText(GameState.missionFailedText, g, ((Canvas) GameState.canvas).getWidth(),
                    ((Canvas) GameState.canvas).getWidth() / 2, ((Canvas) GameState.canvas).getHeight() / 2 - 10, 1, false, true);
            if (inCampaign) {
                GameState.drawText(GameState.retryQuestionText, g, ((Canvas) GameState.canvas).getWidth(),
                        ((Canvas) GameState.canvas).getWidth() / 2, ((Canvas) GameState.canvas).getHeight() / 2 + 5, 1, false, true);
            }

            GameState.iconSprite.setFrame(2);
            GameState.iconSprite.setPosition(((Canvas) GameState.canvas).getWidth() - 21, ((Canvas) GameState.canvas).getHeight() - 20);
            GameState.iconSprite.paint(g);
            if (inCampaign) {
                GameState.iconSprite.setFrame(3);
                GameState.iconSprite.setPosition(4, ((Canvas) GameState.canvas).getHeight() - 20);
                GameState.iconSprite.paint(g);
            }
        }

        if (messageTicks > 0) {
            GameState.drawText(message, g,
                    ((Canvas) GameState.canvas).getWidth() > 140 ? 140 : ((Canvas) GameState.canvas).getWidth() - 10,
                    ((Canvas) GameState.canvas).getWidth() / 2, ((Canvas) GameState.canvas).getHeight() / 2 + 7, 0, true, true);
        }

    }

    public final void keyPressed(int keyCode) {
        pendingAction = false;
        if (pendingAction) {
            GameState.nagText = " ";
        }

        String digit;
        if (cheatPending) {
            switch (keyCode) {
                case 48:
                    digit = "0";
                    break;
                case 49:
                    digit = "1";
                    break;
                case 50:
                    digit = "2";
                    break;
                case 51:
                    digit = "3";
                    break;
                case 52:
                    digit = "4";
                    break;
                case 53:
                    digit = "5";
                    break;
                case 54:
                    digit = "6";
                    break;
                case 55:
                    digit = "7";
                    break;
                case 56:
                    digit = "8";
                    break;
                case 57:
                    digit = "9";
                    break;
                default:
                    return;
            }

            cheatBuffer = cheatBuffer + digit;
            return;
        }

        if (keyCode != GameState.keyOk && keyCode != GameState.digitKey5) {
            if (keyCode != GameState.keyArrowLeft && keyCode != GameState.digitKey4) {
                if (keyCode != GameState.keyArrowUp && keyCode != GameState.digitKey2) {
                    if (keyCode != GameState.keyArrowRight && keyCode != GameState.digitKey6) {
                        if (keyCode != GameState.keyArrowDown && keyCode != GameState.digitKey8) {
                            if (keyCode == GameState.releaseY || keyCode == GameState.digitKey0) {
                                keyFire = true;
                                return;
                            }

                            if (keyCode == GameState.releaseX || keyCode == GameState.keyHash) {
                                if (controller instanceof Bomb) {
                                    ((Bomb) controller).trigger(true);
                                    return;
                                }

                                if (!menuOpen) {
                                    menuOpen = true;
                                    savedSlot = playerUnit.selectedItem;
                                    return;
                                }

                                playerUnit.cycleItem(true, true);
                                return;
                            }

                            if (keyCode == GameState.dragStartY || keyCode == GameState.keyStar) {
                                if (controller instanceof Bomb) {
                                    ((Bomb) controller).trigger(true);
                                    return;
                                }

                                if (!menuOpen) {
                                    menuOpen = true;
                                    savedSlot = playerUnit.selectedItem;
                                    return;
                                }

                                playerUnit.cycleItem(false, true);
                                return;
                            }

                            if (keyCode == GameState.keySoftLeft || keyCode == GameState.digitKey1) {
                                if (menuOpen) {
                                    if (savedSlot != 0) {
                                        playerUnit.selectedItem = savedSlot;
                                    }

                                    menuOpen = false;
                                    return;
                                }

                                if (levelLost) {
                                    deferredAction = true;
                                    return;
                                }

                                if (controller instanceof Bomb) {
                                    ((Bomb) controller).trigger(true);
                                    return;
                                }

                                int exitX = ((ToggleSprite) GameState.monsters.elementAt(0)).worldX / 20;
                                int exitY = ((ToggleSprite) GameState.monsters.elementAt(0)).worldY / 20;
                                quitLevel(((Actor) playerUnit).worldX / 20 == exitX && ((Actor) playerUnit).worldY / 20 == exitY, true);
                                return;
                            }

                            if (keyCode == GameState.keySoftRight || keyCode == GameState.digitKey3) {
                                if (levelLost) {
                                    pendingAction = true;
                                    mapZoomed = false;
                                    return;
                                }

                                if (levelWon && !mapZoomed) {
                                    pendingAction = true;
                                    return;
                                }

                                if (playerUnit.items[20] > '\u0000') {
                                    mapZoomed = !mapZoomed;
                                }
                                return;
                            }

                            if (keyCode == GameState.dragStartX || keyCode == GameState.digitKey3Alt) {
                                pendingAction = true;
                                cheatPending = true;
                                cheatBuffer = "";
                                cheatPickA = keyCode == GameState.dragStartX;
                                cheatPickB = keyCode == GameState.digitKey3Alt;
                                return;
                            }

                            if (keyCode == GameState.pointerY || keyCode == GameState.digitKey9) {
                                ++displayMode;
                                if (displayMode == 5) {
                                    displayMode = 0;
                                }
                                return;
                            }

                            if (keyCode == GameState.pointerX || keyCode == GameState.digitKey7) {
                                int exitX = ((ToggleSprite) GameState.monsters.elementAt(0)).worldX / 20;
                                int exitY = ((ToggleSprite) GameState.monsters.elementAt(0)).worldY / 20;
                                if (((Actor) playerUnit).worldX / 20 == exitX && ((Actor) playerUnit).worldY / 20 == exitY) {
                                    GameState.counter = GameState.game.playerUnit.health;
                                    GameState.lives2 = GameState.game.playerUnit.score;
                                    GameState.coins = GameState.game.playerUnit.experience;
                                    GameState.currentScreen = GameState.game.playerUnit.maxEnergy;
                                    GameState.ammo = GameState.game.playerUnit.energy;
                                    GameState.gameState = GameState.game.playerUnit.money;
                                    GameState.buffer = GameState.game.playerUnit.items;
                                    GameState.emptyCharBuffer = GameState.game.playerUnit.upgrades;
                                    GameState.health = GameState.game.playerUnit.rank;
                                    GameState.posX = GameState.game.playerUnit.strength;
                                    GameState.posY = GameState.game.playerUnit.accuracy;
                                    GameState.dirX = GameState.game.playerUnit.maxArmor;
                                    GameState.dirY = GameState.game.playerUnit.selectedItem;
                                    GameState.speedX = GameState.game.playerUnit.secondaryItem;
                                    GameState.level2 = GameState.game.playerUnit.tertiaryItem;
                                    GameState.timer = playerUnit.allyQuota1;
                                    GameState.phase = playerUnit.allyQuota2;
                                    GameState.targetX = playerUnit.allyQuota3;
                                    exitRequested = true;
                                    loopThread = null;
                                    GameState.stopMusic();
                                    GameState.gameCanvas.openLevel(GameState.game.levelIndex, true, false, false);
                                    return;
                                }

                                if (playerUnit.items[16] > '\u0000') {
                                    playerUnit.useItem(16);
                                }
                                return;
                            }

                            if (keyCode == -11) {
                                if (menuOpen) {
                                    if (savedSlot != 0) {
                                        playerUnit.selectedItem = savedSlot;
                                    }

                                    menuOpen = false;
                                    return;
                                }

                                if (levelLost) {
                                    deferredAction = true;
                                    return;
                                }

                                int exitX = ((ToggleSprite) GameState.monsters.elementAt(0)).worldX / 20;
                                int exitY = ((ToggleSprite) GameState.monsters.elementAt(0)).worldY / 20;
                                quitLevel(((Actor) playerUnit).worldX / 20 == exitX && ((Actor) playerUnit).worldY / 20 == exitY, true);
                            }
                        } else {
                            keyRight = true;
                            if (menuOpen) {
                                playerUnit.cycleItem(true, true);
                            }
                        }
                    } else {
                        keyDown = true;
                        if (!menuOpen && cursorOffset < 2) {
                            ++cursorOffset;
                        } else if (menuOpen) {
                            for (int i = playerUnit.selectedItem <= 6 ? 1 : 0; i < menuRows; ++i) {
                                playerUnit.cycleItem(true, false);
                            }
                        }
                    }
                } else {
                    keyLeft = true;
                    if (menuOpen) {
                        playerUnit.cycleItem(false, true);
                    }
                }
            } else {
                keyUp = true;
                if (!menuOpen && cursorOffset > -2) {
                    --cursorOffset;
                } else if (menuOpen) {
                    for (int i = 0; i < menuRows; ++i) {
                        playerUnit.cycleItem(false, false);
                    }

                    if (playerUnit.selectedItem <= 5) {
                        playerUnit.cycleItem(true, false);
                    }
                }
            }
        } else if (menuOpen) {
            menuOpen = false;
            playerUnit.equipItem(playerUnit.selectedItem);
        } else {
            if (controller instanceof Bomb) {
                ((Bomb) controller).trigger(false);
            } else if (playerUnit.selectedItem >= 7) {
                playerUnit.useItem(playerUnit.selectedItem);
            } else {
                wantsAction = true;
            }
        }

    }

    public final void keyReleased(final int keyCode) {
        if (levelIndex >= 7 && unregistered && !GameState.isPaused && GameState.randomInRange(0, 5) == 0) {
            switch (GameState.nagText.length()) {
                case 0:
                    GameState.nagText += "I";
                    break;
                case 3:
                    GameState.nagText += "e";
                    break;
                case 6:
                    GameState.nagText += "l";
                    break;
                case 7:
                    GameState.nagText += " ";
                    break;
                case 8:
                    GameState.nagText += "r";
                    break;
                case 9:
                    GameState.nagText += "e";
                    break;
                case 13:
                    GameState.nagText += "t";
                    break;
                case 15:
                    GameState.nagText += "a";
                    break;
                case 16:
                    GameState.nagText += "t";
                    break;
                case 17:
                    GameState.nagText += "i";
                    break;
                case 22:
                    GameState.nagText += "e";
                    break;
                case 23:
                    GameState.nagText += "y";
                    break;
                case 24:
                    GameState.nagText += ".";
                    break;
                default:
                    break;
            }
        }

        if (keyCode == GameState.keyArrowLeft || keyCode == GameState.digitKey4) {
            keyUp = false;
        } else if (keyCode == GameState.keyArrowUp || keyCode == GameState.digitKey2) {
            keyLeft = false;
        } else if (keyCode == GameState.keyArrowRight || keyCode == GameState.digitKey6) {
            keyDown = false;
        } else if (keyCode == GameState.keyArrowDown || keyCode == GameState.digitKey8) {
            keyRight = false;
        } else if (keyCode == GameState.keyOk || keyCode == GameState.digitKey5) {
            wantsAction = false;
        } else if (keyCode == GameState.releaseY || keyCode == GameState.digitKey0) {
            keyFire = false;
        } else if (keyCode == GameState.dragStartX && cheatPickA || keyCode == GameState.digitKey3Alt && cheatPickB) {
            cheatPickA = false;
            cheatPickB = false;
            if (cheatPending) {
                cheatPending = false;
                if (cheatBuffer.startsWith("5065290")) {
                    playerUnit.money += 5000;
                    playerUnit.experience += 50;
                    message = "Вы получили 5000 монет.";
                    messageTicks = 40;
                } else if (cheatBuffer.startsWith("3246802")) {
                    levelWon = true;
                    message = "Миссия окончена.";
                    messageTicks = 40;
                } else if (cheatBuffer.startsWith("2224321") && cheatBuffer.length() > 7) {
                    levelIndex = Integer.parseInt(cheatBuffer.substring(7)) - 1;
                    if (levelIndex > 24) {
                        levelIndex = 24;
                    } else if (levelIndex < 0) {
                        levelIndex = 0;
                    }

                    GameState.counter = playerUnit.health;
                    GameState.lives2 = playerUnit.score;
                    GameState.coins = playerUnit.experience;
                    GameState.currentScreen = playerUnit.maxEnergy;
                    GameState.ammo = playerUnit.energy;
                    GameState.gameState = playerUnit.money;
                    GameState.buffer = playerUnit.items;
                    GameState.emptyCharBuffer = GameState.game.playerUnit.upgrades;
                    GameState.health = playerUnit.rank;
                    GameState.posX = playerUnit.strength;
                    GameState.posY = playerUnit.accuracy;
                    GameState.dirX = playerUnit.maxArmor;
                    GameState.dirY = playerUnit.selectedItem;
                    GameState.speedX = playerUnit.secondaryItem;
                    GameState.level2 = playerUnit.tertiaryItem;
                    GameState.timer = playerUnit.allyQuota1;
                    GameState.phase = playerUnit.allyQuota2;
                    GameState.targetX = playerUnit.allyQuota3;
                    exitRequested = true;
                    GameState.gameCanvas.openLevel(levelIndex, false, false, false);
                } else if (cheatBuffer.startsWith("79")) {
                    showFps = !showFps;
                }

                cheatBuffer = "";
            }
        }

        if (unregistered) {
            switch (GameState.nagText.length()) {
                case 25:
                    GameState.nagText += " ";
                    break;
                case 26:
                    GameState.nagText += "~";
                    break;
                case 30:
                    GameState.nagText += " ";
                    break;
                case 31:
                    GameState.nagText += ":";
                    break;
                case 32:
                    GameState.nagText += "-";
                    break;
                default:
                    break;
            }
        }

    }

    public static boolean isInsideMap(final int x, final int y) {
        if (x >= 0 && y >= 0 && x < GameState.cellWidth && y < GameState.cellHeight) {
            return true;
        }
        return false;
    }

    public boolean showFps = false;
    public Thread loopThread = null;
    public TileMover controller = null;

    public Actor targetEntity = null;
}
