/*
 * Holds one name and score pair, starting as "Nobody" with 0.
 */
package de.ralrirel.bunnyblaster;

public class ScoreEntry {
	public String name = "Nobody";
	
	public int score = 0;
	
}
