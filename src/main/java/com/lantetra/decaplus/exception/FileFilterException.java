/*
 * Checked exception for file filtering errors that only passes a message, a cause, or both to
 * Exception and adds no state of its own.
 */
package com.lantetra.decaplus.exception;

public class FileFilterException extends Exception {

    private static final long serialVersionUID = 4141641864365664431L;
    
    public FileFilterException(String message) {
        
        super(message);
    }
    
    public FileFilterException(Throwable cause) {
        
        super(cause);
    }
    
    public FileFilterException(String message, Throwable cause) {
        
        super(message, cause);
    }

}
