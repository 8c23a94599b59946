/*
 * Checks that exit stores the colour choice and picture count. The test sets both, exits, then
 * zeroes them and runCount and reads them back with AppUtils.loadState.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;

import org.junit.Test;

/** Exit ends the MIDlet, so this test runs in a JVM of its own. */
public class ExitTest
{
	@Test
	public void exitStoresTheStateThatTheNextStartLoads() throws Exception
	{
		Emulator.start();
		ColorStripForm.selectedIndex = 4;
		AppUtils.pictureCount = 7;
		Main.menu.commandAction(new Command(Texts.get(24), Command.EXIT, 0), Main.menu);

		Field runCount = AppUtils.class.getDeclaredField("runCount");
		runCount.setAccessible(true);
		// All three are zeroed first, so each value asserted below can only come from loadState.
		runCount.setLong(null, 0);
		ColorStripForm.selectedIndex = 0;
		AppUtils.pictureCount = 0;
		AppUtils.loadState();
		assertEquals(1, runCount.getLong(null));
		assertEquals(7, AppUtils.pictureCount);
		assertEquals(4, ColorStripForm.selectedIndex);
	}
}
