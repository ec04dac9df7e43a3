/*
 * Replaces PdfDocument under Robolectric with plain Java. startPage hands out a Page whose canvas
 * draws into a bitmap and records each text drawn. finishPage moves that page's info and texts
 * into the document, and writeTo emits the collected texts between a PDF header and an end marker.
 * A page's texts reach the output only after finishPage is called on it.
 */
package com.tormetia.leader;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the device's PDF writer (android.graphics.pdf.PdfDocument), whose native part Robolectric lacks;
 * registered for every run in robolectric.properties. Only what the app calls: pages on a bitmap canvas, and a
 * file that holds the texts drawn on them, in either graphics mode.
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    /**
     * Holds the infos of finished pages in the order they were finished; getPages returns this
     * list itself.
     */
    private final List<PdfDocument.PageInfo> pages = new ArrayList<>();
    private final StringBuilder content = new StringBuilder();

    /** A page's canvas: a bitmap canvas that keeps, as PDF text objects, each text drawn on it. */
    private static class PageCanvas extends Canvas {
        /**
         * Holds one "BT (…) Tj ET" line per drawn text, in drawing order.
         */
        private final StringBuilder texts = new StringBuilder();

        PageCanvas(Bitmap bitmap) {
            super(bitmap);
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            texts.append("BT (").append(text).append(") Tj ET\n");
            super.drawText(text, x, y, paint);
        }

        @Override
        public void drawText(String text, int start, int end, float x, float y, Paint paint) {
            // The other overloads reduce their range to a String and call the String form, so each
            // text is recorded in one place.
            drawText(text.substring(start, end), x, y, paint);
        }

        @Override
        public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) {
            drawText(text.subSequence(start, end).toString(), x, y, paint);
        }

        @Override
        public void drawText(char[] text, int index, int count, float x, float y, Paint paint) {
            // For example, the chars of "Hello" with index 1 and count 3 record "ell".
            drawText(new String(text, index, count), x, y, paint);
        }

        @Override
        public void drawTextRun(CharSequence text, int start, int end, int contextStart, int contextEnd, float x, float y, boolean isRtl, Paint paint) {
            drawText(text.subSequence(start, end).toString(), x, y, paint);
        }

        @Override
        public void drawTextRun(char[] text, int index, int count, int contextIndex, int contextCount, float x, float y, boolean isRtl, Paint paint) {
            drawText(new String(text, index, count), x, y, paint);
        }
    }

    @Implementation
    protected void __constructor__() {
    }

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        Canvas canvas = new PageCanvas(Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888));
        // Page has no public constructor, so it is built reflectively from the canvas and the
        // info.
        return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ReflectionHelpers.ClassParameter.from(Canvas.class, canvas), ReflectionHelpers.ClassParameter.from(PdfDocument.PageInfo.class, info));
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        pages.add(page.getInfo());
        // The cast holds only for pages created by this shadow's startPage.
        content.append(((PageCanvas) page.getCanvas()).texts);
    }

    @Implementation
    protected List<PdfDocument.PageInfo> getPages() {
        return pages;
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        // The page texts are written as UTF-8, in the order their pages were finished.
        out.write(("%PDF-1.4\n" + content + "%%EOF\n").getBytes(StandardCharsets.UTF_8));
    }

    @Implementation
    protected void close() {
    }
}
