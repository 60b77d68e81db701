/*
 * Adds a bike menu entry that opens a page listing cycle-hire stations from a live XML feed. On
 * download the feed is streamed and parsed into a DOM. Each "station" child of the root becomes a
 * BikeItem built from its name, coordinates and bike and dock counts. Small helpers read the text
 * of a named direct child and parse it as a number.
 */
package torsavik.transit.addon.uk;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import torsavik.transit.R;
import torsavik.transit.TransportApp;
import torsavik.transit.addon.AddOn;
import torsavik.transit.addon.BikePage;

public class London extends AddOn {

	@Override
	public int[] getMenus() {
		// Icon and label resources for the single menu entry; onMenuPressed matches on the icon
		// id.
		return new int[] { R.raw.ic_bike, R.string.bike };
	}

	@Override
	public void onMenuPressed(final TransportApp app, int menuId) {
		if (menuId == R.raw.ic_bike) {
			app.addPage(new BikePage(app, null) {
				@Override
				protected String download(List<BikeItem> items) throws IOException, ParserConfigurationException, SAXException {
					InputStream in = new BufferedInputStream(new URL("https://tfl.gov.uk/tfl/syndication/feeds/cycle-hire/livecyclehireupdates.xml").openStream());

					try {
						// Only direct children of the root named "station" are read, so text nodes
						// and other elements are skipped.
						for (Node node : getNodes(loadXml(in), "station")) {
							String address = getText(node, "name");
							String area;
							// Splits at the last ", ", so "A, B, C" gives address "A, B" and area
							// "C"; a name with no comma keeps the whole name and gets a null area.
							int pos = address.lastIndexOf(", ");

							if (pos != -1) {
								area = address.substring(pos + 2);
								address = address.substring(0, pos);
							} else {
								area = null;
							}

							float lat = getFloat(node, "lat");
							float lise = getFloat(node, "long");
							int available = getInt(node, "nbBikes");
							// Capacity is bikes plus empty docks, so the capacity - available
							// passed below is just the empty dock count: 7 bikes and 12 empty
							// docks give 19 and then 12.
							int capacity = available + getInt(node, "nbEmptyDocks");
							items.add(new BikeItem(address, area, lise, lat, capacity - available, available));
						}
					} finally {
						// Closed in finally so a parse or number error does not leave the
						// connection open.
						in.close();
					}
					// The caller's items list is filled in place, and the return value is null.
					return null;
				}

				private float getFloat(Node node, String name) {
					// A missing or empty child gives null text, which makes Float.parseFloat
					// throw, as Integer.parseInt does in getInt.
					return Float.parseFloat(getText(node, name));
				}

				private int getInt(Node node, String name) {
					return Integer.parseInt(getText(node, name));
				}

				// Looks only at direct children; a null name matches all of them, text nodes
				// included.
				private List<Node> getNodes(Node root, String name) {
					List<Node> items = new ArrayList<Node>();
					NodeList nodes = root.getChildNodes();

					for (int i = 0, n = nodes.getLength(); i < n; ++i) {
						Node node = nodes.item(i);
						if (name == null || name.equals(node.getNodeName())) {
							items.add(node);
						}
					}

					return items;
				}

				// Returns the trimmed value of the first child of the first matching direct child,
				// or null when nothing matches or the match has no children.
				private String getText(Node root, String name) {
					NodeList nodes = root.getChildNodes();

					for (int i = 0, n = nodes.getLength(); i < n; ++i) {
						Node node = nodes.item(i);
						if (name.equals(node.getNodeName())) {
							String text;
							if (node.hasChildNodes()) {
								text = node.getFirstChild().getNodeValue();
							} else {
								text = null;
							}

							return text != null ? text.trim() : null;
						}
					}

					return null;
				}

				private Node loadXml(InputStream in) throws IOException, ParserConfigurationException, SAXException {
					DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
					factory.setNamespaceAware(false);
					factory.setValidating(false);
					// Do not expand entity references from the downloaded document
					factory.setExpandEntityReferences(false);
					DocumentBuilder builder = factory.newDocumentBuilder();
					Document doc = builder.parse(new InputSource(in));
					// Returns the root element rather than the Document, so getNodes starts at the
					// feed's top-level element.
					return doc.getDocumentElement();
				}
			});
		}
	}
}
