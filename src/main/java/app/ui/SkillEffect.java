package app.ui;

import app.config.SignedByteReader;
import app.game.level.MapScene;
import javax.microedition.lcdui.Image;

public class SkillEffect {
	public int[] sequence;
	public int[] frameSequence;
	int startX;
	int startY;
	public int[][] frameBoxes;
	public int actionCount;
	public int spriteCount;
	public int boneCount;
	public int totalIds;
	public int totalSize;
	public int faceCount;
	public int timeScale;
	public int loopCount;
	public int idCount;
	public int repeatCount;
	public int paletteSize;
	public int spriteLayer;
	public int[][] hitBoxes;
	public int[] hitBoxWeights;
	public int hitBoxCount;
	public int lengthScale;
	public int lastFrame;
	public boolean visible;
	public int frameCount;
	public int jumpHeight;
	public int jumpCount;
	public int imageIndex;
	private int level;
	public int[] frameX;
	public int[][] frameRanges;
	public int[] frameDelay;
	public int[][] pointPairs;
	public int layerCount;
	public int width;
	public int totalDelay;
	public int startFrame;
	public int hitCount;
	public int duration;
	public int speed;
	FightScene owner;
	Image effectImage;

	private int[] vertexIds = null;
	private int[] faceIds = null;
	private int[] colorIds = null;
	private int[][] lineEdges = null;
	private int[][] uvPairs = null;
	private int[][] edgePairs = null;
	private int[] triangleIds = null;
	private int[] normalIds = null;
	private int[] shapeIds = null;
	
	/**
	 * Maps a negative byte value to its 0–255 form: -1 becomes 255 and -128 becomes 128.
	 * Non-negative values pass through unchanged.
	 */
	private int toUnsigned(int value) {
		return (value < 0) ? value + 256 : value;
	}
	
	public SkillEffect(FightScene fs) {
		frameSequence = sequence = null;
		frameBoxes = hitBoxes = null;
		hitBoxWeights = null;
		visible = false;
		totalSize = 0;
		effectImage = null;
		startX = 0;
		hitCount = hitBoxCount = 0;
		repeatCount = duration = 0;
		lastFrame = totalIds = faceCount = frameCount = 0;
		jumpHeight = jumpCount = 0;
		actionCount = spriteCount = boneCount = 0;
		timeScale = loopCount = 0;
		paletteSize = spriteLayer = lengthScale = 0;
		startFrame = -1;
		hitCount = layerCount = 0;
		frameX = null;
		pointPairs = frameRanges = null;
		frameDelay = null;
		imageIndex = level = idCount = -1;
		speed = 1;
		width = totalDelay = 0;
		owner = null;
		owner = fs;
	}

	/**
	 * level is not touched, so a difficulty that was set once still applies after later loads.
	 */
	public void reset() {
		frameSequence = sequence = null;
		frameBoxes = hitBoxes = null;
		hitBoxWeights = null;
		totalIds = faceCount = frameCount = 0;
		lastFrame =actionCount = spriteCount = boneCount = 0;
		jumpHeight = jumpCount = 0;
		idCount = -1;
		effectImage = null;
		frameX = null;
		layerCount = hitCount = 0;
		startFrame = -1;
		frameDelay = null;
		frameRanges = pointPairs = null;
		speed = 1;
		width = totalDelay = 0;
	}
	
	/**
	 * Must run after load. It reads the loaded lists and then drops them, so a second call without
	 * a new load throws NullPointerException.
	 */
	public void prepare() {
		mergeArrays(
				vertexIds, 
				faceIds, 
				colorIds, 
				lineEdges, 
				uvPairs, 
				edgePairs, 
				triangleIds, 
				normalIds, 
				shapeIds);
		totalSize = frameSequence.length;
		for (int n = 0; n < sequence.length; n++) {
			totalSize += sequence[n];
		}
		totalIds = vertexIds.length;
		for (int t = 0; t < triangleIds.length; t++) {
			totalIds += triangleIds[t];
		}
		faceCount = faceIds.length;
		for (int t = 0; t < normalIds.length; t++) {
			faceCount += normalIds[t];
		}
		// frameCount equals the color id count plus the sum of shapeIds. Example: 2 vertex ids,
		// triangleIds {3,1}, 1 face id, normalIds {2}, 3 color ids and shapeIds {4} give totalSize
		// 6+10 = 16, totalIds 6, faceCount 3 and frameCount 7. lastFrame starts at -1, as
		// FightScene sets it after each animation, so the first hit cell is index 0.
		frameCount = totalSize - totalIds - faceCount;
		lastFrame = -1;
		// The decrement leaves totalIds at 5 in the
		// example. The sprite gets its image before its sequence because changing the frame set
		// can reset the sequence. Every entry must index a 48×44 frame of defImage.
		totalIds--;
		MapScene.getInstance().role.setImage(
				owner.defImage, 48, 44);
		MapScene.getInstance().role.setFrameSequence(frameSequence);
		// Only levels 1 and 2 change the owner's sub-state. Any other value, including the initial
		// -1, leaves it as it is.
		switch(level) {
		case 1:
			owner.subState = 50;
			break;
		case 2:
			owner.subState = 60;
			break;
		default:
			break;
		}
		vertexIds = null;
		faceIds = null;
		colorIds = null;
		lineEdges = null;
		uvPairs = null;
		edgePairs = null;
		triangleIds = null;
		normalIds = null;
		shapeIds = null;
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
		hitBoxCount = 0;
		n = dis.readSigned();
		vertexIds = new int[n];
		for (i = 0; i < n; i++) {
			vertexIds[i] = dis.readSigned();
		}
		
		n = dis.readSigned();
		lineEdges = new int[n][2];
		for (i = 0; i < n; i++) {
			a = dis.readSigned();
			b = dis.readSigned();
			lineEdges[i] = new int[]{a, b};
		}
		
		n = dis.readSigned();
		triangleIds = new int[n];
		for (i = 0; i < n; i++) {
			triangleIds[i] = dis.readSigned();
		}
		
		n = dis.readSigned();
		faceIds = new int[n];
		for (i = 0; i < n; i++) {
			faceIds[i] = dis.readSigned();
		}
		n = dis.readSigned();
		uvPairs = new int[n][2];
		for (i = 0; i < n; i++) {
			a = dis.readSigned();
			b = dis.readSigned();
			uvPairs[i] = new int[]{a, b};
		}
		
		n = dis.readSigned();
		normalIds = new int[n];
		for (i = 0; i < n; i++) {
			normalIds[i] = dis.readSigned();
		}
		
		n = dis.readSigned();
		colorIds = new int[n];
		for (i = 0; i < n; i++) {
			colorIds[i] = dis.readSigned();
		}
		
		n = dis.readSigned();
		edgePairs = new int[n][2];
		for (i = 0; i < n; i++) {
			a = dis.readSigned();
			b = dis.readSigned();
			edgePairs[i] = new int[]{a, b};
		}
		
		n = dis.readSigned();
		count++;
		shapeIds = new int[n];
		for (i = 0; i < n; i++) {
			shapeIds[i] = dis.readSigned();
		}

		// Y is stored before X.
		startY = dis.readSigned();
		startX = dis.readSigned();
		
		hitBoxCount = dis.readSigned();
		// With a zero count, hitBoxes and hitBoxWeights keep their previous values, which are null
		// after reset.
		if (hitBoxCount != 0) {
			hitBoxes = new int[hitBoxCount][2];
			hitBoxWeights = new int[hitBoxCount];
			for (n = 0; n < hitBoxCount; n++) {
				a = dis.readSigned();
				b = dis.readSigned();
				hitBoxes[n] = new int[]{a , b};
			}

			// All hit box pairs come first, then all the weights.
			for (n = 0; n < hitBoxCount; n++) {
				hitBoxWeights[n] = dis.readSigned();
			}
		}
		
		actionCount = dis.readSigned();
		spriteCount = dis.readSigned();
		boneCount = dis.readSigned();
		timeScale = dis.readSigned();
		loopCount = dis.readSigned();
		paletteSize = dis.readSigned();
		spriteLayer = dis.readSigned();
		lengthScale = dis.readSigned();
		startFrame = dis.readSigned();
		hitCount = dis.readSigned();
		layerCount = dis.readSigned();
		if (layerCount != 0) {
			frameX = new int[layerCount];
			for (i = 0; i < layerCount; i++) {
				frameX[i] = dis.readSigned();
			}
			pointPairs = new int[layerCount][2];
			for (i = 0; i < layerCount; i++) {
				a = dis.readSigned();
				b = dis.readSigned();
				pointPairs[i] = new int[]{a, b};
			}

			frameRanges = new int[layerCount][2];
			for (i = 0; i < layerCount; i++) {
				a = dis.readSigned();
				b = dis.readSigned();
				frameRanges[i] = new int[]{toUnsigned(a), toUnsigned(b)};
			}
			
			frameDelay = new int[layerCount];
			for (i = 0; i < layerCount; i++) {
				frameDelay[i] = dis.readSigned();
			}
			
			// totalDelay is added to rather than assigned, so the constructor or reset must have
			// set it to zero before load.
			for (i = 0; i < layerCount; i++) {
				totalDelay += frameDelay[i];
			}
		}
		
		imageIndex = dis.readSigned();
		// The file name comes from the last value read, so 3 loads /res/role_skill_light_3.png.
		effectImage = Image.createImage("/res/role_skill_light_" + imageIndex + ".png");
		dis.close();
		dis = null;
	}

	public void setDifficulty(int diff) {
		level = diff;
	}

	/**
	 * Joins three lists per result in argument order. frameSequence gets vertex, face, color ids;
	 * sequence gets triangle, normal, shape ids; frameBoxes gets line edges, uv pairs, edge pairs.
	 * frameBoxes rows are the source row arrays, not copies.
	 */
	private void mergeArrays(
			int[] a1, int[] a2, int[] a3, 
			int[][] a10, int[][] a8, int[][] a9, 
			int[] a4, int[] a6, int[] a5) {
		
		int len1 = a1.length;
		int len2 = a2.length;
		int len3 = a3.length;

		frameSequence = null;
		frameSequence = new int[len1 + len2 + len3];
		System.arraycopy(a1, 0, frameSequence, 0, len1);
		System.arraycopy(a2, 0, frameSequence, len1, len2);
		System.arraycopy(a3, 0, frameSequence, len1 + len2, len3);
		
		int len4 = a4.length;
		int len6 = a6.length;
		int len5 = a5.length;
		sequence = null;
		sequence = new int[len4 + len6 + len5];
		System.arraycopy(a4, 0, sequence, 0, len4);
		System.arraycopy(a6, 0, sequence, len4, len6);
		System.arraycopy(a5, 0, sequence, len4 + len6, len5);
		
		int len10 = a10.length;
		int len8 = a8.length;
		int len9 = a9.length;
		frameBoxes = null;
		frameBoxes = new int[len10 + len8 + len9][2];
		System.arraycopy(a10, 0, frameBoxes, 0, len10);
		System.arraycopy(a8, 0, frameBoxes, len10, len8);
		System.arraycopy(a9, 0, frameBoxes, len10 + len8, len9);
	}
}
