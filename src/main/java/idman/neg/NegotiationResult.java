package idman.neg;

import org.w3c.dom.Document;

/**
 * Pairs a result document with a status string, created only through the static factory and read
 * through static accessors that take the instance. The constants name the status values, but the
 * constructor does not check the string against them.
 */
public class NegotiationResult {

	public static final String SRY_DU = "SRY-DU";
	public static final String SRY_PR = "SRY-PR";
	public static final String SRY = "SRY";
	public static final String OK = "OK";
	public static final String READY = "READY";
	
	
	private Document resultdocument = null;
	private String resultstring = null;
	
	private NegotiationResult(Document resultdocument, String resultstring) {
		this.resultdocument = resultdocument;
		this.resultstring = resultstring;
	}
	
	public static NegotiationResult newNegotiationResult(Document resultdocument, String resultstring) {
		return new NegotiationResult(resultdocument, resultstring);
	}
	
	/**
	 * A null result throws NullPointerException here and in getResultDocument.
	 */
	public static String getResultStatus(NegotiationResult result) {
		return result.resultstring;
	}
	
	public static Document getResultDocument(NegotiationResult result) {
		return result.resultdocument;
	}
	
}
