import java.io.File;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Displayable;

import org.microemu.app.Headless;

/**
 * Starts the real MIDlet once in this JVM, as the emulator does, loading its classes plainly so
 * that the tests share Main's statics.
 */
final class Emulator
{
	static synchronized void start()
	{
		// Only the first call starts the MIDlet; later ones show the menu again, so Main's statics
		// and anything a test leaves in them carry over to the next test.
		if (Main.midlet == null) {
			// The two storage roots the save list offers.
			System.setProperty("fileconn.dir.graphics", "file:///c/");
			System.setProperty("fileconn.dir.memorycard", "file:///e/");
			// The system loader makes Main here the class the tests use; FreeSpaceFileSystem comes
			// after FileSystem because it wraps the file connector that one registers.
			Headless.main(new String[] { "--appclassloader", "system",
				"--impl", "org.microemu.cldc.file.FileSystem", "--impl", "emulator.FreeSpaceFileSystem", "Main" });
			waitFor(Main.menu, 10000);
		} else {
			Main.menu.showMenu(false, true);
			waitFor(Main.menu, 2000);
		}
	}

	/** Reads a field that the program keeps private; owner is the object, or the class of a static. */
	static Object field(Object owner, String name) throws Exception
	{
		Class type = owner instanceof Class ? (Class) owner : owner.getClass();
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		// For a static field, get ignores the owner.
		return field.get(owner);
	}

	/** Runs a renderer to its end, unpaused, as the generator does in a round. */
	static void render(LabelledTask renderer)
	{
		boolean paused = FractalCanvas.paused;
		FractalCanvas.paused = false;
		try {
			renderer.run();
		} finally {
			// Restored even if the renderer throws.
			FractalCanvas.paused = paused;
		}
	}

	static File phoneFile(String name)
	{
		File folder = new File(System.getProperty("user.home"), ".microemulator/filesystem/c");
		folder.mkdirs();
		return new File(folder, name);
	}

	static Displayable current()
	{
		return Main.display.getCurrent();
	}

	static Displayable next(Displayable previous)
	{
		for (int i = 0; i < 100 && current() == previous; i++) {
			pause(50);
		}
		return current();
	}

	static void waitFor(Displayable d, long millis)
	{
		long end = System.currentTimeMillis() + millis;
		// Polls every 50 ms and throws rather than returning if d is still not shown.
		while (current() != d && System.currentTimeMillis() < end) {
			pause(50);
		}
		if (current() != d) {
			throw new AssertionError("not shown: " + d + ", current: " + current());
		}
	}

	static void pause(long millis)
	{
		try {
			// An interrupt is swallowed, so a pause may end early.
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}
}
