/*
 * Drives two account screens through Robolectric against AccountJobs.server(): buying a coupon
 * from the sale list, and redeeming a gift code. Both tests share fromDrawer, which signs in the
 * test user and walks the dashboard drawer to the chosen item, so each test starts on the activity
 * that item opens. Buying is checked only as far as the unpaid dialog. Redeeming is checked by the
 * wallet credit read back through ApiService.
 */
package net.melsafen.jhub.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import net.melsafen.jhub.AccountJobs;
import net.melsafen.jhub.R;
import net.melsafen.jhub.jstore.activity.BuyCouponActivity;
import net.melsafen.jhub.jstore.activity.ChooseCouponActivity;
import net.melsafen.jhub.jstore.activity.RegisterCouponActivity;
import net.melsafen.jhub.service.ApiService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The drawer's "Buy credit" (coupons on sale, bought unpaid) and "Register coupon" (a gift code added to the wallet). */
@RunWith(RobolectricTestRunner.class)
public class CouponTest {

    /**
     * The tap on the item is asserted, so the item's text must be found; the account entry is
     * tapped first and idle(1000) given before it, and that first tap's result is not checked. The
     * idle(2000) after AccountJobs.next lets the opened activity settle before the caller inspects
     * it.
     */
    static Activity fromDrawer(int title) throws Exception {
        AccountJobs.server();
        AccountJobs.signIn("sara");
        View drawer = AccountJobs.drawer().findViewById(R.id.drawerView);
        AccountJobs.tap(drawer, drawer.getContext().getString(R.string.user_account));
        AccountJobs.idle(1000);
        assertTrue(AccountJobs.tap(drawer, drawer.getContext().getString(title)));
        Activity next = AccountJobs.next((Activity) drawer.getContext());
        AccountJobs.idle(2000);
        return next;
    }

    @Test
    public void aCouponOnSaleOpensItsPaymentButtons() throws Exception {
        Activity choose = fromDrawer(R.string.buy_credit);
        assertTrue(choose instanceof ChooseCouponActivity);
        // The sale list is matched by its visible text, so this step depends on the server
        // offering an item shown as "Hub credit 50000".
        assertTrue(AccountJobs.tap(choose.getWindow().getDecorView(), "Hub credit 50000"));
        Activity buy = AccountJobs.next(choose);
        assertTrue(buy instanceof BuyCouponActivity);
        // The pay button's text is the buy_by_credit string plus " Hub". The test stops at the
        // dialog, so the order stays unpaid.
        assertTrue(AccountJobs.tap(buy.getWindow().getDecorView(), buy.getString(R.string.buy_by_credit) + " Hub"));
        assertTrue(AccountJobs.dialogShows("Unpaid: no payment was made."));
    }

    @Test
    public void aGiftCodeIsCheckedThenAddedToTheWallet() throws Exception {
        Activity register = fromDrawer(R.string.register_coupon);
        assertTrue(register instanceof RegisterCouponActivity);
        EditText code = (EditText) register.findViewById(R.id.editCouponCode);
        TextView status = (TextView) register.findViewById(R.id.textStatus);

        // An empty code is answered with a toast, read through the toast view's own R.id.text
        // rather than through textStatus.
        register.findViewById(R.id.btnFetchCouponDetails).performClick();
        assertEquals(register.getString(R.string.null_coupon_number),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString());
        code.setText("NO-SUCH-CODE");
        register.findViewById(R.id.btnFetchCouponDetails).performClick();
        // Answers for codes that were typed in reach textStatus later, so they are polled with
        // await rather than read at once.
        assertTrue(AccountJobs.await(() -> register.getString(R.string.invalid_coupon).equals(status.getText().toString())));

        code.setText("GIFT-2026");
        register.findViewById(R.id.btnFetchCouponDetails).performClick();
        assertTrue(AccountJobs.await(() -> register.getString(R.string.coupon_ready).equals(status.getText().toString())));
        // Credit is read before the consume, so the check is relative: a wallet at 50000 must read
        // 70000 afterwards, whatever it started with.
        long credit = ApiService.getInstance().getSignInfo("ticket-sara").getWallets().get(0).getCredit();
        register.findViewById(R.id.btnConsumeCoupon).performClick();
        assertTrue(AccountJobs.dialogShows(register.getString(R.string.coupon_consumed_succesfully)));
        assertEquals(credit + 20000, (long) ApiService.getInstance().getSignInfo("ticket-sara").getWallets().get(0).getCredit());
    }
}
