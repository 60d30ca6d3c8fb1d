/*
 * Builds the Authorization header value for an OkHttp request from a canonical form of that
 * request. buildAuthorizationHeader reads the X-Inblue-Date header and rebuilds the request with
 * lowercased, sorted header names. It then joins the method, path, sorted encoded query, headers,
 * signed-header list and payload hash into a canonical request and hashes it. That hash goes into
 * a string to sign, which the VirtualKeyGateway signs. Each step stores its result in instance
 * fields that the protected getters expose, so each call on one instance overwrites the previous
 * call's values.
 */
package com.jallazo.inblue.sdk.serverManager.platform;

import com.jallazo.inblue.sdk.virtualkeymanager.VirtualKeyGateway;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Request;

import okio.Buffer;

/**
 * Builds the signed authorization header used for authentication on inblue platform.
 */

public class WsAuthenticator {

    private static final String LOG_TAG = "IBL/WSAuthentication";
    private String method;
    private String canonicalUri;
    private String canonicalQuery;
    private String canonicalHeaders;
    private String signedHeaders;
    private String payload;
    private String canonicalRequest;
    /**
     * The same prefix opens both the string to sign and the final header value.
     */
    private String algorithm = "INBLUE-HMAC-SHA256";
    /**
     * Holds the first eight characters of X-Inblue-Date; sign passes it to the gateway, so it must
     * be set before sign runs.
     */
    protected String dateStamp = "";
    protected String requestDateTime = "";
    private VirtualKeyGateway credentials;
    private String hashedCanonicalRequest = "";
    private String stringToSign = "";
    private String signature = "";


    public WsAuthenticator(VirtualKeyGateway credentialManager) {
        credentials = credentialManager;
    }

    /**
     * Strips leading and trailing spaces and collapses inner runs of spaces, so "  a   b " becomes
     * "a b"; only the space character is touched, not tabs.
     */
    private String normalizeHeaderValue(String header) {
        return header.replaceFirst("^[ ]*", "").replaceAll("[ ]+", " ").replaceFirst("[ ]+$", "");
    }

    /**
     * Swaps the one character at index for "%" plus the given hex digits, so ("a b", 1, "20")
     * gives "a%20b".
     */
    private String replaceCharWithPercent(String input, int index, String ascii)
    {
        StringBuilder string = new StringBuilder(input);

        string.deleteCharAt(index);
        string.insert(index, "%" + ascii);

        return string.toString();
    }

    private String buildStringToSign(String hashedCanonicalRequest, String credentialScope) throws IOException {
        LogManager.v(LOG_TAG, "getStringToSign()");

        // Four parts joined by newlines with no trailing newline; requestDateTime must already
        // hold the header value.
        String stringToSign = algorithm + "\n" +
                requestDateTime + "\n" +
                credentialScope + "\n" +
                hashedCanonicalRequest;

        LogManager.v(LOG_TAG, "String To Sign: " + stringToSign);

        return stringToSign;
    }

    /**
     * Emits lowercase "name:value\n" for every header except Authorization, in the request's
     * order, which withLowercaseHeaders has made alphabetical.
     */
    private String buildCanonicalHeaders(Request request) throws IOException {
        LogManager.v(LOG_TAG, "getCanonicalHeadersFromRequest()");

        Headers headers = request.headers();
        int headersNumber = headers.size();
        String canonicalHeaders = "";

        for(int i = 0; i < headersNumber; i++)
        {
            if (!headers.name(i).equalsIgnoreCase("Authorization") )
                canonicalHeaders += headers.name(i).toLowerCase() + ":" + normalizeHeaderValue(headers.value(i)) + "\n";
        }

        return canonicalHeaders;
    }

    /**
     * Hex-encodes the SHA-256 of the UTF-8 bytes of the input.
     */
    private String sha256Hex(String input) throws UnsupportedEncodingException {
        LogManager.v(LOG_TAG, "getHashedString()");
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        md.update(input.getBytes("UTF-8"));
        byte[] digest = md.digest();

        BigInteger bigInt = new BigInteger(1,digest);
        // BigInteger drops leading zero bytes, so %064x pads back to the full 64 hex digits.
        String hashText = String.format("%064x", bigInt);

        return hashText.toLowerCase();
    }

    /**
     * Sorts query names with a TreeSet in natural String order and takes only the first value of
     * each name via queryParameter.
     */
    private String buildCanonicalQuery(Request request) throws IOException {
        LogManager.v(LOG_TAG, "getCanonicalQueryStringFromRequest()");

        Set<String> queryParameterNames = request.url().queryParameterNames();
        int numParams = queryParameterNames.size();
        String canonicalQuery = "";

        if(numParams > 0) {
            Set<String> canonicalNameList = new TreeSet<>();

            for(String queryParameterName : queryParameterNames)
                canonicalNameList.add(queryParameterName);

            for(String name : canonicalNameList) {
                String value = request.url().queryParameter(name);

                canonicalQuery += uriEncode(name) + "=" + uriEncode(value);

                canonicalQuery += "&";
            }

            // Removes the trailing "&" left by the loop, so "a=1&b=2&" becomes "a=1&b=2".
            if(canonicalQuery.length() > 0)
                canonicalQuery = canonicalQuery.substring(0, canonicalQuery.length() - 1);
        }

        return canonicalQuery;
    }

    private String buildCanonicalUri(Request request) throws IOException {
        LogManager.v(LOG_TAG, "getCanonicalURIStringFromRequest()");

        HttpUrl path = request.url();
        // java.net.URI.getPath returns the decoded path, which is used as is without uriEncode.
        String uri = path.uri().getPath();
        return uri;
    }

    /**
     * Percent-encodes every character outside letters, digits and "-_.~", for example "a b"
     * becomes "a%20b".
     */
    private String uriEncode(String input) {
        String encoded = input;
        int index = 0;

        for(Character c : input.toCharArray()) {
            if(!(c >= '0' && c <= '9')
                    && !(c >= 'a' && c <= 'z')
                    && !(c >= 'A' && c <= 'Z')
                    && c!='-' && c!='_' && c!='.' && c!='~') {
                encoded = replaceCharWithPercent(encoded, index, String.format("%02X", (int)c.charValue()));
                // index tracks the position in the growing encoded string; the two hex digits
                // added after "%" shift later characters right by two.
                index += 2;
            }

            index++;
        }

        return encoded;
    }

    private String buildHashedCanonicalRequest(Request request) throws IOException {
        LogManager.v(LOG_TAG, "getHashedCanonicalRequest()");

        // These assignments also fill fields that buildAuthorizationHeader reads afterwards,
        // signedHeaders in particular.
        method = request.method();
        canonicalUri = buildCanonicalUri(request);
        canonicalQuery = buildCanonicalQuery(request);
        canonicalHeaders = buildCanonicalHeaders(request);
        signedHeaders = buildSignedHeaders(request);
        payload = readPayload(request);

        String hashedPayload = sha256Hex(payload);

        // canonicalHeaders already ends in "\n", so this adds a blank line before the
        // signed-header list.
        canonicalRequest = method + "\n" +
                canonicalUri + "\n" +
                canonicalQuery + "\n" +
                canonicalHeaders + "\n" +
                signedHeaders + "\n" +
                hashedPayload;

        LogManager.v(LOG_TAG, "Canonical Header: " + "\n" + canonicalRequest);

        return sha256Hex(canonicalRequest);
    }

    /**
     * Rebuilds the headers under lowercased names in sorted order. Headers.get matches names
     * case-insensitively and returns the last value, so a repeated header keeps a single value.
     */
    private Request withLowercaseHeaders(Request request) {
        SortedSet<String> lowerCaseNames = new TreeSet<>();
        Headers.Builder builder = new Headers.Builder();
        Headers headers = request.headers();

        Set<String> names = headers.names();
        for(String name : names) {
            lowerCaseNames.add(name.toLowerCase());
        }

        for(String name : lowerCaseNames) {
            builder.add(name, headers.get(name));
        }

        Request transformed = request.newBuilder().headers(builder.build()).build();
        return transformed;
    }

    /**
     * Uses the same filter and order as buildCanonicalHeaders, giving for example
     * "content-type;x-inblue-date" with the trailing ";" removed.
     */
    private String buildSignedHeaders(Request request) {
        LogManager.v(LOG_TAG, "getSignedHeadersFromRequest()");

        Headers headers = request.headers();
        int headersNumber = headers.size();
        String signedHeaders = "";

        for(int i = 0; i < headersNumber; i++)
        {
            if (!headers.name(i).equalsIgnoreCase("Authorization") )
                signedHeaders += headers.name(i).toLowerCase() + ";";
        }

        if(signedHeaders.length() > 0)
            signedHeaders = signedHeaders.substring(0, signedHeaders.length() - 1);

        return signedHeaders;
    }

    protected String getCanonicalRequest() { return canonicalRequest; }

    protected String getHashedCanonicalRequest() { return hashedCanonicalRequest; }

    protected String getPayload() { return payload; }

    protected String sign(String input) {
        LogManager.v(LOG_TAG, "getSignedStringFromCredentialsManager()");

        return credentials.signStringForPlatformRequest(input, dateStamp);
    }

    protected String getSignature() { return signature; }

    protected String getStringToSign() { return stringToSign; }

    /**
     * Serializes the body into an okio Buffer and decodes it with the platform default charset. A
     * missing body (NullPointerException) or a write failure yields "", whose hash then stands as
     * the payload hash.
     */
    protected String readPayload(Request request) throws IOException {
        LogManager.v(LOG_TAG, "getPayloadFromRequest()");

        try{
            Buffer buffer = new Buffer();
            request.body().writeTo(buffer);

            return buffer.clone().readString(Charset.defaultCharset());
        }
        catch(IOException | NullPointerException e) {
            return "";
        }
    }

    /**
     * buildAuthorizationHeader
     * <p>
     * Create authorization header for web service request.
     * </p>
     * @param request web service request
     * @return Authorization header value
     * @throws IOException if the request cannot be processed
     */
    public String buildAuthorizationHeader(Request request) throws IOException {
        LogManager.v(LOG_TAG, "handleRequest()");

        String accessId = credentials.getAccessId();

        // The request must carry X-Inblue-Date with at least eight characters; otherwise get
        // returns null or substring throws.
        requestDateTime = request.headers().get("X-Inblue-Date");
        dateStamp = requestDateTime.substring(0, 8);
        // Scope has the form accessId/first-eight-characters/smartphone/request and appears both
        // in the string to sign and in the header.
        String credentialScope = accessId + "/" + dateStamp + "/" + "smartphone/request";

        // Only the lowercased copy is canonicalized; the caller's request object is left
        // unchanged.
        hashedCanonicalRequest = buildHashedCanonicalRequest(withLowercaseHeaders(request));
        stringToSign = buildStringToSign(hashedCanonicalRequest, credentialScope);
        signature = sign(stringToSign);

        // signedHeaders is the field left by buildHashedCanonicalRequest, so this must stay after
        // that call.
        String authorizationHeader =
                algorithm + " " +
                        "Credential=" + credentialScope + ", " +
                        "SignedHeaders=" + signedHeaders + ", " +
                        "Signature=" + signature;

        // Logs the complete header value, signature included, at verbose level.
        LogManager.v(LOG_TAG, "handleRequest() result: " + authorizationHeader);

        return authorizationHeader;
    }
}
