/*
 * Encodes the text as UTF-8 with ZXing's QRCodeWriter into a bit matrix and copies it row by row
 * into an ARGB_8888 bitmap, one black or white pixel per matrix cell. An encoding failure is
 * logged and yields null.
 */
package qrcode;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.EnumMap;
import java.util.Map;

import app.logging.Logger;

/** A square black-on-white QR code bitmap of the text (the share card's link), size px wide; null if it cannot be encoded. */
public final class QrCodeUtil {
    private QrCodeUtil() {
    }

    public static Bitmap createQrCode(String text, int size) {
        try {
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            // A one-module quiet zone, so the code fills more of the bitmap than with ZXing's
            // wider default margin.
            hints.put(EncodeHintType.MARGIN, 1);
            // ZXing scales the code up to the requested size; empty text or a negative size throws
            // IllegalArgumentException, which the catch below turns into null.
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hints);
            int[] pixels = new int[size * size];
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    // Row-major index: with size 300, the cell at x 10, y 2 goes to pixels[610].
                    pixels[y * size + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
        } catch (WriterException | IllegalArgumentException e) {
            Logger.error("QrCodeUtil", "failed to encode qr code", e);
            return null;
        }
    }
}
