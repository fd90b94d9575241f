/*
 * Builds the driver's connection, statement, result-set, metadata, pooling, wrapper and exception
 * objects by calling their constructors directly, with one factory method per product declared by
 * BaseClassCreator. Each method passes its arguments unchanged and in order to the matching
 * constructor and returns the new object, so any SQLException a constructor throws reaches the
 * caller. Three methods (prepared statements, plain statements and result sets) read the owning
 * connection's failoverMode and build a failover subclass when it is nonzero. That choice is made
 * once, at creation, from the connection's mode at that moment. The methods share no mutable
 * state, so calls need no particular order beyond having their argument objects already built.
 */
package macromedia.jdbc.sqlserverbase;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import macromedia.jdbcx.sqlserverbase.BaseConnectionWrapper;
import macromedia.jdbcx.sqlserverbase.BasePooledConnection;

public class DefaultClassCreator implements BaseClassCreator {
    
    private static String footprint = "$Revision: #1 $";
    
    public DefaultClassCreator() {
    }
    
    @Override
    public BaseConnection newConnection() {
        return new BaseConnection();
    }
    
    @Override
    public macromedia.jdbcx.sqlserverbase.XAConnection newXAConnection(
            macromedia.jdbcx.sqlserverbase.XAConnectionInfo connectionInfo,
                BaseConnection connection) throws SQLException  {
        // The XA connection is paired with a BaseConnection that already exists rather than one
        // created here, so the caller has to build that connection first, for example through
        // newConnection.
        return new macromedia.jdbcx.sqlserverbase.XAConnection(connectionInfo, connection);
    }
    
    @Override
    public BaseCallableStatement newCallableStatement(BaseConnection connection, 
            String procedureName,
            int resultSetType, int resultSetConcurrency, int resultSetHoldability )
        	throws SQLException {
         // Result-set type, concurrency and holdability are forwarded as given; this method does
         // not check that they are valid JDBC constants.
         return new BaseCallableStatement(connection, procedureName, 
             resultSetType, resultSetConcurrency, resultSetHoldability);
    }
           
    @Override
    public  PoolableCallableStatement newPoolableCallableStatement(BaseCallableStatement bcs, ParameterBinding binding) {
        // Takes a callable statement that has already been created, plus its parameter binding,
        // and builds the poolable form from both.
        return new PoolableCallableStatement(bcs, binding);
    }
	
    @Override
    public ConnectionStatement newConnectionStatement(Connection connection) {
        return new ConnectionStatement(connection);
    }

    @Override
    public BaseDatabaseMetaData newDatabaseMetaData(BaseConnection connection, DatabaseMetaDataCache metaDataCache) throws SQLException {
        return new BaseDatabaseMetaData(connection, metaDataCache);
    }
    
    @Override
    public ParameterMetaData newParameterMetaData(ParameterMetaDataInfo info) {
        return new ParameterMetaData(info);
    }
    
    @Override
    public BasePreparedStatement newPreparedStatement (BaseConnection bc, 
            String sql, int resultSetType, int resultSetConcurrency, 
            int resultSetHoldability,  boolean calledFromCallStatement, 
            ColumnDescriptors params, String[] strArrayForGeneratedKeys) throws SQLException {
        // A failoverMode of 0 selects the plain statement, and any other value, negative ones
        // included, selects the failover subclass. For example, a failoverMode of 2 yields a
        // FailoverPreparedStatement built from the same eight arguments.
        if( bc.failoverMode == 0 ) {
            return new BasePreparedStatement(bc, sql, resultSetType,  
                resultSetConcurrency, resultSetHoldability,calledFromCallStatement, 
                params, strArrayForGeneratedKeys);
        } else {                
            return new FailoverPreparedStatement(bc, sql, resultSetType,  
                resultSetConcurrency, resultSetHoldability,calledFromCallStatement, 
                params, strArrayForGeneratedKeys);
        }
    }

    @Override
    public PoolablePreparedStatement newPoolablePreparedStatement (BasePreparedStatement bps, ParameterBinding binding) {
        return new PoolablePreparedStatement(bps, binding);
    }

    @Override
    public CursorResultSet newResultSet(BaseStatement2 statement, 
            ColumnDescriptors columnDescriptors,
            CachedResult result) throws SQLException {
		// The mode is read through the statement's connection rather than passed in, so a result
		// set always follows the mode of the connection that owns its statement: 0 gives a
		// CursorResultSet, and anything else gives a FailoverResultSet.
		if( statement.connection.failoverMode == 0 ) {
			return new CursorResultSet(statement, columnDescriptors, result);
		} else {
			return new FailoverResultSet(statement, columnDescriptors, result);
		}
    }

    @Override
    public BaseResultSetMetaData newResultSetMetaData(Object olf,
            BaseExceptions exceptions) {
        // olf is typed as Object and handed on unchanged, so no type check on it happens in this
        // method.
        return new BaseResultSetMetaData(olf, exceptions);
    }

    @Override
    public BaseStatement2 newStatement(BaseConnection bc,
            int resultSetType, int resultSetConcurrency, 
            int resultSetHoldability ) throws SQLException {
       	// This uses the same rule as newPreparedStatement: 0 gives a BaseStatement2, and any other
       	// value gives a FailoverStatement.
       	if( bc.failoverMode == 0 ) {
			return new BaseStatement2(bc, resultSetType, resultSetConcurrency, resultSetHoldability);
       	} else {
       		return new FailoverStatement(bc, resultSetType, resultSetConcurrency, resultSetHoldability);
       	}
    }
    
    @Override
    public macromedia.jdbcx.sqlserverbase.CallableStatementWrapper newCallableStatementWrapper(BaseConnectionWrapper bc, CallableStatement cs) {
    	// Each wrapper factory from here on takes the connection wrapper and the JDBC object to
    	// wrap. None of them consults failoverMode.
    	return new macromedia.jdbcx.sqlserverbase.CallableStatementWrapper(bc, cs);
    }

    @Override
    public BaseConnectionWrapper newConnectionWrapper(BasePooledConnection pc, BaseExceptions exceptions) {
        return new BaseConnectionWrapper(pc, exceptions);
    }
    
    @Override
    public macromedia.jdbcx.sqlserverbase.DatabaseMetaDataWrapper newDatabaseMetaDataWrapper(DatabaseMetaData dmd, BaseConnectionWrapper bc ) {
        return new macromedia.jdbcx.sqlserverbase.DatabaseMetaDataWrapper(dmd, bc);
    }
        
    @Override
    public  BasePooledConnection newPooledConnection(BaseConnection bc){
    	// newConnectionWrapper takes the BasePooledConnection produced here, so on that path this
    	// call comes first.
    	return new BasePooledConnection(bc);
    }
    
    @Override
    public macromedia.jdbcx.sqlserverbase.PreparedStatementWrapper newPreparedStatementWrapper(BaseConnectionWrapper bc, PreparedStatement ps){
    	return new macromedia.jdbcx.sqlserverbase.PreparedStatementWrapper(bc, ps);
    }
    
    @Override
    public macromedia.jdbcx.sqlserverbase.ResultSetWrapper newResultSetWrapper(
    		macromedia.jdbcx.sqlserverbase.StatementWrapper sw, ResultSet rs, BaseConnectionWrapper bc) throws SQLException {
        // Unlike newBasicResultSetWrapper below, this form also receives the statement wrapper
        // that the result set came from.
        return new macromedia.jdbcx.sqlserverbase.ResultSetWrapper(sw, rs, bc);
    }

    @Override
    public macromedia.jdbcx.sqlserverbase.ResultSetWrapper newBasicResultSetWrapper(ResultSet rs, BaseConnectionWrapper bc) throws SQLException {
        return new macromedia.jdbcx.sqlserverbase.ResultSetWrapper(rs, bc);
    }
    
    @Override
    public macromedia.jdbcx.sqlserverbase.StatementWrapper newStatementWrapper(BaseConnectionWrapper bc, Statement s){
    	return new macromedia.jdbcx.sqlserverbase.StatementWrapper(bc, s);
    }
	
	@Override
	public BaseExceptions newExceptions(String messageLanguages) throws SQLException {
		// messageLanguages is passed through untouched, and any SQLException from the constructor
		// propagates.
		return new BaseExceptions(messageLanguages);
	}
	
	@Override
	public BaseExceptions newExceptionsFromMessages(BaseMessages baseMessages,
			boolean inServerSide) throws SQLException{
		// inServerSide is forwarded exactly as given.
		return new BaseExceptions( baseMessages, inServerSide );
	}
}
