/*
 * Draws the top three entries of Main.instance.scores as names over two-digit scores in a centered
 * box on the game background, and returns to the menu on any key press.
 */
package de.ralrirel.bunnyblaster;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class HighScoreCanvas extends Canvas {
	public Font font = Font.getFont(Font.FONT_STATIC_TEXT, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	public int cursor = 0;
	public Image medalImage = null;
	public Image backgroundImage = null;
	public int returnMode = 0;
	
	public HighScoreCanvas(Image background, int returnMode) {
		this.returnMode = returnMode;
		setFullScreenMode(true);
		try {
			backgroundImage = background;
			medalImage = Image.createImage("/medal.png");
		} catch (Exception e){};
	}
	
	public void paint(Graphics g) {
		g.setFont(font);

		g.drawImage(GameCanvas.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		
		int maxw = 0;
		for(int i=0; i < 3; i++)
			maxw = Math.max(maxw, font.stringWidth(((ScoreEntry)Main.instance.scores.elementAt(i)).name));
		
		// The box adds 5px padding each side to the widest name, but is at least 26px wide so both
		// 12px digit cells, at x-13 and at x, fit.
		int width=(5+Math.max(maxw, 26)+5);
		// 53+10 is three rows of 16px digits plus 5px gaps (3*21); the three name lines and 5px
		// top padding are added on top.
		int height=(53+(3*font.getHeight())+10+5);
		g.setColor(0xffdc72);
		g.fillRect((getWidth()-width)>>1, (getHeight()-height)>>1, width, height);
		g.setColor(0);
		g.drawRect((getWidth()-width)>>1, (getHeight()-height)>>1, width, height);
		int y = ((getHeight()-height)>>1)+5;
		int x = getWidth()>>1;
		g.setColor(0xff0000);
		for(int i=0; i < 3; i++) {
			ScoreEntry entry = (ScoreEntry)Main.instance.scores.elementAt(i);
			g.drawString(entry.name, getWidth()>>1, y, Graphics.HCENTER | Graphics.TOP);
			y+=font.getHeight();
			// two-digit score drawn from the digit strip, one clipped cell per digit
			g.setClip(x-13, y, 12, 16);
			// Shifting the strip left by digit*12 puts that digit's cell inside the clip; for
			// score 47 the tens image starts at x-13-48, showing cell 4.
			g.drawImage(GameCanvas.digitSmallImage, x-13-(entry.score/10)*12, y, Graphics.LEFT | Graphics.TOP);
			g.setClip(x, y, 12, 16);
			g.drawImage(GameCanvas.digitSmallImage, x-(entry.score%10)*12, y, Graphics.LEFT | Graphics.TOP);
			y+=16+5;
			// Restores the full clip so the next row and the "Ok" label are not cut off.
			g.setClip(0, 0, getWidth(), getHeight());
		}
		g.setColor(0xffffff);
		g.drawString("Ok", 2, getHeight()-2, Graphics.LEFT | Graphics.BOTTOM);
	}
	
	public void keyPressed(int keyCode) {
		medalImage = null;
		backgroundImage = null;
		MenuScreen menu = new MenuScreen();
		// Puts the menu cursor back on the entry passed in at construction.
		menu.selection = returnMode;
		Main.showScreen(menu);
	}
}
