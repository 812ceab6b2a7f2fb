/*
 * Stand-in for the absent maker's library class FilesystemTree, written from its callers in this
 * project: a tree of the file system that files can be dragged from.
 */
package com.hp.mw.common.swing;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * The roots of File.listRoots() under a hidden root; a directory's children are read when it is
 * first expanded. A node shows the file's name. The selected files are dragged as a
 * java file list (DataFlavor.javaFileListFlavor). The tree opens on the working directory.
 */
public class FilesystemTree extends JTree {

    public FilesystemTree() {
        super(new DefaultTreeModel(new DefaultMutableTreeNode(), true));
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) getModel().getRoot();
        File[] roots = File.listRoots();
        for (int i = 0; i < roots.length; i++)
            root.add(new FileNode(roots[i]));
        ((DefaultTreeModel) getModel()).reload();
        setRootVisible(false);
        setShowsRootHandles(true);

        addTreeWillExpandListener(new TreeWillExpandListener() {
            public void treeWillExpand(TreeExpansionEvent event) {
                Object node = event.getPath().getLastPathComponent();
                if (node instanceof FileNode)
                    load((FileNode) node);
            }

            public void treeWillCollapse(TreeExpansionEvent event) {
            }
        });

        setDragEnabled(true);
        setTransferHandler(new TransferHandler() {
            public int getSourceActions(JComponent c) {
                return COPY;
            }

            protected Transferable createTransferable(JComponent c) {
                TreePath[] paths = getSelectionPaths();
                if (paths == null)
                    return null;
                final List files = new ArrayList();
                for (int i = 0; i < paths.length; i++)
                    if (paths[i].getLastPathComponent() instanceof FileNode)
                        files.add(((FileNode) paths[i].getLastPathComponent()).getUserObject());
                return new Transferable() {
                    public DataFlavor[] getTransferDataFlavors() {
                        return new DataFlavor[] { DataFlavor.javaFileListFlavor };
                    }

                    public boolean isDataFlavorSupported(DataFlavor flavor) {
                        return DataFlavor.javaFileListFlavor.equals(flavor);
                    }

                    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
                        if (!isDataFlavorSupported(flavor))
                            throw new UnsupportedFlavorException(flavor);
                        return files;
                    }
                };
            }
        });

        // open the tree on the working directory
        DefaultMutableTreeNode node = root;
        List chain = new ArrayList();
        for (File f = new File(System.getProperty("user.dir")).getAbsoluteFile(); f != null; f = f.getParentFile())
            chain.add(0, f);
        for (int i = 0; i < chain.size() && node != null; i++) {
            if (node instanceof FileNode)
                load((FileNode) node);
            DefaultMutableTreeNode match = null;
            for (int j = 0; j < node.getChildCount() && match == null; j++)
                if (((DefaultMutableTreeNode) node.getChildAt(j)).getUserObject().equals(chain.get(i)))
                    match = (DefaultMutableTreeNode) node.getChildAt(j);
            node = match;
            if (node != null) {
                expandPath(new TreePath(node.getPath()));
                setSelectionPath(new TreePath(node.getPath()));
            }
        }
        // scrolled once the tree has its size
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (getSelectionPath() != null)
                    scrollPathToVisible(getSelectionPath());
            }
        });
    }

    /** Reads the directory's entries, once. */
    private void load(FileNode node) {
        if (node.m_loaded)
            return;
        node.m_loaded = true;
        File[] files = ((File) node.getUserObject()).listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (int i = 0; i < files.length; i++)
                node.add(new FileNode(files[i]));
        }
        ((DefaultTreeModel) getModel()).nodeStructureChanged(node);
    }

    private static class FileNode extends DefaultMutableTreeNode {

        private boolean m_loaded;

        FileNode(File file) {
            super(file, file.isDirectory());
        }

        public String toString() {
            File file = (File) getUserObject();
            return file.getName().length() == 0 ? file.getPath() : file.getName();
        }
    }
}
