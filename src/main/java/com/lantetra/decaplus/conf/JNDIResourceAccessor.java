package com.lantetra.decaplus.conf;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * JNDI resource accessor utility class.
 */
public class JNDIResourceAccessor {
    
    private static Context CONTEXT = null;
    
    /**
     * Get JNDI resources bean.
     * @param name jndi resource name
     * @return target resource bean object
     */
    @SuppressWarnings("unchecked")
    public static <T extends Object> T getResourceBean(String name) throws NamingException  {
        
        if(CONTEXT == null) {
            CONTEXT = new InitialContext();
        }
        
        return (T) CONTEXT.lookup(name);
        
    }

}
