package factory;

import java.util.List;

/**
 * Builds models of one type, one at a time or as an empty list presized for a number of them.
 */
public interface ObjectFactory<T> {
    T create();

    List<T> newList(int capacity);
}
