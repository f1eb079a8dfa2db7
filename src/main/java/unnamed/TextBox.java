/*
 * Wraps text holding inline colour, effect, image and icon tags into lines, then paints them in a
 * framed box. layoutText places the box and calls wrapText, which fills the lines, per-line
 * heights, running offsets and the per-line tag tables. paint needs that done first and returns
 * early otherwise. paint draws the frame for drawMode, adjusts scrollY, then hands each line from
 * firstLine up to endLine to drawLine, which splits it at its tags into drawSegment calls.
 * currentColor, effectParam and blinkTick are state carried between these calls and across paints.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import com.lanmera.GameCanvas;

public class TextBox {

  /**
   * Set to 1 by enableScroll; wrapText then adds a scroll bar for overflowing text, and paint
   * stops auto-scrolling.
   */
  public byte scrollable = 0;
  /**
   * Positive while counting paints of overflowing text before scrolling starts; negative while
   * counting paints before easing back to the top.
   */
  private short scrollTick = 0;
  /**
   * Advanced once per paint when screenMode is positive and restarted after 120; it selects the
   * cycling palette colour and which paints a blinking mode skips.
   */
  private byte blinkTick = 0;
  /**
   * Tag characters in the text given to layoutText; each is followed by parameter characters that
   * wrapText consumes and turns into tag values.
   */
  public static char TAG_COLOR = 0x01;
  private static char TAG_IMAGE = 0x02;
  private static char TAG_ICON = 0x03;
  private static char TAG_EFFECT = 0x04;
  /**
   * Indexed by a colour tag's parameter character minus 16, which equals the stored tag value
   * minus 10000.
   */
  public static int[] PALETTE = {
    0x000000, 0xFFFFFF, 0xFF4200, 0x038100, 0xCAD, 0x8e00d7, 0xD700A7, 0x007B7F, 0x00a8ff, 0xFF0048, 0xFF0000, 0xFFF000,
    0xDCDCDC, 0x940000, 0xff7272, 0x3BB3FF, 0x17FFFC, 0x15FF0F, 0xff00e4, 0x79FF87, 0xFCC255, 0x894B1C, 0x894B1C, 0x894B1C, 0x894B1C, 0x894B1C
  };
  /**
   * Colour of the next segment; it carries over from line to line, so a colour tag stays in force
   * until another one.
   */
  public int currentColor = 0;
  /**
   * -1 until the first paint records the colour then in use; reveal mode 7000 restores it at the
   * start of each paint.
   */
  public int baseColor = -1;
  public int fontStyle = 0;
  /**
   * Shared by every text box: face image N (0 to 49) is loaded from /face/N.png the first time a
   * line shows it, then reused.
   */
  private static CachedImage[] faceImages = new CachedImage[50];
  /**
   * x, y, width and height of the text area; line positions are relative to x and y.
   */
  public short[] bounds = null;
  /**
   * Extra limit on vertical drawing, applied by clipToBounds only once setClipBounds has set
   * hasClip.
   */
  private short[] clipBounds = null;
  private boolean hasClip = false;
  private short spare = 0;
  private short spareShort = 0;
  /**
   * Vertical offset added to every line, 0 or negative; auto-scroll and scrollByKey move it.
   */
  private int scrollY = 0;
  public byte alignment = 0;
  public byte drawMode = 0;
  /**
   * Wrapped lines with their tag characters removed, one String each.
   */
  public Vector lines = null;
  /**
   * Per-line height: the font's line height, raised to 16 by an inline image. lineOffsets holds
   * running sums, so heights 12, 16, 12 give offsets 0, 12, 28 and a total text height of 28 + 12
   * = 40.
   */
  private short[] lineHeights = null;
  private short[] lineOffsets = null;
  /**
   * One row per line that has tags: the line index, then pairs of character position and tag
   * value. tagOffsets has rows in the same order holding character position and pixel x, so one
   * row index serves both arrays.
   */
  private short[][] tagPositions = null;
  private short[][] tagOffsets = null;
  /**
   * 7000 reveals text one character per paint and 7001 draws it all as styled text; 5001 to 5999
   * blink; other values from 1 to 4999 that are not multiples of 1000 cycle palette colours,
   * except 2, which keeps its colour and draws bordered text.
   */
  public short screenMode = 0;
  /**
   * True once a reveal paint has drawn every character, and on every 7001 paint.
   */
  public boolean atEnd = false;
  /**
   * Text effect from the latest 29000+ tag, -1 for none; reset at the start of each paint and by
   * any colour or image tag.
   */
  private int effectParam = -1;
  public ProgressBar scrollBar = null;
  private boolean laidOut = false;
  /**
   * Characters shown so far in reveal modes; -1 makes the next paint recount totalChars and start
   * again from 0.
   */
  public int revealCount = -1;
  public int totalChars = 0;
  /**
   * Half-open range of lines that paint draws; layoutText sets it to every line, and PagedTextBox
   * narrows it to one page.
   */
  public short firstLine = 0;
  public short endLine = 0;

  public TextBox() {
    int[] grayRamp = {
      0x111111, 0x222222, 0x033333, 0x555555,
      0x999999, 0xCCCCCC, 0xDDDDDD, 0xFFFFFF,
      0xFFFFFF, 0xFFFFFF, 0xDDDDDD, 0xCCCCCC,
      0x999999, 0x555555, 0x333333, 0x222222, 0x111111
    };
  }

  public final void enableScroll() {
    scrollable = 1;
  }

  /**
   * Called before each paint of a unit's speech bubble (Combatant.draw).
   */
  public final void prepare() {
    // The bubble is white, so its text starts black on every paint.
    currentColor = 0;
  }

  /**
   * Unless noClip is set, clipBounds becomes this very array, so later writes to bounds, as in
   * paintAt, move the clip too; the clip only takes effect once hasClip is set.
   */
  public final void setBounds(short x, short y, short width, short height, boolean noClip) {
    if (bounds == null) bounds = new short[4];
    bounds[0] = x;
    bounds[1] = y;
    bounds[2] = width;
    bounds[3] = height;
    if (!noClip) clipBounds = bounds;
  }

  public final void setClipBounds(short x, short y, short width, short height) {
    if (clipBounds == null) clipBounds = new short[4];
    clipBounds[0] = x;
    clipBounds[1] = y;
    clipBounds[2] = width;
    clipBounds[3] = height;
    hasClip = true;
  }

  public void paint(Graphics g) {
    // Nothing can be drawn until wrapText has filled the lines, heights and offsets.
    if (!laidOut) return;

    if (bounds == null) return;
    short x = bounds[0];
    short y = bounds[1];
    short w = bounds[2];
    short h = bounds[3];

    // drawMode picks the frame drawn behind the text: 0 a box, 6 a full-width strip, 1 a bubble, 2
    // nothing, 3 a two-colour rounded border, 5 a white fill and 7 nested rectangles.
    if (drawMode == 0) {
      Draw.drawBox(g, (short) 86, x, y, w, h, x, y, w, h);
    } else if (this.drawMode == 6) {
      Draw.drawBox(g, (short) 86, 0, y, GameCanvas.layoutWidth, h, 0, y, GameCanvas.layoutWidth, h);
    } else if (this.drawMode == 1) {
      // The bubble frame reaches 8 px past the text on the left and right, and 10 px above and
      // below it.
      int frameH = h + 20;
      int frameW = w + 16;
      int frameY = y - 10;
      int frameX = x - 8;
      g.setClip(0, 0, GameCanvas.layoutWidth, GameCanvas.layoutHeight);
      g.setColor(16777215);
      // Edge tiles needed, rounded up: width 100 gives frameW 116 and ceil(42 / 6) = 7 top and
      // bottom tiles spaced 6 px apart; frames narrower than 80 use one tile. Height 40 gives
      // frameH 60 and ceil(24 / 3) = 8 side tiles.
      int tilesH = (frameW - 74) / 6 + ((frameW - 74) % 6 == 0 ? 0 : 1);
      if (frameW < 80) tilesH = 1;
      int tilesV = (frameH - 36) / 3 + ((frameH - 36) % 3 == 0 ? 0 : 1);
      if (frameH < 41) tilesV = 1;
      g.fillRect(frameX + 4, frameY + 16, frameW - 8, frameH - 32);
      g.fillRect(frameX + 8, frameY + 10, frameW - 16, frameH - 18);
      for (int i = 0; i < tilesH; i++) {
        Draw.drawSprite(g, 205, frameX + 37 + i * 6, frameY + 5);
        Draw.drawSprite(g, 209, frameX + 36 + i * 6, frameY + frameH - 9);
      }
      for (int i = 0; i < tilesV; i++) {
        Draw.drawSprite(g, 207, frameX - 1, frameY + 20 + i * 3);
        Draw.drawSprite(g, 211, frameX + frameW - 4, frameY + 20 + i * 3);
      }
      // The corner pieces and then the tail sprite, centred under the bottom edge, are drawn last,
      // over the edge tiles.
      Draw.drawSprite(g, 204, frameX, frameY + 2);
      Draw.drawSprite(g, 206, frameX + frameW - 37, frameY + 2);
      Draw.drawSprite(g, 208, frameX, frameY + frameH - 16);
      Draw.drawSprite(g, 210, frameX + frameW - 37, frameY + frameH - 16);
      Draw.drawSprite(g, 212, frameX + (frameW - 15) / 2 + 4, frameY + frameH - 4);
    } else if (this.drawMode == 2) {
      // no frame
    } else if (this.drawMode == 3) {
      // The outer, wider rectangle shows as a border around the inner one; both get notched
      // corners from drawFramedRect.
      drawFramedRect(g, x - 1, y, w + 2, h, 10912322);
      drawFramedRect(g, x, y + 1, w, h - 2, 16702622);
    } else if (this.drawMode == 5) {
      g.setColor(16777215);
      clipToBounds(g, x, y, w, h);
      g.fillRect(x, y, w, h);
    } else if (this.drawMode == 7) {
      Draw.drawRect(g, x - 3, y - 2, w + 6, h + 4, 2192743);
      Draw.drawRect(g, x - 2, y - 1, w + 4, h + 2, 10932706);
      Draw.drawRect(g, x - 1, y, w + 2, h, 2192743);
      Draw.setClip(g, 0, 0, GameCanvas.layoutWidth, GameCanvas.layoutHeight);
      Draw.drawSprite(g, 111, this.bounds[0] + 5, this.bounds[1] + this.bounds[3]);
    }

    // auto-scroll overflowing text, then ease back to the top
    if (screenMode != 7000 && this.scrollable == 0) {
      // Text taller than the box waits 10 paints, then scrolls up 2 px per paint. Once it fits,
      // the count resets; after 10 more paints it scrolls back down 6 px per paint until scrollY
      // reaches 0, and the cycle repeats.
      if (scrollTick >= 0 && lineOffsets[lineOffsets.length - 1] + lineHeights[lineHeights.length - 1] + scrollY > bounds[3]) {
        scrollTick++;
        if (scrollTick > 10) scrollY = scrollY - 2;
      } else if (scrollTick > 0) {
        scrollTick = 0;
      } else {
        scrollTick--;
        if (scrollTick < -10 && scrollY < 0) {
          scrollY = scrollY + 6;
          if (scrollY >= 0) {
            scrollY = 0;
            scrollTick = 0;
          }
        }
      }
    }

    // Mode 7000 redraws from the first revealed character on each paint, so the colour restarts
    // from the base colour before the colour tags are replayed.
    if (screenMode == 7000 && baseColor != -1) currentColor = baseColor;
    currentColor = applyColor(g, currentColor, true);

    if (baseColor == -1) baseColor = currentColor;
    if (screenMode > 0) {
      if (blinkTick > 120) blinkTick = 0;
      blinkTick = (byte) (blinkTick + 1);
    }

    // Blinking modes draw the frame but skip the text on even blink ticks.
    if (screenMode > 5000 && screenMode < 6000 && blinkTick % 2 == 0) return;

    effectParam = -1;
    // Starting a reveal: totalChars counts the characters of the lines from firstLine up to
    // endLine.
    if ((screenMode == 7000 || screenMode == 7001) && revealCount == -1) {
      totalChars = 0;
      for (int i = firstLine; i < endLine; i++) {
        String text = (String) lines.elementAt(i);
        totalChars = totalChars + text.length();
      }
      atEnd = false;
      revealCount = 0;
      currentColor = baseColor;
    }

    // cumulativeLen is the character count through the current line and prevLen the count through
    // the line before it. With lines "Hello" and "World" and revealCount 7, the first line is
    // drawn whole, the second as "Wo", and then the loop stops.
    int cumulativeLen = 0;
    int prevLen = 0;
    for (short idx = firstLine; idx < endLine; idx++) {
      if (screenMode == 7000 || screenMode == 7001) {
        String lineText = (String) lines.elementAt(idx);
        cumulativeLen += lineText.length();

        Draw.drawBounds(g, bounds[0], bounds[1], bounds[2], bounds[3], false);
        if (revealCount < cumulativeLen && screenMode == 7000) {
          int visibleCount = revealCount - prevLen;
          if (visibleCount > 0) {
            // Reveal modes subtract firstLine's offset, so a page starts at the top of the box.
            drawLine(g, idx, (short) (0 + bounds[0]),
                (short) (bounds[1] + lineOffsets[idx] - lineOffsets[firstLine] + scrollY),
                lineText.substring(0, visibleCount));
          }
          break;
        }

        drawLine(g, idx, (short) (0 + bounds[0]),
            (short) (bounds[1] + lineOffsets[idx] - lineOffsets[firstLine] + scrollY), lineText);
        prevLen += lineText.length();

        if (totalChars == revealCount || screenMode == 7001) {
          atEnd = true;
        } else {
          atEnd = false;
        }
      } else {
        short lineX = (short) (0 + bounds[0]);
        // Outside reveal modes the line's offset is not reduced by firstLine's offset.
        short lineY = (short) (bounds[1] + lineOffsets[idx] + scrollY);
        try {
          Object lineObj;
          if ((lineObj = lines.elementAt(idx)) != null) {
            drawLine(g, idx, lineX, lineY, (String) lineObj);
          }
        } catch (Exception e) {}
      }
    }

    if (screenMode == 7000 || screenMode == 7001) {
      // One more character is revealed per paint, capped at totalChars.
      revealCount++;
      if (revealCount > totalChars) {
        revealCount = totalChars;
        return;
      }
    } else if (scrollBar != null) {
      // The scroll bar sits 6 px inside the box's right edge.
      scrollBar.drawAt(g, bounds[0] + bounds[2] - 6, bounds[1]);
    }
  }

  /**
   * Key 13 scrolls back toward the top by one font line, stopping at 0. Key 17 scrolls down one
   * line only when a scroll bar exists, stopping where the bottom of the text meets the bottom of
   * the box: text 100 px high in a 60 px box, at scrollY -36 with line height 12, goes to -48 and
   * is then clamped to -40. The scroll bar then shows the distance scrolled.
   */
  public final void scrollByKey(int key) {
    if (key == 13) {
      if (scrollY < 0) {
        scrollY = scrollY + FontSettings.lineHeight;
        if (scrollY > 0) scrollY = 0;
      }
      if (scrollBar != null) scrollBar.setValue(Math.abs(scrollY));
    } else if (key == 17) {
      if (scrollBar != null) {
        scrollY = scrollY - FontSettings.lineHeight;
        if (lineOffsets[lineOffsets.length - 1] + lineHeights[lineHeights.length - 1] + scrollY <= bounds[3]) {
          scrollY = bounds[3] - (lineOffsets[lineOffsets.length - 1] + lineHeights[lineHeights.length - 1]);
        }
      }
      if (scrollBar != null) scrollBar.setValue(Math.abs(scrollY));
    }
  }

  /**
   * With cycle set and screenMode in a cycling mode (below 5000 and not a multiple of 1000), the
   * colour becomes PALETTE[blinkTick % 26], so tick 30 gives entry 4; mode 2 keeps the colour it
   * was given. Returns the colour set on g.
   */
  private int applyColor(Graphics g, int color, boolean cycle) {
    if (cycle) {
      if (screenMode % 1000 > 0 && screenMode < 5000) {
        if (screenMode != 2) color = PALETTE[blinkTick % PALETTE.length];
        g.setColor(color);
        return color;
      }
    }
    g.setColor(color);
    return color;
  }

  /**
   * Moves the box origin before painting; when clipBounds shares this array, the clip moves with
   * it.
   */
  public final void paintAt(Graphics g, short x, short y) {
    bounds[0] = x; bounds[1] = y;
    paint(g);
  }

  /**
   * Clips to the line, then splits it at its tags. Text before the first tag is drawn at x, and
   * each later stretch at x plus the pixel offset recorded for its tag, moved 20 px further past
   * an image or icon.
   */
  private void drawLine(Graphics g, short lineIndex, short x, short y,
      String text) {
    clipToBounds(g, x, y, bounds[2], lineHeights[lineIndex]);
    short tagIndex = -1;
    if (tagPositions != null) {
      for (short i = 0; i < tagPositions.length; i++) {
        if (lineIndex == tagPositions[i][0]) {
          tagIndex = i;
          break;
        }
      }
    }
    if (tagIndex == -1) {
      drawSegment(g, lineIndex, x, y, 0, text.length(), currentColor,
          effectParam, text);
      return;
    }

    drawSegment(g, lineIndex, x, y, 0, tagPositions[tagIndex][1],
        currentColor, effectParam, text);
    // Rows have odd length, so halving gives the tag count: a row of 5 entries holds 2 tags.
    int numTags = tagPositions[tagIndex].length / 2;
    // faceW tracks the x offset where the text after the current tag starts.
    int faceW = tagOffsets[tagIndex][2];
    int gap = 0;
    for (int tag = 0; tag < numTags; tag++) {
      // 10000+ colour, 20000+ face image, 28000+ icon, 29000+ text effect
      int tagVal = tagPositions[tagIndex][tag * 2 + 2] & 0xffff;
      if (tagVal >= 20000 && tagVal < 29000) {
        effectParam = -1;
        faceW = tagOffsets[tagIndex][tag * 2 + 2];
        clipToBounds(g, (short) (x + faceW), y, (short) 16, (short) 16);
        // Icons above 28000 reserve 20 px without being drawn here.
        if (tagVal > 28000) {
          faceW += 20;
        } else {
          int faceNum = tagVal - 20000;
          // Face numbers of 50 and up only reserve space.
          if (faceNum < 50) {
            if (faceImages != null) {
              if (faceImages[faceNum] == null) {
                try {
                  faceImages[faceNum] = new CachedImage();
                  faceImages[faceNum].image = FontSettings.openImage("/face/"
                      + faceNum + ".png");
                } catch (Exception ex) {}
              }
              // Faces are centred vertically in the line: line height 16 and image height 12 place
              // the face 2 px down.
              clipToBounds(g, (short) (x + faceW),
                  (short) (y + (lineHeights[lineIndex] - faceImages[faceNum].image.getHeight()) / 2),
                  (short) 16, (short) 16);
              Draw.drawImage(g, faceImages[faceNum], (short) (x + faceW),
                  (short) (y + (lineHeights[lineIndex] - faceImages[faceNum].image.getHeight()) / 2));
            }
          } else {
            clipToBounds(g, (short) (x + faceW), y, (short) 20, (short) 16);
          }
          faceW += 20;
        }
        // Restores the full-box clip for the text that follows.
        clipToBounds(g, bounds[0], bounds[1], bounds[2], bounds[3]);
      } else if (tagVal < 20000) {
        effectParam = -1;
        faceW = tagOffsets[tagIndex][tag * 2 + 2];
        currentColor = PALETTE[tagVal - 10000];
        g.setColor(currentColor);
        // Index 0 goes through palette cycling, so in cycling modes it is replaced by the blink
        // colour; other colours stay fixed.
        if (tagVal - 10000 == 0) {
          currentColor = applyColor(g,
              PALETTE[tagPositions[tagIndex][tag * 2 + 2] - 10000], true);
        } else {
          currentColor = applyColor(g,
              PALETTE[tagPositions[tagIndex][tag * 2 + 2] - 10000], false);
        }
      } else if (tagVal >= 29000) {
        // Effect tags change only effectParam for the segments that follow.
        effectParam = tagVal - 29000;
      }

      // After the last tag, the rest of the line is drawn below the loop.
      if (tag == numTags - 1) break;
      // Draws the text between this tag's position and the next tag's position.
      drawSegment(g, lineIndex, (short) (x + faceW), y,
          tagPositions[tagIndex][tag * 2 + 1],
          tagPositions[tagIndex][(tag + 1) * 2 + 1], currentColor,
          effectParam, text);
    }

    numTags--;
    // numTags now indexes the last tag, whose position starts the final stretch; that stretch is
    // drawn only if text remains after it.
    int tagStart = tagPositions[tagIndex][numTags * 2 + 1];
    if (tagStart < text.length()) {
      drawSegment(g, lineIndex, (short) (x + faceW), y, tagStart,
          text.length(), currentColor, effectParam, text);
    }
  }

  /**
   * In mode 7000 the text may be a cut prefix of the line, so a segment starting past it is
   * skipped and end is clamped to it; other modes reread the whole line. Effects 0 and 1 draw
   * plainly in colour 0. Effects 2 and up draw eight copies offset by 1 px in colour 0 as an
   * outline, then the text in shadowColors[effect] on top.
   */
  private void drawSegment(Graphics g, short lineIndex, short x, short y,
      int start, int end, int color, int effect, String text) {
    if (screenMode == 7000) {
      if (start >= text.length()) return;
      if (end > text.length()) end = text.length();
    } else {
      text = (String) lines.elementAt(lineIndex);
    }
    if (effect >= 0) {
      if (effect < 2) {
        Draw.drawTextColor(g, text.substring(start, end), x, y, 0);
      } else {
        String segment = text.substring(start, end);
        int effectColor = FontSettings.shadowColors[effect];
        Draw.drawTextColor(g, segment, x + 1, y + 1, 0);
        Draw.drawTextColor(g, segment, x + 1, y - 1, 0);
        Draw.drawTextColor(g, segment, x - 1, y + 1, 0);
        Draw.drawTextColor(g, segment, x - 1, y - 1, 0);
        Draw.drawTextColor(g, segment, x, y + 1, 0);
        Draw.drawTextColor(g, segment, x - 1, y, 0);
        Draw.drawTextColor(g, segment, x + 1, y, 0);
        Draw.drawTextColor(g, segment, x, y - 1, 0);
        Draw.drawTextColor(g, segment, x, y, effectColor);
      }
      // Restores the segment colour on g after the effect drawing.
      g.setColor(color);
    } else if (6 == this.drawMode) {
      Draw.drawString(g, text.substring(start, end), x, y, bounds[2], bounds[3], PALETTE[11]);
    } else if (screenMode == 7000 || screenMode == 7001) {
      Draw.drawStyledText(g, text.substring(start, end), x, y, currentColor, fontStyle);
    } else if (screenMode == 2) {
      Draw.drawBorderedText(g, text.substring(start, end), x, y, currentColor, fontStyle, 0);
    } else {
      Draw.drawText(g, text.substring(start, end), x, y);
    }
  }

  /**
   * Fills two overlapping rectangles, one 1 px narrower at each side and one 1 px shorter at top
   * and bottom, so the four corner pixels stay unpainted: w 10 and h 6 fill x+1..x+8 over every
   * row and x..x+9 over rows y+1..y+4.
   */
  private void drawFramedRect(Graphics g, int x, int y, int w, int h,
      int color) {
    clipToBounds(g, (short) x, (short) y, (short) (w + 1), (short) (h + 1));
    g.setColor(color);
    g.fillRect(x + 1, y, w - 2, h);
    g.fillRect(x, y + 1, w, h - 2);
  }

  /**
   * Limits the rectangle vertically to bounds, then to clipBounds when hasClip is set, then to the
   * canvas on both axes, and sets the result as g's clip. With bounds y 50 and height 40, a line
   * at y 40 with height 12 becomes y 50 with height 2. A rectangle starting below the limit
   * returns false and leaves g's clip as it was; a negative size clips everything out.
   */
  private boolean clipToBounds(Graphics g, short x, short y, short w, short h) {
    if (y < bounds[1]) {
      h = (short) (h - (bounds[1] - y));
      y = bounds[1];
    }
    if (y > bounds[1] + bounds[3]) return false;
    if (y + h > bounds[1] + bounds[3]) h = (short) (bounds[1] + bounds[3] - y);

    if (hasClip) {
      if (y < clipBounds[1]) {
        h = (short) (h - (clipBounds[1] - y));
        y = clipBounds[1];
      }
      if (y > clipBounds[1] + clipBounds[3]) return false;
      if (y + h > clipBounds[1] + clipBounds[3]) h = (short) (clipBounds[1] + clipBounds[3] - y);
    }

    int clipH = h;
    int clipW = w;
    int clipY = y;
    int clipX = x;
    if (clipX < 0) {
      clipW = clipW + clipX;
      clipX = 0;
    }
    if (clipY < 0) {
      clipH = clipH + clipY;
      clipY = 0;
    }
    if (clipX + clipW > GameCanvas.canvasWidth) clipW = GameCanvas.canvasWidth - clipX;
    if (clipY + clipH > GameCanvas.canvasHeight) clipH = GameCanvas.canvasHeight - clipY;

    if (clipW < 0 || clipH < 0) {
      g.setClip(0, 0, 0, 0);
    } else {
      g.setClip(clipX, clipY, clipW, clipH);
    }
    return true;
  }

  /**
   * Resets scrolling and wraps the text to width w. align 0 centres the text vertically within h
   * with the top at 0, 1 puts it at the top and 2 at the bottom: h 100 and text 40 high give y 30,
   * 0 and 60. Text taller than h is cut to h with its top at 0. Any other align uses y as given,
   * with h -1 fitting the height to the text; only that case reads y.
   */
  public final void layoutText(String text, byte align, int x, int y, int w, int h) {
    scrollY = 0;
    scrollTick = 0;
    // Negative widths are masked into 0..65535, so -1 becomes 65535.
    if (w < 0) w &= 65535;
    if (align == 0) {
      bounds = new short[4];
      bounds[0] = (short) x;
      bounds[2] = (short) w;
      bounds[3] = (short) h;
      // bounds[3] is h during this wrap, so a scroll bar can be added here; with align 1 and 2 it
      // is still 0 while wrapping, so no bar is added.
      wrapText(text, bounds[2]);
      bounds[3] = (short) (lineOffsets[lineOffsets.length - 1] + lineHeights[lineHeights.length - 1]);
      bounds[1] = (short) ((h - bounds[3]) / 2);
      if (bounds[1] < 0) { bounds[1] = 0; bounds[3] = (short) h; }
    } else if (align == 1) {
      bounds = new short[4];
      bounds[0] = (short) x;
      bounds[2] = (short) w;
      wrapText(text, bounds[2]);
      bounds[3] = (short) (lineOffsets[lineOffsets.length - 1] + lineHeights[lineHeights.length - 1]);
      bounds[1] = 0;
      if (bounds[3] > h) { bounds[3] = (short) h; }
    } else if (align == 2) {
      bounds = new short[4];
      bounds[0] = (short) x;
      bounds[2] = (short) w;
      wrapText(text, bounds[2]);
      bounds[3] = (short) (lineOffsets[lineOffsets.length - 1] + lineHeights[lineHeights.length - 1]);
      bounds[1] = (short) (h - bounds[3]);
      if (bounds[1] < 0) { bounds[1] = 0; bounds[3] = (short) h; }
    } else {
      bounds = new short[4];
      bounds[0] = (short) x;
      bounds[1] = (short) y;
      bounds[2] = (short) w;
      if (h != -1) { bounds[3] = (short) h; } else { bounds[3] = -1; }
      wrapText(text, bounds[2]);
      if (h == -1) bounds[3] = (short) (lineOffsets[lineOffsets.length - 1] + lineHeights[lineHeights.length - 1]);
    }
    firstLine = 0;
    endLine = (short) lineOffsets.length;
  }

  /**
   * Wraps by character, not by word: a character that would cross maxWidth, or a newline, ends the
   * line. Tag characters are removed from the text and recorded in tagPositions and tagOffsets;
   * tagOffset is the index of the line being built and cursorY the count of characters already on
   * it. laidOut is set only when wrapping finishes.
   */
  private void wrapText(String text, int maxWidth) {
    laidOut = false;
    if (maxWidth < 0) maxWidth &= 65535;
    int cursorX = 0;
    short maxLineHeight = 0;
    int imageOffset = 0;
    short cursorY = 0;
    short tagOffset = 0;
    StringBuffer line = new StringBuffer();
    lines = new Vector();
    lineHeights = null;
    tagPositions = null;
    tagOffsets = null;
    for (int i = 0; i < text.length(); i++) {
      char ch = text.charAt(i);
      // Colour and effect tags take no width; the next character minus 16 is added to 10000 or
      // 29000 to form the tag value, and both characters are consumed.
      if (ch == TAG_COLOR || ch == TAG_EFFECT) {
        short tagVal;
        if (ch == TAG_EFFECT) {
          tagVal = (short) (text.charAt(i + 1) - 16 + 29000);
        } else {
          tagVal = (short) (text.charAt(i + 1) - 16 + 10000);
        }
        tagPositions = addTag(tagOffset, cursorY, tagVal, tagPositions);
        tagOffsets = addTag(tagOffset, cursorY, (short) cursorX, tagOffsets);
        i++;
        continue;
      }

      if (ch == TAG_IMAGE || ch == TAG_ICON) {
        int imgW = 20;
        int imgH = 16;
        // Images are 20 by 16 px, or 15 by 15 when the first parameter character is above 50.
        if (text.charAt(i + 1) > 50) { imgW = 15; imgH = 15; }
        // An image that does not fit starts a new line; if the character after the tag is a
        // newline, i moves past it.
        if (cursorX + imgW > maxWidth) {
          lines.addElement(line.toString());
          lineHeights = appendShort(maxLineHeight, lineHeights);
          if (i + 1 < text.length() && text.charAt(i + 1) == '\n') {
            ++i;
          }

          line = new StringBuffer();
          cursorY = 0;
          tagOffset++;
          maxLineHeight = 0;
          cursorX = 0;
        }

        short imageId;
        if (ch == TAG_IMAGE) {
          // Image ids take two parameter characters as high and low byte, and icon ids one
          // character minus 16. They are stored as 20000 + id and 28000 + id.
          imageId = (short) (text.charAt(i + 1) << 8 | text.charAt(i + 2) & 255);
          tagPositions = addTag(tagOffset, cursorY, (short) (imageId + 20000), tagPositions);
        } else {
          imageId = (short) (text.charAt(i + 1) - 16);
          tagPositions = addTag(tagOffset, cursorY, (short) (imageId + 28000), tagPositions);
        }
        tagOffsets = addTag(tagOffset, cursorY, (short) cursorX, tagOffsets);
        cursorX += imgW;
        // A line holding an image is at least 16 px high.
        if (maxLineHeight < 16) {
          maxLineHeight = 16;
        } else if (maxLineHeight < imgH) {
          maxLineHeight = (short) imgH;
        }
        // Skips the parameter characters: two for an image, one for an icon.
        i += ch == TAG_IMAGE ? 2 : 1;
      } else {
        int charWidth;
        if (maxLineHeight < (short) FontSettings.lineHeight) maxLineHeight = (short) FontSettings.lineHeight;
        charWidth = FontSettings.font.charWidth(ch);
        // Once GameData.charDataLoaded is set, CJK ideographs from U+4E00 to U+A000 use cjkWidth
        // and every other character uses half of it.
        if (GameData.charDataLoaded) {
          if (ch >= 19968 && ch <= '\ua000') {
            charWidth = FontSettings.cjkWidth;
          } else {
            charWidth = FontSettings.cjkWidth / 2;
          }
        }

        // The breaking character moves to the new line; a newline itself is dropped.
        if (cursorX + charWidth > maxWidth || ch == '\n') {
          lines.addElement(line.toString());
          lineHeights = appendShort(maxLineHeight, lineHeights);
          line = new StringBuffer();
          cursorY = 0;
          tagOffset++;
          maxLineHeight = 0;
          cursorX = 0;
        }
        if (ch != '\n') {
          line.append(ch);
          if (maxLineHeight < (short) FontSettings.lineHeight) maxLineHeight = (short) FontSettings.lineHeight;
          cursorY++;
          cursorX += charWidth;
        }
      }
    }

    // A last line that holds only images has an empty buffer; in that case an empty line is added
    // for each tag row whose line index has no line yet, so those tags still get drawn. Empty text
    // with no tags leaves lineHeights null.
    if (line.length() > 0) {
      lines.addElement(line.toString());
      lineHeights = appendShort(maxLineHeight, lineHeights);
    } else if (tagPositions != null) {
      for (int idx = tagPositions.length - 1; idx >= 0; idx--) {
        if (lineHeights != null && tagPositions[idx][0] <= lineHeights.length - 1) continue;
        lines.addElement("");
        lineHeights = appendShort(maxLineHeight, lineHeights);
      }
    }

    // Running sums of the heights: lineOffsets[i] is the y of line i relative to the top of the
    // box.
    lineOffsets = new short[lineHeights.length];
    for (int idx = 1; idx < lineOffsets.length; ++idx) {
      lineOffsets[idx] = (short) (lineOffsets[idx - 1] + lineHeights[idx - 1]);
    }

    if (scrollable == 1) {
      // Text taller than a positive box height gets a scroll bar. Because scrollBar is created
      // before the nested wrapText call, that inner call only configures the bar and does not
      // recurse again.
      if (lineOffsets[lineOffsets.length - 1] + lineHeights[lineHeights.length - 1] > bounds[3] && bounds[3] > 0) {
        if (scrollBar == null) {
          scrollBar = new ProgressBar();
          // re-wrap leaving room for the scroll bar
          wrapText(text, maxWidth - 19);
        }
        // The bar runs down the right 11 px of the box, sized by the box height against the full
        // text height.
        scrollBar.configure((short) (bounds[0] + bounds[2] - 11), (short) bounds[1],
            (short) 11, (short) bounds[3], (short) bounds[3], (short) (lineOffsets[lineOffsets.length - 1] + lineHeights[lineHeights.length - 1]), true);
      }
    } else {
      scrollTick = 0;
    }
    laidOut = true;
  }

  /**
   * Returns a new array one element longer with value at the end, so every appended line copies
   * all earlier heights.
   */
  private static short[] appendShort(short value, short[] arr) {
    short[] result;
    if (arr == null) {
      result = new short[]{value};
    } else {
      short[] newArr = new short[arr.length + 1];
      System.arraycopy(arr, 0, newArr, 0, arr.length);
      newArr[newArr.length - 1] = value;
      result = newArr;
    }
    return result;
  }

  /**
   * Appends the pair (val1, val2) to the row for line tagIdx, or adds a new row {tagIdx, val1,
   * val2} at the end. Rows stay in order of first use, so arrays built by paired calls keep
   * matching row indices.
   */
  private static short[][] addTag(short tagIdx, short val1, short val2, short[][] arr) {
    if (arr != null) {
      short found = -1;
      for (short i = 0; i < arr.length; ++i) {
        if (tagIdx == arr[i][0]) {
          found = i;
          break;
        }
      }
      if (found != -1) {
        short[] newRow = new short[arr[found].length + 2];
        System.arraycopy(arr[found], 0, newRow, 0, arr[found].length);
        newRow[arr[found].length] = val1;
        newRow[arr[found].length + 1] = val2;
        arr[found] = newRow;
      } else {
        short[][] newArr = new short[arr.length + 1][];
        System.arraycopy(arr, 0, newArr, 0, arr.length);
        newArr[arr.length] = new short[]{tagIdx, val1, val2};
        arr = newArr;
      }
    } else {
      arr = new short[][]{{tagIdx, val1, val2}};
    }
    return arr;
  }
}
