/*
 * Fits a string into a box: prepare picks a font size, wraps the text into lines recorded as start
 * and stop offsets, and sums their height; draw then paints those lines. prepare stores the text
 * before calling getTextSize. getTextSize reads it and tries sizes 24, 22, 20, 18 and 16, keeping
 * the first whose layout is not cut and falling to 14 when all are. Both passes overwrite the
 * shared paint size and metrics fields, so draw relies on the state the last prepare left.
 */
package com.caverock.androidsvg;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

public class TextRect {

  /**
   * Capacity of the starts and stops arrays; prepare stops recording and marks the text cut once
   * this many lines are stored.
   */
  static private int MAX_LINES = 256;

  private Paint paint;
  private Paint.FontMetricsInt metrics = null;
  
  /**
   * starts[i] and stops[i] give the half-open character range of line i in text.
   */
  private int[] starts;
  private int[] stops;
  private int lines;
  /**
   * Index of the last line draw shows; that line gets an ellipsis when more lines follow it.
   */
  private int maxLines;
  /**
   * Pixel height of the recorded lines: each line's ascent-to-descent height plus the font leading
   * between consecutive lines.
   */
  private int textHeight;
  private Rect bounds;
  private String text;
  private boolean wasCut;
  
  int singleWidth;

  public TextRect (Paint paint) {
    starts = new int[MAX_LINES];
    stops = new int[MAX_LINES];
    lines = 0;
    textHeight=0;
    this.text=null;
    wasCut = false;
    bounds= new Rect();
    metrics = paint.getFontMetricsInt();
    this.paint=paint;
  }

  /**
   * Returns the laid-out height, or 0 for empty text or when not even one line fits; the lines
   * argument only limits what draw shows, not what is recorded here.
   */
  public int prepare(String text, int width, int height, int lines) {
    this.lines = 0;
    this.textHeight =0;
    this.text=text;
    this.wasCut = true;
    this.maxLines = lines;
    

    
    int textLength = text.length();
    int maxWidth = width;
    int maxHeight = height;

    // getTextSize reads this.text, so the assignment above must come first; the chosen size is
    // then set again on the paint before the real pass.
    int fontSize=getTextSize(width,height);
    paint.setTextSize(fontSize);
    paint.getTextBounds("i", 0, 1, bounds);
    metrics = paint.getFontMetricsInt();
    int singleWidth =bounds.width();
    // Guess for the first line's length: the number of 'i' glyphs that fit, which the loop below
    // only ever shortens; later lines start from the whole remaining text.
    int glyphsInWidth =  maxWidth/bounds.width();
 
    this.wasCut = false;
    if (textLength > 0) {
      int lineHeight = -metrics.ascent + metrics.descent;
      int seg_start = 0;
      int seg_end = (glyphsInWidth > textLength ? textLength : glyphsInWidth);
      while (true) {
        
        // Skips leading newlines, carriage returns, tabs and spaces so no line starts with
        // whitespace.
        while (seg_start < textLength) {
          char ch = text.charAt(seg_start);
          if ( ch == '\n'  || ch == '\r' || ch == '\t' || ch == ' ' ) {
            ++seg_start;
          } else {
            break;
          }
        }
        // prev starts above seg_end so the first pass runs; the loop stops once a pass fails to
        // shorten the segment or it becomes empty.
        int prev = seg_end + 1;
        while (seg_end < prev && seg_end > seg_start) {
          prev = seg_end;
          int index = text.indexOf("\n", seg_start);
          paint.getTextBounds(text, seg_start, seg_end, bounds);
          // Accepts a segment with no newline that is at most 0.8 of an 'i' too wide, e.g.
          // maxWidth 100, measured 104, 'i' width 5 gives 4/5 = 0.8, accepted.
          if (
            (index < seg_start || index >= seg_end) &&
            (bounds.width() <= maxWidth || (float)(bounds.width()-maxWidth)/singleWidth <= 0.8)) {
            break;
          }
          
          // Drops one character; unless a newline lies inside, the later of the last space or
          // hyphen after seg_start becomes the break point.
          --seg_end;
          if (index < seg_start || index > seg_end ) {
            int spi = text.lastIndexOf(" ", seg_end);
            int hyph= text.lastIndexOf("-", seg_end);
            if (spi > seg_start && (hyph < seg_start || spi > hyph)) {
              index = spi;
            } else if (hyph > seg_start) {
              index  = hyph;
            }
          }

          // With a break point inside the segment, the end moves to it, or one past it unless the
          // character at seg_end is a newline or space.
          if (    index < seg_start || index > seg_end ) {
          } else {
            char ch = text.charAt(seg_end);
            if ( ch != '\n' && ch != ' ' ) {
              ++index;
            }
            seg_end = index;
          }
        }

        if (seg_start >= seg_end) {
          break;
        }

        // The stored stop drops one trailing newline or space, except on a segment reaching the
        // end of the text.
        int end = seg_end;
        if ( seg_end < textLength ) {
          char ch = text.charAt( end-1);
          if ( ch == '\n' || ch == ' ' ) {
            end -= 1;
          }
        }

        // A line that would overflow the box is not stored and marks the text cut.
        if( this.textHeight + lineHeight > maxHeight ){
          this.wasCut = true;
          break;
        }
        
        starts[this.lines] = seg_start;
        stops[this.lines] = end;
        
        ++this.lines;
        
        if( this.lines  >= MAX_LINES ) {
          this.wasCut = true;
          break;
        }
        // Leading is added only between lines: with ascent -20 and descent 5 a line is 25 tall,
        // and two lines with leading 2 total 52.
        if( this.textHeight  > 0 ) {
          this.textHeight  += metrics.leading;
        }
        this.textHeight  += lineHeight;

        if (seg_end >= textLength) {
          break;
        }
        seg_start = seg_end;
        seg_end = textLength;
      }
    }
    return this.textHeight;
  }

  /**
   * Runs the same wrapping as prepare without storing offsets, only to learn whether a size cuts
   * the text.
   */
  private int getTextSize(int width, int height) {
    int fontSize;
    // The loop leaves fontSize at 14 when every tried size is cut.
    for(fontSize=24; fontSize>14; fontSize-=2) {
    // Stop at the first size whose layout is not cut
    paint.setTextSize(fontSize);
    paint.getTextBounds("i", 0, 1, bounds);
    metrics = paint.getFontMetricsInt();
    int singleWidth =bounds.width();
    int maxWidth=width;
    int maxHeight=height;
    int glyphsInWidth =  maxWidth/bounds.width();

    int lines  = 0;
    boolean wasCut = false;
    int textHeight=0;
    int textLength = text.length();
    if (textLength > 0) {
      int lineHeight = -metrics.ascent + metrics.descent;
      int seg_end = glyphsInWidth > textLength ? textLength : glyphsInWidth;
      int seg_start = 0;
      while (true) {
        while (seg_start < textLength) {
          char ch = text.charAt(seg_start);
          if ( ch == '\n'  || ch == '\r' || ch == '\t' || ch == ' ' ) {
            ++seg_start;
          } else {
            break;
          }
        }
        int prev = seg_end + 1;
        while (seg_end < prev && seg_end > seg_start) {
          prev = seg_end;
          int index = text.indexOf("\n", seg_start);
          paint.getTextBounds(text, seg_start, seg_end, bounds);
          if (
            (index < seg_start || index >= seg_end) &&
            (bounds.width() <= maxWidth || (float)(bounds.width()-maxWidth)/singleWidth <= 0.8)) {
            break;
          }
            
          --seg_end;
          if (index < seg_start || index > seg_end ) {
            int spi = text.lastIndexOf(" ", seg_end);
            int hyph= text.lastIndexOf("-", seg_end);
            if (spi > seg_start && (hyph < seg_start || spi > hyph)) {
              index = spi;
            } else if (hyph > seg_start) {
              index  = hyph;
            }
          }

          if (    index < seg_start || index > seg_end ) {
          } else {
            char ch = text.charAt(seg_end);
            if ( ch != '\n' && ch != ' ' ) {
              ++index;
            }
            seg_end = index;
          }
        }
        if (seg_start >= seg_end) {
          break;
        }
        if( textHeight + lineHeight > maxHeight ){
          wasCut = true;
          break;
        }
        lines += 1;
        if( lines   > MAX_LINES ) {
          wasCut = true;
          break;
        }
        if( textHeight  > 0 ) {
          textHeight  += metrics.leading;
        }
        textHeight  += lineHeight;
            
        if (seg_end >= textLength) {
          break;
        }
        seg_start = seg_end;
        seg_end = textLength;
      }
      if(wasCut==false) {
        break;
      }
    }
    
    
    
    }

    Log.d("demo1","text size :"+fontSize);
    return fontSize;
  }

  /**
   * Draws the prepared lines into the box at x, y and always returns 0.
   */
  public float draw(Canvas c, int x, int y, int width, int height) {
    float min = 0;
    if ( textHeight == 0 ) {
      return min;
    }
     
    // Turns the line count into the index of the last prepared line, used as the loop bound and in
    // the ellipsis test.
    --lines;
    String last = text.substring(starts[0], stops[0]);
    
    // Centers the block vertically; a block taller than the box starts above y.
    int top = y+ (height-textHeight)/2;
    // Every line shares this left edge, computed to center the first line horizontally.
    int left =x + (width-(int)(paint.measureText(last)))/2;
    for(int ln=0; ln<=lines; ++ln ) {
        
      
      String row;
      // Lines up to maxLines are drawn, the one at maxLines ending in '...' when more follow; e.g.
      // maxLines 2 with five lines draws three.
      if ( ln < maxLines ) {
        row = text.substring(starts[ln], stops[ln]);
      } else if ( ln == maxLines ) {
        row = text.substring(starts[ln], stops[ln]);
        if ( lines != maxLines ) {
          row += "...";
        }
      } else {
        return min;
      }
      // Subtracting the negative ascent moves top down to this line's baseline.
      top -= metrics.ascent;
      c.drawText(row, left, top, paint);
    }
    Log.i("demo1","draw x:"+ min);
    return min;
  }
  public final boolean wasCut() {
    return wasCut;
  }
}
