/*
 * Shares one offscreen image among components for flicker-free painting. A component's paint calls
 * go, which claims the image if it is free, has the component paint into it over its visible,
 * clipped area, and copies that area to the screen. If another component holds the image, go waits
 * up to 333 ms, then fills the background and returns true so the caller paints directly. g_owner
 * and g_image are shared state guarded by g_lock.
 */
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;

public class DoubleBuffer {
	private static Lock g_lock = new Lock();

	private static Component g_owner = null;
	private static Image g_image;

	private DoubleBuffer() {
	}

	private static Rectangle compRectParentClipped(Component c) {
		final Point p = c.getLocation();
		final Dimension s = c.getSize();

		// Gives the component's bounds in its own coordinates, cut to the parent's area. A
		// component at (-10,0), size 100x50, in an 80x50 parent gives (10,0,80,50).
		return new Rectangle(0, 0, s.width, s.height).intersection(new Rectangle(new Point(-p.x, -p.y), c.getParent().getSize()));
	}

	//	returns true if the caller should paint for itself - otherwise, painting is done.
	public static boolean go(final Component owner, final Graphics g) {
		boolean bBufferBusy = true;

		synchronized (g_lock) {
			// owner.paint(offscreen) below calls back in here; returning true makes it paint
			// straight into the offscreen image.
			if (owner == g_owner) {
				return true;
			} else if (g_owner != null) {
				G.wait(g_lock, 333);
			}
			if (g_owner == null) {
				g_owner = owner;
				bBufferBusy = false;
			}
		}
		if (bBufferBusy) {
			final Dimension size = owner.getSize();

			g.setColor(owner.getBackground());
			g.fillRect(0, 0,
					size.width,
					size.height);
			g.setColor(owner.getForeground());

			return true;
		} else {
			try {
				final Image image = g_image;
				final Rectangle crClip = g.getClipBounds();
				final Rectangle oRect = compRectParentClipped(owner);
				final Rectangle oPaintRect = (crClip != null ? crClip.intersection(oRect) : oRect);
				final int x1 = oPaintRect.x;
				final int y1 = oPaintRect.y;
				final int w = Math.max(1, oPaintRect.width);
				final int h = Math.max(1, oPaintRect.height);
				final int iw = (image != null) ? image.getWidth(null) : 0;
				final int ih = (image != null) ? image.getHeight(null) : 0;

				// The image only grows, per dimension: a 200x100 image that must hold 150x120
				// becomes 200x120.
				if (image == null || (w > iw) || (h > ih)) {
					g_image  = owner.createImage(Math.max(w, iw), Math.max(h, ih));
				}

				final Graphics offscreen = g_image.getGraphics();

				offscreen.setFont(g.getFont());
				offscreen.setClip(0,0,w,h);
				offscreen.translate(-x1, -y1); //	owner paints in its own coordinates
				offscreen.setColor(owner.getBackground()); //	fill with proper background color
				offscreen.fillRect(x1, y1, w, h); //	fill with proper background color
				offscreen.setColor(g.getColor());
				try {
					owner.paint(offscreen);
				} finally {
					offscreen.dispose();
				}
				g.drawImage(g_image, x1, y1, x1+w, y1+h, 0,0, w, h, null);
			} catch (Exception e) {
				e.printStackTrace();
				g_image = null;
				{
					g.setColor(Color.red);
					g.drawString(e.toString(), 2, g.getFontMetrics().getHeight());
				}
				return false;
			} finally {
				// The buffer is released in finally, so a paint that throws does not hold it;
				// notify wakes one waiting painter.
				synchronized (g_lock) {
					g_owner = null;
					G.notify(g_lock);
				}
			}
			return false;
		}
	}
}
