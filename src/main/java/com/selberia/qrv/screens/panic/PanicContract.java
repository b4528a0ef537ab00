/*
 * Declares the panic screen's view and presenter pair, with no methods beyond the base ones.
 */
package com.selberia.qrv.screens.panic;

import com.selberia.qrv.screens.BasePresenter;
import com.selberia.qrv.screens.BaseView;

public class PanicContract {
    interface View extends BaseView<Presenter> {
    }

    interface Presenter extends BasePresenter {
    }
}
