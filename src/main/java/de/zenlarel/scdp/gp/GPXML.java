package de.zenlarel.scdp.gp;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Converts XML profiles into script objects and reads values from them.
 * <p>
 * The root element becomes the profile object. Attributes become string properties. A child
 * element with neither attributes nor child elements becomes a string property holding its text;
 * any other child element becomes an object, whose own text is the property "Value". Elements that
 * occur more than once, and Component elements always, become arrays.
 */
public class GPXML {

	private static final List<String> listElements = Arrays.asList("Component");

	/**
	 * Parse a key profile
	 * 
	 * @param scope the scope for the new objects
	 * @param xml the profile as XML text
	 * @return the profile object
	 */
	public static Scriptable parse(Scriptable scope, String xml) {
		Element root = null;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			root = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
		} catch (Exception e) {
			GPError.throwAsGPErrorEx(scope, "GPXML", 9, 0, "Invalid XML profile: " + e.getMessage());
		}
		return toObject(Context.getCurrentContext(), ScriptableObject.getTopLevelScope(scope), root);
	}

	/**
	 * Parse an application profile
	 * 
	 * @param scope the scope for the new objects
	 * @param xml the profile as XML text
	 * @return the profile object
	 */
	public static Scriptable parseApplicationProfile(Scriptable scope, String xml) {
		return parse(scope, xml);
	}

	private static Scriptable toObject(Context cx, Scriptable scope, Element element) {
		Scriptable obj = cx.newObject(scope);
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			obj.put(attributes.item(i).getNodeName(), obj, attributes.item(i).getNodeValue());
		}

		Map<String, List<Object>> children = new LinkedHashMap<String, List<Object>>();
		StringBuilder text = new StringBuilder();
		NodeList nodes = element.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node n = nodes.item(i);
			if (n instanceof Element) {
				Element child = (Element)n;
				Object value = isTextOnly(child) ? child.getTextContent().trim() : toObject(cx, scope, child);
				children.computeIfAbsent(child.getTagName(), k -> new ArrayList<Object>()).add(value);
			} else if ((n.getNodeType() == Node.TEXT_NODE) || (n.getNodeType() == Node.CDATA_SECTION_NODE)) {
				text.append(n.getNodeValue());
			}
		}
		for (Map.Entry<String, List<Object>> e : children.entrySet()) {
			List<Object> values = e.getValue();
			if ((values.size() > 1) || listElements.contains(e.getKey())) {
				obj.put(e.getKey(), obj, cx.newArray(scope, values.toArray()));
			} else {
				obj.put(e.getKey(), obj, values.get(0));
			}
		}
		if ((text.toString().trim().length() > 0) && !obj.has("Value", obj)) {
			obj.put("Value", obj, text.toString().trim());
		}
		return obj;
	}

	private static boolean isTextOnly(Element element) {
		if (element.hasAttributes() || listElements.contains(element.getTagName())) {
			return false;
		}
		NodeList nodes = element.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i) instanceof Element) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Return the value at a dotted path of properties, e.g. "profile.Value.Component"
	 * 
	 * @param obj the object the path starts at
	 * @param path the property names separated by "."
	 * @return the value or null if the path does not exist
	 */
	public static Object getObject(Scriptable obj, String path) {
		Object o = obj;
		for (String name : path.split("\\.")) {
			if (!(o instanceof Scriptable)) {
				return null;
			}
			o = ScriptableObject.getProperty((Scriptable)o, name);
			if ((o == Scriptable.NOT_FOUND) || (o == null) || (o == Context.getUndefinedValue())) {
				return null;
			}
		}
		return o;
	}

	/**
	 * Return the position of the text at a path in a list of tokens
	 * 
	 * @param obj the object the path starts at
	 * @param path the dotted path
	 * @param tokens the tokens
	 * @return the position or -1 if the path does not exist or holds no token of the list
	 */
	public static int getObjectAsToken(Scriptable obj, String path, String[] tokens) {
		Object o = getObject(obj, path);
		return (o == null) ? -1 : Arrays.asList(tokens).indexOf(Context.toString(o));
	}

	/**
	 * Return the position of the text at a path in a comma separated list of tokens
	 * 
	 * @param obj the object the path starts at
	 * @param path the dotted path
	 * @param tokens the tokens separated by ","
	 * @return the position or -1 if the path does not exist or holds no token of the list
	 */
	public static int getObjectAsToken(Scriptable obj, String path, String tokens) {
		return getObjectAsToken(obj, path, tokens.split(","));
	}

	/**
	 * Return the number at a path
	 * 
	 * @param obj the object the path starts at
	 * @param path the dotted path
	 * @param defaultValue returned if the path does not exist
	 * @return the number
	 */
	public static int getIntegerProperty(Scriptable obj, String path, int defaultValue) {
		Object o = getObject(obj, path);
		if (o == null) {
			return defaultValue;
		}
		double d = Context.toNumber(o);
		if (Double.isNaN(d)) {
			GPError.throwAsGPErrorEx(obj, "GPXML", 9, 0, path + " is not a number: " + Context.toString(o));
		}
		return (int)d;
	}

	/**
	 * Return the text at a path
	 * 
	 * @param obj the object the path starts at
	 * @param path the dotted path
	 * @param defaultValue returned if the path does not exist
	 * @return the text
	 */
	public static String getStringProperty(Scriptable obj, String path, String defaultValue) {
		Object o = getObject(obj, path);
		return (o == null) ? defaultValue : Context.toString(o);
	}

	/**
	 * Return the value of a node, given in hexadecimal as its Value attribute or text
	 * 
	 * @param node the node, e.g. a key Component
	 * @return the value
	 */
	public static ByteString getByteString(Scriptable node) {
		String value = getStringProperty(node, "Value", "");
		String encoding = getStringProperty(node, "Encoding", "HEX");
		if (!encoding.equals("HEX")) {
			GPError.throwAsGPErrorEx(node, "GPXML", 9, 0, "Unsupported encoding " + encoding);
		}
		Scriptable scope = ScriptableObject.getTopLevelScope(node);
		Object[] args = { value, ByteString.HEX };
		return (ByteString)Context.getCurrentContext().newObject(scope, ByteString.clazzName, args);
	}
}
