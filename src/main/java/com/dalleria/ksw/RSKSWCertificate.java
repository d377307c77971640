package com.dalleria.ksw;

import com.dalleria.crypto.KSX509Util;

/**
 * A user certificate (DER), read for its public key; the private key argument (may be null) is not kept.
 */
public class RSKSWCertificate {
    private final KSX509Util x509;

    public RSKSWCertificate(byte[] certData, byte[] keyData) throws RSKSWException {
        if (certData == null) {
            throw new RSKSWException(RSKSWException.RSKSW_ERR_INVALID_CERT);
        }
        this.x509 = new KSX509Util(certData);
    }

    /** @return the PKCS#1 RSAPublicKey of the certificate */
    public byte[] getPublicKey() {
        return x509.getPublickeyDer();
    }
}
