/*
 * Holds the URL and PKCE logic behind the external sign-in, with no Android state.
 * tryExtractExternalLoginUrl pulls the login URL out of an open-external custom link.
 * tryCreateStartRequest checks that URL against a fixed host, path and parameter set and rebuilds
 * it with a fresh verifier, S256 challenge and state. tryCreateCallbackRequest checks an
 * auth-complete link against the stored state, verifier and start time and produces a form body.
 * The try methods return null instead of throwing on bad input, and the caller owns storing the
 * StartRequest values and passing them back.
 */
package com.norsavo.app;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class MobileAuthFlow {
    static final String CALLBACK_SCHEME = "com.norsavo.app";
    static final String CALLBACK_HOST = "auth-complete";
    static final String OPEN_EXTERNAL_HOST = "open-external";
    static final String MOBILE_AUTH_COMPLETE_URL = "https://service.example/app/mobile-auth-complete";
    static final String EXTERNAL_LOGIN_PATH = "/app/external-login-start";
    static final String CANONICAL_HOST = "service.example";
    static final String LEGACY_WWW_HOST = "www.service.example";
    /**
     * 10 × 60 × 1000 = 600000 ms, the age beyond which a stored flow is refused.
     */
    static final long MAX_PENDING_FLOW_AGE_MILLIS = 10L * 60L * 1000L;

    /**
     * 32 bytes encode to 43 unpadded base64url chars: 10 full 3-byte groups give 40 chars and the
     * 2 left over give 3. A SHA-256 digest is also 32 bytes, so challenges have this length too.
     */
    private static final int RANDOM_VALUE_BYTE_COUNT = 32;
    private static final int RANDOM_VALUE_LENGTH = 43;
    /**
     * Indexes 0 to 63 map to the URL-safe alphabet, where - and _ take the place of + and /.
     */
    private static final char[] BASE64_URL_ALPHABET =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".toCharArray();

    private MobileAuthFlow() {}

    static String tryExtractExternalLoginUrl(String rawUri) {
        final URI callback = tryParse(rawUri);
        // The link must be just scheme and host plus a query.
        if (!isExactCustomUri(callback, OPEN_EXTERNAL_HOST)) {
            return null;
        }

        final Map<String, List<String>> query = tryParseQuery(callback.getRawQuery());
        // Exactly one parameter name, and getSingleValue then requires one non-empty url value;
        // url=a&url=b is one name with two values and returns null.
        if (query == null || query.size() != 1) {
            return null;
        }

        return getSingleValue(query, "url");
    }

    static StartRequest tryCreateStartRequest(String candidateUrl, SecureRandom secureRandom, long createdAtMillis) {
        if (candidateUrl == null || secureRandom == null) {
            return null;
        }

        final URI source = tryParse(candidateUrl);
        // Only an https URL on the login path, without user info, explicit port or fragment, is
        // accepted.
        if (source == null ||
            !"https".equalsIgnoreCase(source.getScheme()) ||
            source.getRawUserInfo() != null ||
            source.getPort() != -1 ||
            source.getRawFragment() != null ||
            !EXTERNAL_LOGIN_PATH.equals(source.getRawPath())) {
            return null;
        }

        final String host = source.getHost();
        // Either host is accepted, but the URL rebuilt below always uses CANONICAL_HOST.
        if (!CANONICAL_HOST.equalsIgnoreCase(host) && !LEGACY_WWW_HOST.equalsIgnoreCase(host)) {
            return null;
        }

        final Map<String, List<String>> query = tryParseQuery(source.getRawQuery());
        // provider is required and target optional, so one or two names. The name check below
        // still rejects a pair like provider=x&foo=y, which passes this size test.
        if (query == null || query.isEmpty() || query.size() > 2) {
            return null;
        }

        final String provider = getSingleValue(query, "provider");
        final String target = getSingleValue(query, "target");
        // getSingleValue returns null for a missing, repeated or empty provider, which
        // isValidProvider rejects.
        if (!isValidProvider(provider) || (target != null && !isSafeLocalTarget(target))) {
            return null;
        }

        if (query.keySet().stream().anyMatch(name -> !"provider".equals(name) && !"target".equals(name))) {
            return null;
        }

        // verifier and state are independent random values; only the challenge derived from the
        // verifier goes into the URL, and the verifier stays on the device.
        final String verifier = randomBase64UrlValue(secureRandom);
        final String state = randomBase64UrlValue(secureRandom);
        final String challenge = createS256CodeChallenge(verifier);
        final StringBuilder builder = new StringBuilder();
        // Every parameter is re-encoded from its decoded, checked value, so the browser URL is
        // built only from validated pieces.
        builder.append("https://").append(CANONICAL_HOST).append(EXTERNAL_LOGIN_PATH)
            .append("?provider=").append(encodeQueryValue(provider));
        if (target != null) {
            builder.append("&target=").append(encodeQueryValue(target));
        }
        builder.append("&code_challenge=").append(encodeQueryValue(challenge))
            .append("&code_challenge_method=S256")
            .append("&state=").append(encodeQueryValue(state));

        return new StartRequest(builder.toString(), verifier, state, createdAtMillis);
    }

    static CallbackRequest tryCreateCallbackRequest(
        String rawUri,
        String expectedState,
        String verifier,
        long createdAtMillis,
        long nowMillis
    ) {
        final URI callback = tryParse(rawUri);
        // The stored values must have the exact generated shape, which also rejects null when
        // nothing is stored.
        if (!isExactCustomUri(callback, CALLBACK_HOST) ||
            !isBase64UrlValue(expectedState) ||
            !isBase64UrlValue(verifier) ||
            isPendingFlowExpired(createdAtMillis, nowMillis)) {
            return null;
        }

        final Map<String, List<String>> query = tryParseQuery(callback.getRawQuery());
        // Exactly two names, which the lookups below require to be code and state, each once and
        // non-empty.
        if (query == null || query.size() != 2) {
            return null;
        }

        final String code = getSingleValue(query, "code");
        final String returnedState = getSingleValue(query, "state");
        if (!isBase64UrlValue(code) || !isBase64UrlValue(returnedState) ||
            !fixedTimeEquals(expectedState, returnedState)) {
            return null;
        }

        // Both values are percent-encoded as form fields.
        final String formBody = "code=" + encodeQueryValue(code) +
            "&code_verifier=" + encodeQueryValue(verifier);
        return new CallbackRequest(formBody);
    }

    static String createS256CodeChallenge(String verifier) {
        // Throws instead of returning null; tryCreateStartRequest only passes values from
        // randomBase64UrlValue, which always pass this check.
        if (!isBase64UrlValue(verifier)) {
            throw new IllegalArgumentException("Invalid PKCE verifier.");
        }

        try {
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The S256 challenge is the unpadded base64url form of SHA-256 over the ASCII
            // verifier.
            return base64UrlEncode(digest.digest(verifier.getBytes(StandardCharsets.US_ASCII)));
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 is unavailable.", exception);
        }
    }

    private static boolean isExactCustomUri(URI uri, String expectedHost) {
        return uri != null &&
            CALLBACK_SCHEME.equalsIgnoreCase(uri.getScheme()) &&
            expectedHost.equalsIgnoreCase(uri.getHost()) &&
            uri.getRawUserInfo() == null &&
            uri.getPort() == -1 &&
            uri.getRawFragment() == null &&
            (uri.getRawPath() == null || uri.getRawPath().isEmpty());
    }

    private static URI tryParse(String rawUri) {
        if (rawUri == null || rawUri.isEmpty()) {
            return null;
        }

        try {
            // URI.create throws IllegalArgumentException on bad syntax, which becomes null here.
            return URI.create(rawUri);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Returns an empty map for no query and null for a malformed one. Repeated names keep all
     * their values so getSingleValue can reject them.
     */
    private static Map<String, List<String>> tryParseQuery(String rawQuery) {
        final Map<String, List<String>> values = new HashMap<>();
        if (rawQuery == null || rawQuery.isEmpty()) {
            return values;
        }

        try {
            // The -1 limit keeps trailing empty strings, so a leading, trailing or doubled &
            // yields an empty pair; a=1& returns null.
            for (final String pair : rawQuery.split("&", -1)) {
                if (pair.isEmpty()) {
                    return null;
                }
                final int separator = pair.indexOf('=');
                // A pair without = is a name with an empty value, which getSingleValue later
                // treats as missing.
                final String rawName = separator >= 0 ? pair.substring(0, separator) : pair;
                final String rawValue = separator >= 0 ? pair.substring(separator + 1) : "";
                final String name = decodeQueryValue(rawName);
                // URLDecoder also turns + into a space, and it throws IllegalArgumentException on
                // a bad escape such as %zz, which the catch below maps to null.
                final String value = decodeQueryValue(rawValue);
                values.computeIfAbsent(name, ignored -> new ArrayList<>()).add(value);
            }
            return values;
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private static String getSingleValue(Map<String, List<String>> query, String name) {
        final List<String> values = query.get(name);
        // Null covers a missing name, a repeated name and an empty value, so callers need one
        // check.
        if (values == null || values.size() != 1 || values.get(0).isEmpty()) {
            return null;
        }
        return values.get(0);
    }

    private static boolean isValidProvider(String provider) {
        // At most 64 chars, each an ASCII letter, digit, -, _ or dot.
        if (provider == null || provider.length() > 64) {
            return false;
        }
        for (int index = 0; index < provider.length(); index += 1) {
            final char character = provider.charAt(index);
            if (!isAsciiLetterOrDigit(character) &&
                character != '-' &&
                character != '_' &&
                character != '.') {
                return false;
            }
        }
        return true;
    }

    private static boolean isSafeLocalTarget(String value) {
        // Must be a path on the same site: one leading slash, no // that would name another host,
        // no backslash, no control characters, and at most 300 chars.
        return value.length() <= 300 &&
            value.startsWith("/") &&
            !value.startsWith("//") &&
            value.indexOf('\\') < 0 &&
            value.chars().noneMatch(Character::isISOControl);
    }

    private static boolean isBase64UrlValue(String value) {
        // Exactly 43 base64url chars, which matches both randomBase64UrlValue and
        // createS256CodeChallenge output.
        if (value == null || value.length() != RANDOM_VALUE_LENGTH) {
            return false;
        }
        for (int index = 0; index < value.length(); index += 1) {
            final char character = value.charAt(index);
            if (!isAsciiLetterOrDigit(character) && character != '-' && character != '_') {
                return false;
            }
        }
        return true;
    }

    static boolean isPendingFlowExpired(long createdAtMillis, long nowMillis) {
        // A zero or negative start, a clock behind the start, or more than 600000 ms elapsed
        // counts as expired. Exactly 600000 ms is still valid.
        return createdAtMillis <= 0L ||
            nowMillis < createdAtMillis ||
            nowMillis - createdAtMillis > MAX_PENDING_FLOW_AGE_MILLIS;
    }

    private static boolean fixedTimeEquals(String expected, String actual) {
        return MessageDigest.isEqual(
            expected.getBytes(StandardCharsets.US_ASCII),
            actual.getBytes(StandardCharsets.US_ASCII)
        );
    }

    private static String randomBase64UrlValue(SecureRandom secureRandom) {
        final byte[] bytes = new byte[RANDOM_VALUE_BYTE_COUNT];
        secureRandom.nextBytes(bytes);
        return base64UrlEncode(bytes);
    }

    // Base64url encoding without padding.
    private static String base64UrlEncode(byte[] bytes) {
        // For 32 bytes the capacity is (128 + 2) / 3 = 43, the unpadded length.
        final StringBuilder encoded = new StringBuilder((bytes.length * 4 + 2) / 3);
        int index = 0;
        // Each full 3-byte group becomes four 6-bit indexes; 32 bytes run the loop 10 times and
        // leave 2 bytes.
        while (index + 2 < bytes.length) {
            final int value = ((bytes[index] & 0xFF) << 16) |
                ((bytes[index + 1] & 0xFF) << 8) |
                (bytes[index + 2] & 0xFF);
            encoded.append(BASE64_URL_ALPHABET[(value >>> 18) & 0x3F]);
            encoded.append(BASE64_URL_ALPHABET[(value >>> 12) & 0x3F]);
            encoded.append(BASE64_URL_ALPHABET[(value >>> 6) & 0x3F]);
            encoded.append(BASE64_URL_ALPHABET[value & 0x3F]);
            index += 3;
        }

        final int remaining = bytes.length - index;
        // One leftover byte gives 2 chars and two give 3, with no = padding.
        if (remaining == 1) {
            final int value = (bytes[index] & 0xFF) << 16;
            encoded.append(BASE64_URL_ALPHABET[(value >>> 18) & 0x3F]);
            encoded.append(BASE64_URL_ALPHABET[(value >>> 12) & 0x3F]);
        } else if (remaining == 2) {
            final int value = ((bytes[index] & 0xFF) << 16) |
                ((bytes[index + 1] & 0xFF) << 8);
            encoded.append(BASE64_URL_ALPHABET[(value >>> 18) & 0x3F]);
            encoded.append(BASE64_URL_ALPHABET[(value >>> 12) & 0x3F]);
            encoded.append(BASE64_URL_ALPHABET[(value >>> 6) & 0x3F]);
        }
        return encoded.toString();
    }

    private static String encodeQueryValue(String value) {
        try {
            // URLEncoder writes spaces as +; replacing them with %20 gives plain percent-encoding.
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException exception) {
            throw new IllegalStateException("UTF-8 is unavailable.", exception);
        }
    }

    private static String decodeQueryValue(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException exception) {
            throw new IllegalStateException("UTF-8 is unavailable.", exception);
        }
    }

    private static boolean isAsciiLetterOrDigit(char value) {
        // Unlike Character.isLetterOrDigit, this accepts ASCII only.
        return value >= 'A' && value <= 'Z' ||
            value >= 'a' && value <= 'z' ||
            value >= '0' && value <= '9';
    }

    /**
     * Output of tryCreateStartRequest: the caller stores the verifier, state and time before
     * opening browserUrl.
     */
    static final class StartRequest {
        private final String browserUrl;
        private final String codeVerifier;
        private final String state;
        private final long createdAtMillis;

        StartRequest(String browserUrl, String codeVerifier, String state, long createdAtMillis) {
            this.browserUrl = browserUrl;
            this.codeVerifier = codeVerifier;
            this.state = state;
            this.createdAtMillis = createdAtMillis;
        }

        String getBrowserUrl() {
            return browserUrl;
        }

        String getCodeVerifier() {
            return codeVerifier;
        }

        String getState() {
            return state;
        }

        long getCreatedAtMillis() {
            return createdAtMillis;
        }
    }

    /**
     * The form body that MainActivity posts to MOBILE_AUTH_COMPLETE_URL.
     */
    static final class CallbackRequest {
        private final String formBody;

        CallbackRequest(String formBody) {
            this.formBody = formBody;
        }

        String getFormBody() {
            return formBody;
        }
    }
}
