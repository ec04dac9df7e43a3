/*
 * Displays a PDF given as the intent's data URI in a PDFView, shares it through an ACTION_SEND
 * activity, and offers static helpers that subclasses use to build PDFs from views. A caller
 * builds each page with createPage, adds content while nextPageIfNeeded checks the measured height
 * against the A4 size, then passes all pages to createPdf. createPdf renders them into a
 * PdfDocument, writes it under the cache's quotation folder and returns a FileProvider URI. When
 * the activity started with request code 100 returns, this activity finishes with RESULT_OK;
 * onDocumentEdit does nothing here.
 */
package com.tormetia.leader.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.FileProvider;

import com.github.barteksc.pdfviewer.PDFView;
import com.tormetia.leader.R;
import com.tormetia.leader.db.BusinessProfile;
import com.tormetia.leader.db.DbHelper;
import com.tormetia.leader.managers.Analytics;
import com.tormetia.leader.managers.Prefs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class DocumentViewerActivity extends BaseActivity {
    /**
     * Set from the intent data in loadData and reused as the shared stream and for the subject; it
     * is null when the intent carries no data.
     */
    protected Uri mUri;

    /**
     * Page size in pixels used as the measure width and height for every page, both when splitting
     * content and when rendering.
     */
    private static final int A4_WIDTH_PX = 598;
    private static final int A4_HEIGHT_PX = 842;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_document_viewer);

        findViewById(R.id.layoutAddLogo).setVisibility(View.GONE);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setIcon(R.drawable.pdf);
        }

        // Runs after setContentView because loadData looks up the PDFView in this layout.
        loadData();
    }

    protected void loadData() {
        mUri = getIntent().getData();
        PDFView pdfView = findViewById(R.id.pdfView);
        pdfView.fromUri(mUri).spacing(10).load();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Matches the request code used in onDocumentSend; the result code is not checked, so
        // cancelling the share still finishes with RESULT_OK.
        if (requestCode == 100) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onSendClick(View view) {
        onDocumentSend(null);
    }

    public void onEditClick(View view) {
        onDocumentEdit();
    }

    /**
     * Uses the file name of the URI, e.g. a URI ending in /quotation/offer.pdf gives "offer.pdf".
     */
    protected String getSubject() {
        return mUri != null? mUri.getLastPathSegment() : null;
    }

    /**
     * A null intent builds the default PDF share; subclasses may pass their own. The read-grant
     * flag lets the receiving app open the FileProvider URI.
     */
    protected void onDocumentSend(Intent intent) {
        if (intent == null) {
            intent = new Intent(Intent.ACTION_SEND);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setType("application/pdf");
            intent.putExtra(Intent.EXTRA_STREAM, mUri);
            intent.putExtra(Intent.EXTRA_SUBJECT, getSubject());
        }

        startActivityForResult(intent, 100);
    }

    protected void onDocumentEdit() {}

    /**
     * Returns a vertical page holding only the header; callers append their content to it. The
     * text fields come from the Prefs profile, while the logo is read from the database profile.
     */
    protected static ViewGroup createPage(Context context, boolean isFirstPage) {
        LinearLayout page = new LinearLayout(context);
        page.setLayoutDirection(context.getResources().getConfiguration().getLayoutDirection());
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(22, 22, 22, 50);

        View header = LayoutInflater.from(context).inflate(R.layout.pdf_page_header, null);
        BusinessProfile profile = Prefs.getBusinessProfile(context);

        Bitmap logoBitmap = DbHelper.getInstance(context).getBusinessProfile().getLogo();
        ImageView logo = header.findViewById(R.id.businessLogo);
        // Aligns the logo to the start edge: left in left-to-right layouts, right otherwise.
        logo.setScaleType(context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_LTR ? ImageView.ScaleType.FIT_START : ImageView.ScaleType.FIT_END);
        logo.setVisibility(logoBitmap != null ? View.VISIBLE : View.GONE);
        logo.setImageBitmap(logoBitmap);

        TextView businessName = header.findViewById(R.id.businessName);
        // Each field is hidden when empty, so missing profile values leave no blank lines.
        businessName.setVisibility(!TextUtils.isEmpty(profile.name) ? View.VISIBLE : View.GONE);
        businessName.setText(profile.name);

        TextView businessDescription = header.findViewById(R.id.businessDescription);
        businessDescription.setVisibility(!TextUtils.isEmpty(profile.description) ? View.VISIBLE : View.GONE);
        businessDescription.setText(profile.description);

        TextView businessWebsite = header.findViewById(R.id.businessWebsite);
        businessWebsite.setVisibility(!TextUtils.isEmpty(profile.website) ? View.VISIBLE : View.GONE);
        businessWebsite.setText(profile.website);

        TextView businessAddress = header.findViewById(R.id.businessAddress);
        businessAddress.setVisibility(!TextUtils.isEmpty(profile.address) ? View.VISIBLE : View.GONE);
        businessAddress.setText(profile.address);

        TextView businessOpenHours = header.findViewById(R.id.businessOpenHours);
        businessOpenHours.setVisibility(!TextUtils.isEmpty(profile.openHours) ? View.VISIBLE : View.GONE);
        businessOpenHours.setText(profile.openHours);

        TextView businessEmail = header.findViewById(R.id.businessEmail);
        businessEmail.setVisibility(!TextUtils.isEmpty(profile.email) ? View.VISIBLE : View.GONE);
        businessEmail.setText(profile.email);

        TextView businessPhone = header.findViewById(R.id.businessPhone);
        businessPhone.setVisibility(!TextUtils.isEmpty(profile.phoneNumber) ? View.VISIBLE : View.GONE);
        businessPhone.setText(profile.phoneNumber);

        TextView businessOthers = header.findViewById(R.id.businessOthers);
        businessOthers.setVisibility(!TextUtils.isEmpty(profile.others) ? View.VISIBLE : View.GONE);
        businessOthers.setText(profile.others);

        page.addView(header);

        // The business details block appears only on the first page; anything outside it in the
        // header repeats on every page.
        header.findViewById(R.id.businessDetails).setVisibility(isFirstPage ? View.VISIBLE : View.GONE);

        return page;
    }

    // If the page is taller than an A4 page, detaches the given views from their parents and returns true.
    protected static boolean nextPageIfNeeded(ViewGroup page, View... widgets) {
        // An exact width with an unspecified height gives the page's natural height. For example,
        // a measured 900 px exceeds 842, so the widgets are detached and can be added to a fresh
        // page.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(A4_WIDTH_PX, View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        page.measure(widthSpec, heightSpec);
        if (page.getMeasuredHeight() > A4_HEIGHT_PX) {
            for (View widget : widgets) {
                ViewGroup parent = (ViewGroup) widget.getParent();
                if (parent != null) {
                    parent.removeView(widget);
                }
            }

            return true;
        }

        return false;
    }

    protected static Uri createPdf(Context context, ArrayList<ViewGroup> pages, String filename) {
        PdfDocument document = new PdfDocument();
        int pageCount = pages.size();

        for (ViewGroup pageLayout : pages) {
            ViewGroup page = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.pdf_page, null);
            page.setLayoutDirection(context.getResources().getConfiguration().getLayoutDirection());
            page.addView(pageLayout);

            // Counts pages already finished, so numbering starts at 1; the second of three pages
            // gets pdf_page formatted with 2 and 3.
            int pageNo = document.getPages().size() + 1;
            TextView pageView = page.findViewById(R.id.textViewPage);
            if (pageCount == 1) {
                // INVISIBLE rather than GONE keeps the label's space, so the footer layout matches
                // multi-page output.
                pageView.setVisibility(View.INVISIBLE);
            } else {
                pageView.setText(context.getString(R.string.pdf_page, pageNo , pageCount));
            }

            int widthSpec = View.MeasureSpec.makeMeasureSpec(A4_WIDTH_PX, View.MeasureSpec.EXACTLY);
            // The height is exact, so content taller than the page is clipped rather than growing
            // the page.
            int heightSpec = View.MeasureSpec.makeMeasureSpec(A4_HEIGHT_PX, View.MeasureSpec.EXACTLY);
            page.measure(widthSpec, heightSpec);
            // Layout is required before drawing; without it getWidth and getHeight return 0 and
            // the children have no positions.
            page.layout(0, 0, page.getMeasuredWidth(), page.getMeasuredHeight());

            PdfDocument.Page pdfPage = document.startPage(new PdfDocument.PageInfo.Builder(page.getWidth(), page.getHeight(), pageNo).create());
            page.draw(pdfPage.getCanvas());
            document.finishPage(pdfPage);
        }

        File file = null;
        try {
            // mkdirs does nothing when the folder exists. createNewFile returns false for an
            // existing file, and FileOutputStream then overwrites it.
            file = new File(context.getCacheDir().getAbsolutePath(), "quotation");
            file.mkdirs();
            file = new File(file, filename);
            file.createNewFile();
            try (FileOutputStream fos = new FileOutputStream(file)) {
                document.writeTo(fos);
                fos.flush();
            }
        } catch (IOException e) {
            // An IOException becomes unchecked, while an IllegalArgumentException is only logged
            // and not rethrown.
            throw new RuntimeException("Error generating file", e);
        } catch (IllegalArgumentException e) {
            Analytics.logException(context, e);
        } finally {
            // Closes the document on every path, including after an exception.
            document.close();
        }

        // The authority is the package name plus ".fileprovider" and must match the provider
        // declared in the manifest.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }
}
