/*
 * Shows the user settings as switches. onCreateView copies each flag from VPNApplication.Settings
 * into its switch, and each row layout toggles its own switch. Only the save button writes the
 * switch states back, persists them through prefsSaveSettings and returns to the previous screen.
 * Cancel returns without writing, so toggles made on screen are dropped.
 */
package com.garlevan.android.freevpn.tunnels

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.garlevan.android.freevpn.BuildConfig
import com.garlevan.android.freevpn.R
import com.garlevan.android.freevpn.VPNApplication
import com.garlevan.android.freevpn.database.LogDatabase
import com.garlevan.android.freevpn.databinding.FragmentUserSettingsBinding

class UserSettingsFragment : Fragment() {
    private var _binding: FragmentUserSettingsBinding? = null
    /**
     * Non-null view of _binding; reading it throws until onCreateView assigns _binding.
     */
    private val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentUserSettingsBinding.inflate(inflater, container, false)

        // The label reads the app name, a space, then the build's version name.
        binding.appVersionText.text =
            getString(R.string.app_name) + " " + BuildConfig.VERSION_NAME
        binding.advancedStatsSwitch.isChecked = VPNApplication.Settings.showAdvanced
        binding.autoConnectSwitch.isChecked = VPNApplication.Settings.autoConnect
        binding.holePunchSwitch.isChecked = VPNApplication.Settings.holePunch
        binding.zombieSwitch.isChecked = VPNApplication.Settings.zombieMode
        binding.ipv6switch.isChecked = VPNApplication.Settings.useIPv6
        binding.bypassSwitch.isChecked = VPNApplication.Settings.allowBypass
        binding.dlogSwitch.isChecked = VPNApplication.Settings.dlog

        // A tap anywhere on a row calls performClick on its switch, so the switch toggles and
        // fires its own listeners as if tapped directly.
        binding.advancedStatsLayout.setOnClickListener {
            binding.advancedStatsSwitch.performClick()
        }
        binding.autoConnectLayout.setOnClickListener {
            binding.autoConnectSwitch.performClick()
        }
        binding.holePunchLayout.setOnClickListener {
            binding.holePunchSwitch.performClick()
        }
        binding.azombieModeLayout.setOnClickListener {
            binding.zombieSwitch.performClick()
        }
        binding.ipv6Layout.setOnClickListener {
            binding.ipv6switch.performClick()
        }
        binding.bypassLayout.setOnClickListener {
            binding.bypassSwitch.performClick()
        }


        // Switch values reach VPNApplication.Settings only here. With no host activity the
        // in-memory settings still change, but prefsSaveSettings is skipped.
        binding.buttonSave.setOnClickListener {
            VPNApplication.Settings.showAdvanced = binding.advancedStatsSwitch.isChecked
            VPNApplication.Settings.autoConnect = binding.autoConnectSwitch.isChecked
            VPNApplication.Settings.holePunch = binding.holePunchSwitch.isChecked
            VPNApplication.Settings.zombieMode = binding.zombieSwitch.isChecked
            VPNApplication.Settings.allowBypass = binding.bypassSwitch.isChecked
            VPNApplication.Settings.useIPv6 = binding.ipv6switch.isChecked
            this@UserSettingsFragment.activity?.let {
                VPNApplication.prefsSaveSettings(it)
            }
            findNavController().navigateUp()
        }

        binding.buttonCancel.setOnClickListener {
            findNavController().navigateUp()
        }


        return binding.root

    }

    /**
     * Counts logs on the calling thread, then posts the label to the UI thread; with 3 stored logs
     * it reads "3 Logs". Nothing is shown if the fragment has no activity.
     */
    private fun showLogCount(fragment: UserSettingsFragment) {
        val cnt = LogDatabase.getLogs().size
        fragment.activity?.runOnUiThread {
            fragment.binding.logsText.text = cnt.toString() + " Logs"
        }
    }

    /**
     * Gets the nav controller on the calling thread, then posts the navigation to the logs screen
     * and passes this fragment's own arguments along.
     */
    private fun openLogs(fragment: UserSettingsFragment, v: View) {
        val navCon = fragment.findNavController()
        fragment.activity?.runOnUiThread {
            navCon.navigate(R.id.action_SettingsFragment_to_LogsFragment, fragment.arguments)
        }
    }

    /**
     * Writes the dlog flag straight into the in-memory settings; the signature matches a
     * checked-change listener.
     */
    private fun setDlog(button: CompoundButton, checked: Boolean) {
        VPNApplication.Settings.dlog = checked
    }

}
