/*
 * Wraps a list of SonProducer entries. The setter stores the given list reference without copying
 * it.
 */
package net.melsafen.jhub.json;

import java.util.List;

public class SonProducerList extends SonSuccess {

    private List<SonProducer> producers;

    public List<SonProducer> getProducers() {
        return producers;
    }

    public void setProducers(List<SonProducer> producers) {
        this.producers = producers;
    }
}
