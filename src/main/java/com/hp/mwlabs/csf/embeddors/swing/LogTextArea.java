package com.hp.mwlabs.csf.embeddors.swing;

import com.hp.mw.common.swing.SwingResourceManager;

import java.awt.Font;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.StringTokenizer;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JTextArea;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Read-only text area for log output with copy and clear actions.
 */
public class LogTextArea
    extends    JTextArea {
    
    //==============================================================================
    // Statics
    //==============================================================================

    /**
     * The name of this class.
     */

    public static final String CLASS =
 	LogTextArea.class.getName();
	
    //==============================================================================
    // Constructors
    //==============================================================================

    public LogTextArea() {
	// Runs from the constructor, so subclass overrides of initialize() run before subclass fields
	// are set.
	initialize();
    }

    //==============================================================================
    // Methods
    //==============================================================================

    /**
     * Initialize this component.
     */
    protected void initialize() {
	// set attributes
	setLineWrap(false);
	// Read-only so only the redirected streams change the text.
	setEditable(false);

	// set font
	Font font = SwingResourceManager.getFont(CLASS, "log");
	// With no configured font, the default look-and-feel font is kept.
	if (font != null) {
	    setFont(font);
	}

	// create actions
	putClientProperty("$ACTIONS$", createComponentActions());
    }

    /**
     * Create the component actions.
     */
    protected Action[] createComponentActions() {
	Action[] componentActions = {
            new CopyAction(this), new ClearAction(this),
	};
	return componentActions;
    }

    //==============================================================================
    // Inner Classes
    //==============================================================================
    
    /**
     * The copy action.
     */
    static class CopyAction
        extends    AbstractAction
        implements CaretListener {

        /** The log text area. */
        private final LogTextArea area;
        
        public CopyAction(LogTextArea area) {
            super("copy");
            this.area = area;
            // Starts disabled; the caret listener enables it only while text is selected.
            setEnabled(false);
            area.addCaretListener(this);
        }

        /**
         * Performed when an action event occurs.
         *
         * @param e The action event.
         */
	public void actionPerformed(ActionEvent e) {
            String text = area.getSelectedText();

            // for windows, we need to translate the "\n" to "\r\n"
            if (File.separatorChar == '\\' && text.indexOf('\n') >= 0) {
                StringBuffer buffer = new StringBuffer(text.length());
                StringTokenizer tokenizer = new StringTokenizer(text, "\n", true);
                while (tokenizer.hasMoreTokens()) {
                    String token = tokenizer.nextToken();
                    if (token.equals("\n")) {
                        buffer.append("\r\n");
                    }
                    else {
                        buffer.append(token);
                    }
                }
                text = buffer.toString();
            }
            
            StringSelection selection = new StringSelection(text);
            Toolkit toolkit = Toolkit.getDefaultToolkit();
            Clipboard clipboard = toolkit.getSystemClipboard();
            clipboard.setContents(selection, null);
            // Setting the caret to its current position drops the selection, which also disables
            // this action.
            area.setCaretPosition(area.getCaretPosition());
        }
        
        /**
         * Called when the text caret changes.
         *
         * @param e The caret event.
         */
        public void caretUpdate(CaretEvent e) {
            // Dot and mark differ exactly when a range is selected.
            boolean enable = e.getDot() != e.getMark();
            if (isEnabled() != enable) {
                setEnabled(enable);
            }
        }
        
    } // class:CopyAction

    /**
     * The clear action.
     */
    static class ClearAction
        extends    AbstractAction
        implements DocumentListener {

        /** The log text area. */
        private final LogTextArea area;
        
        public ClearAction(LogTextArea area) {
            super("clear");
            this.area = area;
            setEnabled(false);
            // Listens on the current document only; a later setDocument() would leave this action
            // tracking the old one.
            area.getDocument().addDocumentListener(this);
        }

        /**
         * Performed when an action event occurs.
         *
         * @param e The action event.
         */
	public void actionPerformed(ActionEvent e) {
            // Clearing fires removeUpdate, which disables this action again.
            area.setText("");
        }
        
        /**
         * Called when a document is updated.
         *
         * @param e The document event.
         */
        public void removeUpdate(DocumentEvent e) {
            handleDocumentUpdate(e);
        }
        
        /**
         * Called when a document is updated.
         *
         * @param e The document event.
         */
        public void insertUpdate(DocumentEvent e) {
            handleDocumentUpdate(e);
        }
        
        /**
         * Called when a document is updated.
         *
         * @param e The document event.
         */
        public void changedUpdate(DocumentEvent e) {
            handleDocumentUpdate(e);
        }

        /**
         * Called when a document is updated.
         *
         * @param e The document event.
         */
        protected void handleDocumentUpdate(DocumentEvent e) {
            // Clear is enabled only while the document has any text.
            boolean enable = e.getDocument().getLength() > 0;
            if (isEnabled() != enable) {
                setEnabled(enable);
            }
        }

    } // class:ClearAction

} // class:LogTextArea
