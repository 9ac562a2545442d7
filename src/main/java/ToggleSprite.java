import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A two-frame sprite whose frame and friendly flag show whether it is checked.
 */
public final class ToggleSprite extends Actor
{
    public int levelA = 0;
    public int levelB = 0;

    public ToggleSprite(Image image, int x, int y, int w, int h, int n, int n2, int n3)
    {
        super(image, x, y, w, h, true, n, n2, 0);

        // The starting frame comes from n3, but the inherited frame counter is then reset to 0.
        setFrame(n3);
        super.frame = 0;
        this.levelA = 0;
        this.levelB = 0;
    }

    /**
     * Returns the first block in list order that collides, or null if none does.
     */
    public final Block findCollision()
    {
      for (int i = 0; i < GameState.enemies.size(); i++)
      {
          Block block = (Block)GameState.enemies.elementAt(i);
          if (collidesWith(block,false))
          {
              // The player's block only counts while the game is not over
              if (block != GameState.game.playerUnit) return block;
              if (!GameState.game.bonusActive)       return block;
          }
      }
      return null;
    }

    public final void setChecked(boolean check)
    {
        // Checked means friendly and frame 0; unchecked means frame 1.
        friendly = check;
        Sprite sprite;
        int i;
        if (check) {
                     sprite = this;
                     i = 0;
                   } else{
                     sprite = this;
                     i = 1;
                   }
        sprite.setFrame((i));
    }

    public static ToggleSprite create(int x, int y, boolean checked)
    {
        ToggleSprite toggle = new ToggleSprite(GameState.backgroundImage, x, y, 0, 0, 20, 20, 0);
        toggle.setChecked(checked);
        // Every toggle created here is also registered in GameState.monsters.
        GameState.monsters.addElement(toggle);
        return toggle;
    }
}
