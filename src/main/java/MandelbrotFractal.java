/*
 * Renders one Mandelbrot frame per run into the shared pixel buffer and FractalCanvas index
 * buffer, then chooses where the next run will zoom. The first run draws the starting view. Each
 * later run halves the span around the pixel that the previous run stored in selection. While it
 * renders, it waits on the canvas whenever FractalCanvas.paused is set, and it reports the current
 * column through FractalCanvas.mergeProgress.
 */
import java.util.Random;

public final class MandelbrotFractal implements LabelledTask
{
	private int width;
	private int height;
	/**
	 * The pixel column and row that the next run zooms around, written by the edge search at the
	 * end of run.
	 */
	private int[] selection = new int[] {
	        0, 0
	};
	private boolean reset;
	private FractalCanvas canvas = null;
	private Random random;
	private double minX, maxX, minY, maxY, zoom;
	private int maxIterations;
	private int pixels[] = null;

	public MandelbrotFractal(int w, int h, int[] pix, Random r, FractalCanvas c)
	{
		canvas = c;
		width = w;
		height = h;
		pixels = pix;
		random = r;
		minX = -2.333166;
		maxX = 1.000166;
		minY = -1.250000;
		maxY = 1.250000;
		reset = true;
	}

	public final String getLabel()
	{
		return "Mandelbrot";
	}

	/**
	 * The fallback view used when the edge search finds nothing; the next run halves this view
	 * around whatever selection still holds.
	 */
	private synchronized void resetView()
	{
		minX = -2.000000;
		maxX = 0.500000;
		minY = -1.000000;
		maxY = 1.000000;
		zoom = 1.000000;
	}

	public final void run()
	{
		if (reset) {
			minX = -2.333166;
			maxX = 1.000166;
			minY = -1.250000;
			maxY = 1.250000;
			zoom = 1.0;
		}
		if (reset) {
			reset = false;
		} else {
			zoom /= 2.0;
			int handX = selection[0];
			int handY = selection[1];
			// each run halves the current span; zoom keeps the total since the last reset
			double lengthX = (maxX - minX) / 2.0;
			double lengthY = (maxY - minY) / 2.0;
			// Pixel rows grow downward while maxY is the top edge, so y is flipped here. Example:
			// with a span of 3.333332 and handX at width/2, startX is minX + 1.666666, and the new
			// 1.666666-wide span is centred on that point.
			double startX = minX + handX * (maxX - minX) / width;
			double startY = maxY - handY * (maxY - minY) / height;
			minX = startX - lengthX / 2.0;
			maxY = startY + lengthY / 2.0;
			minY = maxY - lengthY;
			maxX = minX + lengthX;
		}

		maxIterations = 60;
		double incrementX = ((maxX - minX) / width);
		double incrementY = ((maxY - minY) / height);
		// Starts one step to the left so that the increment at the top of the column loop puts
		// column 0 exactly on minX.
		double cx = minX - incrementX;
		double cy;
		byte colorOffset = (byte) random.nextInt(256);
		for (int x = 0; x < width; x++) {
			FractalCanvas.mergeProgress = x;
			cx += incrementX;

			for (int y = 0; y < height; y++) {
				if (FractalCanvas.paused) {
					synchronized (canvas) {
						try {
							if (FractalCanvas.paused) canvas.wait();
						} catch (Exception e) {
						}
					}
				}
				cy = maxY - (incrementY * y);
				double xN = cx;
				double yN = cy;
				int i = 0;

				while (i < maxIterations && xN < 500 && xN > -500 && yN < 500 && yN > -500) {
					double nextXN = ((xN * xN) - (yN * yN) + cx);
					double nextYN = ((2 * xN * yN) + cy);
					xN = nextXN;
					yN = nextYN;
					i++;
				}

				int bufferIndex = (width * y) + x;
				// Points that never escape share this frame's random index. Others get i*10
				// wrapped to a byte: i=15 gives 150, which is stored as -106.
				if (i >= maxIterations) {
					FractalCanvas.fractalIndices[bufferIndex] = colorOffset;
				} else {
					FractalCanvas.fractalIndices[bufferIndex] = (byte) ((i * 10) % 256);
				}
				// Negative indices are shifted up by 128, so -106 reads palette[22], and only
				// entries 0 to 127 are ever read.
				if (FractalCanvas.fractalIndices[bufferIndex] >= 0) {
					pixels[bufferIndex] = FractalCanvas.palette[FractalCanvas.fractalIndices[bufferIndex]];
				} else {
					pixels[bufferIndex] = FractalCanvas.palette[FractalCanvas.fractalIndices[bufferIndex] + 128];
				}
			}
		}

		// Looks for a pixel whose left and right neighbours share a colour it lacks, which marks a
		// boundary worth zooming into; it tries up to ten random rows.
		boolean foundAreaOfInterest = false;
		int edgeDetectTrys = 10;
		while (!foundAreaOfInterest) {
			if (edgeDetectTrys == 0) {
				resetView();
				break;
			}

			int y = random.nextInt(height);

			int baseIndex = y * width;
			for (int x = 1; x < width - 1 && !foundAreaOfInterest; x++) {
				int leftRGB = pixels[baseIndex + (x - 1)];
				int midRGB = pixels[baseIndex + (x)];
				int rightRGB = pixels[baseIndex + (x + 1)];
				if (leftRGB == rightRGB && (midRGB != rightRGB)) {
					foundAreaOfInterest = true;
					selection[0] = x;
					selection[1] = y;
				}
			}

			edgeDetectTrys--;
		}
	}
}
