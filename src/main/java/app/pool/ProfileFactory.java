/*
 * Singleton BaseFactory whose create returns a new Profile on each call; getInstance always
 * returns the same instance.
 */
package app.pool;

import factory.BaseFactory;

import model.Profile;

public class ProfileFactory extends BaseFactory {

    private static final ProfileFactory instance = new ProfileFactory();

    private ProfileFactory() {
    }

    public static ProfileFactory getInstance() {
        return instance;
    }

    @Override
    public Profile create() {
        return new Profile();
    }
}
