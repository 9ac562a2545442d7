/*
 * Mines come from create, which refuses a cell that already holds a mine and refuses a full
 * GameState.mines table. It maps the power code to a blast strength and frame and builds the
 * actor. addToLayer then puts the mine two places above the player in the layer stack and stores
 * it in the first free mines slot. Each update of an active mine counts its fuse down and at zero
 * calls the static blast, which Effect also uses. blast walks every cell within a Manhattan radius
 * and damages or clears units, bombs, power-ups, mines, walls, spikes, structures and towers
 * there.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

/**
 * A bomb placed on the grid cell of its owning Block. It is kept in a slot of GameState.mines
 * and, once active, goes off after fuseTimer updates.
 */
public final class Effects2 extends Actor {
    public Block owner;
    public boolean active = false;
    public boolean fromPlayer;
    /**
     * Blast strength after the mapping in create; it is passed on to blast and onHit.
     */
    public int power;
    public int fuseTimer = 100;
    /**
     * When false, update hides the mine instead of toggling its frames.
     */
    public boolean blinking = true;

    public final Actor getOwner() {
        return this.owner;
    }

    public Effects2(Image image, int worldX, int worldY,
                    int offsetX, int offsetY, int width, int height,
                    int frame, Block owner, boolean fromPlayer,
                    boolean active, boolean blinking) {
        super(image, worldX, worldY, offsetX, offsetY, true, width, height, 0);
        this.owner = owner;
        this.fromPlayer = fromPlayer;
        this.active = active;
        setFrame(frame);
        // An inactive enemy mine starts hidden, as does any mine created with blinking false.
        setVisible((fromPlayer || active) && blinking);
        this.blinking = blinking;
        this.moveState = 0;
        // A 2x2 box at the centre of the 20x20 cell, so a collision needs the other actor to reach
        // the middle of the cell.
        defineCollisionRectangle(9, 9, 2, 2);
        // Counts every construction, including mines that addToLayer later fails to store.
        GameState.minesPlaced++;
        this.fuseTimer = 100;
    }

    public static Effects2 create(Block owner, int power) {
        int col = owner.getCol();
        int row = owner.getRow();
        int freeSlot = -1;
        // All slots are scanned so a duplicate in any slot is found. freeSlot only proves that a
        // slot is empty, because addToLayer fills the first empty slot and not this one.
        for (int i = 0; i < GameState.mineCount; i++) {
            if (GameState.mines[i] != null &&
                GameState.mines[i].isAt(col, row)) {
                return null;
            }
            if (GameState.mines[i] == null) {
                freeSlot = i;
            }
        }
        if (freeSlot == -1) return null;

        // Codes not listed keep strength 3 and frame 0. For example, code 13 gives strength 9 and
        // frame 3, and since 13 >= 12 the mine is created active.
        int blastPower = 3;
        int frameIdx = 0;
        switch (power) {
            case 10: blastPower = 5;  frameIdx = 1; break;
            case 11: blastPower = 9;  frameIdx = 2; break;
            case 12: blastPower = 6;  frameIdx = 3; break;
            case 13: blastPower = 9;  frameIdx = 3; break;
            case 14: blastPower = 15; frameIdx = 3; break;
        }
        Effects2 bomb = new Effects2(
            GameState.minesImage,
            col * 20,
            row * 20,
            0, 0, 20, 20,
            frameIdx, owner, owner.friendly,
            power >= 12, true
        );
        bomb.power = blastPower;
        return bomb;
    }

    public final void addToLayer() {
        // If the player is not in the layer stack, anchor stays 0 and the mine goes in at index 2.
        int anchor = 0;
        for (int i = 0; i < GameState.layerManager.getSize(); i++) {
            if (GameState.layerManager.getLayerAt(i) == GameState.game.playerUnit) {
                anchor = i;
                break;
            }
        }
        GameState.layerManager.insert(this, anchor + 2);
        boolean stored = false;
        for (int i = 0; i < GameState.mineCount; i++) {
            if (GameState.mines[i] == null) {
                GameState.mines[i] = this;
                stored = true;
                break;
            }
        }
        // With no free slot the mine is taken off the layer again, so every layered mine also has
        // a table slot.
        if (!stored) {
            GameState.layerManager.remove(this);
        }
    }

    public final void removeFromLayer() {
        GameState.layerManager.remove(this);
        for (int i = 0; i < GameState.mineCount; i++) {
            // Only the first matching slot is cleared; stops once found.
            if (GameState.mines[i] == this) {
                GameState.mines[i] = null;
                break;
            }
        }
    }

    /**
     * other must be a Block, or the cast throws. The mine removes itself first and then hits that
     * Block with its own strength, naming itself as the source.
     */
    public final void onCollide(int x, int y, Actor other, TiledLayer bg) {
        removeFromLayer();
        Effects.spawn(x, y, 2);
        Block target = (Block) other;
        target.onHit(power, this, x, y);
    }

    public static void blast(int worldX, int worldY, int radius,
                             int power, int decay, boolean fromPlayer) {
        // Integer division maps pixels to cells; for example, worldX 65 gives column 3.
        int col = worldX / 20;
        int row = worldY / 20;
        GameLoop.damageFloor(col, row);
        // Strength 14 and above also damages the four orthogonal neighbours of the centre cell.
        if (power >= 14) {
            GameLoop.damageFloor(col + 1, row);
            GameLoop.damageFloor(col - 1, row);
            GameLoop.damageFloor(col, row + 1);
            GameLoop.damageFloor(col, row - 1);
        }

        // Hit flags are cleared so that each structure takes at most one takeHit in this blast.
        for (int i = 0; i < GameState.structures.length; i++)
            if (GameState.structures[i] != null) GameState.structures[i].hit = false;

        // The square is filtered by Manhattan distance; radius 2 keeps 13 of its 25 cells.
        for (int x = col - radius; x <= col + radius; x++) {
            for (int y = row - radius; y <= row + radius; y++) {
                int dist = Math.abs(col - x) + Math.abs(row - y);
                if (Math.abs(col - x) >= GameState.mapColumns ||
                    Math.abs(row - y) >= GameState.mapRows ||
                    Math.abs(col - x) < 0 || Math.abs(row - y) < 0 ||
                    dist > radius) continue;

                // Power falls by decay per step from the centre. For example, power 9 with decay 1
                // gives 7 at distance 2, and decay 0 keeps full power everywhere.
                int firePower = power - dist * decay;
                // Outer ring of weaker blasts gets the other effect type
                boolean hasFlame = dist == radius &&
                    power != 9 && power != 11 && power != 15;
                Effects.spawn(x * 20, y * 20,
                              hasFlame ? 0 : 2);

                for (int e = 0; e < GameState.units.size(); e++) {
                    if ((Block) GameState.units.elementAt(e) != null &&
                        ((Block) GameState.units.elementAt(e)).isAt(x, y)) {
                        // Strengths 6, 9 and 15 also drain 5 health, floored at 0, before the hit
                        // is applied.
                        if (power == 6 || power == 9 || power == 15) {
                            ((Block) GameState.units.elementAt(e)).health -= 5;
                            if (((Block) GameState.units.elementAt(e)).health < 0) {
                                ((Block) GameState.units.elementAt(e)).health = 0;
                            }
                        }
                        // The player is spared while bonusActive is set; other units always take
                        // the hit. The player is named as the source, with the blast centre as the
                        // position.
                        if (GameState.units.elementAt(e) != GameState.game.playerUnit ||
                            !GameState.game.bonusActive) {
                            ((Block) GameState.units.elementAt(e)).onHit(firePower,
                                GameState.game.playerUnit, worldX, worldY);
                        }
                    }
                }
                // Bombs of type 7 survive a blast.
                for (int b = 0; b < GameState.bombs.size(); b++) {
                    if (((Bomb) GameState.bombs.elementAt(b)).isAt(x, y) &&
                        ((Bomb) GameState.bombs.elementAt(b)).type != 7) {
                        ((Bomb) GameState.bombs.elementAt(b)).removeFromLayer();
                    }
                }
                for (int e = 0; e < GameState.powerUps.size(); e++) {
                    if (((Explosion2) GameState.powerUps.elementAt(e)).isAt(x, y)) {
                        ((Explosion2) GameState.powerUps.elementAt(e)).removeFromLayer();
                    }
                }
                // Only mines that are neither owned by the player nor armed are cleared.
                for (int e = 0; e < GameState.mineCount; e++) {
                    if (GameState.mines[e] != null && GameState.mines[e].isAt(x, y) &&
                        GameState.mines[e].owner != GameState.game.playerUnit &&
                        !GameState.mines[e].active) {
                        GameState.mines[e].removeFromLayer();
                    }
                }
                // Walls, spikes and structures change only for cells inside the map; units, bombs,
                // power-ups, mines and towers are checked for every cell in range.
                if (GameLoop.isInsideMap(x, y)) {
                    // Tiles below 9 and from 14 up are cleared by any blast, tile 11 only by
                    // player blasts; tiles 9, 10, 12 and 13 stay.
                    if (GameState.wallLayer.getCell(x, y) < 9 ||
                        (GameState.wallLayer.getCell(x, y) == 11 && fromPlayer) ||
                        GameState.wallLayer.getCell(x, y) >= 14) {
                        GameState.wallLayer.setCell(x, y, 0);
                    }
                    if (fromPlayer && GameState.spikesLayer.getCell(x, y) != 0) {
                        GameState.spikesLayer.setCell(x, y, 0);
                    }
                    for (int w = 0; w < GameState.structures.length; w++) {
                        if (GameState.structures[w] != null &&
                            GameState.structures[w].isAt(x, y) && !GameState.structures[w].hit) {
                            // Structures take the undecayed power, whatever their distance.
                            GameState.structures[w].takeHit(null, power);
                        }
                    }
                }
                for (int b = 0; b < GameState.towers.length; b++) {
                    if (GameState.towers[b] != null && GameState.towers[b].isAt(x, y)) {
                        // Towers take double the cell's fire power.
                        GameState.towers[b].takeHit(x, y, firePower * 2, true, 0, true);
                    }
                }
            }
        }
    }

    public final void update() {
        // An inactive mine neither burns its fuse nor blinks.
        if (!active) return;
        fuseTimer--;

        if (blinking) {
            // Frames 3 and 4 alternate every third game tick.
            if (GameLoop.tickCounter % 3L == 0L) {
                if (getFrame() == 3) setFrame(4);
                else setFrame(3);
            }
        } else if (isVisible()) {
            setVisible(false);
        }

        if (fuseTimer == 0) {
            removeFromLayer();
            // For example, strength 5 gives radius 2 and decay 2, strength 9 gives radius 2 and
            // decay 1, and strength 15 gives radius 3 and decay 1.
            blast(worldX, worldY, power >= 10 ? 3 : 2,
                  power, power <= 7 ? 2 : 1, fromPlayer);

            // Shake grows in three tiers: up to 7, up to 9, and above.
            if (power <= 7) {
                GameState.game.shakeTicks = 10;
                GameState.game.shakeMax = 10;
            } else if (power <= 9) {
                GameState.game.shakeTicks = 20;
                GameState.game.shakeMax = 15;
            } else {
                GameState.game.shakeTicks = 45;
                GameState.game.shakeMax = 35;
            }
        }
    }
}
