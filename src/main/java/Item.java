import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * A 2x2-cell structure placed by map codes 91..94, drawn from /structures.png (40x40 frames:
 * kind * 2, plus 1 for the enemy side). It stands in a slot of GameState.structures, stops shells of
 * the other side and blasts, and is destroyed when its durability (current of max) runs out.
 */
public final class Item extends Actor {
    public static int count = 0;
    public static int activeCount = 0;
    private static Image image = null;

    public int kind;
    public int current;
    public int max;
    // Set once a blast has struck this structure, so a blast covering two of its cells hits once.
    public boolean hit = false;

    private Item(int kind, int x, int y, boolean friendly) {
        super(image, x, y, 0, 0, false, 40, 40, 4);
        this.kind = kind;
        this.friendly = friendly;
        // Kind 1 has durability 30, every other kind 15.
        max = kind == 1 ? 30 : 15;
        current = max;
        // Kind 1 of the enemy side shows frame 1 * 2 + 1 = 3.
        setFrame(kind * 2 + (friendly ? 0 : 1));
    }

    /**
     * x and y are the world position of the top left cell.
     */
    public static Item place(int kind, int x, int y, boolean friendly) {
        if (image == null) {
            try {
                image = Image.createImage("/structures.png");
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
        // count counts every structure placed; activeCount drops again when one is destroyed.
        count++;
        activeCount++;
        return new Item(kind, x, y, friendly);
    }

    public final void setValue(int value) {
        current = value > max ? max : value;
    }

    /**
     * A hit by a shell (src) or, with src null, by a blast. Shells of the structure's own side
     * pass on while friendly fire is off (GameState.friendlyFireOff). Returns true when the shell is
     * stopped.
     */
    public final boolean takeHit(Bomb src, int power) {
        if (src != null && GameState.friendlyFireOff && src.friendly == friendly)
            return false;
        hit = true;
        // A blast (src null) is credited to the player.
        boolean byPlayer = src == null;
        if (src != null) {
            byPlayer = src.owner == GameState.game.playerUnit;
            if (byPlayer)
                GameState.game.targetEntity = this;
            // A shell that hits is always used up, even at power 0.
            src.removeFromLayer();
            Effects.spawn(src.worldX, src.worldY, 0);
        }
        if (power > 0)
            current -= power;
        if (current <= 0)
            destroy(byPlayer);
        return true;
    }

    private void destroy(boolean byPlayer) {
        current = 0;
        // activeCount never drops below 0.
        if (activeCount > 0)
            activeCount--;
        for (int dx = 0; dx <= 1; dx++) {
            for (int dy = 0; dy <= 1; dy++) {
                Effects.spawn(worldX + dx * 20, worldY + dy * 20, 2);
                GameLoop.damageFloor(getCol() + dx, getRow() + dy);
            }
        }
        GameState.game.shakeTicks = 20;
        GameState.game.shakeMax = 12;
        // The player earns score and coins equal to the durability: 30 for kind 1, 15 for the
        // others.
        if (byPlayer && !friendly) {
            GameState.game.playerUnit.score += max;
            GameState.game.playerUnit.money += max;
        }
        if (GameState.game.targetEntity == this)
            GameState.game.targetEntity = null;
        removeFromLayer();
    }

    public final boolean isAt(int col, int row) {
        // The structure covers its own cell and the ones to the right, below and diagonally below.
        return col >= getCol() && col <= getCol() + 1 && row >= getRow() && row <= getRow() + 1;
    }

    /**
     * Structures lie just in front of the three map layers, under every sprite, and take the
     * first free slot of GameState.structures; with every slot taken it is not shown.
     */
    public final void addToLayer() {
        GameState.layerManager.insert(this, GameState.layerManager.getSize() - 3);
        for (int i = 0; i < GameState.structures.length; i++) {
            if (GameState.structures[i] == null) {
                GameState.structures[i] = this;
                return;
            }
        }
        // With no free slot it is taken off the screen again, but removed stays unset.
        GameState.layerManager.remove(this);
    }

    public final void removeFromLayer() {
        GameState.layerManager.remove(this);
        removed = true;
        for (int i = 0; i < GameState.structures.length; i++) {
            if (GameState.structures[i] == this) {
                GameState.structures[i] = null;
                return;
            }
        }
    }
}
