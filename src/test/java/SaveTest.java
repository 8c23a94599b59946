/*
 * Saves pictures through the menus and through PngExporter.saveImage directly, then decodes them
 * with ImageIO. Files are written where Emulator.phoneFile points and are deleted in finally. The
 * save from the menus runs on its own thread, so that test polls pictureCount. The direct calls
 * return null on success and a message text otherwise. Encoder checks compare each channel of each
 * pixel within a tolerance.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

public class SaveTest
{
	@BeforeClass
	public static void start()
	{
		Emulator.start();
	}

	@Test
	public void nameBoxOkSavesTheCanvasPictureAsPng() throws Exception
	{
		long pictures = AppUtils.pictureCount;
		Main.menu.showStorageList();
		List places = (List) Emulator.next(Main.menu);
		// The list has two places. Index 0 is the one whose files land in the folder that
		// phoneFile reads.
		assertEquals(2, places.size());
		places.setSelectedIndex(0, true);
		Main.menu.commandAction(List.SELECT_COMMAND, places);
		TextBox nameBox = (TextBox) Emulator.next(places);
		// The box starts out holding a proposed name, which decides the file to look for.
		File file = Emulator.phoneFile(nameBox.getString() + ".png");
		try {
			Main.menu.commandAction(new Command(Texts.get(27), Command.OK, 0), nameBox);
			// Waits up to 10 s for the save thread to count the new picture.
			for (int i = 0; i < 200 && AppUtils.pictureCount == pictures; i++) {
				Emulator.pause(50);
			}
			assertEquals(pictures + 1, AppUtils.pictureCount);
			Emulator.next(Main.canvas); // the save thread shows its message, then leaves the canvas
			BufferedImage image = ImageIO.read(file);
			assertEquals(Main.canvas.getWidth(), image.getWidth());
			assertEquals(Main.canvas.getHeight(), image.getHeight());
		} finally {
			file.delete();
		}
	}

	@Test
	public void encoderGivesBackEveryPixel() throws Exception
	{
		int width = 176, height = 220;
		// The first call reads only the first 176 × 220 = 38720 of the 40000 values.
		int[] argb = new int[200 * 200];
		for (int i = 0; i < argb.length; i++) {
			// 220 colours, scattered so that the encoder meets literals and matches
			int colour = (i * 7 + i / 1000) % 220;
			// Three bits of colour go to each channel's top bits. For example colour 100 gives
			// 0xff808020.
			argb[i] = 0xff000000 | (colour % 8) << 21 | (colour / 8 % 8) << 13 | (colour / 64) << 5;
		}
		// A tolerance of 0 means each channel must match exactly.
		assertSavedWhole(argb, width, height, 0);
		// the first of the row groups is under 32K
		assertSavedWhole(argb, 200, 200, 0);
	}

	@Test
	public void juliaPictureIsSavedWhole() throws Exception
	{
		int width = Main.canvas.getWidth(), height = Main.canvas.getHeight();
		int[] pixels = new int[width * height];
		// this picture has a match that lies further back than deflate reaches
		Emulator.render(new JuliaRenderer(width, height, width / 2, height / 2, pixels, new Random(3), Main.canvas));
		// at most 256 colours: each keeps its top five bits
		assertSavedWhole(pixels, width, height, 7);
	}

	private static void assertSavedWhole(int[] argb, int width, int height, int tolerance) throws Exception
	{
		File file = Emulator.phoneFile("encoder.png");
		try {
			// A null result means the picture was saved. The first argument is passed as null.
			assertNull(PngExporter.saveImage(null, argb, width, height, "file:///c/encoder"));
			BufferedImage image = ImageIO.read(file);
			for (int i = 0; i < width * height; i++) {
				int decoded = image.getRGB(i % width, i / width);
				// Shifts 0, 8, 16 and 24 compare blue, green, red and alpha.
				for (int shift = 0; shift < 32; shift += 8) {
					assertEquals("pixel " + i, argb[i] >> shift & 0xff, decoded >> shift & 0xff, tolerance);
				}
			}
		} finally {
			file.delete();
		}
	}

	@Test
	public void savingRefusesTakenNamesAndStops() throws Exception
	{
		int[] argb = new int[16 * 16];
		// Creating the file for a name that findUnusedName just gave makes that name taken.
		String name = AppUtils.findUnusedName("file:///c/");
		File taken = Emulator.phoneFile(name + ".png");
		File stopped = Emulator.phoneFile("stopped.png");
		try {
			taken.createNewFile();
			// Text 3 says that a picture with this name exists.
			assertEquals(Texts.get(3), PngExporter.saveImage(null, argb, 16, 16, "file:///c/" + name));
			assertFalse(name.equals(AppUtils.findUnusedName("file:///c/")));
			FractalCanvas.quitRequested = true;
			// With quitRequested set, saveImage gives text 6, "Saving cancelled", and leaves no
			// file behind.
			assertEquals(Texts.get(6), PngExporter.saveImage(null, argb, 16, 16, "file:///c/stopped"));
			assertFalse(stopped.exists());
		} finally {
			// Cleared again because the flag is static and other tests share it.
			FractalCanvas.quitRequested = false;
			taken.delete();
			stopped.delete();
		}
	}

	@Test
	public void namesWithoutTextOrWithForbiddenCharactersAreInvalid()
	{
		assertFalse(AppUtils.isValidName(""));
		// A dot makes a name invalid while a space does not, and empty text is invalid too.
		assertFalse(AppUtils.isValidName("my.picture"));
		assertTrue(AppUtils.isValidName("my picture"));
	}
}
