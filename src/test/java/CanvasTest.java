/*
 * Drives the running MIDlet's canvas by key presses and reads its private fields through
 * Emulator.field. Each test begins at the menu through Emulator.start and ends back there, because
 * the MIDlet and FractalCanvas's statics are shared between tests. The first test generates a
 * picture, pauses it and checks each pixel against the palette. The second checks what pausing
 * offers and that the left soft key resumes. The third stops any running round, then runs the
 * effect loop by hand on a display buffer filled with column numbers. It restores the static
 * paused flag that another test may have left set.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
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
		// Waits up to 400 × 50 ms = 20 s for a finished round whose indices are not all equal, so
		// that the check below compares more than one index.
		for (int i = 0; i < 400 && !(((Boolean) Emulator.field(FractalCanvas.class, "fractalDone")).booleanValue() && varies()); i++) {
			Emulator.pause(50);
		}
		// Select pauses the generator, as the next test asserts, so the buffers hold still while
		// they are compared.
		Main.canvas.keyPressed(-5);
		Emulator.pause(200);
		assertTrue(varies());
		int[] pixels = (int[]) Emulator.field(Main.canvas, "fractalBuffer");
		for (int i = 0; i < pixels.length; i++) {
			// The low seven bits pick the palette entry. RulesTest writes the same mapping as
			// index + 128 for negative bytes: (byte) 151 is -105, and both forms give 23.
			assertEquals("pixel " + i, FractalCanvas.palette[FractalCanvas.fractalIndices[i] & 0x7f], pixels[i]);
		}
		// The right soft key leaves the canvas, and waitFor fails unless the menu is showing
		// within 2 s.
		Main.canvas.keyPressed(-7);
		Emulator.waitFor(Main.menu, 2000);
	}

	@Test
	public void selectPausesLeftSoftKeyGoesOnRightSoftKeyLeaves() throws Exception
	{
		// the generator clears paused as it begins a round, then picks its fractal; select is pressed once one is picked
		Field fractal = FractalCanvas.class.getDeclaredField("currentFractal");
		fractal.setAccessible(true);
		// Cleared so that a non-null value below can only come from the round started next.
		fractal.set(Main.canvas, null);
		Main.canvas.startGenerator();
		Emulator.waitFor(Main.canvas, 2000);
		for (int i = 0; i < 200 && fractal.get(Main.canvas) == null; i++) {
			Emulator.pause(50);
		}
		assertNotNull("a round began", fractal.get(Main.canvas));
		Main.canvas.keyPressed(-5);
		assertTrue(FractalCanvas.paused);
		Vector commands = (Vector) Emulator.field(Main.canvas, "commandList");
		// Paused, the canvas offers three commands in order: Back, Save and Next (texts 20, 9 and
		// 22).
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

	@Test
	public void waveShiftsEachRowAsAWhole() throws Exception
	{
		// the round that another test left paused runs out first, so that only this loop moves the picture
		boolean paused = FractalCanvas.paused;
		FractalCanvas.paused = false;
		synchronized (Main.canvas) {
			Main.canvas.notifyAll();
		}
		for (int i = 0; i < 400 && roundRunning(); i++) {
			Emulator.pause(50);
		}
		// the generator ends the effect loop as its round ends; where no round runs, nothing else would
		Field running = FractalCanvas.class.getDeclaredField("effectRunning");
		running.setAccessible(true);
		// The field is static, so setBoolean takes a null owner.
		running.setBoolean(null, false);
		Thread last = (Thread) Emulator.field(Main.canvas, "effectThread");
		if (last != null) {
			// Joined so that the old loop stops writing displayBuffer before the test fills it.
			last.join();
		}
		int width = Main.canvas.getWidth();
		final int[] display = (int[]) Emulator.field(Main.canvas, "displayBuffer");
		for (int i = 0; i < display.length; i++) {
			// Each pixel holds its own column, so wherever a row moves as one piece, neighbours
			// still differ by exactly one.
			display[i] = i % width;
		}
		// Called by reflection on a thread of its own, because it loops until effectRunning is
		// cleared.
		final Method loop = FractalCanvas.class.getDeclaredMethod("runEffectLoop", new Class[] { int[].class });
		loop.setAccessible(true);
		running.setBoolean(null, true);
		Thread effect = new Thread() {
			public void run() {
				try {
					loop.invoke(Main.canvas, new Object[] { display });
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		};
		effect.start();
		Emulator.pause(2000); // the rows move a pixel or more after 1.2 s
		running.setBoolean(null, false);
		effect.join();
		FractalCanvas.paused = paused;
		for (int i = 0; i < display.length; i++) {
			// Only columns at least 20 from either edge are compared, which leaves room for a
			// row's ends to be moved.
			if (i % width >= 20 && i % width < width - 20) {
				assertEquals("pixel " + i, display[i - 1] + 1, display[i]);
			}
		}
	}

	private static boolean roundRunning() throws Exception
	{
		// A round is running once a fractal has been chosen and until fractalDone is set.
		return Emulator.field(Main.canvas, "currentFractal") != null && !((Boolean) Emulator.field(FractalCanvas.class, "fractalDone")).booleanValue();
	}

	private static boolean varies()
	{
		// Returns true as soon as any index differs from the first one. An array of length 0 or 1
		// gives false.
		for (int i = 1; i < FractalCanvas.fractalIndices.length; i++) {
			if (FractalCanvas.fractalIndices[i] != FractalCanvas.fractalIndices[0]) {
				return true;
			}
		}
		return false;
	}
}
