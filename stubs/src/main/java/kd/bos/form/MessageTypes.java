package kd.bos.form;

/** Host platform stand-in: kinds of operation messages. */
public enum MessageTypes {
    Default(0), Business(1);

    private final int value;

    MessageTypes(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
