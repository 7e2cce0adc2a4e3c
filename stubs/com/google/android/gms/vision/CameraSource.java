/*
 * STAND-IN for com.google.android.gms.vision.CameraSource (and CameraSource.Builder) of
 * play-services-vision, whose real version opens the device camera, shows its preview on a
 * SurfaceHolder and hands each preview frame to a Detector; there is no camera here. The served
 * class is left off the class path (see stubs/REPLACED_CLASSES.txt).
 *
 * Written here from the app's callers. The camera sees one picture: the file named by the system
 * property camera.picture (any format javax.imageio reads, e.g. PNG). start() reads it (an
 * IOException, as for a camera that cannot be opened, when the setting is missing or the file is
 * not a picture), takes its size as the preview size and, like the real one, runs a frame thread
 * that turns the picture into an NV21 preview frame at the requested fps and passes it to the
 * detector's receiveFrame until stop(); release() stops it and releases the detector. Facing,
 * requested preview size and focus mode are taken and have no effect: the picture's size is the
 * only preview size and nothing draws on the surface.
 */
package com.google.android.gms.vision;

import android.content.Context;
import android.graphics.ImageFormat;
import android.view.SurfaceHolder;

import com.google.android.gms.common.images.Size;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

public class CameraSource {
    public static final int CAMERA_FACING_BACK = 0;

    private final Detector<?> detector;
    private final float requestedFps;
    private Size previewSize;
    private Thread frameThread;

    private CameraSource(final Detector<?> detector, final float requestedFps) {
        this.detector = detector;
        this.requestedFps = requestedFps;
    }

    public CameraSource start(final SurfaceHolder surfaceHolder) throws IOException {
        synchronized (this) {
            if (frameThread != null)
                return this;
            final String path = System.getProperty("camera.picture", "");
            if (path.isEmpty())
                throw new IOException("No camera: camera.picture names no picture");
            final BufferedImage picture = ImageIO.read(new File(path));
            if (picture == null)
                throw new IOException("No camera: not a picture: " + path);
            final int width = picture.getWidth() & ~1;
            final int height = picture.getHeight() & ~1;
            previewSize = new Size(width, height);
            final byte[] nv21 = toNv21(picture, width, height);
            final long frameMillis = (long) (1000 / requestedFps);
            final long startMillis = System.currentTimeMillis();
            frameThread = new Thread(() -> {
                int id = 0;
                while (!Thread.currentThread().isInterrupted()) {
                    final Frame frame = new Frame.Builder()
                            .setImageData(ByteBuffer.wrap(nv21), width, height, ImageFormat.NV21)
                            .setId(id++)
                            .setTimestampMillis(System.currentTimeMillis() - startMillis)
                            .build();
                    detector.receiveFrame(frame);
                    try {
                        Thread.sleep(frameMillis);
                    } catch (final InterruptedException e) {
                        return;
                    }
                }
            }, "CameraSource frames");
            frameThread.start();
            return this;
        }
    }

    public void stop() {
        final Thread thread;
        synchronized (this) {
            thread = frameThread;
            frameThread = null;
        }
        if (thread == null)
            return;
        thread.interrupt();
        try {
            thread.join();
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // As the real one: stops the frames and releases the detector.
    public void release() {
        stop();
        detector.release();
    }

    public Size getPreviewSize() {
        return previewSize;
    }

    // The Y plane holds each pixel's luma, the interleaved V/U plane is left neutral (128).
    private static byte[] toNv21(final BufferedImage picture, final int width, final int height) {
        final byte[] nv21 = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                final int rgb = picture.getRGB(x, y);
                final int luma = (299 * ((rgb >> 16) & 0xff) + 587 * ((rgb >> 8) & 0xff) + 114 * (rgb & 0xff)) / 1000;
                nv21[y * width + x] = (byte) luma;
            }
        }
        for (int i = width * height; i < nv21.length; i++)
            nv21[i] = (byte) 128;
        return nv21;
    }

    public static class Builder {
        private final Detector<?> detector;
        private float requestedFps = 30.0f;

        public Builder(final Context context, final Detector<?> detector) {
            this.detector = detector;
        }

        public Builder setFacing(final int facing) {
            return this;
        }

        public Builder setRequestedPreviewSize(final int width, final int height) {
            return this;
        }

        public Builder setRequestedFps(final float fps) {
            requestedFps = fps;
            return this;
        }

        public Builder setFocusMode(final String mode) {
            return this;
        }

        public CameraSource build() {
            return new CameraSource(detector, requestedFps);
        }
    }
}
