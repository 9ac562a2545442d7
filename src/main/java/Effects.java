/*
 * Shows short explosion animations. spawn() picks an image and frame size by index, and each
 * update advances a frame and counts lifetime down while the last frame is showing. When lifetime
 * reaches zero the effect removes itself and sets removed.
 */
import javax.microedition.lcdui.Image;

public final class Effects extends Actor {
    /**
     * Number of updates spent on the last frame. spawn() passes 1, so the effect goes on the first
     * update that finds the last frame.
     */
    private int lifetime;
    private Effects(Image sprites, int wx, int wy, int offsetX, int offsetY, boolean solid, int frameWidth, int frameHeight, int frame_count, int lifetime)
    {
        super(sprites, wx, wy, offsetX, offsetY, solid, frameWidth, frameHeight, frame_count);
        this.lifetime = lifetime;
        setFrame(0);
    }
 
    public final void update()
    {
        super.update();
        if(getFrame()==frameCount-1)
            lifetime--;
        if(lifetime<=0)
        {
            removeFromLayer();
            return;
        }
        // Any int modulo 1 is 0, so the frame advances on every update.
        if((GameLoop.tickCounter % 1)==0)
            nextFrame();
            
    }
    public final void addToLayer()
    {
        // When a game effect exists, it and its sprite take indexes 0 and 1, so this explosion is
        // drawn beneath them.
        if(GameState.game.effect!=null)
        {
            GameState.layerManager.insert(GameState.game.effect,0);
            GameState.layerManager.insert(GameState.game.effect.sprite,1);
            GameState.layerManager.insert(this,2);
        }
        else
            GameState.layerManager.insert(this,0);
        GameState.explosionEffects.addElement(this);
    }
    public final void removeFromLayer()
    {
        // The removal flag tells the game loop to drop the effect from GameState.explosionEffects.
        super.removeFromLayer();
        removed = true;
    }
    
    /**
     * Index 0 is the small explosion, 1 the plasma one and 2 the big one. Any other index creates
     * nothing.
     */
    public static void spawn(int wx, int wy, int index)
    {
        int offX, offY;
        offX=3;offY=3;
        switch(index)
        {
            case 0:
                new Effects(GameState.explosionSmallImage, wx, wy, offX, offY, true,15,15,13, 1);
                break;
            case 1:
                new Effects(GameState.plasmaExplosionImage, wx,wy, offX, offY, true,15,15,13, 1);
                break;
            case 2:
                new Effects(GameState.explosionBigImage, wx,wy, -5,-5, true,30,30,10, 1);
                break;
        }
    }
}
