/*
 * Maps an integer slot number to a stored value, which Config's getters then check for the type
 * they need.
 */
package config;

public interface ConfigSource {
    public abstract Object lookup(int i);
}
