// Stand-in for the server runtime's db.xml reader, parsed with the JDK's DOM parser:
// <connections><connection name driver url user password auto-commit>
// <property name value/>...</connection>...</connections>
package com.tplus.transform.util.sql.connection;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ConnectionXML {

	public ConnectionInfoList read(String file) throws Exception {
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(file)).getDocumentElement();
		ConnectionInfoList list = new ConnectionInfoList();
		NodeList connections = root.getElementsByTagName("connection");
		for (int i = 0; i < connections.getLength(); i++) {
			Element element = (Element) connections.item(i);
			ConnectionInfo info = new ConnectionInfo();
			info.name = element.getAttribute("name");
			info.driverClass = element.getAttribute("driver");
			info.url = element.getAttribute("url");
			info.userName = element.getAttribute("user");
			info.password = element.getAttribute("password");
			info.autoCommit = Boolean.parseBoolean(element.getAttribute("auto-commit"));
			NodeList properties = element.getElementsByTagName("property");
			for (int j = 0; j < properties.getLength(); j++) {
				Element property = (Element) properties.item(j);
				info.properties.setProperty(property.getAttribute("name"), property.getAttribute("value"));
			}
			list.connections.add(info);
		}
		return list;
	}
}
