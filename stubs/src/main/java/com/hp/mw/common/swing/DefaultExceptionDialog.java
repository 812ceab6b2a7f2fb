/*
 * Stand-in for the absent maker's library class DefaultExceptionDialog, written from its callers in
 * this project: a modal dialog showing a failure and the chain of its causes.
 */
package com.hp.mw.common.swing;

import com.hp.mw.common.lang.WrapperException;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/** One line per link of the chain: the exception's class and message, causes indented. */
public class DefaultExceptionDialog extends JDialog {

    public DefaultExceptionDialog(JFrame owner, Throwable t) {
        super(owner, "Error", true);
        StringBuffer text = new StringBuffer();
        String indent = "";
        for (Throwable e = t; e != null; indent += "  ") {
            text.append(indent).append(e.getClass().getName()).append(": ").append(e.getLocalizedMessage()).append('\n');
            Throwable next = e instanceof WrapperException ? ((WrapperException) e).getRootCause() : e.getCause();
            e = next == e ? null : next;
        }
        JTextArea area = new JTextArea(text.toString(), 8, 60);
        area.setEditable(false);
        getContentPane().add(new JScrollPane(area), BorderLayout.CENTER);

        JPanel buttons = new JPanel(new FlowLayout());
        buttons.add(new JButton(new AbstractAction("OK") {
            public void actionPerformed(ActionEvent event) {
                dispose();
            }
        }));
        getContentPane().add(buttons, BorderLayout.SOUTH);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        pack();
        setLocationRelativeTo(owner);
    }
}
