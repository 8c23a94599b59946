import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.Test;

public class CanvasTest
{
	@Before
	public void start()
	{
		Emulator.start();
	}

	@Test
	public void generateRendersAPictureInThePalettesColours() throws Exception
	{
		Main.menu.setSelectedIndex(0, true);
		Main.menu.commandAction(List.SELECT_COMMAND, Main.menu);
		for (int i = 0; i < 400 && !(((Boolean) Emulator.field(FractalCanvas.class, "fractalDone")).booleanValue() && varies()); i++) {
			Emulator.pause(50);
		}
		Main.canvas.keyPressed(-5);
		Emulator.pause(200);
		assertTrue(varies());
		int[] pixels = (int[]) Emulator.field(Main.canvas, "fractalBuffer");
		for (int i = 0; i < pixels.length; i++) {
			assertEquals("pixel " + i, FractalCanvas.palette[FractalCanvas.fractalIndices[i] & 0x7f], pixels[i]);
		}
		Main.canvas.keyPressed(-7);
		Emulator.waitFor(Main.menu, 2000);
	}

	@Test
	public void selectPausesLeftSoftKeyGoesOnRightSoftKeyLeaves() throws Exception
	{
		Main.canvas.startGenerator();
		Main.canvas.keyPressed(-5);
		assertTrue(FractalCanvas.paused);
		Vector commands = (Vector) Emulator.field(Main.canvas, "commandList");
		assertEquals(3, commands.size());
		assertEquals(Texts.get(20), ((Token) commands.elementAt(0)).text);
		assertEquals(Texts.get(9), ((Token) commands.elementAt(1)).text);
		assertEquals(Texts.get(22), ((Token) commands.elementAt(2)).text);
		Main.canvas.keyPressed(-6);
		assertFalse(FractalCanvas.paused);
		assertEquals(1, Main.canvas.appState);
		Main.canvas.keyPressed(-7);
		Emulator.waitFor(Main.menu, 2000);
	}

	private static boolean varies()
	{
		for (int i = 1; i < FractalCanvas.fractalIndices.length; i++) {
			if (FractalCanvas.fractalIndices[i] != FractalCanvas.fractalIndices[0]) {
				return true;
			}
		}
		return false;
	}
}
