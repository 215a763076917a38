/*
 * Fragment that loads the URL from its "url" argument into a WebView with JavaScript on, and can
 * clear all cookies and the view's cache.
 */
package com.ixtetra.ClientDeployment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

/**
 * Shows the page given as the argument "url" in a web view, with JavaScript on. Links open in the
 * same web view.
 */
public class WebFragment extends Fragment {

    private WebView web_view = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        web_view = new WebView(getActivity());
        web_view.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps followed links inside this view instead of handing them to
        // another app.
        web_view.setWebViewClient(new WebViewClient());
        // Needs an arguments bundle, and a missing "url" key loads null.
        web_view.loadUrl(getArguments().getString("url"));

        return web_view;
    }

    public void clearCookiesAndCache() {

        // The null callback starts removal without waiting for it; flush then writes the cookie
        // store.
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();

        // Before onCreateView there is no view, so only cookies are cleared.
        if (web_view != null) {
            web_view.clearCache(true);
        }
    }
}
