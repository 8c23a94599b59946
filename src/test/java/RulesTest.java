/*
 * Checks routines that need the emulator only for fonts and the canvas, which is started once for
 * the class. It covers text wrapping, renderers colouring by index, a Julia case with a known
 * answer, the colour quantizer's error and IntList growth.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Random;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

public class RulesTest
{
	@BeforeClass
	public static void start()
	{
		Emulator.start();
	}

	@Test(timeout = 10000)
	public void wrapTextBreaksAtSpacesNewlinesAndCutsLongWords()
	{
		Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		int w = font.charWidth('a');
		// The font is monospaced and a space is as wide as 'a', so every width below counts
		// characters exactly.
		assertEquals(w, font.charWidth(' '));
		assertArrayEquals(new String[] { "one two", "three" }, AppUtils.wrapText("one two three", 8 * w, font));
		assertArrayEquals(new String[] { "ab", "cd" }, AppUtils.wrapText("ab\ncd", 10 * w, font));
		assertArrayEquals(new String[] { "abc", "def" }, AppUtils.wrapText("abcdef", 3 * w, font));
		// One pixel less than three characters leaves room for only two per line, so "abcdef"
		// splits into three lines instead of two.
		assertArrayEquals(new String[] { "ab", "cd", "ef" }, AppUtils.wrapText("abcdef", 3 * w - 1, font));
		assertArrayEquals(new String[] { "" }, AppUtils.wrapText("", 3 * w, font));
		// a line narrower than one character still takes one character a line
		assertArrayEquals(new String[] { "a", "b" }, AppUtils.wrapText("ab", w - 1, font));
	}

	@Test
	public void renderersColourEveryPixelByItsIndex()
	{
		int width = 60, height = 40;
		// These statics are shared with other tests, so they are restored in finally.
		int[] saved = FractalCanvas.palette;
		boolean paused = FractalCanvas.paused;
		FractalCanvas.paused = false;
		FractalCanvas.palette = new int[256];
		for (int i = 0; i < 256; i++) {
			// Entry i is 0xff000000 | i × 0x010203: for example entry 2 is 0xff020406. Every entry
			// differs, so reading the wrong index shows.
			FractalCanvas.palette[i] = 0xff000000 | i * 0x010203;
		}
		try {
			Random random = new Random(7);
			int[] pixels = new int[width * height];
			LabelledTask[] renderers = {
				new MandelbrotFractal(width, height, pixels, random, Main.canvas),
				new JuliaRenderer(width, height, width / 2, height / 2, pixels, random, Main.canvas),
				new NewtonFractal(width, height, width / 2, height / 2, pixels, null, random, Main.canvas)
			};
			for (int r = 0; r < renderers.length; r++) {
				// Each renderer runs four times on the same Random, so later runs can make other
				// random choices.
				for (int run = 0; run < 4; run++) {
					// The value 1 has alpha 0 while every palette entry has alpha 0xff, so a pixel
					// left unwritten fails the check.
					Arrays.fill(pixels, 1);
					renderers[r].run();
					for (int i = 0; i < pixels.length; i++) {
						byte index = FractalCanvas.fractalIndices[i];
						assertEquals(renderers[r].getLabel() + " pixel " + i,
							FractalCanvas.palette[index >= 0 ? index : index + 128], pixels[i]);
					}
				}
			}
		} finally {
			FractalCanvas.palette = saved;
			FractalCanvas.paused = paused;
		}
	}

	@Test
	public void juliaToTheFourthWithCZeroKeepsExactlyTheUnitDisc()
	{
		int width = Main.canvas.getWidth(), height = Main.canvas.getHeight();
		// every choice 0: c = 0 and the formula z to the fourth plus c
		Random zeros = new Random() {
			public int nextInt(int bound) { return 0; }
			public double nextDouble() { return 0; }
		};
		Emulator.render(new JuliaRenderer(width, height, width / 2, height / 2, new int[width * height], zeros, Main.canvas));
		for (int i = 0; i < width * height; i++) {
			// Maps each pixel to a point at 90 pixels per unit around the centre.
			double x = (i % width - width / 2) / 90.0, y = (i / width - height / 2) / 90.0;
			// Points within 0.05 of the unit circle are skipped, where rounding could decide
			// either way.
			if (Math.abs(x * x + y * y - 1) > 0.05) {
				// a point that stays bounded ends after 151 steps, and an escaped one on a multiple of 10
				assertEquals("pixel " + i, x * x + y * y < 1, FractalCanvas.fractalIndices[i] == (byte) 151);
			}
		}
	}

	@Test
	public void quantizerKeepsAtMost256ColoursNearTheOriginals()
	{
		int width = 64, height = 64;
		int[] argb = new int[width * height];
		for (int i = 0; i < argb.length; i++) {
			// 4096 colours, blue varying apart from red and green
			int x = i % width, y = i / width;
			// Red is 4x, green is 4y and blue is (7x + 13y) mod 256. For example x = 1, y = 2
			// gives 0xff040821.
			argb[i] = 0xff000000 | x * 4 << 16 | y * 4 << 8 | (x * 7 + y * 13) % 256;
		}
		ColorQuantizer quantizer = new ColorQuantizer(argb, width, height);
		int[] indexes = quantizer.quantize(256);
		// The palette holds three bytes per entry, red then green then blue, so entry k starts at
		// 3k.
		byte[] palette = quantizer.getPalette();
		int worst = 0;
		for (int i = 0; i < argb.length; i++) {
			assertTrue(indexes[i] >= 0 && indexes[i] < 256);
			int entry = indexes[i] * 3;
			for (int c = 0; c < 3; c++) {
				// c = 0, 1, 2 shifts by 16, 8, 0 to get red, green and blue.
				int original = argb[i] >> (16 - 8 * c) & 0xff;
				worst = Math.max(worst, Math.abs(original - (palette[entry + c] & 0xff)));
			}
		}
		assertTrue("largest channel error " + worst, worst <= 64);
		// A new quantizer asked for 16 colours must keep every index below 16.
		int[] sixteen = new ColorQuantizer(argb, width, height).quantize(16);
		for (int i = 0; i < argb.length; i++) {
			assertTrue(sixteen[i] >= 0 && sixteen[i] < 16);
		}
	}

	@Test
	public void intListKeepsValuesPastItsFirstSlots()
	{
		IntList list = new IntList();
		// Adds 200 values to grow the list well beyond a handful of entries.
		for (int i = 1; i <= 200; i++) {
			list.add(i * 3);
		}
		assertEquals(200, list.size());
		for (int i = 1; i <= 200; i++) {
			assertEquals(i * 3, list.get(i));
		}
	}
}
