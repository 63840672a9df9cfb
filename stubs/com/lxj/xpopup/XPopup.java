// Small replacement for XPopup (not served by any registry): a confirm popup over the
// framework's AlertDialog, shown on the main thread whatever thread asks for it.
package com.lxj.xpopup;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lxj.xpopup.interfaces.OnCancelListener;
import com.lxj.xpopup.interfaces.OnConfirmListener;

public class XPopup {

    public static class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        /** AlertDialog keeps nothing after it is dismissed, so there is nothing to set. */
        public Builder isDestroyOnDismiss(boolean isDestroyOnDismiss) {
            return this;
        }

        public ConfirmPopupView asConfirm(CharSequence title, CharSequence content, CharSequence cancelBtnText,
                                          CharSequence confirmBtnText, OnConfirmListener confirmListener,
                                          OnCancelListener cancelListener, boolean isHideCancel) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(context).setTitle(title).setMessage(content)
                    .setPositiveButton(confirmBtnText, (d, which) -> {
                        if (confirmListener != null) confirmListener.onConfirm();
                    });
            if (!isHideCancel) {
                dialog.setNegativeButton(cancelBtnText, (d, which) -> {
                    if (cancelListener != null) cancelListener.onCancel();
                });
            }
            return new ConfirmPopupView(dialog);
        }
    }

    public static class ConfirmPopupView {
        private final AlertDialog.Builder dialog;

        ConfirmPopupView(AlertDialog.Builder dialog) {
            this.dialog = dialog;
        }

        public ConfirmPopupView show() {
            new Handler(Looper.getMainLooper()).post(dialog::show);
            return this;
        }
    }
}
