/*
 * A focusable form item that draws one image in a box 20 pixels taller than the image; when
 * focused it lays a tinted highlight strip under the image and a border around the box. The strip
 * is built once for the class from a resource of per-column alpha bytes, tinted with the display's
 * highlighted-background colour. Traversal records the item's index in ColorStripForm.position and
 * wraps focus from the last form item to the first and back.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HighlightItem
    extends CustomItem {

    /**
     * Built when the class loads, so Main.display must already be set by then; a read failure
     * leaves it null.
     */
    private static Image highlightImage =
	    loadHighlightImage("/alpha.dat",40);
    private ColorStripForm form;
    private Image image;
    private int imageY, imageAnchor;
    private int index;	
    private int itemWidth;
    private int itemHeight;    
    private int scrollOffset;
    private boolean focused;

    public HighlightItem(ColorStripForm form, Image image,int id) {
	super("");
	this.form= form;
	this.image=image;
	this.index=id;
	focused=false;
	itemWidth=this.form.getWidth();
	itemHeight=this.image.getHeight()+20;
	imageAnchor = Graphics.TOP | Graphics.LEFT;
	scrollOffset = 0;
	// Centres the image vertically: for a 30-pixel image the item is 50 high and imageY is 25 - 15
	// = 10.
	imageY = itemHeight >> 1;
	imageY -= this.image.getHeight() >> 1;
    }

    protected final int getMinContentWidth() {
	return itemWidth;
    }

    protected final int getMinContentHeight() {
	return itemHeight;
    }

    protected final int getPrefContentWidth(final int width) {
	return itemWidth;
    }

    protected final int getPrefContentHeight(final int height) {
	return itemHeight;
    }

    protected final boolean traverse(final int dir,
				     final int viewportWidth,
				     final int viewportHeight,
				     final int[] visibleRect_inout) {

	ColorStripForm.position=index;
	// The first call after focus arrives only takes the focus and keeps it; later calls handle
	// moves within the item.
	if (!focused) {
	    focused=true;
	    return true;
	}
	//wrap-around index
	
	if(dir==Canvas.DOWN && this.form.size()-1==index){
	    Main.display.setCurrentItem(form.get(0));
	    return true;
	}
	
	if(dir==Canvas.UP && index==0){
	    Main.display.setCurrentItem(form.get(form.size()-1));
	    return true;
	}
	
	// Returning false lets the form pass focus to the neighbouring item.
	return false;
    }

    protected final void traverseOut() {
	ColorStripForm.position=index;
	focused=false;
    }

    public final void paint(Graphics g, int w, int h) {
	if (focused) {
	    // Drawn before the item image so the strip sits underneath it.
	    g.drawImage(highlightImage,0,0,Graphics.TOP|Graphics.LEFT);
	}
	if (image!=null) {
	    g.drawImage(image,0,imageY,imageAnchor);
	}
	if (focused) {
	    g.setColor(Main.display.getColor(Display.COLOR_BORDER));
	    g.drawRect(0,0,itemWidth-1,itemHeight-1);
	}
    }


    private static Image loadHighlightImage(String fileName,int height) {
	    Image img=null;
	 DataInputStream in= new DataInputStream(new Object().getClass().getResourceAsStream(fileName));
	    try {
		try {
		final int WIDTH=in.readInt();
		// stored height is skipped; the requested height is used instead
		in.readInt();
		final int data[]=new int[WIDTH*height];
		int highlight=0xffffff&(Main.display.getColor(Display.COLOR_HIGHLIGHTED_BACKGROUND));
		int line[]=new int[WIDTH];
		for (int i = 0; i <WIDTH; i++) {
		    int p=in.readByte();
		    // Each stored byte becomes the alpha of one column over the highlight RGB; the 0xff
		    // mask stops a negative byte from spreading sign bits into the colour.
		    line[i]=(p&0xff)<<24|highlight;
		}
		
		// Every row is a copy of the same line, so the alpha changes only across the width.
		for (int i = 0; i < data.length; i+=WIDTH) {
		    System.arraycopy(line,0,data,i,WIDTH);
		}
		img= Image.createRGBImage(data,WIDTH,height,true);
		} catch(IOException ex){
		    ex.printStackTrace(); 
		}
		finally{
		    // The outer catch takes any IOException from close, so the method still returns
		    // whatever image was built.
		    in.close();
		    }

	    }
	    catch (IOException e) {}
	return img;
	
    }
}
