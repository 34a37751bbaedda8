/*
 * Draws an alarm clock on a MIDP canvas. It shows either an analog face with hour, minute,
 * optional second and alarm hands, a moon-phase box and image particles that move between
 * repaints, or a boxed digital readout. paint reads its options from the host's config bytes on
 * every call and takes the time from Clock.now() through a shared static Calendar. It hands the
 * work to drawFace, drawHand and drawCenteredText, and points on the dial come from the two
 * fixed-point trig tables. keyPressed changes the particle animation, stores it back to config and
 * repaints, and also routes keys to the alarm snooze and lock flow. showMessage, awaitUnlock and
 * clearMessage set the overlay text that paint draws last.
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
 * The WatchFaceCanvas class handles the custom drawing of the analog
 * clock face.  Most of the configuration options for the clock face
 * look are handled by this class
 *
 */
public class WatchFaceCanvas extends Canvas {

	/**
	 * Instructs the canvas on whether the date should be included in
	 * non-digital mode.
	 */
	private boolean showDate = false;

	/**
	 * Reassigned from the face style at the start of every paint; drawHand reads accentColor
	 * directly for hand outlines.
	 */
	private int primaryColor;
	private int faceColor;
	private int rimColor;
	private int accentColor;
	private int handColor;
	private int alarmColor;

	/**
	 * Canvas size cached by paint after the pause check; clearBackground uses these, so before the
	 * first unpaused paint both are zero and it fills nothing.
	 */
	private int width;
	private int height;

	private static Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
	private static Font mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	private static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	/**
	 * One Calendar shared by every instance; paint sets it to now and then to each alarm's time,
	 * so the current day and time fields are read before the alarm loop overwrites it.
	 */
	private static Calendar calendar = Calendar.getInstance();

	/**
	 * Any value above 0 draws the twelve dial marks.
	 */
	private int dialStyle = 2;
	
	/**
	 * Fixed-point trig tables: tableLookup indexes them by angle/6, so each of the 60 entries
	 * covers 6 degrees, and divides by 100, so entries are hundredths of the scale.
	 */
	private static final byte[] cosTable = {
		100,  99,  98,  95,  91,  87,  81,  74,  67,  59,
		 50,  41,  31,  21,  10,   0,  -9, -20, -30, -40,
	    -49, -58, -66, -73, -80, -86, -90, -94, -97, -98,
        -99, -98, -97, -94, -90, -86, -80, -73, -66, -58,
        -49, -40, -30, -20, -9,   0,  10,  21,  31,  41,
        50,  59,  67,  74,  81,  87,  91,  95,  98,  99};

   private static final byte[] sinTable = {
         0,  10,  21,  31,  41,  50,  59,  67,  74,  81,
		87,  91,  95,  98,  99, 100,  99,  98,  95,  91,
		87,  81,  74,  67,  59,  50,  41,  31,  21,  10,
         0,  -9, -20, -30, -40, -49, -58, -66, -73, -80,
		-86, -90, -94, -97, -98, -99, -98, -97, -94, -90,
		-86, -80, -73, -66, -58, -49, -40, -30, -20,  -9 };
	
   protected AlarmClock2 host;
   /**
    * Set by awaitUnlock; keyPressed then toggles the lock on '*' and clears the prompt on any key
    * that reaches that check.
    */
   private boolean awaitingUnlock = false;
   private int frameCount = 0;
   /**
    * Overlay text drawn over the face by paint until clearMessage; a snoozing alarm also sets it
    * during paint.
    */
   private String message = null;
   /**
    * -1 means not yet read, and drawFace loads mode, speed and delay from config only while it is
    * -1. lastAnimMode starts at -2, a value no mode takes, so the first frame builds a particle
    * layout.
    */
   private int animMode = -1;
   private int animSpeed;
   private int animDelay;
   private int lastAnimMode = -2;
   private String faceImagePath;
   private String loadedImagePath; 
   /**
    * Larger side in pixels of the loaded face image; 0 means no usable image and drawFace skips
    * particles.
    */
   private int faceSize;
   private int orbitRadius;
   private int particleCount;
   /**
    * Each row is {angle in degrees, distance from centre in pixels}.
    */
   private int[][] particles;
   private Random random = new Random();

	WatchFaceCanvas( AlarmClock2 host ) {
    this.host = host;
	}

	/**
	   <p>This method performs the custom drawing of the clock face</p>
	 */
	protected void paint( Graphics g ) {
		// Nothing is drawn until the host reports ready; while paused only a white background is
		// shown.
		if( !host.isReady() ) return;
		if( host.isPaused() ) {
			clearBackground( g );
			return;
		}
		width = getWidth();
		height = getHeight();
		// The circle fits the shorter side, e.g. 240x320 gives radius 120.
		int radius = Math.min(width/2, height/2);
		// Each option is on when its config byte is 0.
		boolean showSeconds = host.getConfigByte(3) == 0;
		boolean digitalDate = host.getConfigByte(4) == 0;
		boolean showSunMoon = host.getConfigByte(5) == 0;
		int sunFlip = host.getConfigByte(7);
		int handAdjust = host.getConfigByte(8);
		// handAdjust lengthens the hour hand and sets its width as a percentage of the diameter:
		// radius 100 with handAdjust 4 gives length 74 and width 8.
		int hourHandLen = radius * 7/10 + handAdjust;
		int hourHandWid = radius * 2 * handAdjust/100;
		int faceStyle = host.getConfigByte(6);
		// Styles 1 and 2 have their own palettes and any other value takes the default. Masking
		// with 0x333333 keeps only low bits of each channel, so a 0x0000ff face gets a 0x000033
		// rim.
		switch( faceStyle ) {
		case 1:
			primaryColor = 0x000000;
			faceColor = 0xffffff;
			rimColor = 0xffffff;
			accentColor = 0xcccccc;
			handColor = primaryColor;
			alarmColor = 0xff0000;
			break;
		case 2:
			primaryColor = 0xcfcfcf;
			faceColor = 0x0000ff;
			rimColor = faceColor & 0x333333;
			accentColor =  0xffffff;
			handColor = primaryColor;
			alarmColor = 0xcccc00;
			break;
		default:
			primaryColor = 0xffff00;
			faceColor = 0x0000ff;
			rimColor = faceColor & 0x333333;
			accentColor = faceColor;
			handColor = 0x00ff00;
			alarmColor = 0xff0000;
		}
		// The style number also picks the particle image drawFace loads.
		faceImagePath = "/images/style"+faceStyle+"Face.png";
		long timeNow = Clock.now();
		calendar.setTime( new Date( timeNow ) );
		int day = calendar.get( Calendar.DAY_OF_MONTH );
		int hour = calendar.get( Calendar.HOUR_OF_DAY );
		int minute = calendar.get( Calendar.MINUTE );
		int second = calendar.get( Calendar.SECOND );
		String dayS = twoDigits( day );
		String hourS = twoDigits( hour );
		String minuteS = twoDigits( minute );
		String time = hourS + ":" + minuteS;
		if( showSeconds ) {
			time += ( ":" + twoDigits( second ) );
		}
		if( showDate ) {
			dayS += ( ":" + twoDigits(calendar.get( Calendar.MONTH ) + 1 ) );
			dayS += ( ":" + calendar.get( Calendar.YEAR ) );
			dayS += " "+ calendar.getTimeZone().getID();
		}
		int cx = width/2;
		int cy = height/2;
		int xd = 2*radius;
		int yd = 2*radius;
		// When idle with config byte 14 at 0, only HH:MM is drawn (substring drops seconds),
		// shifted by randomInt(60)-30, so -30 to 29 pixels on each axis, moving on each repaint;
		// face and hands are skipped.
		if( host.isIdle() && host.getConfigByte(14) == 0 ) {
			clearBackground(g);
			cx += (randomInt(60) - 30);
			cy += (randomInt(60) - 30);
			drawCenteredText( g, largeFont, cx, cy, 0xcccccc | faceColor, 0, time.substring(0,5));
			return;
		}
		drawFace( g, radius, cx, cy );
		boolean debug = false;
		if( debug ) {
			String debugMsg = "InfoTime";
			g.setFont(smallFont);
			g.setColor(0x000066);
			g.drawString(debugMsg,width,height,Graphics.RIGHT+Graphics.BOTTOM);
		}

		boolean multiZone = false;
		if( multiZone ) {
			dayS += ("/" + twoDigits( calendar.get( Calendar.MONTH ) + 1 ) );
			dayS += ("/" + calendar.get( Calendar.YEAR ) );
		}
		// Config byte 2 at 1 selects the digital readout; any other value draws the analog face.
		int mode = host.getConfigByte(2);
		if( mode == 1 ) {
			if( multiZone ) {
				StringBuffer text = new StringBuffer(dayS+"\n");
				text.append("London   "+hourS+":"+minuteS+"\n");  
				text.append("New York "+twoDigits((hour-5)%24)+":"+minuteS+"\n");  
				text.append("Tokyo    "+twoDigits((hour+9)%24)+":"+minuteS+"\n");  
				text.append("Ano      "+hourS+":"+minuteS+"\n");  
				text.append("Ano      "+hourS+":"+minuteS+"\n");  
				time = text.toString();
			}
			drawCenteredText( g, largeFont, cx, cy, 0xcccccc | faceColor, 0, time);
		}
		else {
			if( multiZone ) {
				dayS += "\n";
				dayS += "NY  " + twoDigits((hour-5)%24) + ":" + minuteS + "\n";  
				dayS += "Tok " + twoDigits((hour+9)%24) + ":" + minuteS + "\n";  
			}
			g.setFont( largeFont );
			if( dialStyle > 0 ) {
				g.setColor( handColor );
				int xmarkradius = xd/2 - 2;
				int ymarkradius = yd/2 - 2;
				// Marks at every fifth table index, so every 30 degrees, drawn inward from 2
				// pixels inside the rim; indices 0, 15, 30 and 45 are the quarter marks and get
				// length 10.
				for( int i = 0; i < 60; i += 5 ) {
					int markLen = i % 15 == 0 ? 10 : 5;
					g.drawLine( cx + cosTable[i] * xmarkradius / 100, cy + sinTable[i] * ymarkradius / 100, 
							cx + cosTable[i] * (xmarkradius - markLen) / 100, cy + sinTable[i] * (ymarkradius - markLen) / 100);
				}
			}
			if( digitalDate ) {
				// The date box sits halfway between the centre and the bottom edge (cy*3/2).
				drawCenteredText( g, mediumFont, cx, cy*3/2, 0xffffff, 0, dayS );
			}
			if( showSunMoon ) {
				// Moon phase from time since a fixed reference instant: sinceLast is the start of
				// the current lunar cycle counted from ref, timeSinceLast the time into it, and
				// mid-cycle is treated as full, shown as a plain circle within half a day of it.
				long ref = 1119413670000L;
				long oneDay = 1000 * 60 * 60 * 24;
				// length of a lunar month in milliseconds
				long lunarMonth = 2551442876L;
				// Division truncates toward zero, so before ref timeSinceLast is negative and phase
				// becomes negative; normalizeAngle below brings it back into range.
				long sinceRef = (timeNow-ref);
				long sinceLast = (sinceRef/lunarMonth)*lunarMonth;
				long timeSinceLast = sinceRef - sinceLast;
				long timeSinceFull = sinceLast + lunarMonth/2;
				boolean isFull = Math.abs(sinceRef-timeSinceFull) < oneDay/2;
				// Cycle fraction as degrees plus 90: a quarter of the way through gives 90+90 =
				// 180, which sunFlip 0 mirrors to 0. 360*timeSinceLast stays below about 9.2e11,
				// well inside a long.
				int phase = (int)(360*timeSinceLast/lunarMonth);
				phase += 90;
				if( sunFlip == 0 ) {
					phase = 180 - phase;
				}
				phase = normalizeAngle(phase);
				// The moon disc has radius cy/7 and is centred at (cx, cy/2), in the upper half of
				// the face.
				int r = cy/7;
				int d = r*2;
				// Signed half-width of the terminator ellipse; its sign picks the gibbous or
				// crescent branch below.
				int terminatorX = sinScaled(phase,r);
				int filled;
				// Arcs start at 90 (top); a positive sweep runs counter-clockwise over the left
				// half, a negative one over the right, so filled picks the lit half by phase and
				// empty the side used for the terminator outline.
				if( phase >= 90 && phase < 270 ) {
					filled = -180;
				}
				else {
					filled = 180;
				}
				int empty;
				if( (phase >= 90 && phase < 180) || phase > 270 ) {
					empty = 180;
				}
				else {
					empty = -180;
				}
				int darkSideColor = 0x373700;
				// Backing box padded 5 pixels round the disc, in the same 0x5f the gibbous branch
				// fills with.
				drawBevelBox( g, cx-r, cy/2-r,  d, d, 0x5f, 0xbfbf00 );
				g.setColor( 0xbfbf00 );
				if( isFull ) {
					g.drawArc( cx-r, cy/2-r, d, d, 90, 360);
				}
				else {
					g.fillArc( cx-r, cy/2-r, d, d, 90, filled);
					g.drawArc( cx-r, cy/2-r, d, d, 90, filled);
					g.setColor( darkSideColor );
					g.drawArc( cx-r, cy/2-r, d, d, 90, -filled);
					if( terminatorX > 0 ) {
						// Gibbous
						g.setColor( 0x5f );
						g.fillArc( cx-terminatorX, cy/2-r, terminatorX*2, d, 90, -360);
					}
					else {
						// Crescent
						terminatorX = -terminatorX;
						g.setColor( 0xbfbf00 );
						g.fillArc( cx-terminatorX, cy/2-r, terminatorX*2, d, 90, empty);
					}
					g.setColor( 0xbfbf00 );
					g.drawArc( cx-terminatorX, cy/2-r, terminatorX*2, d, 90, empty);
				}
			}
			g.setColor( primaryColor );
			// Hand angles are degrees counter-clockwise from 3 o'clock, so 90 minus the clockwise
			// dial angle: 3:00 gives 0 (right), 12:00 gives 90 (up).
			int hr = 90 - hourAngle(hour,minute);
			hr = normalizeAngle(hr);
			drawHand( g, primaryColor, handColor, cx, cy, hourHandLen, hourHandWid, hr );
			if( host.hasAlarms() ) {
				Alarm[] alarms = host.getAlarms();
				for( int i = 0; i < alarms.length; i++  ) {
					Alarm alarm = alarms[i];
					Date date = alarm.getFiringTime();
					if( date != null ) {
						long offset = alarm.getSnoozeOffset();
						// A snoozing alarm puts its label, the time and "Snooze" in the overlay,
						// which stays until clearMessage.
						if( offset > 0 ) {
							message = alarm.getDisplayLabel()+"\n"+time + "\nSnooze"; 
						}
						long alarmTime = date.getTime();
						long timeToAlarm = alarmTime-timeNow;
						// The alarm hand shows for snoozed alarms or ones due within the next 12
						// hours (43,200,000 ms); past firing times show only while snoozed.
						if( offset > 0 || ( timeToAlarm > 0 && timeToAlarm < 1000*60*60*12 ) ) {
							calendar.setTime( new Date( alarmTime ) );
							int alarmH = calendar.get( Calendar.HOUR_OF_DAY );
							int alarmM = calendar.get( Calendar.MINUTE );
							// The alarm hand reaches 80% of the radius; its label or icon sits at
							// 85%, just past the tip.
							int r = radius*8/10;
							int angle = normalizeAngle( 90 - hourAngle(alarmH, alarmM) );
							drawHand( g, alarmColor, alarmColor, cx, cy, r, 2, angle);
							r = radius*17/20;
							boolean fillCircleWithAlarmLabel = true;
							if( fillCircleWithAlarmLabel ) {
								String labelS = alarm.getLabel();
								if( labelS != null && labelS.length() > 0 ) {
									// Labels are cut to 8 characters and anchored by their bottom
									// centre at that point; an alarm without a label gets the icon
									// image there instead.
									if( labelS.length() > 8 ) labelS = labelS.substring(0,8);
									g.setFont(smallFont);
									g.setColor(0xff0000);
									g.drawString(labelS,cx+cosScaled(angle, r),cy+sinScaled(angle, r),Graphics.HCENTER+Graphics.BOTTOM);
								}
								else if( fillCircleWithAlarmLabel ) {
									String icon = "/images/alarmClockIcon.png"; 
									drawAtAngle( g, cx, cy, angle, r, icon );
								}
							}
						}
					}
				}
			}
			int r = radius*9/10;
			// Minute hand is three quarters of the hour hand's width but at least 3 pixels,
			// turning 6 degrees per minute; this local width shadows the field for the rest of the
			// block.
			int width = Math.max( 3, hourHandWid*6/8 );
			int mr = 90 - minute * 6;
			mr = normalizeAngle(mr);
			drawHand( g, primaryColor, handColor, cx, cy, r, width, mr );
			// draw a second hand:
			if( showSeconds ) {
				// Second hand: 95% of the radius, 1 pixel wide, 6 degrees per second.
				r = radius*19/20;
				mr = 90 - second * 6;
				mr = normalizeAngle(mr);
				drawHand( g, primaryColor, handColor, cx, cy, r, 1, mr );
			}
		}
		// Drawn last so it covers both digital and analog faces; past 64 characters it switches to
		// the small font.
		if( message != null ) {
			// Check if there is enough room for the message
			Font f = largeFont;
			if( message.length() > 64 ) {
				f = smallFont;
			}
			drawCenteredText( g, f, cx, cy, 0xcccccc | faceColor, 0, message);
		}
	}

	private int hourAngle( int h, int m ) {
		// 30 degrees per hour plus half a degree per minute: 14:30 gives 2*30 + 15 = 75.
		return ((h % 12) * 30 + (30 * m)/60);
	}

	/**
	 * <p>Format an integer as a two digit String.  e.g. 4 becomes 04</p>
	 *
	 * @param i
	 *
	 * @return the two digit String representation an integer
	 *
	 */
	public static String twoDigits( int i ) {
		// Only values under 10 get the leading zero, so 100 or more gives three digits.
		String s = (i < 10) ? "0" : "";
		s += Integer.toString( i );
		return s;
	}

	protected int normalizeAngle(int a) {
		// Wraps into 0..359 by whole turns, e.g. -30 becomes 330 and 725 becomes 5; tableLookup
		// needs this range.
		while( a < 0 ) {
			a += 360;
		}
		while( a >= 360 ) {
			a -= 360;
		}
		return a;
	}

	private void clearBackground( Graphics g ) {
		g.setColor(0xffffff);
		g.fillRect(0,0,width,height);
	}

	protected void drawFace( Graphics g, int radius, int cx, int cy ) {
		int xd = 2*radius;
		int yd = 2*radius;
		clearBackground(g);
		int w = 1;
		// Face colour disc inset 1 pixel, then a rim-colour disc inset 4 covers all but a 3-pixel
		// outer band of it.
		g.setColor(faceColor);
		g.fillArc( cx - radius + w, cy - radius + w, xd-2*w, yd-2*w, 0, 360);
		w = 4;
		g.setColor(rimColor);
		g.fillArc( cx - radius + w, cy - radius + w, xd-2*w, yd-2*w, 0, 360);
		// Animation settings come from config only on first use; after that keyPressed changes the
		// fields and writes them back.
		if( this.animMode == -1 ) {
			animMode = host.getConfigByte(15);
			animSpeed = (int)host.getConfigLong(16,4);
			animDelay = (int)host.getConfigLong(20,4);
		}
		// The tick interval is reapplied from animDelay on every frame.
		host.setTickInterval(animDelay);
		try {
			if( animMode == 1 || faceImagePath == null ) {
				return;
			}
			// The image is measured only when the style's path changes. faceSize is zeroed first,
			// so if loading throws, the catch leaves it 0 and, with loadedImagePath already
			// updated, particles stay off until the path changes again.
			if( !faceImagePath.equals(loadedImagePath) ) {
				loadedImagePath = faceImagePath;
				faceSize = 0;
				Image faceImg = host.loadImage(faceImagePath);
				faceSize = Math.max(faceImg.getWidth(),faceImg.getHeight());
			}
			if( faceSize == 0 ) return;
			// Fixed-point constants over a base of 1,000,000: particleDiam is 1.5 times faceSize,
			// e.g. 20 gives 30, and orbitRadius keeps a particle's edge 4 pixels inside the face.
			int roughPi = 3141597;
			int particleSpread = 1500000;
			int base = 1000000;
			int particleDiam = faceSize * particleSpread / base;
			orbitRadius = radius - particleDiam/2 - 4;
			// The layout is rebuilt only on a mode change or when no particles exist; otherwise
			// positions persist and are moved in place.
			if( animMode != lastAnimMode || particleCount == 0 ) {
				lastAnimMode = animMode;
				// Modes 0 and 2 pack particles in rings starting 10 pixels plus half a particle
				// from the centre; if not even one ring fits, a single particle sits at the
				// centre.
				if( animMode == 0 || animMode == 2 ) {
					Vector polarLocations = new Vector();
					int dispArea = orbitRadius - 10 - particleDiam/2;
					if( particleDiam/2 > orbitRadius-10 ) {
						polarLocations.addElement(new int[]{0,0});
					}
					else {
						// With radius 100 and faceSize 20: orbitRadius 81, dispArea 56, ringCount
						// 1, so dispArea becomes 86, rho0 31 and ringBump 43, giving rings at 31
						// and 74.
						int ringCount = dispArea / particleDiam;
						int rho0 = 10 + particleDiam/2;
						int ringBump;
						if( ringCount == 0 ) {
							rho0 += dispArea/2;
							ringBump = radius;
						}
						else if( ringCount == 1 ) {
							dispArea = (radius-4) - 10;
							rho0 = 10 + dispArea/4;
							ringBump = dispArea/2;
						}
						else {
							ringBump = dispArea / ringCount - 1;
						}
						for( int rho = rho0; rho < orbitRadius; rho += ringBump ) {
							// Particles per ring is circumference over particle diameter: rho 31
							// gives 194/30 = 6, rho 74 gives 15. A count of 0 skips the inner
							// loop, so 360/counted is never reached with zero.
							int counted = 2 * roughPi * rho/base/particleDiam;
							// rings alternate their starting angle
							int angle = rho % 2 * faceSize;
							for( int count = 0; count < counted; count++ ) {
								polarLocations.addElement(new int[]{normalizeAngle(angle),rho});
								angle += 360 / counted;
							}
						}
					}
					particleCount = polarLocations.size();
					particles = new int[particleCount][2]; // angle and dist
					for( int i = 0; i < particleCount; i++ ) {
						int[] polarLocation = (int[])polarLocations.elementAt(i);
						particles[i][0] = polarLocation[0];
						particles[i][1] = polarLocation[1];
					}
				}
				else {
					// Other modes start with 10 particles at random angles and random distances
					// between the innermost ring radius and orbitRadius.
					particleCount = 10;
					particles = new int[particleCount][2]; // angle and dist
					for( int i = 0; i < particleCount; i++ ) {
						int angle = randomInt(360);
						int r = 10+particleDiam/2;
						int dist = r + (orbitRadius-r) * randomInt(100) / 100;
						particles[i][0] = angle;
						particles[i][1] = dist;
					}
				}
			}
			for( int i = 0; i < particleCount; i++ ) {
				int angle = particles[i][0];
				int r = particles[i][1];
				drawAtAngle( g, cx, cy, angle, r, faceImagePath );
			}
			// Mode 0 stays still; other modes move each particle after drawing it, so the change
			// shows on the next frame.
			if( animMode != 0 ) {
				for( int i = 0; i < particleCount; i++ ) {
					int angle = particles[i][0];
					int r = particles[i][1];
					// Mode 3 jitters angle and distance by up to animSpeed/2 each way and clamps
					// distance to [10+faceSize/2, orbitRadius].
					if( animMode == 3 ) {
						angle += randomInt(animSpeed) - animSpeed/2;
						r += randomInt(animSpeed) - animSpeed/2;
						r = Math.max(Math.min(r,orbitRadius),10+faceSize/2);
					}
					else if( animMode == 4 ) {
						angle += (animSpeed);
						r += (r/4);
						if( r > orbitRadius ) {
							// Restart near the centre
							r = 10 + (randomInt(10));
							angle = randomInt(360);
						}
					}
					else if( animMode == 2 ) {
						// Rotate
						angle += animSpeed;
					}
					else if( animMode == 1 ) {
						// Nothing, non-animated mode.
					}
					angle = normalizeAngle(angle);
					particles[i][0] = angle;
					particles[i][1] = r;
				}
			}
		}
		catch( Exception e ) {}
	}

	private int randomInt( int top ) {
		// Takes nextInt's magnitude modulo top, giving 0..top-1; top must be non-zero or the %
		// throws ArithmeticException.
		int r = random.nextInt();
		if( r < 0 ) {
			r = -r;
		}
		return r % top;
	}

	private void drawHand( Graphics g, int primColor, int lineColor, int cx, int cy, int r, int width, int angle ) {
		int perpAngleA = normalizeAngle(angle+90);
		int perpAngleB = normalizeAngle(angle-90);
		int x1, y1;
		int x2 = cosScaled( angle,  r );
		int y2 = sinScaled( angle,  r );
		// The hand is a fan of lines from beside the hub to the tip: for each i up to width, lines
		// start i pixels to either side along the perpendicular, and the outermost pair uses
		// accentColor as an outline, so width 1 gives one accent-coloured pair.
		for( int i = 1; i <= width; i++ ) {
			int color = primColor;
			if( i == width ) {
				color = accentColor; 
			}
			g.setColor( color );
			for( int j = -1; j < 2; j += 2 ) {
				x1 = cosScaled( perpAngleA, j * i );
				y1 = sinScaled( perpAngleA, j * i );
				g.drawLine( cx + x1, cy + y1, cx + x2, cy + y2);
			}
		}
		// A centre line in lineColor, then a half-disc of radius width on the side away from the
		// tip: starting at angle-90 and sweeping -180 runs clockwise through angle+180.
		g.setColor( lineColor );
		g.drawLine( cx, cy, cx + x2, cy + y2 );
		angle = perpAngleB;
		g.setColor( primColor );
		g.fillArc( cx - width, cy - width, 2*width, 2*width, angle, -180 );
		g.setColor( accentColor );
		g.drawArc( cx - width, cy - width, 2*width, 2*width, angle, -180 );
	}

	/**
	 *  <p>Draw a box that gives a bevel like effect.</p>
	 *
	 *  @param g
	 *  @param x
	 *  @param y
	 *  @param w
	 *  @param h
	 *  @param rgb
	 *  @param textColor
	 *
	 */
	private void drawBevelBox( Graphics g, int x, int y, int w, int h, int rgb, int textColor ) {
		// The box grows 5 pixels on every side; a 2-pixel edge uses rgb XOR 0xcccccc on top and
		// left and rgb XOR 0x444444 on bottom and right.
		int xdraw = w+10;
		int ydraw = h+10;
		int xdraw_pos = x-5;
		int ydraw_pos = y-5;
		g.setColor( rgb );
		g.fillRect( xdraw_pos, ydraw_pos, xdraw, ydraw );
		for( int i = 0; i < 2; i++ ) {
			g.setColor( rgb ^ 0xcccccc );
			g.drawLine( xdraw_pos + i, ydraw_pos + i,
					xdraw_pos + xdraw - i, ydraw_pos + i);
			g.drawLine( xdraw_pos + i, ydraw_pos + i,
					xdraw_pos + i, ydraw_pos + ydraw - i);
			g.setColor( rgb ^ 0x444444 );
			g.drawLine( xdraw_pos + xdraw - i, ydraw_pos + ydraw - i,
					xdraw_pos + xdraw - i, ydraw_pos + i );
			g.drawLine( xdraw_pos + xdraw - i, ydraw_pos + ydraw - i,
					xdraw_pos + i, ydraw_pos + ydraw - i );
		}
	}

	private void drawCenteredText( Graphics g, Font f, int cx, int cy, int rgb, int accent, String text ) {
		Vector textFragments = new Vector();
		int pos = 0;
		int nl = 0;
		// Splits on newlines; text after the last newline is added as well, so a trailing newline
		// gives an empty last line and text without one gives a single line.
		while( (nl = text.indexOf('\n',pos)) != -1 ) {
			String fragment = text.substring(pos,nl);
			textFragments.addElement( fragment );
			pos = nl+1;
		}
		textFragments.addElement(text.substring(pos));
		int fragmentCount = textFragments.size();
		int maxWidth = 0;
		int minX = Integer.MAX_VALUE;
		int h = f.getHeight();
		int[][] position = new int[fragmentCount][2];
		for( int i = 0; i < fragmentCount; i++ ) {
			String fragment = (String)textFragments.elementAt(i);
			int w = f.stringWidth( fragment );
			if( w > maxWidth ) {
				maxWidth = w;
			}
			// Each line is centred on cx by itself; the block is centred on cy, e.g. 3 lines of
			// height 20 start at cy-30.
			int textX = cx - (w+1)/2;
			if( textX < minX ) {
				minX = textX;
			}
			position[i][0] = textX;
			int textY = cy - (h*fragmentCount+1)/2;
			position[i][1] = textY + h*i;
		}
		// The backing box spans the widest line from the leftmost start, in rgb; text is drawn in
		// accent, which callers pass as 0.
		drawBevelBox( g, minX, position[0][1], maxWidth, h*fragmentCount, rgb, accent );
		g.setFont( f );
		g.setColor( accent );
		for( int i = 0; i < fragmentCount; i++ ) {
			String fragment = (String)textFragments.elementAt(i);
			g.drawString( fragment,	position[i][0], position[i][1], Graphics.TOP|Graphics.LEFT );
		}
	}

	protected void drawAtAngle( Graphics g, int cx, int cy, int angle, int radius, String image ) {
		int lox = cosScaled( angle, radius );
		int loy = sinScaled( angle, radius );
		drawImageAt( g, cx + lox, cy + loy, image );
	}

	/**
	 * <p>Draws an image centered at the given location.</p>
	 *
	 */
	
	protected void drawImageAt( Graphics g, int cx, int cy, String image ) {
		try {
			// Load or draw failures are swallowed, so an image that cannot be drawn leaves the
			// spot empty.
			Image img = host.loadImage( image );
			g.drawImage( img, cx, cy, Graphics.VCENTER|Graphics.HCENTER );
		}
		catch( Exception e ) {}
	}

	private int cosScaled( int angle, int scale ) {
		return tableLookup( cosTable, angle, scale );
	}

	private int sinScaled( int angle, int scale ) {
		// Negated because screen y grows downward, so positive angles point up.
		return -tableLookup( sinTable, angle, scale );
	}

	private int tableLookup( byte[] table, int angle, int scale ) {
		// angle must be 0..359 or the index leaves the table. Between entries it interpolates
		// linearly with the next, wrapping 60 to 0, e.g. angle 93 uses entries 15 and 16 with
		// offset 3, halfway; (i*scale+1)/100 turns hundredths into pixels.
		int i = table[angle / 6];
		int offset = angle % 6;
		if (offset != 0) {
			int j = angle / 6 + 1;
			if (j == 60) {
				j = 0;
			}
			i += (table[j] - i) * offset / 6;
		}
		return ( i * scale + 1 ) / 100;
	}

	protected  void keyPressed( int key ) {
		boolean res = false;
		// Every key first reports activity and is offered to the host's key matching.
		host.touch();
		host.matchKey(key);
		int faceDelay = 250;
		// Digits set the animation: 1 still rings, 2 rotating rings, 3 no particles, 5 jitter, 8
		// outward spiral, the moving ones with speed 3 and a 250 ms tick; 4 and 6 step the speed.
		switch( key ) {
		case'0':
            break;
		case'1':
			animMode = 0;
            animSpeed = 0;
            break;
		case'2':
			animMode = 2;
			animSpeed = 3;
			animDelay = faceDelay;
			break;
		case'3':
            animMode = 1;
            break;
		case'4':
			animSpeed--;
			break;
		case'5':
			animMode = 3;
			animSpeed = 3;
			animDelay = faceDelay;
			break;
		case'6':
			animSpeed++;
			break;
		case'7':
			if( animDelay < 500 ) {
				animDelay *= 2;
			}
			else {
				animDelay = 1000;
			}
			break;
		case'8':
			animMode = 4;
			animSpeed = 3;
			animDelay = faceDelay;
			break;
		case'9':
			if( animDelay > 2 ) {
				animDelay /= 2;
			}
			else if( animDelay == 0 ) {
				animDelay = 500;
			}
			break;
		case'*':
            if( AlarmClock2.fastForward ) {
                AlarmClock2.fastFactor /= 2;
                if( AlarmClock2.fastFactor == 0 ) {
                	AlarmClock2.fastFactor++;
                }
            }
            break;
		case'#':
            if( AlarmClock2.fastForward ) {
                AlarmClock2.fastFactor *= 2;
            }
			break;
		default:
			// Keys that are neither listed nor game actions return here without saving settings or
			// repainting.
			int action = getGameAction(key);
			if( action == 0 ) {
				return;
			}
			break;
		}
		// Every other key, including 0, stores mode, speed and delay in config 15, 16 and 20 and
		// reapplies the tick interval.
		host.setConfigByte(15,animMode);
		host.setConfigLong( 16, 4, animSpeed );
		host.setConfigLong( 20, 4, animDelay );
		host.setTickInterval(animDelay);
		switch( getGameAction(key) ) {
		case UP: case LEFT:
		case DOWN: case RIGHT:
			// A direction key whose code is that action's own key code ends handling here with no
			// repaint; other keys mapped to a direction fall through.
			boolean doKeyPad = key == getKeyCode( getGameAction(key) );
			if( doKeyPad ) {
                return;
			}
		}
		// An active alarm takes the key as a snooze and sends the host home; otherwise the unlock
		// step or lock message is handled, and anything not consumed just repaints.
		Alarm alarm = host.getActiveAlarm();
		if( alarm != null ) {
			alarm.updateSnooze();
			res = true;
		}
		else if( awaitingUnlock ) {
			if( key == '*' ) {
				host.setLocked(!host.isLocked());
				res = true;
			}
			clearMessage();
		}
		else if( host.isLocked() ) {
			// While locked, the first key shows the prompt and the next one clears it.
			if( message == null ) {
				showMessage("Press Unlock\nthen *", 2000 );
			}
			else {
				clearMessage();
			}
		}
		if( res ) {
			host.showHome();
		}
		else {
			repaint();
		}
	}

	/**
	 * <p>Show a locked message with awaitUnlock.</p>
	 *
	 */
	
	public void awaitUnlock() {
		// Arms the '*' unlock step handled in keyPressed.
		awaitingUnlock = true;
		showMessage("Now Press *", 2000 );
	}

	public void showMessage( String messageS, int delay ) {
		message = messageS;
		host.waitFor(delay);
		repaint();
	}

	/**
	 * <p>Clear all messages from the screen.</p>
	 *
	 */
	
	public void clearMessage() {
		// Also cancels any pending unlock step.
		awaitingUnlock = false;
		message = null;
		repaint();
	}

}
