package kd.bos.entity.cache;

/** Host platform stand-in: an application's cache. */
public interface IAppCache {
    void put(String key, Object value);

    <T> T get(String key, Class<T> type);

    void remove(String key);
}
