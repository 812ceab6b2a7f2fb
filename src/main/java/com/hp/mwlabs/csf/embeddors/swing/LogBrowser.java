package com.hp.mwlabs.csf.embeddors.swing;

import com.hp.mw.common.util.ResourceManager;

import java.io.PrintStream;

import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Tabbed pane showing the redirected standard output and error streams.
 */
public class LogBrowser
    extends JTabbedPane
    implements ChangeListener {
    
    //==============================================================================
    // Statics
    //==============================================================================

    /**
     * The name of this class.
     */

    public static final String CLASS =
 	LogBrowser.class.getName();
	
    //==============================================================================
    // Members
    //==============================================================================
    
    /** The previous system standard output stream. */
    private PrintStream m_out;
    
    /** The previous system error output stream. */
    private PrintStream m_err;
    
    //==============================================================================
    // Constructors
    //==============================================================================

    public LogBrowser() {
	// layout tabs at the bottom
	setTabPlacement(BOTTOM);
    }

    //==============================================================================
    // Methods
    //==============================================================================

    /**
     * Initialize the log browser.
     */
    public void initialize(JTextArea out,  JTextArea err) {
	// create the stdout output stream
	m_out = System.out;
	String stdoutName = ResourceManager.getString(CLASS, "string.stdout.name", "STDOUT");
	String stdoutTooltip = ResourceManager.getString(CLASS, "string.stdout.tooltip", "Standard Output");
	addTab(stdoutName, null, new JScrollPane(out), stdoutTooltip);
	// System.out is replaced for the whole JVM; m_out keeps the previous stream so destroy() can
	// restore it.
	System.setOut(new PrintStream(new LogBrowserOutputStream(out, stdoutName)));
	
	// create the stderr output stream
	m_err = System.err;
	String stderrName = ResourceManager.getString(CLASS, "string.stderr.name", "STDERR");
	String stderrTooltip = ResourceManager.getString(CLASS, "string.stderr.tooltip", "Standard Error");
	addTab(stderrName, null, new JScrollPane(err), stderrTooltip);
	// Same redirection for System.err; the tab names double as thread names of the writer streams.
	System.setErr(new PrintStream(new LogBrowserOutputStream(err, stderrName)));

	// set the title
	putClientProperty("$TITLE$", '[' + getTitleAt(0) + ']');
	// Listener is added after both tabs exist, so stateChanged() always has a valid selected
	// index.
	addChangeListener(this);
    }

    /**
     * Destroy the log browser.
     */
    public void destroy() {
	// reset streams
	removeChangeListener(this);
	PrintStream err = System.err;
	// Restores the previous stream before closing the browser's stream, so no writer sees a closed
	// System.err.
	System.setErr(m_err);
	// Closing ends the background thread of the LogBrowserOutputStream within about one second.
	err.close();
	PrintStream out = System.out;
	System.setOut(m_out);
	out.close();

	// remove text areas
	removeAll();
    }

    //==============================================================================
    // ChangeListener Methods
    //==============================================================================

    public void stateChanged(ChangeEvent e) {
	// Keeps the title in step with whichever tab is selected.
	putClientProperty("$TITLE$", '[' + getTitleAt(getSelectedIndex()) + ']');
    }

} // class:LogBrowser
