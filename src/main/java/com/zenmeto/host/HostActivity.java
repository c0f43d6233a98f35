package com.zenmeto.host;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * The Cordova host's part: the activity of an app that embeds the plugins. Its res/xml/config.xml maps
 * each service name to a plugin class; the web page calls them through the JS bridge.
 */
public class HostActivity extends CordovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
    }
}
