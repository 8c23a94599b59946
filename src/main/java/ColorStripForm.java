/*
 * Builds a form of eight selectable colour strips. Each strip is made by reading a 255-pixel image
 * column, reversing it into a row and repeating that row to a 14-pixel-high strip as wide as the
 * form. Static fields keep the selection and palette state across instances. The constructor
 * resets position and paletteChanged but keeps selectedIndex, which it uses to focus a strip.
 */
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ColorStripForm extends Form {
    private static int stripWidth;

    public static int selectedIndex;

    public static int position;

    public static boolean paletteChanged;

    public ColorStripForm() {
        super(Texts.get(11));
        paletteChanged = false;
        position = 0;
        // Must be set before any loadStrip call, because loadStrip sizes each strip from it.
        stripWidth = getWidth();
        // Indices 0 to 7 match the append order below, so get(selectedIndex) returns the strip
        // with that index.
        HighlightItem rainbow = new HighlightItem(this, loadStrip("/rainbow.png"), 0),
                red = new HighlightItem(this, loadStrip("/red.png"), 1),
                blue = new HighlightItem(this, loadStrip("/blue.png"), 2),
                green = new HighlightItem(this, loadStrip("/green.png"), 3),
                magenta = new HighlightItem(this, loadStrip("/magenta.png"), 4),
                cyan = new HighlightItem(this, loadStrip("/cyan.png"), 5),
                yellow = new HighlightItem(this, loadStrip("/yellow.png"), 6),
                grey = new HighlightItem(this, loadStrip("/grey.png"), 7);
        this.append(rainbow);
        this.append(red);
        this.append(blue);
        this.append(green);
        this.append(magenta);
        this.append(cyan);
        this.append(yellow);
        this.append(grey);
        // selectedIndex keeps its value from earlier instances, so get only succeeds while it
        // stays within 0 to 7.
        Main.display.setCurrentItem(this.get(selectedIndex));
    }

    /**
     * Reads a 1x255 pixel column, reverses it into a 255x1 row and
     * tiles that row into a strip 14 pixels high.
     */
    private static Image loadStrip(String path) {
        try {
            Image source = Image.createImage(path);
            int[] sourcePixels = new int[255];
            source.getRGB(sourcePixels, 0, 1, 0, 0, 1, 255);
            int length = 255;
            int columns = 1;
            int[] flippedPixels = new int[length * columns];
            int k = 0;
            while (k < length) {
                int w = 0;
                while (w < columns) {
                    // With one column, w stays 0, so pixel k lands at 254-k: pixel 0 goes to 254
                    // and pixel 254 goes to 0.
                    flippedPixels[(w + 1) * length - k - 1] = sourcePixels[k + w];
                    w++;
                }
                k++;
            }
            Image flippedSource = Image.createRGBImage(flippedPixels, 255, 1, true);
            Image strip = Image.createImage(stripWidth, 14);
            Graphics g = strip.getGraphics();
            int y = 0;
            while (y < strip.getHeight()) {
                // One row drawn per y fills all 14 rows.
                g.drawImage(flippedSource, 0, y, Graphics.TOP | Graphics.LEFT);
                y++;
            }
            return strip;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
