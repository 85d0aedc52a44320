/*
 * Runs a no-argument WebView method, chosen by name, on the WebView held by a WebkitWebView
 * through reflection, doing nothing when that view is null.
 */
package com.priterex.essentialkit.webview;

import android.webkit.WebView;

import com.priterex.essentialkit.utilities.Logger;

import java.lang.reflect.Method;

public final class WebViewMethodRunnable
        implements Runnable{
    public final WebkitWebView webkitWebView;
    public final String methodName;

    public WebViewMethodRunnable(final WebkitWebView webkitWebView, final String methodName) {
        this.webkitWebView = webkitWebView;
        this.methodName = methodName;
    }

    @Override
    public final void run() {
        if (null != this.webkitWebView.webView) {
            try {
                // getDeclaredMethod only finds methods declared on WebView itself, not inherited
                // ones; setAccessible allows calling non-public ones.
                Method declaredMethod = WebView.class.getDeclaredMethod(methodName);
                declaredMethod.setAccessible(true);
                declaredMethod.invoke(this.webkitWebView.webView);
            } catch (Exception exception) {
                // Errors from lookup or the call are only logged, so run never throws.
                Logger.error("Could not find method " + methodName);
            }
        }
    }
}
