package model;

/**
 * Model built by app.pool.BufferFactory.
 */
public class Buffer {
}
