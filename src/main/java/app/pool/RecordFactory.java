/*
 * Singleton BaseFactory whose create returns a new Record on each call; getInstance always returns
 * the same instance.
 */
package app.pool;

import factory.BaseFactory;

import model.Record;

public class RecordFactory extends BaseFactory {

    private static final RecordFactory instance = new RecordFactory();

    private RecordFactory() {
    }

    public static RecordFactory getInstance() {
        return instance;
    }

    @Override
    public Record create() {
        return new Record();
    }
}
