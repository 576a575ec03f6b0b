/*
 * Runs one timed round of a lane shooter on a full-screen MIDP canvas, along with its result
 * screen and a shorter demo variant. The constructor sorts every spawn into pendingBunnies. A real
 * round then runs a blinking countdown, while the demo starts at once. Either path ends in
 * startAmmoRecharge, whose nonzero startTime unlocks input and the game loop. Each unpaused paint
 * queues run through callSerially, and run moves bunnies, fills the target windows and repaints.
 * keyPressed moves a bunny from a target window into flyingBunnies and scores it; after
 * gameDuration, gameState goes from 0 to 1 (result) to 2 (end menu).
 */
package de.ralrirel.bunnyblaster;

import java.util.Calendar;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class GameCanvas extends Canvas implements Runnable {

    /**
     * One bunny. While walking, row is a lane index 0–3 and time is its spawn time in ms of game
     * time. Once shot, row holds a pixel y, vx and vy are velocities in pixels per ms scaled by
     * 2^18, and time is the hit time.
     */
    private static final class Bunny {
        int x;
        int row;
        /**
         * Kinds 0–2 index bunnyImages and bunnyPressedImages; kinds 3–5 exist only in the demo and
         * index demoBunnyFrames at kind - 3.
         */
        int kind;

        int vx;
        int vy;

        int time;

        /**
         * Grace counter for targetsInRange; it is set to 1 when the bunny enters a hit window.
         */
        int graceTicks = 0;
    }

    public static Image[] bunnyImages = null;
    public static Image[] bunnyPressedImages = null;
    public static Image[] lettuceImages = null;

    public static Image targetImage = null;
    public static Image targetPressedImage = null;

    public static Image digitImage = null;
    public static Image digitSmallImage = null;
    public Image hudImage = null;
    public boolean soundOn;
    /**
     * Outer reference that the name-entry timer task passes to NameEntryBox.
     */
    public GameCanvas self;

    /**
     * Vertical wobble added to a walking bunny's drawn y; paint indexes it by |x + lane y|.
     */
    public static int[] waveOffsets;

    public static Random random = new Random();

    static {
        // Loads the shared sprites once per class; the first failed load ends the block and leaves
        // the later images null, and the exception is swallowed.
        try {

            bunnyImages = new Image[3];
            bunnyPressedImages = new Image[3];
            lettuceImages = new Image[2];

            for (int i = 0; i < 3; ++i) {
                bunnyImages[i] = Image.createImage("/bunny" + (i + 1) + ".png");
                bunnyPressedImages[i] = Image.createImage("/bunnys" + (i + 1) + ".png");
                if (i < 2) {
                    lettuceImages[i] = Image.createImage("/lettuce" + (i + 1) + ".png");
                }
            }

            targetImage = Image.createImage("/ziel.png");
            targetPressedImage = Image.createImage("/ziel1.png");

            // Both digit images are horizontal strips of 12-px cells; digit d is shown by clipping
            // to one cell and drawing the strip shifted left by 12*d.
            digitImage = Image.createImage("/nummern.png");
            digitSmallImage = Image.createImage("/nummern1.png");
        } catch (Exception e) {
        }
    }

    /**
     * Cursor for the pause and end menus: 0 is the upper option, 1 the lower; UP and DOWN both
     * toggle it with ++ and % 2.
     */
    public byte selectedButton = 0;

    public Image[] demoBunnyFrames;
    public int score;

    public boolean demoMode = false;

    /**
     * Shot sound, played on each shot when soundOn; it is released and prefetched again around the
     * countdown click.
     */
    public static SoundPlayer sound = null;
    /**
     * One Timer thread runs the countdown, recharge and name-entry tasks for every canvas.
     */
    public static Timer timer = new Timer();

    /**
     * Wall-clock ms at game start. It stays 0 until the countdown ends, and while it is 0 keys are
     * ignored, the "Pause" label is hidden and paint does not start the loop.
     */
    public long startTime;

    /**
     * Shots left, which the recharge task keeps at or below 20; each shot key press costs one,
     * whether it hits or misses.
     */
    public int ammo = 20;

    public static Image backgroundImage = null;
    /**
     * Lane i's top is at laneSpacing * i + laneOffset, e.g. lane 2 at 53*2+24 = 130 px; shot
     * bunnies convert their row with the same formula.
     */
    public static int laneSpacing = 53;
    public static int laneOffset = 24;
    /**
     * Round length in ms; the demo uses 9000. A bunny crosses the width in 3500 ms, so spawns
     * capped at gameDuration - 3500 are at x >= width - 26 when the round ends.
     */
    public int gameDuration = 90000;

    /**
     * Off-screen strip 21 px high that holds the clock, score, ammo and remaining seconds; each
     * in-game paint copies it to the top of the screen last.
     */
    public Graphics hudGraphics;

    /**
     * Set by the recharge task and by shots; paint redraws score and ammo only while it is set.
     */
    public boolean hudDirty = true;

    /**
     * One Vector of walking bunnies per lane. flyingBunnies holds shot bunnies until they leave
     * the screen, and pendingBunnies holds unspawned ones in descending time, so the next to spawn
     * is always last.
     */
    public Vector[] laneBunnies;
    public Vector flyingBunnies = new Vector(), pendingBunnies = new Vector();

    public boolean paused = false;

    /**
     * 0 while playing, 1 while the result shows (a high score may still open name entry), 2 when
     * the result adds Play Again / Back to Menu.
     */
    public int gameState = 0;

    /**
     * Targets sit at one and two thirds of the width, e.g. 80 and 160 for width 240, so the
     * centers used against a bunny's x are 54 and 134.
     */
    public int[] targetX = {this.getWidth() / 3, 2 * this.getWidth() / 3};
    public int[] targetCenterX = {targetX[0] - 26, targetX[1] - 26};
    /**
     * Filled in the constructor as center ± width/20, e.g. (42, 66) and (122, 146) for width 240;
     * run tests for x strictly inside.
     */
    public int[] hitLeft = new int[2], hitRight = new int[2];
    /**
     * Digit-strip cell drawn on each target while blinkOn, indexed [row][side]; rows 0–2 match the
     * keys '1' '3', '4' '6' and '7' '9' that fire those targets.
     */
    public byte[][] hitDigitOffsets = {{1, 3}, {4, 6}, {7, 9}, {11, 10}};

    /**
     * On during parts of the countdown; while on, paint draws the key digits over the targets.
     */
    public boolean blinkOn;
    public Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

    /**
     * For each side, the bunnies that can be shot at that target, including any in their grace
     * tick.
     */
    public Vector[] targetsInRange = new Vector[]{new Vector(), new Vector()};
    /**
     * [row][side] is set to 1 when a bunny is in that window or its key was pressed; paint draws
     * the pressed target and clears it, so it lasts one frame.
     */
    public int[][] hitFlags = new int[4][];

    /**
     * Wall-clock ms when pause was called; resume uses it.
     */
    public long pauseStartTime;
    /**
     * Elapsed time at which paint next redraws the remaining seconds, limiting that HUD update to
     * once per elapsed second.
     */
    public int nextTimeDraw = 0;
    /**
     * Elapsed time of the previous run, used for deltaT and the time display.
     */
    public int lastElapsed;

    /**
     * Constructor
     */

    public GameCanvas() {
        this(false);
    }

    public GameCanvas(final boolean demo) {

        this.soundOn = Main.soundSettings[0] == 1;

        score = 0;

        // The demo shortens the round to 9 s and loads the frames for kinds 3–5.
        if (demo) {
            demoMode = true;
            gameDuration = 9000;

            demoBunnyFrames = new Image[3];

            try {
                for (int i = 0; i < 3; ++i) {
                    demoBunnyFrames[i] = Image.createImage("/bunny" + (i + 4) + ".png");
                }
            } catch (Exception e) {
            }
        }

        self = this;

        this.setFullScreenMode(true);

        laneBunnies = new Vector[4];
        for (int i = 0; i < 4; ++i) {
            laneBunnies[i] = new Vector();
        }

        // interval is the width of the random spawn window that ends at gameDuration - 3500; time
        // = end - nextInt(interval), so with 90000 ms times fall in 1..86500.
        int interval = gameDuration - 3500;
        int bunniesPerBlock = 16;

        if (demo) {

            for (int i = 0; i < 2; ++i) {

                Bunny btmp = new Bunny();

                btmp.row = random.nextInt(3) + 1;
                // The two kind-3 demo bunnies get fixed times: with interval 5500 they come at
                // 5500 - 2200 = 3300 and 5500 - 4400 = 1100 ms, in random rows 1–3.
                btmp.time = (gameDuration - 3500) - (2 + i * 2) * interval / 5;
                btmp.kind = 3;

                // Insertion sort: it skips every entry with time >= the new one, so the Vector
                // stays in descending time and ties go after existing entries; run pops from the
                // end.
                int insertIndex = 0;
                while (insertIndex < pendingBunnies.size() && ((Bunny) pendingBunnies.elementAt(insertIndex)).time >= btmp.time) {
                    ++insertIndex;
                }

                pendingBunnies.insertElementAt(btmp, insertIndex);
            }

            for (int i = 0; i < 6; ++i) {

                Bunny btmp = new Bunny();

                // Six demo bunnies, two per row 1–3, alternating kinds 4 and 5, at random times
                // over the whole window.
                btmp.row = i / 2 + 1;
                btmp.time = (gameDuration - 3500) - random.nextInt(interval);
                btmp.kind = (i % 2) + 4;

                int insertIndex = 0;
                while (insertIndex < pendingBunnies.size() && ((Bunny) pendingBunnies.elementAt(insertIndex)).time >= btmp.time) {
                    ++insertIndex;
                }

                pendingBunnies.insertElementAt(btmp, insertIndex);
            }
        }

        // 99 regular bunnies in random lanes; the window narrows so that later spawns crowd the
        // end. For 90000 ms, bunnies 0–47 fall in 1..86500, 48–79 in 21626..86500 and 80–98 in
        // 51901..86500.
        for (int i = 0; i < 99; ++i) {

            Bunny btmp = new Bunny();

            btmp.row = random.nextInt(4);

            if (i == 3 * bunniesPerBlock) {
                interval = 3 * (gameDuration - 3500) / 4;
            } else if (i == 5 * bunniesPerBlock) {
                interval = 2 * (gameDuration - 3500) / 5;
            }

            btmp.time = (gameDuration - 3500) - random.nextInt(interval);

            btmp.kind = random.nextInt(3);

            int insertIndex = 0;
            while (insertIndex < pendingBunnies.size() && ((Bunny) pendingBunnies.elementAt(insertIndex)).time >= btmp.time) {
                ++insertIndex;
            }

            pendingBunnies.insertElementAt(btmp, insertIndex);
        }

        for (int i = 0; i < 2; ++i) {
            hitLeft[i] = targetCenterX[i] - this.getWidth() / 20;
            hitRight[i] = targetCenterX[i] + this.getWidth() / 20;
        }

        for (int i = 0; i < 4; ++i) {
            hitFlags[i] = new int[2];
        }

        startTime = 0;

        try {

            // HUD background is a light fill with a black line on its last row; the clock is
            // painted before the icon and ammo images.
            hudImage = Image.createImage(getWidth(), 21);
            hudGraphics = hudImage.getGraphics();

            hudGraphics.setColor(0xFFDC72);
            hudGraphics.fillRect(0, 0, getWidth(), 21);

            hudGraphics.setColor(0x000000);
            hudGraphics.drawLine(0, 20, getWidth(), 20);

            drawClock();

            hudGraphics.drawImage(Image.createImage("/icon.png"), (getWidth() - 41) / 2, 0, Graphics.TOP | Graphics.LEFT);
            hudGraphics.drawImage(Image.createImage("/ammo.png"), getWidth() - 41, 1, Graphics.TOP | Graphics.LEFT);
        } catch (Exception e) {
        }

        // The demo starts at once; a real round first runs 9 countdown steps 500 ms apart, then
        // calls startAmmoRecharge.
        if (demo) {
            startAmmoRecharge();
        } else {
            timer.schedule(new TimerTask() {

                int step = 0;
                Player player;

                public void run() {

                    if (step < 9) {

                        // blinkOn is off at steps 0, 3 and 6 and on otherwise, so the target
                        // digits flash three times.
                        blinkOn = step % 3 > 0;

                        // At step 7 the shared SoundPlayer is released so click.wav can play; if
                        // the first createPlayer throws, the second retries with another WAV MIME
                        // type.
                        if (step == 7 && Main.soundSettings[0] != 0) {

                            try {
                                sound.release();

                                try {
                                    player = Manager.createPlayer(getClass().getResourceAsStream("/click.wav"), "audio/x-wav");
                                } catch (Exception e) {
                                    player = Manager.createPlayer(getClass().getResourceAsStream("/click.wav"), "audio/wav");
                                }

                                player.start();


                            } catch (Exception e) {
                            }
                        }

                    } else {

                        // After the countdown the click player is closed and the shot sound is
                        // prefetched again; player is only assigned when sound was on at step 7.
                        if (Main.soundSettings[0] != 0) {
                            try {
                                player.close();
                                sound.prefetch();
                            } catch (Exception e) {
                            }
                        }

                        blinkOn = false;

                        // Cancelled before startAmmoRecharge so this task never runs again;
                        // startTime then becomes nonzero.
                        this.cancel();

                        GameCanvas.this.startAmmoRecharge();
                    }

                    // The repaint on each step shows the current blink state.
                    ++step;
                    repaint();
                }

            }, 0, 500);
        }
    }

	/* Methods */

    public void startAmmoRecharge() {

        // Marks the round start; run measures elapsed from here.
        startTime = System.currentTimeMillis();

        // Recharge ticks every 500 ms. Below 20 and unpaused, the first tick only waits, then each
        // tick adds one shot; at 20, tick resets so the next shortfall waits again. From 17 ammo,
        // the next four ticks give: wait, 18, 19, 20.
        timer.schedule(new TimerTask() {

            int tick = 0;

            @Override
            public void run() {

                // The task stops itself once the round leaves gameState 0.
                if (gameState != 0) {
                    this.cancel();
                } else {

                    if (ammo < 20) {

                        if (!paused) {

                            if (tick == 0) {
                                ++tick;
                            } else {

                                ++ammo;

                                if (ammo == 20) {
                                    tick = 0;
                                }

                            }
                        }
                    }

                    // Marks the HUD dirty on every tick, so the digits redraw at least twice a
                    // second.
                    hudDirty = true;
                }

            }

        }, 500, 500);
    }

    /**
     * Draws a number into the HUD as a tens cell and a ones cell, each 12 px wide with a 1-px gap;
     * for 47 the strip is shifted left by 48 px and then by 84 px.
     */
    public void drawNumber(int value, int destX) {

        hudGraphics.setClip(destX, 0, 12, 21);
        hudGraphics.drawImage(digitSmallImage, destX - 12 * (value / 10), 1, Graphics.TOP | Graphics.LEFT);
        destX += 12 + 1;

        value %= 10;

        hudGraphics.setClip(destX, 0, 12, 21);
        hudGraphics.drawImage(digitSmallImage, destX - 12 * value, 1, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the clock icon in the HUD's left corner, with hands set from the device's current time
     * rather than game time.
     */
    public void drawClock() {

        // drawNumber leaves the clip on its last digit cell.
        hudGraphics.setClip(0, 0, getWidth(), 21);

        try {
            hudGraphics.drawImage(Image.createImage("/clock.png"), 0, 1, Graphics.TOP | Graphics.LEFT);
        } catch (Exception e) {
        }

        Calendar calendar = Calendar.getInstance();

        float minutes = calendar.get(Calendar.MINUTE) % 60;
        // hours includes the minute fraction, so at 3:30 the hour hand sits at 3.5.
        float hours = calendar.get(Calendar.HOUR) % 12 + minutes / 60.0f;

        int xx, yy;

        // Hands start at (8, 8), the hour hand 4 px long and the minute hand 5 px; sin for x and
        // -cos for y make angle 0 point straight up.
        final double kFactor = 5.969025966919201;

        // Draw hour hand

        xx = (int) (4.0 * Math.sin(kFactor * hours / 12.0));
        yy = (int) (-4.0 * Math.cos(kFactor * hours / 12.0));

        hudGraphics.drawLine(8, 8, 8 + xx, 8 + yy);

        // Draw minute hand

        xx = (int) (5.0 * Math.sin(kFactor * minutes / 60.0));
        yy = (int) (-5.0 * Math.cos(kFactor * minutes / 60.0));

        hudGraphics.drawLine(8, 8, 8 + xx, 8 + yy);

    }

    /**
     * Gives s a one-pixel black outline: it is drawn in black at all nine offsets from -1 to 1,
     * centre included, then once in color on top.
     */
    public static void drawOutlinedText(Graphics g, String s, int color, int x, int y, int anchor) {

        g.setColor(0x000000);

        for (int i = -1; i <= 1; ++i) {
            for (int j = -1; j <= 1; ++j) {

                g.drawString(s, x + i, y + j, anchor);
            }
        }

        g.setColor(color);

        g.drawString(s, x, y, anchor);
    }

    public void paint(Graphics g) {

        // Score and ammo are redrawn only when changed. The remaining seconds are redrawn once per
        // elapsed second, e.g. at lastElapsed 12300 it shows (90000-12300)/1000 = 77 and waits
        // until 13300.
        if (hudDirty) {

            hudDirty = false;

            drawNumber(score, ((getWidth() - 41) >> 1) + 16);
            drawNumber(ammo, getWidth() - 25);
        }

        if (nextTimeDraw <= lastElapsed) {
            drawNumber(Math.max(0, (gameDuration - lastElapsed) / 1000), 16);
            nextTimeDraw = lastElapsed + 1000;
        }

        g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);

        g.setFont(font);

        // While playing: lanes with bunnies and lettuce, then targets, flying bunnies and the
        // pause overlay, with the HUD last so it covers the top.
        if (gameState == 0) {

            for (int i = 0; i < 4; ++i) {

                Bunny btmp;
                int yPos = laneSpacing * i + laneOffset;

                for (int j = 0; j < laneBunnies[i].size(); j++) {

                    btmp = (Bunny) laneBunnies[i].elementAt(j);

                    // Demo kinds are drawn 40 px higher, and kind 3 is also drawn 40 px left of
                    // its x.
                    if (demoMode && btmp.kind > 2) {
                        int xp = btmp.kind == 3 ? -40 : 0;
                        g.drawImage(demoBunnyFrames[btmp.kind - 3], btmp.x + xp, yPos + waveOffsets[Math.abs(btmp.x + yPos)] - 40, Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.drawImage(bunnyImages[btmp.kind], btmp.x, yPos + waveOffsets[Math.abs(btmp.x + yPos)], Graphics.TOP | Graphics.LEFT);
                    }

                }

                // The lettuce row sits 47 px below the lane top and is tiled across the width; its
                // start moves 40 px further left each lane, and lanes alternate between the two
                // images.
                yPos += 47;

                for (int j = -40 * i; j <= this.getWidth(); j += lettuceImages[i % 2].getWidth()) {
                    g.drawImage(lettuceImages[i % 2], j, yPos, Graphics.TOP | Graphics.LEFT);
                }
            }

            // Target rows start at half a bunny's height below laneOffset and step by laneSpacing,
            // so each target pair sits on its lane.
            int destY = (bunnyImages[0].getHeight() >> 1) + laneOffset;
            int destX = 0;

            for (int j = 0; j < 4; ++j) {

                for (int k = 0; k < 2; ++k) {

                    if (!demoMode) {

                        // In the demo no targets are drawn and hitFlags are never cleared.
                        if (hitFlags[j][k] != 0) {
                            g.drawImage(targetPressedImage, targetX[k], destY, Graphics.VCENTER | Graphics.HCENTER);
                        } else {
                            g.drawImage(targetImage, targetX[k], destY, Graphics.VCENTER | Graphics.HCENTER);
                        }

                        hitFlags[j][k] = 0;
                    }

                    if (blinkOn) {

                        // The digit goes in a 12×16 cell at the target's top-left, with half the
                        // target's width used for the y offset as well.
                        destX = targetX[k] - targetImage.getWidth() / 2;
                        int digitY = destY - targetImage.getWidth() / 2;

                        g.setClip(destX, digitY, 12, 16);
                        g.drawImage(digitImage, destX - 12 * hitDigitOffsets[j][k], digitY, Graphics.TOP | Graphics.LEFT);
                        // Resets the clip so later drawing is not cut to the digit cell.
                        g.setClip(0, 0, getWidth(), getHeight());
                    }
                }

                destY += laneSpacing;
            }

            for (int i = 0; i < flyingBunnies.size(); ++i) {

                Bunny btmp = (Bunny) flyingBunnies.elementAt(i);

                // Flying bunnies are drawn at x and at the pixel y held in row, using pressed
                // images for the normal kinds.
                g.drawImage(btmp.kind > 2 ? demoBunnyFrames[btmp.kind - 3] : bunnyPressedImages[btmp.kind], btmp.x, btmp.row, Graphics.TOP | Graphics.LEFT);
            }

            if (!paused) {
                if (startTime != 0) {
                    g.setColor(0xFFFFFF);
                    g.drawString("Pause", 1, getHeight() - 1, Graphics.LEFT | Graphics.BOTTOM);
                }
            }

            // Drives the loop: callSerially queues run after this paint, and run repaints, giving
            // one tick per frame. While paused or before startTime is set nothing is queued, so
            // the loop stops until resume repaints.
            if (!paused) {

                if (startTime != 0) {
                    Display.getDisplay(Main.instance).callSerially(this);
                }

            } else {

                // Pause panel, centered: two text rows inside 5-px margins, wide enough for the
                // target-image cursor plus the longer option.
                final int panelHeight = 5 + (2 * font.getHeight()) + 5;

                final String optionEnd = (demoMode ? "End Demo" : "End Play");

                final int panelWidth = 5 + targetImage.getWidth()
                        + Math.max(font.stringWidth("Continue"), font.stringWidth(optionEnd)) + 5;

                final int left = (getWidth() - panelWidth) >> 1;
                final int top = (getHeight() - panelHeight) >> 1;

                g.setColor(0xFFDC72);
                g.fillRect(left, top, panelWidth, panelHeight);

                g.setColor(0x000000);
                g.drawRect(left, top, panelWidth - 1, panelHeight - 1);

                drawOutlinedText(g, "Continue",
                        selectedButton == 0 ? 0xFF0000 : 0xFFDC72,
                        left + 5 + targetImage.getWidth(), top + 5, Graphics.TOP | Graphics.LEFT);

                drawOutlinedText(g, optionEnd,
                        selectedButton == 1 ? 0xFF0000 : 0xFFDC72,
                        left + 5 + targetImage.getWidth(), top + 5 + font.getHeight(), Graphics.TOP | Graphics.LEFT);

                // The cursor is the target image, vertically centered on row selectedButton.
                g.drawImage(targetImage, left + 3, top + 5 + font.getHeight() / 2 + selectedButton * font.getHeight(), Graphics.VCENTER | Graphics.LEFT);
            }

            g.drawImage(hudImage, 0, 0, Graphics.TOP | Graphics.LEFT);

        } else {

            Image imgScore = null;

            try {
                imgScore = Image.createImage("/highscore.png");
            } catch (Exception e) {
            }

            // Without a new high score, clipping and a 50-px left shift show only the image from
            // column 50 on. Beating the score at index 2 of Main.instance.scores shows it in full,
            // and offX 0 also marks the medal case below.
            int shownWidth = imgScore.getWidth() - 50;
            int offX = 50;

            if (((ScoreEntry) Main.instance.scores.elementAt(2)).score < score) {
                shownWidth = imgScore.getWidth();
                offX = 0;
            }

            // The panel is at least 62 px wide inside 5-px margins, the width of the score row:
            // five 12-px cells plus two 1-px gaps.
            int panelWidth = 5 + Math.max(shownWidth, 62) + 5;
            int panelHeight = 5 + imgScore.getHeight() + 8 + 16 + 5;

            g.setColor(0xFFDC72);
            g.fillRect((getWidth() - panelWidth) / 2, (getHeight() - panelHeight) / 2, panelWidth, panelHeight);

            g.setColor(0x000000);
            g.drawRect((getWidth() - panelWidth) / 2, (getHeight() - panelHeight) / 2, panelWidth - 1, panelHeight - 1);

            int highscoreY = (getHeight() - panelHeight) / 2 + 5;

            g.setClip((getWidth() - shownWidth) / 2, highscoreY, shownWidth, 16);
            g.drawImage(imgScore, (getWidth() - shownWidth) / 2 - offX, highscoreY, Graphics.TOP | Graphics.LEFT);

            // The score row sits 8 px below the image: two score digits, then fixed strip cells
            // 10, 9 and 9, the last one after a 1-px gap.
            int numbersY = highscoreY + (imgScore.getHeight() + 8);
            int numbersX = (getWidth() - 62) / 2;

            g.setClip(numbersX, numbersY, 12, 16);
            g.drawImage(digitSmallImage, numbersX - (12 * (score / 10)), numbersY, Graphics.TOP | Graphics.LEFT);
            numbersX += 12 + 1;

            g.setClip(numbersX, numbersY, 12, 16);
            g.drawImage(digitSmallImage, numbersX - (12 * (score % 10)), numbersY, Graphics.TOP | Graphics.LEFT);
            numbersX += 12;

            g.setClip(numbersX, numbersY, 12, 16);
            g.drawImage(digitSmallImage, numbersX - (12 * 10), numbersY, Graphics.TOP | Graphics.LEFT);
            numbersX += 12;

            g.setClip(numbersX, numbersY, 12, 16);
            g.drawImage(digitSmallImage, numbersX - (12 * 9), numbersY, Graphics.TOP | Graphics.LEFT);
            numbersX += 12 + 1;

            g.setClip(numbersX, numbersY, 12, 16);
            g.drawImage(digitSmallImage, numbersX - (12 * 9), numbersY, Graphics.TOP | Graphics.LEFT);

            g.setClip(0, 0, getWidth(), getHeight());

            try {
                // The no-medal badge is always drawn above the panel's top-left; sad.png is added
                // while the lower option is selected.
                g.drawImage(Image.createImage("/nomedal.png"), (getWidth() - panelWidth) / 2 - 13, (getHeight() - panelHeight) / 2 - 58, Graphics.TOP | Graphics.LEFT);

                if (selectedButton == 1) {
                    g.drawImage(Image.createImage("/sad.png"), (getWidth() - panelWidth) / 2 - 13 + 20, (getHeight() - panelHeight) / 2 - 58 + 34, Graphics.TOP | Graphics.LEFT);
                }

            } catch (Exception e) {
            }

            // offX 0 means a new high score: the medal is drawn over the badge and, in state 1,
            // name entry is scheduled; otherwise the screen goes straight to state 2.
            if (offX == 0) {
                try {
                    g.drawImage(Image.createImage("/medal.png"), (getWidth() - panelWidth) / 2 - 13 - 3,
                            (getHeight() - panelHeight) / 2 - 58 + 33, Graphics.TOP | Graphics.LEFT);
                } catch (Exception e) {
                }

                if (gameState == 1) {
                    // After 2 s the name entry screen opens. The task cancels itself, so the 20000
                    // ms period never repeats, and gameState 2 then enables the end menu. Each
                    // paint in state 1 schedules a task, and only the first one opens the screen.
                    timer.schedule(new TimerTask() {

                        public void run() {
                            if (gameState == 1) {
                                Main.showScreen(new NameEntryBox(self, score));
                            }
                            this.cancel();
                            gameState = 2;
                        }

                    }, 2000, 20000);
                }

            } else {
                gameState = 2;
            }

            // A score of 99, the number of regular spawns, adds three pressed bunnies stepped
            // diagonally above the panel.
            if (score == 99) {

                int[] order = new int[]{0, 2, 1};

                for (int i = 0; i < 3; ++i) {
                    g.drawImage(bunnyPressedImages[order[i]],
                            (getWidth() - panelWidth) / 2 - 8 + (1 + i) * 35,
                            (getHeight() - panelHeight) / 2 - 66 + (1 + i) * 12,
                            Graphics.TOP | Graphics.LEFT);
                }
            }

            // State 2 adds Play Again and Back to Menu below the score, with the selected one in
            // red.
            if (gameState == 2) {

                numbersY += 27;
                numbersX = getWidth() / 2;

                int color = 0xFF0000;

                drawOutlinedText(g, "Play Again", selectedButton == 0 ? color : 0xFFDC72,
                        numbersX, numbersY, Graphics.TOP | Graphics.HCENTER);

                numbersY += g.getFont().getHeight();

                drawOutlinedText(g, "Back to Menu", selectedButton == 1 ? color : 0xFFDC72,
                        numbersX, numbersY, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    /**
     * Resets the cursor to Continue and records the pause start for resume; the repaint draws the
     * panel and, because the game is paused, queues no run.
     */
    public void pause() {
        paused = true;
        selectedButton = 0;
        pauseStartTime = System.currentTimeMillis();
        repaint();
    }

    public void resume() {
        // Redraws the HUD clock, since the time may have changed during the pause.
        drawClock();
        // Shift the time base by the pause length, so elapsed resumes where it stopped and the
        // next deltaT excludes the paused time.
        startTime += System.currentTimeMillis() - pauseStartTime;
        paused = false;
        repaint();
    }

    public void showMenu() {
        // Set before leaving, which also makes the recharge task cancel itself on its next tick.
        gameState = 2;
        Main.showScreen(new MenuScreen());
    }

	/* Implemented interfaces */

    public void run() {

        // One game tick, queued by paint through callSerially; a paused tick neither works nor
        // repaints, which ends the loop.
        if (paused) {
            return;
        }

        // Game time: wall time since startTime, with pauses taken out by resume.
        int elapsed = (int) (System.currentTimeMillis() - startTime);

        // End of round: state 1 and a reset cursor, and the demo leaves for the menu with
        // selection 3. The final repaint shows the result and, with the state no longer 0, queues
        // no further run.
        if (elapsed >= gameDuration) {

            gameState = 1;
            selectedButton = 0;

            if (demoMode) {
                MenuScreen menu = new MenuScreen();
                menu.selection = 3;
                Main.showScreen(menu);
            }

            repaint();
            return;
        }

        Bunny btmp;

        for (int i = 0; i < 4; ++i) {

            // Walks backward so removeElementAt(j) does not skip the next bunny.
            for (int j = laneBunnies[i].size() - 1; j >= 0; --j) {

                btmp = (Bunny) laneBunnies[i].elementAt(j);
                // Position is computed from time, not accumulated: x runs from -26 at spawn to
                // width - 26 after 3500 ms, e.g. width 240 and 1750 ms after spawn gives
                // 1750*240/3500 - 26 = 94.
                btmp.x = (elapsed - btmp.time) * this.getWidth() / 3500 - 26;

                // Inside a window, a bunny joins that side's targetsInRange once, with graceTicks
                // 1, and lights the target for this frame; past the right edge it leaves its lane.
                if (btmp.x > hitLeft[0] && btmp.x < hitRight[0]) {

                    if (!targetsInRange[0].contains(btmp)) {
                        targetsInRange[0].addElement(btmp);
                        btmp.graceTicks = 1;
                    }

                    hitFlags[btmp.row][0] = 1;

                } else if (btmp.x > hitLeft[1] && btmp.x < hitRight[1]) {

                    if (!targetsInRange[1].contains(btmp)) {
                        targetsInRange[1].addElement(btmp);
                        btmp.graceTicks = 1;
                    }

                    hitFlags[btmp.row][1] = 1;

                } else if (btmp.x >= this.getWidth()) {

                    laneBunnies[i].removeElementAt(j);
                }
            }
        }

        for (int i = 0; i < 2; ++i) {

            Vector targetBunnies = targetsInRange[i];

            for (int j = targetBunnies.size() - 1; j >= 0; --j) {

                btmp = (Bunny) targetBunnies.elementAt(j);

                // A bunny that has left the hit window stays shootable for one more tick.
                // graceTicks drops from 1 to 0 on the first tick outside, and it is removed on the
                // second.
                if (btmp.x < hitLeft[i] || btmp.x > hitRight[i]) {

                    if (btmp.graceTicks == 0) {
                        targetBunnies.removeElement(btmp);
                    }

                    --btmp.graceTicks;

                }

            }
        }

        if (!pendingBunnies.isEmpty()) {

            try {

                // Spawns every pending bunny whose time has passed; lastElement throws on an empty
                // Vector, so the catch ends the loop once the last one is taken.
                while (((Bunny) pendingBunnies.lastElement()).time < elapsed) {

                    btmp = (Bunny) pendingBunnies.lastElement();

                    laneBunnies[btmp.row].addElement(btmp);

                    btmp.x = -26;

                    pendingBunnies.removeElementAt(pendingBunnies.size() - 1);
                }
            } catch (Exception e) {
            }
        }

        // ms since the previous tick; the first tick after the start sees the whole elapsed time,
        // while flyingBunnies is still empty.
        int deltaT = elapsed - lastElapsed;

        for (int i = flyingBunnies.size() - 1; i >= 0; --i) {

            btmp = (Bunny) flyingBunnies.elementAt(i);

            // Fixed-point motion: vx 16000 over 50 ms moves 800000 >> 18 = 3 px. Gravity adds
            // deltaT << 6 to vy, e.g. 3200 for 50 ms, and negative vy means upward.
            btmp.x += (deltaT * btmp.vx) >> 18;
            btmp.row += (deltaT * btmp.vy) >> 18;

            btmp.vy += deltaT << 6;

            // A shot bunny is dropped once it is below the screen or off either side; going above
            // the top does not remove it.
            if (btmp.row > getHeight() || btmp.x < 0 || btmp.x > getWidth()) {
                flyingBunnies.removeElementAt(i);
            }
        }

        lastElapsed = elapsed;

        repaint();
    }

    public void keyPressed(int vk) {

        // Keys are ignored until startAmmoRecharge sets startTime.
        if (startTime == 0) {
            return;
        }

        int row = -1, side = -1;

        switch (vk) {
            case '1':
                row = 0;
                side = 0;
                break;
            case '3':
                row = 0;
                side = 1;
                break;
            case '4':
                row = 1;
                side = 0;
                break;
            case '6':
                row = 1;
                side = 1;
                break;
            case '7':
                row = 2;
                side = 0;
                break;
            case '9':
                row = 2;
                side = 1;
                break;
            case '*':
                row = 3;
                side = 0;
                break;
            case '#':
                row = 3;
                side = 1;
                break;
        }

        // A shot needs a mapped key, ammo, no pause and a running round; any other key goes to
        // menu handling.
        if (row != -1 && ammo > 0 && !paused && gameState == 0) {

            if (soundOn && sound != null) {
                sound.requestPlay();
            }

            Bunny btmp1 = null;

            // The pressed target lights for one frame whether or not a bunny is hit.
            hitFlags[row][side] = 1;

            if (startTime != 0) {

                --ammo;
            }

            hudDirty = true;

            // Only a bunny in the matching side's list and row can be hit, and at most one per
            // press, searching from the most recent entry. A hit bunny leaves both lists for
            // flyingBunnies, and row becomes its pixel y.
            for (int i = 0; i < 2; ++i) {

                for (int j = targetsInRange[i].size() - 1; j >= 0; --j) {

                    btmp1 = (Bunny) targetsInRange[i].elementAt(j);

                    if (btmp1.row != row || i != side) {
                        continue;
                    }

                    targetsInRange[i].removeElement(btmp1);

                    laneBunnies[btmp1.row].removeElement(btmp1);

                    flyingBunnies.addElement(btmp1);

                    btmp1.row = btmp1.row * laneSpacing + laneOffset;

                    // Random launch: vx in -16384..16383, so it can fly to either side, and vy in
                    // -32768..0, so it starts upward or level.
                    btmp1.vx = random.nextInt() >> 17;
                    btmp1.vy = -Math.abs(random.nextInt() >> 16);

                    btmp1.time = (int) (System.currentTimeMillis() - startTime);


                    ++score;

                    break;
                }
            }

            repaint();

        } else {

            // Other keys: in state 2 and while paused, UP and DOWN toggle the cursor and FIRE
            // picks the option; in state 1 keys have no effect.
            int gameAction = this.getGameAction(vk);

            if (!paused) {

                if (gameState == 2) {

                    switch (gameAction) {
                        case Canvas.UP:
                        case Canvas.DOWN:
                            selectedButton++;
                            selectedButton %= 2;
                            this.repaint();
                            break;

                        case Canvas.FIRE:

                            if (selectedButton == 0) {
                                // Play Again builds a fresh GameCanvas, which runs its own
                                // countdown.
                                Main.showScreen(new GameCanvas());
                            } else {
                                Main.showScreen(new MenuScreen());
                            }

                            break;
                    }

                } else if (gameState == 0) {

                    // While playing, a negative key code pauses the game; the repaint happens
                    // either way.
                    if (vk < 0) {
                        pause();
                    }

                    repaint();
                }

            } else {
                switch (gameAction) {
                    case Canvas.UP:
                    case Canvas.DOWN:
                        selectedButton++;
                        selectedButton %= 2;
                        repaint();
                        break;

                    case Canvas.FIRE:
                        // Continue resumes the loop; the other option leaves through showMenu.
                        if (selectedButton == 0) {
                            resume();
                        } else {
                            showMenu();
                        }
                        break;
                }
            }
        }
    }
}
