package com.hp.mwlabs.csf.embeddors.swing;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.swing.JTextArea;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;

/**
 * Output stream whose output a background thread hands to a text area, on the event thread.
 */
public class LogBrowserOutputStream
    extends    OutputStream
    implements Runnable {
    
    //==============================================================================
    // Statics
    //==============================================================================

    /**
     * The name of this class.
     */

    public static final String CLASS =
 	LogBrowserOutputStream.class.getName();
	
    //==============================================================================
    // Members
    //==============================================================================

    /** The text area. */
    private JTextArea m_textArea;
    
    /** The buffer size. */
    private int m_bufferSize;
    
    /** The buffer. */
    private StringBuffer m_buffer;

    /** A flag indicating whether the stream has been closed. */
    private boolean m_closed;

    //==============================================================================
    // Constructors
    //==============================================================================

    /**
     * Create a new LogBrowserOutputStream<code></code>.
     * 
     * @param textArea The text area to display the output stream.
     * @param bufferSize The size of the buffer before output is displayed.
     * @param name The name of the stream for display purposes.
     */
    public LogBrowserOutputStream(JTextArea textArea,
				  int bufferSize,
				  String name) {
	// initialize
	m_textArea = textArea;
	m_bufferSize = bufferSize;
	// The buffer is only a threshold for waking the writer thread; it grows past bufferSize if the
	// thread lags.
	m_buffer = new StringBuffer(m_bufferSize);

	// start message displayer
 	Thread thread = new Thread(this, "log-browser-"+name);
 	// The thread runs until close(); it is not a daemon, so an unclosed stream keeps the JVM
 	// alive.
 	thread.start();
    }

    /**
     * Create a new LogBrowserOutputStream<code></code>.
     * 
     * @param textArea @see #LogBrowserOutputStream(JTextArea, int, String).
     * @param name @see #LogBrowserOutputStream(JTextArea, int, String).
     */
    public LogBrowserOutputStream(JTextArea textArea,
				  String name) {
	this(textArea, 1024, name);
    }

    //==============================================================================
    // Overrides of Object Methods
    //==============================================================================

    /**
     * Close the stream.
     */
    protected void finalize()
	throws Throwable {
	close();
	super.finalize();
    }

    //==============================================================================
    // OutputStream Methods
    //==============================================================================

    /**
     * Write an integer value.
     *
     * @param value The integer value.
     */
    public synchronized void write(int value)
	throws IOException {
	if (!m_closed) {
	    // Each byte (the low 8 bits) is kept as the char of the same value, as ISO-8859-1 decodes
	    // it; run() decodes the bytes with the default charset, which the PrintStream around this
	    // encodes in.
	    m_buffer.append((char)(value & 0xFF));
	    // At bufferSize characters (1024 by default) the display thread is woken early; otherwise
	    // it wakes every second.
	    if (m_buffer.length() >= m_bufferSize) {
		synchronized (m_buffer) {
		    m_buffer.notify();
		}
	    }
	}
	else {
	    // Writing after close() fails, and the PrintStream wrapper turns this into its error flag.
	    throw new IOException();
	}
    }

    /**
     * Flush the output stream.
     */
    public synchronized void flush()
	throws IOException {
	if (!m_closed) {
	    synchronized (m_buffer) {
		m_buffer.notify();
	    }
	}
	else {
	    throw new IOException();
	}
    }

    /**
     * Close the output stream.
     */
    public synchronized void close()
	throws IOException {
	if (!m_closed) {
	    // The flag is set before notifying so the woken thread sees it and leaves its loop after
	    // one last flush.
	    m_closed = true;
	    synchronized (m_buffer) {
		m_buffer.notify();
	    }
	}
    }
    
    //==============================================================================
    // Runnable Methods
    //==============================================================================

    public void run() {
	do {
	    synchronized (m_buffer) {
		try {
		    // The one-second timeout means output appears at most about a second late even without
		    // flush().
		    m_buffer.wait(1000);
		    if (m_buffer.length() > 0) {
			final String text = new String(m_buffer.toString().getBytes(StandardCharsets.ISO_8859_1));
			// Clearing inside the lock means writers blocked on this method cannot lose characters
			// between append and reset.
			m_buffer.setLength(0);
			// The text area is changed on the event thread only, which also paints it.
			SwingUtilities.invokeLater(new Runnable() {
			    public void run() {
				// scroll to the end only if nothing is selected and the view is at the bottom
				boolean end = false;
				// Autoscroll is only kept when there is no selection, so the user's highlight is not
				// disturbed.
				if (m_textArea.getSelectionStart() == m_textArea.getSelectionEnd()) {
				    end = true;
				    Container container = m_textArea.getParent();
				    if (container instanceof JViewport) {
					JViewport viewport = (JViewport)container;
					Point position = viewport.getViewPosition();
					Dimension viewSize = viewport.getViewSize();
					Dimension extentSize = viewport.getSize();
					// The view counts as at the bottom when the remaining height below the view
					// position fits in the visible height.
					end = end && viewSize.height - position.y <= extentSize.height;
				    }
				}

				// set the response
				m_textArea.append(text);

				// limit the number of lines of text
				int lineCount = m_textArea.getLineCount();
				// Keeps at most 2000 lines; for example at 2150 lines, the first 150 lines are
				// removed.
				if (lineCount > 2000) {
				    lineCount -= 2000;
				    try {
					int offset = m_textArea.getLineStartOffset(lineCount);
					m_textArea.replaceRange(null, 0, offset);
				    } catch (BadLocationException e) {
					// ignore
				    }
				}
				if (end) {
				    int length = m_textArea.getDocument().getLength();
				    m_textArea.setCaretPosition(length);
				}
			    }
			});
		    }
		} catch (InterruptedException e) {
		    // ignore the interrupted exception
		}
	    }
	} while (!m_closed);
    }

} // class:LogBrowserOutputStream
