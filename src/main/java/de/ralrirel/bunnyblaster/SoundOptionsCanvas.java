/*
 * Lets the player pick sound on or off with up and down and confirm; the choice is written to
 * Main.soundSettings[0] (1 on, 0 off), saved, and the menu reopens at entry 2.
 */
package de.ralrirel.bunnyblaster;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;

public class SoundOptionsCanvas extends Canvas {
	public Font font = Font.getFont(Font.FONT_STATIC_TEXT, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	public int labelWidth = 0;
	public String options[] = { "Sound on", "Sound off" };
	public int selected = 0;

	public SoundOptionsCanvas() {
		setFullScreenMode(true);
		// A stored 1 (on) maps to row 0 "Sound on", and 0 maps to row 1.
		selected = 1-Main.soundSettings[0];
		for(int i=0; i < options.length; i++)
			labelWidth = Math.max(labelWidth, font.stringWidth(options[i]));
	}
	
	public void paint(Graphics g) {
		g.setFont(font);

		g.drawImage(GameCanvas.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);


		int width=(5+labelWidth+3+GameCanvas.targetImage.getWidth()+5);
		int height=(5+(options.length*font.getHeight())+5);
		g.setColor(0xffdc72);
		g.fillRect((getWidth()-width)>>1, (getHeight()-height)>>1, width, height);
		g.setColor(0);
		g.drawRect((getWidth()-width)>>1, (getHeight()-height)>>1, width, height);
		int y = ((getHeight()-height)>>1)+5;
		// Text starts after the left padding, the marker and a 3px gap; the marker is drawn back
		// at x-3-width, vertically centered on its row.
		int x = ((getWidth()-width)>>1)+5+3+GameCanvas.targetImage.getWidth();

		for(int i=0; i < options.length; i++) {
			int color;
			if(selected==i) {
				color=0xff0000;
				g.drawImage(GameCanvas.targetImage, x-3-GameCanvas.targetImage.getWidth(), y+(font.getHeight()>>1), Graphics.VCENTER | Graphics.LEFT);
			} else {
				color=0xffdc72;
			}
			GameCanvas.drawOutlinedText(g, options[i], color, x, y, Graphics.LEFT | Graphics.TOP);
			y+=font.getHeight();
		}
	}

	public void keyPressed(int keyCode) {
		int action = getGameAction(keyCode);
		
		if(action==Canvas.DOWN) {
			selected++;
			selected%=options.length;
			// The tone follows the saved setting, not the highlighted row.
			if(Main.soundSettings[0]==1) {
				try {
					Manager.playTone(65, 5, 50); // play tone option selection
				} catch(Exception e){};
			}
		} else if(action==Canvas.UP) {
			// Adding length-1 and then taking the remainder steps back one row without going
			// negative: 0 becomes 1.
			selected+=options.length-1;
			selected%=options.length;
			if(Main.soundSettings[0]==1) {
				try {
					Manager.playTone(65, 5, 50); // play tone option selection
				} catch(Exception e){};
			}
		} else if(action==Canvas.FIRE || keyCode < 0) {
			// Row 0 stores 1 and row 1 stores 0, inverting the mapping used in the constructor.
			Main.soundSettings[0]=(byte)(1-selected);
			Main.instance.saveRecords();
			MenuScreen menu = new MenuScreen();
			menu.selection = 2;
			Main.showScreen(menu);
			return;
		}

		// Only reached after navigation or an unmapped key, since confirming leaves through the
		// return.
		repaint();
	}
	
}
