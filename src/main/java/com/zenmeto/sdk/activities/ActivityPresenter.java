package com.zenmeto.sdk.activities;

/**
 * The host screen's toolbar and container, driven by the screens and fragments shown over it.
 */
public interface ActivityPresenter {

    void hideMainContainer();

    void hideHelpIconContainer();

    void hideInfoIconContainer();

    void hideSecToolbar();

    void showToolbar();

    void setBarTitle(String title);
}
