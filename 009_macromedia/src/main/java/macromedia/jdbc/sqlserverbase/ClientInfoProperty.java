/*
 * Holds a client info property's name, maximum length, default and description as plain fields.
 */
package macromedia.jdbc.sqlserverbase;

/**
 * One row of DatabaseMetaData.getClientInfoProperties.
 */
public class ClientInfoProperty
{
    public String name;
    public Integer maxLength;
    public String defaultValue;
    public String description;
}
