/*
 * Shows an upgrade offer dialog whose icon, title, body, button text and product id are all read
 * from RemoteConfig when the dialog is created. The static show helper attaches a new instance to
 * an activity's fragment manager, and onCreateDialog builds the view and wires both the close icon
 * and the action button to onClick. Pressing the action button asks the host BillingActivity to
 * buy the stored product, and either button then dismisses the dialog.
 */
package com.valdaza.file.manager.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.valdaza.file.manager.billing.BillingActivity;
import com.valdaza.file.manager.config.RemoteConfig;
import com.valdaza.file.manager.util.DialogUtils;
import com.jrummyapps.rootbrowser.R;
import com.squareup.picasso.Picasso;

public class DialogCustomizableUpgrade extends DialogFragment implements View.OnClickListener {

    private static final String TAG = "DialogCustomizableUpgrade";
    /**
     * Set in onCreateDialog and read later by startPurchase, so a purchase uses the id fetched
     * when the dialog was built.
     */
    private String productId;

    public static void show(Activity activity) {
        DialogCustomizableUpgrade dialog = new DialogCustomizableUpgrade();
        dialog.show(activity.getFragmentManager(), TAG);
    }

    @Override
    public void onClick(View v) {
        // Both the close icon and the action button land here; only the action button starts a
        // purchase, while every click dismisses.
        if (v.getId() == R.id.tv_action)
            startPurchase();
        dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String iconUrl = RemoteConfig.getUpdateDialogIcon();
        final String dialogTitle = RemoteConfig.getUpdateDialogTitle();
        final String dialogBody = RemoteConfig.getUpdateDialogMessage();
        final String buttonText = RemoteConfig.getUpdateDialogButtonText();
        productId = RemoteConfig.getUpdateDialogProductId();


        final View content = LayoutInflater
                .from(getActivity())
                .inflate(R.layout.customizable_upgrade_dialog, null, false);

        Dialog dialog = new Dialog(getActivity());
        Window window = dialog.getWindow();
        // Android requires window features to be requested before content is set, so the window is
        // configured ahead of setContentView below.
        if (window != null) {
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        dialog.setContentView(content);
        DialogUtils.hideDialogHeaderOnApiLower21(dialog);

        content.findViewById(R.id.iv_close_button).setOnClickListener(this);
        TextView actionButton = (TextView) content.findViewById(R.id.tv_action);
        actionButton.setOnClickListener(this);
        actionButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.green_button_corner_bottom));

        TextView tvTitle = (TextView) content.findViewById(R.id.tv_title);
        TextView tvBody = (TextView) content.findViewById(R.id.tv_body);
        ImageView ivIcon = (ImageView) content.findViewById(R.id.iv_icon);

        tvTitle.setText(dialogTitle);
        tvBody.setText(dialogBody);
        actionButton.setText(buttonText);

        // The icon is loaded asynchronously by Picasso only when a URL is configured; with an
        // empty or null URL the image view keeps what the layout gives it.
        if (!TextUtils.isEmpty(iconUrl)) {
            Picasso.with(getActivity()).load(iconUrl).into(ivIcon);
        }

        // The font is loaded from the app's assets on every dialog creation and applied to the
        // title, the body and the button.
        Typeface face = Typeface.createFromAsset(getActivity().getAssets(), "fonts/nunito_bold.ttf");
        tvTitle.setTypeface(face);
        tvBody.setTypeface(face);
        actionButton.setTypeface(face);

        return dialog;
    }

    /**
     * Does nothing when the host activity is not a BillingActivity.
     */
    public void startPurchase() {
        if (getActivity() instanceof BillingActivity) {
            ((BillingActivity) getActivity()).purchaseProduct(productId);
        }
    }
}
