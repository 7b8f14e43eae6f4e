/*
 * Stands in for android-pdf-viewer's com.github.barteksc.pdfviewer.PDFView and its Configurator: reads
 * the document a Uri names through the ContentResolver and opens it with Apache PDFBox, reports the page
 * count to the load listener and each page shown to the page-change listener, and shows the open page,
 * rendered by PDFBox across the view's width, as a Bitmap. With swipe on, a fling up or left shows the
 * next page and a fling down or right the previous one; with double-tap on, a double tap zooms the page
 * to twice its size or back. As in the library, a document that cannot be opened is logged, not thrown,
 * and nothing is shown.
 */
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.io.RandomAccessReadBuffer;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

public class PDFView extends View {

    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final GestureDetector mGestureDetector;
    private PDDocument mDocument;
    private PDFRenderer mRenderer;
    private Bitmap mPageBitmap;
    private int mCurrentPage;
    private float mZoom = 1f;
    private boolean mSwipe;
    private boolean mDoubletap;
    private OnPageChangeListener mOnPageChangeListener;

    public PDFView(Context context) {
        this(context, null);
    }

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (!mSwipe) {
                    return false;
                }
                float across = Math.abs(velocityX) > Math.abs(velocityY) ? velocityX : velocityY;
                jumpTo(across < 0 ? mCurrentPage + 1 : mCurrentPage - 1);
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (!mDoubletap) {
                    return false;
                }
                // Toggles between only two zoom levels; the library's double tap steps to its mid
                // zoom (1.75 by default), then its max zoom (3), then resets.
                mZoom = mZoom == 1f ? 2f : 1f;
                mPageBitmap = null;
                invalidate();
                return true;
            }
        });
    }

    public Configurator fromUri(Uri uri) {
        return new Configurator(uri);
    }

    /** Shows the given page, if the document has it, and tells the page-change listener. */
    public void jumpTo(int page) {
        // An out-of-range page is ignored here, whereas the library clamps it to the first or last
        // page.
        if (mDocument == null || page < 0 || page >= mDocument.getNumberOfPages()) {
            return;
        }
        mCurrentPage = page;
        mPageBitmap = null;
        invalidate();
        if (mOnPageChangeListener != null) {
            mOnPageChangeListener.onPageChanged(page, mDocument.getNumberOfPages());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mGestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mRenderer == null || getWidth() == 0) {
            return;
        }
        if (mPageBitmap == null) {
            try {
                float scale = getWidth() * mZoom / mDocument.getPage(mCurrentPage).getCropBox().getWidth();
                BufferedImage page = mRenderer.renderImage(mCurrentPage, scale, ImageType.ARGB);
                int width = page.getWidth(), height = page.getHeight();
                mPageBitmap = Bitmap.createBitmap(page.getRGB(0, 0, width, height, null, 0, width),
                        width, height, Bitmap.Config.ARGB_8888);
            } catch (IOException e) {
                Log.e("PDFView", "render page error", e);
                return;
            }
        }
        canvas.drawBitmap(mPageBitmap, (getWidth() - mPageBitmap.getWidth()) / 2f,
                Math.max(0f, (getHeight() - mPageBitmap.getHeight()) / 2f), mPaint);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        close();
    }

    private void close() {
        if (mDocument != null) {
            try {
                mDocument.close();
            } catch (IOException e) {
                Log.e("PDFView", "close pdf error", e);
            }
            mDocument = null;
            mRenderer = null;
        }
    }

    public class Configurator {

        private final Uri mUri;
        private boolean mEnableSwipe = true;
        private boolean mEnableDoubletap = true;
        private int mDefaultPage = 0;
        private boolean mAnnotationRendering = true;
        private String mPassword;
        private OnLoadCompleteListener mOnLoad;
        private OnPageChangeListener mOnPageChange;

        private Configurator(Uri uri) {
            mUri = uri;
        }

        public Configurator enableSwipe(boolean enableSwipe) {
            mEnableSwipe = enableSwipe;
            return this;
        }

        public Configurator enableDoubletap(boolean enableDoubletap) {
            mEnableDoubletap = enableDoubletap;
            return this;
        }

        public Configurator defaultPage(int defaultPage) {
            mDefaultPage = defaultPage;
            return this;
        }

        public Configurator onLoad(OnLoadCompleteListener onLoad) {
            mOnLoad = onLoad;
            return this;
        }

        public Configurator onPageChange(OnPageChangeListener onPageChange) {
            mOnPageChange = onPageChange;
            return this;
        }

        public Configurator enableAnnotationRendering(boolean annotationRendering) {
            mAnnotationRendering = annotationRendering;
            return this;
        }

        public Configurator password(String password) {
            mPassword = password;
            return this;
        }

        /** Opens the document; one the ContentResolver cannot open, or no PDF, is logged and not shown. */
        public void load() {
            close();
            mPageBitmap = null;
            try (InputStream in = getContext().getContentResolver().openInputStream(mUri)) {
                // Opens the document on the calling thread and calls onLoad before load returns;
                // the library decodes in a background task and reports completion afterwards.
                mDocument = Loader.loadPDF(new RandomAccessReadBuffer(in), mPassword == null ? "" : mPassword);
            } catch (Throwable t) {
                Log.e("PDFView", "load pdf error", t);
                invalidate();
                return;
            }
            mSwipe = mEnableSwipe;
            mDoubletap = mEnableDoubletap;
            mZoom = 1f;
            mOnPageChangeListener = mOnPageChange;
            final boolean annotations = mAnnotationRendering;
            mRenderer = new PDFRenderer(mDocument);
            mRenderer.setAnnotationsFilter(annotation -> annotations);
            if (mOnLoad != null) {
                mOnLoad.loadComplete(mDocument.getNumberOfPages());
            }
            jumpTo(mDefaultPage);
        }
    }
}
