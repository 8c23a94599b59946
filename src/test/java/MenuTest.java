/*
 * Opens About (menu index 2), checks that its first item shows text 0, then sends Back through the
 * menu's listener and waits for the menu.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

public class MenuTest
{
	@Test
	public void aboutShowsTheAboutTextAndBackReturns()
	{
		Emulator.start();
		Main.menu.setSelectedIndex(2, true);
		Main.menu.commandAction(List.SELECT_COMMAND, Main.menu);
		Form about = (Form) Emulator.next(Main.menu);
		assertEquals(Texts.get(0), ((StringItem) about.get(0)).getText());
		Main.menu.commandAction(new Command(Texts.get(20), Command.BACK, 0), about);
		Emulator.waitFor(Main.menu, 2000);
	}
}
