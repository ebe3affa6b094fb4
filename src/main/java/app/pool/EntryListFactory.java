/*
 * Singleton ObjectFactory for EntryList: create returns a new EntryList on each call, and newList
 * returns an empty ArrayList presized to capacity.
 */
package app.pool;

import java.util.ArrayList;
import java.util.List;

import factory.ObjectFactory;

import model.EntryList;

public class EntryListFactory implements ObjectFactory<EntryList> {

    private static final EntryListFactory instance = new EntryListFactory();

    private EntryListFactory() {
    }

    public static EntryListFactory getInstance() {
        return instance;
    }

    @Override
    public List<EntryList> newList(int capacity) {
        return new ArrayList<>(capacity);
    }

    @Override
    public EntryList create() {
        return new EntryList();
    }

}
