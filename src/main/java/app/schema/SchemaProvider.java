package app.schema;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.SerializerProvider;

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
    public abstract JsonNode getSchema(SerializerProvider provider, Type type);

    /**
     * Variant of {@link #getSchema(SerializerProvider, Type)} that also takes whether the value is optional.
     *
     * @param provider Provider used while building the schema
     * @param type Type to create schema for
     * @param isOptional Whether the value is optional
     */
    public abstract JsonNode getSchema(SerializerProvider provider, Type type, boolean isOptional);

}
