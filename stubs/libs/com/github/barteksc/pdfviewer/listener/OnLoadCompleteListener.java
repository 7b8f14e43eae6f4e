/*
 * Stands in for android-pdf-viewer's com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener:
 * told the page count once a PDFView has opened its document.
 */
package com.github.barteksc.pdfviewer.listener;

public interface OnLoadCompleteListener {

    void loadComplete(int nbPages);
}
