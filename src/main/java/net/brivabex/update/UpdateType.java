/*
 * Release urgency; UpdateInfo matches server text against these names, case-sensitively.
 */
package net.brivabex.update;

public enum UpdateType {
    general,
    critical
}
