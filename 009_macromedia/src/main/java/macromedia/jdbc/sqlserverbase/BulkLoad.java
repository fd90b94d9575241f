package macromedia.jdbc.sqlserverbase;

/**
 * A bulk load into a table (BulkLoader is the SQL Server one); a statement
 * hands it out through getImplDDBulkLoad.
 */
public abstract class BulkLoad
{
}
