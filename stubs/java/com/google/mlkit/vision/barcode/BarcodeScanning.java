// Stand-in for ML Kit's barcode detector. ML Kit's own detector is native code built for Android
// (libbarhopper_v3.so) and cannot load on a desktop JVM, so this one decodes the frame's luminance
// plane with the served ZXing and hands back ML Kit Barcode objects (from the served
// barcode-scanning-common) in a served play-services Task.
package com.google.mlkit.vision.barcode;

import android.graphics.Point;
import android.graphics.Rect;
import android.media.Image;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public final class BarcodeScanning {
    private BarcodeScanning() {
    }

    /** A scanner for all formats. */
    public static BarcodeScanner getClient() {
        return new BarcodeScanner() {
            @Override
            public Task<List<Barcode>> process(InputImage image) {
                try {
                    // The Task is already complete on return, since decoding runs on the calling
                    // thread, unlike ML Kit's background work; a RuntimeException becomes a failed
                    // Task.
                    return Tasks.forResult(decode(image.getMediaImage()));
                } catch (RuntimeException error) {
                    return Tasks.forException(error);
                }
            }

            @Override
            public void close() {
            }
        };
    }

    private static List<Barcode> decode(Image frame) {
        // Only the luminance plane is read; with width 640 and row stride 704, each row's last 64
        // bytes fall outside the crop.
        Image.Plane plane = frame.getPlanes()[0];
        ByteBuffer buffer = plane.getBuffer();
        byte[] luminance = new byte[buffer.remaining()];
        buffer.get(luminance);
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(
                luminance, plane.getRowStride(), frame.getHeight(), 0, 0, frame.getWidth(), frame.getHeight(), false)));
        List<Barcode> barcodes = new ArrayList<>();
        try {
            for (Result result : new GenericMultipleBarcodeReader(new MultiFormatReader()).decodeMultiple(bitmap)) {
                barcodes.add(new Barcode(new ZxingSource(result, bitmap.getBlackMatrix())));
            }
        } catch (NotFoundException none) {
            // No code in this frame.
        }
        return barcodes;
    }

    private static final class ZxingSource implements BarcodeSource {
        private final Result result;
        private final Rect bounds = new Rect(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE);

        ZxingSource(Result result, BitMatrix frame) {
            this.result = result;
            // ZXing gives the code's finder points; the box is the smallest one around them.
            for (ResultPoint point : result.getResultPoints()) {
                // For a QR code these points are pattern centres, so the box stays inside the
                // code's edge and is tighter than ML Kit's.
                bounds.left = Math.min(bounds.left, (int) point.getX());
                bounds.top = Math.min(bounds.top, (int) point.getY());
                bounds.right = Math.max(bounds.right, (int) point.getX());
                bounds.bottom = Math.max(bounds.bottom, (int) point.getY());
            }
            // A 1-D code is read on one row, so its points lie on that row: the box grows up and
            // down over the rows where the same bars continue, as ML Kit's covers the bars' height.
            int row = bounds.top;
            if (row == bounds.bottom) {
                while (bounds.top > 0 && sameBars(frame, bounds.top - 1, row, bounds)) {
                    bounds.top--;
                }
                while (bounds.bottom < frame.getHeight() - 1 && sameBars(frame, bounds.bottom + 1, row, bounds)) {
                    bounds.bottom++;
                }
            }
        }

        /** Whether row y shows the bars of the decoded row across the box, but for one pixel in twenty. */
        private static boolean sameBars(BitMatrix frame, int y, int row, Rect box) {
            int differ = 0;
            for (int x = box.left; x <= box.right; x++) {
                if (frame.get(x, y) != frame.get(x, row)) {
                    differ++;
                }
            }
            // With box.width() 200, 201 pixels are compared and up to 10 may differ.
            return differ * 20 <= box.width();
        }

        @Override
        public int getFormat() {
            BarcodeFormat format = result.getBarcodeFormat();
            switch (format) {
                case AZTEC: return Barcode.FORMAT_AZTEC;
                case CODABAR: return Barcode.FORMAT_CODABAR;
                case CODE_39: return Barcode.FORMAT_CODE_39;
                case CODE_93: return Barcode.FORMAT_CODE_93;
                case CODE_128: return Barcode.FORMAT_CODE_128;
                case DATA_MATRIX: return Barcode.FORMAT_DATA_MATRIX;
                case EAN_8: return Barcode.FORMAT_EAN_8;
                case EAN_13: return Barcode.FORMAT_EAN_13;
                case ITF: return Barcode.FORMAT_ITF;
                case PDF_417: return Barcode.FORMAT_PDF417;
                case QR_CODE: return Barcode.FORMAT_QR_CODE;
                case UPC_A: return Barcode.FORMAT_UPC_A;
                case UPC_E: return Barcode.FORMAT_UPC_E;
                default: return Barcode.FORMAT_UNKNOWN;
            }
        }

        /**
         * Always unknown, where ML Kit classifies contents such as URL or Wi-Fi.
         */
        @Override public int getValueType() { return Barcode.TYPE_UNKNOWN; }
        @Override public Rect getBoundingBox() { return new Rect(bounds); }
        @Override public String getDisplayValue() { return result.getText(); }
        @Override public String getRawValue() { return result.getText(); }
        @Override public byte[] getRawBytes() { return result.getRawBytes(); }

        @Override
        public Point[] getCornerPoints() {
            // These are the box's corners, not the code's own, so a tilted code still gets an
            // upright rectangle.
            return new Point[] {new Point(bounds.left, bounds.top), new Point(bounds.right, bounds.top),
                    new Point(bounds.right, bounds.bottom), new Point(bounds.left, bounds.bottom)};
        }

        // Parsed contents (contacts, Wi-Fi, ...) are not read by the app.
        @Override public Barcode.CalendarEvent getCalendarEvent() { return null; }
        @Override public Barcode.ContactInfo getContactInfo() { return null; }
        @Override public Barcode.DriverLicense getDriverLicense() { return null; }
        @Override public Barcode.Email getEmail() { return null; }
        @Override public Barcode.GeoPoint getGeoPoint() { return null; }
        @Override public Barcode.Phone getPhone() { return null; }
        @Override public Barcode.Sms getSms() { return null; }
        @Override public Barcode.UrlBookmark getUrl() { return null; }
        @Override public Barcode.WiFi getWifi() { return null; }
    }
}
