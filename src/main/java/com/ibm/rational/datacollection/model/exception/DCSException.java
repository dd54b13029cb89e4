package com.ibm.rational.datacollection.model.exception;

import com.ibm.rational.datacollection.common.error.IError;
import com.ibm.rational.datacollection.common.exception.GeneralException;

/**
 * Model-layer exception that only forwards every constructor to ModelException, so message lookup
 * follows ModelException.getMyMessage.
 */
public class DCSException extends ModelException
{
   private static final long serialVersionUID = 1L;
   
   /**
    * Constructor with message formatting args param and external cause param
    * 
    * @param messageKey
    * @param externalCause
    * @param messageformat
    */
   public DCSException(String messageKey,
                          IError externalCause,
                          Object... messageformat){
      // The varargs array is passed on as the substitution arguments for the message key.
      super(messageKey, externalCause, messageformat);
   }
      
   /**
    * Constructor with external cause param and no message formatting args param
    * 
    * @param messageKey
    * @param externalCause
    */
   public DCSException(String messageKey,
                          IError externalCause){
      super(messageKey, externalCause);
   }
   
   
   /**
    * Constructor with message formatting args param only
    * 
    * @param messageKey
    * @param messageformat
    */
   public DCSException(String messageKey,
                          Object... messageformat){
      // A call with only a key and a Throwable matches the (String, Throwable) overload, not this
      // varargs one.
      super(messageKey, messageformat);
   }
   
    /**
    *  Constructor with loaded the message by key and formatting args param, and a throwable cause
    */
   public DCSException(String messageKey, Throwable cause, Object... messageformat){
      super(messageKey, cause, messageformat);
   }
            
   /**
    * with loaded the message by key, and throwable cause param
    */
   public DCSException(String messageKey,
                       Throwable cause){
      super(messageKey, cause);
   }

   /**
    * Constructor with no message formatting args param
    * 
    * @param messageKey
    */
   public DCSException(String messageKey){
      super(messageKey);
   }

   /**
    * The throws clause mirrors the superclass constructor, so callers of this overload must handle
    * GeneralException.
    */
   public DCSException(Throwable cause) throws GeneralException {
	    super(cause);
	}
}
