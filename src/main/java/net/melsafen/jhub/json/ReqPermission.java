/*
 * Request naming one resource, added to what ReqGeneric holds.
 */
package net.melsafen.jhub.json;

public class ReqPermission extends ReqGeneric {
    private String resource;

    public void setResource(String resource) {
        this.resource = resource;
    }
}
