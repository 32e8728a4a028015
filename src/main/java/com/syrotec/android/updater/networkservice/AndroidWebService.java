/*
 * Performs HTTP calls to the update server through OkHttp, optionally presenting a client
 * certificate taken from the Android KeyChain. initialize must run first: it reads the settings,
 * builds the TLS setup and a client that answers authentication challenges with basic credentials,
 * and then publishes the client and server address together under the instance lock. exchange and
 * execute each build a request. Unless the caller set a Content-Type, writeBodyToOutputStream
 * serializes an object body to XML, and the call runs synchronously. exchange also appends
 * URL-encoded query parameters via expandUri and turns any non-200 status into
 * NetworkStatusException.
 */
package com.syrotec.android.updater.networkservice;

import android.content.Context;
import android.security.KeyChain;

import com.syrotec.android.updater.UpdaterApplication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Credentials;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class AndroidWebService implements WebService
{
	private static final Pattern NAMES_PATTERN = Pattern.compile("\\{([^/]+?)\\}");
	/**
	 * Key store type used to hold the KeyChain key and chain in memory; nothing is read from a
	 * file.
	 */
	public static final String CERTIFICATE_TYPE = "PKCS12";

	private final Context context;
	/**
	 * Credentials and client identity captured by initialize. The authenticator reads login and
	 * password from these fields when a challenge arrives, so they stay null until initialize has
	 * run.
	 */
	private String login;
	private String password;
	private PrivateKey privateKey;
	private X509Certificate certificateChain[];
	private UpdaterApplication.UpdaterSettings settings;
	
	/**
	 * Both are set together under the lock at the end of initialize; a non-null client is what
	 * marks the service as initialized.
	 */
	private String serverAddress;		
	private OkHttpClient okHttpClient;
	

	public AndroidWebService(Context context, UpdaterApplication.UpdaterSettings settings)
	{
		this.context = context;
		this.settings = settings;
	}

	@Override
	public void initialize() throws WebServiceInitializationException
	{
		try
		{
			KeyStore keyStore = KeyStore.getInstance(CERTIFICATE_TYPE);
			String serverAddress = settings.getServerAddress();
			this.login = settings.getProxyUserName();
			this.password = settings.getProxyPassword();
			String proxyCertificateAlias = settings.getCertificateAlias();
			
			// The private key and chain are fetched only when an alias is configured. These
			// KeyChain calls block and must not run on the main thread.
			if (proxyCertificateAlias != null)
			{
				privateKey = KeyChain.getPrivateKey(context, proxyCertificateAlias);
				certificateChain = KeyChain.getCertificateChain(context, proxyCertificateAlias);
				// load(null, null) creates an empty in-memory store, which is required before
				// setKeyEntry is allowed.
				keyStore.load(null, null);
				
				// The entry is stored without a password, matching the null password passed to
				// keyManagerFactory.init below.
				keyStore.setKeyEntry(proxyCertificateAlias, privateKey, null, certificateChain);
			}

			SSLContext sslContext = SSLContext.getInstance("TLS");
			TrustManagerFactory trustManagerFactory =
					TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trustManagerFactory.init(keyStore);

			KeyManagerFactory keyManagerFactory =
					KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keyManagerFactory.init(keyStore, null);

			// The key managers supply the client certificate; null trust managers make the context
			// fall back to the platform's default trust.
			sslContext.init(keyManagerFactory.getKeyManagers(), null, null);

			SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

			// OkHttp's sslSocketFactory overload needs the X509TrustManager passed explicitly. The
			// first one found is used, and if none is found the builder keeps its default TLS
			// setup.
			X509TrustManager x509TrustManager = null;
			for (TrustManager trustManager : trustManagerFactory.getTrustManagers())
				if (trustManager instanceof X509TrustManager)
				{
					x509TrustManager = (X509TrustManager)trustManager;
					break;
				}

			OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();

			if (sslSocketFactory != null && x509TrustManager != null)
				clientBuilder.sslSocketFactory(sslSocketFactory, x509TrustManager);
			
			// OkHttp calls this on a 401 challenge. If the failed request already carried an
			// Authorization header, returning null stops the retries, so wrong credentials fail
			// once instead of looping.
			clientBuilder.authenticator((route, response) ->
			{
				if (response.request().header(HttpHeaders.AUTHORIZATION.getHeader()) != null)
					return null; 

				String credential = Credentials.basic(
						login,
						password);
				return response.request().newBuilder()
					.header(HttpHeaders.AUTHORIZATION.getHeader(), credential)
					.build();
			});
			
			clientBuilder.connectTimeout(settings.getConnectTimeoutInMs(), TimeUnit.MILLISECONDS);
			clientBuilder.readTimeout(settings.getReadTimeoutInMs(), TimeUnit.MILLISECONDS);
			
			// Publishing under the lock pairs with the synchronized initialization check in
			// exchange and execute.
			synchronized(this)
			{
				this.okHttpClient = clientBuilder.build();
				this.serverAddress = serverAddress;
			}
		}
		catch(Exception ex)
		{
			// Any setup failure, such as KeyChain or key store errors, is reported as the one
			// checked initialization exception.
			throw new WebServiceInitializationException(ex);
		}
	}

	@Override
	public String getServerAddress()
	{
		return serverAddress;
	}

	@Override
	public Response exchange(String resourceUri, HttpMethod method, Headers headers, Object body, Map<String, String> parameters) throws NetworkIOException, NetworkStatusException
	{
		// Throws the unchecked WebServiceNotInitializedException when initialize has not yet
		// succeeded.
		synchronized(this)
		{
			testWhetherWebServiceIsInitialized();
		}
		
		Request.Builder builder = new Request.Builder();
		boolean contentTypeHeaderSet = false;
		if (headers != null)
		{
			builder.headers(headers);
			// A caller-set Content-Type means the body is already a String to send as is;
			// otherwise it is serialized to XML.
			contentTypeHeaderSet = headers.get(HttpHeaders.CONTENT_TYPE.getHeader()) != null;
		}
		
		ByteArrayOutputStream body2Write = writeBodyToOutputStream(body, contentTypeHeaderSet, builder);
		
		// A null or empty body yields a request without a body. The null media type on RequestBody
		// leaves the content type to the header set earlier.
		if (body != null && body2Write.size() > 0)
			builder.method(method.getHttpMethod(),  RequestBody.create(null, body2Write.toByteArray()));
		else
			builder.method(method.getHttpMethod(),  null);
		
		// Query parameters are appended only here; execute uses resourceUri unchanged.
		builder.url(HttpUrl.parse(expandUri(resourceUri, parameters)));
		Request request = builder.build();
		
		try
		{
			Response response = okHttpClient.newCall(request).execute();
			// Any status other than 200 becomes NetworkStatusException carrying the body bytes, so
			// 204, for example, is also thrown. Only transport failures become NetworkIOException.
			if (response.code() != HttpStatus.OK.value())
				throw new NetworkStatusException(response.code(), response.message(), response.body().bytes());
			return response;
		}
		catch (IOException ex)
		{
			throw new NetworkIOException(ex);
		}
	}

	/**
	 * Works like exchange but has no query parameters and no status check. The raw response goes
	 * to the extractor whatever its code, and IOException propagates unwrapped.
	 */
	public <T> void execute(String resourceUri, HttpMethod method, Headers headers, Object body, ResponseExtractor<T> responseExtractor) throws IOException
	{
		synchronized(this)
		{
			testWhetherWebServiceIsInitialized();
		}

		Request.Builder builder = new Request.Builder();
		boolean contentTypeHeaderSet = false;
		if (headers != null)
		{
			builder.headers(headers);
			contentTypeHeaderSet = headers.get(HttpHeaders.CONTENT_TYPE.getHeader()) != null;
		}

		ByteArrayOutputStream body2Write = writeBodyToOutputStream(body, contentTypeHeaderSet, builder);

		if (body != null && body2Write.size() > 0)
			builder.url(resourceUri).method(method.getHttpMethod(),  RequestBody.create(null, body2Write.toByteArray()));
		else
			builder.url(resourceUri).method(method.getHttpMethod(),  null);

		Request request = builder.build();
		Response response = okHttpClient.newCall(request).execute();

		responseExtractor.extractData(response);
	}

	@Override
	public String getLogin()
	{
		return login;
	}
	
	@Override
	public String getPassword()
	{
		return password;
	}

	@Override
	public PrivateKey getPrivateKey()
	{
		return privateKey;
	}

	@Override
	public X509Certificate[] getCertificateChain()
	{
		return certificateChain;
	}

	private void testWhetherWebServiceIsInitialized()
	{
		if (okHttpClient == null)
			throw new WebServiceNotInitializedException();
	}
	
	/**
	 * Builds resourceUri?name=value&... in map iteration order. Only the values are form-encoded
	 * as UTF-8, and names are appended raw. Example: {q: "a b&c"} on "/list" gives
	 * "/list?q=a+b%26c". A null or empty map returns the URI unchanged.
	 */
	private String expandUri(String resourceUri, Map<String, String> parameters)
	{
		if (resourceUri == null)
			return null;
		
		if (parameters != null && !parameters.isEmpty())
		{
			// The size is only an initial capacity estimate; the builder grows as needed.
			StringBuilder uriBuilder = new StringBuilder(parameters.size() * 16);
			uriBuilder.append(resourceUri);
			uriBuilder.append("?");

			Set<Entry<String, String>> entries = parameters.entrySet();
			Iterator<Entry<String, String>> iter = entries.iterator();
			while(iter.hasNext())
			{
				Entry<String, String> e = iter.next();
				
				String paramName = e.getKey();
				String paramValue = e.getValue();
				try
				{
					paramValue = URLEncoder.encode(paramValue, "UTF-8");
				}
				catch (UnsupportedEncodingException e1)
				{
					e1.printStackTrace();
				}
				uriBuilder.append(paramName);
				uriBuilder.append("=");
				uriBuilder.append(paramValue);
				
				// The separator goes only between entries, so there is no trailing ampersand.
				if (iter.hasNext())
					uriBuilder.append("&");
			}
		
			resourceUri = uriBuilder.toString();
		}
		
		return resourceUri;
	}

	/**
	 * With a Content-Type present, the body must be a String, encoded with the platform default
	 * charset. Otherwise Simple XML's Persister serializes the object and the XML Content-Type
	 * header is added to the builder, which must happen before the request is built. Serialization
	 * errors surface as an unchecked RuntimeException, and a null body yields an empty stream.
	 */
	private ByteArrayOutputStream writeBodyToOutputStream(Object body, boolean contentTypeHeaderSet, Request.Builder builder)
	{
		ByteArrayOutputStream body2Write = new ByteArrayOutputStream();
		if (body != null)
			if (contentTypeHeaderSet)
			{
				String bodyString = (String)body;
				byte[] bytes = bodyString.getBytes();
				body2Write.write(bytes, 0, bytes.length);
			}
			else
			{
				try
				{
					Serializer serializer = new Persister();
					serializer.write(body, body2Write);
				}
				catch (Exception ex)
				{
					throw new RuntimeException(ex);
				}
				builder.header(HttpHeaders.CONTENT_TYPE.getHeader(), MediaType.APPLICATION_XML.getMediaType());
			}
		return body2Write;
	}
}
