/*
 * Text box for entering a name after a score, prefilled with the last name used. Its OK command
 * stores the name as the new default and inserts the entry into the score list, then drops the
 * last entry so the list keeps its length. Finally it saves the records and returns to the given
 * screen.
 */
package de.ralrirel.bunnyblaster;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class NameEntryBox extends TextBox implements CommandListener {
  public Displayable returnTo;
  
  public ScoreEntry entry = new ScoreEntry();
  
  public NameEntryBox(Displayable returnTo, int score) {
    super("Your Name?", Main.instance.playerName, 30, TextField.ANY);
    this.returnTo = returnTo;
    
    this.setString(Main.instance.playerName);
    
    entry.score = score;
    
    addCommand(new Command("Ok", Command.OK, 1));
    setCommandListener(this);
  }
  
  public void commandAction(Command cmd, Displayable disp) {
    entry.name = Main.instance.playerName = this.getString();
      
    int index;
    
    // Stops at the first lower score, so ties go after existing ones: with 80, 50, 20 and a new
    // 50, index is 2 and the list becomes 80, 50, 50. A score lower than all of them is appended
    // and then removed again.
    for (index = 0; index < Main.instance.scores.size(); index++) {
      ScoreEntry e = (ScoreEntry)Main.instance.scores.elementAt(index);
      
      if (e.score < entry.score) {
        break;
      }
    }

    Main.instance.scores.insertElementAt(entry, index);
    Main.instance.scores.removeElementAt(Main.instance.scores.size() - 1);

    Main.instance.saveRecords();
    
    Main.showScreen(returnTo); 
  }
}
