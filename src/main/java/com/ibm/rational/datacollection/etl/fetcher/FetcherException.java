/*
 * A fetcher-specific ETLException for failures during retrieval. Each constructor passes its
 * message key, cause and substitutions straight to the matching ETLException constructor.
 */
package com.ibm.rational.datacollection.etl.fetcher;

import com.ibm.rational.datacollection.common.error.IError;
import com.ibm.rational.datacollection.common.exception.GeneralException;
import com.ibm.rational.datacollection.etl.exception.ETLException;

public class FetcherException extends ETLException {
	
	private static final long serialVersionUID = 322427073741320824L;
	
	public FetcherException(String pMsgKey, IError pCause, Object... pSubstitutions) {
		super(pMsgKey, pCause, pSubstitutions);
	}
	public FetcherException(String pMsgKey, IError pCause) {
		super(pMsgKey, pCause);
	}
	public FetcherException(String pMsgKey, Object... pSubstitutions) {
		super(pMsgKey, pSubstitutions);
	}
	public FetcherException(String pMsgKey, Throwable pCause, Object... pSubstitutions) {
		super(pMsgKey, pCause, pSubstitutions);
	}
	public FetcherException(String pMsgKey, Throwable pCause) {
		super(pMsgKey, pCause);
	}
	public FetcherException(String pMsgKey) {
		super(pMsgKey);
	}
	/**
	 * Used by DataFetcher to wrap the last failure after its retries run out. The constructor
	 * declares GeneralException.
	 */
	public FetcherException(Throwable pDetail) throws GeneralException {
		super(pDetail);
	}
}
