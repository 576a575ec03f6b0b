/*
 * Plays one WAV clip on a low-priority background thread, so callers don't wait for playback. The
 * constructor creates the player, trying the audio/x-wav type and then audio/wav, and starts the
 * thread. requestPlay sets a pending flag and wakes the thread, and run restarts the clip from the
 * beginning for each pending request. Several requests made before the thread handles them merge
 * into a single play.
 */
package de.ralrirel.bunnyblaster;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class SoundPlayer extends Thread {
  public Player player = null;
  
  /**
   * -1 means nothing is pending and 0 means a play is pending.
   */
  public int playRequest = -1;
  
  public SoundPlayer(String resource) throws Exception {
    setPriority(MIN_PRIORITY);
    
    try {
      player = Manager.createPlayer(getClass().getResourceAsStream(resource), "audio/x-wav");
    }
    catch (Exception e) {
      player = Manager.createPlayer(getClass().getResourceAsStream(resource), "audio/wav");  
    }
    
    start();
  }
  
  public void requestPlay() {
    synchronized (this) {
      playRequest = 0;
      notify();
    }
  }
  
  public void release() {
    if (player != null) {
      player.deallocate();
    }
  }
  
  public void prefetch() {
    try {
      player.prefetch();
    }
    catch (Exception e) {}
  }
  
  public void run() {
    for (;;) {
      synchronized (this) {
        try {
          // A request made while the clip was starting is played without waiting.
          if (playRequest == -1) {
            wait();
          }
        }
        catch (Exception e) {
          e.printStackTrace();
        }
      }
      
      if (playRequest != -1) {
        playRequest = -1;
        
        if (player != null) {
          try {
            // Stopping and rewinding first makes a new request restart the clip from the
            // beginning, even while it is still playing.
            player.stop();
            player.setMediaTime(0);
            player.start();
          }
          catch (Exception e) { }
        }
      }
    }
  }
}
