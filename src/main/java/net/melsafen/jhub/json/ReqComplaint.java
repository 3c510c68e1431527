/*
 * Request with an id, a uuid, a type and an Integer version; every field can only be set and is
 * null until it is.
 */
package net.melsafen.jhub.json;

public class ReqComplaint extends ReqGeneric {
    private Long id;
    private Long uuid;
    private String type;
    private Integer version;

    public void setId(Long id) {
        this.id = id;
    }

    public void setUuid(Long uuid) {
        this.uuid = uuid;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }
}
