package app.ui2;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class ScreenRendererTest {

	/** A w by h image: the renderer asks it for its size only. */
	static Image image(final int w, final int h) {
		return new Image() {
			public int getWidth() {
				return w;
			}

			public int getHeight() {
				return h;
			}
		};
	}

	/** Notes how far right and down the drawn images reach, and which part of each the clip shows. */
	static class Recorder extends Graphics {
		int clipX, clipY, right, bottom;
		String shown = "";

		public void setClip(int x, int y, int w, int h) {
			clipX = x;
			clipY = y;
		}

		public void drawImage(Image img, int x, int y, int anchor) {
			right = Math.max(right, x + img.getWidth());
			bottom = Math.max(bottom, y + img.getHeight());
			shown += (clipX - x) + "," + (clipY - y) + " ";
		}
	}

	@Test
	public void tilesFillTheScreenAcrossAndDown() {
		Recorder g = new Recorder();
		new ScreenRenderer().tileImage(g, image(16, 16), 176, 208);
		assertEquals(176, g.right);
		assertEquals(208, g.bottom);
	}

	@Test
	public void verticalStripShowsOneFramePerCell() {
		Recorder g = new Recorder();
		new ScreenRenderer().drawTiled(g, image(10, 30), 5, 7, 10, 10, 2, 0);
		assertEquals("0,0 0,10 0,20 ", g.shown);
	}
}
