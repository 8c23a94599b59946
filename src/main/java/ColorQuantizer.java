/** This class implements Heckbert's median cut.
 */


public final class ColorQuantizer{
    private int [] histogram;  /* color histogram, first by RGB and then by index */
    private int [] pixelIndices;    /* sorted list of the occurring color keys */
    private LevelRange [] boxes;          /* list of boxes */
    private int [] pixels;                /* available pixels  */
    private int width,height;
    private byte [] palette;
    
    /**
     * Counts each pixel under its 15-bit key; pixels must hold at least width*height entries.
     */
    public ColorQuantizer(int [] pixels,int width,int height){
	this.pixels=pixels;
	this.width=width;
	this.height=height;
	histogram=new int[32768];
	for(int i=0;i<(width*height);i++){	    
	    final int key=toColorKey(this.pixels[i]);
	    histogram[key]++;
	}
    }
    
    /**
     * Keeps the top 5 bits of each channel: blue in bits 10-14, green in 5-9, red in 0-4, so
     * 0xFFFFFF gives 32767.
     */
    private static int toColorKey(final int pixel){
	//5bits per a color
	return (pixel&0xf8)<<7|(pixel&0xf800)>>6|(pixel&0xf80000)>>19;
    }

    public final int[] quantize(final int maxColors){
	palette=new byte[256*3];
	boxes=new LevelRange[256];
	pixelIndices=new int[32768];
	int boxIndex=0;
	LevelRange box=new LevelRange();

	int index=0;
	for(int i=0;i<=32767;i++){
	    if(histogram[i]!=0){
		pixelIndices[index++]=i;
		box.count+=histogram[i];
	    }
	}
	box.lower=0;
	// With no pixels upper is -1, below lower, so the start box spans nothing.
	box.upper=index-1;
	box.level=0;
	shrinkBox(box);
	boxes[boxIndex++]=box;
	while(boxIndex<maxColors){
            int lowestBox=255;
	    int splitIndex=-1;
	    // Splits the shallowest box holding more than one key; when none is left, fewer than
	    // maxColors colours come out.
	    for(int i=0;i<=boxIndex-1;i++){
		if (boxes[i].lower!=boxes[i].upper) {
                    if(boxes[i].level<lowestBox){
                        lowestBox=boxes[i].level;
			splitIndex=i;
		    }
                }
            }
	    if(splitIndex==-1) break;
            LevelRange splitBox=boxes[splitIndex];
	    final int rLength=splitBox.rmax-splitBox.rmin;
	    final int gLength=splitBox.gmax-splitBox.gmin;
	    final int bLength=splitBox.bmax-splitBox.bmin;
	    int primaryColor=0;
	    if(rLength>=gLength && rLength>=bLength) primaryColor=0;
	    if(gLength>=rLength && gLength>=bLength) primaryColor=1;
	    if(bLength>=rLength && bLength>=gLength) primaryColor=2;
	    
	    for(int i=splitBox.lower; i<=splitBox.upper;i++){
		final int color=pixelIndices[i];
		switch(primaryColor){
		    case 0:///red
			// Moves the chosen field into the top bits so the numeric sort orders by it, then the
			// second pass restores the layout.
			int newColor=(color&31)<<10|color>>5;
			pixelIndices[i]=newColor;
			break;
		    case 1://green
			newColor=((color>>5)&31)<<10|(color>>10)<<5|(color&31);
			pixelIndices[i]=newColor;
			break;
		}
	    }//for
	    quickSort(pixelIndices,splitBox.lower,splitBox.upper);
	    for(int i=splitBox.lower;i<=splitBox.upper;i++){
		final int color=pixelIndices[i];
		switch(primaryColor){
		    case 0:///red
			int newColor=(color>>10)|((color&0x3ff)<<5);
			pixelIndices[i]=newColor;
			break;
		    case 1://green
			newColor=((color>>5)&31)<<10|(color>>10)<<5|(color&31);
			pixelIndices[i]=newColor;
			break;
			
		}
	    }
	    int sum=0;
	    int i=splitBox.lower;
	    // Walks until half the box count is reached; stopping before upper keeps b2 non-empty.
	    for(; i<=splitBox.upper-1;i++){
		if(sum<splitBox.count/2)
		    sum+=histogram[pixelIndices[i]];
		else break;
	    }
	    
	    int median=i;
	    LevelRange b1=new LevelRange();
	    b1.lower=splitBox.lower;
	    // If the first key alone reaches half, median equals lower and b1 comes out empty with
	    // upper below lower.
	    b1.upper=median-1;
	    b1.count=sum;
	    b1.level=splitBox.level+1;
	    shrinkBox(b1);
	    boxes[splitIndex]=b1;
	    
            LevelRange b2=new LevelRange();
	    b2.lower=median;
	    b2.upper=splitBox.upper; 
	    b2.count=splitBox.count-sum;
	    b2.level=splitBox.level+1;
	    shrinkBox(b2);
	    boxes[boxIndex++]=b2;
	}//while

	final int paletteSize=boxIndex;

	//write palette 
	{
	    for(int entry=0;entry<=paletteSize-1;entry++){
		LevelRange entryBox=boxes[entry];
		float rSum=0,gSum=0,bSum=0;
		
		for(int i=entryBox.lower;i<=entryBox.upper;i++){
		    final int color=pixelIndices[i];
		    // Averages each field weighted by pixel count and scales the 5-bit value back to
		    // 0..248.
		    rSum+=(float)((color&31)<<3)*histogram[color];
		    gSum+=(float)((color>>2)&248)*histogram[color];
		    bSum+=(float)((color>>7)&248)*histogram[color];
		}//for(int i=entryBox.lower;i<=entryBox.upper;i++){
		int r2=(int)(rSum/entryBox.count);
		int g2=(int)(gSum/entryBox.count);
		int b2=(int)(bSum/entryBox.count);
		// Pure 248 grey is raised to full white, since shifting alone never reaches 255.
		if(r2==248 && g2==248 && b2==248){
		    r2=255;g2=255;b2=255;
		}
		// The palette is stored as red, green, blue per entry.
		palette[entry*3]=(byte)r2;
		palette[entry*3+1]=(byte)g2;
		palette[entry*3+2]=(byte)b2;
	    }//for
	}
	
	
	// Reuses the histogram as a key-to-palette-index table; counts are gone after this, so
	// quantize works only once per instance.
	for(int entry=0;entry<=(paletteSize-1);entry++){
	    LevelRange entryBox=boxes[entry];
	    for(int i=entryBox.lower;i<=entryBox.upper;i++)
		histogram[pixelIndices[i]]=entry;
	}
        //histogram now holds palette indices
	int mapping[]=new int[width*height];
	for(int i=0;i<width*height;i++){
	    final int key=toColorKey(pixels[i]);
	    mapping[i]=histogram[key];
	}
	return mapping;
    }

    public final byte[] getPalette(){
	return palette;
    }

    private void shrinkBox(LevelRange lb){
        int rMin=255, rMax=0;
        int gMin=255, gMax=0;
        int bMin=255, bMax=0;
        
        for(int i=lb.lower;i<=lb.upper;i++){
            final int p=pixelIndices[i];
            // The low field is scaled to 0..248 and stored as rmin and rmax.
            final int r=(p&31)<<3;
            final int g=((p>>2)&248);
            final int b=((p>>7)&248);
	    if(r>rMax) rMax=r;
            if(r<rMin) rMin=r;
            if(g>gMax) gMax=g;
            if(g<gMin) gMin=g;
            if(b>bMax) bMax=b;
            if(b<bMin) bMin=b;
        }
	lb.rmin=rMin;lb.rmax=rMax;lb.gmin=gMin;lb.gmax=gMax;
	
        lb.bmin=bMin;lb.bmax=bMax;

    }

    private void quickSort( int[] a, int lo0, final int hi0) {
	{    int lo = lo0;
	     int hi = hi0;
	    // Ranges of one element or fewer are already sorted.
	    if (hi0 > lo0) {
		/* Arbitrarily establishing partition element as the midpoint of
		 * the array. */
		int mid = (lo0 + hi0) / 2;
		int partition = a[mid];
		while (lo <= hi) {
		    /* find the first element that is greater than or equal to 
		     * the partition element starting from the left Index. */
		    while (lo < hi0 && a[lo] < partition)
			++lo;

		    /* find an element that is smaller than or equal to 
		     * the partition element starting from the right Index. */
		    while (hi > lo0 && a[hi] > partition)
			--hi;
		    // if the indexes have not crossed, swap.
		    if (lo <= hi) {
			int temp=a[lo];
			a[lo]=a[hi];
			a[hi]=temp;
			++lo;
			--hi;
		    }
		}

		/* If the right index has not reached the left side of array
		 * must now sort the left partition. */
		if (lo0 < hi)
		    quickSort( a, lo0, hi);

		/* If the left index has not reached the right side of array
		 * must now sort the right partition. */
		if (lo < hi0)
		    quickSort(a, lo, hi0);

	    }
	}
	
    }
	
}
