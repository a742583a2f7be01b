/*
 * Runs spider scripts in a Rhino interpreter: initialize builds one standard scope and installs a
 * HttpClientHolder as _builtins plus plain-named wrapper functions, evaluateScript defines ext and
 * runs a script in that same scope, and callFunction looks up a top-level function by name and
 * returns its result as a string. Since scripts share the one scope, a later script can overwrite
 * earlier globals until reset drops it. initialize, evaluateScript, hasFunction and callFunction
 * are synchronized on the engine and each enters and exits a Rhino Context on the calling thread.
 */
package app.jssource;

import android.content.Context;

import org.json.JSONObject;
import org.mozilla.javascript.ClassShutter;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Rhino-based JavaScript engine that evaluates spider scripts in a shared
 * scope and calls their functions by name.
 */
public class RhinoEngine {

    public final Context appContext;

    /**
     * Exact names the class shutter lets scripts reach: the _builtins holder plus String and the
     * boxed primitive types; any other name, subclasses included, is refused.
     */
    private static final Set<String> SCRIPT_VISIBLE_CLASSES = new HashSet<>(Arrays.asList(
            HttpClientHolder.class.getName(),
            "java.lang.String", "java.lang.Boolean", "java.lang.Character", "java.lang.Byte",
            "java.lang.Short", "java.lang.Integer", "java.lang.Long", "java.lang.Float",
            "java.lang.Double"));

    /**
     * Volatile so isInitialized and the unlocked reset see and publish the latest values.
     */
    public volatile Scriptable scope;
    public volatile boolean initialized = false;

    public RhinoEngine(Context context) {
        this.appContext = context;
    }

    private static void restrictJavaAccess(org.mozilla.javascript.Context cx) {
        try {
            // A Context accepts only one class shutter; the catch lets a nested or reused Context
            // that already has one keep it.
            cx.setClassShutter(new ClassShutter() {
                @Override
                public boolean visibleToScripts(String fullClassName) {
                    return SCRIPT_VISIBLE_CLASSES.contains(fullClassName);
                }
            });
        } catch (SecurityException ignored) {
            // a class shutter is already installed on this context
        }
    }

    /**
     * Binds the _builtins object into the scope and defines the global helper functions.
     */
    public final void installBuiltins(org.mozilla.javascript.Context cx) {
        // Bind a JavaScript-friendly builtins object
        Object builtinsObj = org.mozilla.javascript.Context.javaToJS(new HttpClientHolder(appContext), scope);
        // scope must already be set, as initialize does just before calling this; each call wraps
        // a new holder, so a new OkHttpClient and cookie jar.
        ScriptableObject.putProperty(scope, "_builtins", builtinsObj);

        // Expose convenient global functions backed by _builtins
        String bridge =
                "function request(url, options) { return _builtins.request(url, options || '{}'); }\n"
                + "function get(url, options) { return _builtins.request(url, options || '{}'); }\n"
                + "function post(url, body, options) { return _builtins.post(url, body || '', options || '{}'); }\n"
                + "function md5(str) { return _builtins.md5(str); }\n"
                + "function sha1(str) { return _builtins.sha1(str); }\n"
                + "function sha256(str) { return _builtins.sha256(str); }\n"
                + "function aesEncrypt(data, key, iv, mode, padding, outputType) {\n"
                + "  return _builtins.aesEncrypt(data, key, iv || '', mode || 'CBC', padding || 'PKCS5Padding', outputType || 'base64');\n"
                + "}\n"
                + "function aesDecrypt(data, key, iv, mode, padding, inputType) {\n"
                + "  return _builtins.aesDecrypt(data, key, iv || '', mode || 'CBC', padding || 'PKCS5Padding', inputType || 'base64');\n"
                + "}\n"
                + "function desEncrypt(data, key, iv, mode, padding, outputType) {\n"
                + "  return _builtins.desEncrypt(data, key, iv || '', mode || 'CBC', padding || 'PKCS5Padding', outputType || 'base64');\n"
                + "}\n"
                + "function desDecrypt(data, key, iv, mode, padding, inputType) {\n"
                + "  return _builtins.desDecrypt(data, key, iv || '', mode || 'CBC', padding || 'PKCS5Padding', inputType || 'base64');\n"
                + "}\n"
                + "function des3Encrypt(data, key, iv, mode, padding, outputType) {\n"
                + "  return _builtins.des3Encrypt(data, key, iv || '', mode || 'CBC', padding || 'PKCS5Padding', outputType || 'base64');\n"
                + "}\n"
                + "function des3Decrypt(data, key, iv, mode, padding, inputType) {\n"
                + "  return _builtins.des3Decrypt(data, key, iv || '', mode || 'CBC', padding || 'PKCS5Padding', inputType || 'base64');\n"
                + "}\n"
                + "function rsaEncrypt(data, publicKey, outputType) {\n"
                + "  return _builtins.rsaEncrypt(data, publicKey, outputType || 'base64');\n"
                + "}\n"
                + "function rsaDecrypt(data, privateKey, inputType) {\n"
                + "  return _builtins.rsaDecrypt(data, privateKey, inputType || 'base64');\n"
                + "}\n"
                + "function rsaSign(data, privateKey, algorithm, outputType) {\n"
                + "  return _builtins.rsaSign(data, privateKey, algorithm || 'SHA256withRSA', outputType || 'base64');\n"
                + "}\n"
                + "function rsaVerify(data, signature, publicKey, algorithm, inputType) {\n"
                + "  return _builtins.rsaVerify(data, signature, publicKey, algorithm || 'SHA256withRSA', inputType || 'base64');\n"
                + "}\n"
                + "function base64Encode(str) { return _builtins.base64Encode(str); }\n"
                + "function base64Decode(str) { return _builtins.base64Decode(str); }\n"
                + "function encodeUri(str) { return _builtins.encodeUri(str); }\n"
                + "function decodeUri(str) { return _builtins.decodeUri(str); }\n"
                + "function log(msg) { _builtins.log(msg); }\n"
                + "function parseJson(str) { try { return JSON.parse(str); } catch(e) { log('parseJson error: ' + e); return null; } }\n"
                + "function toJson(obj) { try { return JSON.stringify(obj); } catch(e) { log('toJson error: ' + e); return String(obj); } }\n"
                + "function timestamp() { return _builtins.timestamp(); }\n"
                + "function match(str, regex, group) { return _builtins.match(str, regex, group || 0); }\n"
                + "function matchAll(str, regex) { return _builtins.matchAll(str, regex); }\n";
        // The wrappers fill defaults before calling into Java: options '{}', mode CBC with
        // PKCS5Padding, base64 text, SHA256withRSA and group 0, so aesEncrypt(data, key, iv) means
        // AES/CBC/PKCS5Padding with a Base64 result. Because they use ||, any falsy argument such
        // as '' or 0 is replaced by its default. parseJson and toJson run wholly in script and
        // only log their errors.
        cx.evaluateString(scope, bridge, "builtins", 1, null);
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Initialize the Rhino context and scope with Java-added built-ins.
     */
    public synchronized void initialize() {
        // Once initialized, later calls return at once and keep the existing scope and its
        // globals.
        if (initialized) return;

        org.mozilla.javascript.Context cx = org.mozilla.javascript.Context.enter();
        try {
            // Level -1 makes Rhino interpret scripts rather than generate JVM bytecode classes,
            // which Android cannot load.
            cx.setOptimizationLevel(-1); // Interpreted mode
            restrictJavaAccess(cx);
            scope = cx.initStandardObjects();

            installBuiltins(cx);

            initialized = true;
        } catch (Exception e) {
            // Failure leaves no scope and initialized false, so the next evaluateScript tries
            // initialize again.
            scope = null;
            initialized = false;
        } finally {
            // exit is paired with every enter, even on failure, keeping the thread's Context
            // nesting balanced.
            org.mozilla.javascript.Context.exit();
        }
    }

    /**
     * Evaluate a JS source script within the shared scope.
     */
    public synchronized void evaluateScript(String jsSource, JSONObject extsite) {
        if (!initialized) {
            initialize();
        }
        // Read once so a concurrent reset, which takes no lock, cannot swap the scope midway; a
        // failed initialize leaves it null and the script is skipped.
        Scriptable localScope = scope;
        if (localScope == null) return;

        org.mozilla.javascript.Context cx = org.mozilla.javascript.Context.enter();
        try {
            cx.setOptimizationLevel(-1);
            restrictJavaAccess(cx);
            // Define the ext object before running the script
            if (extsite != null) {
                // JSON object text is also JavaScript object syntax, so {"a":1} runs as var ext =
                // {"a":1};. ext is redefined on each call, so the script sees the values passed
                // with it.
                cx.evaluateString(localScope, "var ext = " + extsite.toString() + ";", "ext", 1, null);
            } else {
                cx.evaluateString(localScope, "var ext = {};", "ext", 1, null);
            }
            // Top-level functions the script declares become globals that hasFunction and
            // callFunction find; a script error is swallowed, keeping whatever the script defined
            // before it failed.
            cx.evaluateString(localScope, jsSource, "source", 1, null);
        } catch (Exception e) {
            // evaluation failure; allow subsequent calls
        } finally {
            org.mozilla.javascript.Context.exit();
        }
    }

    /**
     * Check if a JS function is available in scope.
     */
    public synchronized boolean hasFunction(String functionName) {
        Scriptable localScope = scope;
        if (!initialized || localScope == null) return false;
        org.mozilla.javascript.Context.enter();
        try {
            // A missing name comes back as Scriptable.NOT_FOUND, which is not a Function, so
            // missing and non-function globals both give false.
            Object fn = localScope.get(functionName, localScope);
            return fn instanceof Function;
        } catch (Throwable t) {
            return false;
        } finally {
            try {
                org.mozilla.javascript.Context.exit();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Call a named JS function with the given arguments and return the result as a string.
     */
    public synchronized String callFunction(String functionName, Object... args) {
        Scriptable localScope = scope;
        if (!initialized || localScope == null) return "";

        org.mozilla.javascript.Context cx = org.mozilla.javascript.Context.enter();
        try {
            cx.setOptimizationLevel(-1);
            restrictJavaAccess(cx);
            Object fnObj = localScope.get(functionName, localScope);
            if (fnObj instanceof Function) {
                Function function = (Function) fnObj;
                // The scope serves as both scope and this, so this inside the function is the
                // global object.
                Object result = function.call(cx, localScope, localScope, args);
                // null and undefined become ""; anything else goes through JavaScript ToString, so
                // 1 returns "1" and a plain object returns "[object Object]" unless the script
                // serialises it itself.
                if (result == null || result == Undefined.instance) return "";
                return org.mozilla.javascript.Context.toString(result);
            } else {
                // function not found
                return "";
            }
        } catch (Exception e) {
            // Script errors, including values thrown by the script, end here as "".
            return "";
        } finally {
            org.mozilla.javascript.Context.exit();
        }
    }

    /**
     * Reset the engine, clearing scope and state.
     */
    public void reset() {
        // Takes no lock and enters no Context; until the next evaluateScript builds a fresh scope
        // with new builtins, hasFunction returns false and callFunction returns "".
        scope = null;
        initialized = false;
    }
}
