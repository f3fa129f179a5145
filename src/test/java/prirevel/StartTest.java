/*
 * Starts the game through GameHarness, then waits until its canvas reaches screen 3.
 */
package prirevel;

import org.junit.Test;

public class StartTest {

	@Test
	public void midletRunsTheSplashesThenShowsTheTitle() throws Exception {
		MainCanvas canvas = GameHarness.start();
		GameHarness.waitForScreen(canvas, 3, -1);
	}
}
