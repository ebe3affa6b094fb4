package model;

/**
 * Model built by app.pool.RecordFactory.
 */
public class Record {
}
