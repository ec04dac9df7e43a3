/*
 * Stand-in for com.github.barteksc.pdfviewer.PDFView (android-pdf-viewer loads pdfium's native
 * libraries, which cannot load under Robolectric). A renderer, so a plain view: it takes the
 * document to show and draws nothing of it.
 */
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class PDFView extends RelativeLayout {

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Configurator fromUri(Uri uri) {
        return new Configurator();
    }

    public class Configurator {

        private Configurator() {
        }

        public Configurator spacing(int spacing) {
            return this;
        }

        /** Nothing is rendered by the stand-in. */
        public void load() {
        }
    }
}
