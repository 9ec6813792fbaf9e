/*
 * Turns a plist XML string into a list of DataModel entries. parsePlist gets a DOM from
 * XMLfromString, then walks each dict under the first array, matching key names and reading the
 * value that follows each key through getValue. A countdownBeginDate key starts a new model and a
 * webpageURL key appends it to the result, so an entry is kept only when both appear in that
 * order. getClosestDateNodePosition walks the same dict layout and compares countdown dates with
 * the moment captured at construction.
 */
package com.dalsano.plist;

import com.dalsano.util.Util;

import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ParsePlist
{
	private static String TAG = "ParsePlist";
	private final Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
	/**
	 * Fixed when the parser is constructed, so a long-lived instance keeps comparing against that
	 * moment, not the current time.
	 */
	private final Date mTodayDate = cal.getTime();

	public ArrayList<DataModel> parsePlist(String xml)
	{
		ArrayList<DataModel> dataModels = new ArrayList<DataModel>();
		String nodeValue = "";
		Document doc = this.XMLfromString(xml);
		// XML that does not parse gives no list
		if (doc == null) return null;
		
		// Only the first array element is read; getElementsByTagName on it then finds every dict
		// below it, nested ones included.
		Element docEle = (Element) doc.getElementsByTagName("array").item(0);
		NodeList nodes_array = docEle.getElementsByTagName("dict");
		
		for (int index = 0; index < nodes_array.getLength(); index++)
		{
			Node node = nodes_array.item(index);
			if (node.getNodeType() == Node.ELEMENT_NODE)
			{
				Element e = (Element) nodes_array.item(index);
				e.getElementsByTagName("key");
				NodeList nodeValueAll = e.getChildNodes();
				DataModel model = new DataModel();
				// j is recomputed after each increment, so it always names the node right after
				// item(i).
				for (int i = 0,j= i+1; i < nodeValueAll.getLength();i++,j=i+1)
				{
					try
					{
						// A key element yields its name here and a value element its text;
						// whitespace text nodes have no first child, so the call throws and the
						// catch turns them into an empty string that is skipped.
						nodeValue = nodeValueAll.item(i).getFirstChild().getNodeValue().trim();
					}
					catch (Exception e2)
					{
						nodeValue = "";
					}
					if (nodeValue == null || nodeValue.equals(""))
					{
						continue;
					}

					if (nodeValue.equals("countdownBeginDate"))
					{
						// Any model in progress is dropped here, so keys before countdownBeginDate
						// in a dict are lost; for example keys id, countdownBeginDate, title,
						// webpageURL give a model whose id stays 0.
						model = new DataModel();
						model.setCountdownBeginDate(this.getValue(nodeValueAll.item(j)));
					}
					else if (nodeValue.equals("currentRevealHomeImageName"))
					{
						model.setCurrentRevealHomeImageName(this.getValue(nodeValueAll.item(j)));
					}
					else if (nodeValue.equals("id"))
					{
						// A value that is not an integer throws NumberFormatException, which
						// nothing here catches, so the whole parse ends with it.
						model.setID(Integer.parseInt(this.getValue(nodeValueAll.item(j))));
					}
					else if (nodeValue.equals("postRevealImageName"))
					{
						model.setPostRevealImageName(this.getValue(nodeValueAll.item(j)));
					}
					else if (nodeValue.equals("preRevealImageName"))
					{
						model.setPreRevealImageName(this.getValue(nodeValueAll.item(j)));
					}
					else if (nodeValue.equals("revealBeginDate"))
					{
						model.setRevealBeginDate(this.getValue(nodeValueAll.item(j)));
					}
					else if (nodeValue.equals("revealEndDate"))
					{
						model.setRevealEndDate(this.getValue(nodeValueAll.item(j)));
					}
					else if (nodeValue.equals("title"))
					{
						model.setTitle(this.getValue(nodeValueAll.item(j)));
					}
					else if (nodeValue.equals("currentRevealImageName"))
					{
						model.setCurrentRevealImageName(this.getValue(nodeValueAll.item(j)));
					}
					else if (nodeValue.equals("currentRevealHomeImageName"))
					{
						model.setCurrentRevealHomeImageName(this.getValue(nodeValueAll.item(j)));
					}
					else if (nodeValue.equals("webpageURL"))
					{
						// webpageURL is the last key of an entry
						model.setWebPageURL(this.getValue(nodeValueAll.item(j)));
						// Only here is a model added, so a dict without webpageURL adds nothing to
						// the result.
						dataModels.add(model);
					}
				}
			}
		}
		
		// Empty when no dict reaches a webpageURL key.
		return dataModels;
	}
	
	/**
	 * Find the closest date position.
	 */
	private int getClosestDateNodePosition(NodeList nodes_array) throws ParseException
	{
		// Stays 0 when no dict meets the date test, so 0 serves both as the first position and as
		// the no-match result.
		int position = 0;
		for (int index = 0; index < nodes_array.getLength(); index++)
		{
			Node node = nodes_array.item(index);
			if (node.getNodeType() == Node.ELEMENT_NODE)
			{
				Element e = (Element) nodes_array.item(index);
				NodeList nodeValueAll = e.getChildNodes();
				String nodeValue = "";
				for (int i = 0, j = i + 1; i < nodeValueAll.getLength(); i++, j = i + 1)
				{
					try
					{
						nodeValue = nodeValueAll.item(i).getFirstChild().getNodeValue().trim();
					}
					catch (Exception exp)
					{
						nodeValue = "";
					}
					if (nodeValue == null || nodeValue.equals(""))
					{
						continue;
					}
					
					if (nodeValue.equals("countdownBeginDate"))
					{
						Date date = Util.convertStringDateToDate(this.getValue(nodeValueAll.item(j)));
						if ((date.compareTo(this.mTodayDate))<=0 && (date.compareTo(this.mTodayDate))>0)
						{
							position = index;
							// The break leaves only the key loop; the outer loop keeps scanning,
							// so a later matching dict would replace position.
							break;
						}
					}
				}
			}
		}
		return position;
	}

	/**
	 * Getting XML DOM element
	 */
	private Document XMLfromString(String xml)
	{
	    Document doc = null;
	    //Get Document Builder
	    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	    // setFeature throws ParserConfigurationException for a feature the parser does not know;
	    // the catch ignores it, so the features after the failing one are not set and the parser's
	    // defaults apply to them.
	    try
	    {
	        // Keep external entities and DTDs from being resolved where the parser supports it
	        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	    }
	    catch (ParserConfigurationException e) {
	    }
	    try
	    {
	        DocumentBuilder db = factory.newDocumentBuilder();
	        InputSource is = new InputSource();
	        is.setCharacterStream(new StringReader(xml));
	        // Each failure below prints a message and returns null, which parsePlist passes on as
	        // its own null result.
	        doc = db.parse(is); 
	    } 
	    catch (ParserConfigurationException e) {
	    	System.out.println("XML parse error: " + e.getMessage());
	        return null;
	    } 
	    catch (SAXException e) {
	    	System.out.println("Wrong XML file structure: " + e.getMessage());
	        return null;
	    } 
	    catch (IOException e) {
	    	System.out.println("I/O exeption: " + e.getMessage());
	        return null;
	    }
	        
        return doc;
	}
	
	// Get node value
	private String getValue(Node n)
	{		
		// Starts from the sibling after n: with whitespace between a key and its value, n is that
		// whitespace and next is the value element.
		Node next = n.getNextSibling();
		String s = next.getTextContent();
		// Moves on while getTextContent is null, which the DOM returns for document and doctype
		// nodes; elements and text nodes give at least an empty string.
		while (true)
		{
			if (s != null)
			{
				break;
			}

			next = next.getNextSibling();
			s = next.getTextContent();
		}
		
		return s;
	}
}
