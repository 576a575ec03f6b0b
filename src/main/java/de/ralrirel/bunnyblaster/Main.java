/*
 * MIDlet entry point that sets up the shared game state, moves from a splash screen to the menu,
 * and keeps sound settings, the high-score table and the last player name in a record store.
 * startApp hands over to resumeApp, which runs initialize once to create three empty score slots
 * and load saved data. On later resumes it hands control back to a current GameCanvas instead of
 * restarting. saveRecords rewrites the whole store and loadRecords reads it back in the same
 * order.
 */
package de.ralrirel.bunnyblaster;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class Main extends MIDlet implements CommandListener {
  /**
   * Set by initialize; the static showScreen looks up the display through it.
   */
  public static Main instance = null;

  public static int defaultHeight = 240;
  
  public boolean active;
  
  // global data
  
  public static int counter = 0;
  /**
   * Fixed number of ScoreEntry slots; loadRecords reads and saveRecords writes exactly size()
   * name/score pairs, so the count must match the one used when the data was saved.
   */
  public Vector scores;
  /**
   * Only byte 0 is read elsewhere, and 1 means sound on; the whole array is replaced by record 1
   * on load.
   */
  public static byte[] soundSettings = new byte[] { 1 };
  public String playerName;
  
  private boolean initialized;

  public void initialize() {
    active = false;
    scores = new Vector();
    playerName = "";
    instance = this;
    // Slots must exist before loadRecords runs, because it fills existing entries rather than
    // adding new ones.
    this.scores.addElement(new ScoreEntry());
    this.scores.addElement(new ScoreEntry());
    this.scores.addElement(new ScoreEntry());
    loadRecords();
  }
  
  public static void showScreen(Displayable screen) {
    Display.getDisplay(instance).setCurrent(screen);
  }
  
  public void destroyApp(boolean unconditional) {
    notifyDestroyed();
  }

  public void pauseApp() {
    if (Display.getDisplay(this).getCurrent() instanceof GameCanvas) {
      ((GameCanvas)Display.getDisplay(this).getCurrent()).pause();
    }
  }

  public void resumeApp() {
    if (!initialized) {
      initialized = true;
      initialize();
    }
    // active is still false on the first call, so resume() only runs when the app comes back from
    // a pause, and then the resumed round stays on screen.
    if (active && Display.getDisplay(this).getCurrent() instanceof GameCanvas) {
      ((GameCanvas)Display.getDisplay(this).getCurrent()).resume();
      return;
    }
    active = true;
    
    showScreen(new SplashCanvas());
    
    // If showing the menu throws, cancel is never reached, so the alert appears and the task runs
    // again 3000 ms later.
    GameCanvas.timer.schedule(new TimerTask() {
      public void run() {
        try {
          showScreen(new MenuScreen());
          cancel();
        }
        catch (Throwable x) {
          showScreen(new Alert("e", "" + x, null, AlertType.INFO));
        }
      }
    }, 3000, 3000);
  }

  public void commandAction(Command c, Displayable d) {
    destroyApp(true);
  }
  
  public void loadRecords() {
    RecordStore rs = null;
    
    try {
      // Opened with false, so a missing store throws and every field keeps its default.
      rs = RecordStore.openRecordStore("bb0", false);
      
      soundSettings = rs.getRecord(1);
      
      DataInputStream dis = new DataInputStream(new ByteArrayInputStream(rs.getRecord(2)));
      
      // Record 2 layout must match saveRecords: for each slot a UTF name then an int score, then
      // the player name. A failure part way leaves the fields already read with their loaded
      // values.
      for (int i = 0; i < scores.size(); i++) {
        ScoreEntry entry = (ScoreEntry)scores.elementAt(i);
        
        entry.name = dis.readUTF();
        entry.score = dis.readInt();
      }
      playerName = dis.readUTF();
    }
    catch (Exception e) { }

    try {
      rs.closeRecordStore();
    }
    catch (Exception e) { }
  }
  
  public void saveRecords() {
    RecordStore rs = null;

    try {
      // Deleting first means the two addRecord calls below get record IDs 1 and 2 in the fresh
      // store, the numbers loadRecords reads.
      RecordStore.deleteRecordStore("bb0");
    }
    catch (Exception e) { }
    
    try {
      rs = RecordStore.openRecordStore("bb0", true);
      
      rs.addRecord(soundSettings, 0, soundSettings.length);
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);

      for (int i = 0; i < scores.size(); i++) {
        dos.writeUTF( ((ScoreEntry)scores.elementAt(i)).name );
        dos.writeInt( ((ScoreEntry)scores.elementAt(i)).score );
      }
      dos.writeUTF(playerName);
      
      rs.addRecord(baos.toByteArray(), 0, baos.size());
    }
    catch (Exception e) { }
    
    try {
      rs.closeRecordStore();
    }
    catch (Exception e) { }
  }

  public void startApp() {
    resumeApp();
  }
}
