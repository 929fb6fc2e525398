package com.brivolor.io;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A PrintStream that forwards every write to Log.put. It is installed by Log as System.out and
 * System.err.
 */
public class LogPrintStream extends PrintStream {
    BufferedOutputStream bos = null;
    /**
     * Maps each thread to its current write nesting depth.
     */
    ConcurrentHashMap hm = new ConcurrentHashMap();
    String streamType = null;

    public LogPrintStream(String type) {
        super(new BufferedOutputStream(OutputStream.nullOutputStream()));
		// The buffered copy goes nowhere, so nothing is kept in memory. Actual output goes through
		// Log.put in write.
		bos = (BufferedOutputStream)out;
        streamType = type;
    }

    public void flush() {
		try {
			bos.flush();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}

    public void write(byte[] b, int off, int len) {
		//	Drop error output written from within hsqldb's TarGenerator.
		if ((streamType != null) && (streamType.equals("err"))) {
			Thread current = Thread.currentThread();
			StackTraceElement[] ste = current.getStackTrace();

			if (ste != null) {
				for (int i = 0; i < ste.length; i++) {
					if (ste[i].getClassName().indexOf("org.hsqldb.lib.tar.TarGenerator") >= 0)
						return;
				}
			}
		}


		try {
			bos.write(b, off, len);
			bos.flush();

			byte[] bytes = b;
			// The bytes are decoded with the platform default charset, the same charset print uses
			// to encode them.
			String value = new String(bytes, off, len);

			Thread me = Thread.currentThread();

			//	Nesting depth per thread; a nested write goes straight to the real standard out
			Integer count = (Integer)hm.get(me);

			// A nested write on this thread, made while its outer write is still inside Log.put,
			// goes straight to the real standard out. Routing it back through Log.put would
			// recurse.
			if (count != null) {
				hm.put(me, new Integer(count.intValue()+1));
				synchronized (this) {
					try {
						Log.realStandardOut.write(b, off, len);
					} finally {
						count = (Integer)hm.get(me);

						if (count.intValue() <= 1)
							hm.remove(me);
						else
							hm.put(me, new Integer(count.intValue()-1));
					}
				}
			} else {
					hm.put(me, new Integer(1));
				try {
					synchronized (this) {
						// realStdOut is true so that Log.put's own console output bypasses this
						// stream. endline is false: the written bytes already hold their line breaks.
						Log.put(value, false, true);
					}
				} finally {
					// The depth entry is cleared, so the next write from this thread is treated as
					// outermost again.
					hm.remove(me);
				}
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
    }

    public void println(String x) {
		// A bare "\n" is used regardless of the platform line separator.
		x = x + "\n";
        print(x);
    }

    public void print(String x) {
		if (x == null)
			x = "null";

		byte[] b = x.getBytes();

		if (b != null)
			write(b, 0, b.length);
    }

	public void println(Object x) {
		if (x != null)
			println(x.toString());
		else
			println("null");
	}

	public void print(Object x) {
		if (x != null)
			print(x.toString());
		else
			print("null");
	}
}
