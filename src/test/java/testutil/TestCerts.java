/*
 * Creates RSA key pairs and X.509 certificates with Bouncy Castle for the tests. rsa makes a key
 * pair of the requested size. cert builds a certificate for a subject key, signed either by a
 * separate issuer key or by the subject key itself, optionally marked as a CA and optionally
 * carrying a policy OID with an OCSP access entry, and returns its encoded bytes.
 */
package testutil;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/** Makes RSA keys and certificates with Bouncy Castle for the tests. */
public final class TestCerts {
    public static KeyPair rsa(int bits) throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        // bits is the modulus length, for example 1024 or 2048 in the tests.
        g.initialize(bits);
        return g.generateKeyPair();
    }

    /** A certificate for subject, signed by issuerKey (self-signed when issuerKey is null); with a policy also an OCSP address. */
    public static byte[] cert(String subject, KeyPair subjectKeys, String issuer, KeyPair issuerKeys, boolean ca, String policyOid) throws Exception {
        // With issuerKeys null the subject key signs its own certificate; callers pass a null
        // issuer name alongside it so the issuer name also equals the subject.
        KeyPair signer = issuerKeys == null ? subjectKeys : issuerKeys;
        // Every certificate gets the same fixed serial, and validity runs from one day before now
        // to 365 days after now.
        X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name(issuer == null ? subject : issuer),
                BigInteger.valueOf(0x1234ABCDL), new Date(System.currentTimeMillis() - 86400000L),
                new Date(System.currentTimeMillis() + 365L * 86400000L), new X500Name(subject), subjectKeys.getPublic());
        // CA certificates get critical basic constraints with path length 0: they may sign
        // end-entity certificates but no further CA.
        if (ca) b.addExtension(Extension.basicConstraints, true, new BasicConstraints(0));
        // A policy OID adds a non-critical certificate policy and an authority information access
        // entry with a fixed OCSP URI, which the list test reads back as aia.
        if (policyOid != null) b.addExtension(Extension.certificatePolicies, false,
                new CertificatePolicies(new PolicyInformation(new ASN1ObjectIdentifier(policyOid))))
                .addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(AccessDescription.id_ad_ocsp,
                        new GeneralName(GeneralName.uniformResourceIdentifier, "http://ocsp.test")));
        // Signed with SHA256withRSA by the chosen signer's private key, and returned as the
        // encoded certificate bytes.
        return b.build(new JcaContentSignerBuilder("SHA256withRSA").build(signer.getPrivate())).getEncoded();
    }
}
