import javax.microedition.lcdui.Image;

// dude that moves around on the map (sprite)
public class MoverSprite extends Actor
{
	public int direction = -1;
	public int baseFrame = 0;
	public int turnSpeed = 0;
	public int turnSpeedOffset = 0;
	public int framesPerDir = 0;
	public boolean noDirection = false;
	public int turnDir = 0;
	public int targetDir = -1;
	// turn step from [current direction][target direction]: 1 forward, -1 or 0 back, 2 either way
	private int[][] turnTable = {
		{0,1,2,-1},
		{-1,0,1,2},
		{2,-1,0,1},
		{1,2,-1,0}};
	
	// centers the camera on this sprite, looking ahead in the direction it faces
	public final void centerCamera(int screenWidth, int screenHeight)
	{
		// center the screen object itself
		super.cameraX = super.worldX - screenWidth/2;
		super.cameraY = super.worldY - screenHeight/2;
				
		// Looks ahead by shifting the view a fifth of the screen plus or minus 10 pixels toward
		// the facing side; any direction outside 0..3 gets no look-ahead.
		switch (direction)
		{
		case 0: cameraY += screenHeight/5+10; break;
		case 1: cameraX -= screenWidth/5-10; break;
		case 2: cameraY -= screenHeight/5-10; break;
		case 3: cameraX += screenWidth/5+10; break;
		}
		
		// make sure the screen coords don't go off the edge of the map
		// some padding around the map edges is allowed
		int mapWidthPixels = GameState.mapColumns*20;
		
		if (mapWidthPixels < screenWidth) // screen wider than map, so center the map
		{
			cameraX = -(screenWidth/2-mapWidthPixels/2);
			// Snaps the eased view straight to the centered spot; view coordinates are kept at ten
			// times pixel scale.
			GameState.game.viewX = cameraX*10;
		}
		else // keep map edges past screen edges
		{				
			// Up to 20 pixels of space past either map edge may show.
			if (cameraX < -20)
				cameraX = -20;
			else if (cameraX+screenWidth > mapWidthPixels+20)
				cameraX = mapWidthPixels-screenWidth+20;
		}
		
		int mapHeightPixels = GameState.mapRows*20;
		
		if (mapHeightPixels < screenHeight) // screen taller than map, so center the map
		{
			cameraY = -(screenHeight/2-mapHeightPixels/2);
			GameState.game.viewY = cameraY*10;
		}
		else // keep map edges past screen edges
		{				
			if (cameraY < -20)
				cameraY = -20;
			else if (cameraY+screenHeight > mapHeightPixels+20)
				cameraY = mapHeightPixels-screenHeight+20;
		}
		
		// now slide camera a bit
		
		// x dir has room to slide?
		if (Math.abs(cameraX*10-GameState.game.viewX) > 22)
		{
			// Eases a twentieth of the remaining gap per call; a gap of 22 or less in tenth-pixels
			// (about 2 pixels) is left alone so the view settles instead of jittering.
			GameState.game.viewX += (cameraX*10 - GameState.game.viewX)/20;
			
			// Clamps the eased view to the map itself, with no 20 pixel padding, unlike the target
			// above.
			if (GameState.game.viewX < 0)
				GameState.game.viewX = 0;
			else if (GameState.game.viewX/10+screenWidth > mapWidthPixels)
				GameState.game.viewX = (mapWidthPixels-screenWidth)*10;
		}
				
		// y dir has room to slide?
		if (Math.abs(cameraY*10-GameState.game.viewY) > 22)
		{
			GameState.game.viewY += (cameraY*10 - GameState.game.viewY)/20;
			
			if (GameState.game.viewY < 0)
				GameState.game.viewY = 0;
			else if (GameState.game.viewY/10+screenHeight > mapHeightPixels)
				GameState.game.viewY = (mapHeightPixels-screenHeight)*10;
		}	
	}
	
	public final void setDirection(int dir)
	{
		// Hidden while the frame changes and shown again at the end; a direction of -1 only clears
		// the pending turn and leaves the sprite hidden.
		this.setVisible(false);
		
		if (dir == -1)
		{
			targetDir = -1;
			return;
		}
		
		direction = dir;
		
		if (!noDirection)
		{
			// Each direction owns a run of framesPerDir frames, e.g. direction 2 with 4 frames per
			// direction starts at frame 8.
			setFrame(direction*framesPerDir);
		}
		else // unit doesn't have directional animations
		{
			if (baseFrame == 12 ||  // these base frames are shown as they are
				baseFrame == 17 ||
				baseFrame == 18)
				setFrame(baseFrame);
			else
				setFrame(direction + baseFrame);
		}
		
		this.setVisible(true); // put back on screen
	}
	
	public final void configure(int dir, int framesPerDirection, int speed)
	{
		framesPerDir = framesPerDirection;
		
		// Zero frames per direction marks a unit with no turning animation; speed is then left as
		// it was.
		if (framesPerDir == 0)
			noDirection = true;
		else
			turnSpeed = speed;
		
		setDirection(dir);
	}
	
	// sets the direction to turn to and starts the turning state
	public final void requestTurn(int dir)
	{
		// Turns only start from the idle state (moveState 0), so a moving or already turning unit
		// ignores the request.
		if (dir != direction && moveState == 0)
		{
			if (noDirection)
			{
				setDirection(dir);
				return;
			}
							
			targetDir = dir;
			// Picks the side to rotate on when both ways are equally short.
			turnDir = GameState.randomInRange(0,100) > 50 ? 1 : -1;
			
			if (this == GameState.game.playerUnit && GameState.game.bluetoothGame)
				GameState.resourceLoader.sendTurn(GameState.game.playerUnit);
						
			// State 2 means turning; update() drives updateAnimation() while it holds.
			moveState = 2;
		}
		else
			return;
	}
	
	public final void updateAnimation()
	{
		// A speed of -10 cancels any turn at once and returns to idle.
		if (turnSpeed == -10)
		{
			targetDir = -1;
			moveState = 0;
			return;
		}
		
		// not time for us to update the anim?
		if ((turnSpeed+turnSpeedOffset < 0) && (GameLoop.tickCounter % (-turnSpeed-turnSpeedOffset) != 0))
			return;
		
		if (targetDir == -1)
			return;
		
		// Needs direction and targetDir both in 0..3 to index the table.
		int turnResult = turnTable[direction][targetDir];
			
		// either way works, so use the side picked in requestTurn
		if (turnResult == 2)
			turnResult = (turnDir == 1) ? 1 : -1;
				
		// update the animation one frame at a time
		if (turnResult == 1)
			this.nextFrame();
		else
			this.prevFrame();
		
		// calculate our direction
		if (this.getFrame() % framesPerDir == 0)
		{
			setDirection(this.getFrame() / framesPerDir);
			if (direction == targetDir)
			{
				targetDir = -1;
			
				moveState = 0;
				// A controlled Bomb starts moving in its new facing as soon as the turn ends.
				if (this instanceof Bomb && GameState.game.controller == this)
				{
					((Bomb)this).queuedDir = -1;
					((Bomb)this).tryMove(direction,false);
				}
			}
			else
				return;
		}
	}
	
	public final boolean attack(int attackType, int bombPower)
	{
		if (moveState == 2)
			return false; // don't attack while we're in the process of turning
		
		int shellSpeed = 0;
		
		// Cases fall through on purpose: shellSpeed keeps the first value set, so attack 0 ends as
		// speed 3, 1 as 4 and 2 as 7, then all spawn one bomb.
		switch (attackType)
		{
		case 0:
			shellSpeed = 3;
		case 1:
			if (shellSpeed == 0)
				shellSpeed = 4;
		case 2:
			if (shellSpeed == 0)
				shellSpeed = 7;
		case 5:
			if (shellSpeed == 0)
				shellSpeed = 5;
		case 6:
			if (shellSpeed == 0)
				shellSpeed = 5;
			
			Bomb.create(worldX-1,worldY-3,bombPower,attackType,shellSpeed,direction,this,false,false);
			break;
					
		case 3:
			shellSpeed = 4;
		case 4:
			if (shellSpeed == 0)
				shellSpeed = 7;
						
			int xOffset = 0;
			int yOffset = 0;
			
			// Two bombs are placed 3 pixels either side of the line of travel.
			switch (direction)
			{
			case 0: // down
			case 2: // up
				xOffset = 3;
				break;
			case 1: // left
			case 3: // right
				yOffset = 3;
			}
									
			Bomb.create(worldX-xOffset-1,worldY-yOffset-2,bombPower,attackType,shellSpeed, direction, this,false,false);
			Bomb.create(worldX+xOffset-1,worldY+yOffset-2,bombPower,attackType,shellSpeed, direction,this,false,false);
			break;
		}
		
		if (this == GameState.game.playerUnit && GameState.game.bluetoothGame)
			GameState.resourceLoader.sendPlacement(GameState.game.playerUnit);
		
		return true;
	}

	public MoverSprite (Image image, int x, int y, int offsetX, int offsetY,
			boolean solid, int frameWidth, int frameHeight, int frameCount)
	{
		super(image,x,y,offsetX,offsetY,solid,frameWidth,frameHeight,frameCount);
		
		baseFrame = 0;
	}
	
	public void update()
	{
		super.update();
				
		if (moveState == 2)
			updateAnimation();
	}
}
