/*
 * Stand-in for the resident site's offline-KYC download (POST /offline-kyc). The form's OTP step
 * (task=valOtp with a 4-digit share code and a 6-digit OTP) gets a zip holding an e-KYC XML
 * built from the request; anything else gets the site's error page.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Any 4-digit share code and 6-digit OTP pass without further checks, and the share code is not
 * used: the zip is not locked with it and its XML has no signature, unlike the real site's
 * download.
 */
public class ResidentSite implements HttpHandler {
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(StubServers.readBody(exchange), StandardCharsets.UTF_8).split("&")) {
            String[] keyValue = pair.split("=", 2);
            form.put(URLDecoder.decode(keyValue[0], "UTF-8"), keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
        }
        String shareCode = form.getOrDefault("zipcode", "");
        if (!"POST".equals(exchange.getRequestMethod()) || !"valOtp".equals(form.get("task"))
                || !shareCode.matches("\\d{4}") || !form.getOrDefault("totp", "").matches("\\d{6}")) {
            String page = "<html><body><div class=\"alert-message\">Please enter a valid OTP and share code.</div></body></html>";
            StubServers.send(exchange, 200, "text/html", page.getBytes(StandardCharsets.UTF_8));
            return;
        }
        String referenceId = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<OfflinePaperlessKyc referenceId=\"" + referenceId
                + "\"><UidData><Poi name=\"Resident\"/></UidData></OfflinePaperlessKyc>\n";
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("offlineaadhaar" + referenceId + ".xml"));
            out.write(xml.getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=offlineaadhaar" + referenceId + ".zip");
        StubServers.send(exchange, 200, "application/zip", zip.toByteArray());
    }
}
