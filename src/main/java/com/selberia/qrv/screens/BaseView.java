/*
 * Base view contract: accepts a presenter and exposes its Activity and Context.
 */
package com.selberia.qrv.screens;

import android.app.Activity;
import android.content.Context;

public interface BaseView<T> {

    void setPresenter(T presenter);

    Activity activity();

    Context context();
}
