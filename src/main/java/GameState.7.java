import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameState {
    private static Random random = new Random();
    public static int counter = 0;
    public static int score = 0;
    public static Image blankImage = null;
    public static Sprite fontSprite = null;
    public static Image forestImage = null;
    public static Sprite iconSprite = null;
    /**
     * Must be set before drawText, which reads its height.
     */
    public static TankGameCanvas canvas = null;
    /**
     * Vertical step between lines in drawText; with 0, every line would land on the same row.
     */
    public static int lineHeight = 0;
    public static int lineCount = 0;

    /**
     * Draws str with fontSprite starting at (startx, starty) and returns a y (see the end). In the
     * text, '~' forces a break, '#' plus a character picks a two-frame glyph, an icon, an image or
     * a style, and '^' plus a character picks an iconSprite frame. With centered, startx is the
     * centre of every line.
     */
    public static int drawText(String str, Graphics g, int area_width, int startx, int starty, int textStyle, boolean useFontWidths, boolean centered) {
        int startpos;
        int dx;
        int pass;
        // str must not be null. An empty string draws nothing and returns 0 rather than starty.
        if(str.length() <= 0) {
            return 0;
        } else {
            startpos = 0;
            int startpos1;
            // Only the part before the first '|' is drawn. A '|' at index 0 is kept and drawn with
            // the default glyph.
            if((startpos1 = str.indexOf("|")) > 0) {
                str = str.substring(startpos, startpos1);
            }

            // A single leading '_' is dropped; a '_' elsewhere is a 5-px gap.
            if(str.charAt(0) == 95) {
                str = str.substring(1);
            }

            // canvas must be set before the first call, as its height limits which rows are
            // painted.
            int canvas_height = ((Canvas)canvas).getHeight();
            int maxlen = str.length();
            int specialColorFrame = -1;
            int specialColorWidth = 21;
            int symbol = 0;
            int xPos = startx;
            int yPos = starty;
            int widthCur = 0;
            // widths of the lines, measured in the first pass when centering
            int[] xx = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                    0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                    0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                    0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
            // line indexes xx, so centered text must fit in 70 lines, or
            // ArrayIndexOutOfBoundsException is thrown.
            int line = 0;
            boolean skipChar = false;
            // Left-aligned text runs only pass 1. Centered pass 0 starts at x = 0, so xPos ends
            // each line as a plain width.
            startpos = 1;
            // centered text takes two passes: pass 0 measures, pass 1 draws
            if(centered) {
                startpos = 0;
                xPos = 0;
            }

            // fontSprite is used below without further null checks, so it must be set once this
            // returns.
            if(fontSprite == null) {
                loadImages2();
            }

            for(pass = startpos; pass <= 1; ++pass) {
                line = 0;
                yPos = starty;
                if(pass == 1) {
                    if(centered) {
                        // xx[0] came from pass 0, so the first line is centred on startx; startx
                        // 88 and width 60 start at 58.
                        xPos = startx - xx[0] / 2;
                        ++line;
                    } else {
                        xPos = startx;
                    }
                }

                for(dx = 0; dx <= maxlen - 1; ++dx) {
                    // symbol is declared outside the loop, so here it still holds the first half's
                    // frame.
                    if(skipChar) {
                        // second half of a two-frame glyph
                        ++symbol;
                        skipChar = false;
                    } else {
                        // Glyph numbers: Cyrillic capitals 0..28 and small letters 29..60, digits
                        // 61..70, punctuation 71..89, 'A'..'Z' 90..115, 'a'..'z' 116..141, and
                        // two-frame glyphs from '#' 142..179. Negative values are layout codes: -1
                        // space, -2 '~' line break, -3 '_'.
                        switch(str.charAt(dx)) {
                            case 32:
                                symbol = -1;
                                break;
                            case 33:
                                symbol = 78;
                                break;
                            case 34:
                            case 39:
                                symbol = 89;
                                break;
                            case 35:
                                // '#' must not be the last character, or charAt(dx + 1) throws
                                // StringIndexOutOfBoundsException. Pairs that map to a glyph draw
                                // two consecutive frames. For example, "#*" draws 154 then 155,
                                // and the '*' is consumed through skipChar.
                                switch(str.charAt(dx + 1)) {
                                    case 42:
                                        symbol = 154;
                                        skipChar = true;
                                        break;
                                    case 48:
                                        symbol = 158;
                                        skipChar = true;
                                        break;
                                    case 49:
                                        symbol = 160;
                                        skipChar = true;
                                        break;
                                    case 50:
                                        symbol = 170;
                                        skipChar = true;
                                        break;
                                    case 51:
                                        symbol = 162;
                                        skipChar = true;
                                        break;
                                    case 52:
                                        symbol = 172;
                                        skipChar = true;
                                        break;
                                    case 53:
                                        symbol = 174;
                                        skipChar = true;
                                        break;
                                    case 54:
                                        symbol = 176;
                                        skipChar = true;
                                        break;
                                    case 55:
                                        symbol = 164;
                                        skipChar = true;
                                        break;
                                    case 56:
                                        symbol = 178;
                                        skipChar = true;
                                        break;
                                    case 57:
                                        symbol = 166;
                                        skipChar = true;
                                        break;
                                    case 62:
                                        symbol = 150;
                                        skipChar = true;
                                        break;
                                    case 70:
                                        symbol = 152;
                                        skipChar = true;
                                        break;
                                    case 74:
                                        symbol = 146;
                                        skipChar = true;
                                        break;
                                    case 76:
                                        symbol = 142;
                                        skipChar = true;
                                        break;
                                    case 82:
                                        symbol = 144;
                                        skipChar = true;
                                        break;
                                    case 84:
                                        symbol = 168;
                                        skipChar = true;
                                        break;
                                    case 35:
                                        symbol = 156;
                                        skipChar = true;
                                        break;
                                    case 60:
                                        symbol = 148;
                                        skipChar = true;
                                        break;
                                    case 100:
                                        // Command pairs step dx past their letter and continue, so
                                        // they add no glyph and no gap.
                                        ++dx;
                                        if(pass == 1) {
                                            // The image is loaded once and kept in forestImage for
                                            // later calls.
                                            if(forestImage == null) {
                                                try {
                                                    forestImage = Image.createImage("/dj_logo.png");
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                }
                                            }

                                            // Anchor 17 is Graphics.HCENTER | Graphics.TOP, so the
                                            // image is centred on area_width / 2 - 3 with its top
                                            // 10 px above yPos.
                                            g.drawImage(forestImage, area_width / 2 - 3, yPos - 10, 17);
                                            // Text resumes at the image's bottom edge: with yPos
                                            // 100 and a 50-px image, it is drawn from 90 and yPos
                                            // becomes 140.
                                            yPos += forestImage.getHeight() - 10;
                                        }
                                        continue;
                                    case 102:
                                        ++dx;
                                        if(pass == 1) {
                                            // iconSprite has no null check, so it must be set
                                            // before text with '#f', '#m' or '^' codes is drawn.
                                            iconSprite.setFrame(1);
                                            iconSprite.setPosition(xPos, yPos - 8);
                                            iconSprite.paint(g);
                                        }

                                        // Icon widths are added in both passes, so pass 0 measures
                                        // what pass 1 draws.
                                        xPos += 19;
                                        continue;
                                    case 109:
                                        ++dx;
                                        if(pass == 1) {
                                            iconSprite.setFrame(0);
                                            iconSprite.setPosition(xPos, yPos - 8);
                                            iconSprite.paint(g);
                                        }

                                        xPos += 20;
                                        continue;
                                    case 114:
                                        ++dx;
                                        if(pass == 1) {
                                            // Styles change only in pass 1, since widths come from
                                            // emptyChars by glyph number alone. A style holds
                                            // until the next '#r', '#t' or '#w' or the end of the
                                            // call.
                                            textStyle = 1;
                                        }
                                        continue;
                                    case 115:
                                        ++dx;
                                        if(pass == 1) {
                                            // blankImage is centred on area_width / 2; xPos and
                                            // yPos stay put.
                                            g.drawImage(blankImage, area_width / 2, yPos, 17);
                                        }
                                        continue;
                                    case 116:
                                        ++dx;
                                        if(pass == 1) {
                                            textStyle = 2;
                                        }
                                        continue;
                                    case 119:
                                        ++dx;
                                        if(pass == 1) {
                                            textStyle = 0;
                                        }
                                        continue;
                                }
                                // A '#' followed by an unlisted character arrives here with symbol
                                // left from the previous character, so that glyph or gap is
                                // repeated and the following character is read normally.
                                break;
                            case 36:
                                symbol = 86;
                                break;
                            case 37:
                                symbol = 80;
                                break;
                            case 38:
                                symbol = 87;
                                break;
                            case 40:
                                symbol = 76;
                                break;
                            case 41:
                                symbol = 77;
                                break;
                            case 42:
                                symbol = 88;
                                // The 2-px shift applies in both passes, so it counts toward the
                                // measured width.
                                xPos += 2;
                                break;
                            case 43:
                                symbol = 72;
                                break;
                            case 44:
                                symbol = 74;
                                break;
                            case 45:
                                symbol = 71;
                                break;
                            case 46:
                                symbol = 75;
                                break;
                            case 48:
                                symbol = 61;
                                break;
                            case 49:
                                symbol = 62;
                                break;
                            case 50:
                                symbol = 63;
                                break;
                            case 51:
                                symbol = 64;
                                break;
                            case 52:
                                symbol = 65;
                                break;
                            case 53:
                                symbol = 66;
                                break;
                            case 54:
                                symbol = 67;
                                break;
                            case 55:
                                symbol = 68;
                                break;
                            case 56:
                                symbol = 69;
                                break;
                            case 57:
                                symbol = 70;
                                break;
                            case 58:
                                symbol = 84;
                                break;
                            case 60:
                                symbol = 82;
                                break;
                            case 61:
                                symbol = 73;
                                break;
                            case 62:
                                symbol = 83;
                                break;
                            case 63:
                                symbol = 79;
                                break;
                            case 64:
                                symbol = 85;
                                break;
                            case 65:
                                symbol = 90;
                                break;
                            case 66:
                                symbol = 91;
                                break;
                            case 67:
                                symbol = 92;
                                break;
                            case 68:
                                symbol = 93;
                                break;
                            case 69:
                                symbol = 94;
                                break;
                            case 70:
                                symbol = 95;
                                break;
                            case 71:
                                symbol = 96;
                                break;
                            case 72:
                                symbol = 97;
                                break;
                            case 73:
                                symbol = 98;
                                break;
                            case 74:
                                symbol = 99;
                                break;
                            case 75:
                                symbol = 100;
                                break;
                            case 76:
                                symbol = 101;
                                break;
                            case 77:
                                symbol = 102;
                                break;
                            case 78:
                                symbol = 103;
                                break;
                            case 79:
                                symbol = 104;
                                break;
                            case 80:
                                symbol = 105;
                                break;
                            case 81:
                                symbol = 106;
                                break;
                            case 82:
                                symbol = 107;
                                break;
                            case 83:
                                symbol = 108;
                                break;
                            case 84:
                                symbol = 109;
                                break;
                            case 85:
                                symbol = 110;
                                break;
                            case 86:
                                symbol = 111;
                                break;
                            case 87:
                                symbol = 112;
                                break;
                            case 88:
                                symbol = 113;
                                break;
                            case 89:
                                symbol = 114;
                                break;
                            case 90:
                                symbol = 115;
                                break;
                            case 92:
                                symbol = 81;
                                break;
                            // '^' must not be the last character, or charAt(dx + 1) throws
                            // StringIndexOutOfBoundsException.
                            case 94:
                                // inline icon: the next character selects the frame of iconSprite
                                switch(str.charAt(dx + 1)) {
                                    // These cases fall through on purpose. Each one claims
                                    // specialColorFrame only while it is still -1, so the first
                                    // matching case sets the frame and the rest pass down to the
                                    // shared drawing code under case 121. A case ending in break
                                    // would skip that code.
                                    case 48:
                                        specialColorFrame = 0;
                                        specialColorWidth = 21;
                                    case 49:
                                        if(specialColorFrame == -1) {
                                            specialColorFrame = 1;
                                            specialColorWidth = 21;
                                        }

                                    case 50:
                                        if(specialColorFrame == -1) {
                                            specialColorFrame = 2;
                                        }

                                    case 51:
                                        if(specialColorFrame == -1) {
                                            specialColorFrame = 3;
                                        }

                                    case 52:
                                        if(specialColorFrame == -1) {
                                            specialColorFrame = 4;
                                        }

                                    case 53:
                                        if(specialColorFrame == -1) {
                                            specialColorFrame = 5;
                                        }

                                    case 54:
                                        if(specialColorFrame == -1) {
                                            specialColorFrame = 6;
                                        }

                                    case 55:
                                        if(specialColorFrame == -1) {
                                            specialColorFrame = 7;
                                        }

                                    case 56:
                                        if(specialColorFrame == -1) {
                                            specialColorFrame = 8;
                                        }

                                    case 57:
                                        if(specialColorFrame == -1) {
                                            specialColorFrame = 9;
                                        }

                                    // Letter codes do not number evenly: 'a'..'d' give frames
                                    // 10..13, 'e' 15, 'f' 16, and 'g'..'y' 18..36.
                                    case 97:
                                        if(specialColorFrame == -1) {
                                            specialColorFrame = 10;
                                        }

                                    case 98:
                                        if(specialColorFrame == -1) {
                                            specialColorFrame = 11;
                                        }

                                    case 99:
                                        if(specialColorFrame == -1) {
                                            specialColorFrame = 12;
                                        }

                                    case 100:
                                        if(specialColorFrame == -1) {
                                            specialColorFrame = 13;
                                        }

                                    case 101:
                                        if(specialColorFrame == -1) {
                                            specialColorFrame = 15;
                                        }

                                    case 102:
                                        if(specialColorFrame == -1) {
                                            specialColorFrame = 16;
                                        }

                                    case 103:
                                        if(specialColorFrame == -1) {
                                            specialColorFrame = 18;
                                        }

                                    case 104:
                                        if(specialColorFrame == -1) {
                                            specialColorFrame = 19;
                                        }

                                    case 105:
                                        if(specialColorFrame == -1) {
                                            specialColorFrame = 20;
                                        }

                                    case 106:
                                        if(specialColorFrame == -1) {
                                            specialColorFrame = 21;
                                        }

                                    case 107:
                                        if(specialColorFrame == -1) {
                                            specialColorFrame = 22;
                                        }

                                    case 108:
                                        if(specialColorFrame == -1) {
                                            specialColorFrame = 23;
                                        }

                                    case 109:
                                        if(specialColorFrame == -1) {
                                            specialColorFrame = 24;
                                        }

                                    case 110:
                                        if(specialColorFrame == -1) {
                                            specialColorFrame = 25;
                                        }

                                    case 111:
                                        if(specialColorFrame == -1) {
                                            specialColorFrame = 26;
                                        }

                                    case 112:
                                        if(specialColorFrame == -1) {
                                            specialColorFrame = 27;
                                        }

                                    case 113:
                                        if(specialColorFrame == -1) {
                                            specialColorFrame = 28;
                                        }

                                    case 114:
                                        if(specialColorFrame == -1) {
                                            specialColorFrame = 29;
                                        }

                                    // 's' and 't' are 14 px wide and 'u' is 6 px; every other code
                                    // keeps 21. Example: "^u" paints frame 32 and moves xPos by 6.
                                    case 115:
                                        if(specialColorFrame == -1) {
                                            specialColorFrame = 30;
                                            specialColorWidth = 14;
                                        }

                                    case 116:
                                        if(specialColorFrame == -1) {
                                            specialColorFrame = 31;
                                            specialColorWidth = 14;
                                        }

                                    case 117:
                                        if(specialColorFrame == -1) {
                                            specialColorFrame = 32;
                                            specialColorWidth = 6;
                                        }

                                    case 118:
                                        if(specialColorFrame == -1) {
                                            specialColorFrame = 33;
                                            specialColorWidth = 21;
                                        }

                                    case 119:
                                        if(specialColorFrame == -1) {
                                            specialColorFrame = 34;
                                            specialColorWidth = 21;
                                        }

                                    case 120:
                                        if(specialColorFrame == -1) {
                                            specialColorFrame = 35;
                                            specialColorWidth = 21;
                                        }

                                    case 121:
                                        if(specialColorFrame == -1) {
                                            specialColorFrame = 36;
                                            specialColorWidth = 21;
                                        }

                                        ++dx;
                                        // Frame 0 is never painted here, so '^0' only leaves a
                                        // 21-px gap; '#m' is the path that paints iconSprite frame
                                        // 0.
                                        if(pass == 1 && specialColorFrame != 0) {
                                            iconSprite.setFrame(specialColorFrame);
                                            iconSprite.setPosition(xPos, yPos - 8);
                                            iconSprite.paint(g);
                                        }

                                        // Both are reset because the guards above test for -1, and
                                        // the next '^' must start from the default width of 21.
                                        xPos += specialColorWidth;
                                        specialColorWidth = 21;
                                        specialColorFrame = -1;
                                        continue;
                                    // An unlisted character after '^' leaves symbol as the
                                    // previous character set it, so that glyph or gap is repeated;
                                    // the unlisted character is then read normally on the next
                                    // step.
                                    default:
                                        break;
                                }
                                break;
                            case 95:
                                symbol = -3;
                                break;
                            case 97:
                                symbol = 116;
                                break;
                            case 98:
                                symbol = 117;
                                break;
                            case 99:
                                symbol = 118;
                                break;
                            case 100:
                                symbol = 119;
                                break;
                            case 101:
                                symbol = 120;
                                break;
                            case 102:
                                symbol = 121;
                                break;
                            case 103:
                                symbol = 122;
                                break;
                            case 104:
                                symbol = 123;
                                break;
                            case 105:
                                symbol = 124;
                                break;
                            case 106:
                                symbol = 125;
                                break;
                            case 107:
                                symbol = 126;
                                break;
                            case 108:
                                symbol = 127;
                                break;
                            case 109:
                                symbol = 128;
                                break;
                            case 110:
                                symbol = 129;
                                break;
                            case 111:
                                symbol = 130;
                                break;
                            case 112:
                                symbol = 131;
                                break;
                            case 113:
                                symbol = 132;
                                break;
                            case 114:
                                symbol = 133;
                                break;
                            case 115:
                                symbol = 134;
                                break;
                            case 116:
                                symbol = 135;
                                break;
                            case 117:
                                symbol = 136;
                                break;
                            case 118:
                                symbol = 137;
                                break;
                            case 119:
                                symbol = 138;
                                break;
                            case 120:
                                symbol = 139;
                                break;
                            case 121:
                                symbol = 140;
                                break;
                            case 122:
                                symbol = 141;
                                break;
                            case 126:
                                symbol = -2;
                                break;
                            // 1025 shares glyph 5 with 1045, and 1105 shares 34 with 1077. 1066
                            // and 1068 have no case and take the default frame 71.
                            case 1025:
                            case 1045:
                                symbol = 5;
                                break;
                            case 1040:
                                symbol = 0;
                                break;
                            case 1041:
                                symbol = 1;
                                break;
                            case 1042:
                                symbol = 2;
                                break;
                            case 1043:
                                symbol = 3;
                                break;
                            case 1044:
                                symbol = 4;
                                break;
                            case 1046:
                                symbol = 6;
                                break;
                            case 1047:
                                symbol = 7;
                                break;
                            case 1048:
                                symbol = 8;
                                break;
                            case 1049:
                                symbol = 8;
                                // Code point 1049 reuses glyph 8, as 1048 does, and paints frame
                                // 71 first as an overlay 1 px right and 6 px up.
                                if(pass == 1) {
                                    fontSprite.setFrame(symbol + 63);
                                    fontSprite.setPosition(xPos + 1, yPos - 6);
                                    fontSprite.paint(g);
                                }
                                break;
                            case 1050:
                                symbol = 9;
                                break;
                            case 1051:
                                symbol = 10;
                                break;
                            case 1052:
                                symbol = 11;
                                break;
                            case 1053:
                                symbol = 12;
                                break;
                            case 1054:
                                symbol = 13;
                                break;
                            case 1055:
                                symbol = 14;
                                break;
                            case 1056:
                                symbol = 15;
                                break;
                            case 1057:
                                symbol = 16;
                                break;
                            case 1058:
                                symbol = 17;
                                break;
                            case 1059:
                                symbol = 18;
                                break;
                            case 1060:
                                symbol = 19;
                                break;
                            case 1061:
                                symbol = 20;
                                break;
                            case 1062:
                                symbol = 21;
                                break;
                            case 1063:
                                symbol = 22;
                                break;
                            case 1064:
                                symbol = 23;
                                break;
                            case 1065:
                                symbol = 24;
                                break;
                            case 1067:
                                symbol = 25;
                                break;
                            case 1069:
                                symbol = 26;
                                break;
                            case 1070:
                                symbol = 27;
                                break;
                            case 1071:
                                symbol = 28;
                                break;
                            case 1072:
                                symbol = 29;
                                break;
                            case 1073:
                                symbol = 30;
                                break;
                            case 1074:
                                symbol = 31;
                                break;
                            case 1075:
                                symbol = 32;
                                break;
                            case 1076:
                                symbol = 33;
                                break;
                            case 1077:
                            case 1105:
                                symbol = 34;
                                break;
                            case 1078:
                                symbol = 35;
                                break;
                            case 1079:
                                symbol = 36;
                                break;
                            case 1080:
                                symbol = 37;
                                break;
                            case 1081:
                                symbol = 38;
                                break;
                            case 1082:
                                symbol = 39;
                                break;
                            case 1083:
                                symbol = 40;
                                break;
                            case 1084:
                                symbol = 41;
                                break;
                            case 1085:
                                symbol = 42;
                                break;
                            case 1086:
                                symbol = 43;
                                break;
                            case 1087:
                                symbol = 44;
                                break;
                            case 1088:
                                symbol = 45;
                                break;
                            case 1089:
                                symbol = 46;
                                break;
                            case 1090:
                                symbol = 47;
                                break;
                            case 1091:
                                symbol = 48;
                                break;
                            case 1092:
                                symbol = 49;
                                break;
                            case 1093:
                                symbol = 50;
                                break;
                            case 1094:
                                symbol = 51;
                                break;
                            case 1095:
                                symbol = 52;
                                break;
                            case 1096:
                                symbol = 53;
                                break;
                            case 1097:
                                symbol = 54;
                                break;
                            case 1098:
                                symbol = 55;
                                break;
                            case 1099:
                                symbol = 56;
                                break;
                            case 1100:
                                symbol = 57;
                                break;
                            case 1101:
                                symbol = 58;
                                break;
                            case 1102:
                                symbol = 59;
                                break;
                            case 1103:
                                symbol = 60;
                                break;
                            default:
                                // Any character without a case is drawn as frame 71, the same
                                // frame as '-'.
                                symbol = 71;
                                break;
                        }
                    }

                    if(symbol >= 0) {
                        // Rows outside -10..canvas_height are not painted, but xPos still advances
                        // below, so breaks fall in the same places for scrolled text.
                        if(pass == 1 && yPos > -10 && yPos < canvas_height) {
                            // Only glyphs 0..141 have styled copies. Style 1 adds 180 and style 2
                            // adds 322 (180 + 142), so 'A' (90) becomes frame 270 or 412. Once
                            // style 2 is used, fontSprite needs at least 464 frames, since
                            // Sprite.setFrame throws on a frame out of range.
                            if(symbol <= 141) {
                                switch(textStyle) {
                                    case 0:
                                        fontSprite.setFrame(symbol);
                                        break;
                                    case 1:
                                        fontSprite.setFrame(symbol + 180);
                                        break;
                                    case 2:
                                        if(symbol <= 141) {
                                            fontSprite.setFrame(symbol + 180 + 142);
                                        } else {
                                            fontSprite.setFrame(symbol + 180);
                                        }
                                        break;
                                    default:
                                        break;
                                }

                                fontSprite.setPosition(xPos, yPos);
                            } else {
                                fontSprite.setFrame(symbol);
                                fontSprite.setPosition(xPos, yPos - 1);
                                if(textStyle == 0) {
                                    g.setColor(200, 0, 0);
                                    g.fillRect(xPos, yPos - 1, emptyChars[symbol] + 1, 12);
                                }
                            }

                            fontSprite.paint(g);
                        }

                        // emptyChars is indexed by glyph number, so it needs entries up to 179.
                        // Each glyph is followed by a 1-px gap.
                        xPos += emptyChars[symbol] + 1;
                    } else if(!centered) {
                        // The next word runs to the next space or the end of the text, estimated
                        // at 6 px per character plus 3. The right limit is area_width as an
                        // absolute x, not startx + area_width. Example: xPos 100, area_width 120
                        // and a 4-character word give 27 > 20, so the line breaks. A space just
                        // before '~' never breaks here, so the '~' gives one break, not two.
                        if((startpos1 = str.indexOf(' ', dx + 1)) == -1) {
                            startpos1 = maxlen;
                        }

                        // wrap when the next word does not fit, or on '~'
                        if((startpos1 - dx - 1) * 6 + 3 > area_width - xPos && str.charAt(dx + 1) != 126) {
                            xPos = startx;
                            yPos += lineHeight;
                            ++line;
                        } else if(symbol == -2) {
                            xPos = startx;
                            yPos += lineHeight;
                            ++line;
                        } else {
                            xPos += 5;
                        }
                    } else if(useFontWidths) {
                        // Pass 0 uses the same break rule as left-aligned text but measures from x
                        // = 0, so area_width acts as the line width. Each finished line's width,
                        // minus the trailing 1-px gap, goes into xx.
                        if(pass == 0) {
                            if((startpos1 = str.indexOf(' ', dx + 1)) == -1) {
                                startpos1 = maxlen;
                            }

                            if((startpos1 - dx - 1) * 6 + 3 > area_width - xPos && str.charAt(dx + 1) != 126) {
                                xx[line] = xPos - 1;
                                xPos = 0;
                                yPos += lineHeight;
                                ++line;
                                if(str.charAt(dx + 1) == 126) {
                                    ++dx;
                                }
                            } else if(symbol == -2) {
                                xx[line] = xPos - 1;
                                xPos = 0;
                                yPos += lineHeight;
                                ++line;
                            } else {
                                xPos += 5;
                            }
                        } else if(xPos + 3 >= startx + xx[line - 1] / 2) {
                            xPos = startx - xx[line] / 2;
                            yPos += lineHeight;
                            ++line;
                        } else if(symbol == -1 || symbol == -3) {
                            xPos += 5;
                        }
                    } else {
                        // Without useFontWidths, centered text never breaks. Every gap adds 5 px,
                        // and pass 0 ends with the whole width in xx[0].
                        xPos += 5;
                    }
                }

                // The last line has no break after it, so its width is stored here.
                if(pass == 0) {
                    xx[line] = xPos - 1;
                }
            }

            // For centered text, line counts from 1 in pass 1, so lineCount is the number of
            // lines. For left-aligned text it is the number of breaks.
            lineCount = line;
            // This is the top y of the last line, moved by any '#d' images, not the bottom of the
            // text.
            return yPos;
        }
    }

    /**
     * curr_y is passed to drawText as startx and from_y as starty. touch_x is added to the
     * returned y as extra height below the last line. Returns drawText's result.
     */
    public static int drawScrollableText(String str, Graphics g, int area_width, int area_height, int touch_x, int from_y, int curr_y, int to_y, boolean isBold, boolean mainMenu, boolean isList) {
        int l = 0;
        // Text is centred only for mainMenu. Other text is narrowed by 7 px, which keeps it off
        // the 3-px bar at area_width - 3. isBold selects style 1.
        int y = drawText(str, g, area_width - (mainMenu?0:7), curr_y, from_y, isBold?1:0, true, mainMenu);
        // The handle is one eighth of the area height, e.g. 40 px for 320.
        int handle_y = area_height / 8;
        int handle_pos = 0;
        if(y + touch_x > area_height) {
            // The denominator equals the overflow before scrolling, because y drops by the same
            // amount as from_y. So the handle runs from 0 at from_y == to_y to the bottom once the
            // scroll reaches that overflow. Example: area_height 320, to_y 40, from_y -60, y 440
            // and touch_x 20 give 280 * 100 / 240 = 116.
            handle_pos = (area_height - handle_y) * (to_y - from_y) / (y + touch_x - from_y - area_height + to_y);
        } else {
            // Text that ends inside the area puts the handle at the bottom, the same place as the
            // fully scrolled position.
            handle_pos = area_height - handle_y;
        }

        // scroll bar
        if(isList && (y + touch_x > area_height || from_y < to_y)) {
            g.setColor(50, 0, 0);
            g.fillRect(area_width - 3, 0, 3, area_height);
            g.setColor(255, 255, 255);
            g.fillRect(area_width - 3, handle_pos, 2, handle_y);
        }

        // This must come after drawText: it blanks the band above to_y - 5 so lines scrolled above
        // it are hidden. It stops 3 px short of the right edge so the bar stays visible.
        if(to_y > 30) {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, area_width - 3, to_y - 5);
        }

        return y;
    }

}
