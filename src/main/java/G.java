/**
 * Static helpers: debug printing gated by g_debug, and a millisecond clock from nanoTime. The
 * sleep, wait and notify wrappers take the object's monitor themselves and print exceptions
 * instead of throwing them. s2b copies the low byte of each char. replace substitutes occurrences
 * left to right, recursing on the rest of the string after each match.
 */
public class G {
	public static boolean g_debug = false;

	public static void dout(final String s) {
		if (g_debug) {
			System.out.print("["+s+"]");
			System.out.flush();
		}
	}

	public static long tick() {
		return System.nanoTime()/1000000;
	}

	public static void sleep(final long ms) {
		try {
			Thread.sleep(ms);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void notify(final Object o) {
		try {
			synchronized (o) {
				o.notify();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void wait(final Object o, final long ms) {
		try {
			synchronized (o) {
				o.wait(ms);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static byte[] s2b(final String string) {
		final byte[] b = new byte[string.length()];

		string.getBytes(0, b.length, b, 0);
		return b;
	}

	public static String replace(final String sS, final String sFind, final String sWith) {
		int i = sS.indexOf(sFind);

		return (i < 0) ? sS : sS.substring(0,i)+sWith+replace(sS.substring(i+sFind.length()), sFind, sWith);
	}
}
