// Stand-in for the WebView engine's part of WebChromeClient.FileChooserParams.parseResult, which
// asks an engine that Robolectric does not have: RESULT_OK with a data Uri gives that Uri, anything
// else null. Registered for every test in robolectric.properties.
package webengine;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebChromeClient.FileChooserParams.class)
public class ShadowFileChooserParams {
    @Implementation
    protected static Uri[] parseResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) return null;
        return new Uri[] {data.getData()};
    }
}
