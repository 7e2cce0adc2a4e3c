/*
 * Shows a share entry with a fixed file name and link. A copy button puts the link on the
 * clipboard, using the file name as the clip's label.
 */
package com.garlevan.android.freevpn.tunnels

import android.content.ClipData
import android.content.ClipboardManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.garlevan.android.freevpn.databinding.FragmentWinboxQuickFileShareBinding

class WinboxQuickFileShareFragment : Fragment() {
    private var _binding: FragmentWinboxQuickFileShareBinding? = null
    private val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentWinboxQuickFileShareBinding.inflate(inflater, container, false)

        val isNew = arguments?.getBoolean("is_new", false) ?: false

        // The same literal title and link appear again in the copy handler. Changing one place
        // without the other makes the copied link differ from the one shown.
        binding.titleText.text = "magnets_47b.mp4"
        binding.tunnelNameText.setText("https://share.example/s/sharelink")

        binding.copyButton.setOnClickListener {
            val clipboard =
                ContextCompat.getSystemService(requireContext(), ClipboardManager::class.java)
            // If no clipboard service is returned, clipboard is null and the tap does nothing.
            clipboard?.setPrimaryClip(
                ClipData.newPlainText(
                    "magnets_47b.mp4",
                    "https://share.example/s/sharelink"
                )
            )
        }

        return binding.root
    }
}
