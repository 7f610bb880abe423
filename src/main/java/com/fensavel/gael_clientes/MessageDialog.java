/*
 * A dialog fragment that rebuilds itself from its arguments Bundle in every onCreateDialog and
 * reports button presses through whichever activity hosts it at click time.
 */
package com.fensavel.gael_clientes;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;

import app.chat.CustomDialogFragment;

/**
 * Message or yes/no question. Arguments: is_question, title, message, id and html (message given as
 * HTML). The pressed button goes to the host activity's onDialogResult(id, result): 1 for OK or
 * Yes, 0 for No.
 */
public class MessageDialog extends CustomDialogFragment {

    public interface MessageDialogListener {
        void onDialogResult(int id, int result);
    }

    public MessageDialog() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Arguments are required: with none, args is null and this first read throws.
        final int id = args.getInt("id");
        // A missing message becomes empty text, and a missing title leaves the title null.
        String message = args.getString("message", "");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(args.getString("title"));
        // With html set, fromHtml renders the tags in the message; otherwise the message is shown
        // exactly as given.
        builder.setMessage(args.getBoolean("html") ? Html.fromHtml(message) : message);
        if (args.getBoolean("is_question")) {
            builder.setPositiveButton("Sí", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    sendResult(id, 1);
                }
            });
            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    sendResult(id, 0);
                }
            });
        } else {
            builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    sendResult(id, 1);
                }
            });
        }
        return builder.create();
    }

    /**
     * The activity is looked up at click time, so a recreated activity still receives the result.
     * A host that does not implement MessageDialogListener receives nothing.
     */
    void sendResult(int id, int result) {
        if (getActivity() instanceof MessageDialogListener)
            ((MessageDialogListener) getActivity()).onDialogResult(id, result);
    }
}
