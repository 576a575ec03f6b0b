package de.ralrirel.bunnyblaster;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.BeforeClass;

/**
 * Starts the game in MicroEmulator's headless host once for each test class (each runs in a JVM of
 * its own), and waits for the menu.
 */
public abstract class HostTest {
  public static Displayable firstScreen;

  @BeforeClass
  public static void startHost() throws Exception {
    org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "--rms", "memory", "de.ralrirel.bunnyblaster.Main" });
    for (int i = 0; i < 100 && current() == null; i++) {
      Thread.sleep(10);
    }
    firstScreen = current();
    waitFor(MenuScreen.class, 5000);
  }

  public static Displayable current() {
    return Display.getDisplay(Main.instance).getCurrent();
  }

  public static Displayable waitFor(Class type, long millis) throws Exception {
    long end = System.currentTimeMillis() + millis;
    while (!type.isInstance(current()) && System.currentTimeMillis() < end) {
      Thread.sleep(20);
    }
    return current();
  }

  /**
   * Presses a key on the host's event thread, where its key events and the game's frames take
   * turns, and waits until it is handled.
   */
  public static void press(final GameCanvas game, final int keyCode) throws Exception {
    final boolean[] handled = new boolean[1];
    Display.getDisplay(Main.instance).callSerially(new Runnable() {
      public void run() {
        game.keyPressed(keyCode);
        handled[0] = true;
      }
    });
    for (int i = 0; i < 1000 && !handled[0]; i++) {
      Thread.sleep(5);
    }
  }

  /** Shows a new menu, as the screens that go back to it do. */
  public static MenuScreen menu() throws Exception {
    MenuScreen menu = new MenuScreen();
    Main.showScreen(menu);
    for (int i = 0; i < 50 && current() != menu; i++) {
      Thread.sleep(20);
    }
    return menu;
  }

  /** Moves the menu's crosshair to the item with DOWN and opens it with FIRE. */
  public static Displayable open(String item, Class type) throws Exception {
    MenuScreen menu = menu();
    while (!menu.items[menu.selection].equals(item)) {
      menu.keyPressed(menu.getKeyCode(Canvas.DOWN));
    }
    menu.keyPressed(menu.getKeyCode(Canvas.FIRE));
    return waitFor(type, 1000);
  }
}
