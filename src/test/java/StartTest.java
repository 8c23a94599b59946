/*
 * Checks that after start the menu is showing with exactly Generate, Colours and About, in that
 * order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class StartTest
{
	@Test
	public void introGivesWayToTheMenu()
	{
		Emulator.start();
		assertSame(Main.menu, Emulator.current());
		assertEquals(3, Main.menu.size());
		assertEquals("Generate", Main.menu.getString(0));
		assertEquals("Colours", Main.menu.getString(1));
		assertEquals("About", Main.menu.getString(2));
	}
}
