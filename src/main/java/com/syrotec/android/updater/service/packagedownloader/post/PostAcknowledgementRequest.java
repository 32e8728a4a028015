/*
 * Describes the XML body that acknowledges a package installation, written with Simple XML as an
 * AcknowledgeInstallation root whose children follow the @Order list. A request identifies the
 * caller either by login and password or by session id, depending on which constructor builds it.
 * The unused fields stay null and, being optional, are left out of the written XML. The nested
 * InstallationResult carries the installed package file name and the installation date as strings.
 */
package com.syrotec.android.updater.service.packagedownloader.post;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

@Order(elements = {"login", "password", "sessionId", "installationResult"})
@Root(name = "AcknowledgeInstallation")
public class PostAcknowledgementRequest {
    @Attribute(name = "xmlns")
    static final String XMLNS = "http://schemas.updater.example/2012/07/Updater";

    @Element(name = "login", required = false)
    private String hamiltonLogin;

    @Element(name = "password", required = false)
    private String hamiltonPassword;

    @Element(name = "installationResult")
    private InstallationResult installationResult;

    @Element(name = "sessionId", required = false)
    private String sessionId;

    // Credential form: sessionId is set to null, so only login and password identify the caller.
    public PostAcknowledgementRequest(String hamiltonLogin, String hamiltonPassword, InstallationResult installationResult) {
        this.hamiltonLogin = hamiltonLogin;
        this.hamiltonPassword = hamiltonPassword;
        this.installationResult = installationResult;
        this.sessionId = null;
    }

    // Session form: both credential fields are null and only the session id is written.
    public PostAcknowledgementRequest(String sessionId, InstallationResult installationResult) {
        this.hamiltonLogin = null;
        this.hamiltonPassword = null;
        this.installationResult = installationResult;
        this.sessionId = sessionId;
    }

    public static class InstallationResult {

        @Element(name = "InstalledPackageFileName")
        private String installedPackageFileName;

        /**
         * Kept as a String, so its format is whatever the caller passes in.
         */
        @Element(name = "InstallationDate")
        private String installationDate;

        public InstallationResult(String installedPackageFileName, String installationDate) {
            this.installedPackageFileName = installedPackageFileName;
            this.installationDate = installationDate;
        }
    }
}
