/*
 * Shows a modal text-input dialog on the UI thread and, once the entry passes the checks for its
 * mode, hands it to the game loop. run builds the dialog and registers a ShowListener, which,
 * after the dialog is shown, replaces the positive button's handler with ConfirmClickListener, so
 * a rejected entry keeps the dialog open. Accepted text is written to ScreenDrawer.promptInput,
 * the stored event is queued on GameRenderer.pendingEvents, and the owning activity's awaitingName
 * flag is cleared. The decline button clears only that flag. Mode 1 expects a code of twelve
 * digits and two letters; any other mode expects a player name.
 */
package com.seldedor.game;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.graphics.Engine;

import com.seldedor.sheed2.R;

/**
 * Shows a text input dialog with a message and validates the entered name or code
 */
public final class NamePromptDialog implements Runnable {
    /**
     * Set to true by the constructor, so run always adds the decline button.
     */
    public final boolean allowDecline;
    public final MainActivity activity;
    public final int maxLength;
    public final String message;
    /**
     * A value of 1 selects code validation in ConfirmClickListener; any other value selects name
     * validation.
     */
    public final int mode;
    /**
     * Queued only after accepted input; declining queues nothing.
     */
    public final GameRenderer.GameEvent event;

    /**
     * Default constructor for the prompt dialog
     *
     * @param activity      Owning activity
     * @param maxCharacters Maximum number characters
     * @param message       Message shown above the input
     * @param mode          Prompt mode, 1 for code input
     * @param event         Event queued after valid input
     */
    public NamePromptDialog(final MainActivity activity, final int maxCharacters, final String message, final int mode, final GameRenderer.GameEvent event) {
        this.activity = activity;
        allowDecline = true;
        maxLength = maxCharacters;
        this.message = message;
        this.mode = mode;
        this.event = event;
    }

    /**
     * Shows the dialog
     */
    @Override
    public final void run() {

        // Inflated without a parent because the builder's setView attaches it to the dialog.
        final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        final View promptView = inflater.inflate(R.layout.get_name_prompt, null);

        final AlertDialog.Builder promptBuilder = new AlertDialog.Builder(Engine.activity);
        // Not cancelable, so back or a touch outside does not close it. The null listener on the
        // positive button is replaced in ShowListener.onShow.
        promptBuilder.setView(promptView).setCancelable(false).setPositiveButton(android.R.string.ok, null);
        if (allowDecline) {
            promptBuilder.setNegativeButton(R.string.decline, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(final DialogInterface dialog, final int which) {
                    // The dialog closes itself after this button. Only the waiting flag is reset;
                    // promptInput is left untouched and no event is queued.
                    activity.awaitingName = false;
                }
            });
        }

        //Generate font
        final Typeface davatFont = Typeface.createFromAsset(Engine.activity.getAssets(), "davat.ttf");

        final EditText input = (EditText) promptView.findViewById(R.id.userInput);
        input.requestFocus();
        input.setTypeface(davatFont);
        // Limits typing to maxLength characters, so the upper length bound in the name check is
        // already kept by this filter.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});

        final TextView messageView = (TextView) promptView.findViewById(R.id.textView);
        messageView.setText(message);
        messageView.setTypeface(davatFont);

        //Validate input before closing on the positive button
        final AlertDialog alert = promptBuilder.create();
        // Validation is wired here because the positive button can only be reached once the dialog
        // is shown.
        alert.setOnShowListener(new ShowListener(this, alert, input, messageView));

        //Show the soft keyboard with the dialog
        final Window window = alert.getWindow();
        if (window != null) {
            // Opens the soft keyboard together with the dialog; this is skipped when no window is
            // returned.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }

        alert.show();
    }

    public static final class ShowListener implements DialogInterface.OnShowListener {

        final NamePromptDialog owner;
        final AlertDialog dialog;
        final EditText input;
        final TextView messageView;

        //Listener attach
        public ShowListener(final NamePromptDialog owner, final AlertDialog dialog, final EditText input, final TextView messageView) {
            this.owner = owner;
            this.dialog = dialog;
            this.input = input;
            this.messageView = messageView;
        }

        @Override
        public final void onShow(final DialogInterface dialog) {
            // The button exists only after show, which is why this runs in onShow rather than in
            // run.
            final Button b = this.dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            // Setting the button's own click listener replaces the dialog's dismiss-on-click
            // handling, so the dialog stays open until ConfirmClickListener calls dismiss.
            b.setOnClickListener(new ConfirmClickListener());
        }

        //Click listener for confirm button
        public final class ConfirmClickListener implements View.OnClickListener {

            /**
             * Handler for click event
             *
             * @param v Calling view
             */
            @Override
            public final void onClick(final View v) {
                String text = ShowListener.this.input.getText().toString();

                if (owner.mode != 1) {

                    //Check for name length and forbidden characters
                    final int length = text.length();
                    // A name needs 3 to maxLength characters and none of # & % or a double quote.
                    // Example: "ab" fails on length and "a#bc" on the '#'. Either way the message
                    // text changes and the dialog stays open.
                    if (!(length >= 3 && length <= owner.maxLength && text.indexOf('#') == -1 && text.indexOf('&') == -1
                            && text.indexOf('%') == -1 && text.indexOf('"') == -1)) {
                        messageView.setText(owner.activity.getString(R.string.name_validation_1));
                        return;
                    }

                    //A name must not look like a code
                    if (MainActivity.isValidCode(owner.activity, text)) {
                        // Example: "123456789012ab" has 14 characters and passes the first check,
                        // but it is rejected here because it has the code form.
                        messageView.setText(owner.activity.getString(R.string.name_validation_2));
                        return;
                    }

                    //Ignore while a server request is pending
                    if (ServerProtocol.requestPending) {
                        // Returns without a message, so the user can press OK again once the
                        // request is no longer pending.
                        return;
                    }

                    //Check for bad words
                    final Context context = owner.activity;
                    if (text.contains(context.getString(R.string.impolite01)) || text.contains(context.getString(R.string.impolite02))
                            || text.contains(context.getString(R.string.impolite03)) || text.contains(context.getString(R.string.impolite04))
                            || text.contains(context.getString(R.string.impolite05)) || text.contains(context.getString(R.string.impolite06))
                            || text.contains(context.getString(R.string.impolite07)) || text.contains(context.getString(R.string.impolite08))
                            || text.contains(context.getString(R.string.impolite09)) || text.contains(context.getString(R.string.impolite10))
                            || text.contains(context.getString(R.string.impolite11)) || text.contains(context.getString(R.string.impolite12))
                            || text.contains(context.getString(R.string.impolite13)) || text.contains(context.getString(R.string.impolite14))
                            || text.contains(context.getString(R.string.impolite15)) || text.contains(context.getString(R.string.impolite16))
                            || text.contains(context.getString(R.string.impolite17)) || text.contains("fuck") || text.contains("kos")
                            || text.contains("nanat") || text.contains("kir")) {
                        // Clears the field without a message. Each test is a case-sensitive
                        // contains, so a listed word anywhere in the name rejects it.
                        ShowListener.this.input.setText("");
                        return;
                    }
                } else {

                    if (!MainActivity.isValidCode(owner.activity, text)) {
                        messageView.setText(owner.activity.getString(R.string.invalid_uid));
                        return;
                    }

                    // Example: the code "123456789012Ab" is passed on as "s1123456789012Ab".
                    text = "s1" + text;
                }

                // The text is stored before the event is queued, so whatever handles the event
                // finds it already set.
                ScreenDrawer.promptInput = text;
                GameRenderer.pendingEvents.add(owner.event);
                owner.activity.awaitingName = false;
                // Refers to ShowListener's AlertDialog field, since this method's only parameter
                // is the clicked view.
                dialog.dismiss();
            }
        }
    }
}
