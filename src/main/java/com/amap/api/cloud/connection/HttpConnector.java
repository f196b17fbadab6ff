/*
 * Opens a GET connection to a URL, directly or through the given proxy, with fixed timeouts and
 * headers, and returns it already connected only when the server answers 200. The key and X-INFO
 * header values are read from the SdkParams instance. Every failure, including a null URL or any
 * other status, surfaces as AMapCloudException with a message naming the cause.
 */
package com.amap.api.cloud.connection;

import com.amap.api.cloud.model.AMapCloudException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

public class HttpConnector {


    /**
     * 打开http连接
     *
     * @param url   请求的url
     * @param proxy 代理
     * @return HttpURLConnection
     * @throws AMapCloudException
     */
    public static HttpURLConnection openConnection(String url, Proxy proxy) throws AMapCloudException {
        // A null URL is rejected up front, so the caller gets AMapCloudException rather than a
        // NullPointerException.
        if (url == null) {
            throw new AMapCloudException("无效的参数 - IllegalArgumentException");
        }
        // The specific catches below are all IOException subclasses, so they must stay above the
        // general IOException catch to keep their own messages.
        try {
            URL Url = new URL(url);
            HttpURLConnection httpCon = null;
            if (proxy != null) {
                httpCon = (HttpURLConnection) Url.openConnection(proxy);
            } else {
                httpCon = (HttpURLConnection) Url.openConnection();
            }
            httpCon.setRequestMethod("GET");
            // Both timeouts are in milliseconds: 30 seconds to connect, 50 seconds to read.
            httpCon.setConnectTimeout(30 * 1000);
            httpCon.setReadTimeout(50 * 1000);
            // Because gzip is requested, the caller may receive a compressed body and should check
            // Content-Encoding before reading it.
            httpCon.setRequestProperty("Accept-Encoding", "gzip");
            httpCon.setRequestProperty("User-Agent", "AMAP SDK Android Cloud 1.2.1");

            String info = SdkParams.getInstance(null).getInfo();
            httpCon.setRequestProperty("X-INFO", info);

            httpCon.setRequestProperty("ia", "1");

            //设置开发者key
            httpCon.setRequestProperty("key", SdkParams.getInstance(null).getKey());

            httpCon.connect();
            // Only exactly 200 counts as success; other 2xx codes and redirects that are not
            // followed also throw.
            if (httpCon.getResponseCode() == HttpURLConnection.HTTP_OK) {
                return httpCon;
            } else {
                throw new AMapCloudException("http连接失败 - ConnectionException");
            }
        } catch (UnknownHostException e) {
            throw new AMapCloudException("未知主机 - UnKnowHostException");
        } catch (MalformedURLException e) {
            throw new AMapCloudException("url异常 - MalformedURLException");
        } catch (ProtocolException e) {
            throw new AMapCloudException("协议解析错误 - ProtocolException");
        } catch (SocketTimeoutException e) {
            throw new AMapCloudException("socket 连接超时 - SocketTimeoutException");
        } catch (IOException e) {
            throw new AMapCloudException("IO 操作异常 - IOException");
        }
    }
}
