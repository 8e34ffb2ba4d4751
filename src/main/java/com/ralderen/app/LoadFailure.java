/*
 * Turns network failures into short codes and codes into user-facing messages. classify handles
 * exceptions from HTTP requests and webCode handles WebView error constants. message maps either
 * kind of code to the shown text, with a generic text for any code it does not list.
 */
package com.ralderen.app;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

final class LoadFailure {
    /**
     * Walks the cause chain and returns at the first recognized type, e.g. an IOException wrapping
     * an UnknownHostException gives DNS; a chain with none of the three gives CONNECT.
     */
    static String classify(Throwable error) {
        for (Throwable value = error; value != null; value = value.getCause()) {
            if (value instanceof UnknownHostException) return "DNS";
            if (value instanceof SocketTimeoutException) return "TIMEOUT";
            if (value instanceof SSLException) return "TLS";
        }
        return "CONNECT";
    }

    static String webCode(int errorCode) {
        switch (errorCode) {
            case android.webkit.WebViewClient.ERROR_HOST_LOOKUP: return "DNS";
            case android.webkit.WebViewClient.ERROR_TIMEOUT: return "TIMEOUT";
            case android.webkit.WebViewClient.ERROR_CONNECT: return "CONNECT";
            case android.webkit.WebViewClient.ERROR_UNSUPPORTED_SCHEME: return "BAD_URL";
            case android.webkit.WebViewClient.ERROR_FAILED_SSL_HANDSHAKE: return "TLS";
            default: return "WEBVIEW";
        }
    }

    static String message(String code) {
        switch (code) {
            case "PAGE_START": return "页面未能完成启动，请重试或用浏览器打开";
            case "OK": return "连接已恢复";
            case "OFFLINE": return "没有可用网络，请连接 Wi-Fi 或开启移动数据";
            case "DNS": return "域名解析失败，请换一个网络后重试";
            case "TIMEOUT": return "连接超时，正在尝试其他可用线路";
            case "TLS": return "安全连接失败，请检查手机日期和时间是否正确";
            case "HTTP": return "线路返回异常响应，正在尝试其他线路";
            case "CONTENT": return "线路响应内容异常，正在尝试其他线路";
            case "RENDERER": return "网页组件已停止，请重新检测并连接";
            default: return "连接未成功，请重新检测或用浏览器打开";
        }
    }
}
