package app.schema;

import com.fasterxml.jackson.databind.g_2;
import com.fasterxml.jackson.databind.n_2;

import java.lang.reflect.Type;

/**
 * Interface for providing JSON Schema.
 */
public interface SchemaProvider
{
    /**
     * Method for constructing JSON Schema for specified type.
     *
     * @param provider Provider used while building the schema
     * @param type Type to generate schema for
     *
     * @return Schema node for the type
     */
    public abstract g_2 getSchema(n_2 provider, Type type);

    /**
     * Variant of {@link #getSchema(n_2, Type)} that also takes whether the value is optional.
     *
     * @param provider Provider used while building the schema
     * @param type Type to create schema for
     * @param isOptional Whether the value is optional
     */
    public abstract g_2 getSchema(n_2 provider, Type type, boolean isOptional);

}
