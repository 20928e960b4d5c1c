/*
 * Static helpers shared by the views: a network check, a response cache in SingletoneData's maps,
 * an HMAC-SHA256 hex signer and a message-time formatter. Each write/read pair for a body type
 * builds its key in the same way from the method name and the body's fields, joined by "|". A read
 * therefore hits only when the name and every listed field match an earlier write. Empty cached
 * values read back like a miss: null for lists and "" for resumes.
 */
package ru.norvolin.medi.prod.view;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.util.ArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.joda.time.DateTime;
import org.joda.time.Years;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import ru.norvolin.medi.prod.network.apiBody.DataBody;
import ru.norvolin.medi.prod.network.apiBody.DoctorInfoBody;
import ru.norvolin.medi.prod.network.apiBody.QuickBody;
import ru.norvolin.medi.prod.service.SingletoneData;

public class BaseMethods {

    public static final int NOTIFICATION_REVIEW_ID = 1;

    /**
     * A null context gives false. Otherwise Wi-Fi, then mobile, then the active network are
     * checked, and the first connected one returns true.
     */
    public static boolean hasConnection(Context context) {
        if (context == null)
            return false;

        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo wifiNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifiNetwork != null && wifiNetwork.isConnected()) {
            return true;
        }

        NetworkInfo mobileNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (mobileNetwork != null && mobileNetwork.isConnected()) {
            return true;
        }

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) {
            return true;
        }

        return false;
    }

    public static void writeHashMap(String methodName, DataBody body, ArrayList<Integer> data) {
        // Example: method "m" with city 2, age 40, area 5, node 6, clinic 7 and doctor 8 gives
        // "m|2|40|5|6|7|8". A null field becomes "null" in the key, and writing again with the
        // same key replaces the stored list.
        String keys = methodName + "|" +
                String.valueOf(body.getCity_id()) + "|" +
                String.valueOf(body.getAge()) + "|" +
                body.getArea_id() + "|" +
                body.getNode_id() + "|" +
                body.getClinic_id() + "|" +
                body.getDoctor_id();

        Log.d("TEST", "write#" + keys + "#");
        SingletoneData.getInstance().getMap().put(keys, data);
    }

    public static ArrayList<Integer> readHashMap(String methodName, DataBody body) {
        ArrayList<Integer> dataList;

        String keys = methodName + "|" +
                String.valueOf(body.getCity_id()) + "|" +
                String.valueOf(body.getAge()) + "|" +
                body.getArea_id() + "|" +
                body.getNode_id() + "|" +
                body.getClinic_id() + "|" +
                body.getDoctor_id();

        Log.d("TEST", "read#" + keys + "#");
        dataList = SingletoneData.getInstance().getMap().get(keys);
        // Returns null both for a missing key and for an empty stored list, so callers cannot tell
        // the two apart.
        if (dataList != null && dataList.size() > 0)
            return dataList;

        return null;
    }

    public static void writeHashMap(String methodName, DoctorInfoBody body, ArrayList<Integer> data) {
        // This key uses only city, age and doctor, for example "m|2|40|8". It goes into the same
        // map as the DataBody and QuickBody keys, so the method name is what sets them apart.
        String keys = methodName + "|" +
                String.valueOf(body.getCity_id()) + "|" +
                String.valueOf(body.getAge()) + "|" +
                body.getDoctor_id();

        Log.d("TEST", "write#" + keys + "#");
        SingletoneData.getInstance().getMap().put(keys, data);
    }

    public static ArrayList<Integer> readHashMap(String methodName, DoctorInfoBody body) {
        ArrayList<Integer> dataList;

        String keys = methodName + "|" +
                String.valueOf(body.getCity_id()) + "|" +
                String.valueOf(body.getAge()) + "|" +
                body.getDoctor_id();

        Log.d("TEST", "read#" + keys + "#");
        dataList = SingletoneData.getInstance().getMap().get(keys);
        if (dataList != null && dataList.size() > 0)
            return dataList;

        return null;
    }

    public static void writeHashMapResume(String methodName, DoctorInfoBody body, String resume) {
        String keys = methodName + "|" +
                String.valueOf(body.getCity_id()) + "|" +
                String.valueOf(body.getAge()) + "|" +
                body.getDoctor_id();

        Log.d("TEST", "write#" + keys + "#");
        // Resumes are kept in a separate map from the integer lists.
        SingletoneData.getInstance().getMapResume().put(keys, resume);
    }

    public static String readHashMapResume(String methodName, DoctorInfoBody body) {
        String result;

        String keys = methodName + "|" +
                String.valueOf(body.getCity_id()) + "|" +
                String.valueOf(body.getAge()) + "|" +
                body.getDoctor_id();

        Log.d("TEST", "read#" + keys + "#");
        result = SingletoneData.getInstance().getMapResume().get(keys);
        // A missing, null or empty resume all come back as "".
        if (result != null && !result.equals(""))
            return result;

        return "";
    }

    public static void writeHashMap(String methodName, QuickBody body, ArrayList<Integer> data) {
        // Patient id comes first, then city: patient 3 in city 2 under "m" gives "m|3|2".
        String keys = methodName + "|" +
                String.valueOf(body.getPacient_id()) + "|" +
                String.valueOf(body.getCity_id());

        Log.d("TEST", "write#" + keys + "#");
        SingletoneData.getInstance().getMap().put(keys, data);
    }

    public static ArrayList<Integer> readHashMap(String methodName, QuickBody body) {
        ArrayList<Integer> dataList;

        String keys = methodName + "|" +
                String.valueOf(body.getPacient_id()) + "|" +
                String.valueOf(body.getCity_id());

        Log.d("TEST", "read#" + keys + "#");
        dataList = SingletoneData.getInstance().getMap().get(keys);
        if (dataList != null && dataList.size() > 0)
            return dataList;

        return null;
    }

    public static String hmacSha256(String msg, String key)
    {
        try {
            final String type = "HmacSHA256";
            // Key and message are encoded with the platform default charset through getBytes().
            SecretKeySpec signingKey = new SecretKeySpec(key.getBytes(), type);
            Mac mac = Mac.getInstance(type);
            mac.init(signingKey);
            return bytesToHex(mac.doFinal(msg.getBytes()));
        } catch (Exception ignored) {
        }
        return "";
    }

    /**
     * Writes two lowercase hex characters per byte, high nibble first, so a 32-byte HMAC becomes
     * 64 characters.
     */
    private static String bytesToHex(byte[] bytes) {
        final char[] hexArray = "0123456789abcdef".toCharArray();
        char[] hexChars = new char[bytes.length * 2];
        int v;
        for (int j = 0; j < bytes.length; j++) {
            // Masking with 0xFF turns negative bytes into 0..255 before indexing: byte -1 becomes
            // 255, giving "ff", and 10 gives "0a".
            v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Takes epoch milliseconds and formats them in the default time zone and locale. The year is
     * included only when at least one full year has passed; a message 13 months old shows the year
     * and one 11 months old does not. A future time counts as negative years, so it shows no year.
     */
    public static String getMessageTimeString(Long utcMessageTime){
        DateTime messageTime = new DateTime(utcMessageTime);
        DateTime current = DateTime.now();

        Years years = Years.yearsBetween(messageTime, current);

        DateTimeFormatter formatter;
        if (years.getYears()>=1){
            formatter =  DateTimeFormat.forPattern("EE, dd MMM yyy, HH:mm");
        }
        else{
            formatter =  DateTimeFormat.forPattern("EE, dd MMM, HH:mm");
        }

        return formatter.print(messageTime);
    }

}
