package kd.bos.db;

import java.sql.ResultSet;

/** Host platform stand-in: reads the rows of a query. */
public interface ResultSetHandler<T> {
    T handle(ResultSet rs) throws Exception;
}
