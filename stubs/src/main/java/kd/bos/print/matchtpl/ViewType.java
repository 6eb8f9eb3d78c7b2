package kd.bos.print.matchtpl;

/** Host platform stand-in: where printing starts from. */
public enum ViewType {
    LIST, BILL
}
