import javax.microedition.lcdui.Image;

/**
 * A two-frame marker whose frame and friendly flag show its side.
 */
public final class ToggleSprite extends Actor
{
    public int spawnOrder = 0;
    public int spawnsLeft = 0;

    public ToggleSprite(Image image, int x, int y, int offsetX, int offsetY, int frameWidth, int frameHeight, int startFrame)
    {
        super(image, x, y, offsetX, offsetY, true, frameWidth, frameHeight, 0);

        // The starting frame comes from startFrame, and the inherited move state is reset to 0 (idle).
        setFrame(startFrame);
        super.moveState = 0;
        this.spawnOrder = 0;
        this.spawnsLeft = 0;
    }

    /**
     * Returns the first block in list order that collides, or null if none does.
     */
    public final Block findCollision()
    {
      for (int i = 0; i < GameState.units.size(); i++)
      {
          Block block = (Block)GameState.units.elementAt(i);
          if (collidesWith(block,false))
          {
              // The player's block only counts while it is not away on the teleport bonus
              if (block != GameState.game.playerUnit) return block;
              if (!GameState.game.bonusActive)       return block;
          }
      }
      return null;
    }

    public final void setFriendly(boolean allied)
    {
        // Friendly means frame 0; enemy means frame 1.
        friendly = allied;
        int frameIndex;
        if (allied) {
                     frameIndex = 0;
                   } else{
                     frameIndex = 1;
                   }
        setFrame(frameIndex);
    }

    public static ToggleSprite create(int x, int y, boolean allied)
    {
        ToggleSprite toggle = new ToggleSprite(GameState.buildingsImage, x, y, 0, 0, 20, 20, 0);
        toggle.setFriendly(allied);
        // Every toggle created here is also registered in GameState.spawnPoints.
        GameState.spawnPoints.addElement(toggle);
        return toggle;
    }
}
