package bridge;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import de.ralrirel.bunnyblaster.Main;

/**
 * Joins Main to the MIDP host: the lifecycle start, the current screen and the events it sends.
 */
public class MidletBridge {
  public static Main midlet = null;
  
  public static MidletBridge lifecycle = new MidletBridge();
  
  /**
   * Runs the midlet's resumeApp, which sets it up on the first call.
   */
  public void start() {
    midlet.resumeApp();
  }
  
  public static void setCurrent(Display display, Displayable screen) {
    display.setCurrent(screen);
  }
  
  public static Displayable getCurrent(Display display) {
    return display.getCurrent();
  }
  
  /**
   * Event 4 ends the midlet.
   */
  public static void handleEvent(int event) {
    if (event == 4) {
      midlet.notifyDestroyed();
    }
  }
}
