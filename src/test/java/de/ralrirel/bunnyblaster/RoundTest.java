package de.ralrirel.bunnyblaster;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * A round: shots and ammo, pause, its end, name entry and the host's pause.
 */
public class RoundTest extends HostTest {
  /** Opens Play and waits for the countdown to end. */
  public static GameCanvas round() throws Exception {
    GameCanvas game = (GameCanvas)open("Play", GameCanvas.class);
    for (int i = 0; i < 500 && game.startTime == 0; i++) {
      Thread.sleep(20);
    }
    assertTrue(game.startTime != 0);
    return game;
  }

  @Test
  public void shotsHitTheirLaneAndSideAndCostAmmo() throws Exception {
    GameCanvas game = (GameCanvas)open("Play", GameCanvas.class);
    // the round keeps only its first bunny; wait for it to enter the left windows, then pause to hold it
    while (game.pendingBunnies.size() > 1) {
      game.pendingBunnies.removeElementAt(0);
    }
    for (int i = 0; i < 2000 && game.targetsInRange[0].isEmpty(); i++) {
      Thread.sleep(10);
    }
    press(game, -6);
    assertEquals(1, game.targetsInRange[0].size());
    int[] left = { Canvas.KEY_NUM1, Canvas.KEY_NUM4, Canvas.KEY_NUM7, Canvas.KEY_STAR };
    int[] right = { Canvas.KEY_NUM3, Canvas.KEY_NUM6, Canvas.KEY_NUM9, Canvas.KEY_POUND };

    // no shots while paused; the bunny is still in the window right after Continue
    for (int i = 0; i < 4; i++) {
      press(game, left[i]);
    }
    assertEquals(20, game.ammo);
    assertEquals(0, game.score);
    press(game, game.getKeyCode(Canvas.FIRE));

    // shots on the right and in the other lanes miss, the one in its lane hits
    Object bunny = game.targetsInRange[0].elementAt(0);
    int lane = 0;
    long firstShot = System.currentTimeMillis();
    for (int i = 0; i < 4; i++) {
      press(game, right[i]);
      if (game.laneBunnies[i].contains(bunny)) {
        lane = i;
      } else {
        press(game, left[i]);
      }
    }
    assertEquals(0, game.score);
    assertEquals(1, game.targetsInRange[0].size());
    press(game, left[lane]);
    assertEquals(1, game.score);
    assertEquals(12, game.ammo);
    assertTrue(game.targetsInRange[0].isEmpty());
    assertEquals(1, game.flyingBunnies.size());

    // the refill skips its first tick, so ammo comes back no sooner than 500 ms after the first shot
    while (game.ammo == 12 && System.currentTimeMillis() - firstShot < 3000) {
      Thread.sleep(5);
    }
    assertTrue(game.ammo > 12 && System.currentTimeMillis() - firstShot >= 500);

    // no shot without ammo
    game.ammo = 0;
    press(game, left[0]);
    assertEquals(0, game.ammo);
  }

  @Test
  public void pauseContinuesWithShiftedClockOrEnds() throws Exception {
    GameCanvas game = round();
    long pauseStart = System.currentTimeMillis();
    press(game, -6);
    assertTrue(game.paused);
    long startTime = game.startTime;
    Thread.sleep(500);
    press(game, game.getKeyCode(Canvas.DOWN));
    press(game, game.getKeyCode(Canvas.UP));
    press(game, game.getKeyCode(Canvas.FIRE));
    long pause = System.currentTimeMillis() - pauseStart;
    assertFalse(game.paused);
    assertTrue(game.startTime - startTime >= 500 && game.startTime - startTime <= pause);

    press(game, -7);
    press(game, game.getKeyCode(Canvas.DOWN));
    press(game, game.getKeyCode(Canvas.FIRE));
    assertTrue(waitFor(MenuScreen.class, 3000) instanceof MenuScreen);
  }

  @Test
  public void roundEndPanelThenNameEntryForHighScore() throws Exception {
    GameCanvas game = round();
    game.startTime -= game.gameDuration;
    for (int i = 0; i < 100 && game.gameState != 2; i++) {
      Thread.sleep(20);
    }
    // a key with no use lets the frames queued before the end run, then the panel is back
    press(game, Canvas.KEY_NUM0);
    for (int i = 0; i < 100 && game.gameState != 2; i++) {
      Thread.sleep(20);
    }
    assertEquals(2, game.gameState);
    press(game, game.getKeyCode(Canvas.DOWN));
    assertEquals(1, game.selectedButton);
    press(game, game.getKeyCode(Canvas.UP));
    press(game, game.getKeyCode(Canvas.FIRE));
    for (int i = 0; i < 150 && current() == game; i++) {
      Thread.sleep(20);
    }
    assertTrue(current() instanceof GameCanvas && current() != game);

    game = round();
    game.score = ((ScoreEntry)Main.instance.scores.elementAt(2)).score + 1;
    game.startTime -= game.gameDuration;
    // repaints before the name box opens it only once
    for (int i = 0; i < 10; i++) {
      game.repaint();
      Thread.sleep(100);
    }
    assertSame(game, current());
    NameEntryBox box = (NameEntryBox)waitFor(NameEntryBox.class, 3000);
    box.setString("Ann");
    box.commandAction(null, box);
    assertSame(game, waitFor(GameCanvas.class, 3000));
    Thread.sleep(1600);
    assertSame(game, current());
    press(game, game.getKeyCode(Canvas.DOWN));
    press(game, game.getKeyCode(Canvas.FIRE));
    assertTrue(waitFor(MenuScreen.class, 3000) instanceof MenuScreen);
  }

  @Test
  public void nameEntryKeepsTopThreeAndSaves() throws Exception {
    String[] names = { "A", "B", "C" };
    for (int i = 0; i < 3; i++) {
      ((ScoreEntry)Main.instance.scores.elementAt(i)).name = names[i];
      ((ScoreEntry)Main.instance.scores.elementAt(i)).score = 30 - 10 * i;
    }
    Main.instance.playerName = "Last";
    NameEntryBox box = new NameEntryBox(menu(), 20);
    assertEquals("Last", box.getString());
    box.setString("D");
    box.commandAction(null, box);
    box = new NameEntryBox(menu(), 5);
    box.setString("E");
    box.commandAction(null, box);

    // read back from the store
    for (int i = 0; i < 3; i++) {
      ((ScoreEntry)Main.instance.scores.elementAt(i)).name = "";
    }
    Main.instance.playerName = "";
    Main.instance.loadRecords();
    String[] expected = { "A", "B", "D" };
    for (int i = 0; i < 3; i++) {
      assertEquals(expected[i], ((ScoreEntry)Main.instance.scores.elementAt(i)).name);
    }
    assertEquals(20, ((ScoreEntry)Main.instance.scores.elementAt(2)).score);
    assertEquals("E", Main.instance.playerName);
  }

  @Test
  public void hostPauseAndResumeKeepTheRound() throws Exception {
    GameCanvas game = round();
    Main.instance.pauseApp();
    assertTrue(game.paused);
    int elapsed = game.lastElapsed;
    Thread.sleep(1000);
    Main.instance.startApp();
    Thread.sleep(300);
    assertSame(game, current());
    assertFalse(game.paused);
    // the time left counts on from where it stood
    assertTrue(game.lastElapsed > elapsed && game.lastElapsed < elapsed + 1000);
    assertTrue(game.nextTimeDraw <= game.lastElapsed + 1000);
  }
}
