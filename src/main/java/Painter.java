/*
 * Static drawing helpers for a 240x320 MIDP screen: framed boxes, panels, bevels, transformed and
 * clipped images, numbers from digit strips, rolling score digits, an 11x11 bitmap font and HP
 * bars. The digit methods share the digitMetrics table. The two region methods share an optional
 * clip rectangle set through setClipRect and setClipEnabled. The font is loaded from a resource
 * when the class initializes. Many methods end by resetting the clip to the full screen or to
 * 30000x30000, so callers lose any clip they had set before.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Painter {
    /**
     * When true, drawRegionClipped and drawRegionClippedAlt also clip to the rectangle stored by
     * setClipRect. Other methods ignore it.
     */
    private static boolean clipEnabled = false;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    /**
     * Each digit set has three entries: [0] is the cell width in the strip image, used as the clip
     * width and the stride between cells. [1] is the cell height. [2] is the horizontal step
     * between drawn digits, which can be narrower than the cell.
     */
    private static final byte[][] digitMetrics;
    /**
     * Scratch copy of the value. It is divided down only to count digits while x is being placed,
     * and holds nothing between calls.
     */
    private static int scratchValue;
    /**
     * Number of ticks after a digit appears in drawDigits during which it cycles its roll frames
     * before it rests on its last frame.
     */
    public static int rollTicks;
    /**
     * Packed glyph bitmaps, 18 bytes per glyph, read once by loadFont.
     */
    private static byte[] fontData;
    /**
     * Read cursor into fontData while drawPixelGlyph walks one glyph. pixelX and pixelY are
     * scratch coordinates for each plotted pixel.
     */
    private static int fontOffset;
    private static int pixelX;
    private static int pixelY;

    /**
     * Draws two fixed labels on one row whose top is fontHeight above y 294. The first is anchored
     * TOP|LEFT at x 0, and the second TOP|RIGHT at the right edge, x 240.
     */
    public static void drawYesNo(Graphics graphics) {
        drawText(graphics, "\u662f", 0, 294 - TextStyle.fontHeight, 20, 65280);
        drawText(graphics, "\u5426", 240, 294 - TextStyle.fontHeight, 24, 65280);
    }

    /**
     * Fills a triangle with one vertex at (x, y). Direction 3 puts a 2*size-wide base size pixels
     * above that vertex, and direction 2 puts it below. Directions 1 and 0 run a vertical edge
     * from y to y + 2*size, with the third vertex size pixels to the right or left. Any other
     * direction draws nothing.
     */
    public static void drawTriangle(Graphics graphics, int x, int y, int size, int direction) {
        switch (direction) {
            case 3:
                graphics.fillTriangle(x, y, x - size, y - size, x + size, y - size);
                break;
            case 2:
                graphics.fillTriangle(x, y, x - size, y + size, x + size, y + size);
                break;
            case 1:
                graphics.fillTriangle(x, y, x + size, y + size, x, y + 2 * size);
                break;
            case 0:
                graphics.fillTriangle(x, y, x - size, y + size, x, y + 2 * size);
        }
    }

    public static void drawFramedBox(Graphics graphics, int x, int y, int width, int height, boolean inset) {
        graphics.setColor(300212);
        graphics.drawRect(x, y, width - 1, height - 1);
        for (int i = 0; i < 2; ++i) {
            // For i = 1 the offset height - 5 puts the line at y + height - 3. That is as far in
            // from the last row, y + height - 1, as y + 2 is from the top.
            graphics.drawLine(inset ? x + 10 : x + 8, y + 2 + i * (height - 5), x + width - (inset ? 10 : 8), y + 2 + i * (height - 5));
            graphics.drawLine(x + 2 + i * (width - 5), y + (inset ? 10 : 6), x + 2 + i * (width - 5), y + height - (inset ? 10 : 6));
        }
        graphics.setColor(300212);
        graphics.drawRect(x + 1, y + 1, width - 3, height - 3);
    }

    /**
     * Fills the whole area, then draws the border one pixel inside it with corner arcs of 2.
     */
    public static void drawRoundBox(Graphics graphics, int x, int y, int width, int height, int fillColor, int borderColor) {
        graphics.setColor(fillColor);
        graphics.fillRoundRect(x, y, width, height, 2, 2);
        graphics.setColor(borderColor);
        graphics.drawRoundRect(x + 1, y + 1, width - 3, height - 3, 2, 2);
    }

    /**
     * Same fill-then-inset-border layout as drawRoundBox but with fixed colors. roundCorners picks
     * rounded or square corners.
     */
    public static void drawPanel(Graphics graphics, int x, int y, int width, int height, boolean roundCorners) {
        if (roundCorners) {
            graphics.setColor(2237484);
            graphics.fillRoundRect(x, y, width, height, 2, 2);
            graphics.setColor(6519725);
            graphics.drawRoundRect(x + 1, y + 1, width - 3, height - 3, 2, 2);
        } else {
            graphics.setColor(2237484);
            graphics.fillRect(x, y, width, height);
            graphics.setColor(6519725);
            graphics.drawRect(x + 1, y + 1, width - 3, height - 3);
        }
    }

    /**
     * Draws two 1-pixel lines. The second is shifted one pixel and shortened by one at each end.
     * closed turns the shift up for horizontal lines and left for vertical ones. Example,
     * horizontal and open with x 10, y 5, length 20: (10,5)-(30,5), then (11,6)-(29,6).
     */
    public static void drawBevel(Graphics graphics, int x, int y, int length, boolean horizontal, boolean closed) {
        graphics.setColor(7471361);
        if (horizontal) {
            if (!closed) {
                for (int i = 0; i < 2; ++i) {
                    graphics.drawLine(x + i, y + i, x + length - i, y + i);
                }
            } else {
                for (int i = 0; i < 2; ++i) {
                    graphics.drawLine(x + i, y - i, x + length - i, y - i);
                }
            }
        } else if (!closed) {
            for (int i = 0; i < 2; ++i) {
                graphics.drawLine(x + i, y + i, x + i, y + length - i);
            }
        } else {
            for (int i = 0; i < 2; ++i) {
                graphics.drawLine(x - i, y + i, x - i, y + length - i);
            }
        }
    }

    /**
     * Makes a line two pixels thick: a second copy of the same length sits one pixel below
     * (horizontal) or one pixel to the right (vertical).
     */
    public static void drawDoubleLine(Graphics graphics, int x, int y, int length, boolean horizontal) {
        graphics.setColor(7471361);
        if (horizontal) {
            graphics.drawLine(x, y, x + length, y);
        } else {
            graphics.drawLine(x, y, x, y + length);
        }
        if (horizontal) {
            graphics.drawLine(x, y + 1, x + length, y + 1);
        } else {
            graphics.drawLine(x + 1, y, x + 1, y + length);
        }
    }

    /**
     * Transform 0 uses plain drawImage. Any other value draws the whole image through drawRegion
     * with the code from transformCode, so anchor keeps its Graphics meaning on both paths.
     */
    public static void drawImageFrame(Graphics graphics, Image image, int transform, int x, int y, int anchor) {
        if (transform == 0) {
            graphics.drawImage(image, x, y, anchor);
        } else {
            graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transformCode(transform), x, y, anchor);
        }
    }

    /**
     * Limits drawing to the 240x320 screen for this one image, then widens the clip to
     * 30000x30000.
     */
    public static void drawImageClipped(Graphics graphics, Image image, int transform, int x, int y, int anchor) {
        graphics.setClip(0, 0, 240, 320);
        drawImageFrame(graphics, image, transform, x, y, anchor);
        graphics.setClip(0, 0, 30000, 30000);
    }

    /**
     * Maps the transform index used here to the MIDP Sprite transform constant that drawRegion
     * expects. Inputs 4 to 7 all give 4 to 7, the transforms that turn the region 90 or 270
     * degrees and so swap its width and height. Values outside 1 to 7 give 0, no transform.
     */
    private static final int transformCode(int value) {
        switch (value) {
            case 1:
                return 2;
            case 2:
                return 1;
            case 3:
                return 3;
            case 4:
                return 5;
            case 5:
                return 7;
            case 6:
                return 4;
            case 7:
                return 6;
            default:
                return 0;
        }
    }

    /**
     * Draws the width x height area at (srcX, srcY) of image with its top-left at (x, y). An empty
     * size returns before the clip is touched. With the stored clip off, the target rectangle is
     * intersected with whatever clip is current.
     */
    public static void drawRegionClipped(Graphics graphics, Image image, int srcX, int srcY, int width, int height, int transform, int x, int y) {
        if (width <= 0 || height <= 0) {
            return;
        }
        // The stored rectangle replaces the current clip first, so the clipRect below can only
        // shrink it.
        if (clipEnabled) {
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }
        // An untransformed region is drawn as the whole image shifted by (-srcX, -srcY), under a
        // clip equal to the target area. For example, srcX 16 and x 100 put image column 16 at
        // screen column 100.
        if (transform == 0) {
            graphics.clipRect(x, y, width, height);
            graphics.drawImage(image, x - srcX, y - srcY, 0);
        } else {
            graphics.drawRegion(image, srcX, srcY, width, height, transformCode(transform), x, y, 0);
        }
        // Resets to a clip far larger than the screen, which in effect removes it.
        graphics.setClip(0, 0, 30000, 30000);
    }

    /**
     * Turns the stored clip on or off for the two region methods. The stored rectangle is used as
     * it stands, so setClipRect should come first.
     */
    public static void setClipEnabled(boolean enabled) {
        clipEnabled = enabled;
    }

    public static void setClipRect(int x, int y, int width, int height) {
        clipX = x;
        clipY = y;
        clipWidth = width;
        clipHeight = height;
    }

    /**
     * Works like drawRegionClipped, except the clip starts from the 240x320 screen and the stored
     * rectangle is intersected with it rather than replacing it.
     */
    public static void drawRegionClippedAlt(Graphics graphics, Image image, int srcX, int srcY, int width, int height, int transform, int x, int y) {
        if (width <= 0 || height <= 0) {
            return;
        }
        graphics.setClip(0, 0, 240, 320);
        if (clipEnabled) {
            graphics.clipRect(clipX, clipY, clipWidth, clipHeight);
        }
        if (transform == 0) {
            graphics.clipRect(x, y, width, height);
            graphics.drawImage(image, x - srcX, y - srcY, 0);
        } else {
            // Transforms below 4 keep the region's orientation. Transforms 4 to 7 turn it a
            // quarter turn, so the area it covers is height wide and width tall.
            if (transform < 4) {
                graphics.clipRect(x, y, width, height);
            } else {
                graphics.clipRect(x, y, height, width);
            }
            graphics.drawRegion(image, srcX, srcY, width, height, transformCode(transform), x, y, 0);
        }
        graphics.setClip(0, 0, 30000, 30000);
    }

    /**
     * Draws strip cell index + 10, the cells after the ten digits, of set digitSet. anchor is a
     * Graphics anchor bit combination, such as 33 for BOTTOM|HCENTER. (x, y) is moved by the step
     * and height so that point lands on the anchor. Unlisted anchors, including 20, treat the
     * point as top-left.
     */
    public static void drawAnchoredImage(Graphics graphics, int index, int x, int y, int digitSet, int anchor) {
        switch (anchor) {
            case 3:
                x -= digitMetrics[digitSet][2] >> 1;
                y -= digitMetrics[digitSet][1] >> 1;
                break;
            case 6:
                y -= digitMetrics[digitSet][1] >> 1;
                break;
            case 10:
                x -= digitMetrics[digitSet][2];
                y -= digitMetrics[digitSet][1] >> 1;
                break;
            case 17:
                x -= digitMetrics[digitSet][2] >> 1;
                break;
            case 24:
                x -= digitMetrics[digitSet][2];
                break;
            case 33:
                x -= digitMetrics[digitSet][2] >> 1;
                y -= digitMetrics[digitSet][1];
                break;
            case 36:
                y -= digitMetrics[digitSet][1];
                break;
            case 40:
                x -= digitMetrics[digitSet][2];
                y -= digitMetrics[digitSet][1];
        }
        graphics.setClip(x, y, digitMetrics[digitSet][0], digitMetrics[digitSet][1]);
        // The clip shows one cell, and the strip is moved left by the cell index times the cell
        // width.
        graphics.drawImage(GameSession.digitImages[digitSet], x - (index + 10) * digitMetrics[digitSet][0], y, 20);
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Copies the 40x22 area at (180, 0) of digit image 0 with its top-left at (x - 20, y - 20), so
     * x marks its horizontal middle.
     */
    private static void drawIconAt(Graphics graphics, int x, int y) {
        drawRegionClippedAlt(graphics, GameSession.digitImages[0], 180, 0, 40, 22, 0, x - 20, y - 20);
    }

    /**
     * Draws value from its last digit leftwards, so the switch first turns x into the number's
     * right edge. Left anchors add one step per digit, centered ones half a step, and anchors 10
     * and 40 leave x alone. Vertical anchors lift y by half or all of the cell height. Example:
     * value 305, set 2 (step 5), anchor 20, x 100. x becomes 115, and 5, 0, 3 are drawn at 110,
     * 105, 100.
     */
    public static void drawNumber(Graphics graphics, int value, int x, int y, int digitSet, int anchor) {
        Painter.scratchValue = value;
        switch (anchor) {
            case 0:
            case 20:
                do {
                    x += digitMetrics[digitSet][2];
                    Painter.scratchValue /= 10;
                } while (Painter.scratchValue != 0);
                break;
            case 3:
                do {
                    x += digitMetrics[digitSet][2] >> 1;
                    Painter.scratchValue /= 10;
                } while (Painter.scratchValue != 0);
                y -= digitMetrics[digitSet][1] >> 1;
                break;
            case 6:
                do {
                    x += digitMetrics[digitSet][2];
                    Painter.scratchValue /= 10;
                } while (Painter.scratchValue != 0);
                y -= digitMetrics[digitSet][1] >> 1;
                break;
            case 10:
                y -= digitMetrics[digitSet][1] >> 1;
                break;
            case 17:
                do {
                    x += digitMetrics[digitSet][2] >> 1;
                    Painter.scratchValue /= 10;
                } while (Painter.scratchValue != 0);
                break;
            case 33:
                do {
                    x += digitMetrics[digitSet][2] >> 1;
                    Painter.scratchValue /= 10;
                } while (Painter.scratchValue != 0);
                y -= digitMetrics[digitSet][1];
                break;
            case 36:
                do {
                    x += digitMetrics[digitSet][2];
                    Painter.scratchValue /= 10;
                } while (Painter.scratchValue != 0);
                y -= digitMetrics[digitSet][1];
                break;
            case 40:
                y -= digitMetrics[digitSet][1];
        }
        // A do-while, so 0 still draws one digit. Each pass steps left one step, draws value % 10
        // and drops that digit.
        do {
            x -= digitMetrics[digitSet][2];
            // Set 7 draws its digits with the bitmap font, using glyph ids from GameMenu.spriteIds
            // row 11 at index digit + 1.
            if (digitSet == 7) {
                drawGlyphs(graphics, GameMenu.spriteIds[11][1 + value % 10], -1, x, y, 0);
            } else {
                // Other sets clip to one cell and shift the strip left by digit times cell width,
                // so cell d holds digit d.
                graphics.setClip(x, y, digitMetrics[digitSet][0], digitMetrics[digitSet][1]);
                graphics.drawImage(GameSession.digitImages[digitSet], x - value % 10 * digitMetrics[digitSet][0], y, 20);
            }
        } while ((value /= 10) != 0);
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Kind 0 places and draws value like drawNumber, using metrics row 8 and the image of
     * digitSprites[0]. Kind 1 hands off to the animated drawDigits. Either way the clip ends at
     * the full screen.
     */
    public static void drawScore(Graphics graphics, int value, int x, int y, int kind, int anchor, int elapsed, int slot) {
        switch (kind) {
            case 0:
                Painter.scratchValue = value;
                switch (anchor) {
                    case 0:
                    case 20:
                        do {
                            x += digitMetrics[8][2];
                            Painter.scratchValue /= 10;
                        } while (Painter.scratchValue != 0);
                        break;
                    case 3:
                        do {
                            x += digitMetrics[8][2] >> 1;
                            Painter.scratchValue /= 10;
                        } while (Painter.scratchValue != 0);
                        y -= digitMetrics[8][1] >> 1;
                        break;
                    case 6:
                        do {
                            x += digitMetrics[8][2];
                            Painter.scratchValue /= 10;
                        } while (Painter.scratchValue != 0);
                        y -= digitMetrics[8][1] >> 1;
                        break;
                    case 10:
                        y -= digitMetrics[8][1] >> 1;
                        break;
                    case 17:
                        do {
                            x += digitMetrics[8][2] >> 1;
                            Painter.scratchValue /= 10;
                        } while (Painter.scratchValue != 0);
                        break;
                    case 33:
                        do {
                            x += digitMetrics[8][2] >> 1;
                            Painter.scratchValue /= 10;
                        } while (Painter.scratchValue != 0);
                        y -= digitMetrics[8][1];
                        break;
                    case 36:
                        do {
                            x += digitMetrics[8][2];
                            Painter.scratchValue /= 10;
                        } while (Painter.scratchValue != 0);
                        y -= digitMetrics[8][1];
                        break;
                    case 40:
                        y -= digitMetrics[8][1];
                }
                do {
                    x -= digitMetrics[8][2];
                    graphics.setClip(x, y, digitMetrics[8][0], digitMetrics[8][1]);
                    // This strip runs 1 to 9, then 0: digit d uses cell d - 1 and 0 uses cell 9.
                    // For example, 7 is 6 cells in, 6 * 18 = 108 pixels. The image top sits 24
                    // pixels above y, so the visible band starts at image row 24.
                    graphics.drawImage(GameSession.digitSprites[0].image, x - (value % 10 == 0 ? 9 * digitMetrics[8][0] : (value % 10 - 1) * digitMetrics[8][0]), y - 24, 20);
                } while ((value /= 10) != 0);
                break;
            case 1:
                drawDigits(graphics, x, y, elapsed, value, slot);
        }
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Draws an animated score of up to five digits in fixed columns x-30, x-15, x, x+15 and x+30,
     * from ten-thousands to ones. Digits appear left to right three ticks apart. Each cycles
     * frames digit*4 to digit*4+3 for rollTicks ticks, then rests on digit*4+3, while the whole
     * number rises one pixel every three ticks.
     */
    private static void drawDigits(Graphics graphics, int x, int y, int elapsed, int value, int slot) {
        // slot picks the sprite set, wrapped to the number of sets, and each higher set is drawn
        // 10 pixels higher.
        int style = slot % GameSession.digitSprites.length;
        y -= style * 10;
        // count is the digit count minus one, but at least 1. For example, 12345 gives 4, 100
        // gives 2, and 99 or 5 give 1. The digit k places left of the ones appears at tick (count
        // - k) * 3.
        int count = 0;
        int v = value / 10;
        do {
            ++count;
        } while ((v /= 10) > 0);
        // The rise is elapsed / 3 pixels until it reaches count + 3, then it holds. At tick count
        // * 3 + 9 both branches give the same value.
        if (elapsed < count * 3 + 9) {
            y -= elapsed / 3;
        } else {
            y -= count + 3;
        }
        // Ten-thousands place. It is drawn only for values above 9999, and no higher place has a
        // column.
        if (count >= 4 && value > 9999 && elapsed >= (count - 4) * 3) {
            GameSession.digitSprites[style].draw(graphics, elapsed >= (count - 4) * 3 && elapsed < (count - 4) * 3 + rollTicks ? value / 10000 % 10 * 4 + (elapsed - (count - 4) * 3) / 3 % 4 : value / 10000 % 10 * 4 + 3, x - 30, y);
        }
        if (count >= 3 && value > 999 && elapsed >= (count - 3) * 3) {
            // Example, value 1234 with count 3: the thousands appears at tick 0 at x-15, hundreds
            // at 3, tens at 6 and ones at 9. With rollTicks 9, the thousands shows frames 4, 5, 6
            // over ticks 0-8, then 7.
            GameSession.digitSprites[style].draw(graphics, elapsed >= (count - 3) * 3 && elapsed < (count - 3) * 3 + rollTicks ? value / 1000 % 10 * 4 + (elapsed - (count - 3) * 3) / 3 % 4 : value / 1000 % 10 * 4 + 3, x - 15, y);
        }
        if (count >= 2 && value > 99 && elapsed >= (count - 2) * 3) {
            GameSession.digitSprites[style].draw(graphics, elapsed >= (count - 2) * 3 && elapsed < (count - 2) * 3 + rollTicks ? value / 100 % 10 * 4 + (elapsed - (count - 2) * 3) / 3 % 4 : value / 100 % 10 * 4 + 3, x, y);
        }
        if (count >= 1 && value > 9 && elapsed >= (count - 1) * 3) {
            GameSession.digitSprites[style].draw(graphics, elapsed >= (count - 1) * 3 && elapsed < (count - 1) * 3 + rollTicks ? value / 10 % 10 * 4 + (elapsed - (count - 1) * 3) / 3 % 4 : value / 10 % 10 * 4 + 3, x + 15, y);
        }
        // The ones place has no value test, so a value of 0 still shows one digit, from tick count
        // * 3.
        if (elapsed >= count * 3) {
            GameSession.digitSprites[style].draw(graphics, elapsed >= count * 3 && elapsed < count * 3 + rollTicks ? value % 10 * 4 + (elapsed - count * 3) / 3 % 4 : value % 10 * 4 + 3, x + 30, y);
        }
    }

    /**
     * Draws value/max as three bottom-aligned parts around x. The separator (index 0, strip cell
     * 10 of set 2) is centered at x. value is right-aligned ending at x - 10, and max is
     * left-aligned from x + 5.
     */
    public static void drawRatio(Graphics graphics, int value, int max, int x, int y) {
        drawAnchoredImage(graphics, 0, x, y, 2, 33);
        drawNumber(graphics, value, x - 10, y, 2, 40);
        drawNumber(graphics, max, x + 5, y, 2, 36);
    }

    public static void fillBox(Graphics graphics, int color, int x, int y, int width, int height) {
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
    }

    public static void drawText(Graphics graphics, String text, int x, int y, int anchor, int color) {
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * type 3 draws the icon for value 0, and for any other value a fixed string centered on its
     * baseline at (x, y). type 2 draws value in digit set 4. Types 0 and 1 draw a static or
     * rolling score. All numbers are anchored bottom-center (33), and any other type draws
     * nothing.
     */
    public static void drawStatus(Graphics graphics, int type, int value, int x, int y, int elapsed, int slot) {
        switch (type) {
            case 3:
                switch (value) {
                    case 0:
                        drawIconAt(graphics, x, y);
                        break;
                    default:
                        graphics.setColor(255);
                        graphics.drawString("\u5176\u4ed6\u72b6\u6001", x, y, 65);
                }
                break;
            case 2:
                drawNumber(graphics, value, x, y, 4, 33);
                break;
            case 0:
                drawScore(graphics, value, x, y, 0, 33, elapsed, slot);
                break;
            case 1:
                drawScore(graphics, value, x, y, 1, 33, elapsed, slot);
        }
    }

    /**
     * Draws the outline by overdrawing: the text goes in outerColor at all eight one-pixel
     * offsets, then once in innerColor on top.
     */
    public static void drawOutlinedText(Graphics graphics, String text, int x, int y, int anchor, int innerColor, int outerColor) {
        graphics.setFont(TextStyle.font);
        graphics.setColor(outerColor);
        graphics.drawString(text, x, y - 1, anchor);
        graphics.drawString(text, x - 1, y, anchor);
        graphics.drawString(text, x - 1, y - 1, anchor);
        graphics.drawString(text, x - 1, y + 1, anchor);
        graphics.drawString(text, x + 1, y - 1, anchor);
        graphics.drawString(text, x, y + 1, anchor);
        graphics.drawString(text, x + 1, y, anchor);
        graphics.drawString(text, x + 1, y + 1, anchor);
        graphics.setColor(innerColor);
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * Reads a 4-byte big-endian length, then exactly that many bytes from /u/font.hy, resolved
     * through the class of IntroScreen's instance. It loads only while fontData is null. On an
     * IOException the stack trace is printed and loading stops.
     */
    private static void loadFont() {
        if (fontData == null) {
            DataInputStream in = new DataInputStream(IntroScreen.getInstance().getClass().getResourceAsStream("/u/font.hy"));
            try {
                fontData = new byte[in.readInt()];
                in.readFully(fontData);
                in.close();
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Plots an 11x11 glyph one pixel at a time from its 18-byte record. Rows are packed in pairs
     * into three bytes. An even row takes 8 bits of one byte and the top 3 bits of the next. The
     * odd row takes the low 4 bits of that shared byte and the top 7 bits of a third. Five pairs
     * use 15 bytes and row 10 two more, 17 in all. With paletteIndex -1 the current color is kept;
     * otherwise each row gets its own palette color.
     */
    public static void drawPixelGlyph(Graphics graphics, int glyph, int paletteIndex, int x, int y) {
        Painter.fontOffset = glyph * 18;
        for (int row = 0; row < 11; ++row) {
            if (paletteIndex != -1) {
                graphics.setColor(Painter.palette[paletteIndex][row]);
            }
            // Even row: the cursor stays on the shared byte, so the odd row can read its low bits.
            if ((row & 1) == 0) {
                int col = 0;
                while (col < 8) {
                    if ((Painter.fontData[Painter.fontOffset] & 1 << 7 - col) != 0) {
                        Painter.pixelX = x + col;
                        Painter.pixelY = y + row;
                        // drawLine with equal ends plots a single pixel.
                        graphics.drawLine(Painter.pixelX, Painter.pixelY, Painter.pixelX, Painter.pixelY);
                    }
                    ++col;
                }
                ++Painter.fontOffset;
                int col2 = 0;
                while (col2 < 3) {
                    if ((Painter.fontData[Painter.fontOffset] & 1 << 7 - col2) != 0) {
                        Painter.pixelX = x + col2 + 8;
                        Painter.pixelY = y + row;
                        graphics.drawLine(Painter.pixelX, Painter.pixelY, Painter.pixelX, Painter.pixelY);
                    }
                    ++col2;
                }
                continue;
            }
            // Odd row: bits 3..0 of the shared byte are columns 0-3, and the next byte's top 7
            // bits are columns 4-10. The cursor then moves on to the next pair.
            int col = 0;
            while (col < 4) {
                if ((Painter.fontData[Painter.fontOffset] & 1 << 3 - col) != 0) {
                    Painter.pixelX = x + col;
                    Painter.pixelY = y + row;
                    graphics.drawLine(Painter.pixelX, Painter.pixelY, Painter.pixelX, Painter.pixelY);
                }
                ++col;
            }
            ++Painter.fontOffset;
            int col2 = 0;
            while (col2 < 7) {
                if ((Painter.fontData[Painter.fontOffset] & 1 << 7 - col2) != 0) {
                    Painter.pixelX = x + col2 + 4;
                    Painter.pixelY = y + row;
                    graphics.drawLine(Painter.pixelX, Painter.pixelY, Painter.pixelX, Painter.pixelY);
                }
                ++col2;
            }
            ++Painter.fontOffset;
        }
    }

    /**
     * Draws glyph ids left to right, 12 pixels apart. Anchor 3 moves x left by half the total
     * width and lifts y by 12. Anchor 2 moves x the same way and falls through to 1, which lifts y
     * by 6. Other values draw from the top-left. Example, 4 glyphs with anchor 2: x moves 24 left.
     */
    public static void drawGlyphs(Graphics graphics, short[] text, int paletteIndex, int x, int y, int anchor) {
        switch (anchor) {
            case 3:
                x -= text.length * 6;
                y -= 12;
                break;
            case 2:
                x -= text.length * 6;
            case 1:
                y -= 6;
        }
        for (int i = 0; i < text.length; ++i) {
            drawPixelGlyph(graphics, text[i], paletteIndex, x, y);
            x += 12;
        }
    }

    /**
     * Draws an HP bar at a world position, shifted by the camera. The clip stops at y 300, keeping
     * the bar off the bottom 20 rows. A 24-pixel track sits inside a frame, and the fill is hp *
     * 24 / maxHp pixels wide. For example, hp 30 of 120 gives 6. maxHp 0 throws
     * ArithmeticException.
     */
    public static void drawHpBar(Graphics graphics, int hp, int maxHp, int x, int y) {
        graphics.setClip(0, 0, 240, 300);
        graphics.setColor(0);
        graphics.drawRect(x - GameScene.cameraX - 13, y - GameScene.cameraY - 3, 25, 4);
        graphics.setColor(4473924);
        graphics.fillRect(x - GameScene.cameraX - 12, y - GameScene.cameraY - 2, 24, 3);
        graphics.setColor(15874591);
        // The fill is two rows in one color over a third row in another.
        graphics.fillRect(x - GameScene.cameraX - 12, y - GameScene.cameraY - 2, hp * 24 / maxHp, 2);
        graphics.setColor(10299161);
        graphics.fillRect(x - GameScene.cameraX - 12, y - GameScene.cameraY, hp * 24 / maxHp, 1);
        graphics.setClip(0, 0, 30000, 30000);
    }

    static {
        // Runs when the class loads, so the first use of Painter reads the font resource. palette
        // is declared, and so initialized, after this block, so nothing here may draw glyphs.
        digitMetrics = new byte[][]{{26, 25, 26}, {6, 8, 7}, {6, 7, 5}, {12, 17, 12}, {9, 12, 9}, {5, 7, 4}, {24, 31, 20}, {8, 8, 8}, {18, 14, 18}};
        Painter.rollTicks = 9;
        loadFont();
    }

    /**
     * Sixteen glyph color schemes, one color per glyph row, 11 each. A scheme whose entries change
     * from row to row gives a vertical gradient.
     */
    private static final int[][] palette = new int[][]{
            {5206952, 5206952, 5206952, 5206952, 5206952, 5206952, 5206952, 5206952, 5206952, 5206952, 5206952},
            {16641115, 16641115, 16641115, 16641115, 16641115, 16641115, 16641115, 16641115, 16641115, 16641115, 16641115},
            {16733307, 16733307, 16733307, 16733307, 15155819, 15155819, 15155819, 15155819, 11809371, 11809371, 11809371},
            {16766582, 16766582, 16766582, 16766582, 16766582, 16766582, 16766582, 16766582, 16766582, 16766582, 16766582},
            {9193044, 9193044, 9193044, 9193044, 8335686, 8335686, 8335686, 8335686, 5315363, 5315363, 5315363},
            {16777215, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215},
            {12434894, 12434894, 12434894, 12434894, 12434894, 12434894, 12434894, 12434894, 12434894, 12434894, 12434894},
            {16710624, 16710624, 16510922, 16112550, 16112550, 15577193, 15577193, 15577193, 14909011, 14241873, 14241873},
            {11009530, 11009530, 11009530, 5961978, 3142650, 253943, 253943, 253943, 46320, 298474, 298474},
            {16727454, 16727454, 16727454, 16588409, 16588409, 16725760, 16725760, 16725760, 16725760, 16725760, 16725760},
            {65364, 65364, 65364, 65364, 65364, 65364, 65364, 65364, 65364, 65364, 65364},
            {16757760, 16757760, 16757760, 16757760, 16757760, 16757760, 16757760, 16757760, 16757760, 16757760, 16757760},
            {7312639, 7312639, 7312639, 7312639, 7312639, 7312639, 7312639, 7312639, 7312639, 7312639, 7312639},
            {16104448, 16104448, 16104448, 16104448, 16104448, 16104448, 16104448, 16104448, 16104448, 16104448, 16104448},
            {9211026, 9211026, 9211026, 9211026, 9211026, 9211026, 9211026, 9211026, 9211026, 9211026, 9211026},
            {65533, 65533, 65533, 65533, 65533, 65533, 65533, 65533, 65533, 65533, 65533}};
}
