package model;

/**
 * Model built by app.pool.EntryListFactory.
 */
public class EntryList {
}
