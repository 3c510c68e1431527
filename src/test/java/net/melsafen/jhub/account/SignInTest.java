/*
 * Walks the sign-in screen against the test server: the number check, the texted code, a wrong
 * code and the resend countdown, a number that owns several accounts, and a new number that signs
 * up. server.textedCode supplies the code the server sent, so no real message is needed. afterCode
 * is the shared path up to the code step and returns without waiting, leaving the next screen to
 * each caller's await. Sign-in state is read from AccountUtil.getAccount and polled, because
 * server answers arrive after the click.
 */
package net.melsafen.jhub.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.XmlResourceParser;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import jhubserver.StoreServer;
import net.melsafen.jhub.AccountJobs;
import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.R;
import net.melsafen.jhub.jstore.activity.DashboardActivity;
import net.melsafen.jhub.jstore.activity.SignInUpActivity;
import net.melsafen.jhub.util.AccountUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Drawer "Sign in up": a number, the code the server texted, and the account is added and shown in the drawer. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Test
    public void signInWithTheTextedCodeAddsTheAccount() throws Exception {
        StoreServer server = AccountJobs.server();
        DashboardActivity dashboard = AccountJobs.drawer();
        assertTrue(AccountJobs.tap(dashboard.findViewById(R.id.drawerView), dashboard.getString(R.string.sign_in_up)));
        Activity sign = AccountJobs.next(dashboard);
        assertTrue(sign instanceof SignInUpActivity);
        TextView error = (TextView) sign.findViewById(R.id.textError);

        // Pressing Next with no number is refused on the spot, so the error is read straight away
        // without await.
        sign.findViewById(R.id.btnNext).performClick();
        assertEquals(sign.getString(R.string.mobile_no_required), error.getText().toString());
        ((EditText) sign.findViewById(R.id.mobileNo)).setText("09121234567");
        sign.findViewById(R.id.btnNext).performClick();
        assertTrue(AccountJobs.await(() -> sign.findViewById(R.id.otpNo).isShown()));

        ((EditText) sign.findViewById(R.id.otpNo)).setText("1");
        sign.findViewById(R.id.btnNext).performClick();
        assertTrue(AccountJobs.await(() -> "The code is wrong.".equals(error.getText().toString())));
        assertEquals(null, AccountUtil.getAccount());
        // after the wrong code the resend countdown runs again, and at its end a new code can be asked for
        shadowOf(Looper.getMainLooper()).idleFor(121, TimeUnit.SECONDS);
        assertTrue(sign.findViewById(R.id.btnResend).isEnabled());

        ((EditText) sign.findViewById(R.id.otpNo)).setText(server.textedCode("09121234567"));
        sign.findViewById(R.id.btnNext).performClick();
        assertTrue(AccountJobs.await(() -> AccountUtil.getAccount() != null));
        assertEquals("sara", AccountUtil.getAccount().name);
        // A successful sign-in finishes the screen, so the drawer below is a fresh dashboard that
        // must show the new name.
        assertTrue(sign.isFinishing());
        View drawer = AccountJobs.drawer().findViewById(R.id.drawerView);
        assertTrue(AccountJobs.shows(drawer, "sara"));
        // The balance row, rial_cash plus " Hub", is looked for after the user_account entry has
        // been tapped open.
        assertTrue(AccountJobs.tap(drawer, sign.getString(R.string.user_account)));
        assertTrue(AccountJobs.shows(drawer, sign.getString(R.string.rial_cash) + " Hub"));

        // On a device AccountManager adds an account only for a type that the app's authenticator declares.
        Intent bind = new Intent("android.accounts.AccountAuthenticator").setPackage(sign.getPackageName());
        // The first authenticator service of this package is taken; its meta data holds the
        // authenticator XML.
        ServiceInfo authenticator = sign.getPackageManager().queryIntentServices(bind, PackageManager.GET_META_DATA)
                .get(0).serviceInfo;
        XmlResourceParser xml = authenticator.loadXmlMetaData(sign.getPackageManager(), AccountManager.AUTHENTICATOR_META_DATA_NAME);
        // Two next() calls are needed to stand on the root element's start tag, where accountType
        // is read. 0 is the fallback if the attribute is missing.
        xml.next();
        xml.next();
        // The declared account type must equal the app's account string.
        assertEquals(sign.getString(R.string.account),
                sign.getString(xml.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "accountType", 0)));
    }

    /** The number and the code it was texted, as far as the step after the code. */
    private static Activity afterCode(StoreServer server, String number) throws Exception {
        // Starts the screen directly rather than from the drawer. It returns right after the
        // second click, so callers await whatever comes next.
        Activity sign = AccountJobs.start(new Intent(JHubApp.me, SignInUpActivity.class));
        ((EditText) sign.findViewById(R.id.mobileNo)).setText(number);
        sign.findViewById(R.id.btnNext).performClick();
        assertTrue(AccountJobs.await(() -> sign.findViewById(R.id.otpNo).isShown()));
        ((EditText) sign.findViewById(R.id.otpNo)).setText(server.textedCode(number));
        sign.findViewById(R.id.btnNext).performClick();
        return sign;
    }

    @Test
    public void aNumberOfSeveralAccountsChoosesOneAndANewNumberSignsUp() throws Exception {
        StoreServer server = AccountJobs.server();
        // This number is expected to own several accounts, offered by name. Tapping one and
        // pressing Next again signs in with it.
        Activity sign = afterCode(server, "09351112233");
        assertTrue(AccountJobs.tap(sign.getWindow().getDecorView(), "lena"));
        sign.findViewById(R.id.btnNext).performClick();
        assertTrue(AccountJobs.await(() -> AccountUtil.getAccount() != null));
        assertEquals("lena", AccountUtil.getAccount().name);

        // Sign-out is awaited until getAccount is null, so the sign-up below does not see the
        // previous account.
        AccountUtil.signOut(JHubApp.me, null);
        assertTrue(AccountJobs.await(() -> AccountUtil.getAccount() == null));
        // A number with no account moves on to the userName step instead of the account list.
        Activity signUp = afterCode(server, "09120000001");
        assertTrue(AccountJobs.await(() -> signUp.findViewById(R.id.userName).isShown()));
        ((EditText) signUp.findViewById(R.id.userName)).setText("reader2026");
        signUp.findViewById(R.id.btnNext).performClick();
        assertTrue(AccountJobs.await(() -> AccountUtil.getAccount() != null));
        assertEquals("reader2026", AccountUtil.getAccount().name);

        // the new account's own profile, from the drawer, down to its form
        DashboardActivity dashboard = AccountJobs.drawer();
        View drawer = dashboard.findViewById(R.id.drawerView);
        assertTrue(AccountJobs.tap(drawer, dashboard.getString(R.string.user_account)));
        assertTrue(AccountJobs.tap(drawer, dashboard.getString(R.string.my_profile)));
        Activity profile = AccountJobs.next(dashboard);
        ViewPager pager = (ViewPager) profile.findViewById(R.id.viewpager);
        // The pager's adapter is set after the profile loads, so it is awaited; the last page
        // holds the form.
        assertTrue(AccountJobs.await(() -> pager.getAdapter() != null));
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        // btnSave may not exist until the pager builds that page, so the null check guards the
        // isShown call.
        assertTrue(AccountJobs.await(() -> profile.findViewById(R.id.btnSave) != null && profile.findViewById(R.id.btnSave).isShown()));
        assertEquals("reader2026", ((TextView) profile.findViewById(R.id.textUsername)).getText().toString());
    }
}
