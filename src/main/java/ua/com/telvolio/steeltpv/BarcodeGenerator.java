/*
 * Builds EAN-13 barcode images for printing. bitmapEAN13 completes a 12-digit code with its check
 * digit and picks the image width from the printer's symbols-per-line setting. It then renders the
 * bars with ZXing into a pixel array and has drawTextToBitmap print the digits centred under them.
 */
package ua.com.telvolio.steeltpv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;

public class BarcodeGenerator {

    /**
     * Returns null when ZXing rejects the contents, for example a wrong length or check digit.
     */
    public static BitMatrix createEAN13(String code, int width, int height) {
        EAN13Writer writer = new EAN13Writer();
        BitMatrix bitMatrix  = null;
        try {
            bitMatrix = writer.encode(code, BarcodeFormat.EAN_13, width, height);
        } catch (WriterException e) {
            e.printStackTrace();
        }

        return bitMatrix;
    }

    public static Bitmap bitmapEAN13(String code, Context context, Setting settings) {
        int barcodeHeight = 100;
        int textHeight = 18;
        int width = 384;

        // Codes of any other length are passed to ZXing unchanged.
        if(code.length() == 12) {
            code = makeEAN13(code);
        }

        // The setting must hold a whole number, or parseInt throws. Example: "48" or more gives a
        // 576x124 image with 24 px text; anything smaller gives 384x118 with 18 px text.
        int printwidth = Integer.parseInt(settings.getValue(context.getString(R.string.setting_printer_symbol_per_line), "48"));
        if(printwidth >= 48) {
            width = 576;
            textHeight = 24;
        }

        BitMatrix bitMatrix = createEAN13(code, width, barcodeHeight+textHeight);

        if(bitMatrix == null)
            return null;

        int bitMatrixWidth = bitMatrix.getWidth();

        int bitMatrixHeight = bitMatrix.getHeight();

        int[] pixels = new int[bitMatrixWidth * bitMatrixHeight];
        // Row-major copy: pixel (x, y) lands at index y*width + x.
        for (int y = 0; y < bitMatrixHeight; y++) {
            int offset = y * bitMatrixWidth;
            for (int x = 0; x < bitMatrixWidth; x++) {
                pixels[offset + x] = bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, barcodeHeight+textHeight, Bitmap.Config.RGB_565);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, barcodeHeight+textHeight);

        return drawTextToBitmap(bitmap, code, textHeight);
    }

    public static Bitmap drawTextToBitmap(Bitmap bitmap, String mText, int textSize) {

        Bitmap.Config bitmapConfig = bitmap.getConfig();
        // set default bitmap config if none
        if(bitmapConfig == null) {
            bitmapConfig = Bitmap.Config.ARGB_8888;
        }
        // draw on a mutable copy
        bitmap = bitmap.copy(bitmapConfig, true);

        Canvas canvas = new Canvas(bitmap);
        // new antialised Paint
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // text size in pixels
        paint.setTextSize(textSize);

        Rect bounds = new Rect();
        paint.getTextBounds(mText, 0, mText.length(), bounds);

        int bitmapwidth = bitmap.getWidth();
        int bitmapheight = bitmap.getHeight();

        int boundswdth = bounds.width();
        int boundsheight = bounds.height();

        // text is centered horizontally at the bottom of the bitmap
        int x = (bitmapwidth - boundswdth)/2;
        int y = bitmapheight - (boundsheight/2);
        int pad = 10;

        // white background under the text
        paint.setColor(Color.rgb(255, 255, 255));
        // The white box reaches pad pixels past each side of the text. It runs from text height
        // plus pad above the bottom edge to pad below it, where it is clipped.
        canvas.drawRect(x-pad, bitmapheight - boundsheight - pad, x - pad + boundswdth + pad + pad, bitmapheight - boundsheight - pad + boundsheight + pad + pad, paint);

        paint.setColor(Color.rgb(0, 0, 0));

        canvas.drawText(mText, x, y, paint);

        return bitmap;

    }

    /**
     * Expects 12 digits: digits at odd indexes weigh 3 and even ones 1, and the check digit is 10
     * minus the sum mod 10, with 10 turned into 0. Example: 400638133393 gives 3x23 + 20 = 89, so
     * the check digit is 1 and the result is 4006381333931. A non-digit throws
     * NumberFormatException.
     */
    public static String makeEAN13(String code) {
        int checKSum = 0;
        for(int i = 1; i < 12; i+=2) {
            String subCode = code.substring(1+i-1, 1+i);
            checKSum += Integer.parseInt(subCode);
        }
        checKSum = checKSum *3;

        int checkSum2 = 0;
        for(int i = 0; i < 12; i+=2) {
            String subCode = code.substring(0+i, 0+1+i);
            checkSum2 += Integer.parseInt(subCode);
        }
        checkSum2 = 10 - ((checKSum + checkSum2) % 10);
        if(checkSum2 == 10)
            checkSum2 = 0;
        return code + checkSum2;
    }
}
