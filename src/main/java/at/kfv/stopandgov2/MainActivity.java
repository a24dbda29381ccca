/*
 * onCreate must call the Cordova base first, since that reads config.xml and sets launchUrl, which
 * loadUrl then opens.
 */
package at.kfv.stopandgov2;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/** The app's start: the Cordova host that loads the web page and the plugins of config.xml. */
public class MainActivity extends CordovaActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
    }
}
