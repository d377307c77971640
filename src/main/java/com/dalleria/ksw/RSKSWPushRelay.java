/*
 * Runs a two-stage certificate import against a relay server over KSNet socket connections,
 * keeping a generated key in SharedPreferences between the stages. pushImport1 sends the password
 * and user id together with a freshly generated and stored key. If a key from an earlier run is
 * already stored, it first sends a request built from that key and the password. pushImport2
 * reloads the stored key, derives a 16-byte key and a 16-byte iv from it, and fetches the server
 * reply through readResponse, which may keep the body in storedData; it then hands off to
 * verifyPassword. verifyPassword decrypts that body via collectStoredInfo, checks the entered
 * password against the extracted encrypted key and saves the certificate through RSKSWCertManager.
 * Both import methods report through a Hashtable holding a result code and message, and
 * pushImport2 relies on the key that pushImport1 stored.
 */
package com.dalleria.ksw;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalleria.crypto.KSICRProtocolTools;
import com.dalleria.crypto.KSNet;
import com.dalleria.crypto.KSNetException;
import com.dalleria.crypto.KSPkcs5;
import com.dalleria.crypto.KSPkcs8Util;
import com.dalleria.crypto.KSSha1;
import com.dalleria.crypto.KSSha2;
import com.dalleria.crypto.ReqInfoBean;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Hashtable;

public final class RSKSWPushRelay extends KSICRProtocolTools {
    /**
     * Static, so setMaxPasswordAttemptCount changes the limit for every instance in the process,
     * not just this one.
     */
    private static int maxPasswordAttemptCount = 5;
    static final int headerSize = 4;
    /**
     * Number of bytes readResponse reads as the reply header before it reads the body.
     */
    static final int headerLength = 44;
    /**
     * Used twice in deriveKey: as the length of the hash chain and as the PBKDF2 iteration count.
     */
    static final int kdfIterations = 1024;
    /**
     * PBKDF2 output length; pushImport2 splits it into the first 16 bytes for key and the last 16
     * bytes for iv.
     */
    static final int keyLength = 32;

    /**
     * Counts wrong passwords across pushImport2 calls; it resets only on a successful save or
     * through resetPasswordAttemptCount.
     */
    private int passwordAttemptCount = 0;
    private byte[] passwordKey = null;
    private byte[] iv = new byte[16];
    private byte[] key = new byte[16];
    /**
     * Identifier passed to every makeRequestHeader call; the constructor replaces it when a
     * non-empty identifier is given.
     */
    private byte[] defaultIdentifier = { 0x30, 0x30, 0x30, 0x30, 0x30 };
    
    private android.content.Context context = null;
    private String host = null;
    private int port = 0;
    KSNet primaryNet = null;
    KSNet pushNet = null;
    KSNet authNet = null;
    /**
     * Shared table that the import methods fill and return; each import call replaces it, so a
     * caller keeps the previous table only if it held its own reference.
     */
    Hashtable result = null;

    private byte[] certData = null;
    private byte[] encryptedKey = null;
    private byte[] secondaryData = null;
    private byte[] tertiaryData = null;
    /**
     * Reply body kept by readResponse; while it is non-null, pushImport2 skips the network round
     * and retries the password against it.
     */
    private byte[] storedData = null;
    /**
     * Set by readResponse for one reply code; it makes collectStoredInfo also require the
     * secondary and tertiary fields.
     */
    private boolean needsExtraData = false;

    /**
     * Returns the reply table of the last exchange, or an error table as soon as any step fails;
     * null arguments are rejected before any prefs or network access.
     */
    public Hashtable pushImport1(String password, String userId) {
        result = new Hashtable();

        if (password == null || userId == null) {
            result.put(ReqInfoBean.decodeString(""), Integer.toString(RSKSWException.RSKSW_ERR_INVALID_INPUT));
            result.put(ReqInfoBean.decodeString(""), new RSKSWException(RSKSWException.RSKSW_ERR_INVALID_INPUT).getMessage());
            return result;
        }

        SharedPreferences prefs = this.context.getSharedPreferences(ReqInfoBean.decodeString(""), Context.MODE_PRIVATE);
        String passwordKeyStr = prefs.getString(ReqInfoBean.decodeString(""), null);
        byte[] request = null;

        // This exchange runs only when an earlier run left a stored key, and it uses that old key.
        // Its reply table is overwritten by the second exchange unless an error returns first,
        // although readResponse may still set storedData from it.
        if (passwordKeyStr != null) {
            try {
                primaryNet = new KSNet(host, port);
            } catch (KSNetException e) {
                return errorResult("");
            }

            try {
                byte[] passwordKeyBytes = RSKSWUtils.decode(passwordKeyStr, RSKSWUtils.RSKSW_ENCODING_BASE64);
                byte[] baseRequest = makeRequestHeader(com.dalleria.crypto.ReqInfoBean.decodeString(""), passwordKeyBytes, defaultIdentifier);
                request = appendField(baseRequest, password);
            } catch (RSKSWException e) {
                result.put(ReqInfoBean.decodeString(""), Integer.toString(e.errorCode));
                result.put(ReqInfoBean.decodeString(""), e.getMessage());
                return result;
            }

            try {
                primaryNet.write(request);
            } catch (IOException e1) {
                result.put(ReqInfoBean.decodeString(""), "");
                result.put(ReqInfoBean.decodeString(""), RSKSWUtils.getTranslator().TranslateICRPErrorMessage(""));
                try {
                    primaryNet.close();
                } catch (KSNetException e) {
                    return errorResult("");
                }
                return result;
            }

            result = readResponse(primaryNet);

            try {
                primaryNet.close();
            } catch (KSNetException e) {
                return errorResult("");
            }
        }

        // A new key is generated on every call, so the key stored by an earlier run is replaced
        // from here on.
        passwordKey = generateKey(generateSeed());

        try {
            SharedPreferences.Editor editor = this.context.getSharedPreferences(com.dalleria.crypto.ReqInfoBean.decodeString(""), Context.MODE_PRIVATE).edit();
            editor.putString(com.dalleria.crypto.ReqInfoBean.decodeString(""), RSKSWUtils.encode(passwordKey, RSKSWUtils.RSKSW_ENCODING_BASE64));
            // apply writes to disk asynchronously, but the in-memory value is visible at once, so
            // a following pushImport2 on this context reads the new key.
            editor.apply();
        } catch (RSKSWException e1) {
            e1.printStackTrace();
            result.put(ReqInfoBean.decodeString(""), Integer.toString(e1.errorCode));
            result.put(ReqInfoBean.decodeString(""), e1.getMessage());
            return result;
        }

        try {
            // Request layout: header built with the new key, then a length-prefixed password and a
            // length-prefixed user id (see buildRequest).
            request = buildRequest(makeRequestHeader(ReqInfoBean.decodeString(""), passwordKey, this.defaultIdentifier), password, userId);
        } catch (RSKSWException e1) {
            result.put(ReqInfoBean.decodeString(""), Integer.toString(e1.errorCode));
            result.put(ReqInfoBean.decodeString(""), e1.getMessage());
            return result;
        }

        try {
            pushNet = new KSNet(host, port);
        } catch (KSNetException e1) {
            return errorResult("");
        }

        try {
            pushNet.write(request);
        } catch (IOException e1) {
            result.put(ReqInfoBean.decodeString(""), "");
            result.put(ReqInfoBean.decodeString(""), RSKSWUtils.getTranslator().TranslateICRPErrorMessage(""));
            try {
                pushNet.close();
            } catch (KSNetException e) {
                return errorResult("");
            }
            return result;
        }

        // The table returned here carries the server's result code and message for the import
        // request.
        result = readResponse(pushNet);

        try {
            pushNet.close();
        } catch (KSNetException e) {
            return errorResult("");
        }

        return result;
    }

    /**
     * Library initialisation must succeed first: a negative state from RSKSWLibrary is thrown as
     * the exception's code, and no fields are set.
     */
    public RSKSWPushRelay(android.content.Context context, String ip, int port, byte[] identifier) throws RSKSWException {
        RSKSWLibrary.getInstance(context);
        int state = RSKSWLibrary.getLibraryState(RSKSWLibrary.MODULE_ID);
        if (state < 0) {
            throw new RSKSWException(state);
        }
        this.context = context;
        host = ip;
        this.port = port;
        // A null or zero-length identifier keeps the five-byte default.
        if (identifier != null && identifier.length > 0) {
            defaultIdentifier = identifier;
        }
    }

    public RSKSWPushRelay(android.content.Context context, String host, int port) throws RSKSWException {
        this(context, host, port, null);
    }

    /**
     * One try block covers all three connections, so an exception from an earlier close is
     * swallowed and the later connections stay open.
     */
    public void close() {
        try {
            if (primaryNet != null) {
                primaryNet.close();
            }
            if (pushNet != null) {
                pushNet.close();
            }
            if (authNet != null) {
                authNet.close();
            }
        } catch (KSNetException e) {
        }
    }

    /**
     * Builds a fresh table holding the code and its translated message; it does not touch the
     * shared result field.
     */
    private Hashtable errorResult(String errorCode) {
        Hashtable errorTable = new Hashtable();
        errorTable.put(ReqInfoBean.decodeString(""), errorCode);
        errorTable.put(ReqInfoBean.decodeString(""), RSKSWUtils.getTranslator().TranslateICRPErrorMessage(errorCode));
        return errorTable;
    }

    /**
     * Initialises the library for the context and reports its state; a negative value is what the
     * constructor would throw.
     */
    public static int getLibraryState(Context context) {
        RSKSWLibrary.getInstance(context);
        return RSKSWLibrary.getLibraryState(RSKSWLibrary.MODULE_ID);
    }

    /**
     * Null or empty input is rejected before any prefs, network or attempt-count work is done.
     */
    public Hashtable pushImport2(byte[] inputData) {
        result = new Hashtable();

        if (inputData == null || inputData.length == 0) {
            result.put(ReqInfoBean.decodeString(""), Integer.toString(RSKSWException.RSKSW_ERR_INVALID_INPUT));
            result.put(ReqInfoBean.decodeString(""), new RSKSWException(RSKSWException.RSKSW_ERR_INVALID_INPUT).getMessage());
            return result;
        }

        boolean needAuth;

        // A kept reply from an earlier call, for example after a wrong password, means no new
        // authentication round and no fresh key derivation; key and iv from that earlier
        // derivation are reused.
        if (storedData != null) {
            needAuth = false;
        } else {
            needAuth = true;
        }

        if (needAuth) {
            try {
                SharedPreferences prefs = this.context.getSharedPreferences(ReqInfoBean.decodeString(""), Context.MODE_PRIVATE);
                String passwordKeyStr = prefs.getString(ReqInfoBean.decodeString(""), null);
                // Reads the key that pushImport1 stored in base64 form.
                passwordKey = RSKSWUtils.decode(passwordKeyStr, RSKSWUtils.RSKSW_ENCODING_BASE64);

                byte[] derivedKey = deriveKey();
                // The 32 derived bytes are split into bytes 0 to 15 for key and bytes 16 to 31 for
                // iv; collectStoredInfo decrypts storedData with them.
                System.arraycopy(derivedKey, 0, key, 0, 16);
                System.arraycopy(derivedKey, 16, iv, 0, 16);
            } catch (RSKSWException e1) {
                e1.printStackTrace();
                result.put(ReqInfoBean.decodeString(""), Integer.toString(e1.errorCode));
                result.put(ReqInfoBean.decodeString(""), e1.getMessage());
                return result;
            }

            byte[] request = null;
            try {
                // The header is sent as makeRequestHeader builds it, with no fields appended.
                request = makeRequestHeader(ReqInfoBean.decodeString(""), passwordKey, defaultIdentifier);
            } catch (RSKSWException e) {
                return errorResult("");
            }

            try {
                authNet = new KSNet(host, port);
            } catch (KSNetException e) {
                return errorResult("");
            }

            try {
                authNet.write(request);
            } catch (IOException e) {
                result.put(ReqInfoBean.decodeString(""), "");
                result.put(ReqInfoBean.decodeString(""), RSKSWUtils.getTranslator().TranslateICRPErrorMessage(""));
                try {
                    authNet.close();
                } catch (KSNetException e1) {
                    return result;
                }
                return result;
            }

            result = readResponse(authNet);

            try {
                authNet.close();
            } catch (KSNetException e) {
                return errorResult("");
            }

            // The reply must carry one of the accepted result codes; any other code returns the
            // server's table without trying the password.
            String errorCode = (String) result.get(ReqInfoBean.decodeString(""));
            if (!errorCode.equals("") && !errorCode.equals("")) {
                return result;
            }
        }

        // Replaces the shared table with the verification outcome.
        result = verifyPassword(inputData);
        return result;
    }

    /**
     * On success returns a table with the code and message from storedData itself. Each failure
     * returns an error table, with its own code for a failing cert, key, secondary or tertiary
     * extraction (-8841 to -8844). Extracted buffers are left in fields for verifyPassword to
     * wipe.
     */
    private Hashtable collectStoredInfo() {
        Hashtable resultTable = new Hashtable();
        String errorCodeStr = getResultCode(storedData);
        String messageStr = getResultMessage(storedData);
        resultTable.put(ReqInfoBean.decodeString(""), errorCodeStr);
        resultTable.put(ReqInfoBean.decodeString(""), messageStr);

        byte[] decryptedData = null;
        try {
            // decryptData receives iv before key; both must already be filled by pushImport2.
            decryptedData = decryptData(storedData, iv, key);
        } catch (Exception e) {
            return errorResult("");
        }

        try {
            certData = extractCert(decryptedData);
        } catch (Exception e) {
            return errorResult("-8841");
        }

        try {
            encryptedKey = extractKey(decryptedData);
        } catch (Exception e) {
            return errorResult("-8842");
        }

        // A cert or key extraction that returns null without throwing is still treated as failure.
        if (certData == null) {
            return errorResult("");
        }

        // Secondary and tertiary data are required only when readResponse flagged the reply with
        // needsExtraData; otherwise cert and key suffice.
        if (encryptedKey != null) {
            if (needsExtraData) {
                try {
                    secondaryData = extractSecondaryData(decryptedData);
                } catch (Exception e) {
                    return errorResult("-8843");
                }

                try {
                    tertiaryData = extractTertiaryData(decryptedData);
                } catch (Exception e) {
                    return errorResult("-8844");
                }

                if (secondaryData == null) {
                    return errorResult("");
                }

                if (tertiaryData == null) {
                    return errorResult("");
                }
                return resultTable;
            } else {
                return resultTable;
            }
        } else {
            return errorResult("");
        }
    }

    /**
     * Reads a fixed 44-byte header, then a body whose length the header gives, and turns the
     * body's result code and message into a new table. Only three message types are accepted; any
     * other type, a header or body read failure, or a negative length gives an error table.
     */
    private Hashtable readResponse(KSNet net) {
        byte[] header = new byte[headerLength];
        Hashtable resultTable = new Hashtable();

        try {
            net.read(header);
        } catch (IOException e) {
            return errorResult("");
        }

        // The type tag decides both whether a body follows and whether the body is kept.
        String tag = getMessageType(header);
        if (tag.equals(ReqInfoBean.decodeString("")) || 
            tag.equals(ReqInfoBean.decodeString("")) || 
            tag.equals(ReqInfoBean.decodeString(""))) {
            int dataLength = 0;
            try {
                dataLength = getBodyLength(header);
            } catch (RSKSWException e) {
                return errorResult("");
            }

            // A negative length is rejected here because readBody would read nothing for it and
            // return an empty body.
            if (dataLength < 0) {
                return errorResult("");
            }

            byte[] data = null;
            try {
                data = readBody(net, dataLength);
            } catch (IOException e) {
                return errorResult("");
            }

            String errorCodeStr = getResultCode(data);
            String messageStr = getResultMessage(data);
            resultTable.put(ReqInfoBean.decodeString(""), errorCodeStr);
            resultTable.put(ReqInfoBean.decodeString(""), messageStr);

            // For one accepted tag, two result codes keep the body for the later password check.
            // The second of them also sets needsExtraData, and that path falls through to the same
            // return.
            if (tag.equals(ReqInfoBean.decodeString(""))) {
                if (errorCodeStr.equals("")) {
                    storedData = data;
                    return resultTable;
                }
                if (errorCodeStr.equals("")) {
                    storedData = data;
                    needsExtraData = true;
                }
            }

            return resultTable;
        }
        return errorResult("");
    }

    /**
     * Reads exactly length bytes in parts of at most 8192. For example, 20000 bytes are read as
     * 8192, 8192 and 3616. A length of zero reads nothing and returns an empty array.
     */
    private static byte[] readBody(KSNet net, int length) throws IOException {
        byte[] chunk = new byte[8192];
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, chunk.length));
        int remaining = length;
        while (remaining > 0) {
            int n = Math.min(remaining, chunk.length);
            // A full-size part reuses the chunk buffer; only the last, shorter part needs its own
            // array so that readFully asks for no more than remains.
            byte[] part = (n == chunk.length) ? chunk : new byte[n];
            net.readFully(part);
            out.write(part, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    /**
     * Appends a two-byte big-endian length and the bytes of the password, then the same for the
     * user id, using the platform default charset. It then rewrites bytes 2 and 3 with the length
     * of everything after the first four bytes.
     */
    private byte[] buildRequest(byte[] baseRequest, String password, String userId) throws RSKSWException {
        byte[] passwordBytes = password.getBytes();
        byte[] userIdBytes = userId.getBytes();

        // Each field is limited to 65535 bytes because its length prefix has only two bytes.
        if (passwordBytes.length > 0xFFFF) {
            throw new RSKSWException(ReqInfoBean.decodeString(""));
        }
        if (userIdBytes.length > 0xFFFF) {
            throw new RSKSWException(ReqInfoBean.decodeString(""));
        }

        // Example: a 10-byte header, a 4-byte password and a 3-byte user id give 10 + 2 + 4 + 2 +
        // 3 = 21 bytes.
        int totalLength = baseRequest.length + 2 + passwordBytes.length + 2 + userIdBytes.length;
        byte[] request = new byte[totalLength];
        System.arraycopy(baseRequest, 0, request, 0, baseRequest.length);

        int offset = baseRequest.length;
        int passwordLen = passwordBytes.length;
        request[offset++] = (byte)((passwordLen >>> 8) & 0xFF);
        request[offset++] = (byte)(passwordLen & 0xFF);
        System.arraycopy(passwordBytes, 0, request, offset, passwordBytes.length);
        offset += passwordBytes.length;

        int userIdLen = userIdBytes.length;
        request[offset++] = (byte)((userIdLen >>> 8) & 0xFF);
        request[offset++] = (byte)(userIdLen & 0xFF);
        System.arraycopy(userIdBytes, 0, request, offset, userIdBytes.length);
        offset += userIdBytes.length;

        // Body length (everything after the header) goes into bytes 2-3
        int contentLength = (offset - headerSize) + 1;
        contentLength -= 1;
        // Continuing the example, 21 - 4 = 17 is written as 0x00 and 0x11, high byte first.
        request[2] = (byte)((contentLength >>> 8) & 0xFF);
        request[3] = (byte)(contentLength & 0xFF);

        // Only the temporary byte copies are zeroed; the String arguments are untouched.
        Arrays.fill(passwordBytes, (byte)0);
        Arrays.fill(userIdBytes, (byte)0);

        return request;
    }

    /**
     * Single-field form of buildRequest with the same prefix rule and length rewrite. For example,
     * an 8-byte header plus a 5-byte field gives 15 bytes, with 11 written into bytes 2 and 3.
     */
    private byte[] appendField(byte[] baseRequest, String field) throws RSKSWException {
        byte[] fieldBytes = field.getBytes();
        if (fieldBytes.length > 0xFFFF) {
            throw new RSKSWException(ReqInfoBean.decodeString(""));
        }

        // The temporary field bytes are not zeroed here, unlike in buildRequest.
        int totalLength = baseRequest.length + 2 + fieldBytes.length;
        byte[] result = new byte[totalLength];
        System.arraycopy(baseRequest, 0, result, 0, baseRequest.length);

        int offset = baseRequest.length;
        int fieldLen = fieldBytes.length;
        result[offset++] = (byte)((fieldLen >>> 8) & 0xFF);
        result[offset++] = (byte)(fieldLen & 0xFF);
        System.arraycopy(fieldBytes, 0, result, offset, fieldBytes.length);
        offset += fieldBytes.length;

        int contentLength = (offset - headerSize) + 1;
        contentLength -= 1;
        result[2] = (byte)((contentLength >>> 8) & 0xFF);
        result[3] = (byte)(contentLength & 0xFF);

        return result;
    }

    /**
     * The password is checked only after the attempt limit and collectStoredInfo both pass. The
     * four secret buffers are wiped before every return after the limit check.
     */
    private Hashtable verifyPassword(byte[] inputData) {
        // With the default limit of 5, the sixth call after five wrong passwords lands here. The
        // count is not reset, so every later call is refused until resetPasswordAttemptCount runs
        // or the limit is raised. Dropping storedData makes the next pushImport2 contact the
        // server again.
        if (passwordAttemptCount >= maxPasswordAttemptCount) {
            storedData = null;
            needsExtraData = false;
            clearSecrets();
            return errorResult("");
        }

        // A failed extraction returns its own error table after wiping the secrets, without
        // counting as a wrong password.
        result = collectStoredInfo();
        String errorCode = (String) result.get(ReqInfoBean.decodeString(""));
        if (!(errorCode.equals("") || errorCode.equals(""))) {
            clearSecrets();
            return result;
        }

        com.dalleria.crypto.KSPkcs8Util pkcs8Util = new com.dalleria.crypto.KSPkcs8Util();
        RSKSWCertManager certManager = RSKSWCertManager.getInstance(this.context);

        try {
            byte[] passwordBytes = inputData;
            // In the two keypad modes, inputData is encrypted keypad output and must be turned
            // into the password with transkeyKey; in any other mode it is used as the password
            // bytes directly.
            if (RSKSWCertManager.getCertPwdMode() == RSKSWShared.RSKSWConstCertPwdMode.MTRANSKEY || 
                RSKSWCertManager.getCertPwdMode() == RSKSWShared.RSKSWConstCertPwdMode.SECUREKEYPAD) {
                passwordBytes = RSKSWUtils.getPasswdFromTranskeyEncData(RSKSWCertManager.transkeyKey, inputData, 
                    RSKSWCertManager.getCertPwdMode().getId());
            }

            boolean isValid = pkcs8Util.checkPwd(encryptedKey, passwordBytes);
            // In direct mode passwordBytes is the caller's inputData array, so the caller's buffer
            // is zeroed too.
            if (passwordBytes != null) {
                Arrays.fill(passwordBytes, (byte)0);
            }

            // A wrong password increments the counter and reports -8501, but storedData stays, so
            // the next call can retry without a network round.
            if (!isValid) {
                passwordAttemptCount++;
                result.put(ReqInfoBean.decodeString(""), Integer.toString(-8501));
                result.put(ReqInfoBean.decodeString(""), 
                    RSKSWUtils.getTranslator().TranslateKSExceptionErrorMessage(-8501));
                clearSecrets();
                return result;
            }

            boolean saved;
            // The four-argument save is used when either extra field is present, which happens
            // only on the needsExtraData path.
            if (secondaryData == null && tertiaryData == null) {
                saved = certManager.saveCert(certData, encryptedKey);
                clearSecrets();
                if (saved) {
                    passwordAttemptCount = 0;
                    return errorResult("");
                }
                return errorResult("");
            } else {
                saved = certManager.saveCert(certData, encryptedKey, secondaryData, tertiaryData);
                clearSecrets();
                if (saved) {
                    passwordAttemptCount = 0;
                    return errorResult("");
                }
                return errorResult("");
            }
        } catch (IOException e) {
            e.printStackTrace();
            result.put(ReqInfoBean.decodeString(""), Integer.toString(RSKSWException.RSKSW_ERR_IO));
            result.put(ReqInfoBean.decodeString(""), new RSKSWException(RSKSWException.RSKSW_ERR_IO).getMessage());
            clearSecrets();
            return result;
        } catch (RSKSWException e) {
            e.printStackTrace();
            result.put(ReqInfoBean.decodeString(""), Integer.toString(e.errorCode));
            result.put(ReqInfoBean.decodeString(""), e.getMessage());
            clearSecrets();
            return result;
        }
    }

    /**
     * Zeroes and then drops the four extracted buffers; storedData, key, iv and passwordKey are
     * left as they are.
     */
    private void clearSecrets() {
        if (certData != null) {
            Arrays.fill(certData, (byte)0);
        }
        if (encryptedKey != null) {
            Arrays.fill(encryptedKey, (byte)0);
        }
        if (secondaryData != null) {
            Arrays.fill(secondaryData, (byte)0);
        }
        if (tertiaryData != null) {
            Arrays.fill(tertiaryData, (byte)0);
        }
        certData = null;
        encryptedKey = null;
        secondaryData = null;
        tertiaryData = null;
    }

    // The repeatedly hashed password key serves as the PBKDF2 salt
    private byte[] deriveKey() throws RSKSWException {
        byte[] keyMaterial = new byte[20];

        // SHA-1 path: the key is hashed once, then the 20-byte digest is rehashed 1023 more times,
        // 1024 hashes in all.
        if (securityLevel == RSKSWConstCRSecLevel_SHA1) {
            KSSha1 digest = new KSSha1();
            keyMaterial = digest.digest(passwordKey);

            for (int i = 0; i < kdfIterations - 1; i++) {
                keyMaterial = digest.digest(keyMaterial);
            }

            byte[] padded = new byte[20];
            System.arraycopy(keyMaterial, 0, padded, 0, 20);
            keyMaterial = padded;
        } else if (securityLevel == RSKSWConstCRSecLevel_SHA256) {
            com.dalleria.crypto.KSSha2 sha2 = new com.dalleria.crypto.KSSha2();
            keyMaterial = sha2.digest(passwordKey);

            for (int i = 0; i < kdfIterations - 1; i++) {
                byte[] truncated = Arrays.copyOf(keyMaterial, 20);
                keyMaterial = sha2.digest(truncated);
            }

            byte[] trimmed = new byte[20];
            System.arraycopy(keyMaterial, 0, trimmed, 0, 20);
            keyMaterial = trimmed;
        }

        // The 32 output bytes become key and iv in pushImport2.
        KSPkcs5 pkcs5 = new KSPkcs5();
        return pkcs5.PBKDF2(passwordKey, keyMaterial, kdfIterations, keyLength);
    }

    public int getMaxPasswordAttemptCount() {
        return maxPasswordAttemptCount;
    }

    /**
     * No range check is made; a value of 0 or less makes verifyPassword refuse every attempt.
     */
    public void setMaxPasswordAttemptCount(int count) {
        maxPasswordAttemptCount = count;
    }

    /**
     * This is the only way to lift the refusal once the attempt limit is reached, apart from
     * raising the limit.
     */
    public void resetPasswordAttemptCount() {
        passwordAttemptCount = 0;
    }

    public int getCurrentPasswordAttemptCount() {
        return passwordAttemptCount;
    }
}
