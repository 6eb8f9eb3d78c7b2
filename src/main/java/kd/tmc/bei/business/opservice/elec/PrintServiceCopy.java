/*
 * Declares an empty class marked deprecated; it has no members.
 */
package kd.tmc.bei.business.opservice.elec;

@Deprecated
public class PrintServiceCopy {
}
