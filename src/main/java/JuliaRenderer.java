/*
 * Renders one escape-time Julia-style fractal into shared FractalCanvas arrays on each run. Every
 * fifth run takes a paired constant from the two tables, and other runs draw a random constant. A
 * random choice picks a fourth-, third- or second-power map. Pixels are filled column by column,
 * and each stores an iteration-derived byte in FractalCanvas.fractalIndices and the matching
 * FractalCanvas.palette colour in the caller's colors array, both indexed width*y+x.
 * FractalCanvas.mergeProgress reports the current column, and FractalCanvas.paused makes the loop
 * wait on the canvas passed in as lock.
 */
import java.util.Random;

public final class JuliaRenderer implements LabelledTask{
    private int width,height,offsetX,offsetY;
    private int[] colors=null;
    private Random random;
    private FractalCanvas lock;
    private int counter=0;
    
    /**
     * Entries pair by position with imagConstants, so both tables must keep the same length and
     * order.
     */
    private static double[] realConstants = new double[]{
	0.285,
	-0.70176,
	-0.835,
	-0.8,
	0.45,
	0.285,
	-0.73353936297108860,
	-0.68795784097286140,
	0.36439526716306503,
	-0.06154802397233261,
	-0.9686930154801822,
	-0.13294016625943095,
	0.5090113676583877,
	0.3282336102605503,
	-0.8112989657379808,
	-0.07810677114100717,
	0.10460433528168556,
	-0.7880604746087945,
	-0.2769758847713788,
	0.3800677006180453,
	0.5573589714854359,
	0.44699076732902765,
	-0.3138404276325881,
	0.3767193382319697,
	-0.8230329959469171,
	-0.9449254092262765,
	-0.8042950792079516,
	-0.7597052950320865
    };

    private static double[] imagConstants = new double[]{
	0.01,
	-0.3842,
	-0.2321,
	0.156,
	0.1428,
	0.0,
	0.01684654727495405,
	0.41650823295083617,
	-0.19765678249830199,
	0.8811560855421908,
	0.32075707068136095,
	0.8165748557756909,
	-0.035368008928358785,
	-0.33855795196060634,
	0.11569997824944533,
	0.8282027128583561,
	-0.6742651021505718,
	0.38181833462447956,
	0.9898314254124586,
	-0.0887466391145122,
	0.6144937825770402,
	-0.33554500477568405,
	0.6799085309664565,
	-0.02095837074367679,
	0.5158459258050511,
	0.08322367119603591,
	0.17783669919511735,
	0.11382129819647446
    };

    private double cx,zr,zi,zr2,zi2,cr,ci,mag2;
    private double scale,zoom;
    private int iter,x,y;
     private int maxIter;
    public JuliaRenderer(int width,int height,int offsetX,int offsetY,
		int colors[],
		Random random,
		FractalCanvas lock){
	this.lock=lock;
	this.width=width;
	this.height=height;
	this.offsetX=offsetX;
	this.offsetY=offsetY;
	this.colors=colors;
	this.random=random;
    }
	
    public final String getLabel(){
	return "Julia";
    }

    public final void run()
    {
	counter++;
	maxIter=150;
	zoom=90;
	scale=90;
	if(counter%5==0){
	    int pos=random.nextInt(realConstants.length);
	    cr=realConstants[pos];
	    ci=imagConstants[pos];
	}else{
	    if(random.nextInt(1)==0)
		cr=-random.nextDouble();
	    else
		cr=random.nextDouble();

	    // ci is negative when cr is positive, and non-negative otherwise.
	    if(cr>0)
		ci=-random.nextDouble();
	    else
		ci=random.nextDouble();
	}

	// 0 iterates z^4+c, 1 iterates z^3+c, and 2 to 4 iterate z^2+c.
	final int FORMULA=random.nextInt(5);

	for(x=0;x<width;x++){
	    FractalCanvas.mergeProgress=x;
	    // With scale 90, each 90 pixels span one unit: x = offsetX + 90 gives cx = 1.
	    cx=(x-offsetX)/scale;
	    for(y=0;y<height;y++){
		if(FractalCanvas.paused){
		    System.out.println("canceled,now wait");
		    synchronized(lock){
			try{
			// The flag is tested again under the lock so that a resume landing between the two
			// checks is not waited out; another thread must notify on lock to continue.
			if(FractalCanvas.paused) lock.wait();
			}catch(Exception ex){}
		    }
		    System.out.println("after wait");
		}
		zr=cx;
		zi=(y-offsetY)/zoom;
		mag2=0;
		// mag2 is the squared magnitude of z before the latest update, and the loop stops after at
		// most maxIter + 1 = 151 steps.
		for(iter=0;(mag2<=4 && iter<=maxIter);iter++){
		    zr2=zr*zr;
		    zi2=zi*zi;
		    switch(FORMULA){
			case 0:
			    zi=4F*zr*zi*(zr2-zi2)+ci;
			    zr=zr2*zr2-6F*zr2*zi2+zi2*zi2+cr;
			    break;
			case 1:
			    zr=zr2*zr-3F*zi2*zr+cr;
			    zi=zi*(3F*zr2-zi2)+ci;
			    break;
			case 2:
			    zi=2F*zr*zi+ci;
			    zr=zr2-zi2+cr;
			    break;
			default:
			    zi=2F*zr*zi+ci;
			    zr=zr2-zi2+cr;
		    }
		    mag2=zr2 + zi2;
		}//for
		
		int i=width*y+x;
	
		try{
		    // Escaped points spread their counts by ten: 30 iterations give 300 % 256 = 44.
		    if(mag2<=4) FractalCanvas.fractalIndices[i]=(byte)(iter%256);
		    else FractalCanvas.fractalIndices[i]=(byte)((iter*10)%256);
		}catch(Exception ex){
		    System.out.println("ERROR!:"+iter);
		}

		try{
		    // The byte cast makes counts 128 to 255 negative, so those read palette[b + 128]: a
		    // count of 200 is stored as -56 and reads palette[72].
		    if(FractalCanvas.fractalIndices[i]>=0)
			colors[i]=FractalCanvas.palette[FractalCanvas.fractalIndices[i]];
		    else colors[i]=FractalCanvas.palette[FractalCanvas.fractalIndices[i]+128];
		}catch(Exception ex){
		    ex.printStackTrace();
		    System.out.println("pos:"+i+", pos++:"+(i+128));
		}

	    }//for(int y=0;y<height;y++)
	}//for(int x=0;x<width;x++)
    }
}
