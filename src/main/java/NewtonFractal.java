/*
 * Renders a randomly chosen iterative fractal into the caller's pixel array, one column at a time.
 * run uses the shared Random to pick one of four formula variants. Each variant iterates every
 * pixel from its scaled coordinates until the squared step is at most 0.00001 or 61 steps have
 * passed. It then stores a byte colour index in FractalCanvas.fractalIndices and the matching
 * FractalCanvas.palette colour in pixels. The column index is published in
 * FractalCanvas.mergeProgress, and while FractalCanvas.paused is set the worker waits on the owner
 * canvas's monitor.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class NewtonFractal implements LabelledTask
{
	private int[] pixels = null;
	private Random random;
	/**
	 * originX and originY are the pixel position that maps to coordinate zero.
	 */
	private int width, height, originX, originY;
	private int iteration, x, y, maxIterations;
	private double startRe, re, im, prevRe, prevIm, powRe, powIm, derivative, error;
	private double scaleX, scaleY;
	private FractalCanvas owner;

	/**
	 * pix and FractalCanvas.fractalIndices must each hold at least w*h entries, since both are
	 * indexed as width*y + x.
	 */
	public NewtonFractal( int w, int h, int ox, int oy, int[] pix, Graphics g, Random rand, FractalCanvas o )
	{
		owner = o;
		width = w;
		height = h;
		originX = ox;
		originY = oy;
		pixels = pix;
		random = rand;
	}

	public String getLabel()
	{
		return "Newton";
	}

	public void run()
	{
		// nextInt(4) gives 0 to 3: cases 0 to 2 use fixed formula families with random switches,
		// and case 3 uses renderCustom.
		switch( random.nextInt(4) ) {
		case 0: maxIterations = 60;
				// One random scale of 0 to 299 pixels per unit serves both axes; a larger value
				// zooms in.
				scaleX = scaleY = random.nextInt( 300 );
				// Each axis independently uses either the square (1) or the cube (3) of its
				// previous value.
				int reR = random.nextInt(2) == 0 ? 1 : 3;
				int imR = random.nextInt(2) == 0 ? 1 : 3;
				// Shared colour index for every pixel that fails to converge.
				byte col = (byte) random.nextInt( 256 );
				for( x = 0; x < width; x++ ) {
					// Published before each column so the canvas can follow progress.
					FractalCanvas.mergeProgress = x;
					startRe = (x - originX) / scaleX;
					for( y = 0; y < height; y++ ) {
						re = startRe;
						im = (y - originY) / scaleY;
						error = 1.0;
						iteration = 0;
						// Stops once the squared distance between successive points is at most
						// 0.00001, or after 61 steps, since iteration runs from 0 to 60.
						while( error > 0.00001 && iteration <= maxIterations ) {
							prevRe = re;
							prevIm = im;
								powRe = reR == 1 ? prevRe * prevRe : prevRe * prevRe * prevRe;
								powIm = imR == 1 ? prevIm * prevIm : prevIm * prevIm * prevIm;
								derivative = 3.0 * (powRe*powRe + 2.0*powRe*powIm + powIm*powIm) * startRe;
								re = (powRe - powIm) / derivative + 2.0 * prevRe / 3.0;
								im = 2.0 * prevIm / 3.0 - 2.0 * prevRe * prevIm / derivative;
								error = (re - prevRe)*(re - prevRe) + (im - prevIm)*(im - prevIm);
							iteration++;
						}
						// The flag is checked again inside the owner's monitor before waiting. The
						// worker stays blocked until something notifies the owner, and any
						// exception just lets it continue.
						if( FractalCanvas.paused ) synchronized( owner ) { try { if( FractalCanvas.paused ) owner.wait(); } catch( Exception ex ) { } }
						int e = width * y + x;
						// A converged pixel gets iteration*10 mod 256, so 5 steps give 50; a pixel
						// that never converges gets col.
						if( error > 0.00001 )
							FractalCanvas.fractalIndices[e] = col;
						else
							FractalCanvas.fractalIndices[e] = (byte) (iteration * 10 % 256);
						// A byte cast above 127 turns negative, so 128 is added. For example, 13
						// steps give 130, stored as -126, which reads palette entry 2. Both
						// branches stay within entries 0 to 127.
						if( FractalCanvas.fractalIndices[e] >= 0 )
							pixels[ e ] = FractalCanvas.palette[ FractalCanvas.fractalIndices[e] ];
						else	//handle negative array indexes when byte is negative
							pixels[ e ] = FractalCanvas.palette[ FractalCanvas.fractalIndices[e] + 128 ];
					}
				}
			break;
		case 1: maxIterations = 60;
				scaleX = scaleY = random.nextInt( 300 );
				// Case 1 uses squares or fourth powers per axis, and q picks one of two
				// denominators.
				reR = random.nextInt(2) == 0 ? 1 : 2;
				imR = random.nextInt(2) == 0 ? 1 : 2;
				int q = random.nextInt(2) == 0 ? 1 : 2;
				col = (byte) random.nextInt( 256 );
				for( x = 0; x < width; x++ ) {
					FractalCanvas.mergeProgress = x;
					startRe = (x - originX) / scaleX;
					for( y = 0; y < height; y++ ) {
						error = 1.0;
						re = startRe;	//load x and y coordinates
						im = (y - originY) / scaleY;
						iteration = 0;
						while( error > 0.00001 && iteration <= maxIterations ) {
							prevRe = re;
							prevIm = im;
							double re2 = prevRe*prevRe, im2 = prevIm*prevIm;
							double reP = reR == 1 ? re2*re2 : re2;
							double imP = imR == 1 ? im2*im2 : im2;
							if( q == 1 )
								derivative = 4.0 * ( reP*re2 + im2*10.0 + re2*8.0*imP + imP );
							else
								derivative = 4.0 * ( reP*re2 + 3.0*reP*im2 + 3.0*re2*imP + im2*imP );
							re = prevRe*( re2 - im2*3.0 ) / derivative + 3.0*prevRe/4.0;
							im = 3.0*prevIm/4.0 - prevIm*( re2*3.0 - im2 ) / derivative;
							error = (re-prevRe)*(re-prevRe) + (im-prevIm)*(im-prevIm);
							iteration++;
						}
						if( FractalCanvas.paused ) synchronized( owner ) { try { if( FractalCanvas.paused ) owner.wait(); } catch( Exception ex ) { } }
						int e = width * y + x;
						if( error > 0.00001 )
							FractalCanvas.fractalIndices[e] = col;
						else
							FractalCanvas.fractalIndices[e] = (byte) (iteration * 10 % 256);
						if( FractalCanvas.fractalIndices[e] >= 0 )
							pixels[ e ] = FractalCanvas.palette[ FractalCanvas.fractalIndices[e] ];
						else
							pixels[ e ] = FractalCanvas.palette[ FractalCanvas.fractalIndices[e] + 128 ];
					}
				}
			break;
		case 2: maxIterations = 60;
				scaleX = scaleY = random.nextInt( 300 );
				reR = random.nextInt(2) == 0 ? 1 : 2;
				imR = random.nextInt(2) == 0 ? 1 : 2;
				q = random.nextInt(2) == 0 ? 1 : 2;
				// s selects whether the imaginary-only term of the denominator gets an extra
				// square.
				int s = random.nextInt(2) == 0 ? 1 : 2;
				col = (byte) random.nextInt( 256 );
				for( x = 0; x < width; x++ ) {
					FractalCanvas.mergeProgress = x;
					startRe = (x - originX) / scaleX;
					for( y = 0; y < height; y++ ) {
						re = startRe;	//load x and y coordinates
						im = (y - originY) / scaleY;
						error = 1.0;
						iteration = 0;
						while( error > 0.00001 && iteration <= maxIterations ) {
							prevRe = re;
							prevIm = im;
							double re2 = prevRe*prevRe, im2 = prevIm*prevIm;
							double re4 = re2*re2, im4 = im2*im2;
							double reP = reR == 1 ? re4*re2 : re4;
							double imP = imR == 1 ? im4*im2 : im4;
							double reQ = q == 1 ? reP*re2 : reP;
							double imS = s == 1 ? imP*im2 : imP;
							derivative = 5.0 * (reQ + 4.0 * reP * im2
											+ re4 * 6.0 * im4
												+ re2 * 4.0 * imP
													+ imS);
							re = (re4 - re2 * 6.0 * im2 + im4) / derivative + 4.0 * prevRe / 5.0;
							im = 4.0 * prevIm / 5.0 - 4.0 * prevRe * prevIm * (re2 - im2) / derivative;
							error = (re-prevRe)*(re-prevRe) + (im-prevIm)*(im-prevIm);
							iteration++;
						}
						if( FractalCanvas.paused ) synchronized( owner ) { try { if( FractalCanvas.paused ) owner.wait(); } catch( Exception ex ) { } }
						int e = width * y + x;
						if( error > 0.00001 ) {
							FractalCanvas.fractalIndices[e] = col;
							pixels[ width*y + x ] = FractalCanvas.palette[ 255 ];
						}
						else
							FractalCanvas.fractalIndices[e] = (byte) (iteration * 10 % 256);
						// Same byte-to-palette mapping as in case 0.
						if( FractalCanvas.fractalIndices[e] >= 0 )
							pixels[ e ] = FractalCanvas.palette[ FractalCanvas.fractalIndices[e] ];
						else	//handle negative array indexes when byte is negative
							pixels[ e ] = FractalCanvas.palette[ FractalCanvas.fractalIndices[e] + 128 ];
					}
				}
			break;
		case 3: renderCustom();
			break;
		default:
				renderCustom();
			break;
		}
	}

	/**
	 * Scales by image size instead of a random factor, so each axis spans one unit across the
	 * image.
	 */
	private void renderCustom()
	{
		maxIterations = 60;
		// w lies in (-1, 0] and h in [0, 1), fixed for the whole image.
		double w = -random.nextDouble(), h = random.nextDouble();
		byte col = (byte) random.nextInt( 256 );
		for( int a = 0; a < width; a++ ) {
			FractalCanvas.mergeProgress = a;
			startRe = (double) (a - originX) / width;
			for( int b = 0; b < height; b++ ) {
				error = 1.0;
				re = startRe;
				im = (double) (b - originY) / height;
				iteration = 0;
				while( error > 0.00001 && iteration <= maxIterations ) {
					prevRe = re;
					prevIm = im;
					// Each mask is 1.0 while its coordinate lies strictly between -1 and 1 and 0.0
					// otherwise, and it switches off the update terms it multiplies.
					double min1 = prevRe < 1.0 && prevRe > -1.0 ? 1.0 : 0.0;
					double min2 = prevIm < 1.0 && prevIm > -1.0 ? 1.0 : 0.0;
					double a1 = w*prevRe;
					double b1 = h*prevIm;
					double a2 = w*prevIm;
					double b2 = h*prevRe;
					// From (2, 3) both masks are 0, so the point jumps to (0, 0) with error 13.
					// The next step stays at (0, 0) with error 0 and stops after 2 iterations,
					// giving index 20.
					re = a1*min1 - a2*min2 - b2*min2 - b1*min1;
					im = a1*min2 + a2*min1 + b2*min1 - b1*min2;
					error = (prevRe-re)*(prevRe-re) + (prevIm-im)*(prevIm-im);
					iteration++;
				}
				// Same pause handling as in run.
				if( FractalCanvas.paused ) synchronized( owner ) { try { if( FractalCanvas.paused ) owner.wait(); } catch( Exception ex ) { } }
				int e = width * b + a;
				if( error > 0.00001 )
					FractalCanvas.fractalIndices[e] = col;
				else
					FractalCanvas.fractalIndices[e] = (byte) (iteration * 10 % 256);
				if( FractalCanvas.fractalIndices[e] >= 0 )
					pixels[ e ] = FractalCanvas.palette[ FractalCanvas.fractalIndices[e] ];
				else	//handle negative array indexes when byte is negative
					pixels[ e ] = FractalCanvas.palette[ FractalCanvas.fractalIndices[e] + 128 ];
			}
		}
	}
}
