package app.ui;

import app.config.SignedByteReader;
import app.game.level.MapScene;
import javax.microedition.lcdui.Image;

public class SkillEffect {
	public int[] frameWaits;
	public int[] frameSequence;
	int cellHeight;
	int cellWidth;
	public int[][] framePath;
	public int actionCount;
	public int spriteCount;
	public int strikeOffset;
	public int leadTicks;
	public int totalTicks;
	public int hitTicks;
	public int timeScale;
	public int loopCount;
	public int idCount;
	public int repeatCount;
	public int paletteSize;
	public int spriteLayer;
	public int[][] hitCellOffsets;
	public int[] hitCellColumns;
	public int hitCellCount;
	public int lengthScale;
	public int hitCell;
	public boolean visible;
	public int endTicks;
	public int jumpHeight;
	public int jumpCount;
	public int imageIndex;
	private int attackKind;
	public int[] flashColors;
	public int[][] flashSizes;
	public int[] flashDelays;
	public int[][] flashPositions;
	public int flashCount;
	public int flashIndex;
	public int flashTicks;
	public int flashMode;
	public int flashStart;
	public int duration;
	public int flashTick;
	FightScene owner;
	Image effectImage;

	private int[] leadFrames = null;
	private int[] hitFrames = null;
	private int[] endFrames = null;
	private int[][] leadPath = null;
	private int[][] hitPath = null;
	private int[][] endPath = null;
	private int[] leadWaits = null;
	private int[] hitWaits = null;
	private int[] endWaits = null;
	
	/**
	 * Maps a negative byte value to its 0–255 form: -1 becomes 255 and -128 becomes 128.
	 * Non-negative values pass through unchanged.
	 */
	private int toUnsigned(int value) {
		return (value < 0) ? value + 256 : value;
	}
	
	public SkillEffect(FightScene fs) {
		frameSequence = frameWaits = null;
		framePath = hitCellOffsets = null;
		hitCellColumns = null;
		visible = false;
		totalTicks = 0;
		effectImage = null;
		cellHeight = 0;
		flashStart = hitCellCount = 0;
		repeatCount = duration = 0;
		hitCell = leadTicks = hitTicks = endTicks = 0;
		jumpHeight = jumpCount = 0;
		actionCount = spriteCount = strikeOffset = 0;
		timeScale = loopCount = 0;
		paletteSize = spriteLayer = lengthScale = 0;
		flashMode = -1;
		flashStart = flashCount = 0;
		flashColors = null;
		flashPositions = flashSizes = null;
		flashDelays = null;
		imageIndex = attackKind = idCount = -1;
		flashTick = 1;
		flashIndex = flashTicks = 0;
		owner = null;
		owner = fs;
	}

	/**
	 * attackKind is not touched, so a kind that was set once still applies after later loads.
	 */
	public void reset() {
		frameSequence = frameWaits = null;
		framePath = hitCellOffsets = null;
		hitCellColumns = null;
		leadTicks = hitTicks = endTicks = 0;
		hitCell =actionCount = spriteCount = strikeOffset = 0;
		jumpHeight = jumpCount = 0;
		idCount = -1;
		effectImage = null;
		flashColors = null;
		flashCount = flashStart = 0;
		flashMode = -1;
		flashDelays = null;
		flashSizes = flashPositions = null;
		flashTick = 1;
		flashIndex = flashTicks = 0;
	}
	
	/**
	 * Must run after load. It reads the loaded lists and then drops them, so a second call without
	 * a new load throws NullPointerException.
	 */
	public void prepare() {
		mergeArrays(
				leadFrames, 
				hitFrames, 
				endFrames, 
				leadPath, 
				hitPath, 
				endPath, 
				leadWaits, 
				hitWaits, 
				endWaits);
		totalTicks = frameSequence.length;
		for (int n = 0; n < frameWaits.length; n++) {
			totalTicks += frameWaits[n];
		}
		leadTicks = leadFrames.length;
		for (int t = 0; t < leadWaits.length; t++) {
			leadTicks += leadWaits[t];
		}
		hitTicks = hitFrames.length;
		for (int t = 0; t < hitWaits.length; t++) {
			hitTicks += hitWaits[t];
		}
		// endTicks equals the end frame count plus the sum of endWaits. Example: 2 lead frames,
		// leadWaits {3,1}, 1 hit frame, hitWaits {2}, 3 end frames and endWaits {4} give totalTicks
		// 6+10 = 16, leadTicks 6, hitTicks 3 and endTicks 7. hitCell starts at -1, as
		// FightScene sets it after each animation, so the first hit cell is index 0.
		endTicks = totalTicks - leadTicks - hitTicks;
		hitCell = -1;
		// The decrement leaves leadTicks at 5 in the
		// example. The sprite gets its image before its sequence because changing the frame set
		// can reset the sequence. Every entry must index a 48×44 frame of defImage.
		leadTicks--;
		MapScene.getInstance().role.setImage(
				owner.defImage, 48, 44);
		MapScene.getInstance().role.setFrameSequence(frameSequence);
		// Only kinds 1 and 2 change the owner's sub-state. Any other value, including the initial
		// -1, leaves it as it is.
		switch(attackKind) {
		case 1:
			owner.subState = 50;
			break;
		case 2:
			owner.subState = 60;
			break;
		default:
			break;
		}
		leadFrames = null;
		hitFrames = null;
		endFrames = null;
		leadPath = null;
		hitPath = null;
		endPath = null;
		leadWaits = null;
		hitWaits = null;
		endWaits = null;
	}

	/**
	 * Fields are read in this fixed order, and the file must match it exactly. Each list starts
	 * with its own count: a count of 0 reads nothing, and a negative count throws.
	 */
	public void load(String res) throws Exception {
		SignedByteReader dis = new SignedByteReader(res);
		int count = 0;
		int n;
		int i;
		int a;
		int b;
		hitCellCount = 0;
		n = dis.readSigned();
		leadFrames = new int[n];
		for (i = 0; i < n; i++) {
			leadFrames[i] = dis.readSigned();
		}
		
		n = dis.readSigned();
		leadPath = new int[n][2];
		for (i = 0; i < n; i++) {
			a = dis.readSigned();
			b = dis.readSigned();
			leadPath[i] = new int[]{a, b};
		}
		
		n = dis.readSigned();
		leadWaits = new int[n];
		for (i = 0; i < n; i++) {
			leadWaits[i] = dis.readSigned();
		}
		
		n = dis.readSigned();
		hitFrames = new int[n];
		for (i = 0; i < n; i++) {
			hitFrames[i] = dis.readSigned();
		}
		n = dis.readSigned();
		hitPath = new int[n][2];
		for (i = 0; i < n; i++) {
			a = dis.readSigned();
			b = dis.readSigned();
			hitPath[i] = new int[]{a, b};
		}
		
		n = dis.readSigned();
		hitWaits = new int[n];
		for (i = 0; i < n; i++) {
			hitWaits[i] = dis.readSigned();
		}
		
		n = dis.readSigned();
		endFrames = new int[n];
		for (i = 0; i < n; i++) {
			endFrames[i] = dis.readSigned();
		}
		
		n = dis.readSigned();
		endPath = new int[n][2];
		for (i = 0; i < n; i++) {
			a = dis.readSigned();
			b = dis.readSigned();
			endPath[i] = new int[]{a, b};
		}
		
		n = dis.readSigned();
		count++;
		endWaits = new int[n];
		for (i = 0; i < n; i++) {
			endWaits[i] = dis.readSigned();
		}

		// The width is stored before the height.
		cellWidth = dis.readSigned();
		cellHeight = dis.readSigned();
		
		hitCellCount = dis.readSigned();
		// With a zero count, hitCellOffsets and hitCellColumns keep their previous values, which are null
		// after reset.
		if (hitCellCount != 0) {
			hitCellOffsets = new int[hitCellCount][2];
			hitCellColumns = new int[hitCellCount];
			for (n = 0; n < hitCellCount; n++) {
				a = dis.readSigned();
				b = dis.readSigned();
				hitCellOffsets[n] = new int[]{a , b};
			}

			// All hit cell offsets come first, then all the columns.
			for (n = 0; n < hitCellCount; n++) {
				hitCellColumns[n] = dis.readSigned();
			}
		}
		
		actionCount = dis.readSigned();
		spriteCount = dis.readSigned();
		strikeOffset = dis.readSigned();
		timeScale = dis.readSigned();
		loopCount = dis.readSigned();
		paletteSize = dis.readSigned();
		spriteLayer = dis.readSigned();
		lengthScale = dis.readSigned();
		flashMode = dis.readSigned();
		flashStart = dis.readSigned();
		flashCount = dis.readSigned();
		if (flashCount != 0) {
			flashColors = new int[flashCount];
			for (i = 0; i < flashCount; i++) {
				flashColors[i] = dis.readSigned();
			}
			flashPositions = new int[flashCount][2];
			for (i = 0; i < flashCount; i++) {
				a = dis.readSigned();
				b = dis.readSigned();
				flashPositions[i] = new int[]{a, b};
			}

			flashSizes = new int[flashCount][2];
			for (i = 0; i < flashCount; i++) {
				a = dis.readSigned();
				b = dis.readSigned();
				flashSizes[i] = new int[]{toUnsigned(a), toUnsigned(b)};
			}
			
			flashDelays = new int[flashCount];
			for (i = 0; i < flashCount; i++) {
				flashDelays[i] = dis.readSigned();
			}
			
			// flashTicks is added to rather than assigned, so the constructor or reset must have
			// set it to zero before load.
			for (i = 0; i < flashCount; i++) {
				flashTicks += flashDelays[i];
			}
		}
		
		imageIndex = dis.readSigned();
		// The file name comes from the last value read, so 3 loads /res/role_skill_light_3.png.
		effectImage = Image.createImage("/res/role_skill_light_" + imageIndex + ".png");
		dis.close();
		dis = null;
	}

	public void setAttackKind(int kind) {
		attackKind = kind;
	}

	/**
	 * Joins three lists per result in argument order. frameSequence gets lead, hit, end frames;
	 * frameWaits gets lead, hit, end waits; framePath gets lead, hit, end paths.
	 * framePath rows are the source row arrays, not copies.
	 */
	private void mergeArrays(
			int[] frames1, int[] frames2, int[] frames3, 
			int[][] paths1, int[][] paths2, int[][] paths3, 
			int[] waits1, int[] waits2, int[] waits3) {
		
		int len1 = frames1.length;
		int len2 = frames2.length;
		int len3 = frames3.length;

		frameSequence = null;
		frameSequence = new int[len1 + len2 + len3];
		System.arraycopy(frames1, 0, frameSequence, 0, len1);
		System.arraycopy(frames2, 0, frameSequence, len1, len2);
		System.arraycopy(frames3, 0, frameSequence, len1 + len2, len3);
		
		int len4 = waits1.length;
		int len5 = waits2.length;
		int len6 = waits3.length;
		frameWaits = null;
		frameWaits = new int[len4 + len5 + len6];
		System.arraycopy(waits1, 0, frameWaits, 0, len4);
		System.arraycopy(waits2, 0, frameWaits, len4, len5);
		System.arraycopy(waits3, 0, frameWaits, len4 + len5, len6);
		
		int len7 = paths1.length;
		int len8 = paths2.length;
		int len9 = paths3.length;
		framePath = null;
		framePath = new int[len7 + len8 + len9][2];
		System.arraycopy(paths1, 0, framePath, 0, len7);
		System.arraycopy(paths2, 0, framePath, len7, len8);
		System.arraycopy(paths3, 0, framePath, len7 + len8, len9);
	}
}
