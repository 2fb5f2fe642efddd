/*
 * Tests txrate by driving its private go entry point and helper methods through reflection. They
 * check what go prints and what it sends. A loopback DatagramSocket stands in for the target host.
 * Each run's printed text is captured by swapping System.out in the shared g_out buffer. The
 * live-chart test runs go on its own thread and ends that run by closing the window.
 */
import static org.junit.Assert.*;

import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class txrateTest {
	private static DatagramSocket g_rx; // stands in for the gateway, on loopback
	private static volatile ByteArrayOutputStream g_out; // what the current go() prints

	@BeforeClass public static void open() throws Exception {
		// Port 0 gives an ephemeral port, which args passes to every run.
		g_rx = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
		// Bounds receive to two seconds, so a run that sends nothing fails the test instead of
		// hanging it.
		g_rx.setSoTimeout(2000);
	}

	@AfterClass public static void close() { g_rx.close(); }

	/**
	 * Appends the port option and then the host, so the host is always the last argument, as the
	 * usage line expects.
	 */
	private static String[] args(String... a) {
		final String[] s = new String[a.length+2];
		System.arraycopy(a, 0, s, 0, a.length);
		s[a.length] = "-port:"+g_rx.getLocalPort();
		s[a.length+1] = "127.0.0.1";
		return s;
	}

	/**
	 * Reaches private methods with setAccessible. A failure inside the target surfaces as an
	 * InvocationTargetException.
	 */
	private static Object call(Object o, String sName, Class<?>[] types, Object... args) throws Exception {
		final Method m = txrate.class.getDeclaredMethod(sName, types);
		m.setAccessible(true);
		return m.invoke(o, args);
	}

	private static Field field(String sName) throws Exception {
		final Field f = txrate.class.getDeclaredField(sName);
		f.setAccessible(true);
		return f;
	}

	/** Runs go(args) as main does, on t, and returns what it printed. */
	private static String go(txrate t, String... args) throws Exception {
		final PrintStream out = System.out;
		// A fresh buffer is published before the call, so the live test's polling thread reads
		// only this run's output.
		g_out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(g_out, true));
		try {
			call(t, "go", new Class<?>[] {String[].class}, (Object) args);
		} finally {
			// Restored in finally, so a throwing run cannot leave later tests printing into a dead
			// buffer.
			System.setOut(out);
		}
		return g_out.toString();
	}

	@Test public void noHostPrintsUsage() throws Exception {
		final String s = go(new txrate());
		assertTrue(s, s.contains("txrate (TM) Version"));
		assertTrue(s, s.contains("txrate [-l:size] [-port:#] [-ms:#] [-debug:#] [-sndbuf:#] [-live] HOST"));
		assertTrue(s, s.contains("-live      displays a real-time chart"));
		assertFalse(s, s.contains("Running..."));
	}

	@Test public void speedTestPrintsEveryKey() throws Exception {
		final Map<String, String> m = new HashMap<>();
		for (String s : go(new txrate(), args("-l:200", "-ms:300")).split("\n")) {
			// Splits at the first '=' only, so values that contain '=' stay whole. Lines with no
			// key before '=' are skipped.
			final int i = s.indexOf('=');
			if (i > 0) m.put(s.substring(0, i), s.substring(i+1));
		}
		for (String k : "ipTarget nPort SO_SNDBUF nPacketSize msStartup msDuration msPushing nBytesSent txshape msMaxStall pStalled pContention txrate".split(" ")) {
			assertTrue(k+" in "+m, m.containsKey(k));
		}
		assertEquals("127.0.0.1", m.get("ipTarget"));
		assertEquals(""+g_rx.getLocalPort(), m.get("nPort"));
		// 300ms of run in 50ms slots gives 6 shape entries.
		assertEquals(6, m.get("txshape").split(" ").length); // one per 50ms slot
		assertTrue(Long.parseLong(m.get("nBytesSent")) > 0);

		final DatagramPacket p = new DatagramPacket(new byte[2000], 2000);
		g_rx.receive(p);
		assertEquals(200, p.getLength());
		final String sPeriod = "** network interface Tx speed test **";
		// The 200-byte payload holds the period text at least twice over.
		assertTrue(new String(p.getData(), 0, 200).startsWith(sPeriod+sPeriod));
	}

	@Test public void unknownOptionIsReportedAndTestRuns() throws Exception {
		final String s = go(new txrate(), args("-x", "-ms:100"));
		assertTrue(s, s.contains("??? -x"));
		assertTrue(s, s.contains("txrate="));
	}

	@Test public void debugPrintsSetup() throws Exception {
		final String s = go(new txrate(), args("-debug:1", "-ms:100"));
		assertTrue(s, s.contains("default SO_SNDBUF: "));
		assertTrue(s, s.contains("startup in "));
	}

	@Test public void liveShowsChartAndCloseEndsRun() throws Exception {
		for (String ms : new String[] {"-ms:300", "-ms:70"}) { // 70ms leaves a single slot
			final txrate t = new txrate();
			final Exception[] e = new Exception[1];
			// Cleared so the wait loop cannot match the previous iteration's "txrate=".
			g_out = null;
			final Thread th = new Thread(() -> {
				try { go(t, args("-live", ms)); } catch (Exception x) { e[0] = x; }
			});
			th.start();
			// Polls for up to about ten seconds, until go has printed its result.
			for (int i = 0; i < 100 && !(g_out != null && g_out.toString().contains("txrate=")); i++) Thread.sleep(100);
			final Frame f = (Frame) field("m_app").get(t);
			assertTrue(ms, f.isShowing() && t.isShowing());
			assertTrue(ms, ((String) field("m_info").get(t)).startsWith("TxRate:"));

			final BufferedImage img = new BufferedImage(t.getWidth(), t.getHeight(), BufferedImage.TYPE_INT_RGB);
			t.paint(img.getGraphics());
			boolean bBlue = false;
			for (int x = 0; x < img.getWidth(); x++) {
				for (int y = 0; y < img.getHeight(); y++) {
					final int rgb = img.getRGB(x, y) & 0xffffff;
					assertNotEquals(ms+" error text painted", 0xff0000, rgb);
					// Only a pure blue pixel in the top 40 rows counts as the header.
					bBlue |= y < 40 && rgb == 0x0000ff;
				}
			}
			assertTrue(ms+" header painted", bBlue);

			// This reaches AppFrame's listener, which disposes the frame. go then finishes, and
			// the join must succeed.
			f.dispatchEvent(new WindowEvent(f, WindowEvent.WINDOW_CLOSING));
			th.join(5000);
			assertFalse(ms, th.isAlive());
			assertNull(e[0]);
		}
	}

	@Test public void addSentSpreadsRunOverSlots() throws Exception {
		final Class<?>[] types = {long[].class, int.class, long.class, long.class, int.class};
		final long ms = 1000000L;
		final long[] l = new long[3];
		call(new txrate(), "addSent", types, l, 1000, 40*ms, 80*ms, 50);
		// 1000 bytes over 40–80ms: slot 0 (0–50ms) holds 10 of the 40ms, giving 250, and slot 1
		// holds the other 30ms, giving 750.
		assertArrayEquals(new long[] {250, 750, 0}, l);
		call(new txrate(), "addSent", types, l, 1000, 140*ms, 160*ms, 50); // half past the last slot
		// 140–160ms: the 10ms inside slot 2 (100–150ms) adds 500. The bytes past the last slot are
		// not kept.
		assertArrayEquals(new long[] {250, 750, 500}, l);
		call(new txrate(), "addSent", types, l, 1000, 60*ms, 60*ms, 50); // empty run
		assertArrayEquals(new long[] {250, 750, 500}, l);
	}

	@Test public void calcContentionIsUnusedShareOfPeak() throws Exception {
		final Class<?>[] types = {long[].class};
		// Peak 10 and mean 7.5 leave (10-7.5)/10 = 0.25 unused. All-zero slots count as fully
		// unused.
		assertEquals(0.25, (Double) call(new txrate(), "calcContention", types, new long[] {10, 5}), 1e-9);
		assertEquals(1.0, (Double) call(new txrate(), "calcContention", types, new long[] {0, 0}), 1e-9);
	}

	@Test public void calcStalledRoundsRunCountUp() throws Exception {
		final txrate t = new txrate();
		field("m_nNumStalls").set(t, 1);
		// With one stall, 2000ms expects 1/100, and 2010ms rounds the count up to 101.
		assertEquals(1/101.0, (Double) call(t, "calcStalled", new Class<?>[] {int.class}, 2010), 1e-12);
		assertEquals(1/100.0, (Double) call(t, "calcStalled", new Class<?>[] {int.class}, 2000), 1e-12);
	}

	@Test public void mapScalePicksNextStep() throws Exception {
		final Class<?>[] types = {double.class};
		final txrate t = new txrate();
		assertEquals(10, call(t, "mapScale", types, 0.0));
		assertEquals(20, call(t, "mapScale", types, 10.0)); // the -scale default floor is itself a step
		assertEquals(2000, call(t, "mapScale", types, 1999.9));
		assertEquals(2500, call(t, "mapScale", types, 2500.7));
	}

	@Test public void makeShapeScalesToBusiestSlot() throws Exception {
		final Class<?>[] types = {long[].class};
		// Each slot is a percent of the busiest slot, truncated: 1/3 gives 33. All-zero input
		// yields zeros, not a division by zero.
		assertArrayEquals(new int[] {33, 100, 0}, (int[]) call(new txrate(), "makeShape", types, new long[] {1, 3, 0}));
		assertArrayEquals(new int[] {0, 0}, (int[]) call(new txrate(), "makeShape", types, new long[] {0, 0}));
	}
}
