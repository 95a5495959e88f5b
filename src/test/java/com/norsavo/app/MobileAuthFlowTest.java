/*
 * Calls MobileAuthFlow's static parsers directly with a fixed clock and, where exact output
 * matters, a SecureRandom with fixed octets. The helpers turn a refused input into null, so each
 * loop checks refusal case by case, naming the input on failure.
 */
package com.norsavo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.security.SecureRandom;

import org.junit.Test;

public class MobileAuthFlowTest {
    private static final String START = "https://service.example/app/external-login-start?provider=google";
    /**
     * 43 characters is an accepted length for state, verifier and code; "short" is refused for
     * code and verifier.
     */
    private static final String STATE = "S".repeat(43);
    private static final String VERIFIER = "V".repeat(43);
    private static final String CODE = "C".repeat(43);
    /**
     * Passed as the current time, so expiry boundaries are exact offsets from it.
     */
    private static final long NOW = 1_000_000L;

    /** Hands out RFC 7636's example verifier octets, so the verifier and challenge are known. */
    private static final SecureRandom RFC_7636_RANDOM = new SecureRandom() {
        @Override
        public void nextBytes(byte[] bytes) {
            final int[] octets = {116, 24, 223, 180, 151, 153, 224, 37, 79, 250, 96, 125, 216, 173, 187, 186,
                22, 212, 37, 77, 105, 214, 191, 240, 91, 88, 5, 88, 83, 132, 141, 121};
            // Every call returns the same octets, so the state and the verifier below come out
            // equal.
            for (int index = 0; index < bytes.length; index += 1) {
                bytes[index] = (byte) octets[index];
            }
        }
    };

    private static String startUrl(String url) {
        final MobileAuthFlow.StartRequest request = MobileAuthFlow.tryCreateStartRequest(url, new SecureRandom(), NOW);
        return request == null ? null : request.getBrowserUrl();
    }

    private static String callback(String query, long createdAt) {
        final MobileAuthFlow.CallbackRequest request = MobileAuthFlow.tryCreateCallbackRequest(
            "com.norsavo.app://auth-complete?" + query, STATE, VERIFIER, createdAt, NOW);
        return request == null ? null : request.getFormBody();
    }

    @Test
    public void openExternalLinkCarriesExactlyOneUrl() {
        // The scheme matches in upper case, and the value is decoded once: %26 becomes an
        // ampersand inside the returned URL rather than splitting the query.
        assertEquals("https://x/?a=1&b=2",
            MobileAuthFlow.tryExtractExternalLoginUrl("COM.NORSAVO.APP://open-external?url=https%3A%2F%2Fx%2F%3Fa%3D1%26b%3D2"));
        // Refused: another host or scheme, a path, port, user info or fragment, a repeated or
        // extra parameter, an empty, undecodable or trailing-ampersand query, a space, and the
        // empty string.
        for (String link : new String[] {
            "com.norsavo.app://auth-complete?url=x", "other://open-external?url=x",
            "com.norsavo.app://open-external/path?url=x", "com.norsavo.app://open-external:1?url=x",
            "com.norsavo.app://u@open-external?url=x", "com.norsavo.app://open-external?url=x#f",
            "com.norsavo.app://open-external?url=x&url=y", "com.norsavo.app://open-external?url=x&other=y",
            "com.norsavo.app://open-external?url=", "com.norsavo.app://open-external?url=%zz",
            "com.norsavo.app://open-external?url=x&", "com.norsavo.app://open external", ""}) {
            assertNull(link, MobileAuthFlow.tryExtractExternalLoginUrl(link));
        }
    }

    @Test
    public void startUrlIsRebuiltFromCheckedValues() {
        final MobileAuthFlow.StartRequest request = MobileAuthFlow.tryCreateStartRequest(
            "https://WWW.service.example/app/external-login-start?target=/a%20b%2Bc&provider=a-b_c.9", RFC_7636_RANDOM, NOW);
        assertEquals("https://service.example/app/external-login-start?provider=a-b_c.9&target=%2Fa%20b%2Bc" +
            "&code_challenge=E9Melhoa2OwvFrEMTJguCHaoeK1t8URWbuGJSstw-cM&code_challenge_method=S256" +
            "&state=dBjftJeZ4CVP-mB92K27uhbUJU1p1r_wW1gFWFOEjXk", request.getBrowserUrl());
        assertEquals("dBjftJeZ4CVP-mB92K27uhbUJU1p1r_wW1gFWFOEjXk", request.getCodeVerifier());
        assertEquals(NOW, request.getCreatedAtMillis());
        // A target of one slash plus 299 characters, 300 in all, passes while 301 fails below; an
        // empty target passes too.
        assertNotNull(startUrl(START + "&target=/" + "t".repeat(299)));
        assertNotNull(startUrl(START + "&target="));
        // Also refused: an explicit default port 443, a target not starting with a single slash,
        // and a decoded backslash or line feed in it.
        for (String url : new String[] {
            "http://service.example/app/external-login-start?provider=google",
            "https://evil.example/app/external-login-start?provider=google",
            "https://u@service.example/app/external-login-start?provider=google",
            "https://service.example:443/app/external-login-start?provider=google",
            "https://service.example/app/other?provider=google", START + "#f", START + "&x=1",
            START + "&provider=other", "https://service.example/app/external-login-start",
            "https://service.example/app/external-login-start?provider=bad/name",
            "https://service.example/app/external-login-start?provider=" + "p".repeat(65),
            START + "&target=home", START + "&target=//evil.example", START + "&target=/a%5Cb",
            START + "&target=/a%0Ab", START + "&target=/" + "t".repeat(300), "not a url", null}) {
            assertNull(url, startUrl(url));
        }
    }

    @Test
    public void callbackNeedsTheStoredStateInTime() {
        assertEquals("code=" + CODE + "&code_verifier=" + VERIFIER, callback("state=" + STATE + "&code=" + CODE, NOW));
        // Refused: a wrong state, an extra or repeated parameter, a short code, and a 43-character
        // code ending in a plus sign, refused for that character rather than its length.
        for (String query : new String[] {
            "code=" + CODE + "&state=" + "T".repeat(43), "code=" + CODE + "&state=" + STATE + "&x=1",
            "code=" + CODE + "&code=" + CODE + "&state=" + STATE, "code=short&state=" + STATE,
            "code=" + "C".repeat(42) + "+&state=" + STATE}) {
            assertNull(query, callback(query, NOW));
        }
        assertNull(callback("code=" + CODE + "&state=" + STATE, NOW - MobileAuthFlow.MAX_PENDING_FLOW_AGE_MILLIS - 1));
        // A stored verifier too short to be valid refuses an otherwise matching callback.
        assertNull(MobileAuthFlow.tryCreateCallbackRequest(
            "com.norsavo.app://auth-complete?code=" + CODE + "&state=" + STATE, STATE, "short", NOW, NOW));
    }

    @Test
    public void challengeIsS256OfTheVerifier() {
        assertEquals("E9Melhoa2OwvFrEMTJguCHaoeK1t8URWbuGJSstw-cM",
            MobileAuthFlow.createS256CodeChallenge("dBjftJeZ4CVP-mB92K27uhbUJU1p1r_wW1gFWFOEjXk"));
        // Unlike the try methods, a bad verifier here throws instead of returning null.
        assertThrows(IllegalArgumentException.class, () -> MobileAuthFlow.createS256CodeChallenge("short"));
    }

    @Test
    public void pendingFlowExpiresAfterTenMinutes() {
        assertFalse(MobileAuthFlow.isPendingFlowExpired(NOW, NOW + MobileAuthFlow.MAX_PENDING_FLOW_AGE_MILLIS));
        assertTrue(MobileAuthFlow.isPendingFlowExpired(NOW, NOW + MobileAuthFlow.MAX_PENDING_FLOW_AGE_MILLIS + 1));
        // A creation time in the future, here one millisecond after now, counts as expired.
        assertTrue(MobileAuthFlow.isPendingFlowExpired(NOW, NOW - 1));
        // With NOW at 1,000,000 ms, a zero creation time is already past ten minutes, so this
        // holds by age alone.
        assertTrue(MobileAuthFlow.isPendingFlowExpired(0L, NOW));
    }
}
