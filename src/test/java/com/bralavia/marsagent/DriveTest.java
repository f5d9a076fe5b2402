/*
 * Tests of the Google Drive exchange, where every HTTP request from the Drive client is answered
 * from two maps in this class. answer dispatches on method and URL: POST opens a resumable upload
 * and remembers its metadata in pending, PUT completes it into drive, DELETE removes an entry,
 * alt=media returns stored content, and any other request is a file list query. The @Before method
 * installs this client and the folder ids before each test, and the tests then wait for drive to
 * reach the expected state.
 */
package com.bralavia.marsagent;

import android.content.DialogInterface;

import com.google.api.client.http.LowLevelHttpRequest;
import com.google.api.client.http.LowLevelHttpResponse;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.testing.http.MockHttpTransport;
import com.google.api.client.testing.http.MockLowLevelHttpRequest;
import com.google.api.client.testing.http.MockLowLevelHttpResponse;
import com.google.api.services.drive.Drive;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.bralavia.marsagent.DocumentsTest.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Google's servers and sign-in cannot be reached here: the Drive v3 client that sign-in would
 * build is given google-http-client's own testing transport over a small in-memory Drive.
 */
public class DriveTest extends AppTest {
    /** id -> {name, parent, content} */
    final Map<String, String[]> drive = new ConcurrentHashMap<>();
    /** resumable upload id -> {name, parent} */
    final Map<String, String[]> pending = new ConcurrentHashMap<>();
    MainActivity main;

    private LowLevelHttpResponse answer(String method, String url, String body) throws Exception {
        MockLowLevelHttpResponse response = new MockLowLevelHttpResponse().setContentType("application/json");
        // Captures the file id after /files/, up to the next slash or query string. It is used by
        // DELETE and media downloads.
        Matcher id = Pattern.compile("/files/([^/?]+)").matcher(url);
        if (method.equals("POST")) {
            // A POST body is the metadata JSON. Its name and first parent are kept until the
            // content arrives in the PUT.
            Matcher name = Pattern.compile("\"name\"\\s*:\\s*\"([^\"]+)\"").matcher(body);
            Matcher parent = Pattern.compile("\"parents\"\\s*:\\s*\\[\\s*\"([^\"]+)\"").matcher(body);
            name.find();
            parent.find();
            // Ids u0, u1, … come from pending's size. pending only grows here, so the ids stay
            // distinct.
            String upload = "u" + pending.size();
            pending.put(upload, new String[]{name.group(1), parent.group(1)});
            // The Location header tells the client where to PUT the file content next.
            return response.addHeader("Location", "https://www.googleapis.com/upload/drive/v3/files?upload_id=" + upload);
        }
        if (method.equals("PUT")) {
            // Takes the text after "upload_id=" (10 characters), e.g. u0, to find the metadata
            // that the POST stored.
            String[] meta = pending.get(url.substring(url.indexOf("upload_id=") + 10));
            // New ids run f1, f2, …, and each stores the name, parent and uploaded body together.
            String newId = "f" + (drive.size() + 1);
            drive.put(newId, new String[]{meta[0], meta[1], body});
            return response.setContent("{\"id\":\"" + newId + "\"}");
        }
        if (method.equals("DELETE")) {
            id.find();
            drive.remove(id.group(1));
            return response.setStatusCode(204);
        }
        if (url.contains("alt=media")) {
            id.find();
            return response.setContentType("text/xml").setContent(drive.get(id.group(1))[2]);
        }
        // The q parameter is cut at the next & and then URL-decoded, e.g. into 'home' in parents
        // and further clauses.
        String q = URLDecoder.decode(url.substring(url.indexOf("q=") + 2).split("&")[0], "UTF-8");
        StringBuilder files = new StringBuilder();
        for (Map.Entry<String, String[]> f : drive.entrySet()) {
            // A parents query matches a file whose parent id opens the query in quotes. Any other
            // query matches on name='…'.
            boolean hit = q.contains(" in parents") ? q.startsWith("'" + f.getValue()[1] + "'") : q.contains("name='" + f.getValue()[0] + "'");
            if (hit) files.append(files.length() > 0 ? "," : "").append("{\"id\":\"").append(f.getKey())
                    .append("\",\"name\":\"").append(f.getValue()[0]).append("\",\"mimeType\":\"text/xml\"}");
        }
        return response.setContent("{\"files\":[" + files + "]}");
    }

    /**
     * Runs before each test. The Drive client gets no request initializer, so requests carry no
     * credentials. Google Drive mode is switched on with home folder "home" and server folder
     * "srv".
     */
    @Before
    public void signedInToDrive() throws Exception {
        activatedBase();
        main = start();
        MockHttpTransport transport = new MockHttpTransport() {
            @Override
            public LowLevelHttpRequest buildRequest(String method, String url) {
                return new MockLowLevelHttpRequest(url) {
                    @Override
                    public LowLevelHttpResponse execute() throws java.io.IOException {
                        // execute may only throw IOException, so any other failure inside answer
                        // is wrapped in one.
                        try {
                            return answer(method, url, getContentAsString());
                        } catch (Exception e) {
                            throw new java.io.IOException(e);
                        }
                    }
                };
            }
        };
        Var.mDriveServiceHelper = new DriveServiceHelper(new Drive.Builder(transport, GsonFactory.getDefaultInstance(), null)
                .setApplicationName("MarsAgent Google диск").build());
        Var.dbHelper.SetMvl("", "BASENAME", "AGENT1");
        Var.dbHelper.SetMvl(Var.VarID(), "SERVERFOLDERID", "srv");
        Var.HomeFolderID = "home";
        Var.ServerFolderID = "srv";
        Var.isGoogleDrive = true;
    }

    @Test
    public void timerDownloadsHomeAndUploadsServerFiles() throws Exception {
        // in1 sits in the home folder while out waits in the local Server folder. The wait ends
        // once in1 is saved to Home, out is gone locally and drive holds one file. The assertions
        // then confirm that this file is the upload.
        drive.put("in1", new String[]{"AGENT1_in.xml", "home", "<Mars><FILETYPE>33</FILETYPE></Mars>"});
        File out = new File(mars, "Server/AGENT1_out_60.xml");
        ExchangeFilesTest.write(out, "<Mars/>");
        File in = new File(mars, "Home/AGENT1_in.xml");
        await(() -> in.exists() && !out.exists() && drive.size() == 1);
        assertEquals("<Mars><FILETYPE>33</FILETYPE></Mars>", new String(Files.readAllBytes(in.toPath()), StandardCharsets.UTF_8));
        String[] uploaded = drive.values().iterator().next();
        assertEquals("AGENT1_out_60.xml", uploaded[0]);
        assertEquals("srv", uploaded[1]);
        assertEquals("<Mars/>", uploaded[2]);
    }

    @Test
    public void stockRequestIsUploadedOncePerName() throws Exception {
        // The first request is uploaded as AGENT1_Query_13.xml with FILETYPE 13. A repeat is
        // refused by toast and uploads nothing, so drive still holds one file.
        main.onBtn_SqlClick(null);
        click(DialogInterface.BUTTON_POSITIVE);
        await(() -> "Запрос на получение остатков отправлен на сервер".equals(ShadowToast.getTextOfLatestToast()));
        String[] query = drive.values().iterator().next();
        assertEquals("AGENT1_Query_13.xml", query[0]);
        assertTrue(query[2], query[2].contains("<FILETYPE>13</FILETYPE>"));

        main.onBtn_SqlClick(null);
        click(DialogInterface.BUTTON_POSITIVE);
        await(() -> "Запрос ранее уже был отправлен.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, drive.size());
    }
}
