/*
 * STAND-IN for com.google.android.gms.vision.barcode.BarcodeDetector (and its Builder) of
 * play-services-vision, whose real version runs a barcode model from Google Play services, which
 * is not here. The served class is left off the class path (see stubs/REPLACED_CLASSES.txt).
 *
 * Written here from the app's callers. detect decodes every code of the formats set with
 * setBarcodeFormats (QR_CODE, DATA_MATRIX) in the frame's grayscale image with zxing
 * (com.google.zxing:core) and returns one Barcode per code found, its text as displayValue.
 */
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public final class BarcodeDetector extends Detector<Barcode> {
    private final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);

    private BarcodeDetector(final int formats) {
        final List<BarcodeFormat> possible = new ArrayList<>();
        if ((formats & Barcode.QR_CODE) != 0)
            possible.add(BarcodeFormat.QR_CODE);
        if ((formats & Barcode.DATA_MATRIX) != 0)
            possible.add(BarcodeFormat.DATA_MATRIX);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, possible);
    }

    @Override
    public SparseArray<Barcode> detect(final Frame frame) {
        if (frame == null)
            throw new IllegalArgumentException("No frame supplied.");
        final int width = frame.getMetadata().getWidth();
        final int height = frame.getMetadata().getHeight();
        final ByteBuffer image = frame.getGrayscaleImageData().duplicate();
        image.rewind();
        final byte[] luma = new byte[width * height];
        image.get(luma);
        final BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(
                new PlanarYUVLuminanceSource(luma, width, height, 0, 0, width, height, false)));
        final SparseArray<Barcode> barcodes = new SparseArray<>();
        final Result[] results;
        try {
            results = new GenericMultipleBarcodeReader(new MultiFormatReader()).decodeMultiple(bitmap, hints);
        } catch (final NotFoundException e) {
            return barcodes;
        }
        for (int i = 0; i < results.length; i++) {
            final Barcode barcode = new Barcode();
            barcode.displayValue = results[i].getText();
            barcodes.append(i, barcode);
        }
        return barcodes;
    }

    public static class Builder {
        private int formats;

        public Builder(final Context context) {
        }

        public Builder setBarcodeFormats(final int formats) {
            this.formats = formats;
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector(formats);
        }
    }
}
