/*
 * Draws a MIDP watch face on a Canvas and turns key presses into settings, alarm, lock and message
 * actions. Each paint reads the host's config bytes for style, scale and which parts to show, and
 * reads the current time from WatchClock. It then draws one of three views: a wandering digital
 * time while idle, a digital panel, or an analogue face with tickers, date, moon phase, hands and
 * alarm hands. Any pending message is drawn last. drawFace also paints rings or scattered copies
 * of a face image, whose positions live in the particles array and move each frame according to
 * mode. keyPressed changes mode, modeStrength and frameDelay, writes them back to config and
 * repaints; showMessage, startUnlock and clearMessage share the message and unlockPending fields
 * with paint.
 */
package uk.co.zenleza.midp.watch;

import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The Visible aspect of the application
 */

public class WatchCanvas extends Canvas {

    /**
     * When true, paint appends the month, year and time zone ID to the day text.
     */
    private boolean showTimeZone = false;

    /**
     * The palette is chosen from config byte 4 at the start of every paint; drawFace, drawHand and
     * drawTickers read these fields rather than taking colours as arguments.
     */
    private int handColor;
    private int faceColor;
    private int rimColor;
    private int tipColor;
    private int accentColor;
    private int alarmColor;

    /**
     * Screen size is cached by paint, and fillBackground uses it, so before the first full paint
     * it is 0 and the fill covers nothing.
     */
    private int width;
    private int height;

    /**
     * These fonts are shared by all instances: bigFont for the time and messages, mediumFont for
     * the date, smallFont for alarm labels and for messages over 64 characters.
     */
    private static Font bigFont = Font.getFont(Font.FACE_SYSTEM,
                                               Font.STYLE_BOLD,
                                               Font.SIZE_LARGE);

    private static Font mediumFont = Font.getFont(Font.FACE_SYSTEM,
                                                  Font.STYLE_BOLD,
                                                  Font.SIZE_MEDIUM);

    private static Font smallFont = Font.getFont(Font.FACE_SYSTEM,
                                                 Font.STYLE_PLAIN,
                                                 Font.SIZE_SMALL);

    /**
     * One static Calendar serves both the current time and each alarm time, so paint reads hours,
     * minutes and seconds out of it before the alarm loop calls setTime again.
     */
    private static Calendar calendar = Calendar.getInstance();

    private int initialMode = 2;

    // 60 entries, one every 6 degrees, scaled by 100
    private static final byte[] cosTable = {

        100, 99, 98, 95, 91, 87, 81, 74, 67, 59, 50, 41, 31, 21, 10, 0, -9,
        -20, -30, -40, -49, -58, -66, -73, -80, -86, -90, -94, -97, -98, -99,
        -98, -97, -94, -90, -86, -80, -73, -66, -58, -49, -40, -30, -20, -9, 
        0, 10, 21, 31, 41, 50, 59, 67, 74, 81, 87, 91, 95, 98, 99
    };

    /**
     * Sine partner of cosTable with the same 6-degree spacing; tableLookup interpolates between
     * entries, and sinOffset negates the result because screen y grows downward.
     */
    private static final byte[] sinTable = {

        0, 10, 21, 31, 41, 50, 59, 67, 74, 81, 87, 91, 95, 98, 99, 100, 
        99, 98, 95, 91, 87, 81, 74, 67, 59, 50, 41, 31, 21, 10, 0, -9, 
        -20, -30, -40, -49, -58, -66, -73, -80, -86, -90, -94, -97, -98,
        -99, -98, -97, -94, -90, -86, -80, -73, -66, -58, -49, -40, -30,
        -20, -9
    };

    /**
     * Owner that supplies config values, alarms, idle, pause and lock state, and repaint timing.
     */
    protected WatchApp host;

    // set when phone locked to signal app to wait for *

    private boolean unlockPending = false;

    private int phase = 0;
    /**
     * Text drawn over the face at the end of every paint until clearMessage sets it back to null;
     * it may hold several lines split at newlines.
     */
    private String message = null;

    // animation mode, its strength and frame delay; -1 until loaded
    private int mode = -1;
    private int modeStrength;
    private int frameDelay;
    /**
     * Starts at -2 so it differs from every mode, including the unloaded -1, which forces the
     * first particle layout.
     */
    private int lastMode = -2;

	/** filename of current face image */
	private String facePath;

	/** The loaded image name (the image used last time) */
	private String loadedPath;

    /**
     * Larger side of the face image in pixels, recomputed only when facePath changes; 0 means no
     * image is drawn.
     */
    private int imageSize;
    /**
     * Furthest distance from the centre at which an image centre may sit, kept clear of the rim.
     */
    private int maxRadius;

	private int particleCount;
	/**
	 * Each row is {angle in degrees, radius in pixels} for one copy of the face image, relative to
	 * the face centre.
	 */
	private int particles[][];

	private Random random = new Random();

    /**
    * The constructor initialises the display
    */
    WatchCanvas (WatchApp owner) {
        host = owner;
    }

    /**
    * Redraw the display
    */
    protected void paint (Graphics g) {

        int sz;

        // Nothing is drawn until the host reports it has started.
        if (!host.isStarted()) {
            return;
        }

        if (host.isPaused()) {
            // paused - clear the display
            fillBackground(g);
            return;
        }

        width = getWidth();
        height = getHeight();

        // The face radius is half the smaller screen side; for example, 240x320 gives 120.
        sz = Math.min(width / 2, height / 2);

        // A config byte of 0 means the feature is on.
        boolean showSeconds = (host.getConfigByte(1) == 0);
        boolean showDate = (host.getConfigByte(2) == 0);
        boolean showMoonPhase = (host.getConfigByte(3) == 0);
        boolean northernHemisphere = (host.getConfigByte(5) == 0);

        int scale = host.getConfigByte(6);

        // Hour hand length is 70% of the radius plus the scale byte in pixels, and its width is
        // scale percent of the diameter: sz 60 and scale 3 give length 45 and width 3.
        int handLen = 7 * sz / 10;
        handLen += scale;           // it must be able to increase the hand size

        int handWid = 2 * sz * scale / 100;

        int style = host.getConfigByte(4);

        // Depends on style

        switch (style) {

        case 1:
            handColor = 0x00000000;        // black
            faceColor = 0x00ffffff;        // white
            rimColor = 0x00ffffff;         // white
            tipColor = 0x00cccccc;         // grey
            accentColor = handColor;       // black
            alarmColor = 0x00ff0000;       // red
            break;

        case 2:
            handColor = 0x00cfcfcf;        // light grey
            faceColor = 0x000000ff;        // blue
            // Masking keeps at most 0x33 per channel, so blue 0x0000ff becomes the dark blue
            // 0x000033.
            rimColor = faceColor & 0x333333;
            tipColor = 0x00ffffff;         // white
            accentColor = handColor;       // light grey
            alarmColor = 0x00cccc00;       // dark yellow
            break;

        default:
            handColor = 0x00ffff00;        // yellow
            faceColor = 0x000000ff;        // blue
            rimColor = faceColor & 0x333333;
            tipColor = faceColor;
            accentColor = 0x0000ff00;      // green
            alarmColor = 0x00ff0000;       // red
            break;
        }

        // drawFace compares this with loadedPath to know when the image size must be measured
        // again.
        facePath = "/images/style" + style + "Face.png";

        long t = WatchClock.now();
        calendar.setTime(new Date(t));

        int day = calendar.get(Calendar.DATE);
        int hours = calendar.get(Calendar.HOUR_OF_DAY);
        int minutes = calendar.get(Calendar.MINUTE);
        int seconds = calendar.get(Calendar.SECOND);

        String dayS = twoDigits(day);
        String hoursS = twoDigits(hours);
        String minutesS = twoDigits(minutes);
        String timeS = hoursS + ":" + minutesS;

        if (showSeconds) {
            timeS += ":" + twoDigits(seconds);
        }

        if (showTimeZone) {
            dayS += ":" + twoDigits(calendar.get(Calendar.MONTH) + 1);
            dayS += ":" + calendar.get(Calendar.YEAR);
            dayS += " " + calendar.getTimeZone().getID();
        }

        // Update positions

        int xMid = width / 2;
        int yMid = height / 2;

        int outerHeight = sz * 2;
        int outerWidth = sz * 2;

        // draw large text if moving

        if (host.isIdle() && host.getConfigByte(12) == 0) {
            // While idle with config byte 12 at 0, only the time is drawn, shifted up to 30 pixels
            // each way so it wanders between repaints; substring keeps HH:MM even when seconds
            // were appended.
            fillBackground(g);
            int rx = xMid + (randomInt(60) - 30);
            int ry = yMid + (randomInt(60) - 30);
            drawText(g, bigFont, rx, ry,
                faceColor | 0x00cccccc, 0x00000000, timeS.substring(0, 5));
            return;
        } else {
            // drawFace clears the screen and paints the face before any of the overlays below.
            drawFace(g, sz, xMid, yMid);

            if (false) {

                String msg = "InfoTime";

                g.setFont(smallFont);
                g.setColor(0x00000066);
                g.drawString(msg, width, height,
                    Graphics.BOTTOM|Graphics.RIGHT);
            }

            // Config byte 0 set to 1 selects a digital readout in a centred panel instead of
            // hands.
            if (host.getConfigByte(0) == 1) {

                // digital display

                drawText(g, bigFont, xMid, yMid,
                    faceColor | 0x00cccccc, 0x00000000, timeS);
            } else {

                // face digit drawing

                g.setFont(bigFont);
                boolean drawTickers = true;
                if (drawTickers) {
                    drawTickers(g, xMid, yMid, outerHeight, outerWidth);
                }

                // The date sits halfway between the centre and the bottom of the screen, at three
                // quarters of the height.
                if (showDate) {
                    drawText(g, mediumFont, xMid, yMid * 3 / 2,
                        0x00ffffff, 0x00000000, dayS);
                }

                // draw the moon phase

                if (showMoonPhase) {

                    // Time since a reference moment, split into lunar
                    // cycles of 2551442876 ms (about 29.53 days).

                    long sinceRef = t - 1119413670000L;
                    // Rounding down to a whole number of cycles leaves intoCycle as the time since
                    // the last cycle start; halfCycle is true within 43200000 ms (12 hours) either
                    // side of the cycle's midpoint, since 1275721438 ms is half a cycle.
                    long cycleStart = sinceRef / 2551442876L * 2551442876L;
                    long intoCycle = sinceRef - cycleStart;
                    boolean halfCycle = Math.abs(sinceRef
                        - (cycleStart + 1275721438L)) < 43200000L;
                    // The cycle fraction becomes degrees and is shifted by 90: a quarter of the
                    // way through gives 90 + 90 = 180, or 0 after mirroring in the north.
                    int angle = (int)(intoCycle * 360L / 2551442876L);
                    angle += 180/2;

                    // we need to set the display according to the location
                    // in the northern/southern hemisphere

                    if (northernHemisphere) {
                        // Mirrors the phase for the northern hemisphere, so 270 becomes -90,
                        // normalized to 270.
                        angle = 180 - angle;
                    }
                    angle = normalizeAngle(angle);
                    // The moon's radius is a seventh of half the height. offset is the half-width
                    // of the shading ellipse, positive for angles above 180, where the sine is
                    // negative.
                    int moonSize = yMid / 7;
                    int moonDiam = moonSize * 2;
                    int offset = sinOffset(angle, moonSize);
                    // Arcs start at 90, the top, so a sweep of 180 covers the left half and -180
                    // the right half; filled picks the lit side and empty picks which half of the
                    // shading ellipse is drawn.
                    int filled = (angle < 90 || angle >= 270) ? 180 : -180;
                    int empty = ((angle >= 90 && angle < 180) || angle > 270)
                        ? 180 : -180;

                    // background panel

                    drawPanel(g, xMid - moonSize, yMid / 2 - moonSize, moonDiam,
                        moonDiam, 0x005f, 0x00bfbf00);

                    // The panel colour 0x005f is reused below as shadow, so covered parts of the
                    // disc blend into the panel.
                    g.setColor(0x00bfbf00);
                    // Near mid-cycle only an outline is drawn.
                    if (halfCycle) {
                        // outline only
                        g.drawArc(xMid - moonSize, yMid / 2 - moonSize,
                            moonDiam, moonDiam, 90, 360);
                    } else {
                        g.fillArc(xMid - moonSize, yMid / 2 - moonSize, moonDiam,
                            moonDiam, 90, filled);
                        g.drawArc(xMid - moonSize, yMid / 2 - moonSize, moonDiam,
                            moonDiam, 90, filled);

                        // Draw moon with shade

                        g.setColor(0x00373700);
                        // The unlit half is outlined in a dark shade.
                        g.drawArc(xMid - moonSize, yMid / 2 - moonSize,
                            moonDiam, moonDiam, 90, -filled);
                        // A positive offset covers the middle of the lit half with a
                        // panel-coloured ellipse, leaving a crescent; otherwise a lit half-ellipse
                        // is added over the dark side, giving a fuller shape.
                        if (offset > 0) {
                            g.setColor(0x005f);
                            g.fillArc(xMid - offset, yMid / 2 - moonSize,
                                offset * 2, moonDiam, 90, -360);
                        } else {
                            offset = -offset;
                            g.setColor(0x00bfbf00);
                            g.fillArc(xMid - offset, yMid / 2 - moonSize,
                                offset * 2, moonDiam, 90, empty);
                        }
                        g.setColor(0x00bfbf00);
                        g.drawArc(xMid - offset, yMid / 2 - moonSize,
                            offset * 2, moonDiam, 90, empty);
                    }
                }

                g.setColor(handColor);

                // Hour hand

                int angle = normalizeAngle(90 - hourAngle(hours, minutes));

                // Taking 90 minus the clockwise angle gives the
                // counterclockwise-from-three-o'clock angle the tables use: at 3:00 hourAngle is
                // 90, which gives 0, a hand pointing right.
                drawHand(g, handColor, accentColor, xMid, yMid, handLen, handWid,
                    angle);

                // Alarm hands

                if (host.hasAlarms()) {
                    // Each alarm with an active time gets a thin hand, either while snoozing
                    // (getElapsed above 0, which also sets the Snooze message) or when it falls
                    // within the next 12 hours; alarms already past are skipped.
                    Alarm[] alarms = host.getAlarms();

                    for (int i = 0; i < alarms.length; ++i) {
                        Alarm alarm = alarms[i];
                        Date ald = alarm.getActiveTime();
                        if (ald != null) {
                            long adj = alarm.getElapsed();
                            if (adj > 0) {
                                // Snooze stays in message after this paint until clearMessage
                                // runs.
                                message = "Snooze";
                            }
                            long atm = ald.getTime();
                            long tDiff = atm - t;

                            // only show alarms for next 12 hours

                            if (adj > 0 ||
                                tDiff > 0 && tDiff < 12 * 60 * 60 * 1000) {

                                calendar.setTime(new Date(atm));

                                int ah = calendar.get(Calendar.HOUR_OF_DAY);
                                int am = calendar.get(Calendar.MINUTE);
                                // Alarm hands are 80% of the radius and 2 pixels wide. Labels go
                                // at 85%, cut to 8 characters, and an alarm without a label gets
                                // an icon at the same spot.
                                int alen = sz * 8 / 10;
                                angle = normalizeAngle(90 - hourAngle(ah, am));
                                drawHand(g, alarmColor, alarmColor, xMid, yMid,
                                    alen, 2, angle);
                                int textLen = sz * 17 / 20;
                                if (true) {
                                    String msg = alarm.getLabel();
                                    if (msg != null && msg.length() > 0) {
                                        if (msg.length() > 8) {
                                            msg = msg.substring(0, 8);
                                        }
                                        g.setFont(smallFont);
                                        g.setColor(0x00ff0000);
                                        g.drawString(msg,
                                            xMid + cosOffset(angle, textLen),
                                            yMid + sinOffset(angle, textLen),
                                            Graphics.BOTTOM|Graphics.HCENTER);
                                    } else if (true) {
                                        drawImageAt(g, xMid, yMid, angle, textLen,
                                            "/images/alarmClockIcon.png");
                                    }
                                }
                            }
                        }
                    }
                }

                // Minute hand

                handLen = sz * 9 / 10;
                // The minute hand is three quarters of the hour hand's width but at least 3: width
                // 3 gives 3*6/8 = 2, which is raised to 3.
                handWid = Math.max(3, handWid * 6 / 8);
                // Each minute and each second is 6 degrees.
                angle = normalizeAngle(90 - 6 * minutes);
                drawHand(g, handColor, accentColor, xMid, yMid, handLen, handWid,
                    angle);

                // Second hand

                if (showSeconds) {
                    handLen = sz * 19 / 20;
                    angle = normalizeAngle(90 - 6 * seconds);
                    drawHand(g, handColor, accentColor, xMid, yMid, handLen, 1,
                        angle);
                }
            }
        }

        // message is drawn last so it sits above the face and hands; texts longer than 64
        // characters switch to the small font.
        if (message != null) {
            Font font = bigFont;
            if (message.length() > 64) {
                font = smallFont;
            }
            drawText(g, font, xMid, yMid,
                faceColor | 0x00cccccc, 0x00000000, message);
        }
    }

    /**
    * Hour hand angle in degrees clockwise from twelve
    */
    private int hourAngle (int hours, int minutes) {
        // 30 degrees per hour plus half a degree per minute, truncated: 16:30 gives 4*30 + 15 =
        // 135.
        return hours % 12 * 30 + 30 * minutes / 60;
    }

    public static String twoDigits (int i) {
        // Pads only single non-negative digits: 7 gives 07, while 123 stays 123.
        return (i < 10 ? "0" : "") + Integer.toString(i);
    }

    /**
    * Ensure integer degree values are in range
    */
    protected int normalizeAngle (int i) {
        // The loops add or remove whole turns, so -90 becomes 270 and 450 becomes 90; the result
        // is 0 to 359, which tableLookup needs.
        while (i < 0) {
            i += 360;
        }
        while (i >= 360) {
            i -= 360;
        }
        return i;
    }

    /**
    * Fill the entire screen with the background colour
    */
    private void fillBackground (Graphics g) {
        // Draws white regardless of style.
        g.setColor(0x00ffffff);
        g.fillRect(0, 0, width, height);
    }

    /**
     * Clears the screen and paints the disc, then lays out, draws and advances the face images.
     * Settings are loaded from config once, the layout is rebuilt when the mode changes, and each
     * call moves the particles one step for the next frame.
     */
    protected void drawFace(Graphics g, int sz, int cx, int cy) {

        int faceHeight = sz * 2;
        int faceWidth = sz * 2;

        fillBackground(g);

        // Circle

        int rim = 1;
        g.setColor(faceColor);
        // The face colour disc is inset 1 pixel; the rim colour disc below is inset 4 and covers
        // all of it except a 3-pixel ring at the edge.
        g.fillArc(cx - sz + rim, cy - sz + rim, faceWidth - rim * 2,
            faceHeight - rim * 2, 0, 360);

        // Rim

        rim = 4;
        g.setColor(rimColor);
        g.fillArc(cx - sz + rim, cy - sz + rim, faceWidth - rim * 2,
            faceHeight - rim * 2, 0, 360);

        // mode stays -1 only until the first face draw, so stored settings are read once; later
        // changes come from keyPressed.
        if (mode == -1) {
            mode = host.getConfigByte(13);
            modeStrength =
				(int)host.getConfigLong(14, 4);
            frameDelay =
				(int)host.getConfigLong(18, 4);
        }

		// Sets the host's repaint interval to frameDelay on every face draw.
		host.setRepaintInterval(frameDelay);

		try {

            // modes: 0 still rings, 1 no images, 2 turning rings,
            // 3 random jitter, 4 drifting outwards

            if (mode != 1 && facePath != null) {

            	// loadedPath is set before the image loads, so if loading throws, imageSize stays
            	// 0 and the same path is not measured again until facePath changes.
            	if (!facePath.equals(loadedPath)) {
            		loadedPath = facePath;
            		imageSize = 0;

				    // calculate image size

				    Image imageForSize = WatchApp.loadImage(facePath);
				    imageSize = Math.max(imageForSize.getWidth(),
				        imageForSize.getHeight());
            	}

            	// If we have an image

			    if (imageSize > 0) {
			    	// initialise with what is known

			    	int initial = 10;
			    	int pi = 3141597;
		            int onemillion = 1000000;	// 1 million
					// Each image takes its size plus half again as a gap, so 16 pixels give 24.
					// maxRadius keeps half of that, plus the 4-pixel rim, clear of the edge.
					int imageAndGap = imageSize * 1500000 / onemillion;
					maxRadius = sz - imageAndGap / 2 - 4;

					// The layout is rebuilt only on a mode change or while empty; otherwise
					// positions carry over from the last frame's movement.
					if (mode != lastMode || particleCount == 0) {
						// change in mode - or first time - recalculate

						lastMode = mode;

						// Modes other than 0 and 2 scatter 10 images at random angles, with radii
						// spread from just outside the centre out to maxRadius.
						if (mode != 0 && mode != 2) {

							// random circles

							particleCount = 10;
							particles = new
								int[particleCount][2];

							for (int i = 0; i < particleCount; ++i) {
								int angle = randomInt(360);
								int radius = 10 + imageAndGap / 2;
								radius += (maxRadius - radius)
									* randomInt(100) / 100;
								particles[i][0] = angle;
								particles[i][1] = radius;
							}
						} else {

							// evenly spaced rings of images

							Vector vec = new Vector();
							int spaceForRings =
								maxRadius - initial - imageAndGap / 2;

							// no room for a ring - single image at the centre

							if (imageAndGap / 2 > maxRadius - initial) {
								// If half an image step does not fit between the inner margin and
								// maxRadius, a single image sits at angle 0 and radius 0, the
								// centre.
								vec.addElement(new int[] {0, 0});
							} else {

								int ringsAfterInitialRing =
									spaceForRings / imageAndGap;

								int thisRadius = initial + imageAndGap / 2;
								int radiusIncrement;

								// With sz 60 and 16-pixel images, spaceForRings is 44 - 10 - 12
								// = 22, which holds no full 24-pixel step. One ring is placed at
								// 10 + 12 + 11 = 33, and an increment of sz ends the loop after
								// it.
								if (ringsAfterInitialRing == 0) {
									thisRadius += spaceForRings / 2;
									radiusIncrement = sz;	// no more rings
								} else if (ringsAfterInitialRing == 1) {
									// With exactly one extra ring, rings sit at a quarter and
									// three quarters of the space inside the rim: sz 60 and
									// 12-pixel images give maxRadius 47 and rings at 21 and 44,
									// and the next step, 67, ends the loop.
									int overallInner =
										sz - 4 /*rim*/ - initial;
									thisRadius = overallInner / 4 + initial;
									radiusIncrement = overallInner / 2;
								} else {
									// Division binds first, so this is one less than the even
									// share: 40 space and 2 rings give 19.
									radiusIncrement =
										spaceForRings / ringsAfterInitialRing - 1;
								}

								while (thisRadius < maxRadius) {
									// circ approximates the ring's circumference in pixels in
									// fixed point; radius 21 gives 131, room for 131/18 = 7 images
									// 51 degrees apart. A ring too small for one image adds none,
									// and the product stays within int only for radii up to 341.
									int circ =
										2 * pi * thisRadius / onemillion;
									int countInThisRing = circ / imageAndGap;
									// Odd radii start imageSize degrees round, so neighbouring
									// rings are staggered.
									int thisAngle = (thisRadius % 2) * imageSize;
									for (int i = 0; i < countInThisRing; ++i) {
										vec.addElement(new int[]
											{normalizeAngle(thisAngle), thisRadius});
										thisAngle += 360 / countInThisRing;
									}
									thisRadius += radiusIncrement;
								}
							}

							// Copies the Vector into a plain array that the draw and move loops
							// index.
							particleCount = vec.size();
							particles = new int[particleCount][2];

							for (int i = 0; i < particleCount; ++i) {
								int[] item = (int[])vec.elementAt(i);
								particles[i][0] = item[0];
								particles[i][1] = item[1];
							}
						}
					}

					// paint a set of circles

					for (int i = 0; i < particleCount; ++i) {
						// Images are drawn at their current positions before moving, so a new
						// layout is shown once unchanged.
						drawImageAt(g, cx, cy, particles[i][0],
							particles[i][1], facePath);
					}

					if (mode != 0) {
						// Now move them

						for (int i = 0; i < particleCount; ++i) {
							int angle = particles[i][0];
							int radius = particles[i][1];

							// Mode 3 nudges angle and radius by about half of modeStrength either
							// way and clamps the radius between 10 plus half the image and
							// maxRadius.
							if (mode == 3) {
								angle += randomInt(modeStrength) - modeStrength / 2;
								radius += randomInt(modeStrength) - modeStrength / 2;
								radius = Math.max(Math.min(radius, maxRadius),
									10 + imageSize / 2);
							} else if (mode == 4) {
								// Mode 4 turns by modeStrength and grows the radius by a quarter
								// each frame, for example 20, 25, 31, 38; past maxRadius the image
								// restarts at a radius of 10 to 19 at a random angle.
								angle += modeStrength;
								radius += radius / 4;
								if (radius > maxRadius) {
									radius = 10 + randomInt(10);
									angle = randomInt(360);
								}
							} else if (mode == 2) {
								// Mode 2 only turns the rings and keeps each radius.
								angle += modeStrength;
							} else if (mode == 1) {
							}
							angle = normalizeAngle(angle);
							particles[i][0] = angle;
							particles[i][1] = radius;
						}
					}
			    }
		    }
		} catch (Exception ex) {
			// ignore drawing errors
		}
    }

    /**
     * Folds the sign of nextInt and keeps the remainder, so limit 60 yields 0 to 59 for a
     * non-negative draw; callers subtract half the limit to centre the result on zero.
     */
    private int randomInt (int limit) {
    	int i = random.nextInt();
    	if (i < 0) {
    		i = -i;
    	}
    	return i % limit;
    }

    /**
     * Draws a tapered hand as a fan of lines from points beside the centre to the tip, 1 to wid
     * pixels out along the perpendicular, with the outermost pair in tipColor. It then adds a
     * centre line in centreColor and a half-disc base of radius wid.
     */
    private void drawHand (Graphics g, int fillColor, int centreColor,
            int cx, int cy, int len, int wid, int angle) {

        int topAngle = normalizeAngle(angle + 90);
        int bottomAngle = normalizeAngle(angle - 90);
        int x1 = cosOffset(angle, len);
        int y1 = sinOffset(angle, len);

        // Hand - multiple lines

        for (int i = 1; i <= wid; ++i) {
            int c = i == wid ? tipColor : fillColor;
            g.setColor(c);

            for (int j = -1; j < 2; j += 2) {
                g.drawLine(cx + cosOffset(topAngle, i * j), cy +
                    sinOffset(topAngle, i * j), cx + x1, cy + y1);
            }
        }

        // Centre line

        g.setColor(centreColor);
        g.drawLine(cx, cy, cx + x1, cy + y1);

        // Base

        g.setColor(fillColor);
        // Sweeping -180 from angle - 90 passes through angle - 180, so the base half-disc sits
        // behind the hand, opposite the tip.
        g.fillArc(cx - wid, cy - wid, wid * 2, wid * 2, bottomAngle, -180);
        g.setColor(tipColor);
        g.drawArc(cx - wid, cy - wid, wid * 2, wid * 2, bottomAngle, -180);
    }

    /**
     * Draws a filled box 5 pixels larger than the given area on each side, with a 2-pixel bevel:
     * top and left edges in panelColor XOR 0xcccccc, bottom and right in panelColor XOR 0x444444.
     */
    private void drawPanel (Graphics g, int leftX, int topY , int w, int h,
            int panelColor, int textColor) {

        int ex = w + 10;
        int ey = h + 10;

        leftX -= 5;
        topY -= 5;

        g.setColor(panelColor);
        g.fillRect(leftX, topY, ex, ey);
        for (int i = 0; i < 2; ++i) {
            g.setColor((panelColor ^ 0x00cccccc));
            g.drawLine(leftX + i, topY + i, leftX + ex - i, topY + i);
            g.drawLine(leftX + i, topY + i, leftX + i, topY + ey - i);
            g.setColor((panelColor ^ 0x00444444));
            g.drawLine(leftX + ex - i, topY + ey - i, leftX + ex - i, topY + i);
            g.drawLine(leftX + ex - i, topY + ey - i, leftX + i, topY + ey - i);
        }
    }

    private void drawTickers (Graphics g, int cx, int cy,
            int xSize, int ySize) {

        int xRadius = xSize / 2 - 2;
        int yRadius = ySize / 2 - 2;

        g.setColor(accentColor);
        // Every fifth table entry is 30 degrees apart, giving 12 marks. Entries 0, 15, 30 and 45,
        // the quarter hours, get 10-pixel dashes and the rest get 5. The sine is used unnegated
        // here, which mirrors the marks top to bottom and leaves the same evenly spaced set.
        for (int i = 0; i < 60; i += 5) {

            int dashLen = i % 15 == 0 ? 10 : 5;
            g.drawLine(
                cx + cosTable[i] * xRadius / 100, 
                cy + sinTable[i] * yRadius / 100,
                cx + cosTable[i] * (xRadius - dashLen) / 100, 
                cy + sinTable[i] * (yRadius - dashLen) / 100);
        }
    }

    /**
     * Splits s at newlines, centres each line on cx and the whole block on cy, and draws a panel
     * around the widest line before the text; rim is the panel colour and centre the text colour.
     */
    private void drawText (Graphics g, Font f,
            int cx, int cy, int rim, int centre, String s) {

        Vector lines = new Vector();

        int lineStart, lineEnd = 0;
        // Each pass starts at the previous end, and the post-increment skips the newline. A
        // message with one newline yields two lines, the last taken after the loop, and text with
        // no newline yields one.
        while ((lineEnd = s.indexOf('\n', lineStart = lineEnd)) != -1) {
            lines.addElement(s.substring(lineStart, lineEnd++));
        }
        lines.addElement(s.substring(lineStart));

        final int count = lines.size();
        int[][] linePositions = new int[count][2];
        int maxWidth = 0;
        int startX = Integer.MAX_VALUE;
        int lineHeight = f.getHeight();
        for (int i = 0; i < count; ++i) {
            String line = (String)lines.elementAt(i);
            int thisWidth = f.stringWidth(line);
            if (thisWidth > maxWidth) {
                maxWidth = thisWidth;
            }
            int thisX = cx - ((thisWidth + 1) / 2);
            if (thisX < startX) {
                startX = thisX;
            }
            linePositions[i][0] = thisX;
            // The block top is the same for every line: half the total height above cy.
            int topY = cy - ((lineHeight * count + 1) / 2);
            linePositions[i][1] = topY + lineHeight * i;
        }

        // draw panel round text

        drawPanel(g, startX, linePositions[0][1], maxWidth,
            lineHeight * count, rim, centre);

        g.setFont(f);
        g.setColor(centre);
        for (int i = 0; i < count; ++i) {
            String str = (String)lines.elementAt(i);
            g.drawString(str, linePositions[i][0], linePositions[i][1],
                Graphics.TOP|Graphics.LEFT);
        }
    }

    /**
    * Draw the image at the given angle and distance from the centre
    */
    protected void drawImageAt (Graphics g, int centreX, int centreY,
            int angle, int len, String path) {
        // Positions use the same table angles as the hands, measured counterclockwise from three
        // o'clock.
        drawImage(g, centreX + cosOffset(angle, len),
            centreY + sinOffset(angle, len), path);
    }

    /**
    * Draw the image centred on x, y
    */
    protected void drawImage (Graphics g, int x, int y, String path) {
		try {
        	// Loads the image by path on each call through WatchApp.loadImage; any failure leaves
        	// it undrawn.
        	g.drawImage (WatchApp.loadImage(path), x, y,
        		    Graphics.VCENTER | Graphics.HCENTER);
	        } catch (Exception ex) {
		    // Silent if not available
		    }
    }

    private int cosOffset (int elev, int r) {
        return tableLookup(cosTable, elev, r);
    }

    private int sinOffset (int elev, int r) {
        return -tableLookup(sinTable, elev, r);
    }

    /**
     * Interpolates linearly between the 6-degree entries, then scales by r/100. Degree 93 reads
     * cos entries 15 and 16 (0 and -9), giving 0 + (-9)*3/6 = -4, and with scale 50, (-4*50+1)/100
     * = -1. degree must be 0 to 359, and entry 59 interpolates toward entry 0.
     */
    private int tableLookup (byte[] table, int degree, int scale) {
        int v = table[degree / 6];
        int mod = degree % 6;
        if (mod != 0) {
            int next = degree / 6 + 1;
            if (next == 60) {      // wrap round
                next = 0;
            }
            int nextV = table[next];
            v += (nextV - v) * mod / 6;
        }
        v = (v * scale + 1) / 100;
        return v;
    }

    /**
    * Keyboard input handler
    */
    protected void keyPressed (int keyCode) {

        // Every key counts as activity before any other handling.
        host.touchActivity();
        host.handleKeyCode(keyCode);

        // If we're fast-time forward or reverse - respond

        if (WatchApp.fastMode) {
            // In fast mode # doubles and * halves the clock's time scale; a halving that reaches 0
            // is reset to 1.
            switch (keyCode) {
            case KEY_POUND:
                WatchApp.timeScale *= 2;
                break;
            case KEY_STAR:
                WatchApp.timeScale /= 2;
                if (WatchApp.timeScale == 0) {
                    WatchApp.timeScale = 1;
                }
                break;
            }
        }

		// Digit keys pick the animation: 1 still, 2 turning, 3 images off, 5 jitter and 8
		// drifting. Keys 4 and 6 lower or raise the strength, and 7 and 9 slow or speed the
		// frames; a new mode forces a fresh layout through lastMode.
		switch (keyCode) {
        case KEY_NUM1:
            mode = 0;
            modeStrength = 0;
            break;
        case KEY_NUM2:
            mode = 2;
            frameDelay = 250;
            modeStrength = 3;
            break;
        case KEY_NUM3:
            mode = 1;
            break;
        case KEY_NUM4:
            modeStrength--;
            break;
        case KEY_NUM5:
            mode = 3;
            frameDelay = 250;
            modeStrength = 3;
            break;
        case KEY_NUM6:
            modeStrength++;
            break;
        case KEY_NUM7:
        	// From 250 this goes to 500, then 1000, then stays at 1000. A delay of 0 stays 0.
        	if (frameDelay < 500) {
        		frameDelay *= 2;
        	} else {
        		frameDelay = 1000;
        	}
            break;
        case KEY_NUM8:
            mode = 4;
            frameDelay = 250;
            modeStrength = 3;
            break;
        case KEY_NUM9:
        	// Halves down to 1 or 2: 250 goes 125, 62, 31, 15, 7, 3, 1 and then stays; 0 restarts
        	// at 500.
        	if (frameDelay > 2) {
        		frameDelay /= 2;
        	} else if (frameDelay == 0) {
        		frameDelay = 500;
        	}
            break;
        }

        // Settings are written back to config on every key, where drawFace reads them while mode
        // is -1.
        host.setConfigByte(13,
			mode);
        host.setConfigLong(14,
			4, modeStrength);
		host.setConfigLong(18,
			4, frameDelay);
		host.setRepaintInterval(frameDelay);

        int action = getGameAction(keyCode);

        // A dedicated navigation key ends handling here; a key whose code differs from the
        // action's own code, such as a digit the device also maps to a direction, carries on.
        switch (action) {
        case UP:
        case DOWN:
        case LEFT:
        case RIGHT:
            if (keyCode == getKeyCode(action)) {
                // navigation keys end here
                return;
            }
            break;
        }

        // A ringing alarm takes the key. Otherwise a pending unlock toggles the lock on * and any
        // key clears the prompt, while a locked watch shows or hides the unlock hint.
        Alarm alarm = host.getActiveAlarm();
        if (alarm != null) {
            // Ringing - any key stops
            alarm.updateElapsed();
        } else {
            if (unlockPending) {
                if (keyCode == KEY_STAR) {
                    host.setLocked(!host.isLocked());
                }
                clearMessage();
            } else if (host.isLocked()) {
                if (message == null) {
                    showMessage("Press Unlock\nthen *", 2000);
                } else {
                    clearMessage();
                }
            }
        }
        // After every key except navigation, the host returns to its main view.
        host.resetToMain();
        repaint();
    }

    /**
    * Signal phone locked, waiting for * to be pressed
    */
    public void startUnlock () {
        // The next key press is handled as the second half of unlocking; clearMessage resets this
        // flag.
        unlockPending = true;
        showMessage("Now Press *", 2000);
    }

    /**
    * Show an on-screen message for the given time
    */
    public void showMessage (String msg, int showTime) {
        message = msg;
        // Removing the message is left to the host's countdown; this method only sets the text and
        // repaints.
        host.startCountdown(showTime);
        repaint();
    }

    /**
    * Signal on-screen message to be cleared
    */
    public void clearMessage () {
        // Clearing the message also ends a pending unlock.
        unlockPending = false;
        message = null;
        repaint();
    }
}
