/*
 * Moves a sprite across a grid of 20-pixel tiles, one tile per move. tryMove starts a move
 * (moveState 1) only from idle and only once the unit faces the requested way, otherwise it starts
 * a turn instead; update then calls move each tick while moveState is 1. move steps worldX or
 * worldY and, when not solid and both coordinates are multiples of 20, ends the move, runs
 * onArrive and applies any pending speed change. A player-controlled Bomb instead keeps moving on
 * arrival, in its queued direction if one was set.
 */
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

// dude that moves around on the tile map
public class TileMover extends MoverSprite
{
	public int moveSpeed = 0;
	public int slowDown = 0;
	public boolean stopped = false;
	public Vector tiles; // tiled layers this mover collides with
	public int stepSize = 1;
	public int pendingSpeedChange = 0;
	public int queuedDir = -1;
	public int cooldown = 0;
	public boolean canInterrupt = false;
	
	public void setMoveSpeed(int speed)
	{
		moveSpeed = speed;
	}
	
	public TileMover (Image image, int x, int y, int offsetX, int offsetY,
		boolean solid, int frameWidth, int frameHeight, int frameCount)
	{
		super(image,x,y,offsetX,offsetY,solid,frameWidth,frameHeight,frameCount);
		
		tiles = new Vector();
		
		pendingSpeedChange = 0;
		slowDown = 0;
		canInterrupt = false;
	}
	
	public boolean tryMove(int dir, boolean reverse)
	{
		// While busy the request is only remembered in queuedDir, and false tells the caller
		// nothing started.
		if(moveState != 0 && canInterrupt == false)
		{
			queuedDir = dir;
			return false;
		}
		
		// A turn runs first and the move is not started; the caller must call again once facing
		// dir.
		if (dir != direction)
		{
			requestTurn(dir);
			return false;
		}
		
		if (cooldown > 0)
			return false;
		
		if (this == GameState.game.playerUnit && GameState.game.bluetoothGame)
			GameState.resourceLoader.sendSnapshot(GameState.game.playerUnit);
				
		stopped = false;
		// Reverse walks backward while keeping the facing direction.
		stepSize = reverse ? -1 : 1;
		moveState = 1;
		return true;
	} 

	// gets called when the unit stops on the tile grid.
	public void onArrive()
	{
		if (this == GameState.game.playerUnit && GameState.game.bluetoothGame)
			GameState.resourceLoader.sendCellState(GameState.game.playerUnit);
	}

    public final boolean checkTileCollision()
    {
    	for (int i=0; i < tiles.size(); i++)
    		if (this.collidesWith((TiledLayer)tiles.elementAt(i),false))
    		{
    			onCollide(worldX,worldY,null,(TiledLayer)tiles.elementAt(i));
    			return true;
    		}
        
        return false;
    }
    
    // checks for collisions as we make our way from one tile to the other
    public void checkCollisions()
    {
    	checkTileCollision();
    }
    
	public void move()
	{
		int speed = moveSpeed + slowDown;
		if (speed <= 0)
		{
			// Non-positive speeds move one pixel every 2-speed ticks: speed 0 every 2nd tick, -1
			// every 3rd.
			if (GameLoop.tickCounter % (2-speed) != 0)
				return;
			
			switch( direction )
			{
				case 2: // up
					worldY -= stepSize;
					break;
				case 0: // down
					worldY += stepSize;
					break;
				case 1: // left
					worldX -= stepSize;
					break;
				case 3: // right
					worldX += stepSize;
					break;
			}
		}
		else
		{
			switch( direction )
			{
				case 2: // up
					worldY -= stepSize*speed;
					// Steps of 3 don't divide 20, so positions one pixel off a tile edge are
					// snapped onto it: moving down from 0 gives 3, 6, ..., 18, 21, then 21 becomes
					// 20; moving up from 20 ends at -1, which becomes 0.
					if (speed == 3) // need more grain
						if (worldY == -1)
							worldY = 0;
						else if (worldY % 20 == 19)
							worldY++;
						else if (worldY % 20 == 1)
							worldY--;
					break;
				case 0: // down
					worldY += stepSize*speed;
					if (speed == 3) // need more grain
						if (worldY == -1)
							worldY = 0;
						else if (worldY % 20 == 19)
							worldY++;
						else if (worldY % 20 == 1)
							worldY--;
					break;
				case 1: // left
					worldX -= stepSize*speed;
					if (speed == 3) // need more grain
						if (worldX == -1)
							worldX = 0;
						else if (worldX % 20 == 19)
							worldX++;
						else if (worldX % 20 == 1)
							worldX--;
					break;
				case 3: // right
					worldX += stepSize*speed;
					if (speed == 3) // need more grain
						if (worldX == -1)
							worldX = 0;
						else if (worldX % 20 == 19)
							worldX++;
						else if (worldX % 20 == 1)
							worldX--;
					break;
			}
		}
		
		setPosition( worldX, worldY );		
			
		boolean wasSolid = solid;
		if (this instanceof Bomb && wasSolid && GameState.game.controller == this)
			solid = false;
		
		if (!solid && (worldX%20 == 0) && (worldY%20 == 0)) // we're stopped now
		{
			moveState = 0;
			if (this instanceof Bomb && GameState.game.controller == this && !((Bomb)this).locked)
			{
				// make sure that we face the right direction when it comes time to move
				if (queuedDir != -1)
				{
					setDirection(queuedDir);
					queuedDir = -1;
				}
				tryMove(direction,false);
				return;
			}
			
			onArrive();
			
			if (pendingSpeedChange != 0)
			{
				moveSpeed += pendingSpeedChange;
				pendingSpeedChange = 0;
				
				// Example: moveSpeed 4, slowDown 0, pending +2 gives 6, so moveSpeed is set to 5.
				if (moveSpeed+slowDown > 5) // cap the total speed
					moveSpeed = 5 - slowDown;
			}
		}
		
		if (!stopped)
			checkCollisions();
	}
	
	public void update()
	{
		super.update();
		
		if (moveState == 1)
			move();
	}
}
