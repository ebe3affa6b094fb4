/*
 * Singleton BaseFactory whose create returns a new Slot on each call; getInstance always returns
 * the same instance.
 */
package app.pool;

import factory.BaseFactory;

import model.Slot;

public class SlotFactory extends BaseFactory {

    private static final SlotFactory instance = new SlotFactory();

    private SlotFactory() {
    }

    public static SlotFactory getInstance() {
        return instance;
    }

    @Override
    public Slot create() {
        return new Slot();
    }
}
