package com.dalleria.ksw;

/**
 * Shared state of the certificate managers: the certificate password modes.
 */
public class RSKSWShared {
    public enum RSKSWConstCertPwdMode {
        SECUREKEYPAD(3),
        BIOPIN_SECUREKEYPAD(5);

        private final int id;

        RSKSWConstCertPwdMode(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }
}
