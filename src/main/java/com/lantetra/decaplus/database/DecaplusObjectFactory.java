package com.lantetra.decaplus.database;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.reflection.factory.DefaultObjectFactory;

/**
 * A objectFactory who extend DefaultObjectFactory，used to store MapperResult.<br>
 * When create List, return object different from default one(ArrayList) but
 * DecaplusList.<br>
 * SQL Mapper Result storage. DefaultObjectFactory的扩展类<br>
 * List的创建，不返回默认的ArrayList  而是使用Decaplus扩展的DecaplusList
 * 
 */
public class DecaplusObjectFactory extends DefaultObjectFactory {
	
    private static final long serialVersionUID = -3551969451038562654L;

	/* (non-Javadoc)
	 * @see org.apache.ibatis.reflection.factory.DefaultObjectFactory#resolveInterface(java.lang.Class)
	 */
	@Override
	protected Class<?> resolveInterface(Class<?> type) {
		
		Class<?> classToCreate = null;
        if (type.equals(List.class) || type.equals(Collection.class) || type.equals(Iterable.class)) {
        	
        	classToCreate = DecaplusList.class;
        }
        else {
        	classToCreate = super.resolveInterface(type);
        }
        
        return classToCreate;
	}

}
