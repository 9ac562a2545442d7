import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.game.Layer;

public final class GameState {
   private static Random random = new Random();
   public static int counter = 0;
   public static int ammo = 0;
   public static char[] buffer = new char[0];
   public static int level2 = 1;
   public static int score = 0;
   public static int mapHeight = 0;
   public static int[] cellCodes;
   public static char animState;
   public static char bonusA = 0;
   public static char bonusB = 0;
   public static char blocked = 0;
   public static char phase2 = 1;
   public static char cellCharU = 0;
   public static char cellCharV = 0;
   public static char cellCharW = 0;
   public static char cellCharX = 0;
   public static char cellCharY = 0;
   public static char cellCharZ = 0;
   public static int pickupCount = 0;
   public static GameLoop game = null;
   public static String captureMessage = "\u0412\u044b \u0437\u0430\u0445\u0432\u0430\u0442\u0438\u043b\u0438 \u0444\u043b\u0430\u0433! \u0412\u043e\u0437\u0432\u0440\u0430\u0449\u0430\u0439\u0442\u0435\u0441\u044c \u043d\u0430 \u0431\u0430\u0437\u0443!";
   public static String flagOkMsg = "\u041e\u0442\u043b\u0438\u0447\u043d\u043e! \u0418\u0449\u0435\u043c \u043e\u0441\u0442\u0430\u043b\u044c\u043d\u044b\u0435 \u0444\u043b\u0430\u0433\u0438!";
   public static String flagOurMsg = "\u0424\u043b\u0430\u0433 \u043d\u0430\u0448! \u041f\u043e\u043a\u0430\u0436\u0435\u043c \u0444\u0430\u0448\u0438\u0441\u0442\u0430\u043c!";
   public static String nextFlagMsg = "\u0418\u0449\u0435\u043c \u0441\u043b\u0435\u0434\u0443\u044e\u0449\u0438\u0439 \u0444\u043b\u0430\u0433!";
   public static String bomberMessage = "\u0416\u0434\u0438\u0442\u0435 \u0431\u043e\u043c\u0431\u0430\u0440\u0434\u0438\u0440\u043e\u0432\u0449\u0438\u043a!";
   public static String emptyText = "";
   public static String pendingText = "";
   public static int cursorX = 0;
   public static int cursorY = 0;
   public static Vector monsters;
   public static ToggleSprite[] rockets;
   public static int currentLevel = -1;
   public static int frameCounter = 0;
   public static int[] levelNumbers = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
   public static int[] killTable = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
   public static String[] levelNames = new String[]{"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
   public static String levelTitle;
   public static String levelAuthor;
   public static String levelInfo1;
   public static String levelInfo2;
   public static String levelInfo3;
   public static String levelInfo4;
   public static String levelInfo5;
   public static String introText;
   public static int maxBombs = 0;
   public static int maxTanks = 0;
   public static int maxTime = 0;
   public static int maxShots = 0;
   public static String gameVersion = "0001";
   public static String buildCode = "0000";
   public static String codePrefix = "sub";
   public static String emptyString = "";
   public static String appName = "SampleStudio";
   public static String wapHost = "wap.game.example";
   public static String siteHost = "www.game.example";
   public static boolean isConnected = false;

   // Returns 1 when the mission goal is met, 2 for the pickup goal, -1 on failure, 0 otherwise.
   public static int checkPlayerState() {
      boolean check = false;
      boolean check2 = false;
      boolean check3 = false;
      boolean check4 = false;
      boolean check5 = false;
      boolean check6 = false;
      boolean countDown = false;
      switch(phase2) {
      case 1:
         if(!game.playerUnit.dead && game.countBlueC == 0 && game.slotsB == 0) {
            return 1;
         }
         break;
      case 2:
         check2 = true;
         break;
      case 3:
         check = true;
         break;
      case 4:
         if(!game.playerUnit.dead && game.countBlueC == 0 && game.slotsB == 0) {
            check2 = true;
         }
         break;
      case 5:
         if(blocked == 0) {
            check2 = true;
         }
         break;
      case 6:
         check3 = true;
         break;
      case 12:
      case 13:
      case 14:
         if(!game.playerUnit.dead && game.countBlueC == 0 && game.slotsB == 0 && game.countRedA >= phase2 - 11) {
            return 1;
         }
         break;
      case 15:
      case 16:
      case 17:
         if(game.countRedA >= phase2 - 14) {
            check2 = true;
         }
         break;
      case 20:
      case 21:
      case 22:
      case 23:
      case 24:
         if(pickupCount == 0 && !game.playerUnit.dead) {
            return 2;
         }
         break;
      case 30:
      case 31:
      case 32:
         if(pickupCount > 0 && !game.playerUnit.dead && game.countBlueC == 0 && game.slotsB == 0) {
            return 1;
         }

         if(pickupCount == 0) {
            return -1;
         }
         break;
      case 35:
      case 36:
      case 37:
         if(pickupCount > 0) {
            check3 = true;
         } else {
            return -1;
         }
         break;
      case 40:
      case 41:
      case 42:
         if(pickupCount > 0) {
            check = true;
         } else {
            return -1;
         }
         break;
      case 66:
         if(game.playerUnit.dead) {
            return 1;
         }

         if(game.slotsB < 15) {
            countDown = true;
            cursorX = ((Actor)game.playerUnit).worldX;
            cursorY = ((Actor)game.playerUnit).worldY;
         }

         if(game.slotsB == 0) {
            game.slotsB = 30;
            bonusA = 20;
            bonusB = 10;
         } else if(game.slotsB < 25) {
            animState = 7;
         }
      }

      if(!game.playerUnit.dead && game.playerUnit.index >= 0) {
         if(cellCharU > 0 || cellCharV > 0) {
            check4 = true;
         }

         if(cellCharW > 0 || cellCharX > 0) {
            check5 = true;
         }

         if(cellCharY > 0 || cellCharZ > 0) {
            check6 = true;
         }

         if(check2 && rockets[0] != null && ((Actor)game.playerUnit).getCol() == ((Actor)rockets[0]).getCol() && ((Actor)game.playerUnit).getRow() == ((Actor)rockets[0]).getRow()) {
            return 1;
         }

         if(check) {
            if(!((Block)game.playerUnit).captured && rockets[3] != null && ((Actor)game.playerUnit).getCol() == ((Actor)rockets[3]).getCol() && ((Actor)game.playerUnit).getRow() == ((Actor)rockets[3]).getRow()) {
               ((Block)game.playerUnit).captured = true;
               ((Layer)rockets[3]).setVisible(false);
               game.messageTicks = 40;
               game.message = captureMessage;
            }

            ToggleSprite base = (ToggleSprite)monsters.elementAt(0);
            if(((Block)game.playerUnit).captured && base.getCol() == ((Actor)game.playerUnit).getCol() && base.getRow() == ((Actor)game.playerUnit).getRow()) {
               return 1;
            }
         }

         if(check3) {
            boolean collected = false;

            int i;
            for(i = 1; i <= 8; ++i) {
               if(rockets[i] != null && ((Actor)game.playerUnit).getCol() == ((Actor)rockets[i]).getCol() && ((Actor)game.playerUnit).getRow() == ((Actor)rockets[i]).getRow() && ((Layer)rockets[i]).isVisible()) {
                  collected = true;
                  ((Layer)rockets[i]).setVisible(false);
               }
            }

            boolean anyLeft = false;

            for(i = 1; i <= 8; ++i) {
               if(rockets[i] != null && ((Layer)rockets[i]).isVisible()) {
                  anyLeft = true;
               }
            }

            if(collected && anyLeft) {
               game.messageTicks = 40;
               switch(randomInRange(0, 3)) {
               case 0:
                  game.message = flagOkMsg;
                  break;
               case 1:
                  game.message = flagOurMsg;
                  break;
               case 2:
                  game.message = nextFlagMsg;
               }
            }

            if(!anyLeft) {
               return 1;
            }
         }

         if(check4 && !game.dirty && rockets[1] != null && ((Actor)game.playerUnit).getCol() == ((Actor)rockets[1]).getCol() && ((Actor)game.playerUnit).getRow() == ((Actor)rockets[1]).getRow() && ((Layer)rockets[1]).isVisible()) {
            cursorX = cellCharU * 20;
            cursorY = cellCharV * 20;
            ((Layer)rockets[1]).setVisible(false);
            game.messageTicks = 60;
            game.message = bomberMessage;
            game.dirty = true;
            new MidiPlayer(9, 250L, "");
         }

         if(check5 && !game.dirty && rockets[2] != null && ((Actor)game.playerUnit).getCol() == ((Actor)rockets[2]).getCol() && ((Actor)game.playerUnit).getRow() == ((Actor)rockets[2]).getRow() && ((Layer)rockets[2]).isVisible()) {
            cursorX = cellCharW * 20;
            cursorY = cellCharX * 20;
            ((Layer)rockets[2]).setVisible(false);
            game.messageTicks = 60;
            game.message = bomberMessage;
            game.dirty = true;
            new MidiPlayer(9, 250L, "");
         }

         if(check6 && !game.dirty && rockets[4] != null && ((Actor)game.playerUnit).getCol() == ((Actor)rockets[4]).getCol() && ((Actor)game.playerUnit).getRow() == ((Actor)rockets[4]).getRow() && ((Layer)rockets[4]).isVisible()) {
            cursorX = cellCharY * 20;
            cursorY = cellCharZ * 20;
            ((Layer)rockets[4]).setVisible(false);
            game.messageTicks = 60;
            game.message = bomberMessage;
            game.dirty = true;
            new MidiPlayer(9, 250L, "");
         }

         if(countDown && !game.dirty) {
            game.dirty = true;
            new MidiPlayer(9, 250L, "20");
         }

         return 0;
      } else {
         return -1;
      }
   }

   public static void loadLevel(int level) {
      String data = readResource("/numbers.dat");
      StringBuffer remaining = new StringBuffer(data);
      currentLevel = level;
      writeIntRecord("options", 8, currentLevel);
      introText = "";
      int lineIndex = -1;

      int pos;
      int checksum;
      int j;
      while((pos = remaining.toString().indexOf('\n')) != -1) {
         ++lineIndex;
         StringBuffer line = new StringBuffer(remaining.toString().substring(0, pos - 1));
         remaining.delete(0, pos + 1);
         if((pos = line.toString().indexOf(59)) != -1) {
            String numberText = line.toString().substring(0, pos);
            line.delete(0, pos + 1);
            levelNumbers[lineIndex] = Integer.parseInt(numberText);
            checksum = 0;

            // rotate left by one bit and xor in each character
            for(j = 0; j < line.length(); ++j) {
               pos = line.charAt(j);
               checksum = ((checksum << 1 | (checksum & 128) >> 7) & 255 ^ pos & 255) & 255;
            }

            killTable[lineIndex] = checksum << 4;
            if((pos = line.toString().indexOf(59)) != -1) {
               levelNames[lineIndex] = line.toString().substring(0, pos);
               line.delete(0, pos + 1);
               if(levelNames[lineIndex].compareTo("method1") == 0) {
                  levelNames[lineIndex] = "";
                  if((pos = line.toString().indexOf(59)) != -1) {
                     introText = line.toString().substring(0, pos);
                     line.delete(0, pos + 1);
                  }
               } else if(lineIndex == level && (pos = line.toString().indexOf(59)) != -1) {
                  levelTitle = line.toString().substring(0, pos);
                  line.delete(0, pos + 1);
                  if((pos = line.toString().indexOf(59)) != -1) {
                     levelAuthor = line.toString().substring(0, pos);
                     line.delete(0, pos + 1);
                     if((pos = line.toString().indexOf(59)) != -1) {
                        levelInfo1 = line.toString().substring(0, pos);
                        line.delete(0, pos + 1);
                        if((pos = line.toString().indexOf(59)) != -1) {
                           levelInfo2 = line.toString().substring(0, pos);
                           line.delete(0, pos + 1);
                           if((pos = line.toString().indexOf(59)) != -1) {
                              levelInfo3 = line.toString().substring(0, pos);
                              line.delete(0, pos + 1);
                              if((pos = line.toString().indexOf(59)) != -1) {
                                 line.toString().substring(0, pos);
                                 line.delete(0, pos + 1);
                                 if((pos = line.toString().indexOf(59)) != -1) {
                                    levelInfo4 = line.toString().substring(0, pos);
                                    line.delete(0, pos + 1);
                                    if((pos = line.toString().indexOf(59)) != -1) {
                                       levelInfo5 = line.toString().substring(0, pos);
                                       line.delete(0, pos + 1);
                                       if((pos = line.toString().indexOf(59)) != -1) {
                                          line.toString().substring(0, pos);
                                          line.delete(0, pos + 1);
                                          if((pos = line.toString().indexOf(59)) != -1) {
                                             maxTanks = Integer.parseInt(line.toString().substring(0, pos));
                                             line.delete(0, pos + 1);
                                             if((pos = line.toString().indexOf(59)) != -1) {
                                                maxShots = Integer.parseInt(line.toString().substring(0, pos));
                                                line.delete(0, pos + 1);
                                                if((pos = line.toString().indexOf(59)) != -1) {
                                                   maxBombs = Integer.parseInt(line.toString().substring(0, pos));
                                                   line.delete(0, pos + 1);
                                                   if((pos = line.toString().indexOf(59)) != -1) {
                                                      maxTime = Integer.parseInt(line.toString().substring(0, pos));
                                                      line.delete(0, pos + 1);
                                                   }
                                                }
                                             }
                                          }
                                       }
                                    }
                                 }
                              }
                           }
                        }
                     }
                  }
               }
            }
         }
      }

      frameCounter = lineIndex + 1;
      String intro = replaceStringToken("", introText, pendingText);
      emptyText = replaceStringToken("", countrySearchText, intro);
   }

   public static void loadParams() {
      String data = readResource("/parnum.dat");
      StringBuffer remaining = new StringBuffer(data);
      int lineIndex = -1;

      int pos;
      int j;
      while((pos = remaining.toString().indexOf('\n')) != -1) {
         ++lineIndex;
         StringBuffer line = new StringBuffer(remaining.toString().substring(0, pos - 1));
         remaining.delete(0, pos + 1);
         if((pos = line.toString().indexOf(59)) != -1) {
            line.toString().substring(0, pos);
            line.delete(0, pos + 1);

            for(j = 0; j < line.length(); ++j) {
               line.charAt(j);
            }

            if(lineIndex == 0) {
               if((pos = line.toString().indexOf(59)) != -1) {
                  gameVersion = line.toString().substring(0, pos);
                  line.delete(0, pos + 1);
                  if((pos = line.toString().indexOf(59)) != -1) {
                     appName = line.toString().substring(0, pos);
                     line.delete(0, pos + 1);
                     if((pos = line.toString().indexOf(59)) != -1) {
                        siteHost = line.toString().substring(0, pos);
                        line.delete(0, pos + 1);
                        if((pos = line.toString().indexOf(59)) != -1) {
                           wapHost = line.toString().substring(0, pos);
                           line.delete(0, pos + 1);
                           if((pos = line.toString().indexOf(59)) != -1) {
                              line.toString().substring(0, pos);
                              line.delete(0, pos + 1);
                              if((pos = line.toString().indexOf(59)) != -1) {
                                 String flag = line.toString().substring(0, pos);
                                 isConnected = flag.compareTo("") == 0;
                                 line.delete(0, pos + 1);
                              }
                           }
                        }
                     }
                  }
               }
            } else if(lineIndex == 1 && (pos = line.toString().indexOf(59)) != -1) {
               codePrefix = line.toString().substring(0, pos);
               line.delete(0, pos + 1);
               if((pos = line.toString().indexOf(59)) != -1) {
                  buildCode = line.toString().substring(0, pos);
                  line.delete(0, pos + 1);
                  if(buildCode.compareTo("0000") == 0) {
                     emptyString = "";
                  } else {
                     emptyString = codePrefix + buildCode;
                  }
               }
            }
         }
      }

      frameCounter = lineIndex + 1;
   }

   public static String replaceIntToken(String token, String text, int value) {
      int pos;
      return (pos = text.indexOf(token)) > 0?text.substring(0, pos) + String.valueOf(value) + text.substring(pos + token.length()):text;
   }

   public static String replaceStringToken(String token, String text, String value) {
      int pos;
      return (pos = text.indexOf(token)) > 0?text.substring(0, pos) + value + text.substring(pos + token.length()):text;
   }

   public static String replaceSizeToken(String token, String text, int size) {
      int pos;
      if((pos = text.indexOf(token)) > 0) {
         String unit = "";
         int fraction = 0;
         if(size > 1024) {
            fraction = size % 1024 / 100;
            size /= 1024;
            unit = "";
         }

         if(size > 1024) {
            fraction = size % 1024 / 100;
            size /= 1024;
            unit = "";
         }

         String number = fraction == 0?String.valueOf(size):String.valueOf(size) + "." + fraction;
         String formatted = number + " " + unit;
         return text.substring(0, pos) + formatted + text.substring(pos + token.length());
      } else {
         return text;
      }
   }
}
