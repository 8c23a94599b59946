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
		if (Main.midlet == null) {
			Headless.main(new String[] { "--appclassloader", "system",
				"--impl", "org.microemu.cldc.file.FileSystem", "Main" });
		}
		waitFor(Main.menu, 10000);
	}

	static Displayable current()
	{
		return Main.display.getCurrent();
	}

	static void waitFor(Displayable d, long millis)
	{
		long end = System.currentTimeMillis() + millis;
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
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}
}
