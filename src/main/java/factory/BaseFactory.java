package factory;

/**
 * Factory of one model type; each subclass returns its own type from create.
 */
public abstract class BaseFactory {
    public abstract Object create();
}
