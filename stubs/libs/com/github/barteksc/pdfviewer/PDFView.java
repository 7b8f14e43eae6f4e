/*
 * Stands in for android-pdf-viewer's com.github.barteksc.pdfviewer.PDFView and its Configurator: opens
 * the document a Uri names through the ContentResolver with android.graphics.pdf.PdfRenderer, reports
 * the page count to the load listener and each page shown to the page-change listener, and draws the
 * open page across the view's width. With swipe on, a fling up or left shows the next page and a fling
 * down or right the previous one; with double-tap on, a double tap zooms the page to twice its size or
 * back. PdfRenderer draws pages in display mode and opens documents that have no password. As in the
 * library, a document that cannot be opened is logged, not thrown, and nothing is shown.
 */
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;

public class PDFView extends View {

    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final GestureDetector mGestureDetector;
    private PdfRenderer mRenderer;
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
        if (mRenderer == null || page < 0 || page >= mRenderer.getPageCount()) {
            return;
        }
        mCurrentPage = page;
        mPageBitmap = null;
        invalidate();
        if (mOnPageChangeListener != null) {
            mOnPageChangeListener.onPageChanged(page, mRenderer.getPageCount());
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
            PdfRenderer.Page page = mRenderer.openPage(mCurrentPage);
            int width = (int) (getWidth() * mZoom);
            int height = Math.max(1, width * page.getHeight() / Math.max(1, page.getWidth()));
            mPageBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            mPageBitmap.eraseColor(Color.WHITE);
            page.render(mPageBitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            page.close();
        }
        canvas.drawBitmap(mPageBitmap, (getWidth() - mPageBitmap.getWidth()) / 2f,
                Math.max(0f, (getHeight() - mPageBitmap.getHeight()) / 2f), mPaint);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mRenderer != null) {
            mRenderer.close();
            mRenderer = null;
        }
    }

    public class Configurator {

        private final Uri mUri;
        private boolean mEnableSwipe = true;
        private boolean mEnableDoubletap = true;
        private int mDefaultPage = 0;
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

        /** PdfRenderer draws pages in display mode whatever this asks. */
        public Configurator enableAnnotationRendering(boolean annotationRendering) {
            return this;
        }

        /** PdfRenderer opens documents that have no password, so only null is of use here. */
        public Configurator password(String password) {
            return this;
        }

        /** Opens the document; one the ContentResolver cannot open, or no PDF, is logged and not shown. */
        public void load() {
            if (mRenderer != null) {
                mRenderer.close();
                mRenderer = null;
            }
            mPageBitmap = null;
            try {
                ParcelFileDescriptor fd = getContext().getContentResolver().openFileDescriptor(mUri, "r");
                mRenderer = new PdfRenderer(fd);
            } catch (Throwable t) {
                Log.e("PDFView", "load pdf error", t);
                invalidate();
                return;
            }
            mSwipe = mEnableSwipe;
            mDoubletap = mEnableDoubletap;
            mZoom = 1f;
            mOnPageChangeListener = mOnPageChange;
            if (mOnLoad != null) {
                mOnLoad.loadComplete(mRenderer.getPageCount());
            }
            jumpTo(mDefaultPage);
        }
    }
}
