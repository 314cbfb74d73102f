/*
 * Shows the privacy policy in a modal alert dialog whose message text has its web addresses turned
 * into tappable links. The host registers a Callback before showing it; however the dialog closes,
 * onDismiss runs the base DialogFragment handling first and then notifies that callback.
 */
package com.raldanex.pel.menu;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.raldanex.pel.R;

public class PrivacyPolicyFragment extends DialogFragment {

    public interface  Callback {
        void onDismiss();
    }

    /**
     * Must be set before the dialog can be dismissed, because onDismiss calls it without a null
     * check.
     */
    private Callback mCallback;

    public void setCallback( final Callback callback ) {
        mCallback = callback;
    }

    @Override
    public Dialog onCreateDialog( Bundle savedInstanceState) {

        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with a null parent because the AlertDialog attaches the view itself through
        // setView.
        View dialogView = inflater.inflate(R.layout.dialog_help, null);

        // linkify web URLs in the message and enable links to be clicked on
        TextView tv = dialogView.findViewById(R.id.message);
        // Linkify can only attach URL spans to a Spannable, so the resource text is wrapped first;
        // LinkMovementMethod is what makes those spans react to taps, and without it the links
        // would show but not open.
        SpannableString s = new SpannableString(getText(R.string.menu_privacy_policy_message));
        Linkify.addLinks(s, Linkify.WEB_URLS);
        tv.setText(s);
        tv.setMovementMethod(LinkMovementMethod.getInstance());

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle( getString(R.string.menu_privacy_policy_title) )
                .setView(dialogView)
                .setPositiveButton( getString(R.string.okay), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // intentionally does nothing
                    }
                });

        AlertDialog dialog = builder.create();
        // Touches outside the dialog do not close it, so it closes through the OK button or the
        // back key.
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    @Override
    public void onDismiss( final DialogInterface dialog ) {
        super.onDismiss(dialog);
        mCallback.onDismiss();
    }

}
