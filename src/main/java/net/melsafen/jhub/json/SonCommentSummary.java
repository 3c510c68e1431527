/*
 * Response summarising ratings with a list of Integer groups, a Long rateCount and a Float frate.
 */
package net.melsafen.jhub.json;

import java.util.List;

public class SonCommentSummary extends SonSuccess {
    private List<Integer> groups;
    private Long rateCount;
    /**
     * Boxed Float, so it may be null when the value was never filled.
     */
    private Float frate;

    public List<Integer> getGroups() {
        return groups;
    }

    public Long getRateCount() {
        return rateCount;
    }

    public Float getFrate() {
        return frate;
    }
}
