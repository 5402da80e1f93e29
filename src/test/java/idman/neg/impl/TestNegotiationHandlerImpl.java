/*
 * JUnit tests that drive a negotiation handler through exchanges of P3P request documents checked
 * against APPEL rulesets, and check the status string and result document of each step. Each test
 * builds the handler's personal data with DummyData and its rules with createRuleSet. It calls
 * init with both before any negotiate call, and then feeds negotiate a document made by
 * P3PStandardNegotiationDocument.buildNewDocument. In the multi-step tests, setInitialRequiredData
 * first records what the handler asked for itself, and the result document of one negotiate call
 * is fed back as the next call's input, sometimes to the partner handler.
 */
package idman.neg.impl;

import idman.neg.NegotiationHandler;
import idman.neg.NegotiationResult;
import idman.neg.PersonalData;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import junit.framework.Assert;
import junit.framework.TestCase;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * tests for {@linkplain RelevantNegotiationHandler}
 *
 */
public class TestNegotiationHandlerImpl extends TestCase 
{
	/**
	 * Reserved DOM namespace for xmlns attributes; createRuleSet uses it to declare the appel and
	 * p3p prefixes on the root element.
	 */
	private static final String xmlns = "http://www.w3.org/2000/xmlns/";
	/**
	 * Namespace URIs for rule elements and policy elements; tests 9 and 11 also use the p3p one to
	 * look up elements in documents built by buildNewDocument.
	 */
	private static final String appel = "http://www.w3.org/2001/02/APPELv1";
	private static final String p3p = "http://www.w3.org/2002/01/P3Pv1";
	
	/**
	 * Constructor for TestNegotiationHandlerImpl.
	 * @param arg0
	 */
	public TestNegotiationHandlerImpl(final String arg0) 
	{
		// Under JUnit 3 the name given here selects the test method run by this instance.
		super(arg0);
	}

	/**
	 * test 1: OK
	 * 
	 * @throws Exception
	 */
	public void test1_OK() throws Exception 
	{
		// One key with its value at the same index; DummyData.get returns the bytes of "eins" for
		// "#business.name".
		final PersonalData data1 = new DummyData(new String[] { "#business.name" }, new String[] { "eins" });
		
		final NegotiationHandler handler1 = new RelevantNegotiationHandler();
		// One rule offering "#business.name" to "ours" for "current" with retention
		// "stated-purpose"; required[0] is empty, so the rule gets behavior "request" and the
		// empty requiredRetentions array is never read.
		final Document ruleset1 = createRuleSet(
			new String[] { "#business.name" },
			new String[][] { { "ours" } },
			new String[][] { { "current" } },
			new String[] { "stated-purpose" },
			new String[][] { new String[0] },
			new String[][] { new String[0] },
			new String[][] { new String[0] },
			new String[0]
			);
		// The handler must be given data and rules before negotiate is called.
		handler1.init(data1, ruleset1);
		
		final List required = Arrays.asList(new String[] { "#business.name" });
		// Arguments are the transfer data (none here), the refs asked for, then recipients,
		// purposes and retention, chosen to match the ruleset's policy exactly.
		Document n1 = P3PStandardNegotiationDocument.buildNewDocument(new HashMap(), required, new String[] { "ours" }, new String[] { "current" }, "stated-purpose");
		final NegotiationResult result = handler1.negotiate(n1);
		// -> OK with document containing "#business.name" with value "eins"
		Assert.assertEquals("OK", NegotiationResult.getResultStatus(result));
		// The status alone is not enough: an OK result must also carry a document to send back.
		n1 = NegotiationResult.getResultDocument(result);
		Assert.assertNotNull(n1);
	}

	/**
	 * test 2: Exception
	 * 
	 * @throws Exception
	 */
	public void test2_Exception() throws Exception 
	{
		try 
		{
			// With no refs asked for, buildNewDocument is expected to throw, so reaching the next
			// line means the test failed.
			final List required = Arrays.asList(new String[] { });
			P3PStandardNegotiationDocument.buildNewDocument(new HashMap(), required, new String[] { "ours" }, new String[] { "current" }, "stated-purpose");
			Assert.fail("Exception expected.");
		} 
		catch (Exception ex) 
		{
			// Negotiation requested without data
		}
	}

	/**
	 * test 3: SRY-DU
	 * 
	 * @throws Exception
	 */
	public void test3_SRY_DU() throws Exception 
	{
		// no data
		final PersonalData data1 = new DummyData(new String[] { }, new String[] { });
		// Same ruleset as test 1, but the data holds no keys, so the policy matches while the
		// value is missing; the expected status is "SRY-DU".
		final NegotiationHandler handler1 = new RelevantNegotiationHandler();
		final Document ruleset1 = createRuleSet(
			new String[] { "#business.name" },
			new String[][] { { "ours" } },
			new String[][] { { "current" } },
			new String[] { "stated-purpose" },
			new String[][] { new String[0] },
			new String[][] { new String[0] },
			new String[][] { new String[0] },
			new String[0]
			);
			
		handler1.init(data1, ruleset1);

		final List required = Arrays.asList(new String[] { "#business.name" });
		Document n1 = P3PStandardNegotiationDocument.buildNewDocument(new HashMap(), required, new String[] { "ours" }, new String[] { "current" }, "stated-purpose");
		final NegotiationResult result = handler1.negotiate(n1);
		// -> SRY-DU with null
		Assert.assertEquals("SRY-DU", NegotiationResult.getResultStatus(result));
		n1 = NegotiationResult.getResultDocument(result);
		Assert.assertNull(n1);
	}

	/**
	 * test 4: SRY-PR
	 * 
	 * @throws Exception
	 */
	public void test4_SRY_PR_1() throws Exception 
	{
		// no ruleset
		final PersonalData data1 = new DummyData(
				new String[] { "#business.name" },
				new String[] { "eins" }
				);
		final NegotiationHandler handler1 = new RelevantNegotiationHandler();
		// data has length zero, so createRuleSet's loop never runs and the ruleset is just an
		// empty root. The one-entry inner arrays are never read.
		final Document ruleset1 = createRuleSet(
			new String[] { },
			new String[][] { new String[0] },
			new String[][] { new String[0] },
			new String[] { },
			new String[][] { new String[0] },
			new String[][] { new String[0] },
			new String[][] { new String[0] },
			new String[0]
			);
			
		handler1.init(data1, ruleset1);
		
		final List required1 = Arrays.asList(new String[] { "#business.name" });
		Document n1 = P3PStandardNegotiationDocument.buildNewDocument(new HashMap(), required1, new String[] { "ours" }, new String[] { "current" }, "stated-purpose");
		final NegotiationResult result1 = handler1.negotiate(n1);
		// -> SRY-PR with null
		Assert.assertEquals("SRY-PR", NegotiationResult.getResultStatus(result1));
		n1 = NegotiationResult.getResultDocument(result1);
		Assert.assertNull(n1);
	}
	
	/**
	 * test 5: SRY-PR
	 * 
	 * @throws Exception
	 */
	public void test5_SRY_PR_2() throws Exception 
	{
		// ruleset does not match
		final PersonalData data1 = new DummyData(
			new String[] { "#business.name" },
			new String[] { "eins" }
			);

		final NegotiationHandler handler1 = new RelevantNegotiationHandler();
		final Document ruleset1 = createRuleSet(
			new String[] { "#business.name" },
			new String[][] { { "ours" } },
			new String[][] { { "current" } },
			new String[] { "stated-purpose" },
			new String[][] { new String[0] },
			new String[][] { new String[0] },
			new String[][] { new String[0] },
			new String[0]
			);
			
		handler1.init(data1, ruleset1);
		final List required1 = Arrays.asList(new String[] { "#business.name" });
		// Recipient "same" differs from the ruleset's "ours", so the request fails the policy even
		// though the data exists.
		Document n1 = P3PStandardNegotiationDocument.buildNewDocument(new HashMap(), required1, new String[] { "same" }, new String[] { "current" }, "stated-purpose");
		final NegotiationResult result1 = handler1.negotiate(n1);
		// -> SRY-PR with null
		Assert.assertEquals("SRY-PR", NegotiationResult.getResultStatus(result1));
		n1 = NegotiationResult.getResultDocument(result1);
		Assert.assertNull(n1);
	}
	
	/**
	 * test 6: a scenario of two dummy users which exchange data
	 * 
	 * @throws Exception
	 */
	public void test6_Relevant() throws Exception 
	{
		// Two parties with disjoint data: handler1 holds business fields, handler2 holds user name
		// fields.
		final PersonalData data1 = new DummyData(	
			new String[] {
				"#business.name",
				"#business.department",
			},
			new String[] {
				"eins",
				"zwei",
			});

		final PersonalData data2 = new DummyData(
			new String[] {
				"#user.name.family",
				"#user.name.given",
			},
			new String[] {
				"drei",
				"vier",				
			});

		final NegotiationHandler handler1 = new RelevantNegotiationHandler();
		final NegotiationHandler handler2 = new RelevantNegotiationHandler();
		// Rule 0 gives "#business.name" only in exchange for "#user.name.family" (behavior
		// "negotiate"). Rule 1 gives "#business.department" without condition (behavior
		// "request"), so its null requiredRetentions entry is never read.
		final Document ruleset1 = createRuleSet(
				new String[] {
					"#business.name",
					"#business.department",
				},
				new String[][] {
					{ "ours" },
					{ "ours" },
				},
				new String[][] {
					{ "current" },
					{ "current" },
				},
				new String[] {
					"stated-purpose",
					"stated-purpose",
				},
				new String[][] {
					{ "#user.name.family" },
					new String[0],
				},
				new String[][] {
					{ "ours" },
					new String[0],
				},
				new String[][] {
					{ "current" },
					new String[0],
				},
				new String[] {
					"stated-purpose",
					null,
				});
		// Rule 0 gives "#user.name.family" freely. Its null required entry sends it to the
		// "request" branch, and the other null entries at index 0 are not read. Rule 1 gives
		// "#user.name.given" only against both business fields.
		final Document ruleset2 = createRuleSet(
				new String[] {
					"#user.name.family",
					"#user.name.given",
				},
				new String[][] {
					{ "ours" },
					{ "ours" },
				},
				new String[][] {
					{ "current" },
					{ "current" },
				},
				new String[] {
					"stated-purpose",
					"stated-purpose",
				},
				new String[][] {
					null,
					{ "#business.name", "#business.department" },
				},
				new String[][] {
					null,
					{ "ours" },
				},
				new String[][] {
					null,
					{ "current" },
				},
				new String[] {
					null,
					"stated-purpose",
				});

		handler1.init(data1, ruleset1);
		handler2.init(data2, ruleset2);
		
		final List required = Arrays.asList(new String[] { "#user.name.given" });
		Document n1 = P3PStandardNegotiationDocument.buildNewDocument(new HashMap(), required, new String[] { "ours" }, new String[] { "current" }, "stated-purpose");
		// handler1 records its own opening request for "#user.name.given" so it can later tell
		// when all it asked for has arrived.
		handler1.setInitialRequiredData(n1);
		
		//-> OK with document containing "#user.name.family" with value "drei"
		NegotiationResult result = handler2.negotiate(n1);
		// handler2 receives the opening request; by ruleset2 it may only give "#user.name.given"
		// against both business fields, and each following step passes the previous result
		// document to the other handler.
		Assert.assertEquals("OK", NegotiationResult.getResultStatus(result));
		n1 = NegotiationResult.getResultDocument(result);
		Assert.assertNotNull(n1);
		
		//-> OK with document containing "#business.name" with value "eins"
		result = handler1.negotiate(n1);
		Assert.assertEquals("OK", NegotiationResult.getResultStatus(result));
		n1 = NegotiationResult.getResultDocument(result);
		Assert.assertNotNull(n1);
		
		//-> OK with document
		result = handler2.negotiate(n1);
		Assert.assertEquals("OK", NegotiationResult.getResultStatus(result));
		n1 = NegotiationResult.getResultDocument(result);
		Assert.assertNotNull(n1);
		
		//-> OK with document
		result = handler1.negotiate(n1);
		Assert.assertEquals("OK", NegotiationResult.getResultStatus(result));
		n1 = NegotiationResult.getResultDocument(result);
		Assert.assertNotNull(n1);
		
		//-> OK with document containing "#user.name.family" with value "drei"
		result = handler2.negotiate(n1);
		Assert.assertEquals("OK", NegotiationResult.getResultStatus(result));
		n1 = NegotiationResult.getResultDocument(result);
		Assert.assertNotNull(n1);
		
		//-> READY with null
		result = handler1.negotiate(n1);
		// Last step: handler1 expects "READY" with no document once its exchange is complete.
		Assert.assertEquals("READY", NegotiationResult.getResultStatus(result));
		n1 = NegotiationResult.getResultDocument(result);
		Assert.assertNull(n1);
	}
	
	/**
	 * test 7: data sent
	 * 
	 * @throws Exception
	 */
	public void test7_Sent() throws Exception 
	{
		final PersonalData data1 = new DummyData(
			new String[] { "#business.name" },
			new String[] { "eins" }
			);
			
		final NegotiationHandler handler1 = new RelevantNegotiationHandler();
		// Non-default recipient, purpose and retention, so the sent-data getters can be checked
		// against values that differ from test 1's.
		final Document ruleset1 = createRuleSet(
			new String[] { "#business.name" },
			new String[][] { new String[] { "delivery" } },
			new String[][] { new String[] { "develop" } },
			new String[] { "legal-requirement" },
			new String[][] { new String[0] },
			new String[][] { new String[0] },
			new String[][] { new String[0] },
			new String[0]
			);
			
		handler1.init(data1, ruleset1);
		
		final List required = Arrays.asList(new String[] { "#business.name" });
		Document n1 = P3PStandardNegotiationDocument.buildNewDocument(new HashMap(), required,
			new String[] { "delivery" },
			new String[] { "develop" },
			"legal-requirement");
		
		final NegotiationResult result = handler1.negotiate(n1);
		Assert.assertEquals("OK", NegotiationResult.getResultStatus(result));
		n1 = NegotiationResult.getResultDocument(result);
		Assert.assertNotNull(n1);
		
		// getting the data sent
		final Map r = handler1.getSentData();
		Assert.assertNotNull(r);
		final String data = (String) r.get("#business.name");
		Assert.assertEquals("eins", data);
		// Sent terms are looked up per ref, first retentions, then recipients and purposes under
		// one ref and retention pair.
		final String[] ret = handler1.getSentRetention("#business.name");
		Assert.assertTrue(1 == ret.length);
		Assert.assertEquals("legal-requirement", ret[0]);
		// With one rule and one request, exactly one recipient is recorded under
		// "legal-requirement".
		final String[] rec = handler1.getSentRecipient("#business.name", "legal-requirement");
		Assert.assertTrue(1 == rec.length);
		Assert.assertEquals("delivery", rec[0]);
		final String[] pur = handler1.getSentPurpose("#business.name", "legal-requirement");
		Assert.assertTrue(1 == pur.length);
		Assert.assertEquals("develop", pur[0]);
	}
	
	/**
	 * test 8: data received
	 * 
	 * @throws Exception
	 */
	public void test8_Received() throws Exception 
	{
		// no data
		final PersonalData data1 = new DummyData(new String[] { }, new String[] { });

		final NegotiationHandler handler1 = new RelevantNegotiationHandler();
		// Empty data and an empty ruleset: handler1 has nothing to give and acts only as the
		// receiving side.
		Document ruleset1 = createRuleSet(
			new String[0],
			new String[][] { new String[0] },
			new String[][] { new String[0] },
			new String[0],
			new String[][] { new String[0] },
			new String[][] { new String[0] },
			new String[][] { new String[0] },
			new String[0]
			);
		handler1.init(data1, ruleset1);
		
		final List required = Arrays.asList(new String[] { "#business.name" });
		// This is handler1's own request, with terms "same", "admin" and "indefinitely", not the
		// incoming message.
		Document required1 = P3PStandardNegotiationDocument.buildNewDocument(new HashMap(), required, new String[] { "same" }, new String[] { "admin" }, "indefinitely");

		final Map transferData = new HashMap();
		transferData.put("#business.name", "eins");
		// Incoming message with transfer data only; the requirement arguments are null, so it
		// states no terms of its own.
		Document n1 = P3PStandardNegotiationDocument.buildNewDocument(transferData, null, null, null, null);
		// Must come before negotiate, so the arriving value can be matched to this request.
		handler1.setInitialRequiredData(required1);
		// The value answers everything handler1 asked for, so the expected status is "READY"
		// rather than "OK".
		final NegotiationResult result = handler1.negotiate(n1);
		Assert.assertEquals("READY", NegotiationResult.getResultStatus(result));
		n1 = NegotiationResult.getResultDocument(result);
		Assert.assertNull(n1);

		// getting the data received
		Map r = handler1.getReceivedData();
		Assert.assertNotNull(r);
		String data = (String) r.get("#business.name");
		Assert.assertEquals("eins", data);
		// The received retention, recipient and purpose come from the initial request registered
		// above, since the incoming message carried none.
		String[] ret = handler1.getReceivedRetention("#business.name");
		Assert.assertTrue(1 == ret.length);
		Assert.assertEquals("indefinitely", ret[0]);
		String[] rec = handler1.getReceivedRecipient("#business.name", "indefinitely");
		Assert.assertTrue(1 == rec.length);
		Assert.assertEquals("same", rec[0]);
		String[] pur = handler1.getReceivedPurpose("#business.name", "indefinitely");
		Assert.assertTrue(1 == pur.length);
		Assert.assertEquals("admin", pur[0]);
	}

	/**
	 * test 9: a partner's request may name recipients and purposes that are not predefined
	 * 
	 * @throws Exception
	 */
	public void test9_OtherRecipientAndPurpose() throws Exception 
	{
		final PersonalData data1 = new DummyData(new String[] { "#business.name" }, new String[] { "eins" });
		final NegotiationHandler handler1 = new RelevantNegotiationHandler();
		handler1.init(data1, createRuleSet(
			new String[] { "#business.name" },
			new String[][] { { "ours" } },
			new String[][] { { "current" } },
			new String[] { "stated-purpose" },
			new String[][] { new String[0] },
			new String[][] { new String[0] },
			new String[][] { new String[0] },
			new String[0]
			));
		final List required = Arrays.asList(new String[] { "#business.name" });
		final Document n1 = P3PStandardNegotiationDocument.buildNewDocument(new HashMap(), required, new String[] { "ours" }, new String[] { "current" }, "stated-purpose");
		// our own documents carry predefined names only; P3P knows these too
		n1.getElementsByTagNameNS(p3p, "RECIPIENT").item(0).appendChild(n1.createElementNS(p3p, "p3p:other-recipient"));
		// item(0) relies on the built request having at least one RECIPIENT and one PURPOSE
		// element; the added children use P3P's "other" values, which DummyData-based rulesets
		// never name.
		n1.getElementsByTagNameNS(p3p, "PURPOSE").item(0).appendChild(n1.createElementNS(p3p, "p3p:other-purpose"));
		Assert.assertEquals("OK", NegotiationResult.getResultStatus(handler1.negotiate(n1)));
		// Sent recipients and purposes are recorded by local name, without the "p3p:" prefix.
		Assert.assertTrue(Arrays.asList(handler1.getSentRecipient("#business.name", "stated-purpose")).contains("other-recipient"));
		Assert.assertTrue(Arrays.asList(handler1.getSentPurpose("#business.name", "stated-purpose")).contains("other-purpose"));
	}

	/**
	 * test 10: data received under two retentions meet a rule that demands either of them
	 * 
	 * @throws Exception
	 */
	public void test10_ReceivedUnderTwoRetentions() throws Exception 
	{
		final PersonalData data1 = new DummyData(new String[] { "#business.name" }, new String[] { "eins" });
		final NegotiationHandler handler1 = new RelevantNegotiationHandler();
		// "#business.name" only against "#user.name.family" for the stated purpose
		handler1.init(data1, createRuleSet(
			new String[] { "#business.name" },
			new String[][] { { "ours" } },
			new String[][] { { "current" } },
			new String[] { "stated-purpose" },
			new String[][] { { "#user.name.family" } },
			new String[][] { { "ours" } },
			new String[][] { { "current" } },
			new String[] { "stated-purpose" }
			));
		// handler1 opened the exchange asking for both names, kept indefinitely
		final List names = Arrays.asList(new String[] { "#user.name.family", "#user.name.given" });
		// The opening request asks for two names under retention "indefinitely", so
		// "#user.name.family" is now awaited under that retention.
		handler1.setInitialRequiredData(P3PStandardNegotiationDocument.buildNewDocument(new HashMap(), names, new String[] { "ours" }, new String[] { "current" }, "indefinitely"));
		// the partner asks for "#business.name": handler1 asks back for "#user.name.family"
		final List asked = Arrays.asList(new String[] { "#business.name" });
		// Asking for "#business.name" makes handler1 ask back for "#user.name.family" under
		// "stated-purpose", per its only rule; that is a second retention for the same ref.
		Assert.assertEquals("OK", NegotiationResult.getResultStatus(handler1.negotiate(
			P3PStandardNegotiationDocument.buildNewDocument(new HashMap(), asked, new String[] { "ours" }, new String[] { "current" }, "stated-purpose"))));
		// it arrives, for both requests, while "#user.name.given" is still awaited
		final Map family = new HashMap();
		family.put("#user.name.family", "drei");
		// The incoming document brings "#user.name.family" and repeats the partner's request, so
		// handler1 can now send "#business.name".
		Assert.assertEquals("OK", NegotiationResult.getResultStatus(handler1.negotiate(
			P3PStandardNegotiationDocument.buildNewDocument(family, asked, new String[] { "ours" }, new String[] { "current" }, "stated-purpose"))));
		// Two retentions: one from the opening request ("indefinitely") and one from the ask-back
		// ("stated-purpose"). "#user.name.given" is still missing, so only OK is expected, not
		// READY.
		Assert.assertEquals(2, handler1.getReceivedRetention("#user.name.family").length);
		// The repeated request was answered with the business name.
		Assert.assertEquals("eins", handler1.getSentData().get("#business.name"));
	}

	/**
	 * test 11: a request without transfer data (null), which buildNewDocument takes like none
	 * 
	 * @throws Exception
	 */
	public void test11_RequestWithoutTransferData() throws Exception 
	{
		final List required = Arrays.asList(new String[] { "#business.name" });
		// A null transfer-data map is passed where the other tests pass an empty HashMap.
		final Document n1 = P3PStandardNegotiationDocument.buildNewDocument(null, required, new String[] { "ours" }, new String[] { "current" }, "stated-purpose");
		// The single required ref yields exactly one DATA element.
		Assert.assertEquals(1, n1.getElementsByTagNameNS(p3p, "DATA").getLength());
	}

	/**
	 * Must specify test case class name as in "MyTest" or "example.myTest".
	 * @param args
	 */
	public static void main(final String[] args) 
	{
		// Runs the whole class in the text runner by its fully qualified name.
		TestRunner.main(new String[] { "idman.neg.impl.TestNegotiationHandlerImpl" } );
	}

	/**
	 * Creating an APPEL ruleset
	 *
	 */
	private Document createRuleSet(
		final String[] data,
		final String[][] recipients,
		final String[][] purposes,
		final String[] retentions,
		final String[][] required,
		final String[][] requiredRecipients,
		final String[][] requiredPurposes,
		final String[] requiredRetentions) throws Exception
	{
		// Builds a ruleset from parallel arrays, with one RULE per entry of data. Every other
		// array must have at least data.length entries. Inner arrays at index i are read only as
		// the branches below need them. A DOM document builder gives an empty namespace-aware
		// tree.
		final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		final DocumentBuilder db = dbf.newDocumentBuilder();
		final Document d = db.newDocument();
		// The root element carries both prefix declarations, so every element below can use
		// "appel:" or "p3p:" without declaring them again.
		final Element ruleset = d.createElementNS(appel, "appel:RULESET");
		ruleset.setAttributeNS(xmlns, "xmlns:appel", appel);
		ruleset.setAttributeNS(xmlns, "xmlns:p3p", p3p);
		d.appendChild(ruleset);
		// The loop count is set by data alone; extra entries in the other arrays are ignored, as
		// in test 4.
		for (int i = 0; i < data.length; i++) 
		{
			final Element ruleElement = d.createElementNS(appel, "appel:RULE");
			ruleset.appendChild(ruleElement);

			// A rule becomes conditional only when required[i] is non-null and non-empty;
			// otherwise the requiredRecipients, requiredPurposes and requiredRetentions entries at
			// i are never touched, which lets callers pass null or empty there.
			if (required[i] != null && required[i].length > 0) 
			{
				// data collection
				final Element requestElement = d.createElementNS(p3p, "p3p:DATA-REQUEST");
				ruleElement.appendChild(requestElement);
				// The behavior attribute sits on the RULE element, though the request statement is
				// built under DATA-REQUEST.
				ruleElement.setAttributeNS(appel, "appel:behavior", "negotiate");
				
				final Element statementElement = d.createElementNS(p3p, "p3p:STATEMENT");
				requestElement.appendChild(statementElement);

				final Element recipientElement = d.createElementNS(p3p, "p3p:RECIPIENT");
				statementElement.appendChild(recipientElement);
				// Each recipient value becomes an element name, e.g. "ours" gives <p3p:ours/>, so
				// values must be valid XML names or createElementNS throws a DOMException.
				for (int j = 0; j < requiredRecipients[i].length; j++) 
				{
					final Element recipient = d.createElementNS(p3p, "p3p:"	+ requiredRecipients[i][j]);
					recipientElement.appendChild(recipient);
				}
				
				final Element purposeElement = d.createElementNS(p3p, "p3p:PURPOSE");
				statementElement.appendChild(purposeElement);
				for (int j = 0; j < requiredPurposes[i].length; j++) 
				{
					final Element purpose = d.createElementNS(p3p, "p3p:" + requiredPurposes[i][j]);
					purposeElement.appendChild(purpose);
				}
				
				final Element retentionElement = d.createElementNS(p3p, "p3p:RETENTION");
				statementElement.appendChild(retentionElement);
				// Exactly one retention per rule; the value is turned into an element name like
				// the recipients.
				final Element retention = d.createElementNS(p3p, "p3p:" + requiredRetentions[i]);
				retentionElement.appendChild(retention);
				
				final Element datagroupElement = d.createElementNS(p3p, "p3p:DATA-GROUP");
				statementElement.appendChild(datagroupElement);
				
				for (int j = 0; j < required[i].length; j++) 
				{
					final Element dataElement = d.createElementNS(p3p, "p3p:DATA");
					// ref is set in the p3p namespace; one DATA element is made for each required
					// ref, e.g. two for ruleset2's rule 1.
					dataElement.setAttributeNS(p3p, "p3p:ref", required[i][j]);
					datagroupElement.appendChild(dataElement);
				}
			} 
			else 
			{
				// An unconditional rule gets behavior "request" and no DATA-REQUEST child.
				ruleElement.setAttributeNS(appel, "appel:behavior", "request");
			}

			// Every rule, conditional or not, ends with a POLICY describing what is offered and
			// under which terms.
			final Element policyElement = d.createElementNS(p3p, "p3p:POLICY");
			ruleElement.appendChild(policyElement);

			final Element statementElement = d.createElementNS(p3p, "p3p:STATEMENT");
			policyElement.appendChild(statementElement);
			
			final Element recipientElement = d.createElementNS(p3p, "p3p:RECIPIENT");
			statementElement.appendChild(recipientElement);
			for (int j = 0; j < recipients[i].length; j++) {
				final Element recipient = d.createElementNS(p3p, "p3p:"	+ recipients[i][j]);
				recipientElement.appendChild(recipient);
			}
			
			final Element purposeElement = d.createElementNS(p3p, "p3p:PURPOSE");
			statementElement.appendChild(purposeElement);
			for (int j = 0; j < purposes[i].length; j++) {
				final Element purpose = d.createElementNS(p3p, "p3p:" + purposes[i][j]);
				purposeElement.appendChild(purpose);
			}

			final Element retentionElement = d.createElementNS(p3p, "p3p:RETENTION");
			statementElement.appendChild(retentionElement);
			// retentions[i] is read for every rule, so unlike requiredRetentions it must have an
			// entry for each data item.
			final Element retention = d.createElementNS(p3p, "p3p:" + retentions[i]);
			retentionElement.appendChild(retention);

			final Element datagroupElement = d.createElementNS(p3p, "p3p:DATA-GROUP");
			statementElement.appendChild(datagroupElement);

			final Element dataElement = d.createElementNS(p3p, "p3p:DATA");
			// Each rule offers exactly one data ref.
			dataElement.setAttributeNS(p3p, "p3p:ref", data[i]);
			datagroupElement.appendChild(dataElement);

		}
		// The document's only child is the RULESET root, with RULE children in the order of the
		// data array.
		return d;
	}
	
	/**
	 * 
	 * dummy implementation for testing
	 *
	 */
	private static class DummyData implements PersonalData 
	{
		/**
		 * keys and values are parallel: the value at index i belongs to the key at index i.
		 */
		List keys = null;
		String[] values = null;
		
		public DummyData(final String[] keys, final String[] values) 
		{
			// Arrays.asList keeps the given array as the list's backing store, so indexOf and
			// contains search the caller's keys.
			this.keys = Arrays.asList(keys);
			this.values = values;
		}
		
		public byte[] get(final String key)
		{
			// With a repeated key, indexOf finds the first one, so its value wins.
			final int i = keys.indexOf(key);
			if (i >= 0) {
				// Bytes in the platform default charset; returns null for an unknown key, as test
				// 3 relies on.
				return values[i].getBytes();
			} else {
				return null;
			}
		}
		/**
		 * Writes are ignored, so the handler can never add data to this store.
		 */
		public void set(final String key, final byte[] value) {}
		public String[] keys() 
		{
			// Returns a new array each call, so callers cannot change the keys held here.
			return (String[]) keys.toArray(new String[] {});
		}
		public boolean containsKey(final String key) 
		{
			// Matches keys by equals, the same way get looks them up.
			return keys.contains(key);
		}
	}

	/**
	 * @return the suite of all tests in this class
	 */
	public static TestSuite suite() 
	{
		// JUnit 3 collects every public method whose name starts with "test" into the suite.
		return new TestSuite(TestNegotiationHandlerImpl.class);
	}

}
