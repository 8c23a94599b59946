/**
 * The string table: every user-facing text, by number. format fills {0}, {1}, ... with its
 * arguments.
 */
public final class Texts
{
	/**
	 * Looked up by position: ids run from 0 to 29, and any other id throws
	 * ArrayIndexOutOfBoundsException in get and format. Some texts appear twice under different
	 * ids, for example "Colours" at 11 and 15.
	 */
	private static final String[] texts = {
		"Draws random fractals. Pause one you like and save it as a picture for your wallpaper.",
		"Set the picture as your wallpaper from the phone's gallery.",
		"Invalid name",
		"A picture with this name exists",
		"{0} saved to {1}",
		"Colours saved",
		"Saving cancelled",
		"Saving...",
		"Pause",
		"Save",
		"Menu",
		"Colours",
		"Save to",
		"Phone memory",
		"Memory card",
		"Colours",
		"Generate",
		".png",
		"fractal{0}",
		"Name",
		"Back",
		"Stop",
		"Next",
		"Not enough free space",
		"Exit",
		"About",
		"Info",
		"OK",
		"Save",
		"The picture could not be saved"
	};

	public static String get(int id)
	{
		return texts[id];
	}

	public static String format(int id, String[] args)
	{
		StringBuffer result = new StringBuffer(texts[id]);
		for (int i = 0; i < args.length; i++) {
			String key = "{" + i + "}";
			// The buffer is searched again after each replacement, so keys are found at their
			// positions in the text as it stands after earlier insertions.
			int at = result.toString().indexOf(key);
			if (at > -1) {
				result.delete(at, at + key.length()).insert(at, args[i]);
			}
		}
		return result.toString();
	}
}
