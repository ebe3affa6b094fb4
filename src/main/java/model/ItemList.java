package model;

/**
 * Model built by app.pool.ListFactory.
 */
public class ItemList {
}
