package kd.bos.dataentity.entity;

/** Host platform stand-in: whether a record came from (or was saved to) the database. */
public class DataEntityState implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private boolean fromDatabase;

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }
}
