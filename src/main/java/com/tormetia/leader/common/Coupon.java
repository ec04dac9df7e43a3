/*
 * Represents a promotional coupon as a type byte, an optional expiry day and a 16-bit extra value,
 * and converts it to and from a dashed hex code. The string constructor first matches a few fixed
 * named codes. Otherwise it decodes seven bytes: a nonce, then six bytes masked with nonce-derived
 * offsets, the last of which is a checksum of the first six. getCouponString reverses this for
 * coupons built from fields, and callers check isValid before trusting the other getters.
 */
package com.tormetia.leader.common;

import android.text.TextUtils;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class Coupon {
    public static final byte COUPON_TYPE_FREE_DAYS = 0;
    public static final byte COUPON_TYPE_FREE_DAYS_LIKE_PURCHASE = 1;
    public static final byte COUPON_TYPE_DISCOUNT_YEARLY = 2;
    public static final byte COUPON_TYPE_DISCOUNT_MONTHLY = 3;

    /**
     * Bytes after the nonce: the type, a two-byte day count, two bytes of extra data and the
     * checksum.
     */
    private static final int DATA_LEN = 6;

    private String couponString = null;
    private byte couponType;
    private byte nonce = 0;
    private Date expireDate = null;
    private short extraData = 0;
    private boolean isValid = false;


    public Coupon(byte couponType, Date expireDate, short extraData, byte nonceA) {
        this.couponType = couponType;
        // Passing the date through the day count cuts it to a whole GMT day, so it equals what a
        // decoded code would produce. A null date becomes the base day, not null.
        this.expireDate = shortToDate(dateToShort(expireDate));
        this.extraData = extraData;
        this.nonce = nonceA;
        this.isValid = true;
    }

    public Coupon(String coupCode) {
        isValid = false;
        couponString = null;
        couponType = 0;
        // These defaults stay in place when the code is empty or fails to decode, and isValid
        // stays false.
        expireDate = new Date(0);
        extraData = 0;
        nonce = 0;
        if (TextUtils.isEmpty(coupCode)) {
            return;
        }
        couponString = coupCode.toUpperCase();

        switch(couponString) {
            case "NY2018": {
                couponType = COUPON_TYPE_FREE_DAYS;
                Calendar cal = Calendar.getInstance();
                cal.set(2018, 3, 1, 0, 0, 0);
                expireDate = cal.getTime();
                extraData = 365;
                isValid = true;
                return;
            }

            case "MONDIAL2018": {
                couponType = COUPON_TYPE_FREE_DAYS;
                Calendar cal = Calendar.getInstance();
                cal.set(2018, 6, 21, 0, 0, 0);
                expireDate = cal.getTime();
                extraData = 93;
                isValid = true;
                return;
            }

            case "NY2019": {
                couponType = COUPON_TYPE_FREE_DAYS_LIKE_PURCHASE;
                Calendar cal = Calendar.getInstance();
                cal.set(2019, 0, 15, 0, 0, 0);
                expireDate = cal.getTime();
                extraData = 60;
                isValid = true;
                return;
            }

            case "RR/07/2020": {
                couponType = COUPON_TYPE_FREE_DAYS_LIKE_PURCHASE;
                Calendar cal = Calendar.getInstance();
                cal.set(2020, 7, 10, 0, 0, 0);
                expireDate = cal.getTime();
                extraData = 30;
                isValid = true;
                return;
            }

            case "FACEBOOKSHARE": {
                couponType = COUPON_TYPE_FREE_DAYS_LIKE_PURCHASE;
                // With a null expiry, isExpired always reports false for these named codes.
                expireDate = null;
                extraData = 3;
                isValid = true;
                return;
            }

            case "TRY-10D": {
                couponType = COUPON_TYPE_FREE_DAYS_LIKE_PURCHASE;
                expireDate = null;
                extraData = 10;
                isValid = true;
                return;
            }

            case "TRY-30D": {
                couponType = COUPON_TYPE_FREE_DAYS_LIKE_PURCHASE;
                expireDate = null;
                extraData = 30;
                isValid = true;
                return;
            }
        }

        byte[] data = hexToBytes(couponString);
        // hexToBytes returns an empty array for an odd length or a non-hex character, so this
        // single length check also rejects those inputs.
        if (data.length != (1 + DATA_LEN)) {
            return;
        }

        ByteBuffer buff = ByteBuffer.wrap(data);
        byte tempNonce = buff.get();
        // array() is the buffer's own backing array, so unmasking it in place changes what the
        // following get calls read. The nonce at index 0 is read first and is left unmasked.
        byte[] dataBucket = buff.array();

        for (int i = 1; i < dataBucket.length; i++) {
            // The subtraction wraps modulo 256. For example, nonce 2 removes 2*7*6 = 84 from byte
            // 1 and 2*7*7 = 98 from byte 2.
            dataBucket[i] -= ((int)tempNonce) * 7 * (i + 5);
        }

        byte tempCouponType = buff.get();
        short shortDate = buff.getShort();
        Date tempExpireDate = shortToDate(shortDate);
        short tempExtraData = buff.getShort();

        byte checkSum = buff.get();
        // The checksum covers the nonce and the five unmasked data bytes, which matches how
        // getCouponString computes it before masking.
        if (checkSum == calcChecksum(buff.array()))
        {
            nonce = tempNonce;
            couponType = tempCouponType;
            extraData = tempExtraData;
            expireDate = tempExpireDate;
            isValid = true;
        }
    }

    public String getCouponString() {
        // Codes parsed from a string are returned as the upper-cased input, dashes included,
        // rather than re-encoded.
        if (!TextUtils.isEmpty(couponString)) {
            return couponString;
        }
        ByteBuffer buff = ByteBuffer.allocate(DATA_LEN + 1);
        buff.put(nonce);
        buff.put(couponType);
        buff.putShort(dateToShort(expireDate));
        buff.putShort(extraData);
        // The checksum is taken before masking, over bytes 0 to 5 only.
        buff.put(calcChecksum(buff.array()));
        byte[] dataBucket = buff.array();
        for (int i = 1; i < dataBucket.length; i++) {
            dataBucket[i] += ((int)nonce) * 7 * (i + 5);
        }
        // Seven bytes give fourteen hex digits in groups of four with a final group of two, e.g.
        // 0102-0304-0506-07.
        couponString = bytesToHex(buff.array());
        return couponString;
    }

    public boolean isExpired() {
        if (expireDate == null) return false;
        Date nowDate = new Date();
        return expireDate.before(nowDate);
    }

    public byte getCouponType() {
        return couponType;
    }

    public Date getExpireDate() {
        return expireDate;
    }

    public short getExtraData() {
        return extraData;
    }

    public boolean isValid() {
        return isValid;
    }

    private static Date shortToDate(short shortDate) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        // Negative counts, such as a stored value that wrapped past 32767, are clamped to the base
        // day. The count is then added as whole days in GMT.
        if (shortDate < 0) shortDate = 0;
        cal.set(Calendar.YEAR, 2000);
        cal.set(Calendar.MONTH, Calendar.FEBRUARY);
        cal.set(Calendar.DATE, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        cal.add(Calendar.DATE, shortDate);
        return cal.getTime();
    }

    private static short dateToShort(Date myDate) {
        if (myDate == null) return 0;
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        cal.setTime(myDate);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        Calendar baseCal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        baseCal.set(Calendar.YEAR, 2000);
        baseCal.set(Calendar.MONTH, Calendar.FEBRUARY);
        baseCal.set(Calendar.DATE, 1);
        baseCal.set(Calendar.HOUR_OF_DAY, 0);
        baseCal.set(Calendar.MINUTE, 0);
        baseCal.set(Calendar.SECOND, 0);
        baseCal.set(Calendar.MILLISECOND, 0);
        long millisToday = cal.getTimeInMillis() - baseCal.getTimeInMillis();
        // Integer division drops any partial day, and the cast to short wraps counts above 32767.
        long days = millisToday / (1000 * 60 * 60 * 24);
        return (short)days;
    }

    private static byte calcChecksum(byte[] bucket) {
        byte checkSum = 0;
        // Only the first DATA_LEN bytes are summed, which leaves out the trailing checksum slot.
        // The sum wraps as a byte.
        for (int i = 0; i < DATA_LEN; i++) {
            checkSum += bucket[i];
        }
        return checkSum;
    }

    private static String bytesToHex(byte[] bytes) {
        StringBuilder hexChars = new StringBuilder();
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            // A dash goes before every even byte index except the first.
            if (j != 0 && (j % 2 == 0)) {
                hexChars.append('-');
            }
            hexChars.append(hexArray[v >>> 4]);
            hexChars.append(hexArray[v & 0x0F]);
        }
        return hexChars.toString();
    }

    private static byte[] hexToBytes(String str) {
        str = str.replace("-", "").toUpperCase();
        int len = str.length();
        if (len % 2 != 0) {
            return new byte[0];
        }
        byte[] result = new byte[len / 2];
        for (int i = 0; i < len; i += 2)
        {
            // binarySearch works because the digit characters sort before A-F. A negative index
            // means the character is not hex.
            int highPart = Arrays.binarySearch(hexArray, str.charAt(i));
            int lowPart = Arrays.binarySearch(hexArray, str.charAt(i+1));
            if ((highPart < 0) || (lowPart < 0)) {
                return new byte[0];
            }
            result[i / 2] = (byte)(highPart * 16 + lowPart);
        }
        return result;
    }

    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();
}
