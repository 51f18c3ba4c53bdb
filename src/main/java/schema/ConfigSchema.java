package schema;

/** The schema a settings.ConfigSource describes its keys and values by. */
public interface ConfigSchema {
}
