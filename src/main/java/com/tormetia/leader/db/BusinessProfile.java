/*
 * Holds a business's contact text fields, which default to empty strings, together with a logo
 * bitmap limited to 640 pixels on its longer side and convertible to and from PNG bytes. Both
 * setLogo overloads end in the Bitmap version, so every stored logo passes that size limit.
 */
package com.tormetia.leader.db;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tormetia.leader.managers.Analytics;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class BusinessProfile {
    public String name = "";
    public String description = "";
    public String website = "";
    public String address = "";
    public String openHours = "";
    public String email = "";
    public String phoneNumber = "";
    public String others = "";
    public String whatsAppLink = "";
    private Bitmap logo;

    public void setLogo(Bitmap logo) {
        if (logo != null) {
            int width = logo.getWidth();
            int height = logo.getHeight();
            int maxDimension = Math.max(width, height);
            final int MAX_LOGO_SIZE = 640;
            // Scales by the longer side and keeps the aspect ratio. For example, 1280x720 gives a
            // ratio of 0.5 and becomes 640x360, and 1000x300 gives a ratio of 0.64 and becomes
            // 640x192. The int casts truncate, and false disables filtering.
            if (maxDimension > MAX_LOGO_SIZE) {
                double ratio = (double) MAX_LOGO_SIZE / (double) maxDimension;
                int newWidth = (int) (width * ratio);
                int newHeight = (int) (height * ratio);
                logo = Bitmap.createScaledBitmap(logo, newWidth, newHeight, false);
            }
        }
        this.logo = logo;
    }

    public void setLogo(byte[] logo) {
        if (logo != null) {
            // decodeByteArray returns null for undecodable bytes, which clears the logo just as a
            // null array does.
            setLogo(BitmapFactory.decodeByteArray(logo, 0, logo.length));
        }
        else {
            setLogo((Bitmap) null);
        }
    }

    public byte[] getLogoAsByteArray(Context context) {
        byte[] byteArray = null;

        if (logo != null) {
            try {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // PNG is lossless, and the quality value of 100 is ignored for that format.
                logo.compress(Bitmap.CompressFormat.PNG, 100, stream);

                byteArray = stream.toByteArray();

                stream.close();
            } catch (IOException ex) {
                Analytics.logException(context, ex);
            }
        }

        // Null when there is no logo or when writing the stream failed.
        return byteArray;
    }

    public Bitmap getLogo() {
        return logo;
    }
}
