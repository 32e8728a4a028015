/*
 * Plays the update server on a local MockWebServer, serving zip packages that tests assemble in
 * memory. Every request passes through dispatch. It records the request, checks the login or
 * session id in its XML body and applies any forced failure. It then answers PackageList, Package
 * or AcknowledgeInstallation from the packages map. Tests fill packages with add before the app
 * asks, and read requests and acknowledged afterwards.
 */
package com.syrotec.android.updater;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * Answers as the update server does, from packages the test builds, and checks what the app sends.
 */
public class UpdateServer extends Dispatcher {
    public final MockWebServer web = new MockWebServer();
    /** platform to package id to zip bytes, in list order. */
    public final Map<String, Map<String, byte[]>> packages = new LinkedHashMap<>();
    /**
     * InstalledPackageFileName of each acknowledgement, in arrival order.
     */
    public final List<String> acknowledged = new ArrayList<>();
    /**
     * Each call as its method name, a space and the raw request body, in arrival order.
     */
    public final List<String> requests = new ArrayList<>();
    public String login = "demo";
    public String password = "secret";
    /**
     * Once set, requests are accepted by this session id alone and login and password are no
     * longer checked.
     */
    public String sessionId;
    /** When set, every call of that name ("PackageList", "Package", "AcknowledgeInstallation") gets it. */
    public final Map<String, MockResponse> failures = new LinkedHashMap<>();

    public UpdateServer() throws IOException {
        web.setDispatcher(this);
        // Starting binds a free local port, which baseUrl reports.
        web.start();
    }

    public String baseUrl() {
        // No trailing slash is added here.
        return "http://127.0.0.1:" + web.getPort();
    }

    /** Adds a package of that platform; files are name, text pairs, _package.xml among them. */
    public void add(String platform, String id, String... files) throws IOException {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            // Entries are written in the order given; an odd count of strings makes the last name
            // index past the end of the array.
            for (int i = 0; i < files.length; i += 2) {
                out.putNextEntry(new ZipEntry(files[i]));
                out.write(files[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        // Adding an id again replaces its bytes but keeps its place in the list.
        packages.computeIfAbsent(platform, p -> new LinkedHashMap<>()).put(id, zip.toByteArray());
    }

    public static String packageXml(String... actions) {
        return "<Package><Actions>" + String.join("", actions) + "</Actions></Package>";
    }

    public static String action(String type, String source, String destination) {
        return "<Action Type=\"" + type + "\" Platform=\"Android\"><Source>" + source + "</Source><Destination>"
                + destination + "</Destination></Action>";
    }

    /**
     * Synchronized, as MockWebServer can call the dispatcher from more than one thread.
     */
    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        String body = request.getBody().readUtf8();
        // The method is the last path segment, e.g. /Updater/UpdaterService.svc/PackageList gives
        // PackageList.
        String method = request.getPath().substring(request.getPath().lastIndexOf('/') + 1);
        requests.add(method + " " + body);
        boolean known = sessionId != null ? sessionId.equals(tag(body, "sessionId"))
                : login.equals(tag(body, "login")) && password.equals(tag(body, "password"));
        if (!known) {
            return new MockResponse().setStatus("HTTP/1.1 401 SyrotecSfaAuthenticationFailed");
        }
        // Checked after sign-in, so a forced failure never hides a 401.
        if (failures.containsKey(method)) {
            return failures.get(method);
        }
        switch (method) {
            case "PackageList":
                StringBuilder list = new StringBuilder("<ArrayOfPackages xmlns=\"http://schemas.updater.example/2012/07/Updater\">");
                String platform = tag(body, "platform");
                // An unknown platform gives an empty list; each package's description repeats its
                // id and its size is the zip's byte count, e.g. a 130-byte zip gives
                // <Size>130</Size>.
                packages.getOrDefault(platform, new LinkedHashMap<>()).forEach((id, zip) -> list.append("<Package><Id>").append(id)
                        .append("</Id><Description>").append(id).append("</Description><Size>").append(zip.length)
                        .append("</Size><Platform>").append(platform).append("</Platform><Type>Full</Type></Package>"));
                return new MockResponse().setBody(list.append("</ArrayOfPackages>").toString());
            case "Package":
                byte[] zip = packages.getOrDefault(tag(body, "platform"), new LinkedHashMap<>()).get(tag(body, "packageId"));
                // A package id not listed for that platform, or an unknown platform, gets 404.
                return zip == null ? new MockResponse().setResponseCode(404) : new MockResponse().setBody(new Buffer().write(zip));
            case "AcknowledgeInstallation":
                acknowledged.add(tag(body, "InstalledPackageFileName"));
                return new MockResponse().setBody("<boolean xmlns=\"http://schemas.microsoft.com/2003/10/Serialization/\">true</boolean>");
            default:
                return new MockResponse().setResponseCode(404);
        }
    }

    /**
     * Takes the text of the first element with exactly that name and no attributes, on one line,
     * lazily up to its closing tag; returns null if there is none.
     */
    private static String tag(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">").matcher(xml);
        return m.find() ? m.group(1) : null;
    }
}
