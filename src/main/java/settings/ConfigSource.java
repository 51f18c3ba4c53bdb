/*
 * Exposes a configuration's keys, its values as a raw map, and its schema.
 */
package settings;

import schema.ConfigSchema;

import java.util.Map;
import java.util.Set;

public interface ConfigSource {

    Set getKeys();

    Map getValues();

    ConfigSchema getSchema();

}
