/*
 * Callbacks reporting whether a new transaction was created, with an error message on failure.
 */
package com.zenmeto.sdk.listeners;

public interface NewTransactionListener {

    void onNewTransactionOk();
    void onNewTransactionError(String msgExc);

}
