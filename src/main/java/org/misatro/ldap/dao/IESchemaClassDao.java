/*
 * Defines storage of class definitions, keyed by class name, with save, lookup and removal.
 */
package org.misatro.ldap.dao;

import org.misatro.eschema.IESchemaClassDefinition;

public interface IESchemaClassDao {
	
	public void save(IESchemaClassDefinition classDefinition);
	
	public IESchemaClassDefinition get(String className);
	
	public void delete(String className) ;
	
}
