/*
 * The two modes, normal and advanced, that choose which bottom tab list is built.
 */
package tw.wellatix.supersell.model;

public enum Type {
    NORMAL,
    ADVANCED
}
