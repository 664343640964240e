package com.velvorix.dmcc.messages;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The buttons of a device: each buttonItem holds a button id and the feature on it.
 */
public class ButtonTable extends IncomingMessage {
	private final int[] buttons;
	private final int[] features;

	public ButtonTable(Element e) {
		super(e);
		NodeList items = e.getElementsByTagName("buttonItem");
		buttons = new int[items.getLength()];
		features = new int[items.getLength()];
		for (int i = 0; i < buttons.length; i++) {
			// A buttonItem without button or feature reads as 0; non-numeric text throws
			// NumberFormatException.
			buttons[i] = (int) number((Element) items.item(i), "button");
			features[i] = (int) number((Element) items.item(i), "feature");
		}
	}

	/**
	 * @return the id of the first button with the feature, or -1 if there is none
	 */
	public int findButton(int feature) {
		// Searched in server order, so with duplicate features the first button wins.
		for (int i = 0; i < features.length; i++) {
			if (features[i] == feature)
				return buttons[i];
		}
		return -1;
	}
}
