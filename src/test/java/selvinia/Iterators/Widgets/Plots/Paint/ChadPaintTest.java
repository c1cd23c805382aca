/*
 * Fills a 100×100 ARGB image with a ChadPaint and checks pixels at the gradient's anchor points,
 * exactly at p1 and within 5 per channel, with alpha 255, one pixel short of p2 or p3.
 */
package selvinia.Iterators.Widgets.Plots.Paint;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class ChadPaintTest {

	static void assertClose(Color expected, int argb) {
		Color c = new Color(argb, true);
		assertTrue(Math.abs(c.getRed() - expected.getRed()) <= 5
				&& Math.abs(c.getGreen() - expected.getGreen()) <= 5
				&& Math.abs(c.getBlue() - expected.getBlue()) <= 5
				&& c.getAlpha() == 255, c.toString());
	}

	@Test
	void fillsThreeColourGradient() {
		BufferedImage img = new BufferedImage(100, 100, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setPaint(new ChadPaint(new Point2D.Double(0, 0), Color.RED,
				new Point2D.Double(100, 0), Color.BLUE, new Point2D.Double(0, 100), Color.GREEN));
		g.fillRect(0, 0, 100, 100);
		// Pixel (0,0) lies on p1, so it must equal red exactly.
		assertEquals(Color.RED.getRGB(), img.getRGB(0, 0));
		// Column 99 is one step short of p2 at x=100, so blue is not reached exactly; hence the
		// tolerance in assertClose.
		assertClose(Color.BLUE, img.getRGB(99, 0));
		assertClose(Color.GREEN, img.getRGB(0, 99));

		// Before p1 along u: blue falls below 0 and red passes 255, both held at the ends.
		g.setPaint(new ChadPaint(new Point2D.Double(50, 0), Color.RED,
				new Point2D.Double(100, 0), Color.BLUE, new Point2D.Double(50, 100), Color.GREEN));
		g.fillRect(0, 0, 100, 100);
		// Here p1 is at x=50, so pixel (0,0) lies 50 units before it, yet it must still read
		// exactly red.
		assertEquals(Color.RED.getRGB(), img.getRGB(0, 0));
	}
}
