import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A tank on the grid: the player, the network opponent (spare unit) and, through EnemyUnit, the
 * computer tanks of both sides. Every Block sits in GameState.units from the end of its
 * construction until it is removed, and marks its cell in enemyIndex.
 */
public class Block extends TileMover {
    /**
     * Index into GameState.units of the unit on each cell, -1 for an empty cell. It is sized
     * like the map and rebuilt by reindexUnits when it is missing.
     */
    public static int[][] enemyIndex = null;

    // Shot power of each weapon 1..6 before strength and upgrades are added.
    private static final int[] weaponPower = {1, 1, 2, 2, 1, 2, 3};

    public int health = 1;
    public int maxHealth = 1;
    public int armor = 0;
    public int maxArmor = 0;
    public int score = 0;
    public int experience = 0; // stars
    public int money = 0; // coins
    // The reload gauge: it fills by one each update and a shot needs it full.
    public int energy = 0;
    public int maxEnergy = 0;
    public int rank = 0;
    public int strength = 1;
    public int accuracy = 0;
    // Item counts: 1..6 weapons, 7..8 mines, 9..11 dynamite, 12 artillery, 13 guided rockets,
    // 14 warheads, 15 air strike, 16 repair kit, 17 force field, 18 time stop, 19 extra armor,
    // 20 radar level, 21..23 allied tanks of tier 1..3.
    public char[] items = new char[24];
    // Upgrades: 0 heavy tank, 6 firepower level, 8 air strike level.
    public char[] upgrades = new char[24];
    public int selectedItem = 1;
    public int lastWeapon = 1; // the last weapon equipped
    public int lastItem = 1; // the last item equipped
    public int allyQuota1 = 0;
    public int allyQuota2 = 0;
    public int allyQuota3 = 0;
    public int team = 0;
    public boolean captured = false;
    public boolean dead = false;
    public int index;
    // 0 for a common tank, 1..3 for the boss tiers, 4 for the player and the opponent.
    public int kind = 0;
    public int unitType = 0;
    public long lastTick = 0;
    // Coins paid for destroying this tank: a random amount from minReward to maxReward.
    public int minReward = 0;
    public int maxReward = 0;
    public Sprite sprite; // the ring drawn under the tank
    public Image image;
    public Vector activeEffects = new Vector();
    public boolean affected = false;
    public Vector pendingMessages = new Vector();

    private int cellCol = -1;
    private int cellRow = -1;
    private int destCol = -1;
    private int destRow = -1;
    private int bonusCol = -1;
    private int bonusRow = -1;

    public Block(Image body, int x, int y, int offX, int offY, boolean solid,
                 int w, int h, int frames, Image ring, int ringFrame) {
        super(body, x, y, offX, offY, solid, w, h, frames);
        image = body;
        // indexOf gives -1 while the tank is not in GameState.units; updateIndex then marks no
        // cell for it.
        index = GameState.units.indexOf(this);
        // The ring has the frame size of the body; its frame marks the side (0 player, 1 enemy,
        // 4 ally: EnemyUnit sets the last two).
        sprite = new Sprite(ring, w, h);
        sprite.setFrame(ringFrame);
        sprite.setPosition(getX(), getY());
        // The ring goes just behind the tank, which Actor has put at index 0.
        GameState.layerManager.insert(sprite, 1);
        // The hit box is the 20x20 cell under the tank.
        defineCollisionRectangle(-offX, -offY, 20, 20);
        lastTick = GameLoop.tickCounter;
        items[1] = 30;
        // A missing index, or one sized for another map, is rebuilt for every unit; otherwise only
        // this tank's cell is marked.
        if (enemyIndex == null || enemyIndex.length != GameState.mapColumns
                || enemyIndex[0].length != GameState.mapRows)
            reindexUnits();
        else
            updateIndex();
    }

    /**
     * Clears every cell, then renumbers each unit by its position in GameState.units, so it must
     * run again whenever a unit leaves the list and the later ones shift down. Units off the map
     * get no cell, and of two units on one cell the later one wins.
     */
    public static void reindexUnits() {
        if (enemyIndex == null || enemyIndex.length != GameState.mapColumns
                || enemyIndex[0].length != GameState.mapRows)
            enemyIndex = new int[GameState.mapColumns][GameState.mapRows];
        for (int x = 0; x < GameState.mapColumns; x++)
            for (int y = 0; y < GameState.mapRows; y++)
                enemyIndex[x][y] = -1;
        for (int i = 0; i < GameState.units.size(); i++) {
            Block b = (Block) GameState.units.elementAt(i);
            b.index = i;
            b.cellCol = b.getCol();
            b.cellRow = b.getRow();
            if (GameLoop.isInsideMap(b.cellCol, b.cellRow))
                enemyIndex[b.cellCol][b.cellRow] = i;
        }
    }

    private void updateIndex() {
        if (enemyIndex == null) {
            reindexUnits();
            return;
        }
        int col = getCol();
        int row = getRow();
        // The old cell is cleared only if it still holds this tank's number, so another tank's
        // mark there is never erased.
        if ((col != cellCol || row != cellRow) && GameLoop.isInsideMap(cellCol, cellRow)
                && enemyIndex[cellCol][cellRow] == index)
            enemyIndex[cellCol][cellRow] = -1;
        cellCol = col;
        cellRow = row;
        // A removed tank (index -1) marks no cell.
        if (index >= 0 && GameLoop.isInsideMap(col, row))
            enemyIndex[col][row] = index;
    }

    /**
     * Per-type stats: health, maximum health, kind, weapon (1..6), strength (shot power),
     * reload time in updates (maxEnergy) and the starting reload gauge (energy). The player's
     * tank then takes the values carried between campaign levels from the saved holders.
     */
    public void setStats(int hp, int maxHp, int unitKind, int weapon, int power,
                          int reload, int gauge) {
        maxHealth = maxHp;
        health = hp;
        kind = unitKind;
        selectedItem = weapon;
        lastWeapon = selectedItem;
        strength = power;
        maxEnergy = reload;
        energy = gauge;
        // GameState.game can still be null while the first units are built; then no saved values
        // are taken.
        if (GameState.game != null && GameState.game.playerUnit == this)
            loadSaved();
    }

    private void loadSaved() {
        // savedHealth 0 means nothing was saved and the type's health stays. A larger value is
        // capped: saved 12 with maxHealth 10 gives 10.
        if (GameState.savedHealth > 0)
            health = GameState.savedHealth < maxHealth ? GameState.savedHealth : maxHealth;
        score = GameState.savedScore;
        experience = GameState.savedExperience;
        // The gauge and the reload time are taken together, and only when a reload time was saved.
        if (GameState.savedMaxEnergy > 0) {
            maxEnergy = GameState.savedMaxEnergy;
            energy = GameState.savedEnergy;
        }
        money = GameState.savedMoney;
        // A new campaign carries no items yet: the tank keeps its first load of shells.
        boolean carried = false;
        // An all-empty saved inventory keeps the shells given by the constructor.
        for (int i = 0; i < GameState.savedItems.length; i++)
            carried |= GameState.savedItems[i] > 0;
        for (int i = 0; carried && i < items.length && i < GameState.savedItems.length; i++)
            items[i] = GameState.savedItems[i];
        for (int i = 0; i < upgrades.length && i < GameState.savedUpgrades.length; i++)
            upgrades[i] = GameState.savedUpgrades[i];
        rank = GameState.savedRank;
        if (GameState.savedStrength > 0)
            strength = GameState.savedStrength;
        accuracy = GameState.savedAccuracy;
        maxArmor = GameState.savedMaxArmor;
        armor = maxArmor;
        // A saved selection outside 1..23 keeps the weapon given to setStats.
        if (GameState.savedSelectedItem > 0 && GameState.savedSelectedItem < items.length)
            selectedItem = GameState.savedSelectedItem;
        lastWeapon = GameState.savedLastWeapon;
        lastItem = GameState.savedLastItem;
        allyQuota1 = GameState.savedAllyQuota1;
        allyQuota2 = GameState.savedAllyQuota2;
        allyQuota3 = GameState.savedAllyQuota3;
    }

    public void setHp(int hp) {
        // Keeps health within 0..maxHealth.
        health = hp > maxHealth ? maxHealth : hp;
        if (health < 0)
            health = 0;
    }

    /**
     * The default kit of a game outside the campaign: full health and armor, a loaded gun and a
     * few items; with full set the counters and the inventory start over.
     */
    public void prepare(boolean full) {
        health = maxHealth;
        armor = maxArmor;
        energy = maxEnergy;
        dead = false;
        if (full) {
            for (int i = 0; i < items.length; i++)
                items[i] = 0;
            items[1] = 99;
            items[2] = 20;
            items[7] = 5;
            items[9] = 3;
            items[16] = 2;
            items[20] = 2;
            selectedItem = 1;
            lastWeapon = 1;
            lastItem = 7;
            score = 0;
            money = 0;
            experience = 0;
        }
    }

    public void reset() {
        moveState = 0;
        targetDir = -1;
        queuedDir = -1;
        cooldown = 0;
        energy = maxEnergy;
        destCol = -1;
        destRow = -1;
        activeEffects.removeAllElements();
        affected = false;
        pendingMessages.removeAllElements();
    }

    private boolean frozen() {
        // A paused world (cursor aiming) stops every tank. Time stop stops the tanks that are not
        // friendly, except unit type 6.
        return GameState.game.timerPaused
                || (GameState.game.hasTimer && !friendly && unitType != 6);
    }

    /**
     * Fires the selected weapon once the reload gauge is full. Only the player's tank spends
     * ammunition; when its weapon is empty it falls back to the last weapon equipped, then to
     * any loaded one.
     */
    public void strike() {
        // With maxEnergy 0 the gauge is always full and the tank may fire on every update.
        if (dead || removed || frozen() || energy < maxEnergy)
            return;
        int weapon = selectedItem >= 1 && selectedItem <= 6 ? selectedItem : lastWeapon;
        if (weapon < 1 || weapon > 6)
            weapon = 1;
        boolean counted = this == GameState.game.playerUnit;
        // Only the player's tank looks for ammunition; other tanks fire without spending any.
        if (counted && items[weapon] == 0) {
            weapon = lastWeapon >= 1 && lastWeapon <= 6 && items[lastWeapon] > 0
                    ? lastWeapon : 0;
            for (int i = 1; i <= 6 && weapon == 0; i++)
                if (items[i] > 0)
                    weapon = i;
            if (weapon == 0)
                return;
            selectedItem = weapon;
        }
        // The gauge is emptied and a shell spent only when attack reports a shot.
        if (fire(weapon)) {
            energy = 0;
            lastTick = GameLoop.tickCounter;
            if (counted)
                items[weapon]--;
        }
    }

    private boolean fire(int weapon) {
        // Power is strength - 1 + the weapon's base + half the firepower level, rounded down.
        // Strength 1, weapon 3 (base 2) and level 3 give 1 - 1 + 2 + 1 = 3.
        return attack(weapon, strength - 1 + weaponPower[weapon] + upgrades[6] / 2);
    }

    /**
     * A shell hit. Cursor bombs (types 15 and 24) pass over tanks. A plain shell stops here; an
     * armour-piercing one (piercing) goes on with the power this tank's health did not absorb.
     */
    public void hitBy(int x, int y, Bomb src) {
        if (src.type == 15 || src.type == 24 || dead || removed)
            return;
        int fx = 2;
        switch (src.type) {
            case 1:
            case 3:
                fx = 0;
                break;
            case 2:
            case 4:
                fx = 1;
                break;
        }
        Effects.spawn(x, y, fx);
        int power = src.power;
        // Power 5 against health 2 flies on with power 3. power was read before, so onHit still
        // gets the full 5.
        if (!src.piercing || health >= power)
            src.removeFromLayer();
        else
            src.power -= health;
        onHit(power, src.owner, x, y);
    }

    /**
     * Damage from a shell, a blast or a mine. Armor takes it first; a force field (an active
     * power-up of kind 0) takes all of it. At 0 health the tank explodes and leaves the game:
     * the player's tank is marked dead, and an opposing tank pays its reward to the player.
     */
    public void onHit(int power, Actor src, int x, int y) {
        if (dead || removed)
            return;
        Block player = GameState.game.playerUnit;
        // A mine counts as the tank that laid it.
        if (src instanceof Effects2)
            src = ((Effects2) src).owner;
        // The player's last target is shown; a tank hitting itself does not become it.
        if (src == player && this != player)
            GameState.game.targetEntity = this;
        // Armor absorbs first: armor 2 and power 5 leave armor 0 and take 3 health. A shielded
        // tank that already has no health still explodes below.
        if (power > 0 && !shielded()) {
            lastTick = GameLoop.tickCounter;
            int damage = power;
            if (armor > 0) {
                int absorbed = armor < damage ? armor : damage;
                armor -= absorbed;
                damage -= absorbed;
            }
            health -= damage;
        }
        if (health > 0)
            return;
        health = 0;
        Effects.spawn(worldX, worldY, 2);
        GameLoop.damageFloor(getCol(), getRow());
        GameState.game.shakeTicks = 15;
        GameState.game.shakeMax = 10;
        if (this == player) {
            dead = true;
        } else if (player != null && src == player && friendly != player.friendly) {
            // The bounds work in either order.
            int low = minReward < maxReward ? minReward : maxReward;
            int high = minReward < maxReward ? maxReward : minReward;
            int coins = low + (high > low ? GameState.randomInRange(0, high - low + 1) : 0);
            // A reward of 0 or less turns into five coins per point of maximum health, e.g. 40 for
            // maxHealth 8.
            if (coins <= 0)
                coins = maxHealth * 5;
            player.money += coins;
            player.score += coins;
        }
        if (GameState.game.targetEntity == this)
            GameState.game.targetEntity = null;
        removeFromLayer();
    }

    private boolean shielded() {
        for (int i = 0; i < activeEffects.size(); i++)
            if (((Explosion2) activeEffects.elementAt(i)).kind == 0)
                return true;
        return false;
    }

    private boolean isBlocked(int col, int row) {
        if (!GameLoop.isInsideMap(col, row))
            return true;
        if (GameState.wallLayer.getCell(col, row) != 0 || GameState.spikesLayer.getCell(col, row) != 0)
            return true;
        for (int i = 0; i < GameState.units.size(); i++) {
            Block b = (Block) GameState.units.elementAt(i);
            // A cell counts as taken by a tank that stands on it or is stepping into it, so two
            // tanks never claim the same cell in one step.
            if (b != this && !b.removed && (b.isAt(col, row) || (b.destCol == col && b.destRow == row)))
                return true;
        }
        for (int i = 0; i < GameState.towers.length; i++)
            if (GameState.towers[i] != null && GameState.towers[i].isAt(col, row))
                return true;
        for (int i = 0; i < GameState.structures.length; i++)
            if (GameState.structures[i] != null && GameState.structures[i].isAt(col, row))
                return true;
        return false;
    }

    /**
     * A step into a wall, an obstacle, a tower, a structure, another tank or off the map is
     * refused; turning and queueing are left to TileMover.
     */
    public boolean tryMove(int dir, boolean reverse) {
        // Only a new step in the facing direction, from rest and with no cooldown, is checked
        // here. Direction 0 adds a row, 1 takes a column, 2 takes a row, 3 adds a column; reverse
        // steps the other way.
        if (moveState == 0 && dir == direction && cooldown == 0) {
            int col = getCol();
            int row = getRow();
            int step = reverse ? -1 : 1;
            switch (dir) {
                case 0: row += step; break;
                case 1: col -= step; break;
                case 2: row -= step; break;
                case 3: col += step; break;
            }
            if (isBlocked(col, row))
                return false;
            // The destination is claimed only once TileMover accepts the step, so a refused step
            // leaves no claim behind.
            if (!super.tryMove(dir, reverse))
                return false;
            destCol = col;
            destRow = row;
            return true;
        }
        return super.tryMove(dir, reverse);
    }

    public void onArrive() {
        super.onArrive();
        destCol = -1;
        destRow = -1;
    }

    /**
     * Besides the tiles, a moving tank sets off the inactive mines of the other side once it is
     * over the mine's 2x2 centre. The box test is done by hand: an enemy mine is hidden, and
     * Sprite.collidesWith never matches a hidden sprite.
     */
    public void checkCollisions() {
        super.checkCollisions();
        if (removed)
            return;
        // At most one mine goes off per update.
        for (int i = 0; i < GameState.mineCount; i++) {
            Effects2 mine = GameState.mines[i];
            if (mine != null && !mine.active && mine.fromPlayer != friendly
                    && Math.abs(mine.worldX - worldX) < 11 && Math.abs(mine.worldY - worldY) < 11) {
                mine.onCollide(mine.worldX, mine.worldY, this, null);
                return;
            }
        }
    }

    public void cycleItem(boolean forward, boolean wrap) {
        int i = selectedItem;
        // At most items.length - 1 steps, so slot 0 is never chosen. With no other item in stock
        // the selection stays.
        for (int step = 1; step < items.length; step++) {
            i += forward ? 1 : -1;
            // Without wrap the search stops at either end and leaves the selection as it was.
            if (i >= items.length || i < 1) {
                if (!wrap)
                    return;
                i = forward ? 1 : items.length - 1;
            }
            if (items[i] > 0) {
                selectedItem = i;
                return;
            }
        }
    }

    public void equipItem(int item) {
        selectedItem = item;
        // Item numbers up to 6 count as weapons.
        if (item <= 6)
            lastWeapon = item;
        else
            lastItem = item;
    }

    // Hands the player the control of a cursor or a guided bomb, the tank waiting meanwhile.
    private void control(Bomb bomb) {
        GameState.game.controller = bomb;
        cooldown = 300;
    }

    public void useItem(int item) {
        // item must lie in 0..23, the size of items.
        if (items[item] == 0 || dead || removed)
            return;
        boolean used = true;
        Bomb bomb;
        switch (item) {
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
                // Mines 7 and 8 wait for a tank; dynamite 9..11 goes off on its own fuse.
                used = Effects2.create(this, item + 3) != null;
                break;
            case 12:
                // Artillery flies over everything and bursts when its fuse runs out.
                bomb = Bomb.create(worldX - 1, worldY - 3, 5, 7, 4, direction, this, false, false);
                bomb.setFuse(25);
                break;
            case 13:
                // A guided rocket is steered like the tank and bursts on a wall or on the
                // action key.
                // It starts on the grid, so it arrives on each cell and takes the queued turns.
                bomb = Bomb.create(worldX, worldY, 9, 9, 4, direction, this, false, false);
                control(bomb);
                break;
            case 14:
                bomb = Bomb.create(worldX - 1, worldY - 3, 14, 8, 2, direction, this, false, false);
                bomb.setFuse(60);
                break;
            case 15:
            case 16:
                // The cursor opens only while the tank holds the control; the item is spent later,
                // by Bomb.trigger.
                if (GameState.game.controller != this)
                    return;
                // The target cursor starts on the tank; the world waits until it is confirmed or
                // dropped (Bomb.trigger), which also spends the item.
                bomb = Bomb.create(worldX, worldY, 0, item == 15 ? 15 : 24, 5, direction, this, false, true);
                bomb.moveState = 0;
                bomb.setPosition(worldX, worldY);
                bomb.locked = true;
                bomb.placing = true;
                if (item == 15)
                    GameState.game.aimingAirStrike = true;
                else
                    GameState.game.aimingRepair = true;
                GameState.game.timerPaused = true;
                control(bomb);
                return;
            case 17:
                Explosion2.create(getCol(), getRow(), 0).pickUp(this);
                break;
            case 18:
                GameState.game.hasTimer = true;
                GameState.game.timerTicks = 250;
                break;
            case 19:
                armor += 2;
                break;
            case 20:
                GameState.game.mapZoomed = !GameState.game.mapZoomed;
                // The radar only switches the map view and is never spent.
                return;
            case 21:
            case 22:
            case 23:
                GameState.game.pendingAllyKind = (char) (item - 20);
                break;
            default:
                return;
        }
        if (!used)
            return;
        items[item]--;
        // An emptied selection falls back to the last weapon equipped.
        if (items[item] == 0 && selectedItem == item)
            selectedItem = lastWeapon;
    }

    /**
     * Called when a cursor bomb is done with (Bomb.trigger): s becomes the turn speed again and
     * the tank is left idle, with no turn or step pending from before the cursor. The cursor
     * itself is taken off by Bomb.trigger or, for the air strike, by MidiPlayer.
     */
    public void setSpeed(int s) {
        turnSpeed = s;
        // An unfinished move (moveState 2) is dropped and the tank keeps its current direction.
        if (moveState == 2) {
            moveState = 0;
            targetDir = -1;
            setDirection(direction);
        }
        queuedDir = -1;
    }

    // The teleport power-up: the tank leaves the field until endBonus puts it on a free cell.
    void startBonus(int ticks) {
        // The landing cell is chosen now, while the tank still stands on the field.
        GameState.game.chooseSpawnCell();
        bonusCol = GameState.game.spawnX;
        bonusRow = GameState.game.spawnY;
        GameState.game.bonusActive = true;
        GameState.game.bonusDeadlineTick = GameLoop.tickCounter + ticks;
        setVisible(false);
        sprite.setVisible(false);
    }

    public void endBonus() {
        GameState.game.bonusActive = false;
        if (bonusCol >= 0) {
            moveState = 0;
            targetDir = -1;
            queuedDir = -1;
            destCol = -1;
            destRow = -1;
            // Cells are 20 pixels wide, so cell (3, 5) lands on (60, 100).
            setPosition(bonusCol * 20, bonusRow * 20);
            bonusCol = -1;
            bonusRow = -1;
        }
        setVisible(true);
        sprite.setVisible(true);
        // The tank has jumped, so every cell is marked again.
        reindexUnits();
    }

    // Applies one network message of the opponent: 1 step, 2 turn, 3 shot, 4 score.
    private void applyMessage(String text) {
        Vector fields = new Vector();
        try {
            ResourceLoader.splitFields(text, fields);
            // Field 2 holds the message type and field 3 its value. A malformed message is dropped
            // by the catch below.
            switch (ResourceLoader.readIntField(2, fields)) {
                case 1: {
                    int dir = ResourceLoader.readIntField(3, fields);
                    if (dir != direction)
                        setDirection(dir);
                    // The tank faces the step direction first, since tryMove only checks and
                    // claims a step made in the facing direction.
                    tryMove(dir, false);
                    break;
                }
                case 2:
                    requestTurn(ResourceLoader.readIntField(3, fields));
                    break;
                case 3:
                    // The opponent's shot needs neither a full gauge nor ammunition.
                    fire(selectedItem >= 1 && selectedItem <= 6 ? selectedItem : 1);
                    break;
                case 4:
                    score = ResourceLoader.readIntField(3, fields);
                    break;
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    public void update() {
        // A guided rocket that has burst or left the map hands the control back to the tank.
        if (GameState.game.controller instanceof Bomb && ((Bomb) GameState.game.controller).exploded
                && ((Bomb) GameState.game.controller).owner == this) {
            GameState.game.controller = this;
            cooldown = 0;
        }
        if (removed || dead || frozen())
            return;
        if (cooldown > 0)
            cooldown--;
        if (energy < maxEnergy)
            energy++;
        // The opponent's reported position (message 6, written by ResourceLoader) wins over the
        // copy's own step: it is drawn and faces there, and stops there on a grid point.
        if (worldX + offsetX != getX() || worldY + offsetY != getY()) {
            setPosition(worldX, worldY);
            setDirection(direction);
            // A grid point is a multiple of 20 on both axes.
            if (worldX % 20 == 0 && worldY % 20 == 0)
                moveState = 0;
        }
        // One message per update, and only at rest, so the opponent's steps replay one after
        // another in order.
        if (moveState == 0 && pendingMessages.size() > 0) {
            String text = (String) pendingMessages.elementAt(0);
            pendingMessages.removeElementAt(0);
            applyMessage(text);
        }
        for (int i = 0; i < activeEffects.size(); i++) {
            Explosion2 effect = (Explosion2) activeEffects.elementAt(i);
            // The step back after a removal keeps the next effect from being skipped.
            if (--effect.ticksLeft <= 0) {
                activeEffects.removeElementAt(i);
                i--;
            }
        }
        affected = activeEffects.size() > 0;
        super.update();
        // super.update can take the tank off; its ring and its cell are then left alone.
        if (removed)
            return;
        sprite.setPosition(getX(), getY());
        // While a power-up is active the ring blinks.
        sprite.setVisible(isVisible() && (!affected || GameLoop.tickCounter % 6 < 3));
        updateIndex();
    }

    public void addToLayer() {
        GameState.layerManager.insert(this, 0);
        if (sprite != null)
            GameState.layerManager.insert(sprite, 1);
        removed = false;
        // The contains check keeps a tank that is added again from being listed twice.
        if (!GameState.units.contains(this))
            GameState.units.addElement(this);
        index = GameState.units.indexOf(this);
    }

    /**
     * Takes the tank and its ring off the screen and sets the removal flag, so the game loop drops
     * it from GameState.units and reindexes the rest.
     */
    public void removeFromLayer() {
        GameState.layerManager.remove(this);
        if (sprite != null)
            GameState.layerManager.remove(sprite);
        removed = true;
        // The cell is cleared only while it still holds this tank's number.
        if (enemyIndex != null && GameLoop.isInsideMap(cellCol, cellRow)
                && enemyIndex[cellCol][cellRow] == index)
            enemyIndex[cellCol][cellRow] = -1;
        index = -1;
        destCol = -1;
        destRow = -1;
    }
}
