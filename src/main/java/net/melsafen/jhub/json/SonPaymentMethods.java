/*
 * Response listing payment method names as strings together with a list of SonWallet objects.
 */
package net.melsafen.jhub.json;

import java.util.List;

public class SonPaymentMethods extends SonSuccess {
    private List<String> methods;
    private List<SonWallet> wallets;

    public List<String> getMethods() {
        return methods;
    }

    public List<SonWallet> getWallets() {
        return wallets;
    }
}
