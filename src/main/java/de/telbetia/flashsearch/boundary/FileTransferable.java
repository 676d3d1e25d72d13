/*
 * Wraps a list of files as AWT transfer data, such as clipboard contents, and offers it only in
 * the Java file-list flavor.
 */
package de.telbetia.flashsearch.boundary;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileTransferable implements Transferable {

    private List<File> files;

    public FileTransferable(List<File> files) {
        // The caller's list is copied, so changing it later does not change what gets transferred.
        this.files = new ArrayList<>(files);
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[]{DataFlavor.javaFileListFlavor};
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return DataFlavor.javaFileListFlavor.equals(flavor);
    }

    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
        // Any other flavor, including null, is refused with the standard exception.
        if (!isDataFlavorSupported(flavor)) {
            throw new UnsupportedFlavorException(flavor);
        }
        // The stored copy itself is returned, not a new list.
        return files;
    }
}
