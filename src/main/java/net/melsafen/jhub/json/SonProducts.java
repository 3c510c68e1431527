/*
 * Groups a SonProducer, a SonList and a list of SonContentCollection objects. It also keeps three
 * deprecated string fields: producerName, producerSite and type. All of them are plain stored
 * references.
 */
package net.melsafen.jhub.json;

import java.util.List;

public class SonProducts extends SonSuccess {

    @Deprecated
    private String producerName;

    public String getProducerName() {
        return producerName;
    }

    @Deprecated
    private String producerSite;

    @Deprecated
    public String getProducerSite() {
        return producerSite;
    }

    @Deprecated
    public void setProducerName(String userNames) {
        this.producerName = userNames;
    }

    public void setProducerSite(String producerSite) {
        this.producerSite = producerSite;
    }

    private SonProducer producer;

    public SonProducer getProducer() {
        return producer;
    }

    public void setProducer(SonProducer producer) {
        this.producer = producer;
    }

    @Deprecated
    private String type;

    /**
     * Null until setSonList is called.
     */
    private SonList sonList;

    @Deprecated
    public String getType() {
        return type;
    }

    public SonList getSonList() {
        return sonList;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setSonList(SonList sonList) {
        this.sonList = sonList;
    }

    private List<SonContentCollection> contentCollections;

    public List<SonContentCollection> getContentCollections() {
        return contentCollections;
    }

    public void setContentCollections(List<SonContentCollection> contentCollections) {
        this.contentCollections = contentCollections;
    }

}
