// Stand-in for the remote cell-location service (stubs/, see README): a small HTTP server on
// loopback that reads a lookup in the binary format that CellInfoUtils writes, finds the cell in
// the table cells.tsv shipped beside it, and answers in the format that CellInfoUtils parses:
// error code 0 and the coordinates in millionths of a degree, or error code 1 for an unknown cell.
package cellservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class CellLocationServer {
    private final HttpServer server;
    /** Key "mcc mnc lac cid" to {latitude, longitude}. */
    private final Map<String, double[]> cells = new HashMap<>();

    public CellLocationServer() throws IOException {
        try (BufferedReader table = new BufferedReader(new InputStreamReader(
                CellLocationServer.class.getResourceAsStream("cells.tsv"), StandardCharsets.UTF_8))) {
            for (String line; (line = table.readLine()) != null; ) {
                String[] f = line.trim().split("\\s+");
                if (f.length < 6 || f[0].startsWith("#")) continue;
                cells.put(f[0] + " " + f[1] + " " + f[2] + " " + f[3],
                        new double[] {Double.parseDouble(f[4]), Double.parseDouble(f[5])});
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/glm/mmap", this::lookup);
        server.start();
    }

    /** The address to set as the lookup's address. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/glm/mmap";
    }

    public void stop() {
        server.stop(0);
    }

    private void lookup(HttpExchange exchange) throws IOException {
        DataInputStream in = new DataInputStream(exchange.getRequestBody());
        // Header: version, session, three shorts, request type, two ints, cell count, empty string.
        in.readShort();
        in.readLong();
        in.readShort();
        in.readShort();
        in.readShort();
        in.readByte();
        in.readInt();
        in.readInt();
        in.readInt();
        in.readUTF();
        int cid = in.readInt();
        int lac = in.readInt();
        int mnc = in.readInt();
        int mcc = in.readInt();
        double[] cell = cells.get(mcc + " " + mnc + " " + lac + " " + cid);

        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(body);
        out.writeShort(0);
        out.writeByte(0);
        out.writeInt(cell == null ? 1 : 0);
        if (cell != null) {
            out.writeInt((int) Math.round(cell[0] * 1000000));
            out.writeInt((int) Math.round(cell[1] * 1000000));
            out.writeInt(0);
            out.writeInt(0);
            out.writeUTF("");
        }
        exchange.sendResponseHeaders(200, body.size());
        try (OutputStream response = exchange.getResponseBody()) {
            response.write(body.toByteArray());
        }
    }
}
