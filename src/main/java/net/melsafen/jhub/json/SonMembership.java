/*
 * Response carrying a list of Boolean results, exposed through getResult.
 */
package net.melsafen.jhub.json;

import java.util.List;

public class SonMembership extends SonSuccess {
    private List<Boolean> result;

    public List<Boolean> getResult() {
        return result;
    }
}
