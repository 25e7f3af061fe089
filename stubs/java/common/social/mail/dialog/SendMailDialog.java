package common.social.mail.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Replacement for the social library's mail dialog, which no registry serves: the user writes a
 * message, and Send hands it to the system's mail app (a mailto: intent) with the given subject and
 * recipient.
 */
public class SendMailDialog extends DialogFragment {

    public static SendMailDialog newInstance(String subject, String recipient) {
        SendMailDialog dialog = new SendMailDialog();
        Bundle args = new Bundle();
        args.putString("subject", subject);
        args.putString("recipient", recipient);
        dialog.setArguments(args);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String subject = requireArguments().getString("subject");
        String recipient = requireArguments().getString("recipient");
        EditText message = new EditText(requireContext());
        message.setHint("Your message");
        message.setMinLines(3);
        return new AlertDialog.Builder(requireContext())
                .setTitle(subject)
                .setView(message)
                .setPositiveButton("Send", (d, which) -> {
                    Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + recipient));
                    mail.putExtra(Intent.EXTRA_SUBJECT, subject);
                    mail.putExtra(Intent.EXTRA_TEXT, message.getText().toString());
                    startActivity(Intent.createChooser(mail, subject));
                })
                .setNegativeButton("Cancel", null)
                .create();
    }
}
