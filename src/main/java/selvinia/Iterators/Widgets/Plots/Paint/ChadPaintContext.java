package selvinia.Iterators.Widgets.Plots.Paint;

import java.awt.Color;
import java.awt.PaintContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Fills a raster with a three-colour linear gradient, where colour changes along p1→p2 (u) and
 * along p1→p3 (v). The colour model is always the default ARGB one.
 */
class ChadPaintContext implements PaintContext {
	static ColorModel xrgbmodel = new DirectColorModel(24, 0xff0000, 0x00ff00, 0x0000ff);
	static ColorModel xbgrmodel = new DirectColorModel(24, 0x0000ff, 0x00ff00, 0xff0000);
	static ColorModel cachedModel; 
	static WeakReference cached;

	/**
	 * Hands the cached raster over only when the model is the same object and the raster is at
	 * least w×h. The slot is then cleared, so two contexts never share one raster. Callers must
	 * fill only the w×h they asked for.
	 */
	static synchronized Raster getCachedRaster(ColorModel cm, int w, int h) {
		if (cm == cachedModel) {
			if (cached != null) {
				Raster ras = (Raster)cached.get();
				if (ras != null &&
						ras.getWidth() >= w &&
						ras.getHeight() >= h)
				{
					cached = null;
					return ras;
				}
			}
		}
		return cm.createCompatibleWritableRaster(w, h);
	}

	static synchronized void putCachedRaster(ColorModel cm, Raster ras) {
		if (cached != null) {
			Raster cras = (Raster)cached.get();
			if (cras != null) {
				int cw = cras.getWidth();
				int ch = cras.getHeight();
				int iw = ras.getWidth();
				int ih = ras.getHeight();
				if (cw >= iw && ch >= ih) {
					return;
				}
				// Keeps the larger-area raster. A cached 100x100 (10000) beats an incoming 120x40
				// (4800), but a cached 100x50 (5000) is replaced by an incoming 80x80 (6400).
				if (cw * ch >= iw * ih) {
					return;
				}
			}
		}
		cachedModel = cm;
		cached = new WeakReference(ras);
	}

	double x1;
	double y1;
	double dx1;
	double dy1;
	double dx2;
	double dy2;
	Color c1;
	Color c2;
	Color c3;
	ArrayList<ArrayList<Integer>> interp;
	Raster saved;
	ColorModel model;
	double ulen;
	double vlen;

	public ChadPaintContext(ColorModel cm,
			Point2D p1, Point2D p2, Point2D p3,
			AffineTransform xform, Color c1, Color c2, Color c3)
	{
		// First calculate and manage the user space coordinates of
		// the transformed unit vectors.
		// We want to keep the user space unit vectors coming from
		// the one shape and convert them to device space so that
		// we can map directly between (relative) device coordinate
		// pixel locations and (relative) distances along the unit
		// vectors.

		Point2D xvec = new Point2D.Double(1, 0);
		Point2D yvec = new Point2D.Double(0, 1);

		// The inverse's delta transform turns a one-pixel step in device x or y into user-space
		// units, so pixel offsets can become distances along u and v.
		try {
			AffineTransform inverse = xform.createInverse();
			inverse.deltaTransform(xvec, xvec);
			inverse.deltaTransform(yvec, yvec);
		} catch (NoninvertibleTransformException e) {
			// If the transform is not invertible then
			// our unit vectors will have collapsed down to zero
			// and our gradient will be constant anyway...
			xvec.setLocation(0, 0);
			yvec.setLocation(0, 0);
		}

		this.c1 = c1;
		this.c2 = c2;
		this.c3 = c3;
		double udx = p2.getX() - p1.getX();
		double udy = p2.getY() - p1.getY();
		double ulenSq = udx * udx + udy * udy;
		ulen = Math.sqrt(ulenSq);
		double vdx = p3.getX() - p1.getX();
		double vdy = p3.getY() - p1.getY();
		double vlenSq = vdx * vdx + vdy * vdy;
		vlen = Math.sqrt(vlenSq);
		if (ulenSq <= Double.MIN_VALUE && vlenSq <= Double.MIN_VALUE) {
			// Degenerate gradient: keep everything collapsed down to c1.
			dx1 = 0;
			dy1 = 0;
			dx2 = 0;
			dy2 = 0;
		} else {
			// Project the device space unit vectors onto the u and v
			// directions of the gradient. A zero-length direction stays constant.
			dx1 = ulen > 0 ? (xvec.getX() * udx + xvec.getY() * udy) / ulen : 0;
			dy1 = ulen > 0 ? (yvec.getX() * udx + yvec.getY() * udy) / ulen : 0;
			dx2 = vlen > 0 ? (xvec.getX() * vdx + xvec.getY() * vdy) / vlen : 0;
			dy2 = vlen > 0 ? (yvec.getX() * vdx + yvec.getY() * vdy) / vlen : 0;
		}
		// Device position of p1, the origin that getRaster measures tile offsets from.
		Point2D dp1 = xform.transform(p1, null);
		this.x1 = dp1.getX();
		this.y1 = dp1.getY();
		// Precalculate the colors where "r" is "axial" relative
		// and "s" is "radial" relative:
		// color = c1 + r(c2-c1) + s(c3-c1)
		int rgb1 = c1.getRGB();
		int rgb2 = c2.getRGB();
		int rgb3 = c3.getRGB();
		int a1 = (rgb1 >> 24) & 0xff;
		int r1 = (rgb1 >> 16) & 0xff;
		int g1 = (rgb1 >> 8) & 0xff;
		int b1 = (rgb1) & 0xff;
		int a2 = (rgb2 >> 24) & 0xff;
		int r2 = (rgb2 >> 16) & 0xff;
		int g2 = (rgb2 >> 8) & 0xff;
		int b2 = (rgb2) & 0xff;
		int a3 = (rgb3 >> 24) & 0xff;
		int r3 = (rgb3 >> 16) & 0xff;
		int g3 = (rgb3 >> 8) & 0xff;
		int b3 = (rgb3) & 0xff;
		int au = a2 - a1;
		int ru = r2 - r1;
		int gu = g2 - g1;
		int bu = b2 - b1;
		int av = a3 - a1;
		int rv = r3 - r1;
		int gv = g3 - g1;
		int bv = b3 - b1;

		// Table of interpolated colors over a 257x257 grid of r and s.
		model = ColorModel.getRGBdefault();
		interp = new ArrayList<ArrayList<Integer>>();
		for(int i=0;i<257;i++){
			interp.add(new ArrayList<Integer>());
		}
		for(int i=0;i<interp.size();i++){
				for (int j=0;j<257;j++){
					interp.get(i).add(0);
				}
		}
		for (int i = 0; i <= 256; i++) {
			for (int j = 0; j <= 256; j++) {
				float relu = (i/256.0f);
				float relv = (j/256.0f);
				
				int rgb = (((int)(a1+au*relu+av*relv))<<24) |
						(((int)(r1+ru*relu+rv*relv))<<16) |
						(((int)(g1+gu*relu+gv*relv))<<8) |
						(((int)(b1+bu*relu+bv*relv)));
				interp.get(i).set(j, rgb);
			}
		}
	}

	public void dispose() {
		if (saved != null) {
			putCachedRaster(model, saved);
			saved = null;
		}
	}

	public ColorModel getColorModel() {
		return model;
	}

	public Raster getRaster(int x, int y, int w, int h) {
		// User-space distance along u (urel) and along v (vrel) from p1 to the tile's top-left
		// pixel.
		double urel = (x - x1) * dx1 + (y - y1) * dy1;
		double vrel = (x - x1) * dx2 + (y - y1) * dy2;
		// The raster is reused across calls while it is at least w×h, and goes back to the shared
		// cache in dispose.
		Raster rast = saved;
		if (rast == null ||
				rast.getWidth() < w ||
				rast.getHeight() < h)
		{
			rast = getCachedRaster(model, w, h);
			saved = rast;
		}
		WritableRaster irast = (WritableRaster) rast;
		int off = 0;
		int adjust = 0;
		clipFillRaster(irast, off, adjust, w, h, urel, vrel, dx1, dy1);
		return rast;
	}
	
	void clipFillRaster(WritableRaster irast,
			int off, int adjust, int w, int h,
			double urel, double vrel, double dx, double dy)
	{
		int rgb1 = c1.getRGB();
		int rgb2 = c2.getRGB();
		int rgb3 = c3.getRGB();
		int a1 = (rgb1 >> 24) & 0xff;
		int r1 = (rgb1 >> 16) & 0xff;
		int g1 = (rgb1 >> 8) & 0xff;
		int b1 = (rgb1) & 0xff;
		int a2 = (rgb2 >> 24) & 0xff;
		int r2 = (rgb2 >> 16) & 0xff;
		int g2 = (rgb2 >> 8) & 0xff;
		int b2 = (rgb2) & 0xff;
		int a3 = (rgb3 >> 24) & 0xff;
		int r3 = (rgb3 >> 16) & 0xff;
		int g3 = (rgb3 >> 8) & 0xff;
		int b3 = (rgb3) & 0xff;

		// Channel change per user unit along each axis. With a1=0, a2=255 and ulen=100, au is
		// 2.55, so urel=50 gives alpha 127. A zero-length axis changes nothing.
		double au = ulen > 0 ? (a2 - a1)/ulen : 0;
		double ru = ulen > 0 ? (r2 - r1)/ulen : 0;
		double gu = ulen > 0 ? (g2 - g1)/ulen : 0;
		double bu = ulen > 0 ? (b2 - b1)/ulen : 0;
		double av = vlen > 0 ? (a3 - a1)/vlen : 0;
		double rv = vlen > 0 ? (r3 - r1)/vlen : 0;
		double gv = vlen > 0 ? (g3 - g1)/vlen : 0;
		double bv = vlen > 0 ? (b3 - b1)/vlen : 0;
		int alpha=(int)(a1+au*urel+av*vrel);
		int red=(int)(r1+ru*urel+rv*vrel);
		int green=(int)(g1+gu*urel+gv*vrel);
		int blue=(int)(b1+bu*urel+bv*vrel);
		
		for (int i = 0; i < h; i++) {
			for(int j=0;j<w;j++){
				// Offsets along u and v for this pixel
				double d1 = dx1 * j + dy1 * i;
				double d2 = dx2 * j + dy2 * i;
				alpha=(int)(a1+au*(urel+d1)+av*(vrel+d2));
				red=(int)(r1+ru*(urel+d1)+rv*(vrel+d2));
				green=(int)(g1+gu*(urel+d1)+gv*(vrel+d2));
				blue=(int)(b1+bu*(urel+d1)+bv*(vrel+d2));
				
				// Interpolation past p2 or p3 can exceed 255 and before p1 fall below 0, so both
				// ends are capped.
				if(alpha > 255){
					alpha = 255;
				} else if(alpha < 0){
					alpha = 0;
				}
				
				if(red > 255){
					red = 255;
				} else if(red < 0){
					red = 0;
				}
				
				if(blue > 255){
					blue = 255;
				} else if(blue < 0){
					blue = 0;
				}

				if(green > 255){
					green = 255;
				} else if(green < 0){
					green = 0;
				}		
				int[] colors = new int[4];
				colors[0]= red;
				colors[1]= green;
				colors[2]= blue;
				colors[3]= alpha;
				irast.setPixel(j, i, colors);
				off++;
			}
			off += adjust;
		}
	}
}
