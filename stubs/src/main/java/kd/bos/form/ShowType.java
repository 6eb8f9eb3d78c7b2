package kd.bos.form;

/** Host platform stand-in: how a form opens. */
public enum ShowType {
    Floating, MainNewTabPage, Modal
}
