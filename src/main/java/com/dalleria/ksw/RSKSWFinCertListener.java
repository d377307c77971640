/*
 * fail carries the error, and each success method signals one finished action with no result data.
 */
package com.dalleria.ksw;

/**
 * Results of the fin-cert bridge's actions.
 */
public interface RSKSWFinCertListener {
    void fail(RSKSWException e);

    void successSign();

    void successInit();

    void successMyDataSign();

    void successGetCertFromSign();

    void successGetCertInfo();

    void successRegSimpleKeyToken();
}
