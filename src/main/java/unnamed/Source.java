package unnamed;

/**
 * A pool of Argon2 working blocks; TextParser serves it in its pool mode.
 */
public interface Source {
}
