/*
 * Provides a grid-aware sprite base that keeps a world position apart from its drawn position and
 * joins the shared GameState.layerManager. The constructor stores frame data and positions the
 * actor through setPosition. setPosition asks the overridable blocks check and destroys the actor
 * on a blocked spot. The constructor then inserts the actor at the front of the layer. Subclasses
 * hook in through blocks, onCollide, update, getOwner, addToLayer and destroy.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

public class Actor extends Sprite {
    public int worldX;
    public int worldY;
    public int offsetX;
    public int offsetY;
    public int moveState = 0;
    public boolean solid = false;
    public int frameWidth;
    public int frameHeight;
    public int frameCount;
    public int cameraX;
    public int cameraY;
    public boolean friendly = false;
    public boolean removed = false;

    public boolean blocks(int x, int y) {
        return false;
    }

    public void onCollide(int targetX, int targetY, Actor target, TiledLayer map) {
    }

    public void addToLayer() {
        GameState.layerManager.insert(this, 0);
    }

    public void removeFromLayer() {
        GameState.layerManager.remove(this);
    }

    public void destroy() {
        removeFromLayer();
    }

    /**
     * A blocked target leaves worldX and worldY unchanged and destroys the actor. Otherwise the
     * sprite is drawn at the world position plus the offsets.
     */
    public void setPosition(int x, int y) {
        if (blocks(x, y)) {
            destroy();
            return;
        }
        worldX = x;
        worldY = y;
        super.setPosition(x + offsetX, y + offsetY);
    }

    public Actor(Image image, int x, int y, int offsetX, int offsetY,
                 boolean solid, int frameWidth, int frameHeight, int frameCount) {
        super(image, frameWidth, frameHeight);
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.solid = solid;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        this.frameCount = frameCount;
        // Positioning runs before layer insertion: a blocked start destroys the actor, and it is
        // not added.
        setPosition(x, y);
        if (!blocks(x, y))
            addToLayer();
    }

    public void update() {
    }

    public boolean isAt(int col, int row) {
        return getCol() == col && getRow() == row;
    }

    /**
     * Cells are 20 pixels, so a worldX of 45 gives column 2.
     */
    public final int getCol() {
        return worldX / 20;
    }

    public final int getRow() {
        return worldY / 20;
    }

    public Actor getOwner() {
        return null;
    }

    /**
     * Returns the sum of the axis distances in pixels, so (0,0) to (30,-40) gives 70. A null other
     * yields Integer.MAX_VALUE.
     */
    public final int distanceTo(Actor other) {
        if (other == null)
            return Integer.MAX_VALUE;
        return Math.abs(Math.abs(other.worldX - worldX) + Math.abs(other.worldY - worldY));
    }
}
