import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class GameState
{
	public static RecordStore recordStore;

	public static volatile tanksMidlet midlet = null;
	public static int currentScreen = 0;

	public static long getTotalMemoryKb()
	{
		Runtime rt;
		return (rt = Runtime.getRuntime()).totalMemory() / 1024L;
	}

	public static long getFreeMemoryKb()
	{
		Runtime rt;
		return (rt = Runtime.getRuntime()).freeMemory() / 1024L;
	}

	public static void deleteRecordStore(String recordStoreString)
	{
		try
		{
			RecordStore.deleteRecordStore(recordStoreString);
		}
		catch (RecordStoreException recordstoreexception)
		{
			recordstoreexception.printStackTrace();
		}
	}

	public static void saveGame(int recordId)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try
		{
			RecordStore store = RecordStore.openRecordStore("saves", true);
			while (store.getNumRecords() < 6)
			{
				store.addRecord(null, 0, 0);
			}
			dos.writeInt(game.levelIndex);
			dos.writeInt(game.playerUnit.displayMode);
			dos.writeInt(game.playerUnit.lives);
			dos.writeInt(game.playerUnit.shots);
			dos.writeInt(game.playerUnit.ammo);
			dos.writeInt(game.playerUnit.armor);
			dos.writeInt(game.playerUnit.speedLevel);
			dos.writeInt(game.playerUnit.fireDelay);
			dos.writeInt(game.playerUnit.posX);
			dos.writeInt(game.playerUnit.turretAngle);
			dos.writeInt(game.playerUnit.moveState);
			dos.writeInt(game.playerUnit.moveCount);
			dos.writeInt(game.playerUnit.hitCount);
			dos.writeInt(game.playerUnit.facing);
			dos.writeInt(game.playerUnit.targetX);
			dos.writeInt(game.playerUnit.targetY);
			for (int i = 0; i < game.playerUnit.rowCodes.length; i++)
			{
				dos.writeChar(game.playerUnit.rowCodes[i]);
			}
			for (int i = 0; i < game.playerUnit.colCodes.length; i++)
			{
				dos.writeChar(game.playerUnit.colCodes[i]);
			}
			dos.writeInt(game.playerUnit.kills);
			dos.writeInt(game.playerUnit.hits);
			dos.writeInt(game.playerUnit.deaths);
			dos.flush();
			byte[] data = baos.toByteArray();
			store.setRecord(recordId, data, 0, data.length);
			store.closeRecordStore();
			dos.close();
			baos.close();
		}
		catch (RecordStoreNotOpenException re)
		{
			re.printStackTrace();
		}
		catch (InvalidRecordIDException re)
		{
			re.printStackTrace();
		}
		catch (RecordStoreException re)
		{
			re.printStackTrace();
		}
		catch (IOException re)
		{
			re.printStackTrace();
		}
	}

	public static void loadGame(int recordId)
	{
		ByteArrayInputStream bais = null;
		DataInputStream dis = null;
		try
		{
			RecordStore store = RecordStore.openRecordStore("saves", false);
			for (int id = 1; id <= store.getNumRecords(); id++)
			{
				int recordSize = store.getRecordSize(id);
				if (recordSize <= 0)
				{
					continue;
				}
				if (id != recordId)
				{
					continue;
				}
				byte[] sh = store.getRecord(id);
				bais = new ByteArrayInputStream(sh);
				dis = new DataInputStream(bais);
				game.levelIndex = dis.readInt();
				int levelIdx = game.levelIndex;
				game.loadLevel(false, true, false, true, levelIdx);
				game.playerUnit.displayMode = dis.readInt();
				game.playerUnit.lives = dis.readInt();
				game.playerUnit.shots = dis.readInt();
				game.playerUnit.ammo = dis.readInt();
				game.playerUnit.armor = dis.readInt();
				game.playerUnit.speedLevel = dis.readInt();
				game.playerUnit.fireDelay = dis.readInt();
				game.playerUnit.posX = dis.readInt();
				game.playerUnit.turretAngle = dis.readInt();
				game.playerUnit.moveState = dis.readInt();
				game.playerUnit.moveCount = dis.readInt();
				game.playerUnit.hitCount = dis.readInt();
				game.playerUnit.facing = dis.readInt();
				game.playerUnit.targetX = dis.readInt();
				game.playerUnit.targetY = dis.readInt();
				for (int i = 0; i < game.playerUnit.rowCodes.length; i++)
				{
					game.playerUnit.rowCodes[i] = dis.readChar();
				}
				for (int i = 0; i < game.playerUnit.colCodes.length; i++)
				{
					game.playerUnit.colCodes[i] = dis.readChar();
				}
				game.playerUnit.kills = dis.readInt();
				game.playerUnit.hits = dis.readInt();
				game.playerUnit.deaths = dis.readInt();
				dis.close();
				bais.close();
				break;
			}
			store.closeRecordStore();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public static int keyArrowRight = -4;
	public static int keyArrowLeft = -3;
	public static int keyArrowUp = -1;
	public static int keyArrowDown = -2;
	public static int keyOk = -5;
	public static int keySoftLeft = -6;
	public static int keySoftRight = -7;

	public static int pointerX = -10000;
	public static int pointerY = -10000;
	public static int dragStartX = -10000;
	public static int dragStartY = -10000;
	public static int releaseX = -10000;
	public static int releaseY = -10000;

	public static int altKeyRight = -4;
	public static int altKeyLeft = -6;
	public static int altKeyFire = -5;

	public static int digitKey4 = '4';
	public static int digitKey6 = '6';
	public static int digitKey0 = '0';
	public static int digitKey2 = '2';
	public static int digitKey8 = '8';
	public static int digitKey5 = '5';
	public static int digitKey1 = '1';
	public static int digitKey3 = '3';
	public static int digitKey7 = '7';
	public static int digitKey9 = '9';
	public static int keyStar = '*';
	public static int keyHash = '#';
	public static int digitKey6Alt = '6';
	public static int digitKey5Alt = '5';
	public static int digitKey1Alt = '1';
	public static int digitKey3Alt = '3';

	public static void saveControls()
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try
		{
			RecordStore store = RecordStore.openRecordStore("controls", true);
			while (store.getNumRecords() <= 1)
			{
				store.addRecord(null, 0, 0);
			}
			dos.writeInt(keyArrowLeft);
			dos.writeInt(keyArrowRight);
			dos.writeInt(keyArrowUp);
			dos.writeInt(keyArrowDown);
			dos.writeInt(keyOk);
			dos.writeInt(keySoftLeft);
			dos.writeInt(keySoftRight);
			dos.writeInt(pointerX);
			dos.writeInt(pointerY);
			dos.writeInt(dragStartX);
			dos.writeInt(dragStartY);
			dos.writeInt(releaseX);
			dos.writeInt(releaseY);
			dos.writeInt(altKeyRight);
			dos.writeInt(altKeyFire);
			dos.writeInt(digitKey4);
			dos.writeInt(digitKey6);
			dos.writeInt(digitKey2);
			dos.writeInt(digitKey8);
			dos.writeInt(digitKey5);
			dos.writeInt(digitKey1);
			dos.writeInt(digitKey3);
			dos.writeInt(digitKey7);
			dos.writeInt(digitKey9);
			dos.writeInt(digitKey3Alt);
			dos.writeInt(keyStar);
			dos.writeInt(keyHash);
			dos.writeInt(digitKey0);
			dos.writeInt(digitKey6Alt);
			dos.writeInt(digitKey5Alt);
			dos.writeInt(altKeyLeft);
			dos.writeInt(digitKey1Alt);
			dos.flush();
			byte[] sh = baos.toByteArray();
			store.setRecord(1, sh, 0, sh.length);
			store.closeRecordStore();
			dos.close();
			baos.close();
		}
		catch (RecordStoreNotOpenException re)
		{
			re.printStackTrace();
		}
		catch (InvalidRecordIDException re)
		{
			re.printStackTrace();
		}
		catch (RecordStoreException re)
		{
			re.printStackTrace();
		}
		catch (IOException re)
		{
			re.printStackTrace();
		}
	}

	public static void loadControls()
	{
		keyArrowLeft = -3;
		keyArrowRight = -4;
		keyArrowUp = -1;
		keyArrowDown = -2;
		keyOk = -5;
		keySoftLeft = -6;
		keySoftRight = -7;
		pointerX = -10000;
		pointerY = -10000;
		dragStartX = -10000;
		dragStartY = -10000;
		releaseX = -10000;
		releaseY = -10000;
		altKeyRight = -4;
		altKeyFire = -5;
		altKeyLeft = -6;
		digitKey4 = '4';
		digitKey6 = '6';
		digitKey2 = '2';
		digitKey8 = '8';
		digitKey5 = '5';
		digitKey1 = '1';
		digitKey3 = '3';
		digitKey7 = '7';
		digitKey9 = '9';
		digitKey3Alt = '3';
		keyStar = '*';
		keyHash = '#';
		digitKey0 = '0';
		digitKey6Alt = '6';
		digitKey5Alt = '5';
		digitKey1Alt = '1';
		RecordStore store;
		try
		{
			store = RecordStore.openRecordStore("controls", false);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return;
		}
		try
		{
			int recordSize = store.getRecordSize(1);
			if (recordSize > 0)
			{
				byte[] sh = store.getRecord(1);
				ByteArrayInputStream bais = new ByteArrayInputStream(sh);
				DataInputStream dis = new DataInputStream(bais);
				keyArrowLeft = dis.readInt();
				keyArrowRight = dis.readInt();
				keyArrowUp = dis.readInt();
				keyArrowDown = dis.readInt();
				keyOk = dis.readInt();
				keySoftLeft = dis.readInt();
				keySoftRight = dis.readInt();
				pointerX = dis.readInt();
				pointerY = dis.readInt();
				dragStartX = dis.readInt();
				dragStartY = dis.readInt();
				releaseX = dis.readInt();
				releaseY = dis.readInt();
				altKeyRight = dis.readInt();
				altKeyFire = dis.readInt();
				digitKey4 = dis.readInt();
				digitKey6 = dis.readInt();
				digitKey2 = dis.readInt();
				digitKey8 = dis.readInt();
				digitKey5 = dis.readInt();
				digitKey1 = dis.readInt();
				digitKey3 = dis.readInt();
				digitKey7 = dis.readInt();
				digitKey9 = dis.readInt();
				digitKey3Alt = dis.readInt();
				keyStar = dis.readInt();
				keyHash = dis.readInt();
				digitKey0 = dis.readInt();
				digitKey6Alt = dis.readInt();
				digitKey5Alt = dis.readInt();
				altKeyLeft = dis.readInt();
				digitKey1Alt = dis.readInt();
				dis.close();
				bais.close();
			}
			store.closeRecordStore();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public static int score = 0;
	public static int coins = 0;

	public static String getString(int i)
	{
		if (i == -1)
		{
			return levelMusicFiles[3];
		}
		return levelMusicFiles[i];
	}

	public static char[] emptyCharBuffer = {};
	public static Image blankImage = null;
	public static Sprite fontSprite = null;
	public static Image bannerImage = null;
	public static Image brickImage = null;
	public static Image cornerImage = null;

	public static Image iconsImage = null;
	public static Sprite iconSprite = null;
	public static Image healthRedImage = null;
	public static Image healthYellowImage = null;
	public static Image iconImage;
	public static Sprite healthSprite;

	public static Sprite billetsSprite = null;
	public static String currentMusic = null;

	public static int panelY = 240;
	public static int screenOffset = 0;
	public static Game game = null;

	public static Player bulletSound;
	public static Image groundImage;
	public static Image bulletImage;
	public static Image tankImageA;
	public static Image bushImage;
	public static Image bulletsImage;
	public static Image explosionBigImage;
	public static Image explosionSmallImage;
	public static Image baseImage2;
	public static Image bulletImage2;
	public static Image logoImage;
	public static Image fontImage2;
	public static Image bonusImage;
	public static Image panelDigitsImage;
	public static Image flagImage;
	public static Image introFadeoutImage;
	public static Image backgroundImage;
	public static Sprite digitSprite;
	public static Image gridImage;
	public static Sprite fadeSprite;

	public static void drawNumber(String str, int capWidth, Graphics g, int x, int y, boolean showCursor)
	{
		if (digitSprite == null)
		{
			try
			{
				panelDigitsImage = Image.createImage("/panel_digits.png");
				digitSprite = new Sprite(panelDigitsImage, 8, 8);
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
			}
		}
		int xPos = x;
		int yPos = y;
		for (int i = 0; i < str.length(); i++)
		{
			char ch = str.charAt(i);
			switch (ch)
			{
			case '0':
				digitSprite.setFrame(0);
				break;
			case '1':
				digitSprite.setFrame(1);
				break;
			case '2':
				digitSprite.setFrame(2);
				break;
			case '3':
				digitSprite.setFrame(3);
				break;
			case '4':
				digitSprite.setFrame(4);
				break;
			case '5':
				digitSprite.setFrame(5);
				break;
			case '6':
				digitSprite.setFrame(6);
				break;
			case '7':
				digitSprite.setFrame(7);
				break;
			case '8':
				digitSprite.setFrame(8);
				break;
			case '9':
				digitSprite.setFrame(9);
				break;
			case '+':
				digitSprite.setFrame(31);
				break;
			case '-':
				digitSprite.setFrame(32);
				break;
			case ' ':
				xPos += 8;
				continue;
			default:
				// other characters are drawn with the sprite's current frame
				break;
			}
			digitSprite.setPosition(xPos, yPos);
			digitSprite.paint(g);
			xPos += 8;
			if (xPos > capWidth - x)
			{
				yPos += 12;
				xPos = x;
			}
		}
		if (showCursor)
		{
			g.setColor(255, 255, 255);
			g.drawRect(xPos, yPos + 7, 6, 1);
		}
	}

	public static void drawPlayerSprite(Graphics g, int x, int y, boolean exists)
	{
		if (!exists)
		{
			if (screenOffset > 64)
			{
				billetsSprite.setFrame(2);
			}
			else
			{
				if (screenOffset < 4)
				{
					return;
				}
				billetsSprite.setFrame(3);
			}
			billetsSprite.setPosition(x, y);
			billetsSprite.paint(g);
		}
		else
		{
			if (screenOffset > 64)
			{
				billetsSprite.setFrame(0);
				billetsSprite.setPosition(x, y);
				billetsSprite.paint(g);
				if (panelY <= 180)
				{
					return;
				}
				billetsSprite.setFrame(1);
				x = 180 + x;
			}
			else
			{
				if (screenOffset < 4)
				{
					return;
				}
				billetsSprite.setFrame(1);
				billetsSprite.setPosition(x, y);
				billetsSprite.paint(g);
				if (panelY <= 180)
				{
					return;
				}
				billetsSprite.setFrame(1);
				x = 180 + x;
			}
			billetsSprite.setPosition(x, y);
			billetsSprite.paint(g);
		}
	}

	public static boolean loadImages()
	{
		System.gc();
		if (groundImage != null)
		{
			return true;
		}
		try
		{
			groundImage = Image.createImage("/ground.png");
			tankImageA = Image.createImage("/tank_light.png");
			bulletImage = Image.createImage("/walls.png");
			bushImage = Image.createImage("/tank_heavy.png");
			bulletsImage = Image.createImage("/bullets.png");
			explosionBigImage = Image.createImage("/expl_big.png");
			explosionSmallImage = Image.createImage("/expl_small.png");
			baseImage2 = Image.createImage("/expl_plasma.png");
			bulletImage2 = Image.createImage("/rings.png");
			logoImage = Image.createImage("/spikes.png");
			fontImage2 = Image.createImage("/powerups.png");
			iconImage = Image.createImage("/panel.png");
			panelDigitsImage = Image.createImage("/panel_digits.png");
			bonusImage = Image.createImage("/panel_health.png");
			gridImage = Image.createImage("/mines.png");
			flagImage = Image.createImage("/turret.png");
			backgroundImage = Image.createImage("/buildings.png");
			introFadeoutImage = Image.createImage("/intro_fadeout.png");
			healthRedImage = Image.createImage("/health_red.png");
			healthYellowImage = Image.createImage("/health_yell.png");
			if (iconsImage == null)
			{
				iconsImage = Image.createImage("/icons.png");
			}
			healthSprite = new Sprite(bonusImage, 6, 3);
			digitSprite = new Sprite(panelDigitsImage, 8, 8);
			new Sprite(gridImage, 20, 20);
			iconSprite = new Sprite(iconsImage, 19, 19);
			fadeSprite = new Sprite(introFadeoutImage, 123, 10);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return false;
		}
		return true;
	}

	public static boolean loadBulletSound()
	{
		try
		{
			InputStream is = midlet.getClass().getResourceAsStream("bullet.amr");
			bulletSound = Manager.createPlayer(is, "audio/amr");
			bulletSound.prefetch();
			return true;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return false;
		}
	}

	private static Random random = new Random();

	public static int drawMenuBackground(Graphics g, int canvasHeight, int canvasWidth, int canvasHeightReal, boolean drawWalls, boolean drawItems, boolean drawPlayer)
	{
		int yStart = 0;
		int yOffset = canvasHeightReal - canvasHeight;
		if (canvasHeightReal >= 170)
		{
			yOffset -= (canvasHeightReal - 170) / 2;
		}
		yStart = yOffset;
		yStart += (canvasHeightReal > 128) ? 0 : 3;

		if (drawWalls)
		{
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, canvasWidth, yStart);
			for (int x = 0; x <= canvasWidth; x += 16)
			{
				g.drawImage(brickImage, x, yStart, 17);
			}

			g.setColor(113, 0, 0);
			g.fillRect(0, yStart + 102, canvasWidth, canvasHeightReal - (yStart + 102));
		}
		if (drawItems)
		{
			g.drawImage(bannerImage, canvasWidth / 2, yStart - ((canvasHeightReal > 128) ? 60 : 55), 17);
			g.drawImage(cornerImage, canvasWidth - 3, canvasHeightReal - 3, 40);
			if (canvasHeightReal > 210)
			{
				yStart += 5;
			}
		}
		else if (drawPlayer)
		{
			if (canvasHeightReal > 210)
			{
				g.drawImage(bannerImage, canvasWidth / 2, 5, 17);
				yStart = 5 + bannerImage.getHeight();
			}
			else
			{
				yStart = 5;
			}
		}
		else
		{
			yStart = 5;
		}
		return yStart;
	}
}
