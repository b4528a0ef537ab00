/*
 * Callback pair reporting whether a dialog was confirmed or cancelled.
 */
package com.selberia.qrv.util.interfaces;

public interface ConfirmDialogCallback {
    void onConfirm();
    void onCancel();
}
