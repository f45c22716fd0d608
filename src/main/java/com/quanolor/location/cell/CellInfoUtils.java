/*
 * Turns Android telephony cell data into React Native maps and resolves one cell to coordinates
 * over HTTP. putCellInfos and putCellLocation read the platform's cell objects and fill one map
 * per cell with type, registered, cid, lac, mcc, mnc and an optional tag. Each map is pushed to
 * the destination array only if isValidCell accepts it. requestLocation packs a cell's four
 * numbers with buildRequest, posts them to the lookup service, decodes the reply with
 * parseResponse and reports through a CellLocationListener. The methods are static and keep no
 * shared state.
 */
package com.quanolor.location.cell;

import android.os.Build;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellLocation;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;
import android.util.Pair;

import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class CellInfoUtils {


    /**
     * On success onLocation gets the latitude first and the longitude second, and failures,
     * including an unparsable reply, go to onError. Both run on the thread that called
     * requestLocation, because the request is made synchronously.
     */
    public interface CellLocationListener {
        void onLocation(Pair<Double, Double> location);
        void onError(Exception e);
    }

    /**
     * System property holding the cell lookup service's address; unset, the public service is used.
     */
    public static final String LOOKUP_URL_PROPERTY = "excalibur.cellLookupUrl";

    /**
     * Performs the whole exchange synchronously, so it must be called off the main thread, where
     * Android rejects network I/O.
     */
    public static void requestLocation (
            int cid, int lac, int mcc, int mnc,
            CellLocationListener listener
    ) {
        HttpURLConnection urlConnection = null;
        try {
            byte[] body = buildRequest(cid, lac, mcc, mnc);

            // The system property replaces the endpoint when it is set; otherwise the built-in
            // default is used.
            URL url = new URL(System.getProperty(LOOKUP_URL_PROPERTY, "https://www.google.com/glm/mmap"));
            urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            // Ten seconds to read and fifteen to connect; exceeding either raises
            // SocketTimeoutException, an IOException, which ends at onError.
            urlConnection.setReadTimeout(10000);
            urlConnection.setConnectTimeout(15000);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/binary");
            urlConnection.setRequestProperty("Content-Length", String.valueOf(body.length));
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);

            // Closing the output stream completes the request body before the response code is
            // requested.
            OutputStream out = urlConnection.getOutputStream();
            out.write(body);
            out.close();

            int responseCode = urlConnection.getResponseCode();
            ByteArrayOutputStream response = new ByteArrayOutputStream();

            // Only a 200 reply is read. Any other status leaves response empty, so parseResponse
            // returns null and the listener receives the parsing_error exception.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream in = urlConnection.getInputStream();
                byte buffer[] = new byte[1024];
                // Copies the reply in 1024-byte chunks until read returns -1 at the end of the
                // stream.
                for (int len; (len = in.read(buffer)) != -1; ) {
                    response.write(buffer, 0, len);
                }
                response.flush();
            }

            urlConnection.connect();

            Pair<Double, Double> location = parseResponse(response.toByteArray());
            // A null pair, from a nonzero server status or a short reply, is turned into an
            // exception so it reaches onError like any other failure.
            if (location != null && location.first != null && location.second != null) {
                listener.onLocation(location);
            } else {
                throw new Exception("parsing_error");
            }

        } catch (IOException e) {
            listener.onError(e);
        } catch (Exception e) {
            listener.onError(e);
        } finally {
            // Runs on success and failure alike, so the connection is released on every path.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }


    // Builds the binary request body for the cell lookup service.
    private static byte[] buildRequest(int cid, int lac, int mcc, int mnc) throws IOException {
        ByteArrayOutputStream buffer = null;
        DataOutputStream output = null;
        try {
            buffer = new ByteArrayOutputStream();
            output = new DataOutputStream(buffer);

            // The count field depends only on cid: a cid of 70000 gives 5, while 65536 or below,
            // for example 1234, gives 3.
            int count = cid > 65536 ? 5 : 3;

            // DataOutputStream writes each value big-endian at its exact width, so the order and
            // the short, long, byte and int choices fix the byte layout sent; reordering a line or
            // changing a type changes the message.
            output.writeShort(14);
            output.writeLong(0);
            output.writeShort(0);
            output.writeShort(0);
            output.writeShort(0);
            output.writeByte(27);
            output.writeInt(0);
            output.writeInt(0);
            output.writeInt(count);
            output.writeUTF("");

            // Cell fields are written as cid, lac, mnc, mcc, which is not the parameter order.
            output.writeInt(cid);
            output.writeInt(lac);
            output.writeInt(mnc);
            output.writeInt(mcc);
            output.writeInt(0);
            output.writeInt(0);
            output.flush();
            buffer.flush();

            // toByteArray returns a copy, so the array stays valid after the streams are closed.
            byte[] bytes = buffer.toByteArray();

            buffer.close();
            output.close();
            return bytes;
        } finally {
            // Closing here covers a write that throws before the closes above; closing a
            // ByteArrayOutputStream again has no effect.
            if (buffer != null) buffer.close();
            if (output != null) output.close();
        }
    }

    // Reads a status code and, on success, latitude/longitude in millionths of a degree.
    private static Pair<Double, Double> parseResponse(byte[] bytes) {
        // Stays null unless every field below is read, so both a nonzero status and a truncated
        // reply yield null.
        Pair<Double, Double> result = null;
        try {
            ByteArrayInputStream buffer = new ByteArrayInputStream(bytes);
            DataInputStream in = new DataInputStream(buffer);

            // The leading short and byte are read only to move past them; their values are not
            // checked.
            in.readShort();
            in.readByte();
            int errorCode = in.readInt();
            if (errorCode == 0) {
                // For example, 48856614 becomes 48.856614 and -2352222 becomes -2.352222.
                double lat = in.readInt() / 1000000.0D;
                double lng = in.readInt() / 1000000.0D;
                // The two trailing ints and the string are read and discarded. If the reply ends
                // before them, the read throws and the method returns null even though lat and lng
                // were already decoded.
                in.readInt();
                in.readInt();
                in.readUTF();
                result = new Pair<>(lat, lng);
            }
            buffer.close();
            in.close();
        } catch (IOException e) {
            // ignored, returns null
        }
        return result;
    }


    /**
     * Appends one map to dst for each GSM, CDMA, LTE or WCDMA cell in the list; other CellInfo
     * subclasses and cells that isValidCell rejects are skipped without error. It throws before
     * touching dst when the list is null or the platform is older than API 17.
     */
    public static void putCellInfos(List<CellInfo> cellInfoList, WritableArray dst, String tag) throws Exception {
        int apiLevel = Build.VERSION.SDK_INT;
        if (cellInfoList == null) {
            throw new Exception("null_cell_info_list");
        } else if (apiLevel < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            throw new Exception("old_api");
        } else {
            for (CellInfo info : cellInfoList) {
                // Each branch maps its technology's identifiers onto the shared keys; for GSM, cid
                // and lac come straight from the identity.
                if (info instanceof CellInfoGsm) {
                    CellIdentityGsm identityGsm = ((CellInfoGsm) info).getCellIdentity();
                    WritableMap map = new WritableNativeMap();
                    map.putString("type", "gsm");
                    map.putBoolean("registered", info.isRegistered());
                    map.putInt("cid", identityGsm.getCid());
                    map.putInt("lac", identityGsm.getLac());
                    map.putInt("mcc", identityGsm.getMcc());
                    map.putInt("mnc", identityGsm.getMnc());
                    if (tag != null && !tag.isEmpty()) {
                        map.putString("tag", tag);
                    }
                    if (isValidCell(map)) dst.pushMap(map);
                }
                else if (info instanceof CellInfoCdma) {
                    CellIdentityCdma identityCdma = ((CellInfoCdma) info).getCellIdentity();
                    WritableMap map = new WritableNativeMap();
                    map.putString("type", "cdma");
                    map.putBoolean("registered", info.isRegistered());
                    // Base station id fills cid, network id fills lac and system id fills mnc.
                    // Because mcc is fixed at 0 rather than left unavailable, isValidCell can
                    // still accept the map.
                    map.putInt("cid", identityCdma.getBasestationId());
                    map.putInt("lac", identityCdma.getNetworkId());
                    map.putInt("mcc", 0); // not provided by method
                    map.putInt("mnc", identityCdma.getSystemId());
                    if (tag != null && !tag.isEmpty()) {
                        map.putString("tag", tag);
                    }
                    if (isValidCell(map)) dst.pushMap(map);
                }
                else if (info instanceof CellInfoLte) {
                    CellIdentityLte identityLte = ((CellInfoLte) info).getCellIdentity();
                    WritableMap map = new WritableNativeMap();
                    map.putString("type", "lte");
                    map.putBoolean("registered", info.isRegistered());
                    // LTE supplies the cell identity and tracking area code in place of cid and
                    // lac.
                    map.putInt("cid", identityLte.getCi());
                    map.putInt("lac", identityLte.getTac());
                    map.putInt("mcc", identityLte.getMcc());
                    map.putInt("mnc", identityLte.getMnc());
                    if (tag != null && !tag.isEmpty()) {
                        map.putString("tag", tag);
                    }
                    if (isValidCell(map)) dst.pushMap(map);
                }
                else if (apiLevel >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    if (info instanceof CellInfoWcdma) {
                        CellIdentityWcdma identityWcdma = ((CellInfoWcdma) info).getCellIdentity();
                        WritableMap map = new WritableNativeMap();
                        map.putString("type", "wcdma");
                        map.putBoolean("registered", info.isRegistered());
                        map.putInt("cid", identityWcdma.getCid());
                        map.putInt("lac", identityWcdma.getLac());
                        map.putInt("mcc", identityWcdma.getMcc());
                        map.putInt("mnc", identityWcdma.getMnc());
                        if (tag != null && !tag.isEmpty()) {
                            map.putString("tag", tag);
                        }
                        if (isValidCell(map)) dst.pushMap(map);
                    }
                }
            }
        }
    }

    /**
     * Pushes at most one map. Its mcc and mnc come from the operator string, not from the location
     * object.
     */
    public static void putCellLocation(String operator, CellLocation location, WritableArray dst, String tag) throws Exception {
        if (TextUtils.isEmpty(operator)) {
            throw new Exception("error_no_network_operator");
        } else {
            // The operator code is split after three characters: 310260 gives mcc 310 and mnc 260,
            // and 23415 gives 234 and 15. A shorter code throws StringIndexOutOfBoundsException.
            // Exactly three characters, or any non-digit, throws NumberFormatException. Either
            // reaches the caller.
            int mcc = Integer.parseInt(operator.substring(0, 3));
            int mnc = Integer.parseInt(operator.substring(3));
            WritableMap map = new WritableNativeMap();

            // A location of any other type, or null, leaves dst unchanged.
            if (location instanceof CdmaCellLocation) {
                CdmaCellLocation cdmaLocation = (CdmaCellLocation) location;
                map.putString("type", "cdma");
                // A CellLocation carries no registration flag, so registered is set to true.
                map.putBoolean("registered", true);
                map.putInt("cid", cdmaLocation.getBaseStationId());
                map.putInt("lac", cdmaLocation.getNetworkId());
                map.putInt("mcc", mcc);
                map.putInt("mnc", mnc);
                if (tag != null && !tag.isEmpty()) {
                    map.putString("tag", tag);
                }
                if (isValidCell(map)) dst.pushMap(map);
            }
            else if (location instanceof GsmCellLocation) {
                GsmCellLocation gsmLocation = (GsmCellLocation) location;
                map.putString("type", "gsm");
                map.putBoolean("registered", true);
                map.putInt("cid", gsmLocation.getCid());
                map.putInt("lac", gsmLocation.getLac());
                map.putInt("mcc", mcc);
                map.putInt("mnc", mnc);
                if (tag != null && !tag.isEmpty()) {
                    map.putString("tag", tag);
                }
                if (isValidCell(map)) dst.pushMap(map);
            }
        }
    }

    /**
     * Integer.MAX_VALUE is the platform's marker for an unavailable identity field, so a missing
     * key or any such value rejects the map. The registered and tag keys are not checked.
     */
    public static boolean isValidCell(WritableMap map) {
        return map != null
                && map.hasKey("type")
                && map.hasKey("cid") && map.getInt("cid") != Integer.MAX_VALUE
                && map.hasKey("lac") && map.getInt("lac") != Integer.MAX_VALUE
                && map.hasKey("mcc") && map.getInt("mcc") != Integer.MAX_VALUE
                && map.hasKey("mnc") && map.getInt("mnc") != Integer.MAX_VALUE;
    }
}
