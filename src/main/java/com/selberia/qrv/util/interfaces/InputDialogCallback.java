package com.selberia.qrv.util.interfaces;

/**
 * Callback for an input dialog. onConfirm receives the entered name and description.
 */
public interface InputDialogCallback {
    void onConfirm(String name, String description);
    default void onCancel() {
    }
}
