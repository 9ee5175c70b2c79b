package como.ovortex.codiguin1.activities;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.ovortex.codiguin1.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * Not a test: does the host's part from the command line, as a phone's would, and prints the screen.
 * mvn -B -q test -Dtest=PostLauncher -Durl=http://127.0.0.1:8080/post.html
 */
@RunWith(RobolectricTestRunner.class)
public class PostLauncher {

    @Test
    public void open() throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PostActivity.class).putExtra("url", System.getProperty("url"));
        PostActivity activity = Robolectric.buildActivity(PostActivity.class, intent).setup().get();
        ShadowWebView webView = shadowOf((WebView) activity.findViewById(R.id.myWebView));
        PostActivityTest.idleUntil(() -> webView.getLastLoadDataWithBaseURL() != null);
        shadowOf(Looper.getMainLooper()).idle();
        ActionBar actionBar = activity.getSupportActionBar();
        TextView loading = activity.findViewById(R.id.txt_loading);
        System.out.println("Action bar: " + actionBar.getTitle() + ", Up arrow: " + ((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0));
        System.out.println("Loading line: \"" + loading.getText() + "\", " + (loading.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        System.out.println("WebView HTML: " + (webView.getLastLoadDataWithBaseURL() == null ? null : webView.getLastLoadDataWithBaseURL().data));
        System.out.println("Banners shown: top " + activity.findViewById(R.id.adViewTop).isShown() + ", bottom " + activity.findViewById(R.id.adViewBottom).isShown());
        System.out.println("Latest toast: " + ShadowToast.getTextOfLatestToast());
    }
}
