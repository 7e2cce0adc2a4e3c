/*
 * STAND-IN for com.google.android.gms.vision.Detector (with Detector.Processor and
 * Detector.Detections) of play-services-vision, left off the class path with the detector that
 * extends it (see stubs/REPLACED_CLASSES.txt).
 *
 * Written here from the app's callers: as in the real one, a CameraSource passes each frame to
 * receiveFrame, which runs detect on it and hands what was found to the processor set with
 * setProcessor, on the camera's frame thread.
 */
package com.google.android.gms.vision;

import android.util.SparseArray;

public abstract class Detector<T> {
    private Processor<T> processor;

    public abstract SparseArray<T> detect(Frame frame);

    public void receiveFrame(final Frame frame) {
        final Detections<T> detections = new Detections<>(detect(frame));
        synchronized (this) {
            if (processor == null)
                throw new IllegalStateException("Detector processor must first be set with setProcessor in order to receive detection results.");
            processor.receiveDetections(detections);
        }
    }

    public synchronized void setProcessor(final Processor<T> processor) {
        this.processor = processor;
    }

    // As the real one: the processor is released and dropped.
    public synchronized void release() {
        if (processor != null)
            processor.release();
        processor = null;
    }

    public interface Processor<T> {
        void release();

        void receiveDetections(Detections<T> detections);
    }

    public static class Detections<T> {
        private final SparseArray<T> detectedItems;

        public Detections(final SparseArray<T> detectedItems) {
            this.detectedItems = detectedItems;
        }

        public SparseArray<T> getDetectedItems() {
            return detectedItems;
        }
    }
}
