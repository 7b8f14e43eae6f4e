/*
 * Stands in for android-pdf-viewer's com.github.barteksc.pdfviewer.listener.OnPageChangeListener:
 * told which page a PDFView shows, of how many.
 */
package com.github.barteksc.pdfviewer.listener;

public interface OnPageChangeListener {

    void onPageChanged(int page, int pageCount);
}
