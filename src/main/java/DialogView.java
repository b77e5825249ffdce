/*
 * Drives a singleton on-screen dialog that reveals text one character per paint call, waits for a
 * key press between pages, and also draws fixed boxes for captions, two-line messages, icon rows,
 * reward lists and a sliding title banner. A show method sets the mode, text and layout fields,
 * and sets GameScene.showTip (or showPanel for titles). paint then advances the reveal state and
 * draws according to mode. handleKey either finishes the current page or turns to the next one.
 * Because all state lives in one shared instance, each show call overwrites whatever dialog was
 * active before.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class DialogView
{
    /**
     * Created lazily by getInstance; every caller shares this one dialog.
     */
    private static DialogView instance;
    
    private char[] text;
    private char[] line;
    private char[] lastLine;
    private char[] subText;
    private short[] glyphs;
    
    private String title;
    private String subtitle;
    
    private int advanceCount;
    /**
     * Index in text up to which characters are revealed; paint draws from firstVisible to here.
     */
    private int position;
    /**
     * Characters per page, always two rows (charsPerRow << 1); frame is compared against it to end
     * a page.
     */
    private int pageLength;
    
    private int charsPerRow;
    private int xOffset;
    /**
     * 0 while characters are still being revealed, 1 while the page is complete and waits for a
     * key.
     */
    private int state = 0;
    private int timer = 0;
    private int color = 16777215;
    private int highlightColor = 16777215;
    /**
     * Color from the most recent backslash escape; handleKey copies it into color so the next page
     * keeps it.
     */
    private int savedColor = 16777215;
    private int frame;
    /**
     * Start index of the current page; mode 9 reuses it as the row index into
     * GameData.rewardTable.
     */
    private int firstVisible;
    private int boxHeight;
    
    public static byte[][] resourceTable;
    private byte mode = 0;
    /**
     * Only set by showTextWithCaption, so a caption stays shown in later mode 0 and -1 dialogs
     * until replaced.
     */
    private String caption = "";
    private int titleColor;
    private int slideTimer = 0;
    private int displayMode = 0;
    
    private DialogView()
    {
        // The table is static, so it is read once; if reading fails the stack trace is printed and
        // the table stays null.
        if (DialogView.resourceTable == null) {
            final DataInputStream input = new DataInputStream(this.getClass().getResourceAsStream("/s/nh.hy"));
            try {
                DialogView.resourceTable = RandomUtil.readTable(input);
                input.close();
            }
            catch (Exception e) {
                final Exception ex = e;
                e.printStackTrace();
            }
        }
    }
    
    public static DialogView getInstance() {
        if (DialogView.instance == null) {
            DialogView.instance = new DialogView();
        }
        return DialogView.instance;
    }
    
    /**
     * Each call first steps the reveal state machine, then draws the box for the current mode, so
     * reveal speed is one visible character per paint.
     */
    public final void paint(final Graphics graphics) {
        final DialogView dialogView = this;
        // In state 0 the reveal step skips escape pairs, so frame counts only visible characters
        // and a page ends after exactly pageLength of them or at the end of the text.
        switch (dialogView.state) {
            case 0:
                // a backslash and the code character after it are skipped together
                if (dialogView.text[dialogView.position] == '\\') {
                    dialogView.position += 2;
                }
                ++dialogView.position;
                if (dialogView.position >= dialogView.text.length) {
                    dialogView.position = dialogView.text.length;
                }
                ++dialogView.frame;
                // frame is never reset on a page turn, which is fine because pages end on
                // multiples of pageLength.
                if (dialogView.frame % dialogView.pageLength == 0 || dialogView.position == dialogView.text.length) {
                    dialogView.state = 1;
                    break;
                }
                break;
            case 1:
                ++dialogView.timer;
                // timer cycles 0 to 10 and wraps to 0, giving the blink period of the page-end
                // marker drawn when it exceeds 5.
                dialogView.timer = ((dialogView.timer > 10) ? 0 : dialogView.timer);
                break;
        }
        switch (mode) {
            case -1:
                // The menu is placed by its layout and variant before painting, then advanced one
                // step each frame.
                if (GameMenu.current != null) {
                    switch (GameMenu.current.layout) {
                        case 0:
                            GameMenu.current.setPosition(0, 148);
                            break;
                        case 1:
                            if (GameMenu.current.variant == 2) {
                                GameMenu.current.setPosition(168, 148);
                            }
                            else {
                                GameMenu.current.setPosition(208, 148);
                            }
                            break;
                    }
                    GameMenu.current.paintMenu(graphics);
                    GameMenu.current.advance();
                }
                // falls through: the caption and text box are drawn as well
            case 0:
                if (!caption.equals("")) {
                    if (GameMenu.current != null) {
                        switch (GameMenu.current.layout) {
                            case 0:
                                GameMenu.getPanel();
                                // Layout 0 puts the caption box against the right edge: width is
                                // caption length times charWidth plus 20, and x is 208 minus that
                                // width.
                                GameMenu.drawColorBox(graphics, 208 - caption.length() * FontHolder.charWidth - 20, 116, caption.length() * FontHolder.charWidth + 20, 26, 1110514, 993345);
                                DrawUtil.drawText(graphics, caption, 208 - (caption.length() * FontHolder.charWidth >> 1) - 10, 132 - FontHolder.textOffset, 17, 16777215);
                                break;
                            case 1:
                                GameMenu.getPanel();
                                GameMenu.drawColorBox(graphics, 0, 117, caption.length() * FontHolder.charWidth + 20, 26, 1110514, 993345);
                                DrawUtil.drawText(graphics, caption, (caption.length() * FontHolder.charWidth >> 1) + 10, 132 - FontHolder.textOffset, 17, 16777215);
                                break;
                        }
                    }
                    else {
                        GameMenu.getPanel();
                        GameMenu.drawColorBox(graphics, 0, 117, caption.length() * FontHolder.charWidth + 20, 26, 1110514, 993345);
                        DrawUtil.drawText(graphics, caption, (caption.length() * FontHolder.charWidth >> 1) + 10, 128 - FontHolder.textOffset, 17, 16777215);
                    }
                }
            case 2:
            case 3:
                GameMenu.getPanel();
                GameMenu.drawColorBox(graphics, 0, 143, 208, 65, 1110514, 993345);
                // shown counts drawn cells, so an escape sequence takes three text characters but
                // only one cell.
                int shown = dialogView.firstVisible;
                graphics.setColor(dialogView.color);
                for (int i = dialogView.firstVisible; i < dialogView.position; ++i, ++shown) {
                    // a backslash followed by a code character switches the text color
                    if (dialogView.text[i] == '\\') {
                        // The code character after the backslash picks the color through
                        // FontHolder.charColor, falling back to the current color; the character
                        // after it is then drawn in that color.
                        dialogView.savedColor = FontHolder.charColor(dialogView.text[++i], dialogView.color);
                        graphics.setColor(dialogView.savedColor);
                        ++i;
                    }
                    if (i < dialogView.position) {
                        // Cells wrap every charsPerRow characters on 25-pixel rows; for example
                        // with charWidth 12 and xOffset 5, the 16th cell of a page is at column 1
                        // of row 1, so x = 15 + 5 + 12 = 32 and y = 190 minus textOffset.
                        graphics.drawChar(dialogView.text[i], 15 + dialogView.xOffset + (shown - dialogView.firstVisible) % dialogView.charsPerRow * FontHolder.charWidth, 165 - FontHolder.textOffset + (shown - dialogView.firstVisible) / dialogView.charsPerRow * 25, 20);
                    }
                }
                // The marker blinks only while waiting for a key, during the upper half of the
                // timer cycle.
                if (dialogView.state == 1 && dialogView.timer > 5) {
                    graphics.setColor(65280);
                    graphics.fillTriangle(104, 203, 99, 200, 109, 200);
                    break;
                }
                break;
            case 1:
                GameMenu.getPanel().drawBox(graphics, 22, 82, 164, 52, false);
                graphics.setColor(dialogView.color);
                for (int i = 0; i < dialogView.text.length; ++i) {
                    if (dialogView.text[i] == '\\') {
                        dialogView.savedColor = FontHolder.charColor(dialogView.text[i + 1], dialogView.color);
                        graphics.setColor(dialogView.savedColor);
                        i += 2;
                    }
                    if (i < dialogView.text.length) {
                        // The single line is centered on x 104 by starting half the full text
                        // width to the left.
                        graphics.drawChar(dialogView.text[i], 104 - (FontHolder.charWidth * dialogView.text.length >> 1) + i * FontHolder.charWidth, 106 - FontHolder.textOffset, 20);
                    }
                }
                break;
            case 4:
                GameMenu.getPanel().drawBox(graphics, 0, 67, 208, 72, false);
                graphics.setColor(dialogView.color);
                // Anchor 17 is HCENTER plus TOP, so both lines are centered on x 104, 24 pixels
                // apart.
                graphics.drawChars(dialogView.text, 0, dialogView.text.length, 104, 92 - FontHolder.textOffset, 17);
                graphics.drawChars(dialogView.line, 0, dialogView.line.length, 104, 116 - FontHolder.textOffset, 17);
                break;
            case 5:
                // The box grows with the text length; drawing uses rows of five characters.
                GameMenu.getPanel().drawBox(graphics, 52, 75 - (dialogView.text.length - 1) / 9 * FontHolder.textOffset, 110, 56 + (dialogView.text.length - 1) / 9 * FontHolder.lineHeight, false);
                graphics.setColor(dialogView.color);
                // Full five-character rows are copied into line and drawn; for a 10-character text
                // (10 - 1) / 5 = 1 row covers characters 0 to 4 and lastLine holds 5 to 9.
                for (int i = 0; i < (dialogView.text.length - 1) / 5; ++i) {
                    for (int j = i * 5; j < (i + 1) * 5; ++j) {
                        dialogView.line[j - i * 5] = dialogView.text[j];
                    }
                    graphics.drawChars(dialogView.line, 0, dialogView.line.length, 104, 104 - FontHolder.textOffset - (dialogView.text.length - 1) / 5 * FontHolder.textOffset + i * FontHolder.lineHeight, 17);
                }
                graphics.drawChars(dialogView.lastLine, 0, dialogView.lastLine.length, 104, 104 - FontHolder.textOffset + (dialogView.text.length - 1) / 5 * FontHolder.textOffset, 17);
                break;
            case 6:
                GameMenu.getPanel().drawBox(graphics, 17, 50, 174, 101, false);
                graphics.setColor(dialogView.color);
                // Mode 6 lays out the whole text in a grid with charsPerRow from the 160-pixel
                // width and lineHeight row spacing.
                for (short index = 0; index < dialogView.text.length; ++index) {
                    graphics.drawChar(dialogView.text[index], 24 + dialogView.xOffset + index % dialogView.charsPerRow * FontHolder.charWidth, 64 + index / dialogView.charsPerRow * FontHolder.lineHeight, 20);
                }
                break;
            case 7:
                GameMenu.getPanel().drawBox(graphics, 0, 67, 208, 72, false);
                graphics.setColor(dialogView.color);
                graphics.drawChars(dialogView.text, 0, dialogView.text.length, 104, 92 - FontHolder.textOffset, 17);
                graphics.setColor(dialogView.highlightColor);
                // The glyph row is drawn in highlightColor below the centered text line.
                DrawUtil.drawIcons(graphics, dialogView.glyphs, -1, 104, 116, 2);
                break;
            case 9:
                // The box height comes from showChoices and is centered on y 104.
                GameMenu.getPanel().drawBox(graphics, 16, 104 - (dialogView.boxHeight >> 1) - 10, 176, dialogView.boxHeight + 12, false);
                graphics.setColor(16777215);
                graphics.drawString("\u771f\u53ef\u60dc,\u672a\u80fd\u83b7\u5f97:", 104, 104 - (dialogView.boxHeight >> 1) + 4, 17);
                for (byte slot = 0; slot < GameData.rewardTable[dialogView.firstVisible].length; ++slot) {
                    // Rewards are drawn two per row: even slots at x 69 and odd slots at x 157,
                    // each row 13 pixels lower.
                    GameMenu.getPanel().drawSprite(graphics, GameData.rewardTable[dialogView.firstVisible][slot][0], GameData.rewardTable[dialogView.firstVisible][slot][1], 69 + 88 * (slot & 0x1), 104 - (dialogView.boxHeight >> 1) + 6 + FontHolder.lineHeight + (slot >> 1) * 13, GameData.rewardTable[dialogView.firstVisible][slot][2], 0);
                }
                break;
            case 10:
                GameMenu.getPanel().drawBox(graphics, 0, 67, 208, 72, false);
                graphics.setColor(dialogView.color);
                graphics.drawChars(dialogView.text, 0, dialogView.text.length, 104, 92 - FontHolder.textOffset, 17);
                graphics.setColor(dialogView.highlightColor);
                DrawUtil.drawIcons(graphics, dialogView.glyphs, -1, 104, 116, 2);
                graphics.setColor(dialogView.color);
                // subText sits at x 176 to the right of the glyph row, in the normal text color.
                graphics.drawChars(dialogView.subText, 0, dialogView.subText.length, 176, 107, 17);
                break;
            case 11:
                GameMenu.getPanel().drawBox(graphics, 0, 104 - FontHolder.lineHeight - FontHolder.textOffset - 5, 208, FontHolder.lineHeight * 3 + 10, false);
                graphics.setColor(dialogView.color);
                graphics.drawChars(dialogView.text, 0, dialogView.text.length, 104, 104 - FontHolder.lineHeight - FontHolder.textOffset, 17);
                graphics.drawChars(dialogView.lastLine, 0, dialogView.lastLine.length, 104 - FontHolder.charWidth - 33, 104 - FontHolder.textOffset, 17);
                graphics.setColor(dialogView.highlightColor);
                DrawUtil.drawIcons(graphics, (short[]) null, -1, 104, 104, 2);
                DrawUtil.drawIcons(graphics, (short[]) null, -1, 104 + FontHolder.charWidth + 17, 104, 2);
                DrawUtil.drawHighlight(graphics, 0, 104 + FontHolder.charWidth + 24, 102, 7, 3);
                graphics.setColor(dialogView.color);
                graphics.drawChars((char[]) null, 0, ((char[]) null).length, 104, 104 - FontHolder.textOffset + FontHolder.lineHeight, 17);
            default:
                break;
        }
    }
    
    /**
     * Only reacts when InputState.isPressed(4112) reports the key; it does nothing otherwise.
     */
    public final void handleKey() {
        if (InputState.isPressed(4112)) {
            switch (this.state) {
                case 0:
                    // Runs the same step as paint until the page is full or the text ends, so a
                    // press while text is still appearing shows the rest of the page at once.
                    do {
                        if (this.text[this.position] == '\\') {
                            this.position += 2;
                        }
                        ++this.position;
                        if (this.position >= this.text.length) {
                            this.position = this.text.length;
                        }
                        ++this.frame;
                    } while (this.frame % this.pageLength != 0 && this.position != this.text.length);
                    this.state = 1;
                    break;
                case 1:
                    // At the end of the text the tip flag and current menu are cleared so the
                    // dialog closes.
                    if (this.position == this.text.length) {
                        GameScene.showTip = false;
                        GameMenu.current = null;
                    }
                    // The next page starts where this one stopped, and paint resumes revealing
                    // from there.
                    this.firstVisible = this.position;
                    ++this.advanceCount;
                    this.color = this.savedColor;
                    this.state = 0;
                    break;
            }
        }
    }
    
    /**
     * Sets the per-mode color, stores the text and resets the reveal so paint starts from the
     * first character.
     */
    public final void showText(int mode, final char[] text) {
        final int original = mode;
        // Mode 12 draws like mode 3 but starts near the end, so the first paint step reaches the
        // last character and the text appears at once.
        if (mode == 12) {
            mode = 3;
        }
        this.mode = (byte)mode;
        switch (mode) {
            case 2:
                this.color = 16711680;
                break;
            case 3:
                this.color = 16776960;
                break;
            case 5:
                this.color = 16777215;
                this.line = new char[5];
                // lastLine holds the characters after the last complete group of five; for 12
                // characters, (12 - 1) / 5 * 5 = 10, so it holds characters 10 and 11.
                this.lastLine = new char[text.length - (text.length - 1) / 5 * 5];
                for (int i = 0; i < this.lastLine.length; ++i) {
                    this.lastLine[i] = text[i + (text.length - 1) / 5 * 5];
                }
                break;
            // Mode 6 shows the whole text at once (state 1) in a 160-pixel-wide area. It returns
            // before the shared reset, so firstVisible keeps its earlier value.
            case 6:
                this.color = 16777215;
                this.savedColor = this.color;
                this.text = text;
                this.state = 1;
                this.advanceCount = 0;
                this.position = text.length;
                this.timer = 0;
                this.frame = 0;
                this.charsPerRow = 160 / FontHolder.charWidth;
                this.xOffset = 160 - FontHolder.charWidth * this.charsPerRow >> 1;
                this.pageLength = (this.charsPerRow << 1);
                GameScene.showTip = true;
                return;
            default:
                this.color = 16777215;
                break;
        }
        this.text = text;
        this.savedColor = this.color;
        this.frame = 0;
        this.advanceCount = 0;
        this.position = 0;
        this.firstVisible = 0;
        this.state = 0;
        this.timer = 0;
        // charsPerRow fits the 178-pixel text area, and xOffset centers the leftover width; with
        // charWidth 12 that gives 14 per row, xOffset (178 - 168) >> 1 = 5 and pageLength 28.
        this.charsPerRow = 178 / FontHolder.charWidth;
        this.xOffset = 178 - FontHolder.charWidth * this.charsPerRow >> 1;
        this.pageLength = (this.charsPerRow << 1);
        GameScene.showTip = true;
        if (original == 12) {
            this.position = this.text.length - 1;
        }
    }
    
    /**
     * Starts directly in the waiting state, so no reveal happens; the argument selects the reward
     * row.
     */
    public final void showChoices(final int firstVisible) {
        this.mode = 9;
        this.state = 1;
        // Rows hold two rewards each; for 3 rewards (3 + 1) >> 1 = 2 rows give 28 pixels, plus
        // lineHeight for the heading and 22 for padding.
        this.boxHeight = (GameData.rewardTable[firstVisible].length + 1 >> 1) * 14 + FontHolder.lineHeight + 22;
        this.firstVisible = firstVisible;
        GameScene.showTip = true;
    }
    
    /**
     * The caption is stored before showText runs, and showText never clears it.
     */
    public final void showTextWithCaption(final int n, final char[] array, final String caption) {
        this.caption = caption;
        this.showText(n, array);
    }
    
    /**
     * Resets the reveal state like showText and uses mode 7, which draws text with a glyph row in
     * a fixed highlight color.
     */
    public final void showIcons(final char[] text, final short[] glyphs, int color) {
		this.mode = 7;
        this.advanceCount = 0;
        this.position = 0;
        this.frame = 0;
        this.state = 0;
        this.timer = 0;
        this.text = text;
        this.glyphs = glyphs;
        this.color = 16777215;
        this.savedColor = 16777215;
        this.highlightColor = 16711680;
        this.charsPerRow = 178 / FontHolder.charWidth;
        this.pageLength = (this.charsPerRow << 1);
        GameScene.showTip = true;
    }
    
    /**
     * Same setup as showIcons but with mode 10, a caller-given highlight color and an extra
     * subText drawn beside the glyphs.
     */
    public final void showIconsWithText(final char[] text, final short[] glyphs, final char[] subText, final int highlightColor) {
        this.mode = 10;
        this.advanceCount = 0;
        this.position = 0;
        this.frame = 0;
        this.state = 0;
        this.timer = 0;
        this.text = text;
        this.glyphs = glyphs;
        this.subText = subText;
        this.color = 16777215;
        this.savedColor = 16777215;
        this.highlightColor = highlightColor;
        this.charsPerRow = 178 / FontHolder.charWidth;
        this.pageLength = (this.charsPerRow << 1);
        GameScene.showTip = true;
    }
    
    /**
     * Mode 4 draws text and line as two centered rows in one box.
     */
    public final void showScrollText(final char[] text, final char[] line) {
        this.mode = 4;
        this.advanceCount = 0;
        this.position = 0;
        this.frame = 0;
        this.state = 0;
        this.timer = 0;
        this.text = text;
        this.line = line;
        this.color = 16777215;
        this.charsPerRow = 178 / FontHolder.charWidth;
        this.pageLength = (this.charsPerRow << 1);
        GameScene.showTip = true;
    }
    
    /**
     * Sets GameScene.showPanel; paintTitle clears it once slideTimer counts down to zero.
     */
    public final void setTitles(final String title, final String subtitle, final int slideTimer, final int displayMode) {
        this.titleColor = 16777215;
        this.title = title;
        this.subtitle = subtitle;
        this.slideTimer = slideTimer;
        this.displayMode = displayMode;
        GameScene.showPanel = true;
    }
    
    /**
     * Each call draws the banner for displayMode and then decrements slideTimer, so slideTimer is
     * the title's remaining lifetime in frames.
     */
    public final void paintTitle(final Graphics g) {
        final int slideTimer = this.slideTimer;
        switch (this.displayMode) {
            case 0:
                // Mode 0 draws a banner eight characters wide centered on x 104 with the title
                // centered on it.
                GameMenu.getPanel().drawBanner(g, 26, 104 - (FontHolder.charWidth << 2), 6, FontHolder.charWidth << 3, 30);
                g.setColor(this.titleColor);
                g.drawString(this.title, 104, 21 - FontHolder.textOffset, 17);
                break;
            case 1:
                g.setColor(0);
                g.drawLine(104 - (FontHolder.charWidth << 2), 34, 104 + (FontHolder.charWidth << 2), 34);
                g.drawLine(104 - (FontHolder.charWidth << 2), 35, 104 + (FontHolder.charWidth << 2), 35);
                // The title is clipped to the strip above the divider at y 34 and the subtitle to
                // the strip below it, so each slides in from the line.
                g.setClip(0, 0, 208, 34);
                // The slide fraction is min(40 - slideTimer, 20) / 20: at slideTimer 40 the
                // title's bottom sits lineHeight - 4 below the clip and is hidden; by slideTimer
                // 20 its bottom reaches y 30 and it stays there.
                DrawUtil.drawOutlinedText(g, this.title, 104, 34 + FontHolder.lineHeight - 4 - FontHolder.lineHeight * ((40 - slideTimer > 20) ? 20 : (40 - slideTimer)) / 20, 33, 3083577, 13511234);
                g.setClip(0, 34, 208, 34);
                // The subtitle mirrors the title: its top moves from lineHeight - 4 above y 34
                // down to y 38 over the same 20 frames.
                DrawUtil.drawOutlinedText(g, this.subtitle, 104, 34 - FontHolder.lineHeight + 4 + FontHolder.lineHeight * ((40 - slideTimer > 20) ? 20 : (40 - slideTimer)) / 20, 17, 3083577, 13511234);
                g.setClip(0, 0, 208, 208);
                break;
        }
        --this.slideTimer;
        // The timer is clamped at zero, and showPanel is turned off to stop further title
        // painting.
        if (this.slideTimer < 0) {
            this.slideTimer = 0;
            GameScene.showPanel = false;
        }
    }
}
