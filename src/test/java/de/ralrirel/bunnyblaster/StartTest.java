/*
 * Checks that the host shows the splash screen first and then a menu with five items, and that
 * choosing Exit ends the MIDlet.
 */
package de.ralrirel.bunnyblaster;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Start and Exit: Exit ends the MIDlet, so it runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest extends HostTest {
  @Test
  public void test1SplashThenMenu() throws Exception {
    assertTrue(firstScreen instanceof SplashCanvas);
    MenuScreen menu = (MenuScreen)current();
    assertArrayEquals(new String[] { "Play", "Scores", "Options", "About", "Exit" }, menu.items);
  }

  @Test
  public void test2ExitEndsMidlet() throws Exception {
    MenuScreen menu = menu();
    // Index 4 is "Exit"; once the MIDlet ends, MIDletBridge has no context for it.
    menu.selection = 4;
    menu.keyPressed(menu.getKeyCode(Canvas.FIRE));
    assertNull(org.microemu.MIDletBridge.getMIDletContext(Main.instance));
  }
}
