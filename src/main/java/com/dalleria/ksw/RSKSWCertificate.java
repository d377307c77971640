package com.dalleria.ksw;

import com.dalleria.crypto.KSX509Util;

/**
 * A user certificate (DER) with its private key (encrypted PKCS#8, may be null).
 */
public class RSKSWCertificate {
    private final KSX509Util x509;
    private final byte[] certData;
    private final byte[] keyData;

    public RSKSWCertificate(byte[] certData, byte[] keyData) throws RSKSWException {
        if (certData == null) {
            throw new RSKSWException(RSKSWException.RSKSW_ERR_INVALID_CERT);
        }
        this.x509 = new KSX509Util(certData);
        this.certData = certData;
        this.keyData = keyData;
    }

    public byte[] getCertData() {
        return certData;
    }

    public byte[] getKeyData() {
        return keyData;
    }

    /** @return the PKCS#1 RSAPublicKey of the certificate */
    public byte[] getPublicKey() {
        return x509.getPublickeyDer();
    }
}
