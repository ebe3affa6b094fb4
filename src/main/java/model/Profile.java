package model;

/**
 * Model built by app.pool.ProfileFactory.
 */
public class Profile {
}
