/*
 * Wraps one image for the system clipboard. Only DataFlavor.imageFlavor is offered, and
 * getTransferData returns the very Image object given to the constructor.
 */
package com.torbeto.ezuc.client.component;

import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

/**
 * Clipboard payload carrying one image, offered only as DataFlavor.imageFlavor.
 */
public class CopyImages implements Transferable {

    private Image image;

    public CopyImages(Image image) {
        this.image = image;
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[] { DataFlavor.imageFlavor };
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return DataFlavor.imageFlavor.equals(flavor);
    }

    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
        // Any flavor other than imageFlavor is refused with the standard exception rather than
        // with null.
        if (!isDataFlavorSupported(flavor)) {
            throw new UnsupportedFlavorException(flavor);
        }
        return image;
    }
}
