/*
 * Contract for something that can be refreshed, reports whether it is enabled, and gives a count.
 */
package net.melsafen.jhub.listener;

public interface Refreshable {

    public boolean isEnabled();

    public void refresh();

    public int getCount();
}
