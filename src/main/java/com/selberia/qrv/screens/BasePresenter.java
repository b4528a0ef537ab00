/*
 * Base contract for presenters: a single start hook for initialisation.
 */
package com.selberia.qrv.screens;

public interface BasePresenter {

    void start();
}
