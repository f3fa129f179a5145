/*
 * Checks ConfigTable three ways: sections parsed from bytes, a comma list read from a resource,
 * and one value looked up by section title and key.
 */
package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ConfigTableTest {

	@Test
	public void sectionsAndListItemsFromBytes() throws Exception {
		ConfigTable table = new ConfigTable();
		table.loadFromBytes("[map1]\n1, 2 ,3,\n[名字]\n商人,\n[end]".getBytes("UTF-8"));
		// Each section's body line is one value, in order; [end] has no body, so index 2 is null.
		assertEquals("1, 2 ,3,", table.getValueAt(0));
		assertEquals("商人,", table.getValueAt(1));
		assertNull(table.getValueAt(2));
		// Items are split at commas and trimmed, so item 1 of "1, 2 ,3," is "2".
		assertEquals("2", table.getListItem("map1", 1));
		assertEquals("商人", table.getListItem("名字", 0));
		assertNull(table.getListItem("none", 0));
	}

	@Test
	public void listSkipsThreeBytesAndSplitsAtCommas() {
		ConfigTable table = new ConfigTable();
		table.loadList("/res/data/801.bin");
		assertEquals("小红药", table.getValueAt(0));
		assertEquals("恢复30点生命", table.getValueAt(8));
		assertNull(table.getValueAt(9));
	}

	@Test
	public void lookupFindsTheWholeTitleAndName() {
		// [townhall] holds "town" and the key hostname holds "host".
		ConfigTable table = new ConfigTable();
		assertEquals("c", table.lookupValue("/app/config/lookup.txt", "town", "host"));
	}
}
