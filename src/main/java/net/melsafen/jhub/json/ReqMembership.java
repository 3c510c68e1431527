/*
 * Paged request carrying a list of numbers and a useName.
 */
package net.melsafen.jhub.json;

import java.util.List;

public class ReqMembership extends ReqPaging {
    /**
     * The list is stored as passed, so later changes by the caller show here.
     */
    private List<String> numbers;
    private String useName;

    public void setNumbers(List<String> numbers) {
        this.numbers = numbers;
    }

    public void setUseName(String useName) {
        this.useName = useName;
    }
}
