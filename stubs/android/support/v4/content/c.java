/*
 * Stand-in for android.support.v4.content.c, a shrunk name of the support library's ContextCompat that the first
 * commit calls (c.checkSelfPermission) and no served package holds: the real ContextCompat does the work.
 */
package android.support.v4.content;

public class c extends ContextCompat {
}
