/*
 * Models shots and placed charges. create() builds a bomb, sets its speed, direction and wall
 * layer, then makes a first move with placing set so that no collisions are checked yet. Each
 * update() moves the bomb through the superclass unless the game timer holds it, and counts down a
 * running fuse until it blasts. checkCollisions() tests units, towers, other bombs and structures
 * in that order, and onCollide() damages or clears wall tiles. trigger() detonates types 8 and 9
 * and confirms or cancels the aiming of types 15 and 24, while removeFromLayer() marks the bomb
 * exploded and queues it in GameState.removedBombs.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

public final class Bomb extends TileMover {
    public Actor owner; //who laid the bomb
    public int power=1, type=1;
    public boolean piercing = false;
    /**
     * -128 means no fuse is running: collisions and clashes are skipped only while fuse holds
     * another value, and update() counts the fuse down only in that case.
     */
    public byte fuse = -128;
    /**
     * exploded makes update() and trigger() return early, placing suppresses collisions during
     * create(), and armed makes the first removal play a sound.
     */
    public boolean armed=false, exploded=false, placing=false, locked=false;

    public final Actor getOwner() {
        return owner;
    }

    /**
     * owner must be non-null because friendly is copied from it. Known types pick a baseFrame, for
     * example 3 gives 0 and 4 gives 4, and any other type calls setFrame(type) instead.
     */
    public Bomb(Image sprites, int wx, int wy, int offsetX, int offsetY, boolean solid, int frameWidth, int frameHeight, int frame_count, Actor owner, int power, int type) {
        super(sprites, wx, wy, offsetX, offsetY, solid, frameWidth, frameHeight, frame_count);
        this.owner = owner;
        friendly = owner.friendly;
        this.power = power;
        this.type = type;
        switch (type) {
            case 1:
            case 3:
                baseFrame = 0;
                break;
            case 2:
            case 4:
                baseFrame = 4;
                break;
            case 5:
            case 6:
                // Types 5 and 6 are made piercing here as well as in create().
                piercing = true;
                baseFrame = 13;
                break;
            case 7:
                baseFrame = 12;
                break;
            case 0:
            case 8:
            case 9:
                baseFrame = 8;
                break;
            case 15:
                baseFrame = 17;
                break;
            case 24:
                baseFrame = 18;
                break;
            default:
                setFrame(type);
        }
        // Only types 7 and 8 start with a running fuse, so only they wait 60 fuse units in
        // update() before blasting.
        if(type==7||type==8)
            fuse = 60;
        // The hit box is a 4x4 square at offset 10,10, so with the 24x24 frame that create() uses
        // it covers pixels 10 to 13 on each axis.
        defineCollisionRectangle(10, 10, 4, 4);
    }

    /**
     * exploded is set before anything else so that a later update() or trigger() does nothing.
     * armed is cleared before the sound plays, so a second removal plays no sound.
     */
    public final void removeFromLayer() {
        exploded = true;
        super.removeFromLayer();
        GameState.removedBombs.addElement(this);
        if (armed) {
            armed=false;
            new MidiPlayer(1, 1000, "");
            GameState.game.helpShown=false;
        }
    }

    public final void addToLayer() {
        // LayerManager index 0 is drawn topmost. Adding the bomb to GameState.bombs makes it
        // visible to the bomb loop in other bombs' checkCollisions().
        GameState.layerManager.insert(this, 0);
        GameState.bombs.addElement(this);
    }

    public final void onCollide(int x1, int y1, Actor other, TiledLayer tiles) {
        // Type 9 detonates on any tile collision, without looking at the tile.
        if(type==9)
        {
            trigger(false);
            return;
        }
        // Picks one 20-pixel map cell per direction from the collision position, for example
        // direction 0 with x1=45, y1=30 and frameWidth 24 gives cx=(45+12)/20=2 and cy=50/20=2. A
        // direction outside 0-3 leaves the cell at 0,0.
        int cx=0,cy=0;
        switch(direction)
        {
            case 0:
                cx = (x1+frameWidth/2)/20;
                cy = (y1+20)/20;
                break;
            case 2:
                cx = (x1+frameWidth/2)/20;
                cy = (y1+frameHeight-20-2)/20;
                break;
            case 1:
                cx = (x1+frameWidth-20-2)/20;
                cy = (y1+frameHeight/2)/20;
                break;
            case 3:
                cx = (x1+20)/20;
                cy = (y1+frameHeight/2)/20;
                break;
        }
        if(cx>=GameState.mapColumns||cy>=GameState.mapRows||cx<0||cy<0)
            return;

        // Only the wall layer is handled, and a collision with any other tile layer has no effect.
        if(tiles==GameState.wallLayer)
        {
            int oldTile = GameState.wallLayer.getCell(cx, cy);
            //With the flag set, tower shots pass through all tiles but 12 and 13
            if(owner instanceof Tower&&GameState.towerShotsThroughWalls&&(oldTile<12||oldTile>13))
            {
                // Clearing stopped lets the tower shot keep moving over the tile.
                stopped = false;
                return;
            }
            stopped = true;
            // The bomb is removed even when the tile turns out to be unchanged below.
            removeFromLayer();

            int x, y, expFx;
            // Tiles 9 to 13 are never altered, and only an effect is spawned. Types 0, 5 and 6
            // spawn the big effect at the tile corner, 1 and 3 the small one at the bomb, 2 and 4
            // the plasma one, and other types spawn nothing.
            if (oldTile >= 9 && oldTile <= 13) {
                switch (this.type) {
                    case 0:
                    case 5:
                    case 6:
                        x=cx*20;
                        y=cy*20;
                        expFx = 2;
                        break;
                    case 1:
                    case 3:
                        x=x1; y=y1;
                        expFx = 0;
                        break;
                    case 2:
                    case 4:
                        x=x1; y=y1;
                        expFx = 1;
                        break;
                    default:
                        return;
                }
                Effects.spawn(x,y,expFx);
                return;
            }
            // Each point of power moves the tile two steps, for example old tile 3 with power 2
            // becomes 7. A result of 9 or more falls through to clearing, as with old tile 5 and
            // power 2, and an empty tile 0 is never changed.
            int newTile = oldTile + 2 * power;
            if (newTile < 9 && oldTile > 0) {
                GameState.wallLayer.setCell(cx, cy, newTile);
                switch (this.type) {
                    case 0:
                    case 5:
                    case 6:
                        expFx = 2;
                        break;
                    case 1:
                    case 3:
                        expFx = 0;
                        break;
                    case 2:
                    case 4:
                        expFx = 1;
                        break;
                    default:
                        return;
                }
                Effects.spawn(x1,y1,expFx);
                return;
            }
            // At this point oldTile is below 9 or above 13, since 9 to 13 returned above.
            if (oldTile > 0) {
                GameState.wallLayer.setCell(cx, cy, 0);
                if(GameState.randomInRange(0,2)==0)
                    GameLoop.damageFloor(cx, cy);
                Effects.spawn(cx*20,cy*20,2);
                // Only tiles below 9 shake the screen, because tiles 9 to 13 never reach this
                // point.
                if(oldTile<14)
                {
                    GameState.game.shakeTicks=8;
                    GameState.game.shakeMax=7;
                }
            }
        }
    }
    public final void checkCollisions() {
        //Bombs with a running fuse and bombs being placed do not collide
        if(fuse!=-128||placing)
            return;
        // Type 9 still runs the superclass checks, which can reach onCollide() and trigger it.
        super.checkCollisions();
        //Type 9 skips all collision checks below
        if(type==9)
            return;
        Block enemy;
        for(int i=0; i<GameState.units.size(); i++)
        {
            enemy = (Block)GameState.units.elementAt(i);
            // The owner is never hit. With friendlyFireOff only the other side is hit, and the
            // player unit is skipped while bonusActive is set.
            if ((enemy != owner)&&(!GameState.friendlyFireOff||enemy.friendly!=owner.friendly)
                && (enemy!=GameState.game.playerUnit||!GameState.game.bonusActive)
                && collidesWith(enemy,false)) {
                enemy.hitBy(worldX, worldY, this);
                // A piercing shot keeps flying but still returns here, so it hits at most one unit
                // per tick.
                if(!piercing)
                    stopped=true;
                return;
            }
        }
        Tower b;
        // Unlike the other checks, the tower loop does not return after a hit, so one shot can
        // strike several towers in the same tick.
        for(int i=0; i<GameState.towers.length; i++)
        {
            b = GameState.towers[i];
            // Skips the owner and empty tower slots, and skips same-side towers when
            // friendlyFireOff is set.
            if ((b != owner)&&b!=null&&(!GameState.friendlyFireOff||b.friendly!=friendly)
                && collidesWith(b,false)) {
                // Types without a case keep their own number as expFx. Effects.spawn makes nothing
                // for numbers outside 0-2, but takeHit still receives that number.
                int expFx=type;
                switch(type)
                {
                    case 0:
                    case 5:
                    case 6:
                        expFx=2;
                        break;
                    case 1:
                    case 3:
                        expFx=0;
                        break;
                    case 2:
                    case 4:
                        expFx=1;
                        break;
                }
                Effects.spawn(worldX, worldY,expFx);
                // With towerFriendlyFire off, a same-side shot of any type but 0 is removed
                // without damaging the tower. continue keeps scanning the remaining towers.
                if(b.friendly==friendly&&type!=0&&!GameState.towerFriendlyFire)
                {
                    removeFromLayer();
                    continue;
                }
                // A tower with at least as much health as the shot's power absorbs it; otherwise
                // the shot loses that much power and goes on. The tower takes the full power.
                int hitPower=power;
                if(b.health>=power)
                    removeFromLayer();
                else
                    power-=b.health;
                // The last argument tells takeHit whether the shot came from the player unit.
                b.takeHit(worldX, worldY, hitPower, false, expFx, owner==GameState.game.playerUnit);
            }
        }
        Bomb c;
        for(int i=0; i<GameState.bombs.size(); i++)
        {
            c = (Bomb)GameState.bombs.elementAt(i);
            // Only a live, already placed, fuseless enemy bomb that is not type 9 can clash.
            // clash() runs on the bomb that was hit, with this bomb passed as other.
            if (!c.exploded && c != this &&!c.placing&&c.type!=9&&c.fuse==-128&&c.friendly != friendly
                && collidesWith(c,false)) {
                c.clash(c.worldX, c.worldY, this);
                if(!piercing)
                    stopped=true;
                return;
            }
        }
        for (int i=0; i<GameState.structures.length; i++)
        {
            // The boolean that takeHit returns decides whether the shot stops, and only the first
            // structure hit counts.
            if(GameState.structures[i]!=null&&collidesWith(GameState.structures[i],false))
            {
                stopped = GameState.structures[i].takeHit(this, power);
                return;
            }
        }
    }

    public final boolean blocks(int x, int y) {
        // MicroEmulator's Layer constructor calls setPosition(0, 0) before the frame size is set
        // (frameWidth 0): that call must not remove the new bomb.
        if (frameWidth == 0 || x > -frameWidth+5 && y > -frameHeight+5 && x < GameState.mapColumns*20
         && y < GameState.mapRows*20)
            return false;
        return true;
    }
    
    /**
     * Resolves two bombs meeting: this is the bomb that was hit and other is the moving one. The
     * effect and the shake reset happen whenever clash passes the fuse check and power is not 0.
     */
    private void clash(int x1, int y1, Bomb other)
    {
        //Only bombs without a running fuse clash
        if(other.fuse!=-128||fuse!=-128)
            return;
        // A bomb with no power is simply removed and leaves other untouched.
        if(power==0)
        {
            removeFromLayer();
            return;
        }
        int diff=0;
        if(piercing||other.piercing)
        {
            // With either side piercing, the stronger bomb survives and loses the weaker one's
            // power, for example 3 against 5 removes this bomb and leaves other with power 2.
            // Equal power removes both.
            diff = power - other.power;
            if(diff==0)
            {
                removeFromLayer();
                other.removeFromLayer();
            }
            if(diff>0)
            {
                other.removeFromLayer();
                power -= other.power;
            }
            if(diff<0)
            {
                removeFromLayer();
                other.power -= power;
            }
        }
        else
        {
            // Two non-piercing bombs always destroy each other.
            removeFromLayer();
            other.removeFromLayer();
        }
        Effects.spawn(x1, y1, 2);
        // Both shake counters are set to zero here, unlike the blasts that raise them.
        GameState.game.shakeTicks=0;
        GameState.game.shakeMax=0;
    }

    public final void update()
    {
        if(exploded)
            return;
        //Shots of type 6 blocks are not held by the timer
        boolean timerImmune = false;
        // An owner that is not a Block never gets this exemption.
        if(owner instanceof Block&&((Block)owner).unitType==6)
            timerImmune=true;
        // Moving and counting the fuse happen only when there is no game timer, or the bomb is
        // friendly, or it is exempt. A paused timer stops everything except types 24 and 15, which
        // must keep moving while they are being aimed.
        if((!GameState.game.hasTimer||friendly||timerImmune)
            &&(!GameState.game.timerPaused||type==24||type==15))
        {
            super.update();
            if(fuse!=-128)
            {
                // For example, a fuse of 60 with a stepSize of 4 blasts on the fifteenth counted
                // update.
                fuse-=stepSize;
                if(fuse<=0)
                {
                    // The fuse is reset to -128 before removal, so it is not counted again.
                    fuse=-128;
                    removeFromLayer();
                    // Direction 1 shifts the blast point 10 pixels along x before the blast.
                    if(direction==1)
                        worldX+=10;
                    // Power 14 passes 3 and 4 as the blast's style arguments, and any other power
                    // passes 2 and 2.
                    Effects2.blast(worldX, worldY,(power==14)?3:(2), power, (power==14)?4:(2), false);
                    GameState.game.shakeTicks=10;
                    GameState.game.shakeMax=10;
                    GameState.game.helpShown=false;
                }
            }
        }
    }
    /**
     * The value is cast to a byte, so it must lie between -128 and 127 to be kept as given, and
     * -128 stops a running fuse.
     */
    public final void setFuse(int ticks)
    {
        fuse=(byte)ticks;
    }

    /**
     * Acts by type: 8 and 9 detonate, 15 confirms or cancels an air strike, and 24 repairs a
     * target or cancels. disarm cancels instead of acting. Other types change nothing except the
     * owner's cooldown below.
     */
    public final void trigger(boolean disarm)
    {
        if(exploded)
            return;
        switch(type)
        {
            case 9:
            case 8:
            {
                // Disarming a type 8 or 9 bomb leaves it in place.
                if(disarm)
                    break;
                removeFromLayer();
                // Direction 3 moves the blast point half a frame along x and direction 0 half a
                // frame along y. Other directions use the bomb's own position.
                int offx=0, offy=0;
                switch(direction)
                {
                    case 3:
                        offx = frameWidth/2;
                        break;
                    case 0:
                        offy = frameHeight/2;
                        break;
                }
                // Type 9 passes 2 and type 8 passes 1 as the blast style, and the last flag is
                // true only for type 8.
                Effects2.blast(worldX+offx, worldY+offy, (type==9)?(2):(1), power, 1, type==8);
                GameState.game.shakeMax=GameState.game.shakeTicks=15;
                if(type==8)
                {
                    int cx = (worldX+offx)/20;
                    int cy = (worldY+offy)/20;
                    //Clear the wall tile under the blast unless it is 12 or 13
                    if(GameState.wallLayer.getCell(cx, cy)!=0&&GameState.wallLayer.getCell(cx, cy)!=12&&GameState.wallLayer.getCell(cx, cy)!=13)
                        GameState.wallLayer.setCell(cx,cy,0);
                }
                break;
            }
            case 15:
            {
                // Type 15 acts only while aimingAirStrike is set; the flag is cleared here, so the action
                // runs at most once.
                if(!GameState.game.aimingAirStrike)
                    break;
                GameState.game.aimingAirStrike=false;
                GameState.game.timerPaused=false;
                if(disarm)
                {
                    // Cancelling removes the aiming controller and gives control back to the
                    // player unit.
                    GameState.game.controller.removeFromLayer();
                    GameState.game.controller=GameState.game.playerUnit;
                }
                else
                {
                    // The owner must be a Block here or the cast throws ClassCastException, and
                    // one item 15 is used up.
                    GameState.game.airStrikeActive=true;
                    ((Block)owner).items[15]--;
                    new MidiPlayer(4,250,"");
                    GameState.game.playerUnit.setSpeed(GameState.game.playerUnit.turnSpeed);
                }
                break;
            }
            case 24:
            {
                // Does nothing unless repair aiming is active.
                if(!GameState.game.aimingRepair)
                    break;
                // targetFound is set once a target has been examined, even when it could not be
                // repaired, so the "not found" message only appears when nothing was under the
                // bomb.
                boolean usedUp=false,targetFound=false;
                // Disarm counts as found so that the not-found message is not shown.
                if(disarm)
                    targetFound=true;
                else
                {
                    Block b=null;
                    int i=0;
                    // Units are searched first, then structures, then towers; the first match ends the
                    // search.
                    for(i=0; i<GameState.units.size(); i++)
                    {
                        b = (Block)GameState.units.elementAt(i);
                        // A unit matches when it lies within 14 pixels of the bomb on both axes.
                        if((Math.abs(b.worldX-worldX)<15)&&(Math.abs(b.worldY-worldY)<15))
                        {
                            if(b.friendly)
                            {
                                if(b.health<b.maxHealth)
                                {
                                    usedUp=true;
                                    // Repair adds the player's maxHealth plus 1, capped at the
                                    // target's maximum. For example, health 4 out of 10 with a
                                    // player maxHealth of 3 gives 8, and one item 16 is used up.
                                    int newhp=(b.health+GameState.game.playerUnit.maxHealth+1);
                                    if(newhp>=b.maxHealth)
                                        newhp=b.maxHealth;
                                    b.setHp(newhp);
                                    ((Block)owner).items[16]--;
                                }
                                else
                                {
                                    // A full-health or enemy target only shows a message for 30
                                    // ticks and uses up nothing, so aiming goes on.
                                    GameState.game.message=GameState.notDamagedMessage;
                                    GameState.game.messageTicks=30;
                                }
                            }
                            else
                            {
                                GameState.game.message=GameState.notRepairableMessage;
                                GameState.game.messageTicks=30;
                            }
                            targetFound=true;
                            break;
                        }
                    }
                    if(!targetFound)
                    {
                        Item c=null;
                        for(i=0; i<GameState.structures.length; i++)
                        {
                            c=GameState.structures[i];
                            // A structure matches when the bomb lies inside its 26-pixel box,
                            // edges included.
                            if((c!=null)&&(worldX>=c.worldX)&&(worldX<=c.worldX+25)
                                &&(worldY>=c.worldY)&&(worldY<=c.worldY+25))
                            {
                                if(c.friendly)
                                {
                                    if(c.current<c.max)
                                    {
                                        usedUp=true;
                                        int newhp=(c.current+GameState.game.playerUnit.maxHealth+1);
                                        if(newhp>=c.max)
                                            newhp=c.max;
                                        c.setValue(newhp);
                                        ((Block)owner).items[16]--;
                                    }
                                    else
                                    {
                                        GameState.game.message=GameState.notDamagedMessage;
                                        GameState.game.messageTicks=30;
                                    }
                                }
                                else
                                {
                                    GameState.game.message=GameState.notRepairableMessage;
                                    GameState.game.messageTicks=30;
                                }
                                targetFound=true;
                                break;
                            }
                        }
                    }
                    if(!targetFound)
                    {
                        Tower c=null;
                        for(i=0; i<GameState.towers.length; i++)
                        {
                            c=GameState.towers[i];
                            // Towers match only on the exact same position, while units match
                            // within 15 pixels and structures within a 25-pixel box.
                            if((c!=null)&&(worldX==c.worldX)&&(worldY==c.worldY))
                            {
                                if(c.friendly)
                                {
                                    if(c.health<c.maxHealth)
                                    {
                                        usedUp=true;
                                        // Towers are healed by the same rule as units, the
                                        // player's maxHealth plus 1 capped at maxHealth, through
                                        // setHealth.
                                        int newhp=(c.health+GameState.game.playerUnit.maxHealth+1);
                                        if(newhp>=c.maxHealth)
                                            newhp=c.maxHealth;
                                        c.setHealth(newhp,c.maxHealth);
                                        ((Block)owner).items[16]--;
                                    }
                                    else
                                    {
                                        GameState.game.message=GameState.notDamagedMessage;
                                        GameState.game.messageTicks=30;
                                    }
                                }
                                else
                                {
                                    GameState.game.message=GameState.notRepairableMessage;
                                    GameState.game.messageTicks=30;
                                }
                                targetFound=true;
                                break;
                            }
                        }
                    }
                }
                if(!targetFound)
                {
                    GameState.game.message=GameState.repairNotFoundMessage;
                    GameState.game.messageTicks=30;
                }
                // Aiming ends only after a successful repair or a cancel. The bomb is removed, the
                // timer is unpaused, control returns to the player, the player's cooldown is set
                // to 300 and the message is cleared.
                if(usedUp||disarm)
                {
                    removeFromLayer();
                    GameState.game.aimingRepair=false;
                    GameState.game.timerPaused=false;
                    GameState.game.controller=GameState.game.playerUnit;
                    GameState.game.playerUnit.cooldown=300;
                    GameState.game.playerUnit.setSpeed(GameState.game.playerUnit.turnSpeed);
                    GameState.game.message="";
                    GameState.game.messageTicks=0;
                }
                break;
            }
        }
        // After any case, an owner that is a Block has its cooldown reset to 0.
        if(owner instanceof Block)
            ((Block)owner).cooldown=0;
    }
    /**
     * Offsets the bomb position by one tile according to direction, then measures the larger of
     * the x and y distances to the owner. Type 15 is limited by range and type 24 by reach, both
     * counted in 20-pixel tiles. For example, reach 2 allows 40 pixels, and an owner at y 100 with
     * a direction-0 bomb at y 130 gives 150, so 50 is out of range.
     */
    private boolean inRange()
    {
        int wx=worldX,wy=worldY;
        switch(direction)
        {
            case 0:
                wy+=20;
                break;
            case 2:
                wy-=20;
                break;
            case 1:
                wx-=20;
                break;
            case 3:
                wx+=20;
                break;
        }
        int dist = Math.max(Math.abs(owner.worldX - wx),Math.abs(owner.worldY - wy));
        if(type==15)
        {
            if(dist<=range*20)
                return true;
            return false;
        }
        if(type==24)
        {
            if(dist<=reach*20)
                return true;
            return false;
        }
        return true;
    }
    /**
     * range and reach are counted in tiles, and inRange() multiplies them by 20.
     */
    public int range=1000;
    public int reach=2;
    public final boolean tryMove(int dir, boolean reverse)
    {
        //Types 15 and 24 stop at the map edge and at their range limit
        if((type==15||type==24)&&direction==dir)
        {
            switch(dir)
            {
                case 0:
                    if(getRow()==GameState.mapRows-1)
                        return false;
                    break;
                case 2:
                    if(getRow()==0)
                        return false;
                    break;
                case 1:
                    if(getCol()==0)
                        return false;
                    break;
                case 3:
                    if(getCol()==GameState.mapColumns-1)
                        return false;
                    break;
            }
            if(!inRange())
                return false;
        }
        // The bomb is made visible, and reverse is always passed on as false, whatever the caller
        // gave.
        setVisible(true);
        return super.tryMove(dir,false);
    }
    public static Bomb create(int wx, int wy, int power, int type, int speed, int direction, Actor owner, boolean armed,boolean ignoreWalls)
    {
        // The draw offset defaults to -1,-1, and only types 7, 8 and 9 change it, since the case
        // for 3 and 4 sets the same offX of -1.
        int offX=-1, offY=-1;
        switch(type)
        {
            case 3:
            case 4:
                offX=-1;
                break;
            case 7:
                offX=-3;
                offY=-6;
                break;
            case 8:
                offX=-2;
                offY=-3;
                break;
            case 9:
                offY=-2;
                break;
        }
        // offX and offY are the sprite's draw offset, passed to the Actor constructor unchanged.
        Bomb bomb = new Bomb(GameState.bulletsImage, wx, wy, offX, offY, true,24,24,4, owner, power, type);
        bomb.armed=armed;
        bomb.setMoveSpeed(speed);
        bomb.configure(direction, 0, 0);
        // Without the wall layer in tiles, the bomb never reaches the wall handling in
        // onCollide().
        if(!ignoreWalls)
            bomb.tiles.addElement(GameState.wallLayer);
        // Types 5 and 6 always pierce, and type 0 pierces unless its owner is a level-9 Tower.
        if(type==5||type==6||(type==0&&(!(owner instanceof Tower)||((Tower)owner).level!=9)))
            bomb.piercing=true;
        // placing makes checkCollisions() return at once during this first move and update, and
        // clearing it lets later ticks collide.
        bomb.placing=true;
        bomb.tryMove(direction, false);
        bomb.update();
        bomb.placing=false;
        return bomb;
    }
}
