package model;

/**
 * Model built by app.pool.SlotFactory.
 */
public class Slot {
}
