/*
 * Main menu canvas that also prepares resources shared with the game. The constructor picks the
 * item list, adding a demo entry when the top score is at least 60 and dropping Options when the
 * sound clip can't be loaded. It then creates, prefetches or tears down the shared sound player to
 * match the sound setting. paint builds the shared background once, then draws a centred panel
 * with the selected item marked; keyPressed moves the selection with wrap-around and, on fire,
 * opens the screen matching the selected label.
 */
package de.ralrirel.bunnyblaster;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

public class MenuScreen extends Canvas {
  public Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
  
  public int menuWidth = 0;
  
  public Image menuImage = null;
  public Image noMedalImage = null;
  
  public String[] items = new String[] { "Play", "Scores", "Options", "About", "Exit" };
  public String[] itemsWithDemo = new String[] { "Play", "Scores", "Options", "Bunny Demo", "About", "Exit" };
  public int selection = 0;
  
  public MenuScreen() {
    this.setFullScreenMode(true);
    
    // Element 0 holds the highest score, since NameEntryBox keeps the list in descending order.
    if ( ((ScoreEntry)Main.instance.scores.elementAt(0)).score >= 60) {
      items = itemsWithDemo;
    }
    
    if (Main.soundSettings[0] == 1) {
      if (GameCanvas.sound == null) {
        try {
          GameCanvas.sound = new SoundPlayer("/shot.wav");
        }
        catch (Exception e) {
          // no sound, remove "Options" from menu
          String[] newItems = new String[items.length - 1];
          for (int i = 0; i < 2; i++) {
            newItems[i] = items[i];
          }
          for (int i = 2; i < items.length - 1; i++) {
            newItems[i] = items[i + 1];
          }
          
          items = newItems;
        }
      }
      
      if (GameCanvas.sound != null) {
        GameCanvas.sound.prefetch();
      }
    }
    else {
      // With sound off, the shared player is closed and cleared, so turning sound on later makes
      // the next menu load a new one.
      if (GameCanvas.sound != null) {
        GameCanvas.sound.release();
        GameCanvas.sound.player.close();
        GameCanvas.sound = null;
      }
    }
    
    for (int i = 0; i < items.length; i++) {
      menuWidth = Math.max(menuWidth, font.stringWidth(items[i]));
    }
    
    try {
      menuImage = Image.createImage("/menu.png");
      noMedalImage = Image.createImage("/nomedal.png");
    }
    catch (Exception e) {
      // no images, no layout
    }
  }
  
  public void buildBackground() {
    
    // These change shared static lane values in place, so they are applied again each time this
    // method runs; a 220-pixel-high screen, for example, gets spacing lowered by 9 and offset by
    // 18.
    if (getHeight() < 218) {
      GameCanvas.laneSpacing -= 12;
      GameCanvas.laneOffset -= 18;
    }
    else if (getHeight() < 238) {
      GameCanvas.laneSpacing -= 9;
      GameCanvas.laneOffset -= 18;
    }
    
    GameCanvas.backgroundImage = null;
    
    try {
      GameCanvas.backgroundImage = Image.createImage(getWidth(), getHeight());
      Graphics g = GameCanvas.backgroundImage.getGraphics();
      
      g.setColor(0x33aa33);
      g.fillRect(0, 0, getWidth(), getHeight());
      
      Image pattern = Image.createImage("/acker.png");
      for (int x = 0; x < getWidth(); x += pattern.getWidth()) {
        for (int y = 0; y < getHeight(); y += pattern.getHeight()) {
          g.drawImage(pattern, x, y, Graphics.TOP | Graphics.LEFT);
        }
      }
      
      for (int i = 0; i < 4; i++) {
        // Each of the four rows starts 40 pixels further left (0, -40, -80, -120) so the rows are
        // staggered, and rows alternate between two lettuce images.
        int startX = -i * 40;
        int y = i * GameCanvas.laneSpacing + GameCanvas.laneOffset;
        
        y += 47;

        for (int x = startX; x <= getWidth(); x += GameCanvas.lettuceImages[i % 2].getWidth()) {
          g.drawImage(GameCanvas.lettuceImages[i % 2], x, y, Graphics.TOP | Graphics.LEFT);
        }
      }
      
      // The table covers three times the longer screen side. Each value is 5·|sin(i/8)| truncated,
      // so it stays between 0 and 4 and repeats in runs of 8 indices; indices 8 to 15, for
      // example, all give 4 from sin(1)≈0.84.
      GameCanvas.waveOffsets = new int[ 3 * Math.max(getWidth(), getHeight()) ];
      for (int i = 0; i < GameCanvas.waveOffsets.length; i++) {
        GameCanvas.waveOffsets[i] = (int)(5 * Math.abs(Math.sin(i >> 3)));
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  public void paint(Graphics g) {
    g.setFont(font);
    
    if (GameCanvas.backgroundImage == null) {
      buildBackground();
    }
    g.drawImage(GameCanvas.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    
    // 5 pixels of padding on each side around the wider of the title image and the label width
    // plus a 3-pixel gap and the target icon; the height adds 21 pixels for the title row.
    int width = 5 + Math.max(menuImage.getWidth(), menuWidth + 3 + GameCanvas.targetImage.getWidth()) + 5;
    int height = 5 + 21 + items.length * font.getHeight() + 5;
    
    g.setColor(0xffdc72);
    g.fillRect((getWidth() - width) >> 1, (getHeight() - height) >> 1, width, height);
    g.setColor(0x000000);
    g.drawRect((getWidth() - width) >> 1, (getHeight() - height) >> 1, width, height);
    
    int y = ((getHeight() - height) >> 1) + 5;
    g.drawImage(menuImage, getWidth() >> 1, y, Graphics.TOP | Graphics.HCENTER);
    y += 21;
    
    int x = ((getWidth() - width) >> 1) + 5 + 3 + GameCanvas.targetImage.getWidth();
    
    for (int i = 0; i < items.length; i++) {
      int highlight = 0xffdc72;
      
      // The selected row is drawn red, with the target icon to the left of the label and centred
      // on the row's middle.
      if (selection == i) {
        highlight = 0xff0000;
        g.drawImage(GameCanvas.targetImage, x - 3 - GameCanvas.targetImage.getWidth(), y + (font.getHeight() >> 1), Graphics.VCENTER | Graphics.LEFT);
      }

      GameCanvas.drawOutlinedText(g, items[i], highlight, x, y, Graphics.TOP | Graphics.LEFT);
      
      y += font.getHeight();
    }
    g.drawImage(noMedalImage, getWidth(), getHeight(), Graphics.BOTTOM | Graphics.RIGHT);
  }
  
  public void keyPressed(int keyCode) {
    switch (getGameAction(keyCode)) {
    case Canvas.UP:
      // Adding length - 1 and then taking the remainder steps back with wrap-around and never goes
      // negative: with 5 items, 0 becomes 4.
      selection += items.length - 1;
      selection %= items.length;
      if (Main.soundSettings[0] == 1) {
        if (GameCanvas.sound != null) {
          try {
            Manager.playTone(65, 8, 90);
          }
          catch (Exception e) {}
        }
      }
      break;

    case Canvas.DOWN:
      selection++;
      selection %= items.length;
      if (Main.soundSettings[0] == 1) {
        if (GameCanvas.sound != null) {
          try {
            Manager.playTone(65, 8, 90);
          }
          catch (Exception e) {}
        }
      }
      break;

    // The choice goes by label text rather than index, because the list changes with the demo
    // entry and without Options. The return skips repaint, since every label leads away from this
    // screen.
    case Canvas.FIRE:
      if (Main.soundSettings[0] == 1) {
        if (GameCanvas.sound != null) {
          GameCanvas.sound.requestPlay();
        }
      }
      
      if (items[selection].equals("Play")) {
        noMedalImage = null;
        menuImage = null;
        Main.showScreen(new GameCanvas());
      }
      else if (items[selection].equals("Scores")) {
        Main.showScreen(new HighScoreCanvas(noMedalImage, selection));
      }
      else if (items[selection].equals("Options")) {
        Main.showScreen(new SoundOptionsCanvas());
      }
      else if (items[selection].equals("About")) {
        Main.showScreen(new TextScreen("\\bBunnyBlaster\n\n\\b\u00A9 2007 by studio.example\n \nNinety-nine bunnies are stealing your harvest! Try to scare them away as they pass the crosshairs. Fire the left four aims with the keys 1, 4, 7, and *, and the right four aims with the keys 3, 6, 9, and #.\n\nUsed ammo recharges quickly.\n \nGood luck!"));
      }
      else if (items[selection].equals("Exit")) {
        Main.instance.destroyApp(true);
      }
      else if (items[selection].equals("Bunny Demo")) {
        noMedalImage = null;
        menuImage = null;
        Main.showScreen(new GameCanvas(true));
      }
      
      return;
    }
    
    repaint();
  }
}
