/*
 * Implements the stationary turrets of both sides, created only through spawn and driven by
 * update. Per-level tables give damage, reload time, starting health and kill reward. A shared
 * occupancy grid, the GameState.towers slot table and two side counters record where towers stand
 * and how many remain. Each tower keeps a health bar sprite and every tenth tick, when idle, scans
 * its row and column for an opposing unit. It turns toward a found unit or fires once facing it,
 * and at zero health it awards score and removes itself.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Tower extends MoverSprite {
    public int level;
    public int weapon;
    /**
     * The 5 set here is replaced in the constructor by the value from the side's health table.
     */
    public int health = 5;
    public int maxHealth = 0;
    private long reloadTimer = 0;
    private Sprite healthBar;
    /**
     * Shared by all towers and indexed [column][row]: -1 means empty, 1 a friendly tower, 0 an
     * enemy tower. It is sized from the map on first use.
     */
    public static int[][] occupancy = null;
    public static int playerTowers = 0;
    public static int enemyTowers = 0;
    /**
     * All five tables are indexed by level, so a level outside 0 to 10 throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final int[] damage =
            {0, 1, 1, 1, 1, 1, 1, 3, 4, 6, 8};
    public static final int[] reloadTicks =
            {0, 30, 30, 20, 20, 30, 24, 35, 35, 30, 60};
    public static final int[] enemyHealth =
            {0, 8, 15, 8, 15, 15, 15, 20, 25, 35, 50};
    public static final int[] friendlyHealth =
            {0, 5, 10, 5, 10, 10, 10, 12, 12, 15, 15};
    public static final int[] rewards =
            {0, 20, 25, 25, 30, 35, 40, 45, 50, 50, 70};

    private static void clearOccupancy() {
        if (occupancy == null)
            occupancy = new int[GameState.mapColumns][GameState.mapRows];
        for (int x = 0; x < GameState.mapColumns; x++) {
            for (int y = 0; y < GameState.mapRows; y++)
                occupancy[x][y] = -1;
        }
    }

    private Tower(Image sprite, int worldX, int worldY, int offsetX, int offsetY,
                  boolean solid, int frameWidth, int frameHeight, int frameCount,
                  int level, boolean friendly) {
        super(sprite, worldX, worldY, offsetX, offsetY, solid, frameWidth, frameHeight, frameCount);
        this.level = level;
        // Starting health comes from the health table of the tower's side.
        health = (friendly ? friendlyHealth : enemyHealth)[this.level];
        // Levels 1-2 use weapon 1, levels 3-4 use weapon 2, levels 5 to 8 use weapons 3 to 6, and
        // levels 9-10 use weapon 0. Any other level also leaves weapon at 0.
        switch (this.level) {
            case 1:
                weapon = 1;
                break;
            case 2:
                weapon = 1;
                break;
            case 3:
                weapon = 2;
                break;
            case 4:
                weapon = 2;
                break;
            case 5:
                weapon = 3;
                break;
            case 6:
                weapon = 4;
                break;
            case 7:
                weapon = 5;
                break;
            case 8:
                weapon = 6;
                break;
            case 9:
                weapon = 0;
                break;
            case 10:
                weapon = 0;
                break;
        }
        this.friendly = friendly;
        GameState.towersPlaced++;
        if (friendly)
            playerTowers++;
        else
            enemyTowers++;
        // The grid is allocated only once, so it keeps the map size seen by the first tower.
        if (occupancy == null) {
            occupancy = new int[GameState.mapColumns][GameState.mapRows];
            clearOccupancy();
        }
        occupancy[worldX / 20][worldY / 20] = friendly ? 1 : 0;
        if (friendly)
            healthBar = new Sprite(GameState.healthYellowImage, 24, 4);
        else
            healthBar = new Sprite(GameState.healthRedImage, 24, 4);
        if (healthBar != null)
            GameState.layerManager.insert(healthBar, 0);
        if (healthBar != null) {
            // The bar sits 2 pixels left of and 7 pixels above the tower's world position.
            healthBar.setPosition(worldX - 2, worldY - 7);
            // Passing the starting health as both values makes it the maximum, so the bar starts
            // on its full frame 11.
            setHealth(health, health);
        }
    }

    /**
     * The bar frame is health scaled to 0..11 and clamped: 8 of 15 gives 88/15 = 5. A zero maximum
     * divides by 100 instead.
     */
    public final void setHealth(int current, int max) {
        health = current;
        maxHealth = max;
        int frame = (health * 11) / (maxHealth == 0 ? 100 : maxHealth);
        if (frame > 11)
            frame = 11;
        else if (frame < 0)
            frame = 0;
        if (healthBar != null)
            healthBar.setFrame(frame);
    }

    public final void takeHit(int x, int y, int damage, boolean byBlast, int animIndex, boolean fromPlayer) {
        // A player hit makes this tower the game's target, whether or not it survives.
        if (fromPlayer)
            GameState.game.targetEntity = this;
        setHealth(health - damage, maxHealth);
        if (health <= 0) {
            // The kill reward rewards[level] is paid only when the player's side differs from the
            // tower's.
            if (fromPlayer && friendly != GameState.game.playerUnit.friendly)
                GameState.game.playerUnit.score += rewards[level];
            if (!byBlast)
                Effects.spawn(worldX, worldY, 2);
            GameLoop.damageFloor(worldX / 20, worldY / 20);
            GameState.game.shakeTicks = 20;
            GameState.game.shakeMax = 9;
            removeFromLayer();
        }
        else {
            // The score for a hit that leaves the tower alive is the damage capped at 3, with no
            // side check: 1 gives 1, 6 gives 3.
            if (fromPlayer)
                GameState.game.playerUnit.score += (damage > 2 ? 3 : damage);
            if (!byBlast)
                Effects.spawn(x, y, animIndex);
        }
    }

    /**
     * Counters are decremented only while above zero, so a repeated removal cannot push them
     * negative.
     */
    public final void removeFromLayer() {
        super.removeFromLayer();
        if (healthBar != null)
            GameState.layerManager.remove(healthBar);
        if (friendly) {
            if (playerTowers > 0)
                playerTowers--;
        }
        else if (enemyTowers > 0)
            enemyTowers--;
        // The towers table has 40 slots. The tower clears its own slot and drops itself as the game
        // target.
        for (int i = 0; i < GameState.towers.length; i++) {
            if (GameState.towers[i] == this) {
                GameState.towers[i] = null;
                if (GameState.game.targetEntity == this)
                    GameState.game.targetEntity = null;
                return;
            }
        }
    }

    /**
     * Actor's constructor calls this before Tower's constructor body runs, so the slot is taken
     * then, while healthBar is still null.
     */
    public final void addToLayer() {
        super.addToLayer();
        // This takes the first free slot of the 40. The health bar is inserted here only when every slot
        // is already taken.
        for (int i = 0; i < GameState.towers.length; i++) {
            if (GameState.towers[i] == null) {
                GameState.towers[i] = this;
                return;
            }
        }
        if (healthBar != null)
            GameState.layerManager.insert(healthBar, 0);
    }

    /**
     * With think running on every tenth counter value and one update per counter step, a level 6
     * reload of 24 still spaces shots 30 ticks apart, while a level 3 reload of 20 gives 20.
     */
    private void fire() {
        if (reloadTimer > 0)
            return;
        super.attack(weapon, damage[level]);
        reloadTimer += reloadTicks[level];
    }

    /**
     * This scans right, left, down, then up, and returns 3, 1, 0 or 2 for the first opposing
     * block. It returns -1 if none is found. A wall cell of 12 or more stops the scan in that
     * direction, and the reach is below GameState.towerSight.
     */
    private int findEnemyDirection() {
        int x = getCol();
        int y = getRow();
        int dist;
        for (dist = 1; dist < GameState.towerSight && x + dist < GameState.mapColumns; dist++) {
            if (GameState.wallLayer.getCell(x + dist, y) >= 12)
                break;
            // Each index is range-checked against GameState.units and its entry null-checked
            // before the cast to Block, and the same test repeats for each direction.
            if (Block.enemyIndex[x + dist][y] > -1
                    && Block.enemyIndex[x + dist][y] < GameState.units.size()
                    && GameState.units.elementAt(Block.enemyIndex[x + dist][y]) != null
                    && ((Block) GameState.units.elementAt(Block.enemyIndex[x + dist][y])).friendly != friendly)
                return 3;
        }
        for (dist = 1; dist < GameState.towerSight && x - dist >= 0; dist++) {
            if (GameState.wallLayer.getCell(x - dist, y) >= 12)
                break;
            if (Block.enemyIndex[x - dist][y] > -1
                    && Block.enemyIndex[x - dist][y] < GameState.units.size()
                    && GameState.units.elementAt(Block.enemyIndex[x - dist][y]) != null
                    && ((Block) GameState.units.elementAt(Block.enemyIndex[x - dist][y])).friendly != friendly)
                return 1;
        }
        for (dist = 1; dist < GameState.towerSight && y + dist < GameState.mapRows; dist++) {
            if (GameState.wallLayer.getCell(x, y + dist) >= 12)
                break;
            if (Block.enemyIndex[x][y + dist] > -1
                    && Block.enemyIndex[x][y + dist] < GameState.units.size()
                    && GameState.units.elementAt(Block.enemyIndex[x][y + dist]) != null
                    && ((Block) GameState.units.elementAt(Block.enemyIndex[x][y + dist])).friendly != friendly)
                return 0;
        }
        for (dist = 1; dist < GameState.towerSight && y - dist >= 0; dist++) {
            if (GameState.wallLayer.getCell(x, y - dist) >= 12)
                break;
            if (Block.enemyIndex[x][y - dist] > -1
                    && Block.enemyIndex[x][y - dist] < GameState.units.size()
                    && GameState.units.elementAt(Block.enemyIndex[x][y - dist]) != null
                    && ((Block) GameState.units.elementAt(Block.enemyIndex[x][y - dist])).friendly != friendly)
                return 2;
        }
        return -1;
    }

    /**
     * If a target is found, the tower fires when already facing it and otherwise requests a turn.
     * With no target, a 0 from randomInRange(0, 5) turns it toward randomInRange(0, 4).
     */
    private void think() {
        int dir = findEnemyDirection();
        if (dir >= 0) {
            if (dir == direction)
                fire();
            else
                requestTurn(dir);
        }
        else if (GameState.randomInRange(0, 5) == 0)
            requestTurn(GameState.randomInRange(0, 4));
    }

    public final void update() {
        // Enemy towers stay frozen while the game runs a timer, and all towers freeze while the
        // timer is paused. Reload does not count down during either.
        if ((GameState.game.hasTimer && !friendly) || GameState.game.timerPaused)
            return;
        reloadTimer = reloadTimer > 0 ? reloadTimer - 1L : 0;
        super.update();
        // The tower thinks only on ticks where the counter mod 10 equals 8 and only when idle (moveState 0),
        // which spaces out its scans.
        if (moveState == 0 && GameLoop.tickCounter % 10L == 8L)
            think();
    }

    /**
     * Grid cells become pixels at 20 per cell. The new tower is not stored here; it joins the
     * layer manager and slot table while being built.
     */
    public static void spawn(int level, int gridX, int gridY, boolean fixedFacing, int dir, boolean friendly) {
        // Towers are 22x26 with 16 frames, drawn 3 pixels above their cell. A fixed-facing tower
        // gets turn speed -10, which cancels every turn.
        MoverSprite sprite = new Tower(GameState.turretImage, gridX * 20, gridY * 20, 0, -3, false, 22, 26, 16, level, friendly);
        if (fixedFacing)
            sprite.configure(dir, 4, -10);
        else
            sprite.configure(dir, 4, -2);
    }
}
