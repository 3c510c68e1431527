/*
 * Carries five permission spinners, wiki, comment, request, follow and buy, for a ViewBinding over
 * the given View. Each spinner id appears on exactly two fields: a Long under BindValue and a
 * SpinnerItem array under BindVisibility. Callers read and write them only through the getters and
 * setters, which store and return the references as given. An array set here is therefore the same
 * object a caller later reads back.
 */
package net.melsafen.jhub.forms;

import android.view.View;

import app.binding.BindValue;
import app.binding.BindVisibility;
import app.binding.ViewBinding;

import net.melsafen.jhub.R;
import net.melsafen.ui.SpinnerItem;

public class PermissionForm extends ViewBinding {

    /**
     * Wiki pair: this Long and wikiPermissionList below share R.id.spinWiki; the other four
     * spinners repeat the same pairing with their own ids.
     */
    @BindValue(viewid = R.id.spinWiki)
    private Long wikiPermissionId;

    @BindVisibility(viewid = R.id.spinWiki)
    private SpinnerItem[] wikiPermissionList;

    @BindValue(viewid = R.id.spinComment)
    private Long commentPermissionId;

    @BindVisibility(viewid = R.id.spinComment)
    private SpinnerItem[] commentPermissionList;

    /**
     * Request pair on R.id.spinRequest; changing one field's view id without its partner splits
     * the pair across two spinners.
     */
    @BindValue(viewid = R.id.spinRequest)
    private Long requestPermissionId;

    @BindVisibility(viewid = R.id.spinRequest)
    private SpinnerItem[] requestPermissionList;

    @BindValue(viewid = R.id.spinFollow)
    private Long followPermissionId;

    @BindVisibility(viewid = R.id.spinFollow)
    private SpinnerItem[] followPermissionList;

    @BindValue(viewid = R.id.spinBuy)
    private Long buyPermissionId;

    @BindVisibility(viewid = R.id.spinBuy)
    private SpinnerItem[] buyPermissionList;


    public PermissionForm(View view) {
        super(view);
    }

    /**
     * Getters and setters are ordered by field name, not by declaration order, so a pair's
     * accessors sit apart from its fields.
     */
    public Long getBuyPermissionId() {
        return buyPermissionId;
    }

    public SpinnerItem[] getBuyPermissionList() {
        return buyPermissionList;
    }

    public Long getCommentPermissionId() {
        return commentPermissionId;
    }

    public SpinnerItem[] getCommentPermissionList() {
        return commentPermissionList;
    }

    public Long getFollowPermissionId() {
        return followPermissionId;
    }

    public SpinnerItem[] getFollowPermissionList() {
        return followPermissionList;
    }

    public Long getRequestPermissionId() {
        return requestPermissionId;
    }

    public SpinnerItem[] getRequestPermissionList() {
        return requestPermissionList;
    }

    public Long getWikiPermissionId() {
        return wikiPermissionId;
    }

    public SpinnerItem[] getWikiPermissionList() {
        return wikiPermissionList;
    }

    /**
     * Setters assign the reference as given, so a SpinnerItem array passed in is shared with the
     * caller rather than copied.
     */
    public void setBuyPermissionId(Long buyPermissionId) {
        this.buyPermissionId = buyPermissionId;
    }

    public void setBuyPermissionList(SpinnerItem[] buyPermissionList) {
        this.buyPermissionList = buyPermissionList;
    }

    public void setCommentPermissionId(Long commentPermissionId) {
        this.commentPermissionId = commentPermissionId;
    }

    public void setCommentPermissionList(SpinnerItem[] commentPermissionList) {
        this.commentPermissionList = commentPermissionList;
    }

    public void setFollowPermissionId(Long followPermissionId) {
        this.followPermissionId = followPermissionId;
    }

    public void setFollowPermissionList(SpinnerItem[] followPermissionList) {
        this.followPermissionList = followPermissionList;
    }

    public void setRequestPermissionId(Long requestPermissionId) {
        this.requestPermissionId = requestPermissionId;
    }

    public void setRequestPermissionList(SpinnerItem[] requestPermissionList) {
        this.requestPermissionList = requestPermissionList;
    }

    public void setWikiPermissionId(Long wikiPermissionId) {
        this.wikiPermissionId = wikiPermissionId;
    }

    public void setWikiPermissionList(SpinnerItem[] wikiPermissionList) {
        this.wikiPermissionList = wikiPermissionList;
    }
}
