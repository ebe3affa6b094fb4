/*
 * Singleton ObjectFactory for ItemList: create returns a new ItemList on each call, and newList
 * returns an empty ArrayList presized to capacity.
 */
package app.pool;

import java.util.ArrayList;
import java.util.List;

import factory.ObjectFactory;

import model.ItemList;

public class ListFactory implements ObjectFactory<ItemList> {

    private static final ListFactory instance = new ListFactory();

    private ListFactory() {
    }

    public static ListFactory getInstance() {
        return instance;
    }

    @Override
    public List<ItemList> newList(int capacity) {
        return new ArrayList<>(capacity);
    }

    @Override
    public ItemList create() {
        return new ItemList();
    }

}
