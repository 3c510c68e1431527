/*
 * Reports an Integer duration for the item with the given uuid, on top of ReqGeneric's market
 * version and port.
 */
package net.melsafen.jhub.json;

public class ReqUsage extends ReqGeneric {

    private Integer duration;

    private Long uuid;

    public Integer getDuration() {
        return duration;
    }

    public Long getUuid() {
        return uuid;
    }

    public void setDuration(Integer duration) {
        this.duration = duration;
    }

    public void setUuid(Long uuid) {
        this.uuid = uuid;
    }

}
