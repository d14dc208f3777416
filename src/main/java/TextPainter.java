/*
 * Draws a run of characters, with an optional one-pixel outline, while keeping it out of the
 * rectangle given by GameData.clipLeft/Right/Top/Bottom. drawText shifts the position by the
 * GameData margins unless Sprite.useAltViewport is set and computes the text's bounding box. If
 * the box misses the rectangle, the text is drawn once under a clip; otherwise it is redrawn up to
 * four times, clipped each time to the band above, below, left or right of the rectangle. Colours
 * come from the static textColor and outlineFlags. drawText leaves the Graphics font, colour and
 * clip changed.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text renderer that keeps text out of an excluded clip area.
 *
 */
final class TextPainter {

    Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Packed 12-bit colours shared by all instances. In outlineFlags, bits
     * 0x1000/0x2000/0x4000/0x8000 add an outline copy shifted up, left, right or down, and the low
     * 12 bits hold the outline colour.
     */
    public static short textColor, outlineFlags;
    /**
     * The baseline offset minus half the font height.
     */
    public int baseline = font.getBaselinePosition() - (font.getHeight() >> 1);

    TextPainter() {
    }

    final int drawText(Graphics g, char[] p, int off, int len, int x, int y) {
        if (!Sprite.useAltViewport) {
            x += GameData.marginLeft;
            y += GameData.marginTop;    
        }

        short clipL = GameData.clipLeft;
        short clipR = GameData.clipRight;
        short clipT = GameData.clipTop;
        short clipB = GameData.clipBottom;

        // Text boundary
        int left = x - 1;
        int top = y - 1;
        int bot = y + 1 + font.getHeight();
        // The box is one pixel larger than the glyphs on the left, top and bottom so that the
        // outline copies fit inside the clip.
        int right = x + font.charsWidth(p, off, len);
        // In the margin viewport the box is clamped to the screen area between the margins.
        if (!Sprite.useAltViewport) {
            if (left < GameData.marginLeft) {
                left = GameData.marginLeft;
            }
            if (top < GameData.marginTop) {
                top = GameData.marginTop;
            }
            if (right > GameData.screenWidth - GameData.marginRight) {
                right = GameData.screenWidth - GameData.marginRight;
            }
            if (bot > GameData.screenHeight - GameData.marginBottom) {
                bot = GameData.screenHeight - GameData.marginBottom;
            }
        }
        g.setFont(font);
        // The text is clear of the rectangle when it lies fully right of, left of, below or above
        // it.
        if (right <= clipL || left >= clipR || top >= clipB || bot <= clipT) { 
            // Text does not overlap the excluded area
            g.setClip(left, top, right - left, bot - top);
            drawGlyphs(g, p, off, len, x, y);
        } else {                 
            // Text overlaps the excluded area, paint only the parts outside it
            // Paint the above clip region
            if (bot > clipT && top < clipT) {
                g.setClip(left, top, right - left, clipT - top);
                drawGlyphs(g, p, off, len, x, y);        
            }
            // Paint the below clip region
            if (top < clipB && bot > clipB) {
                g.setClip(left, clipB, right - left, bot - clipB);
                drawGlyphs(g, p, off, len, x, y);            
            }
            // Paint the left clip region
            if (right > clipL && left < clipL) {
                g.setClip(left, top, clipL - left, bot - top);
                drawGlyphs(g, p, off, len, x, y);            
            }
            // Paint the right clip region
            if (left < clipR && right > clipR) {
                g.setClip(clipR, top, right - clipR, bot - top);
                drawGlyphs(g, p, off, len, x, y);            
            }
        }
        // Returns the right edge of the box, clamped when the margins apply, so callers can place
        // the next run after it.
        return right - 1;
    }

    /**
    *   Draw the characters including an optional outline.
    */
    private static void drawGlyphs(Graphics g, char[] p, int off, int len, int x, int y) {         
        if ((outlineFlags & 0xf000) != 0) {                        
            // Expands each 4-bit component to 0..0xF0: for a colour of 0xF80, red is 0xF0, green
            // is 0x80 and blue is 0.
            g.setColor((outlineFlags & 0xf00) >> 4, (outlineFlags & 0xf0),  (outlineFlags & 0xf) << 4);       
            if ((outlineFlags & 0x1000) != 0) {
                g.drawChars(p, off, len, x, y - 1, Graphics.TOP | Graphics.LEFT);                    
            }
            if ((outlineFlags & 0x2000) != 0) {
                g.drawChars(p, off, len, x - 1, y, Graphics.TOP | Graphics.LEFT);                    
            }            
            if ((outlineFlags & 0x4000) != 0) {
                g.drawChars(p, off, len, x + 1, y, Graphics.TOP | Graphics.LEFT);                    
            }
            if ((outlineFlags & 0x8000) != 0) {
                g.drawChars(p, off, len, x, y + 1, Graphics.TOP | Graphics.LEFT);                    
            }
        }
        // The main text is drawn last so that it lies on top of the outline copies.
        g.setColor((textColor & 0xf00) >> 4, (textColor & 0xf0), (textColor & 0xf) << 4);      
        g.drawChars(p, off, len, x, y, Graphics.TOP | Graphics.LEFT);                    
    }

    final int charWidth(int ch) {
        return font.charWidth((char) ch);
    }    
}
