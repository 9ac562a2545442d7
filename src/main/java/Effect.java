/*
 * Moves an actor diagonally up and right, two pixels on each axis per update, with a second 84x84
 * sprite from the same image at frame 1 following it at a fixed offset. When originX is 0 and it
 * is within trigger range of the target, it calls Effects2.blast on each update where worldX is a
 * multiple of 20, and it shakes the screen. Creating it sets GameState.game.effect. Rising above y
 * -100 removes both layers, clears that field and clears airStrikeActive.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Effect extends Actor {
    public Sprite sprite;
    private int targetX;
    private int targetY;
    private int originX;
    private int blastPower = 0;

    public Effect(Image img, int originX, int startOffset, int targetX,
                  int targetY, int power) {
        // The start is offset diagonally by startOffset, so the target is reached after startOffset/2
        // updates. For example, startOffset 100 takes 50 updates.
        super(img, targetX - startOffset, targetY + startOffset,
              -32, -32, true, 84, 84, 1);
        setFrame(0);
        this.blastPower = power;
        this.originX = originX;
        this.targetX = targetX;
        this.targetY = targetY;

        sprite = new Sprite(img, 84, 84);
        sprite.setPosition(worldX - 10, worldY + 15);
        sprite.setFrame(1);
        GameState.layerManager.insert(sprite, 1);
        GameState.game.effect = this;
    }

    public final void update() {
        setPosition(worldX + 2, worldY - 2);
        sprite.setPosition(worldX - 10, worldY + 15);

        int triggerRange = 40;
        // Upgrade level 3 or more in slot 8 widens the range from 40 to 60 pixels on each axis.
        if (GameState.game.playerUnit.upgrades[8] >= 3) triggerRange = 60;

        if (worldX % 20 == 0 &&
            Math.abs(worldX - targetX) <= triggerRange &&
            Math.abs(worldY - targetY) <= triggerRange &&
            originX == 0) {
            int power = 10;
            if (GameState.game.playerUnit.upgrades[8] >= 2) power = 14;
            // A power given at construction overrides both defaults and also widens the blast
            // radius from 2 to 3.
            if (blastPower > 0) power = blastPower;
            Effects2.blast(worldX, worldY,
                           blastPower > 0 ? 3 : 2, power, 0, true);
            GameState.game.shakeTicks = 15;
            GameState.game.shakeMax = 10;
        }
        if (worldY < -100) {
            removeFromLayer();
            GameState.game.airStrikeActive = false;
        }
    }

    public final void addToLayer() {
        super.addToLayer();
    }

    public final void removeFromLayer() {
        super.removeFromLayer();
        GameState.layerManager.remove(this);
        GameState.layerManager.remove(sprite);
        GameState.game.effect = null;
    }
}
