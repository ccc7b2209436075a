/*
 * Static helpers, with no state of their own, for packing little-endian byte buffers, converting
 * strings to and from UTF-16LE, ASCII, UTF-8 and hex, rebuilding Android Uri paths, formatting and
 * parsing millisecond time offsets, reading Wi-Fi addresses and disk sizes, MD5 hashing, and
 * copying or deleting files. Loosely typed values go through convertObjectToLong, so an
 * unparseable value becomes zero. The byte, short and int converters and buffer writers then mask
 * that long to their width. The Uri helpers build on each other: urlByAppendRelativePath resolves
 * against getBaseURL and the directory from pathByDeleteLastComponent, then joins the pieces with
 * urlWithFullPath. IPv4 ints are read with the first octet in the lowest byte, both in
 * intToIPAddress and in the Wi-Fi lookups.
 */
package com.mellaro.shared;

import android.app.Application;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import com.mellaro.shared.configuration.Setting;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Utils {
    /**
     * Makes two passes: the first sums the lengths of the non-null arrays, the second copies them
     * in argument order. For example {1,2}, null, {3} gives {1,2,3}, and no arguments give an
     * empty array.
     */
    public static byte[] concateBuffer(byte[]... words) {
        int i;
        int nBufferLength = 0;
        for (i = 0; i < words.length; i++) {
            byte[] word = words[i];
            if (word != null) {
                nBufferLength += word.length;
            }
        }
        byte[] bytNewWord = new byte[nBufferLength];
        int offset = 0;
        for (i = 0; i < words.length; i++) {
            byte[] word = words[i];
            if (word != null) {
                System.arraycopy(word, 0, bytNewWord, offset, word.length);
                offset += word.length;
            }
        }
        return bytNewWord;
    }

    /**
     * True when any bit of attr is also set in flag. For example, flag 6 and attr 2 give true, and
     * attr 0 always gives false.
     */
    public static boolean hasAttribute(int flag, int attr) {
        return (flag & attr) != 0;
    }

    public static Uri urlWithFullPath(Uri url, String relativePath, boolean addSlash) {
        String scheme = url.getScheme();
        String host = url.getHost();
        int port = url.getPort();
        Uri url2 = Uri.withAppendedPath(url, relativePath);
        String path = "";
        for (String pathSeg : url2.getPathSegments()) {
            path += "/";
            path += Uri.encode(pathSeg);
        }
        // an empty path always gets the root slash
        if (path.length() == 0) {
            addSlash = true;
        }
        // The check on endsWith keeps the trailing slash from being doubled.
        if (addSlash && !path.endsWith("/")) {
            path += "/";
        }
        // Uri.getPort returns -1 when the url has no port, so the port part is written only for a
        // real port.
        return port > 0 ? Uri.parse(scheme + "://" + host + ":" + port + path) : Uri.parse(scheme + "://" + host + path);
    }

    /**
     * A null string also gives an empty array. Each UTF-16 unit takes two bytes, low byte first,
     * so "A" gives {0x41, 0x00}. If the charset were unsupported the method would return null.
     */
    public static byte[] getUnicodeBytes(String str) {
        // An empty string gives an empty array.
        if (TextUtils.isEmpty(str)) {
            return new byte[0];
        }
        byte[] result = null;
        try {
            // little-endian with no byte order mark, as bytesToUnicodeString reads it
            result = str.getBytes("UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Null or empty input gives an empty array. Otherwise the method returns one byte per
     * character, and it returns null if the charset lookup fails.
     */
    public static byte[] getASCIIBytes(String str) {
        if (TextUtils.isEmpty(str)) {
            return new byte[0];
        }
        byte[] result = null;
        try {
            result = str.getBytes("ASCII");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Decodes the whole array as UTF-16LE, which reverses getUnicodeBytes.
     */
    public static String bytesToUnicodeString(byte[] source) throws UnsupportedEncodingException {
        return new String(source, "UTF-16LE");
    }

    /**
     * limit is a byte count, not an end index, so the copied range is [pos, pos + limit). For
     * example, pos 4 and limit 6 read bytes 4 to 9 as three characters. A zero limit returns ""
     * without touching source. If pos + limit runs past the array, Arrays.copyOfRange pads the
     * copy with zero bytes.
     */
    public static String bytesToUnicodeString(byte[] source, int pos, int limit) throws UnsupportedEncodingException {
        if (limit == 0) {
            return "";
        }
        return bytesToUnicodeString(Arrays.copyOfRange(source, pos, limit + pos));
    }

    public static String bytesToASCIIString(byte[] source) throws UnsupportedEncodingException {
        return new String(source, "ASCII");
    }

    /**
     * Same range rule as the UTF-16 overload, one character per byte: pos 2 and limit 3 read bytes
     * 2, 3 and 4.
     */
    public static String bytesToASCIIString(byte[] source, int pos, int limit) throws UnsupportedEncodingException {
        if (limit == 0) {
            return "";
        }
        return bytesToASCIIString(Arrays.copyOfRange(source, pos, limit + pos));
    }

    // 100-nanosecond ticks since 1601-01-01, at one-second precision
    public static long GetTicks() {
        Calendar Filetime = Calendar.getInstance();
        Filetime.set(1601, 0, 1, 0, 0, 0);
        Calendar c = Calendar.getInstance();
        c.setTime(new Date());
        // Dividing by 1000 first drops the milliseconds. Multiplying by 1,000,000 and then by 10
        // turns seconds into 100-nanosecond units: a 2.5 s difference becomes 2 s, which gives
        // 20,000,000.
        return (((c.getTime().getTime() - Filetime.getTime().getTime()) / 1000) * 1000000) * 10;
    }

    public static Uri urlByAppendRelativePath(Uri url, String relativePath) {
        Uri baseUrl = getBaseURL(url);
        if (relativePath.startsWith("/")) {
            return urlWithFullPath(baseUrl, relativePath);
        }
        return urlWithFullPath(urlWithFullPath(baseUrl, pathByDeleteLastComponent(url.getPath())), relativePath);
    }

    public static String getPathExtension(String filename) {
        if (filename == null) {
            return "";
        }
        // A dot before the last slash does not count as an extension, so "a.b/c" gives "".
        int lastDot = filename.lastIndexOf('.');
        int lastSlash = filename.lastIndexOf('/');
        // Only the last dot counts, so "a.tar.gz" gives "gz", "x." gives "" and ".profile" gives
        // "profile".
        if (lastDot < 0) {
            return "";
        }
        if (lastSlash > lastDot) {
            return "";
        }
        return filename.substring(lastDot + 1);
    }

    /**
     * Writes two uppercase hex digits per byte. The mask with 255 turns a signed byte into 0 to
     * 255, so (byte) -1 becomes 255 and then "FF". bytesToStr gives the lowercase form.
     */
    public static String toHexString(byte[] buffer) {
        char[] tChar = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
        char[] dst = new char[(buffer.length * 2)];
        for (int i = 0; i < buffer.length; i++) {
            int b = buffer[i] & 255;
            dst[i * 2] = tChar[b / 16];
            dst[(i * 2) + 1] = tChar[b % 16];
        }
        return new String(dst);
    }

    public static InetAddress getBroadcastAddress(Context mContext) throws IOException {
        DhcpInfo dhcp = ((WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getDhcpInfo();
        int broadcast = (dhcp.ipAddress & dhcp.netmask) | (~dhcp.netmask);
        byte[] quads = new byte[4];
        for (int k = 0; k < 4; k++) {
            quads[k] = (byte) ((broadcast >> (k * 8)) & 255);
        }
        return InetAddress.getByAddress(quads);
    }

    /**
     * Uses the same byte order as getBroadcastAddress, reading the connection's int address once
     * per octet.
     */
    public static InetAddress getWiFiAddress(Context mContext) throws IOException {
        WifiManager wifi = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        byte[] quads = new byte[4];
        for (int k = 0; k < 4; k++) {
            quads[k] = (byte) ((wifi.getConnectionInfo().getIpAddress() >> (k * 8)) & 255);
        }
        return InetAddress.getByAddress(quads);
    }

    /**
     * Overwrites the caller's array in place with zeros. Nothing is allocated or returned.
     */
    public static void zeroBytes(byte[] bytes) {
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = 0;
        }
    }

    /**
     * Trailing slashes are stripped first, so "/a/b/" gives "b". A path made only of slashes gives
     * "", a name with no slash comes back whole, and null gives "".
     */
    public static String getLastPathComponent(String longPath) {
        if (longPath == null) {
            return "";
        }
        String path = longPath;
        while (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        if (TextUtils.isEmpty(path)) {
            return path;
        }
        int pos = path.lastIndexOf("/");
        if (pos < 0) {
            return path;
        }
        return path.substring(pos + 1);
    }

    /**
     * Reverses encodeString by turning each "[{...}]" token back into a double quote. Null or
     * empty input gives "".
     */
    public static String decodeString(String value) {
        if (TextUtils.isEmpty(value)) {
            return "";
        }
        return value.replace("[{...}]", "\"");
    }

    /**
     * Replaces each double quote with the token "[{...}]", which decodeString turns back. Null or
     * empty input gives "".
     */
    public static String encodeString(String value) {
        if (TextUtils.isEmpty(value)) {
            return "";
        }
        return value.replace("\"", "[{...}]");
    }

    public static boolean isSameIPSection(String ipAddress1, String ipAddress2) {
        if (TextUtils.isEmpty(ipAddress1) || TextUtils.isEmpty(ipAddress2)) {
            return false;
        }
        Pattern p = Pattern.compile("^\\d+\\.\\d+\\.\\d+\\.\\d+$");
        Matcher m1 = p.matcher(ipAddress1);
        if (!m1.find()) {
            return false;
        }
        if (!p.matcher(ipAddress2).find()) {
            return false;
        }
        return ipAddress2.startsWith(ipAddress1.substring(0, ipAddress1.lastIndexOf(".") + 1));
    }

    /**
     * Reads "[h:]m:s[.ms]" from right to left. The last part holds seconds plus an optional
     * millisecond integer, and each earlier part is multiplied by the next power of 60 seconds.
     * For example, "1:02:03.5" gives 3005 + 120000 + 3600000 = 3723005. A minus sign on any part
     * makes the whole result negative. A non-numeric part throws NumberFormatException.
     */
    public static int ConvertTimeFormat(String formattedTime) {
        String[] parts = formattedTime.split(":");
        int offset = 0;
        int iFactor = 0;
        boolean isNegative = false;
        int i = parts.length - 1;
        while (i >= 0) {
            String part = parts[i];
            if (part.startsWith("-")) {
                isNegative = true;
            }
            if (iFactor == 0) {
                String[] ss = part.split("\\.");
                offset = Math.abs(Integer.parseInt(ss[0]) * 1000);
                if (ss.length > 1) {
                    offset += Math.abs(Integer.parseInt(ss[1]));
                }
                iFactor = 60;
            } else {
                offset += (Math.abs(Integer.parseInt(part)) * iFactor) * 1000;
                iFactor *= 60;
            }
            i--;
        }
        if (isNegative) {
            return -offset;
        }
        return offset;
    }

    /**
     * Prints only minutes within the hour and seconds, each two digits wide. For example,
     * 3,725,000 ms gives "02:05", and -1500 gives "-00:01".
     */
    public static String getAudioTimeFormat(int offset) {
        boolean isNegative = offset < 0;
        offset = Math.abs(offset);
        int msecond = offset % 1000;
        int second = offset / 1000;
        int hour = second / 3600;
        int minute = (second % 3600) / 60;
        second %= 60;
        String result = String.format("%02d:%02d", minute, second);
        if (isNegative) {
            return "-" + result;
        }
        return result;
    }

    /**
     * Prints hours, minutes and seconds, each at least two digits wide, and drops the
     * milliseconds. For example, 3,725,000 ms gives "01:02:05".
     */
    public static String getVideoTimeFormat(int offset) {
        boolean isNegative = offset < 0;
        offset = Math.abs(offset);
        int msecond = offset % 1000;
        int second = offset / 1000;
        int hour = second / 3600;
        int minute = (second % 3600) / 60;
        second %= 60;
        String result = String.format("%02d:%02d:%02d", hour, minute, second);
        if (isNegative) {
            return "-" + result;
        }
        return result;
    }

    /**
     * Nothing is zero-padded, and the hour appears only when it is nonzero. For example, 65,005 ms
     * gives "1:5.5", which ConvertTimeFormat reads back as 5005 + 60000 = 65005. Likewise
     * 3,725,050 ms gives "1:2:5.50".
     */
    public static String getTimeFormat(int offset) {
        boolean isNegative = offset < 0;
        offset = Math.abs(offset);
        int msecond = offset % 1000;
        int second = offset / 1000;
        int hour = second / 3600;
        int minute = (second % 3600) / 60;
        second %= 60;
        String result = "";
        if (hour > 0) {
            result = hour + ":" + minute + ":" + second + "." + msecond;
        } else {
            result = minute + ":" + second + "." + msecond;
        }
        if (isNegative) {
            return "-" + result;
        }
        return result;
    }

    /**
     * A trailing slash is ignored while searching, and the result always ends with "/". For
     * example, "/a/b/c" gives "/a/b/", "/a/b/" gives "/a/", and "/a", "a" and "/" all give "/". A
     * null path throws.
     */
    public static String pathByDeleteLastComponent(String longPath) {
        int pos = longPath.lastIndexOf("/");
        if (longPath.endsWith("/")) {
            pos = longPath.lastIndexOf("/", longPath.length() - 2);
        }
        if (pos < 0) {
            return "/";
        }
        String path = longPath.substring(0, pos);
        if (path.length() == 0) {
            path = "/";
        }
        if (!path.endsWith("/")) {
            path += "/";
        }
        return path;
    }

    public static Uri urlByDeleteLastPathComponent(Uri url) {
        String scheme = url.getScheme();
        String host = url.getHost();
        if (host == null) {
            host = "";
        }
        String path = url.getPath();
        String lastComponent = getLastPathComponent(path);
        if (TextUtils.isEmpty(lastComponent)) {
            return Uri.parse(String.format("%s://%s/", scheme, host));
        }
        if (path.endsWith("/")) {
            path = path.substring(0, (path.length() - lastComponent.length()) - 1);
        } else {
            path = path.substring(0, path.length() - lastComponent.length());
        }
        return Uri.parse(String.format("%s://%s/%s", scheme, host, path.startsWith("/") ? path.substring(1) : path));
    }

    /**
     * A file Uri maps to the filesystem root file Uri. Any other Uri keeps only its scheme and
     * host, followed by "/", so the port and path are not kept.
     */
    public static Uri getBaseURL(Uri url) {
        if (TextUtils.equals("file", url.getScheme())) {
            return Uri.fromFile(new File("/"));
        }
        return Uri.parse(url.getScheme() + "://" + url.getHost() + "/");
    }

    /**
     * The trailing slash of relativePath decides addSlash. A null relativePath throws.
     */
    public static Uri urlWithFullPath(Uri url, String relativePath) {
        return urlWithFullPath(url, relativePath, relativePath.endsWith("/"));
    }

    /**
     * A null or empty path gives 0, and so does "/", since splitting it leaves no parts. A
     * non-numeric first part throws NumberFormatException.
     */
    public static int getStorageIdFromUrl(Uri url) {
        String path = url.getPath();
        if (TextUtils.isEmpty(path)) {
            return 0;
        }
        // The path starts with a slash, so "/1/2" splits to "", "1", "2" and gives 1.
        String[] comps = path.split("/");
        if (comps.length > 1) {
            return Integer.parseInt(comps[1]);
        }
        return 0;
    }

    /**
     * Takes the last part, so "/1/2" gives 2 and "/1" gives 1. A trailing slash changes nothing,
     * because split drops trailing empty strings.
     */
    public static int getFileIdFromUrl(Uri url) {
        String path = url.getPath();
        if (TextUtils.isEmpty(path)) {
            return 0;
        }
        String[] comps = path.split("/");
        if (comps.length > 1) {
            return Integer.parseInt(comps[comps.length - 1]);
        }
        return 0;
    }

    /**
     * Hashes the string's bytes in the platform default charset and returns 32 lowercase hex
     * characters. The %02x format treats each byte as unsigned. Null, empty input or any exception
     * gives "".
     */
    public static String MD5(String s) {
        if (TextUtils.isEmpty(s)) {
            return "";
        }
        try {
            MessageDigest mdInst = MessageDigest.getInstance("MD5");
            mdInst.update(s.getBytes());
            byte[] md = mdInst.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : md) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Uses binary units with strict thresholds, so exactly 1024 gives "1024 B" and 1536 gives "1.5
     * KB". "#.##" keeps at most two decimals, drops trailing zeros, and uses the default locale's
     * decimal separator.
     */
    public static String getFileSizeText(long size) {
        if (size > 1073741824) {
            DecimalFormat format = new DecimalFormat("#.##");
            return format.format(size / 1.073741824E9d) + " GB";
        } else if (size > 1048576) {
            DecimalFormat format = new DecimalFormat("#.##");
            return format.format(size / 1048576.0d) + " MB";
        } else if (size > 1024) {
            DecimalFormat format = new DecimalFormat("#.##");
            return format.format(size / 1024.0d) + " KB";
        } else {
            return size + " B";
        }
    }

    /**
     * Parses value.toString() as a whole number. Null, text such as "1.5", or an out-of-range
     * value gives 0.
     */
    public static long convertObjectToLong(Object value) {
        if (value == null) {
            return 0;
        }
        String v = value.toString();
        try {
            return Long.parseLong(v);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Keeps the low 8 bits, so 300 gives 44 and an unparseable value gives 0.
     */
    public static byte convertObjectToByte(Object value) {
        return (byte) (convertObjectToLong(value) & 255);
    }

    /**
     * Keeps the low 16 bits, so 70000 gives 4464.
     */
    public static short convertObjectToShort(Object value) {
        return (short) (65535 & convertObjectToLong(value));
    }

    /**
     * Keeps the low 32 bits, so 4294967295 gives -1 and 4294967296 gives 0.
     */
    public static int convertObjectToInt(Object value) {
        return (int) (convertObjectToLong(value) & 4294967295L);
    }

    /**
     * Returns true only when scheme and host match and subURL's path components form a strict
     * leading part of URL's path components. For example, URL "/a/b/c" with subURL "/a" gives
     * true, equal paths give false, and "/ab/c" with "/a" passes startsWith but fails the
     * component check. A null argument gives false.
     */
    public static boolean urlIsSubURL(Uri URL, Uri subURL) {
        boolean isSubURL = false;
        if (!(URL == null || subURL == null)) {
            String scheme = URL.getScheme();
            String host = URL.getHost();
            String path = URL.getPath();
            String subscheme = subURL.getScheme();
            String subhost = subURL.getHost();
            String subpath = subURL.getPath();
            if (!TextUtils.equals(scheme, subscheme)) {
                return false;
            }
            if (!TextUtils.equals(host, subhost)) {
                return false;
            }
            if (!path.startsWith(subpath)) {
                return false;
            }
            String[] components = path.split("/");
            String[] subComponents = subpath.split("/");
            if (components.length <= subComponents.length) {
                return false;
            }
            for (int i = 0; i < subComponents.length; i++) {
                if (!TextUtils.equals(components[i], subComponents[i])) {
                    return false;
                }
            }
            isSubURL = true;
        }
        return isSubURL;
    }

    public static boolean uriHostEquals(Uri uri1, Uri uri2) {
        String scheme1 = uri1.getScheme();
        String scheme2 = uri2.getScheme();
        String host1 = uri1.getHost();
        String host2 = uri2.getHost();
        if (!TextUtils.equals(scheme1, scheme2)) {
            return false;
        }
        if (TextUtils.equals(scheme1, "file")) {
            return true;
        }
        if (!TextUtils.equals(host1, host2)) {
            return false;
        }
        if (!TextUtils.equals(scheme1, "hfs")) {
            return true;
        }
        // for hfs the first path segment is part of the host identity
        List<String> components1 = uri1.getPathSegments();
        List<String> components2 = uri2.getPathSegments();
        if (components1.size() <= 0 || components2.size() <= 0) {
            return false;
        }
        return TextUtils.equals(components1.get(0), components2.get(0));
    }

    public static Uri encodeNetworkUri(Uri uri) {
        // Base64.URL_SAFE uses '-' and '_'. This keeps the encoded URI inside a single path
        // segment. decodeNetworkUri must decode with the same flag.
        return Uri.parse("http://base64/" + Base64.encodeToString(uri.toString().getBytes(), Base64.URL_SAFE));
    }

    /**
     * Returns null unless the scheme is http and the host is base64. Otherwise it decodes the last
     * path segment back into the wrapped Uri.
     */
    public static Uri decodeNetworkUri(Uri uri) {
        String scheme = uri.getScheme();
        String host = uri.getHost();
        if (!TextUtils.equals("http", scheme) || !TextUtils.equals("base64", host)) {
            return null;
        }
        return Uri.parse(new String(Base64.decode(uri.getLastPathSegment(), Base64.URL_SAFE)));
    }

    public static String bytesToStr(byte[] data) {
        return bytesToStr(data, 0, data.length);
    }

    /**
     * Covers the range [pos, pos + length) and gives two lowercase hex digits per byte. For
     * example, 0x0A becomes "ffffff0a", which is cut to "0a". A range past the array throws.
     */
    public static String bytesToStr(byte[] data, int pos, int length) {
        String result = "";
        for (int j = pos; j < pos + length; j++) {
            // high bits set so the hex string always has 8 digits; keep the last two
            result += Integer.toHexString((data[j] & 255) | 0xffffff00).substring(6);
        }
        return result.toLowerCase();
    }

    /**
     * Puts the lowest byte first, so 0x0100A8C0 gives {0xC0, 0xA8, 0x00, 0x01}, which is
     * 192.168.0.1.
     */
    public static byte[] intToIPAddress(int addr) {
        byte[] bytes = new byte[4];
        bytes[0] = (byte) (addr >>> 0);
        bytes[1] = (byte) (addr >>> 8);
        bytes[2] = (byte) (addr >>> 16);
        bytes[3] = (byte) (addr >>> 24);
        return bytes;
    }

    /**
     * Creates a new SimpleDateFormat on each call, using the default locale and time zone. An
     * invalid pattern throws.
     */
    public static String formatDate(Date date, String format) {
        return new SimpleDateFormat(format).format(date);
    }

    /**
     * The dot is searched only within the last component, from its last dot. For example,
     * "/a/b.tar.gz" gives "b.tar", and ".hidden" gives "".
     */
    public static String getLastPathComponentWithoutExtension(String longPath) {
        String filename = getLastPathComponent(longPath);
        int lastDot = filename.lastIndexOf('.');
        if (lastDot > -1) {
            return filename.substring(0, lastDot);
        }
        return filename;
    }

    /**
     * Creates missing parent directories, replaces any existing file, then copies the asset in 1
     * KB chunks. It returns false on an IOException or when the directories cannot be created.
     */
    public static boolean copyAssetsFile(Application application, String toFilePath, String fromFileName) {
        try {
            File destFile = new File(toFilePath);
            if (!destFile.getParentFile().exists() && !destFile.getParentFile().mkdirs()) {
                return false;
            }
            if (destFile.exists()) {
                destFile.delete();
                destFile.createNewFile();
            }
            application.getAssets().list("fw");
            try (InputStream is = application.getAssets().open(fromFileName);
                 FileOutputStream fos = new FileOutputStream(destFile)) {
                byte[] temp = new byte[1024];
                while (true) {
                    int len = is.read(temp);
                    // A read result of -1 marks the end of the asset. The try-with-resources block
                    // closes both streams even though the method returns from inside the loop.
                    if (-1 == len) {
                        fos.flush();
                        return true;
                    }
                    fos.write(temp, 0, len);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * An interrupt ends the sleep early and is absorbed. Thread.sleep clears the interrupted
     * status when it throws, so callers cannot tell that an interrupt happened.
     */
    public static void sleep(int value) {
        try {
            Thread.sleep(value);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Writes one byte, the low 8 bits, so 300 gives {44}. Byte order has no effect on a single
     * byte.
     */
    public static byte[] byteToBuffer(Object value) {
        long data = convertObjectToLong(value);
        byte[] buffer = new byte[1];
        ByteBuffer bb = ByteBuffer.wrap(buffer, 0, 1);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.put((byte) (data & 255));
        return buffer;
    }

    /**
     * Writes little-endian, so 0x1234 gives {0x34, 0x12}.
     */
    public static byte[] shortToBuffer(Object value) {
        long data = convertObjectToLong(value);
        byte[] buffer = new byte[2];
        ByteBuffer bb = ByteBuffer.wrap(buffer, 0, 2);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.putShort((short) (65535 & data));
        return buffer;
    }

    /**
     * Writes into buffer at pos and pos + 1. ByteBuffer.wrap throws IndexOutOfBoundsException when
     * pos + 2 exceeds the array.
     */
    public static void shortToBuffer(Object value, byte[] buffer, int pos) {
        long data = convertObjectToLong(value);
        ByteBuffer bb = ByteBuffer.wrap(buffer, pos, 2);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.putShort((short) (65535 & data));
    }

    /**
     * Writes the low 32 bits at pos to pos + 3, low byte first, so 1 gives {1, 0, 0, 0}. The slice
     * must fit in the array.
     */
    public static void intToBuffer(Object value, byte[] buffer, int pos) {
        long data = convertObjectToLong(value);
        ByteBuffer bb = ByteBuffer.wrap(buffer, pos, 4);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.putInt((int) (4294967295L & data));
    }

    /**
     * Same little-endian layout as the writer overload, in a new 4-byte array.
     */
    public static byte[] intToBuffer(Object value) {
        long data = convertObjectToLong(value);
        byte[] buffer = new byte[4];
        ByteBuffer bb = ByteBuffer.wrap(buffer, 0, 4);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.putInt((int) (4294967295L & data));
        return buffer;
    }

    public static String intToIPString(int ip) {
        return bytesToIPString(intToIPAddress(ip));
    }

    /**
     * Writes all 64 bits, low byte first. An unparseable value gives eight zero bytes.
     */
    public static byte[] longToBuffer(Object value) {
        long data = convertObjectToLong(value);
        byte[] buffer = new byte[8];
        ByteBuffer bb = ByteBuffer.wrap(buffer, 0, 8);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.putLong(data);
        return buffer;
    }

    /**
     * Stops at the first zero byte, so {'h','i',0,'x'} gives "hi". An array with no zero byte is
     * decoded whole.
     */
    public static String bytesToUTF8String(byte[] src) {
        int length = src.length;
        for (int i = 0; i < src.length; i++) {
            if ((src[i] & 255) == 0) {
                length = i;
                break;
            }
        }
        try {
            return new String(src, 0, length, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String bytesToIPString(byte[] bytes) {
        try {
            return Inet4Address.getByAddress(bytes).getHostAddress();
        } catch (UnknownHostException e) {
            e.printStackTrace();
            return "127.0.0.1";
        }
    }

    /**
     * Adds file lengths recursively. listFiles returns null for a plain file or an unreadable
     * directory, so such a path counts as 0 and not as its own length.
     */
    public static long getDirectorySize(File filePath) {
        File[] list = filePath.listFiles();
        if (list == null) {
            return 0;
        }
        long size = 0;
        for (File f : list) {
            size += f.isDirectory() ? getDirectorySize(f) : f.length();
        }
        return size;
    }

    /**
     * Reads the file in 64 KB chunks up to the length found at the start, then returns the
     * lowercase hex from bytesToStr. Any exception gives "".
     */
    public static String md5File(File file) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            try (FileInputStream in = new FileInputStream(file)) {
                byte[] buffer = new byte[65536];
                int len = (int) file.length();
                int readed = 0;
                digest.reset();
                while (readed < len) {
                    int count;
                    int readlen = len - readed;
                    if (readlen > 65536) {
                        count = 65536;
                    } else {
                        count = readlen;
                    }
                    in.read(buffer, 0, count);
                    digest.update(buffer, 0, count);
                    readed += count;
                }
                byte[] md5Bytes = digest.digest();
                return bytesToStr(md5Bytes);
            }
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Reads 8 bytes from pos, low byte first. Fewer than 8 bytes left from pos makes wrap throw.
     */
    public static long bytesToLong(byte[] data, int pos) {
        ByteBuffer bb = ByteBuffer.wrap(data, pos, 8);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        return bb.getLong();
    }

    /**
     * Reads 4 bytes from pos, low byte first, so {1, 0, 0, 0} gives 1.
     */
    public static int bytesToInt(byte[] data, int pos) {
        ByteBuffer bb = ByteBuffer.wrap(data, pos, 4);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        return bb.getInt();
    }


    /**
     * From API 18 on, StatFs gives the total directly. Below that, the block count and block size
     * are cast to long before multiplying so the product cannot overflow an int. Any exception,
     * such as a bad path, gives 0.
     */
    public static long getDiskCapacityOfPath(String path) {
        long totalSpace = 0;
        try {
            StatFs diskStatFs = new StatFs(path);
            diskStatFs.restat(path);
            if (supportOsVersion(18)) {
                totalSpace = diskStatFs.getTotalBytes();
            } else {
                totalSpace = ((long) diskStatFs.getBlockCount()) * ((long) diskStatFs.getBlockSize());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return totalSpace;
    }

    /**
     * Counts only the blocks available to the app, not all free blocks, and uses the same version
     * split and long arithmetic as getDiskCapacityOfPath.
     */
    public static long getAvailableSpaceOfDisk(String path) {
        long availableSpace = 0;
        try {
            StatFs diskFs = new StatFs(path);
            diskFs.restat(path);
            if (supportOsVersion(18)) {
                availableSpace = diskFs.getAvailableBlocksLong() * diskFs.getBlockSizeLong();
            } else {
                availableSpace = ((long) diskFs.getAvailableBlocks()) * ((long) diskFs.getBlockSize());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return availableSpace;
    }

    /**
     * Uses the external storage directory and always the int getters, cast to long before
     * multiplying. A failure gives 0.
     */
    public static long getDiskSpace() {
        try {
            StatFs diskStatFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
            return ((long) diskStatFs.getBlockCount()) * ((long) diskStatFs.getBlockSize());
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static String currentIP() {
        try {
            return getWiFiAddress(Setting.getActivity()).toString().substring(1);
        } catch (Exception e) {
            return "127.0.0.1";
        }
    }

    /**
     * Deletes depth first: files are removed, subdirectories recurse, then the folder itself goes.
     * A plain file path is deleted directly because listFiles returns null. Failed deletes are
     * ignored, and exceptions are printed.
     */
    public static void deleteFolder(String filePath) {
        try {
            File file = new File(filePath);
            if (!file.exists()) {
                return;
            }
            File[] list = file.listFiles();
            if (list != null) {
                for (File f : list) {
                    if (f.isFile()) {
                        try {
                            f.delete();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        deleteFolder(f.getAbsolutePath());
                    }
                }
            }
            file.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isLocationServiceEnabled(Context context) {
        try {
            // A missing setting counts as off.
            return Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE) != Settings.Secure.LOCATION_MODE_OFF;
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Expects six colon-separated hex fields, so "aa:bb:cc:dd:ee:ff" gives six bytes. Empty input
     * or a wrong field count gives all zeros. A parse failure returns a fresh zero array, so a
     * half-filled array is never returned.
     */
    public static byte[] textToBssid(String bssidText) {
        byte[] bssid = new byte[6];
        try {
            if (!TextUtils.isEmpty(bssidText)) {
                String[] result = bssidText.split(":");
                if (result.length == 6) {
                    for (int i = 0; i < result.length; i++) {
                        bssid[i] = (byte) (Integer.parseInt(result[i], 16) & 255);
                    }
                }
            }
        } catch (Exception e) {
            return new byte[6];
        }
        return bssid;
    }

    /**
     * Each has* check below returns true without looking at the device. supportOsVersion is the
     * only version check here that reads SDK_INT.
     */
    public static boolean hasFroyo() {
        return true;
    }

    public static boolean hasGingerbread() {
        return true;
    }

    public static boolean hasGingerbreadMR1() {
        return true;
    }

    public static boolean hasHoneycomb() {
        return true;
    }

    public static boolean hasHoneycombMR1() {
        return true;
    }

    public static boolean hasJellyBean() {
        return true;
    }

    public static boolean hasKitKat() {
        return true;
    }

    /**
     * The bound is inclusive: 18 gives true on an API 18 device.
     */
    public static boolean supportOsVersion(int api) {
        return Build.VERSION.SDK_INT >= api;
    }
}
