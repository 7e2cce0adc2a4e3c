/*
 * STAND-IN for com.google.android.gms.vision.barcode.Barcode of play-services-vision, left off the
 * class path with the detector that makes it (see stubs/REPLACED_CLASSES.txt). Written here from
 * the app's callers: the format constants it names and the decoded text.
 */
package com.google.android.gms.vision.barcode;

public class Barcode {
    public static final int DATA_MATRIX = 16;
    public static final int QR_CODE = 256;

    public String displayValue;
}
