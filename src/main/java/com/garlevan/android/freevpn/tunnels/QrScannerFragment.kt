/*
 * Scans QR and Data Matrix codes with the back camera and offers to import or update a tunnel from
 * the decoded text. The camera preview starts and stops with the surface's lifecycle. The barcode
 * detector hands each frame's detections to its processor on a detector thread. A decoded value is
 * parsed into a tunnel config: a clean parse opens a confirm dialog on the UI thread, and a failed
 * one shows its error text in statusText. The lock flag is shared between the detector thread and
 * the dialog buttons, and only the left button clears it.
 */
package com.garlevan.android.freevpn.tunnels

import android.annotation.SuppressLint
import android.hardware.Camera
import android.os.Bundle
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.SurfaceHolder
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.google.android.gms.vision.CameraSource
import com.google.android.gms.vision.Detector
import com.google.android.gms.vision.barcode.Barcode
import com.google.android.gms.vision.barcode.BarcodeDetector
import com.garlevan.android.freevpn.MainActivity
import com.garlevan.android.freevpn.R
import com.garlevan.android.freevpn.VPNApplication
import com.garlevan.android.freevpn.dialogs.ConfirmDialog
import com.garlevan.android.freevpn.tunnels.model.TunnelConfig
import com.garlevan.android.freevpn.views.AutoFitSurfaceView
import java.io.IOException

class QrScannerFragment : Fragment() {
    private lateinit var cameraView: AutoFitSurfaceView
    private lateinit var statusText: TextView
    private lateinit var infoText: TextView
    /**
     * Built once per view in onCreateView and released in onDestroyView.
     */
    private lateinit var previewCamera: CameraSource

    // Set while an import dialog is open so further detections are ignored
    @Volatile
    private var lock = false

    @SuppressLint("MissingPermission")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, state: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_qr_scanner, container, false)
        cameraView = view.findViewById(R.id.surfaceView)
        statusText = view.findViewById(R.id.statusText)
        infoText = view.findViewById(R.id.infoText)

        // Stays hidden until a scanned code fails to parse.
        statusText.visibility = View.INVISIBLE

        // Both formats are requested at once by OR-ing the Barcode format flags.
        val detectorBuilder = BarcodeDetector.Builder(requireContext()).setBarcodeFormats(Barcode.QR_CODE or Barcode.DATA_MATRIX)
        val barcodeDetector = detectorBuilder.build()
        // The preview size and frame rate are requests. The camera source picks the closest
        // supported values, so the real preview size is read back after start.
        val camera = CameraSource.Builder(requireContext().applicationContext, barcodeDetector)
            .setFacing(CameraSource.CAMERA_FACING_BACK)
            .setRequestedPreviewSize(720, 720)
            .setRequestedFps(25f)

        camera.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)

        previewCamera = camera.build()
        cameraView.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceDestroyed(holder: SurfaceHolder) {
                // Stops the preview when the surface goes away. surfaceCreated starts it again if
                // the surface comes back.
                previewCamera.stop()
            }

            override fun surfaceCreated(holder: SurfaceHolder) {
                try {
                    // Starts the preview on this surface, then sizes the view to the preview's
                    // ratio; a 720 by 720 preview, for example, gives a square view. IOException
                    // and SecurityException, such as a missing camera permission, are swallowed
                    // and leave the view blank, while any other exception is printed.
                    previewCamera.start(cameraView.holder)

                    val width = previewCamera.previewSize.width
                    val height = previewCamera.previewSize.height
                    cameraView.setAspectRatio(width, height)
                } catch (ignored: IOException) {
                } catch (ignored: SecurityException) {
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            }
        })

        barcodeDetector.setProcessor(object : Detector.Processor<Barcode> {
            override fun release() {
            }

            override fun receiveDetections(detections: Detector.Detections<Barcode>) {
                // Detections are ignored unless the fragment is attached to a MainActivity.
                when (val act = activity) {
                    is MainActivity -> {
                        val barcodes: SparseArray<Barcode> = detections.detectedItems
                        // The lock is checked once per frame, so frames that arrive while a dialog
                        // is open are dropped.
                        if (barcodes.size() > 0 && !lock) {
                            for (i in 0 until barcodes.size()) {
                                // keyAt turns the loop index into the sparse array's key. Null
                                // entries and barcodes without a displayValue are skipped.
                                barcodes[barcodes.keyAt(i)]?.let { barcode ->
                                    barcode.displayValue?.let { value ->
                                        val config = TunnelConfig.Parser.parseConfig(value)
                                        val first = config.first

                                        if (first != null && config.second.isEmpty()) {
                                            // Set on the detector thread before posting to the UI
                                            // thread, so frames that arrive before the dialog
                                            // appears are already dropped.
                                            lock = true

                                            // The dialog must be built and shown on the UI thread, not the
                                            // detector thread.
                                            act.runOnUiThread {
                                            val dialog: ConfirmDialog

                                            // sameConfig means a stored tunnel already matches the
                                            // scanned config, so the dialog only reports that it
                                            // exists and offers no import button.
                                            val tunnel = VPNApplication.tunnelManager.find(first, false)
                                            val sameConfig = tunnel != null && tunnel.configEquals(first)

                                            if (sameConfig) {
                                                dialog = ConfirmDialog.create(
                                                    requireContext(),
                                                    getString(R.string.import_tunnel_exists),
                                                    tunnel?.name ?: first.name
                                                )
                                            } else if (tunnel != null) {
                                                first.extrasCopy(tunnel)
                                                dialog = ConfirmDialog.create(
                                                    requireContext(),
                                                    getString(R.string.import_update_tunnel_confirm),
                                                    tunnel.name
                                                )
                                            } else {
                                                // For a new tunnel, the dialog gets an extra text
                                                // field prefilled with the parsed name. The import
                                                // button reads that field back as it.text.
                                                dialog = ConfirmDialog.create(
                                                    requireContext(),
                                                    getString(R.string.import_tunnel_confirm),
                                                    getString(R.string.import_tunnel_confirm_desc),
                                                    "Tunnel name" to first.name
                                                )
                                            }

                                            // The left button reads OK when the config already
                                            // exists and Cancel otherwise. Either way it clears
                                            // lock, so scanning resumes.
                                            dialog.setLeftButton(
                                                if (sameConfig) getString(R.string.ok)
                                                else getString(R.string.cancel),
                                                {
                                                    lock = false
                                                    return@setLeftButton true
                                                },
                                                ConfirmDialog.ButtonStyle.GREEN_OUTLINE
                                            )

                                            if (!sameConfig)
                                                dialog.setRightButton(
                                                    if (tunnel != null) getString(R.string.update_tunnel)
                                                    else getString(R.string.import_tunnel),
                                                    {
                                                        // Saving runs off the UI thread. The name from the
                                                        // dialog field is used only when no stored tunnel
                                                        // matched. A config with a positive uid is updated
                                                        // in place; otherwise the activity adds it and its
                                                        // result is stored in openVpnSheet.
                                                        Thread {
                                                            if (tunnel == null)
                                                                first.name = it.text
                                                            if (first.uid > 0)
                                                                VPNApplication.tunnelManager.update(first)
                                                            else
                                                                VPNApplication.Companion.Flags.openVpnSheet =
                                                                    act.addTunnel(first, false)
                                                            act.runOnUiThread {
                                                                // Two navigateUp calls leave both the scanner and
                                                                // the destination beneath it. lock is not cleared on
                                                                // this path.
                                                                findNavController().navigateUp()
                                                                findNavController().navigateUp()
                                                            }
                                                        }.start()
                                                        true
                                                    },
                                                    ConfirmDialog.ButtonStyle.GREEN
                                                )
                                            dialog.show()
                                            }
                                        } else {
                                            // The error text replaces any earlier one. lock stays
                                            // clear, so the next frame is parsed again.
                                            act.runOnUiThread {
                                                statusText.visibility = View.VISIBLE
                                                statusText.text = config.second
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        })
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Releases the camera and its barcode detector; the next view builds new ones.
        previewCamera.release()
    }
}
