package com.telvedex.myasics.utils;

import com.obvavik.utils.ApplicoLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class WebServiceUtil {

	public static final String LOG_TAG = WebServiceUtil.class.getSimpleName();

	/**
	 * Convert InputStream to string
	 * 
	 * @param is
	 *            InputStream
	 * @return String
	 */
	public static String convertStreamToString(InputStream is) {
		ApplicoLogger.d(LOG_TAG, "convertStreamToString(): START");
		
		// InputStreamReader uses the platform default charset, not any charset the response
		// declares.
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();

		String line = null;
		try {
			// readLine strips the line terminators and a newline is appended after each line, so
			// "\r\n" becomes "\n" and the result always ends with "\n" when there is any content.
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				// The stream is always closed, even after a read failure, so it cannot be reused
				// afterwards.
				is.close();
			} catch (IOException e2) {
				e2.printStackTrace();
			}
		}

		return sb.toString();
	}

	/**
	 * This function call the web service url using DELETE method and return the
	 * InputStream of response
	 * 
	 * @param url
	 *            String
	 * @param timeout
	 *            long
	 * @return InputStream
	 * @throws IOException
	 * @throws WebServiceHttpResponseException
	 */
	public static InputStream deleteWebServiceCall(String url, Map<String, String> uriParameters, Map<String, String> headers, long timeout)
			throws IOException, WebServiceHttpResponseException {

		ApplicoLogger.d(LOG_TAG, "deleteWebServiceCall(): START");
		
		/* Checking and setting the default value of timeout */
		timeout = (timeout == 0) ? 5000 : timeout;
		
		// Set the connection timeout Parameter
		int timeoutConnection = new Long(timeout).intValue();
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		
		// Set the socket timeout Parameter
		int timeoutSocket = new Long(timeout).intValue();
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		// A null map leaves the URL unchanged; an empty map also yields the URL unchanged.
		if (uriParameters != null) {
			StringBuffer queryStringBuffer = new StringBuffer();
			queryStringBuffer.append(url);
			
			// Only the values are appended as path segments, in the map's iteration order, and
			// they are not URL-encoded. For example, a base of "/users" with values "42" and
			// "shoes" becomes "/users/42/shoes" for an ordered map; a HashMap may give a different
			// order.
			for (String key : uriParameters.keySet()) {
				queryStringBuffer.append("/");
				queryStringBuffer.append(uriParameters.get(key));
			}
			
			url = queryStringBuffer.toString();
		}

		ApplicoLogger.d(LOG_TAG, "deleteWebServiceCall(): URL to call = " + url);

		// Instantiate HTTP Client.
		DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
		HttpDelete httpMethod = new HttpDelete(url);

		// Add headers to the request.
		if (headers != null) {
			setUpHeaders(headers, httpMethod);
		}

		// Execute httpDelete method
		HttpResponse response = httpclient.execute(httpMethod);

		HttpEntity entity = response.getEntity();
		InputStream is = null;
		if (entity != null) {
			is = entity.getContent();
		}

		ApplicoLogger.d(LOG_TAG, "deleteWebServiceCall(): Status = " + response.getStatusLine().getStatusCode());

		/*
		 * Check for status code if error occur then throw
		 * WebServiceHttpResponseException else return InputStream
		 */
		if (response.getStatusLine().getStatusCode() >= 300) {
			// is may be null when the response has no entity; convertStreamToString then fails on
			// the null stream instead of producing the error body.
			String responseString = convertStreamToString(is);
			
			ApplicoLogger.d(LOG_TAG, "deleteWebServiceCall(): Response String = " + responseString);

			throw new WebServiceHttpResponseException(
					response.getStatusLine().getStatusCode(), responseString);
		} else {
			// The caller owns the returned stream and must close it; it is null when the response
			// had no entity.
			return is;
		}
	}

	/**
	 * This function call the web service url using GET method and return the
	 * InputStream of response
	 * 
	 * @param url
	 *            String
	 * @param timeout
	 *            long
	 * @return InputStream
	 * @throws IOException
	 * @throws WebServiceHttpResponseException
	 */
	public static InputStream getRSWebServiceCall(String url, Map<String, String> uriParameters, Map<String, String> headers, long timeout) throws IOException, WebServiceHttpResponseException {

		ApplicoLogger.d(LOG_TAG, "getRSWebServiceCall(): START");
		
		/* Checking and setting the default value of timeout */
		timeout = (timeout == 0) ? 5000 : timeout;
		
		// Set the connection timeout Parameter
		int timeoutConnection = new Long(timeout).intValue();
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		
		// Set the socket timeout Parameter
		int timeoutSocket = new Long(timeout).intValue();
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		if (uriParameters != null) {
			StringBuffer queryStringBuffer = new StringBuffer();
			queryStringBuffer.append(url);
			
			// Same rule as the DELETE call: values become path segments in the map's iteration
			// order, without encoding.
			for (String key : uriParameters.keySet()) {
				queryStringBuffer.append("/");
				queryStringBuffer.append(uriParameters.get(key));
			}
			
			url = queryStringBuffer.toString();
		}

		ApplicoLogger.d(LOG_TAG, "getRSWebServiceCall(): URL to call = " + url);
		
		// Instantiate HTTP Client.
		DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
		HttpGet httpMethod = new HttpGet(url);

		// Add headers to the request.
		if (headers != null) {
			setUpHeaders(headers, httpMethod);
		}

		// Execute httpGet method
		HttpResponse response = httpclient.execute(httpMethod);

		HttpEntity entity = response.getEntity();
		InputStream is = null;
		if (entity != null) {
			is = entity.getContent();
		}

		ApplicoLogger.d(LOG_TAG, "getRSWebServiceCall(): Status = " + response.getStatusLine().getStatusCode());
		/*
		 * Check for status code if error occur (other than 416) then throw
		 * WebServiceHttpResponseException else return InputStream
		 */
		if (response.getStatusLine().getStatusCode() >= 300 && response.getStatusLine().getStatusCode() != 416) {
			String responseString = convertStreamToString(is);
			ApplicoLogger.d(LOG_TAG, "getRSWebServiceCall(): Response String = " + responseString);

			throw new WebServiceHttpResponseException(response.getStatusLine().getStatusCode(), responseString);
		} else {
			return is;
		}
	}

	/**
	 * This function call the web service url using POST method and return the
	 * InputStream of response
	 * 
	 * @param url
	 *            String
	 * @param timeout
	 *            long
	 * @return InputStream
	 * @throws ClientProtocolException
	 * @throws IOException
	 * @throws WebServiceHttpResponseException
	 */
	public static InputStream postRSWebServiceCall(String url, String body, Map<String, String> headers, long timeout)
			throws ClientProtocolException, IOException, WebServiceHttpResponseException {

		ApplicoLogger.d(LOG_TAG, "postRSWebServiceCall(): START");
		/* Checking and setting the default value of timeout */
		timeout = (timeout == 0) ? 5000 : timeout;
		
		ApplicoLogger.d(LOG_TAG, "postRSWebServiceCall(): URL to call = " + url);

		// Set the connection timeout Parameter
		int timeoutConnection = new Long(timeout).intValue();
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		
		// Set the socket timeout Parameter
		int timeoutSocket = new Long(timeout).intValue();
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		// Instantiate HTTP Client.
		DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
		HttpPost httpMethod = new HttpPost(url);

		// Post the input parameter
		StringEntity se = new StringEntity(body, "UTF-8");
		httpMethod.setEntity(se);
		
		// Add headers to the request.
		if (headers != null) {
			setUpHeaders(headers, httpMethod);
		}
		// Only the first Content-Type header is logged; setUpHeaders adds headers rather than
		// replacing them, so duplicates are possible.
		ApplicoLogger.d(LOG_TAG, "postRSWebServiceCall(): Request Header = " + httpMethod.getFirstHeader("Content-Type"));

		// Execute httpPost method
		HttpResponse response = httpclient.execute(httpMethod);

		HttpEntity entity = response.getEntity();
		InputStream is = null;
		if (entity != null) {
			is = entity.getContent();
		}

		ApplicoLogger.d(LOG_TAG, "postRSWebServiceCall(): Request Status = " + response.getStatusLine().getStatusCode());
		/*
		 * Check for status code if error occur then throw
		 * WebServiceHttpResponseException else return InputStream
		 */
		if (response.getStatusLine().getStatusCode() >= 300) {
			String responseString = convertStreamToString(is);
			ApplicoLogger.d(LOG_TAG, "postRSWebServiceCall(): Response String = " + responseString);

			throw new WebServiceHttpResponseException(response.getStatusLine().getStatusCode(), responseString);
		} else {
			return is;
		}
	}
	
	/**
	 * This function call the web service url using POST method and return the
	 * HttpResponse
	 * 
	 * @param url
	 *            String
	 * @param timeout
	 *            long
	 * @return HttpResponse
	 * @throws ClientProtocolException
	 * @throws IOException
	 * @throws WebServiceHttpResponseException
	 */
	public static HttpResponse postRSWebServiceCallForResponse(String url, String body, Map<String, String> headers, long timeout)
			throws ClientProtocolException, IOException, WebServiceHttpResponseException {

		ApplicoLogger.d(LOG_TAG, "postRSWebServiceCallForResponse(): START");
		/* Checking and setting the default value of timeout */
		timeout = (timeout == 0) ? 5000 : timeout;
		
		ApplicoLogger.d(LOG_TAG, "postRSWebServiceCallForResponse(): URL to call = " + url);

		// Set the connection timeout Parameter
		int timeoutConnection = new Long(timeout).intValue();
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		
		// Set the socket timeout Parameter
		int timeoutSocket = new Long(timeout).intValue();
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		// Instantiate HTTP Client.
		DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
		HttpPost httpMethod = new HttpPost(url);

		// Post the input parameter
		StringEntity se = new StringEntity(body, "UTF-8");
		httpMethod.setEntity(se);
		
		// Add headers to the request.
		if (headers != null) {
			setUpHeaders(headers, httpMethod);
		}
		ApplicoLogger.d(LOG_TAG, "postRSWebServiceCallForResponse(): Request Header = " + httpMethod.getFirstHeader("Content-Type"));

		// Execute httpPost method
		HttpResponse response = httpclient.execute(httpMethod);

		HttpEntity entity = response.getEntity();
		InputStream is = null;
		if (entity != null) {
			is = entity.getContent();
		}

		ApplicoLogger.d(LOG_TAG, "postRSWebServiceCallForResponse(): Request Status = " + response.getStatusLine().getStatusCode());
		/*
		 * Check for status code if error occur then throw
		 * WebServiceHttpResponseException else return HttpResponse
		 */
		if (response.getStatusLine().getStatusCode() >= 300) {
			// Reading the body here consumes and closes the entity stream, so the thrown exception
			// carries the only copy of the error text.
			String responseString = convertStreamToString(is);
			ApplicoLogger.d(LOG_TAG, "postRSWebServiceCallForResponse(): Response String = " + responseString);

			throw new WebServiceHttpResponseException(response.getStatusLine().getStatusCode(), responseString);
		} else {
			// The entity stream was already opened through getContent above; callers read the body
			// from this response rather than from a separate stream.
			return response;
		}
	}

	/**
	 * This function call the web service url using PUT method and return the
	 * InputStream of response
	 * 
	 * @param url
	 *            String
	 * @param timeout
	 *            long
	 * @return InputStream
	 * @throws ClientProtocolException
	 * @throws IOException
	 * @throws WebServiceHttpResponseException
	 */
	public static InputStream putRSWebServiceCall(String url, String body, Map<String, String> headers, long timeout)
			throws ClientProtocolException, IOException, WebServiceHttpResponseException {

		ApplicoLogger.d(LOG_TAG, "putRSWebServiceCall(): START");
		/* Checking and setting the default value of timeout */
		timeout = (timeout == 0) ? 5000 : timeout;
		
		ApplicoLogger.d(LOG_TAG, "putRSWebServiceCall(): URL to call = " + url);

		// Set the connection timeout Parameter
		int timeoutConnection = Long.valueOf(timeout).intValue();
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		
		// Set the socket timeout Parameter
		int timeoutSocket = Long.valueOf(timeout).intValue();
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		// Instantiate HTTP Client.
		DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
		HttpPut httpMethod = new HttpPut(url);

		// Set the request body
		StringEntity se = new StringEntity(body);
		httpMethod.setEntity(se);
		
		// Add headers to the request.
		if (headers != null) {
			setUpHeaders(headers, httpMethod);
		}
		ApplicoLogger.d(LOG_TAG, "putRSWebServiceCall(): Request Header = " + httpMethod.getFirstHeader("Content-Type"));

		// Execute httpPut method
		HttpResponse response = httpclient.execute(httpMethod);

		HttpEntity entity = response.getEntity();
		InputStream is = null;
		if (entity != null) {
			is = entity.getContent();
		}

		ApplicoLogger.d(LOG_TAG, "putRSWebServiceCall(): Request Status = " + response.getStatusLine().getStatusCode());
		/*
		 * Check for status code if error occur then throw
		 * WebServiceHttpResponseException else return InputStream
		 */
		if (response.getStatusLine().getStatusCode() >= 300) {
			String responseString = convertStreamToString(is);
			ApplicoLogger.d(LOG_TAG, "putRSWebServiceCall(): Response String = " + responseString);

			throw new WebServiceHttpResponseException(response.getStatusLine().getStatusCode(), responseString);
		} else {
			return is;
		}
	}
	
	/**
	 * This function call the web service url using PATCH method and return the
	 * InputStream of response
	 * 
	 * @param url
	 *            String
	 * @param timeout
	 *            long
	 * @return InputStream
	 * @throws ClientProtocolException
	 * @throws IOException
	 * @throws WebServiceHttpResponseException
	 */
	public static InputStream patchRSWebServiceCall(String url, String body, Map<String, String> headers, long timeout)
			throws ClientProtocolException, IOException, WebServiceHttpResponseException {

		ApplicoLogger.d(LOG_TAG, "patchRSWebServiceCall(): START");
		/* Checking and setting the default value of timeout */
		timeout = (timeout == 0) ? 5000 : timeout;
		
		ApplicoLogger.d(LOG_TAG, "patchRSWebServiceCall(): URL to call = " + url);

		// Set the connection timeout Parameter
		int timeoutConnection = Long.valueOf(timeout).intValue();
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		
		// Set the socket timeout Parameter
		int timeoutSocket = Long.valueOf(timeout).intValue();
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		// Instantiate HTTP Client.
		DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
		HttpPatch httpMethod = new HttpPatch(url);

		// Set the request body
		StringEntity se = new StringEntity(body, "UTF-8");
		httpMethod.setEntity(se);
		
		// Add headers to the request.
		if (headers != null) {
			setUpHeaders(headers, httpMethod);
		}
		ApplicoLogger.d(LOG_TAG, "patchRSWebServiceCall(): Request Header = " + httpMethod.getFirstHeader("Content-Type"));

		// Execute httpPatch method
		HttpResponse response = httpclient.execute(httpMethod);

		HttpEntity entity = response.getEntity();
		InputStream is = null;
		if (entity != null) {
			is = entity.getContent();
		}

		ApplicoLogger.d(LOG_TAG, "patchRSWebServiceCall(): Request Status = " + response.getStatusLine().getStatusCode());
		/*
		 * Check for status code if error occur then throw
		 * WebServiceHttpResponseException else return InputStream
		 */
		if (response.getStatusLine().getStatusCode() >= 300) {
			String responseString = convertStreamToString(is);
			ApplicoLogger.d(LOG_TAG, "patchRSWebServiceCall(): Response String = " + responseString);

			throw new WebServiceHttpResponseException(response.getStatusLine().getStatusCode(), responseString);
		} else {
			return is;
		}
	}

	/**
	 * Set up headers for the http request
	 * 
	 * @param headers
	 * @param httpMethod
	 */
	protected static void setUpHeaders(Map<String, String> headers, HttpRequestBase httpMethod) {
		// headers must not be null; the callers check for null before calling. keySet never
		// returns null for standard maps, so the null guard below does not come into play for
		// them.
		Set<String> headerKeys = headers.keySet();
		String key = null;

		if (headerKeys != null) {
			Iterator<String> headerIt = headerKeys.iterator();

			while (headerIt.hasNext()) {
				key = headerIt.next();
				// addHeader appends, so a header already on the request is kept alongside the new
				// one, and a null map value becomes a header with a null value.
				httpMethod.addHeader(key, headers.get(key));
			}
		}
	}
}
