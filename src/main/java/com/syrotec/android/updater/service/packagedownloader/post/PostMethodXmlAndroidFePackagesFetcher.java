/*
 * Fetches the list of available packages by posting two XML request bodies to the same URI: the
 * one stored as the global-config request first, then the Android-platform request. Each response
 * body is parsed with Simple XML into a PackagesInfo, and the two results are combined into one.
 * Parse and network failures become FetchingPackagesInfoException or one of two unauthorized
 * exceptions, and the HTTP status is kept when there is one.
 */
package com.syrotec.android.updater.service.packagedownloader.post;

import com.syrotec.android.updater.model.PackagesInfo;
import com.syrotec.android.updater.networkservice.AndroidWebService;
import com.syrotec.android.updater.networkservice.HttpMethod;
import com.syrotec.android.updater.networkservice.HttpStatus;
import com.syrotec.android.updater.networkservice.NetworkIOException;
import com.syrotec.android.updater.networkservice.NetworkStatusException;
import com.syrotec.android.updater.service.creator.AbstractAuthorizedPostUpdaterCreator;
import com.syrotec.android.updater.service.packagedownloader.AndroidFePackagesInfoFetcher;

import java.net.URI;
import java.util.HashMap;

import okhttp3.Response;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class PostMethodXmlAndroidFePackagesFetcher implements AndroidFePackagesInfoFetcher {

    private final AbstractAuthorizedPostUpdaterCreator.AndroidWebServiceFactory androidWebServiceFactory;

    /**
     * Both request bodies are built outside this class and reused unchanged on every fetch.
     */
    private final PostPackageListRequest globalConfigRequestEntity;
    private final PostPackageListRequest androidPlatformRequestEntity;

    private final URI uri;

    public PostMethodXmlAndroidFePackagesFetcher(final AbstractAuthorizedPostUpdaterCreator.AndroidWebServiceFactory androidWebServiceFactory,
                                                  final PostPackageListRequest globalConfigRequestEntity,
                                                 final PostPackageListRequest androidPlatformRequestEntity,
                                                 final URI uri) {
        this.androidWebServiceFactory = androidWebServiceFactory;
        this.globalConfigRequestEntity = globalConfigRequestEntity;
        this.androidPlatformRequestEntity = androidPlatformRequestEntity;
        this.uri = uri;
    }

    /**
     * @throws FetchingPackagesInfoException
     */
    @Override
    public PackagesInfo fetchPackagesInfo() {
        final AndroidWebService androidWebService = androidWebServiceFactory.createOrGetWebService();
        try {

            // Both requests are sent before either body is read. If the first one throws a network
            // exception, the second is never sent.
            Response globalConfigResponse = androidWebService.exchange(uri.toString(), HttpMethod.POST, null, globalConfigRequestEntity,  new HashMap<>());
            Response androidPlatformResponse = androidWebService.exchange(uri.toString(), HttpMethod.POST, null, androidPlatformRequestEntity,  new HashMap<>());

            try {
                // A new Persister is created on each call. Any parse error, including a body that
                // does not match PackagesInfo, ends up as FetchingPackagesInfoException with no
                // status code.
                final Serializer xmlSerializer = new Persister();
                final PackagesInfo globalConfigPackages = xmlSerializer.read(PackagesInfo.class, globalConfigResponse.body().charStream());
                final PackagesInfo androidPlatformPackages = xmlSerializer.read(PackagesInfo.class, androidPlatformResponse.body().charStream());
                // The constructor receives the global-config result first and the Android-platform
                // result second.
                return new PackagesInfo(globalConfigPackages, androidPlatformPackages);
            } catch (Exception e) {
                throw new FetchingPackagesInfoException(e, null);
            }
        } catch (final NetworkStatusException e) {
            final HttpStatus statusCode = e.getStatusCode();
            // A 401 is split by its status text. The exact text compared below selects the more
            // specific exception; any other text, including null, selects the general unauthorized
            // one.
            if (statusCode == HttpStatus.UNAUTHORIZED) {
                if ("SyrotecSfaAuthenticationFailed".equals(e.getStatusText())) {
                    throw new UnauthorizedFetchingPackagesInfoDueToNotAcceptedSyrotecSfaCredentialsException(e);
                } else {
                    throw new UnauthorizedFetchingPackagesInfoException(e);
                }
            } else {
                // Statuses other than 401 are passed on with their code so callers can inspect it.
                throw new FetchingPackagesInfoException(e, statusCode);
            }
        } catch (NetworkIOException e) {
            // I/O failures that have no HTTP status carry null in place of a code.
            throw new FetchingPackagesInfoException(e, null);
        }
    }
}
