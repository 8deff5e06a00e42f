/*
 * Drives the account dialog and the daily free-time meter for the tuner screen. A main-thread tick
 * every 200 ms charges feature time to DailyAllowance, repaints the status line and halts the
 * activity once the allowance is spent. Membership results from AccountClient are stored in
 * session and in the state field, and summary and the subscription buttons read them. Network
 * calls run on background threads through work or refresh and post UI changes back with
 * runOnUiThread. Actions that change who is signed in, or leave the app to pay, clear session so
 * the next resume fetches membership again.
 */
package in.swar.tuner;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class TunerAccount {
    interface Task { void run() throws Exception; }

    final MainActivity activity; final AccountClient account;
    final DailyAllowance quota; JSONObject state; TextView status;
    /**
     * last holds the elapsedRealtime of the previous charge; zero means no baseline yet, so the
     * first charge bills nothing.
     */
    boolean limited, foreground, checking, googlePending; long last;
    final SessionMembership session = new SessionMembership();
    volatile BrowserLogin google;
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reschedules itself only while foreground; resume removes pending posts before posting, so
     * only one chain of ticks runs.
     */
    final Runnable tick = new Runnable() {
        public void run() {
            if (!foreground) return;
            charge(); paint();
            if (!allowed() && activity.usingFeatures()) {
                activity.haltForQuota();
                limit();
            }
            handler.postDelayed(this, 200);
        }
    };

    TunerAccount(MainActivity activity) {
        this.activity=activity;
        account=new AccountClient(activity);
        quota=new DailyAllowance(activity, session);
    }
    /**
     * Lower-cased with Locale.ROOT so quota and session keys match however the email is cased; an
     * empty string stands for a guest.
     */
    String identity() {
        return account.signedIn() ? account.email().toLowerCase(Locale.ROOT) : "";
    }
    boolean allowed() { return quota.allowed(identity()); }
    void attach(LinearLayout parent) {
        LinearLayout row=new LinearLayout(activity); row.setOrientation(LinearLayout.VERTICAL);
        status=new TextView(activity); status.setTextColor(MainActivity.MINT); status.setPadding(0,12,0,4);
        row.addView(status);
        Button account=new Button(activity); account.setText("Account · ₹100/year");
        account.setOnClickListener(new View.OnClickListener(){public void onClick(View v){show();}});
        row.addView(account); parent.addView(row); paint();
    }
    void paint() {
        if (status==null) return;
        long left = quota.remaining(identity());
        // remaining reports Long.MAX_VALUE for an identity with unlimited access, which is shown
        // instead of a countdown.
        if (left == Long.MAX_VALUE) {
            status.setText("Premium · Unlimited use");
            return;
        }
        // For example, 125000 ms left gives seconds 125 and minutes 2, shown as 2:05.
        long seconds = left/1000, minutes = seconds/60;
        status.setText("Daily free · "+String.format(Locale.ROOT,
            "%d:%02d", minutes, seconds % 60)+" remaining · No login needed");
    }
    void charge() {
        long now = SystemClock.elapsedRealtime();
        // Only time while features are in use is billed, measured between consecutive calls; ticks
        // at 1000 and 1200 ms consume 200 ms.
        if (last>0 && activity.usingFeatures()) quota.consume(identity(), now-last);
        last=now;
    }
    void resume() {
        // Resetting last here keeps time spent in the background from being billed on the first
        // tick.
        foreground=true; last=SystemClock.elapsedRealtime();
        handler.removeCallbacks(tick); handler.post(tick);
        // A signed-in user with no cached membership, such as after sign-in, payment or a cleared
        // session, triggers a read-only membership fetch.
        if (account.signedIn() && session.cached(identity()) == null) refresh(false,null);
    }
    /**
     * Charging before clearing foreground bills the slice since the last tick.
     */
    void pause() { charge(); foreground=false; handler.removeCallbacks(tick); }
    void destroy() { pause(); if (google!=null) google.cancelled=true; }
    void limit() {
        // limited stops repeated ticks from stacking dialogs; the dismiss listener clears it
        // again.
        if (limited) return; limited=true;
        activity.runOnUiThread(() -> {
            activity.haltForQuota();
            new AlertDialog.Builder(activity).setTitle("Your 2 free minutes are complete")
                .setMessage("Come back tomorrow for another two minutes, or subscribe for ₹100/year. Your Swar Tuner subscription works on web and Android with the same login.")
                .setPositiveButton("Account", (d,w)->show()).setNegativeButton("Later",null)
                .setOnDismissListener(d->limited=false).show();
        });
    }
    /**
     * Runs task on a new thread; an exception's message, or a generic reconnect text when it has
     * none, is written to out on the UI thread.
     */
    void work(TextView out, Task task) {
        new Thread(() -> {
            try { task.run(); }
            catch (Exception e) { activity.runOnUiThread(() -> out.setText(e.getMessage()==null ? "Please reconnect and try again." : e.getMessage())); }
        }, "Swar account").start();
    }
    void refresh(boolean updateServer, TextView out) {
        // Only one refresh runs at a time; a call while another is checking is ignored, not
        // queued.
        if (checking) return; checking=true;
        // owner is captured before the fetch, so a result arriving after sign-out or after another
        // account signs in is dropped by the identity check below.
        String owner=identity();
        new Thread(() -> {
            try {
                // updateServer selects refreshMembership, used by the Refresh payment status
                // button; otherwise the plain access call is made.
                JSONObject next = updateServer ? account.refreshMembership() : account.access();
                if (!owner.equals(identity())) return;
                session.record(next, owner); state=next;
                activity.runOnUiThread(() -> { paint(); if (out!=null) out.setText(summary()); });
            } catch (Exception e) {
                if (out!=null) activity.runOnUiThread(() -> out.setText(e.getMessage()));
            } finally { checking=false; }
        }, "Swar membership check").start();
    }
    String summary() {
        String summary = account.signedIn()
            ? account.email()
            : "Guest · No login required for two minutes daily";
        // Premium status comes from the quota for the current identity, while the renewal notice
        // comes from the last stored state.
        if (quota.paid(identity())) summary += "\nPremium active";
        JSONObject state = this.state;
        if (state != null && state.optBoolean("renewalRequired"))
            summary += "\nRenewal is unpaid. Paid access pauses after the 24-hour grace period and resumes after verified payment.";
        return summary;
    }
    /**
     * Accepts only https links whose host exactly equals one of the three listed hosts; an http
     * link or any other subdomain is rejected.
     */
    static boolean verified(Uri payment) {
        return "https".equals(payment.getScheme())&&
            Arrays.asList("rzp.io","razorpay.com","api.razorpay.com")
                .contains(payment.getHost());
    }
    Button button(LinearLayout row, String label, Runnable action) {
        Button b=new Button(activity); b.setText(label);
        b.setOnClickListener(new View.OnClickListener(){public void onClick(View v){action.run();}}); row.addView(b); return b;
    }
    /**
     * Builds a fresh dialog on each call; the signed-in branch offers payment and subscription
     * actions, the guest branch offers sign-in, and out shows each action's result.
     */
    void show() {
        LinearLayout row=new LinearLayout(activity); row.setOrientation(LinearLayout.VERTICAL); row.setPadding(26,12,26,12);
        TextView out=new TextView(activity); out.setText(summary()+"\n\n₹100/year · Swar Tuner only · Web + Android\n2 minutes free daily. Resets at midnight India time.");
        row.addView(out);
        ScrollView scroll=new ScrollView(activity); scroll.addView(row);
        AlertDialog dialog=new AlertDialog.Builder(activity).setTitle("Swar Tuner account").setView(scroll).setNegativeButton("Close",null).create();
        if (account.signedIn()) {
            button(row,"Refresh payment status",()->refresh(true,out));
            CheckBox agree=new CheckBox(activity); agree.setText("I agree to ₹100 automatic annual renewal until cancelled. I can cancel future renewals here."); row.addView(agree);
            button(row,"Subscribe · ₹100/year",()->{
                if(!agree.isChecked()){out.setText("Confirm annual automatic renewal first.");return;}
                // Subscribing is refused when the quota already treats this identity as paid.
                if(quota.paid(identity())){out.setText("Your premium access is already active.");return;}
                work(out,()->{
                    JSONObject order=account.checkout("yearly");
                    activity.runOnUiThread(()->{
                        // Clearing session before leaving for payment makes the next resume fetch
                        // membership again instead of reusing the pre-payment copy.
                        session.clear();
                        dialog.dismiss();
                        activity.startActivity(new Intent(
                            activity, PremiumPaymentActivity.class)
                            .putExtra("checkout", order.toString()));
                    });
                });
            });
            button(row,"Verify email",()->work(out,()->{
                account.verifyEmail();
                activity.runOnUiThread(()->out.setText("Check your inbox for the verification link, then refresh payment status."));
            }));
            button(row,"Pay overdue renewal",()->work(out,()->{
                JSONObject order=account.renewPayment();
                // When the response says the renewal is already paid, it is stored as the new
                // membership and no payment page opens.
                if (order.optBoolean("alreadyPaid")) {
                    session.record(order, identity());
                    state=order;
                    activity.runOnUiThread(()->{paint();out.setText(summary());});
                    return;
                }
                Uri payment=Uri.parse(order.getString("paymentUrl"));
                // The payment URL opens in a browser only after passing verified; otherwise the
                // thrown message reaches out through work.
                if(!verified(payment))
                    throw new Exception("Could not verify payment link.");
                activity.runOnUiThread(()->{
                    session.clear();
                    activity.startActivity(new Intent(Intent.ACTION_VIEW,payment));
                });
            }));
            // Cancel buttons are built from the last stored state; with no state yet, none are
            // shown.
            JSONArray rows=state==null?new JSONArray():state.optJSONArray("subscriptions");
            if(rows!=null)for(int i=0;i<rows.length();i++){
                JSONObject item=rows.optJSONObject(i); if(item==null)continue;
                // Subscriptions already marked for cancellation, or with a status outside the five
                // listed, get no cancel button.
                if(item.optBoolean("cancelRequested"))continue;
                String id=item.optString("id"), s=item.optString("status");
                if(Arrays.asList("created","authenticated","active","pending","halted").contains(s))
                    button(row,"Cancel future renewals · "+id,()->new AlertDialog.Builder(activity)
                        .setMessage("Cancel future renewals? Current paid access remains until expiry.")
                        .setPositiveButton("Cancel renewals",(d,w)->work(out,()->{
                            JSONObject cancelled=account.cancelSubscription(id);
                            session.record(cancelled, identity());
                            state=cancelled;
                            // Dismissing and calling show again rebuilds the dialog, so the
                            // cancelled subscription loses its button.
                            activity.runOnUiThread(()->{paint();dialog.dismiss();show();});
                        })).setNegativeButton("Keep renewal",null).show());
            }
            // charge runs first so time used so far is billed to the signed-in identity before it
            // becomes empty; afterwards the guest allowance decides whether to halt.
            button(row,"Sign out",()->{charge();account.signout();session.clear();state=null;paint();dialog.dismiss();
                if(!allowed())activity.haltForQuota();});
        } else {
            button(row,"Continue with Google / Gmail",()->google(dialog,out));
            EditText email=new EditText(activity), password=new EditText(activity);
            email.setHint("Email address"); email.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            password.setHint("Password (at least 6 characters)"); password.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
            row.addView(email); row.addView(password);
            // The loop creates both the Sign in and the Create account buttons, each passing its
            // own signup flag to login.
            for (boolean signup:new boolean[]{false,true})
                button(row,signup?"Create account":"Sign in",()->work(out,()->{
                    account.login(email.getText().toString().trim(),password.getText().toString(),signup);
                    // After login the dialog reopens with the signed-in layout while refresh loads
                    // the new account's membership.
                    session.clear();
                    activity.runOnUiThread(()->{password.setText("");dialog.dismiss();refresh(false,null);show();});
                }));
            button(row,"Forgot password?",()->work(out,()->{account.reset(email.getText().toString().trim());
                activity.runOnUiThread(()->out.setText("If an account exists, check your inbox for a reset link."));}));
        }
        dialog.show();
    }
    void google(AlertDialog dialog, TextView out) {
        // googlePending blocks a second browser sign-in while one is polling; the finally block
        // resets it however the attempt ends.
        if (googlePending) { out.setText("Finish Google sign-in in your browser."); return; }
        googlePending=true;
        work(out,()->{
            try {
                BrowserLogin pending=new BrowserLogin();
                google=pending;
                String auth=pending.start();
                activity.runOnUiThread(()->activity.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(auth))));
                // Polls every 2 seconds for up to 300000 ms, five minutes, stopping early if
                // destroy sets cancelled.
                long deadline=SystemClock.elapsedRealtime()+300_000;
                while(!pending.cancelled&&SystemClock.elapsedRealtime()<deadline){
                    JSONObject code=pending.poll();
                    if(code!=null){
                        account.acceptBrowser(code);
                        session.clear();
                        activity.runOnUiThread(()->{dialog.dismiss();refresh(false,null);show();});
                        return;
                    }
                    Thread.sleep(2000);
                }
                // Reached on timeout or cancellation; work shows this message in out.
                throw new Exception("Google sign-in expired. Please try again.");
            } finally { googlePending=false; google=null; }
        });
    }
}
