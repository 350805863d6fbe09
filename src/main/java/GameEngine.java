import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameEngine {
	// Variables estáticas para la generación de números aleatorios
	private static Random random = new Random(0);

	// returns a pseudo-random number in [min,max], or min if min >= max.
	// The sign bit is masked off so the remainder is never negative.
	public static final int randomRange(int min,int max) {
		if (min >= max) {
			return min;
		}
		// Masking the sign bit keeps the remainder non-negative; e.g. randomRange(3,5) takes the
		// value mod 3 and adds 3, giving 3..5. The seed is fixed at 0, so every run produces the
		// same sequence.
		return (( random.nextInt() & 0x7FFFFFFF )%(max-min+1))+min;
	}
	
	// linear interpolation between c1 and c2 by p/256, clamped to 0..255
	public static final int interpolate(int p,int c1,int c2) {
		
		if (p < 0) {
			p = 0;
		} else if (p > 255) {
			p = 255;
		}
		// Fixed point with p/256; e.g. c1=0, c2=255, p=128 gives (128*255)>>8 = 127.
		int raw = ((c1 << 8)+(p*(c2-c1)))>>8;
		if (raw < 0) {
			raw = 0;
		} else if (raw > 0xFF) {
			raw = 0xFF;
		}
		return raw;
	}
	private static chokeshinMidlet midlet;
	private static Graphics screenGraphics;
	private static int screenWidth;
	private static int screenHeight;
	private static boolean initialized = false;
	
	public static final void setup(chokeshinMidlet mid,Graphics g,int width,int height) {
		midlet = mid;
		screenGraphics = g;
		screenWidth = width;
		screenHeight = height;
		initialized = true;
	}
	// declaracion de variables y metodos para graficos genericos
	private static Graphics graphics;
	private static int clipTop;
	private static int clipBottom;
	
	public static final boolean isReady() {
		return initialized;
	}
	public static final void setGraphics(Graphics g) {
		graphics = g;
	}
	public static final void resetGraphics() {
		graphics = screenGraphics;
	}
	
	public static final int centerX(int w) {
		return (screenWidth-w)>>1;
	}
	
	public static final int centerY(int h) {
		return (screenHeight-h)>>1;
	}
	public static final void drawPoint(int x,int y,int color) {
		graphics.setColor(color);
		// Each primitive sets its own clip, so a clip left by an earlier call never cuts this one.
		graphics.setClip(x,y,1,1);
		graphics.fillRect(x,y,1,1);
	}

	public static final void drawOutline(int x,int y,int w,int h,int color) {
		graphics.setColor(color);
		graphics.setClip(x,y,w,h);
		graphics.drawRect(x,y,w-1,h-1);
	}

	public static final void fillRect(int x,int y,int w,int h,int color) {
		graphics.setColor(color);
		graphics.setClip(x,y,w,h);
		graphics.fillRect(x,y,w,h);
	}

	// sets the vertical range used by fillClipped
	public static final void setClip(int top,int bottom) {
		clipTop = top;
		clipBottom = bottom;
	}

	// fills a rectangle cut vertically to the range set by setClip
	public static final void fillClipped(int x,int y,int w,int h,int color) {
		int top = y;
		int height = h;
		// Trims the part above clipTop and the part below clipBottom; e.g. y=5, h=10, range 8..12
		// draws rows 8..11. Nothing is drawn if no height remains.
		if (y < clipTop) {
			height -= clipTop-y;
			top = clipTop;
		}
		if (top+height > clipBottom) {
			height = clipBottom-top;
		}
		if (height > 0) {
			fillRect(x,top,w,height,color);
		}
	}
	
	public static final void drawLine(int x1,int y1,int x2,int y2,int color) {
		graphics.setColor(color);
		graphics.setStrokeStyle(Graphics.SOLID);
		graphics.drawLine(x1, y1, x2, y2);
	}

	/**
	 * Draws image img partially at (xDest,yDest)
	 */
	public static final void drawImagePart(Image img,int xDest,int yDest,int widthSrc,int heightSrc,int xSrc,int ySrc) {
		graphics.setClip(xDest,yDest,widthSrc,heightSrc);
		// Shifting the whole image by the source offset, under a clip of the destination box,
		// shows only the wanted sub-rectangle.
		graphics.drawImage(img,xDest-xSrc,yDest-ySrc,0);
	}

	/**
	 * Renders a 5x5 glyph with pixels of size pixSize on a square of the given color.
	 * Each byte is a row; bit 0x10 is the leftmost pixel.
	 * With shadow, every set pixel gets a black border.
	 */
  public static final void drawGlyph(byte[] ptrn,int xDest,int yDest,int pixSize,
    int pixColor,int color,boolean shadow)
  {
		final int ox = (shadow ? -1 : 0);
		final int oy = (shadow ? -1 : 0);
		int len = (shadow ? pixSize*5+2 : pixSize*5);
		fillRect(xDest+ox,yDest+oy,len,len,color);
		
		// Black squares one pixel larger on each side are drawn first, so the coloured pixels
		// drawn afterwards leave only the black rim showing.
		if (shadow) {
			int y = yDest;
			int linePos = 0;
			for (int row = 0; row < 5; row++) {
				int b = 1<<4;
				int x = xDest;
				byte line = ptrn[linePos];
				for (int col = 0; col < 5; col++) {
					if ((line & b) != 0) {
						fillRect(x-1,y-1,pixSize+2,pixSize+2,0);
					}
					x += pixSize;
					b >>= 1;
				}
				linePos++;
				y += pixSize;
			}
		}
		int y = yDest;
		int linePos = 0;
		for (int row = 0; row < 5; row++) {
			int b = 1<<4;
			int x = xDest;
			byte line = ptrn[linePos];
			for (int col = 0; col < 5; col++) {
				if ((line & b) != 0) {
					fillRect(x,y,pixSize,pixSize,pixColor);
				}
				x += pixSize;
				b >>= 1;
			}
			linePos++;
			y += pixSize;
		}
	}
	
	private static final byte[][] letterGlyphs = {
		// A
		{
			0x01F, 0x011, 0x01F,
			0x011, 0x011
		},
		// B
		{
			0x01E, 0x013, 0x01E,
			0x013, 0x01E
		},
		// C
		{
			0x01F, 0x010, 0x010,
			0x010, 0x01F
		},
		// D
		{
			0x01E, 0x013, 0x011,
			0x011, 0x01F
		},
		// E
		{
			0x01F, 0x010, 0x01E,
			0x010, 0x01F
		},
		// F
		{
			0x01F, 0x010, 0x01E,
			0x010, 0x010
		},
		// G
		{
			0x01F, 0x010, 0x017,
			0x011, 0x01F
		},
		// H
		{
			0x011, 0x011, 0x01F,
			0x011, 0x011
		},
		// I
		{
			0x00E, 0x004, 0x004,
			0x004, 0x00E
		},
		// J
		{
			0x00F, 0x002, 0x002,
			0x012, 0x01E
		},
		// K
		{
			0x013, 0x016, 0x01F,
			0x011, 0x011
		},
		// L
		{
			0x010, 0x010, 0x010,
			0x010, 0x01F
		},
		// M
		{
			0x01F, 0x015, 0x015,
			0x015, 0x011
		},
		// N
		{
			0x019, 0x01D, 0x017,
			0x013, 0x011
		},
		// O
		{
			0x01F, 0x011, 0x011,
			0x011, 0x01F
		},
		// P
		{
			0x01F, 0x011, 0x01F,
			0x010, 0x010
		},
		// Q
		{
			0x01F, 0x011, 0x011,
			0x017, 0x01F
		},
		// R
		{
			0x01F, 0x011, 0x01F,
			0x014, 0x017
		},
		// S
		{
			0x01F, 0x010, 0x01F,
			0x001, 0x01F
		},
		// T
		{
			0x01F, 0x004, 0x004,
			0x004, 0x004
		},
		// U
		{
			0x011, 0x011, 0x011,
			0x011, 0x01F
		},
		// V
		{
			0x013, 0x012, 0x012,
			0x012, 0x01E
		},
		// W
		{
			0x011, 0x015, 0x015,
			0x015, 0x01F
		},
		// X
		{
			0x011, 0x01B, 0x00E,
			0x01B, 0x011
		},
		// Y
		{
			0x011, 0x01B, 0x00E,
			0x004, 0x004
		},
		// Z
		{
			0x01F, 0x001, 0x01F,
			0x010, 0x01F
		}

	};
  private static final int[][] colorSchemes = {
    {0xff0000,0xffffff,0xff0000},
    {0x959595,0xffffff,0xe0e0e0},
    {0,0xe0e0e0,0xe0e0e0},
    {0x705407,0xe0e0e0,0xe0e0e0},
    {0x959595,0xe0e0e0,0xe0e0e0},
    {0xffff00,0x808000,0x808000},
    {0x00ff00,0xa400aa,0xa400aa}
  };
  private static final byte[][] symbolGlyphs = {
    {0x11,0,0, 0, 0x11},
    {0,0,0x04, 0, 0},
    {0x04,0,0x15,0,0x04},
    {0x1c, 0x11,  0x11, 0x11, 0x01f},
    {0x07, 0x04, 0x04, 0x04, 0x1c},
    {0x1f, 0x11, 0x15, 0x11, 0x1f},
    {0x1f, 0x04, 0x0e, 0x04, 0x04},
  };
public static final void drawLetter(int line,int i,
	int xDest,int yDest,int width,int pixColor,int color,boolean shadow)
{
	try {
		final int value = textBuffer[lineOffsets[line]+i];
		// Glyphs start at 'A' (65); any other byte indexes outside the table, and the exception
		// skips it.
		drawGlyph(letterGlyphs[value-65],xDest,yDest,width,pixColor,color,shadow);
	} catch (Exception ex) {
		// characters without a glyph are not drawn
	}
}

  public static final void drawButton(boolean blank,int state,
    int xDest,int yDest,int width,int pixColor,
    int clipTop,int clipBottom)
{
  setClip(clipTop,clipBottom);
  if (blank) {
   // The button is 5*width of pixels plus three 1-pixel frames on each side, hence 6+5*width; each
   // inner layer shrinks by 2.
   fillClipped(xDest,yDest,6+5*width,6+5*width,0xffffff);
    return;
  }
  // The colour index is offset by 2, so state runs from -2 to 4 over the 7 schemes and symbols.
  final int[] scheme = colorSchemes[state+2];
  fillClipped(xDest,yDest,6+5*width,6+5*width,pixColor);
  fillClipped(xDest+1,yDest+1,4+5*width,4+5*width,0xffffff);
  fillClipped(xDest+2,yDest+2,2+5*width,2+5*width,scheme[2]);
  fillClipped(xDest+3,yDest+3,5*width,5*width,scheme[1]);
  
  int y = yDest+3;
  int linePos = 0;
  for (int row = 0; row < 5; row++) {
				int b = 1<<4;
				int x = xDest+3;
				byte line = symbolGlyphs[state+2][linePos];
				for (int col = 0; col < 5; col++) {
					if ((line & b) != 0) {
						fillClipped(x,y,width,width,scheme[0]);
					}
					x += width;
					b >>= 1;
				}
				linePos++;
				y += width;
	}
}

	// Reads a resource from the jar into buf starting at offset;
	// returns the number of bytes read, or -1 on failure
	public static final int loadResource(byte[] buf,int offset,String name) {
		int r;
		InputStream in;
		if ((in = midlet.getClass().getResourceAsStream(name)) != null) {
			try {
				// One read call fills at most the space left in buf; it returns -1 at end of
				// stream as well as on error.
				r = in.read(buf,offset,buf.length-offset);
				in.close();
			} catch (IOException ex) {
				r = -1;
			}
		} else {
			r = -1;
		}
		System.gc();
		return r;
	}

	public static final byte[] pngSignature = {
		(byte)0x89,(byte)0x50,(byte)0x4E,(byte)0x47,(byte)0x0D,(byte)0x0A,(byte)0x1A,(byte)0x0A
	};
	public static final byte[] pngEndChunk = {
		(byte)0,(byte)0,(byte)0,(byte)0,
		(byte)0x49,(byte)0x45,(byte)0x4E,(byte)0x44,
		(byte)0xAE,(byte)0x42,(byte)0x60,(byte)0x82
	};
	
	// builds a PNG image from the signature, the chunks stored in the
	// given resources and an IEND chunk
	public static final Image loadImageParts(String headerPart,String palettePart,String alphaPart,String dataPart) {
		// All parts must fit in 2048 bytes together with the signature and the end chunk.
		byte[] buf = new byte[2048];
		int i = 0;
		
		for (int j = 0; j < pngSignature.length; j++) {
      buf[j] = pngSignature[j];
		}
		i += pngSignature.length;
		int b;
		if ((b = loadResource(buf,i,headerPart)) == -1) {
			return null;
		}
		i += b;
		if ((b = loadResource(buf,i,palettePart)) == -1) {
			return null;
		}
		i += b;
		if (alphaPart != "") {
			if ((b = loadResource(buf,i,alphaPart)) == -1) {
				return null;
			}
			i += b;
		}
		if ((b = loadResource(buf,i,dataPart)) == -1) {
			return null;
		}
		i += b;
		for (int j = 0; j < pngEndChunk.length; j++ ) {
			buf[j+i] = pngEndChunk[j];
		}
		i += pngEndChunk.length;
		try {
			// An exact-length copy is made so the image is decoded from precisely the bytes
			// assembled.
			byte[] exact = new byte[i];
			for (int j = 0;j < i; j++) {
				exact[j] = buf[j];
			}
			return Image.createImage(exact,0,exact.length);
		} catch (Exception ex) {
		}
		return null;
	}
	
	private static final int[] heldKeyStates = {1,1,0,0};
	private static final int[] releasedKeyStates = {2,2,3,3};
	private static boolean anyKeyDown;
	private static boolean anyKeyWasDown;
	private static boolean[] keyHeld = (new boolean[12]);
	private static int[] keyState = (new int[12]);
	
	public static final void resetKeys() {
		for (int i = 0; i < 12; i++) {
			keyHeld[i] = false;
		}
		anyKeyDown = anyKeyWasDown = false;
	}
	
	public static final void pressKey(int index) {
		anyKeyDown = true;
		keyHeld[index] = true;
	}
	
	public static final void releaseKey(int index) {
		keyHeld[index] = false;
	}
	
	public static final void updateKeys() {
		// anyKeyDown is set by pressKey between updates and latched here, so a press shorter than
		// a frame is still reported once by wasAnyKeyDown.
		anyKeyWasDown = anyKeyDown;
		anyKeyDown = false;
		for (int i = 11; i >= 0; i--) {
			// Per-key state machine. While held, 0 goes to 1 and 1 stays 1, while 2 and 3 go to 0.
			// While released, 0 and 1 go to 2, and 2 and 3 go to 3. So state 0 lasts exactly one
			// update after a press: released key (3), pressed (0), still held (1), released (2),
			// then 3. Keys start at 0, so the first update with nothing held moves them to 2.
			keyState[i] = (keyHeld[i] ? heldKeyStates[keyState[i]] : releasedKeyStates[keyState[i]]);
		}
	}
	
	public static final boolean isKeyPressed(int index) {
		return (keyState[index] == 0);
	}
	
	public static final boolean isKey10Pressed() {
		return (keyState[10] == 0);
	}
	
	public static final boolean isKey11Pressed() {
		return (keyState[11] == 0);
	}
	
	public static final boolean wasAnyKeyDown() {
		return anyKeyWasDown;
	}

	// declaracion de variables y metodos para manejo de sonido (player)
	private static boolean[] playerActive = new boolean[13];
	private static Player[] players = new Player[13];
	private static VolumeControl[] volumeControls = new VolumeControl[13];
	/**
	 * A count of -1 makes that track loop indefinitely; the other tracks play once.
	 */
	private static final int[] loopCounts = {1,1,1,1,-1,1,-1,1,1,1,1,1,1};
	private static final int[][][] trackGroups = {
		{{},{},{}},
		{{},{0,7,9,12},{6}},
		{{},{1,8,10,12},{4}},
		{{},{2,3,5,7,9,11},{2,3,5,11}}
	};
			

		/**
		 * Creates, realizes and prefetches midi player number index.
		 */
		private static final void loadPlayer(int index) {
			if (index < 0 || index >= players.length) {
				return;
			}
			InputStream in;
			try {
				in = midlet.getClass().getResourceAsStream("m"+index+".mid");
				players[index] = Manager.createPlayer(in,"audio/midi");
				players[index].realize();
				try {
					volumeControls[index] = (VolumeControl)players[index].getControl("VolumeControl");
					// A missing volume control is not fatal; the player is still prefetched.
					volumeControls[index].setLevel(35);
				} catch (Exception ex) {
					MenuScreen.soundError = "ex:"+ex.toString();
					volumeControls[index] = null;
				}
				players[index].prefetch();
				players[index].setLoopCount(loopCounts[index]);
			} catch (IOException ex) {
				MenuScreen.soundError = "io sound";
				System.out.println("Exception createSoundplayer");
			} catch (MediaException ex) {
				MenuScreen.soundError += "me:"+ex.toString();
				System.out.println("Exception MediaException");
			}
		}
		private static final void closePlayer(int index) {
			if (index < 0 || index >= players.length) {
				return;
			}
			if (players[index] != null) {
				if (players[index].getState() != Player.CLOSED) {
					try {
						players[index].close();
					} catch (Exception ex) {
						System.out.println("Exception destroy player");
					}
				}
				players[index] = null;
			}
		}
		private static final void restartPlayer(int index) {
			if (index < 0 || index >= players.length) {
				return;
			}
			if (players[index] != null) {
				try {
					players[index].stop();
				} catch (Exception ex) {
					MenuScreen.soundError = "ex stop(): "+ex.toString();
					System.out.println("Exeption stop in startSoundPlayer");
				}
				try {
					players[index].setMediaTime(0);
				} catch (Exception ex) {
					MenuScreen.soundError = "ex med time: "+ex.toString();
				}
				try {
					players[index].start();
				} catch (Exception ex) {
					MenuScreen.soundError = "ex start: "+ex.toString().substring(30);
				}
			}
		}
		private static final void stopPlayer(int index) {
			if (index < 0 || index >= players.length) {
				return;
			}
			if (players[index] != null) {
				try {
					players[index].stop();
				} catch (Exception ex) {
					MenuScreen.soundError = "ex start sound player";
					System.out.println("Exception stopping sound player.");
				}
			}
		}
		/**
		 * Stops && destroys all players
		 */
		public static final void closeAllPlayers() {
			for (int i = 0; i < players.length;i++) {
				closePlayer(i);
			}
		}

	public static boolean isPlaying(int index) {
			if (index < 0 || index >= players.length) {
				return false;
			}
			if (players[index] == null) {
				return false;
			}
			if (players[index].getState()==Player.STARTED) {
				return true;
			}
			return false;
	}

		/**
		 * Selects what group of tracks will play.  A track group consists
		 * in 3 sets of tracks, each set depending on the music setting.
		 * @see #playTrack
		 * @see #getMode
		 */
		public static void selectTrackGroup(int group) {
			for (int i = 0; i < playerActive.length; i++) {
				playerActive[i] = false;
			}
			// The music mode picks a set within the group. Mode 0 has an empty set in every group,
			// so no track is enabled and playTone stays silent too.
			final byte mode = getMode();
			final int len = trackGroups[group][mode].length;
			for (int i = 0; i < len; i++) {
				playerActive[trackGroups[group][mode][i]] = true;
			}
		}
		
		/**
		 * Plays the track specified.
		 * @see #selectTrackGroup
		 */
		public static final void playTrack(int index) {
			if (index < 0 || index >= players.length) {
				return;
			}
			if (!playerActive[index]) {
				return;
			}
			
			// Only one player is created at a time; loading a new one first stops all others.
			// Already loaded tracks are simply rewound and restarted.
			if (players[index] == null) {
				stopAllPlayers();
				loadPlayer(index);
			}
			restartPlayer(index);
		}
		/**
		 * Stops all players
		 */
		public static final void stopAllPlayers() {
			for (int i = 0; i < players.length;i++) {
				stopPlayer(i);
			}
		}
		
	public static final void playTone() {
		if (getMode() != 0) {
			try {
				Manager.playTone(80,50,0);
			} catch (Exception ex) {
				System.out.println(ex.toString());
			}
		}
	}
	
	// Variables y metodo para la carga de niveles
	private static boolean[] languageExists = new boolean[8];

	private static int[] languageFiles = new int[8];
	public static final boolean isLanguagePresent(int language) {
		if (language < 0 || language >= languageExists.length) {
			return false;
		}
		return languageExists[language];
	}
	
	private static int[] lineOffsets = new int[73];
	private static boolean dataLoaded;

	// clears the text buffer, the line offsets and the language list
	public static final void resetText() {
		for (int i = 0; i < 2500; i++) {
			textBuffer[i] = 0x5F;
		}
		for (int i = 0; i < 73; i++) {
			lineOffsets[i] = 0;
		}
		for (int i = 0; i < 8; i++) {
			languageFiles[i] = 0;
		}
		dataLoaded = false;
	}
	
	// reads the first line (up to '_') of every l*.txt file into the text
	// buffer and records which language files exist
	public static final void loadLanguageNames() {
		InputStream in = null;
		int offset = 0;
		int j = 0;
		for (int i = 0; i < 8; i++) {
			if ((in = midlet.getClass().getResourceAsStream("l"+i+".txt")) == null) {
				languageExists[i] = false;
				// A missing language still takes one line, a bare '_', so line numbers stay
				// aligned with language numbers.
				textBuffer[offset++] = (byte)0x5F;
			} else {
				languageExists[i] = true;
				// languageFiles lists only the present languages, in order, so a selected
				// language number maps to a file number through it.
				languageFiles[j++] = i;
				
				byte b = (byte)0x5F;
				boolean eof = false;
				while (!eof) {
					try {
						b = (byte)in.read();
					} catch (IOException ex) {
					}
					textBuffer[offset++] = b;
					if (b == (byte)0x5F) {
						eof = true;
					}
				}
				try {
					in.close();
				} catch (IOException ex) {
				}
			}
			// every entry is delimited with a \r\n inside the buffer
			textBuffer[offset++] = 0xD;
			textBuffer[offset++] = 0xA;
		}
		textLength = offset;
	}

	private static int textLength;
	
	// loads the current language's text file after the language names and stores
	// pointers to the beginning of every line
	public static final void loadLanguageTexts() {
		InputStream in = midlet.getClass().getResourceAsStream("l"+languageFiles[getCurrentLanguage()]+".txt");
		try {
			// The text file is appended after the language names, at textLength. A single read
			// may return fewer bytes than are available.
			in.read(textBuffer,textLength,textBuffer.length-textLength);
			in.close();
		} catch (IOException ex) {
		}
		int offset = 1;
		int len = textBuffer.length;
		lineOffsets[0] = 0;
				
		for (int i = 0; offset < 73 && i < len; i++) {
			if (textBuffer[i] == 0x5F) {
				// Each '_' terminator is followed by CR LF (see loadLanguageNames), so the next
				// line starts 3 bytes later; i += 2 skips the CR LF. Line 0 is the buffer start, so
				// the language names occupy lines 0..7 and the text file's lines follow.
				lineOffsets[offset] = i+3;
				offset++;
				i += 2;
			}
		}
		BoardScreen.relayout();
		dataLoaded = true;
	}
	
	// Variables y metodos para todo lo relacionado con la construccion e
	// impresion del texto (fuentes)
	private static final byte[] fontSizes = {1,1};
	private static final byte[] fontWidthFactors = {1*5,2*5};
	private static final byte[][] fontOffsets = {
		{0,3,5,9},{0,3,4,9}
	};
	private static final byte[] fontShiftBits = {1*4,1*3};

	public static final byte getFontScale() {
		return fontWidthFactors[curFont];
	}

	public static final byte getFontOffset(int i) {
		return fontOffsets[curFont][i];
	}

	private static byte[] textBuffer = new byte[2500];
	
	private static Image[] fontImages = {
		null,null,
	};
	private static int curFont;
	// cargamos las imagenes de las fuentes
	public static final void loadFontImages() {
		InputStream in = null;
		
		int i = 0;
		// Fonts load while a ".H" part exists, at most as many as fontImages holds; widths come
		// from the matching metric file.
		while ((in = midlet.getClass().getResourceAsStream("/f"+i+".H")) != null)
		{
			try {
				in.close();
			} catch (IOException ex) {
			}
			fontImages[i] = loadImageParts("/f"+i+".H","/f"+i+".P","/f"+i+".R","/f"+i+".D");
			loadResource(charWidths[i],0,"/f"+i+".metric");
			i++;
			if (i >= fontImages.length) {
				break;
			}
		}
	}
	
	public static final boolean isLoaded() {
		boolean allLoaded = true;

		for (int i = 0; i < fontImages.length; i++) {
			if (fontImages[i] == null) {
				allLoaded = false;
			}
		}
		// Ready only when every font image exists and language texts have been loaded.
		return (allLoaded ? dataLoaded : allLoaded);
	}
	public static final void setFont(int i) {
		if (curFont < 0 || i > 1) {
			curFont = 0;
		}
		// curFont ends up as fontSizes[i], regardless of the check above.
		curFont = fontSizes[i];
	}
	private static int textColor;
	public static final void setTextColor(int i) {
		textColor = i;
	}

	// character widths of every font
	private static byte[][] charWidths = new byte[2][192];
	
	// renders the text on the line 'line'.
	// 'align' selects the vertical offset taken from fontOffsets
	// gapSize  -  the amount of extra space between every glyph
	public static final void drawText(int line,int x,int y,int align,int gapSize) {
		int ts = lineOffsets[line];
		final int th = fontOffsets[curFont][3];
		final int scale = fontWidthFactors[curFont];
		final int startX = x;
		int curX = x;
		y -= fontOffsets[curFont][align];
		byte shift = fontShiftBits[curFont];
		final int mask = (1<<shift)-1;
		
		while (textBuffer[ts] != (byte)0x5F) {
			// Byte-to-glyph mapping: codes below 0x80 drop 0x20, higher codes drop 0x40. The sheet
			// column is c&mask and the row is c>>shift; e.g. font 0, 'A' (0x41) gives 33, which is
			// column 1, row 2 with 16 glyphs per row.
			int c = textBuffer[ts]&0xff;
			if (c < 0x80) {
				c -= 0x20;
			} else {
				c -= 0x40;
			}
			final int tw = charWidths[curFont][c];
			fillRect(curX,y,tw,th,textColor);
			
			drawImagePart(fontImages[curFont],curX,y,tw,th,scale*(c&mask),th*(c>>shift));
			curX += tw+gapSize;
			
			// A negative gapSize could move the pen left of the start; it is clamped back to the
			// start.
			if (curX < startX) {
				curX = startX;
			}
			ts++;
		}
	}
	
	// returns the width of a text in the specified line
	public static final int getTextWidth(int line,int gapSize) {
		int ts = lineOffsets[line];
		int width = 0;
		while (textBuffer[ts] != (byte)0x5F) {
			int ch = textBuffer[ts]&0xff;
			if (ch < 0x80) {
				ch -= 0x20;
			} else {
				ch -= 0x40;
			}
			width += charWidths[curFont][ch]+gapSize;
			ts++;
		}
		// The trailing gap after the last glyph is not counted in the width.
		if (width < 0) {
			width = 0;
		}
		if (width > 0) {
			width -= gapSize;
		}
		return width;
	}
	
	public static final int getLineLength(int i) {
		int len = 0;
		int ts = lineOffsets[i];
		while (textBuffer[ts]!=0x5F) {
			ts++;
			len++;
		}
		System.out.println(""+textBuffer[ts]+" i:"+ts+" d:"+len);
		return len;
	}
	
	// draws a number from right to left, its last digit at x; 'align' selects
	// the vertical offset taken from fontOffsets.
	// the parameter 'numChars' limits how many digits are drawn (-1 means 10)
	public static final void drawNumber(int num,int numChars,boolean leadingZeroes,int x,int y,int align,int gapSize) {
		int n = num;
		int curX = x;
		y -= fontOffsets[curFont][align];
		final int th = fontOffsets[curFont][3];
		final int scale = fontWidthFactors[curFont];
		byte shift = fontShiftBits[curFont];
		final int mask = (1<<shift)-1;
		// glyph index of the digit '0'
		final int zero = 16;
		
		if (numChars == 0 || numChars < -1) {
			return;
		}
		if (numChars == -1) {
			numChars = 10;
		}
		
		if (n < 0) {
			n = 0;
		}
		int digsToShow = numChars;
		if (!leadingZeroes) {
			// Without leading zeroes only the significant digits are drawn, e.g. 42 gives 2
			// digits; 0 still draws one digit.
			digsToShow = 0;
			{int tmp = n;while(tmp!=0){digsToShow++;tmp/=10;}}

			if (digsToShow == 0) {
				digsToShow++;
			}
		}
		int tw = charWidths[curFont][n%10+zero];
		
		for (int digit = 0; digit < numChars && digit < digsToShow; digit++) {
			fillRect(curX,y,tw,th,textColor);
			drawImagePart(fontImages[curFont],
          curX,y,tw,th,scale*((n%10+zero)&mask),th*((n%10+zero)>>shift));
			n /= 10;
			// Digits go right to left, so the step left uses the width of the next, more
			// significant digit.
			tw = charWidths[curFont][n%10+zero];
			curX -= tw+gapSize;
		}
	}

	// returns the width a number will occupy
	public static final int measureNumber(int num,int numChars,boolean leadingZeroes,int gapSize) {
		int n = num;
		int curX = 0;
		if (numChars == 0 || numChars < -1) {
			return 0;
		}
		if (numChars == -1) {
			numChars = 10;
		}
		
		if (n < 0) {
			n = 0;
		}
		int digsToShow = numChars;
		if (!leadingZeroes) {
			digsToShow = 0;
			{int tmp = n;while(tmp!=0){digsToShow++;tmp/=10;}}

			if (digsToShow == 0) {
				digsToShow++;
			}
		}
		
		for (int digit = 0; digit < numChars && digit < digsToShow; digit++) {
			curX += (charWidths[curFont][16+n%10]+gapSize);
			n /= 10;
		}
		return curX-gapSize;
	}

	private static int rectLeft,rectTop,rectRight,rectBottom;
	public static final void setWrapRect(int left,int top,int right,int bottom) {
		rectLeft = left;
		rectTop = top;
		rectRight = right;
		rectBottom = bottom;
	}

	// wraps the text of a line inside the rectangle set by setWrapRect,
	// starting at y, and renders it if 'render' is set;
	// returns the height taken by the wrapped rows
	public static final int wrapText(boolean render,int line,int y) {
		int rLeft = rectLeft;
		int rTop = rectTop;
		int rRight = rectRight;
		int rBottom = rectBottom;
		final int th = fontOffsets[curFont][3];
		final int gapSize = 1;
		final int scale = fontWidthFactors[curFont];
		byte shift = fontShiftBits[curFont];
		final int mask = (1<<shift)-1;
		
		fillRect(rLeft,rTop,rRight-rLeft+1,rBottom-rTop+1,0xffffff);
		
		int textLine = 0;
		int ts = lineOffsets[line];
		int posY = 0;
		int offset = 0;
		boolean wrappedNL = false;
		// false when no whole word fitted on the previous row
		boolean lineHasWords = true;
		boolean must_break = false;
		int curY = y;
		while (!must_break) {
			int curX = rLeft;
			int textHeight;
			
			// visible part of the row inside the rectangle
			if (curY > rTop-th) {
				if (curY < rTop) {
					textHeight = th-rTop+curY;
					offset = rTop-curY;
					posY = rTop;
				} else if (curY <= rBottom-th) {
					textHeight = th;
					offset = 0;
					posY = curY;
				} else if (curY <= rBottom) {
					textHeight = rBottom-curY;
					offset = 0;
					posY = curY;
				} else {
					textHeight = 0;
				}
			} else {
				textHeight = 0;
			}
			
			// The previous pass fitted no whole word, so this row is filled character by character
			// up to rRight and the rest of the word moves on to the next row.
			if (!lineHasWords) {
				// the word is wider than the rectangle: break it at the right edge
				int tw;
				for (; curX <= rRight; curX += tw+gapSize) {
					int c = textBuffer[ts]&0xff;
					if (c < 0x80) {
						c -= 0x20;
					} else {
						c -= 0x40;
					}
					tw = charWidths[curFont][c];
					if (curX+charWidths[curFont][c] <= rRight) {
						if (render) {
							fillRect(curX,posY,tw,textHeight,textColor);
							drawImagePart(fontImages[curFont],curX,posY,tw,textHeight,
								scale*(c&mask),th*(c>>shift)+offset);
						}
						ts++;
					}
				}
				curY += th+gapSize;
				textLine += th+gapSize;
				lineHasWords = true;
				continue;
			}
			lineHasWords = false;
			while (curX <= rRight && !must_break) {
				int ts2 = ts;
				int cx2 = curX;
				int j2 = 0;
				boolean wrapped = false;
				while (!wrapped) {
					int c;
					switch(c = (textBuffer[ts]&0xff)) {
						case 0xD:
							wrapped = true;
							wrappedNL = true;
							break;
						case 0x20:
							wrapped = true;
							wrappedNL = false;
							break;
						case 0x5F:
							must_break = true;
							wrapped = true;
							wrappedNL = false;
							break;
						default:
							if (c < 0x80) {
								c -= 0x20;
							} else {
								c -= 0x40;
							}
							curX += charWidths[curFont][c]+gapSize;
							j2++;
							ts++;
							break;
					}
				}
				// The trailing gap of the last glyph is allowed past rRight. A word that does not
				// fit rewinds ts so it starts the next row.
				if (curX <= rRight+gapSize) {
					lineHasWords = true;
					if (render && j2 > 0 && textHeight > 0) {
						for (; j2 > 0; j2--) {
							int c = textBuffer[ts2]&0xff;
							if (c < 0x80) {
								c -= 0x20;
							} else {
								c -= 0x40;
							}
							final int tw = charWidths[curFont][c];
							fillRect(cx2,posY,tw,textHeight,textColor);
							drawImagePart(fontImages[curFont],cx2,posY,tw,
                textHeight,scale*(c&mask),
								th*(c>>shift)+offset);
							ts2++;
							cx2 += tw+gapSize;
						}
					}
					ts++;
					// space between words
					curX += 4;
					// After CR the LF is skipped as well, and curX is pushed past rRight to force
					// a new row.
					if (wrappedNL) {
						ts++;
						curX = rRight+1;
					}
				} else {
					ts = ts2;
				}
			}
			if (!must_break && lineHasWords) {
				curY += th+gapSize;
				textLine += th+gapSize;
				// Layout passes (render false) run to the end of the text so the full height is
				// returned; rendering stops once rows leave the rectangle.
				if (curY > rBottom & render) {
					must_break = true;
				}
			}
		}
		return textLine;
	}

	// saved data: [0] current language, [1] sound mode, then 3 bytes per level:
	// counter, state (-2 = locked) and score
	private static byte[] saveData = new byte[149];
	private static byte lastUnlocked;
	private static boolean firstRun;
	private static RecordStore recordStore;

	private static final void closeRecordStore() {
		if (recordStore != null) {
			try {
				recordStore.closeRecordStore();
			} catch (Exception ex) {
			}
		}
	}

	public static final void clearProgress() {
		for (int i = 0; i < 49; i++) {
			saveData[2+3*i] = 0;
			saveData[2+3*i+1] = -2;
			System.out.println("clear data");
			saveData[2+3*i+2] = 0;
		}
		// saveData[3] is level 0's state; setting it to -1 leaves the first level unlocked after a
		// reset.
		saveData[3] = -1;
		lastUnlocked = 0;
	}

	private static void resetSaveData() {
		saveData[0] = 0;
		saveData[1] = 0;
		clearProgress();
	}

	private static final void writeRecord(boolean add) {
		ByteArrayOutputStream bout = new ByteArrayOutputStream(149);
		DataOutputStream out = new DataOutputStream(bout);
		try {
			out.write(saveData);
			out.flush();
			out.close();
			byte[] data = bout.toByteArray();
			if (add) {
				recordStore.addRecord(data,0,data.length);
				return;
			}
			recordStore.setRecord(1,data,0,data.length);
		} catch (Exception ex) {
			System.out.println("ex write record:"+ex.toString());
		}
	}

	// opens the record store; a new store gets default data and false is returned
	private static final boolean openRecordStore() {
		try {
			recordStore = RecordStore.openRecordStore("nwtchkshndata2",true);
			// Returns true when a record already exists, or when opening fails. Returns false only
			// after a fresh store has been seeded with default data via addRecord, which makes it
			// record 1.
			if (recordStore.getNumRecords() != 0) {
				return true;
			}
			resetSaveData();
			writeRecord(true);
			return false;
		} catch (Exception ex) {
			return true;
		}
	}

	private static final void readRecord() {
		try {
			byte[] record = recordStore.getRecord(1);
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(record,0,record.length));
			in.read(saveData);
		} catch (Exception ex) {
			System.out.println("ex read record:"+ex.toString());
		}
	}

	public static final void saveGame() {
		openRecordStore();
		writeRecord(false);
		closeRecordStore();
	}

	public static final void loadGame() {
		if (openRecordStore()) {
			try {
				if (recordStore.getNumRecords() > 0) {
					readRecord();
					firstRun = false;
				}
			} catch (Exception ex) {
				System.out.println("record ex:"+ex.toString());
			}
		} else {
			firstRun = true;
		}
		closeRecordStore();
		int level = 48;
		boolean searching = true;
		// Scans down from the last level for the highest unlocked one; if none is unlocked,
		// lastUnlocked ends at -1.
		while (level >= 0 && searching) {
			if (isLevelUnlocked((byte)level)) {
				searching = false;
			} else {
				level--;
			}
		}
		lastUnlocked = (byte)level;
	}

	public static final boolean isFirstRun() {
		return firstRun;
	}

	private static byte getCurrentLanguage() {
		return saveData[0];
	}

	public static final void selectLanguage(byte language) {
		if (language >= 0 && language < 8) {
			// language indexes the compacted list, and the file number it yields is checked in
			// languageExists.
			if (languageExists[languageFiles[language]]) {
				saveData[0] = language;
				loadLanguageTexts();
			}
		}
	}

	// makes sure the current language exists, picking the first present one otherwise
	public static final boolean validateCurrentLanguage() {
		if (isLanguagePresent(languageFiles[getCurrentLanguage()])) {
			return true;
		}
		int language = 0;
		boolean found = false;
		for (; language < 8 && !found; language++) {
			if (isLanguagePresent(languageFiles[language])) {
				found = true;
			}
		}
		if (!found) {
			return false;
		}
		// the loop steps once past the language found
		saveData[0] = (byte)(language-1);
		return true;
	}

	public static final byte getMode() {
		return saveData[1];
	}

	public static final void setMode(byte mode) {
		byte m = mode;
		if (mode < 0) {
			m = 0;
		}
		if (m > 2) {
			m = 2;
		}
		saveData[1] = m;
	}

	public static final byte getLevelCount(byte level) {
		if (level >= 0 && level < 49) {
			return saveData[2+3*level];
		}
		return 0;
	}

	public static final void incrementLevelCount(byte level) {
		if (level >= 0 && level < 49) {
			byte count;
			// The count stops growing at 101.
			if ((count = saveData[2+3*level]) != 101) {
				saveData[2+3*level] = (byte)(count+1);
			}
		}
	}

	public static final void unlockLevel(byte level) {
		if (level >= 0 && level < 49) {
			if (saveData[2+3*level+1] == -2) {
				saveData[2+3*level+1] = -1;
				if (lastUnlocked < level) {
					lastUnlocked = level;
				}
			}
		}
	}

	public static final boolean isLevelUnlocked(byte level) {
		if (level >= 0 && level < 49) {
			System.out.println(" - "+saveData[2+3*level+1]);
			if (saveData[2+3*level+1] != -2) {
				return true;
			}
			return false;
		}
		return false;
	}

	public static final byte getLevelScore(byte level) {
		if (level >= 0 && level < 49) {
			return saveData[2+3*level+2];
		}
		return 0;
	}

	public static final void setLevelScore(byte level,byte score) {
		if (level >= 0 && level < 49) {
			byte s = score;
			if (score < 0) {
				s = 0;
			}
			// Scores are stored clamped to 0..99.
			if (s > 99) {
				s = 99;
			}
			saveData[2+3*level+2] = s;
		}
	}

	public static final byte getLastUnlocked() {
		return lastUnlocked;
	}

	public static final void setLevelState(byte level,byte state) {
		if (level >= 0 && level < 49) {
			saveData[2+3*level+1] = state;
		}
	}

	public static final byte getLevelState(byte level) {
		if (level >= 0 && level < 49) {
			return saveData[2+3*level+1];
		}
		return -2;
	}
}
