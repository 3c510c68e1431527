/*
 * Follows an item's buy button, for signed-in and signed-out accounts, through each payment path
 * that the buy screen offers. Each test has AccountJobs.server() start the store server and then
 * signs in an account where needed. detail opens a page from a type and an id and waits for its
 * content panel. Screen changes are read with AccountJobs.next and AccountJobs.started, and
 * payment outcomes through the dialog text that AccountJobs.dialogShows matches.
 */
package net.melsafen.jhub.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Rect;
import android.widget.EditText;
import android.widget.TextView;

import app.util.DeviceUtils;
import jhubserver.StoreServer;

import net.melsafen.jhub.AccountJobs;
import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.R;
import net.melsafen.jhub.jstore.activity.BuyBankWebActivity;
import net.melsafen.jhub.jstore.activity.BuyContentActivity;
import net.melsafen.jhub.jstore.activity.ChooseCouponActivity;
import net.melsafen.jhub.jstore.activity.HelpActivity;
import net.melsafen.jhub.jstore.activity.SignInUpActivity;
import net.melsafen.jhub.jstore.activity.VerifyMtnActivity;
import net.melsafen.jhub.jstore.service.AppDownloadService;
import net.melsafen.jhub.util.GeneralUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** A detail page's buy button: the payment methods and the wallet show, and paying ends unpaid. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BuyTest {

    /** The item's detail page, as its tile opens it. */
    static Activity detail(String type, long uuid) throws Exception {
        // Only the type and the id go into the intent; the await below fails the test unless the
        // content panel appears.
        Activity detail = AccountJobs.start(GeneralUtil.createContentIntent(JHubApp.me, type, uuid, null, null, null,
                null, null, null, null, null, null));
        assertTrue(AccountJobs.await(() -> detail.findViewById(R.id.contentPanel).isShown()));
        return detail;
    }

    @Test
    public void payingByWalletOrMtnEndsUnpaidAndTheBankOpensItsPage() throws Exception {
        // The server is kept because the code texted to the phone number is read back from it
        // later.
        StoreServer server = AccountJobs.server();
        AccountJobs.signIn("sara");
        Activity detail = detail("APP", 102);
        detail.findViewById(R.id.btnBuy).performClick();
        Activity buy = AccountJobs.next(detail);
        assertTrue(buy instanceof BuyContentActivity);
        assertTrue(AccountJobs.shows(buy.getWindow().getDecorView(), "Unit Converter"));

        // The wallet option is found by its label, the buy_by_credit text followed by " Hub", and
        // paying with it ends in the unpaid dialog.
        assertTrue(AccountJobs.tap(buy.getWindow().getDecorView(), buy.getString(R.string.buy_by_credit) + " Hub"));
        assertTrue(AccountJobs.dialogShows("Unpaid: no payment was made."));
        ShadowDialog.getLatestDialog().dismiss();

        // MTN: the operator number, the code texted to it (a wrong one first), then the payment
        shadowOf(JHubApp.me).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // This is the operator payment, with READ_PHONE_STATE granted just before it; it must open
        // the number verification screen.
        assertTrue(AccountJobs.tap(buy.getWindow().getDecorView(), buy.getString(R.string.buy_by_mtn)));
        Activity mtn = AccountJobs.next(buy);
        assertTrue(mtn instanceof VerifyMtnActivity);
        EditText input = (EditText) mtn.findViewById(R.id.editInputText);
        input.setText("09351112233");
        assertTrue(AccountJobs.tapShown(mtn.findViewById(android.R.id.button1)));
        // Waits until the server has recorded a code for the number and the code section is on
        // screen, so that a code can be typed.
        assertTrue(AccountJobs.await(() -> server.textedCode("09351112233") != null && mtn.findViewById(R.id.linTextSection).isShown()));
        // A wrong code first: the error must read exactly as below and be visible, which
        // getGlobalVisibleRect confirms by returning true.
        input.setText("0000");
        assertTrue(AccountJobs.tapShown(mtn.findViewById(android.R.id.button1)));
        TextView error = (TextView) mtn.findViewById(R.id.textError);
        assertTrue(AccountJobs.await(() -> "The code is wrong.".equals(error.getText().toString()) && error.getGlobalVisibleRect(new Rect())));
        // The right code completes verification, and payment ends in the unpaid dialog, whose
        // positive button must finish the verify screen.
        input.setText(server.textedCode("09351112233"));
        assertTrue(AccountJobs.tapShown(mtn.findViewById(android.R.id.button1)));
        assertTrue(AccountJobs.dialogShows("Unpaid: no payment was made."));
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        assertTrue(mtn.isFinishing());
        // the next MTN payment goes to the verified number, asking neither number nor code
        detail.findViewById(R.id.btnBuy).performClick();
        Activity again = AccountJobs.next(detail);
        // The label now carries the simcard text and the number in Persian digits on a second
        // line. Tapping it pays at once, and a null from started shows that no verification screen
        // opened.
        assertTrue(AccountJobs.tap(again.getWindow().getDecorView(), again.getString(R.string.buy_by_mtn) + "\n"
                + again.getString(R.string.simcard) + " " + DeviceUtils.toPersianDigits("09351112233")));
        assertTrue(AccountJobs.dialogShows("Unpaid: no payment was made."));
        assertNull(AccountJobs.started(again));
        ShadowDialog.getLatestDialog().dismiss();

        // The internet payment is tapped on the first buy screen, which is still open under the
        // second one, and must open the bank page.
        assertTrue(AccountJobs.tap(buy.getWindow().getDecorView(), buy.getString(R.string.buy_via_internet)));
        Activity bank = AccountJobs.next(buy);
        assertTrue(bank instanceof BuyBankWebActivity);
        // the factor, then the gateway's form posted to the page that ipgParams names; a failure shows an error
        assertTrue(AccountJobs.await(() -> !bank.findViewById(R.id.progressOnscreen).isShown()));
        // The latest dialog is the one dismissed above unless the bank page raised another, so one
        // that is not showing means no error appeared.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void tooLittleCreditOpensTheCoupons() throws Exception {
        AccountJobs.server();
        AccountJobs.signIn("omid");
        Activity detail = detail("APP", 102);
        detail.findViewById(R.id.btnBuy).performClick();
        Activity buy = AccountJobs.next(detail);
        assertTrue(AccountJobs.tap(buy.getWindow().getDecorView(), buy.getString(R.string.increase_credit) + " Hub"));
        // For this account, the increase option starts a coupons deep link on the app's scheme
        // with walletTypeId=1.
        assertEquals(buy.getString(R.string.schemeName) + "://menu/coupons?walletTypeId=1", AccountJobs.started(buy).getDataString());
        assertTrue(AccountJobs.next(buy) instanceof ChooseCouponActivity);

        // Daric: too few for the item (a tenth of its price), the balance shows, then Daric's help page
        assertTrue(AccountJobs.tap(buy.getWindow().getDecorView(), buy.getString(R.string.buy_via_darik)));
        assertTrue(AccountJobs.dialogShows(buy.getString(R.string.get_darik)));
        // The positive button of the get_darik dialog leads to the help screen.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        assertTrue(AccountJobs.next(buy) instanceof HelpActivity);
    }

    @Test
    public void aFreeItemDownloadsOnceSignedIn() throws Exception {
        AccountJobs.server();
        Activity signedOut = detail("APP", 101);
        signedOut.findViewById(R.id.btnBuy).performClick();
        // Signed out, buy only starts the sign-in screen, matched by the class name of the started
        // intent.
        assertEquals(SignInUpActivity.class.getName(), AccountJobs.started(signedOut).getComponent().getClassName());

        AccountJobs.signIn("lena");
        Activity signedIn = detail("APP", 101);
        signedIn.findViewById(R.id.btnBuy).performClick();
        // Signed in, the same tap must start AppDownloadService; the await polls the services
        // started so far until one matches by class name.
        assertTrue(AccountJobs.await(() -> Shadows.shadowOf(JHubApp.me).getAllStartedServices().stream()
                .anyMatch(started -> AppDownloadService.class.getName().equals(started.getComponent().getClassName()))));
    }
}
