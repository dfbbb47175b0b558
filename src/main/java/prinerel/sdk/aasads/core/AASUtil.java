/*
 * Static helpers the SDK shares. There are URL-encoded device and app facts for request queries,
 * the network class, the time zone offset, a UUID check, random 16-character strings, AES
 * encryption and file downloads. getFile and downloadFile work as a pair: getFile names the cache
 * file for a URL, downloadFile fills it, and callers later find it by calling getFile with the
 * same URL. Each string helper for the query answers "" rather than throwing when the value can't
 * be read.
 */
package prinerel.sdk.aasads.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AASUtil {
    /**
     * The 62 characters that getAlphaNumericString16 draws from.
     */
    private static final String ALPHA_NUMERIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * versionName, URL-encoded; a missing package or a null versionName gives "".
     */
    public static String appVersion(Context context) {
        try {
            return urlEncode(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Copies until read signals the end of the stream with -1; neither stream is closed here.
     */
    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
    }

    /**
     * URL-encoded so it can go straight into a query; for example, "A B" becomes "A+B".
     */
    public static String deviceBrand() {
        return urlEncode(Build.BRAND);
    }

    public static String deviceModel() {
        return urlEncode(Build.MODEL);
    }

    /**
     * Fetches the URL into getFile(context, url) off the main thread and answers on the main
     * thread: 0 once saved, the HTTP code when the server refuses, onError when it can't be
     * reached. A partial download never stands as the cached file.
     */
    public static void downloadFile(Context context, String url, AASResponseListener<Integer> listener) {
        // The target name is worked out on the calling thread, before the task starts.
        final File file = getFile(context, url);
        new AASAPIRequest.TaskRunner().executeAsync(() -> {
            HttpURLConnection connection = null;
            try {
                connection = AASAPIRequest.open(url);
                int code = connection.getResponseCode();
                // A non-200 code is handed back as the result, so onResponse gets it instead of 0.
                if (code != HttpURLConnection.HTTP_OK) return code;
                // The body goes to a ".part" file first and is renamed only once complete, so a
                // reader of the target never sees half a file.
                File part = new File(file.getPath() + ".part");
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    copy(in, out);
                }
                if (!part.renameTo(file)) throw new IOException("can't save " + file);
                return 0;
            } catch (Exception e) {
                // Returning the exception, not throwing it, lets the callback tell a failure apart
                // from an Integer result.
                return e;
            } finally {
                if (connection != null) connection.disconnect();
            }
        }, result -> {
            if (result instanceof Integer) {
                listener.onResponse((Integer) result);
            } else {
                listener.onError("can't download " + url, (Exception) result);
            }
        });
    }

    /**
     * AES/CBC of the text with the 16-character key and IV. The IV goes in front of the URL-safe
     * Base64 cipher text so that the server can decrypt it. Null or empty text gives "".
     */
    public static String encrypt(String text, String key, String iv) {
        // A 16-character ASCII key and IV give AES-128 with a 16-byte IV; other lengths make init
        // throw, and the result is "".
        if (text == null || text.isEmpty()) return "";
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                    new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
            byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            // Example: 20 bytes of text pad to 32 cipher bytes, which give 43 Base64 characters;
            // with the 16-character IV in front, that is 59 characters.
            return iv + Base64.encodeToString(encrypted, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * 16 independent picks from 62 characters, each from SecureRandom; the result suits the key
     * and IV lengths that encrypt needs.
     */
    public static String getAlphaNumericString16() {
        StringBuilder sb = new StringBuilder(16);
        for (int i = 0; i < 16; i++) sb.append(ALPHA_NUMERIC.charAt(RANDOM.nextInt(ALPHA_NUMERIC.length())));
        return sb.toString();
    }

    /**
     * Where the download of this URL is kept: one file per URL in the app's cache folder.
     */
    public static File getFile(Context context, String url) {
        // The name is "aas_" plus the 64 hex digits of the URL's SHA-256, 68 characters in all, so
        // the same URL always maps to the same file. A null URL ends in IllegalStateException.
        try {
            StringBuilder name = new StringBuilder("aas_");
            for (byte b : MessageDigest.getInstance("SHA-256").digest(url.getBytes(StandardCharsets.UTF_8))) {
                name.append(String.format("%02x", b));
            }
            return new File(context.getCacheDir(), name.toString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * "&fe_net=wifi", "&fe_net=2g" to "&fe_net=5g" or the type's name for the active network; ""
     * with none.
     */
    public static String getNetworkClass(Context context) {
        try {
            NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            // No active network, or one that isn't connected, adds no parameter at all.
            if (info == null || !info.isConnected()) return "";
            if (info.getType() == ConnectivityManager.TYPE_WIFI) return "&fe_net=wifi";
            // Other network types, such as ethernet, are sent under their lowercased, URL-encoded
            // type name.
            if (info.getType() != ConnectivityManager.TYPE_MOBILE) return "&fe_net=" + urlEncode(info.getTypeName().toLowerCase());
            switch (info.getSubtype()) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    return "&fe_net=2g";
                case TelephonyManager.NETWORK_TYPE_LTE:
                    return "&fe_net=4g";
                case TelephonyManager.NETWORK_TYPE_NR:
                    return "&fe_net=5g";
                // Every mobile subtype not listed above, including an unknown one, counts as 3g.
                default:
                    return "&fe_net=3g";
            }
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Needs the whole string to be 8-4-4-4-12 hex digits, in either case; null is false.
     */
    public static boolean isValidUUID(String uuid) {
        return uuid != null && uuid.matches("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");
    }

    public static String networkOperatorName(Context context) {
        try {
            return urlEncode(((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName());
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Detaches the view so that it can be added to another parent; a null view, or one whose
     * parent is not a ViewGroup, is left as it is.
     */
    public static void removeFromParent(View view) {
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    /**
     * Hours east of UTC now, e.g. 5.5 for India.
     */
    public static double timeZone() {
        // The offset includes daylight saving in force now; for example, -18000000 ms gives -5.0.
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000.0;
    }

    /**
     * Null or unencodable values become "", so callers can append the result without checking it.
     */
    private static String urlEncode(String value) {
        try {
            return value == null ? "" : URLEncoder.encode(value, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
}
