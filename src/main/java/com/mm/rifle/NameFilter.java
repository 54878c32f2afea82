/*
 * Callback that decides whether a given name is accepted.
 */
package com.mm.rifle;

public interface NameFilter {
    public boolean accept(String name);
}
