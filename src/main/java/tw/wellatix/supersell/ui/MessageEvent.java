/*
 * Holds a single package-private integer type field.
 */
package tw.wellatix.supersell.ui;

public class MessageEvent {
    int type;
}
