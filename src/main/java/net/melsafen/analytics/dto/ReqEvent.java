/*
 * Carries one analytics event request as a plain bean on top of ReqGeneric. Each setter stores its
 * argument with no checks or defaults, and each getter returns it unchanged, so a field left unset
 * stays null. The boxed Long and Integer types let missing numbers stay null rather than become
 * zero.
 */
package net.melsafen.analytics.dto;

import net.melsafen.jhub.json.ReqGeneric;

public class ReqEvent extends ReqGeneric {
    private String pageName;
    private String pushAction;
    private Long pushId;
    private String pushTarget;
    /**
     * Long rather than long, so an event can name its session or leave it null.
     */
    private Long sessionId;
    private String stackTrace;
    /**
     * Integer, so a missing hash stays null; nothing here derives it from stackTrace, so callers
     * must keep the two consistent.
     */
    private Integer stackTraceHash;
    private String type;
    private String userAction;

    public String getPageName() {
        return this.pageName;
    }

    public String getPushAction() {
        return this.pushAction;
    }

    public Long getPushId() {
        return this.pushId;
    }

    public String getPushTarget() {
        return this.pushTarget;
    }

    public Long getSessionId() {
        return this.sessionId;
    }

    public String getStackTrace() {
        return this.stackTrace;
    }

    public Integer getStackTraceHash() {
        return this.stackTraceHash;
    }

    public String getType() {
        return this.type;
    }

    public String getUserAction() {
        return this.userAction;
    }

    public void setPageName(String pageName) {
        this.pageName = pageName;
    }

    public void setPushAction(String pushAction) {
        this.pushAction = pushAction;
    }

    public void setPushId(Long pushId) {
        this.pushId = pushId;
    }

    public void setPushTarget(String pushTarget) {
        this.pushTarget = pushTarget;
    }

    public void setSessionId(Long sessionId) {
        this.sessionId = sessionId;
    }

    public void setStackTrace(String stackTrace) {
        this.stackTrace = stackTrace;
    }

    public void setStackTraceHash(Integer stackTraceHash) {
        this.stackTraceHash = stackTraceHash;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUserAction(String userAction) {
        this.userAction = userAction;
    }
}
