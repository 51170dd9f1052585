// Written by hand in the shape that Android's view binding generates for res/layout/activity_main.xml:
// Maven has no view-binding generator.
package it.privodex.databinding;

import android.view.LayoutInflater;
import android.webkit.WebView;
import it.privodex.R;

public final class ActivityMainBinding {
    private final WebView rootView;

    /**
     * This is the same object as rootView, because the layout's root is the WebView itself.
     */
    public final WebView webContainer;

    private ActivityMainBinding(WebView rootView, WebView webContainer) {
        this.rootView = rootView;
        this.webContainer = webContainer;
    }

    public WebView getRoot() {
        return rootView;
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        // Inflated with no parent and not attached, so setContentView places it. The cast holds
        // only while activity_main's root element is a WebView.
        WebView root = (WebView) inflater.inflate(R.layout.activity_main, null, false);
        return new ActivityMainBinding(root, root);
    }
}
