/*
 * Describes the XML body that asks for a package list, written with Simple XML as a GetPackageList
 * root with its children in the @Order sequence. Either login and password or a session id
 * identify the caller; these are optional, and null ones are omitted. Platform is required, and
 * ANDROID_PLATFORM and GLOBAL_CONFIG are the values defined for it here.
 */
package com.syrotec.android.updater.service.packagedownloader.post;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

@Order(elements = {"login", "password", "sessionId", "platform"})
@Root(name = "GetPackageList")
public class PostPackageListRequest {
    public static final String ANDROID_PLATFORM = "android";
    public static final String GLOBAL_CONFIG = "globalCfg";
    public static final String METHOD_NAME = "PackageList";
    @Attribute(name = "xmlns")
    static final String XMLNS = "http://schemas.updater.example/2012/07/Updater";

    @Element(name = "login", required = false)
    private String hamiltonLogin;

    @Element(name = "password", required = false)
    private String hamiltonPassword;

    @Element(name = "sessionId", required = false)
    private String sessionId;

    @Element(name = "platform")
    private String platform;

    // Delegates with every field null, including the required platform.
    public PostPackageListRequest() {
        this(null, null, null, null);
    }

    // The arguments follow the order of the @Order list: login, password, session id, platform.
    public PostPackageListRequest(String hamiltonLogin, String hamiltonPassword, String sessionId, String platform) {
        this.hamiltonLogin = hamiltonLogin;
        this.hamiltonPassword = hamiltonPassword;
        this.sessionId = sessionId;
        this.platform = platform;
    }

    public String getHamiltonLogin() {
        return hamiltonLogin;
    }

    public String getHamiltonPassword() {
        return hamiltonPassword;
    }

    public String getPlatform() {
        return platform;
    }

    public String getSessionId() {
        return sessionId;
    }
}
