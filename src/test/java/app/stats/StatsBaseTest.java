/*
 * Checks that StatsBase.create picks the subclass, and with it the level, from the numeric range
 * of the id, and gives null outside every range.
 */
package app.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StatsBaseTest {

	@Test
	public void idRangeChoosesTheClass() {
		StatsBase equipment = StatsBase.create("1");
		assertTrue(equipment instanceof ZoneStats);
		assertEquals(40, equipment.getLevel());
		StatsBase potion = StatsBase.create("801");
		assertTrue(potion instanceof LevelStats);
		assertEquals(20, potion.getLevel());
	}

	@Test
	public void idsOutsideTheRangesGiveNull() {
		// 0 lies below id 1, 150 between 1 and 801, and 1501 above 801; each gives null.
		assertNull(StatsBase.create("0"));
		assertNull(StatsBase.create("150"));
		assertNull(StatsBase.create("1501"));
	}
}
