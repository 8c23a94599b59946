import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet
{

    public static Display display;
    public static Main midlet;
    public static MenuList menu;
    public static FractalCanvas canvas;

    /**
     * State is loaded before the menu and canvas are built, so both are created after
     * ColorStripForm.selectedIndex has been restored. Any exception is only printed, leaving later
     * fields null.
     */
    public Main()
    {
        try {
            display = Display.getDisplay(this);
            midlet = this;
            AppUtils.loadState();
            menu = new MenuList();
            canvas = new FractalCanvas();
            show(canvas);
        } catch( Exception ex ) {
            ex.printStackTrace();
        }
    }

    /**
     * Calls setCurrent only when the shown screen would actually change.
     */
    public static void show( Displayable d )
    {
        if( display.getCurrent() == d )
            return;
        display.setCurrent( d );
    }

    /**
     * Lifecycle callbacks are left empty because all setup happens once in the constructor.
     */
    public void startApp()
    { }

    public void pauseApp()
    { }

    /**
     * Saving here bumps the stored run count, so it counts clean exits only.
     */
    public void destroyApp( boolean unconditional )
    {
        AppUtils.saveState();
        notifyDestroyed();
    }

}
