/*
 * Paints a black screen with splashb.png centered on it; the image is reloaded on each paint, and
 * any loading failure leaves only the black fill.
 */
package de.ralrirel.bunnyblaster;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashCanvas extends Canvas {

	public ScoreEntry entry = new ScoreEntry();
	
	public SplashCanvas() {
		setFullScreenMode(true);
	}
	
	public void paint(Graphics g) {
		try {
			g.setColor(0);
			g.fillRect(0, 0, getWidth(), getHeight());
			Image splash = Image.createImage("/splashb.png");
			g.drawImage(splash, getWidth()/2, getHeight()/2, Graphics.VCENTER | Graphics.HCENTER);
		} catch(Exception e){};
	}
	
}
