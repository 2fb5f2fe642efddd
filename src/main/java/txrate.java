/*
 * Measures how fast UDP packets can be sent to one host. A non-blocking DatagramChannel repeatedly
 * writes the same packet in runs of about 20 ms. A startup phase sends until at least SO_SNDBUF
 * bytes have gone out, and its runs are not counted. The timed phase then spreads each run's bytes
 * over 50 ms slots. Results are printed as key=value lines. With -live, an AppFrame shows a chart
 * that paint builds through DoubleBuffer from m_alSent, m_nAt and m_info, which the sending thread
 * updates.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Panel;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;

public class txrate extends Panel {

	//	longs and nanos
	// ---

	private static long g_tBoot = System.nanoTime();
	/**
	 * Ticks are nanoseconds since class load.
	 */
	private static long tick() { return System.nanoTime()-g_tBoot; }
	/**
	 * Uses long math so long durations fit: 3000 ms is 3,000,000,000 ticks, beyond int range.
	 */
	private static long ms2t(int ms) { return ms*1000000L; }
	/**
	 * Converts ticks to ms, truncated to one decimal: 12,345,678 ticks gives 123/10.0 = 12.3.
	 */
	private static double dms(long l) { return l/100000/10.0; }

	private static String tos(int[] n) {
		String s = "";
		for (int i = 0; i < n.length; i++) s += (i>0?" ":"")+n[i];
		return s;
	}

	//	arrays
	// ---
	private static int imax(int[] n) {
		// The >= picks the last index of the maximum; an empty array gives 0.
		int idx = 0;
		for (int i = 0; i < n.length; i++) {
			if (n[i] >= n[idx]) idx = i;
		}
		return idx;
	}
	private static long amax(long[] l) {
		// Starts from 0, so an empty or all-negative array gives 0.
		long lmax = 0;

		for (int i = 0; i < l.length; i++) lmax = Math.max(lmax, l[i]);
		return lmax;
	}
	private static double amax(double[] d) {
		double dmax = 0;

		for (int i = 0; i < d.length; i++) dmax = Math.max(dmax, d[i]);
		return dmax;
	}
	private static long asum(long[] l) {
		long sum = 0;
		for (int i = 0; i < l.length; i++) sum += l[i];
		return sum;
	}

	//	env and math
	// ---

	private static String getProperty(final String sKey) {
		return System.getProperty(sKey);
	}

	private static double d1(double d) {
		// Floors to one decimal, so 12.39 becomes 12.3; per turns a fraction such as 0.1234 into
		// 12.3.
		return Math.floor(d*10)/10.0;
	}
	private static double per(double d) {
		return d1(100*d);
	}

	private AppFrame m_app;

	private int m_nDebugLevel = 0;

	public static void main(String[] args) {
		try {
			final txrate inst = new txrate();
			inst.go(args);
		} catch (IOException e) {
			e.printStackTrace();
		}
        // Exits explicitly, because AWT threads can keep the JVM running after main returns.
        System.exit(0);
	}

	private void go(String args[]) throws IOException {
		String ipTarget = null;
		int nPort = 21065;
		int nPacketSize = 1400;
		int msDuration = 2000;
		int nSO_SNDBUF = 1024*256;
		boolean doShow = false;

        // The first argument without a dash is the host, and later ones are ignored. A malformed
        // number throws NumberFormatException, which the IOException catch in main does not
        // handle.
        for (int i = 0; i < args.length; i++) {
            final String arg = args[i];

            if (arg.startsWith("-l:")) {
                nPacketSize = Integer.parseInt(arg.substring("-l:".length()));
            } else if (arg.startsWith("-ms:")) {
                msDuration = Integer.parseInt(arg.substring("-ms:".length()));
            } else if (arg.startsWith("-port:")) {
                nPort = Integer.parseInt(arg.substring("-port:".length()));
            } else if (arg.startsWith("-debug:")) {
                m_nDebugLevel = Integer.parseInt(arg.substring("-debug:".length()));
            } else if (arg.startsWith("-sndbuf:")) {
                nSO_SNDBUF = Integer.parseInt(arg.substring("-sndbuf:".length()));
            } else if (arg.startsWith("-scale:")) { // value always included when picking the chart scale
                m_nScaleInclude = Integer.parseInt(arg.substring("-scale:".length()));
            } else if (arg.equals("-live")) {
                doShow = true;
            } else if (arg.startsWith("-")) {
                System.out.println("??? "+arg);
            } else if (null == ipTarget) {
                ipTarget = arg;
            }
        }
        if (null == ipTarget) {
            System.out.println("Examplesoft (R) txrate (TM) Version 4.1a");
            System.out.println("Copyright (c) 2006-2023 Examplesoft. All rights reserved.");
            System.out.println(
				"Java "+
				getProperty("java.vendor")+" "+
				getProperty("java.version")+" ["+
				getProperty("java.home")+"]");
			System.out.println("");
            System.out.println("txrate [-l:size] [-port:#] [-ms:#] [-debug:#] [-sndbuf:#] [-live] HOST");
			System.out.println("");
            System.out.println("    HOST: ip address of the local gateway");
            System.out.println("");
            System.out.println("  Options:");
            System.out.println("    -l:size    size of packets to send (default: 1400)");
            System.out.println("    -port:#    send packets to this UDP port (default: 21065)");
            System.out.println("    -ms:#      duration of test in milliseconds (default: 2000)");
            System.out.println("    -debug:#   set debug level 2|1 (default: 0, or off)");
            System.out.println("    -sndbuf:#  socket SO_SNDBUF value (default: 262144)");
			System.out.println("    -scale:#   include this mbps value in scale calculations");
			System.out.println("    -live      displays a real-time chart");
        } else {
			m_app = new AppFrame(this);
			if (doShow) {
				m_app.show();
			}
			// The frame exists even when hidden. After the test, the loop below keeps the program
			// alive only while the chart window is showing.
			run(nSO_SNDBUF, ipTarget, nPort, nPacketSize, msDuration);
			while (m_app.isShowing()) G.sleep(200); // exit when close button is hit
		}
	}

	private static final int MSRUN = 20; // duration of one write run

	private static final int MSSLOT = 50; // each slot covers 50ms

	//	models
	// ---
	private DatagramChannel m_s;
	/**
	 * Holds one packet, rewound and reused for every write.
	 */
	private ByteBuffer m_buffer;

	//	results
	// ---
	private long m_tRunStart = 0;
	/**
	 * Marks the end tick of the latest run; the next run starts exactly here.
	 */
	private long m_tRunEnd = 0;

	private long m_tLastWrite = 0;
	/**
	 * m_tLastWrite is updated on every attempt, this field only when a packet was accepted.
	 */
	private long m_tLastWriteWorked = 0;
    private long m_lMaxStall = 0; // longest wait between successful writes, in ticks
	/**
	 * Counts timed runs that sent nothing, including runs discarded as too fast.
	 */
	private int m_nNumStalls = 0;
	private long m_tPushing = 0; // duration we've spent without buffer space, hence the pushing

	/**
	 * With the default 10, mapScale yields at least 20, the first step above 10.
	 */
	private int m_nScaleInclude = 10; // 0 allows the scale to shrink as well as grow

	/**
	 * A non-blocking datagram write either sends the whole packet or returns 0 when the send
	 * buffer is full. During startup bOK is false, so the stall maximum is untouched but
	 * m_tLastWriteWorked still advances.
	 */
	private int doWritePacket(final boolean bOK) throws IOException {
		m_buffer.rewind(); // tell channel to use whole buffer

		final int nWrote = m_s.write(m_buffer);
		final long tNow = tick();
		final long tDelta = tNow-m_tLastWrite;

		if (m_nDebugLevel >= 2) System.out.println(tNow+"\t"+tDelta+"\t"+nWrote);

		m_tLastWrite = tNow;
		if (nWrote > 0) {
			m_lMaxStall = Math.max(m_lMaxStall, bOK ? tNow-m_tLastWriteWorked : 0);
			m_tLastWriteWorked = tNow;
		} else {
			// Time spent on refused writes adds up to msPushing.
			m_tPushing += tDelta;
		}
		return nWrote;
	}

	private int doWriteRun(final boolean bOK) throws IOException {
		int nRun = 0;
		m_tRunStart = m_tRunEnd; // no gaps
		long t1Write = 0;
		long tNow = tick();
		long tLastWrite = m_tLastWrite;
		boolean bNoBufferSpace = false;

		// The 20 ms are counted from the first accepted write, or from the run's start while none
		// has been accepted. A run that begins with a full buffer can therefore last longer.
		while (tick()-Math.max(tNow, t1Write) < ms2t(MSRUN)) {
			tLastWrite = m_tLastWrite;
			final int nWrote = doWritePacket(bOK);
			// After at least one write has succeeded, the first refused write ends the run.
			if (t1Write > 0 && 0 == nWrote) { // stop as soon as we get stuck
				bNoBufferSpace = true;
				break;
			}
			nRun += nWrote;
			if (0 == t1Write && nWrote > 0) t1Write = m_tLastWrite;
		}
		m_tRunEnd = tLastWrite; // end at the write before the final packet
		final long tRun = m_tRunEnd-m_tRunStart;
		if (m_nDebugLevel >= 1) System.out.println("*** ["+(m_tRunStart)+"-"+m_tRunEnd+"] "+nRun+" in "+(tRun/1000000.0));
		// Discards implausible timed runs. 1,400,000 bytes in 2.1 ms computes as 11.2 Mb / 0.0021
		// s ≈ 5333 Mbps, which is over 5000, so it becomes 0.
		if (bOK && calcmbps(nRun, tRun) > 5000.0 && tRun > ms2t(2)) {
			System.out.println("ERR: "+nRun+" in "+(tRun/1000000.0)+" is too fast - filtered out");
			nRun = 0;
		}
		if (0 == nRun && bOK) m_nNumStalls++; // nothing sent during this run
		return nRun;
	}

	/**
	 * Scales each slot to a percent of the busiest: [200,400,100] gives [50,100,25]. All zeros
	 * stay zero.
	 */
	private int[] makeShape(final long[] l) {
		final int[] n = new int[l.length];
		final long max = amax(l);

		if (max > 0) for (int i = 0; i < l.length; i++) n[i] = (int) (100.0*l[i]/max);
		return n;
	}

	/**
	 * Gives the share of capacity left unused if every slot matched the busiest. [400,400,200]
	 * gives (1200-1000)/1200 ≈ 0.167, printed as 16.6.
	 */
	private double calcContention(final long[] l) {
		final long max = Math.max(1, amax(l)*l.length);
		final long sum = asum(l);
		return (max-sum)/(double) max;
	}

	private double calcStalled(final int msTestDuration) {
		// The divisor is the number of 20 ms runs in the duration, rounded up: 2000 ms gives 100,
		// and 2010 ms gives 101.
		return (m_nNumStalls)/(double) ((msTestDuration+MSRUN-1)/MSRUN); // round up
	}

	private double calcmbps(final long nBytes, final long tDuration) {
		// For example, 1,000,000 bytes over 1e9 ticks is 8 Mbps; a zero or negative duration
		// yields 0.
		return tDuration > 0 ? ((8*nBytes)/1e6)/(tDuration/1e9) : 0; //	megabits/sec
	}

	public byte[] createPacket(int nPacketSize) {
		final byte[] b = new byte[nPacketSize];
		final String sPeriod = "** network interface Tx speed test **"; // repeat so you can see...

		// Repeats the text across the packet; the last copy is truncated to fit.
		for (int i = 0, j = sPeriod.length(); i < b.length; i+= j) {
			sPeriod.getBytes(0,
				Math.min(j, b.length-i),
				b, i);
		}
		return b;
	}

	private int getSendBufferSize() throws IOException {
		return m_s.getOption(StandardSocketOptions.SO_SNDBUF);
	}

	/**
	 * Options are set before bind and connect. Connecting lets write() be used without an address
	 * on every call. The OS may adjust the requested SO_SNDBUF, so the value read back is what
	 * gets reported.
	 */
	private void doSetupSocket(final int nSO_SNDBUF, final InetSocketAddress target, final int nPacketSize) throws IOException {
		m_s = DatagramChannel.open();
		m_s.configureBlocking(false);
		if (m_nDebugLevel >= 1) System.out.println("default SO_SNDBUF: "+getSendBufferSize());
        m_s.setOption(StandardSocketOptions.SO_SNDBUF, nSO_SNDBUF);

		// A null address binds to an automatically chosen local address.
		m_s.bind(null);
		m_s.connect(target);

		m_buffer = ByteBuffer.wrap(createPacket(nPacketSize)); // for all channel.writes to use
	}

	private long doStartup(int ibTargetOccupancy) throws IOException {

		long tStartup = tick();
		// Seeding both times makes the first startup run begin now.
		m_tLastWrite = tStartup;
		m_tRunEnd = tStartup;
		long tStartupEnd = tStartup;
		int nR = 0;

		//	run at least 3 runs, for at least 100ms, and until at least
		//	ibTargetOccupancy (SO_SNDBUF) bytes have been sent
		int nSent = 0;

		while (nR < 3 || tick()-tStartup < ms2t(100) || nSent < ibTargetOccupancy) {
			nSent += doWriteRun(false);
			++nR;
		}
		tStartupEnd = tick()-tStartup;
		if (m_nDebugLevel >= 1) System.out.println("startup in "+dms(tStartupEnd));
        // Reset so msPushing covers only the timed phase.
        m_tPushing = 0;
		return tStartupEnd;
	}

	private void run(final int nSO_SNDBUF, final String ipTarget, final int nPort, final int nPacketSize, final int msDuration) throws IOException {
		System.out.println("Running...");

		//	run at maximum priority during the test
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

        long nBytesSent = 0;
		// The slot count is floored: 2000 ms gives 40 slots, and so does 2030 ms. Bytes past the
		// last slot are dropped by addSent.
		final long[] alSent = new long[msDuration/MSSLOT]; // one slot per MSSLOT ms

		doSetupSocket(nSO_SNDBUF, new InetSocketAddress(ipTarget, nPort), nPacketSize);
		final long tStartup = doStartup(nSO_SNDBUF);

		final long tZeroTime = m_tRunEnd; // so that all time reported is since the end of startup

		m_tGraphStart = m_tRunEnd;

		long lastEnd = tZeroTime;

		// The test ends after the first run that ends beyond msDuration, so the measured time can
		// slightly exceed it.
		while (lastEnd-tZeroTime < ms2t(msDuration)) {
			final int nWrote = doWriteRun(true);

			// Empty runs are still passed on below, so the live chart and the 500 ms rate keep
			// advancing.
			if (nWrote > 0) { // don't record empty runs

				addSent(alSent, nWrote, lastEnd-tZeroTime, m_tRunEnd-tZeroTime, MSSLOT); // times relative to the end of startup

				nBytesSent += nWrote;
			}
			// nAt is the index of the slot holding the current run's end.
			setHaveLiveBytes(nWrote, alSent, (int) ((m_tRunEnd-tZeroTime)/ms2t(MSSLOT)));
			lastEnd = m_tRunEnd;
		}

		final long tEnd = lastEnd-tZeroTime;
		final double mbps = calcmbps(nBytesSent, tEnd);

		setHaveResult(mbps);
		// Forced, so the final rate is drawn even if a repaint happened within the last 16 ms.
		doRepaint(true);

		Thread.currentThread().setPriority(Thread.NORM_PRIORITY);

		final String sKeyEq = "=";
		System.out.println("ipTarget"+sKeyEq+ipTarget);
		System.out.println("nPort"+sKeyEq+nPort);
		System.out.println("SO_SNDBUF"+sKeyEq+getSendBufferSize());
		System.out.println("nPacketSize"+sKeyEq+nPacketSize);
		System.out.println("msStartup"+sKeyEq+dms(tStartup));
		System.out.println("msDuration"+sKeyEq+dms(tEnd));
		System.out.println("msPushing"+sKeyEq+dms(m_tPushing));
		System.out.println("nBytesSent"+sKeyEq+nBytesSent);
		System.out.println("txshape"+sKeyEq+tos(makeShape(alSent)));
		System.out.println("msMaxStall"+sKeyEq+dms(m_lMaxStall));
		System.out.println("pStalled"+sKeyEq+per(calcStalled(msDuration)));
		System.out.println("pContention"+sKeyEq+per(calcContention(alSent)));
		System.out.println("txrate"+sKeyEq+d1(mbps));

        m_s.close();
    }

	//	graphics
	// ---

	private void addSent(final long[] alSent, final int nB, final long t1, final long t2, final int msSlot) {
		if (t2 > t1) {
			final long tSlot = ms2t(msSlot);
			final int ib1 = (int) (t1/tSlot);
			final int ib2 = (int) (t2/tSlot);

			for (int i = ib1; i <= ib2; i++) {
				if (i >= 0 && i < alSent.length) {
					final long l1 = i*tSlot;
					final long l2 = (i+1)*tSlot;
					final long tIntersect1 = Math.max(l1, t1);
					final long tIntersect2 = Math.min(l2, t2);

					if (tIntersect1 < tIntersect2) {
						// An integer ratio of overlap to run length would be 0 for every partial
						// overlap.
						alSent[i] += (long) (nB*((tIntersect2-tIntersect1)/(double) (t2-t1))); // must use floating pt
					}
				}
			}
		}
	}

	/**
	 * Marks where the live 500 ms rate windows start; set when the timed phase begins.
	 */
	private long m_tGraphStart = 0;
	/**
	 * m_onbucket and m_accum are the current 500 ms window index and the bytes counted in it.
	 */
	private long m_onbucket;
	private int m_accum;
	/**
	 * Shared with paint: the slot array and how many slots are filled.
	 */
	private long[] m_alSent;
	private int m_nAt;
	private long m_nPaintBucket = 0;

	private void doRepaint(final boolean force) {
		// Repaints at most once per 16 ms bucket unless forced.
		final long nbucket = tick()/ms2t(16); // allow 60fps when max'ed out
		if (force || nbucket != m_nPaintBucket) {
			m_nPaintBucket = nbucket;
			repaint();
		}
	}

	int[] m_anScaleSteps = {10,20,30,40,50,75,100,150,200,250,300,400,500,600,750,1000,2000};
	/**
	 * Returns the smallest step strictly above d: 75 gives 100, and 35 gives 40. At 2000 or more,
	 * d itself is returned, truncated.
	 */
	private int mapScale(double d) {
		for (int i = 0; i < m_anScaleSteps.length; i++) {
			if (d < m_anScaleSteps[i]) {
				return m_anScaleSteps[i];
			}
		}
		return (int) d;
	}

	//	threaded
	// ---

	private void setHaveLiveBytes(final int nB, final long[] alSent, final int nAt) {
		m_alSent = alSent;
		m_nAt = nAt;

		final long tBucket = ms2t(500);
		final long onbucket = (tick()-m_tGraphStart)/tBucket;

		if (onbucket != m_onbucket) {
			m_onbucket = onbucket;
			// Reports the previous window before resetting. 3,125,000 bytes in a window show as 50
			// Mbps. The current run's bytes are then counted in the new window.
			setHaveResult(calcmbps(m_accum, tBucket));
			m_accum = 0;
		}
		m_accum += nB;
		doRepaint(false);
	}

	private void setHaveResult(final double d) {
		setInfo("TxRate: "+d1(d)+" Mbps");
		doRepaint(false);
	}

	private String m_info = "";

	private void setInfo(String s) {
		m_info = s;
	}

	// prevent window from flashing
	public void update(Graphics g) {
		paint(g);
	}

	public void paint(Graphics g) {
		// go also returns true on its own nested call, so paint2 then draws into the offscreen
		// image.
		if (DoubleBuffer.go(this, g)) {
			paint2(g);
		}
	}

	private void paint2(Graphics g) {
		final int xText = 10;
		int yText = 10;
		final Dimension dim = size();
		final int margin = 10;

		g.setColor(new Color(0xf0f0f0));
		g.fillRect(0, 0, dim.width, dim.height);

		final Font fontBold = new Font("Arial", Font.BOLD, 20);

		g.setFont(fontBold);
		yText += g.getFontMetrics().getAscent();

		g.setColor(Color.BLUE);
		g.drawString(""+m_info, xText, yText);
		yText += 8;

		if (null != m_alSent) {
			final Font fontSmall = new Font("Arial", Font.PLAIN, 12);

			g.setFont(fontSmall);

			final double[] d = new double[Math.min(m_nAt, m_alSent.length)]; // only slots filled so far
			// Converts each filled slot to Mbps: 312,500 bytes in a 50 ms slot is 50 Mbps.
			for (int i = 0; i < d.length; i++) d[i] = d1(calcmbps(m_alSent[i], ms2t(MSSLOT)));
			// The scale is the step above both the busiest slot and m_nScaleInclude.
			final int nScale = mapScale(Math.max(m_nScaleInclude, amax(d)));

			final int drawWidth = dim.width-margin*2;
			// Leaves room below the text for margins and 20 more pixels.
			final int drawHeight = dim.height-yText-margin*2-20;
			final int lastSent = m_alSent.length-1;

			g.setColor(Color.WHITE);
	    	g.fillRect(margin, dim.height-margin-drawHeight, drawWidth, drawHeight);

	    	// Draws ten grid lines from the bottom up, labeled with integer fractions of the
	    	// scale: scale 75 and i=3 give 22.
	    	for (int i = 0; i < 10; i++) {
				final int y = dim.height-margin-i*(drawHeight)/10;
				g.setColor(new Color(0xe0e0e0));
				g.drawLine(margin, y, margin+drawWidth, y);
				g.setColor(Color.BLACK);
				g.drawString(""+(nScale*i/10), margin+4, y-2);
			}

			{
				if (m_nAt > 0 && m_nAt < m_alSent.length) {
					g.setColor(Color.BLUE);
					// The marker sits at slot m_nAt-1, on the same x spacing as the polyline.
					final int x1 = margin+(drawWidth)*(m_nAt-1)/(lastSent);
					g.drawLine(x1, dim.height-margin,
						x1, dim.height-margin-drawHeight);
				}
			}

			g.setColor(Color.BLUE);
			final int[] x = new int[d.length];
			final int[] y = new int[d.length];
			if (nScale > 0) {
				final Font f = new Font("Arial", Font.PLAIN, 12);

		    	g.setFont(f);
				g.setColor(Color.BLACK);
				g.drawString("Mbps", margin, dim.height-margin-drawHeight-2);

		    	for (int i = 0; i < x.length; i++) {
					// Spreads slot indexes across the full width; Math.max avoids dividing by zero
					// for a single slot.
					x[i] = margin+(drawWidth)*i/Math.max(1, lastSent);
					final int yVal = (int) (drawHeight*d[i]/nScale);

					y[i] = dim.height-margin-yVal;
				}
			}
			g.drawPolyline(x, y, x.length);

			g.setColor(Color.BLACK);
			g.drawRect(margin, dim.height-margin-drawHeight, drawWidth, drawHeight);
		}
	}
}
