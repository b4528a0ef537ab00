/*
 * Presenter for the panic screen; it only registers itself with its view and does nothing on
 * start.
 */
package com.selberia.qrv.screens.panic;

import com.google.android.gms.common.internal.Preconditions;

public class PanicPresenter implements PanicContract.Presenter {

    private final PanicContract.View panicView;

    protected PanicPresenter(PanicContract.View createView) {
        panicView = Preconditions.checkNotNull(createView, "panicView cannot be null!");
        // Registering in the constructor means the view has its presenter as soon as the presenter
        // exists; a null view is rejected just before.
        panicView.setPresenter(this);
    }

    @Override
    public void start() {

    }
}
