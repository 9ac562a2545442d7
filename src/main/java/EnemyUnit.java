/*
 * Drives computer-controlled tank units on a tile grid. spawnUnit picks a spawn point, builds a
 * unit with stats from the per-tier tables and records it in enemyIndex; each update then runs
 * updateAi while the unit is idle. updateAi chooses a behaviour mode from the unit's cell in the
 * shared threatMap, and fires at or turns toward units seen along straight rays. Otherwise it
 * wanders, walks down the map's costs toward their source, or climbs them away from it. threatMap
 * is a static grid shared by all units: setFocus clears it, and each updateThreatMap call spreads
 * step costs one sweep further from a source cell, so it fills over several calls.
 */
import javax.microedition.lcdui.Image;

public final class EnemyUnit extends Block {

    /**
     * Read by updateAi: once it reaches 2, a unit with a target in line steps forward on every
     * decision instead of only on a rare random roll. It starts at 0.
     */
    public int moveAttempts;
    /**
     * Behaviour selector read by updateAi. 5 wanders, 4 walks down the threat map toward its
     * source, and 3 walks up it, backing off after firing. Bosses can also enter 6, which has no
     * movement branch, so they then only react to targets in line.
     */
    public int aiMode;
    
    // Path cost per cell, spread outward from the focus cell by updateThreatMap
    public static int[][] threatMap;
    
    /**
     * Last focus cell passed to setFocus.
     */
    public static int focusX, focusY;
    
    /**
     * Allocated by initMaps together with threatMap, with the same column-by-row shape.
     */
    public static int[][] scoreMap;
    
    // Alternates the sweep direction of updateThreatMap on each call
    public static boolean flipPhase;

    
    /**
     * Allocates each grid only while it is still null, sized by the map dimensions at that moment,
     * so a later change of mapColumns or mapRows does not resize them. Being synchronized keeps
     * two first callers from both allocating.
     */
    private static synchronized void initMaps() {
        if (threatMap == null) threatMap = new int[GameState.mapColumns][GameState.mapRows];
        if (scoreMap  == null) scoreMap  = new int[GameState.mapColumns][GameState.mapRows];
    }
  
    /**
     * Ray length for findTargetDirection. The rays for any opposing unit test offsets 1 to
     * sightRange - 1, so the default 8 reaches seven cells; the player-only scans test 0 to
     * sightRange - 1.
     */
    public int sightRange;

    // Indexed by enemy tier - 1 + (unitType - 1) * 5 (six unit types, tiers 1..5); spawnUnit passes
    // them to setStats (health, max health, then the player's 1, 23, 18 pattern), configure and
    // setTurnSpeedOffset (offset 1, turn rate -2, as for bosses) and minReward/maxReward.
    public static final char[] healthTable = {
        2, 3, 4, 5, 6,
        3, 4, 5, 6, 7,
        4, 5, 6, 7, 8,
        5, 6, 7, 8, 9,
        6, 7, 8, 9, 10,
        7, 8, 9, 10, 11
    };
    public static final char[] offsetTable = {
        1, 1, 1, 1, 1,
        1, 1, 1, 1, 1,
        1, 1, 1, 1, 1,
        1, 1, 1, 1, 1,
        1, 1, 1, 1, 1,
        1, 1, 1, 1, 1
    };
    /**
     * Both minReward and maxReward take this entry, so a normal unit's reward is a single fixed
     * value.
     */
    public static final char[] rewardTable = {
        1, 1, 1, 1, 1,
        1, 1, 1, 1, 1,
        1, 1, 1, 1, 1,
        1, 1, 1, 1, 1,
        1, 1, 1, 1, 1,
        1, 1, 1, 1, 1
    };
    public static final char[] weaponTable = {
        1, 1, 1, 1, 1,
        1, 1, 1, 1, 1,
        1, 1, 1, 1, 1,
        1, 1, 1, 1, 1,
        1, 1, 1, 1, 1,
        1, 1, 1, 1, 1
    };
    public static final char[] reloadTable = {
        23, 23, 23, 23, 23,
        23, 23, 23, 23, 23,
        23, 23, 23, 23, 23,
        23, 23, 23, 23, 23,
        23, 23, 23, 23, 23,
        23, 23, 23, 23, 23
    };
    public static final char[] gaugeTable = {
        18, 18, 18, 18, 18,
        18, 18, 18, 18, 18,
        18, 18, 18, 18, 18,
        18, 18, 18, 18, 18,
        18, 18, 18, 18, 18,
        18, 18, 18, 18, 18
    };
    public static final char[] reserveTable = {};
    
    /**
     * Every unit starts wandering (mode 5) with sight 8. Allied units show sprite frame 4 and
     * others frame 1. spawnUnit passes false for the solid flag in all its calls. The shared maps
     * are allocated on first construction so updateAi can index them.
     */
    private EnemyUnit(Image img, int x, int y, int offsetX, int offsetY, boolean solid, int frameWidth, int frameHeight, int frameCount, boolean allied, Image ringImage, int ringFrame) {
        super(img, x, y, offsetX, offsetY, solid, frameWidth, frameHeight, frameCount, ringImage, ringFrame);
        moveAttempts = 0;
        aiMode = 5;
        sightRange = 8;
        friendly = allied;
        sprite.setFrame(allied ? 4 : 1);
        if (threatMap == null || scoreMap == null) initMaps();
        // The inherited image field is set to null after the superclass constructor has been given
        // img.
        image = null;
    }
    
    public final void setTurnSpeedOffset(int offset) {
        this.turnSpeedOffset = offset;
    }
    
    // Direction codes: 0 = row + 1, 1 = column - 1, 2 = row - 1, 3 = column + 1
    private int findTargetDirection(boolean playerOnly) {
        if (GameState.game.playerUnit == null) return -1;
        int myCol = getCol();
        int myRow = getRow();
        int r;
        
        if (!playerOnly) {
            for (r = 1; r < sightRange; r++) {
                if (myCol + r >= GameState.mapColumns) break;
                if (GameState.wallLayer.getCell(myCol + r, myRow) < 9 ||
                    GameState.wallLayer.getCell(myCol + r, myRow) >= 14) {
                    if (enemyIndex[myCol + r][myRow] > -1) {
                        // The stored index is checked against units.size and for a null entry
                        // before the cast, so such entries are skipped rather than thrown on.
                        if (enemyIndex[myCol + r][myRow] < GameState.units.size() &&
                            GameState.units.elementAt(enemyIndex[myCol + r][myRow]) != null &&
                            ((Block)GameState.units.elementAt(enemyIndex[myCol + r][myRow])).friendly != friendly) {
                            return 3;
                        }
                    }
                } else break;
            }
            for (r = 1; r < sightRange; r++) {
                if (myCol - r < 0) break;
                if (GameState.wallLayer.getCell(myCol - r, myRow) < 9 ||
                    GameState.wallLayer.getCell(myCol - r, myRow) >= 14) {
                    if (enemyIndex[myCol - r][myRow] > -1) {
                        if (enemyIndex[myCol - r][myRow] < GameState.units.size() &&
                            GameState.units.elementAt(enemyIndex[myCol - r][myRow]) != null &&
                            ((Block)GameState.units.elementAt(enemyIndex[myCol - r][myRow])).friendly != friendly) {
                            return 1;
                        }
                    }
                } else break;
            }
            for (r = 1; r < sightRange; r++) {
                if (myRow + r >= GameState.mapRows) break;
                if (GameState.wallLayer.getCell(myCol, myRow + r) < 9 ||
                    GameState.wallLayer.getCell(myCol, myRow + r) >= 14) {
                    if (enemyIndex[myCol][myRow + r] > -1) {
                        if (enemyIndex[myCol][myRow + r] < GameState.units.size() &&
                            GameState.units.elementAt(enemyIndex[myCol][myRow + r]) != null &&
                            ((Block)GameState.units.elementAt(enemyIndex[myCol][myRow + r])).friendly != friendly) {
                            return 0;
                        }
                    }
                } else break;
            }
            for (r = 1; r < sightRange; r++) { 
                if (myRow - r < 0) break;
                if (GameState.wallLayer.getCell(myCol, myRow - r) < 9 ||
                    GameState.wallLayer.getCell(myCol, myRow - r) >= 14)  {
                    if (enemyIndex[myCol][myRow - r] > -1) {
                        if (enemyIndex[myCol][myRow - r] < GameState.units.size() &&
                            GameState.units.elementAt(enemyIndex[myCol][myRow - r]) != null &&
                            ((Block)GameState.units.elementAt(enemyIndex[myCol][myRow - r])).friendly != friendly) {
                            return 2;
                        }
                    }
                } else break;
            }
        } else {
            int playerCol = GameState.game.playerUnit.getCol();
            int playerRow = GameState.game.playerUnit.getRow();
            // Box test: a player more than sightRange cells away on either axis is out of sight
            // before any ray is cast.
            if (Math.abs(myRow - playerRow) > sightRange) return -1;
            if (Math.abs(myCol - playerCol) > sightRange) return -1;
            // Only a player sharing this unit's row or column can be seen; a diagonal position
            // falls through to -1.
            if (myRow == playerRow) {
                if (myCol < playerCol) {
                    // Starting at r = 0 tests this unit's own cell first, so a wall value of 9 or
                    // more under the unit itself ends the scan.
                    for (r = 0; r < sightRange; r++) { 
                        if (myCol + r >= GameState.mapColumns) break;
                        if (GameState.wallLayer.getCell(myCol + r, myRow) >= 9) break;
                        if (myCol + r == playerCol) return 3;
                    }
                } else {
                    for (r = 0; r < sightRange; r++) {
                        if (myCol - r < 0) break;
                        if (GameState.wallLayer.getCell(myCol - r, myRow) >= 9) break;
                        if (myCol - r == playerCol) return 1;
                    }
                }
            } else if (myCol == playerCol) {
                if (myRow < playerRow) {
                    for (r = 0; r < sightRange; r++) {
                        if (myRow + r >= GameState.mapRows) break;
                        if (GameState.wallLayer.getCell(myCol, myRow + r) >= 9) break;
                        if (myRow + r == playerRow) return 0;
                    }
                } else {
                    for (r = 0; r < sightRange; r++) {
                        if (myRow - r < 0) break;
                        if (GameState.wallLayer.getCell(myCol, myRow - r) >= 9) break;
                        if (myRow - r == playerRow) return 2;
                    }
                }
            }
        }
        return -1;
    }
    
    /**
     * Refuses the move when any unit in GameState.units stands on the target cell, which is one
     * step along dir, or one step against it when backward is true. Otherwise Block decides. A dir
     * outside 0 to 3 leaves the target as this unit's own cell, so the unit finds itself there and
     * the move is refused.
     */
    public final boolean tryMove(int dir, boolean backward) {
        int checkCol = getCol();
        int checkRow = getRow();
        int offset = backward ? -1 : 1;
        switch (dir) {
            case 0: checkRow += offset; break;
            case 1: checkCol -= offset; break;
            case 2: checkRow -= offset; break;
            case 3: checkCol += offset; break;
        }
        for (int i = 0; i < GameState.units.size(); i++) {
            Actor other = (Actor)(Block)GameState.units.elementAt(i);
            if (other.getCol() == checkCol && other.getRow() == checkRow) {
                return false;
            }
        }
        return super.tryMove(dir, backward);
    }
    
    public final void reset() {
        super.reset();
    }
    
    /**
     * Turning left cycles 0, 3, 2, 1, 0. From 0 (row + 1) the left side is code 3 (column + 1),
     * the same side getTileToLeft and getSpriteToLeft read.
     */
    private static int turnLeft(int dir) {
        dir--;
        if (dir < 0) dir = 3;
        return dir;
    }
    
    /**
     * Turning right cycles 0, 1, 2, 3, 0; for example 3 wraps to 0.
     */
    private static int turnRight(int dir) {
        dir++;
        if (dir > 3) dir = 0;
        return dir;
    }
    
    /**
     * Scans GameState.units in list order for the first unit on the cell one step along direction
     * and returns its list index, or -1. A cell off the map simply matches nothing.
     */
    private int findSpriteAhead() {
        int spriteIdx = -1;
        int checkCol = getCol();
        int checkRow = getRow();
        
        switch (direction) {
            case 0: checkRow++; break;
            case 1: checkCol--; break;
            case 2: checkRow--; break;
            case 3: checkCol++; break;
        }
        
        for (int i = 0; i < GameState.units.size(); i++) {
            if (((Block)GameState.units.elementAt(i)).getCol() == checkCol &&
                ((Block)GameState.units.elementAt(i)).getRow() == checkRow) {
                spriteIdx = i;
                break;
            }
        }
        
        return spriteIdx;
    }
    
    /**
     * Returns the enemyIndex entry for the cell on the left of the facing, the side turnLeft turns
     * to. A cell off the map gives -1, which updateAi treats as free.
     */
    private int getSpriteToLeft() {
        int spriteIdx = -1;
        int myCol = getCol();
        int myRow = getRow();
        int[] colArray;
        int rowIdx;
        switch (direction) {
            case 0: if (myCol < GameState.mapColumns - 1) {
                colArray = enemyIndex[myCol + 1];
                rowIdx = myRow;
            } else return spriteIdx; break;
            case 1: if (myRow < GameState.mapRows - 1) {
                colArray = enemyIndex[myCol];
                rowIdx = myRow + 1;
            } else return spriteIdx; break;
            case 2: if (myCol > 0) {
                colArray = enemyIndex[myCol - 1];
                rowIdx = myRow;
            } else return spriteIdx; break;
            case 3: if (myRow > 0) {
                colArray = enemyIndex[myCol];
                rowIdx = myRow - 1;
            } else return spriteIdx; break;
            default: return spriteIdx;
        }
        spriteIdx = colArray[rowIdx];
        return spriteIdx;
    }
    
    /**
     * Mirror of getSpriteToLeft for the right-hand cell; facing 0 (row + 1), for example, it reads
     * column - 1.
     */
    private int getSpriteToRight() {
        int spriteIdx = -1;
        int myCol = getCol();
        int myRow = getRow();
        int[] colArray;
        int rowIdx;
        switch (direction) {
            case 0: if (myCol > 0) {
                colArray = enemyIndex[myCol - 1];
                rowIdx = myRow;
            } else return spriteIdx; break;
            case 1: if (myRow > 0) {
                colArray = enemyIndex[myCol];
                rowIdx = myRow - 1;
            } else return spriteIdx; break;
            case 2: if (myCol < GameState.mapColumns - 1) {
                colArray = enemyIndex[myCol + 1];
                rowIdx = myRow;
            } else return spriteIdx; break;
            case 3: if (myRow < GameState.mapRows - 1) {
                colArray = enemyIndex[myCol];
                rowIdx = myRow + 1;
            } else return spriteIdx; break;
            default: return spriteIdx;
        }
        spriteIdx = colArray[rowIdx];
        return spriteIdx;
    }
    
    /**
     * Returns the wall value one step ahead, or 1 when that step leaves the map, so updateAi
     * treats the map edge like an obstacle.
     */
    private int getTileAhead() {
        int tileValue = 1;
        int checkCol = getCol();
        int checkRow = getRow();
        switch (direction) {
            case 0: if (checkRow < GameState.mapRows - 1) {
                tileValue = GameState.wallLayer.getCell(checkCol, checkRow + 1);
            } else return tileValue; break;
            case 1: if (checkCol > 0) {
                tileValue = GameState.wallLayer.getCell(checkCol - 1, checkRow);
            } else return tileValue; break;
            case 2: if (checkRow > 0) {
                tileValue = GameState.wallLayer.getCell(checkCol, checkRow - 1);
            } else return tileValue; break;
            case 3: if (checkCol < GameState.mapColumns - 1) {
                tileValue = GameState.wallLayer.getCell(checkCol + 1, checkRow);
            } else return tileValue; break;
            default: return tileValue;
        }
        return tileValue;
    }
    
    /**
     * Wall value on the left of the facing, again 1 when that cell is off the map.
     */
    private int getTileToLeft() {
        int tileValue = 1;
        int checkCol = getCol();
        int checkRow = getRow();
        switch (direction) {
            case 0: if (checkCol < GameState.mapColumns - 1) {
                tileValue = GameState.wallLayer.getCell(checkCol + 1, checkRow);
            } else return tileValue; break;
            case 1: if (checkRow < GameState.mapRows - 1) {
                tileValue = GameState.wallLayer.getCell(checkCol, checkRow + 1);
            } else return tileValue; break;
            case 2: if (checkCol > 0) {
                tileValue = GameState.wallLayer.getCell(checkCol - 1, checkRow);
            } else return tileValue; break;
            case 3: if (checkRow > 0) {
                tileValue = GameState.wallLayer.getCell(checkCol, checkRow - 1);
            } else return tileValue; break;
            default: return tileValue;
        }
        return tileValue;
    }
    
    /**
     * Wall value on the right of the facing, 1 when off the map.
     */
    private int getTileToRight() {
        int tileValue = 1;
        int checkCol = getCol();
        int checkRow = getRow();
        switch (direction) {
            case 0: if (checkCol > 0) {
                tileValue = GameState.wallLayer.getCell(checkCol - 1, checkRow);
            } else return tileValue; break;
            case 1: if (checkRow > 0) {
                tileValue = GameState.wallLayer.getCell(checkCol, checkRow - 1);
            } else return tileValue; break;
            case 2: if (checkCol < GameState.mapColumns - 1) {
                tileValue = GameState.wallLayer.getCell(checkCol + 1, checkRow);
            } else return tileValue; break;
            case 3: if (checkRow < GameState.mapRows - 1) {
                tileValue = GameState.wallLayer.getCell(checkCol, checkRow + 1);
            } else return tileValue; break;
            default: return tileValue;
        }
        return tileValue;
    }
    
    /**
     * Makes one decision per call. Regular units (kind 0) and bosses (kind holds the boss tier)
     * first set aiMode from the threat value of their own cell. They may then fire at or turn
     * toward a target from findTargetDirection and return early. Otherwise control falls to the
     * movement branch for mode 5, 4 or 3; any other mode ends the call without moving.
     */
    private void updateAi() {
        int dir;
        int myCol = getCol();
        int myRow = getRow();
        
        if (kind == 0) {
            // While the bonus is active every regular unit is forced to wander.
            if (GameState.game.bonusActive) {
                aiMode = 5;
            } else {
                if (!friendly) {
                    // A zero cost means the spread has not reached this cell or cannot enter it,
                    // so the unit wanders. Within 100 world units of the player on both axes and
                    // below cost 70 it chases; otherwise a cost above 30 makes it wander, and
                    // costs in between keep the previous mode. Friendly units skip this and keep
                    // their mode.
                    if (threatMap[myCol][myRow] != 0) {
                        if (Math.abs(worldX - GameState.game.playerUnit.worldX) <= 100 &&
                            Math.abs(worldY - GameState.game.playerUnit.worldY) <= 100 &&
                            threatMap[myCol][myRow] < 70) {
                            aiMode = 4;
                        } else if (threatMap[myCol][myRow] > 30) {
                            aiMode = 5;
                        }
                    } else {
                        aiMode = 5;
                    }
                }
                // A chasing unit also fires on random rolls even with nothing in line. Unit type 6
                // sometimes creates effect 10 from Effects2 instead of a normal strike.
                if (aiMode == 4 && (GameState.randomInRange(0, 7) == 0 || GameState.randomInRange(0, 30) == 0)) {
                    if (unitType == 6 && GameState.randomInRange(0, 8) < unitType) {
                        Effects2.create(this, 10);
                    } else strike();
                }
                // Mode 3 skips this step because it does its own target handling in its movement
                // branch.
                if (aiMode != 3 && (dir = findTargetDirection(false)) > -1) {
                    if (direction == dir) {
                        strike();
                        if (unitType == 6 && GameState.randomInRange(0, 60) < unitType) {
                            Effects2.create(this, 10);
                        }
                    } else {
                        requestTurn(dir);
                    }
                    // A unit facing a target mostly holds position. It steps forward only on a
                    // rare random roll or once moveAttempts has reached 2.
                    if (GameState.randomInRange(0, 60) == 0 || moveAttempts >= 2) {
                        tryMove(direction, false);
                    }
                    return;
                }
            }
        } else {
            // Bosses use small thresholds. A cost of 1 or less (the source cell, or a cell not
            // reached) makes them wander, a cost above 8 makes them chase, and costs 2 to 8 keep
            // the mode. A wandering boss whose lastTick is more than 100 ticks old switches to
            // mode 6.
            if (threatMap[myCol][myRow] <= 1) {
                aiMode = 5;
            } else if (threatMap[myCol][myRow] > 8) {
                aiMode = 4;
            }
            if (aiMode == 5) {
                if (GameLoop.tickCounter - lastTick > 100) {
                    aiMode = 6;
                }
            }
            // Unlike regular units, a boss fires here whenever it already faces a seen target,
            // before deciding whether to turn.
            dir = findTargetDirection(false);
            if (dir > -1) {
                if (direction == dir) {
                    strike();
                }
            }
            
            // && binds tighter than ||, so the last term reads as more than 20 ticks since
            // lastTick and cost at most 15. A boss turns toward a seen target unless it is chasing
            // from farther out; a mode 4 boss at cost 12, for example, turns only after more than
            // 20 idle ticks.
            if ((aiMode != 4 || threatMap[myCol][myRow] <= 8 ||
                 GameLoop.tickCounter - lastTick > 20 && threatMap[myCol][myRow] <= 15) && dir > -1) {
                if (direction != dir) {
                    requestTurn(dir);
                }
                if (GameState.randomInRange(0, 60) == 0 || moveAttempts >= 2) {
                    tryMove(direction, false);
                }
                return;
            }
        }
        // Wander: keep going straight while the cell ahead has wall value 0 and no unit, on most
        // rolls (below 47 from randomInRange(0, 50)); otherwise turn to a side.
        if (aiMode == 5) {
            int currentDir = direction;
            int chosenDir;
            
            if (getTileAhead() == 0 && findSpriteAhead() == -1 && GameState.randomInRange(0, 50) < 47) {
                tryMove(currentDir, false);
                return;
            } else {
                // A side counts as blocked by any nonzero wall value, by the map edge through
                // getTileToLeft or getTileToRight, or by a unit recorded in enemyIndex.
                boolean blockedLeft = getTileToLeft() > 0 || getSpriteToLeft() > -1;
                boolean blockedRight  = getTileToRight()  > 0 || getSpriteToRight()  > -1;
                if (!blockedLeft && !blockedRight) {
                    chosenDir = GameState.randomInRange(0, 50) >= 25 ? turnRight(currentDir) : turnLeft(currentDir);
                } else if (blockedLeft && !blockedRight) {
                    chosenDir = turnRight(currentDir);
                } else if (!blockedLeft && blockedRight) {
                    chosenDir = turnLeft(currentDir);
                } else {
                    // With both sides blocked, two left turns give the reverse direction; facing
                    // 0, for example, yields 2.
                    currentDir = turnLeft(currentDir);
                    chosenDir = turnLeft(currentDir);
                }
            }
            tryMove(chosenDir, false);
            return;
        }
        if (aiMode == 4) {
            // Mode 4 descends the threat map. Each neighbour's cost is read, with 0 beyond the map
            // edge, and a 0 excludes that neighbour.
            int threatUp    = myRow > 0                 ? threatMap[myCol][myRow - 1] : 0;
            int threatDown  = myRow < GameState.mapRows - 1 ? threatMap[myCol][myRow + 1] : 0;
            int threatLeft  = myCol > 0                 ? threatMap[myCol - 1][myRow] : 0;
            int threatRight = myCol < GameState.mapColumns - 1 ? threatMap[myCol + 1][myRow] : 0;
            
            // A neighbour whose occupancy value is above -1 is treated as taken and excluded.
            if (Tower.occupancy != null) {
                if ((myRow > 0 ? Tower.occupancy[myCol][myRow - 1] : -1) > -1) threatUp = 0;
                if ((myRow < GameState.mapRows - 1 ? Tower.occupancy[myCol][myRow + 1] : -1) > -1) threatDown = 0;
                if ((myCol > 0 ? Tower.occupancy[myCol - 1][myRow] : -1) > -1) threatLeft = 0;
                if ((myCol < GameState.mapColumns - 1 ? Tower.occupancy[myCol + 1][myRow] : -1) > -1) threatRight = 0;
            }
            // Starting at 100 means a cost of 100 or more is never chosen. Candidates are tried
            // ahead first, then the two sides, then the reverse, and the strict > keeps the
            // earlier one on ties. Facing 0 with down 12, left 9, right 9 and up 5: left replaces
            // 12, right only ties, and up wins as 2.
            int bestScore = 100;
            int bestDir = -1;
            if (direction == 0) {
                if (bestScore > threatDown && threatDown > 0) {
                    bestScore = threatDown; bestDir = 0;
                }
                if (bestScore > threatLeft && threatLeft > 0) {
                    bestScore = threatLeft; bestDir = 1;
                }
                if (bestScore > threatRight && threatRight > 0) {
                    bestScore = threatRight; bestDir = 3;
                }
                if (bestScore > threatUp && threatUp > 0) {
                    bestDir = 2;
                }
            } else if (direction == 1) {
                if (bestScore > threatLeft && threatLeft > 0) {
                    bestScore = threatLeft; bestDir = 1;
                }
                if (bestScore > threatDown && threatDown > 0) {
                    bestScore = threatDown; bestDir = 0;
                }
                if (bestScore > threatUp && threatUp > 0) {
                    bestScore = threatUp; bestDir = 2;
                }
                if (bestScore > threatRight && threatRight > 0) {
                    bestDir = 3;
                }
            } else if (direction == 2) {
                if (bestScore > threatUp && threatUp > 0) {
                    bestScore = threatUp; bestDir = 2;
                }
                if (bestScore > threatLeft && threatLeft > 0) {
                    bestScore = threatLeft; bestDir = 1;
                }
                if (bestScore > threatRight && threatRight > 0) {
                    bestScore = threatRight; bestDir = 3;
                }
                if (bestScore > threatDown && threatDown > 0) {
                    bestDir = 0;
                }
            } else if (direction == 3) {
                if (bestScore > threatRight && threatRight > 0) {
                    bestScore = threatRight; bestDir = 3;
                }
                if (bestScore > threatDown && threatDown > 0) {
                    bestScore = threatDown; bestDir = 0;
                }
                if (bestScore > threatUp && threatUp > 0) {
                    bestScore = threatUp; bestDir = 2;
                }
                if (bestScore > threatLeft && threatLeft > 0) {
                    bestDir = 1;
                }
            }
            
            if (bestDir > -1) tryMove(bestDir, false);
            // After the move attempt, the unit fires if the cell ahead of the position read at the
            // start, in its current direction, has a nonzero wall value.
            int wallAhead = 0;
            switch (direction) {
                case 0: if (myRow < GameState.mapRows - 1) wallAhead = GameState.wallLayer.getCell(myCol, myRow + 1); break;
                case 1: if (myCol > 0) wallAhead = GameState.wallLayer.getCell(myCol - 1, myRow); break;
                case 2: if (myRow > 0) wallAhead = GameState.wallLayer.getCell(myCol, myRow - 1); break;
                case 3: if (myCol < GameState.mapColumns - 1) wallAhead = GameState.wallLayer.getCell(myCol + 1, myRow); break;
            }
            if (wallAhead > 0) strike();
            return;
        }
        if (aiMode == 3) {
            // Mode 3 climbs the threat map away from its source. Like mode 4 it excludes occupied
            // and off-map neighbours, and it also excludes any neighbour with a nonzero wall
            // value. It keeps the highest positive cost, trying candidates in the same order:
            // ahead, sides, then reverse.
            int scoreUp    = myRow > 0                 ? threatMap[myCol][myRow - 1] : 0;
            int scoreDown  = myRow < GameState.mapRows - 1 ? threatMap[myCol][myRow + 1] : 0;
            int scoreLeft  = myCol > 0                 ? threatMap[myCol - 1][myRow] : 0;
            int scoreRight = myCol < GameState.mapColumns - 1 ? threatMap[myCol + 1][myRow] : 0;
            
            if (Tower.occupancy != null) {
                if ((myRow > 0 ? Tower.occupancy[myCol][myRow - 1] : -1) > -1) scoreUp = 0;
                if ((myRow < GameState.mapRows - 1 ? Tower.occupancy[myCol][myRow + 1] : -1) > -1) scoreDown = 0;
                if ((myCol > 0 ? Tower.occupancy[myCol - 1][myRow] : -1) > -1) scoreLeft = 0;
                if ((myCol < GameState.mapColumns - 1 ? Tower.occupancy[myCol + 1][myRow] : -1) > -1) scoreRight = 0;
            }
            if (myRow < GameState.mapRows - 1 && GameState.wallLayer.getCell(myCol, myRow + 1) > 0) scoreDown = 0;
            if (myCol > 0 && GameState.wallLayer.getCell(myCol - 1, myRow) > 0) scoreLeft = 0;
            if (myRow > 0 && GameState.wallLayer.getCell(myCol, myRow - 1) > 0) scoreUp = 0;
            if (myCol < GameState.mapColumns - 1 && GameState.wallLayer.getCell(myCol + 1, myRow) > 0) scoreRight = 0;
            int bestScore = 0;
            int bestDir = -1;
            if (direction == 0) {
                if (bestScore < scoreDown && scoreDown > 0) {
                    bestScore = scoreDown; bestDir = 0;
                }
                if (bestScore < scoreLeft && scoreLeft > 0) {
                    bestScore = scoreLeft; bestDir = 1;
                }
                if (bestScore < scoreRight && scoreRight > 0) {
                    bestScore = scoreRight; bestDir = 3;
                }
                if (bestScore < scoreUp && scoreUp > 0) {
                    bestDir = 2;
                }
            } else if (direction == 1) {
                if (bestScore < scoreLeft && scoreLeft > 0) {
                    bestScore = scoreLeft; bestDir = 1;
                }
                if (bestScore < scoreDown && scoreDown > 0) {
                    bestScore = scoreDown; bestDir = 0;
                }
                if (bestScore < scoreUp && scoreUp > 0) {
                    bestScore = scoreUp; bestDir = 2;
                }
                if (bestScore < scoreRight && scoreRight > 0) {
                    bestDir = 3;
                }
            } else if (direction == 2) {
                if (bestScore < scoreUp && scoreUp > 0) {
                    bestScore = scoreUp; bestDir = 2;
                }
                if (bestScore < scoreLeft && scoreLeft > 0) {
                    bestScore = scoreLeft; bestDir = 1;
                }
                if (bestScore < scoreRight && scoreRight > 0) {
                    bestScore = scoreRight; bestDir = 3;
                }
                if (bestScore < scoreDown && scoreDown > 0) {
                    bestDir = 0;
                }
            } else if (direction == 3) {
                if (bestScore < scoreRight && scoreRight > 0) {
                    bestScore = scoreRight; bestDir = 3;
                }
                if (bestScore < scoreDown && scoreDown > 0) {
                    bestScore = scoreDown; bestDir = 0;
                }
                if (bestScore < scoreUp && scoreUp > 0) {
                    bestScore = scoreUp; bestDir = 2;
                }
                if (bestScore < scoreLeft && scoreLeft > 0) {
                    bestDir = 1;
                }
            }
            // Acts only when some neighbour qualifies. If a target is in line and the unit faces
            // it, it fires and steps back one cell. A target in line that it does not face leaves
            // it standing, and with no target it moves to the best neighbour.
            if (bestDir > -1) {
                if ((dir = findTargetDirection(false)) > -1) {
                    if (direction == dir) {
                        strike();
                        tryMove(direction, true);
                        return;
                    }
                } else {
                    tryMove(bestDir, false);
                }
            }
        }
    }
    
    /**
     * Records the focus cell and zeroes every threatMap cell, allocating the maps first if needed,
     * so later updateThreatMap calls rebuild all costs from scratch. It does not seed the focus
     * cell itself.
     */
    public static void setFocus(int targetCol, int targetRow) {
        focusX = targetCol;
        focusY = targetRow;
        if (threatMap == null) initMaps();
        for (int iCol = 0; iCol < GameState.mapColumns; iCol++) {
            for (int iRow = 0; iRow < GameState.mapRows; iRow++) {
                threatMap[iCol][iRow] = 0;
            }
        }
    }
    
    // Spreads path costs one sweep further, alternating forward and backward passes
    public static void updateThreatMap(int srcCol, int srcRow) {
        // Toggled first, so the first call after class load runs the backward pass (flipPhase
        // becomes true), the next call the forward pass, and so on.
        flipPhase = !flipPhase;
        // Re-seeding the source with 1 on every call keeps it the lowest cost. This method indexes
        // threatMap directly, so initMaps must already have run through the constructor or
        // setFocus.
        threatMap[srcCol][srcRow] = 1;
        int newCost = 0, wallCost = 0;
        int cellCost = 0, wallVal = 0;
        if (!flipPhase) {
            // The forward pass pushes each reached cell's cost right (column + 1) and down (row +
            // 1). Stopping one short of the last column and row keeps those neighbour indexes on
            // the map. One pass can carry a cost across the whole map in these two directions;
            // left and up wait for the next pass.
            for (int iCol = 0; iCol < GameState.mapColumns - 1; iCol++) {
                for (int iRow = 0; iRow < GameState.mapRows - 1; iRow++) {
                    if (threatMap[iCol][iRow] > 0) {
                        wallCost = 0;
                        // Step cost into a neighbour: floor tiles 24 to 33 add 1, an empty wall
                        // cell adds 3, and any other wall value outside 9 to 13 adds 18 - 2 *
                        // value. For value 3 that adds 12, so cost 5 becomes 17. A spiked
                        // neighbour, or wall value 9 to 13, leaves newCost at 0.
                        cellCost  = threatMap[iCol][iRow];
                        wallVal = GameState.wallLayer.getCell(iCol + 1, iRow);
                        int floorTile = GameState.floorLayer.getCell(iCol + 1, iRow);
                        newCost = 0;
                        if (GameState.spikesLayer.getCell(iCol + 1, iRow) == 0) {
                            if (floorTile >= 24 && floorTile <= 33) {
                                newCost = cellCost + 1;
                            } else if (wallVal == 0) {
                                newCost = cellCost + 3;
                            } else if (wallVal < 9 ||
                                       wallVal >= 14) {
                                wallCost = 18 - wallVal * 2;
                                newCost = cellCost + wallCost;
                            }
                        }
                        // The neighbour takes newCost when it has no cost yet or newCost is lower.
                        // A newCost of 0 is lower than any stored cost, so spiked cells and wall
                        // values 9 to 13 are set back to 0, which marks them unreached and stops
                        // the spread from them.
                        if (threatMap[iCol + 1][iRow] == 0 ||
                            newCost < threatMap[iCol + 1][iRow]) {
                            threatMap[iCol + 1][iRow] = newCost;
                        }
                        wallVal = GameState.wallLayer.getCell(iCol, iRow + 1);
                        floorTile = GameState.floorLayer.getCell(iCol, iRow + 1);
                        newCost = 0;
                        if (GameState.spikesLayer.getCell(iCol, iRow + 1) == 0) {
                            if (floorTile >= 24 && floorTile <= 33) {
                                newCost = cellCost + 1;
                            } else if (wallVal == 0) {
                                newCost = cellCost + 3;
                            } else if (wallVal < 9 ||
                                       wallVal >= 14) {
                                wallCost = 18 - wallVal * 2;
                                newCost = cellCost + wallCost;
                            }
                        }
                        if (threatMap[iCol][iRow + 1] == 0 ||
                            newCost < threatMap[iCol][iRow + 1]) {
                            threatMap[iCol][iRow + 1] = newCost;
                        }
                    }
                }
            }
        } else {
            // The backward pass mirrors the forward one, pushing left and up. Its loops stop at
            // column 1 and row 1 so that iCol - 1 and iRow - 1 stay on the map.
            for (int iCol = GameState.mapColumns - 1; iCol > 0; iCol--) {
                for (int iRow = GameState.mapRows - 1; iRow > 0; iRow--) {
                    if (threatMap[iCol][iRow] > 0) {
                        wallCost = 0;
                        cellCost  = threatMap[iCol][iRow];
                        wallVal = GameState.wallLayer.getCell(iCol - 1, iRow);
                        int floorTile = GameState.floorLayer.getCell(iCol - 1, iRow);
                        newCost = 0;
                        if (GameState.spikesLayer.getCell(iCol - 1, iRow) == 0) {
                            if (floorTile >= 24 && floorTile <= 33) {
                                newCost = cellCost + 1;
                            } else if (wallVal == 0) {
                                newCost = cellCost + 3;
                            } else if (wallVal < 9 ||
                                       wallVal >= 14) {
                                wallCost = 18 - wallVal * 2;
                                newCost = cellCost + wallCost;
                            }
                        }
                        if (threatMap[iCol - 1][iRow] == 0 ||
                            newCost < threatMap[iCol - 1][iRow]) {
                            threatMap[iCol - 1][iRow] = newCost;
                        }
                        wallVal = GameState.wallLayer.getCell(iCol, iRow - 1);
                        floorTile = GameState.floorLayer.getCell(iCol, iRow - 1);
                        newCost = 0;
                        if (GameState.spikesLayer.getCell(iCol, iRow - 1) == 0) {
                            if (floorTile >= 24 && floorTile <= 33) {
                                newCost = cellCost + 1;
                            } else if (wallVal == 0) {
                                newCost = cellCost + 3;
                            } else if (wallVal < 9 ||
                                       wallVal >= 14) {
                                wallCost = 18 - wallVal * 2;
                                newCost = cellCost + wallCost;
                            }
                        }
                        if (threatMap[iCol][iRow - 1] == 0 ||
                            newCost < threatMap[iCol][iRow - 1]) {
                            threatMap[iCol][iRow - 1] = newCost;
                        }
                    }
                }
            }
        }
    }
    
    /**
     * The AI decides only when cooldown and moveState are both 0; super.update runs on every call,
     * after any decision.
     */
    public final void update() {
        if (cooldown == 0 && moveState == 0) {
            updateAi();
        }
        
        super.update();
    }
    
    public final void hitBy(int x, int y, Bomb src) {
        super.hitBy(x, y, src);
    }
    
    /**
     * Picks a spawn position, builds the unit with table stats or fixed boss stats, and records it
     * in enemyIndex. It then takes the unit from its reserve counter and updates the spawn totals.
     * Returns false without creating anything when no spawn point is available or the chosen one
     * is occupied.
     */
    public static boolean spawnUnit(int offsetX, int offsetY,
                                    int frameWidth, int frameHeight, int frameCount,
                                    int unitType, boolean allied, int bossTier,
                                    Image ringImage, int ringFrame) {
        int spawnX = 0;
        int spawnY = 0;
        
        if (!allied) {
            // Enemy spawn points are read from indexes 1 to enemySpawnCount of spawnPoints, so a
            // count of 0 means no spawn.
            if (GameState.enemySpawnCount == 0) {
                return false;
            }
            
            // Without priorities a random spawn point is tried, and it is used only if
            // findCollision reports nothing on it.
            if (!GameState.spawnPrioritiesSet) {
                int randIdx = GameState.randomInRange(1, GameState.enemySpawnCount + 1);
                if (((ToggleSprite)GameState.spawnPoints.elementAt(randIdx)).findCollision() == null) {
                    spawnX = ((ToggleSprite)GameState.spawnPoints.elementAt(randIdx)).worldX;
                    spawnY = ((ToggleSprite)GameState.spawnPoints.elementAt(randIdx)).worldY;
                }
            } else {
                // With priorities, the point with the lowest spawnOrder that still has spawnsLeft
                // wins. The strict < keeps the earliest index on ties, and index 1 is the fallback
                // when none has spawns left.
                int lowestOrder = 99;
                int targetIdx = 1;
                for (int iMon = 1; iMon <= GameState.enemySpawnCount; iMon++) {
                    if (((ToggleSprite)GameState.spawnPoints.elementAt(iMon)).spawnOrder < lowestOrder) {
                        if (((ToggleSprite)GameState.spawnPoints.elementAt(iMon)).spawnsLeft > 0) {
                            lowestOrder = ((ToggleSprite)GameState.spawnPoints.elementAt(iMon)).spawnOrder;
                            targetIdx = iMon;
                        }
                    }
                }
                if (((ToggleSprite)GameState.spawnPoints.elementAt(targetIdx)).findCollision() == null) {
                    if (((ToggleSprite)GameState.spawnPoints.elementAt(targetIdx)).spawnsLeft > 0) {
                        ((ToggleSprite)GameState.spawnPoints.elementAt(targetIdx)).spawnsLeft--;
                    }
                    spawnX = ((ToggleSprite)GameState.spawnPoints.elementAt(targetIdx)).worldX;
                    spawnY = ((ToggleSprite)GameState.spawnPoints.elementAt(targetIdx)).worldY;
                }
            }
        } else {
            // Allied units always appear at the spawn point returned by
            // findNearestSpawnPoint(true, null), and only if nothing collides with it.
            ToggleSprite playerBase = GameState.findNearestSpawnPoint(true, null);
            if (playerBase == null) {
                return false;
            }
            if (playerBase.findCollision() == null) {
                spawnX = playerBase.worldX;
                spawnY = playerBase.worldY;
            }
        }
        
        // A position of (0, 0) doubles as "no spawn point found", so a point at the world origin
        // is treated the same way.
        if (spawnX == 0 && spawnY == 0) {
            return false;
        }
        
        EnemyUnit newUnit;
        
        // Types 1 to 3 use the light tank image and every other type the heavy one. Each spawn
        // takes one unit from the matching ally or enemy reserve counter.
        if (bossTier <= 0) {
            switch (unitType) {
                case 1:
                    newUnit = new EnemyUnit(GameState.lightTankImage, spawnX, spawnY,
                        offsetX, offsetY, false, frameWidth, frameHeight, frameCount, allied,
                        ringImage, ringFrame);
                    if (allied) GameState.allyReserve1--;
                    else GameState.enemyReserve1--;
                    break;
                case 2:
                    newUnit = new EnemyUnit(GameState.lightTankImage, spawnX, spawnY,
                        offsetX, offsetY, false, frameWidth, frameHeight, frameCount, allied,
                        ringImage, ringFrame);
                    if (allied) GameState.allyReserve2--;
                    else GameState.enemyReserve2--;
                    break;
                case 3:
                    newUnit = new EnemyUnit(GameState.lightTankImage, spawnX, spawnY,
                        offsetX, offsetY, false, frameWidth, frameHeight, frameCount, allied,
                        ringImage, ringFrame);
                    if (allied) GameState.allyReserve3--;
                    else GameState.enemyReserve3--;
                    break;
                case 4:
                    newUnit = new EnemyUnit(GameState.heavyTankImage, spawnX, spawnY,
                        offsetX, offsetY, false, frameWidth, frameHeight, frameCount, allied,
                        ringImage, ringFrame);
                    if (allied) GameState.allyReserve4--;
                    else GameState.enemyReserve4--;
                    break;
                case 5:
                    newUnit = new EnemyUnit(GameState.heavyTankImage, spawnX, spawnY,
                        offsetX, offsetY, false, frameWidth, frameHeight, frameCount, allied,
                        ringImage, ringFrame);
                    if (allied) GameState.allyReserve5--;
                    else GameState.enemyReserve5--;
                    break;
                default:
                    newUnit = new EnemyUnit(GameState.heavyTankImage, spawnX, spawnY,
                        offsetX, offsetY, false, frameWidth, frameHeight, frameCount, allied,
                        ringImage, ringFrame);
                    if (allied) GameState.allyReserve6--;
                    else GameState.enemyReserve6--;
                    break;
            }
            // Row per unit type, column per tier. For enemyTier 3 and unitType 2: 3 - 1 + 1 * 5 =
            // 7, so health is healthTable[7] = 5.
            int typeIdx = GameState.enemyTier - 1 + (unitType - 1) * 5;
            newUnit.unitType = unitType;
            newUnit.setStats(EnemyUnit.healthTable[typeIdx], EnemyUnit.healthTable[typeIdx],
                                       0, EnemyUnit.weaponTable[typeIdx],
                                       1, EnemyUnit.reloadTable[typeIdx],
                                       EnemyUnit.gaugeTable[typeIdx]);
            // configure gets a random first argument from randomInRange(0, 4), then 4, then the
            // table entry minus 3, which is -2 for every current entry.
            newUnit.configure(GameState.randomInRange(0, 4), 4, EnemyUnit.offsetTable[typeIdx] - 3);
            newUnit.setTurnSpeedOffset(EnemyUnit.offsetTable[typeIdx]);
            newUnit.minReward = EnemyUnit.rewardTable[typeIdx];
            newUnit.maxReward   = newUnit.minReward;
            // Upgrade slot 6 takes the enemy tier, capped at 4.
            newUnit.upgrades[6] = GameState.enemyTier <= 4 ? GameState.enemyTier : 4;
        } else {
            // Boss tiers 1 to 3 get fixed health of 8, 15 and 20 with the same remaining stats.
            // The tier is stored in kind, which sends updateAi down its boss branch.
            if (bossTier == 1) {
                newUnit = new EnemyUnit(GameState.lightTankImage, spawnX, spawnY,
                    offsetX, offsetY, false, frameWidth, frameHeight, frameCount, allied,
                    ringImage, ringFrame);
                newUnit.setStats(8, 8, 0, 1, 1, 28, 23);
            } else if (bossTier == 2) {
                newUnit = new EnemyUnit(GameState.heavyTankImage, spawnX, spawnY,
                    offsetX, offsetY, false, frameWidth, frameHeight, frameCount, allied,
                    ringImage, ringFrame);
                newUnit.setStats(15, 15, 0, 1, 1, 28, 23);
            } else {
                newUnit = new EnemyUnit(GameState.heavyTankImage, spawnX, spawnY,
                    offsetX, offsetY, false, frameWidth, frameHeight, frameCount, allied,
                    ringImage, ringFrame);
                if (bossTier == 3) {
                    newUnit.setStats(20, 20, 0, 1, 1, 28, 23);
                }
            }
            newUnit.configure(GameState.randomInRange(0, 4), 4, -2);
            newUnit.setTurnSpeedOffset(1);
            newUnit.kind = bossTier;
        }
        
        // World coordinates map to cells 20 units wide; worldX 65, for example, gives column 3.
        // The cell records whatever list position indexOf returns for the new unit.
        enemyIndex[newUnit.worldX / 20][newUnit.worldY / 20] =
            GameState.units.indexOf(newUnit);
        
        newUnit.tiles.addElement(GameState.wallLayer);
        newUnit.tiles.addElement(GameState.spikesLayer);
        
        // Clears the pending kind for whichever side has just received a boss.
        if (bossTier > 0) {
            if (!allied) {
                GameState.game.pendingEnemyKind = 0;
            } else {
                GameState.game.pendingAllyKind = 0;
            }
        }
        
        // Reserve totals are recomputed from all six per-type counters after the decrement above.
        if (!allied) {
            GameState.game.enemiesSpawned++;
            GameState.game.enemyReserve = GameState.enemyReserve6 + GameState.enemyReserve4 + GameState.enemyReserve5 +
                                    GameState.enemyReserve1 + GameState.enemyReserve2 + GameState.enemyReserve3;
        } else {
            GameState.game.alliesSpawned++;
            GameState.game.allyReserve = GameState.allyReserve6 + GameState.allyReserve4 + GameState.allyReserve5 +
                                    GameState.allyReserve1 + GameState.allyReserve2 + GameState.allyReserve3;
        }
        
        return true;
    }
    
}
