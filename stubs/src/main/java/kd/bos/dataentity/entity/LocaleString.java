package kd.bos.dataentity.entity;

/** Host platform stand-in: a text in the current language (here the only one). */
public class LocaleString {
    private final String value;

    public LocaleString(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
