/*
 * Stand-in for the maker's IIdDAO library interface: a DAO of objects keyed by an id.
 */
package org.evdevia.util.sql.dao;

import java.io.Serializable;
import java.util.List;

public interface IIdDAO<T> {
    T get(Serializable id);

    List<T> getAll();

    T save(T dto);

    void update(T dto);

    void saveBatch(List<T> dtos);

    void updateBatch(List<T> dtos);
}
