/*
 * Plays a timed intro: a sound on/off choice, then fading splash images, and afterwards prepares
 * the player id, the options code, the prefix and text substitutions kept in GameState. The
 * constructor loads the images, registers itself as GameState.introScene, sets appState to 1 and
 * calls run() on its own thread, so it returns only once the intro has ended. run() asks
 * GameState.canvas for a repaint about every 50 ms, and each paint(g) draws the current stage and
 * advances the stage counter that run() polls until it passes 14. handleKey and resetKey only set
 * fields that paint reads: keyAction picks sound on or off, and keyPressed asks for skipping.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

public final class IntroScene implements Runnable
{

    public IntroScene()
    {
        // These values are replaced when run() starts at stage -1; skipPressed stays false until a
        // key is seen from stage 3 on.
        stage             = 0;
        stageTicks        = 0;
        skipPressed       = false;

        // If any image fails to load, the constructor returns before GameState.introScene is set and before
        // run(), so the intro never starts.
        try
        {
            introImage1      = Image.createImage(INTRO_IMG);
            introImageRus    = Image.createImage(INTROR_IMG);
            logoImage        = Image.createImage(LOGO_IMG);
            pictureImage     = Image.createImage(PICT_IMG);
            fadeoutImage     = Image.createImage(FADE_IMG);
            soundImage       = Image.createImage(SOUND_IMG);
            menuBackground   = Image.createImage(MENU_BG);

            // The fade strip sprite is cut into 123x10 frames and the sound icon into 38x29
            // frames.
            fadeSprite       = new Sprite(fadeoutImage,123,10);
            soundSprite      = new Sprite(soundImage,38,29);
        }
        catch (Exception e)
        {
            e.printStackTrace();

            return;
        }


        // Drop the intro images if any resource checksum does not match
        if (GameState.resourceChecksum(INTRO_IMG) != 98
            || GameState.resourceChecksum(INTROR_IMG) != -36
            || GameState.resourceChecksum(LOGO_IMG) != 97
            || GameState.resourceChecksum(MENU_BG) != 115
            || GameState.resourceChecksum(PICT_IMG) != 12)
        {
          // Only these three images are cleared; the logo and picture stay loaded even when their
          // own checksums fail.
          introImage1 = null;
          introImageRus = null;
          menuBackground = null;
        }
        
        // Registering before run() makes the scene reachable through GameState while the intro
        // loop is still blocking this constructor.
        GameState.introScene = this;
        GameState.appState = 1;
        run();
    }

    public final void handleKey(int keyCode)
    {
        // keyPressed records every key, mapped or not, so any key can request a skip in paint;
        // only the two key groups below change keyAction.
        keyPressed  = keyCode;
        // Left arrow, left soft key, 1, 4, 7, * and the two configurable digit keys give 1, which
        // the sound screen treats as sound off.
        if (keyCode == GameState.keyArrowLeft || keyCode == GameState.keySoftLeft || keyCode == 49 /*Key_1*/ || keyCode == 52 /*Key_4*/ || keyCode == 55 /*Key_7*/ || keyCode == 42 /*Key_**/ || keyCode == GameState.digitKey4 || keyCode == GameState.digitKey1)
        {
          keyAction = 1;
        }
        else
        if (keyCode == GameState.keyArrowRight || keyCode == GameState.keySoftRight || keyCode == 54 /*Key_6*/ || keyCode == 51 /*Key_3*/ || keyCode == 57 /*Key_9*/ || keyCode == 35 /*Key_#*/ || keyCode == GameState.digitKey6 || keyCode == GameState.digitKey3)
        {
          // Right-side keys give 2, sound on; keyAction is never cleared in this class, so the
          // last choice stays set.
          keyAction = 2;
        }
        else
        {
            return;
        }
    }

    /**
     * Clearing keyPressed stops paint from seeing a new skip request, but skipPressed stays set
     * once it has been raised.
     */
    public final void resetKey()
    {
        keyPressed = 0;
    }

    /**
     * Draws one frame of the current stage, then adds to stageTicks and, when that stage's tick
     * limit is reached, moves to the next stage with stageTicks back at 0. Stage -1 is the sound
     * choice screen and returns before any tick is counted.
     */
    public final void paint(Graphics g)
    {
        if (stage == -1)
        {
            g.setColor(0,0,0);
            g.fillRect(0,0,GameState.screenWidth,GameState.screenHeight);
            int xPos;

            for (xPos = 0; xPos <= GameState.screenWidth; xPos++)
            {
                // Draws the background once for each x from 0 to the screen width, each copy
                // centred on that x and aligned to the bottom of the screen.
                g.drawImage(menuBackground,xPos,GameState.screenHeight,Graphics.HCENTER | Graphics.BOTTOM);
            }

            g.drawImage(logoImage,GameState.screenWidth / 2,10,Graphics.HCENTER | Graphics.TOP);
            // Frame 1 of the sound icon goes in the bottom-left corner beside the left keys, frame
            // 0 in the bottom-right beside the right keys.
            soundSprite.setFrame(1);
            soundSprite.setPosition(0,GameState.screenHeight - soundSprite.getHeight() - 5);
            soundSprite.paint(g);
            soundSprite.setFrame(0);
            soundSprite.setPosition(GameState.screenWidth - soundSprite.getWidth() - 3,GameState.screenHeight - soundSprite.getHeight() - 5);
            soundSprite.paint(g);

            // The screen is redrawn every frame and stays here until keyAction is 1 or 2.
            if (keyAction == 1)
            {
              GameState.soundOn = false;
              GameState.isNetworkBusy = false;
            }
            else
            {
                if (keyAction != 2)
                {
                    return;
                }

                GameState.soundOn = true;
                GameState.isNetworkBusy = false;
                // Choosing sound on starts the intro music at once and applies the stored music
                // volume.
                new MidiPlayer(2,0L,"intro.mid");
                GameState.setMusicVolume(GameState.musicVolume);
            }
            // Leaving stage -1 starts the splash sequence at stage 0, a blank pause of 15 ticks.
            stage = 0;
            return;
        }

        // Skipping works only from stage 3 on and while GameState.skipLocked is false; since
        // keyPressed stays non-zero until resetKey is called, this check fires again on every
        // frame until then.
        if (stage > 2 && keyPressed != 0 && !GameState.skipLocked)
        {
            skipPressed = true;

            // In the hold stages 4, 8 and 12 and the stages 7 and 11, a skip moves straight to the
            // next stage; in the others it only speeds up the tick count below.
            if (stage == 4 || stage == 7 || stage == 8 || stage == 11 || stage == 12)
            {
                stage++;
                stageTicks = 0;
            }
        }

        g.setColor(0);
        g.fillRect(0,0,GameState.screenWidth,GameState.screenHeight);

        // Stages 1 to 5 show the first image, 7 to 9 the second, and 11 to 13 the picture with the
        // logo; stages 0, 6, 10 and 14 stay black.
        switch (stage)
        {
            default:
                break;

            case 1: // '\001'
            case 2: // '\002'
            case 3: // '\003'
            case 4: // '\004'
            case 5: // '\005'
                g.drawImage(introImage1,GameState.screenWidth / 2,(GameState.screenHeight / 2) - 15,Graphics.HCENTER | Graphics.VCENTER);
                break;

            case 7: // '\007'
            case 8: // '\b'
            case 9: // '\t'
                g.drawImage(introImageRus,GameState.screenWidth / 2,GameState.screenHeight / 2,Graphics.HCENTER | Graphics.VCENTER);
                break;

            case 11: // '\013'
            case 12: // '\f'
            case 13: // '\r'
                // Picture and logo share the anchor y of mid-screen plus 10, so the picture ends
                // there and the logo starts there.
                g.drawImage(pictureImage,GameState.screenWidth / 2,(GameState.screenHeight / 2) + 10,Graphics.HCENTER | Graphics.BOTTOM);
                g.drawImage(logoImage,GameState.screenWidth / 2,(GameState.screenHeight / 2) + 10,Graphics.HCENTER | Graphics.TOP);
                break;
        }

        // Strips of fadeSprite, each 10 px tall, are drawn over the image; stages 1, 3, 7 and 11
        // count frames down from 4 to 0, and stages 5, 9 and 13 count them up from 0 to 4.
        switch (stage)
        {
            default:
                break;

            case 1: // '\001'
                // Stage 1 lasts 5 ticks, so stageTicks is 0 to 4 here and the frame runs 4, 3, 2,
                // 1, 0 on two rows 30 and 40 px below the image top; with no break, stage 1 also
                // draws the three rows of stage 2.
                fadeSprite.setFrame(4 - stageTicks);
                for (int row = 0; row < 2; row++)
                {
                    fadeSprite.setPosition((GameState.screenWidth / 2) - fadeSprite.getWidth() / 2,((GameState.screenHeight / 2) - introImage1.getHeight() / 2 - 15) + 10 * 3 + row * 10);
                    fadeSprite.paint(g);
                }

            case 2: // '\002'
                // Stage 2 keeps the top three rows at frame 4 for its whole 15 ticks and paints
                // each row twice.
                fadeSprite.setFrame(4);
                for (int row = 0; row < 3; row++)
                {
                    fadeSprite.setPosition((GameState.screenWidth / 2) - fadeSprite.getWidth() / 2,((GameState.screenHeight / 2) - introImage1.getHeight() / 2 - 15) + row * 10);
                    fadeSprite.paint(g);
                    fadeSprite.paint(g);
                }

                break;

            case 3: // '\003'
                // If skipPressed is already set, stageTicks goes 0 then 4 here, so only frames 4
                // and 0 appear before the stage ends.
                fadeSprite.setFrame(4 - stageTicks);
                for (int row = 0; row < 3; row++)
                {
                    fadeSprite.setPosition((GameState.screenWidth / 2) - fadeSprite.getWidth() / 2,((GameState.screenHeight / 2) - introImage1.getHeight() / 2 - 15) + row * 10);
                    fadeSprite.paint(g);
                }

                break;

            case 7: // '\007'
            case 11: // '\013'
                fadeSprite.setFrame(4 - stageTicks);
                // Thirteen rows cover 130 px, starting at the picture's top edge as it is placed
                // in stages 11 to 13; stage 7 uses the same block over the second image.
                for (int row = 0; row < 13; row++)
                {
                    fadeSprite.setPosition((GameState.screenWidth / 2) - fadeSprite.getWidth() / 2,((GameState.screenHeight / 2) - pictureImage.getHeight() + 10) + row * 10);
                    fadeSprite.paint(g);
                }

                break;

            case 5: // '\005'
            case 9: // '\t'
            case 13: // '\r'
                // These stages use stageTicks directly as the frame, which stays between 0 and 4
                // because each lasts 5 ticks.
                fadeSprite.setFrame(stageTicks);
                for (int row = 0; row < 13; row++)
                {
                    fadeSprite.setPosition((GameState.screenWidth / 2) - fadeSprite.getWidth() / 2,((GameState.screenHeight / 2) - pictureImage.getHeight() + 10) + row * 10);
                    fadeSprite.paint(g);
                }

                break;
        }

        // With skipPressed set, each frame adds 4 instead of 1, so a 40-tick hold takes 10 frames
        // instead of 40 and a 5-tick stage takes 2.
        stageTicks += skipPressed ? 4 : 1;
        // At about 50 ms per frame from run(), the holds of 40, 30 and 60 ticks last roughly 2,
        // 1.5 and 3 seconds.
        switch (stage)
        {

            case 0: // '\0'
                if (stageTicks >= 15)
                {
                    stage++;
                    stageTicks = 0;
                }
                else
                {
                    return;
                }
                break;

            case 1: // '\001'
                if (stageTicks >= 5)
                {
                    stage++;
                    stageTicks = 0;
                }
                else
                {
                    return;
                }
                break;

            case 2: // '\002'
                if (stageTicks >= 15)
                {
                    stage++;
                    stageTicks = 0;
                }
                else
                {
                    return;
                }
                break;

            case 3: // '\003'
                if (stageTicks >= 5)
                {
                    stage++;
                    stageTicks = 0;
                }
                else
                {
                    return;
                }
                break;

            case 4: // '\004'
                if (stageTicks >= 40)
                {
                    stage++;
                    stageTicks = 0;
                }
                else
                {
                    return;
                }
                break;

            case 5: // '\005'
                if (stageTicks >= 5)
                {
                    stage++;
                    stageTicks = 0;
                }
                else
                {
                    return;
                }
                break;

            case 6: // '\006'
                // Stage 6 is the blank gap after the first image; a skip here jumps past the whole
                // second image to stage 11.
                if (skipPressed)
                {
                    stage = 11;
                    stageTicks = 0;
                    break;
                }
                if (stageTicks >= 15)
                {
                    stage++;
                    stageTicks = 0;
                    break;
                }
                return;

            case 7: // '\007'
                if (stageTicks >= 5)
                {
                    stage++;
                    stageTicks = 0;
                }
                else
                {
                    return;
                }
                break;

            case 8: // '\b'
                if (stageTicks >= 30)
                {
                    stage++;
                    stageTicks = 0;
                }
                else
                {
                    return;
                }
                break;

            case 9: // '\t'
                if (stageTicks >= 5)
                {
                    stage++;
                    stageTicks = 0;
                }
                else
                {
                    return;
                }
                break;

            case 10: // '\n'
                // Stage 10 follows the second image; a skip also leads to 11, only without waiting
                // out the 10 ticks.
                if (skipPressed)
                {
                    stage = 11;
                    stageTicks = 0;
                    break;
                }
                if (stageTicks >= 10)
                {
                    stage++;
                    stageTicks = 0;
                    break;
                }
                return;

            case 11: // '\013'
                if (stageTicks >= 5)
                {
                    stage++;
                    stageTicks = 0;
                }
                else
                {
                    return;
                }
                break;

            case 12: // '\f'
                if (stageTicks >= 60)
                {
                    stage++;
                    stageTicks = 0;
                }
                else
                {
                    return;
                }
                break;

            case 13: // '\r'
                if (stageTicks >= 5)
                {
                    stage++;
                    stageTicks = 0;
                }
                else
                {
                    return;
                }
                break;

            case 14: // '\016'
                // Stage 14 is the last blank pause; reaching 15 makes run() leave its loop.
                if (stageTicks >= 10 || skipPressed)
                {
                    stage++;
                    stageTicks = 0;
                    break;
                }
                else
                {
                    return;
                }
            // Stage 15, and any other value, leaves the stage unchanged.
            default:
                return;
        }
    }
    /**
     * Resource paths of the intro images; the constructor checks all of them except FADE_IMG and
     * SOUND_IMG with GameState.resourceChecksum.
     */
    private final String INTRO_IMG  = "/intro1.png";
    private final String INTROR_IMG = "/intro2_rus.png";
    private final String LOGO_IMG   = "/intro_logo.png";
    private final String PICT_IMG   = "/intro_pict.png";
    private final String FADE_IMG   = "/intro_fadeout.png";
    private final String SOUND_IMG  = "/intro_sound.png";
    private final String MENU_BG    = "/menu_backgr.png";

    private Image    introImage1;
    private Image    introImageRus;
    private Image    pictureImage;
    private Image    logoImage;
    private Image    fadeoutImage;
    private Image    soundImage;
    private Image    menuBackground;
    private Sprite   fadeSprite;
    private Sprite   soundSprite;
    /**
     * Current intro step: -1 is the sound choice, 0 to 14 are the splash steps, and 15 ends the
     * loop in run().
     */
    private int      stage;
    /**
     * Ticks spent in the current stage; it is reset to 0 on every stage change.
     */
    private int      stageTicks;
    /**
     * Raised by a key from stage 3 on and never cleared in this class, so the rest of the intro
     * stays fast.
     */
    private boolean  skipPressed;
    /**
     * 1 for a left-side key, 2 for a right-side key, 0 until one of them is pressed; the sound
     * choice screen reads it.
     */
    private int      keyAction   = 0;
    /**
     * Raw code of the last key from handleKey, 0 after resetKey; any non-zero value asks paint to
     * skip.
     */
    private int      keyPressed  = 0;
    /**
     * Runs the frame loop until paint moves the stage past 14, then builds the player id, options
     * code and texts, and finally drops the image references.
     */
    public void run()
    {
        stage = -1;
        stageTicks = 0;
        long ms = 0;
        while(stage <= 14)
        {
            ms = System.currentTimeMillis();
            // Only the time spent in the repaint() call is measured, and the wait fills the rest
            // of a 50 ms slot: 8 ms spent means a 42 ms wait. When 50 ms or more have passed, the
            // thread only yields.
            GameState.canvas.repaint();
            if((ms = System.currentTimeMillis() - ms) < 50L)
            {
                synchronized(this)
                {
                    try
                    {
                        wait(50L - ms);
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                continue;
            }
            Thread.yield();
        }
        // Slot 1 of the temp record holds the stored number; 0 means there is none yet, so a new
        // one is made and saved once.
        int rndm = GameState.readIntRecord("temp",1,0);
        if (rndm == 0)
        {
          // With a random part from 1001003 to 9999999, the sum is an 8-digit number that starts
          // with 4.
          rndm = 40000000 + GameState.randomInRange(1001003,9999999);
          GameState.writeIntRecord("temp",1,rndm);
        }

        // User id is the stored number without its leading digit
        GameState.kills = rndm % 10000000;
        // difficulty2 is set to 3 here, so the code check further down depends only on slot 2
        // being non-zero.
        GameState.difficulty2 = 3;

        String userId = String.valueOf(rndm);
        // The number is shown as two four-digit groups, so 45123456 becomes 4512 3456; it needs at
        // least 8 digits, or substring throws.
        userId = userId.substring(0,4) + " " + userId.substring(4,8);

        // 0.UI Locale
        int ui_locale = 0;
        // ui_locale uses the same screen height bands as display_size below: up to 128, up to 200,
        // up to 300, and above.
        if (GameState.screenHeight <=  128) {ui_locale = 0;} else
        if (GameState.screenHeight <=  200) {ui_locale = 1;} else
        if (GameState.screenHeight <=  300) {ui_locale = 2;} else
                          {ui_locale = 3;}
        // 1.Display Size
        int display_size = 0;
        if (GameState.screenHeight <=  128) {display_size = 0;} else
        if (GameState.screenHeight <=  200) {display_size = 1;} else
        if (GameState.screenHeight <=  300) {display_size = 2;} else
                          {display_size = 3;}
        // 2.Colour Size
        int colour_size = 0;
        // Alpha level counts map to 0 for 1 or fewer, 1 for 2, 2 for 4, and 3 for any other count.
        if (GameState.display.numAlphaLevels() <=   1) {colour_size = 0;} else
        if (GameState.display.numAlphaLevels() ==   2) {colour_size = 1;} else
        if (GameState.display.numAlphaLevels() ==   4) {colour_size = 2;} else
                    {colour_size = 3;}
        // 3.Memory Size
        int memory_size = 0;
        long totalMemoryKb = GameState.getTotalMemoryKb();
        // Thresholds are in KB, so under 1024 KB gives 0 and 3072 KB or more gives 3.
        if (totalMemoryKb < 1024) {memory_size = 0;} else
        if (totalMemoryKb < 2048) {memory_size = 1;} else
        if (totalMemoryKb < 3072) {memory_size = 2;} else
                            {memory_size = 3;}
        // Calculate user game options
        int iOptions = 0;
                // Each size is 0 to 3 and takes its own two bits starting at bits 5, 7, 9 and 11,
                // so memory 3, colour 3, display 1 and locale 1 give 96 + 384 + 512 + 2048 = 3040;
                // the largest value is 8160.
                iOptions += memory_size  * 32;
                iOptions += colour_size  * 128;
                iOptions += display_size * 512;
                iOptions += ui_locale    * 2048;
        // Pad the options code to four digits
        String optionsCode = String.valueOf(iOptions);
        // Leading zeros fill short codes, so 96 becomes 0096.
        while (optionsCode.length() < 4)
               optionsCode = "0" + optionsCode;

        // Use the Prefix from the application descriptor if it exists
        GameState.loadParams();
        // A Prefix of 0000 counts as absent and leaves emptyString as it was.
        String prefix = ((MIDlet)GameState.midlet).getAppProperty("Prefix");
        if (prefix != null)
          if (prefix.compareTo("0000") != 0)
            GameState.emptyString = GameState.codePrefix + prefix;

        GameState.textsState = 1;
        // The first character of gameVersion is dropped, and the shortened value stays in
        // GameState.
        GameState.gameVersion = GameState.gameVersion.substring(1);

        // pendingText joins the spaced id, the shortened version and a trailing 5.
        GameState.pendingText = userId + " " + GameState.gameVersion+"5";

        // userId is reused for the app name, which gets a tilde and the prefix in brackets when
        // emptyString is not empty.
        userId = GameState.appName;
        if (GameState.emptyString.length() > 0)
        {
            userId += " ~(" + GameState.emptyString + ")";
        }
        // Both calls replace the token X: the first with the bare app name, the second with the
        // name that may carry the prefix.
        GameState.creditsText = GameState.replaceStringToken("X", GameState.creditsText, GameState.appName);
        GameState.creditsText = GameState.replaceStringToken("X", GameState.creditsText, userId);
        GameState.countrySearchText = GameState.replaceStringToken("[WEB]", GameState.countrySearchText, GameState.siteHost);
        GameState.promoText = GameState.replaceStringToken("[WAP]", GameState.promoText, GameState.wapHost);
        GameState.inviteFriendText = GameState.replaceStringToken("[WEB]", GameState.inviteFriendText, GameState.siteHost);

        // Compare the code saved in the record store with one derived from the user id
        int iRMS2Code        = GameState.readIntRecord("temp",2,0);
        // iMyId starts from GameState.kills, the stored number without its leading digit.
        long iMyId           = GameState.kills;
        String sId           = "" + iMyId;
        boolean bIsThisisOld = false;

        if (iRMS2Code != 0 && GameState.difficulty2 == 3)
        {
            // The digit sum reads the first seven digits, so sId needs at least seven; a generated
            // number with a random part of at least 1001003 has them.
            long digitSum  = Integer.parseInt(sId.substring(0,1));
            digitSum  += Integer.parseInt(sId.substring(1,2));
            digitSum  += Integer.parseInt(sId.substring(2,3));
            digitSum  += Integer.parseInt(sId.substring(3,4));
            digitSum  += Integer.parseInt(sId.substring(4,5));
            digitSum  += Integer.parseInt(sId.substring(5,6));
            digitSum  += Integer.parseInt(sId.substring(6,7));
            // Only the low byte is kept: digits 5,1,2,3,4,5,6 sum to 26, 26 * 321 + 213 = 8559,
            // and its low byte is 111.
            long mask = (digitSum * 321L + 213L) & 0xFFL;
            // The id is XORed with a constant, then with the mask in each of its low three bytes,
            // and shifted left by 3, which multiplies it by 8.
            iMyId ^= 0x1c91bfL;
            iMyId ^= mask;
            iMyId ^= mask << 8;
            iMyId ^= mask << 16;
            iMyId <<= 3;

            // The result keeps its first seven decimal digits, and only the first four are
            // compared.
            iMyId = 3 * iMyId + 2129L;
            userId = String.valueOf(iMyId);
            userId = userId.substring(0,7);

            // The four digits are compared with digits 2 to 5 of the stored code, skipping its
            // first digit; a stored code shorter than five digits makes substring throw.
            if (userId.substring(0,4).compareTo(String.valueOf(iRMS2Code).substring(1,5)) == 0)
              bIsThisisOld = true;
        }
        // isPaused is true only when a code was stored and it matches.
        GameState.isPaused = bIsThisisOld;
        // Slot 2 of the options record is written with false, and skipLocked is then read back
        // from that same slot.
        GameState.writeBooleanRecord("options",2,false);
        GameState.skipLocked = GameState.readBooleanRecord("options",2,true);


        // All image and sprite references are dropped once the intro is over so the images can be
        // freed; at stage 15 paint uses none of them.
        introImage1 = null;
        introImageRus = null;
        pictureImage = null;
        logoImage = null;
        soundImage = null;
        menuBackground = null;
        fadeoutImage = null;
        fadeSprite = null;
        soundSprite = null;
    }

}
