package in.dorsanex.effortplus;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs server request URLs: the signature is the HMAC-SHA256 of the full URL (query included)
 * followed by the request body, keyed with the signing key, as lower-case hex. Callers append it
 * as the query parameter {@code signature} (see AppUtils.signUrl).
 */
public final class UrlSigner {

    private static final String ALGORITHM = "HmacSHA256";

    private UrlSigner() {
    }

    /**
     * @param url  the full request URL, before the signature parameter is added
     * @param body the request body ("" for GETs); null counts as ""
     * @param key  the signing key
     * @return the signature, 64 hex digits
     */
    public static String sign(String url, String body, String key) {
        try {
            Mac mac = Mac.getInstance(ALGORITHM);
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), ALGORITHM));
            mac.update(url.getBytes(StandardCharsets.UTF_8));
            if (body != null) {
                mac.update(body.getBytes(StandardCharsets.UTF_8));
            }
            byte[] digest = mac.doFinal();
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("cannot sign with " + ALGORITHM, e);
        }
    }
}
