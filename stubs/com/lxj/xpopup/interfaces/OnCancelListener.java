// Part of the small replacement for XPopup (not served by any registry).
package com.lxj.xpopup.interfaces;

public interface OnCancelListener {
    void onCancel();
}
