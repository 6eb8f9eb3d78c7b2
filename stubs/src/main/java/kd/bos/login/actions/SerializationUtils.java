package kd.bos.login.actions;

/** Host platform stand-in: the same serialization helpers under the login package. */
public class SerializationUtils extends kd.bos.dataentity.serialization.SerializationUtils {
}
