/*
 * Exercises the app's receivers and services under Robolectric by delivering the intents the
 * platform would: SMS_RECEIVED broadcasts carrying a hand-packed PDU, a local broadcast, a started
 * messaging service, connectivity changes and an app-scoped action, plus an EventBus token post.
 * The OTP tests open EnterOtpActivity first, then read its OTP field and look for a progress
 * dialog with the please-wait text, which they take as the verify request having been sent. Each
 * send is followed by idling the main looper so queued receivers run before the assertions, and
 * each OTP screen is paused and stopped at the end.
 */
package com.al.obdroad;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;

import com.al.ediag.R;
import com.al.obdroad.activity.EnterOtpActivity;
import com.al.obdroad.data.ValueHolder;
import com.al.obdroad.listener.NetworkChangeReceiver;
import com.al.obdroad.receiver.AlarmReceiver;
import com.al.obdroad.services.MyFirebaseMessagingService;
import com.google.firebase.iid.FirebaseInstanceId;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The SMS, push, network and alarm handlers, as the manifest registers them. */
@RunWith(RobolectricTestRunner.class)
public class HandlersTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Declares Bluetooth LE as supported before any test builds an activity.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

    /** A GSM SMS-DELIVER PDU from +15551234567 with the body in the 7-bit alphabet. */
    private static byte[] smsPdu(String body) {
        // The last header byte is the user-data length, counted in characters (septets) rather
        // than packed bytes.
        byte[] head = {0x00, 0x04, 0x0B, (byte) 0x91, 0x51, 0x55, 0x21, 0x43, 0x65, (byte) 0xF7, 0x00, 0x00,
                0x42, 0x10, 0x51, 0x21, 0x43, 0x00, 0x00, (byte) body.length()};
        // Seven-bit packing needs ceil(n*7/8) bytes, which (n*7+7)/8 computes; a 10-character body
        // takes (70+7)/8 = 9 bytes.
        byte[] pdu = new byte[head.length + (body.length() * 7 + 7) / 8];
        System.arraycopy(head, 0, pdu, 0, head.length);
        for (int i = 0; i < body.length(); i++) {
            // Bit offset of character i in the packed stream: character 3 starts at bit 21, in
            // byte 2 at bit 5.
            int bit = i * 7;
            // Masking keeps only the low seven bits of each character.
            int septet = body.charAt(i) & 0x7f;
            // The low part of the septet goes into the byte where it starts, shifted to its
            // offset; the byte cast drops bits that overflow that byte.
            pdu[head.length + bit / 8] |= (byte) (septet << (bit % 8));
            // At offsets 0 or 1 all seven bits fit in the current byte; at higher offsets the top
            // bits spill into the next byte, e.g. character 1 starts at bit 7, leaves one bit in
            // byte 0 and septet >> 1 in byte 1.
            if (bit % 8 > 1) {
                pdu[head.length + bit / 8 + 1] |= (byte) (septet >> (8 - bit % 8));
            }
        }
        return pdu;
    }

    private ActivityController<EnterOtpActivity> otpScreen() {
        // As the mobile-number screen starts it.
        Intent intent = new Intent(app, EnterOtpActivity.class)
                .putExtra("mobile_number", "9876543210").putExtra("country_code", "91");
        // setup drives the screen to resumed before any message is sent to it.
        return Robolectric.buildActivity(EnterOtpActivity.class, intent).setup();
    }

    private void receiveSms(String body) {
        // pdus and format are the extras the platform reads when parsing an SMS broadcast; 3gpp
        // marks the PDU as GSM.
        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{smsPdu(body)}).putExtra("format", "3gpp"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** True once a "please wait" progress dialog was shown: the verify request was sent. */
    private boolean verifySent() {
        // Checks every dialog shown so far in the test, not only the latest one.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog
                    && app.getString(R.string.please_wait).equals(shadowOf((ProgressDialog) dialog).getMessage())) {
                return true;
            }
        }
        return false;
    }

    private static String otpField(ActivityController<EnterOtpActivity> screen) {
        return ((EditText) screen.get().findViewById(R.id.edt_otp)).getText().toString();
    }

    @Test
    public void otpSmsFillsTheFieldAndSubmitsIt() {
        ActivityController<EnterOtpActivity> screen = otpScreen();
        receiveSms("Dear user, your OTP for e-Diagnostics is 482913. Thank you");
        assertEquals("482913", otpField(screen));
        // A six-digit code arriving by SMS is both filled in and submitted.
        assertTrue(verifySent());
        screen.pause().stop();
    }

    @Test
    public void otpMessageWithoutASenderFillsTheField() {
        ActivityController<EnterOtpActivity> screen = otpScreen();
        // Sends the message body straight on the local broadcast the screen listens to, skipping
        // SMS parsing; here a five-digit code still reaches the field.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("SmsMessage")
                .putExtra("get_msg", "Dear user, your OTP for e-Diagnostics is 48291. Thank you"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("48291", otpField(screen));
        screen.pause().stop();
    }

    @Test
    public void otherSmsOrAShortCodeSendsNothing() {
        ActivityController<EnterOtpActivity> screen = otpScreen();
        // An unrelated SMS leaves the field empty.
        receiveSms("Your parcel arrives today. Thank you");
        assertEquals("", otpField(screen));
        // A five-digit code arriving by real SMS is expected to raise the invalid-OTP toast and
        // send no verify request.
        receiveSms("Dear user, your OTP for e-Diagnostics is 48291. Thank you");
        assertEquals(app.getString(R.string.invalid_otp), ShadowToast.getTextOfLatestToast());
        assertFalse(verifySent());
        screen.pause().stop();
    }

    @Test
    public void pushedOtpFillsTheFieldAndSubmitsIt() throws InterruptedException {
        ActivityController<EnterOtpActivity> screen = otpScreen();
        // startCommand passes flags 0 and start id 1; the OTP text travels in the message extra.
        Robolectric.buildService(MyFirebaseMessagingService.class,
                new Intent().putExtra("message", "Dear user, Your OTP Thank you. 735108 is your OTP"))
                .create().startCommand(0, 1);
        // The OTP is posted 3 s later from the service's own thread.
        for (int i = 0; i < 100 && otpField(screen).isEmpty(); i++) {
            // Each pass advances the main looper clock by a second so the delayed post can run,
            // and the short sleep gives the service's thread time to post; 100 passes bound the
            // wait if nothing arrives.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(20);
        }
        assertEquals("735108", otpField(screen));
        assertTrue(verifySent());
        screen.pause().stop();
    }

    /**
     * EventBus subscriber that keeps the value of the last ValueHolder it receives.
     */
    public static class TokenCatcher {
        String token;

        @Subscribe
        public void onToken(ValueHolder holder) {
            token = holder.getValue();
        }
    }

    @Test
    public void newTokenIsPosted() {
        TokenCatcher catcher = new TokenCatcher();
        EventBus.getDefault().register(catcher);
        // The catcher is unregistered straight after getToken, so the test expects the new token
        // to be posted on the bus before getToken returns.
        FirebaseInstanceId.getInstance().deleteInstanceId();
        String token = FirebaseInstanceId.getInstance().getToken();
        EventBus.getDefault().unregister(catcher);
        assertEquals(token, catcher.token);
    }

    @Test
    public void networkChangesAreLogged() {
        // The receiver logs under its canonical class name, which is how its entries are picked
        // out of ShadowLog.
        String tag = NetworkChangeReceiver.class.getCanonicalName();
        // Robolectric's default active network is connected, so the first broadcast logs the
        // connected message.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Internet connected...", ShadowLog.getLogsForTag(tag).get(0).msg);

        // With no active network, the next broadcast logs the second entry, at index 1.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Internet not connected...", ShadowLog.getLogsForTag(tag).get(1).msg);
    }

    @Test
    public void alarmActionShowsBothToastsAndOthersOnlyTheFirst() {
        // setPackage limits delivery to this app's receivers; the matching action produces two
        // toasts, the later one from inside the action branch.
        app.sendBroadcast(new Intent("com.al.obd.receiver.ACTION").setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("Alarm receiver called inside action...", ShadowToast.getTextOfLatestToast());

        // Called directly with another action, the receiver shows only the entry toast, taking the
        // count from 2 to 3.
        new AlarmReceiver().onReceive(app, new Intent("other"));
        assertEquals(3, ShadowToast.shownToastCount());
        assertEquals("Alarm receiver entry part", ShadowToast.getTextOfLatestToast());
    }
}
