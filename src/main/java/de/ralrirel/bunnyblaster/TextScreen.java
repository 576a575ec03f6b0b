/*
 * Full-screen scrolling text panel, used for the About text. wrapText turns marked-up text into a
 * list of display entries sized to the panel width. paint draws the entries starting at scrollTop
 * and records where the text overflows. scroll moves scrollTop by one line in the last direction
 * pressed, first on the key press and then repeatedly from a timer until the key is released; any
 * key other than up or down leaves for a new menu.
 */
package de.ralrirel.bunnyblaster;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TextScreen extends Canvas {
  public final int textX = 15;

  public Vector lines;
  public int bottomY;
  public Vector pieces = new Vector();

  public Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
  public Font bodyFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
  public Font titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
  public Font underlineFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, Font.SIZE_MEDIUM);
  
  // scroll position
  public int scrollTop = 0;
  // first line not fully shown at bottom at last paint, -1 if all text fit into screen
  public int overflowIndex = -1;
  
  // do not process scrollTimer while painting
  public boolean painting = false;
  
  public Image image = null;
  
  /**
   * Splits on '|' and keeps empty cells between or before pipes: "a||b" gives a, "", b. A trailing
   * pipe adds nothing, because the loop stops once start reaches the length.
   */
  public static Vector splitPipes(String text) {
    Vector result = new Vector();
    
    int start = 0;
    int end = 0;
    
    while (start < text.length()) {
      while ( (end == text.length() ? '|' : text.charAt(end)) != '|') {
        end++;
      }
      
      result.addElement(text.substring(start, end));
      
      end++;
      start = end;
    }
    
    return result;
  }
  
  /**
   * Returns entries of four kinds: String for plain lines, FontLine for lines written after a \b
   * marker, a Vector of cells for lines containing '|', and an Image repeated once for each text
   * row it spans. Width is checked after each character, and a full line breaks after the last
   * space or hyphen when there is one.
   */
  public static Vector wrapText(String text, Font normalFont, int maxWidth, Font bold) {
    Font currentFont = normalFont;
    
    // split into lines that can be shown on screen
    Vector lines = new Vector();    
    int lineStart = 0;
    int lineWidth = 0;
    int lastBreak = -1;
    
    // Runs one step past the end, so the width of the last character is still counted; each
    // character's width is added one step late as charAt(i - 1).
    for (int i = 0; i < text.length() + 1; i++) {
      boolean newLine = false;
      
      if ( (i != text.length()) && (text.charAt(i) == '\n')) {
        lastBreak = -1;
        newLine = true;
      }
      
      if ( (i != text.length()) && (text.charAt(i) == '\\')) {
        i++;
        
        // \i takes the rest of the line as an image resource path. The image is added once, plus
        // once more for each further font height it needs: a 40-pixel image with a 15-pixel font
        // gives 3 entries. A missing image adds nothing.
        if (text.charAt(i) == 'i') {
          i++;
          
          int start = i;
          
          while ( (i < text.length()) && (text.charAt(i) != '\n')) {
            i++;
          }
          
          String source = text.substring(start, i);
          try {
            Image img = Image.createImage(source);
            
            lines.addElement(img);
            
            int h = currentFont.getHeight();
            while (h < img.getHeight()) {
              lines.addElement(img);
              h += currentFont.getHeight();
            }
          }
          catch (Throwable e) {
           // image not found
          }
        }
        else if (text.charAt(i) == 'b') {
          if (bold != null) {
            currentFont = bold;
          }
        }
        
        // Moves the line start past the marker, so escape characters never appear in the text; for
        // \i this also skips the newline that ended the path.
        lineStart = i + 1;
        continue;
      }
      
      if ( (lineStart < i) && ( (i == text.length()) || (text.charAt(i) != '\\'))) {
        lineWidth += currentFont.charWidth(text.charAt(i - 1));
      }
      
      if ( (lineWidth >= maxWidth) || newLine) {
        // A newline resets lastBreak, so forced breaks always take the else branch and end exactly
        // at the newline.
        if (lastBreak != -1) {
          String line = text.substring(lineStart, lastBreak + 1);
          
          if (line.indexOf('|') != -1) {
            lines.addElement(splitPipes(line));
          }
          else if (currentFont == normalFont) {
            lines.addElement(line);
          }
          else {
            lines.addElement(new FontLine(line));
          }
          
          // Restarting at the character after the break point measures the carried-over word again
          // for the next line.
          i = lastBreak + 1;
        }
        else {
          String line = text.substring(lineStart, i);
          
          if (line.indexOf('|') != -1) {
            lines.addElement(splitPipes(line));
          }
          else if (currentFont == normalFont) {
            lines.addElement(line);
          }
          else {
            lines.addElement(new FontLine(line));
          }
        }
      
        lineStart = i;
        lastBreak = -1;
        lineWidth = 0;
      
        // One space after a break is dropped so the next line doesn't begin with it. After a
        // newline, lineStart also skips the '\n' and the font goes back to normal.
        if ( (i < text.length()) && (text.charAt(i) == ' ')) {
          i++;
          lineStart++;
        }
        
        if (newLine) {
          currentFont = normalFont;
          
          lineStart++;
        }
      }
      else {
        if ( (i < text.length()) && ( ( (text.charAt(i) == ' ') || (text.charAt(i) == '-')))) {
          lastBreak = i;
        }
      }
    }
    
    if (lineStart < text.length()) {
      if (currentFont == normalFont) {
        lines.addElement(text.substring(lineStart));
      }
      else {
        lines.addElement(new FontLine(text.substring(lineStart)));
      }
    }
    
    return lines;
  }
  
  public TextScreen(String text) {
    setFullScreenMode(true);
    // Lines may use the screen width less 15 pixels on each side, and the title font serves as the
    // bold font.
    lines = TextScreen.wrapText(text, bodyFont, getWidth() - 2 * textX, titleFont);
  }
  
  public void paint(Graphics g) {
    painting = true;
    
    g.setColor(0xffffff);
    g.setClip(0, 0, getWidth(), getHeight());
    g.drawImage(GameCanvas.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    
    g.setColor(0xffdc72);
    g.fillRect(10, 20, getWidth() - 2 * 10, getHeight() - 2 * 20);
    g.setColor(0x000000);
    g.drawRect(10, 20, getWidth() - 2 * 10 - 1, getHeight() - 2 * 20 - 1);
    
    overflowIndex = -1;
    
    g.setFont(bodyFont);
    
    // Rows start at y 25 and stop once y passes height - 20. On a 240-pixel screen with 16-pixel
    // text, the 13th row drawn pushes y to 233 and sets overflowIndex to scrollTop + 12.
    int y = 5 + 20;
    bottomY = getHeight() - 10 - 10;
    
    g.setColor(0xff0000);
    
    // The clip leaves out the bottom 21 pixels, where the Ok label is drawn.
    g.setClip(0, 0, getWidth(), getHeight() - 21);
    for (int i = scrollTop; i < lines.size(); i++) {
      if (lines.elementAt(i) instanceof String) {
        g.drawString((String)lines.elementAt(i), textX, y, Graphics.TOP | Graphics.LEFT);
      }
      else if (lines.elementAt(i) instanceof FontLine) {
        g.setFont(titleFont);

        g.drawString( ((FontLine)lines.elementAt(i)).text, getWidth() / 2, y, Graphics.TOP | Graphics.HCENTER);
        
        g.setFont(bodyFont);
      }
      else if (lines.elementAt(i) instanceof Image) {
        // image lines are not drawn
      }

      y += bodyFont.getHeight();
      
      if (y > bottomY) {
        overflowIndex = i;
        break;
      }
    }

    g.setColor(0x000000);
    
    if (overflowIndex != -1) {
      g.drawString("v", getWidth() - 12, getHeight() - 12 - 10, Graphics.BOTTOM | Graphics.RIGHT);
    }
    
    if (scrollTop != 0) {
      g.drawString("^", getWidth() - 12, 12 + 10, Graphics.TOP | Graphics.RIGHT);
    }
    
    g.setColor(0xffffff);
    g.setFont(titleFont);
    g.setClip(0, 0, getWidth(), getHeight());
    g.drawString("Ok", 2, getHeight(), Graphics.BOTTOM | Graphics.LEFT);
    
    painting = false;
  }
  
  public void scroll() {
    // Timer ticks are skipped while paint runs, because paint resets overflowIndex and scroll
    // reads it.
    if (painting) {
      return;
    }
    
    if (lastKey == Canvas.DOWN) {
      // Down scrolls only while the last paint overflowed, and up only while the view isn't
      // already at the top.
      if (overflowIndex != -1) {
        scrollTop++;
        repaint();
      }
    }
    else if (lastKey == Canvas.UP) {
      if (scrollTop != 0) {
        scrollTop--;
        repaint();
      }
    }
  }
  
  public int lastKey = 0;
  public Timer scrollTimer = new Timer();
  public TimerTask scrollTask = null;
  
  public void keyReleased(int keyCode) {
    if (scrollTask != null) {
      scrollTask.cancel();
      scrollTask = null;
    }
  }

  /**
   * While a repeat task exists, further presses are ignored. The first press scrolls at once, then
   * the timer repeats every 100 ms after 500 ms until keyReleased cancels it.
   */
  public void keyPressed(int keyCode) {
    if (scrollTask != null) {
      return;
    }
    
    int key = getGameAction(keyCode);

    if ( (key == Canvas.DOWN) || (key == Canvas.UP)) {
      lastKey = key;
      
      scroll();
      
      scrollTimer.schedule(scrollTask = new TimerTask() {
        public void run() {
          scroll();
        };
      }, 500, 100);
    }
    else {
      // Any other key stops the repeat and its timer, and goes back to the menu with index 3
      // selected.
      keyReleased(0);
      scrollTimer.cancel();
      
      MenuScreen screen = new MenuScreen();
      screen.selection = 3;
      
      Main.showScreen(screen);
    }
  }
}
