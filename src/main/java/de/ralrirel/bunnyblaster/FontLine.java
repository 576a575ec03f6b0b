package de.ralrirel.bunnyblaster;

/**
 * Helper class to distinguish lines in different font
 * (TextScreen.wrapText)
 */
public class FontLine {
  /**
   * Holds a line already cut by wrapText. TextScreen draws it centred in titleFont.
   */
  public FontLine(String line) {
    text = line;
  }
  
  public String text;
}
