/**
 * A power-up lying on one cell of the map (frames of /powerups.png, 20x20, one per kind). The
 * player's tank picks it up by driving onto its cell. Kind 0, the force field, is timed: the tank
 * keeps it in Block.activeEffects for ticksLeft updates and takes no damage meanwhile. The other
 * kinds act at once: 1 repair, 2 coins, 3 a star, 4 shells, 5 armor, 6 time stop, 7 mines,
 * 8 teleport.
 */
public final class Explosion2 extends Actor {
    public boolean finished = false;
    public int kind;
    public int ticksLeft = 0;

    private Explosion2(int col, int row, int kind) {
        super(GameState.powerUpsImage, col * 20, row * 20, 0, 0, false, 20, 20, 9);
        this.kind = kind;
        setFrame(kind);
    }

    public static Explosion2 create(int col, int row, int kind) {
        return new Explosion2(col, row, kind);
    }

    /**
     * Puts a power-up of a random kind on a random free cell.
     */
    public static Explosion2 spawnRandom() {
        GameState.game.chooseSpawnCell();
        // The kind must stay below the 9 frames of the sheet.
        return create(GameState.game.spawnX, GameState.game.spawnY, GameState.randomInRange(0, 9));
    }

    /**
     * Power-ups lie just in front of the three map layers, under every sprite.
     */
    public final void addToLayer() {
        // The last three layers are the map, so this index puts the power-up just above them.
        GameState.layerManager.insert(this, GameState.layerManager.getSize() - 3);
        GameState.powerUps.addElement(this);
    }

    public final void removeFromLayer() {
        GameState.layerManager.remove(this);
        finished = true;
    }

    public final void update() {
        if (finished)
            return;
        Block player = GameState.game.playerUnit;
        // Only the player's tank picks power-ups up.
        if (player != null && !player.dead && !player.removed && player.isAt(getCol(), getRow()))
            pickUp(player);
    }

    final void pickUp(Block tank) {
        // Taken off first: finished keeps update from picking it up again.
        removeFromLayer();
        switch (kind) {
            case 0:
                // The force field lasts 500 updates; Block.update counts them down.
                ticksLeft = 500;
                tank.activeEffects.addElement(this);
                tank.affected = true;
                break;
            case 1:
                tank.setHp(tank.maxHealth);
                break;
            case 2:
                tank.money += 100;
                break;
            case 3:
                tank.experience++;
                break;
            case 4:
                tank.items[1] += 10;
                break;
            case 5:
                // Armor below the maximum is refilled: 1 of 4 becomes 4. At or above the maximum
                // it rises by one: 4 becomes 5.
                tank.armor = tank.armor < tank.maxArmor ? tank.maxArmor : tank.armor + 1;
                break;
            case 6:
                GameState.game.hasTimer = true;
                GameState.game.timerTicks = 250;
                break;
            case 7:
                tank.items[7] += 3;
                break;
            case 8:
                tank.startBonus(40);
                break;
        }
    }
}
