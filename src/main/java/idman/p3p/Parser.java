/*
 * Converts an in-memory tree of P3P policy objects, rooted at a PoliciesElement, into a
 * namespace-aware DOM Document whose elements sit in the P3P namespace under the p3p prefix.
 * buildDocument is the only public entry point. It creates the root and passes the document and a
 * parent element down to private add methods. Each add method builds one element, fills in its
 * children through further add methods, and appends it to its parent only at the end. A required
 * part that is null, or a recipient or retention value that is not predefined, stops the build
 * with an Exception. Caught exceptions are printed when the static debug flag is set and are then
 * rethrown.
 */
package idman.p3p;

import idman.p3p.element.AccessElement;
import idman.p3p.element.CategoryElement;
import idman.p3p.element.DataDefElement;
import idman.p3p.element.DataElement;
import idman.p3p.element.DataGroupElement;
import idman.p3p.element.DataSchemaElement;
import idman.p3p.element.DataStructElement;
import idman.p3p.element.EntityElement;
import idman.p3p.element.ExpireElement;
import idman.p3p.element.ExtensionElement;
import idman.p3p.element.PoliciesElement;
import idman.p3p.element.PolicyElement;
import idman.p3p.element.PurposeElement;
import idman.p3p.element.RecipientElement;
import idman.p3p.element.RetentionElement;
import idman.p3p.element.StatementElement;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Each instance owns its own DocumentBuilder and Transformer, while the two factories are static
 * and shared by all instances.
 */
public class Parser {
	
	/**
	 * Shared by every Parser; namespace awareness is switched on in each constructor before a
	 * builder is taken from it.
	 */
	private static DocumentBuilderFactory 	factory				= DocumentBuilderFactory.newInstance();
	private static TransformerFactory 		tfactory 			= TransformerFactory.newInstance();
	private DocumentBuilder					builder				= null;
	private Transformer						transformer			= null;

	/**
	 * Namespace URI given to every created element and to most attributes, always paired with the
	 * p3p: prefix.
	 */
	public static final String 				p3p 				= "http://www.w3.org/2002/01/P3Pv1";
	/**
	 * DOM requires attributes with the xmlns prefix, or the bare xmlns name, to carry this
	 * namespace URI, so the root's xmlns:p3p and the DATASCHEMA default declaration use it.
	 */
	public static final String				xmlns				= "http://www.w3.org/2000/xmlns/";
	/**
	 * Reserved namespace that the xml: prefix must be bound to, used for every xml:lang attribute.
	 */
	public static final String	 			xml					= "http://www.w3.org/XML/1998/namespace";
	
	/**
	 * Static, so turning it on affects every instance; it only adds stack traces, since exceptions
	 * are rethrown either way.
	 */
	public static boolean					debug				= false;
	
	public Parser() throws Exception {

		try { 
			// This is set on the shared factory before the builder is created, so every instance
			// gets a builder from a namespace-aware factory.
			factory.setNamespaceAware(true);
			builder = factory.newDocumentBuilder();
			transformer = tfactory.newTransformer();
		} catch(Exception e) {	
			if(debug) {
				e.printStackTrace();
			}
			// The original exception is rethrown, so a failed setup produces no Parser instead of
			// one with null fields.
			throw e;
		}
	}
	
	/**
	 * Each call creates a fresh Document from this instance's builder. The root's children come
	 * out in a fixed order: EXPIRY first, then DATASCHEMA, then one POLICY per entry. Any failure
	 * below discards the whole document by propagating the exception.
	 */
	public Document buildDocument(PoliciesElement policies) 
		throws Exception {
		
		try {
			Document		document			= builder.newDocument();
		
			String 			language		= policies.getLanguage();
			DataSchemaElement 
							dataschema		= policies.getDataSchema();
			ExpireElement	expire			= policies.getExpire();
			PolicyElement[] policen			= policies.getPolicen();
		
			Element policieselement = document.createElementNS(p3p, "p3p:POLICIES");
			// Declaring the prefix on the root lets the whole tree serialize with p3p: names and
			// no repeated declarations.
			policieselement.setAttributeNS(xmlns, "xmlns:p3p", p3p);
		
			/* check the optional parts and add them */
			if (language!=null) policieselement.setAttributeNS(xml, "xml:lang", language);
			// The order of these calls fixes the order of the root's children, because each add
			// method appends to the root.
			if (expire!=null) addExpireElement(expire, document, policieselement);
			if (dataschema!=null) addDataSchema(dataschema, document, policieselement);
			if (policen!=null) addPolicen(policen, document, policieselement);
		
			// The root is attached last, so on an exception no half-built root is ever attached to
			// the returned document.
			document.appendChild(policieselement);
		
			return document;
		} catch(Exception e) {
			if(debug) {
				e.printStackTrace();
			}
			throw e;
		}
	}
	
	/**
	 * Both attributes are optional; when both are null, an empty EXPIRY element is still appended.
	 */
	private void addExpireElement(ExpireElement expire, Document document, Element policieselement) 
		throws Exception {
		
		try {
			String max_age = expire.getMaxAge();
			String date = expire.getDate();
		
			Element expireelement = document.createElementNS(p3p, "p3p:EXPIRY");
		
			if (max_age!=null) expireelement.setAttributeNS(p3p, "p3p:max-age", max_age);
			if (date!=null) expireelement.setAttributeNS(p3p, "p3p:date", date);
		
			policieselement.appendChild(expireelement);
		} catch(Exception e) {
			if(debug) {
				e.printStackTrace();
			}
			throw e;
		}
	}
	
	/**
	 * Inside each POLICY the children come in the order pre-extension, ENTITY, ACCESS, one
	 * STATEMENT per statement, post-extension. A missing entity, access or statement array aborts
	 * the whole build, even when earlier policies have already been appended.
	 */
	private void addPolicen(PolicyElement[] policen, Document document, Element policieselement) 
		throws Exception {
		
		try {
			for (int policeindex=0; policeindex<policen.length; policeindex++){
				/* mandatory but there */
				Element policeelement = document.createElementNS(p3p, "p3p:POLICY");
				// name and discuri are written without a null check, unlike opturi and language
				// below.
				policeelement.setAttributeNS(p3p, "p3p:name", policen[policeindex].getName());
				policeelement.setAttributeNS(p3p, "p3p:discuri", policen[policeindex].getDiscuri());
		
				/* optional but checked for */
				String opturi = policen[policeindex].getOpturi();
				String language = policen[policeindex].getLanguage();
		
				if (opturi!=null) policeelement.setAttributeNS(p3p, "p3p:opturi", opturi);
				if (language!=null) policeelement.setAttributeNS(xml, "xml:lang", language);
		
				if (policen[policeindex].getPreExtension()!=null) 
				addExtension(policen[policeindex].getPreExtension(), policeelement, document);
		
				/* and here we go into the real mandatories */
				if (policen[policeindex].getEntity()==null)
				throw new Exception("NO Entityelement");
				// addEntity expects a non-null entity, which the check just above guarantees.
				addEntity(policen[policeindex].getEntity(), policeelement, document);
		
				if (policen[policeindex].getAccess()==null)
				throw new Exception("NO Accesselement");
				addAccess(policen[policeindex].getAccess(), policeelement, document);
		
				if (policen[policeindex].getStatements()==null)
				throw new Exception("NO Statementelement");
				addStatement(policen[policeindex].getStatements(), policeelement, document);
				
				if (policen[policeindex].getPostExtension()!=null) 
				addExtension(policen[policeindex].getPostExtension(), policeelement, document);
		
				/* n policies can be added here */
				policieselement.appendChild(policeelement);
			}
		} catch(Exception e) {
			if(debug) {
				e.printStackTrace();
			}
			throw e;
		}
	}
	
	/**
	 * Builds ENTITY as pre-extension, then exactly one DATA-GROUP, then post-extension.
	 */
	private void addEntity(EntityElement entity, Element policyelement, Document document) 
		throws Exception {
		
		try {
			Element entityelement = document.createElementNS(p3p, "p3p:ENTITY");
		
			if (entity.getPreExtension()!=null) 
				addExtension(entity.getPreExtension(), entityelement, document);
		
			if (entity.getDataGroup()==null)
				throw new Exception("NO DataGroupelement");
			// The single data group is wrapped in a one-element array so that the array-based
			// addDataGroup can be reused.
			DataGroupElement[] element = new DataGroupElement[1];
			element[0] = entity.getDataGroup();
			addDataGroup(element, entityelement, document);
		
			if (entity.getPostExtension()!=null) 
				addExtension(entity.getPostExtension(), entityelement, document);
		
			policyelement.appendChild(entityelement);
		} catch(Exception e) {
			if(debug) {
				e.printStackTrace();
			}
			throw e;
		}
	}
	
	/**
	 * The chosen access value becomes the local name of a child element. For example, an access
	 * string "x" yields ACCESS containing an empty p3p:x element.
	 */
	private void addAccess(AccessElement access, Element policyelement, Document document) 
		throws Exception {
		
		try {
			Element accesselement = document.createElementNS(p3p, "p3p:ACCESS");
			
			if (access.getPreExtension()!=null) 
				addExtension(access.getPreExtension(), accesselement, document);
			
			if (access.getAccess()==null)
				throw new Exception("NO Accesselement");
			// No check against a list of allowed values happens here, unlike recipients and
			// retention; the string must only be usable as an XML name.
			accesselement.appendChild(document.createElementNS(p3p, "p3p:"+access.getAccess()));
			
			if (access.getPostExtension()!=null) 
				addExtension(access.getPostExtension(), accesselement, document);
			
			policyelement.appendChild(accesselement);
		} catch(Exception e) {
			if(debug) {
				e.printStackTrace();
			}
			throw e;
		}
	}
	
	/**
	* @param StatementElement[] statements
	* @param Element policyelement
	*/
	private void addStatement(StatementElement[] statements, Element policyelement, Document document)
		throws Exception {
		
		// Each STATEMENT is filled in the order pre-extension, CONSEQUENCE, NON-IDENTIFIABLE
		// marker, PURPOSE, RECIPIENT, RETENTION, DATA-GROUPs, post-extension. This method is also
		// reached recursively from addExtension.
		try {
			for (int i = 0; i<statements.length; i++)
			{
				Element statementelement = document.createElementNS(p3p, "p3p:STATEMENT");
				if (statements[i].getPreExtension()!=null) 
				addExtension(statements[i].getPreExtension(), statementelement, document);
			
				if (statements[i].getConsequence()!=null)
				{
					Element consequence = document.createElementNS(p3p, "p3p:CONSEQUENCE");
					// The consequence is stored as text content, not as an attribute.
					consequence.appendChild(document.createTextNode(statements[i].getConsequence()));
					statementelement.appendChild(consequence);
				}
				// For a non-identifiable statement each part is optional. A PurposeElement,
				// RecipientElement or RetentionElement that is present but has a null inner value
				// still throws inside its add method.
				if (statements[i].isNonIdentifiable())
				{
					statementelement.appendChild(document.createElementNS(p3p, "p3p:NON-IDENTIFIABLE"));
					if (statements[i].getPurpose()!=null)
					addPurpose(statements[i].getPurpose(), statementelement, document);
					if (statements[i].getRecipient()!=null)
					addRecipient(statements[i].getRecipient(), statementelement, document);
					if (statements[i].getRetention()!=null)
					addRetention(statements[i].getRetention(), statementelement, document);
					if (statements[i].getDataGroups()!=null)
					addDataGroup(statements[i].getDataGroups(), statementelement, document);
				} else {
					// For an ordinary statement all four parts are mandatory, and the first
					// missing one aborts the build with its own message.
					if (statements[i].getPurpose()==null)
						throw new Exception("No Purposeelement in Statement");
					addPurpose(statements[i].getPurpose(), statementelement, document);
			
					if (statements[i].getRecipient()==null)
						throw new Exception("No Recipientelement in Statement");
					addRecipient(statements[i].getRecipient(), statementelement, document);
			
					if (statements[i].getRetention()==null)
						throw new Exception("No Retentionelement in Statement");
					addRetention(statements[i].getRetention(), statementelement, document);
			
					if (statements[i].getDataGroups()==null)
						throw new Exception("No DataGroup in Statement");
					addDataGroup(statements[i].getDataGroups(), statementelement, document);
				}
				if (statements[i].getPostExtension()!=null) 
				addExtension(statements[i].getPostExtension(), statementelement, document);
			
				policyelement.appendChild(statementelement);
			}
		} catch(Exception e) {
			if(debug) {
				e.printStackTrace();
			}
			throw e;
		}
	}
	
	/**
	* DataGroup is an DataGroupElement[]
	* @param DataGroupElement[] datagroup
	* @param Element element
	*/
	private void addDataGroup(DataGroupElement[] datagroup, Element element, Document document)
		throws Exception {
		
		try {
			for (int i =0; i<datagroup.length; i++)
			{
				Element datagroupelement = document.createElementNS(p3p, "p3p:DATA-GROUP");
				// The base attribute is left out when it is null or equal to the default base URI
				// literal, so only a non-default base is written.
				if (datagroup[i].getBase()!=null && !datagroup[i].getBase().equals("http://www.w3.org/TR/P3P/base"))
				datagroupelement.setAttributeNS(p3p, "p3p:base", datagroup[i].getBase());
			
				if (datagroup[i].getPreExtension()!=null)
				addExtension(datagroup[i].getPreExtension(), datagroupelement, document);
			
				/* and here we go into the real mandatories */
				if (datagroup[i].getDataElements()==null)
				throw new Exception("NO DataElement in DataGroup");
				// DATA elements are required for every group; a null array throws, but an empty
				// array yields an empty DATA-GROUP.
				addDataElement(datagroup[i].getDataElements(), datagroupelement, document);
			
				if (datagroup[i].getPostExtension()!=null)
				addExtension(datagroup[i].getPostExtension(), datagroupelement, document);
			
				/*add to the element (and so on) */
				element.appendChild(datagroupelement);
			}
		} catch (Exception e) {
			if(debug) {
				e.printStackTrace();
			}
			throw e;
		}
	}
	
	/**
	*DataElement is a DataElement[]
	* @param DataElement[] elements
	* @param Element element
	*/
	private void addDataElement(DataElement[] elements, Element element, Document document)
	throws Exception {
		
		try {
			for (int i=0; i<elements.length; i++)
			{
				Element dataelement = document.createElementNS(p3p, "p3p:DATA");
				// ref is always written. optional appears only as "yes", so its absence means not
				// optional, unlike EXTENSION, which always writes yes or no.
				dataelement.setAttributeNS(p3p, "p3p:ref", elements[i].getRef());
				if (elements[i].isOptional())
				dataelement.setAttributeNS(p3p, "p3p:optional", "yes");
				// A value becomes text content placed before the CATEGORIES child.
				if (elements[i].getValue()!=null)
				dataelement.appendChild(document.createTextNode(elements[i].getValue()));
		
				if (elements[i].getCategories()!=null)
				addCategory(elements[i].getCategories(), dataelement, document);
		
				element.appendChild(dataelement);
			}
		} catch (Exception e) {
			if(debug) {
				e.printStackTrace();
			}
			throw e;
		}
	}
	
	/**
	* Purpose is several
	* @param PurposeElement purpose
	* @param Element element
	*/
	private void addPurpose(PurposeElement purpose, Element element, Document document)
	throws Exception {
		
		// Any pre-extension is added before the purposes are checked. A null purpose list still
		// throws before PURPOSE is attached, so nothing partial reaches the statement.
		try {
			Element purposelement = document.createElementNS(p3p, "p3p:PURPOSE");
			if (purpose.getPreExtension()!=null)
				addExtension(purpose.getPreExtension(), purposelement, document);
		
			if (purpose.getPurposes()!=null)	{
				String[] purposes = purpose.getPurposes();
		
				for (int i=0; i<purposes.length; i++)
				{
					// A predefined purpose becomes an element named after it; any other string
					// becomes the text of an other-purpose element. For example, ["p", "free
					// text"] with only "p" predefined gives an empty p3p:p element and
					// p3p:other-purpose containing "free text".
					if (PurposeElement.isPredefined(purposes[i])) {
						purposelement.appendChild(document.createElementNS(p3p, "p3p:"+purposes[i]));
					} else {
						Node value = document.createTextNode(purposes[i]);
						Element other = document.createElementNS(p3p, "p3p:other-purpose");
						other.appendChild(value);
						purposelement.appendChild(other);
					}
				}
		
				// The post-extension is added only on the non-null branch, after all purpose
				// children.
				if (purpose.getPostExtension()!=null)
					addExtension(purpose.getPostExtension(), purposelement, document);
		
				element.appendChild(purposelement);
			} else {
				throw new Exception("NO Purposeelement in Statement");
			}
		} catch (Exception e) {
			if(debug) {
				e.printStackTrace();
			}
			throw e;
		}
	}
	
	/**
	* Recipient is several
	*/
	private void addRecipient(RecipientElement recipient, Element element, Document document)
	throws Exception {
		
		try {
			Element recipientelement = document.createElementNS(p3p, "p3p:RECIPIENT");
		
			if (recipient.getPreExtension()!=null)
				addExtension(recipient.getPreExtension(), recipientelement, document);
		
			// Unlike purposes, every recipient string must be predefined; a single unknown one
			// aborts the whole build.
			if (recipient.getRecipients()!=null){
				String[] recipients = recipient.getRecipients();
				String[] description = recipient.getDescription();

				for (int i=0; i<recipients.length; i++)
				{
					if (!RecipientElement.isPredefined(recipients[i])) {
						throw new Exception("INVALID Recipientelement in Statement");
					}
					Element rec = document.createElementNS(p3p, "p3p:"+recipients[i]);

					// Descriptions are matched to recipients by index, and missing entries are
					// skipped. For example, three recipients with a one-entry description array
					// give text only to the first recipient element.
					if ((description!=null)&&(i<description.length)&&(description[i]!=null))
						rec.appendChild(document.createTextNode(description[i]));
					recipientelement.appendChild(rec);
				}
		
				if (recipient.getPostExtension()!=null)
					addExtension(recipient.getPostExtension(), recipientelement, document);
		
				element.appendChild(recipientelement);
			} else {
				throw new Exception("NO Recipientelement in Statement");
			}  	 
		} catch (Exception e) {
			if(debug) {
				e.printStackTrace();
			}
			throw e;
		}
	}
	
	/**
	* Retention is only one ^^
	*/
	private void addRetention(RetentionElement retention, Element element, Document document)
	throws Exception {
		
		// Exactly one retention value is written, and it must be predefined. A null value or an
		// unknown value both throw.
		try {
			Element retentionelement = document.createElementNS(p3p, "p3p:RETENTION");
		
			if (retention.getPreExtension()!=null)
				addExtension(retention.getPreExtension(), retentionelement, document);
		
			if (retention.getRetention()!=null){
		
				if (!RetentionElement.isPredefined(retention.getRetention())) {
					throw new Exception("INVALID RetentionElement in Statement");
				}
				// As with access, the retention string becomes the local name of an empty child
				// element.
				retentionelement.appendChild(document.createElementNS(p3p, "p3p:"+retention.getRetention()));
		
				if (retention.getPostExtension()!=null)
					addExtension(retention.getPostExtension(), retentionelement, document);  
		
				element.appendChild(retentionelement);
			} else {
				throw new Exception("NO RetentionElement in Statement");
			}
		} catch (Exception e) {
			if(debug) {
				e.printStackTrace();
			}
			throw e;
		}
	}
	
	/**
	* TODO: multiple DataSchemas?!?!?!?!?
	* @param DataSchemaElement dataschema
	* @param Document document
	* @param Element policieselement
	*/
	private void addDataSchema(DataSchemaElement dataschema, Document document, Element policieselement) 
	throws Exception {
		
		// Builds DATASCHEMA with its children in the order DATA-STRUCT, DATA-DEF, extensions.
		try {
			Element dataschemaelement = document.createElementNS(p3p, "p3p:DATASCHEMA");
		
			// A default namespace declaration is written only when the schema names a namespace
			// other than P3P, so the common case adds no redundant xmlns.
			if (dataschema.getxmlns()!=null && !dataschema.getxmlns().equals(p3p))
				dataschemaelement.setAttributeNS(xmlns, "xmlns", dataschema.getxmlns());
		
			if (dataschema.getLanguage()!=null)
				dataschemaelement.setAttributeNS(xml, "xml:lang", dataschema.getLanguage());
		
			if (dataschema.getDataStructElements()!=null)
				addDataStruct(dataschema.getDataStructElements(), dataschemaelement, document);
		
			if (dataschema.getDataDefElements()!=null)
				addDataDef(dataschema.getDataDefElements(), dataschemaelement, document);
		
			if (dataschema.getExtensionElements()!=null)
				addExtension(dataschema.getExtensionElements(), dataschemaelement, document);
		
			policieselement.appendChild(dataschemaelement);
		} catch (Exception e) {
			if(debug) {
				e.printStackTrace();
			}
			throw e;
		}
	}
	
	/**
	* You can add more than one DataStruct to the DataSchemaElement
	* @param DataStructElement[] datastruct
	* @param Element element
	* @param Document document
	*/
	private void addDataStruct(DataStructElement[] datastruct, Element element, Document document)
	throws Exception {
		
		try {
			// For every struct a name is mandatory, while structref and short-description are
			// optional attributes. Children come as CATEGORIES, then LONG-DESCRIPTION.
			for (int i =0; i<datastruct.length; i++)
			{
				Element datastructelement = document.createElementNS(p3p, "p3p:DATA-STRUCT");
		
				if (datastruct[i].getName()!=null)
					datastructelement.setAttributeNS(p3p, "p3p:name", datastruct[i].getName());
				else {
					// Throwing here aborts the whole build, even though earlier structs are
					// already attached to the schema element.
					throw new Exception("NO name in DataStructElement");
				}
		
				if (datastruct[i].getStructRef()!=null)
					datastructelement.setAttributeNS(p3p, "p3p:structref", datastruct[i].getStructRef());
		
				if (datastruct[i].getShortDescription()!=null)
					datastructelement.setAttributeNS(p3p, "p3p:short-description", datastruct[i].getShortDescription());
		
				if (datastruct[i].getCategories()!=null)
					addCategory(datastruct[i].getCategories(), datastructelement, document);
		
				if (datastruct[i].getLongDescription()!=null)
					addLongDescription(datastruct[i].getLongDescription(), datastructelement, document);
		
				element.appendChild(datastructelement);
			}
		} catch (Exception e) {
			if(debug) {
				e.printStackTrace();
			}
			throw e;
		}
	}
	
/**
	* You can add more than one DataDef to the DataSchemaElement
	* @param DataDefElement[] datadef
	* @param Element element
	* @param Document document
	*/
	private void addDataDef(DataDefElement[] datadef, Element element, Document document)
	throws Exception {
		
		try {
			// Follows the same rules and order as addDataStruct, applied to DATA-DEF elements.
			for (int i =0; i<datadef.length; i++)
			{
				Element datadefelement = document.createElementNS(p3p, "p3p:DATA-DEF");
		
				if (datadef[i].getName()!=null)
					datadefelement.setAttributeNS(p3p, "p3p:name", datadef[i].getName());
				else {
					throw new Exception("NO name in DataDefElement");
				}
		
				if (datadef[i].getStructRef()!=null)
					datadefelement.setAttributeNS(p3p, "p3p:structref", datadef[i].getStructRef());
		
				if (datadef[i].getShortDescription()!=null)
					datadefelement.setAttributeNS(p3p, "p3p:short-description", datadef[i].getShortDescription());
		
				if (datadef[i].getCategories()!=null)
					addCategory(datadef[i].getCategories(), datadefelement, document);
		
				if (datadef[i].getLongDescription()!=null)
					addLongDescription(datadef[i].getLongDescription(), datadefelement, document);
		
				element.appendChild(datadefelement);
			}
		} catch (Exception e) {
			if(debug) {
				e.printStackTrace();
			}
			throw e;
		}
	}
	
	/**
	 * Each non-null category name becomes an empty child element named after it. Null names are
	 * skipped without error, and CATEGORIES is appended even when nothing was added to it.
	 */
	private void addCategory(CategoryElement[] categories, Element element, Document document) 
		throws Exception {
		
		try {	
			Element categorieselement = document.createElementNS(p3p, "p3p:CATEGORIES");
		
			for (int ii = 0; ii<categories.length; ii++) {
				String name = categories[ii].getCategoryName();
		
				if (name==null) continue;
		
					categorieselement.appendChild(document.createElementNS(p3p, "p3p:"+name));
				}
		
				element.appendChild(categorieselement);
		} catch(Exception e) {
			if(debug) {
				e.printStackTrace();
			}
		throw e;
		}
	}
	
	/**
	 * Has no null check of its own; every caller tests the description for null first.
	 */
	private void addLongDescription(String description, Element element, Document document) {
		
		Element longdescriptionelement = document.createElementNS(p3p, "p3p:LONG-DESCRIPTION");
		longdescriptionelement.appendChild(document.createTextNode(description));
		element.appendChild(longdescriptionelement);
	}
	
	/**
	 * Has no try/catch of its own, so its exceptions, including those from nested statements,
	 * reach the caller's handler. An extension whose content is null or empty produces no
	 * EXTENSION element at all.
	 */
	private void addExtension(ExtensionElement[] extensions, Element element, Document document) 
		throws Exception {

		for (int i=0; i<extensions.length; i++) {
			Object[] objs = extensions[i].getExtensions();
			ExtensionElement ext = extensions[i];
			if (objs==null || objs.length==0) continue;
				
			Element extensionElement = document.createElementNS(p3p, "p3p:EXTENSION");
			// optional is always written explicitly as yes or no.
			String optional = "no";
			if (ext.isOptional()) { 
				optional = "yes"; 
			} 
					
			extensionElement.setAttributeNS(p3p, "p3p:optional", optional);
				
			for (int j=0; j<objs.length; j++) {
				Object content = objs[j];
				// Content is dispatched by runtime type. Strings become text, a statement array or
				// a single statement is built as nested STATEMENT elements through addStatement,
				// and any other object becomes text through toString.
				if (content instanceof String) {
					Node node = document.createTextNode((String)content);
					extensionElement.appendChild(node);
				} else if (content instanceof StatementElement[]) {
					StatementElement[] toadd = (StatementElement[])content;
					addStatement(toadd, extensionElement, document);
				} else if (content instanceof StatementElement) {
					StatementElement[] toadd = new StatementElement[1];
					toadd[0] = (StatementElement)content;
					addStatement(toadd, extensionElement, document);
				} else {
					Node node = document.createTextNode(content.toString());
					extensionElement.appendChild(node);
				}
			}

			element.appendChild(extensionElement);
		}
	}
}
