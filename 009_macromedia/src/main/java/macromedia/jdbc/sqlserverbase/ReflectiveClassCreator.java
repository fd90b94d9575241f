/*
 * Creates the same family of driver objects as the direct factory, but loads each concrete class
 * by its fully qualified name with Class.forName, creates it through its public no-argument
 * constructor, and then configures it with an init call. That init call carries the arguments a
 * constructor would otherwise take. The class names live in static string fields, so a class is
 * resolved only when its factory method runs. Prepared statements, plain statements and result
 * sets switch to a failover class name when the connection's failoverMode is nonzero. Any
 * Exception thrown while loading, creating or casting is caught and turns into a null return,
 * although Errors such as linkage errors are not caught. Whether an init failure reaches the
 * caller depends on whether a method calls init inside its try block or after it.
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

// This class supprts the JDBC40 spec classes
public class ReflectiveClassCreator implements BaseClassCreator {
    
    private static String footprint = "$Revision: #1 $";
    
    // Strings needed to call 4.0 methods
    private static String statementWrapperClassName = "macromedia.jdbcx.sqlserverbase.BaseStatementWrapper40";
    /**
     * Each name below is loaded by one factory method and cast to that method's return type. If
     * the class is absent from the classpath, lacks a public no-argument constructor, or is not of
     * that type, the method returns null instead of throwing.
     */
    private static String callableStatementClassName = "macromedia.jdbc.sqlserverbase.BaseCallableStatement40";
    private static String poolableCallableStatementClassName = "macromedia.jdbc.sqlserverbase.BaseCallableStatementPoolable40";
    /**
     * This name is loaded by newConnectionStatement, and the result is cast to
     * ConnectionStatement.
     */
    private static String callbleStatementClassName = "macromedia.jdbc.sqlserverbase.BaseCallbleStatement40";
    private static String connectionClassName = "macromedia.jdbc.sqlserverbase.BaseConnection40";
    private static String databaseMetaDataClassName = "macromedia.jdbc.sqlserverbase.BaseDatabaseMetaData40";
    private static String parameterMetaDataClassName = "macromedia.jdbc.sqlserverbase.BaseParameterMetaData40";
    private static String preparedStatementClassName = "macromedia.jdbc.sqlserverbase.BasePreparedStatement40";
    private static String xaConnectionClassName = "macromedia.jdbcx.sqlserverbase.BaseXAConnection40";
    private static String preparedStatementWrapperClassName = "macromedia.jdbcx.sqlserverbase.BasePreparedStatementWrapper40";
    private static String resultSetWrapperClassName = "macromedia.jdbcx.sqlserverbase.BaseResultSetWrapper40";
    private static String pooledConnectionClassName = "macromedia.jdbcx.sqlserverbase.BasePooledConnection40";
    private static String databaseMetaDataWrapperClassName = "macromedia.jdbcx.sqlserverbase.BaseDatabaseMetaDataWrapper40";
    private static String connectionWrapperClassName = "macromedia.jdbcx.sqlserverbase.BaseConnectionWrapper40"; 
    private static String callableStatementWrapperClassName = "macromedia.jdbcx.sqlserverbase.BaseCallableStatementWrapper40"; 
    private static String statementClassName = "macromedia.jdbc.sqlserverbase.BaseStatement40";
    private static String resultSetMetaDataClassName = "macromedia.jdbc.sqlserverbase.BaseResultSetMetaData40";
    private static String resultSetClassName = "macromedia.jdbc.sqlserverbase.BaseResultSet40";
    private static String poolablePreparedStatementClassName = "macromedia.jdbc.sqlserverbase.BasePreparedStatementPoolable40";
    private static String exceptionsClassName = "macromedia.jdbc.sqlserverbase.BaseExceptions40";
    
    //---------------------------------------------------------
	private static String failoverStatementClassName = "macromedia.jdbc.sqlserverbase.BaseStatement40ForFailover";
	/**
	 * The ForFailover names replace the plain statement, prepared-statement and result-set names
	 * when failoverMode is nonzero. Only newStatement, newPreparedStatement and newResultSet
	 * consult them.
	 */
	private static String failoverPreparedStatementClassName = "macromedia.jdbc.sqlserverbase.BasePreparedStatement40ForFailover";
	private static String failoverResultSetClassName = "macromedia.jdbc.sqlserverbase.BaseResultSet40ForFailover";
    
    @Override
    public BaseConnection newConnection() {
        BaseConnection bc = null;    
        try {
            // If the loaded class is not a BaseConnection, the cast throws ClassCastException,
            // which is caught below and leaves bc null.
            bc = (BaseConnection)Class.forName(connectionClassName).newInstance();   
        } catch (Exception e) { }        
        // No init step follows, so the connection is returned as its no-argument constructor left
        // it, or as null.
        return bc;
    }
    
    @Override
    public macromedia.jdbcx.sqlserverbase.XAConnection newXAConnection(macromedia.jdbcx.sqlserverbase.XAConnectionInfo connectionInfo, BaseConnection connection) throws SQLException {
    	macromedia.jdbcx.sqlserverbase.XAConnection xc = null;
    	try {
    		xc = (macromedia.jdbcx.sqlserverbase.XAConnection)Class.forName(xaConnectionClassName).newInstance();
    	} catch (Exception e) { }
    	// init runs after the try block, so a SQLException from init reaches the caller. When
    	// creation failed, the null check skips init and null is returned.
    	if( null != xc){
    		xc.init(connectionInfo, connection);
    	}    	
    	return xc;
    }
    
    @Override
    public BaseCallableStatement newCallableStatement(BaseConnection c, String procedureName,    		
    		int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
    	BaseCallableStatement cs = null;
    	try{
    		cs = (BaseCallableStatement)Class.forName(callableStatementClassName).newInstance();
    	}catch(Exception e){}
    	
    	if( null != cs ){
    		// init receives the arguments in the same order the direct factory passes them to its
    		// constructor.
    		cs.init(c, procedureName, resultSetType, resultSetConcurrency, resultSetHoldability);
    	}
    	
    	return cs;
    }
    
    @Override
    public  PoolableCallableStatement newPoolableCallableStatement(BaseCallableStatement bcs, ParameterBinding binding){
    	PoolableCallableStatement pcs = null;
    	
    	try{
    		pcs = (PoolableCallableStatement)(Class.forName(poolableCallableStatementClassName)).newInstance();
    	}catch(Exception e){}
    	
    	// Because this method has no throws clause, init can only fail here with an unchecked
    	// exception, and such an exception propagates since it is outside the try.
    	if(null != pcs){
    		pcs.init(bcs, binding);
    	}
    	return pcs;
    }
    
    @Override
    public ConnectionStatement newConnectionStatement(Connection connection) {
    	ConnectionStatement cs = null;
    	try {
    		cs = (ConnectionStatement)Class.forName(callbleStatementClassName).newInstance();
    		// init runs inside the try, so anything it throws is caught as well. cs is already
    		// assigned by then, so the caller receives the object as it stood when init stopped.
    		cs.init(connection);
    	} catch (Exception e) { }
    	return cs; 
    }
    
    @Override
    public BaseDatabaseMetaData newDatabaseMetaData(BaseConnection connection, DatabaseMetaDataCache metaDataCache){
    	BaseDatabaseMetaData dmd = null;
    	try{
    		dmd = (BaseDatabaseMetaData)Class.forName(databaseMetaDataClassName).newInstance();    		
    		// init sits inside the try here too, which is why this method, unlike the direct
    		// factory's version, declares no SQLException.
    		dmd.init(connection, metaDataCache);
    	}catch(Exception e){ }
    	return dmd;
    }
    
    @Override
    public  ParameterMetaData newParameterMetaData(ParameterMetaDataInfo info){
    	ParameterMetaData pmd = null;
    	try{
    		pmd = (ParameterMetaData)Class.forName(parameterMetaDataClassName).newInstance();
    		pmd.init(info);
    	}catch(Exception e){}
    	return pmd;
    }
    
    
    @Override
    public BasePreparedStatement newPreparedStatement (BaseConnection bc, String sql,
    		int resultSetType, int resultSetConcurrency, int resultSetHoldability,
	        boolean calledFromCallStatement,  ColumnDescriptors params, String[] strArrayForGeneratedKeys) throws SQLException {
    	BasePreparedStatement ps = null;
    	try {
        	// bc.failoverMode is read inside the try, so a null bc raises a NullPointerException
        	// that is caught. ps then stays null, init is skipped, and null is returned. For
        	// example, failoverMode 0 loads BasePreparedStatement40, and failoverMode 1 loads
        	// BasePreparedStatement40ForFailover.
        	if( bc.failoverMode == 0 ) {
        		ps = (BasePreparedStatement)Class.forName(preparedStatementClassName).newInstance();
        	} else {
        		ps = (BasePreparedStatement)Class.forName(failoverPreparedStatementClassName).newInstance();
        	}

    	} catch (Exception e) { }
    	
    	if ( null != ps ){
    		// Because init is outside the try, a SQLException from it propagates to the caller.
    		ps.init( bc, sql, resultSetType, resultSetConcurrency, resultSetHoldability, 
    				calledFromCallStatement, params, strArrayForGeneratedKeys );
    	}
    	
    	return ps;
    }
        

	@Override
	public PoolablePreparedStatement newPoolablePreparedStatement (BasePreparedStatement bps, ParameterBinding binding){
		PoolablePreparedStatement pps = null;
		try {
			pps = (PoolablePreparedStatement)Class.forName(poolablePreparedStatementClassName).newInstance();
			// Any failure in init is caught along with load failures, and pps keeps whatever was
			// assigned before the failure.
			pps.init(bps, binding);
		} catch (Exception e) { }
		return pps;
	}


	@Override
	public CursorResultSet newResultSet(BaseStatement2 statement, 
    		ColumnDescriptors columnDescriptors,
			CachedResult result) throws SQLException {
		CursorResultSet rs = null;
		try {
        	// The chain statement.connection.failoverMode is read inside the try, so a null
        	// statement ends in a null return. Mode 0 loads BaseResultSet40, and any other mode
        	// loads BaseResultSet40ForFailover.
        	if( statement.connection.failoverMode == 0 ) {
        		rs = (CursorResultSet)Class.forName(resultSetClassName).newInstance();
        	} else {
        		rs = (CursorResultSet)Class.forName(failoverResultSetClassName).newInstance();
        	}

		} catch (Exception e) { }
		if ( null != rs ){
			// Result sets are configured through initFromStatement rather than an init method. It
			// runs outside the try, so its SQLException propagates.
			rs.initFromStatement( statement, columnDescriptors, result );
		}
		return rs;
	}

	@Override
	public BaseResultSetMetaData newResultSetMetaData(Object olf,
			BaseExceptions exceptions) {
		BaseResultSetMetaData rsmd = null;
		try {
			rsmd = (BaseResultSetMetaData)Class.forName(resultSetMetaDataClassName).newInstance();
			// Exceptions from init are caught here, which matches this method's lack of a throws
			// clause.
			rsmd.init( olf, exceptions );
		} catch (Exception e ) { }
		return rsmd;
	}
	
	
	
	@Override
	public BaseStatement2 newStatement(BaseConnection bc, int resultSetType,
			int resultSetConcurrency, int resultSetHoldability ) throws SQLException {
		BaseStatement2 bs = null;
		try {
        	if( bc.failoverMode == 0 ) {
        		bs = (BaseStatement2)Class.forName(statementClassName).newInstance();
        	} else {
        		// The mode is read inside the try, just as in newPreparedStatement, so a null bc
        		// leads to a null return.
        		bs = (BaseStatement2)Class.forName(failoverStatementClassName).newInstance();
        	}

		} catch (Exception e) { }
		
		if( null != bs ){
			// The final init argument is always false when statements are created through this
			// factory.
			bs.init( bc, resultSetType, resultSetConcurrency, resultSetHoldability, false );
		}
		return bs;
	}
	
	
	@Override
	public macromedia.jdbcx.sqlserverbase.CallableStatementWrapper newCallableStatementWrapper(
			BaseConnectionWrapper bc, CallableStatement cs) {
		macromedia.jdbcx.sqlserverbase.CallableStatementWrapper csw = null;
		
		try{
			csw = (macromedia.jdbcx.sqlserverbase.CallableStatementWrapper)Class.forName(callableStatementWrapperClassName).newInstance();
			// For this wrapper and those below, init runs inside the try, so load and init
			// failures alike are absorbed, and the caller sees no exception.
			csw.init(bc, cs);
		}catch(Exception e){}
		return csw;
	}


	
	@Override
	public BaseConnectionWrapper newConnectionWrapper(
			BasePooledConnection pc, BaseExceptions exceptions) {
		BaseConnectionWrapper wrapper = null;
		try{
			wrapper = (BaseConnectionWrapper)Class.forName(connectionWrapperClassName).newInstance();
			// The connection wrapper built here is what the wrapper factories below receive as bc.
			wrapper.init(pc, exceptions);
		}catch(Exception e){}
		return wrapper;
	}
	
	
	@Override
	public macromedia.jdbcx.sqlserverbase.DatabaseMetaDataWrapper newDatabaseMetaDataWrapper(
			DatabaseMetaData dmd, BaseConnectionWrapper bc) {
		macromedia.jdbcx.sqlserverbase.DatabaseMetaDataWrapper dmdw = null;
		try{
			dmdw = (macromedia.jdbcx.sqlserverbase.DatabaseMetaDataWrapper)Class.forName(databaseMetaDataWrapperClassName).newInstance();
			dmdw.init(dmd, bc);
		}catch(Exception e){}
		return dmdw;
	}

	
	@Override
	public  BasePooledConnection newPooledConnection(BaseConnection bc){
		BasePooledConnection pc = null;
		try{
			pc = (BasePooledConnection)Class.forName(pooledConnectionClassName).newInstance();
			// init runs on the freshly loaded class. If loading failed, the exception is caught
			// before init is reached, and null is returned.
			pc.init(bc);
		}catch(Exception e){}
		return pc;
	}
	
	
	@Override
	public macromedia.jdbcx.sqlserverbase.PreparedStatementWrapper newPreparedStatementWrapper(
			BaseConnectionWrapper bc, PreparedStatement ps) {
		macromedia.jdbcx.sqlserverbase.PreparedStatementWrapper psw = null;
		try{
			psw = (macromedia.jdbcx.sqlserverbase.PreparedStatementWrapper)Class.forName(preparedStatementWrapperClassName).newInstance();
			psw.init(bc, ps);
		}catch(Exception e){}
		return psw;
	}

	@Override
	public macromedia.jdbcx.sqlserverbase.ResultSetWrapper newResultSetWrapper(
			macromedia.jdbcx.sqlserverbase.StatementWrapper sw, ResultSet rs,
			BaseConnectionWrapper bc) throws SQLException {
		macromedia.jdbcx.sqlserverbase.ResultSetWrapper rsw = null;
		try{
			rsw = (macromedia.jdbcx.sqlserverbase.ResultSetWrapper)Class.forName(resultSetWrapperClassName).newInstance();
			// Both result-set wrapper methods load the same class name. They differ only in which
			// init overload runs, one with the statement wrapper and one without it.
			rsw.init(sw, rs, bc);
		}catch(Exception e){}
		return rsw;
	}
	
	@Override
	public macromedia.jdbcx.sqlserverbase.ResultSetWrapper newBasicResultSetWrapper(ResultSet rs,
		BaseConnectionWrapper bc) throws SQLException{
			macromedia.jdbcx.sqlserverbase.ResultSetWrapper rsw = null;
			try{
				rsw = (macromedia.jdbcx.sqlserverbase.ResultSetWrapper)Class.forName(resultSetWrapperClassName).newInstance();
				// The two-argument init is used for result sets that have no statement wrapper.
				rsw.init( rs, bc );
			}catch(Exception e){}
			return rsw;
	}


	
	@Override
	public macromedia.jdbcx.sqlserverbase.StatementWrapper newStatementWrapper(
			BaseConnectionWrapper bc, Statement s) {
		macromedia.jdbcx.sqlserverbase.StatementWrapper sw = null;
		try{
			sw = (macromedia.jdbcx.sqlserverbase.StatementWrapper)Class.forName(statementWrapperClassName).newInstance();
			// The statement wrapper created here is the kind that newResultSetWrapper accepts as
			// sw.
			sw.init(bc, s);
		}catch(Exception e){}
		return sw;
	}

	
	@Override
	public BaseExceptions newExceptions(String messageLanguages) throws SQLException{
		BaseExceptions exceptions = null;
		try {
			exceptions = (BaseExceptions)Class.forName(exceptionsClassName).newInstance();
		} catch (Exception e) { }
		if (null != exceptions) {
			// init is outside the try, so a SQLException from it reaches the caller, and when
			// creation failed the null check skips init.
			exceptions.init(messageLanguages);
		}
		return exceptions;
	}

	
	@Override
	public BaseExceptions newExceptionsFromMessages(BaseMessages baseMessages,
			boolean inServerSide) {
    	BaseExceptions be = null;
    	try {
    		be = (BaseExceptions)Class.forName(exceptionsClassName).newInstance();
    		// This method loads the same class as newExceptions but configures it from
    		// BaseMessages. Because init is inside the try, every exception here ends in either a
    		// null return or the object as it stood when init stopped.
    		be.init(baseMessages, inServerSide);
    	} catch (Exception e) { }
    	return be;
	}
    
}
