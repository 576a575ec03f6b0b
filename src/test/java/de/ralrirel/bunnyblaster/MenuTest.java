/*
 * Drives the menu and the screens it opens in the headless host that HostTest starts, then checks
 * what each screen leaves behind: the selected menu item on return, the sound byte in
 * Main.soundSettings and in record store "bb0", wrapped text, scroll positions, the demo item and
 * reloaded records. Main.instance and its static settings are shared by every test in this JVM, so
 * a test that changes the top score puts it back to 0 at its end.
 */
package de.ralrirel.bunnyblaster;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * The menu and the screens it opens, and the records they keep.
 */
public class MenuTest extends HostTest {
  @Test
  public void menuWrapsAndOpensItem() throws Exception {
    MenuScreen menu = menu();
    // A fresh menu starts on "Play", so UP wraps to the last item, "Exit", and two DOWNs wrap
    // forward again: Exit, Play, Scores.
    menu.keyPressed(menu.getKeyCode(Canvas.UP));
    assertEquals("Exit", menu.items[menu.selection]);
    menu.keyPressed(menu.getKeyCode(Canvas.DOWN));
    menu.keyPressed(menu.getKeyCode(Canvas.DOWN));
    assertEquals("Scores", menu.items[menu.selection]);
    menu.keyPressed(menu.getKeyCode(Canvas.FIRE));
    // waitFor returns whatever is current after 1000 ms, so the instanceof check fails if the
    // scores screen never appears.
    assertTrue(waitFor(HighScoreCanvas.class, 1000) instanceof HighScoreCanvas);
  }

  @Test
  public void scoresReturnToMenuOnScores() throws Exception {
    HighScoreCanvas scores = (HighScoreCanvas)open("Scores", HighScoreCanvas.class);
    // KEY_NUM5 leaves the scores screen, and the new menu opens with the item the screen came from
    // already selected.
    scores.keyPressed(Canvas.KEY_NUM5);
    MenuScreen menu = (MenuScreen)waitFor(MenuScreen.class, 1000);
    assertEquals("Scores", menu.items[menu.selection]);
  }

  @Test
  public void soundOffAndOnAgain() throws Exception {
    SoundOptionsCanvas options = (SoundOptionsCanvas)open("Options", SoundOptionsCanvas.class);
    // DOWN then FIRE picks the second option; the assertions below show that this turns sound off.
    options.keyPressed(options.getKeyCode(Canvas.DOWN));
    options.keyPressed(options.getKeyCode(Canvas.FIRE));
    MenuScreen menu = (MenuScreen)waitFor(MenuScreen.class, 1000);
    assertEquals("Options", menu.items[menu.selection]);
    assertEquals(0, Main.soundSettings[0]);
    assertNull(GameCanvas.sound);
    // With false, openRecordStore does not create the store, so this throws unless saving the
    // option created "bb0".
    RecordStore rs = RecordStore.openRecordStore("bb0", false);
    assertEquals(0, rs.getRecord(1)[0]);
    rs.closeRecordStore();

    options = (SoundOptionsCanvas)open("Options", SoundOptionsCanvas.class);
    options.keyPressed(options.getKeyCode(Canvas.UP));
    // Key code -6 confirms the choice here in place of FIRE; with sound back on, a player must
    // exist.
    options.keyPressed(-6);
    waitFor(MenuScreen.class, 1000);
    assertEquals(1, Main.soundSettings[0]);
    assertNotNull(GameCanvas.sound.player);
  }

  @Test
  public void wrapTextRules() {
    Font normal = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    Font bold = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    // The width fits "ab cd-e" but not "ab cd-ef", so that line breaks after the hyphen. A leading
    // \b gives a bold FontLine, an empty line stays "", and "x|y||z" becomes a Vector of four
    // pieces with "" between the bars. That makes seven lines in all.
    Vector lines = TextScreen.wrapText("\\bTitle\n\n\\bSub\nab cd-ef gh\nx|y||z\nend", normal, normal.stringWidth("ab cd-e"), bold);
    assertEquals("Title", ((FontLine)lines.elementAt(0)).text);
    assertEquals("", lines.elementAt(1));
    assertEquals("Sub", ((FontLine)lines.elementAt(2)).text);
    assertEquals("ab cd-", lines.elementAt(3));
    assertEquals("ef gh", lines.elementAt(4));
    Vector pieces = (Vector)lines.elementAt(5);
    assertEquals(4, pieces.size());
    assertEquals("", pieces.elementAt(2));
    assertEquals("end", lines.elementAt(6));
    assertEquals(7, lines.size());
  }

  @Test
  public void aboutScrollsAndStopsAtBothEnds() throws Exception {
    TextScreen about = (TextScreen)open("About", TextScreen.class);
    // Waits for layout; overflowIndex is not -1 while text runs past the screen, and it is -1
    // again once the bottom is reached.
    for (int i = 0; i < 50 && about.overflowIndex == -1; i++) {
      Thread.sleep(20);
    }
    assertTrue(about.overflowIndex != -1);
    // The press moves the view by 1 at once. Holding it for 2 s scrolls on to the end, and the
    // check 300 ms after keyReleased shows the view stays there.
    about.keyPressed(about.getKeyCode(Canvas.DOWN));
    assertEquals(1, about.scrollTop);
    Thread.sleep(2000);
    about.keyReleased(0);
    int bottom = about.scrollTop;
    assertEquals(-1, about.overflowIndex);
    Thread.sleep(300);
    assertEquals(bottom, about.scrollTop);

    about.keyPressed(about.getKeyCode(Canvas.UP));
    Thread.sleep(2000);
    about.keyReleased(0);
    assertEquals(0, about.scrollTop);

    about.keyPressed(Canvas.KEY_NUM5);
    MenuScreen menu = (MenuScreen)waitFor(MenuScreen.class, 1000);
    assertEquals("About", menu.items[menu.selection]);
  }

  @Test
  public void bunnyDemoFromTopScoreOf60() throws Exception {
    // The "Bunny Demo" item is added only when the top score is 60 or more; at 59 the menu has its
    // usual five items.
    ScoreEntry top = (ScoreEntry)Main.instance.scores.elementAt(0);
    top.score = 59;
    assertEquals(5, new MenuScreen().items.length);
    top.score = 60;
    GameCanvas demo = (GameCanvas)open("Bunny Demo", GameCanvas.class);
    assertTrue(demo.demoMode);
    assertTrue(demo.startTime != 0);

    // a shot demo bunny flies off, and the frames go on
    Field kind = Class.forName("de.ralrirel.bunnyblaster.GameCanvas$Bunny").getDeclaredField("kind");
    Field row = kind.getDeclaringClass().getDeclaredField("row");
    kind.setAccessible(true);
    row.setAccessible(true);
    int[][] keys = { { '1', '4', '7', '*' }, { '3', '6', '9', '#' } };
    boolean flying = false;
    for (int i = 0; i < 800 && !flying; i++) {
      Object[] bunnies = demo.flyingBunnies.toArray();
      for (int j = 0; j < bunnies.length; j++) {
        flying |= kind.getInt(bunnies[j]) > 2;
      }
      for (int side = 0; side < 2 && !flying; side++) {
        bunnies = demo.targetsInRange[side].toArray();
        for (int j = 0; j < bunnies.length; j++) {
          if (kind.getInt(bunnies[j]) > 2) {
            demo.keyPressed(keys[side][row.getInt(bunnies[j])]);
          }
        }
      }
      Thread.sleep(10);
    }
    assertTrue(flying);
    // lastElapsed still grows 300 ms later, so frames keep running after the hit.
    int elapsed = demo.lastElapsed;
    Thread.sleep(300);
    assertTrue(demo.lastElapsed > elapsed);

    // Moving startTime back by a whole gameDuration uses up the demo's time, which returns to the
    // menu.
    demo.startTime -= demo.gameDuration;
    MenuScreen menu = (MenuScreen)waitFor(MenuScreen.class, 2000);
    assertEquals("Bunny Demo", menu.items[menu.selection]);
    top.score = 0;
  }

  @Test
  public void recordsReadBackAtNextStart() throws Exception {
    // Saves known values, then puts different ones in memory, so the assertions pass only if
    // initialize reads the store back.
    Main.soundSettings[0] = 0;
    for (int i = 0; i < 3; i++) {
      ((ScoreEntry)Main.instance.scores.elementAt(i)).name = "P" + i;
      ((ScoreEntry)Main.instance.scores.elementAt(i)).score = 30 - i;
    }
    Main.instance.playerName = "P1";
    Main.instance.saveRecords();
    Main.soundSettings = new byte[] { 1 };
    Main.instance.initialize();
    assertEquals(0, Main.soundSettings[0]);
    assertEquals("P2", ((ScoreEntry)Main.instance.scores.elementAt(2)).name);
    assertEquals(28, ((ScoreEntry)Main.instance.scores.elementAt(2)).score);
    assertEquals("P1", Main.instance.playerName);

    // with no store, the defaults stay
    RecordStore.deleteRecordStore("bb0");
    // With the store deleted, initialize keeps the sound byte set here and resets the scores and
    // player name.
    Main.soundSettings = new byte[] { 1 };
    Main.instance.initialize();
    assertEquals(1, Main.soundSettings[0]);
    assertEquals("Nobody", ((ScoreEntry)Main.instance.scores.elementAt(0)).name);
    assertEquals(0, ((ScoreEntry)Main.instance.scores.elementAt(0)).score);
    assertEquals("", Main.instance.playerName);
  }
}
