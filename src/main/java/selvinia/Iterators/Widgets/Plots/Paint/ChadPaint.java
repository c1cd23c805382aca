package selvinia.Iterators.Widgets.Plots.Paint;

import java.awt.Color;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;

/**
 * A three-colour linear gradient: c1 at p1, changing toward c2 along p1→p2 and toward c3 along
 * p1→p3. Java2D fills through a ChadPaintContext.
 */
public class ChadPaint implements Paint {
	Point2D p1;
	Point2D p2;
	Point2D p3;
	Color c1;
	Color c2;
	Color c3;

	public ChadPaint(Point2D p1, Color c1, Point2D p2, Color c2, Point2D p3, Color c3) {
		this.p1 = p1;
		this.c1 = c1;
		this.p2 = p2;
		this.c2 = c2;
		this.p3 = p3;
		this.c3 = c3;
	}

	public PaintContext createContext(ColorModel cm,
			Rectangle deviceBounds, Rectangle2D userBounds,
			AffineTransform xform, RenderingHints hints)
	{
		return new ChadPaintContext(cm, p1, p2, p3, xform, c1, c2, c3);
	}

	public int getTransparency() {
		int a = c1.getAlpha() & c2.getAlpha() & c3.getAlpha();
		return (a == 0xff) ? OPAQUE : TRANSLUCENT;
	}
}
