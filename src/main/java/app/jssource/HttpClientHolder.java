/*
 * Wraps one OkHttpClient, whose cookies persist through SharedPreferences when the cookie jar can
 * be built, with string-in, string-out helpers for HTTP, hashing, symmetric and RSA crypto,
 * Base64, URL coding and regular expressions. RhinoEngine places an instance in the script scope
 * as _builtins, and the bridge functions it defines there call these methods. Most helpers catch
 * their own exceptions and return "" (false for rsaVerify, the input itself for the URI coders),
 * so scripts get empty results instead of exceptions. The cipher helpers share cipher, encode and
 * decode, and the RSA helpers share pem.
 */
package app.jssource;

import android.content.Context;

import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;

import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;

import android.util.Base64;
import android.util.Log;

import java.math.BigInteger;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/** Holds an OkHttpClient with a persistent cookie jar; exposed to JavaScript as _builtins. */
public class HttpClientHolder {
    /**
     * Built once in the constructor and shared by request and post, so cookies and pooled
     * connections carry across calls made through the same holder.
     */
    public final OkHttpClient client;
    public final Context appContext;

    public HttpClientHolder(Context context) {
        appContext = context;
        PersistentCookieJar cookieJar = null;
        // Any failure building the cookie jar is swallowed and cookieJar stays null, so the client
        // is built without cookie persistence instead of the constructor failing.
        try {
            cookieJar = new PersistentCookieJar(
                    new SetCookieCache(),
                    new SharedPrefsCookiePersistor(context)
            );
        } catch (Throwable ignored) {
        }

        // Connect and write time out after 10 s and reads after 15 s; redirects are followed,
        // including those between HTTP and HTTPS.
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .followRedirects(true)
                .followSslRedirects(true);

        if (cookieJar != null) {
            builder.cookieJar(cookieJar);
        }

        client = builder.build();
    }

    /** A GET, or the method in options; options is JSON with "headers", "method" and "body". "" on failure. */
    public String request(String url, String options) {
        try {
            // A null or empty options string is treated as an empty object, so request(url, null)
            // is a plain GET with no extra headers.
            JSONObject opts = new JSONObject(options == null || options.isEmpty() ? "{}" : options);
            String method = opts.optString("method", "GET").toUpperCase();
            // GET is sent with no body; any other method gets the "body" option (default "") typed
            // by "contentType" (default form encoding). The method is upper-cased first, so
            // {"method":"post","body":"a=1"} becomes a POST of a=1 as
            // application/x-www-form-urlencoded.
            RequestBody body = method.equals("GET") ? null
                    : RequestBody.create(opts.optString("body", ""), MediaType.parse(opts.optString("contentType", "application/x-www-form-urlencoded")));
            Request.Builder builder = new Request.Builder().url(url).method(method, body);
            JSONObject headers = opts.optJSONObject("headers");
            if (headers != null) {
                for (Iterator<String> keys = headers.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    // header() replaces any earlier value under the same name, so each JSON key
                    // yields one header; non-string values are sent in their string form via
                    // optString.
                    builder.header(key, headers.optString(key));
                }
            }
            // try-with-resources closes the response and frees its connection; the body is
            // returned whatever the HTTP status, so an error page comes back like a success.
            try (Response response = client.newCall(builder.build()).execute()) {
                return response.body() != null ? response.body().string() : "";
            }
        } catch (Exception e) {
            // Malformed options JSON, a bad URL, a timeout or any I/O failure all end here as "".
            return "";
        }
    }

    public String post(String url, String body, String options) {
        try {
            JSONObject opts = new JSONObject(options == null || options.isEmpty() ? "{}" : options);
            // Sets method POST and the given body on the caller's options, overriding any "method"
            // or "body" there, then reuses request; headers and contentType pass through
            // unchanged.
            return request(url, opts.put("method", "POST").put("body", body).toString());
        } catch (Exception e) {
            return "";
        }
    }

    public String md5(String text) {
        return digest("MD5", text);
    }

    public String sha1(String text) {
        return digest("SHA-1", text);
    }

    public String sha256(String text) {
        return digest("SHA-256", text);
    }

    private static String digest(String algorithm, String text) {
        try {
            byte[] hash = MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
            // Prints the digest as lowercase hex padded to two characters per byte, because
            // BigInteger drops leading zeros; MD5 gives 16 bytes, so the format is %032x. A null
            // text throws and returns "".
            return String.format("%0" + hash.length * 2 + "x", new BigInteger(1, hash));
        } catch (Exception e) {
            return "";
        }
    }

    public String aesEncrypt(String data, String key, String iv, String mode, String padding, String outputType) {
        return cipher("AES", Cipher.ENCRYPT_MODE, data, key, iv, mode, padding, outputType);
    }

    public String aesDecrypt(String data, String key, String iv, String mode, String padding, String inputType) {
        return cipher("AES", Cipher.DECRYPT_MODE, data, key, iv, mode, padding, inputType);
    }

    public String desEncrypt(String data, String key, String iv, String mode, String padding, String outputType) {
        return cipher("DES", Cipher.ENCRYPT_MODE, data, key, iv, mode, padding, outputType);
    }

    public String desDecrypt(String data, String key, String iv, String mode, String padding, String inputType) {
        return cipher("DES", Cipher.DECRYPT_MODE, data, key, iv, mode, padding, inputType);
    }

    public String des3Encrypt(String data, String key, String iv, String mode, String padding, String outputType) {
        return cipher("DESede", Cipher.ENCRYPT_MODE, data, key, iv, mode, padding, outputType);
    }

    public String des3Decrypt(String data, String key, String iv, String mode, String padding, String inputType) {
        return cipher("DESede", Cipher.DECRYPT_MODE, data, key, iv, mode, padding, inputType);
    }

    /** Encrypted text is "base64" or "hex" as type says; keys and IVs are UTF-8 text. "" on failure. */
    private static String cipher(String algorithm, int opMode, String data, String key, String iv, String mode, String padding, String type) {
        try {
            // The transformation is built from the caller's strings, e.g. "AES" +
            // "/CBC/PKCS5Padding"; an unsupported mode or padding throws and yields "".
            Cipher cipher = Cipher.getInstance(algorithm + "/" + mode + "/" + padding);
            // Key bytes are the raw UTF-8 text with no hashing, so its byte length must suit the
            // algorithm, e.g. 16, 24 or 32 bytes for AES; other lengths fail in init and return
            // "".
            SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), algorithm);
            // ECB takes no IV, so iv is ignored there; other modes get iv's UTF-8 bytes as the IV,
            // which for CBC must be one block long: 16 bytes for AES, 8 for DES and DESede.
            if ("ECB".equalsIgnoreCase(mode)) {
                cipher.init(opMode, keySpec);
            } else {
                cipher.init(opMode, keySpec, new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
            }
            if (opMode == Cipher.ENCRYPT_MODE) {
                // Encryption reads the plaintext as UTF-8 and encodes the ciphertext per type;
                // decryption reverses this, decoding data per type and reading the result as
                // UTF-8.
                return encode(cipher.doFinal(data.getBytes(StandardCharsets.UTF_8)), type);
            }
            return new String(cipher.doFinal(decode(data, type)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    private static String encode(byte[] bytes, String type) {
        // Anything other than "hex" in any case falls back to Base64 with no line breaks; hex uses
        // the same zero-padded BigInteger format as digest.
        if ("hex".equalsIgnoreCase(type)) return String.format("%0" + bytes.length * 2 + "x", new BigInteger(1, bytes));
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    private static byte[] decode(String text, String type) {
        if ("hex".equalsIgnoreCase(type)) {
            // Two characters make one byte, so an odd trailing character is dropped and a non-hex
            // pair throws, which every caller turns into "" or false. "ff" parses to 255 and the
            // cast keeps its low 8 bits as -1.
            byte[] bytes = new byte[text.length() / 2];
            for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
            return bytes;
        }
        // DEFAULT accepts line breaks in the input; malformed Base64 throws
        // IllegalArgumentException, caught by the calling helper.
        return Base64.decode(text, Base64.DEFAULT);
    }

    /** Keys are Base64 DER (X.509 public, PKCS#8 private), with or without PEM lines. */
    public String rsaEncrypt(String data, String publicKey, String outputType) {
        try {
            // PKCS#1 v1.5 padding limits one call to the key size in bytes minus 11, e.g. 245
            // bytes of UTF-8 for a 2048-bit key; longer data throws and returns "", as no chunking
            // is done.
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(pem(publicKey))));
            return encode(cipher.doFinal(data.getBytes(StandardCharsets.UTF_8)), outputType);
        } catch (Exception e) {
            return "";
        }
    }

    public String rsaDecrypt(String data, String privateKey, String inputType) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(pem(privateKey))));
            return new String(cipher.doFinal(decode(data, inputType)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    public String rsaSign(String data, String privateKey, String algorithm, String outputType) {
        try {
            // algorithm is a JCA signature name such as SHA256withRSA, the bridge's default; the
            // signature covers the UTF-8 bytes of data.
            Signature signature = Signature.getInstance(algorithm);
            signature.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(pem(privateKey))));
            signature.update(data.getBytes(StandardCharsets.UTF_8));
            return encode(signature.sign(), outputType);
        } catch (Exception e) {
            return "";
        }
    }

    public boolean rsaVerify(String data, String sign, String publicKey, String algorithm, String inputType) {
        try {
            Signature signature = Signature.getInstance(algorithm);
            signature.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(pem(publicKey))));
            signature.update(data.getBytes(StandardCharsets.UTF_8));
            // A signature that fails to decode, a bad key or an unknown algorithm all yield false,
            // the same as a signature that does not match.
            return signature.verify(decode(sign, inputType));
        } catch (Exception e) {
            return false;
        }
    }

    private static byte[] pem(String key) {
        // Removes every -----BEGIN ...----- and -----END ...----- armour line and all whitespace
        // before decoding, so a bare Base64 body and a full PEM block give the same DER bytes.
        return Base64.decode(key.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", ""), Base64.DEFAULT);
    }

    public String base64Encode(String text) {
        // NO_WRAP keeps the result on one line, where DEFAULT would insert newlines.
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public String base64Decode(String text) {
        // Invalid Base64 is not caught here, so the exception reaches the caller.
        return new String(Base64.decode(text, Base64.DEFAULT), StandardCharsets.UTF_8);
    }

    public String encodeUri(String text) {
        try {
            // Form encoding: a space becomes "+" and reserved characters become %XX of their UTF-8
            // bytes; any failure, such as null text, returns the input unchanged.
            return URLEncoder.encode(text, "UTF-8");
        } catch (Exception e) {
            return text;
        }
    }

    public String decodeUri(String text) {
        try {
            // Turns "+" back into a space; a malformed % sequence throws IllegalArgumentException
            // and the input is returned as is.
            return URLDecoder.decode(text, "UTF-8");
        } catch (Exception e) {
            return text;
        }
    }

    public void log(String message) {
        Log.d("JsSource", message);
    }

    public long timestamp() {
        // Milliseconds since the Unix epoch.
        return System.currentTimeMillis();
    }

    /** The given group of the first match, or "". */
    public String match(String text, String regex, int group) {
        // The pattern is compiled on each call and errors are not caught: a bad pattern or a group
        // index above the pattern's group count throws to the caller. A group that exists but took
        // no part in the match yields null rather than "".
        Matcher matcher = Pattern.compile(regex).matcher(text);
        return matcher.find() ? matcher.group(group) : "";
    }

    /** Every match, as a JSON array of each match's groups (group 0 first). */
    public String matchAll(String text, String regex) {
        JSONArray all = new JSONArray();
        Matcher matcher = Pattern.compile(regex).matcher(text);
        while (matcher.find()) {
            JSONArray groups = new JSONArray();
            // Groups run from 0 through groupCount inclusive, so "a1 b2" with "([a-z])(\d)" gives
            // [["a1","a","1"],["b2","b","2"]].
            for (int i = 0; i <= matcher.groupCount(); i++) groups.put(matcher.group(i));
            all.put(groups);
        }
        return all.toString();
    }
}
