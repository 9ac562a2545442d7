import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.TiledLayer;

public final class GameState {


	private static Random random = new Random();


	public static int level = 1;
	public static int counter = 0;





	public static int score = 0;
	public static int[] cellCodes;
	public static int cellWidth = 20;
	public static int cellHeight = 20;
	public static char enemyCount = 0;


	public static char levelNumber;
	public static char firstKeyChar = 0;
	public static char agilityStat = 0;
	public static char intellectStat = 0;
	public static char enduranceStat = 0;
	public static char fifthKeyChar = 0;
	public static char sixthKeyChar = 0;
	public static char animState;
	public static char eighthKeyChar = 0;
	public static char hitPointsB = 0;
	public static char hitPointsC = 0;
	public static char bonusA = 0;
	public static char bonusB = 0;
	public static char blocked = 0;
	public static char fireRangeA = 0;
	public static char fifteenthKeyChar = 0;


	public static boolean musicOn2 = true;
	public static char armorLevel = (char) (2 + 3);


	public static boolean hasRewards = true;


	public static boolean gameRunning = false;
	public static char minChar = 1;


	public static char phase2 = 1;
	public static char cellCharU = 0;
	public static char cellCharV = 0;
	public static char cellCharW = 0;
	public static char cellCharX = 0;
	public static char cellCharY = 0;
	public static char cellCharZ = 0;
	public static int pickupCount = 0;
	public static boolean gameOver = false;
	public static char cellCharA = 0;
	public static char cellCharB = 0;
	public static char cellCharC = 0;
	public static char cellCharD = 0;
	public static char cellCharE = 0;
	public static char cellCharF = 0;
	public static char cellCharG = 0;
	public static char cellCharH = 0;
	public static char cellCharI = 0;
	public static char cellCharJ = 0;
	public static char cellCharK = 0;





	public static GameLoop game = null;


	public static String missionTitle = "\u041c\u0438\u0441\u0441\u0438\u044f";
	public static String missionLabel = "\u041c\u0438\u0441\u0441\u0438\u044f";
	public static int lives = 1;


	public static boolean cheatsDisabled = false;




	public static int screenWidth = 150;


	public static Image groundImage;
	public static Image bulletImage;
	public static Image logoImage;
	public static Image backgroundImage;
	public static Image gridImage;
	public static TiledLayer floorLayer;
	public static TiledLayer wallLayer;
	public static TiledLayer backgroundLayer;
	public static LayerManager layerManager;
	public static Vector enemies;
	public static Vector bullets;
	public static Vector bonuses;
	public static Vector explosions;
	public static Vector monsters;
	public static Vector chests;
	public static Effects2[] objectsB;
	public static Tower[] bases;
	public static ToggleSprite[] rockets;
	public static Item[] effects;


	public static int mapWidth = 0;
	public static int killCount = 0;















	public static void loadMap(int level, byte[] mapData) {
		// Level -1 with no data only sets a 30 by 30 grid and reads nothing.
		if (level == -1 && mapData == null) {
			cellWidth = 30;
			cellHeight = 30;
			return;
		}

		try {
	
			DataInputStream inputStream;
			if (mapData == null) {
				String levelName = String.valueOf(level);

				while (levelName.length() < 3) {
					levelName = '0' + levelName;
				}
				// Level numbers are zero-padded to three digits: level 7 loads "/007.map" and
				// level 1234 loads "/1234.map". A missing resource gives a null stream, so the
				// first read throws and the catch ends the load.
				InputStream resourceStream = game.getClass().getResourceAsStream("/" + levelName + ".map");
				inputStream = new DataInputStream(resourceStream);
			} else {
				ByteArrayInputStream byteStream = new ByteArrayInputStream(mapData);
				inputStream = new DataInputStream(byteStream);
			}

			inputStream.read();
			inputStream.read();

		
			// A single length byte means the name holds at most 255 bytes. It is read as two-byte
			// chars, and an odd last byte is ignored.
			byte[] missionNameBytes = new byte[inputStream.read()];
			inputStream.read(missionNameBytes);
			ByteArrayInputStream nameStream = new ByteArrayInputStream(missionNameBytes);
			DataInputStream nameInputStream = new DataInputStream(nameStream);
			String mapName = "";
			for (int i = nameInputStream.available() / 2; i > 0; --i) {
				mapName = mapName + nameInputStream.readChar();
			}
			nameInputStream.close();
			nameStream.close();

		
			byte[] mapInfoBytes = new byte[60];
			inputStream.read(mapInfoBytes);
			// Header bytes are signed, so values 128..255 become chars 65408..65535; 0x80 becomes
			// 65408.
			char minLives = (char) mapInfoBytes[0];
			animState = (char) mapInfoBytes[3];
			eighthKeyChar = (char) mapInfoBytes[4];
			hitPointsB = (char) mapInfoBytes[5];
			hitPointsC = (char) mapInfoBytes[6];
			bonusA = (char) mapInfoBytes[7];
			bonusB = (char) mapInfoBytes[8];
			blocked = (char) mapInfoBytes[9];
			levelNumber = (char) mapInfoBytes[10];
			// The header stores this zero-based, so byte 0 gives levelNumber 1.
			++levelNumber;
			firstKeyChar = (char) mapInfoBytes[11];
			agilityStat = (char) mapInfoBytes[12];
			intellectStat = (char) mapInfoBytes[13];
			enduranceStat = (char) mapInfoBytes[14];
			fifthKeyChar = (char) mapInfoBytes[15];
			sixthKeyChar = (char) mapInfoBytes[16];
			fireRangeA = (char) mapInfoBytes[17];
			fifteenthKeyChar = (char) mapInfoBytes[18];
			musicOn2 = mapInfoBytes[19] == 1;
			armorLevel = (char) (mapInfoBytes[20] + 1);
			// A value of 0 or 1 keeps rewards, 3 sets gameRunning, and 2 sets neither.
			hasRewards = mapInfoBytes[21] <= 1;
			gameRunning = mapInfoBytes[21] == 3;
			minChar = (char) mapInfoBytes[22];
			phase2 = (char) mapInfoBytes[24];
			cellCharU = (char) mapInfoBytes[25];
			cellCharV = (char) mapInfoBytes[26];
			cellCharW = (char) mapInfoBytes[27];
			cellCharX = (char) mapInfoBytes[28];
			cellCharY = (char) mapInfoBytes[29];
			cellCharZ = (char) mapInfoBytes[30];
			cellCharA = (char) mapInfoBytes[31];
			cellCharB = (char) mapInfoBytes[32];
			cellCharC = (char) mapInfoBytes[33];
			cellCharD = (char) mapInfoBytes[34];
			cellCharE = (char) mapInfoBytes[35];
			cellCharF = (char) mapInfoBytes[36];
			cellCharG = (char) mapInfoBytes[37];
			cellCharH = (char) mapInfoBytes[38];
			cellCharI = (char) mapInfoBytes[39];
			cellCharJ = (char) mapInfoBytes[40];
			cellCharK = (char) mapInfoBytes[41];

			// Checksum over the header bytes, compared with the value stored in byte 59
			byte cryptoKey = 0;
			int cryptoHash = 0;
			for (int i = 3; i < 59; ++i) {
				// Bytes 0 and 0xFF (read as -1) are skipped. Every other byte rotates the 8-bit
				// key left by one bit and is then XORed in.
				if (mapInfoBytes[i] != -1 && mapInfoBytes[i] != 0 && mapInfoBytes[i] != -1) {
					cryptoKey = (byte) (((cryptoKey << 1) | ((cryptoKey & 0x80) >> 7)) ^ mapInfoBytes[i]);
				}
			}
			int rotCrypt;
			// The two XORs with 255 cancel, leaving the key's unsigned value. Key 0x9A gives 154,
			// then 154 / 2 + 13 = 90, which must equal byte 59.
			if (cryptoKey < 0) {
				rotCrypt = cryptoKey & 255;
				rotCrypt ^= 255;
				rotCrypt ^= 255;
			} else {
				rotCrypt = (int) cryptoKey;
			}
			rotCrypt = rotCrypt / 2 + 13;
			// Results run from 13 to 140, but byte 59 is signed, so only results up to 127 can
			// match. A mismatch stops resetLevel from creating the Explosion2 objects for codes
			// 31..39.
			cheatsDisabled = rotCrypt != mapInfoBytes[59];

			// chars are unsigned, so this is true when any of the four is nonzero. resetLevel then
			// hands their values to the first monsters.
			gameOver = cellCharA > 0 || cellCharB > 0 || cellCharC > 0 || cellCharD > 0;
		
			switch (phase2) {
			case 20:
				pickupCount = 41;
				break;
			case 21:
			case 30:
			case 35:
			case 40:
			case 50:
				pickupCount = 61;
				break;
			case 22:
			case 31:
			case 36:
			case 41:
			case 51:
				pickupCount = 121;
				break;
			case 23:
			case 32:
			case 37:
			case 42:
			case 52:
				pickupCount = 181;
				break;
			case 24:
			case 53:
				pickupCount = 241;
				break;
			case 54:
				pickupCount = 301;
				break;
			default:
				// Any phase2 value not listed gives -1.
				pickupCount = -1;
				break;
			}

			// Width and height are read signed, so they must stay within 1..127 to give a usable
			// grid size.
			cellWidth = mapInfoBytes[1];
			cellHeight = mapInfoBytes[2];
			cellCodes = new int[cellWidth * cellHeight];
			for (int i = 0; i < cellWidth * cellHeight; ++i) {
				// The stored byte is shifted up by one: raw 0 becomes code 1 and raw 255 becomes
				// 256.
				cellCodes[i] = inputStream.readUnsignedByte() + 1;
			}

			
			// Java evaluates the two read() calls left to right, so the first byte is the high
			// half of a big-endian length. Bytes 0x01 0x04 give 260 bytes, which read back as 130
			// chars.
			byte[] tileNameBytes = new byte[(inputStream.read() << 8) + inputStream.read()];
			inputStream.read(tileNameBytes);
			ByteArrayInputStream tileNameStream = new ByteArrayInputStream(tileNameBytes);
			DataInputStream tileNameInputStream = new DataInputStream(tileNameStream);
			String resultText = "";
			for (int i = tileNameInputStream.available() / 2; i > 0; --i) {
				resultText = resultText + tileNameInputStream.readChar();
			}

		
			// A name of exactly "T" is left out of the text; any other name is shown in quotes.
			TextBox.bodyText = (mapName.compareTo("T") == 0)
					? "#f " + missionLabel + " " + String.valueOf(level + 1) + ": ~~" + resultText + "~~#s"
					: "#f " + missionLabel + " " + String.valueOf(level + 1) + ": ~'" + mapName + "' ~~" + resultText
							+ "~~#s";

			// minLives comes from header byte 0. When it exceeds lives, the mission text is
			// replaced.
			if (minLives > lives) {
				TextBox.bodyText = "#f " + statusText2 + "~~#s";
			}

		
			byte[] rewardNameBytes = new byte[(inputStream.read() << 8) + inputStream.read()];
			inputStream.read(rewardNameBytes);
			ByteArrayInputStream rewardNameStream = new ByteArrayInputStream(rewardNameBytes);
			DataInputStream rewardNameInputStream = new DataInputStream(rewardNameStream);
			String rewardText = "";
			for (int i = rewardNameInputStream.available() / 2; i > 0; --i) {
				rewardText = rewardText + rewardNameInputStream.readChar();
			}
			// The old resultText must be saved before the next line overwrites it.
			TextBox.errorText = TextBox.resultText;

			TextBox.resultText = "#f " + rewardText + "~~#s";

			rewardNameInputStream.close();
			rewardNameStream.close();

		
			inputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void setMapSize(int width, int height) {
		cellWidth = width;
		cellHeight = height;
		// -128 tells buildLevel to skip loading, so the layers take these sizes.
		buildLevel(-128);
	}

	public static void buildLevel(int levelIndex) {
		System.gc();

		byte[] mapData = null;
		// mapData is always null here, so the map comes from the resource.
		if (levelIndex != -128) {
			loadMap(levelIndex, mapData);
		}

		int w = cellWidth;
		int h = cellHeight;
		MapGrid.cellGrid = null;
		Tower.occupancy = null;
		layerManager = new LayerManager();
		floorLayer = new TiledLayer(w, h, groundImage, 20, 20);
		floorLayer.fillCells(0, 0, w, h, 0);
		wallLayer = new TiledLayer(w, h, bulletImage, 20, 20);
		wallLayer.fillCells(0, 0, w, h, 0);
		backgroundLayer = new TiledLayer(w, h, logoImage, 20, 20);
		backgroundLayer.fillCells(0, 0, w, h, 0);
		enemies = new Vector();
		bullets = new Vector();
		bonuses = new Vector();
		explosions = new Vector();
		monsters = new Vector();
		chests = new Vector();
		objectsB = new Effects2[251];
		bases = new Tower[40];
		rockets = new ToggleSprite[10];
		effects = new Item[20];
		// LayerManager draws index 0 in front, so appending puts backgroundLayer in front and
		// floorLayer at the back. Sprites inserted at index 0 later go in front of all three.
		layerManager.append(backgroundLayer);
		layerManager.append(wallLayer);
		layerManager.append(floorLayer);

		game.hudLeft = GameLoop.getOffsetX();
		game.hudRight = game.getRightEdge();
		game.hudTop = GameLoop.getOffsetY();
		game.hudBottom = game.getBottomEdge();
	}

	public static void buildLevelFromBytes(byte[] mapData) {
		System.gc();
		// With null data nothing is loaded and the current sizes are kept. Non-null data loads as
		// level -1, so its mission text shows number 0.
		if (mapData != null) {
			loadMap(-1, mapData);
		}

		int w = cellWidth;
		int h = cellHeight;
		MapGrid.cellGrid = null;
		Tower.occupancy = null;
		layerManager = new LayerManager();
		floorLayer = new TiledLayer(w, h, groundImage, 20, 20);
		floorLayer.fillCells(0, 0, w, h, 0);
		wallLayer = new TiledLayer(w, h, bulletImage, 20, 20);
		wallLayer.fillCells(0, 0, w, h, 0);
		backgroundLayer = new TiledLayer(w, h, logoImage, 20, 20);
		backgroundLayer.fillCells(0, 0, w, h, 0);
		enemies = new Vector();
		bullets = new Vector();
		bonuses = new Vector();
		explosions = new Vector();
		monsters = new Vector();
		chests = new Vector();
		objectsB = new Effects2[251];
		bases = new Tower[40];
		rockets = new ToggleSprite[10];
		effects = new Item[20];
		layerManager.append(backgroundLayer);
		layerManager.append(wallLayer);
		layerManager.append(floorLayer);
		game.hudLeft = GameLoop.getOffsetX();
		game.hudRight = game.getRightEdge();
		game.hudTop = GameLoop.getOffsetY();
		game.hudBottom = game.getBottomEdge();
	}

	/**
	 * This needs cellCodes from a load, plus the layers, vectors and arrays from buildLevel.
	 */
	public static void resetLevel(int levelIndex, boolean clearAll) {
	
		if (clearAll) {
			enemies.removeAllElements();
		} else {
			// keep only the first element
			while (enemies.size() > 1) {
				enemies.removeElementAt(1);
			}
		}
		explosions.removeAllElements();
		bonuses.removeAllElements();
		bullets.removeAllElements();
		monsters.removeAllElements();
		enemyCount = 0;
		screenWidth = 150;
		// Slots 0 and 3 are not cleared; they are only replaced when the map has their codes.
		rockets[1] = null;
		rockets[2] = null;
		rockets[4] = null;
		rockets[5] = null;
		rockets[6] = null;
		rockets[7] = null;
		rockets[8] = null;
		mapWidth = 0;
		killCount = 0;
		int colorIndex = 1;

		int i;
		int row;
		int col;
		for (i = 0; i < cellWidth * cellHeight; ++i) {
			row = i / cellWidth;
			col = i % cellWidth;
			// Casting to byte and adding 256 back leaves stored codes 1..255 unchanged and turns
			// 256 (raw byte 0xFF) into 0, which the first branch sets as floor tile 0.
			int cellCode = (byte) cellCodes[i];
			if (cellCode < 0) {
				cellCode += 256;
			}
			// Codes below 90 are plain floor tiles; higher ranges place objects on a random floor tile
			if (cellCode >= 0 && cellCode < 90) {
				floorLayer.setCell(col, row, cellCode);
			} else if (cellCode >= 115 && cellCode < 130) {
				if (cellCode >= 115 && cellCode < 120) {
					floorLayer.setCell(col, row, randomInRange(1, 7));
				} else if (cellCode >= 120 && cellCode < 125) {
					floorLayer.setCell(col, row, randomInRange(34, 40));
				} else if (cellCode >= 125 && cellCode < 130) {
					floorLayer.setCell(col, row, randomInRange(56, 61));
				}
				// These literals are 115/120/125 (slot 0, type 4), 116/121/126 (first free
				// numbered slot, type 2) and 117/122/127 (slot 3, type 3). Codes 118, 119, 123,
				// 124, 128 and 129 only get a floor tile.
				if (cellCode != '\u0073' && cellCode != '\u0078' && cellCode != '\u007d') {
					if (cellCode != '\u0074' && cellCode != '\u0079' && cellCode != '\u007e') {
						if (cellCode == '\u0075' || cellCode == '\u007a' || cellCode == '\u007f') {
							rockets[3] = new ToggleSprite(backgroundImage, col * 20, row * 20, 0, 0, 20, 20, 3);
							layerManager.insert(rockets[3], 0);
						}
					} else if (rockets[1] == null) {
						rockets[1] = new ToggleSprite(backgroundImage, col * 20, row * 20, 0, 0, 20, 20, 2);
						layerManager.insert(rockets[1], 0);
					} else if (rockets[2] == null) {
						rockets[2] = new ToggleSprite(backgroundImage, col * 20, row * 20, 0, 0, 20, 20, 2);
						layerManager.insert(rockets[2], 0);
					} else if (rockets[4] == null) {
						rockets[4] = new ToggleSprite(backgroundImage, col * 20, row * 20, 0, 0, 20, 20, 2);
						layerManager.insert(rockets[4], 0);
					} else if (rockets[5] == null) {
						rockets[5] = new ToggleSprite(backgroundImage, col * 20, row * 20, 0, 0, 20, 20, 2);
						layerManager.insert(rockets[5], 0);
					} else if (rockets[6] == null) {
						rockets[6] = new ToggleSprite(backgroundImage, col * 20, row * 20, 0, 0, 20, 20, 2);
						layerManager.insert(rockets[6], 0);
					} else if (rockets[7] == null) {
						rockets[7] = new ToggleSprite(backgroundImage, col * 20, row * 20, 0, 0, 20, 20, 2);
						layerManager.insert(rockets[7], 0);
					} else {
						rockets[8] = new ToggleSprite(backgroundImage, col * 20, row * 20, 0, 0, 20, 20, 2);
						layerManager.insert(rockets[8], 0);
					}
				} else {
					rockets[0] = new ToggleSprite(backgroundImage, col * 20, row * 20, 0, 0, 20, 20, 4);
					layerManager.insert(rockets[0], 0);
				}
			} else if (cellCode >= 100 && cellCode < 115) {
				if (cellCode >= 100 && cellCode < 105) {
					floorLayer.setCell(col, row, randomInRange(1, 7));
				} else if (cellCode >= 105 && cellCode < 110) {
					floorLayer.setCell(col, row, randomInRange(34, 40));
				} else if (cellCode >= 110 && cellCode < 115) {
					floorLayer.setCell(col, row, randomInRange(56, 61));
				}
				if (cellCode == 100 || cellCode == 105 || cellCode == 110) {
					ToggleSprite sprite = new ToggleSprite(backgroundImage, col * 20, row * 20, 0, 0, 20, 20, 0);
					sprite.setChecked(true);
					monsters.insertElementAt(sprite, 0);
					layerManager.insert(sprite, 0);
				} else if (cellCode == 101 || cellCode == 106 || cellCode == 111) {
					ToggleSprite sprite = new ToggleSprite(backgroundImage, col * 20, row * 20, 0, 0, 20, 20, 1);
					sprite.setChecked(false);
					if (gameOver) {
						// Only the first four such monsters get values from cellCharA..D and
						// cellCharE..H; later ones get none here.
						switch (colorIndex) {
						case 1:
							sprite.levelA = cellCharA;
							sprite.levelB = cellCharE;
							break;
						case 2:
							sprite.levelA = cellCharB;
							sprite.levelB = cellCharF;
							break;
						case 3:
							sprite.levelA = cellCharC;
							sprite.levelB = cellCharG;
							break;
						case 4:
							sprite.levelA = cellCharD;
							sprite.levelB = cellCharH;
						}
						++colorIndex;
					}

					enemyCount = (char) (enemyCount + 1);
					monsters.addElement(sprite);
					layerManager.insert(sprite, 0);
				}
			} else if (cellCode >= 130 && cellCode < 250) {
				byte objCode = 0;
				if (cellCode >= 130 && cellCode < 170) {
					floorLayer.setCell(col, row, randomInRange(1, 7));
					// Each 40-code band picks a floor set, and objCode is the offset within the
					// band, 0..39, with the same meaning in all three bands.
					objCode = (byte) (cellCode - 130);
				} else if (cellCode >= 170 && cellCode < 210) {
					floorLayer.setCell(col, row, randomInRange(34, 40));
					objCode = (byte) (cellCode - 170);
				} else if (cellCode >= 210 && cellCode < 250) {
					floorLayer.setCell(col, row, randomInRange(56, 61));
					objCode = (byte) (cellCode - 210);
				}
				if (objCode <= 14) {
					wallLayer.setCell(col, row, objCode + 1);
				} else {
					switch (objCode) {
					case 15:
						wallLayer.setCell(col, row, randomInRange(16, 19));
						break;
					case 16:
					case 17:
					case 18:
						backgroundLayer.setCell(col, row, objCode - 16 + 1);
						break;
					case 19: {
						Effects2 sprite;
						(sprite = new Effects2(gridImage, col * 20, row * 20, 0, 0, 20, 20, 0, null, false, false, true))
								.power = 3;
						break;
					}
					case 20: {
						Effects2 sprite;
						(sprite = new Effects2(gridImage, col * 20, row * 20, 0, 0, 20, 20, 1, game.playerUnit, true,
								false, true)).power = 4;
						break;
					}
					case 21:
					case 22:
					case 23:
					case 24:
						// Codes 21..24 pass 0..3 as the fifth argument; codes 25..30 pass a random
						// value instead.
						Tower.spawn((int) fireRangeA, col, row, true, objCode - 21, false);
						break;
					case 25:
						Tower.spawn(2, col, row, false, randomInRange(0, 4), false);
						break;
					case 26:
						Tower.spawn(4, col, row, false, randomInRange(0, 4), false);
						break;
					case 27:
						Tower.spawn(6, col, row, false, randomInRange(0, 4), false);
						break;
					case 28:
						Tower.spawn(9, col, row, false, randomInRange(0, 4), false);
						break;
					case 29:
						Tower.spawn((int) fireRangeA, col, row, false, randomInRange(0, 4), false);
						break;
					case 30:
						Tower.spawn((int) fifteenthKeyChar, col, row, false, randomInRange(0, 4), true);
						break;
					case 31:
					case 32:
					case 33:
					case 34:
					case 35:
					case 36:
						if (!cheatsDisabled) {
							// Codes 31..39 map to 0..8.
							Explosion2.create(col, row, objCode - 31);
						}
						break;
					case 37:
					case 38:
					case 39:
						if (!cheatsDisabled) {
							Explosion2.create(col, row, objCode - 31);
						}
					}
				}
			} else if (cellCode >= 95 && cellCode <= 98) {
				if (cellCode == 95 || cellCode == 97) {
					floorLayer.setCell(col, row, randomInRange(25, 27));
				} else if (cellCode == 96 || cellCode == 98) {
					floorLayer.setCell(col, row, randomInRange(28, 30));
				}
				Effects2 sprite;
				if (cellCode == 95 || cellCode == 96) {
					(sprite = new Effects2(gridImage, col * 20, row * 20, 0, 0, 20, 20, 0, null, false, false, true))
							.power = 3;
				} else {
					(sprite = new Effects2(gridImage, col * 20, row * 20, 0, 0, 20, 20, 1, game.playerUnit, true, false,
							true)).power = 4;
				}
			}
		}

		Item.count = 0;
		Item.activeCount = 0;
		// Second pass: codes 91-94 copy the diagonal neighbour's floor tile and place an item
		for (i = 0; i < cellWidth * cellHeight; ++i) {
			row = i / cellWidth;
			col = i % cellWidth;
			switch (cellCodes[i]) {
			case 91:
			case 92:
				// This copies the cell down and to the right, which the first pass has already
				// set, so it must stay a separate later loop. A code 91..94 in the last row or
				// column asks for a cell outside the layer, and getCell throws.
				floorLayer.setCell(col, row, floorLayer.getCell(col + 1, row + 1));
				// Codes 91 and 93 pass true; 92 and 94 pass false.
				Item.place(1, col * 20, row * 20, cellCodes[i] == 91);
				break;
			case 93:
			case 94:
				floorLayer.setCell(col, row, floorLayer.getCell(col + 1, row + 1));
				Item.place(0, col * 20, row * 20, cellCodes[i] == 93);
			}
		}

		game.keyCountB = animState;
		game.slotsB = blocked + bonusA + bonusB + eighthKeyChar + hitPointsB + hitPointsC;
		game.keyCountA = levelNumber;
		game.slotsA = sixthKeyChar + enduranceStat + fifthKeyChar + firstKeyChar + agilityStat + intellectStat;
		game.levelIndex = levelIndex;
		// The number shown is levelIndex + 1, so -128 from setMapSize shows -127.
		game.message = missionTitle + " " + String.valueOf(levelIndex + 1);
		game.messageTicks = 100;
		// cellCodes is dropped here, so every call needs a fresh loadMap first.
		cellCodes = null;
		System.gc();
	}






}
