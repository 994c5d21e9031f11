/*
 * Builds every view once in the constructor and puts it in the dialog, so each setter only fills,
 * recolours or reveals a view already in place and returns this for chaining. Both buttons stay
 * hidden until their setter gives them text, and show displays the dialog and returns it.
 */
package com.yarolegovich.lovelydialog;

import android.app.Dialog;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for com.yarolegovich:lovely-dialog, which no registry here serves: a plain dialog with a
 * coloured top holding the icon, the title, the message and two coloured buttons. Each button runs
 * its listener and closes the dialog. Only the members the app calls.
 */
public class LovelyStandardDialog {

    public enum ButtonLayout { HORIZONTAL }

    private final Dialog dialog;
    private final LinearLayout top;
    private final ImageView icon;
    private final TextView title;
    private final TextView message;
    private final Button positive;
    private final Button negative;

    public LovelyStandardDialog(Context context, ButtonLayout layout) {
        dialog = new Dialog(context);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        top = new LinearLayout(context);
        icon = new ImageView(context);
        top.addView(icon);
        title = new TextView(context);
        message = new TextView(context);
        LinearLayout buttons = new LinearLayout(context);
        negative = button(context, buttons, android.R.id.button2);
        positive = button(context, buttons, android.R.id.button1);
        root.addView(top);
        root.addView(title);
        root.addView(message);
        root.addView(buttons);
        dialog.setContentView(root);
    }

    private Button button(Context context, LinearLayout buttons, int id) {
        Button button = new Button(context);
        button.setId(id);
        button.setVisibility(View.GONE);
        buttons.addView(button);
        return button;
    }

    public LovelyStandardDialog setTopColorRes(int color) {
        top.setBackgroundColor(ContextCompat.getColor(dialog.getContext(), color));
        return this;
    }

    public LovelyStandardDialog setButtonsColorRes(int color) {
        positive.setTextColor(ContextCompat.getColor(dialog.getContext(), color));
        negative.setTextColor(ContextCompat.getColor(dialog.getContext(), color));
        return this;
    }

    public LovelyStandardDialog setIcon(int drawable) {
        icon.setImageResource(drawable);
        return this;
    }

    public LovelyStandardDialog setTitle(String text) {
        title.setText(text);
        return this;
    }

    public LovelyStandardDialog setMessage(String text) {
        message.setText(text);
        message.setVisibility(text == null ? View.GONE : View.VISIBLE);
        return this;
    }

    public LovelyStandardDialog setPositiveButton(String text, View.OnClickListener listener) {
        return setButton(positive, text, listener);
    }

    public LovelyStandardDialog setNegativeButton(String text, View.OnClickListener listener) {
        return setButton(negative, text, listener);
    }

    private LovelyStandardDialog setButton(Button button, String text, final View.OnClickListener listener) {
        button.setText(text);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onClick(v);
                dialog.dismiss();
            }
        });
        return this;
    }

    public Dialog show() {
        dialog.show();
        return dialog;
    }
}
