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
	
	public HighScoreCanvas(Image bs, int rm) {
		returnMode = rm;
		setFullScreenMode(true);
		try {
			backgroundImage = bs;
			medalImage = Image.createImage("/medal.png");
		} catch (Exception e){};
	}
	
	public void paint(Graphics g) {
		g.setFont(font);

		g.drawImage(GameCanvas.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		
		int maxw = 0;
		// Assumes the score list holds at least three entries, since elementAt throws past the
		// end.
		for(int i=0; i < 3; i++)
			maxw = Math.max(maxw, font.stringWidth(((ScoreEntry)Main.instance.scores.elementAt(i)).name));
		
		// The box is at least 26 px wide so both 12 px digit cells fit, plus 5 px of padding on
		// each side.
		int ww=(5+Math.max(maxw, 26)+5);
		int hh=(53+(3*font.getHeight())+10+5);
		g.setColor(16768114);
		g.fillRect((getWidth()-ww)>>1, (getHeight()-hh)>>1, ww, hh);
		g.setColor(0);
		g.drawRect((getWidth()-ww)>>1, (getHeight()-hh)>>1, ww, hh);
		int j = ((getHeight()-hh)>>1)+5;
		int jo = getWidth()>>1;
		g.setColor(0xff0000);
		for(int i=0; i < 3; i++) {
			ScoreEntry entry = (ScoreEntry)Main.instance.scores.elementAt(i);
			g.drawString(entry.name, getWidth()>>1, j, Graphics.HCENTER | Graphics.TOP);
			j+=font.getHeight();
			// two-digit score drawn from the digit strip, one clipped cell per digit
			g.setClip(jo-13, j+0, 12, 16);
			// Each digit cell is 12 px wide, so shifting the strip left by digit*12 puts that
			// digit under the clip. For example, score 47 shifts the strip by 48 and then by 84.
			// Only scores 0..99 map to single cells.
			g.drawImage(GameCanvas.digitSmallImage, jo-13-(entry.score/10)*12, j+0, Graphics.LEFT | Graphics.TOP);
			g.setClip(jo, j+0, 12, 16);
			g.drawImage(GameCanvas.digitSmallImage, jo-(entry.score%10)*12, j+0, Graphics.LEFT | Graphics.TOP);
			j+=16+5;
			// Reset the clip so the next name and the "Ok" label are not cut off.
			g.setClip(0, 0, getWidth(), getHeight());
		}
		g.setColor(0xffffff);
		g.drawString("Ok", 2, getHeight()-2, Graphics.LEFT | Graphics.BOTTOM);
	}
	
	/**
	 * Any key leaves this screen and reopens the menu with returnMode preselected.
	 */
	public void keyPressed(int keyCode) {
		medalImage = null;
		backgroundImage = null;
		MenuScreen menu = new MenuScreen();
		menu.selection = returnMode;
		Main.showScreen(menu);
	}
}
