/*
 * Stand-in for the SDK's gateway (POST /gateway/offline-aadhaar/<transaction id>): opens the
 * base64 zip of the upload, reads the e-KYC XML inside and answers what it read, with
 * transaction_status 5, or 21 and face_match "Y" when started with face match on. A share code
 * that is not 4 digits, or a file that is not a zip holding an XML, gets a 400 JSON error.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONObject;
import org.w3c.dom.Element;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

public class Gateway implements HttpHandler {
    static final String PATH = "/gateway/offline-aadhaar/";
    private final boolean faceMatch;

    public Gateway(boolean faceMatch) {
        this.faceMatch = faceMatch;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String answer;
        int status = 400;
        try {
            JSONObject json = new JSONObject();
            JSONObject request = new JSONObject(new String(StubServers.readBody(exchange), StandardCharsets.UTF_8));
            if (!request.optString("share_code").matches("\\d{4}")) {
                json.put("error_code", "INVALID_SHARE_CODE").put("message", "The share code must be 4 digits.");
            } else {
                ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(request.getString("xml_file"))));
                ZipEntry entry = zip.getNextEntry();
                while (entry != null && !entry.getName().endsWith(".xml")) {
                    entry = zip.getNextEntry();
                }
                if (entry == null) {
                    json.put("error_code", "INVALID_FILE").put("message", "The file is not a zip holding an XML.");
                } else {
                    Element kyc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(zip).getDocumentElement();
                    String transactionId = exchange.getRequestURI().getPath().substring(PATH.length());
                    json.put("transaction_id", transactionId)
                            .put("transaction_status", faceMatch ? 21 : 5)
                            .put("face_match", faceMatch ? "Y" : "N")
                            .put("result", new JSONObject().put("file_name", entry.getName())
                                    .put("reference_id", kyc.getAttribute("referenceId"))
                                    .put("email", request.optString("email"))
                                    .put("phone", request.optString("phone")));
                    status = 200;
                }
            }
            answer = json.toString();
        } catch (Exception e) {
            answer = "{\"error_code\":\"BAD_REQUEST\",\"message\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
        }
        StubServers.send(exchange, status, "application/json", answer.getBytes(StandardCharsets.UTF_8));
    }
}
