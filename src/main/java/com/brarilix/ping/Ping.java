/*
 * Measures UDP round-trip times to one or more hosts that send the packets back, and posts the
 * statistics as JSON to a web address, all from a small Swing window. main parses the arguments
 * into Host records plus the count, size, url and isp settings, builds the window, and either
 * waits for the Test button or starts at once with -a. Each test runs on a background thread:
 * doPing1 probes the hosts one after another while a second thread runs recvSome to match replies
 * by sequence number, then doPing0 turns each host's sorted samples into percentiles and uploads
 * them. progNumer and progDenom are shared across all hosts to drive MyProgressBar.
 */
package com.brarilix.ping;

import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.DatagramChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.json.JSONArray;

public class Ping extends JPanel implements ActionListener {
	private static final long serialVersionUID = 1L;

	
	// usage
	
	private static final String USAGE = "usage: Ping [label=]addr[:port] ... [-c <count>] [-s <size>] "
											+ "-u <url> -i <isp> [-a]";
	
	
	// tunable limits for the ping packets
	
	private static final int MIN_COUNT = 20;
	/**
	 * Bounds are inclusive and are enforced by atoi in main; a count outside 20-1000 ends the
	 * program instead of being clamped.
	 */
	private static final int DEF_COUNT = 100;
	private static final int MAX_COUNT = 1000;

	/**
	 * The minimum keeps room for the 16-byte header (flag, sequence, timestamp) that every packet
	 * carries before its padding.
	 */
	private static final int MIN_SIZE = 50;
	private static final int DEF_SIZE = 136;
	private static final int MAX_SIZE = 1450;
	
	
	// progress fields (this works because you can only test one host at a time)
	
	private double progNumer, progDenom;
		
	
	// the test command
	
	private static final String TEST_COMMAND = "add";

	
	// my data fields
	
	private List<Host> hosts;

	private final int count;
	private final int size;
	private final String url;
	private final String isp;
	
	// GUI stuff
	
	JLabel prompt;
	MyProgressBar progress;
	JButton testButton;
	
	
	// local port to bind (0 = any), default remote port, and packet marker
	
	static final int ping_port = 0;
	static final int default_pong_port = 4442;
	/**
	 * Written first in each packet; recvSome drops any reply that does not start with the same
	 * value.
	 */
	static final int FLAG = 0xDEADBEEF;
	
	
	// describes an host to Ping
	
	public static class Host {
		public final String label;					// test output only
		public final String addr;					// host address
		public final Integer port;					// host port
		
		public double total_ms;						// for calculating average ping time
		public int total_recv;						// "
		
		/**
		 * Sorted ascending at the end of doPing1, so doPing0 can read the minimum at index 0 and
		 * percentiles by position.
		 */
		public List<Double> samples_ms;				// for calculating other values (sort)
	
		/**
		 * Starts true on reset and is cleared after the first reply that carries an address, so
		 * only one reply is decoded.
		 */
		public boolean get_addr;					// testing: get my addr from ping resp
		public String my_public_addr;				// testing

		/**
		 * Slot seq-1 marks sequence seq as received, so a duplicate reply is counted once;
		 * sequence 0 has no slot.
		 */
		public boolean[] pkts;						// testing: keep track of what we get

		public Host(final String label, final String addr, final Integer port) {
			this.label = label;
			this.addr = addr;
			this.port = port;
		}
		
		/**
		 * Must be called before each host's run, because the receive thread indexes pkts and
		 * appends to samples_ms sized for this count.
		 */
		public void reset(int count) {
			total_ms = 0;
			samples_ms = new ArrayList<Double>(count);
			total_recv = 0;
			get_addr = true;
			my_public_addr = null;
			pkts = new boolean[count];
		}
	}
	

	// supports a StringArrayIterator over String[] args

	public static class StringArrayIterator implements Iterator<String> {
		
		private final String[] args;
		
		public StringArrayIterator(String[] args) {
			this.args = args;
		}
		
		private int index=0;

		@Override
		public boolean hasNext() {
			if (index < args.length)
				return true;
			else
				return false;
		}

		@Override
		public String next() {
			// An exhausted iterator throws IndexOutOfBoundsException; main always checks hasNext
			// before taking an option's value.
			if (!hasNext())
				throw new IndexOutOfBoundsException();
			else
				return args[index++];
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}
	

	public static void main(final String[] args) {
		final List<Host> hosts = new ArrayList<Host>();
		
		Integer count = DEF_COUNT;
		Integer size = DEF_SIZE;

		String url = null;
		String isp = null;
		
		boolean autoRun = false;
		
		StringArrayIterator i = new StringArrayIterator(args);
		
		while (i.hasNext()) {
			String t = i.next();
			
			// Each option accepts its value attached or as the next argument, so "-c200" and "-c
			// 200" both set count to 200; any token starting with "-c" is taken as the count
			// option.
			if (t.startsWith("-")) {
				// check the options
				if (t.startsWith("-c")) {
					if (t.length() > 2)
						count = atoi(t.substring(2), MIN_COUNT, MAX_COUNT);
					else {
						if (!i.hasNext())
							usage("value missing for -c option");
						
						count = atoi(i.next(), MIN_COUNT, MAX_COUNT);
					}

					// atoi returns null both for text that is not a number and for a number
					// outside the range, so "-c 10" stops here.
					if (count == null)
						usage(String.format("value for count outside range %d-%d", MIN_COUNT, MAX_COUNT));

					continue;
				}

				if (t.startsWith("-s")) {
					if (t.length() > 2)
						size = atoi(t.substring(2), MIN_SIZE, MAX_SIZE);
					else {
						if (!i.hasNext())
							usage("value missing for -s option");
						
						size = atoi(i.next(), MIN_SIZE, MAX_SIZE);
					}

					if (size == null)
						usage(String.format("value for size outside range %d-%d", MIN_SIZE, MAX_SIZE));
					
					continue;
				}

				if (t.startsWith("-u")) {
					if (t.length() > 2)
						url = t.substring(2);
					else {
						if (!i.hasNext())
							usage("value missing for -u option");
						
						url = i.next();
					}
					
					if (!url.startsWith("http://"))
						usage("value for url doesn't look right (it doesn't start with 'http://')");
					
					continue;
				}
				
				if (t.startsWith("-i")) {
					if (t.length() > 2)
						isp = t.substring(2);
					else {
						if (!i.hasNext())
							usage("value missing for -i option");
						
						isp = i.next();
					}
					
					if (isp.length() == 0 || isp.length() > 32)
						usage("value for isp doesn't look right (it is empty or longer than 32)");
					
					continue;
				}
				
				// -a and -h must match exactly, unlike the prefix-matched options above.
				if (t.equals("-a")) {
					autoRun = true;
					
					continue;
				}

				
				if (t.equals("-h")) {
					usage(null);
					continue;
				}

				usage(String.format("Ping: unknown option '%s'", t));
				
				continue;
			}
			
			// collect the hosts to Ping
		
			StringTokenizer st = new StringTokenizer(t, ":=", true);
			if (!st.hasMoreTokens())
				paramSyntaxError(t, "parameter is blank");

			String addr = st.nextToken();
			// The label falls back to the address when no "label=" prefix is given; in the
			// "label=addr" form this first token stays the label and addr is replaced below.
			String label = addr;
			Integer port = default_pong_port;
			
			if (addr.equals(":") || addr.equals("="))
				paramSyntaxError(t, "[:=]?");

			if (st.hasMoreTokens()) {
				String sep = st.nextToken();
				
				if (sep.equals("=")) {
					if (!st.hasMoreTokens())
						paramSyntaxError(t, "label=?");
				
					addr = st.nextToken();
					
					if (st.hasMoreTokens()) {
						sep = st.nextToken();

						if (sep.equals(":")) {
							if (!st.hasMoreTokens())
								paramSyntaxError(t, "label=addr:|");
							
							// Ports are accepted only from 4000 to 65535; without a port the host
							// uses default_pong_port.
							port = atoi(st.nextToken(), 4000, 65535);							
							if (port == null)
								paramSyntaxError(t, "label=addr:port|, port not a number 4000-65535");				
							
							if (st.hasMoreTokens())
								paramSyntaxError(t, "label=addr:port|?");
						} else
							paramSyntaxError(t, "label=addr=|");
					}
					
				} else {
					if (!st.hasMoreTokens())
						paramSyntaxError(t, "addr:|");
					
					port = atoi(st.nextToken(), 4000, 65535);							
					if (port == null)
						paramSyntaxError(t, "label=addr:port|, port not a number 4000-65535");				
					
					if (st.hasMoreTokens())
						paramSyntaxError(t, "addr:port|?");
				}
			} 
			
			hosts.add(new Host(label, addr, port));
		} 
		
		if (hosts.size() == 0)
			usage("there must be at least one addr");
		
		if (url == null)
			usage("there must be a url");
		
		if (isp == null)
			usage("there must be an isp");
		
		
		// create the test UI
		
        Ping p = new Ping(hosts, count, size, url, isp);
        p.progNumer = 0;
        // One step per packet sent, and doPing1 sends count + 1 packets per host, so with 2 hosts
        // and count 100 the bar fills after 202 sends.
        p.progDenom = hosts.size() * (count + 1);
                		
		p.setOpaque(true); //content panes must be opaque

        // create the top-level container and add contents to it
        JFrame jf = new JFrame("ping");
        jf.setContentPane(p);

        // finish building GUI
        jf.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        jf.pack();
        jf.setVisible(true);


        // run the test
        
        if (autoRun) {
    		try {
    			// Runs the same background test as the button, so main returns while the test goes
    			// on.
    			p.doPing();
    		}
    		catch (Exception x) {
    			x.printStackTrace();
    		}
        }
	}
	
	
	/**
	 * Returns null instead of throwing, for both unparsable text and values outside min..max
	 * inclusive, and callers treat null as a usage error.
	 */
	private  static Integer atoi(final String s, final int min, final int max) {
		try {
			Integer value = Integer.valueOf(s);
			
			if (value < min || value > max)
				return null;
			
			return value;
		}
		catch (NumberFormatException x) {
			return null;
		}
	}

	/**
	 * Exits the process with status 1, so callers never continue after a bad host parameter.
	 */
	private static void paramSyntaxError(final String param, final String msg) {
		System.err.printf("Ping: problem parsing parameter '%s': %s\n", param, msg);
		System.err.println(USAGE);
		System.exit(1);
	}

	/**
	 * A null message prints only the usage line; -h also ends with status 1.
	 */
	private static void usage(final String msg) {
		if (msg != null)
			System.err.println(msg);
		System.err.println(USAGE);
		System.exit(1);
	}
	
	
	// Ping: create the test UI

	public Ping(final List<Host> hosts, final int count, final int size, final String url, final String isp) {
        super(new BorderLayout());
        
        this.hosts = hosts;
        this.count = count;
        this.size = size;
        this.url = url;
        this.isp = isp;
        
        JLabel label = new JLabel("");
        
        testButton = new JButton("Test");
        testButton.setActionCommand(TEST_COMMAND);
        testButton.addActionListener(this);
        
        JPanel panel = new JPanel(new GridLayout(0,2));

        panel.add(label);
        panel.add(testButton);

        add(panel, BorderLayout.NORTH);
        
        // The size is set here because the Canvas has no preferred size of its own for the layout
        // to use.
        progress = new MyProgressBar();
        progress.setPreferredSize(new Dimension(240, 40));

        add(progress, BorderLayout.CENTER);
        
        prompt = new JLabel("Click \"Test\" to begin...");
        
        add(prompt, BorderLayout.SOUTH);
    }

	@Override
    public void actionPerformed(final ActionEvent e) {
        String action = e.getActionCommand();

        if (action.equals(TEST_COMMAND))
        	doPing();
    }	
	

	/**
	 * The button stays disabled while the worker thread runs and is re-enabled in its finally
	 * block, which keeps two tests from sharing the progress fields and hosts at once.
	 */
	private void doPing() {
        try {
            testButton.setEnabled(false);
            new Thread(new Runnable() {
        		@Override
        		public void run() {
        			try {
                		doPing0();
            		}
        			catch (Exception x) {
        				System.out.printf("failed!\n");
        				System.out.printf("%s\n", x);
        				x.printStackTrace();
        			}
        			finally {
                        testButton.setEnabled(true);
        			}
        		}
        	}).start();
        }
        catch (Exception x) {
			System.out.printf("failed!\n");
			System.out.printf(x.toString() + "\n");
			x.printStackTrace();
		
			testButton.setEnabled(true);
        }
	}
	
	void doPing0() throws Exception {
		// Reset here because progNumer accumulates across all hosts of a run and would otherwise
		// carry over from an earlier run.
		progNumer = 0;
		progress.setProgress(progNumer);
		progress.repaint();
		
		List<Map<String, Object>> results = new ArrayList<Map<String, Object>>();
		
		for (Host host: hosts) {
			doPing1(host);
			
			Map<String, Object> result = new HashMap<String, Object>();
			
			result.put("label", host.label);
			result.put("addr", host.addr);				// param testing
			result.put("port", host.port);				// "
			result.put("count", count);					// "
			result.put("size", size);					// "

			result.put("isp", isp);			// param testing

			result.put("total_recv", host.total_recv);
			
			// With no replies there are no samples to index, so only the counts are reported.
			if (host.total_recv > 0) {
				result.put("my_public_addr", host.my_public_addr);
				
				result.put("min_ms",    host.samples_ms.get(0));
				result.put("average_ms", host.total_ms / host.total_recv);
				// Positions are taken from the sorted list by integer division: with 100 samples
				// the median is index 50, 80% index 80, 99% index 99; with one sample every index
				// is 0.
				result.put("median_ms", host.samples_ms.get(host.samples_ms.size() / 2));
				result.put("80%_ms", host.samples_ms.get(host.samples_ms.size() * 80 / 100));
				result.put("90%_ms", host.samples_ms.get(host.samples_ms.size() * 90 / 100));
				result.put("95%_ms", host.samples_ms.get(host.samples_ms.size() * 95 / 100));
	            result.put("99%_ms", host.samples_ms.get(host.samples_ms.size() * 99 / 100));
	            // Math.max keeps the index at 0 when only one sample arrived.
	            result.put("2ndmax_ms", host.samples_ms.get(Math.max(host.samples_ms.size() - 2, 0)));
	            result.put("max_ms", host.samples_ms.get(host.samples_ms.size() - 1));
			}			
			
			results.add(result);
		}

        prompt.setText("uploading results...");
		String s = new JSONArray(results).toString();
        System.out.printf("---- Uploading Results to %s ----\n", url);
        System.out.println(s);

        String CHARSET = "ASCII";

        // don't reuse http connections
        
        System.setProperty("http.keepAlive", "false");
        
    	// keepAlive is set to false just before this, so the connection is opened fresh for this
    	// single post.
    	HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
    	
    	try {
            conn.setDoOutput(true);
            conn.setRequestProperty("Accept-Charset", CHARSET);
            conn.addRequestProperty("Content-Type", "text/json;charset=" + CHARSET);

            OutputStream os = conn.getOutputStream();
            
        	try {
        		os.write(s.getBytes(CHARSET));
        	}
        	finally {
                os.close();
        	}
            
            // Only status 200 counts as success; any other code, an IOException or a
            // RuntimeException shows the retry message.
            int code = conn.getResponseCode();
            System.out.printf("post code = %d\n", code);
            
            if (code == 200) {
        		System.out.println("---- Done ----");
                prompt.setText("Result posted, thank you for your time!");
            }
            else {
        		System.out.println("---- Failed ----");
                prompt.setText("Sorry, please try again later.");
            }
    	}
    	catch (IOException e) {
    		e.printStackTrace();
    		System.out.println("---- Failed ----");
            prompt.setText("Sorry, please try again later.");
    	}
    	catch (RuntimeException e) {
    		e.printStackTrace();
    		System.out.println("---- Failed ----");
            prompt.setText("Sorry, please try again later.");
    	}
	}
	
	
	void doPing1(final Host host) throws Exception {
		String x = String.format("pinging %s (%s)...", host.label, host.addr);
		System.out.println(x);
		prompt.setText(x);

		host.reset(count);
		
		// allocate the buffers for sending and receiving
		
		final ByteBuffer bb = ByteBuffer.allocateDirect(1500);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		
		final ByteBuffer rbb = ByteBuffer.allocateDirect(1500);
		rbb.order(ByteOrder.LITTLE_ENDIAN);
		
		try {
			final DatagramChannel ch = DatagramChannel.open();

			try {
				ch.socket().bind(new InetSocketAddress(ping_port));
				// Connecting the channel lets write and read be used without addresses, and
				// datagrams from other sources are not delivered to it.
				ch.connect(new InetSocketAddress(host.addr, host.port));

				// receive thread
				
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						// recvSome loops until an exception, so this thread ends when closing the
						// channel interrupts its read with AsynchronousCloseException.
						while (ch.isOpen()) {
							try {
								recvSome(host, ch, rbb);
							} 
							catch (AsynchronousCloseException x) {
								break;
							}
							catch (IOException x) {
								x.printStackTrace();
								break;
							}
							catch (RuntimeException x) {
								x.printStackTrace();
								break;
							}
						}
					}
				});
				
				t.start();
				
	            // send count + 1 packets: flag, sequence number, send timestamp, padded to size;
	            // the delay between packets halves each time down to a few ms
				
				int delay = 1000;
				
				// Inclusive bound sends sequences 0 through count; sequence 0 may bring the public
				// address but adds no sample.
				for (int i=0; i <= count; i++) {
					bb.clear();
					bb.putInt(FLAG);
					bb.putInt(i);
					bb.putLong(System.nanoTime());
					// Moving the position to size makes the packet exactly size bytes; the bytes
					// after the header are whatever the buffer holds.
					bb.position(size);
					bb.flip();
					ch.write(bb);
					
					progNumer++;
					progress.setProgress(progNumer / progDenom);
					
					Thread.sleep(delay);
					
					// The wait runs 1000, 500, 250, 125, 62, 31, 15, then 7 ms for every later
					// packet, since halving stops once it is below 10.
					if (delay >= 10)
						delay /= 2;
				}
				
				// A final one-second wait gives the last replies time to arrive before the channel
				// is closed.
				Thread.sleep(1000L);
				
				// Closing here stops the receive thread before the join; the close in finally
				// covers the exception paths.
				ch.close();
				
				progress.repaint();
				
				t.join(1000L);
			}
			finally {
				ch.close();
			}
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			// Sorting runs even after a failure, so doPing0 always sees samples in ascending
			// order.
			if (host.total_recv > 0)
				Collections.sort(host.samples_ms);
		}
	}
	
	protected void recvSome(Host host, DatagramChannel ch, ByteBuffer bb) throws IOException {
		
		while (true) {
			bb.clear();
			
			// The channel is blocking, so this waits for a datagram; a zero-length read is simply
			// retried.
			int n = ch.read(bb);
			
			if (n <= 0)
				continue;
			
			bb.flip();
			
			// The receive time is taken right after the read, before parsing, so parsing cost
			// stays out of the measurement.
			long ts = System.nanoTime();

			// Replies shorter than the size sent are dropped, which also guarantees the 16-byte
			// header is present.
			if (n < size)
				continue;
			
			int flag = bb.getInt();

			if (flag != FLAG) {
				continue;
			}
			
			int seq = bb.getInt();
			
			// The valid range is 0 to count, matching the count + 1 sequences sent.
			if (seq < 0 || seq > host.pkts.length) {
				continue;
			}
			
			// sequence 0 is not counted; later ones are checked for duplicates
			if (seq > 0) {
				if (host.pkts[seq - 1]) {
					continue;
				}

				host.pkts[seq - 1] = true;
			}
			
			long ts0 = bb.getLong();
			
			assert(bb.position() == 16);		
			
			// Skips the padding; anything left after size is the optional address suffix.
			bb.position(size);
			
			// the reply may carry our public address after the padding: length byte + address bytes
			if (host.get_addr && bb.remaining() > 0) {
				// The length byte is read as signed, and the reply is skipped unless it equals the
				// bytes left and is at most 16.
				int addrlen = bb.get();
				
				if (addrlen != bb.remaining() || addrlen > 16)
					continue;

				byte[] addr = new byte[addrlen];				
				bb.get(addr);
				
				StringBuilder sb = new StringBuilder();
				
				for (int i=0; i < addrlen; i++) {
					byte b = addr[i];
					
					if (i > 0)
						if (addrlen == 4)
							sb.append(".");
						else
							sb.append(":");
					
					// Four bytes print as dotted decimal; other lengths print as colon-separated
					// two-digit hex bytes.
					if (addrlen == 4)
						sb.append(String.format("%d", b & 0xff));
					else
						sb.append(String.format("%02X", b & 0xff));
				}
				
				host.my_public_addr = sb.toString();
				host.get_addr = false;
			}
			
			// The sender's nanoTime travels in the packet, so the difference is a round trip on
			// one clock; 2,500,000 ns gives 2.5 ms.
			double ms = (ts - ts0) / 1e6;
			
			if (seq > 0) {
				host.samples_ms.add(ms);
				host.total_ms += ms;
				host.total_recv++;
			}				
		}
	}
	

	/**
	 * from sun.javadoc: A Canvas is capable of drawing itself and of receiving AWT input events
	 */
	public static class MyProgressBar extends Canvas {
		private static final long serialVersionUID = 1L;

		/**
		 * Half a second in nanoseconds, the least time between repaints triggered by setProgress.
		 */
		private static final long REPAINT_INTERVAL = 500000000L;
		
		private double progress;
		private long repaintDue;
		
		public MyProgressBar() {
			progress = 0;
		}
		
		@Override
		public void paint(Graphics g) {
			super.paint(g);
			int w = getBounds().width;
			int h = getBounds().height;
			g.setColor(Color.DARK_GRAY);
			// Leaves a 10-pixel margin; on a 240-pixel-wide bar the inner width is 219, so
			// progress 0.5 fills 109 pixels.
			g.drawRect(10, 10, w - 20, h - 20);
			g.setColor(Color.WHITE);
			g.fillRect(11, 11,  w - 21, h - 21);
			g.setColor(Color.GREEN);
			g.fillRect(11, 11,  (int)((w - 21) * progress), h - 21);
		}
		
		public double getProgress() {
			return progress;
		}
		
		/**
		 * The value is clamped to 0..1; 0 and 1 reset the due time to now so the start and end
		 * always repaint, while values in between repaint at most once per interval.
		 */
		public void setProgress(double progress) {
            if (progress >= 1.0) progress = 1.0;
            if (progress < 0.0) progress = 0.0;
            this.progress = progress;
            
            long now = System.nanoTime();
            
            if (progress == 0.0 || progress == 1.0)
            	repaintDue = now;
            
            if (repaintDue <= now) {
            	repaintDue += REPAINT_INTERVAL;
            	repaint();
            }
		}
	}
}
