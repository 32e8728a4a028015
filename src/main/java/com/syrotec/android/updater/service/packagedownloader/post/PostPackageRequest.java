/*
 * Describes the XML body that requests one package, written with Simple XML as a GetPackage root
 * whose children follow the @Order sequence. Login and password or a session id identify the
 * caller and are optional, while platform and packageId are required. All fields are final, so an
 * instance cannot change once built. PostMethodPackageDownloader gets one from a factory, given
 * the package id and platform, and posts it unchanged.
 */
package com.syrotec.android.updater.service.packagedownloader.post;

import com.syrotec.android.updater.model.PackageInfo;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

@Order(elements = {"login", "password", "sessionId", "platform", "packageId"})
@Root(name = "GetPackage")
public class PostPackageRequest {
    public static final String METHOD_NAME = "Package";
    @Attribute(name = "xmlns")
    static final String XMLNS = "http://schemas.updater.example/2012/07/Updater";

    @Element(name = "login", required = false)
    private final String hamiltonLogin;

    @Element(name = "password", required = false)
    private final String hamiltonPassword;

    @Element(name = "sessionId", required = false)
    private final String sessionId;

    @Element(name = "platform")
    private final PackageInfo.Platform platform;

    // The same id that the downloader also uses as the local file name.
    @Element(name = "packageId")
    private final String packageId;

    // Any of the three identity arguments may be null; being optional, a null one is left out of
    // the written XML.
    public PostPackageRequest(String hamiltonLogin, String hamiltonPassword, String sessionId, PackageInfo.Platform platform, String packageId) {
        this.hamiltonLogin = hamiltonLogin;
        this.hamiltonPassword = hamiltonPassword;
        this.sessionId = sessionId;
        this.platform = platform;
        this.packageId = packageId;
    }

    public String getHamiltonLogin() {
        return hamiltonLogin;
    }

    public String getHamiltonPassword() {
        return hamiltonPassword;
    }

    public String getPackageId() {
        return packageId;
    }

    public PackageInfo.Platform getPlatform() {
        return platform;
    }

    public String getSessionId() {
        return sessionId;
    }
}
