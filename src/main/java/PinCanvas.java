/*
 * Runs a full-screen digit-entry screen in one of two modes chosen by the constructor flag: a
 * free-length number that starts with "+", or an eight-digit registration key. keyPressed edits
 * digits and calls submit, and paint redraws from digits and stage. submit either hands control
 * back to the previous screen or, for a full key, checks it and moves stage to 1 (accepted) or 2
 * (rejected). The constructor makes this canvas current at once.
 */
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class PinCanvas extends GameCanvas {
    /**
     * This is the screen shown again on submit. Only a TankGameCanvas is ever returned to; any
     * other type leaves this canvas current.
     */
    private Displayable previous;
    public String digits = "";
    private boolean eightDigit = false;
    /**
     * Used only in key mode: 0 while typing, 1 after an accepted key, 2 after a rejected one. Both
     * paint and keyPressed branch on it.
     */
    private int stage = 0;

    public PinCanvas(Displayable returnTo, boolean eight) {
        super(false);
        setFullScreenMode(true);
        GameState.display.setCurrent(this);
        eightDigit = eight;
        stage = 0;
        System.gc();
        digits = eightDigit ? "" : "+";
        previous = returnTo;
        repaint();
    }

    public final void paint(Graphics g) {
        GameState.drawMenuBackground(g, (GameState.menuRowHeight * 7) + 3, getWidth(), getHeight(), true, false, true);
        if (!eightDigit) {
            // The right-hand icon appears under the same length rule that lets the right soft key
            // submit, so in phone mode it needs at least 4 characters, counting the "+".
            if (digits.length() >= 4) {
                GameState.iconSprite.setFrame(2);
                GameState.iconSprite.setPosition(getWidth() - 22, getHeight() - 20);
                GameState.iconSprite.paint(g);
            }
            GameState.iconSprite.setFrame(3);
            GameState.iconSprite.setPosition(3, getHeight() - 20);
            GameState.iconSprite.paint(g);
            GameState.drawText(GameState.enterPhoneNumberPromptText, g, getWidth() - 15, getWidth() / 2, (getHeight() / 2 + 20 - 4 * GameState.lineHeight) - 5, 1, true, true);
            GameState.drawNumber(digits, getWidth(), g, 10, getHeight() / 2 + 20, true);
        }
        else {
            if (stage == 1) {
                GameState.iconSprite.setFrame(2);
                GameState.iconSprite.setPosition(getWidth() - 22, getHeight() - 20);
                GameState.iconSprite.paint(g);
                GameState.drawText(GameState.registrationThanksText, g, getWidth() - 15, getWidth() / 2, (getHeight() / 2 + GameState.lineHeight) - 5, 1, true, true);
                return;
            }
            if (stage == 2) {
                GameState.iconSprite.setFrame(3);
                GameState.iconSprite.setPosition(3, getHeight() - 20);
                GameState.iconSprite.paint(g);
                GameState.drawText(GameState.invalidKeyText, g, getWidth() - 15, getWidth() / 2, (getHeight() / 2 + GameState.lineHeight) - 5, 1, true, true);
                return;
            }
            if (digits.length() == 8) {
                GameState.iconSprite.setFrame(2);
                GameState.iconSprite.setPosition(getWidth() - 22, getHeight() - 20);
                GameState.iconSprite.paint(g);
            }
            GameState.iconSprite.setFrame(3);
            GameState.iconSprite.setPosition(3, getHeight() - 20);
            GameState.iconSprite.paint(g);
            // Splits the key into two groups of four for the two boxes below, so "12345678" shows
            // as "1234  5678" and "1234" shows as "1234  ".
            String display = digits;
            if (display.length() == 4)
                display = display.substring(0, 4) + "  ";
            else if (display.length() > 4)
                display = display.substring(0, 4) + "  " + display.substring(4, display.length());

            GameState.drawText(GameState.enterRegistrationKeyPromptText, g, getWidth() - 15, getWidth() / 2, getHeight() / 2 + 20 - 3 * GameState.lineHeight - 5, 1, true, true);
            // Draws two 40x14 boxes behind the two digit groups, each with a lighter top and left
            // edge and a darker bottom and right edge.
            g.setColor(100, 0, 0);
            g.fillRect((getWidth() / 2 - 36) - 6, getHeight() / 2 + 20 - 4, 40, 14);
            g.fillRect(getWidth() / 2 + 6, getHeight() / 2 + 20 - 4, 40, 14);
            g.setColor(130, 30, 30);
            g.drawLine((getWidth() / 2 - 36) - 6, getHeight() / 2 + 20 - 4, ((getWidth() / 2 - 36) - 6) + 40, getHeight() / 2 + 20 - 4);
            g.drawLine((getWidth() / 2 - 36) - 6, getHeight() / 2 + 20 - 4, (getWidth() / 2 - 36) - 6, getHeight() / 2 + 20 - 4 + 14);
            g.drawLine(getWidth() / 2 + 6, getHeight() / 2 + 20 - 4, getWidth() / 2 + 6 + 40, getHeight() / 2 + 20 - 4);
            g.drawLine(getWidth() / 2 + 6, getHeight() / 2 + 20 - 4, getWidth() / 2 + 6, getHeight() / 2 + 20 - 4 + 14);
            g.setColor(45, 0, 0);
            g.drawLine(((getWidth() / 2 - 36) - 6) + 40, getHeight() / 2 + 20 - 4 + 14, ((getWidth() / 2 - 36) - 6) + 40, getHeight() / 2 + 20 - 4);
            g.drawLine(((getWidth() / 2 - 36) - 6) + 40, getHeight() / 2 + 20 - 4 + 14, (getWidth() / 2 - 36) - 6, getHeight() / 2 + 20 - 4 + 14);
            g.drawLine(getWidth() / 2 + 6 + 40, getHeight() / 2 + 20 - 4 + 14, getWidth() / 2 + 6 + 40, getHeight() / 2 + 20 - 4);
            g.drawLine(getWidth() / 2 + 6 + 40, getHeight() / 2 + 20 - 4 + 14, getWidth() / 2 + 6, getHeight() / 2 + 20 - 4 + 14);
            GameState.drawNumber(display, getWidth(), g, getWidth() / 2 - 38, getHeight() / 2 + 20, digits.length() < 8);
        }
    }

    /**
     * Phone mode returns at once. In key mode, stage 0 checks a full key or cancels a short one,
     * and any later stage returns to the game.
     */
    private void submit() {
        if (!eightDigit) {
            if (previous instanceof TankGameCanvas) {
                // A MidiPlayer is created only when more than two characters were entered, so "+"
                // with one digit, or an empty string after a cancel, creates none.
                if (digits.length() > 2)
                    new MidiPlayer(6, 0L, digits);
                TankGameCanvas dest = (TankGameCanvas) previous;
                GameState.display.setCurrent(dest);
            }
            return;
        }
        if (stage == 0) {
            // A key that is not exactly 8 digits cancels back to the game without changing stage.
            if (digits.length() != 8) {
                if (previous instanceof TankGameCanvas) {
                    TankGameCanvas dest = (TankGameCanvas) previous;
                    GameState.display.setCurrent(dest);
                    return;
                }
                return;
            }
            // Eight decimal digits are at most 99999999, which fits an int.
            int entered = Integer.parseInt(digits);
            boolean valid = false;
            // Only this difficulty value can accept a key; under any other value every full key is
            // rejected with stage 2.
            if (GameState.difficulty2 == 3) {
                // digits 2-5 of the key must match a value derived from the stored counter
                long seed = GameState.kills;
                // The stored value needs at least seven digits, or the substring calls throw. Its
                // first seven digits are summed, times 321, plus 213, cut to the low 8 bits: a sum
                // of 28 gives 9201, and 9201 & 255 = 241.
                String seedText = String.valueOf(seed);
                long check = (Integer.parseInt(seedText.substring(0, 1)) +
                        Integer.parseInt(seedText.substring(1, 2)) +
                        Integer.parseInt(seedText.substring(2, 3)) +
                        Integer.parseInt(seedText.substring(3, 4)) +
                        Integer.parseInt(seedText.substring(4, 5)) +
                        Integer.parseInt(seedText.substring(5, 6)) +
                        Integer.parseInt(seedText.substring(6, 7))
                ) * 321L + 213L & 0xffL;
                // The check byte lands in bits 0, 8 and 16 and is mixed with the seed before the
                // left shift by 3. expected must print to at least seven characters, or the
                // substring call below throws.
                long mixed = (seed ^ 0x1c91bfL ^ check ^ check << 8 ^ check << 16) << 3;
                long expected = mixed * 3L + 2129L;
                if (String.valueOf(expected).substring(0, 7).substring(0, 4).compareTo(digits.substring(1, 5)) == 0)
                    valid = true;
            }
            if (valid) {
                stage = 1;
                // An accepted key is written with writeIntRecord under "temp" and 2, and the game
                // is flagged as paused.
                GameState.writeIntRecord("temp", 2, entered);
                GameState.isPaused = true;
            } else {
                stage = 2;
            }
        }
        else {
            // In stage 1 or 2, confirming returns to the game and takes it back to the parent screen.
            if (!(previous instanceof TankGameCanvas))
                return;
            TankGameCanvas dest = (TankGameCanvas) previous;
            GameState.display.setCurrent(dest);
            dest.goBack();
            dest.repaint();
            return;
        }
        repaint();
    }

    /**
     * 42 and 48 to 57 are the standard MIDP key codes for * and 0 to 9.
     */
    public final void keyPressed(int keyCode) {
        // Editing keys work in phone mode and in key mode stage 0. Once a result is shown, only
        // the four confirm keys act, and each one returns to the game.
        if (stage == 0 || !eightDigit) {
            switch (keyCode) {
                case -11:
                    // Clearing before submit makes this a cancel in both modes: an empty phone
                    // number creates no MidiPlayer, and an empty key fails the length check.
                    digits = "";
                    submit();
                    return;
                case -8:
                    if (digits.length() > 0)
                        digits = digits.substring(0, digits.length() - 1);
                    break;
                case 42:
                    if (!eightDigit && digits.length() == 0)
                        digits = digits + "+";
                    break;
                case 48:
                    digits = digits + "0";
                    break;
                case 49:
                    digits = digits + "1";
                    break;
                case 50:
                    digits = digits + "2";
                    break;
                case 51:
                    digits = digits + "3";
                    break;
                case 52:
                    digits = digits + "4";
                    break;
                case 53:
                    digits = digits + "5";
                    break;
                case 54:
                    digits = digits + "6";
                    break;
                case 55:
                    digits = digits + "7";
                    break;
                case 56:
                    digits = digits + "8";
                    break;
                case 57:
                    digits = digits + "9";
                    break;
                default:
                    // Acts as backspace, and on an empty entry as a cancel through submit.
                    if (keyCode == GameState.keySoftLeft || keyCode == GameState.digitKey1) {
                        if (digits.length() > 0)
                            digits = digits.substring(0, digits.length() - 1);
                        else if (digits.length() == 0) {
                            submit();
                            return;
                        }
                    }
                    else if (keyCode == GameState.keySoftRight || keyCode == GameState.digitKey3) {
                        // Submits only once the entry is ready: 4 or more characters for a phone
                        // number, exactly 8 digits for a key.
                        if (!eightDigit ? digits.length() >= 4 : digits.length() == 8)
                            submit();
                    }
                    break;
            }
        }
        else if (keyCode == GameState.keySoftLeft
                || keyCode == GameState.digitKey1
                || keyCode == GameState.keySoftRight
                || keyCode == GameState.digitKey3) {
            submit();
        }
        // Each key adds at most one character, so trimming the last one holds key mode to 8 digits
        // and phone mode to 42 characters.
        if ((eightDigit && digits.length() > 8) || (!eightDigit && digits.length() > 42))
            digits = digits.substring(0, digits.length() - 1);
        repaint();
    }
}
