/*
 * Starts the MIDlet headless without the system class loader, so its classes are different from
 * the test's own Main and are reached only by name through that loader. The test chooses Colours,
 * moves the focus to strip 3 and saves. It then checks that the palette matches column 0 of
 * green.png row by row and that the alert reads text 5. Reopening at strip 5 and pressing Back
 * must keep both the selection and the palette and show the menu again.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.lang.reflect.Method;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet under the emulator's own class loader, which alone serves HighlightItem's
 * /alpha.dat, and reaches its classes through that loader.
 */
public class ColoursTest
{
	private ClassLoader midlet;
	private Display display;
	private List menu;

	@Test
	public void savedStripBecomesThePaletteAndBackKeepsIt() throws Exception
	{
		Headless.main(new String[] { "--impl", "org.microemu.cldc.file.FileSystem", "Main" });
		// The loader of the MIDlet instance that is running, which field uses for every later
		// lookup.
		midlet = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
		display = (Display) field("Main", "display");
		menu = (List) field("Main", "menu");
		// Waits up to 100 × 100 ms for the menu to appear.
		for (int i = 0; i < 100 && display.getCurrent() != menu; i++) {
			Thread.sleep(100);
		}

		Form form = openColours(3);
		assertEquals(8, form.size());
		assertEquals(3, field("ColorStripForm", "position"));
		select((Command) field("MenuList", "saveCommand"), form);
		assertEquals(3, field("ColorStripForm", "selectedIndex"));
		int[] palette = (int[]) field("FractalCanvas", "palette");
		BufferedImage green = ImageIO.read(getClass().getResource("/green.png"));
		// All 256 palette entries are checked, entry y against pixel (0, y) of the image.
		for (int y = 0; y < 256; y++) {
			assertEquals("row " + y, green.getRGB(0, y), palette[y]);
		}
		Alert saved = (Alert) next(form);
		// Texts is loaded through the MIDlet's loader, so the expected text comes from the
		// MIDlet's own copy of the class.
		assertEquals(midlet.loadClass("Texts").getMethod("get", int.class).invoke(null, 5), saved.getString());

		form = openColours(5);
		select((Command) field("MenuList", "backCommand"), form);
		assertEquals(3, field("ColorStripForm", "selectedIndex"));
		assertArrayEquals(palette, (int[]) field("FractalCanvas", "palette"));
		assertEquals(menu, next(form));
	}

	/** Chooses Colours in the menu and moves the focus to the given strip, as a phone would. */
	private Form openColours(int strip) throws Exception
	{
		Displayable before = display.getCurrent();
		// Index 1 is Colours.
		menu.setSelectedIndex(1, true);
		select(List.SELECT_COMMAND, menu);
		Form form = (Form) next(before);
		Item item = form.get(strip);
		Method traverse = item.getClass().getDeclaredMethod("traverse", int.class, int.class, int.class, int[].class);
		traverse.setAccessible(true);
		traverse.invoke(item, 6, form.getWidth(), form.getHeight(), new int[4]);
		return form;
	}

	private void select(Command command, Displayable from)
	{
		((CommandListener) menu).commandAction(command, from);
	}

	private Displayable next(Displayable previous) throws InterruptedException
	{
		// Polls for up to 5 s and returns the current screen even if it never changed.
		for (int i = 0; i < 100 && display.getCurrent() == previous; i++) {
			Thread.sleep(50);
		}
		return display.getCurrent();
	}

	private Object field(String className, String name) throws Exception
	{
		return Emulator.field(midlet.loadClass(className), name);
	}
}
