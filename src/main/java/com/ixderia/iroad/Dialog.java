/*
 * Builds a borderless custom dialog whose layout and views depend on an integer type, and reports
 * OK and Cancel presses to an optional listener. The constructor runs two if-else chains that
 * together cover types 0 to 8 and caches whichever title, message, button and progress views that
 * layout has. The setters then fill those cached views, and onClick forwards a button code and
 * dismisses the dialog.
 */
package com.ixderia.iroad;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The type picks the layout: 0 to 3 are handled by the second chain, 4 to 8 by the first. Any other
 * value sets no content view.
 */
public class Dialog extends android.app.Dialog implements View.OnClickListener {

    private TextView txt_title, txt_msg;
    private ProgressBar progressBar;
    private Button btn_ok, btn_cancel;
    /**
     * Set after the layout is built. While it is null, clicks on either button are ignored and the
     * dialog stays open.
     */
    private onClickCustomButton mListener = null;

    /**
     * Receives 1 for Cancel and 2 for OK.
     */
    public interface onClickCustomButton {
        public void onClickButton(int button);
    }

    /**
     * Only type 1, 2, 5 and 6 assign txt_title, and type 8 assigns no view at all. Setters that
     * touch unassigned views must be matched to the chosen layout.
     */
    public Dialog(Context context, int type, onClickCustomButton listener) {
        super(context);

        /** 'Window.FEATURE_NO_TITLE' - Used to hide the title */
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Window features must be requested before any content is set, so the no-title request
        // above comes ahead of every setContentView call below.
        if (type == 8) {
            setContentView(R.layout.progress_obd_dialog);
        }
        else if (type == 7) {
            setContentView(R.layout.obd_progress_dialog);
            txt_msg = (TextView) findViewById(R.id.msg_progress_dialog);
            progressBar = (ProgressBar) findViewById(R.id.progressbar_progress_dialog);
        }
        else if (type == 6) {
            setContentView(R.layout.obd_okcancel_dialog);
            txt_title = (TextView) findViewById(R.id.okcancel_title);
            txt_msg = (TextView) findViewById(R.id.okcancel_msg);
            btn_ok = (Button) findViewById(R.id.okcancel_btn_ok);
            btn_ok.setOnClickListener(this);
            btn_cancel = (Button) findViewById(R.id.okcancel_btn_cancel);
            btn_cancel.setOnClickListener(this);
        }
        else if (type == 5) {
            setContentView(R.layout.obd_ok_dialog);
            txt_title = (TextView) findViewById(R.id.ok_title);
            txt_msg = (TextView) findViewById(R.id.ok_msg);
            btn_ok = (Button) findViewById(R.id.ok_btn_ok);
            btn_ok.setOnClickListener(this);
        }
        else if (type == 4) {
            setContentView(R.layout.progress_dialog);
            txt_msg = (TextView) findViewById(R.id.msg_progress_dialog);
            progressBar = (ProgressBar) findViewById(R.id.progressbar_progress_dialog);
        }

        // Starts a separate chain rather than continuing the first. The two chains cover disjoint
        // values, so at most one setContentView runs for any type.
        if (type == 3) {
            setContentView(R.layout.progress_horizontal_dialog);
            txt_msg = (TextView) findViewById(R.id.txt_msg);
            progressBar = (ProgressBar) findViewById(R.id.progressbar_progress_dialog);
        }
        else if (type == 2) {
            setContentView(R.layout.okcancel_dialog);
            txt_title = (TextView) findViewById(R.id.okcancel_title);
            txt_msg = (TextView) findViewById(R.id.okcancel_msg);
            btn_ok = (Button) findViewById(R.id.okcancel_btn_ok);
            btn_ok.setOnClickListener(this);
            btn_cancel = (Button) findViewById(R.id.okcancel_btn_cancel);
            btn_cancel.setOnClickListener(this);

        }
        else if (type == 1) {
            setContentView(R.layout.ok_dialog);
            txt_title = (TextView) findViewById(R.id.ok_title);
            txt_msg = (TextView) findViewById(R.id.ok_msg);
            btn_ok = (Button) findViewById(R.id.ok_btn_ok);
            btn_ok.setOnClickListener(this);
        }
        else if (type == 0) {
            setContentView(R.layout.ok_dialog_notitle);
            txt_msg = (TextView) findViewById(R.id.ok_msg);
            btn_ok = (Button) findViewById(R.id.ok_btn_ok);
            btn_ok.setOnClickListener(this);
        }

        mListener = listener;

        // Clears the window's decor background so only the layout's own drawing shows around the
        // dialog.
        getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);


    }

    /**
     * txt_title is null for types 0, 3, 4, 7 and 8, so this call fails for those layouts.
     */
    public void setTitle(String title) {
        txt_title.setText(title);
    }

    /**
     * Unlike the other setters, this one has no null check. txt_msg is assigned only for types 0
     * to 7, so callers must not use it for type 8 or an unknown type.
     */
    public void setMsg(String msg) {
        txt_msg.setText(msg);
    }

    /**
     * The button and progress setters do nothing when the chosen layout has no such view.
     */
    public void setBtnOk(String btn) {
        if (btn_ok != null) {
            btn_ok.setText(btn);
        }
    }

    public void setBtnCancel(String btn) {
        if (btn_cancel != null) {
            btn_cancel.setText(btn);
        }
    }

    /**
     * Fixes the maximum at 100, so setProgressBar values read as percentages: setProgressBar(40)
     * fills 40 percent of the bar.
     */
    public void setProgressBarMax() {
        if (progressBar != null) {
            progressBar.setMax(100);
        }
    }

    public void setProgressBar(int progress) {
        if (progressBar != null) {
            progressBar.setProgress(progress);
        }
    }

    /**
     * Each component goes to Color.rgb, which expects a value from 0 to 255.
     */
    public void setBtnOkColor(int red, int green, int blue) {
        if (btn_ok != null) {
            btn_ok.setBackgroundResource(R.drawable.btn_selector1);
            btn_ok.setBackgroundColor(Color.rgb(red, green, blue));
        }
    }

    @Override
    public void onClick(View v) {

        // Cancel is tested before OK. Each press calls the listener first and dismisses afterward,
        // so the listener runs while the dialog is still showing.
        if (mListener != null) {
            if (btn_cancel != null && v.equals(btn_cancel)) {
                mListener.onClickButton(1);
                dismiss();
            }
            else if (btn_ok != null && v.equals(btn_ok)) {
                mListener.onClickButton(2);
                dismiss();
            }
        }

    }
}
