/*
 * Model-layer exception that hands every constructor's message key, format arguments and cause (an
 * IError or a Throwable) straight to CommonException, and resolves its own text through
 * ModelMessages. Both message getters choose the text the same way. With no key they fall back to
 * getCauseMessage. The general catch key defers to the superclass lookup. Any other key is looked
 * up in ModelMessages, with the stored substitutions when there are any. The client variant also
 * passes the HTTP request through to the lookup.
 */
package com.ibm.rational.datacollection.model.exception;

import com.ibm.rational.datacollection.common.error.IError;
import com.ibm.rational.datacollection.common.exception.CommonException;
import com.ibm.rational.datacollection.common.exception.GeneralException;
import com.ibm.rational.datacollection.model.nls.ModelMessages;

import javax.servlet.http.HttpServletRequest;

public class ModelException extends CommonException
{
   private static final long serialVersionUID = 1L;
   
   public ModelException(String messageKey,
                          IError externalCause,
                          Object... messageformat){
      super(messageKey, externalCause, messageformat);
   }
      
   public ModelException(String messageKey,
                          IError externalCause){
      super(messageKey, externalCause);
   }
   
   
   
   public ModelException(String messageKey,
                          Object... messageformat){
      super(messageKey, messageformat);
   }
   
    /**
    * with loaded the message by key and formatting args param, and a throwable cause
    */
   public ModelException(String messageKey, Throwable cause, Object... messageformat){
      super(messageKey, cause, messageformat);
   }
         
   /**
    * Constructor with loaded the message by key and throwable cause param
    */
   public ModelException(String messageKey,
                       Throwable cause){
      super(messageKey, cause);
   }

   /**
    * Constructor with loaded the message by key param
    */
   public ModelException(String messageKey){
      super(messageKey);
   }

   public ModelException(Throwable cause) throws GeneralException {
	    super(cause);
	}
   
   /**
    * Server-side text. For a key "K" with substitutions set, the result is
    * ModelMessages.getServerString("K", substitutions), and with none it uses the one-argument
    * overload. The general catch key skips ModelMessages entirely and uses CommonException's own
    * lookup.
    */
   public String getMyMessage()
   {
      if(messageKey == null)
         return getCauseMessage();
      else if ("GENERAL_ERROR_CATHCH_EXCEPTION".equals(messageKey))
         return super.getMyMessage();
      else
         return substitutions != null ? 
                  ModelMessages.getServerString(messageKey, substitutions) :
                     ModelMessages.getServerString(messageKey);      
   }      
   
   /**
    * Same three-way choice as getMyMessage, but the ModelMessages lookups also receive the
    * request. A missing key still returns getCauseMessage without using the request.
    */
   public String getMyClientMessage(HttpServletRequest request)
   {
      if(messageKey == null)
         return getCauseMessage();
      else if ("GENERAL_ERROR_CATHCH_EXCEPTION".equals(messageKey))
          return super.getMyClientMessage(request);
      else
         return substitutions != null ? 
                  ModelMessages.getClientString(messageKey, request, substitutions) :
                     ModelMessages.getClientString(messageKey, request);      
   }      
}
