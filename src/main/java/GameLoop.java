import javax.microedition.lcdui.Graphics;

public final class GameLoop implements Runnable {

    private static boolean isFreeCell(int x, int y) {
        for (int i = 0; i < GameState.units.size(); i++) {
            Actor unit = (Block) GameState.units.elementAt(i);
            if (unit.worldX / 20 == x && unit.worldY / 20 == y) {
                return false;
            }
        }

        for (int i = 0; i < GameState.towers.length; i++) {
            if (GameState.towers[i] != null && GameState.towers[i].isAt(x, y)) {
                return false;
            }
        }

        for (int i = 0; i < GameState.structures.length; i++) {
            if (GameState.structures[i] != null && GameState.structures[i].isAt(x, y)) {
                return false;
            }
        }

        return true;
    }

    public final void chooseSpawnCell() {
        do {
            spawnX = GameState.randomInRange(0, GameState.mapColumns);
            spawnY = GameState.randomInRange(0, GameState.mapRows);
        } while (!(GameState.wallLayer.getCell(spawnX, spawnY) == 0 && isFreeCell(spawnX, spawnY) && (GameState.spikesLayer.getCell(spawnX, spawnY) == 0)));
    }

    public static void damageFloor(final int x, final int y) {
        if (x < GameState.mapColumns && y < GameState.mapRows && x >= 0 && y >= 0) {
            final int previous = GameState.floorLayer.getCell(x, y);
            boolean update = true;
            int start;
            int end;
            if ((previous >= 1 && previous <= 6) || (previous >= 19 && previous <= 23) || (previous >= 40 && previous <= 47) || (previous >= 50 && previous <= 55)) {
                start = 53;
                end = 56;
            } else if (previous >= 34 && previous <= 39) {
                start = 50;
                end = 53;
            } else if (previous >= 56 && previous <= 60) {
                start = 80;
                end = 83;
            } else {
                update = false;
                start = 0;
                end = 0;
            }

            if (update) {
                GameState.floorLayer.setCell(x, y, GameState.randomInRange(start, end));
            }
        }
    }

    public boolean airStrikeActive = false;

    public GameLoop() {
        GameState.loadImages();
    }

    public boolean exitRequested = false;

    public final void quitLevel(boolean atBase, boolean returnToMenu) {
        exitRequested = true;
        loopThread = null;
        GameState.stopMusic();
        if (returnToMenu) {
            GameState.canvas.showMenu(true, false, atBase);
        }
    }

    public boolean blackout = false;
    public boolean menuOpen = false;

    public final void prepareLevel() {
        if (!GameState.frameSkipEnabled) {
            frameSkipLevel = 0;
        }

        if (GameState.canvas != null) {
            GameState.canvas.menuThread = null;
        }
        if (GameState.workshop != null) {
            GameState.workshop.repaintThread = null;
        }

        new MidiPlayer(2, 0L, GameState.levelMusic(levelIndex));
        System.gc();
        targetEntity = null;
    }

    public boolean helpShown = false;
    public int menuRows = 0;
    public int viewX = 0;
    public int viewY = 0;

    public final void start() {
        exitRequested = false;
        survivalWon = false;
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
    private boolean cheatKeyHeld = false;
    private boolean cheatAltKeyHeld = false;

    public final void startLevel(final boolean bluetoothHost, final boolean fullSetup, final boolean randomOpponentStart, final boolean campaign, final int levelId) {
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

        GameState.appState = 2;
        pendingAction = false;
        cheatPending = false;
        this.levelIndex = campaign ? levelId : -1;
        if (!bluetoothHost) {
            prepareLevel();
        }
        this.inCampaign = campaign;
        if (levelId <= 0) {
            for (int i = 0; i < GameState.savedUpgrades.length; ++i) {
                GameState.savedUpgrades[i] = '\u0000';
            }
        }

        this.airStrikeActive = false;
        enemiesSpawned = '\u0000';
        alliesSpawned = '\u0000';
        pendingEnemyKind = '\u0000';
        pendingAllyKind = '\u0000';
        if (!campaign) {
            GameState.setMapSize(GameState.defaultColumns, GameState.defaultRows);
            GameState.generateLevel(fullSetup, true);
        } else {
            GameState.buildLevel(levelId);
            if (!trialLocked) {
                GameState.resetLevel(levelId, true);
            }
        }

        GameState.createPlayerUnits(bluetoothHost, randomOpponentStart);
        if (this.playerUnit != null) {
            EnemyUnit.setFocus(this.playerUnit.worldX / 20, this.playerUnit.worldY / 20);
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

        cellSize = (GameState.screenWidth - GameState.screenWidth / 10) / GameState.mapColumns;
        mapPixelH = cellSize * GameState.mapRows;
        if (mapPixelH > GameState.screenHeight - 10) {
            cellSize = (GameState.screenHeight - GameState.screenHeight / 10) / GameState.mapRows;
        }

        mapPixelW = cellSize * GameState.mapColumns;
        mapPixelH = cellSize * GameState.mapRows;
        mapOriginX = (GameState.screenWidth - mapPixelW) / 2;
        mapOriginY = (GameState.screenHeight - mapPixelH) / 2;
        for (int i = 0; i < GameState.mineCount; ++i) {
            if (GameState.mines[i] != null && !GameState.mines[i].isVisible()) {
                final int deltaX = Math.abs(this.playerUnit.worldX / 20 - GameState.mines[i].worldX / 20);
                final int deltaY = Math.abs(this.playerUnit.worldY / 20 - GameState.mines[i].worldY / 20);
                if (!GameState.mines[i].isVisible()) {
                    GameState.mines[i].setVisible(deltaX + deltaY <= 2);
                }
            }
        }

        GameState.startHealth = this.playerUnit.health;
        GameState.startScore = this.playerUnit.score;
        GameState.startExperience = this.playerUnit.experience;
        GameState.startMaxEnergy = this.playerUnit.maxEnergy;
        GameState.startEnergy = this.playerUnit.energy;
        GameState.startMoney = this.playerUnit.money;
        for (int i = 0; i < this.playerUnit.items.length; ++i) {
            GameState.startItems[i] = this.playerUnit.items[i];
        }

        for (int i = 0; i < this.playerUnit.upgrades.length; ++i) {
            GameState.startUpgrades[i] = this.playerUnit.upgrades[i];
        }

        GameState.startRank = this.playerUnit.rank;
        GameState.startStrength = this.playerUnit.strength;
        GameState.startAccuracy = this.playerUnit.accuracy;
        GameState.startArmor = this.playerUnit.armor;
        GameState.startMaxArmor = this.playerUnit.maxArmor;
        GameState.startSelectedItem = this.playerUnit.selectedItem;
        GameState.startLastWeapon = this.playerUnit.lastWeapon;
        GameState.startLastItem = this.playerUnit.lastItem;
        GameState.startAllyQuota1 = this.playerUnit.allyQuota1;
        GameState.startAllyQuota2 = this.playerUnit.allyQuota2;
        GameState.startAllyQuota3 = this.playerUnit.allyQuota3;
        if (!bluetoothHost) {
            start();
        }
    }

    public final void startOnlineLevel(byte[] data) {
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

        GameState.appState = 2;
        pendingAction = false;
        cheatPending = false;
        prepareLevel();
        inCampaign = false;
        levelIndex = -1;
        if (levelIndex <= 0) {
            for (int i = 0; i < GameState.savedUpgrades.length; ++i) {
                GameState.savedUpgrades[i] = '\u0000';
            }
        }

        this.airStrikeActive = false;
        enemiesSpawned = '\u0000';
        alliesSpawned = '\u0000';
        pendingEnemyKind = '\u0000';
        pendingAllyKind = '\u0000';
        GameState.buildLevelFromBytes(data);
        if (!trialLocked) {
            GameState.resetLevel(-1, true);
        }

        GameState.createPlayerUnits(false, false);
        if (this.playerUnit != null) {
            EnemyUnit.setFocus(this.playerUnit.worldX / 20, this.playerUnit.worldY / 20);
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

        cellSize = (GameState.screenWidth - GameState.screenWidth / 10) / GameState.mapColumns;
        mapPixelH = cellSize * GameState.mapRows;
        if (mapPixelH > GameState.screenHeight - 10) {
            cellSize = (GameState.screenHeight - GameState.screenHeight / 10) / GameState.mapRows;
        }

        mapPixelW = cellSize * GameState.mapColumns;
        mapPixelH = cellSize * GameState.mapRows;
        mapOriginX = (GameState.screenWidth - mapPixelW) / 2;
        mapOriginY = (GameState.screenHeight - mapPixelH) / 2;
        for (int i = 0; i < GameState.mineCount; ++i) {
            if (GameState.mines[i] != null && !GameState.mines[i].isVisible()) {
                final int deltaX = Math.abs(this.playerUnit.worldX / 20 - GameState.mines[i].worldX / 20);
                final int deltaY = Math.abs(this.playerUnit.worldY / 20 - GameState.mines[i].worldY / 20);
                if (!GameState.mines[i].isVisible()) {
                    GameState.mines[i].setVisible(deltaX + deltaY <= 2);
                }
            }
        }

        GameState.startHealth = this.playerUnit.health;
        GameState.startScore = this.playerUnit.score;
        GameState.startExperience = this.playerUnit.experience;
        GameState.startMaxEnergy = this.playerUnit.maxEnergy;
        GameState.startEnergy = this.playerUnit.energy;
        GameState.startMoney = this.playerUnit.money;
        for (int i = 0; i < this.playerUnit.items.length; ++i) {
            GameState.startItems[i] = this.playerUnit.items[i];
        }

        for (int i = 0; i < this.playerUnit.upgrades.length; ++i) {
            GameState.startUpgrades[i] = this.playerUnit.upgrades[i];
        }

        GameState.startRank = this.playerUnit.rank;
        GameState.startStrength = this.playerUnit.strength;
        GameState.startAccuracy = this.playerUnit.accuracy;
        GameState.startArmor = this.playerUnit.armor;
        GameState.startMaxArmor = this.playerUnit.maxArmor;
        GameState.startSelectedItem = this.playerUnit.selectedItem;
        GameState.startLastWeapon = this.playerUnit.lastWeapon;
        GameState.startLastItem = this.playerUnit.lastItem;
        GameState.startAllyQuota1 = this.playerUnit.allyQuota1;
        GameState.startAllyQuota2 = this.playerUnit.allyQuota2;
        GameState.startAllyQuota3 = this.playerUnit.allyQuota3;
        if (!bluetoothGame) {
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
    public char alliesSpawned = '\u0000';
    public char allyKind0Count = '\u0000';
    public char allyKind1Count = '\u0000';
    public char allyKind2Count = '\u0000';
    public char allyKind3Count = '\u0000';
    public char enemyLimit = '\u0004';
    public int enemyReserve = 20;
    public char enemiesSpawned = '\u0000';
    public char enemyKind0Count = '\u0000';
    public char enemyKind1Count = '\u0000';
    public char enemyKind2Count = '\u0000';
    public char enemyKind3Count = '\u0000';
    public char pendingEnemyKind = '\u0000';
    public char pendingAllyKind = '\u0000';
    public boolean hasTimer = false;
    public boolean timerPaused = false;
    public boolean survivalWon = false;
    public boolean aimingAirStrike = false, aimingRepair = false;
    public int timerTicks = 0;
    public int messageTicks = 0;
    public static long tickCounter = 0L;
    public String message = "";
    public boolean pendingAction = false;
    public boolean quitChosen = false;
    public boolean fireHeld = false;
    public boolean leftHeld = false, rightHeld = false, upHeld = false, downHeld = false, reverseHeld = false;
    public boolean levelWon = false;
    public boolean levelLost = false;
    public boolean mapZoomed = false;

    public boolean bonusActive = false;
    public long bonusDeadlineTick = 0L;
    public Block playerUnit;
    public Block opponentUnit;
    public boolean bluetoothGame = false;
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
    private int pendingTurns = 0;
    private int savedSlot = 0;
    private boolean unregistered = false;
    private boolean trialLocked = false;

    private void tick() {
        GameState.screenHeight = GameState.canvas.getHeight();
        GameState.screenWidth = GameState.canvas.getWidth();
        GameState.canvas.getKeyStates();
        if (!bonusActive && !playerUnit.dead) {
            if (!GameState.directControl && (!(controller instanceof Bomb) || ((Bomb) controller).type != 15 && ((Bomb) controller).type != 24)) {
                if (pendingTurns > 0 && (controller.moveState == 0 || controller != playerUnit)) {
                    pendingTurns--;
                    final int direction = controller.direction;
                    controller.tryMove(direction == 3 ? 0 : direction + 1, false);
                } else if (pendingTurns < 0 && (controller.moveState == 0 || controller != playerUnit)) {
                    pendingTurns++;
                    final int direction = controller.direction;
                    controller.tryMove(direction == 0 ? 3 : direction - 1, false);
                } else if (upHeld && controller == playerUnit) {
                    controller.tryMove(controller.direction, false);
                } else if ((downHeld || reverseHeld) && controller == playerUnit) {
                    controller.tryMove(controller.direction, true);
                }
            } else if (leftHeld) {
                controller.tryMove(1, false);
            } else if (rightHeld) {
                controller.tryMove(3, false);
            } else if (upHeld) {
                controller.tryMove(2, false);
            } else if (downHeld) {
                controller.tryMove(0, false);
            } else if (reverseHeld) {
                controller.tryMove(controller.direction, true);
            }

            if (fireHeld && !playerUnit.dead && controller instanceof Block) {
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
                survivalWon = GameState.checkPlayerState() == 2;
                messageTicks = 120;
                if (GameState.missionGoal != 'B') {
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
            quitChosen = false;
            if (!inCampaign) {
                try {
                    GameState.updateHighScores(playerUnit.money);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                exitRequested = true;
                GameState.canvas.showMenu(false, false, false);
                return;
            }

            ++levelIndex;
            GameState.savedHealth = playerUnit.health;
            GameState.savedScore = playerUnit.score;
            GameState.savedExperience = playerUnit.experience;
            GameState.savedMaxEnergy = playerUnit.maxEnergy;
            GameState.savedEnergy = playerUnit.energy;
            GameState.savedMoney = playerUnit.money;
            GameState.savedItems = playerUnit.items;
            GameState.savedUpgrades = GameState.game.playerUnit.upgrades;
            GameState.savedRank = playerUnit.rank;
            GameState.savedStrength = playerUnit.strength;
            GameState.savedAccuracy = playerUnit.accuracy;
            GameState.savedMaxArmor = playerUnit.maxArmor;
            GameState.savedSelectedItem = playerUnit.selectedItem;
            GameState.savedLastWeapon = playerUnit.lastWeapon;
            GameState.savedLastItem = playerUnit.lastItem;
            GameState.savedAllyQuota1 = playerUnit.allyQuota1;
            GameState.savedAllyQuota2 = playerUnit.allyQuota2;
            GameState.savedAllyQuota3 = playerUnit.allyQuota3;
            exitRequested = true;
            GameState.workshop.openLevel(levelIndex, false, false, false);
            return;
        }

        if (levelLost) {
            if (quitChosen || !inCampaign && (quitChosen || pendingAction)) {
                try {
                    GameState.updateHighScores(playerUnit.money);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                GameState.canvas.showMenu(false, false, false);
                exitRequested = true;
                return;
            }

            if (pendingAction) {
                targetEntity = null;
                GameState.savedHealth = GameState.startHealth;
                GameState.savedScore = GameState.startScore;
                GameState.savedExperience = GameState.startExperience;
                GameState.savedMaxEnergy = GameState.startMaxEnergy;
                GameState.savedEnergy = GameState.startEnergy;
                GameState.savedMoney = GameState.startMoney;
                for (int i = 0; i < GameState.startItems.length; ++i) {
                    GameState.savedItems[i] = GameState.startItems[i];
                }
                for (int i = 0; i < GameState.startUpgrades.length; ++i) {
                    GameState.savedUpgrades[i] = GameState.startUpgrades[i];
                }
                GameState.savedRank = GameState.startRank;
                GameState.savedStrength = GameState.startStrength;
                GameState.savedAccuracy = GameState.startAccuracy;
                GameState.savedMaxArmor = GameState.startMaxArmor;
                GameState.savedSelectedItem = GameState.startSelectedItem;
                GameState.savedLastWeapon = GameState.startLastWeapon;
                GameState.savedLastItem = GameState.startLastItem;
                GameState.savedAllyQuota1 = GameState.startAllyQuota1;
                GameState.savedAllyQuota2 = GameState.startAllyQuota2;
                GameState.savedAllyQuota3 = GameState.startAllyQuota3;
                exitRequested = true;
                GameState.workshop.openLevel(levelIndex, false, true, false);
            }
        }

        if (tickCounter % 40L == 0L) {
            allyKind0Count = '\u0000';
            allyKind1Count = '\u0000';
            allyKind2Count = '\u0000';
            allyKind3Count = '\u0000';
            enemyKind0Count = '\u0000';
            enemyKind1Count = '\u0000';
            enemyKind2Count = '\u0000';
            enemyKind3Count = '\u0000';
            for (int i = 0; i < GameState.units.size(); ++i) {
                if (((Block) GameState.units.elementAt(i)).friendly) {
                    switch (((Block) GameState.units.elementAt(i)).kind) {
                        case 0:
                            ++allyKind0Count;
                            break;
                        case 1:
                            ++allyKind1Count;
                            break;
                        case 2:
                            ++allyKind2Count;
                            break;
                        case 3:
                            ++allyKind3Count;
                            break;
                        default:
                            break;
                    }
                } else {
                    switch (((Block) GameState.units.elementAt(i)).kind) {
                        case 0:
                            ++enemyKind0Count;
                            break;
                        case 1:
                            ++enemyKind1Count;
                            break;
                        case 2:
                            ++enemyKind2Count;
                            break;
                        case 3:
                            ++enemyKind3Count;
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

            if (enemyReserve > 0 && enemyKind0Count < enemyLimit || pendingEnemyKind > '\u0000') {
                if (pendingEnemyKind > '\u0000') {
                    EnemyUnit.spawnUnit(-2, -2, 24, 24, 16, 0, false, pendingEnemyKind, GameState.ringsImage, 1);
                } else if (GameState.enemyReserve1 > '\u0000') {
                    EnemyUnit.spawnUnit(-2, -2, 24, 24, 16, 1, false, 0, GameState.ringsImage, 1);
                } else if (GameState.enemyReserve2 > '\u0000') {
                    EnemyUnit.spawnUnit(-2, -2, 24, 24, 16, 2, false, 0, GameState.ringsImage, 1);
                } else if (GameState.enemyReserve3 > '\u0000') {
                    EnemyUnit.spawnUnit(-2, -2, 24, 24, 16, 3, false, 0, GameState.ringsImage, 1);
                } else if (GameState.enemyReserve4 > '\u0000') {
                    EnemyUnit.spawnUnit(-2, -2, 24, 24, 16, 4, false, 0, GameState.ringsImage, 1);
                } else if (GameState.enemyReserve5 > '\u0000') {
                    EnemyUnit.spawnUnit(-2, -2, 24, 24, 16, 5, false, 0, GameState.ringsImage, 1);
                } else if (GameState.enemyReserve6 > '\u0000') {
                    EnemyUnit.spawnUnit(-2, -2, 24, 24, 16, 6, false, 0, GameState.ringsImage, 1);
                }

                allyKind0Count = '\u0000';
                allyKind1Count = '\u0000';
                allyKind2Count = '\u0000';
                allyKind3Count = '\u0000';
                enemyKind0Count = '\u0000';
                enemyKind1Count = '\u0000';
                enemyKind2Count = '\u0000';
                enemyKind3Count = '\u0000';
                for (int i = 0; i < GameState.units.size(); ++i) {
                    if (((Block) GameState.units.elementAt(i)).friendly) {
                        switch (((Block) GameState.units.elementAt(i)).kind) {
                            case 0:
                                ++allyKind0Count;
                                break;
                            case 1:
                                ++allyKind1Count;
                                break;
                            case 2:
                                ++allyKind2Count;
                                break;
                            case 3:
                                ++allyKind3Count;
                                break;
                            default:
                                break;
                        }
                    } else {
                        switch (((Block) GameState.units.elementAt(i)).kind) {
                            case 0:
                                ++enemyKind0Count;
                                break;
                            case 1:
                                ++enemyKind1Count;
                                break;
                            case 2:
                                ++enemyKind2Count;
                                break;
                            case 3:
                                ++enemyKind3Count;
                                break;
                            default:
                                break;
                        }
                    }
                }
            }

            if (playerUnit.allyQuota3 > allyKind3Count) {
                pendingAllyKind = '\u0003';
            } else if (playerUnit.allyQuota2 > allyKind2Count) {
                pendingAllyKind = '\u0002';
            } else if (playerUnit.allyQuota1 > allyKind1Count) {
                pendingAllyKind = '\u0001';
            }

            if (allyReserve > 0 && allyKind0Count < allyLimit || pendingAllyKind > '\u0000') {
                if (pendingAllyKind > '\u0000') {
                    EnemyUnit.spawnUnit(-2, -2, 24, 24, 16, 0, true, pendingAllyKind, GameState.ringsImage, 1);
                } else if (GameState.allyReserve1 > '\u0000') {
                    EnemyUnit.spawnUnit(-2, -2, 24, 24, 16, 1, true, 0, GameState.ringsImage, 1);
                } else if (GameState.allyReserve2 > '\u0000') {
                    EnemyUnit.spawnUnit(-2, -2, 24, 24, 16, 2, true, 0, GameState.ringsImage, 1);
                } else if (GameState.allyReserve3 > '\u0000') {
                    EnemyUnit.spawnUnit(-2, -2, 24, 24, 16, 3, true, 0, GameState.ringsImage, 1);
                } else if (GameState.allyReserve4 > '\u0000') {
                    EnemyUnit.spawnUnit(-2, -2, 24, 24, 16, 4, true, 0, GameState.ringsImage, 1);
                } else if (GameState.allyReserve5 > '\u0000') {
                    EnemyUnit.spawnUnit(-2, -2, 24, 24, 16, 5, true, 0, GameState.ringsImage, 1);
                } else if (GameState.allyReserve6 > '\u0000') {
                    EnemyUnit.spawnUnit(-2, -2, 24, 24, 16, 6, true, 0, GameState.ringsImage, 1);
                }

                allyKind0Count = '\u0000';
                allyKind1Count = '\u0000';
                allyKind2Count = '\u0000';
                allyKind3Count = '\u0000';
                enemyKind0Count = '\u0000';
                enemyKind1Count = '\u0000';
                enemyKind2Count = '\u0000';
                enemyKind3Count = '\u0000';
                for (int i = 0; i < GameState.units.size(); ++i) {
                    if (((Block) GameState.units.elementAt(i)).friendly) {
                        switch (((Block) GameState.units.elementAt(i)).kind) {
                            case 0:
                                ++allyKind0Count;
                                break;
                            case 1:
                                ++allyKind1Count;
                                break;
                            case 2:
                                ++allyKind2Count;
                                break;
                            case 3:
                                ++allyKind3Count;
                                break;
                            default:
                                break;
                        }
                    } else {
                        switch (((Block) GameState.units.elementAt(i)).kind) {
                            case 0:
                                ++enemyKind0Count;
                                break;
                            case 1:
                                ++enemyKind1Count;
                                break;
                            case 2:
                                ++enemyKind2Count;
                                break;
                            case 3:
                                ++enemyKind3Count;
                                break;
                            default:
                                break;
                        }
                    }
                }
            }

            if (bonusActive && tickCounter >= bonusDeadlineTick) {
                playerUnit.endBonus();
                EnemyUnit.setFocus(playerUnit.worldX / 20, playerUnit.worldY / 20);
                EnemyUnit.updateThreatMap(playerUnit.worldX / 20, playerUnit.worldY / 20);
                EnemyUnit.updateThreatMap(playerUnit.worldX / 20, playerUnit.worldY / 20);
            }

            if (GameState.powerUps.size() <= 2 && GameState.randomInRange(0, 501) < 7 && !levelLost && !levelWon && enemyReserve > 0) {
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

        if (!survivalWon && !levelLost) {
            boolean removed = false;
            for (int i = 0; i < GameState.units.size(); ++i) {
                ((Block) GameState.units.elementAt(i)).update();
                if (((Block) GameState.units.elementAt(i)).removed) {
                    GameState.units.removeElement((Block) GameState.units.elementAt(i));
                    removed = true;
                    --i;
                }
            }

            if (removed) {
                Block.reindexUnits();
            }

            for (int i = 0; i < 40; ++i) {
                if (GameState.towers[i] != null) {
                    GameState.towers[i].update();
                }

                if (i > GameState.towersPlaced + 5) {
                    break;
                }
            }
        }

        for (int i = 0; i < GameState.removedBombs.size(); ++i) {
            GameState.bombs.removeElement(GameState.removedBombs.elementAt(i));
        }

        if (GameState.removedBombs.size() > 0) {
            GameState.removedBombs.removeAllElements();
        }

        for (int i = 0; i < GameState.bombs.size(); ++i) {
            ((Bomb) GameState.bombs.elementAt(i)).update();
        }

        for (int i = 0; i < GameState.explosionEffects.size(); ++i) {
            ((Effects) GameState.explosionEffects.elementAt(i)).update();
            if (((Effects) GameState.explosionEffects.elementAt(i)).removed) {
                GameState.explosionEffects.removeElement((Effects) GameState.explosionEffects.elementAt(i));
                --i;
            }
        }

        for (int i = 0; i < GameState.powerUps.size(); ++i) {
            ((Explosion2) GameState.powerUps.elementAt(i)).update();
            if (((Explosion2) GameState.powerUps.elementAt(i)).finished) {
                GameState.powerUps.removeElement((Explosion2) GameState.powerUps.elementAt(i));
                --i;
            }
        }

        for (int i = 0; i < GameState.mineCount; ++i) {
            if (GameState.mines[i] != null && GameState.mines[i].active) {
                GameState.mines[i].update();
            }

            if (i > GameState.minesPlaced + 5) {
                break;
            }
        }

        if (hasTimer && !timerPaused) {
            if (timerTicks > 0) {
                --timerTicks;
            } else {
                hasTimer = false;
            }
        }

        if (tickCounter % 25L == 0L && (!hasTimer || GameState.missionGoal >= '\u001e' && GameState.missionGoal <= '*') && !timerPaused && GameState.timeLeft > 0 && !levelWon) {
            --GameState.timeLeft;
        }

        controller.centerCamera(GameState.screenWidth, GameState.screenHeight);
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
                GameState.canvas.repaint();
            }
            GameState.canvas.serviceRepaints();

            ++tickCounter;
            if (!inCampaign && tickCounter % 15L == 0L && !playerUnit.dead && GameState.units.size() > 1) {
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
                            if (GameState.frameSkipEnabled && this.frameSkipLevel < 5) {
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

        final int digitStyle = displayMode == 1 ? 0 : 2;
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
                    drawNumber(playerUnit.items[playerUnit.selectedItem], g, columnX + 21, rowY + 5, digitStyle, false);
                }

                rowY += 19;
                if (hasTimer && timerTicks > 0) {
                    GameState.iconSprite.setFrame(12);
                    GameState.iconSprite.setPosition(columnX, rowY);
                    GameState.iconSprite.paint(g);
                    drawNumber(timerTicks / 25, g, columnX + 21, rowY + 5, 1, false);
                    rowY += 19;
                }

                if (playerUnit.affected) {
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
                    g.drawImage(GameState.hudPanelImage, hudRight - 5 - 34, hudTop + 5, 20);
                    drawNumber(enemyReserve + enemyKind0Count, g, hudRight - 8, hudTop + 8, 0, true);
                    drawNumber(playerUnit.score, g, hudRight - 8, hudTop + 19, 0, true);
                    drawNumber(playerUnit.experience, g, hudRight - 8, hudTop + 30, 1, true);
                }

                if (displayMode == 1 || displayMode == 2 || displayMode == 3) {
                    if (inCampaign) {
                        if (GameState.timeLeft <= -1) {
                            drawNumber(playerUnit.money, g, hudRight - 5, hudTop + timeRowOffset, digitStyle, true);
                        } else {
                            drawNumber(playerUnit.money, g, hudRight - 5, hudTop + timeRowOffset + 12, digitStyle, true);
                            drawNumber(GameState.timeLeft % 60, g, hudRight - 5, hudTop + timeRowOffset, 0, true);
                            if (GameState.timeLeft % 60 < 10) {
                                GameState.digitSprite.setFrame(0);
                                GameState.digitSprite.setPosition(hudRight - 21, hudTop + timeRowOffset);
                                GameState.digitSprite.paint(g);
                            }

                            GameState.digitSprite.setFrame(20);
                            GameState.digitSprite.setPosition(hudRight - 29, hudTop + timeRowOffset);
                            GameState.digitSprite.paint(g);
                            drawNumber(GameState.timeLeft / 60, g, hudRight - 29, hudTop + timeRowOffset, 0, true);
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
        int left = (GameState.screenWidth - 20 * GameState.mapColumns) / 2;
        if (left < 0) {
            left = 0;
        }

        return left;
    }

    public final int mapRight() {
        return GameState.screenWidth - mapLeft() - 1;
    }

    public static int mapTop() {
        int top = (GameState.screenHeight - 20 * GameState.mapRows) / 2;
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
            g.fillRect(0, 0, hudLeft, GameState.canvas.getHeight());
            g.fillRect(hudRight, 0, GameState.canvas.getWidth() - hudRight, GameState.canvas.getHeight());
        }

        if (hudTop > 0) {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, GameState.canvas.getWidth(), hudTop);
            g.fillRect(0, hudBottom, GameState.canvas.getWidth(), GameState.canvas.getHeight() - hudBottom);
        }

        GameState.layerManager.paint(g, 0, 0);
        if (mapZoomed) {
            g.setColor(0, 0, 0);
            g.fillRect(mapOriginX - 2, mapOriginY - 2, mapPixelW + 3, mapPixelH + 3);
            for (int column = 0; column < GameState.mapColumns; ++column) {
                for (int row = 0; row < GameState.mapRows; ++row) {
                    if (GameState.wallLayer.getCell(column, row) > 8) {
                        g.setColor(150, 150, 150);
                    } else if (GameState.wallLayer.getCell(column, row) > 0) {
                        g.setColor(95, 60, 20);
                    } else if (GameState.spikesLayer.getCell(column, row) != 0) {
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
                if (GameState.mines[i] != null && (GameState.mines[i].owner == playerUnit
                        || playerUnit.items[20] > '\u0001' && GameState.mines[i].isVisible())) {
                    int cellX = GameState.mines[i].worldX / 20;
                    int cellY = GameState.mines[i].worldY / 20;
                    g.setColor(64, 85, 23);
                    g.fillRect(mapOriginX + cellX * cellSize, mapOriginY + cellY * cellSize, cellSize, cellSize);
                }
            }

            int baseX = ((ToggleSprite) GameState.spawnPoints.elementAt(0)).getCol();
            int baseY = ((ToggleSprite) GameState.spawnPoints.elementAt(0)).getRow();
            g.setColor(220, 170, 30);
            g.fillRect(mapOriginX + baseX * cellSize, mapOriginY + baseY * cellSize, cellSize, cellSize);
            if (playerUnit.items[20] > '\u0001') {
                for (int i = 1; i < GameState.spawnPoints.size(); ++i) {
                    int cellX = ((ToggleSprite) GameState.spawnPoints.elementAt(i)).getCol();
                    int cellY = ((ToggleSprite) GameState.spawnPoints.elementAt(i)).getRow();
                    g.setColor(135, 0, 0);
                    g.fillRect(mapOriginX + cellX * cellSize, mapOriginY + cellY * cellSize, cellSize, cellSize);
                }

                for (int i = 1; i < GameState.units.size(); ++i) {
                    int cellX = ((Block) GameState.units.elementAt(i)).worldX / 20;
                    int cellY = ((Block) GameState.units.elementAt(i)).worldY / 20;
                    if (((Block) GameState.units.elementAt(i)).friendly) {
                        g.setColor(90, 255, 90);
                    } else {
                        g.setColor(255, 90, 90);
                    }

                    g.fillRect(mapOriginX + cellX * cellSize, mapOriginY + cellY * cellSize, cellSize, cellSize);
                }

                for (int i = 0; i < 40; ++i) {
                    if (GameState.towers[i] != null) {
                        int cellX = GameState.towers[i].worldX / 20;
                        int cellY = GameState.towers[i].worldY / 20;
                        g.setColor(255, 10, 10);
                        g.fillRect(mapOriginX + cellX * cellSize, mapOriginY + cellY * cellSize, cellSize, cellSize);
                    }
                }

                if (tickCounter % 20L < 10L) {
                    for (int i = 0; i < GameState.powerUps.size(); ++i) {
                        int cellX = ((Explosion2) GameState.powerUps.elementAt(i)).getCol();
                        int cellY = ((Explosion2) GameState.powerUps.elementAt(i)).getRow();
                        g.setColor(255, 255, 255);
                        g.fillRect(mapOriginX + cellX * cellSize, mapOriginY + cellY * cellSize, cellSize, cellSize);
                    }

                    if (GameState.goalMarkers[0] != null) {
                        int cellX = GameState.goalMarkers[0].getCol();
                        int cellY = GameState.goalMarkers[0].getRow();
                        g.setColor(255, 255, 100);
                        g.fillRect(mapOriginX + cellX * cellSize, mapOriginY + cellY * cellSize, cellSize, cellSize);
                    }

                    if (GameState.goalMarkers[3] != null) {
                        int cellX = GameState.goalMarkers[3].getCol();
                        int cellY = GameState.goalMarkers[3].getRow();
                        g.setColor(255, 100, 100);
                        g.fillRect(mapOriginX + cellX * cellSize, mapOriginY + cellY * cellSize, cellSize, cellSize);
                    }
                }
            }

            g.setColor(255, 255, 0);
            g.fillRect(mapOriginX + playerUnit.worldX / 20 * cellSize, mapOriginY + playerUnit.worldY / 20 * cellSize,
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
            if (survivalWon) {
                for (int x = 0; x < GameState.canvas.getWidth(); x += 123) {
                    for (int y = 0; y < GameState.canvas.getHeight(); y += 10) {
                        GameState.fadeSprite.setFrame(2);
                        GameState.fadeSprite.setPosition(x, y);
                        GameState.fadeSprite.paint(g);
                    }
                }
            } else {
                for (int x = 0; x < GameState.canvas.getWidth(); x += 123) {
                    for (int y = GameState.canvas.getHeight() - 22; y < GameState.canvas
                            .getHeight(); y += 10) {
                        GameState.fadeSprite.setFrame(1);
                        GameState.fadeSprite.setPosition(x, y);
                        GameState.fadeSprite.paint(g);
                    }
                }
            }

            GameState.iconSprite.setFrame(2);
            GameState.iconSprite.setPosition(GameState.canvas.getWidth() - 21, GameState.canvas.getHeight() - 20);
            GameState.iconSprite.paint(g);
        }

        if (levelLost) {
            for (int x = 0; x < GameState.canvas.getWidth(); x += 123) {
                for (int y = 0; y < GameState.canvas.getHeight(); y += 10) {
                    GameState.fadeSprite.setFrame(2);
                    GameState.fadeSprite.setPosition(x, y);
                    GameState.fadeSprite.paint(g);
                }
            }

            GameState.drawText(GameState.missionFailedText, g, GameState.canvas.getWidth(),
                    GameState.canvas.getWidth() / 2, GameState.canvas.getHeight() / 2 - 10, 1, false, true);
            if (inCampaign) {
                GameState.drawText(GameState.retryQuestionText, g, GameState.canvas.getWidth(),
                        GameState.canvas.getWidth() / 2, GameState.canvas.getHeight() / 2 + 5, 1, false, true);
            }

            GameState.iconSprite.setFrame(2);
            GameState.iconSprite.setPosition(GameState.canvas.getWidth() - 21, GameState.canvas.getHeight() - 20);
            GameState.iconSprite.paint(g);
            if (inCampaign) {
                GameState.iconSprite.setFrame(3);
                GameState.iconSprite.setPosition(4, GameState.canvas.getHeight() - 20);
                GameState.iconSprite.paint(g);
            }
        }

        if (messageTicks > 0) {
            GameState.drawText(message, g,
                    GameState.canvas.getWidth() > 140 ? 140 : GameState.canvas.getWidth() - 10,
                    GameState.canvas.getWidth() / 2, GameState.canvas.getHeight() / 2 + 7, 0, true, true);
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
                            if (keyCode == GameState.reverseKey || keyCode == GameState.digitKey0) {
                                reverseHeld = true;
                                return;
                            }

                            if (keyCode == GameState.nextItemKey || keyCode == GameState.keyHash) {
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

                            if (keyCode == GameState.prevItemKey || keyCode == GameState.keyStar) {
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
                                    quitChosen = true;
                                    return;
                                }

                                if (controller instanceof Bomb) {
                                    ((Bomb) controller).trigger(true);
                                    return;
                                }

                                int baseX = ((ToggleSprite) GameState.spawnPoints.elementAt(0)).worldX / 20;
                                int baseY = ((ToggleSprite) GameState.spawnPoints.elementAt(0)).worldY / 20;
                                quitLevel(playerUnit.worldX / 20 == baseX && playerUnit.worldY / 20 == baseY, true);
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

                            if (keyCode == GameState.cheatKey || keyCode == GameState.cheatAltKey) {
                                pendingAction = true;
                                cheatPending = true;
                                cheatBuffer = "";
                                cheatKeyHeld = keyCode == GameState.cheatKey;
                                cheatAltKeyHeld = keyCode == GameState.cheatAltKey;
                                return;
                            }

                            if (keyCode == GameState.infoKey || keyCode == GameState.digitKey9) {
                                ++displayMode;
                                if (displayMode == 5) {
                                    displayMode = 0;
                                }
                                return;
                            }

                            if (keyCode == GameState.workshopKey || keyCode == GameState.digitKey7) {
                                int baseX = ((ToggleSprite) GameState.spawnPoints.elementAt(0)).worldX / 20;
                                int baseY = ((ToggleSprite) GameState.spawnPoints.elementAt(0)).worldY / 20;
                                if (playerUnit.worldX / 20 == baseX && playerUnit.worldY / 20 == baseY) {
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
                                    GameState.savedAllyQuota1 = playerUnit.allyQuota1;
                                    GameState.savedAllyQuota2 = playerUnit.allyQuota2;
                                    GameState.savedAllyQuota3 = playerUnit.allyQuota3;
                                    exitRequested = true;
                                    loopThread = null;
                                    GameState.stopMusic();
                                    GameState.workshop.openLevel(GameState.game.levelIndex, true, false, false);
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
                                    quitChosen = true;
                                    return;
                                }

                                int baseX = ((ToggleSprite) GameState.spawnPoints.elementAt(0)).worldX / 20;
                                int baseY = ((ToggleSprite) GameState.spawnPoints.elementAt(0)).worldY / 20;
                                quitLevel(playerUnit.worldX / 20 == baseX && playerUnit.worldY / 20 == baseY, true);
                            }
                        } else {
                            downHeld = true;
                            if (menuOpen) {
                                playerUnit.cycleItem(true, true);
                            }
                        }
                    } else {
                        rightHeld = true;
                        if (!menuOpen && pendingTurns < 2) {
                            ++pendingTurns;
                        } else if (menuOpen) {
                            for (int i = playerUnit.selectedItem <= 6 ? 1 : 0; i < menuRows; ++i) {
                                playerUnit.cycleItem(true, false);
                            }
                        }
                    }
                } else {
                    upHeld = true;
                    if (menuOpen) {
                        playerUnit.cycleItem(false, true);
                    }
                }
            } else {
                leftHeld = true;
                if (!menuOpen && pendingTurns > -2) {
                    --pendingTurns;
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
                fireHeld = true;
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
            leftHeld = false;
        } else if (keyCode == GameState.keyArrowUp || keyCode == GameState.digitKey2) {
            upHeld = false;
        } else if (keyCode == GameState.keyArrowRight || keyCode == GameState.digitKey6) {
            rightHeld = false;
        } else if (keyCode == GameState.keyArrowDown || keyCode == GameState.digitKey8) {
            downHeld = false;
        } else if (keyCode == GameState.keyOk || keyCode == GameState.digitKey5) {
            fireHeld = false;
        } else if (keyCode == GameState.reverseKey || keyCode == GameState.digitKey0) {
            reverseHeld = false;
        } else if (keyCode == GameState.cheatKey && cheatKeyHeld || keyCode == GameState.cheatAltKey && cheatAltKeyHeld) {
            cheatKeyHeld = false;
            cheatAltKeyHeld = false;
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

                    GameState.savedHealth = playerUnit.health;
                    GameState.savedScore = playerUnit.score;
                    GameState.savedExperience = playerUnit.experience;
                    GameState.savedMaxEnergy = playerUnit.maxEnergy;
                    GameState.savedEnergy = playerUnit.energy;
                    GameState.savedMoney = playerUnit.money;
                    GameState.savedItems = playerUnit.items;
                    GameState.savedUpgrades = GameState.game.playerUnit.upgrades;
                    GameState.savedRank = playerUnit.rank;
                    GameState.savedStrength = playerUnit.strength;
                    GameState.savedAccuracy = playerUnit.accuracy;
                    GameState.savedMaxArmor = playerUnit.maxArmor;
                    GameState.savedSelectedItem = playerUnit.selectedItem;
                    GameState.savedLastWeapon = playerUnit.lastWeapon;
                    GameState.savedLastItem = playerUnit.lastItem;
                    GameState.savedAllyQuota1 = playerUnit.allyQuota1;
                    GameState.savedAllyQuota2 = playerUnit.allyQuota2;
                    GameState.savedAllyQuota3 = playerUnit.allyQuota3;
                    exitRequested = true;
                    GameState.workshop.openLevel(levelIndex, false, false, false);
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
        if (x >= 0 && y >= 0 && x < GameState.mapColumns && y < GameState.mapRows) {
            return true;
        }
        return false;
    }

    public boolean showFps = false;
    public Thread loopThread = null;
    public TileMover controller = null;

    public Actor targetEntity = null;
}
