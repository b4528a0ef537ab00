package com.selberia.qrv.util.interfaces;

/**
 * Callback for an input dialog. onConfirm receives the two entered plate values.
 */
public interface InputDialogCallback {
    void onConfirm(String plateMark, String plateNumber);
    default void onCancel() {
    }
}
