package in.swar.tuner;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import org.json.JSONObject;

/**
 * Shows the payment page of the order handed in as "checkout", the account server's answer to
 * checkout. Only an https link on the payment hosts that TunerAccount lists is opened.
 */
public final class PremiumPaymentActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri payment = null;
        try { payment = Uri.parse(new JSONObject(getIntent().getStringExtra("checkout")).getString("paymentUrl")); }
        catch (Exception ignored) { }
        if (payment == null || !TunerAccount.verified(payment)) {
            Toast.makeText(this, "Could not verify payment link.", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        WebView page = new WebView(this);
        page.getSettings().setJavaScriptEnabled(true);
        page.setWebViewClient(new WebViewClient());
        setContentView(page);
        page.loadUrl(payment.toString());
    }
}
