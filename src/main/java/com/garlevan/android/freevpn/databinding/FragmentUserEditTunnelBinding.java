/*
 * Binds the fragment_user_edit_tunnel layout to fourteen typed fields: a ConstraintLayout root,
 * four TextInputLayouts, five MaterialButtons, a LinearLayout and three TextViews. Both inflate
 * overloads build the tree and pass its root to bind. bind looks up the thirteen children by id,
 * in field order, and constructs the binding only when all are present. If one is missing, it
 * throws a NullPointerException that names the first missing id. Several field names differ from
 * their ids (buttonSave is found by button_save), so when the layout changes, both the field and
 * the id in bind have to match it.
 */
package com.garlevan.android.freevpn.databinding;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputLayout;
import com.garlevan.android.freevpn.R;

public final class FragmentUserEditTunnelBinding implements ViewBinding {
    /**
     * Outermost view of the layout, reachable only through getRoot.
     */
    @NonNull
    private final ConstraintLayout rootView;

    /**
     * The four TextInputLayout fields hold the Material containers, not the text fields; typed
     * text is read through each container's EditText.
     */
    @NonNull
    public final TextInputLayout allowedAppsText;

    @NonNull
    public final TextInputLayout allowedIpsText;

    @NonNull
    public final MaterialButton buttonCancel;

    @NonNull
    public final MaterialButton buttonDelete;

    @NonNull
    public final MaterialButton buttonSave;

    /**
     * buttonShare and buttonShares are two distinct views, found by the ids button_share and
     * button_shares.
     */
    @NonNull
    public final MaterialButton buttonShare;

    @NonNull
    public final MaterialButton buttonShares;

    @NonNull
    public final TextInputLayout dnsServerText;

    @NonNull
    public final LinearLayout profileDetails;

    @NonNull
    public final TextView titleText;

    @NonNull
    public final TextInputLayout tunnelNameText;

    @NonNull
    public final TextView vpnAddr;

    @NonNull
    public final TextView vpnPeerKey;

    /**
     * Private; the only caller is bind, after its thirteen lookups have all succeeded.
     */
    private FragmentUserEditTunnelBinding(@NonNull ConstraintLayout rootView,
            @NonNull TextInputLayout allowedAppsText, @NonNull TextInputLayout allowedIpsText,
            @NonNull MaterialButton buttonCancel, @NonNull MaterialButton buttonDelete,
            @NonNull MaterialButton buttonSave, @NonNull MaterialButton buttonShare,
            @NonNull MaterialButton buttonShares, @NonNull TextInputLayout dnsServerText,
            @NonNull LinearLayout profileDetails, @NonNull TextView titleText,
            @NonNull TextInputLayout tunnelNameText, @NonNull TextView vpnAddr,
            @NonNull TextView vpnPeerKey) {
        this.rootView = rootView;
        this.allowedAppsText = allowedAppsText;
        this.allowedIpsText = allowedIpsText;
        this.buttonCancel = buttonCancel;
        this.buttonDelete = buttonDelete;
        this.buttonSave = buttonSave;
        this.buttonShare = buttonShare;
        this.buttonShares = buttonShares;
        this.dnsServerText = dnsServerText;
        this.profileDetails = profileDetails;
        this.titleText = titleText;
        this.tunnelNameText = tunnelNameText;
        this.vpnAddr = vpnAddr;
        this.vpnPeerKey = vpnPeerKey;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentUserEditTunnelBinding inflate(@NonNull LayoutInflater inflater) {
        // Leaves the view detached, with no parent layout params.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentUserEditTunnelBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is false so that the inflater returns this layout's root; with true it
        // would return the parent, which bind cannot use.
        View root = inflater.inflate(R.layout.fragment_user_edit_tunnel, parent, false);
        if (attachToParent) {
            // attachToParent true with a null parent makes addView throw NullPointerException.
            parent.addView(root);
        }
        return bind(root);
    }

    @SuppressLint("ResourceType")
    @NonNull
    public static FragmentUserEditTunnelBinding bind(@NonNull View rootView) {
        // Each lookup records its id so that the first missing view can be reported.
        int id;
        missingId: {
            id = R.id.allowedAppsText;
            TextInputLayout allowedAppsText = ViewBindings.findChildViewById(rootView, id);
            if (allowedAppsText == null) {
                break missingId;
            }

            id = R.id.allowedIpsText;
            TextInputLayout allowedIpsText = ViewBindings.findChildViewById(rootView, id);
            if (allowedIpsText == null) {
                break missingId;
            }

            // The five button ids use underscores while their fields use camel case; renaming the
            // id in the layout without also changing it here makes this lookup fail.
            id = R.id.button_cancel;
            MaterialButton buttonCancel = ViewBindings.findChildViewById(rootView, id);
            if (buttonCancel == null) {
                break missingId;
            }

            id = R.id.button_delete;
            MaterialButton buttonDelete = ViewBindings.findChildViewById(rootView, id);
            if (buttonDelete == null) {
                break missingId;
            }

            id = R.id.button_save;
            MaterialButton buttonSave = ViewBindings.findChildViewById(rootView, id);
            if (buttonSave == null) {
                break missingId;
            }

            id = R.id.button_share;
            MaterialButton buttonShare = ViewBindings.findChildViewById(rootView, id);
            if (buttonShare == null) {
                break missingId;
            }

            id = R.id.button_shares;
            MaterialButton buttonShares = ViewBindings.findChildViewById(rootView, id);
            if (buttonShares == null) {
                break missingId;
            }

            id = R.id.dnsServerText;
            TextInputLayout dnsServerText = ViewBindings.findChildViewById(rootView, id);
            if (dnsServerText == null) {
                break missingId;
            }

            id = R.id.profileDetails;
            LinearLayout profileDetails = ViewBindings.findChildViewById(rootView, id);
            if (profileDetails == null) {
                break missingId;
            }

            // titleText is also used as an id in other layouts; each R.id value is searched only
            // within the rootView given to this bind, so those other layouts do not affect this
            // lookup.
            id = R.id.titleText;
            TextView titleText = ViewBindings.findChildViewById(rootView, id);
            if (titleText == null) {
                break missingId;
            }

            id = R.id.tunnelNameText;
            TextInputLayout tunnelNameText = ViewBindings.findChildViewById(rootView, id);
            if (tunnelNameText == null) {
                break missingId;
            }

            id = R.id.vpnAddr;
            TextView vpnAddr = ViewBindings.findChildViewById(rootView, id);
            if (vpnAddr == null) {
                break missingId;
            }

            id = R.id.vpnPeerKey;
            TextView vpnPeerKey = ViewBindings.findChildViewById(rootView, id);
            if (vpnPeerKey == null) {
                break missingId;
            }

            // Reached only after thirteen non-null lookups; the cast throws ClassCastException if
            // the root is not a ConstraintLayout.
            return new FragmentUserEditTunnelBinding((ConstraintLayout) rootView, allowedAppsText,
                    allowedIpsText, buttonCancel, buttonDelete, buttonSave, buttonShare, buttonShares,
                    dnsServerText, profileDetails, titleText, tunnelNameText, vpnAddr, vpnPeerKey);
        }
        // id keeps the value from the lookup that broke out; e.g. if button_delete is missing, the
        // first three lookups pass and the message names the button_delete id.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
